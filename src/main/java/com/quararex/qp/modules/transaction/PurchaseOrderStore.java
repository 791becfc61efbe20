/*
 * Writes purchase orders into the local purchase table through the ContentResolver in a single
 * bulkInsert call, with one ContentValues per order. The keys follow the order in which
 * PurchaseOrder's Cursor constructor reads them back. Does nothing when the context or the list is
 * null.
 */
package com.quararex.qp.modules.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.quararex.youni.providers.MyPurchaseContracts;

import java.util.ArrayList;

public final class PurchaseOrderStore {

	public static void saveOrders(Context context, ArrayList<PurchaseOrder> orders) {
		
		if(context == null || orders == null) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		final int count = orders.size();
		final ContentValues[] valueArray = new ContentValues[count];
		ContentValues values = null;
		PurchaseOrder order = null;
		for(int i = 0; i < count; i++) {
			values =  new ContentValues();
			order = orders.get(i);
			
			// Integer.valueOf needs payState to be numeric; an empty or non-numeric payState
			// throws NumberFormatException before bulkInsert runs, so nothing is inserted.
			if(Integer.valueOf(order.payState) != 3) {
				values.put("id", order.orderNo);
				values.put("resid", order.resourceId);
				values.put("name", order.sellerName);
				values.put("phone", order.sellerPhone);
				values.put("content", order.content);
				values.put("url", order.url);
				values.put("res_url", order.resourceUrl);
				values.put("thumb_rul", order.thumbUrl);
				values.put("value", order.price);
				values.put("state", order.payState);
				values.put("pay_time", order.payTime);
				values.put("tag", order.typeTag);
				values.put("create_time", order.createTime);
				values.put("update_time", order.updateTime);
			}
			valueArray[i] = values;
			
		}

		resolver.bulkInsert(MyPurchaseContracts.MyPurchaseTable.uri, valueArray);
	}

	
}
