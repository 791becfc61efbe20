package com.quararex.youni.attachment.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.transfer.progress.ProgressStore;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.services.MsgTransactionClient;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 每个发送的线程负责发送一条消息，可以包括多个接收者。
 */
public final class AttachmentSender {
    /**
     * Application context stored by the private constructor. The static prepare() and
     * finishAttachment() read it, so getInstance() must have run before either is used.
     */
    private static Context context;
    /**
     * Handler shared by all upload threads. send() and enqueue() replace it whenever they are
     * given a non-null one, so progress and result messages go to the handler supplied most
     * recently.
     */
    private static Handler handler;
    private static AttachmentSender instance = null;
    private int retryCount;

    /** 正在上传的任务列表，同时用作同步锁。 */
    private static final ArrayList<TransferKey> tasks = new ArrayList<TransferKey>();

    /**
     * Creates the single sender, bound to the application context, on the first call and returns
     * that same object afterwards. Creating it is what sets the static context that prepare()
     * relies on.
     */
    public static AttachmentSender getInstance()
    {
        if (instance == null)
        {
            instance = new AttachmentSender(AppContext.getInstance());
        }
        return instance;
    }

    /**
     * Cancels the task whose stored key text ends with s. It sets the thread's cancel flag, which
     * the chunked file uploader checks before each chunk, and then drops the key from the list.
     * Keys without a thread are only removed. The whole step runs under the tasks lock.
     */
    public final void cancel(String s)
    {
        synchronized (tasks)
        {
            TransferKey tk = new TransferKey(s);
            boolean flag = false;
            // The loop does not break, so when several stored keys end with s, the last one in
            // list order is the one cancelled and removed.
            for (final Iterator<TransferKey> it = tasks.iterator(); it.hasNext();)
            {
                TransferKey transferkey = it.next();
                if (transferkey.equals(tk))
                {
                    flag = true;
                    tk = transferkey;
                }
            }

            if (flag)
            {
                // Keys added through enqueue() carry no thread, so there is nothing to stop for
                // them.
                if (tk.thread != null)
                {
                    tk.thread.cancel();
                }
                tasks.remove(tk);
            }
        }
    }

    /**
     * Registers a thread-less key for s unless a stored key already ends with s. A null s is
     * ignored entirely, including the handler argument.
     */
    public final void enqueue(String s, Handler h)
    {
        if (s != null)
        {
            if (h != null)
            {
                handler = h;
            }
            TransferKey tk = new TransferKey(s);
            synchronized (tasks)
            {
                for (final Iterator<TransferKey> it = tasks.iterator(); it.hasNext();)
                {
                    TransferKey transferkey = it.next();
                    // Matching calls equals() on the stored key, so the test is whether the stored
                    // text ends with s, not the reverse.
                    if (transferkey != null && transferkey.equals(tk))
                    {
                        return;
                    }
                }

                tasks.add(tk);
            }
        }
    }

    /**
     * Removes the first queued key matching s after trimming one trailing state suffix. For
     * example "42-fail" becomes "42", which then removes a stored key such as "42" or "x-42",
     * because matching tests whether the stored text ends with the trimmed text.
     */
    public final void removeTask(String s)
    {
        if (s != null)
        {
            // Only one suffix is stripped, checked in the order downloading, fail, pause, so
            // "a-pause-fail" loses "-fail" only.
            if (s.endsWith("-downloading"))
            {
                s = s.substring(0, s.length() - "-downloading".length());
            }
            else
            if (s.endsWith("-fail"))
            {
                s = s.substring(0, s.length() - "-fail".length());
            }
            else
            if (s.endsWith("-pause"))
            {
                s = s.substring(0, s.length() - "-pause".length());
            }
            synchronized (tasks)
            {
                TransferKey tk = new TransferKey(s);
                boolean flag = false;
                // Unlike cancel(), this loop stops at the first match.
                for (final Iterator<TransferKey> it = tasks.iterator(); it.hasNext();)
                {
                    TransferKey transferkey = it.next();
                    if (transferkey != null && transferkey.equals(tk))
                    {
                        tk = transferkey;
                        flag = true;
                        break;
                    }
                }

                if (flag)
                {
                    if (tk != null)
                    {
                        tasks.remove(tk);
                    }
                }
            }
        }
    }

    /**
     * Private, so getInstance() is the only way in. The context is kept in a static field rather
     * than per instance.
     */
    private AttachmentSender(Context c)
    {
        context = c;
    }

    /**
     * Tags the message body with a placeholder marker for its attachment type, then starts one
     * UploadThread for the message, keyed by its subject. Returns true only when the thread was
     * started. A null subject, or a queued key whose text ends with the subject, returns false and
     * nothing is sent.
     */
    public final boolean send(MessageObject messageobject, Handler h)
    {
        boolean flag = false;
        if (h != null)
        {
            handler = h;
        }
        // 将附件发参数放到消息体里面，作为占位。
        String s = messageobject.getBody();
        int i;
        int j;
        String s1;
        String s2;
    	i = -1;
    	j = -1;
		// Detects a body that already begins with one of the twelve marker openings. i is set just
		// past the opening character and j at the closing character, so a body that is already
		// tagged is not tagged a second time.
		if (s != null) {
			if (s.startsWith("[http://link.example/")) {
				i = s.indexOf("[http://link.example/") + 1;
				j = s.indexOf("]");
			} else if (s.startsWith("[ http://link.example/")) {
				i = s.indexOf("[ http://link.example/") + 1;
				j = s.indexOf("]");
			} else if (s.startsWith("<http://link.example/")) {
				i = s.indexOf("<http://link.example/") + 1;
				j = s.indexOf(">");
			} else if (s.startsWith("< http://link.example/")) {
				i = s.indexOf("< http://link.example/") + 1;
				j = s.indexOf(">");
			} else if (s.startsWith("{http://link.example/")) {
				i = s.indexOf("{http://link.example/") + 1;
				j = s.indexOf("}");
			} else if (s.startsWith("{ http://link.example/")) {
				i = s.indexOf("{ http://link.example/") + 1;
				j = s.indexOf("}");
			} else if (s.startsWith("(http://link.example/")) {
				i = s.indexOf("(http://link.example/") + 1;
				j = s.indexOf(")");
			} else if (s.startsWith("( http://link.example/")) {
				i = s.indexOf("( http://link.example/") + 1;
				j = s.indexOf(")");
			} else if (s.startsWith("|http://link.example/")) {
				i = s.indexOf("|http://link.example/") + 1;
				// For the bar, ampersand and T forms, the closing mark is searched for together
				// with its leading space, and j moves one on so it lands on the mark itself.
				j = s.indexOf(" |") + 1;
			} else if (s.startsWith("| http://link.example/")) {
				i = s.indexOf("| http://link.example/") + 1;
				j = s.indexOf(" |") + 1;
			} else if (s.startsWith("& http://emoji.example/")) {
				i = s.indexOf("& http://emoji.example/") + 1;
				j = s.indexOf(" &") + 1;
			} else if (s.startsWith("T http://link.example/")) {
				i = s.indexOf("T http://link.example/") + 1;
				j = s.indexOf(" T") + 1;
			}
		}
		// No usable marker was found: either nothing matched, or the closing mark was missing or
		// not after the opening. A new marker is built, and a null body is treated as empty.
		if (i == -1 || j <= i) {
	        if (s == null) {
	            s = "";
	        }
	        AttachmentRecord attachmentrecord = messageobject.getAttachment();
	        String attachmentstring = null;
	        if (attachmentrecord != null) {
				attachmentstring = messageobject.getAttachment().getMimeType();
			}
	        if (attachmentstring != null)
	        {
	        	// When the record's tag is non-empty it is appended in parentheses after the body.
	        	// With no tag, a default string resource for that type is appended instead, which
	        	// is what tempExist selects.
	        	s2 = attachmentrecord.getTag();
	            s1 = "";

	            boolean tempExist = false;
		        if (!TextUtils.isEmpty(s2)) {
		        	s1 = "(" + s2 + ")";
		        	tempExist = false;
				}
		        else {tempExist = true;}
		        // The checks mix equals, endsWith, startsWith and contains, so for example any
		        // type containing "wine/" is accepted. A type matching no branch leaves the body
		        // unchanged.
		        if (attachmentstring.equals("audio/amr"))
	            {

		        	if (tempExist) {
		        		s1 = context.getString(R.string.audio_attachment_sms_text);
					}
		            messageobject.setBody((new StringBuilder("<http://link.example/>")).append(s).append(s1).toString());
	            }
	            else
	            if (attachmentstring.equals("image/jpeg"))
	            {
                    if (tempExist) {
            			s1 = context.getString(R.string.image_attachment_sms_text);
            		}
	                // Example: body "hi" with tag "cat" becomes the image marker followed by
	                // "hi(cat)". With an empty tag it becomes the marker, then "hi", then the
	                // image default text.
	                messageobject.setBody((new StringBuilder("[http://link.example/]")).append(s).append(s1).toString());
	            }
	            else
	            if (attachmentstring.endsWith("text/txt"))
	            {
                    if (tempExist) {
            			s1 = context.getString(R.string.text_attachment_sms_text);
            		}
	                messageobject.setBody((new StringBuilder("{http://link.example/}")).append(s).append(s1).toString());
	            }
	            else
	            if (attachmentstring.endsWith("video/3gp") || attachmentstring.endsWith("video/mpeg4"))
	            {
                    if (tempExist) {
            			s1 = context.getString(R.string.video_attachment_sms_text);
            		}
	                messageobject.setBody((new StringBuilder("( http://link.example/ )")).append(s).append(s1).toString());
	            }
	            else
	            if (attachmentstring.endsWith("file/unknown"))
	            {
                    if (tempExist) {
            			s1 = context.getString(R.string.file_attachment_sms_text);
            		}
	                messageobject.setBody((new StringBuilder("| http://link.example/ |")).append(s).append(s1).toString());
	            }
	            else
	            if (attachmentstring.startsWith("emotion/"))
	            {
                    if (tempExist) {
            			s1 = context.getString(R.string.emotion_attachment_sms_text);
            		}
	                messageobject.setBody((new StringBuilder("& http://emoji.example/ &")).append(s).append(s1).toString());
	            }
	            else
	            if (attachmentstring.contains("wine/"))
	            {
                    if (tempExist) {
            			s1 = context.getString(R.string.wine_attachment_sms_text);
            		}
	                messageobject.setBody((new StringBuilder("T http://link.example/ T")).append(s).append(s1).toString());
	            }
	        }
		}

        // The thread is created before the duplicate check. If a matching key is already queued,
        // this thread is simply never started.
        UploadThread thread = new UploadThread(messageobject);
        String str = messageobject.getSubject();
        if (str != null)
        {
            // The lookup and the insert happen under the same lock, so two send() calls with the
            // same subject cannot both add a key.
            TransferKey tk = new TransferKey(str);
            synchronized (tasks)
            {
                boolean found = false;
                for (final Iterator<TransferKey> it = tasks.iterator(); it.hasNext();)
                {
                    TransferKey transferkey = it.next();
                    if (transferkey != null && transferkey.equals(tk))
                    {
                        tk = transferkey;
                        found = true;
                    }
                }

                if (found)
                {
                    return flag;
                }
                // The key found here may be one added by enqueue(). In that case the call returns
                // as a duplicate and that key's thread field stays unset.
                tk.thread = thread;
                tk.message = messageobject;
                tasks.add(tk);
            }
            // Started after leaving the lock. The thread removes its own key through removeTask()
            // when it finishes.
            thread.start();
            flag = true;
        }
        return flag;
    }

    /**
     * 上传视频
     * @param record
     * @return
     */
    private static String uploadVideo(AttachmentRecord record) {
		//构造基本请求对象，http请求基本信息，如协议类型版本参数
		BasicHttpParams httpParameters = new BasicHttpParams();
		//连接超时时间30秒
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		//执行tcp连接以及请求实体还有响应的类DefaultHttpClient
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		//http上下文对象
		BasicHttpContext localContext = new BasicHttpContext();
		// Forward request for a video that is already uploaded: a multipart POST naming the
		// encrypted sender, the encrypted recipients, type "video", the duration, the size and the
		// stored server URL as ref. Returns the raw response text, or null when any recipient
		// message cannot be loaded or the request throws.
		String url = "http://img.example/iforward/forward";
		HttpPost httpPost = new HttpPost(url);

		String responseStr = null;

		String currentUserName = AccountUtils.getSelfPhoneNumber();

		//对接收发都支持加密
		String encodeCurrentUserName = "";
		// An empty or null own number leaves the sender field as an empty string instead of
		// encrypting it.
		if (currentUserName != null && !TextUtils.isEmpty(currentUserName)) {
			encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
		}
		//收件人
		String receiverName = "";
		String recordreceivers = "";
		// Each group member's address is encrypted and joined with "|". A single missing message
		// aborts the whole request with null before anything is sent.
		if (record.isGroup()) {
			// 多个在一起
			long[] array = record.getGroupMessageIds();
			boolean[] successarray = new boolean[array.length];
			int i = 0;
			for (long messageID : array) {
				successarray[i] = false;
				MessageObject message = MessageSender.getInstance().getMessage(
						messageID + "");
				if (message == null) {
					return null;
				}
				String receiverName1 = message.getAddress();

				recordreceivers += encodeName(receiverName1) + "|";
				i++;
			}
			// Drops the trailing separator: encrypted names A and B give "A|B|" and then "A|B".
			receiverName = (String) recordreceivers.subSequence(0,
					recordreceivers.length() - 1);
			// The per-recipient results are reset to false before the request, so a later success
			// has to set each index again.
			record.setGroupUploadResults(successarray);
		} else {// 单体的
			// A single recipient has its one result flag reset to false for the same reason.
			record.setUploadResult(false);

			MessageObject message = MessageSender.getInstance().getMessage(
					record.getMessageId() + "");
			if (message == null) {
				return null;
			}
			receiverName = message.getAddress();
			receiverName = encodeName(receiverName);
		}

		//组装发送数据对象
		MultipartEntity multipartEntity = new MultipartEntity();
		try {
			multipartEntity.addPart("s", new StringBody(
					encodeCurrentUserName));
			multipartEntity.addPart("r", new StringBody(receiverName));
			multipartEntity.addPart("t", new StringBody("video"));
			//token
	        String token = SecurityManager.getStoredToken();
	        if (token != null) {
	            multipartEntity.addPart("token", new StringBody(token));
	        }

			multipartEntity.addPart("id", new StringBody(
					""));
			multipartEntity.addPart("time", new StringBody(record.getPlayTimeDuration() + ""));
			multipartEntity.addPart("size", new StringBody(record.getFileSize() + ""));
			String imgUrl = record.getServerUrl();
			// The s= and r= query parameters are stripped from ref, which is then URL-encoded as
			// UTF-8 before it goes into the form.
			imgUrl = stripQueryParams(imgUrl);


			multipartEntity.addPart("ref", new StringBody(
					URLEncoder.encode(imgUrl, "utf-8")));

			//设置请求实体
			httpPost.setEntity(multipartEntity);
			try {
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost, localContext);
				// 是否成功的返回
				httpResponse.getStatusLine().getStatusCode();

				// The body is read into a string and returned for the caller to parse as a JSON
				// array.
				responseStr = EntityUtils.toString(httpResponse.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

		}
		return responseStr;
	}

	/**
	 *
	 * 上传缩略图
	 *
	 * @param record
	 * @return
	 */
	private static String uploadVideoImage(AttachmentRecord record) {
		//构造基本请求对象，http请求基本信息，如协议类型版本参数
		BasicHttpParams httpParameters = new BasicHttpParams();
		//连接超时时间30秒
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		//执行tcp连接以及请求实体还有响应的类DefaultHttpClient
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		//http上下文对象
		BasicHttpContext localContext = new BasicHttpContext();
		// The same forward request as uploadVideo(), but with type "videoImage" and the thumbnail
		// server URL as ref. applyPairResults() calls this one first and only sends the video
		// request if this one returned text.
		String url = "http://img.example/iforward/forward";
		HttpPost httpPost = new HttpPost(url);

		String responseStr = null;

		String currentUserName = AccountUtils.getSelfPhoneNumber();

		//对接收发都支持加密
		String encodeCurrentUserName = "";
		if (currentUserName != null && !TextUtils.isEmpty(currentUserName)) {
			encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
		}
		//收件人
		String receiverName = "";
		String recordreceivers = "";
		if (record.isGroup()) {
			// 多个在一起
			long[] array = record.getGroupMessageIds();
			boolean[] successarray = new boolean[array.length];
			int i = 0;
			for (long messageID : array) {
				successarray[i] = false;
				MessageObject message = MessageSender.getInstance().getMessage(
						messageID + "");
				if (message == null) {
					return null;
				}
				String receiverName1 = message.getAddress();

				recordreceivers += encodeName(receiverName1) + "|";
				i++;
			}
			receiverName = (String) recordreceivers.subSequence(0,
					recordreceivers.length() - 1);
			record.setGroupUploadResults(successarray);
		} else {// 单体的
			record.setUploadResult(false);

			MessageObject message = MessageSender.getInstance().getMessage(
					record.getMessageId() + "");
			if (message == null) {
				return null;
			}
			receiverName = message.getAddress();
			receiverName = encodeName(receiverName);
		}

		//组装发送数据对象
		MultipartEntity multipartEntity = new MultipartEntity();
		try {
			multipartEntity.addPart("s", new StringBody(
					encodeCurrentUserName));
			multipartEntity.addPart("r", new StringBody(receiverName));
			multipartEntity.addPart("t", new StringBody("videoImage"));
			//token
	        String token = SecurityManager.getStoredToken();
	        if (token != null) {
	            multipartEntity.addPart("token", new StringBody(token));
	        }

			multipartEntity.addPart("time", new StringBody(record.getPlayTimeDuration() + ""));
			multipartEntity.addPart("size", new StringBody(record.getFileSize() + ""));

			multipartEntity.addPart("id", new StringBody(
					""));
			String imgUrl = record.getThumbnailServerUrl();
			imgUrl = stripQueryParams(imgUrl);
			multipartEntity.addPart("ref", new StringBody(
					URLEncoder.encode(imgUrl, "utf-8")));

			//设置请求实体
			httpPost.setEntity(multipartEntity);
			try {
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost, localContext);
				// 是否成功的返回
				httpResponse.getStatusLine().getStatusCode();

				responseStr = EntityUtils.toString(httpResponse.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

		}
		return responseStr;

	}

	/**
	 * 转发文件
	 * 支持多个收件人
	 * 返回结果: 日志信息, 服务器返回内容
	 * @param record
	 */
	private static String[] uploadFile(AttachmentRecord record) {
		record.getServerUrl();
		new StringBuilder(String.valueOf(record.getFileSize()))
		.toString();

		//构造基本请求对象，http请求基本信息，如协议类型版本参数
		BasicHttpParams httpParameters = new BasicHttpParams();
		//连接超时时间30秒
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		//执行tcp连接以及请求实体还有响应的类DefaultHttpClient
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		//http上下文对象
		BasicHttpContext localContext = new BasicHttpContext();
		// Forward request for a generic file. Returns a two-element array: diagnostic text
		// (network type, sender and recipients joined with "|") and the response body. Returns
		// null when a recipient message is missing or the status is not 200. After an exception,
		// the body slot is null.
		String url = "http://img.example/iforward/forward";
		HttpPost httpPost = new HttpPost(url);

		String responseStr = null;

		String currentUserName = AccountUtils.getSelfPhoneNumber();

		//对接收发都支持加密
		String encodeCurrentUserName = "";
		if (currentUserName != null && !TextUtils.isEmpty(currentUserName)) {
			encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
		}
		//收件人
		String receiverName = "";

		String recordreceivers = "";
		if (record.isGroup()) {
			// 多个在一起
			long[] array = record.getGroupMessageIds();
			boolean[] successarray = new boolean[array.length];
			int i = 0;
			for (long messageID : array) {
				successarray[i] = false;
				MessageObject message = MessageSender.getInstance().getMessage(
						messageID + "");
				if (message == null) {
					return null;
				}
				String receiverName1 = message.getAddress();

				recordreceivers +=  encodeName(receiverName1) + "|";
				i++;
			}
			receiverName = (String) recordreceivers.subSequence(0,
					recordreceivers.length() - 1);

			record.setGroupUploadResults(successarray);
		} else {// 单体的
			record.setUploadResult(false);

			MessageObject message = MessageSender.getInstance().getMessage(
					record.getMessageId() + "");
			if (message == null) {
				return null;
			}
			receiverName = message.getAddress();
			receiverName = encodeName(receiverName);
		}
		String simInfo = NetworkUtils.getNetworkType() + "|" + encodeCurrentUserName + "|" + receiverName;

		//组装发送数据对象
		MultipartEntity multipartEntity = new MultipartEntity();
		try {

			multipartEntity.addPart("s", new StringBody(
					encodeCurrentUserName));
			multipartEntity.addPart("r", new StringBody(receiverName));
			multipartEntity.addPart("uuid", new StringBody(
					""));
			String fileUrl = record.getServerUrl();
			fileUrl = stripQueryParams(fileUrl);
			//uuid放在ref中
			if (fileUrl.indexOf("uuid=") < 0 ) {
				char mark = (fileUrl.indexOf("?") != -1) ? '&': '?';
				fileUrl = fileUrl + mark + "uuid=" + URLEncoder.encode(fileUrl, "utf-8");
			}
			multipartEntity.addPart("ref", new StringBody(
					URLEncoder.encode(fileUrl, "utf-8")));

			//token
	        String token = SecurityManager.getStoredToken();
	        if (token != null) {
	            multipartEntity.addPart("token", new StringBody(token));
	        }

			multipartEntity.addPart("t", new StringBody("file"));
			//设置请求实体
			httpPost.setEntity(multipartEntity);
			try {
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost, localContext);
				// 是否成功的返回
				int stateCode = httpResponse.getStatusLine().getStatusCode();

				// A non-200 reply returns null at once, before the body is read.
				if (stateCode != 200) {
					return null;
				}
				responseStr = EntityUtils.toString(httpResponse.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Status 3 is the value the failure branches in this class write. Status 2 is
				// written with each parsed server entry, and status 1 by prepare().
				record.setStatus(3);

			} catch (IOException e) {
				e.printStackTrace();
				record.setStatus(3);

			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			record.setStatus(3);

		}

		return new String[] { simInfo, responseStr };
	}


	/**
	 * 转发音频、图片、文本
	 * @param record
	 * @return
	 */
	private static String[] uploadMedia(AttachmentRecord record) {
		// Forward request for audio, image or text attachments. The t field is chosen from either
		// the short or the full MIME name, and a type outside those three sends no t field at all.
		// Returns the same two-element array as uploadFile().
		String[] uploadResult = null;
		if (record == null) {
			return null;
		}

		//构造基本请求对象，http请求基本信息，如协议类型版本参数
		BasicHttpParams httpParameters = new BasicHttpParams();
		//连接超时时间30秒
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		//执行tcp连接以及请求实体还有响应的类DefaultHttpClient
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		//http上下文对象
		BasicHttpContext localContext = new BasicHttpContext();
		String url = "http://img.example/iforward/forward";
		HttpPost httpPost = new HttpPost(url);

		String responseStr = null;

		String currentUserName = AccountUtils.getSelfPhoneNumber();

		//对接收发都支持加密
		String encodeCurrentUserName = "";
		if (!TextUtils.isEmpty(currentUserName)) {
			encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
		}
		// The diagnostic text is built before the recipients are resolved, so its last field is
		// always empty.
		String simInfo = NetworkUtils.getNetworkType() + "|" + encodeCurrentUserName + "|" + "";
		//收件人
		String receiverName = "";

		String recordreceivers = "";
		if (record.isGroup()) {
			// 多个在一起
			long[] array = record.getGroupMessageIds();
			boolean[] successarray = new boolean[array.length];
			int i = 0;
			for (long messageID : array) {
				successarray[i] = false;
				MessageObject message = MessageSender.getInstance().getMessage(
						messageID + "");
				if (message == null) {
					return null;
				}
				String receiverName1 = message.getAddress();

				recordreceivers +=  encodeName(receiverName1) + "|";
				i++;
			}
			receiverName = (String) recordreceivers.subSequence(0,
					recordreceivers.length() - 1);

			record.setGroupUploadResults(successarray);
		} else {// 单体的
			record.setUploadResult(false);

			MessageObject message = MessageSender.getInstance().getMessage(
					record.getMessageId() + "");
			if (message == null) {
				return null;
			}
			receiverName = message.getAddress();
			receiverName = encodeName(receiverName);
		}
		//组装发送数据对象
		MultipartEntity multipartEntity = new MultipartEntity();
		try {

			multipartEntity.addPart("s", new StringBody(
					encodeCurrentUserName));
			multipartEntity.addPart("r", new StringBody(receiverName));

			//token
	        String token = SecurityManager.getStoredToken();
	        if (token != null) {
	            multipartEntity.addPart("token", new StringBody(token));
	        }
	        if (record.getMimeType().equals("audio")
					|| record.getMimeType().equals("audio/amr")) {

				multipartEntity.addPart("t", new StringBody("audio"));
			} else if (record.getMimeType().equals("img")
					|| record.getMimeType().equals("image/jpeg")) {
				multipartEntity.addPart("t", new StringBody("image"));
			} else if (record.getMimeType().equals("text")
					|| record.getMimeType().equals("text/txt")) {
				multipartEntity.addPart("t", new StringBody("sms"));
	        }

			multipartEntity.addPart("id", new StringBody(
					""));
			String fileUrl = "";
			// The thumbnail server URL is used whenever it is set; otherwise the main server URL
			// is used.
			if (record.getThumbnailServerUrl() != null) {
				fileUrl = record.getThumbnailServerUrl();
			} else {
				fileUrl = record.getServerUrl();
			}

			fileUrl = stripQueryParams(fileUrl);

			multipartEntity.addPart("ref", new StringBody(
					URLEncoder.encode(fileUrl, "utf-8")));


			//设置请求实体
			httpPost.setEntity(multipartEntity);
			try {
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost, localContext);
				// 是否成功的返回
				int stateCode = httpResponse.getStatusLine().getStatusCode();

				// Here a non-200 reply also marks the record with status 3 before returning null.
				if (stateCode != 200) {
					record.setStatus(3);
					return null;
				}
				responseStr = EntityUtils.toString(httpResponse.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				record.setStatus(3);

			} catch (IOException e) {
				e.printStackTrace();
				record.setStatus(3);

			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			record.setStatus(3);

		}

		// After an exception the array is still returned, with a null body, which the apply
		// methods treat as nothing to parse.
		uploadResult = new String[] { simInfo, responseStr };
		return uploadResult;
	}


    /**
     * 转发文件
     * 支持多人的情况
     * @param record
     * @return
     */
    private boolean applyUploadResult(AttachmentRecord record) {
        boolean flag = false;
        String[] result = uploadFile(record);
        if (result != null) {
            String serverInfoStr  =  result[1];
            if (serverInfoStr != null) {
                try {
                    JSONArray serverInfo    = null;
                    serverInfo              = new JSONArray(serverInfoStr);
                    int jsonCount           = serverInfo.length();
                    JSONObject resultObj    = null;
                    String shortUrl, url;
                    if (jsonCount != 0) {


                        for (int i = 0; i < jsonCount; i++) {

                            resultObj = serverInfo.getJSONObject(i);
                            shortUrl = resultObj.getString("s");
                            url = resultObj.getString("l");

                            // With a single entry, the record keeps its own message id. Otherwise
                            // entry i is bound to group message i, and the record id is switched
                            // below as well, so the one record object is reused for each recipient
                            // in turn.
                            if ((i != 0 || jsonCount != 1)) {
                                record.setMessageId(record.getGroupMessageIds()[i]);
                            }

                            record.setThumbnailShortUrl(shortUrl);
                            record.setServerUrl(url);
                            record.setStatus(2);
                            record.setBoxType(2);
                            if (jsonCount != 1) {
                                record.setId(record.getGroupRecordIds()[i]);
                            }
                            if (shortUrl.startsWith("http://") && url.startsWith("http://")) {
                                if (jsonCount == 1) {
                                    record.setUploadResult(true);
                                } else {
                                    record.setGroupUploadResult(i , true);
                                }

                                finishAttachment(record, true);
                            } else {
                                finishAttachment(record, false);
                            }

                        }

                        return true;
                    } else {
                        record.setStatus(3);
                    }

                } catch(JSONException e1) {
                    record.setStatus(3);
                    e1.printStackTrace();
                }
            }
        }
        return flag;
    }


    /**
     * 视频、缩略图专用
     * @param record
     * @return
     */
    private boolean applyPairResults(AttachmentRecord record){
        // Forwards a video in two requests, thumbnail first and video second, and pairs their JSON
        // arrays entry by entry. Both arrays must be non-empty and the same length. The thumbnail
        // entry supplies the thumbnail server URL, and the video entry supplies the short link and
        // server URL. Starts from true and returns false, with status 3, on any failure.
        boolean finalResult = true;
        String preResultImageString  = uploadVideoImage(record);
        String resultVideoString = null;
        // The video request is only made once the thumbnail request returned text. A null here
        // leaves resultVideoString null, which falls through to the final failure branch.
        if (preResultImageString != null) {
            resultVideoString = uploadVideo(record);
        }else{
            record.setStatus(3);
        }
        if (resultVideoString != null) {
            try {
                JSONArray preResultImageArray = new JSONArray(preResultImageString);
                int countimage = preResultImageArray.length();
                JSONArray resultArrayVideo = new JSONArray(resultVideoString);
                int countvideo = resultArrayVideo.length();

                // Unequal counts mean the two replies cannot be matched to recipients, so the
                // whole forward is treated as failed.
                if (countimage != 0 && countvideo != 0 && countimage == countvideo) {
    					for (int i = 0; i < countimage; i++) {
    						String longUrlPre = "";
    						String shortUrl = "";
    						String longUrl = "";
    						//第一个结果
    						JSONObject resultPreImageObj = preResultImageArray
    								.getJSONObject(i);
    						longUrlPre = resultPreImageObj.getString("longUrl");

    						// 第2个结果
    						JSONObject resultVideoObj = resultArrayVideo
    								.getJSONObject(i);

    						longUrl = resultVideoObj.getString("longUrl");
    						shortUrl = resultVideoObj.getString("shortUrl");

    						// The same binding as in applyUploadResult(): entry i is bound to
    						// group member i unless there is exactly one entry.
    						if ((i != 0 || countimage != 1)) {
    							record.setMessageId(record.getGroupMessageIds()[i]);
    						}

    						record.setThumbnailShortUrl(shortUrl);
    						record.setServerUrl(longUrl);
    						record.setThumbnailServerUrl(longUrlPre);
                            record.setStatus(2);
                            record.setBoxType(2);
                            if (countimage != 1) {
                                record.setId(record.getGroupRecordIds()[i]);
                            }
                            if (shortUrl.startsWith("http://") && longUrl.startsWith("http://")) {
                                if (countimage == 1) {
                                    record.setUploadResult(true);
                                } else {
                                    record.setGroupUploadResult(i, true);
                                }

                                finishAttachment(record, true);
                            } else {
                                finishAttachment(record, false);
                            }

    					}
                }else {
                    record.setStatus(3);
                    finalResult = false;
                }
            } catch(JSONException e1){
                record.setStatus(3);
                finalResult = false;
                e1.printStackTrace();
            }
        }else{
            record.setStatus(3);
            finalResult = false;
        }
        return finalResult;
    }


	/**
	 * 音频专用
	 * @param record
	 * @return
	 */
	private boolean applyShortUrls(AttachmentRecord record) {
        // Used by the forward path in run() for audio/amr. It sends the uploadMedia() request and
        // applies entries keyed shortUrl and longUrl, one per recipient. The return value follows
        // applyUploadResult(): true for any non-empty array, false with status 3 for an empty one
        // or bad JSON.
        boolean flag = false;
		String[] result = uploadMedia(record);
		// The length check also covers the null that uploadMedia() returns when a recipient lookup
		// or a non-200 reply stopped it.
		if (result != null && result.length >= 2) {
			String serverInfoStr = result[1];
			if (serverInfoStr != null) {
			    try {
	                JSONArray serverInfo  = new JSONArray(serverInfoStr);
	                int jsonCount         = serverInfo.length();
	                if (jsonCount != 0) {
	                    JSONObject resultObj = null;
	                    String shortUrl, url;
	                    for (int i = 0; i < jsonCount; i++) {
	                        resultObj = serverInfo.getJSONObject(i);
	                        // 短链接
	                        shortUrl = resultObj.getString("shortUrl");
	                        url = resultObj.getString("longUrl");

	                        if (i != 0 || jsonCount != 1) {
	                            record.setMessageId(record.getGroupMessageIds()[i]);
	                        }

	                        record.setThumbnailShortUrl(shortUrl);
	                        record.setServerUrl(url);
	                        record.setStatus(2);
	                        record.setBoxType(2);
	                        if (jsonCount != 1) {
	                            record.setId(record.getGroupRecordIds()[i]);
	                        }
	                        if (shortUrl.startsWith("http://") && url.startsWith("http://")) {
	                            if (jsonCount == 1) {
	                                record.setUploadResult(true);
	                            } else {
	                                record.setGroupUploadResult(i , true);
	                            }

	                            finishAttachment(record, true);
	                        } else {
	                            finishAttachment(record, false);
	                        }
	                    }
                        return true;
	                } else {
	                    record.setStatus(3);
	                }
			    } catch(JSONException e1) {
			        record.setStatus(3);
			        e1.printStackTrace();
			    }
			}
		}
        return flag;

	}

	/**
	 * 图片附件专用
	 *
	 * @param record
	 * @return
	 */
	private boolean applyImageUrls(AttachmentRecord record){
	    // Image forward. It uses the same request and entry keys as applyShortUrls(), but the
	    // returned longUrl is taken as the thumbnail, and a full-size server URL is derived from
	    // it.
	    boolean flag = false;
		String[] result = uploadMedia(record);
		if (result != null && result.length >= 2) {
			String serverInfoStr = result[1];
			if (serverInfoStr != null) {
			    try {
                    JSONArray serverInfo  = new JSONArray(serverInfoStr);
                    int jsonCount         = serverInfo.length();
                    if (jsonCount != 0) {
                        JSONObject resultObj = null;
                        String shortUrl, url;

    				for (int i = 0; i < jsonCount; i++) {
    					resultObj = serverInfo.getJSONObject(i);
    					// 短链接
    					shortUrl = resultObj.getString("shortUrl");
    					url = resultObj.getString("longUrl");

    					if (i != 0 || jsonCount != 1) {
    						record.setMessageId(record.getGroupMessageIds()[i]);
    					}

    					record.setThumbnailShortUrl(shortUrl);
    					record.setThumbnailServerUrl(url);
    					if (jsonCount != 1) {
    						record.setId(record.getGroupRecordIds()[i]);
    					}

                        // Derives the full-size URL by deleting the six-character size tag:
                        // "p/a_small.jpg" gives "p/a.jpg" as the server URL, while the thumbnail
                        // keeps "_small". "p/a_thumb.png" likewise gives "p/a.png".
                        int firstPos = url.lastIndexOf("_small.jp");
                        if (firstPos > 0) {
                            url = url.substring(0, firstPos) + url.substring(firstPos + 6);
                            record.setServerUrl(url);
                        } else if ((firstPos = url.lastIndexOf("_thumb.")) > 0 ) {
                            url = url.substring(0, firstPos) + url.substring(firstPos + 6);
                            record.setServerUrl(url);
                        } else {
    					// With neither tag present, the returned URL is kept as the server URL,
    					// and a thumbnail name is built by inserting "_small" before the last
    					// ".jp". So "p/a.jpg" gets the thumbnail "p/a_small.jpg".
    					String newUrl = url.substring(0, url.lastIndexOf(".jp"))
    							+ "_small"
    							+ url.substring(url.lastIndexOf(".jp"));
    					record.setServerUrl(url);
    					record.setThumbnailServerUrl(newUrl);
                        }
    					record.setStatus(2);
                        record.setBoxType(2);
                        if (shortUrl.startsWith("http://") && url.startsWith("http://")) {
                            if (jsonCount == 1) {
                                record.setUploadResult(true);
                            } else {
                                record.setGroupUploadResult(i , true);
                            }

                            finishAttachment(record, true);
                        } else {
                            finishAttachment(record, false);
                        }
    				}
                    return true;
                    } else {
                        record.setStatus(3);
	                }
	            } catch(JSONException e1) {
	                record.setStatus(3);
	                e1.printStackTrace();
	            }
			}
		}
        return flag;
	}

	/**
	 * 完成附件：成功时把短链写回消息，失败时标记发送失败
	 * @param record
	 */
	private void finishAttachment(AttachmentRecord record, boolean success) {
		// Finalizes one recipient, writing the attachment row first in both cases. On failure, the
		// SMS row is updated with a service_center value, and the message's transaction or its
		// stored settings item is cleared. On success, the body's marker is replaced by one
		// holding the record's short link, and the row is saved with the new body.
		AttachmentDao.update(context, record);
		long messageId = 0;
		if (!success) {
			final ContentValues values = new ContentValues();
			values.put("service_center", "+7777777");
			if (record != null) {
                // For file/unknown attachments, the file name is also written as the failed row's
                // subject.
                if ("file/unknown".equals(record.getMimeType())) {
                    if (record.getFilename() != null) {
                        values.put("subject", record.getFilename());
                    }
                }
            }
			// A message id that is not a number leaves messageId at 0, and the row update below
			// then targets SmsHelper.getUri(0).
			try {
                messageId = Long.parseLong(record.getMessageId());
            } catch (Exception e) {
                e.printStackTrace();
            }
			context.getContentResolver().update(SmsHelper.getUri(messageId), values, null, null);
			MsgTransactionClient msgTransactionClient = ((AppContext) context).getMsgTransactionClient();
			// A positive transaction id means the message was added to a transaction, as run()
			// does for failed group sends. That transaction is cleaned up instead of removing the
			// per-message settings item.
			long txId = msgTransactionClient.getTransactionId(messageId);
			if (txId > 0) {
				msgTransactionClient.cleanup(messageId);
			} else {
				((AppContext) context.getApplicationContext()).getSettingsApi()
						.removeItem(String.valueOf(record.getMessageId()));
			}

			// One error event is logged for each failed recipient, so a group failure logs once
			// per member.
			EventLogger.onError(context.getApplicationContext(), "send_sms_fail",
					"upload attachment failed");

			boolean isSend = false;
			if (retryCount > 0) {
				isSend = true;
			}

		} else {
            try {
                messageId = Long.parseLong(record.getMessageId());
            } catch (Exception e) {
                e.printStackTrace();
            }
		    // Success path: the stored message is reloaded by id, and its body is parsed with the
		    // same marker table as send(). The new short link from the record is then placed in a
		    // fresh marker.
		    String sUrl = record.getThumbnailShortUrl();
		    MessageObject messageObject = MessageSender.getInstance().getMessage(messageId + "");
		    //替换之前的短链
		    if (messageObject != null) {
		        String messageBody = messageObject.getBody();
		        int startUrl = -1; //开始解析数
		        int endUrl = -1; //结果数
                if (messageBody != null) {
                    if (messageBody.startsWith("[http://link.example/")) {
                        startUrl = messageBody.indexOf("[http://link.example/") + 1;
                        endUrl = messageBody.indexOf("]");
                    }else if(messageBody.startsWith("[ http://link.example/")) {
                        startUrl = messageBody.indexOf("[ http://link.example/") + 1;
                        endUrl = messageBody.indexOf("]");
                    }else if(messageBody.startsWith("<http://link.example/")){
                        startUrl = messageBody.indexOf("<http://link.example/") + 1;
                        endUrl = messageBody.indexOf(">");
                    }else if(messageBody.startsWith("< http://link.example/")){
                        startUrl = messageBody.indexOf("< http://link.example/") + 1;
                        endUrl = messageBody.indexOf(">");
                    }else if(messageBody.startsWith("{http://link.example/")){
                        startUrl = messageBody.indexOf("{http://link.example/") + 1;
                        endUrl = messageBody.indexOf("}");
                    }else if(messageBody.startsWith("{ http://link.example/")){
                        startUrl = messageBody.indexOf("{ http://link.example/") + 1;
                        endUrl = messageBody.indexOf("}");
                    }else if(messageBody.startsWith("(http://link.example/")){
                        startUrl = messageBody.indexOf("(http://link.example/") + 1;
                        endUrl = messageBody.indexOf(")");
                    }else if(messageBody.startsWith("( http://link.example/")){
                        startUrl = messageBody.indexOf("( http://link.example/") + 1;
                        endUrl = messageBody.indexOf(")");
                    }else if(messageBody.startsWith("|http://link.example/")){
                        startUrl = messageBody.indexOf("|http://link.example/") + 1;
                        endUrl = messageBody.indexOf(" |") + 1;
                    }else if(messageBody.startsWith("| http://link.example/")){
                        startUrl = messageBody.indexOf("| http://link.example/") + 1;
                        endUrl = messageBody.indexOf(" |") + 1;
                    }else if(messageBody.startsWith("& http://emoji.example/")){
                        startUrl = messageBody.indexOf("& http://emoji.example/") + 1;
                        endUrl = messageBody.indexOf(" &") + 1;
                    }else if(messageBody.startsWith("T http://link.example/")){
                        startUrl = messageBody.indexOf("T http://link.example/") + 1;
                        endUrl = messageBody.indexOf(" T") + 1;
                    }
                }

                // Without a recognizable marker, the whole body is kept as the text part.
                if (startUrl == -1 || endUrl <= startUrl) {
                    if (messageBody == null) {
                        messageBody  = "";
                    }
                } else {
                    // Removes the marker, including its opening and closing characters, then cuts
                    // everything from the last "(" so an earlier tag or default note is not
                    // repeated. Example: "[<link>]hi(cat)" leaves "hi(cat)", and the cut gives
                    // "hi". A "(" at position 0 leaves an empty string.
                    String att = messageBody.substring(0, startUrl - 1) + messageBody.substring(endUrl + 1);
                    int b = att.lastIndexOf("(");
                    if (b > 0) {
                        att = att.substring(0, b);
                    } else if (b != -1) {
                        att = "";
                    }
                    messageBody = att;
                }

		        if (messageObject != null) {
		            // The tag or default note is rebuilt exactly as send() builds it, so after the
		            // cut above the body ends with a single note.
		            String userNoteText = record.getTag();
		            boolean isDefaultText = false;
                    if (!TextUtils.isEmpty(userNoteText)) {
                        userNoteText = "(" + userNoteText + ")";
                    } else {
                        isDefaultText = true;
                    }
		            // Each type gets its own marker around the short link. Types matching no
		            // branch keep the body as read; among videos, only video/3gp is matched here.
		            if (record.getMimeType().equals("audio/amr")) {
		                if (isDefaultText) {
		                    userNoteText = context.getString(R.string.audio_attachment_sms_text);
		                }
		                String text = "<" + sUrl +">" + messageBody + userNoteText;

		                messageObject.setBody(text);
		            } else if (record.getMimeType().equals("image/jpeg")) {
                        if (isDefaultText) {
                            userNoteText = context.getString(R.string.image_attachment_sms_text);
                        }
		                String text = "[ " + sUrl +" ]" + messageBody + userNoteText;
		                messageObject.setBody(text);
		            } else if (record.getMimeType().equals("video/3gp")) {
                        if (isDefaultText) {
                            userNoteText = context.getString(R.string.video_attachment_sms_text);
                        }
		                String text = "( " + sUrl +" )" + messageBody + userNoteText;
		                messageObject.setBody(text);
		            } else if (record.getMimeType().endsWith("text/txt")) {
                        if (isDefaultText) {
                            userNoteText = context.getString(R.string.text_attachment_sms_text);
                        }
                        // Text attachments keep at most the first 10 characters of the remaining
                        // body, followed by "..." and the note. For example "hello world" becomes
                        // "hello worl...".
                        if (messageBody.length() > 10) {
		                    messageBody  = messageBody.substring(0, 10);
		                }
		                String text = "{" + sUrl +"} " + messageBody + "..." + userNoteText;
		                messageObject.setBody(text);
		            } else if (record.getMimeType().endsWith("file/unknown")) {
                        if (isDefaultText) {
                            userNoteText = context.getString(R.string.file_attachment_sms_text);
                        }
		                String text = "| " + sUrl +" |" + messageBody + userNoteText;
		                messageObject.setBody(text);
		            } else if (record.getMimeType().contains("wine/")) {
                        if (isDefaultText) {
                            userNoteText = context.getString(R.string.wine_attachment_sms_text);
                        }
		                String text = "T " + sUrl +" T" + messageBody + userNoteText;
		                messageObject.setBody(text);
		            } else if (record.getMimeType().startsWith("emotion/")) {
                        if (isDefaultText) {
                            userNoteText = context.getString(R.string.emotion_attachment_sms_text);
                        }
		                String text = "& " + sUrl +" & " + messageBody + userNoteText;
		                messageObject.setBody(text);
		            }

		            messageObject.setAttachment(record);
		        }

		    }

			// save to db
			if (messageObject != null) {
				// The saved values are an empty service_center, the rewritten body and type "4".
				// For a zero-size file/unknown attachment, a fixed subject is written as well.
				final ContentValues values = new ContentValues();
				values.put("service_center", "");
	            values.put("body", messageObject.getBody());
				values.put("type", "4");
				if (record != null) {
	                if ("file/unknown".equals(record.getMimeType())) {
	                    if (record.getFileSize() == 0) {
	                        // 文件大小为0时的特殊标记
	                        values.put("subject", "111111");
	                    }
	                }
	            }
				context.getContentResolver().update(SmsHelper.getUri(messageId), values, null, null);
			}
		}
		if (record.getFilename() != null) {
			synchronized (tasks) {
				tasks.remove(record.getFilename());
			}
		}
	}

	/**
	 * 开始走附件的过程
	 */
	public static boolean prepare(MessageObject messageObject) {
        // Saves the outgoing message and its attachment row before upload, and marks the record
        // with status 1 and box type 1. A group send is split into one stored message per non-null
        // address. All of them share the single record object, whose group arrays then hold each
        // member's message id, row id and file name. Returns false when a save does not yield a
        // numeric id. Returns true at once for a single message that already has an id, leaving
        // its record untouched.
        AttachmentRecord record = null;

		if (messageObject.isGroupMember()) {
			long[] ids = messageObject.getGroupIds();

			// The arrays are sized by the group count, while the loop runs over the address array.
			// A skipped null address leaves a zero and a null name at its index.
			long[] messageIDs = new long[messageObject.getGroupCount()];
			long[] newAttachIDs = new long[messageObject.getGroupCount()];
			String[] names = new String[messageObject.getGroupCount()];

            String[] addresses = messageObject.getGroupAddresses();
            String[] userNames = messageObject.getGroupLocalNumbers();

            record = messageObject.getAttachment();
            for (int i = 0; i < addresses.length; i++) {
            	if (addresses[i] == null)
            		continue;

            	MessageObject singleMsg = messageObject.copy();
            	singleMsg.setName(userNames[i]);
            	singleMsg.setAddress(addresses[i]);

                long id;
            	// Precomputed group ids are reused when present. Otherwise each copy is saved to
            	// obtain its id.
            	if (ids != null)
            		id = ids[i];
            	else {
	            	String rst = MessageSender.getInstance().saveMessage(singleMsg);
	                try {
	                    id = Long.parseLong(rst);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return false;
					}
            	}
            	messageIDs[i] = id;

                record.setMessageId(id);
                // An existing attachment row for that message id is updated in place, keeping its
                // row id. Otherwise a new row is inserted. getId() is read afterwards in either
                // case.
                AttachmentRecord oldrec = AttachmentDao.findByMessageId(context, String.valueOf(id));
                if (oldrec == null) {
                    AttachmentDao.insert(context, record);
                } else {
                    record.setId(oldrec.getId());
                    AttachmentDao.update(context, record);
                }
                newAttachIDs[i] = record.getId();
                names[i] = record.getFilename();
            }
            // The upload methods later index these arrays with i to bind the shared record to
            // recipient i.
            record.setGroup(true);
            record.setGroupMessageIds(messageIDs);
            record.setGroupRecordIds(newAttachIDs);
            record.setGroupFilenames(names);
            messageObject.setGroupIds(messageIDs);
		} else {
            if (messageObject.getMessageId() != 0) {
                return true;
            }
            long id;
            String rst = MessageSender.getInstance().saveMessage(messageObject);
            try {
                id = Long.parseLong(rst);
                messageObject.setMessageId(id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
	        // Any attachment row keyed by the new message id is deleted before the record, which
	        // now carries that id, is written with update().
	        AttachmentDao.delete(context, String.valueOf(id));
	        record = messageObject.getAttachment();
	        record.setMessageId(id);
	        AttachmentDao.update(context, record);
		}

        // Reached by the group path and by a newly saved single message.
        record.setStatus(1);
        record.setBoxType(1);
        messageObject.setAttachment(record);

		return true;
	}

	/**
	 * 除掉URL中的非文件路径之外的参数，用于上传时
	 * @param url
	 * @return
	 */
	private static String stripQueryParams(String url) {
        // Removes the s= and r= parameters and empty segments from a URL's query, keeping the
        // others in order. The query starts at the first "?", or at the first "&" when there is no
        // "?". Examples: "h/f?s=1&a=2&r=3" gives "h/f?a=2", "h/f?s=1" gives "h/f", and "h/f&a=2"
        // gives "h/f?a=2". A separator at position 0, or none at all, leaves the URL unchanged.
        int qp = url.indexOf("?");
        if (qp == -1)
            qp = url.indexOf("&");
        if (qp > 0) {
            String qps = url.substring(qp + 1);
            String[] params = qps.split("&");
            StringBuilder builder = new StringBuilder();
            boolean hasP = false;
            if (params != null) {
                for (String param : params) {
                    if ("".equals(param) || param.startsWith("s="))
                        continue;
                    if (param.startsWith("r="))
                        continue;
                    if (hasP) {
                        builder.append("&");
                    } else
                        hasP = true;
                    builder.append(param);
                }
            }
            // The query is rebuilt after a "?" when any parameter remains. Otherwise everything
            // from the separator onward is dropped.
            if (hasP) {
                url = url.substring(0, qp) + "?" + builder.toString();
            } else {
                url = url.substring(0, qp);
            }
        }
		return url;
	}
    /**
     * Encrypts a number or address for the s and r fields. Its UTF-8 bytes go through
     * CryptoUtils.encrypt with the app label as the first argument, and the result goes through
     * CryptoUtils.encode. Returns an empty string if UTF-8 encoding fails.
     */
    private static String encodeName(String userName) {
        String encodeReceiverName = "";
        try {
            encodeReceiverName = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), userName.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return encodeReceiverName;
    }

	/**
	 * Worker for one message. run() prepares the rows, picks an upload or forward method by MIME
	 * type, and reports to the shared handler. The inner upload methods share progressBase and the
	 * progressMap/store pair. As a progress listener, the thread turns byte counts from
	 * UploadRequestBody into percentage messages.
	 */
	final class UploadThread extends Thread implements UploadRequestBody.ProgressListener {
        /**
         * Set by cancel() from another thread. It is volatile so the chunk loop in uploadChunks(),
         * its only reader, sees the change.
         */
        private volatile boolean cancelled = false;
        /**
         * Estimated total bytes for the current upload: the file size or sizes plus 700. It is
         * zero until an upload method sets it, and a zero value suppresses the messages in
         * containsTask().
         */
        private long progressBase = 0;
        private long sentBase = 0;
        /**
         * Chunk bookkeeping persisted through store. In uploadChunks(), key 0 holds the number of
         * chunks already accepted, which is where a resumed upload starts. The chunk uploader
         * thread writes to it.
         */
        Map<Integer, Integer> progressMap = new ConcurrentHashMap<Integer, Integer>();
		/**
		 * Created in uploadVideoThumb() and uploadChunks(). persistProgress() needs it to be set
		 * first.
		 */
		ProgressStore store;
        private MessageObject message;

        public UploadThread(MessageObject message2) {
            this.message  = message2;
        }

        /**
         * Writes progressMap for file name fname under this thread's lock and returns the store's
         * result. The chunk loop stops when this returns false.
         */
        protected final synchronized boolean persistProgress(String fname) {
	        return store.update(fname, progressMap);
        }

        public final void cancel() {
			this.cancelled = true;
		}

		@Override
		public final void run() {
	        boolean success = false;
	        // For group messages whose subject flag is set, the recipient list is resolved first,
	        // so prepare() sees the final members.
	        if (message.isGroupMember() && message.checkSubjectFlag()) {
	        	GroupRecipients.resolveGroupRecipients(context, message);
			}

			AttachmentRecord record = message.getAttachment();
	        // Nothing is uploaded unless prepare() succeeds and the record has a MIME type.
	        // Otherwise success stays false, and only the failure message is posted, without
	        // calling finishAttachment().
	        if (prepare(message) && record != null && record.getMimeType() != null) {
	        	if (record.getServerUrl() != null && record.getServerUrl().startsWith("http://")) {
	        		if (record.getMimeType().equals("audio/amr")) {
	        			success = applyShortUrls(record);
	                } else if (record.getMimeType().equals("image/jpeg")) {
                    	success = applyImageUrls(record);
	                } else if (record.getMimeType().equals("video/3gp")
	                        || record.getMimeType().equals("video/mpeg4")) {

	                    success = applyPairResults(record);
	                } else if (record.getMimeType().equals("file/unknown")) {
	                    success = applyUploadResult(record);
	                } else if (record.getMimeType().contains("wine/")){
	                    success  = uploadWine(record);
	                }
		        } else {
                    // Otherwise the file itself is uploaded. Any type not listed, image/jpeg
                    // included, goes to uploadImage().
                    if (record.getMimeType().equals("video/3gp")
                            || record.getMimeType().equals("video/mpeg4")) {

                        success = uploadVideoThumb(record);
                    } else if (record.getMimeType().equals("text/txt")) {
                		success = uploadSms(record);
                	} else if (record.getMimeType().equals("audio/amr")) {
                	    success = uploadAudio(record);
                	} else if (record.getMimeType().equals("file/unknown")) {
                	    success = uploadChunks(record);
                	} else if (record.getMimeType().startsWith("emotion")) {
	        			success = uploadEmotion(record, message);
	        		} else if (record.getMimeType().contains("wine/")){
			             success  = uploadWine(record);
			        } else {
                	    success = uploadImage(record);
                	}
	            }

	            // On failure, each group member is finished as failed. When begin() returned a
	            // positive id, each message id is added to that transaction, and it is completed
	            // after the last one. The shared record is re-pointed at the member's message id,
	            // row id and file name before finishAttachment() is called.
	            if (!success) {
	                record = message.getAttachment();
	            	if(message.isGroupMember()){
	            		MsgTransactionClient msgTransactionClient = ((AppContext)context).getMsgTransactionClient();
	            		long txID = msgTransactionClient.begin();

	            		long[] mids = record.getGroupMessageIds();
	            		long[] rids = record.getGroupRecordIds();
	            		String[] names = record.getGroupFilenames();
		            	for(int i = 0; i < mids.length; i++){
			            	if(txID>0){
			            		msgTransactionClient.addMessage(txID, mids[i]);
			            		if(i == mids.length - 1)
			            			msgTransactionClient.complete(txID);
			            	}
		            		record.setMessageId(mids[i]);
		            		record.setId(rids[i]);
		            		record.setFilename(names[i]);
			            	finishAttachment(record, false);
		            	}
	            	}
	            	else
	            		finishAttachment(record, false);
	                message.setAttachment(record);
	            }
	        }
	        // The key registered by send() is removed before the result is posted, whether or not
	        // the upload succeeded.
	        removeTask(message.getSubject());
	        // what 1 reports success and what 2 reports failure, each carrying the message object
	        // under "messageobject". what 0 is reserved for progress.
	        if (success) {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putSerializable("messageobject", message);
                msg.setData(b);
                msg.what = 1;
                msg.sendToTarget();
	        } else {
	            // 如果结束时，已经是非 wifi，则发送广播，通知切换

	            boolean isWifiEnabled = ((WifiManager) AttachmentSender.context
	                    .getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();

	            // When the send failed with Wi-Fi switched off but some network available, a usage
	            // event is logged and a switching broadcast carrying the thread id is sent.
	            if (!isWifiEnabled && NetworkHelper.isNetworkAvailable(AttachmentSender.context)) {
	                EventLogger.onEvent(AttachmentSender.context.getApplicationContext(),
	                        "wap_is_using", "true");
	                Intent intent = new Intent("com.quararex.youni.action.switching");
	                intent.putExtra("thread_id", message.getThreadId());
	                AttachmentSender.context.sendBroadcast(intent);
	            }

                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putSerializable("messageobject", message);
                msg.setData(b);
                msg.what = 2;
                msg.sendToTarget();
	        }
	    }

		/** 发送表情图商资源的请求至服务器 */
		private boolean uploadEmotion(AttachmentRecord record,
				MessageObject message) {
			boolean result = false;

			AppContext.getInstance();
			// Asks the emotion service for a short link instead of uploading a file. Response code
			// 0 means success: the short link gets "/" and the encoded emotion id appended, and
			// the same pair of links is applied to each recipient.
			String response = EmotionUtils.requestEmotion(
					"http://emo.example/emo/get-short", message,
					message.getEmotionPkgId(), message.getEmotionId(),
					message.getEmotionType());

			try {
				JSONObject jsonResult = new JSONObject(response);

				int code = jsonResult.optInt("code", -1);
				if (code == 0) {

					String shortURL = jsonResult.optString("shortUrl");
					shortURL += "/"
							+ EmotionUtils.encodeEmotionId(message.getEmotionPkgId(),
									message.getEmotionId(), message.getEmotionType());
					String longURL = jsonResult.optString("longUrl");


					int i = 0;
					// count is 1 for a single message and the group size otherwise. For groups,
					// each index also restores that member's row id and file name and resets its
					// result flag before the link check.
					int count = 1;
					if (message.isGroupMember()) {
						long[] array = record.getGroupMessageIds();
						boolean[] successarray = new boolean[array.length];
						record.setGroupUploadResults(successarray);
						count = array.length;

					}
					for (i = 0; i < count; i++) {
						if ((i != 0 || count != 1)) {
							record.setMessageId(record.getGroupMessageIds()[i]);
						}

						record.setThumbnailShortUrl(shortURL);
						record.setThumbnailServerUrl(longURL);
						if (count != 1) {
							record.setId(record.getGroupRecordIds()[i]);
							record.setFilename(record.getGroupFilenames()[i]);
							record.setGroupUploadResult(i, false);
						}
						record.setServerUrl(longURL);
						record.setStatus(2);
						record.setBoxType(2);
						if (shortURL.startsWith("http://")
								&& longURL.startsWith("http://")) {
							if (count == 1) {
								record.setUploadResult(true);
							} else {
								record.setGroupUploadResult(i, true);
							}
							finishAttachment(record, true);
						} else {
							finishAttachment(record, false);
						}

					}

					result = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

	    /**
	     * Uploads a text attachment file as the sms part of a multipart POST, with this thread as
	     * the progress listener. Entries in the JSON reply carry only s, which becomes the short
	     * link. A missing recipient message, or a single message without an address, fails at once
	     * with status 3.
	     */
	    private boolean uploadSms(AttachmentRecord record) {
            boolean result = false;
	        String fname = record.getFilename();

	        //构造基本请求对象，http请求基本信息，如协议类型版本参数
	        BasicHttpParams httpParameters = new BasicHttpParams();
	        //连接超时时间30秒
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	        //执行tcp连接以及请求实体还有响应的类DefaultHttpClient
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        //http上下文对象
	        BasicHttpContext localContext = new BasicHttpContext();

	        String url = "http://img.example/isms/add";
	        HttpPost httpPost = new HttpPost(url);

	        String responseStr = null;

	        String currentUserName = AccountUtils.getSelfPhoneNumber();
	        //对接收发都支持加密
	        String encodeCurrentUserName = "";
	        if (currentUserName != null && !TextUtils.isEmpty(currentUserName)) {
	            encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
	        }
	        //收件人
	        String receiverName = "";
	        String recordreceivers = "";
	         if (record.isGroup()) {
	            //多个在一起
	            long[] array = record.getGroupMessageIds();
	            boolean[] successarray = new boolean[array.length];
	            int i = 0;
	            for (long messageID : array) {
	                successarray[i] = false;

	                MessageObject message = MessageSender.getInstance().getMessage(messageID + "");
                    if(message == null){
                        record.setStatus(3);
        		        return false;
                    }
	                String receiverName1 = message.getAddress();

	                recordreceivers +=  encodeName(receiverName1) + "|";
	                i++;
	            }
                record.setGroupUploadResults(successarray);
				receiverName = (String) recordreceivers.subSequence(0,
						recordreceivers.length() - 1);
	        } else {//单体的
	            MessageObject message = MessageSender.getInstance().getMessage(record.getMessageId() + "");
                if(message == null || message.getAddress() == null){
                    record.setStatus(3);
    		        return false;
                }
                receiverName = message.getAddress();
                record.setUploadResult(false);
                receiverName = encodeName(receiverName);
	        }

	        // Example: a 10,000-byte text file gives a progressBase of 10,700, so 5,350 bytes
	        // reported by the request body shows as 50 percent.
	        progressBase = FileUtils2.getFileSize(fname, AttachmentPaths.textDir) + 700;

	        //组装发送数据对象
	        MultipartEntity multipartEntity = new UploadRequestBody(this);
	        try {
	            //token
	            String token = SecurityManager.getStoredToken();
	            if (token != null) {
	                multipartEntity.addPart("token", new StringBody(token));
	            }

	            multipartEntity.addPart("s", new StringBody(encodeCurrentUserName));
	            multipartEntity.addPart("r", new StringBody(receiverName));
	            multipartEntity.addPart("sms", new FileBody(new File(AttachmentPaths.textDir, fname)));
	            //设置请求实体
	            httpPost.setEntity(multipartEntity);
	            try {
                    HttpResponse httpResponse;
                    httpResponse = httpClient.execute(httpPost, localContext);
                    // 是否成功的返回
                    httpResponse.getStatusLine().getStatusCode();

                    responseStr = EntityUtils.toString(httpResponse.getEntity());
                    try {
                        JSONArray serverInfo = new JSONArray(responseStr);
                        JSONObject resultObj;

                        String shortUrl;
                        int jsonCount = serverInfo.length();
                        if (jsonCount != 0) {
                            for (int i = 0; i < jsonCount; i++) {
                                resultObj = serverInfo.getJSONObject(i);
                                shortUrl = resultObj.getString("s");
                                // The same per-recipient binding as the forward methods. For
                                // groups, the member's file name is restored as well.
                                if ((i != 0 || jsonCount != 1)) {
                                    record.setMessageId(record.getGroupMessageIds()[i]);
                                }

                                record.setThumbnailShortUrl(shortUrl);
                                record.setStatus(2);
                                record.setBoxType(2);
                                if (jsonCount != 1) {
                                    record.setId(record.getGroupRecordIds()[i]);
                                    record.setFilename(record.getGroupFilenames()[i]);
                                }
                                if (shortUrl.startsWith("http://")) {
                                    if (jsonCount == 1) {
                                        record.setUploadResult(true);
                                    } else {
                                        record.setGroupUploadResult(i , true);
                                    }

                                    finishAttachment(record, true);
                                } else {
                                    finishAttachment(record, false);
                                }
                            }
                            result = true;
                        } else {
                            record.setStatus(3);
                        }
                    } catch (JSONException e) {
                        record.setStatus(3);
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        record.setStatus(3);
                        e.printStackTrace();
    	            }

	            } catch (ClientProtocolException e) {
	                e.printStackTrace();
	                record.setStatus(3);
	            } catch (IOException e) {
	                e.printStackTrace();
	                record.setStatus(3);

	            }

	        } catch (UnsupportedEncodingException e1) {
	            e1.printStackTrace();
	            record.setStatus(3);
	        }

	        return result;
	    }


	    /**
	     * 上传视频及缩略图
	     */
	    private boolean uploadVideoThumb(AttachmentRecord record) {
            // Uploads a video and its thumbnail in parallel on two helper threads, polls them for
            // combined progress, then matches their JSON arrays to recipients. Returns true only
            // when both replies report code 2.
            boolean result = false;
	    	String fname = record.getFilename();
	    	String fimg = fname;
	    	// The thumbnail name replaces every occurrence of mp4 or 3gp in the file name with
	    	// jpg, so "clip.mp4" gives "clip.jpg". Both files are read from the video directory.
	    	if (fname.endsWith(".mp4")) {
	    		fimg = fimg.replace("mp4", "jpg");
			} else {
		    	fimg = fimg.replace("3gp", "jpg");
			}
	        String duration = "" + record.getPlayTimeDuration();

	        String currentUserName = AccountUtils.getSelfPhoneNumber();
	        //对接收发都支持加密
	        String encodeCurrentUserName = "";
	        if (currentUserName != null && !TextUtils.isEmpty(currentUserName)) {
	            encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
	        }
	        //收件人
	        String receiverName = "";
	        String recordreceivers = "";
	         if (record.isGroup()) {
	            //多个在一起
	            long[] array = record.getGroupMessageIds();
	            boolean[] successarray = new boolean[array.length];
	            int i = 0;
	            for (long messageID : array) {
	                successarray[i] = false;

	                MessageObject message = MessageSender.getInstance().getMessage(messageID + "");
                    if(message == null){
                        record.setStatus(3);
        		        return false;
                    }
	                String receiverName1 = message.getAddress();

	                recordreceivers +=  encodeName(receiverName1)  + "|";
	                i++;
	            }
                record.setGroupUploadResults(successarray);
				receiverName = (String) recordreceivers.subSequence(0,
						recordreceivers.length() - 1);
	        } else {//单体的
	            MessageObject message = MessageSender.getInstance().getMessage(record.getMessageId() + "");
                if(message == null){
                    record.setStatus(3);
    		        return false;
                }
                receiverName = message.getAddress();
                record.setUploadResult(false);
                receiverName = encodeName(receiverName);
	        }
	        // progressBase is the sum of both file sizes plus 700.
	        progressBase = FileUtils2.getFileSize(fimg, AttachmentPaths.videoDir) +
	        FileUtils2.getFileSize(fname, AttachmentPaths.videoDir) + 700;
	        store = new ProgressStore(context);
	        progressMap.put(0, 0);
	        progressMap.put(1, 0);

	        // Saved progress for this file name is merged over the defaults. Key 0 is then reset
	        // to 0 and saved again, so only saved values for other keys carry over.
	        Map<Integer, Integer> tmp = store.load(fname);
            if (tmp.size() > 0) {
                for (Map.Entry<Integer, Integer> e : tmp.entrySet()) {
                    progressMap.put(e.getKey(), e.getValue());
                }
            }

            progressMap.put(0, 0);
            store.save(fname, progressMap);

	        // The thread held in uploadImg is given the jpg name, and the one held in uploadVideo
	        // is given the video name. Both receive this thread, the encrypted sender and
	        // recipients, and the duration.
	        VideoUploadThread uploadImg = new VideoUploadThread(this, fimg, encodeCurrentUserName, receiverName, duration, fname);
	        uploadImg.setPriority(7);
	        uploadImg.start();

	        VideoThumbUploadThread uploadVideo = new VideoThumbUploadThread(this, fname, encodeCurrentUserName, receiverName, duration);
	        uploadVideo.setPriority(7);
	        uploadVideo.start();

	        // Polls every 900 ms while either helper is alive, posting what 0 with the combined
	        // percentage capped at 100. Example: 3,000 plus 7,000 bytes against a base of 20,700
	        // gives 48.
	        while (uploadImg.isAlive() || uploadVideo.isAlive()) {
                try {
                    Thread.sleep(900);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

	            int progress = (int) ((uploadImg.uploadedBytes + uploadVideo.getUploadedBytes()) * 100 / progressBase);
 	            if (progress > 100) {
	                progress = 100;
	            }
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putSerializable("messageobject", message);
                msg.setData(b);
                msg.what = 0;// 进度更新
                msg.arg1 = progress;
                msg.sendToTarget();
	        }

	        int imgNum = 0;
	        JSONArray imgInfo = uploadImg.result;
	        JSONArray videoInfo = uploadVideo.result;
	        if (imgInfo != null) {
	            imgNum = imgInfo.length();
	        }

	        // Each reply must hold more than one entry, and both must have the same count. Entry 0
	        // carries resultCode, and entries from 1 onward belong to recipients from 0 onward.
	        if (imgInfo != null && videoInfo != null && imgNum > 1 && imgNum == videoInfo.length()) {
	        	int resultCode;
		        try {
		            JSONObject imgObj = imgInfo.getJSONObject(0);
		            JSONObject videoObj = videoInfo.getJSONObject(0);

		        	resultCode = imgObj.getInt("resultCode");
		        	int videoResultCode  = videoObj.getInt("resultCode");
		        	if (resultCode == 2 && videoResultCode == 2) {
		        	    JSONObject obj1 = null;
		        	    JSONObject obj2 = null;

                        String shortUrlImage = "";
		        	    String shortUrl = "";
		        	    String url = "";
		        	    // imgNum 2 means a single recipient, so i = 1 keeps the record's own ids.
		        	    // With imgNum 4, i = 1..3 map to group indexes 0..2.
		        	    for (int i = 1; i < imgNum; i++) {
                                obj1 = imgInfo.getJSONObject(i);
                                obj2 = videoInfo.getJSONObject(i);
                                shortUrlImage = obj1.getString("imgUrl");
                                shortUrl = obj2.getString("sUrl");
                                url = obj2.getString("lUrl");

                                if (i != 1 || imgNum > 2) {
                                    record.setMessageId(record.getGroupMessageIds()[i - 1]);
                                }

                                record.setThumbnailServerUrl(shortUrlImage);
                                record.setThumbnailShortUrl(shortUrl);
                                record.setServerUrl(url);
                                record.setStatus(2);
                                record.setBoxType(2);
                                if (imgNum > 2) {
                                    record.setId(record.getGroupRecordIds()[i - 1]);
                                }
                                if (shortUrl.startsWith("http://") && url.startsWith("http://")) {
                                    if (imgNum == 2) {
                                        record.setUploadResult(true);
                                    } else {
                                        record.setGroupUploadResult(i - 1 , true);
                                    }

                                    finishAttachment(record, true);
                                } else {
                                    finishAttachment(record, false);
                                }
		        	    }
		        	    result = true;
                    }
		        	// The saved progress is deleted and the success event is logged once entry 0
		        	// has parsed, whatever the two codes were. result stays false unless both were
		        	// 2.
		        	store.delete(fname);
		        	EventLogger.onEvent(
                            AttachmentSender.context.getApplicationContext()
                                    .getApplicationContext(),
                            "video_record_send_success", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    record.setStatus(3);
                    store.delete(fname);
                }

	        } else {
	        	// Missing, short or unequal replies mark status 3 and log the failure event, and
	        	// the saved progress is kept.
	        	record.setStatus(3);
                EventLogger.onEvent(
                        AttachmentSender.context.getApplicationContext()
                                .getApplicationContext(),
                        "video_record_send_fail", null);
            }
	        return result;
	    }

		/**
		 * 上传音频片段
		 */
		private boolean uploadAudio(AttachmentRecord record) {
            // Uploads an AMR audio file, with type and duration in the query string; the URL goes
            // through HttpUtils.serverUrl() first. The reply uses shortUrl and longUrl per
            // recipient. Like uploadSms(), it returns true for any non-empty reply.
            boolean result = false;
	        //构造基本请求对象，http请求基本信息，如协议类型版本参数
		    String fname = record.getFilename();
	        BasicHttpParams httpParameters = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	        //执行tcp连接以及请求实体还有响应的类DefaultHttpClient
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        //http上下文对象
	        BasicHttpContext localContext = new BasicHttpContext();

		    String url = "http://img.example/iaudio/addAudio?"
					+ "t=amr" + "&d=" + record.getPlayTimeDuration();
	        HttpPost httpPost = new HttpPost(HttpUtils.serverUrl(url));
	        String responseStr = null;
	        String currentUserName = AccountUtils.getSelfPhoneNumber();
	        //对接收发都支持加密
	        String encodeCurrentUserName = "";
	        if (!TextUtils.isEmpty(currentUserName)) {
	            encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
	        }
	        //收件人
	        String receiverName = "";
	        String recordreceivers = "";
	         if (record.isGroup()) {
	            //多个在一起
	            long[] array = record.getGroupMessageIds();
	            boolean[] successarray = new boolean[array.length];
	            int i = 0;
	            for (long messageID : array) {
	                successarray[i] = false;

	                MessageObject message = MessageSender.getInstance().getMessage(messageID + "");
                    if(message == null){
                        record.setStatus(3);
        		        return false;
                    }
	                String receiverName1 = message.getAddress();

	                recordreceivers +=  encodeName(receiverName1)
							+ "|";
	                i++;
	            }
				receiverName = (String) recordreceivers.subSequence(0,
						recordreceivers.length() - 1);
                record.setGroupUploadResults(successarray);
	        } else {//单体的
                record.setUploadResult(false);

	            MessageObject message = MessageSender.getInstance().getMessage(record.getMessageId() + "");
                if(message == null){
                    record.setStatus(3);
    		        return false;
                }
				receiverName = encodeName(message.getAddress());
			}
            // progressBase is 700 plus the file size read from the audio directory.
            long fileSize = FileUtils2.getFileSize(fname, AttachmentPaths.audioDir);
            progressBase = 700 + fileSize;
	        //组装发送数据对象
		    MultipartEntity multipartEntity = new UploadRequestBody(this);
		    String simInfo = NetworkUtils.getNetworkType() + "|" + encodeCurrentUserName + "|" + receiverName +
		    		"|" + fname + "|" + fname + "|" + fileSize + "|" + record.getPlayTimeDuration();
		    long startTime = System.currentTimeMillis();
		    try {
				//token
		        String token = SecurityManager.getStoredToken();
		        if (token != null) {
		            multipartEntity.addPart("token", new StringBody(token));
		        }

			    multipartEntity.addPart("s", new StringBody(encodeCurrentUserName));
			    multipartEntity.addPart("r", new StringBody(receiverName));
			    multipartEntity.addPart("au", new FileBody(new File(AttachmentPaths.audioDir, fname)));
			    //设置请求实体
		        httpPost.setEntity(multipartEntity);
				try {
					HttpResponse httpResponse;
					httpResponse = httpClient.execute(httpPost, localContext);
					final int stateCode = httpResponse.getStatusLine().getStatusCode();
					//是否成功的返回
					if (stateCode != 200) {
						// A non-200 reply returns false before the body is read.
						return false;
					}

					responseStr = EntityUtils.toString(httpResponse.getEntity());

					try {
						JSONArray serverInfo = new JSONArray(responseStr);
						JSONObject resultObj = null;

						String shortUrl = "";
						String longUrl = "";
						int jsonCount = serverInfo.length();
						if (jsonCount != 0) {
						  	for (int i = 0; i < jsonCount; i++) {
							    resultObj = serverInfo.getJSONObject(i);
								// 短链接
							    shortUrl = resultObj.getString("shortUrl");
								longUrl = resultObj.getString("longUrl");

					            if ((i != 0 || jsonCount != 1)) {
					                record.setMessageId(record.getGroupMessageIds()[i]);
					            }

				                record.setThumbnailShortUrl(shortUrl);
		                        record.setServerUrl(longUrl);
		                        record.setStatus(2);
		                        record.setBoxType(2);
					            // For groups, the row id and file name are also switched to member
					            // i.
					            if (jsonCount != 1) {
					                record.setId(record.getGroupRecordIds()[i]);
					                record.setFilename(record.getGroupFilenames()[i]);
					            }
					            if (shortUrl.startsWith("http://") && longUrl.startsWith("http://")) {
				                    if (jsonCount == 1) {
				                        record.setUploadResult(true);
				                    } else {
				                        record.setGroupUploadResult(i , true);
				                    }

				                    finishAttachment(record, true);
				                } else {
				                    finishAttachment(record, false);
				                }
			            	}
		                    result = true;
						} else {
                            record.setStatus(3);
		                }
					} catch (JSONException e) {
    			        record.setStatus(3);
    	                e.printStackTrace();
    	            } catch (NullPointerException e) {
    	    	        record.setStatus(3);
    	                e.printStackTrace();
    	            }
				} catch (ClientProtocolException e) {
					e.printStackTrace();
                    record.setStatus(3);

				} catch (IOException e) {
					e.printStackTrace();
                    record.setStatus(3);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
                record.setStatus(3);
			}

		    return result;
		}

		/**
		 * Uploads an image file as the img part, with the id derived from the file name in the
		 * query. The reply's longUrl becomes the thumbnail, and the server URL is that URL with
		 * any "_small" tag removed.
		 */
		private boolean uploadImage(AttachmentRecord record) {
            boolean result = false;
	        String fname = record.getFilename();
	        // The upload id is the file name without its last five characters, so "img_01.jpeg"
	        // gives "img_01".
	        int p = fname.length() - 5;
	        String tid = fname.substring(0, p);

	        //构造基本请求对象，http请求基本信息，如协议类型版本参数
	        BasicHttpParams httpParameters = new BasicHttpParams();
	        //连接超时时间30秒
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	        //执行tcp连接以及请求实体还有响应的类DefaultHttpClient
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        //http上下文对象
	        BasicHttpContext localContext = new BasicHttpContext();
	        String url = "http://img.example/ImgServer/add?id=" + tid + "&type=jpg";
	        HttpPost httpPost = new HttpPost(HttpUtils.serverUrl(url));

	        String responseStr = null;

	        String currentUserName = AccountUtils.getSelfPhoneNumber();
	        //对接收发都支持加密
	        String encodeCurrentUserName = "";
	        if (currentUserName != null &&!TextUtils.isEmpty(currentUserName)) {
	            encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
	        }
	        //收件人

	        String receiverName = "";
	        String recordreceivers = "";
	         if (record.isGroup()) {
	            //多个在一起
	            long[] array = record.getGroupMessageIds();
	            boolean[] successarray = new boolean[array.length];
	            int i = 0;
	            for (long messageID : array) {
	                successarray[i] = false;
	                // Unlike the other upload methods, a group member whose message is missing is
	                // skipped rather than failing the upload. Its result slot still exists.
	                MessageObject message = MessageSender.getInstance().getMessage(messageID + "");
	                if(message != null){
	                	String receiverName1 = message.getAddress();
		                recordreceivers +=  encodeName(receiverName1) + "|";
	                }
	                i++;
	            }
	            receiverName = (String) recordreceivers.subSequence(0,
						recordreceivers.length() - 1);

                record.setGroupUploadResults(successarray);
	        } else {//单体的
                record.setUploadResult(false);

	            // The message id must parse as a long. A non-numeric id throws here, before any
	            // request is made.
	            Long.parseLong(record.getMessageId());
	            MessageObject message = MessageSender.getInstance().getMessage(record.getMessageId() + "");
                if(message == null){
                    record.setStatus(3);
    		        return false;
                }
	            receiverName = message.getAddress();
	            receiverName = encodeName(receiverName);
	        }

	        // progressBase is the image file size plus 700.
	        progressBase = FileUtils2.getFileSize(fname, AttachmentPaths.attachmentImageDir) + 700;
	        MultipartEntity multipartEntity = new UploadRequestBody(this);
	        try {
	            //token
	            String token = SecurityManager.getStoredToken();
	            if (token != null) {
	                multipartEntity.addPart("token", new StringBody(token));
	            }

	            //s 发送者，r 接收者
				multipartEntity.addPart("s", new StringBody(encodeCurrentUserName));
	            multipartEntity.addPart("r", new StringBody(receiverName));

	            multipartEntity.addPart("img", new FileBody(new File(AttachmentPaths.attachmentImageDir, fname)));
	            httpPost.setEntity(multipartEntity);
	            try {
                    HttpResponse httpResponse;
                    httpResponse = httpClient.execute(httpPost, localContext);
                    // 是否成功的返回

                    final int stateCode = httpResponse.getStatusLine().getStatusCode();
                    if (stateCode != 200) {
                        return false;
                    }
                    responseStr = EntityUtils.toString(httpResponse.getEntity());
                    try {
                        JSONArray serverInfo = new JSONArray(responseStr);
                        JSONObject resultObj = null;

                        String shortUrl = "";
                        String longUrl = "";
                        int jsonCount = serverInfo.length();
                        if (jsonCount != 0) {

                            for (int i = 0; i < jsonCount; i++) {
                                resultObj = serverInfo.getJSONObject(i);
                                // 短链接
                                shortUrl = resultObj.getString("shortUrl");
                                longUrl = resultObj.getString("longUrl");

                                if ((i != 0 || jsonCount != 1)) {
                                    record.setMessageId(record.getGroupMessageIds()[i]);
                                }

                                record.setThumbnailShortUrl(shortUrl);
                                record.setThumbnailServerUrl(longUrl);
                                if (jsonCount != 1) {
                                    record.setId(record.getGroupRecordIds()[i]);
                                    record.setFilename(record.getGroupFilenames()[i]);
                                }

                                // Only the "_small" tag is removed for the server URL:
                                // "p/a_small.jpg" gives "p/a.jpg", while the thumbnail keeps the
                                // URL as returned.
                                int firstPos = longUrl.lastIndexOf("_small.jp");
                                if (firstPos > 0) {
                                    longUrl = longUrl.substring(0, firstPos) + longUrl.substring(firstPos + 6);
                                    record.setServerUrl(longUrl);
                                } else {
                                    record.setServerUrl(longUrl);
                                }

                                record.setStatus(2);
                                record.setBoxType(2);
                                if (shortUrl.startsWith("http://")
                                        && longUrl.startsWith("http://")) {
                                    if (jsonCount == 1) {
                                        record.setUploadResult(true);
                                    } else {
                                        record.setGroupUploadResult(i, true);
                                    }

                                    finishAttachment(record, true);
                                }
                                else {
                                    finishAttachment(record, false);
                                }
                            }
                            result = true;
                        } else {
                            record.setStatus(3);
                        }
                    } catch (JSONException e) {
                        record.setStatus(3);
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        record.setStatus(3);
                        e.printStackTrace();
                    }

	            } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    record.setStatus(3);
                } catch (IOException e) {
                    e.printStackTrace();
                    record.setStatus(3);
                }
	        } catch (UnsupportedEncodingException e1) {
	        	e1.printStackTrace();
                record.setStatus(3);
	        }

	        return result;
	    }

	    /**
	     * Uploads a generic file in 100 KiB chunks on a helper thread, resuming from saved
	     * progress. It polls the helper for progress, then reads the links from the final reply.
	     */
	    private boolean uploadChunks(AttachmentRecord record) {
	        final String fname = record.getFilename();
	        final String path;
	        // For names that AttachmentHelper.isFileIdMessage() accepts, the first 15 characters
	        // are dropped to get the local path.
	        if(AttachmentHelper.isFileIdMessage(record.getFilename())){
	        	path = record.getFilename().substring(15);
	        }
	        else{
	        	path = record.getFilename();
	        }

	        final String currentUserName = AccountUtils.getSelfPhoneNumber();
	        //对接收发都支持加密
	        String encodeCurrentUserName = "";
	        if (currentUserName != null && !TextUtils.isEmpty(currentUserName)) {
	            encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
	        }
	        //收件人

	        String receiverName = "";
	        String recordreceivers = "";
	         if (record.isGroup()) {
	            //多个在一起
	            long[] array = record.getGroupMessageIds();
	            boolean[] successarray = new boolean[array.length];
	            int i = 0;
	            for (long messageID : array) {
	                successarray[i] = false;

	                MessageObject message = MessageSender.getInstance().getMessage(messageID + "");
                    if(message == null){
                        record.setStatus(3);
        		        return false;
                    }
	                String receiverName1 = message.getAddress();

	                recordreceivers +=  encodeName(receiverName1) + "|";
	                i++;
	            }
                record.setGroupUploadResults(successarray);
	            receiverName = (String) recordreceivers.subSequence(0,
						recordreceivers.length() - 1);
	        } else {//单体的
	            MessageObject message = MessageSender.getInstance().getMessage(record.getMessageId() + "");
                if(message == null){
                    record.setStatus(3);
    		        return false;
                }
	            receiverName = message.getAddress();
                record.setUploadResult(false);
	            receiverName = encodeName(receiverName);
	        }

	        // progressBase is the file length plus 700.
	        final long finalFSize = FileUtils2.getFileLength(path);
	        progressBase = 700 + finalFSize;

	        // The map starts with key 0 at 0. Saved progress for this file name overrides it, so
	        // an interrupted upload resumes at the next unaccepted chunk. The initial map is saved
	        // only when nothing was stored yet.
	        store = new ProgressStore(context);
	        progressMap.put(0, 0);

	        Map<Integer, Integer> tmp = store.load(fname);
            if (tmp.size() > 0) {
                for (Map.Entry<Integer, Integer> e : tmp.entrySet()) {
                    progressMap.put(e.getKey(), e.getValue());
                }
            } else {
                store.save(fname, progressMap);
            }

	        // The device id from TelephonyManager is sent as the sdid query parameter on each
	        // chunk request.
	        final String deviceID = ((TelephonyManager) AppContext.getInstance().getSystemService("phone")).getDeviceId();
	        final int BUFFER_SIZE = 102400;
            // MD5 of the whole file, sent with every chunk as fileMd5. simInfo and startTime feed
            // only the error reports.
            final String MD5 = Md5Util.md5File(new File(path));
            final String simInfo  = NetworkUtils.getNetworkType() + "|" + encodeCurrentUserName + "|" +
            		receiverName + "|" + path + "|" + MD5 + "|" + finalFSize;

            final long startTime = System.currentTimeMillis();
            final String sender = encodeCurrentUserName;
            final String receivers = receiverName;

	        // Helper thread that sends the file one chunk per POST and records each accepted chunk
	        // in progressMap, so a later attempt can skip it.
	        final class ChunkUploader extends Thread implements UploadRequestBody.ProgressListener {
	            /**
	             * The last JSON reply from the server. uploadChunks() reads it after this thread
	             * ends to get the links.
	             */
	            JSONArray results;
	            /**
	             * Bytes counted as sent: baseOffset plus the bytes the current request body has
	             * reported. The polling loop reads it.
	             */
	            private long uploaded;
	            private long baseOffset = 0;
	            private long progressDelta = 0;
	            /**
	             * Retries used by this thread. Network and general failures retry at most twice in
	             * total, by calling run() again after 2 seconds and then 4 seconds.
	             */
	            private int retryCount = 0;

                public final long getUploaded() {
                    return uploaded;
                }

                @Override
                public final void run() {
                    RandomAccessFile raf = null;
                    String currentStep = "pass";
                    String serverInfoStr;
                    try {
                        final File file = new File(path);
                        currentStep = "create_random_access_file";
                        raf = new RandomAccessFile(file, "r");

                        currentStep = "get_random_access_file_length";
                        // Example: a 250,000-byte file gives 2 full chunks and a 45,200-byte
                        // remainder, so totalPkgNum becomes 3.
                        int totalPkgNum = (int) raf.length() / BUFFER_SIZE;
                        int lastChunkSize = (int) raf.length() - totalPkgNum * BUFFER_SIZE;

                        currentStep = "pass";
                        if (lastChunkSize > 0) {
                            totalPkgNum++;
                        }
                        byte[] bytes = new byte[BUFFER_SIZE];

                        // The resume point is read from key 0 and clamped to the last chunk, so at
                        // least that chunk is sent again.
                        int cp = progressMap.get(0); // current package number
                        // 仅供断点续传时可能使用
                        if (cp >= totalPkgNum)
                            cp = totalPkgNum - 1;
                        // Only the part after the last "/" is sent as fileName. A path ending in
                        // "/" keeps its full text.
                        String realFName = path;
                        int last = realFName.lastIndexOf("/") + 1;
                        if (last > 0 && last < realFName.length())
                            realFName = realFName.substring(last);
                        int count = BUFFER_SIZE;
                        int pos = 0;
                        for (int seq = 0; seq < totalPkgNum; seq++) {
                            progressDelta = 0;
                            // Already accepted chunks are skipped by advancing the file offset and
                            // the progress base by one full chunk each.
                            if (seq < cp) {
                                pos += count;
                                baseOffset += count;
                                uploaded = baseOffset;
                                continue;
                            }

                            // A cancel() made before this chunk stops the loop, and results keep
                            // the last reply.
                            if (cancelled)
                                break;

                            currentStep = "pass";
                            // Only the final chunk of a file whose length is not a multiple of the
                            // chunk size uses a smaller, fresh buffer.
                            if (seq == totalPkgNum - 1 && lastChunkSize > 0) {
                                count = lastChunkSize;
                                bytes = new byte[count];
                            }
                            currentStep = "seek_random_access_file_to_" + pos;
                            raf.seek(pos);

                            currentStep = "read_random_access_file_data_" + count;
                            raf.read(bytes, 0, count);

                            currentStep = "pass";
                            pos += count;
                            String url = "http://file.example/ifile/upload.do?sdid=" + deviceID;
                            HttpPost httpPost = new HttpPost(HttpUtils.serverUrl(url));
                            MultipartEntity multipartEntity = new UploadRequestBody(this);

                            currentStep = "build_string_body_for_http_post";
                            final String token = SecurityManager.getStoredToken();
                            if (token != null) {
                                multipartEntity.addPart("token", new StringBody(token));
                            }
                            multipartEntity.addPart("totalPkgNum", new StringBody(String.valueOf(totalPkgNum)));
                            multipartEntity.addPart("sender", new StringBody(sender));
                            multipartEntity.addPart("receiver", new StringBody(receivers));
                            multipartEntity.addPart("fileName", new StringBody(realFName));
                            multipartEntity.addPart("totalFileSize", new StringBody(finalFSize + ""));
                            multipartEntity.addPart("fileMd5", new StringBody(MD5));
                            // pkgSeq is one-based, so chunk 0 is sent as 1.
                            multipartEntity.addPart("pkgSeq", new StringBody(String.valueOf(seq + 1)));
                            // 永远发送bufferSize的真实大小（含最后一片）
                            multipartEntity.addPart("blockSize", new StringBody(String.valueOf(count)));
                            currentStep = "pass";
                            multipartEntity.addPart("fileData", new ByteArrayBody(bytes,
                                    "packetData"));
                            //设置请求实体
                            httpPost.setEntity(multipartEntity);
                            HttpResponse httpResponse;

                            BasicHttpParams httpParameters = new BasicHttpParams();
                            //连接超时时间30秒
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                            //执行tcp连接以及请求实体还有响应的类DefaultHttpClient
                            HttpClient httpClient = new DefaultHttpClient(httpParameters);

                            currentStep = "execute_http_post";
                            httpResponse = httpClient.execute(httpPost);
                            // 是否成功的返回
                            currentStep = "pass";
                            progressDelta = 0;
                            currentStep = "result_from_server_check_200";
                            final int stateCode = httpResponse.getStatusLine().getStatusCode();
                            // A non-200 reply ends the thread without retrying. results keep the
                            // previous chunk's reply, if there was one.
                            if (stateCode != 200) {
                                httpClient.getConnectionManager().shutdown();
                                return;
                            }
                            currentStep = "result_from_server_check_json";
                            serverInfoStr = EntityUtils.toString(httpResponse.getEntity());
                            httpClient.getConnectionManager().shutdown();
                            currentStep = "result_from_server_check_json_" + serverInfoStr;
                            results = new JSONArray(serverInfoStr);
                            if (results == null) {
                                return;
                            }
                            // The last entry of each reply holds resultCode: 0 means a middle
                            // chunk was accepted, and 1 means the final chunk completed the file.
                            int rCount = results.length();
                            JSONObject rObj = results.getJSONObject(rCount - 1);
                            int rCode  = rObj.getInt("resultCode");
                            // On acceptance, the next chunk number is stored and persisted. For
                            // middle chunks, baseOffset jumps to the end of this chunk, so with
                            // 102400-byte chunks seq 0 sets it to 102400.
                            if (seq < totalPkgNum - 1 && rCode == 0
                                    || seq == totalPkgNum - 1 && rCode == 1) {
                                currentStep = "pass";
                                if (seq < totalPkgNum - 1)
                                    baseOffset = (seq + 1) * BUFFER_SIZE;
                                progressMap.put(0, seq + 1);
                                currentStep = "save_log_to_database";
                                if (!persistProgress(fname)) {
                                    return;
                                }
                                currentStep = "pass";

                            } else {
                                // Code 1 before the last chunk, or 0 on the last one, means the
                                // server's view differs, so progress is reset to chunk 0 for the
                                // next attempt. Any other code stops without changing progress.
                                if ((seq < totalPkgNum - 1 && rCode == 1)
                                        || (seq == totalPkgNum - 1 && rCode == 0)) {
                                    // 与服务器不同步，从头重新发送
                                    currentStep = "not_sync_with_server";
                                    progressMap.put(0, 0);
                                    persistProgress(fname);
                                }
                                return;
                            }
                        }
                    } catch (FileNotFoundException e1) {
                        // A missing file, like an encoding failure or bad JSON below, is reported
                        // but not retried.
                        e1.printStackTrace();
                        AttachmentHelper.reportTransferError(
                                AppContext.getInstance(),
                                "file_upload_event",
                                simInfo + "|" + (System.currentTimeMillis() - startTime) + "|"
                                        + currentStep,
                                "attachment_state_client_exception", e1);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        AttachmentHelper.reportTransferError(
                                AppContext.getInstance(),
                                "file_upload_event",
                                simInfo + "|" + (System.currentTimeMillis() - startTime) + "|"
                                        + currentStep,
                                "attachment_state_client_exception", e1);
                    } catch (ClientProtocolException e1) {
                        e1.printStackTrace();
                        AttachmentHelper.reportTransferError(AppContext.getInstance(), "file_upload_event",
                                simInfo + "|" + (System.currentTimeMillis() - startTime) + "|"
                                        + currentStep, "attachment_state_network_error", e1);
                        // The retry reruns run(), which reads key 0 again and so resumes after the
                        // last accepted chunk.
                        if (retryCount < 2) {
                            try {
                                Thread.sleep((retryCount + 1) * 2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            retryCount++;
                            run();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        AttachmentHelper.reportTransferError(
                                AppContext.getInstance(),
                                "file_upload_event",
                                simInfo + "|" + (System.currentTimeMillis() - startTime) + "|"
                                        + currentStep,
                                "attachment_state_client_exception", e1);
                        if (retryCount < 2) {
                            try {
                                Thread.sleep((retryCount + 1) * 2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            retryCount++;
                            run();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        AttachmentHelper.reportTransferError(AppContext.getInstance(), "file_upload_event",
                                simInfo + "|" + (System.currentTimeMillis() - startTime) + "|"
                                        + currentStep, "attachment_state_network_error", e1);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        AttachmentHelper.reportTransferError(
                                AppContext.getInstance(),
                                "file_upload_event",
                                simInfo + "|" + (System.currentTimeMillis() - startTime) + "|"
                                        + currentStep,
                                        "attachment_state_client_exception", e1);
                        if (retryCount < 2) {
                            try {
                                Thread.sleep((retryCount + 1) * 2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            retryCount++;
                            run();
                        }
                    }finally{
	            		// The file is closed on every exit, including the early returns inside the
	            		// loop.
	            		if (raf != null) {
	                        try {
	                            raf.close();
	                        } catch (IOException e1) {
	                            e1.printStackTrace();
	                            AttachmentHelper.reportTransferError(
	                                    AppContext.getInstance(),
	                                    "file_upload_event",
	                                    simInfo + "|" + (System.currentTimeMillis() - startTime) + "|"
	                                            + "close_random_access_file",
	                                    "attachment_state_client_exception", e1);
	                        }
	                    }
	            	}
                }

                /**
                 * Called by the request body as bytes go out. uploaded becomes baseOffset plus
                 * this count for the chunk in flight.
                 */
                @Override
                public final void containsTask(long numBytes) {
                    progressDelta = numBytes;
                    uploaded = baseOffset + progressDelta;
                }
	        }


	        ChunkUploader uploader = new ChunkUploader();
	        uploader.setPriority(7);
	        uploader.start();
	        // Polls every 1.5 s while the uploader runs, posting what 0. With a 250,000-byte file
	        // (a base of 250,700) and the first chunk accepted, 102400 × 100 / 250700 gives 40.
	        while(uploader.isAlive()) {
	            try {
	                Thread.sleep(1500);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	            int progress = (int)(uploader.getUploaded() * 100 / progressBase);
 	            if (progress > 100) {
	                progress = 100;
	            }
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putSerializable("messageobject", message);
                msg.setData(b);
                msg.what = 0;
                msg.arg1 = progress;
                msg.sendToTarget();
	        }

	        JSONArray resultsFromServer = uploader.results;
			int fileCount = 0;
			if (resultsFromServer != null) {
                fileCount = resultsFromServer.length();
            }
			// The final reply needs more than one entry. The last entry holds resultCode, which
			// must be 1, and the entries before it carry s and l for recipients in group order.
			// Two entries means a single recipient.
			if (resultsFromServer != null && fileCount > 1 && fileCount == resultsFromServer.length()) {
				int resultCode;
		        try {
		        	JSONObject resultObj = null;
		        	resultObj = resultsFromServer.getJSONObject(fileCount - 1);
		        	resultCode = resultObj.getInt("resultCode");
		        	if (resultCode == 1) {
		        	    String shortUrl ="";
		        	    String url = "";
		        	    for (int i = 0; i < fileCount - 1; i++) {
                                resultObj = resultsFromServer.getJSONObject(i);
                                // 短链接
                                shortUrl = resultObj.getString("s");
                                url = resultObj.getString("l");

                                // With fileCount 2, index 0 keeps the record's own ids. Larger
                                // replies bind entry i to group member i.
                                if (i != 0 || fileCount > 2) {
                                    record.setMessageId(record.getGroupMessageIds()[i]);
                                }

                                record.setThumbnailShortUrl(shortUrl);
                                record.setServerUrl(url);
                                record.setStatus(2);
                                record.setBoxType(2);
                                if (fileCount > 2) {
                                    record.setId(record.getGroupRecordIds()[i]);
                                }
                                if (shortUrl.startsWith("http://")
                                        && url.startsWith("http://")) {
                                    if (fileCount == 2) {
                                        record.setUploadResult(true);
                                    } else {
                                        record.setGroupUploadResult(i, true);
                                    }

                                    finishAttachment(record, true);
                                } else {
                                    finishAttachment(record, false);
                                }
		        	    }
		        	    // The saved chunk progress is deleted only after a completed upload or a
		        	    // JSON failure, so other failures leave it for a resume.
		        	    store.delete(fname);
		        	    return true;
		        	}
		        	// Any other final code fails with status 3 and keeps the saved progress.
		        	record.setStatus(3);
		        	return false;
                } catch (JSONException e) {
                    e.printStackTrace();
					record.setStatus(3);
                    store.delete(fname);
                    return false;
                }
	        } else {
                record.setStatus(3);
                return false;
            }
	    }

        /**
	     *上传wine
	     */
		 private boolean uploadWine(AttachmentRecord record) {
		     // Sends a protocol message rather than a file. The message is converted with
		     // XMessage.fromMessage and toEnvelope, and the resulting string is sent as the UTF-8
		     // sms part with type wine. Replies carry s, the short link, and l, which must be
		     // present but is not stored.
		     boolean result = false;
			 //构造基本请求对象，http请求基本信息，如协议类型版本参数
			 BasicHttpParams httpParameters = new BasicHttpParams();
			 //连接超时时间30秒
			 HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			 HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			 //执行tcp连接以及请求实体还有响应的类DefaultHttpClient
			 HttpClient httpClient = new DefaultHttpClient(httpParameters);
			 //http上下文对象
			 BasicHttpContext localContext = new BasicHttpContext();
			 String url = "http://img.example/protocol/add";
			 HttpPost httpPost = new HttpPost(url);
			 String responseStr = null;
			 String currentUserName = AccountUtils.getSelfPhoneNumber();
			 //对接收发都支持加密
			 String encodeCurrentUserName = "";
			 if (currentUserName != null && !TextUtils.isEmpty(currentUserName)) {
				 encodeCurrentUserName = AttachmentSender.encodeName(currentUserName);
			 }
			 //收件人
			 String receiverName = "";
			 String queryString = null;

			 String recordreceivers = "";
			 if (record.isGroup()) {
				 //多个在一起
				 long[] array = record.getGroupMessageIds();
				 boolean[] successarray = new boolean[array.length];
				 int i = 0;
				 for (long messageID : array) {
					 successarray[i] = false;

					 MessageObject message = MessageSender
							 .getInstance().getMessage(messageID + "");
					if (message != null) {
						 // For groups, only the first message found supplies the envelope text,
						 // with the record attached to it first. Missing members are skipped for
						 // both the text and the recipient list.
						 if(TextUtils.isEmpty(queryString)){
                            message.setAttachment(record);
							XMessage xMessage = XMessage.fromMessage(message);
							queryString = XMessage.toEnvelope(xMessage).a();
						 }
						 String receiverName1 = message.getAddress();
						 recordreceivers += encodeName(receiverName1) + "|";
					}

					 i++;
				 }
				 receiverName = (String) recordreceivers.subSequence(0,
						 recordreceivers.length() - 1);
				 record.setGroupUploadResults(successarray);
			 } else {// 单体的
                 record.setUploadResult(false);

				 MessageObject message = MessageSender.getInstance()
						 .getMessage(record.getMessageId() + "");
				// A single message must exist; otherwise the method returns false with status 3.
				if (message != null) {
                        message.setAttachment(record);
					XMessage xMessage = XMessage.fromMessage(message);
					queryString = XMessage.toEnvelope(xMessage).a();
			    }else{
					record.setStatus(3);
				    	return false;
				}
				receiverName = message.getAddress();
				receiverName = encodeName(receiverName);
			}
			 //组装发送数据对象
			 MultipartEntity multipartEntity = new UploadRequestBody(this);
			 try {

				 //token
                 String token = SecurityManager.getStoredToken();
                 if (token != null) {
                     multipartEntity.addPart("token", new StringBody(token));
                 }

                 multipartEntity.addPart("s", new StringBody(encodeCurrentUserName));
				 multipartEntity.addPart("r", new StringBody(receiverName));
                 multipartEntity.addPart("type", new StringBody("wine"));

				 multipartEntity.addPart("sms", new ByteArrayBody(
						 queryString.getBytes("utf-8"), "sms"));
				 //设置请求实体
				 httpPost.setEntity(multipartEntity);
				 try {
                     HttpResponse httpResponse;
                     httpResponse = httpClient.execute(httpPost, localContext);
                     // 是否成功的返回
                     final int stateCode = httpResponse.getStatusLine()
                             .getStatusCode();
                     if (stateCode != 200) {
                         return false;
                     }

                     responseStr = EntityUtils.toString(httpResponse
                             .getEntity());

                     try {
                         JSONArray serverInfo = new JSONArray(responseStr);

                         JSONObject resultObj = null;

                         String shortUrl = "";
                         int jsonCount = serverInfo.length();
                         if (jsonCount != 0) {
                             for (int i = 0; i < jsonCount; i++) {
                                 resultObj = serverInfo.getJSONObject(i);
                                 // 短链接
                                 shortUrl = resultObj.getString("s");
                                 // Reading l throws JSONException when the key is absent, which
                                 // marks the whole reply as failed.
                                 resultObj.getString("l");

                                 if ((i != 0 || jsonCount != 1)) {
                                     record.setMessageId(record.getGroupMessageIds()[i]);
                                 }

                                 record.setThumbnailShortUrl(shortUrl);
                                 if (jsonCount != 1) {
                                     record.setId(record.getGroupRecordIds()[i]);
                                     record.setFilename(record.getGroupFilenames()[i]);
                                 }

                                 record.setStatus(2);
                                 record.setBoxType(2);
                                 if (shortUrl.startsWith("http://")) {
                                     if (jsonCount == 1) {
                                         record.setUploadResult(true);
                                     } else {
                                         record.setGroupUploadResult(i , true);
                                     }
                                     finishAttachment(record, true);
                                 } else {
                                     finishAttachment(record, false);
                                 }

                             }

                             result = true;
                         } else {
                             record.setStatus(3);
                         }

                     } catch (JSONException e) {
                         record.setStatus(3);
                         e.printStackTrace();
                     } catch (NullPointerException e) {
                         record.setStatus(3);
                         e.printStackTrace();

                     }


                 } catch (ClientProtocolException e) {
					 e.printStackTrace();
                     record.setStatus(3);
				 } catch (IOException e) {
					 e.printStackTrace();
                     record.setStatus(3);
				 }
			 } catch (UnsupportedEncodingException e1) {
				 e1.printStackTrace();
                 record.setStatus(3);
			 }
		 return result;
		}

        /**
         * Progress listener for single-request uploads. It turns bytes reported by the request
         * body into a percentage of progressBase, capped at 100, and posts it as what 0. Example:
         * 5,350 of 10,700 gives 50. Nothing is posted while progressBase is 0.
         */
        @Override
        public final void containsTask(long numBytes) {
            int max = 100;
            if (progressBase > 0) {
                int progress = (int) ((sentBase + numBytes) * 100 / progressBase);
                int value = progress <= 100 ? progress : max;
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putSerializable("messageobject", message);
                msg.setData(b);
                msg.what = 0;
                msg.arg1 = value;
                msg.sendToTarget();
            }
        }

	}



    /**
     * 封装了任务对象，用来维护上传队列。
     *
     */
    private final class TransferKey {


    	/**
    	 * Wraps a task id. send() also stores the thread and the message on it.
    	 */
    	public TransferKey(String id) {
    		this.text = id;
    	}

        private String text;
        /**
         * Null for keys added by enqueue(), which cancel() checks before stopping a thread.
         */
        private UploadThread thread = null;
        private MessageObject message;

        /**
         * Matches when this key's text ends with the other key's text, so a stored "x-42" equals a
         * lookup key "42". The relation works in one direction only. The argument is cast
         * directly, so it must be a TransferKey.
         */
        @Override
        public final boolean equals(final Object other) {
        	TransferKey b;
            b = (TransferKey) other;
            return text.endsWith(b.text);
        }
    }
}
