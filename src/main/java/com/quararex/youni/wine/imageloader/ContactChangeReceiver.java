/*
 * Reacts to friend-list and group-room change broadcasts. It drops the affected photo urls from
 * MemoryCache, re-registers the views waiting on them and schedules a fresh load through the
 * shared ImageLoadScheduler. For friend-list changes the ids are gathered in doInBackground, which
 * may query the contacts provider, and the cache and view work runs in onPostExecute. Room changes
 * are handled directly in onReceive.
 */
package com.quararex.youni.wine.imageloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.async.BackgroundTask;

import java.util.ArrayList;
import java.util.Locale;

public class ContactChangeReceiver extends BroadcastReceiver {

    ImageLoadScheduler scheduler;

    public ContactChangeReceiver(ImageLoadScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if ("com.quararex.youni.action.FRIEND_LIST_CHANGED".equals(intent.getAction())) {
            new BackgroundTask() {
            	@Override
            	protected final Object doInBackground(Object[] params) {
            		return queryUpdatedIds();
            	}

            	@Override
            	protected final void onPostExecute(Object result) {
            		// The result is null when neither extra is present; otherwise it holds ids
            		// from both extras, possibly with duplicates, and each entry causes one
            		// reload.
            		ArrayList<Long> updatedContactIds = (ArrayList<Long>)result;
            	
            		if (updatedContactIds!=null) {
            			for (long contactId:updatedContactIds) {
            				String url = String.format(Locale.ENGLISH, "photo://contact/%d", Long.valueOf(contactId));
            				// The stale bitmap is evicted first, then waiting views are
            				// re-registered so handleMessage will offer them the new bitmap, then
            				// the load is queued.
            				MemoryCache.getInstance().remove(url);
            				ContactImageRegistry.getInstance().refreshViews(url);
            				scheduler.load(url);
            			}
            		}
            	}

            	private ArrayList<Long> queryUpdatedIds() {
            		if ("com.quararex.youni.action.FRIEND_LIST_CHANGED".equals(intent.getAction())) {
            			ArrayList<Long> photoIds = null;
            			
            			//与photo相关
            			ArrayList<String> sids = intent.getStringArrayListExtra("com.quararex.youni.extra_icon_updated_sids");
            			ArrayList<String> cids = null;
            			if (sids!=null) {
            				cids = new ArrayList<String>();
            				// Builds one placeholder per sid, e.g. three sids give sid IN (?,?,?);
            				// the sids go in as selection arguments, not into the SQL text.
            				StringBuilder selection = new StringBuilder();
            				selection.append("sid IN ");
            				selection.append('(');
            				boolean first = true;
            				for (String sid:sids) {
            					if (first) {
            						first = false;
            						selection.append('?');
            					} else {
            						selection.append(',');
            						selection.append('?');
            					}
            				}
            				selection.append(')');
            				String[] selectionArgs = sids.toArray(new String[sids.size()]);
            				
            				// toArray already made a new array, so clearing the extra's list does
            				// not change the query arguments.
            				sids.clear();
            				
            				Cursor cursor = null;
            				try {
            					cursor = AppContextHolder.getContext().getContentResolver().query(YouniContracts.ContactsTable.contactsUri, 
            							new String[]{"contact_id"}, 
            							selection.toString(), 
            							selectionArgs, 
            							null);
            					if (cursor!=null) {
            						// Rewinding to before the first row lets the moveToNext loop
            						// visit every row.
            						cursor.moveToPosition(-1);
            						while (cursor.moveToNext()) {
            							cids.add(cursor.getString(0));
            						}
            					}
            				} finally {
            					if (cursor!=null) {
            						cursor.close();
            					}
            				}
            				
            				photoIds = new ArrayList<Long>();
            				for (String cid:cids) {
            					photoIds.add(Long.valueOf(cid));
            				}
            			}

            			// Ids found through sids come first, and ids from the contact-id extra are
            			// appended after them.
            			cids = intent.getStringArrayListExtra("com.quararex.youni.extra_icon_updated_contact_ids");
            			if (cids!=null) {
            				if (photoIds==null) {
            					photoIds = new ArrayList<Long>();
            				}
            				for (String cid:cids) {
            					photoIds.add(Long.valueOf(cid));
            				}
            				
            				cids.clear();
            			}
            			
            			return photoIds;
            		}
            		
            		return null;
            	}
            }.execute();

        } else if ("com.youni.muc.ROOM_CHANGE".equals(intent.getAction())) {
        	RoomItem room = (RoomItem)intent.getParcelableExtra("room");
        	if(room!=null && !TextUtils.isEmpty(room.roomJid)) {
        		String url = String.format(Locale.ENGLISH, "photo://group/%s", room.roomJid);
        		MemoryCache.getInstance().remove(url);
        		ContactImageRegistry.getInstance().refreshViews(url);
        		scheduler.load(url);
        	}
        }
    }

}
