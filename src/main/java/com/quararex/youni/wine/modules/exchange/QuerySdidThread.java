/*
 * Background thread that looks up the sdid for an account with a synchronous request and reports
 * through the handler. Success posts what 1001 with the sdid string as obj; any failure posts what
 * 1002 with Integer -1. An empty account sends no message at all, and a null handler drops the
 * report.
 */
package com.quararex.youni.wine.modules.exchange;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.chat.AccountInfoResponse;
import com.quararex.youni.modules.chat.MobileQueryRequest;
import com.quararex.youni.net.ApiRequests;

/**
 * 查询账号对应 sdid 的线程，结果通过 Handler 返回
 */
public final class QuerySdidThread extends Thread {
	private String sdid;
	private Context context;
    private Handler handler;
    private String account;
    
    public QuerySdidThread(Context context, Handler handler, String account) {
    	super("querySdid");
        this.context = context;
        this.handler = handler;
        this.account = account;
    }
    
    @Override
    public final void run() {

    	if (!TextUtils.isEmpty(account)) {
    		String accountName = account;
    		Context context = this.context;
    		// A null context skips the request but still reports failure below.
    		if (context != null) {			
    			// the account's numAccount is its sdid
    			MobileQueryRequest request = new MobileQueryRequest(this.account);
    			request.setContentType("application/x-www-form-urlencoded");
    			// Signed parameters are computed when the thread runs and appended to the query
    			// string.
    			request.setUrl("http://address.feeds.example/uf.do?" + ApiRequests.getSignedParams());
    			AccountInfoResponse rsp = (AccountInfoResponse) RequestDispatcher
    				.sendSync(request, this.context);
    			if (rsp != null && rsp.getResultCode() == 0) {
    				// The sdid is read from the account info title.
    				sdid = rsp.getAccountInfo().getTitle();
    			}
    		}
    		String playerCode = sdid;
    		if (TextUtils.isEmpty(playerCode)) {
    			if (handler!=null) {
    				Message message = new Message();
    				// Autoboxed to Integer, so receivers must not cast obj to String for what
    				// 1002.
    				message.obj = -1;
    				message.what = 1002;
    				handler.sendMessage(message);
    	    	}
    		} else {
    			if (handler!=null) {
    				Message message = new Message();
    				message.obj = playerCode;
    				message.what = 1001;
    				handler.sendMessage(message);
    	    	}
    		}    		
    	}
    }
}
