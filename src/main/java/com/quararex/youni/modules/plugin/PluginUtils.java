/*
 * Manages plugin apps listed in the app-promotion content provider: it queries their rows, checks
 * them against installed packages through PackageManager, and launches, installs, uninstalls or
 * opens details for them. getAllPlugins and getPickablePlugins build PluginInfo lists from the
 * provider, and getInstallStatus fills installSource. onPluginClick combines installSource with
 * downloadState to choose the detail page, update dialog, install, download toggle, pick or
 * launch. Launching first tries a custom action and, when nothing handles it, falls back to the
 * package's launcher activity. Opening details and resetting state write back to the provider so
 * stored flags follow the user's actions.
 */
package com.quararex.youni.modules.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.PluginDetailActivity;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 插件管理器
 * 提供所有插件信息，插件的更新、下载、安装、启动和卸载等功能
 */
public final class PluginUtils {

    /*
     * 获取手机中已安装插件的应用ids
     */
    public static String getInstalledPluginIds(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// Stays null when the provider returns no cursor; with a cursor but no installed package
		// the result is an empty string.
		String appIds = null;
		Cursor cursor = resolver.query(AppPromotionContracts.AppPromotionTable.uri, new String[] {"p_n", "a_p_id"}, null, null, null);
    if(cursor != null){
    	PackageManager pm = context.getPackageManager();
    	StringBuilder ids = new StringBuilder();
    	// Keeps a comma from preceding the first id, so installed rows with app ids 12 and 30
    	// yield "12,30".
    	boolean firstId = true; 
    	try{
    		while(cursor.moveToNext()){
    			// One PackageManager is shared across rows instead of fetched per row.
    			if(isPackageInstalled(context, pm, cursor.getString(0))){
    				int appId = cursor.getInt(1);
    				if(firstId)
    					firstId = false;
    				else
    					ids.append(",");
    				ids.append(appId);
    			}
    		}
    	}finally{
    		// Closed in finally so an exception while reading rows still releases the cursor.
    		cursor.close();
    	}
    	appIds = ids.toString();
    }
    return appIds;
	}
	
    /**
     * 判断某个插件是否已安装
     * @param context context
     * @param pm PackageManager，为null时从context获取
     * @param url 插件包名
     * @return 已安装返回true，否则为false
     */
    public static boolean isPackageInstalled(Context context, PackageManager pm, String url) {
    	// When pm is null, the context's PackageManager is used.
    	if(pm == null)
    		pm = context.getPackageManager();
    	PackageInfo pkg = null;
    	try
    	{
    		// An absent package throws NameNotFoundException, which is swallowed so pkg stays null
    		// and the result is false.
    		pkg = pm.getPackageInfo(url, 0);
    	}
    	catch (NameNotFoundException e) 
    	{
    	}

    	return pkg != null;
    }
    
    /**
     * 获取插件安装状态：0 未安装，1 已安装，2 已安装但需要更新
     */
    public static int getInstallStatus(Context context, PackageManager pm, String url,
    		int version) {
    	// Remains 0 when the package isn't installed.
    	int status = 0;
    	
    	if(pm == null)
    		pm = context.getPackageManager();
    	PackageInfo pkg = null;
    	try
    	{
    		pkg = pm.getPackageInfo(url, 0);
    	}
    	catch (NameNotFoundException e)
    	{
    	}
    	
    	if (pkg != null) {
			// Current means the installed versionCode is at least the requested one: asking for 5
			// with 5 installed gives 1, and asking for 6 gives 2.
			if (version <= pkg.versionCode)
				status = 1;
			else
				status = 2;
		}
    	return status;
    }

    
    /**
     * 启动插件
     * @param context
     * @param packageName
     * @param category2
     * 		传入安装插件代码 类型②  
     * @return
     * 		成功启动返回true，否则为false
     */
    public static boolean launchPlugin(Context context, String packageName, int category2) {
    	Intent intent = new Intent("com.quararex.youni.action.PLUGIN_MAIN");
        // Only this package, signed with the same certificate as this app, receives the account
        // number and the stored key from SecurityManager; other plugins get a plain launch intent.
        if("com.quararex.youni.plugin.fr".equals(packageName)
        		&& context.getPackageManager().checkSignatures(context.getPackageName(), packageName)
        				== PackageManager.SIGNATURE_MATCH){
        	//存放自己的手机号码
        	intent.putExtra("self_phone_number", AccountUtils.getSelfPhoneNumber());
        	//存放自己的账号
        	intent.putExtra("self_num_account", AccountUtils.getNumAccount());
            intent.putExtra("server_des", SecurityManager.getStoredDes());
        }
    	intent.setPackage(packageName);
    	// A category2 of 1 starts the plugin in a new task that is cleared when the task is reset.
    	if (category2 == 1) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	}
    	try {
    		// Outside an Activity, FLAG_ACTIVITY_NEW_TASK is required to start an activity.
    		if(context instanceof Activity){
    			((Activity)context).startActivity(intent);
    		}else{
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(intent);
    		}
    		return true;
    	} catch (ActivityNotFoundException e) {
    		// 如果action没有找到，则使用类名启动
			intent.setAction(Intent.ACTION_MAIN);
			// The fallback keeps the package restriction and any extras, switching to MAIN plus
			// LAUNCHER so the plugin's launcher activity resolves.
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager pkManager = context.getPackageManager();
			List<ResolveInfo> list = pkManager.queryIntentActivities(intent, 0);
			// Only the first match is used; if nothing matches or that start also fails, control
			// reaches the final return false.
			if (list != null && list.size() > 0) {
				ResolveInfo resolveInfo = list.get(0);
				intent.setComponent(new ComponentName(packageName,
						resolveInfo.activityInfo.name));
				try {
					if(context instanceof Activity){
						((Activity)context).startActivity(intent);
					}else{
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					return true;
				} catch (ActivityNotFoundException e1) {
				}
			}
    	}
    	return false;
    }

    
    
    public static void startPluginPick(Activity activity, 
    		int requestCode, PluginInfo plugin, String text){
    	String packageName = plugin.packageName;
    	
    	// The plugin's result returns to the caller's onActivityResult under requestCode.
    	Intent intent = new Intent("com.quararex.youni.action.PLUGIN_PICK");
		intent.setPackage(packageName);
		// A null text leaves EXTRA_TEXT unset.
		if(text != null)
			intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			activity.startActivityForResult(intent, requestCode);
    	} catch (ActivityNotFoundException e) {
    		// 如果action没有找到，则使用类名启动
    		intent.setAction(Intent.ACTION_MAIN);
			// Flags are cleared and, unlike launchPlugin, no LAUNCHER category is added, so any
			// MAIN activity of the package may match; the "action"="pick" extra marks this
			// fallback intent as a pick request.
			intent.setFlags(0);
			PackageManager pkManager = activity.getPackageManager();
			List<ResolveInfo> list = pkManager.queryIntentActivities(intent, 0);
			if (list != null && list.size() > 0) {
				ResolveInfo resolveInfo = list.get(0);
				intent.setComponent(new ComponentName(packageName,
						resolveInfo.activityInfo.name));
				intent.putExtra("action", "pick");
				try {
					activity.startActivityForResult(intent, requestCode);
				} catch (ActivityNotFoundException e1) {
				}
			}
		}
		// Logging runs after either attempt, whether or not an activity actually started.
		if(activity instanceof ChatActivity){ //流转日志
			EventLogger.logEvent(activity.getApplicationContext(), 
					"p_chat_into", ""+plugin.appId);
		}else if(activity instanceof RecipientsActivity){
			EventLogger.logEvent(activity.getApplicationContext(), 
					"p_newchat_into", ""+plugin.appId);
		}
    }
    
    /**
     * 获取支持插件的应用
     * @param context
     * @return
     * 		返回已安装应用为可选插件的列表
     */
    public static ArrayList<PluginInfo> getPickablePlugins(Context context) {
    	// Stays null when no package qualifies or the query returns no cursor.
    	ArrayList<PluginInfo> list = null;
    	
    	PackageManager pm = context.getPackageManager();
		
		Intent intent = new Intent("com.quararex.youni.action.PLUGIN_PICK");
		
		StringBuilder sb = new StringBuilder();
		List<ResolveInfo> listResolveInfo = pm.queryIntentActivities(intent, 0);
		if(listResolveInfo != null){
			int size = listResolveInfo.size();
			for(int i = 0; i < size; i++){
				ResolveInfo resolveInfo = listResolveInfo.get(i);
				if(sb.length() > 0){
					sb.append(", ");
				}
				// Each package name is single-quoted and comma-separated for an SQL IN list, e.g.
				// 'a.b', 'c.d'.
				sb.append("'").append(resolveInfo.activityInfo.packageName).append("'");
			}
		}
		
		String ids = sb.toString();
		// The festival package joins even without a pick activity if its installed versionCode is
		// 8 or higher; the contains check on the joined names prevents adding it twice.
		if(!ids.contains("com.quararex.youni.festival")){
			try {
				PackageInfo info = pm.getPackageInfo("com.quararex.youni.festival", 0);
				if(info != null && info.versionCode >= 8){
					if(sb.length() > 0){
						sb.append(", ");
					}
					sb.append("'").append("com.quararex.youni.festival").append("'");
				}
			} catch (NameNotFoundException e) {
			}
		}
		// The selection becomes p_n in ('a.b', 'c.d'), built directly into the SQL text with no
		// selection arguments.
		if(sb.length() > 0){
			StringBuilder selection = new StringBuilder();
			selection.append("p_n").append(" in (")
				.append(sb.toString()).append(")");
			
			Cursor cursor = 
				context.getContentResolver().query(AppPromotionContracts.AppPromotionTable.uri, 
						new String[]{
						"_id",
						"p_n",
						"n",
						"a_p_id",
						"order_num",
						"s_i_u",
						"e_d4"
						},
						selection.toString(), 
						null, null);
			
			if (cursor != null) {
			    try {
			    	list = new ArrayList<PluginInfo>();
				    while (cursor.moveToNext()) {
				        String packageName = cursor.getString(1);
				        
				        PluginInfo e = new PluginInfo();
				        
				        e.id = cursor.getInt(0);
			            e.packageName = packageName;
			            e.title = cursor.getString(2);
			            e.appId = cursor.getInt(3);
			            e.orderNum = cursor.getInt(4);
			            e.extraInfo = cursor.getString(5);
			            e.extraData4 = cursor.getString(6);
			            
			            list.add(e);
				    }
				    
				    if(list.size() > 0){
				    	// Collections.sort uses PluginInfo's natural ordering, so PluginInfo must
				    	// be Comparable.
				    	Collections.sort(list);
				    }
			    } finally {
			        cursor.close();
			    }
			}
		}
		return list;
    }
    
    public static void installPluginApk(Context context, String downloadUrl) {
    	Intent intent = new Intent("android.intent.action.VIEW");
    	// The APK is expected in the plugin download directory under the name derived from the
    	// URL; if it is missing, a toast is shown instead of the installer.
    	String apkFileName = PluginDownloadManager.getFileName(downloadUrl);
    	File localFile = new File(PluginDownloadManager.pluginDir, apkFileName);
		if (!localFile.exists()) {
			Toast.makeText(context, R.string.sdcard_not_working,Toast.LENGTH_SHORT).show();
		} else {
			// 安装软件
			intent.setDataAndType(Uri.fromFile(localFile),
					"application/vnd.android.package-archive");
			try {
				// A failure to start the installer is ignored without feedback.
				context.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}
    
    public static void uninstallPlugin(Context context, String packageName) {
    	// The "package:" URI with ACTION_DELETE opens the system uninstall screen; a failure to
    	// start it is ignored.
    	Uri uri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
    }
    
    public static void openPluginDetail(Context context, PluginInfo plugin){
    	Intent intent = new Intent();
		intent.setClass(context, PluginDetailActivity.class);
		// putExtra only accepts the PluginInfo because it is Parcelable or Serializable; the
		// detail activity reads it under "apk_plugin".
		intent.putExtra("apk_plugin", plugin);
		if(context instanceof Activity){
			((Activity)context).startActivity(intent);
		}else{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
		//设置该插件的已经点击过了
		if(plugin.extraData1 == 1){
	        // A plugin flagged 1 in e_d1 has its row reset to 0 by _id; only when a row changed do
	        // the in-memory copy and a broadcast carrying the package name follow.
	        ContentValues values = new ContentValues();
			values.put("e_d1", 0);
			int updateCount = context.getContentResolver().update(AppPromotionContracts.AppPromotionTable.uri, 
					values, "_id" + " = " + plugin.id, null);
			if (updateCount > 0) {
				plugin.extraData1 = 0;
				
				Intent newintent = new Intent("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE");
				newintent.putExtra("plugin_pkg_name", plugin.packageName);
				// setPackage confines the broadcast to this app's own receivers.
				newintent.setPackage(context.getPackageName());
				context.sendBroadcast(newintent);
			}
		}
	}
    
    public static boolean resetPluginState(Context context, PluginInfo plugin) {
    	boolean updated = false;
    	
    	ContentValues values = new ContentValues();
    	// Every row with this download URL is marked not downloaded; e_d2 is nulled too, but only
    	// for non-recommended plugins that are not installed.
    	values.put("d_s", 0);
		if (!plugin.isRecommended && plugin.installSource == 0) {
			values.putNull("e_d2");
		}
		int updateCount = context.getContentResolver().update(AppPromotionContracts.AppPromotionTable.uri, 
				values, "d_u" + " = ?", new String[]{plugin.downloadUrl});
		// Only if at least one row matched are the in-memory downloadState and the true result
		// set.
		if (updateCount != 0) {
			plugin.downloadState = 0;
			updated = true;
		}
		
		return updated;
    }
    
    /**
     * 当点击列表中某个插件后
     * @param context
     * 		传入上下文环境
     * @param plugin
     * 		传入插件
     * @param usePick
     * 		传入目的动作，PluginManagerActivity页面相关点击动作，useMain，聊天页面相关点击动作，usePick
     * @param requestCode
     * 		传入请求代码
     * @param text
     * 		传入要携带的信息，例如要发送的消息，
     * @param checkInstall
     * 		传入是否启动安装页面
     */
    public static void onPluginClick(final Context context, final PluginInfo plugin, 
    		final boolean usePick, final int requestCode, final String text, boolean checkInstall) {
		// For plugins that are missing or outdated, downloadState 0 opens details or an update
		// dialog, 2 installs or launches, and any other value opens details or toggles the
		// download; current plugins are picked or launched directly.
		EventLogger.logEvent(context, "p_apk_click", ""+plugin.appId);
    	final String downloadUrl = plugin.downloadUrl;
    	int installSource =  plugin.installSource;
    	if(installSource == 0 || installSource == 2){// 未安装或需要更新
    		int downloadState = plugin.downloadState;
    		
    		if (downloadState == 0) {// 未下载
    			if (installSource == 0) {
    				openPluginDetail(context, plugin);
    			} else if (installSource == 2) {
    				// The dialog shows the plugin title as its message and the update description
    				// as its title; Update starts the download, while Cancel still opens the
    				// installed older version.
    				new YNAlertDialog.Builder(context)
    				.setMessage(plugin.title)
    				.setTitle(plugin.updateDescription)
    				.setPositiveButton(R.string.plugin_dialog_update, new DialogInterface.OnClickListener() {
    					@Override
    					public final void onClick(DialogInterface dialog, int which) {
    						PluginDownloadManager.getInstance().startDownload(context, plugin);
    					}
    				})
    				.setNegativeButton(R.string.plugin_dialog_cancel, new DialogInterface.OnClickListener() {
    					@Override
    					public final void onClick(DialogInterface dialog, int which) {
    						// Picking needs an Activity for startActivityForResult; otherwise the
    						// plugin is launched instead.
    						if (usePick && context instanceof Activity) {
    							startPluginPick((Activity)context, requestCode, plugin, text);
    						} else if (launchPlugin(context, plugin.packageName, plugin.category2)) {
    							EventLogger.logEvent(context, "p_u_cancel_into", ""+plugin.appId);
    						}
    					}
    				}).create().show();
    			}
    		} else if (downloadState == 2) {// 如果下载完成了
    			if (checkInstall) {
    				
    				// 重新检查这个包是否已安装
    				int sourceNow = getInstallStatus(context, null, plugin.packageName, plugin.versionCode);
    				if (sourceNow == 1) {
    					if (usePick && context instanceof Activity) {
    						startPluginPick((Activity)context, requestCode, plugin, text);
    					} else if (launchPlugin(context, plugin.packageName, plugin.category2)) {
    						EventLogger.logEvent(context, "p_i_into", ""+plugin.appId);
    					}
    				} else {
    					installPluginApk(context, downloadUrl);
    				}
    			} else {
    				installPluginApk(context, downloadUrl);
    			}
    		} else {
    			// Reached for download states other than 0 and 2: with checkInstall the detail
    			// page opens, otherwise a running download is cancelled or a new one started.
    			if (checkInstall) {
    				openPluginDetail(context, plugin);
    			} else {
		         	   //判断是否正在下载，
		        	if(PluginDownloadManager.getInstance().isDownloading(downloadUrl)){
		        		//取消下载
		        		PluginDownloadManager.getInstance().cancelDownload(downloadUrl);
		        	}else{
		        		//开始下载该插件
		        		PluginDownloadManager.getInstance().startDownload(context, plugin);
		        	}
    			}
    		}
    	}else{
    		if (usePick && context instanceof Activity) {
    			startPluginPick((Activity)context, requestCode, plugin, text);
    		} else {
    			if (launchPlugin(context, plugin.packageName, plugin.category2)) {
    				EventLogger.logEvent(context, "p_i_into", ""+plugin.appId);
    			}
    		}
    	}
	}
    
    /**
     * 获取插件管理页面的插件列表，并检查各插件的安装状态
     * @param context
     * @return
     */
   
    public static ArrayList<PluginInfo> getAllPlugins(Context context) {
    	ArrayList<PluginInfo> list = null;
    	// Rows come from PluginInfo.buildPositionSelection(2); installSource is computed from the
    	// device as each row is read, so callers see the current install status.
    	Cursor cursor = context.getContentResolver().query(AppPromotionContracts.AppPromotionTable.uri,
				PluginInfo.PROJECTION, PluginInfo.buildPositionSelection(2), null,
				null);
		if (cursor != null) {
			PackageManager pm = context.getPackageManager();
			try {
				list = new ArrayList<PluginInfo>();
				while (cursor.moveToNext()) {
					PluginInfo e = new PluginInfo();
					e.readFromCursor(cursor);
					list.add(e);
					// The same PackageManager serves every row's status check.
					e.installSource = getInstallStatus(context, pm, e.packageName, e.versionCode);
				}
			} finally {
				cursor.close();
			}
		}
		return list;
    }
}
