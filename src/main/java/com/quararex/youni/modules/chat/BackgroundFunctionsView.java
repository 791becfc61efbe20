/*
 * Shows a list of attachment actions: three fixed entries (vcard, file, location), then one entry
 * per pickable plugin. loadPluginItems fetches the plugins on a worker thread and hands them to
 * refreshHandler, which rebuilds the adapter on the handler's thread. The same handler also
 * rebuilds the list when a plugin icon finishes loading. A tap opens a picker, starts a plugin
 * pick with request code 100 plus the plugin's index, or starts a location lookup. LocationHandler
 * retries that lookup and writes a map link into the hosting activity. handlePluginResult maps
 * those request codes back to plugins.
 */
package com.quararex.youni.modules.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BaseGestureActivity;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.location.LocationHelper;
import com.quararex.youni.modules.plugin.BitmapLoader;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.plugin.PluginUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.EmotionManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundFunctionsView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	Context context;
	ListView functionList;
	private ArrayList<PluginInfo> pluginItems;
	/**
	 * Count of fixed rows at the top of the list; a position at or beyond it, minus this count, is
	 * an index into pluginItems.
	 */
	private int builtinItemCount = 3;
	private boolean pendingLoad = false;
  /**
   * When either this flag or clickDisabled is true, onItemClick ignores every tap.
   */
  boolean itemsLocked = false;
  boolean clickDisabled = false;
	
  private LinearLayout sendAtTimeLayout;
  private TextView titleView;
  private TextView mucSendSepView;
  
	public BackgroundFunctionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chatactivity_background_functions, this);

		functionList = (ListView)findViewById(R.id.chatactivity_background_more_list);
		// pluginItems is still null here, so the first list holds only the three built-in rows
		// until loadPluginItems delivers plugins.
		buildFunctionList();
		functionList.setOnItemClickListener(this);
		
		sendAtTimeLayout = (LinearLayout)findViewById(R.id.more_send_at_time);
		titleView = (TextView)findViewById(R.id.more_title);
		mucSendSepView = (TextView)findViewById(R.id.more_muc_send_sep);
		
		sendAtTimeLayout.setOnClickListener(this);
		
		clickDisabled = false;
	}
	
	private boolean refreshRequested = false;

	public final void markRefreshRequested(boolean hasFocus) {
		refreshRequested = true;
	}
  private boolean unusedFlag = false;

	/**
	 * The plugin query runs off the UI thread. The result is posted as message 1 so that
	 * pluginItems and the adapter are only touched on the handler's thread.
	 */
	public final void loadPluginItems() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<PluginInfo> loaded = PluginUtils.getPickablePlugins(AppContext.getInstance());
				refreshHandler.obtainMessage(1, loaded).sendToTarget();
			}}).start();
	}
	
	/**
	 * Bound to the looper of the thread that builds the view. Message 1 replaces pluginItems with
	 * the loaded list. Any other message, such as 0 from an icon load, keeps the current plugins
	 * and only rebuilds the adapter so rows are bound again.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				pluginItems = (ArrayList<PluginInfo>) msg.obj;
			}
			buildFunctionList();
		}
	};
	
	/**
	 * Takes over image views whose data is null or a String, such as plugin icon URIs. Returning
	 * false for anything else, such as the Integer drawable ids of built-in rows, leaves the
	 * default SimpleAdapter binding in place.
	 */
	private final class ImageViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public final boolean setViewValue(View view, Object data, String textRepresentation) {
			if ((view instanceof ImageView) && (data == null || data instanceof String)) {
				if (data == null) {
					return loadIcon((ImageView)view, null, R.drawable.chatactivity_background_functions_default_icon);
				} else {
					return loadIcon((ImageView)view, (String)data, R.drawable.chatactivity_background_functions_default_icon);
				}
      }
			return false;
    }
	
		private boolean loadIcon(ImageView view, String uri, int defaultRes) {
			// The default icon is set first, so a reused row shows it rather than an earlier icon
			// while no bitmap is available.
			view.setImageResource(R.drawable.chatactivity_background_functions_default_icon);
			
			if (uri != null) {
				try {
					// A non-null return is a bitmap that can be shown now. Otherwise the callback
					// fires when loading ends with a bitmap and sends message 0, which rebuilds
					// the list so this row is bound again.
					Bitmap bm = BitmapLoader.loadSmallBitmap(context, uri, new BitmapLoader.BitmapCallback() {
							@Override
							public void onBitmapLoaded(String packageName, Bitmap bmp) {
								if (bmp != null) {
									refreshHandler.sendEmptyMessage(0);
								}
							}});
					if (bm != null) {
						view.setImageBitmap(bm);
					}
				} catch (Exception e) {
				}
			}
			
			// Always reports the view as handled, even with no URI or a thrown load, so the
			// default icon stays rather than the adapter's own binding.
			return true;
		}
	}
	
	/**
	 * Rebuilds the whole adapter on each call. The fixed row order vcard (0), file (1), location
	 * (2) is what onItemClick's position checks rely on, and plugin rows follow in pluginItems
	 * order. A row's icon is a drawable id for built-in rows and the plugin's extraInfo for plugin
	 * rows.
	 */
	private void buildFunctionList(){
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> item = new HashMap<String, Object>();

		// chatactivity_background_functions_list_item_vcard
		item = new HashMap<String, Object>();
		item.put("text", context.getResources().getString(
						R.string.chatactivity_background_functions_list_item_vcard));
		item.put("icon", R.drawable.chatactivity_background_functions_list_item_vcard);
		items.add(item);
							
		// chatactivity_background_functions_list_item_file
		item = new HashMap<String, Object>();
		item.put("text", context.getResources().getString(
				R.string.chatactivity_background_functions_list_item_file));
		item.put("icon", R.drawable.chatactivity_background_functions_list_item_file);
		items.add(item);
		
		// chatactivity_background_functions_list_item_location
		item = new HashMap<String, Object>();
		item.put("text", context.getResources().getString(
				R.string.chatactivity_background_functions_list_item_location));
		item.put("icon", R.drawable.chatactivity_background_functions_list_item_location);
		items.add(item);

		builtinItemCount = 3;
		
		if (pluginItems != null) {
			for (PluginInfo plugin : pluginItems) {
				Map<String, Object> option = new HashMap<String, Object>();

				option.put("text", plugin.title);
				option.put("icon", plugin.extraInfo);
				items.add(option);
			}
		}
		
		SimpleAdapter listItemAdapter = new SimpleAdapter(context, items,
				R.layout.chatactivity_background_functions_list_item,
				new String[]{"text", "icon"},
				new int[]{R.id.text, R.id.icon}
		);
		listItemAdapter.setViewBinder(new ImageViewBinder());

		functionList.setAdapter(listItemAdapter);
	}
	
	public BackgroundFunctionsView(Context context) {
		super(context);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View currentView, int position,long id) {
		if (itemsLocked) return;
		
		if (clickDisabled) {
			return;
		}
		
		// With three built-in rows, position 4 is plugin index 1 and starts with request code 101.
		// The text currently typed in ChatActivity or RecipientsActivity is passed along; for any
		// other host it is null.
		if (position >= builtinItemCount) {
			// Plugins, started with request codes from 100 on
			String threadData = null;
			if (context instanceof ChatActivity) {
				threadData = ((ChatActivity) context).getInputText();
			} else if (context instanceof RecipientsActivity) {
				threadData =((RecipientsActivity) context).getInputText();
			}
			
			int pluginIndex = position - builtinItemCount;
			PluginUtils.startPluginPick((Activity)context, 100 + pluginIndex, pluginItems.get(pluginIndex), threadData);
			return;
		} else if (position == 1) {
      ChatHelper.openFilePicker(context);
			return;
		} else if (position == 0) {
		  ChatHelper.openContactSelect(context);
		  return;
		} else if (position == 2) {
		  // location
		  if (!ViewUtils.canLocate(context)) {
		    if (context instanceof ChatActivity) {
		    	((ChatActivity) context).onLocateUnavailable();
        } else if (context instanceof RecipientsActivity) {
        	((RecipientsActivity) context).showNoNetworkDialog();
		    }
		    return;
		  }
		  LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		  int state = 0;
		  // state becomes 1 if either the GPS or the network provider is enabled; with both off,
		  // the host is told and nothing starts.
		  if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
		      manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		    state = 1;
		  }
		  if (state == 0) {
        if (context instanceof ChatActivity) {
        	((ChatActivity) context).onLocationProvidersDisabled();
        } else if (context instanceof RecipientsActivity) {
        	((RecipientsActivity) context).showNoLocationDialog();
        }
        return;
      }
		  
		  // The helper and callback are created on the first location tap and reused on later
		  // taps.
		  if (locationHelper == null) {
        locationHelper = new LocationHelper(context);
      }
		  if (locationCallback == null) {
		    locationCallback = new LocationHandler(this);
		  }
		  // Resets the retry counter so each tap gets its own attempts in LocationHandler.
		  locationAttempts = 0;
		  // Any earlier progress dialog is closed before the field is replaced, so it is not left
		  // on screen.
		  if(locationDialog != null) {
		    locationDialog.dismiss();
      }
		  locationDialog = new ProgressDialog(context);
		  locationDialog.setTitle(context.getString(R.string.emotion_location_waiting));
		  locationDialog.setMessage("");
		  locationDialog.setIndeterminate(true);
		  // Cancelling stops the helper as well as closing the dialog, so the lookup ends.
		  locationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          if(locationDialog != null) {
            locationDialog.dismiss();
          }
          locationHelper.stop();
        }
		  });
		  locationDialog.show();
		  
      // The handler is attached before start so that results from the helper have somewhere to go.
      locationHelper.setHandler(locationCallback);
      locationHelper.start();
		  return;
		}
	}

  ProgressDialog locationDialog;
  int locationAttempts = 0;
  LocationHelper locationHelper = null;
  private Handler locationCallback = null;
  
  /**
   * Holds the view only weakly, so pending location messages do not keep it alive. Once the view
   * has been collected, messages are dropped.
   */
  static final class LocationHandler extends Handler {

    private WeakReference<BackgroundFunctionsView> viewRef;
    
    public LocationHandler(BackgroundFunctionsView view) {
      viewRef = new WeakReference<BackgroundFunctionsView>(view);
    }
    
		@Override
		public final void handleMessage(Message msg) {
		  if(viewRef == null || viewRef.get() == null) {
		    return;
      }
		  BackgroundFunctionsView view = viewRef.get();
		  Context context = view.context;
      LocationHelper locationHelper = view.locationHelper;
		  
      // Post-increment, so successive messages see 0, 1, 2, 3. A missing fix is requested again
      // while the seen value is at most 2; the message that sees 3 gives up, closes the dialog and
      // shows a failure toast.
      int locationAttempts = view.locationAttempts++;
		  ProgressDialog locationDialog = view.locationDialog;
		  
		  com.baidu.location.a_2 loc = locationHelper.getLocation();
      if (loc == null) {
        if (locationAttempts <= 2) {
          locationHelper.requestLocation();
        } else {
          if (locationDialog != null) {
            locationDialog.dismiss();
          }
          Toast.makeText(context, R.string.emotion_location_failed, Toast.LENGTH_SHORT).show();
          locationHelper.stop();
        }
      } else {
        // Rounds both coordinates to six decimals with rounding mode 4 (ROUND_HALF_UP), e.g.
        // 39.9042117 becomes 39.904212.
        BigDecimal lat = new BigDecimal(loc.b()).setScale(6, 4);
        BigDecimal lng = new BigDecimal(loc.c()).setScale(6, 4);
        // A fix at exactly 0,0 counts as no fix and goes through the same retry limit.
        if (lat.doubleValue() == 0 && lng.doubleValue() == 0) {
          if (locationAttempts <= 2) {
            locationHelper.requestLocation();
          } else {
            if (locationDialog != null) {
              locationDialog.dismiss();
            }
            Toast.makeText(context, R.string.emotion_location_failed, Toast.LENGTH_SHORT).show();
            locationHelper.stop();
          }
        } else {
          // The text is a bracketed Google Maps query link with the coordinates, then the default
          // emotion text. When loc.h() is true, loc.b.g is appended; otherwise the no-address
          // string is appended.
          String locText = "[http://maps.google.com/maps?q=" + lat.toString() + "," + lng.toString() + "]" + EmotionManager.getDefaultEmotionText();
          if(loc.h()) {
            locText += loc.b.g;
          } else {
            locText += context.getString(R.string.emotion_location_noaddr);
          }
          
          if (context instanceof ChatActivity) {
          	((ChatActivity) context).setLocationText(locText);
          } else if (context instanceof RecipientsActivity) {
          	((RecipientsActivity) context).onLocationPicked(locText);
          }
          
          ((BaseGestureActivity) context).snapPanels();

          // On success the dialog is closed and the helper stopped, after the host activity has
          // received the text and snapped its panels.
          if (locationDialog != null) {
            locationDialog.dismiss();
          }
          
          locationHelper.stop();
        }
      }
		}
	
	
	}
	
	/**
	 * Reverses the request code built in onItemClick: code 102 gives index 2. Codes below 100, or
	 * an index past the end of pluginItems or with no list loaded, are ignored. Only the festival
	 * package dispatches task "12".
	 */
	public final void handlePluginResult(int requestCode) {
		int pluginIndex = requestCode - 100;
		if (pluginIndex < 0 || pluginItems == null || !(pluginItems.size() > pluginIndex)) {
			return;
		}
		
		PluginInfo info = pluginItems.get(pluginIndex);
		if (info == null){
			return;
		}
		
		if ("com.quararex.youni.festival".equals(info.packageName)) {
			QidianTaskHelper.dispatchTask(this.getContext(), "12", true);
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.more_send_at_time:
				// -1 opens the picker with no preset time.
				ChatHelper.openDateTimePicker(context, -1);
				break;
		}
	}
	
}
