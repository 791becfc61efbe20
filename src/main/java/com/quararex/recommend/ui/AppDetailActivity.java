/*
 * Shows the details of one recommended app, named by the "appid" and "appname" extras, and handles
 * task results for it. onCreate looks the app up in AppManager's list, falling back to the
 * repository, then binds its fields to views, loads the icon, fills the screenshot gallery and
 * reports stats. refreshButton turns appInfo.type into the look and clickability of the download
 * button. handleResult installs on a successful task 104, posts messages to DetailHandler on
 * errcode 110 and shows a toast on other 104 failures.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.common.image.ImageLoader;
import com.quararex.common.task.ResponseListener;
import com.quararex.common.util.ToastUtil;
import com.quararex.recommend.RecommendConstants;
import com.quararex.recommend.manager.AppManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppList;
import com.quararex.recommend.model.AppTask;
import com.quararex.recommend.stats.StatsReporter;
import com.quararex.recommend.util.ImageOptions;
import com.quararex.recommend.util.ResourceUtil;

import java.util.Map;

public class AppDetailActivity extends Activity implements ResponseListener {
	/**
	 * Refers to the most recently created detail activity. onDestroy clears it only while it still
	 * refers to the activity being destroyed.
	 */
	private static AppDetailActivity instance = null;
	
	public static AppDetailActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.layout(this, "sdw_recommend_soft_detail"));
		// Set before the extras checks below, so even an activity that finishes early is briefly
		// returned by getInstance.
		instance = this;
		long startTime = System.currentTimeMillis();
		
		Button btn = (Button) this.findViewById(ResourceUtil.id(this, "back"));
        if (btn != null) {
        	btn.setOnClickListener(new DetailBackListener(this));
        }
        
        // Kept in a field because refreshButton removes the listener for installed apps and puts
        // it back for status 0 or 1.
        downloadClickListener = new DownloadButtonListener(this);
		Button btn2 = (Button) this.findViewById(ResourceUtil.id(this,
				"downloadButton"));
        btn2.setOnClickListener(downloadClickListener);
        
		// A missing intent, extras bundle, appid or appname finishes the activity before any data
		// is bound.
		if (getIntent() == null) {
			finish();
			return ;
		}
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return ;
		}
		String appid = getIntent().getStringExtra("appid");
		String appname = getIntent().getStringExtra("appname");
		if (appid == null || appname == null) {
			finish();
			return ;
		}
		TextView nameView = (TextView) this.findViewById(ResourceUtil.id(this, "titleNameView"));
		if (nameView != null) {
			nameView.setText(appname);
		}
		
		AppList list = AppManager.getInstance().appList;
		if (list == null) {
			finish();
			return ;
		}
		// Checks the in-memory list first. On a miss it loads from the repository, adds the result
		// to the list and looks it up again, so appInfo ends up as the list's own entry.
		appInfo = list.findById(appid);
		if (appInfo == null) {
			appInfo = AppManager.getInstance().getRepository().loadAppInfo(appid);
			AppManager.getInstance().appList.add(appInfo);
			appInfo = AppManager.getInstance().appList.findById(appid);
		}
		// Returns without finishing, so the layout stays up with its views unfilled.
		if (appInfo == null) {
			return ;
		}
		
        
        //get data from app, and bind to views
        TextView tv = (TextView) this.findViewById(ResourceUtil.id(this, "appNameTextView"));
        if (tv != null) {
        	tv.setText(appInfo.name);
        }
        
        TextView tv2 = (TextView) this.findViewById(ResourceUtil.id(this, "appauthorTextView"));
        if (tv2 != null) {
        	tv2.setText(appInfo.author);
        }
        TextView tv3 = (TextView) this.findViewById(ResourceUtil.id(this, "appDownNumTextView"));
        if (tv3 != null) {
        	tv3.setText("下载数量:" + appInfo.downloadCount);
        }
        TextView tv4 = (TextView) this.findViewById(ResourceUtil.id(this, "appDescTextView"));
        if (tv4 != null) {
        	// Removes carriage returns and line feeds so the description shows as one run of text,
        	// e.g. "a\r\nb" becomes "ab".
        	tv4.setText(appInfo.description.replaceAll("\r", "").replaceAll("\n", ""));
        }
        TextView tv5 = (TextView) this.findViewById(ResourceUtil.id(this, "appCreateTimeTextView"));
        if (tv5 != null) {
        	tv5.setText(appInfo.createTime);
        }
        TextView tv6 = (TextView) this.findViewById(ResourceUtil.id(this, "appVersionTextView"));
        if (tv6 != null) {
        	tv6.setText(appInfo.version);
        }
        TextView tv7 = (TextView) this.findViewById(ResourceUtil.id(this, "appSizeTextView"));
        if (tv7 != null) {
        	tv7.setText(appInfo.size);
        }
        TextView tv8 = (TextView) this.findViewById(ResourceUtil.id(this, "appLanguageTextView"));
        if (tv8 != null) {
        	tv8.setText(appInfo.language);
        }
        ImageView iconView = (ImageView) this.findViewById(ResourceUtil.id(this, "appIconImageView"));
        // With no icon, a placeholder background is set, yet the loader below still runs with
        // iconPath.
        if (appInfo.icon == null) {
        	if (iconView != null) {
        		iconView.setBackgroundResource(ResourceUtil.drawable(this, "sdw_recommend_icon_backimg"));
        	}
        }
        if (iconView != null) {
        	// The relative iconPath is appended to a fixed host prefix to build the full image
        	// URL.
        	String iconPath = "http://images.example" + appInfo.iconPath;
        	getApplicationContext();
        	ImageLoader.display(getApplicationContext(), iconView, iconPath, ImageOptions.getDefault());
        }
      
        // Runs only after appInfo is known. Without an app, refreshButton does nothing.
        refreshButton();
        
        Gallery gallery = (Gallery) this.findViewById(ResourceUtil.id(this,
				"gallery"));
        if (gallery != null) {
        	String screenshots = appInfo.screenshots;
        	// Screenshots are stored as one semicolon-separated string. For "a;b;c" the array has
        	// 3 entries and center is 3/2 = 1, so the second image is selected first. For 4
        	// entries center is 2.
        	String[] array = screenshots.split(";");
        	GalleryAdapter adapter = new GalleryAdapter(this,
        			this, array);
        	gallery.setAdapter(adapter);
        	int center = array.length/2;
        	gallery.setSelection(center);
        }
        if (appInfo != null) {
            StatsReporter.reportEvent("into_detailActivity");
            StatsReporter.report("into_whichDetail", appInfo.id);
            // Load time runs from startTime, which is taken after setContentView, so layout
            // inflation is not counted.
            StatsReporter.report("detail_loadtime", String
    				.valueOf(System.currentTimeMillis() - startTime));
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If a newer detail activity has already replaced the static pointer, destroying an older
		// one must not clear it.
		if (instance == this) {
			instance = null;
		}
	}
	
	
	/**
	 * Calls updateStatus first so appInfo.type is recomputed for this context. Type 1 gives the
	 * download style, 2 the gray installed style and 0 the update style. Any other value leaves
	 * the button as it was, and only types 1 and 0 keep the click listener.
	 */
	public final void refreshButton() {
		if (appInfo != null) {
			appInfo.updateStatus(AppDetailActivity.this);
        	int status = appInfo.type;
            Button btn2 = (Button) this.findViewById(ResourceUtil.id(this, "downloadButton"));
            if (btn2 != null) {
        		if (status == 1) {
        			btn2.setBackgroundResource(ResourceUtil.drawable(this, "sdw_recommend_btn_download_style"));
        			btn2.setTextColor(RecommendConstants.TEXT_COLOR_ACTIVE);
        			btn2.setText(ResourceUtil.string(this, "rc_download"));
        		} else if (status == 2) {
        			btn2.setBackgroundResource(ResourceUtil.drawable(this, "sdw_recommend_btn_background_gray_normal"));
        			btn2.setTextColor(RecommendConstants.TEXT_COLOR_INACTIVE);
        			btn2.setText(ResourceUtil.string(this, "rc_installed"));
        		} else if (status == 0) {
        			btn2.setBackgroundResource(ResourceUtil.drawable(this, "sdw_recommend_btn_update_style"));
        			btn2.setTextColor(RecommendConstants.TEXT_COLOR_ACTIVE);
        			btn2.setText(ResourceUtil.string(this, "rc_update"));
        		}
        		// only downloadable or updatable apps react to clicks
        		if (status == 1 || status == 0) {
        			btn2.setOnClickListener(downloadClickListener);
        		} else {
        			btn2.setOnClickListener(null);
        		}
            }
		}
	}
	
	/**
	 * Receives message codes 0, 1 and 3 from handleResult, which posts them through this handler.
	 */
	private Handler handler = new DetailHandler(this);
	
	@Override
	public final void handleResult(Map result) {
		// Results without a tasktype are ignored. An errcode of 1 takes the success branch, and
		// anything else, including a missing errcode, takes the failure branch.
		Integer type = (Integer) result.get("tasktype");
		if (type == null) {
			return ;
		}
		Integer errCode = (Integer) result.get("errcode");
		
		if (errCode != null && errCode == 1) {
			if (type == 104) {
				String path = (String) result.get("path");
				// A path that is null, empty or only whitespace (e.g. "  ") is logged and skipped.
				// Otherwise the file at path is installed.
				if (path == null || path.trim().equalsIgnoreCase("")) {
					Log.d("Rmd1.0.4 fix3", "invalid download path");
					return ;
				}
				ResourceUtil.install(this, this, path, false);
			} else if (type == 107) {
				String path = (String) result.get("path");
				if (path == null || path.trim().equalsIgnoreCase("")) {
					Log.d("Rmd1.0.4 fix3", "invalid download path");
				}
			}
		} else {
			if (type == 104) {
				// errcode is read again as code. With the value 110, the message with what 0
				// carries the path when one is present, direct-install stats follow, and then the
				// code falls through to send message 3.
				if (errCode != null && errCode == 110) {
					Integer code =  (Integer) result.get("errcode");
					if (code == null || code != 1) {
					    if (code == 110) {
					    	Message message = new Message();
							message.what = 0;
							if (result.get("path") != null) {
								message.obj = result.get("path");
							}
							handler.sendMessage(message);
							// These stats use the app this activity shows, not the app named by
							// the result's appkey.
							if (appInfo.type == 1) {
								StatsReporter.report(
									"download_install_direct",
									appInfo.id);
							} else if (appInfo.type == 0) {
								StatsReporter.report(
									"update_install_direct",
									appInfo.id);
							}
					    } else {
					    	String appId = (String) result.get("appkey");
					    	AppTask task = AppManager.getInstance().taskList.findByKey(appId);
							if (task != null) {
								task.status = 3;
								handler.sendEmptyMessage(1);
							}
							return ;
					    }
					}
					handler.sendEmptyMessage(3);
				} else {
					// For other task 104 failures the toast names the app found by appkey, if it
					// has a name, or else shows a generic retry message. This local appInfo
					// shadows the field.
					String appId = (String) result.get("appkey");
					if (appId != null) {
						AppInfo appInfo = AppManager.getInstance().getAppListRef().findById(appId);
						if (appInfo != null && appInfo.name != null) {
							ToastUtil.show(this, appInfo.name+"下载失败，请稍后重试");
							return ;
						}
					}
					ToastUtil.show(this, "下载失败，请稍后重试");
				}
			}
		}
	}

	private View.OnClickListener downloadClickListener;
	/**
	 * The app being displayed. It stays null until onCreate finds it, and refreshButton and
	 * handleResult read it.
	 */
	AppInfo appInfo;
}
