/*
 * Downloads a file over HTTP into memory, writes it to a local path and reports progress to an
 * optional Handler. A single shared instance is created lazily, and setHandler should be called
 * before downloadFile if the caller wants progress messages. Each message has what 1 and carries
 * the task id in arg1. arg2 holds a percent from 0 to 100 while reading, 200 once the file is
 * written, or 300 on an I/O failure.
 */
package com.quararex.youni.modules.topbackground;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.SdCardUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class BackgroundDownloader {
	private static BackgroundDownloader instance;

	private final ArrayList<TopBackgroundItem> listeners = new ArrayList<TopBackgroundItem>();
	public static final String storageDir = TopBackgroundStorage.topBackgroundDir;

	public Handler handler;

	private BackgroundDownloader() {
	}

	public final void setHandler(Handler h) {
		this.handler = h;
	}

	/**
	 * The instance is created on the first call, under the class lock.
	 */
	public static BackgroundDownloader getInstance() {
		if (instance == null) {
			synchronized (BackgroundDownloader.class) {
				if (instance == null) {
					instance = new BackgroundDownloader();
				}
			}
		}
		return instance;
	}
	public static boolean isInstanceCreated() {
		synchronized (BackgroundDownloader.class) {
			return instance != null;
		}
	}
	
	public final void downloadFile(int taskId, String from, String to) throws Exception {
		HttpURLConnection connection = null;
		BufferedInputStream fis = null;
		ByteArrayOutputStream baos = null;
		FileOutputStream fos = null;
		int gotLength = 0;

		// The hash stays empty when no account is available, and it is appended to the URL either
		// way.
		String account = AccountUtils.getNumAccount();
		String hash = "";
		if (!TextUtils.isEmpty(account)) {
			hash = CryptoUtils.bytesToHex(CryptoUtils.digest(
					AppInfo.getAppLabel(AppContext.getInstance()), account.getBytes()));
		}
		// An initial 0 percent message lets the receiver show the task before any bytes arrive.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg1 = taskId;
			msg.arg2 = 0;
			msg.sendToTarget();
		}
		try {
			URL url = new URL(from+"?="+hash);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			int filesize = connection.getContentLength();
			fis = new BufferedInputStream(connection.getInputStream());
			baos = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int c = 0;
			while ((c = fis.read(buf)) > 0) {
				baos.write(buf, 0, c);
				gotLength += c;

				// Integer math, e.g. 51200 of 204800 bytes gives 25. The content length is -1 when
				// the server sends none, and the percent then stays 0.
				int percent = filesize > 0 ? gotLength * 100 / filesize : 0;
				
				// The server's content length can be smaller than the bytes actually read, which
				// would push the percent past 100.
				if (percent > 100)
					percent = 100;

				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = taskId;
					msg.arg2 = (percent > 100) ? 100 : percent;
					msg.sendToTarget();
				}
			}
			// The body is buffered in full before the target file is opened, so a failed read
			// never creates the file at `to`.
			byte[] file = baos.toByteArray();
			File f = new File(to);
			fos = new FileOutputStream(f);
			fos.write(file);

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = taskId;
				msg.arg2 = 200;
				msg.sendToTarget();
			}
		} catch (IOException e1) {
			SdCardUtil.isNoSpaceError(e1);
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = taskId;
				msg.arg2 = 300;
				msg.sendToTarget();
			}
			// Callers receive a bare Exception only after the 300 message has been posted.
			throw new Exception();
		} finally {
			// Exceptions thrown by close() here propagate to the caller.
			if (connection != null) {
				connection.disconnect();
			}

			if (fis != null) {
				fis.close();
			}

			if (baos != null) {
				baos.close();
			}

			if (fos != null) {
				fos.close();
			}
		}
	}
}
