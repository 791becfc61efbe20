package com.quararex.youni.news.link;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.youni.R;
import com.quararex.youni.activities.ShowGuideActivity;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.plugin.AdBannerManager;
import com.quararex.youni.modules.plugin.AdBannerManager.CallbackPoster;
import com.quararex.youni.news.paper.NewsPaperMsgsActivity;
import com.quararex.youni.news.paper.PaperManager;
import com.quararex.youni.news.paper.cache.DiaryFiles;
import com.quararex.youni.news.paper.cache.KeyValue;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.loader.LoaderCallback;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;

import java.net.URLDecoder;
import java.util.LinkedList;

import org.json.JSONObject;

public final class LinkRouter {

	/**
	 * 链接路由规则是: 1、http://..... 打开在线网页 2、atvy://xxxxx?xx=xx&yy=yy N
	 * 个参数，从KV到key/value数组 活动链接地址, 进入YOUNI程序的某个页面， 问号后为 参数数组
	 * 3、dial://xxxxxxx 拨打电话 4、actionParams=... 动作记录参数
	 */

	static final class ReplyInfo {
		/**
		 * Reply target and text for a paper link; activity supplies the paper id and the store and
		 * adapter a saved reply page goes into.
		 */
		public String number;
		public String content;
		public boolean autoSend;
		public NewsPaperMsgsActivity activity;
	}

	/**
	 * Same data as ReplyInfo but for openLink, carrying a plain Context because no paper page is
	 * saved.
	 */
	static final class ComposeInfo {
		public String number;
		public String content;
		public boolean autoSend;
		public Context context;
	}

	public static final void routeFromPaper(final NewsPaperMsgsActivity activity,
			String str, int openFlags, Object extraParams,
			LoaderCallback callback) {
		if ((null == str) || (str.length() <= 7)) {
			return;
		}
		int index = str.indexOf('?');
		String actionParams = null;
		LinkedList<KeyValue> params = null;
		if (index > 0) {
			params = new LinkedList<KeyValue>();
			String[] pairs = str.substring(index + 1).split("&");
			for (String entry : pairs) {
				// A pair needs exactly one '='; "a", "a=" and "a=b=c" are all dropped, so values
				// holding '=' must arrive encoded.
				String[] items = entry.split("=");
				if ((null != items) && (items.length == 2)) {
					if ((null == items[0]) || (!items[0].equals("actionParams"))) {
						params.add(new KeyValue(items[0], items[1]));
					} else if ((null == items[0])
							|| (items[0].equals("actionParams"))) {
						actionParams = items[1];
					}
				}
			}
		}
		if (str.startsWith("atvy://")) {
			startActivityLink(activity, str, params, index);
		} else if (str.startsWith("plug://")) {
			openPlugin(activity, str, params, index);
		} else if (str.startsWith("push://")) {
			Page page = (Page) extraParams;
			PaperManager.getInstance(activity).hasArticleTask(page, callback);
		} else if (str.startsWith("sapp://")) {
			launchApp(activity, str, params, index);
		} else if (str.startsWith("http://")) {
			openWeb(activity, str, params, openFlags);
		} else if (str.startsWith("rply://")) {
			try {
				str = "{" + str.substring(7) + "}";
				final JSONObject object = new JSONObject(str);
				ReplyInfo info = new ReplyInfo();
				info.number = object.optString("number");
				info.content = object.optString("content");
				info.autoSend = object.optBoolean("autosms", true);
				info.activity = activity;
				String title = object.optString("title");
				// An empty number falls back to the current paper id, which sendReply treats as a
				// reply to the paper itself.
				if (TextUtils.isEmpty(info.number)) {
					info.number = String.valueOf(activity.getPaperId());
				}
				if ((null == title) || (title.length() == 0)) {
					title = activity.getResources().getString(
							R.string.news_paper_send_msg_title);
				}
				// Preset content is sent without asking; otherwise a dialog collects the text.
				if ((null != info.content) && (info.content.length() != 0)) {
					sendReply(info);
				} else {
					YNAlertDialog.Builder builder = new YNAlertDialog.Builder(
							activity);
					builder.setMessage(title);
					View myView = LayoutInflater.from(activity).inflate(R.layout.news_input_dialog_view, null, false);
					// The ReplyInfo rides on the view's tag so the click listener can recover it
					// from the dialog's custom view.
					myView.setTag(info);
					builder.setView(myView, 10, 10, 10, 10);
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.send,
							new DialogInterface.OnClickListener() {
								public final void onClick(
										DialogInterface dialog,
										int which) {
									if (which != DialogInterface.BUTTON_POSITIVE) {
										return;
									}
									if (!(dialog instanceof YNAlertDialog)) {
										dialog.dismiss();
										return;
									}
									View myView = ((YNAlertDialog) dialog)
											.getCustomView();
									EditText editText = (EditText) myView
											.findViewById(R.id.news_sned_msg_dialog_edit_text);
									// Empty input returns here without dismissing the dialog or
									// sending.
									if ((null == editText)
											|| (0 == editText.getText()
													.length())) {
										return;
									}
									ReplyInfo info = (ReplyInfo) myView
											.getTag();
									info.content = editText.getText()
											.toString();
									dialog.dismiss();
									sendReply(info);
								}
							});
					builder.setCancelable(false);
					builder.create().show();
				}
			} catch (Exception e) {
			}
		} else if (str.startsWith("dial://")) {
			dialNumber(activity, str);
		} else if (str.startsWith("qpmg://")) {
				openIndex(activity,str);
		} 
		else if (str.startsWith("actionParams=")) {
			handlePluginCallback(activity,str,false);
			return;
		} 
		else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "无法访问，请更新版本！",
						Toast.LENGTH_SHORT).show();
			}
		}

		// A held-back actionParams value is URL-decoded and posted as a callback once the main
		// route has been started.
		if (null != actionParams) {
			handlePluginCallback(activity, actionParams, true);
		}

	}

	public static final void openLink(Context context, String str) {
		if ((null == str) || (str.length() <= 7)) {
			return;
		}
		int index = str.indexOf('?');
		String actionParams = null;
		LinkedList<KeyValue> params = null;
		if (index > 0) {
			params = new LinkedList<KeyValue>();
			String[] pairs = str.substring(index + 1).split("&");
			for (String entry : pairs) {
				String[] items = entry.split("=");
				if ((null != items) && (items.length == 2)) {
					if ((null == items[0]) || (!items[0].equals("actionParams"))) {
						params.add(new KeyValue(items[0], items[1]));
					} else if ((null == items[0])
							|| (items[0].equals("actionParams"))) {
						actionParams = items[1];
					}
				}
			}
		}
		if (str.startsWith("atvy://")) {
			startActivityLink(context, str, params, index);
		} else if (str.startsWith("plug://")) {
			openPlugin(context, str, params, index);
		} else if (str.startsWith("sapp://")) {
			launchApp(context, str, params, index);
		} else if (str.startsWith("http://")) {
			openWeb(context, str, params, 0);
		} else if (str.startsWith("rply://")) {
			try {
				str = "{" + str.substring(7) + "}";
				final JSONObject object = new JSONObject(str);
				final ComposeInfo info = new ComposeInfo();
				info.number = object.optString("number");
				info.content = object.optString("content");
				info.autoSend = object.optBoolean("autosms", true);
				info.context = context;
				String title = object.optString("title");
				// Unlike routeFromPaper, an empty number makes the link do nothing.
				if (!TextUtils.isEmpty(info.number)) {
					if ((null == title) || (title.length() == 0)) {
						title = context.getResources().getString(
								R.string.news_paper_send_msg_title);
					}
					if ((null != info.content) && (info.content.length() != 0)) {
						// Thread and message ids of 0 send a plain chat message with no thread
						// set.
						sendPaperMessage(info.context, String.valueOf(info.number), null,
								info.content, System.currentTimeMillis(), 0, 0);
					} else {
						YNAlertDialog.Builder builder = new YNAlertDialog.Builder(
								context);
						builder.setMessage(title);
						View myView = LayoutInflater.from(context).inflate(R.layout.news_input_dialog_view, null, false);
						myView.setTag(info);
						builder.setView(myView, 10, 10, 10, 10);
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.send,
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog,
											int which) {
										if (which != DialogInterface.BUTTON_POSITIVE) {
											return;
										}
										if (!(dialog instanceof YNAlertDialog)) {
											dialog.dismiss();
											return;
										}
										View myView = ((YNAlertDialog) dialog)
												.getCustomView();
										EditText editText = (EditText) myView
												.findViewById(R.id.news_sned_msg_dialog_edit_text);
										if ((null == editText) || (0 == editText.getText()
														.length())) {
											return;
										}
										ComposeInfo info = (ComposeInfo) myView
												.getTag();
										info.content = editText.getText()
												.toString();
										dialog.dismiss();
										sendPaperMessage(info.context, String.valueOf(info.number), null,
												info.content, System.currentTimeMillis(), 0, 0);
									}
								});
						builder.setCancelable(false);
						builder.create().show();
					}
				}
			} catch (Exception e) {
			}
		} else if (str.startsWith("qpmg://")) {
			openIndex(context,str);
		} else if (str.startsWith("dial://")) {
			dialNumber(context, str);
		} else if (str.startsWith("actionParams=")) {
			handlePluginCallback(context, str, false);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "无法访问，请更新版本！", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (null != actionParams) {
			handlePluginCallback(context, actionParams, true);
		}

	}
	private static void openIndex(Context context, String route) {
		String uri = route.substring(7);
		if (uri.equals("index")){
			YouNiLauncher.openWalletTab(context);
		}
	}

	/**
	 * The text between the prefix and '?' (or the end) is a fully qualified class name loaded by
	 * reflection; each query pair becomes a string extra, and any failure, such as an unknown
	 * class, is only printed.
	 */
	private static final void startActivityLink(Context context, String link,
			LinkedList<KeyValue> params, int index) {
		try {
			int endPos = index < 0 ? link.length() : index;
			String className = link.substring(7, endPos);
			Class<?> cls = Class.forName(className);
			Intent intent = new Intent(context, cls);
			if ((null != params) && (params.size() > 0)) {
				for (KeyValue item : params) {
					intent.putExtra(item.getKey(), item.getValue());
				}
			}
			context.startActivity(intent);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Reads callbackId and callbackUrl from a JSON object and posts them as [url, id], only when
	 * callbackId is non-empty. Encoded input comes from a query value and is URL-decoded first;
	 * otherwise the "actionParams=" prefix is stripped and the rest parsed as is. All parse errors
	 * are swallowed.
	 */
	private static void handlePluginCallback(Context cx, String str,
			boolean isEncoded) {
		if (isEncoded) {
			if (null == str) {
				return;
			}
			try {
				CallbackPoster poster = new CallbackPoster(cx);
				str = URLDecoder.decode(str);
				final JSONObject object = new JSONObject(str);
				str = object.optString("callbackId");
				String cbUrl = object.optString("callbackUrl");
				if (!TextUtils.isEmpty(str)) {
					poster.execute(new String[] { cbUrl, str });
				}
			} catch (Exception err) {
			}
			return;
		}
		CallbackPoster poster = new CallbackPoster(cx);
		try {
			str = str.substring("actionParams=".length());
			final JSONObject object = new JSONObject(str);
			str = object.optString("callbackId");
			String cbUrl = object.optString("callbackUrl");
			if (!TextUtils.isEmpty(str)) {
				poster.execute(new String[] { cbUrl, str });
			}
		} catch (Exception err) {
		}
	}

	private static void dialNumber(Context context, String route) {
		String number = "tel:" + route.substring(7);
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
		context.startActivity(intent);
	}

	private static void openWeb(Context context, String route,
			LinkedList<KeyValue> params, int openFlags) {
		// flag chooses an external viewer over the in-app page.
		boolean flag = false;
		if ((params != null) && (params.size() > 0)) {
			// only the first "target" parameter decides
			for (KeyValue kv : params) {
				if (kv.getKey().equals("target")) {
					String val = kv.getValue();
					// Any value ending in "true" counts, so target=true opens the URL with
					// ACTION_VIEW instead.
					if ((null != val) && (val.endsWith("true"))) {
						flag = true;
					}
					break;
				}
			}
		}

		if (!flag) {
			// The in-app page gets the URL plus every query pair, target included, as extras.
			Intent intent = new Intent(context, ShowGuideActivity.class);
			intent.putExtra("target_url", route);
			if (openFlags == 1) {
				intent.putExtra("flag", 1);
			}
			if ((params != null) && (params.size() > 0)) {
				for (KeyValue kv : params) {
					intent.putExtra(kv.getKey(), kv.getValue());
				}
			}
			context.startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(route));
			context.startActivity(intent);
		}
	}

	private static void launchApp(Context context, String route,
			LinkedList<KeyValue> params, int index) {
		// The package name is the text between the prefix and '?' or the end; a missing launcher
		// activity is silently ignored.
		index = index < 0 ? route.length() : index;
		String appPackage = route.substring(7, index);
		Intent intent = new Intent();
		intent.setPackage(appPackage);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if ((null != params) && (params.size() > 0)) {
			for (KeyValue kv : params) {
				intent.putExtra(kv.getKey(), kv.getValue());
			}
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	private static void openPlugin(Context context, String route,
			LinkedList<KeyValue> params, int index) {
		index = index < 0 ? route.length() : index;
		String className = route.substring(7, index);
		// Only the first query pair's value is passed on; its key and any further pairs are
		// ignored.
		if ((null != params) && (params.size() > 0)) {
			KeyValue item = params.get(0);
			AdBannerManager.handleAdAction(context, 0, className,
					item.getValue());
		} else {
			AdBannerManager.handleAdAction(context, 0, className, null);
		}
	}

	/**
	 * When the number is the current paper's id, the reply is first saved as a page, and that
	 * page's JSON, its data id and the paper id become the subject, date and thread id. Otherwise
	 * it goes out with no subject, the current time and no thread. The message id is 0 either way,
	 * so sendPaperMessage takes the chat path.
	 */
	static final void sendReply(ReplyInfo replyInfo) {

		NewsPaperMsgsActivity activity = replyInfo.activity;
		Page savedPage = null;
		if ((null != replyInfo.number)
				&& replyInfo.number.equals(String.valueOf(replyInfo.activity
						.getPaperId()))) {
			savedPage = savePaperMessage(replyInfo.activity, replyInfo.content);
		}

		sendPaperMessage(activity, String.valueOf(replyInfo.number),
				null == savedPage ? null : DiaryFiles.diaryToJson(savedPage),
				replyInfo.content, null == savedPage ? System
						.currentTimeMillis() : savedPage.getDataId(), null == savedPage ? 0
						: replyInfo.activity.getPaperIdLong(), 0);
	}

	/**
	 * A non-zero messageId names an existing SMS row: its type is set to "4", and the message goes
	 * out through sendWithFallback only if the update changed at least one row. A zero messageId
	 * sends a plain message through ChatHelper.
	 */
	public static final void sendPaperMessage(Context context, String number, String subject,
			String content, long date, long threadId, long messageId) {
		final MessageObject obj = new MessageObject();
		obj.setBody(content);
		obj.setType("4");
		obj.setMessageType("youni");
		obj.setSubject(subject);
		obj.setDate(date);
		obj.setDeliveryReport(false);
		obj.setMessageId(messageId);
		obj.setAddress(number);
		obj.setYouniNumber(number);
		obj.setLocalNumber(number);
		obj.setFullNumber(number);
		// A threadId of 0 leaves the thread unset.
		if (0 != threadId) {
			obj.setThreadId(threadId);
		}
		if (0 != messageId) {
			// 这是来之SMS的信息，需要转为YOUNI信息发送
			obj.setType("5");
			obj.setMessageType("youni_to_sms");
			ContentValues values = new ContentValues();
			values.put("type", "4");
			int ret = context.getContentResolver().update(
					SmsHelper.getSmsUri(messageId), values, null, null);
			if (ret > 0) {
				MessageSender.getInstance().sendWithFallback(obj);
			}
		} else { // 普通消息
			ChatHelper.sendMessage(obj);
		}
	}

	/**
	 * Returns null and changes nothing for null or empty content. Otherwise it builds a page for
	 * the current paper, using the current time as its data id, stores it and notifies the
	 * adapter, so sendReply has the page before the message is sent.
	 */
	public static Page savePaperMessage(NewsPaperMsgsActivity activity,
			String content) {
		Page newPage = null;
		if ((null != content) && (content.length() > 0)) {
			newPage = new Page();
			newPage.setState(0);
			newPage.setPaperId(activity.getPaperId());
			newPage.setDate(0);
			newPage.setDataId(System.currentTimeMillis());
			newPage.setDescription(content);
			newPage.setType(7);
			newPage.setLevel(1);
			newPage.addFlags(1);
			activity.getStore().resetArticle(newPage);
			activity.getAdapter().handleEvent(1, newPage.getPaperId(),
					newPage, null);
		}
		return newPage;
	}
}
