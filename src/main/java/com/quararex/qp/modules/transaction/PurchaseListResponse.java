/*
 * Parses the purchase list reply into PurchaseOrder objects. parseBody reads resultCode first and
 * stops with an empty list when it is not 0. Otherwise it collects orders from the text, image and
 * video arrays, tagging them as media type 1, 2 and 3, drops every order whose payState is 3, and
 * sorts the rest by payTime.
 */
package com.quararex.qp.modules.transaction;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseListResponse extends BaseResponse {

	static final String TAG = PurchaseListResponse.class.getSimpleName();
	
	ArrayList<PurchaseOrder> purchases;
	
	private int timeInterval;
	
	private int totalCount;

	/**
	 * Stays -1 until parseBody reads a code, which includes the case where the body fails to parse
	 * as JSON.
	 */
	private int resultCode = -1;
	
	public final int getResultCode() {
		return resultCode;
	}
	
	public final ArrayList<PurchaseOrder> getPurchases() {
		return purchases;
	}
	
	@Override
	public void parseBody(String inBody) throws HttpException {
		String body = stripControlChars(inBody);
		
		// A fresh list is created on each parse, so after parseBody has run, getPurchases returns
		// a list, never null, even on an error code or a JSON failure.
		purchases = new ArrayList<PurchaseOrder>();
		try {
			JSONObject json = new JSONObject(body);
			resultCode  = json.getInt("resultCode");
			if(resultCode != 0) {
				return;
			}
			timeInterval = json.optInt("timeInterval");
			totalCount = json.optInt("totalResourceCount");
			JSONArray array = null;
			if(json.has("purchaseWithTexts")) {
				array = json.getJSONArray("purchaseWithTexts");
				final int arraySize = array.length();
				
				JSONObject orderJson = null;
				PurchaseOrder order = null;
				
				for(int i = 0; i < arraySize; i++) {
					orderJson = array.getJSONObject(i);
					// payState arrives as a string and is compared as a number; orders in state 3
					// are left out.
					if(Integer.valueOf(orderJson.getString("payState")) == 3) {
						continue;
					}
					order =  new PurchaseOrder(orderJson, 1);
					purchases.add(order);
				}
			}
			
			if(json.has("purchaseWithImages")) {
				array = json.getJSONArray("purchaseWithImages");
				final int arraySize = array.length();
				
				JSONObject orderJson = null;
				PurchaseOrder order = null;
				
				for(int i = 0; i < arraySize; i++) {
					orderJson = array.getJSONObject(i);
					if(Integer.valueOf(orderJson.getString("payState")) == 3) {
						continue;
					}
					order =  new PurchaseOrder(orderJson, 2);
					purchases.add(order);
				}
			}
			
			if(json.has("purchaseWithVideos")) {
				array = json.getJSONArray("purchaseWithVideos");
				final int arraySize = array.length();
				
				JSONObject orderJson = null;
				PurchaseOrder order = null;
				
				for(int i = 0; i < arraySize; i++) {
					orderJson = array.getJSONObject(i);

					if(Integer.valueOf(orderJson.getString("payState")) == 3) {
						continue;
					}
					order =  new PurchaseOrder(orderJson, 3);
					purchases.add(order);
				}
			}
			// Sorts in ascending order of payTime parsed as an integer, so the earliest payment
			// comes first; for example, payTimes "300" and "120" end up in the order 120, 300.
			Collections.sort(purchases, new Comparator() {

				@Override
				public int compare(Object arg0, Object arg1) {
					PurchaseOrder order1 = (PurchaseOrder)arg0;
					PurchaseOrder order2 = (PurchaseOrder)arg1;
					
					int second = Integer.valueOf(order1.payTime) - Integer.valueOf(order2.payTime);
					
					return second;
				}
				
			});
		
		} catch (JSONException e) {
			// A malformed body is only logged, and orders added before the failure stay in the
			// list.
			e.printStackTrace();
		}
	}

	@Override
	public void begin() {
		
	}

}
