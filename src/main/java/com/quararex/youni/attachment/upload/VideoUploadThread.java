/*
 * Uploads one video file from AttachmentPaths.videoDir in 102400-byte packets, sending one
 * multipart HTTP POST per packet. It resumes after the number of packets recorded in
 * uploadThread.progressMap under key 0. After each accepted packet it stores the new count and
 * calls persistProgress with progressKey, and it parses the server's reply to the last packet into
 * result. uploadedBytes exposes progress as chunkBase plus chunkProgress, which containsTask fills
 * through UploadRequestBody. A non-200 reply or any exception ends the loop and leaves the stored
 * count for a later attempt.
 */
package com.quararex.youni.attachment.upload;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.security.SecurityManager;

/**
 * 视频的上传线程
 */
final class VideoUploadThread extends Thread implements UploadRequestBody.ProgressListener {

	/**
	 * fileName 文件名 sender 发送者 receiver 接收者 time 时间
	 */
	private final String fileName;

	private final String sender;

	private final String receiver;

	private final String time;

	private final String progressKey;

	/**
	 * 服务器返回的结果
	 */
	JSONArray result;

	/**
	 * 传输进度
	 */
	long uploadedBytes;

	/**
	 * Bytes of packets already confirmed or skipped; the current request's count is added to this.
	 */
	long chunkBase;

	/**
	 * Bytes written by the current request body, as reported by containsTask; reset before each
	 * packet.
	 */
	long chunkProgress;

	final AttachmentSender.UploadThread uploadThread;

	VideoUploadThread(final AttachmentSender.UploadThread uploadThread, final String fileName, final String sender,
			final String receiver, final String time, final String progressKey) {
		uploadedBytes = 0L;
		chunkBase = 0L;
		chunkProgress = 0L;
		this.uploadThread = uploadThread;
		this.fileName = fileName;
		this.sender = sender;
		this.receiver = receiver;
		this.time = time;
		this.progressKey = progressKey;
	}

	/**
	 * 具体的上传实现
	 */
	public final void run() {
		try {
			final String url = HttpUtils.serverUrl("https://video-upload.example/video/upload.html");
			final File file = new File(AttachmentPaths.videoDir, fileName);
			final RandomAccessFile randomaccessfile = new RandomAccessFile(file, "rwd");
			try {
			final int fullPackets = (int) randomaccessfile.length() / 102400;
			// Example: a 250000-byte file gives fullPackets 2 and lastPacketSize 45200, so
			// packetCount below becomes 3.
			final int lastPacketSize = (int) randomaccessfile.length() - fullPackets * 102400;

			int offset = 0;
			byte[] buffer = new byte[102400];

			boolean proceed = true;
			int packetSize = 102400;

			// Packets the server has already accepted for this file, read from progressMap key 0.
			int donePackets = uploadThread.progressMap.get(0);
			int packetCount = fullPackets;

			// An empty file gives packetCount 0, so no request is sent.
			if (lastPacketSize > 0)
				packetCount++;

			int index = 0;

			// Already-confirmed packets other than the last are skipped by advancing offset and progress without
			// sending them, so an interrupted upload resumes at the first unconfirmed packet.
			while (index < packetCount) {
				chunkProgress = 0L;
				// 只有不足一整包时才缩小最后一包
				if (index == packetCount - 1 && lastPacketSize > 0) {
					buffer = new byte[lastPacketSize];
					packetSize = lastPacketSize;
				}
				// The last packet never takes this branch, so it is sent again after a resume;
				// that send is the only path that sets result.
				if (index < donePackets && index < packetCount - 1) {
					// 跳过这些已经传輸完成的
					chunkBase = chunkBase + (long) packetSize;
					uploadedBytes = chunkBase;
					offset += packetSize;
					index++;

				} else {
					if (!proceed)
						// 结果解析失败后不再继续
						break;
					// 设置文件的读取指针
					randomaccessfile.seek(offset);
					// 当前包的读取
					randomaccessfile.read(buffer, 0, packetSize);
					offset += packetSize;

					final HttpPost httppost = new HttpPost(url);
					// Passing this as the listener routes the byte counts of this request into
					// containsTask.
					final MultipartEntity multipartentity = new UploadRequestBody(this);

					// 有令牌时附带令牌
					final String token = SecurityManager.getStoredToken();
					if (null != token) {
						multipartentity.addPart("token", new StringBody(token));
					}

					multipartentity.addPart("totalPacketNum", new StringBody(String.valueOf(packetCount)));
					multipartentity.addPart("sender", new StringBody(sender));
					multipartentity.addPart("receiver", new StringBody(receiver));
					multipartentity.addPart("fileName", new StringBody(fileName));
					multipartentity.addPart("fileType", new StringBody("0"));
					multipartentity.addPart("time", new StringBody(time));
					// Sequence numbers sent to the server start at 1, so index 0 is packet 1.
					multipartentity.addPart("packetSeqId", new StringBody(String.valueOf(index + 1)));
					multipartentity.addPart("packetSize", new StringBody(String.valueOf(packetSize)));
					multipartentity.addPart("packetData", new ByteArrayBody(buffer, "packetData"));
					httppost.setEntity(multipartentity);
					final BasicHttpParams basichttpparams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(basichttpparams, 30000);
					HttpConnectionParams.setSoTimeout(basichttpparams, 30000);
					HttpClient httpclient = new DefaultHttpClient(basichttpparams);
					try {
					final HttpResponse httpresponse = httpclient.execute(httppost);
					chunkProgress = 0L;
					if (httpresponse.getStatusLine().getStatusCode() == 200) {
						if (index < packetCount - 1) {
							// Derived from the index rather than by adding packetSize. Example:
							// after index 1 is accepted, chunkBase becomes 204800. The last packet
							// leaves chunkBase unchanged, and uploadedBytes keeps the last value
							// containsTask gave it.
							chunkBase = (index + 1) * 102400;
						}
						// Saved before the reply body is read, so a failed JSON parse still
						// records the last packet as accepted.
						uploadThread.progressMap.put(0, index + 1);
						uploadThread.persistProgress(progressKey);

						if (index == packetCount - 1) {
							final String body = EntityUtils.toString(httpresponse.getEntity());
							try {
								result = new JSONArray(body);
							} catch (final JSONException jsonexception) {
								jsonexception.printStackTrace();
								proceed = false;
							}
						}
					} else {
						// The body is read before breaking, so the loop stops at the first
						// rejected packet and later packets are not sent.
						EntityUtils.toString(httpresponse.getEntity());
						break;
					}
					} finally {
						// A new client is created for every packet and shut down here whether or
						// not execute succeeded.
						httpclient.getConnectionManager().shutdown();
					}
					index++;
				}

			}
			} finally {
				randomaccessfile.close();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * 监听器的回调，更新当前包的传输进度
	 */
	public final void containsTask(final long lp) {
		// Called with the cumulative bytes of the current request, which include multipart
		// headers. Example: chunkBase 204800 with 1000 bytes written gives uploadedBytes 205800.
		chunkProgress = lp;
		uploadedBytes = chunkBase + chunkProgress;
	}

}
