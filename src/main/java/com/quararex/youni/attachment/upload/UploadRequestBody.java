/*
 * Wraps the stream that MultipartEntity writes its body into with a counting stream, so each write
 * reports the running byte total to a ProgressListener. The total starts at zero on every writeTo
 * call, because each call creates a new CountingOutputStream. It counts everything the entity
 * writes, including boundaries and part headers, not only file data.
 */
package com.quararex.youni.attachment.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 自定义的MultipartEntity，用于统计上传的字节数
 */
public final class UploadRequestBody extends MultipartEntity {

	/**
	 * 文件传输时的回调所实现的接口
	 */
	public interface ProgressListener {

		/**
		 * Receives the cumulative number of bytes written so far in the current writeTo, not the
		 * size of the latest write.
		 */
		void containsTask(long progress);
	}

	/**
	 * 计算当前的已上传的量
	 */
	public static final class CountingOutputStream extends FilterOutputStream {

		private final UploadRequestBody.ProgressListener listener;

		private long written;

		public CountingOutputStream(final OutputStream proxy, final UploadRequestBody.ProgressListener listener) {
			super(proxy);
			this.listener = listener;
			written = 0L;
		}

		/**
		 * Counts only after the wrapped write returns, so a write that throws changes neither the
		 * total nor the listener.
		 */
		public final void write(final byte[] buffer, final int offset, final int length) throws IOException {
			out.write(buffer, offset, length);
			written += (long) length;
			listener.containsTask(written);
		}

		/**
		 * Single-byte path adds one to the same running total as the array path.
		 */
		public final void write(final int buffer) throws IOException {
			out.write(buffer);
			written += 1L;
			listener.containsTask(written);
		}
	}

	/**
	 * 监听器
	 */
	private final UploadRequestBody.ProgressListener listener;

	public UploadRequestBody(final UploadRequestBody.ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * 传输内容的输出
	 */
	public final void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new UploadRequestBody.CountingOutputStream(outstream, listener));
	}
}
