/*
 * Copies one stream into another through 8 KB buffers until a read returns no bytes, then flushes.
 * The input is closed whether the copy ends normally or with an exception. The output is only
 * flushed, so the caller must close it.
 */
package com.quararex.qp.api3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in, 8192);
		BufferedOutputStream bout = new BufferedOutputStream(out, 8192);
		byte[] buffer = new byte[8192];
		try {
			while (true) {
				int bytesRead = bin.read(buffer);
				if (bytesRead <= 0) {
					break;
				}
				bout.write(buffer, 0, bytesRead);
			}
			bout.flush();
		} finally {
			bin.close();
			bout.flush();
		}
	}
}
