/*
 * Sends friend requests and namecard-exchange requests, and the replies to both, to HTTP
 * endpoints, then reports the outcome in the UI. Each public send or respond method shows the
 * task's progress dialog and posts the request on a new thread through a private post helper. It
 * reads the integer "code" from the JSON reply (or uses -1 on any error), stores it in the
 * RequestTask and runs that task on the Activity's UI thread. The task dismisses the dialog and,
 * depending on how its isSuccessful override judges the code, either shows a toast, runs a
 * callback and sends a broadcast, or shows an error toast. encrypt and decrypt convert strings to
 * and from encoded ciphertext keyed on the app label.
 */
package com.quararex.youni.findfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.contact.ContactBackupRestore.BackupException;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.utils.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FriendRequests
{
  private static final String TAG = FriendRequests.class.getSimpleName();

  /**
   * Returns null or empty text unchanged. Otherwise it encrypts the UTF-8 bytes and returns the
   * encoded ciphertext. A null result or any exception from the crypto calls becomes a
   * BackupException, so non-empty input is never returned as plaintext.
   */
  public static String encrypt(String text)
    throws BackupException
  {
    if (!TextUtils.isEmpty(text))
    {
      try
      {
        byte[] encrypted = CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), text.getBytes("utf-8"));
        if (encrypted == null)
          throw new BackupException(0, "ThreeDES.encrypt return null");
        text = CryptoUtils.encode(encrypted);
      }
      catch (Exception e)
      {
        throw new BackupException(0, e);
      }
    }
    return text;
  }

  /**
   * Reverses encrypt. Null or empty input comes back unchanged. Undecodable input, a null
   * decryption result or an exception all yield the empty string rather than an error.
   */
  public static String decrypt(String text)
  {
    if (!TextUtils.isEmpty(text))
    {
      try
      {
        byte[] encrypted = CryptoUtils.decode(text);
        byte[] decrypted = CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()), encrypted);
        if (decrypted != null)
        {
          text = new String(decrypted);
          return text;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      text = "";
    }
    return text;
  }

  /**
   * The progress dialog is shown on the calling thread before the worker starts. optInt returns 0
   * when the reply has no "code", so such a reply counts as success for every task type. Any
   * exception, including a failed parse of a null or malformed reply, gives -1. The result reaches
   * reqTask only when context is an Activity, because delivery uses Activity.runOnUiThread.
   */
  public static void sendFriendRequest(final Context context, final String mobile, final String op, final String msg, final RequestTask reqTask)
  {
    reqTask.showProgressDialog();
    new Thread()
    {
      @Override
      public final void run()
      {
        int code;
        try
        {
          String response = FriendRequests.postFriendRequest(context, mobile, op, msg);
          code = new JSONObject(response).optInt("code");
        }
        catch (Throwable t)
        {
          t.printStackTrace();
          code = -1;
        }
        if ((context instanceof Activity))
        {
          reqTask.setResultCode(code);
          ((Activity)context).runOnUiThread(reqTask);
        }
      }
    }
    .start();
  }

  /**
   * Same flow as sendFriendRequest, but it answers a request from mobile with the given op instead
   * of sending one.
   */
  public static void respondFriendRequest(final Context context, final String mobile, final String op, final RequestTask reqTask)
  {
    reqTask.showProgressDialog();
    new Thread()
    {
      @Override
      public final void run()
      {
        int code;
        try
        {
          String response = FriendRequests.postFriendResponse(context, mobile, op);
          code = new JSONObject(response).optInt("code");
        }
        catch (Throwable t)
        {
          t.printStackTrace();
          code = -1;
        }
        if ((context instanceof Activity))
        {
          reqTask.setResultCode(code);
          ((Activity)context).runOnUiThread(reqTask);
        }
      }
    }
    .start();
  }

  /**
   * Builds the form parameters: the shared sync parameters first, then version, target phone, op
   * and message. If encoding the sync parameters fails, they are dropped with only a log. A null
   * body from postRequest returns null, which makes the caller's JSON parse fail and report -1.
   * Exceptions from postRequest propagate to the caller.
   */
  private static String postFriendRequest(Context context, String mobile, String op, String msg)
    throws BackupException
  {
    String result = null;
    List params = new ArrayList();
    try
    {
      params.addAll(SettingsFRActivity.buildSyncParams());
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    params.add(new BasicNameValuePair("v", "1.0.0"));
    params.add(new BasicNameValuePair("friend_phone", mobile));
    params.add(new BasicNameValuePair("op", op));
    params.add(new BasicNameValuePair("msg", msg));
    byte[] data = ContactBackupRestore.postRequest(context, "http://friend.api.example/friend/request", params, null);
    if (data != null)
    {
      try
      {
        result = new String(data, "utf-8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new BackupException(0, e);
      }
    }
    return result;
  }

  /**
   * Same shape as postFriendRequest but for the reply endpoint. The requester's number goes in
   * "from_phone", and no message is sent.
   */
  private static String postFriendResponse(Context context, String mobile, String op)
    throws BackupException
  {
    String result = null;
    List params = new ArrayList();
    try
    {
      params.addAll(SettingsFRActivity.buildSyncParams());
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    params.add(new BasicNameValuePair("v", "1.0.0"));
    params.add(new BasicNameValuePair("from_phone", mobile));
    params.add(new BasicNameValuePair("op", op));
    byte[] data = ContactBackupRestore.postRequest(context, "http://friend.api.example/friend/response", params, null);
    if (data != null)
    {
      try
      {
        result = new String(data, "utf-8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new BackupException(0, e);
      }
    }
    return result;
  }

  /**
   * Exchange counterpart of sendFriendRequest. It addresses the other user by phone number and
   * attaches friendInfo.
   */
  public static void sendExchangeRequest(final Context context, final String mobile, final String op, final String msg, final String friendInfo, final RequestTask reqTask)
  {
    reqTask.showProgressDialog();
    new Thread()
    {
      @Override
      public final void run()
      {
        int code;
        try
        {
          String response = FriendRequests.postExchangeRequest(context, mobile, op, msg, friendInfo);
          code = new JSONObject(response).optInt("code");
        }
        catch (Throwable t)
        {
          t.printStackTrace();
          code = -1;
        }
        if ((context instanceof Activity))
        {
          reqTask.setResultCode(code);
          ((Activity)context).runOnUiThread(reqTask);
        }
      }
    }
    .start();
  }

  /**
   * Identical to sendExchangeRequest, except that the recipient is named by sdid.
   */
  public static void sendExchangeRequestBySdid(final Context context, final String sdid, final String op, final String msg, final String friendInfo, final RequestTask reqTask)
  {
    reqTask.showProgressDialog();
    new Thread()
    {
      @Override
      public final void run()
      {
        int code;
        try
        {
          String response = FriendRequests.postExchangeRequestBySdid(context, sdid, op, msg, friendInfo);
          code = new JSONObject(response).optInt("code");
        }
        catch (Throwable t)
        {
          t.printStackTrace();
          code = -1;
        }
        if ((context instanceof Activity))
        {
          reqTask.setResultCode(code);
          ((Activity)context).runOnUiThread(reqTask);
        }
      }
    }
    .start();
  }

  /**
   * Posts one exchange request per number, in array order, on a single worker thread. After each
   * reply the code is stored and judged by reqTask.isSuccessful on the worker thread. The first
   * failure ends the loop, and the finally block still delivers that code. Example with
   * StrictResultTask: codes 0, 5, 0 stop after the second number and report 5, and the third
   * request is never sent. An empty array, or an exception on the first number, reports the
   * initial -1. An exception later reports the last parsed code.
   */
  public static void batchSendExchangeRequest(final Context context, final String[] mobiles, final String op, final String msg, final String friendInfo, final RequestTask reqTask)
  {
    reqTask.showProgressDialog();
    new Thread()
    {
      @Override
      public final void run()
      {
        int code = -1;
        try
        {
          for (int i = 0; i < mobiles.length; i++)
          {
            String mobile = mobiles[i];
            String response = FriendRequests.postExchangeRequest(context, mobile, op, msg, friendInfo);
            code = new JSONObject(response).optInt("code");
            reqTask.setResultCode(code);
            // stop at the first request that did not succeed
            if (!reqTask.isSuccessful())
              return;
          }
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
        finally
        {
          if ((context instanceof Activity))
          {
            reqTask.setResultCode(code);
            ((Activity)context).runOnUiThread(reqTask);
          }
        }
      }
    }
    .start();
  }

  /**
   * Exchange counterpart of respondFriendRequest, posting to the exchange response endpoint.
   */
  public static void respondExchangeRequest(final Context context, final String mobile, final String op, final RequestTask reqTask)
  {
    reqTask.showProgressDialog();
    new Thread()
    {
      @Override
      public final void run()
      {
        int code;
        try
        {
          String response = FriendRequests.postExchangeResponse(context, mobile, op);
          code = new JSONObject(response).optInt("code");
        }
        catch (Throwable t)
        {
          t.printStackTrace();
          code = -1;
        }
        if ((context instanceof Activity))
        {
          reqTask.setResultCode(code);
          ((Activity)context).runOnUiThread(reqTask);
        }
      }
    }
    .start();
  }

  /**
   * Same parameters as postFriendRequest plus "friend_info", posted to the exchange request
   * endpoint.
   */
  private static String postExchangeRequest(Context context, String mobile, String op, String msg, String friendInfo)
    throws BackupException
  {
    String result = null;
    List params = new ArrayList();
    try
    {
      params.addAll(SettingsFRActivity.buildSyncParams());
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    params.add(new BasicNameValuePair("v", "1.0.0"));
    params.add(new BasicNameValuePair("friend_phone", mobile));
    params.add(new BasicNameValuePair("op", op));
    params.add(new BasicNameValuePair("msg", msg));
    params.add(new BasicNameValuePair("friend_info", friendInfo));
    byte[] data = ContactBackupRestore.postRequest(context, "http://namecard.api.example/exchange/request", params, null);
    if (data != null)
    {
      try
      {
        result = new String(data, "utf-8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new BackupException(0, e);
      }
    }
    return result;
  }

  /**
   * Differs from postExchangeRequest only in sending "friend_sdid" instead of "friend_phone".
   */
  private static String postExchangeRequestBySdid(Context context, String sdid, String op, String msg, String friendInfo)
    throws BackupException
  {
    String result = null;
    List params = new ArrayList();
    try
    {
      params.addAll(SettingsFRActivity.buildSyncParams());
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    params.add(new BasicNameValuePair("v", "1.0.0"));
    params.add(new BasicNameValuePair("friend_sdid", sdid));
    params.add(new BasicNameValuePair("op", op));
    params.add(new BasicNameValuePair("msg", msg));
    params.add(new BasicNameValuePair("friend_info", friendInfo));
    byte[] data = ContactBackupRestore.postRequest(context, "http://namecard.api.example/exchange/request", params, null);
    if (data != null)
    {
      try
      {
        result = new String(data, "utf-8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new BackupException(0, e);
      }
    }
    return result;
  }

  /**
   * Exchange reply: sends only "from_phone" and op alongside the shared parameters, with no
   * message or friend info.
   */
  private static String postExchangeResponse(Context context, String mobile, String op)
    throws BackupException
  {
    String result = null;
    List params = new ArrayList();
    try
    {
      params.addAll(SettingsFRActivity.buildSyncParams());
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    params.add(new BasicNameValuePair("v", "1.0.0"));
    params.add(new BasicNameValuePair("from_phone", mobile));
    params.add(new BasicNameValuePair("op", op));
    byte[] data = ContactBackupRestore.postRequest(context, "http://namecard.api.example/exchange/response", params, null);
    if (data != null)
    {
      try
      {
        result = new String(data, "utf-8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new BackupException(0, e);
      }
    }
    return result;
  }

  /**
   * Accepts every non-negative code, so only the local -1 or a negative server code counts as
   * failure.
   */
  public static final class AnyResultTask extends FriendRequests.RequestTask
  {
    public AnyResultTask(Context context)
    {
      super(context);
    }

    @Override
    protected final boolean isSuccessful()
    {
      return this.resultCode >= 0;
    }
  }

  /**
   * Uses the same acceptance set as the base RequestTask: codes 0 and 7.
   */
  public static final class StrictResultTask extends FriendRequests.RequestTask
  {
    public StrictResultTask(Context context)
    {
      super(context);
    }

    @Override
    protected final boolean isSuccessful()
    {
      return (this.resultCode == 0) || (this.resultCode == 7);
    }
  }

  /**
   * Widens the base set by code 3, accepting 0, 3 and 7.
   */
  public static final class ThreeWayResultTask extends FriendRequests.RequestTask
  {
    public ThreeWayResultTask(Context context)
    {
      super(context);
    }

    @Override
    protected final boolean isSuccessful()
    {
      return (this.resultCode == 0) || (this.resultCode == 3) || (this.resultCode == 7);
    }
  }

  /**
   * Carries one request's UI state from the caller to the worker and back. showProgressDialog must
   * be called first so that run can dismiss the dialog. setResultCode must come before run, which
   * is posted to the UI thread after the reply. Fields left unset keep their defaults, so the
   * broadcast then carries messageId 0 and responseType 0.
   */
  public static class RequestTask
    implements Runnable
  {
    private Context context;
    private String toastMessage;
    private int responseType;
    private long messageId;
    private Dialog progressDialog;
    /**
     * Written on the worker thread and read by isSuccessful and run. -1 marks a local error; other
     * values come from the server reply.
     */
    protected int resultCode;
    private Runnable successCallback = null;

    public RequestTask(Context context)
    {
      this.context = context;
    }

    public final void setSuccessCallback(Runnable callback)
    {
      this.successCallback = callback;
    }

    public final void setMessageId(long messageId)
    {
      this.messageId = messageId;
    }

    public final void setResponseType(int responseType)
    {
      this.responseType = responseType;
    }

    /**
     * Default rule, under which codes 0 and 7 count as success. Subclasses override it.
     */
    protected boolean isSuccessful()
    {
      return (this.resultCode == 0) || (this.resultCode == 7);
    }

    /**
     * Runs on the UI thread and dismisses the dialog first in both branches. On success, the
     * optional toast and callback run before the PLUGIN_FR_RESPONSE broadcast is sent. On failure,
     * only the fixed error toast appears, with no callback or broadcast.
     */
    @Override
    public void run()
    {
      ArchiveHelper.dismissDialog(this.progressDialog);
      if (isSuccessful())
      {
        if (!TextUtils.isEmpty(this.toastMessage))
          ArchiveHelper.showToast(this.context, this.toastMessage);
        if (this.successCallback != null)
          this.successCallback.run();
        Intent intent = new Intent("android.intent.action.PLUGIN_FR_RESPONSE");
        intent.putExtra("messageId", this.messageId);
        intent.putExtra("responseType", this.responseType);
        this.context.sendBroadcast(intent);
      }
      else
      {
        ArchiveHelper.showToast(this.context, R.string.fr_result_error);
      }
    }

    /**
     * Inflates the progress layout into a custom alert dialog, shows it at once and keeps the
     * reference for run to dismiss. Calling it twice keeps only the second dialog.
     */
    public final void showProgressDialog()
    {
      View view = LayoutInflater.from(this.context).inflate(R.layout.fr_progress_dlg, null);
      YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this.context);
      builder.setView(view);
      this.progressDialog = builder.show();
    }

    public final void setToastMessage(String message)
    {
      this.toastMessage = message;
    }

    public final void setResultCode(int code)
    {
      this.resultCode = code;
    }
  }
}
