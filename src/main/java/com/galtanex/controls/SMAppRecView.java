/*
 * Hosts a web page listing apps and links it to native download, install and launch actions. The
 * page is fetched by POSTing a timestamped query to SdkConfig.defaultUrl. The page then calls the
 * "smonline" script methods, or navigates to "popup:" and "apk:" URLs, and the view turns these
 * into VIEW intents or "download_request" and "install_request" local broadcasts. Progress and
 * install results arrive as "download_progress" and "install_complete" local broadcasts, which are
 * passed into the page through its progress() and showOpen() script functions. If loading fails,
 * an inline error page with a refresh button replaces the content; the button re-posts the same
 * request through "smoffline".
 */
package com.galtanex.controls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galtanex.download.SMDownloadService;
import com.galtanex.receiver.CommonReceiver;
import com.galtanex.util.NetworkChecker;
import com.galtanex.util.SdkConfig;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class SMAppRecView extends WebView {
	private Handler uiHandler=new Handler();
	private ProgressDialog loadingDialog=null;
	private BroadcastReceiver progressReceiver;
	private BroadcastReceiver installReceiver;
	/**
	 * Starts true because the constructor registers both receivers. Detaching clears it, and
	 * attaching registers again only while it is false, so neither receiver is registered twice.
	 */
	private boolean receiversRegistered=true;
	ServiceConnection serviceConnection=new ServiceConnection(){
		public final void onServiceDisconnected(ComponentName name) {
		}
		public final void onServiceConnected(ComponentName name,IBinder service) {
			System.out.println("服务启动!!!");
		}
	};
	public SMAppRecView(final Context context,AttributeSet attributeSet){
		super(context,attributeSet);
		context.startService(new Intent(context,SMDownloadService.class));
		final WebSettings settings=getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		Calendar rightCurrentDate=Calendar.getInstance();
		// The t value is the current epoch time in milliseconds, so each request body differs;
		// onCheckNetwork builds the same body again, so the two must be changed together.
		String reqParameter="action=applist&from=recview"+"&t="+rightCurrentDate.getTimeInMillis()+SdkConfig.buildQueryString(context);
		postUrl(SdkConfig.defaultUrl,EncodingUtils.getBytes(reqParameter,"UTF-8"));
		// Reachable from page script as window.smonline.
		addJavascriptInterface(new SMViewOnlineMethods(), "smonline");
		setWebViewClient(new WebViewClient(){
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				// A dialog that is already showing is reused, so repeated onPageStarted calls
				// during one load do not stack dialogs; otherwise a new one is created each time.
				if(loadingDialog==null||!loadingDialog.isShowing()){
					loadingDialog=new ProgressDialog(getContext());
					loadingDialog.setMessage("正在加载，请稍候。。。");
				}
				loadingDialog.show();
			}
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
			}
			// Returning true means the URL was handled here. When the network is down, only a
			// toast is shown and nothing loads. Any exception makes it return false, which lets
			// the WebView load the URL itself.
			public boolean shouldOverrideUrlLoading(WebView webView,java.lang.String url){
				boolean result=true;
				try{
					if(!NetworkChecker.isNetworkAvailable(getContext())){
						Toast.makeText(getContext(),"网络连接异常，请检查网络连接", Toast.LENGTH_LONG).show();
					}
					else{
						if(url.startsWith("popup:")){
							Intent intent=new Intent();
							intent.setAction("android.intent.action.VIEW");
							// "popup:<url>" hands <url>, with the prefix removed, to whatever
							// activity handles VIEW for it.
							Uri content_url=Uri.parse(url.replace("popup:", ""));
							intent.setData(content_url);
							webView.getContext().startActivity(intent);
						}
						else{
							if(url.startsWith("apk:")){
								String buf=url;
								buf=buf.replace("apk:", "");
								// An apk: URL carries four semicolon-separated fields:
								// id;appname;apkfilename;apkurl. With fewer fields, the indexing
								// below throws, and the catch returns false.
								String[] paras=buf.split(";");
								Intent intent=new Intent("download_request");
								intent.putExtra("id", paras[0]);
								intent.putExtra("appname", paras[1]);
								intent.putExtra("apkfilename", paras[2]);
								intent.putExtra("apkurl", paras[3]);
								// baseDir is joined to the file name with no separator added. An
								// APK already present there opens the installer at once; otherwise
								// a download is requested.
								File localFile=new File(SdkConfig.baseDir+paras[2]);
								if(localFile.exists()){
									File apkfile=new File(SdkConfig.baseDir+paras[2]);
									Intent install = new Intent(Intent.ACTION_VIEW);    
									// Needed because getContext() may not be an Activity, and
									// starting an activity from a non-activity context requires a
									// new task.
									install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
									File f =apkfile;  
									Uri uri=Uri.parse("file://"+f.toString());
									install.setDataAndType(uri,"application/vnd.android.package-archive"); 
									getContext().startActivity(install);
								}
								else
								{
									LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(getContext());
									localBroadcastManager.sendBroadcast(intent);
									Toast.makeText(webView.getContext(),"已加入下载列表",Toast.LENGTH_SHORT).show();	
								}
							}
							else{
								// Any other URL stays inside this view.
								webView.loadUrl(url);
							}
						}
					}
				}
				catch(Exception ex){
					result=false;
				}
				return result;
			}
			public void onReceivedError(WebView webView,int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView,errorCode,description,failingUrl);
				
				StringBuilder sb=new StringBuilder();
				sb.append("<html><body><table style='width:100%;height:100%'>");
				sb.append("<tr><td style='text-align:center;valign:middle'>");
				sb.append("<span style='color:gray;'>网络连接不稳定，请点击刷新重试</span><br/><br/>");
				sb.append("<input type='button' value='刷新' onclick='window.smoffline.onCheckNetwork()'/>");
				sb.append("</td></tr></table></body></html>");
				// The error page is loaded as a data: URL. The back-key handler checks for that
				// prefix, so back does not step from the error page to the failed page.
				webView.loadData(sb.toString(), "text/html;charset=UTF-8",null);
				
				// Wires up the refresh button's window.smoffline.onCheckNetwork() call.
				webView.addJavascriptInterface(new SMViewOfflineMethods(), "smoffline");
			}
		});
		LocalBroadcastManager localBroadcastManager1=LocalBroadcastManager.getInstance(getContext());
		localBroadcastManager1.registerReceiver(progressReceiver=new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context arg0, final Intent intent) {
				final String id = intent.getStringExtra("id");
				final String progress = intent.getStringExtra("progress");
				// Values go straight into the script call; for example, id "12" and progress "40"
				// become javascript:progress('12','40').
				loadUrl("javascript:progress('" + id + "','" + progress + "')");
			}
		}, new IntentFilter("download_progress"));
		LocalBroadcastManager localBroadcastManager2=LocalBroadcastManager.getInstance(getContext());
		localBroadcastManager2.registerReceiver(installReceiver=new BroadcastReceiver() {
			@Override
			public final void onReceive(Context arg0,Intent intent) {
				String _pkgname = intent.getStringExtra("pkgname");
				// Removes a leading "package:" and replaces dots with underscores, so
				// "package:com.a.b" becomes showOpen('com_a_b').
				_pkgname=_pkgname.replace("package:", "");
				loadUrl("javascript:showOpen('" + _pkgname.replace(".", "_") + "')");
			}
		}, new IntentFilter("install_complete"));
		setOnKeyListener(new OnKeyListener() {
			@Override
			public final boolean onKey(final View view,final int keyCode,final KeyEvent keyEvent) {
				boolean result = false;
				try {
					// Only the ACTION_DOWN of the back key is consumed, and only when history
					// exists outside a data: page. Otherwise it returns false, so the key reaches
					// the host. A null URL throws, the catch swallows it, and false is returned.
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							SMAppRecView webview = SMAppRecView.this;
							if(!webview.getUrl().startsWith("data:")){
								if (webview.canGoBack()) {
									webview.goBack();
									result = true;
								}
							}
						}
					}
				} catch (Exception e) {
				}
				return result;
			}
		});
	}
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		if(!receiversRegistered){
			LocalBroadcastManager lbm=LocalBroadcastManager.getInstance(getContext());
			lbm.registerReceiver(progressReceiver,new IntentFilter("download_progress"));
			lbm.registerReceiver(installReceiver,new IntentFilter("install_complete"));
			receiversRegistered=true;
		}
	}
	@Override
	protected void onDetachedFromWindow(){
		if(receiversRegistered){
			LocalBroadcastManager lbm=LocalBroadcastManager.getInstance(getContext());
			lbm.unregisterReceiver(progressReceiver);
			lbm.unregisterReceiver(installReceiver);
			receiversRegistered=false;
		}
		// Receivers are unregistered before the superclass detaches, and registered again on the
		// next attach.
		super.onDetachedFromWindow();
	}
	public class SMViewOfflineMethods{
		@JavascriptInterface
		public void onCheckNetwork(){
			if(NetworkChecker.isNetworkAvailable(getContext())){
				final WebView webview = SMAppRecView.this;
				// Bridge methods run off the UI thread, so WebView calls are posted to uiHandler,
				// which belongs to the thread that built the view.
				uiHandler.post(new Runnable(){
					public void run(){
						// Clearing history stops back from returning to the error page that held
						// the refresh button.
						webview.clearHistory();
						Calendar rightCurrentDate=Calendar.getInstance();
						String reqParameter="action=applist&from=recview"+"&t="+rightCurrentDate.getTimeInMillis()+SdkConfig.buildQueryString(webview.getContext());
						webview.postUrl(SdkConfig.defaultUrl,EncodingUtils.getBytes(reqParameter,"UTF-8"));
					}
				});
			}
		}
	}
	public class SMViewOnlineMethods{
		@JavascriptInterface
		public void onDownloadClick(String id,String appName,String apkFileName,String apkUrl,String pkgName){
			if(!NetworkChecker.isNetworkAvailable(getContext())){
				Toast.makeText(getContext(),"网络连接异常，请检查网络连接",Toast.LENGTH_LONG).show();
			}
			else{
				// Unlike the apk: URL path, this adds pkgname and does not check whether the APK
				// already exists in baseDir.
				Intent intent2 = new Intent("download_request");
				intent2.putExtra("id", id);
				intent2.putExtra("appname", appName);
				intent2.putExtra("apkfilename", apkFileName);
				intent2.putExtra("apkurl", apkUrl);
				intent2.putExtra("pkgname", pkgName);
				LocalBroadcastManager localBroadcastManager2=LocalBroadcastManager.getInstance(getContext());
				localBroadcastManager2.sendBroadcast(intent2);
			}
		}
		@JavascriptInterface
		public void onOpenClick(String pkgname){
			Intent checkIntent=new Intent(getContext(), CommonReceiver.class);
			checkIntent.setAction("smsdkbroadcast");
			checkIntent.putExtra("pkgName", pkgname);
			AlarmManager checkAlarmManager=(AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);	
			PendingIntent sender=PendingIntent.getBroadcast(getContext(),0,checkIntent, PendingIntent.FLAG_IMMUTABLE);
			// The delay is SdkConfig.protocolVersion minutes; for example, 3 gives 3*60*1000 =
			// 180000 ms. The alarm is set before the package lookup, so it is scheduled even when
			// the launch below returns early.
			checkAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+SdkConfig.protocolVersion*60*1000, sender);
			Context ct=getContext();
			PackageInfo packageinfo=null;
			try {
				packageinfo = ct.getPackageManager().getPackageInfo(pkgname, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (packageinfo == null) {
				// The package is not installed, so nothing is launched.
				return;
			}
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(packageinfo.packageName);
			List<ResolveInfo> resolveinfoList=ct.getPackageManager().queryIntentActivities(resolveIntent,0);
			// The first launcher activity of the package is started; if there is none, nothing
			// happens.
			ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
			if(resolveinfo != null) {
				String packagename = resolveinfo.activityInfo.packageName;
				String className = resolveinfo.activityInfo.name;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packagename, className);
				intent.setComponent(cn);
				ct.startActivity(intent);
			}
		}
		@JavascriptInterface
		public void onPageShow(String param){
			if (!NetworkChecker.isNetworkAvailable(getContext())) {
				Toast.makeText(getContext(), "网络连接异常，请检查网络连接",Toast.LENGTH_LONG).show();
			}
			else{
				String status="";
				// param holds ";"-separated entries of the form
				// "package|versionCode|apkfilename|key". Each entry adds "key|status;", where
				// status is N (absent), I (APK downloaded but not installed), U (installed
				// versionCode lower) or O (installed, same or higher). For example,
				// "com.a|5|a.apk|7" with version 3 installed yields "7|U;".
				String[] paras = param.split(";");
				for (int i = 0; i < paras.length; i++) {
					String appStatus = "N";
					String[] _paras = paras[i].split("\\|");
					PackageInfo packageinfo = null;
					try {
						packageinfo = getContext().getPackageManager().getPackageInfo(_paras[0], 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (packageinfo == null) {
						try {
							// 未安装，但已下载
							File localFile = new File(SdkConfig.baseDir + _paras[2]);
							if (localFile.exists()) {
								appStatus = "I";
							}
							// Malformed entries throw inside these try blocks and are skipped,
							// leaving no status for them.
							status=status+_paras[3]+"|"+appStatus+";";
						} catch (Exception e) {
						}
					} else {
						try {
							if (packageinfo.versionCode < Integer.parseInt(_paras[1])) {
								appStatus = "U";
							} else {
								appStatus = "O";
							}
							status=status+_paras[3]+"|"+appStatus+";";
						} catch (Exception e) {
						}
					}	
				}
				final String statusJs="javascript:showStatus('" + status + "');";
				// Posted to the view's UI thread, because this bridge call runs off it.
				post(new Runnable(){
					@Override
					public void run() {
						loadUrl(statusJs);
					}
				});
			}
		}
		@JavascriptInterface
		public void onInstallClick(String apkfilename){
			// Only the file name is sent; whatever receives "install_request" locates the APK.
			Intent fileIntent = new Intent("install_request");
			fileIntent.putExtra("apkfilename", apkfilename);
			LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(getContext());
			localBroadcastManager.sendBroadcast(fileIntent);
		}
		@JavascriptInterface
		public void bannerClick(String url){
			if(!NetworkChecker.isNetworkAvailable(getContext())){
				Toast.makeText(getContext(),"网络连接异常，请检查网络连接",Toast.LENGTH_LONG).show();
			}
			else{
				final String bannerUrl=url;
				// Loads the banner URL in this view on the UI thread, after the same network check
				// used elsewhere.
				post(new Runnable(){
					@Override
					public void run() {
						loadUrl(bannerUrl);
					}
				});	
			}
		}
	}
}
