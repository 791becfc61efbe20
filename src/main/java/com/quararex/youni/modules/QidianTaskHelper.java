/*
 * Keeps one task record as a "type-state" string, held in a static field and mirrored in a
 * preference, and reports it to a server. dispatchTask either forwards an update to the
 * IYouniService binder or calls updateTaskState directly. updateTaskState marks a matching record
 * as state 1, reports it on a new thread, then stores state 2 on success or 3 on failure.
 * checkPendingTask re-reports a record left in state 3. A record must first be set with
 * setCurrentTask or setTaskAndCondition. fetchGuid and the cookie helpers stand alone, and two
 * nested classes expose methods to WebView pages as JavaScript interfaces.
 */
package com.quararex.youni.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.LoginCallback;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.youni.AppContext;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.services.IYouniService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理起点任务相关逻辑
 * 
 */
public final class QidianTaskHelper {
    /**
     * Cached copy of the "current_qidian_task" preference; null means not loaded yet, so
     * getCurrentTask reads the preference on first use.
     */
    private static String currentTask = null;
    /**
     * Cached threshold string for type "1"; updateTaskState loads it from its preference only
     * while it is still null.
     */
    private static String taskCondition;

    /**
     * 任务状态
     * 
     * 任务类型-状态，可能状态为：1：处理中 2：处理完毕 3：处理失败
     */

    public static void setCurrentTask(String task) {
        // The preference is written as well as the field so the record survives a process restart,
        // when the field starts out null again.
        AppContext.putPreference("current_qidian_task", task);
        currentTask = task;
    }
    
    public static void setTaskAndCondition(String task, String condition) {
        AppContext.putPreference("current_qidian_task", task);
        currentTask = task;
        
        // The condition is persisted the same way so the threshold check still works after a
        // restart.
        AppContext.putPreference("current_qidian_task_condition", condition);
        taskCondition = condition;
    }

    private static String getCurrentTask() {
        if (currentTask == null) {
            // An empty default means no record, and updateTaskState and checkPendingTask then do
            // nothing.
            currentTask = AppContext.getPreference("current_qidian_task", "");
        }
        return currentTask;
    }

    /**
     * 调用起点任务接口
     */
    public static void dispatchTask(Context context, String task, boolean ox) {
        dispatchTaskWithParam(context, task, ox, null);
    }

    public static void dispatchTaskWithParam(Context context, String task, boolean ox,
            String taskParam) {
        // The application context is cast to AppContext, so the application object must be that
        // class or a ClassCastException is thrown.
        Context appContext = context.getApplicationContext();
        // With ox set, the update goes through the service binder; a null service drops it, and a
        // RemoteException is only printed.
        if (ox) {
            IYouniService service = ((AppContext) appContext).getYouniService();
            if (service != null) {
                try {
                    service.updateTaskState(task, taskParam);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            updateTaskState(appContext, task, taskParam);
        }
    }

    /**
     * 内部改变所处的任务时使用，改变状态为1，成功领取时置2
     */
    public synchronized static void updateTaskState(final Context context, final String task,
            String taskParam) {
        String curType = "";
        String curTask = getCurrentTask();
        if (!TextUtils.isEmpty(curTask)) {
            // Splits at the last dash: "1-3" gives type "1" and state "3", while "1" or "1-" keeps
            // the whole string as the type with an empty state.
            int lastIndex = curTask.lastIndexOf("-");
            String type = "";
            if (lastIndex == -1 || lastIndex >= curTask.length() - 1) {
                type = curTask;
            } else {
                type = curTask.substring(0, lastIndex);
                curType = curTask.substring(lastIndex + 1);
            }

            // Only a request for the stored type counts; with "2-3" stored, a call for task "1"
            // returns without change.
            if (!task.equals(type)) {
                return;
            }
            if ("".equals(curType)) {
                // An empty state means not yet reported; type "1" is further gated by a threshold:
                // with condition "40", taskParam "25" returns and "45" goes on.
                if ("1".equals(type) && !TextUtils.isEmpty(taskParam)) {
                    int param = 0;
                    try {
                        // An unparsable taskParam stays 0, so it fails any positive threshold.
                        param = Integer.parseInt(taskParam);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                    int condition = 40;
                    try {
                        if (taskCondition == null) {
                            taskCondition = AppContext.getPreference("current_qidian_task_condition", "");
                        }
                        // An empty or unparsable condition leaves the default of 40.
                        condition = Integer.parseInt(taskCondition);
                    } catch (NumberFormatException e) {}
                    
                    if (param < condition) {// 未达到任务条件，不管
                        return;
                    }
                }
                curTask = type + "-1";
            } else if ("1".equals(curType) || "2".equals(curType)) {// 处理中或已处理完毕时，不要管它了。
                return;
            } else if ("3".equals(curType)) {
                // A failed report (state 3) is retried by moving back to state 1.
                curTask = type + "-1";
            }
            final String report = type;

            // Marking state 1 before starting the thread means a second synchronized call sees
            // "-1" and returns, instead of starting a second report.
            setCurrentTask(curTask);
            // The network report runs off the caller's thread; its final write of "-2" or "-3" is
            // not inside the synchronized method.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    boolean success = reportTaskToServer(context, report);
                    setCurrentTask(report + (success ? "-2" : "-3"));
                }
            };
            thread.start();
        }
    }

    /**
     * 检查任务执行结果，重新汇报处理失败的任务。
     */
    public synchronized static void checkPendingTask(final Context context) {
        // Unlike updateTaskState, no task type is matched here: any record in state 3 is retried,
        // e.g. "1-3" becomes "1-1" and then "1-2" or "1-3".
        String curTask = getCurrentTask();
        String curType = "";

        if (!TextUtils.isEmpty(curTask)) {
            int lastIndex = curTask.lastIndexOf("-");
            String type = "";
            if (lastIndex == -1 || lastIndex >= curTask.length() - 1) {
                type = curTask;
            } else {
                type = curTask.substring(0, lastIndex);
                curType = curTask.substring(lastIndex + 1);
            }

            if ("3".equals(curType)) {
                final String report = type;

                setCurrentTask(report + "-1");
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        boolean success = reportTaskToServer(context, report);
                        setCurrentTask(report + (success ? "-2" : "-3"));
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Returns true only when a phone number and stored key exist, encryption works and the
     * response JSON has resultCode "0"; every other path yields false, which callers store as
     * state 3.
     */
    private static boolean reportTaskToServer(Context context, String task) {
        boolean success = false;

        String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
        if (!TextUtils.isEmpty(selfPhoneNumber)) {
            String password = SecurityManager.getStoredDes();
            if (!TextUtils.isEmpty(password)) {
                String type = "";
                try {
                    // The task type is DES-encrypted with the stored key before it is sent; an
                    // encryption failure counts as an unsuccessful report.
                    type = DesCipher.encryptString(task, password);
                } catch (Exception e) {
                    e.printStackTrace();
                    return success;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("phone", selfPhoneNumber);
                params.put("type", type);
                // postForm hands back the response body, so the request runs on the calling
                // thread, which is why both callers use a new thread.
                String response = HttpUtils.postForm(context,
                        "http://act.example/youni/reportTask.json?token=true", params);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // A missing resultCode throws JSONException, which is caught and leaves
                        // success false.
                        String code = responseJson.getString("resultCode");
                        if ("0".equals(code)) {
                            success = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return success;
            }
        }

        return success;
    }

    /**
     * 从服务器获取guid
     */
    public static String fetchGuid(Context context) {
        // Returns null unless a phone number and stored key exist and the server answers
        // resultCode "0" with a non-empty guid; the request runs on the calling thread.
        String rtv = null;
        String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
        if (!TextUtils.isEmpty(selfPhoneNumber)) {
            String password = SecurityManager.getStoredDes();
            if (!TextUtils.isEmpty(password)) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("phone", selfPhoneNumber);

                String response = HttpUtils.postForm(context, "http://act.example/youni/getGuid.json",
                        params);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        String code = responseJson.getString("resultCode");
                        if ("0".equals(code)) {
                            String encryptedGuid = responseJson.getString("guid");
                            if (!TextUtils.isEmpty(encryptedGuid)) {
                                // Only the phone number is sent; the returned guid is decrypted
                                // locally with the stored key.
                                rtv = DesCipher.decryptToString(encryptedGuid.getBytes("utf-8"),
                                        password);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return rtv;
    }


    /**
     * Get the cookie in cookie manager
     */
    public static String getCookie(Context context, String url) {
        // The sync manager singleton is created first, as older Android versions require before
        // CookieManager is used.
        CookieSyncManager.createInstance(context);

        String cookieString = CookieManager.getInstance().getCookie(url);

        return cookieString;
    }

    /**
     * 清除会话cookie
     */
    public static void clearSessionCookie(Context context) {
        CookieSyncManager.createInstance(context);
        // Removes only session cookies, those with no expiry; persistent cookies stay.
        CookieManager.getInstance().removeSessionCookie();
    }
    
    /**
     * 给网页提供js bridge
     */
    public final static class WebJsBridge {
        /**
         * Host activity that page calls finish or launch from.
         */
        private Activity mActivity;
        /**
         * WebView that receives the JavaScript callback of mobileAutoLogin.
         */
        private WebView mWebView;

        public WebJsBridge(Activity activity, WebView webView) {
            this.mActivity = activity;
            this.mWebView = webView;

            // Creating a bridge logs out any existing login session, so a page starts logged out
            // until mobileAutoLogin is called.
            LoginManager.logout(mActivity.getApplicationContext());
        }

        /**
         * H5结束页面
         */
        @JavascriptInterface
        public final void finish() {
            this.mActivity.finish();
        }

        /**
         * H5打开钱包页面
         */
        @JavascriptInterface
        public final void openQpHome() {
            YouNiLauncher.openWalletTab(this.mActivity);
        }

        /**
         * H5页面跳转到目标逻辑
         * 
         * @param target
         *            目标逻辑
         */
        @JavascriptInterface
        public final void intoActivity(String target) {
            // The target string from the page goes unchanged to ViewUtils.openTarget.
            ViewUtils.openTarget(this.mActivity, target);
        }

        /**
         * 用绑定手机号上移动的账号登录
         * 
         * @param functionName
         *            登录后执行的js函数名
         */
        @JavascriptInterface
        public final void mobileAutoLogin(final String functionName) {

            LoginCallback loginCallback = new LoginCallback() {

                @Override
                public final void onLoginResult(int status, String msg, String email) {

                    // The result argument is always null here, so the page receives the text
                    // 'null' for it.
                    loadUrl(functionName, status, msg, null, email);
                }
            };

            LoginManager.login(loginCallback, false,
                    this.mActivity.getApplicationContext(), null);
        }

        /**
         * @param status
         *            登录状态
         * @param msg
         *            返回的信息
         * @param result
         *            登录成功后的验证体
         * @param email
         *            登录帐户
         */
        private void loadUrl(String functionName, int status, String msg,
                String result, String email) {
            // The callback name must be a dotted identifier path such as "app.onLogin"; anything
            // else, e.g. "alert(1)", is dropped without a call.
            if (functionName == null
                    || !functionName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
                return;
            }
            StringBuffer sb = new StringBuffer("javascript:");
            sb.append(functionName).append("(" + status).append(",")
                    .append(jsString(msg)).append(",").append(jsString(email)).append(",")
                    .append(jsString(result)).append(")");
            this.mWebView.loadUrl(sb.toString());
        }

        private static String jsString(String value) {
            // String.valueOf turns a null value into the text "null", so null arrives in the page
            // as the string 'null', not a null value.
            String text = String.valueOf(value);
            StringBuilder sb = new StringBuilder("'");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
            return sb.append('\'').toString();
        }
    }
    
    /**
     * 给"起点读书客户端"提供js bridge
     */
	public static final class QDReaderBridge {
		/** 包名 */
		private static final String PACKAGE_NAME = "com.qidian.QDReader";
		/** 阅读页activity类名 */
		private static final String INNER_CLASS_NAME = "com.qidian.QDReader.ui.v3.ShowBookActivity";
		/** 宿主上下文 */
		private Context mContext;

		/**
		 * Host context used to query installed packages, launch the reader activity and close
		 * itself when it is an Activity.
		 */
		public QDReaderBridge(Context context) {
			this.mContext = context;
		}

		/**
		 * H5查询阅读器的安装状态
		 * 
		 * @return 是否安装
		 */
		@JavascriptInterface
		public final boolean isInstalledQDReader() {
			List<PackageInfo> packages = mContext
					.getPackageManager().getInstalledPackages(
							PackageManager.GET_ACTIVITIES);
			for (PackageInfo packageInfo : packages) {
				// Scans every installed package and matches the name case-insensitively.
				if (PACKAGE_NAME.equalsIgnoreCase(packageInfo.packageName)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * H5页面可以通过QDReader的bookId打开指定的阅读内容页面
		 * 
		 * @param bookId
		 */
		@JavascriptInterface
		public final void openToQDReader(int bookId) {
			Intent intent = new Intent(Intent.ACTION_SEND);

			// An explicit component is set, so no chooser appears; the book id travels only in the
			// "QDBookId" extra.
			intent.setClassName(PACKAGE_NAME, INNER_CLASS_NAME);
			intent.putExtra("QDBookId", bookId);
			// If the package is not installed, startActivity throws ActivityNotFoundException, so
			// a page should call isInstalledQDReader first.
			mContext.startActivity(intent);
		}
		
		/**
		 * H5页面可以关闭自身
		 */
		@JavascriptInterface
		public final void closeQDBrowser(){
			// Does nothing when the bridge was built with a non-Activity context.
			if(Activity.class.isInstance(mContext)){
				((Activity)mContext).finish();
			}
		}
	}
}
