/*
 * Models one item a user has for sale, together with up to five recent purchase records, built
 * either from server JSON or from a local cursor row. Its natural order puts the largest
 * updateTimestamp first. hasMoreRecords becomes 1 when the purchase count exceeds five, the number
 * of records kept. buildStateLabel turns price, saleState and storeCount into a coloured, sized
 * state label.
 */
package com.quararex.qp.modules.transaction;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;

import com.quararex.youni.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaleItem implements Serializable, Comparable {
	
	public String parameter;
	public String resourceId;
	
	public String content;
	
	public String title;
	
	public int itemType;

	public String sellerName;

	public String sellerPhone;
	public long timestamp;
	public long updateTimestamp;
	
	public String updateTime;
	public String thumbUrl;
	public String url;
	public int storeCount;
	public float price;

	public int saleState;
	
	/**
	 * Kept as text because the cursor column is read as a string; the JSON constructor stores the
	 * integer count as text.
	 */
	public String purchaseCount;
	
	public String imageUrl;
	
	public ArrayList<PurchaseRecord> purchaseRecords = new ArrayList<PurchaseRecord>();
	
	/**
	 * 1 when more purchases exist than the at most five records held, otherwise 0.
	 */
	public int hasMoreRecords = 0;
	
	/**
	 * Sorts in descending order of updateTimestamp: an item updated at 200 sorts before one
	 * updated at 100, and equal timestamps compare as 0.
	 */
	public final int compareTo(Object item) {
		SaleItem saleItem = (SaleItem)item;
		if(saleItem == null) {
			return -2;
		}
		if(saleItem.updateTimestamp < updateTimestamp) {
			return -1;
		} else if(saleItem.updateTimestamp == updateTimestamp) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public SaleItem(JSONObject json, int itemType) {
		this.itemType = itemType;
		resourceId = json.optString("resourceId");
		content = json.optString("content");
		price = (float) json.optDouble("price");
		storeCount = json.optInt("storeCount");
		saleState = json.optInt("saleState");
		timestamp = json.optLong("timestamp");
		updateTimestamp = json.optLong("update_timestamp");
		
		// Keeps at most the first five entries of the array, skipping any that are not objects,
		// then sorts them in PurchaseRecord's natural order. hasMoreRecords depends on
		// purchaseCount, not on the array length, so purchaseCount 8 with an array of 5 still sets
		// it.
		JSONArray array = json.optJSONArray("purchaseRecords");
		int currCount = json.optInt("purchaseCount");  //当前购买记录的大小
		if(array != null) {
			if(currCount > 5) {
				hasMoreRecords = 1;
			}
			int length = array.length();
			int arraySize = length > 5 ? 5 : length;
			JSONObject json2;
			PurchaseRecord record;
			for(int i = 0; i < arraySize; i++) {
				json2 = array.optJSONObject(i);
				if(json2 != null) {
					record = new PurchaseRecord(json2);
					purchaseRecords.add(record);
				}
			}
			Collections.sort(purchaseRecords);
		}
		
		purchaseCount = String.valueOf(currCount);
		// Image items (2) take title and URLs from the first images element; video items (3) read
		// thumburl, url and parameter at the top level; other types keep no media URLs.
		switch(itemType) {
		case 2:
			
			JSONArray array2 = json.optJSONArray("images");
			if(array2 != null) {
				JSONObject imageJson = array2.optJSONObject(0);
				if(imageJson != null) {
					title = imageJson.optString("title");
					thumbUrl = imageJson.optString("thumburl");
					url = imageJson.optString("url");
				}
			}
			break;
		case 3:
			thumbUrl = json.optString("thumburl");
			url = json.optString("url");
			parameter = json.optString("parameter");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads columns by position starting at 2. Columns 14 to 28 hold up to five buyer slots of
	 * name, phone and payTime, and a slot with an empty name is skipped.
	 */
	public SaleItem(Cursor cursor) {
		
		resourceId = cursor.getString(2);
		title = cursor.getString(3);
		itemType = cursor.getInt(4);
		content = cursor.getString(5);
		
		url = cursor.getString(6);
		thumbUrl = cursor.getString(7);
		
		timestamp = cursor.getLong(8);
		updateTimestamp = cursor.getLong(9);
		
		parameter = cursor.getString(10);
		
		price = cursor.getFloat(11);
		storeCount = cursor.getInt(12);
		saleState = cursor.getInt(13);
		
		String name = cursor.getString(14);
		if(!TextUtils.isEmpty(name)) {
			PurchaseRecord record = new PurchaseRecord();
			
			record.name = name;
			record.phone = cursor.getString(15);
			record.payTime= cursor.getLong(16);
			purchaseRecords.add(record);
			
		}
		
		name = cursor.getString(17);
		if(!TextUtils.isEmpty(name)) {
			PurchaseRecord record = new PurchaseRecord();
			
			record.name = name;
			record.phone = cursor.getString(18);
			record.payTime= cursor.getLong(19);
			purchaseRecords.add(record);
			
		}
		
		name = cursor.getString(20);
		if(!TextUtils.isEmpty(name)) {
			PurchaseRecord record = new PurchaseRecord();
			
			record.name = name;
			record.phone = cursor.getString(21);
			record.payTime= cursor.getLong(22);
			purchaseRecords.add(record);
			
		}
		name = cursor.getString(23);
		if(!TextUtils.isEmpty(name)) {
			PurchaseRecord record = new PurchaseRecord();
			
			record.name = name;
			record.phone = cursor.getString(24);
			record.payTime= cursor.getLong(25);
			purchaseRecords.add(record);
			
		}
		name = cursor.getString(26);
		if(!TextUtils.isEmpty(name)) {
			PurchaseRecord record = new PurchaseRecord();
			
			record.name = name;
			record.phone = cursor.getString(27);
			record.payTime= cursor.getLong(28);
			purchaseRecords.add(record);
			
		}
		
		Collections.sort(purchaseRecords);
		
		purchaseCount = cursor.getString(29);
		imageUrl = cursor.getString(30);
		
		
		sellerName= cursor.getString(31);
		sellerPhone= cursor.getString(32);
		updateTime = cursor.getString(33);
		
		
		// A purchaseCount that is not a number is logged and treated as 0, so hasMoreRecords stays
		// 0.
		int mCount = 0;
		if(!TextUtils.isEmpty(purchaseCount)) {
			
			try {
				mCount = Integer.parseInt(purchaseCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(mCount > 5) {
				hasMoreRecords = 1;
			}
		}
	}

	/**
	 * Indexed by the label computed in buildStateLabel: 0 for sold out, 1 for on sale, 2 for
	 * deleted.
	 */
	static final int[] saleStateLabels = {R.string.sale_state_saled, R.string.sale_state_onsale, R.string.sale_state_deleted};
	/**
	 * Returns an empty label for an item priced 0 or a null context. saleState 0 picks label 2;
	 * saleState 1 picks label 1 when storeCount is non-zero and label 0 when it is zero; any other
	 * state picks label 0. Labels 0, 1 and 2 are drawn in orange, blue and red.
	 */
	static final CharSequence buildStateLabel(Context context, SaleItem item) {
		
		CharSequence text = "";
		
		int label = 0;
		
		if (item.price == (float)0) {
			return text;
		}
		
		if (context == null) {
			return text;
		}
		
		if(item.saleState == 0) {  //已经下架
			label = 2;
		} else if(item.saleState == 1) { //在售
			label = item.storeCount != 0 ? 1 : 0;
		} else {
			label = 0;
		}
		
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int color = 0;
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Text size is 14 dp converted to pixels, for example 28 px at density 2.0; it is applied
		// together with the colour over the whole label.
		final float d = 14 * metrics.density;
		switch (label) {
		case 0:  //卖光了
			color = R.color.wine_timeline_base_color_orange;
			break;

		case 1:
			color = R.color.wine_timeline_base_color_blue;
			break;

		default:
			color = R.color.wine_timeline_base_color_red;
			break;
		}
		ColorStateList colorStateList = ColorStateList.valueOf(
				context.getResources().getColor(color));
				
		builder.append(context.getString(saleStateLabels[label]));
		TextAppearanceSpan textAppearanceSpan = 
				new TextAppearanceSpan(null, 0, (int) d, colorStateList,
						colorStateList);
		int start = 0;
		int end = start + builder.length();

		builder.setSpan(textAppearanceSpan, start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		text = builder;
		
		return text;
	}
	
}
