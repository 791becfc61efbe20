/*
 * Queues image downloads and runs them one at a time on a background DownloadThread, reporting
 * each through the Handler as a Bundle with "filename" and "progress". downloadImage picks a task
 * type from the filename's directory prefix, strips the path, and pushes the task to the head of
 * the queue. It then starts a thread if none is running. The thread reads the head task,
 * dispatches it by type to downloadToFile, downloadFromUrl or fetchImageFromPage, then moves it to
 * finishedQueue. fetchImageFromPage finds the real address from a stored record or an XML page,
 * then calls downloadFromUrl. The caller and the thread share the instance, handler, both lists
 * and the downloading flag; list changes are guarded by the queue lock.
 */
package com.quararex.youni.modules.playimage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.NetworkUtils;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 图片下载处理模块
 * 
 * 通过 handler 发送进度消息：progress 为 0~100 表示下载进度，200 表示完成，300 表示失败
 */
public class PlayImageDownloader {

	private static final String TAG = PlayImageDownloader.class.getSimpleName();
	/**
	 * Shared instance; the download thread sets it to null after draining the queue, so the next
	 * getInstance builds a fresh one with empty lists.
	 */
	private static PlayImageDownloader instance = null;
	private DownloadThread downloadThread = null;

	/**
	 * Set true by downloadImage when it starts a thread, and false by the thread when it finds the
	 * queue empty; both happen under the queue lock.
	 */
	private boolean downloading = false; // 下载标志
	/**
	 * Pending tasks, newest request first. The running task stays at or near the head until the
	 * thread removes it after the download ends.
	 */
	private ArrayList<DownloadTask> queue;
	/**
	 * Tasks already attempted, whether they succeeded or failed; enqueue consults it so an
	 * identical request does not download again until clear empties it.
	 */
	private ArrayList<DownloadTask> finishedQueue;
	/**
	 * Receives the progress messages; every send checks for null, so after clear messages are
	 * dropped until a new handler is set.
	 */
	private Handler handler;

	private PlayImageDownloader(Handler h) {

		this.handler = h;
		queue = new ArrayList<DownloadTask>();
		finishedQueue = new ArrayList<DownloadTask>();
	}

	/**
	 * Later calls keep the existing queues and any running thread and only swap in the new
	 * handler.
	 */
	public static PlayImageDownloader getInstance(final Handler h) {
		if (instance == null) {
			instance = new PlayImageDownloader(h);
		} else {
			instance.handler = h;
			DebugLog.log();
		}
		final int size = instance.queue.size();
		final String logMsg = "getInstance + size of downloadqueue is " + size + " "
				+ instance.queue + " " + instance;
		DebugLog.log();
		return instance;
	}

	/**
	 * 清空下载队列及 handler
	 */
	public final void clear() {

		synchronized (queue) {
			// While downloading, the head is the task the thread is working on; keeping it lets a
			// repeated request for that image be found by enqueue instead of being queued a second
			// time.
			if (this.downloading && !queue.isEmpty()) {
				final DownloadTask task = queue.get(0);
				queue.clear();
				queue.add(task);
			} else {
				queue.clear();
			}
		}

		// Forgetting finished tasks allows the same images to be requested and downloaded again.
		finishedQueue.clear();

		final int size = queue.size();
		final String logMsg = "clear + size of downloadqueue is " + size + " " + queue
				+ " " + instance;
		DebugLog.log();

		// The running thread keeps going, but its messages are skipped until downloadImage or
		// getInstance sets a handler again.
		handler = null;
	}

	/**
	 * 下载图片，已在队列中的任务移到队首
	 * 
	 * @Param filename 要下载的文件名(其目录前缀决定下载类型)
	 * @Param url 所在文件的URL
	 * @Param h 处理消息的
	 * @Param messageId 消息类型，通常就是定义一个static final int就可以了
	 */
	public final void downloadImage(final String filename, final String url,
			final Handler h, final int messageId) {

		// Prefixes are tested in order and the first match wins: 1 and 0/2 go to
		// fetchImageFromPage (2 and 0 share attachmentImageDir), 3 to downloadToFile, 4 to
		// downloadFromUrl.
		int type = 0;

		if (filename.startsWith(AttachmentPaths.isayImageDir)) {
			type = 1;
		} else if (filename.startsWith(AttachmentPaths.rainbowImageDir)) {
			type = 2;
		} else if (filename.startsWith(AttachmentPaths.rainbowThumbnailDir)) {
			type = 3;
		} else if (filename.startsWith(AttachmentPaths.shareImageDir)) {
			type = 4;
		} else {
			type = 0;
		}

		// 从filename中去掉相对路径部分  avoid filename such as local/123.xx invalid.
		String fnnew = filename;
		// The type is taken from the full path first; then only the last segment is kept, e.g.
		// "local/123.jpg" becomes "123.jpg", and a name without '/' is unchanged.
		int pos0 = filename.lastIndexOf("/");
		if (pos0 != -1) {
			fnnew = filename.substring(pos0 + 1);
		}

		final int qs = queue.size();
		final String logMsg = "downloadImage + size of downloadqueue is " + qs + " "
				+ queue + " " + instance;
		DebugLog.log();

		synchronized (queue) {
			// 在队列中如果第一次添加在当前队列，那么下面代码执行
			if (enqueue(fnnew, url, type, messageId)) {
				this.handler = h;
				if (this.handler != null) {
					final Message msg = this.handler.obtainMessage(messageId);
					final Bundle bundle = new Bundle();
					bundle.putString("filename", fnnew);
					bundle.putInt("progress", 0);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			}

			// A false flag means the previous thread has left its loop, so its reference is
			// dropped and a new thread is started; otherwise the running thread will pick up the
			// new head itself.
			if (!downloading) {
				downloadThread = null;
			}
			if (downloadThread == null) {
				downloading = true;
				downloadThread = new DownloadThread();
				downloadThread.start();
			}
		}
	}

	/**
	 * 加入到下载等待队列 及下载完成列表操作。
	 * 
	 * 队列操作需要加锁同步
	 * 
	 * @return 新加入到下载队列返回true，已在下载队列或完成列表中返回false
	 */
	private boolean enqueue(final String filename, final String url, final int type, final int messageId) {

		// 产生DownloadTask 或 remove DownloadTask 的代码都加锁保护
		synchronized (queue) {
			DebugLog.log();

			// Matching uses DownloadTask.equals on all four fields, so the same file requested
			// with another messageId counts as a different task.
			final DownloadTask task = new DownloadTask(filename, url, type,messageId);

			// A pending duplicate jumps to the head so it runs next, and a finished duplicate is
			// only reordered; neither is downloaded again.
			if (queue.remove(task)) {
				queue.add(0, task);
				return false;
			} else if (finishedQueue.remove(task)) {
				finishedQueue.add(0, task);
				return false;
			}

			queue.add(0, task);
			return true;
		}

	}

	/**
	 * 有本地记录的服务器地址时直接下载，否则从页面中解析出图片地址再下载
	 */
	private void fetchImageFromPage(final String dir, final String filenameurl,
			final String filename, final int messageId)
			throws Exception {
		final String keyBuilder = NetworkUtils.getNetworkType()+"|"+filenameurl;
		final long starttime = System.currentTimeMillis();

		AttachmentRecord record = AttachmentDao.findByThumbnailUrl(
				AppContext.getInstance(), filenameurl);
		if (record != null && record.getServerUrl() != null
				&& record.getServerUrl().startsWith("http://")) {
			String url = record.getServerUrl();
			downloadFromUrl(url, filename, dir, messageId, 0);
			return;
		}

		// 本地记录中没有可用的服务器地址
		URL url;
		try {
			// A malformed address becomes a plain Exception, which DownloadThread reports as
			// progress 300.
			url = new URL(filenameurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new Exception();
		}

		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			// If the connection cannot be opened, the method returns without sending any message,
			// and the task is still moved to finishedQueue.
			return;
		}
		try {
			connection.addRequestProperty("User-Agent-YN",
					UserAgentUtils.getUserAgent());
			// 30000 ms gives 30-second connect and read timeouts, the same as in the other two
			// download methods.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			is = connection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception();
		}

		DocumentBuilder db;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			try {
				// Turns off external general and parameter entities for the fetched page; a parser
				// that rejects either feature keeps its defaults and parsing continues.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// 解析器不支持这些特性
			}
			db = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new Exception();
		}

		try {
			Document doc = null;
			try {
				doc = db.parse(is);
			} catch (SAXException e) {
				e.printStackTrace();
				throw new Exception();
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception();
			}

			Element root = doc.getDocumentElement();

			// get thumbnail url node
			final Element thumbUrlNode = doc.getElementById("thumb_url");
			final String thumb_url = thumbUrlNode.getAttributes().getNamedItem(
					"src").getNodeValue();

			// get image url node
			final Element imgUrlNode = doc.getElementById("image_url");
			final String image_url = imgUrlNode.getAttributes().getNamedItem("href")
					.getNodeValue();

			try {
				// downloadFromUrl does its own retries and sends its own 200 or 300; anything it
				// still throws is replaced by a plain Exception.
				downloadFromUrl(image_url, filename, dir, messageId, 0);
			} catch (final Exception e) {
				throw new Exception();
			}
			connection.disconnect();
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception();
			}
			return;
		} finally {
			// Runs on every exit from parsing, including exceptions, so the connection and stream
			// are released even when no image address was found.
			connection.disconnect();
			try {
				is.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * 下载到目录 dir 下的文件 filename，失败时最多重试两次
	 */
	private void downloadToFile(final String url, final String filename, final String dir,
			final int messageId, final int retry) throws Exception {

		URL url0 = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream fs = null;

		HttpURLConnection connection = null;

		try {
			try {
				// MalformedURLException is an IOException, so a bad address goes through the
				// IOException branch and is retried like a network error.
				url0 = new URL(url);
			} catch (IOException e) {
				throw e;
			}

			try {
				connection = (HttpURLConnection) url0.openConnection();
			} catch (IOException e) {
				// Same as in fetchImageFromPage: returns with no message sent.
				return;
			}
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			is = connection.getInputStream();

			bis = new BufferedInputStream(is);
			bos = new ByteArrayOutputStream();
			// The whole body is buffered in memory in chunks of up to 1024 bytes and written in
			// one go; this path sends no intermediate progress, only 200 at the end.
			byte[] buffer = new byte[1024];

			int len;
			while ((len = bis.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}

			connection.disconnect();
			bis.close();

			byte[] ret = bos.toByteArray();
			bos.close();

			final File fileDir = new File(dir);
			// Missing parent directories are created before the file is opened, since
			// FileOutputStream fails on a missing directory.
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			final File file = new File(dir, filename);
			fs = new FileOutputStream(file);
			fs.write(ret);

			if (handler != null) {
				final Message msg2 = handler.obtainMessage(messageId);
				final Bundle bundle2 = new Bundle();
				bundle2.putString("filename", filename);
				bundle2.putInt("progress", 200);
				msg2.setData(bundle2);
				msg2.sendToTarget();
			}
		} catch (IOException e) {
			// retry counts 0, 1, 2, so there are at most three attempts with a 1-second pause
			// between them. The retry runs inside this catch, so this attempt's finally block
			// executes only after the nested attempt returns.
			if (retry < 2) {
				if (connection != null) {
					connection.disconnect();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				downloadToFile(url, filename, dir, messageId, retry + 1);
				return;
			}
			// After the third failure, 300 is sent and nothing is thrown, so DownloadThread does
			// not send a second failure message.
			if (handler != null) {
				final Message msg = handler.obtainMessage(messageId);
				final Bundle bundle = new Bundle();
				bundle.putString("filename", filename);
				bundle.putInt("progress", 300);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (retry < 2) {
				if (connection != null) {
					connection.disconnect();
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception ee) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (Exception ee) {
					}
				}
				if (fs != null) {
					try {
						fs.close();
					} catch (final Exception ee) {
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				downloadToFile(url, filename, dir, messageId, retry + 1);
				return;
			}
			if (handler != null) {
				final Message msg = handler.obtainMessage(messageId);
				final Bundle bundle = new Bundle();
				bundle.putString("filename", filename);
				bundle.putInt("progress", 300);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ee) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ee) {
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception ee) {
				}
			}
		}
		return;
	}

	/**
	 * 带进度通知的下载，保存到目录 dir 下的文件 filename，失败时最多重试两次
	 */
	private void downloadFromUrl(final String url, final String filename,
			final String dir, final int messageId, final int retry)
			throws Exception {

		final String keyBuilder = NetworkUtils.getNetworkType()+"|"+url;

		final long starttime = System.currentTimeMillis();

		InputStream is = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream fs = null;

		HttpURLConnection connection = null;

		try {
			URL url0 = null;

			try {
				AppContext appContext = AppContext.getInstance();
				// The token is added to the original url on each attempt, because retries pass url
				// and not urlStr.
				String urlStr = AttachmentHelper.appendTokenToUrl(url);
				url0 = new URL(urlStr);
			} catch (IOException e) {
				throw e;
			}

			try {
				connection = (HttpURLConnection) url0.openConnection();
			} catch (IOException e) {
				return;
			}

			try {
				connection.addRequestProperty("User-Agent-YN",
						UserAgentUtils.getUserAgent());
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				// getContentLength returns -1 when the length is unknown; then process stays 0 and
				// no intermediate messages are sent.
				int size = connection.getContentLength();
				is = connection.getInputStream();
				bis = new BufferedInputStream(is);
				bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;

				int i = 0;
				while ((len = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, len);

					i = i + len;
					// Example: size 5000, after reading 3072 bytes process is 3072*100/5000 = 61;
					// the clamp keeps it at 100 if more bytes arrive than were declared.
					int process = size > 0 ? i * 100 / size : 0;

					if (process > 100) {
						process = 100;
					}

					// One message is sent per chunk read, so a 100 KB image yields at least 100
					// progress messages before the 200.
					if (handler != null && size > 0) {
						final Message msg1 = handler.obtainMessage(messageId);
						final Bundle bundle1 = new Bundle();
						bundle1.putString("filename", filename);
						bundle1.putInt("progress", process);
						msg1.setData(bundle1);
						msg1.sendToTarget();
					}
				}

				byte[] ret = bos.toByteArray();

				final File fileDir = new File(dir);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				final File file = new File(dir, filename);
				fs = new FileOutputStream(file);
				fs.write(ret);

				if (handler != null) {
					final Message msg2 = handler.obtainMessage(messageId);
					final Bundle bundle2 = new Bundle();
					bundle2.putString("filename", filename);
					bundle2.putInt("progress", 200);
					msg2.setData(bundle2);
					msg2.sendToTarget();
				}
			} catch (IOException e) {
				// Rethrowing hands the failure to the outer catch, which decides between retry and
				// progress 300.
				throw e;
			}

		} catch (IOException e) {
			// Same retry rule as downloadToFile: up to three attempts with 1 second between them,
			// then 300 with no exception thrown.
			if (retry < 2) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				downloadFromUrl(url, filename, dir, messageId, retry + 1);
				return;
			}
			if (handler != null) {
				final Message msg = handler.obtainMessage(messageId);
				final Bundle bundle = new Bundle();
				bundle.putString("filename", filename);
				bundle.putInt("progress", 300);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (retry < 2) {
				if (connection != null) {
					connection.disconnect();
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception ee) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (Exception ee) {
					}
				}
				if (fs != null) {
					try {
						fs.close();
					} catch (final Exception ee) {
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				downloadFromUrl(url, filename, dir, messageId, retry + 1);
				return;
			}
			if (handler != null) {
				final Message msg = handler.obtainMessage(messageId);
				final Bundle bundle = new Bundle();
				bundle.putString("filename", filename);
				bundle.putInt("progress", 300);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ee) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ee) {
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception ee) {
				}
			}
		}
		return;
	}

	/**
	 * 下载任务内部类
	 */
	final class DownloadTask {
		String filename;
		String url;
		int type;
		int messageId;

		public DownloadTask(String filename, String url, int type, int messageId) {
			this.filename = filename;
			this.url = url;
			this.type = type;
			this.messageId = messageId;
		}

		@Override
		public final boolean equals(Object object) {
			// filename and url must be non-null. No hashCode is defined, so the class is only
			// suitable for list lookups such as remove(Object), not for hash-based collections.
			return object instanceof DownloadTask ? this.filename.equals(((DownloadTask) object).filename)
					&& this.url.equals(((DownloadTask) object).url)
					&& this.type == ((DownloadTask) object).type
					&& this.messageId == ((DownloadTask) object).messageId
					: false;
		}
	}

	/**
	 * 下载线程内部类
	 */
	final class DownloadThread extends Thread {

		@Override
		public final void run() {
			DownloadTask task;
			// The head is read under the lock but removed only after its download, so enqueue can
			// still find it while it is running.
			while (true) {
				// 下面的动作是加锁的同步

				synchronized (queue) {

					if (!queue.isEmpty()) {
						task = queue.get(0);
					} else {
						task = null;
						// Cleared under the same lock that downloadImage holds when it checks the
						// flag, so a request arriving after this point starts a new thread.
						downloading = false;
					}
				}

				final int qs1 = queue.size();
				final String startMsg = "start download + size of downloadqueue is "
						+ qs1 + " " + queue + " " + instance;
				DebugLog.log();

				if (task == null) {
					break;
				}

				try {
					// Types 2 and 0 both reach the final branch and are saved to
					// attachmentImageDir.
					if (3 == task.type) {
						downloadToFile(task.url, task.filename,
								AttachmentPaths.rainbowThumbnailDir, task.messageId, 0);
					} else if (1 == task.type) {
						fetchImageFromPage(AttachmentPaths.isayImageDir, task.url,
								task.filename, task.messageId);
					} else if(4 == task.type) {
						downloadFromUrl(task.url, task.filename,
								AttachmentPaths.shareImageDir, task.messageId, 0);
					} else {
						fetchImageFromPage(AttachmentPaths.attachmentImageDir,
								task.url, task.filename, task.messageId);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Only exceptions that escape the download methods reach here; they are
					// reported once as 300 and not retried.
					if (handler != null) {// 发生错误这里不再重试，让用户自己重试
						final Message msg = handler
								.obtainMessage(task.messageId);
						final Bundle bundle = new Bundle();
						bundle.putString("filename", task.filename);
						bundle.putInt("progress", 300);
						msg.setData(bundle);
						msg.sendToTarget();
					}
				}

				final int qs2 = queue.size();
				final String completeMsg1 = "complete download 1+ size of downloadqueue is "
						+ qs2 + " " + queue + " " + instance;
				DebugLog.log();
				synchronized (queue) {
					// remove finds the first entry equal to the task, wherever re-enqueues have
					// moved it. Failed tasks also go to finishedQueue, so an identical later
					// request is ignored until clear runs.
					queue.remove(task);
					finishedQueue.add(task);
				}
				final int qs3 = queue.size();
				final String completeMsg2 = "complete download 2+ size of downloadqueue is "
						+ qs3 + " " + queue + " " + instance;
				DebugLog.log();
			}

			final int qs = queue.size();
			final String allMsg = "complete download all+ size of downloadqueue is "
					+ qs + " " + queue + " " + instance;
			DebugLog.log();

			synchronized (queue) {
				// If downloadImage started another thread after this one found the queue empty,
				// downloading is true again and the shared state is left to that thread; otherwise
				// everything is reset.
				if (!downloading) {
					clear();
					instance = null;
				}
			}
		}
	}
}
