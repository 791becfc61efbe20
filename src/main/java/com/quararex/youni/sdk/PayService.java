/*
 * Bound service that runs a payment for a client process and reports a single result JSON back
 * through registered callbacks. startPay parses the query, asks Pay to look up the bill, and
 * either launches the payment screen with the order data or stores a failure result. Each path
 * ends by posting CALLBACK_MSG. The handler then sends the current resultJson to every registered
 * id. Binder calls arrive on binder threads, while the handler runs on the looper of the thread
 * that built the service, so results are sent from there.
 */
package com.quararex.youni.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.sdk.Pay;
import com.quararex.qp.api.sdk.PayOrderParams;
import com.quararex.qp.api.sdk.QueryParams;
import com.quararex.qp.api3.ResultCodes;

import java.util.ArrayList;
import java.util.Iterator;

public class PayService extends Service{
	Pay pay;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, with no intent
		// redelivered.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("payservice", "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("payservice", "onDestroy");
		// Drops pending result messages, so a result not yet sent when the service is destroyed
		// never reaches its callbacks.
		handler.removeMessages(CALLBACK_MSG);
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d("payservice", "onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopSelf(); // 必须销毁Service
		return super.onUnbind(intent);
	}
	
	@TargetApi(14)
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Every id handed out by registerCallback; entries are never removed, but ids whose callback
	 * was already taken are skipped at dispatch. Guarded by synchronizing on the list itself.
	 */
	ArrayList<Long> callbackIds = new ArrayList<Long>();
	/**
	 * Shared by every result path; the handler sends whatever value it holds when the message is
	 * handled, so a later result overwrites one not yet sent.
	 */
	String resultJson;
	PayOrderParams orderParams;
	private QueryParams queryParams;
	private IYouniPayApi.YouniPayApiStub binder = new IYouniPayApi.YouniPayApiStub(){
		@Override
		public void startPay(String queryParamsJson, final String pkgName) throws RemoteException {
			queryParams = QueryParams.fromJson(queryParamsJson);
			
			final QueryParams params = queryParams;
			
			final Pay pay = new Pay(PayService.this);
			PayService.this.pay = pay;
			pay.queryBill(new ApiListener() {
				@Override
				public void onFailure() {
					super.onFailure();
					// Failure result with status 01 and the message from Pay's error; the two
					// branches below may replace or keep it.
					resultJson=" {\"transNo\":\""+params.masOrderId+"\",\"transStatus\":\"01\",\"msg\":\""+pay.mApiRespErrorCode.getMessage()+"\"}";
					// For the card-invalid or SMS-failed codes, a guide screen is opened as well
					// as reporting the failure; FLAG_ACTIVITY_NEW_TASK is needed because it starts
					// from a service context.
					if(pay.mApiRespErrorCode.getCode().equalsIgnoreCase(ResultCodes.codeCardInvalid+"")
							|| pay.mApiRespErrorCode.getCode().equalsIgnoreCase(ResultCodes.codeSmsFailed+"")){
						Intent intent = new Intent();
						intent.setAction("com.quararex.youni.sdk.GuideActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						getApplicationContext().startActivity(intent);
						
					}else if(pay.mApiRespErrorCode.getCode().equalsIgnoreCase(ResultCodes.codeForbidden+"")){
						resultJson=" {\"transNo\":\""+params.masOrderId+"\",\"transStatus\":\"01\",\"msg\":\"Youni:网络异常\"}";
					}
					// Posts to the handler rather than calling the callbacks here, so every result
					// is sent from the handler's thread.
					handler.sendEmptyMessage(CALLBACK_MSG);
				}

				@Override
				public void onSuccess() {
					super.onSuccess();
					orderParams=new PayOrderParams();
					if(pay.payQueryResp!=null){
						orderParams.merchantId=pay.payQueryResp.result.getMerchantId();
						orderParams.masOrderId=pay.payQueryResp.result.getMasOrderId();
						orderParams.billNo=pay.payQueryResp.result.getBillNo();
						orderParams.amount=pay.payQueryResp.result.getAmount();
						orderParams.needPwd=pay.payQueryResp.result.isNeedPayPwd();
						orderParams.productName=params.productName;
						orderParams.customerName=params.customerName;
						orderParams.code=pay.payQueryResp.code;
						orderParams.msg=pay.payQueryResp.msg;
						orderParams.srcAppPkgName = pkgName;
						
						// The payment screen reports back through this listener, found by the id
						// placed in the bundle; its result replaces resultJson and triggers
						// dispatch.
						long callbackId = QueryListenerRegistry.register(new QueryListener(){
	
							@Override
							public void onQueryResult(String queryResult, long callbackId) {
								super.onQueryResult(queryResult, callbackId);
								resultJson=queryResult;
								handler.sendEmptyMessage(CALLBACK_MSG);
							}});
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("PAY_PARAMS", orderParams);
						bundle.putSerializable("PAY_CALLBACK_ID", callbackId);
						intent.putExtra("ORDER_DATA_IN_JSON", bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction("com.quararex.youni.sdk.ACTION_PAY");
						getApplicationContext().startActivity(intent);
					}else{
						// With no query response, a fixed retry message with status 00 is reported
						// instead of opening the payment screen.
						resultJson=" {\"transNo\":\"01\",\"transStatus\":\"00\",\"msg\":\"处理失败，请重试\"}";
						handler.sendEmptyMessage(CALLBACK_MSG);
					}
				}
				
			}, params);
							
		}

		@Override
		public long registerCallback(IBizCallback callback) {
			long callbackId = 0;
			if(callback!=null){
				callbackId = CallbackRegistry.register(callback);
				// Locks the same list the handler copies, so an id added during dispatch does not
				// disturb that iteration.
				synchronized (callbackIds) {
					callbackIds.add(callbackId);
				}
			}
			return callbackId;
		}

		@Override
		public void unregisterCallback(long callbackId) {
			// Ids of 0 or below are ignored, matching the 0 returned for a null callback; the id
			// stays in callbackIds, but take later finds nothing for it.
			if(callbackId>0) CallbackRegistry.take(callbackId);
		}
		
	};
	
	private static final int CALLBACK_MSG =201;
	final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CALLBACK_MSG:
					Iterator<Long> iterator;
					synchronized (callbackIds) {
						// Iterates over a copy, so the lock is not held while calling into remote
						// processes.
						iterator = new ArrayList<Long>(callbackIds).iterator();
					}
					while(iterator.hasNext()){
						// take removes the callback, so each registered callback receives at most
						// one result even if more messages follow.
						IBizCallback callback = CallbackRegistry.take(iterator.next());
						try {
							if(callback!=null) callback.onResult(resultJson);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
	};
}
