/*
 * Uploads a video thumbnail from the video directory to the upload URL in 102400-byte packets, one
 * multipart POST per packet, and keeps the server's JSON reply from the last packet in result. It
 * resumes from the confirmed packet count stored at index 1 of the owning upload thread's
 * progressMap, and updates and persists that count after each 200 reply. UploadRequestBody reports
 * bytes sent through containsTask, which combines chunkBase and chunkProgress into uploadedBytes
 * for getUploadedBytes to read. A missing progress entry makes the unboxing throw, and the outer
 * catch ends the run silently.
 */
package com.quararex.youni.attachment.upload;

import java.io.File;
import java.io.IOException;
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

/**
 * 视频图片的上传线程
 */
final class VideoThumbUploadThread extends Thread implements UploadRequestBody.ProgressListener {

	/**
	 * fileName 文件名 sender 发送者 receiver 接收者 time 时间
	 */
	private final String fileName;

	private final String sender;

	private final String receiver;

	private final String time;

	/**
	 * 服务器返回的结果
	 */
	JSONArray result;

	/**
	 * 传输进度
	 */
	private volatile long uploadedBytes;

	/**
	 * chunkBase counts bytes of packets treated as finished; chunkProgress counts bytes of the
	 * current packet reported so far.
	 */
	private long chunkBase;

	private long chunkProgress;

	final AttachmentSender.UploadThread uploadThread;

	/**
	 * Called from outside this thread; the volatile field makes the latest value visible here.
	 */
	public final long getUploadedBytes() {
		return uploadedBytes;
	}

	VideoThumbUploadThread(final AttachmentSender.UploadThread uploadThread, final String fileName,
			final String sender, final String receiver, final String time) {
		chunkBase = 0L;
		chunkProgress = 0L;
		this.uploadThread = uploadThread;
		this.fileName = fileName;
		this.sender = sender;
		this.receiver = receiver;
		this.time = time;
	}

	/**
	 * 具体的上传实现
	 */
	public final void run() {
		RandomAccessFile randomaccessfile = null;
		try {

			final String url = HttpUtils.serverUrl("https://video-upload.example/video/upload.html");
			final File file = new File(AttachmentPaths.videoDir, fileName);
			randomaccessfile = new RandomAccessFile(file, "rwd");
			// For a 300000-byte file this gives 2 full packets and a last packet of 95200; for
			// exactly 204800 bytes the remainder is 0, so no short packet is made.
			final int fullPackets = (int) randomaccessfile.length() / 102400;
			final int lastPacketSize = (int) randomaccessfile.length() - fullPackets * 102400;
			int offset = 0;
			byte[] buffer = new byte[102400];
			int packetSize = 102400;
			// Index 1 of progressMap holds the thumbnail's confirmed packet count; the video uses
			// index 0.
			int donePackets = uploadThread.progressMap.get(1);
			int packetCount = fullPackets;
			if (lastPacketSize > 0)
				packetCount++;
			// The count is clamped so at least the last packet is always sent again, which lets
			// result be filled even when everything was already confirmed.
			if (donePackets >= packetCount)
				donePackets = packetCount - 1;
			// An empty file gives packetCount 0, so donePackets is clamped to -1, the loop never
			// runs and result stays null.
			int index = 0;
			while (index < packetCount) {
				chunkProgress = 0L;
				// 只有不足一整包时才缩小最后一包
				if (index == packetCount - 1 && lastPacketSize > 0) {
					buffer = new byte[lastPacketSize];
					packetSize = lastPacketSize;
				}
				// The clamp keeps donePackets below packetCount, so the last packet is never
				// skipped here.
				if (index < donePackets) {
					chunkBase = chunkBase + (long) packetSize;
					uploadedBytes = chunkBase;
					offset += packetSize;
					index++;
				} else {
					randomaccessfile.seek(offset);
					randomaccessfile.read(buffer, 0, packetSize);
					offset += packetSize;
					final HttpPost httppost = new HttpPost(url);
					// UploadRequestBody calls back into containsTask while the entity is written,
					// which drives live progress.
					final MultipartEntity multipartentity = new UploadRequestBody(this);
					multipartentity.addPart("totalPacketNum", new StringBody(String.valueOf(packetCount)));
					multipartentity.addPart("sender", new StringBody(sender));
					multipartentity.addPart("receiver", new StringBody(receiver));
					multipartentity.addPart("fileName", new StringBody(fileName));
					// fileType 1 marks the thumbnail; the video upload sends 0.
					multipartentity.addPart("fileType", new StringBody("1"));
					multipartentity.addPart("time", new StringBody(time));
					// Packet numbers sent to the server start at 1, not at the zero-based index.
					multipartentity.addPart("packetSeqId", new StringBody(String.valueOf(index + 1)));
					multipartentity.addPart("packetSize", new StringBody(String.valueOf(packetSize)));
					multipartentity.addPart("packetData", new ByteArrayBody(buffer, "packetData"));
					httppost.setEntity(multipartentity);
					final BasicHttpParams basichttpparams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(basichttpparams, 30000);
					HttpConnectionParams.setSoTimeout(basichttpparams, 30000);
					HttpClient httpclient = new DefaultHttpClient(basichttpparams);
					final HttpResponse httpresponse = httpclient.execute(httppost);
					chunkProgress = 0L;
					if (httpresponse.getStatusLine().getStatusCode() == 200) {
						if (index < packetCount - 1) {
							// Only non-final packets move chunkBase; after the second packet it
							// becomes 204800.
							chunkBase = (index + 1) * 102400;
						}
						// The new count is saved before the next packet is sent, so a restart
						// skips this one.
						uploadThread.progressMap.put(1, index + 1);
						// Progress is persisted under fileName, unlike the video upload, which
						// uses its progressKey.
						uploadThread.persistProgress(fileName);
						if (index == packetCount - 1) {
							final String body = EntityUtils.toString(httpresponse.getEntity());
							try {
								// A parse failure leaves result null; since this is the last
								// packet, the loop ends anyway.
								result = new JSONArray(body);
							} catch (final JSONException jsonexception) {
								jsonexception.printStackTrace();
							}
						}
					} else {
						// Any non-200 status stops the upload; the persisted count lets a later
						// run resume from here.
						httpclient.getConnectionManager().shutdown();
						break;
					}

					httpclient.getConnectionManager().shutdown();
					index++;
				}
			}
			randomaccessfile.close();
		} catch (final Exception exception) {
		} finally {
			// This second close covers the paths where an exception skipped the close in the try
			// block; closing an already closed RandomAccessFile does nothing.
			if (randomaccessfile != null) {
				try {
					randomaccessfile.close();
				} catch (final IOException ioexception) {
				}
			}
		}
	}

	/**
	 * Progress callback: with chunkBase 102400 and lp 5000, uploadedBytes becomes 107400.
	 */
	public final void containsTask(long lp) {
		chunkProgress = lp;
		uploadedBytes = chunkBase + chunkProgress;
	}

}
