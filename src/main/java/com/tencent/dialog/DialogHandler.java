/*
 * Carries out AuthDialog's bridge requests on the given looper by switching on msg.what. Code 1
 * delivers a parsed result or a format error, 2 reports a cancel, 3 shows a toast, 4 hides the
 * loading overlay and 5 drives a progress dialog. It reads and writes AuthDialog's static context,
 * overlay, toast and progress-dialog fields, and cases 3 and 5 return early when the context is
 * gone.
 */
package com.tencent.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import com.tencent.tauth.UiError;

final class DialogHandler extends Handler {
	private ListenerWrapper listener;

	public DialogHandler(ListenerWrapper listener,
			Looper looper) {
		super(looper);
		this.listener = listener;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			String mResult = (String) msg.obj;
			try {
				this.listener.onComplete(JsonHelper.parseJson(mResult));
			} catch (JSONException e) {
				e.printStackTrace();
				// Text that is not valid JSON becomes onError with code -4 and the raw text, so
				// the listener still gets an outcome.
				this.listener.onError(new UiError(-4, "服务器返回数据格式有误!", mResult));
			}
			break;
		case 2:
			this.listener.onCancel();
			break;
		case 4:
			if (AuthDialog.contentViewRef != null
					&& AuthDialog.contentViewRef.get() != null) {
				((View) AuthDialog.contentViewRef.get()).setVisibility(View.GONE);
			}
			break;
		case 3:
			if (AuthDialog.contextRef == null
					|| AuthDialog.contextRef.get() == null)
				return;
			Context context = (Context) AuthDialog.contextRef.get();
			String message = (String) msg.obj;
			int duration;
			String text;
			try {
				JSONObject msgObj = JsonHelper.parseJson(message);
				// "type" is passed to Toast as its duration, so only 0 and 1 show anything. A
				// missing key raises JSONException, which is logged and ignored.
				duration = msgObj.getInt("type");
				text = msgObj.getString("msg");
				if (duration == 0) {
					if (AuthDialog.toast == null) {
						AuthDialog.toast = Toast.makeText(context.getApplicationContext(), text,
								duration);
					} else {
						// An existing toast is retexted and shown again, replacing its message
						// instead of queueing a second toast.
						AuthDialog.toast.setView(AuthDialog.toast.getView());
						AuthDialog.toast.setText(text);
						AuthDialog.toast.setDuration(duration);
					}
					AuthDialog.toast.show();
				} else if (duration == 1) {
					if (AuthDialog.toast == null) {
						AuthDialog.toast = Toast.makeText(context.getApplicationContext(), text,
								duration);
					} else {
						AuthDialog.toast.setView(AuthDialog.toast.getView());
						AuthDialog.toast.setText(text);
						AuthDialog.toast.setDuration(duration);
					}
					AuthDialog.toast.show();
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
			break;
		case 5:
			if (AuthDialog.contextRef == null
					|| AuthDialog.contextRef.get() == null)
				return;
			Context context2 = (Context) AuthDialog.contextRef.get();
			String message2 = (String) msg.obj;
			if ((context2 == null) || (message2 == null))
				return;
			try {
				JSONObject msgObj = JsonHelper.parseJson(message2);
				int mAction = msgObj.getInt("action");
				text = msgObj.getString("msg");
				// Action 1 creates a progress dialog on the first call; later calls change its
				// message and reshow it if hidden. Action 0 dismisses a showing dialog and clears
				// the reference, so the next action 1 builds a new one. Other actions do nothing.
				if (mAction == 1) {
					if (AuthDialog.progressDialogRef == null
							|| AuthDialog.progressDialogRef.get() == null) {
						ProgressDialog progressDialog = new ProgressDialog(
								context2);
						progressDialog.setMessage(text);
						AuthDialog.progressDialogRef = new WeakReference(
								progressDialog);
						progressDialog.show();
					} else {
						((ProgressDialog) AuthDialog.progressDialogRef.get())
								.setMessage(text);
						if (!((ProgressDialog) AuthDialog.progressDialogRef
								.get()).isShowing()) {
							((ProgressDialog) AuthDialog.progressDialogRef
									.get()).show();
						}
					}
				} else if (mAction == 0) {
					if ((AuthDialog.progressDialogRef != null)
							&& (AuthDialog.progressDialogRef.get() != null)
							&& (((ProgressDialog) AuthDialog.progressDialogRef
									.get()).isShowing())) {
						((ProgressDialog) AuthDialog.progressDialogRef.get())
								.dismiss();
						AuthDialog.progressDialogRef = null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
