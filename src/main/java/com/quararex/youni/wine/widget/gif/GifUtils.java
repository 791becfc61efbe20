package com.quararex.youni.wine.widget.gif;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GifUtils {

	/**
	 * True when the file starts with the GIF signature "GIF87a" or "GIF89a", whatever its name.
	 * A missing or unreadable file gives false.
	 */
	public static boolean isGifFile(String path) {
		if (path == null) {
			return false;
		}
		byte[] header = new byte[6];
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			if (in.read(header) != header.length) {
				return false;
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		String signature = new String(header);
		return "GIF87a".equals(signature) || "GIF89a".equals(signature);
	}
}
