/*
 * Builds the extra-send menu shown in a chat screen and acts on taps. onCreateView inflates the
 * layout, fills the list through populateList and wires the click listeners. Rows 0 to 2 are fixed
 * entries for contact select, file pick and location, and rows from builtinCount on map to
 * pluginItems by offset. The location entry first checks wireless and the location providers and
 * offers a settings dialog when either is off; otherwise it shows a progress dialog and starts a
 * LocationHelper whose Handler either sends a location message or retries. progressDialog and
 * locateRetries are fields shared by onItemClick, that Handler and the cancel listener, and
 * refreshHandler rebuilds the list when a plugin icon finishes loading.
 */
package com.quararex.youni.chat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.inbox.BaseFragment;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.location.LocationHelper;
import com.quararex.youni.modules.plugin.BitmapLoader;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.plugin.PluginUtils;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.ViewUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for both the list rows (onItemClick) and the timed-send view (onClick).
 */
public class AdditionalSendFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Number of fixed rows at the top of functionList; onItemClick subtracts it from a position to
     * get a pluginItems index, so it must match the rows populateList adds before the plugins.
     */
    private int builtinCount = 3;

    private LinearLayout sendAtTimeView;

    private ListView functionList;

    /**
     * Plugin entries listed after the built-in rows; when null, only the built-ins are shown. The
     * same index is used for display and for startPluginPick, so the order must not change between
     * populateList and a click.
     */
    private ArrayList<PluginInfo> pluginItems;
    
    /**
     * Together with locked, makes onItemClick ignore every row tap while true.
     */
    private boolean busy = false; 

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_additional_send, container, false);
        functionList = (ListView) rootView.findViewById(R.id.chatactivity_background_more_list);
        // functionList must be assigned before this call, because populateList sets its adapter.
        populateList();
        functionList.setOnItemClickListener(this);

        sendAtTimeView = (LinearLayout) rootView.findViewById(R.id.more_send_at_time);
        sendAtTimeView.setOnClickListener(this);
        return rootView;
    }

    /**
     * Rebuilds the whole adapter from scratch on each call, which is why refreshHandler can reuse
     * it to redraw rows once an icon arrives. Built-in rows carry an int drawable id under "icon",
     * while plugin rows carry pluginInfo.extraInfo, which ImageViewBinder tries to load when it is
     * a String or null.
     */
    private void populateList() {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> map_file = new HashMap<String, Object>();
        Map<String, Object> map_location = new HashMap<String, Object>();

        map.put("text", getActivity().getResources().getString(R.string.chatactivity_background_functions_list_item_vcard));
        map.put("icon", R.drawable.chatactivity_background_functions_list_item_vcard);
        data.add(map);

        map_file.put("text", getActivity().getResources().getString(R.string.chatactivity_background_functions_list_item_file));
        map_file.put("icon", R.drawable.chatactivity_background_functions_list_item_file);
        data.add(map_file);

        map_location.put("text", getActivity().getResources().getString(R.string.chatactivity_background_functions_list_item_location));
        map_location.put("icon", R.drawable.chatactivity_background_functions_list_item_location);
        data.add(map_location);

        // Set again on each rebuild so it equals the three fixed maps added above.
        builtinCount = 3;

        // plugin entries follow the built-in ones
        if (pluginItems != null) {
            for (PluginInfo pluginInfo : pluginItems) {
                Map<String, Object> map_0 = new HashMap<String, Object>();
                map_0.put("text", pluginInfo.title);
                map_0.put("icon", pluginInfo.extraInfo);
                data.add(map_0);
            }
        }

        // Keys and view ids are matched by position: "text" goes to R.id.text and "icon" to
        // R.id.icon in the row layout.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.chatactivity_background_functions_list_item, new String[] {
                "text", "icon"
        }, new int[] {
                R.id.text, R.id.icon
        });
        // The binder takes over only ImageViews given null or String data; int drawable ids fall
        // through to SimpleAdapter's own binding.
        adapter.setViewBinder(new ImageViewBinder());
        functionList.setAdapter(adapter);
    }

    /**
     * Dispatches by list position. Example with three built-ins and two plugins: position 4
     * becomes plugin index 1 with request code 101, while positions 0, 1 and 2 go to contact
     * select, the file picker and the location flow.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (locked || busy) {
            return;
        }
        if (position >= builtinCount) {
            // Stays null unless the host activity is a GroupChatActivity.
            String threadInfo = null;
            if (getActivity() instanceof GroupChatActivity) {
            	threadInfo = ((GroupChatActivity) getActivity()).getThreadInfo();
            }
            position -= builtinCount;
            // The request code is 100 plus the plugin index, so each plugin row gets its own code.
            PluginUtils.startPluginPick(getActivity(), 100 + position, pluginItems.get(position), threadInfo);
        } else if (position == 1) {
            ChatHelper.openFilePicker(getActivity());
            return;
        } else if (position == 0) {
            ChatHelper.openContactSelect(getActivity());
            return;
        } else if (position == 2) {

            // Locating needs wireless first; when it is off, the user is offered the wireless
            // settings screen instead. The dialog is shown only when the host is a
            // GroupChatActivity, so in any other host the tap does nothing.
            if (!ViewUtils.isWirelessEnabled(getActivity())) {
                // 如果此时网络服务不可用
                // 提示网络服务不可用对话框
            	if (getActivity() instanceof GroupChatActivity) {
            		DialogFragment dialog = new DialogFragment() {

                        public Dialog onCreateDialog(Bundle savedInstanceState) {

                            YNAlertDialog dialog = new YNAlertDialog.Builder(getActivity())
                                    .setMessage(R.string.location_dialog_no_network_service_title).setTitle(
                                            R.string.location_dialog_no_network_service_content).setPositiveButton(
                                            R.string.location_dialog_no_network_service_btn_set_now,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 点击网络服务不可用 确定按钮
                                                    dialog.dismiss();
                                                    // 跳转到设置页面
                                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                                    // Resolves to the anonymous DialogFragment's own
                                                    // startActivity, which opens the system wireless
                                                    // settings.
                                                    startActivity(intent);
                                                }
                                            })
                                    .setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                            }).create();
                            return dialog;
                        }
                    };
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog-wireless");
            	}
                
            } else {
                // 检测网络情况OK后判断定位服务是否可用
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                // Locating goes ahead when either the GPS or the network provider is enabled; the
                // location-settings dialog is offered only when both are off.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // 如果网络服务和定位服务都不可用
                    // 弹出定位服务不可用对话框
                	if (getActivity() instanceof GroupChatActivity) {
                		DialogFragment dialog = new DialogFragment() {

                            public Dialog onCreateDialog(Bundle savedInstanceState) {

                                YNAlertDialog dialog = new YNAlertDialog.Builder(getActivity())
                                        .setMessage(R.string.location_dialog_no_location_service_title).setTitle(
                                                R.string.location_dialog_no_location_service_content).setPositiveButton(
                                                R.string.location_dialog_no_location_service_btn_set_now,
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // 点击定位服务不可用 确定按钮
                                                        dialog.dismiss();
                                                        // 跳转到设置页面
                                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                        startActivity(intent);
                                                    }
                                                })
                                        .setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle,
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                    }
                                                }).create();
                                return dialog;
                            }
                        };
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog-wireless");	
                	}
                    
                } else {
                    // 如果定位服务可用
                    // 开始定位
                	final LocationHelper locationHelper = new LocationHelper(getActivity());
                	
                	// Reset on each location tap so every request gets its own retry budget; the
                	// Handler below reads and increments this field.
                	locateRetries = 0;
                	// 自定义定位结果回调方法
                	Handler locateHandler = new Handler() {
                		
                		// Runs for each result LocationHelper posts. A result counts as failed
                		// when getLocation returns null or when both rounded values are exactly
                		// zero. On a failure while locateRetries is 0 or 1, it requests again and
                		// increments the counter. So the first two failures re-request, and the
                		// third dismisses the progress dialog, shows a toast and stops the helper.
                		public void handleMessage(Message msg) {
                			com.baidu.location.a_2 location = locationHelper.getLocation();
                			if (location != null) {
                				// 百度地图两个坐标值：经度和纬度
                				// 这里保留6位小数后发送出去
                				BigDecimal bigLon = new BigDecimal(location.b()).setScale(6, BigDecimal.ROUND_HALF_UP);
                				// Both values are rounded half-up to six decimals, so 0.0000004
                				// becomes 0.000000 and then counts as zero in the check below.
                				BigDecimal bigLat = new BigDecimal(location.c()).setScale(6, BigDecimal.ROUND_HALF_UP);
                				
                				if (bigLon.doubleValue()==0 && bigLat.doubleValue()==0) {
                					
	                                if (locateRetries <= 1) {
	                                    locationHelper.requestLocation();
	                                    locateRetries++;
	                                } else {
	                                    if (progressDialog != null) {
	                                    	progressDialog.dismiss();
	                                    }
	                                    Toast.makeText(getActivity(), R.string.emotion_location_failed, Toast.LENGTH_SHORT).show();
	                                    locationHelper.stop();
	                                }
	                                
                				} else {
                					
                    				
                    				// The message is the two rounded values in brackets after a
                    				// map query prefix, then the default emotion text, then either
                    				// location.b.g or the no-address string, depending on
                    				// location.h().
                    				String content = "[" + "http://maps.google.com/maps?q=" + bigLon.toString()
                    				+ "," + bigLat.toString() + "]";
                	                content += EmotionManager.getDefaultEmotionText();
                	                if (location.h()) {
                	                	content += location.b.g;
	                                } else {
	                                	content += getActivity().getString(R.string.emotion_location_noaddr);
	                                }

                	                // The message is sent only through a GroupChatActivity host,
                	                // but refreshDetailImage is called statically either way.
                	                if (getActivity() instanceof GroupChatActivity) {
                	                	((GroupChatActivity)getActivity()).sendLocationMessage(content);
                	                }
                	                GroupChatActivity.refreshDetailImage();
                	                
                	                if (progressDialog != null) {
                	                	progressDialog.dismiss();
                	                }
                	                // A success ends with the same cleanup as a final failure:
                	                // dismiss the progress dialog, then stop the helper.
                	                locationHelper.stop();
                				
                				}
                			} else if (locateRetries <= 1) {
                				locationHelper.requestLocation();
                				locateRetries++;
                			} else {
                				if (progressDialog != null) {
                					progressDialog.dismiss();
                				}
                				Toast.makeText(getActivity(), R.string.emotion_location_failed, Toast.LENGTH_SHORT).show();
                				locationHelper.stop();
                			}
                        }
                	};
                    
                	// The field holds only one dialog, so one left over from an earlier request is
                	// dismissed before the field is replaced.
                	if (progressDialog != null) {
                		progressDialog.dismiss();
                	}
                	
                	progressDialog = new ProgressDialog(getActivity());
                	
                	progressDialog.setTitle(getActivity().getString(R.string.emotion_location_waiting));
                	
                	progressDialog.setMessage("");
                    
                	progressDialog.setIndeterminate(true);
                	
                	// Cancelling the progress dialog also stops the helper. locationHelper is
                	// final so that this listener and the Handler can both capture it.
                	progressDialog.setOnCancelListener(new
                            DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // 取消检索
                                	if (progressDialog != null) {
                                		progressDialog.dismiss();
                                	}
                                	
                                	locationHelper.stop();
                                }
                            });
                	
                	progressDialog.show();
                	
                	locationHelper.setHandler(locateHandler);
                	
                	locationHelper.start();
                }
            }

        }
    }
    
    /**
     * Null until the first location request, which is why onItemClick, the Handler and the cancel
     * listener all null-check it before dismissing.
     */
    ProgressDialog progressDialog;
    
    /**
     * Checked together with busy at the top of onItemClick; while true, row taps are ignored.
     */
    boolean locked = false;

    /**
     * Only the timed-send view registered in onCreateView uses this listener; it opens the
     * date-time picker with -1L.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.more_send_at_time:
            ChatHelper.openDateTimePicker(getActivity(), -1L);
            break;
        }
    }

    /**
     * Overrides image binding for rows whose icon value is a String or null, so plugin icons can
     * be loaded while built-in int ids keep the default binding.
     */
    private final class ImageViewBinder implements SimpleAdapter.ViewBinder {
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if ((view instanceof ImageView) && ((data == null) || (data instanceof String))) {
                return data == null ? loadImage((ImageView) view, null, R.drawable.chatactivity_background_functions_default_icon)
                        : loadImage((ImageView) view, (String) data, R.drawable.chatactivity_background_functions_default_icon);
            }
            return false;
        }

        /**
         * Shows the default icon at once, then asks BitmapLoader for the bitmap and shows any
         * non-null return immediately. When the loader's callback later reports a bitmap,
         * refreshHandler rebuilds the list so the rows are bound again. A load exception leaves
         * the default icon in place. True is returned in every case, so SimpleAdapter never binds
         * these views itself.
         */
        private boolean loadImage(ImageView iv, String url, int defaultResId) {
            iv.setImageResource(R.drawable.chatactivity_background_functions_default_icon);
            if (url != null) {
                try {
                    Bitmap bitmap = BitmapLoader.loadSmallBitmap(getActivity(), url, new BitmapLoader.BitmapCallback() {

                        public void onBitmapLoaded(String url, Bitmap bitmap) {
                            if (bitmap != null) {
                                refreshHandler.sendEmptyMessage(0);
                            }
                        }
                    });
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }
    }

    /**
     * Created with the fragment, so populateList runs on the thread that created it even when the
     * BitmapLoader callback calls sendEmptyMessage from elsewhere.
     */
    private final Handler refreshHandler = new Handler() {

        public final void handleMessage(Message msg) {
            populateList();
        }
    };
    
    /**
     * Count of re-requests made for the current location attempt; set to 0 on each location tap
     * and compared with 1 in the Handler.
     */
    int locateRetries = 0;
}
