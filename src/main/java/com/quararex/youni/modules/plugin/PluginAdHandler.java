/*
 * Turns banner events into work on the banner table. Each event starts an AsyncQueryHandler query
 * with a token that names the event and a cookie holding the banner id. The shared completion
 * callback picks its branch by that token, may lower show_counts with a follow-up update, and logs
 * the event. The BannerAd click and text-param click paths skip the database and act directly on
 * the data they are given.
 */
package com.quararex.youni.modules.plugin;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.stats.EventLogger;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records banner show, close and click events. Reads run through AsyncQueryHandler, and the cookie
 * passed to each query carries the banner id.
 */
public final class PluginAdHandler implements AdEventListener {
	
	/**
	 * Held weakly so pending queries do not keep an Activity alive; every use checks for null.
	 */
	public WeakReference<Context> contextRef;
	/**
	 * Created once in the constructor. Queries use tokens 0 to 2, while every follow-up update
	 * reuses token 0 with a null cookie; onUpdateComplete is not overridden, so update results are
	 * ignored.
	 */
	AsyncQueryHandler queryHandler;

	public PluginAdHandler(Context context){
		contextRef = new WeakReference<Context>(context);
		
		// AsyncQueryHandler delivers completions on the looper of the thread that created it, so
		// this constructor must run on a thread that has a Looper.
		queryHandler = new AsyncQueryHandler(context.getContentResolver()){
			@Override
			protected final void onQueryComplete(int token, Object bannerId,Cursor cursor) {
				// Read once per completion. If the context has been reclaimed, the shown case
				// still updates show_counts but skips logging, and the clicked case only closes
				// the cursor.
				Context context = contextRef.get();
				// The token selects the event: 0 shown, 1 closed, 2 clicked.
				switch (token){
				//查询广告条 -- 展现
				case 0:
					if(cursor != null){
						// Only the first row is used, since the selection matches a single bid.
						if(cursor.moveToNext()){
							int show_counts = cursor.getInt(cursor.getColumnIndex("show_counts"));
							int adId = cursor.getInt(cursor.getColumnIndex("bid"));
							int position = cursor.getInt(cursor.getColumnIndex("position"));
							String displayMode = cursor.getString(cursor.getColumnIndex("display_mode"));
							// A count already at 0 is left untouched, but the showing is still
							// logged below.
							if(show_counts > 0){
								// Each showing uses up one count, but at position 3 the banner is
								// exhausted after a single showing. For example, 3 becomes 2
								// normally and 0 at position 3.
								show_counts--;
								if(position == 3){
									show_counts = 0;
									
								}
								ContentValues values = new ContentValues();
								values.put("show_counts", show_counts);
								// The cookie is the boxed banner id passed to startQuery, so id 7
								// gives "bid = 7".
								String selection = "bid"
										+ " = " + bannerId;
								this.startUpdate(0, null, AppPromotionContracts.BannerTable.uri,
										values, selection, null);
							}
							if(context != null)
								EventLogger.logEventDetail(context, "youni_ad_event", 
										"SHOW_AD",
										"AppId = " + adId + " & time = " + System.currentTimeMillis()
										+ " & displayMode = " + displayMode);
						}
						cursor.close();
					}
					break;
				//查询广告条  ---- 关闭
				case 1:
					if(cursor != null){
						if(cursor.moveToNext()){
						cursor.getInt(cursor.getColumnIndex("show_counts"));
						int stillDisplay = cursor.getInt(cursor.getColumnIndex("still_display"));
							// When still_display is 0, closing the banner zeroes show_counts so
							// that it is not shown again.
							if(stillDisplay == 0){
								ContentValues values = new ContentValues();
								values.put("show_counts", 0);
								String selection = "bid"
										+ " = " + bannerId;
								this.startUpdate(0, null, AppPromotionContracts.BannerTable.uri,
										values, selection, null);
							}
						}
						cursor.close();
						}
					break;
				//查询广告条 --- 点击
				case 2:
					// Acting on a click needs a live context; without one the cursor is just
					// closed.
					if(context!= null && cursor != null){
						if(cursor.moveToNext()){
						String url = cursor.getString(cursor.getColumnIndex("url"));
						String actionParams = cursor.getString(cursor.getColumnIndex("action_params"));
						String urlType = cursor.getString(cursor.getColumnIndex("url_type"));
						int adId = cursor.getInt(cursor.getColumnIndex("bid"));
						String displayMode = cursor.getString(cursor.getColumnIndex("display_mode"));
						// For example, url_type "4" gives 4, while "" or "a1" gives -1.
						int linkType = -1;
						// A url_type that is missing or not numeric becomes -1.
						if (!TextUtils.isEmpty(urlType) && TextUtils.isDigitsOnly(urlType)) {
							linkType = Integer.parseInt(urlType);
						}
						AdBannerManager.handleAdAction(context, linkType, url,actionParams);
						
						cursor.getInt(cursor.getColumnIndex("show_counts"));
						int stillDisplay = cursor.getInt(cursor.getColumnIndex("still_display"));
						if(stillDisplay == 0){
							ContentValues values = new ContentValues();
							values.put("show_counts", 0);
							String selection = "bid"
									+ " = " + bannerId;
							this.startUpdate(0, null, AppPromotionContracts.BannerTable.uri,
									values, selection, null);
							}
						if(context != null)
							EventLogger.logEventDetail(context, "youni_ad_event", 
									"CLICK_AD",
									"AppId = " + adId + " & time = " + System.currentTimeMillis()
									+ " & displayMode = " + displayMode);
						}
					cursor.close();
					} else if(cursor != null){
						cursor.close();
					}
					break;
				default:
					break;
				}
			}
			
		};
	}
	
	/**
	 * This path needs no query because the BannerAd already carries the link data.
	 */
	public final void onClick(AdBannerManager.BannerAd ad) {
		// A click that arrives after the context is gone is dropped silently.
		Context context = contextRef.get();
		if(context != null){
			AdBannerManager.handleAdAction(context, ad.urlType,
					ad.url, ad.actionParams);
			EventLogger.logEventDetail(context, "youni_ad_event", 
					"CLICK_AD",
					"AppId = " + ad.bid + " & time = " + System.currentTimeMillis()
					+ " & displayMode = " + ad.displayMode);
		}
	}
	
	@Override
	public final void onClick(int bannerId){
		String[] projection ={
				"bid",
				"display_mode",
				"url",
				"action_params",
				"show_counts",
				"still_display",
				"url_type"
		};
		String selection = "bid" 
						+ " = " + bannerId;
		// The clicked branch reads every column listed here. Dropping one would make
		// getColumnIndex return -1 for it.
		queryHandler.startQuery(2, bannerId, AppPromotionContracts.BannerTable.uri, projection, selection, null, null);
	}
	
	@Override
	public final void onAdClosed(int bannerId){
		// The closed branch needs only still_display from this row.
		String[] projection ={
				"bid",
				"display_mode",
				"show_counts",
				"still_display"
		};
		String selection = "bid" 
						+ " = " + bannerId;
		queryHandler.startQuery(1, bannerId, AppPromotionContracts.BannerTable.uri, projection, selection, null, null);
		
		// Closing is logged as soon as the query is started, whatever the query later finds, and
		// without a display mode.
		Context context = contextRef.get();
		if(context != null)
			EventLogger.logEventDetail(context, "youni_ad_event", 
					"CLOSE_AD",
					"AppId = " + bannerId + " & time = " + System.currentTimeMillis());
	}

	@Override
	public final void onAdShown(int bannerId){
		// position must be included because the shown branch exhausts banners at position 3.
		String[] projection ={
				"bid",
				"display_mode",
				"show_counts",
				"position"
		};
		String selection = "bid" 
						+ " = " + bannerId;
		
		// Unlike closing, showing is logged only after the query completes and finds a row.
		queryHandler.startQuery(0, bannerId, AppPromotionContracts.BannerTable.uri, projection, selection, null, null);
	}
	
	@Override
	public final void onTextParamClick(JSONObject card, int id) throws JSONException{
		Context context = contextRef.get();
		if(context==null||card == null) return;
		JSONArray textParams = card.getJSONArray("textParams");
		PreferencesHelper.getPreferencesNamed(context, "ui");
		// Ids at or past the array length are ignored. A missing "textParams" array throws
		// JSONException.
		if(id<textParams.length()){
			JSONObject textParamItem = textParams.getJSONObject(id);
			// Missing keys fall back to 0 or "", so an incomplete item still reaches
			// handleAdAction. optInt also converts a numeric string, so "2" gives 2.
			int linkType = textParamItem.optInt("linkType");
			String url = textParamItem.optString("subsequentAction");
			textParamItem.optString("tid");
			String extra = textParamItem.optString("actionParams");
			AdBannerManager.handleAdAction(context, linkType, url,extra);
		}
		
	}
}
