/*
 * Holds one purchase, either decoded from the server JSON or read back from the local purchase
 * table, and keeps most fields as strings. compareTo compares the other order's createTime to this
 * one's, so orders sort in descending string order of createTime.
 */
package com.quararex.qp.modules.transaction;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchaseOrder implements Serializable,Comparable {

	private static final long	serialVersionUID	= 1L;

	public String orderNo;
	public String resourceId;
	public String createTime;
	public String updateTime;
	public int mediaType;
	public String typeTag;
	public String sellerName;
	public String sellerPhone;
	public String content;
	public String thumbUrl;
	public String url;
	public String resourceUrl;
	public String price;
	public String payState;
	public String payTime;
	
	@Override
	public final int compareTo(Object another) {
		PurchaseOrder order = (PurchaseOrder)another;
		return order.createTime.compareTo(createTime);
	}
	
	public PurchaseOrder(JSONObject json, int mediaType) {
		
		this.mediaType = mediaType;
		orderNo = json.optString("orderNo");
		resourceId = json.optString("resourceId");
		content = json.optString("content");
		sellerPhone = json.optString("sellerPhone");
		sellerName = json.optString("sellerName");
		price = json.optString("price");
		payState = json.optString("payState");
		payTime = json.optString("payTime");
		createTime = json.optString("createTime");
		updateTime = json.optString("updateTime");
		
		// Image items (2) take their URLs from the first element of the images array, and video
		// items (3) take them from the top level; any other type leaves thumbUrl and url null.
		switch(mediaType) {
		case 2:
			JSONArray array = json.optJSONArray("images");
			if(array != null) {
				JSONObject imageJson = array.optJSONObject(0);
				if(imageJson != null) {
					thumbUrl = imageJson.optString("thumburl");
					url = imageJson.optString("url");
				}
			}
			break;
		case 3:
			thumbUrl = json.optString("thumburl");
			url = json.optString("url");
			break;
		default:
			break;
		}
		
		// typeTag is the media type as text, which is the form stored in the tag column and parsed
		// back by the Cursor constructor.
		typeTag = String.valueOf(this.mediaType);
		
	}

	/**
	 * Reads columns 0 to 13 by position, in the same order PurchaseOrderStore puts its values, so
	 * the query projection must keep that order. resourceUrl is only filled by this constructor.
	 */
	public PurchaseOrder(Cursor cursor) {
		orderNo = cursor.getString(0);
		resourceId = cursor.getString(1);
		sellerName = cursor.getString(2);
		sellerPhone = cursor.getString(3);
		content = cursor.getString(4);
		url = cursor.getString(5);
		resourceUrl = cursor.getString(6);
		thumbUrl = cursor.getString(7);
		price = cursor.getString(8);
		payState = cursor.getString(9);
		payTime = cursor.getString(10);
		typeTag = cursor.getString(11);
		mediaType = Integer.valueOf(typeTag);
		createTime = cursor.getString(12);
		updateTime = cursor.getString(13);
	}
	
}
