/*
 * Builds fixed folder paths under the external storage root. The first time the class is loaded,
 * it moves an old visible folder into a hidden one and creates the folders. Every path is joined
 * from the storage root with File.separator, so the values depend on the storage directory at load
 * time. A helper merges one folder into another without overwriting files, and getTypeLabel maps
 * type codes to display strings.
 */
package com.quararex.youni.attachment;

import android.content.Context;
import android.os.Environment;

import com.quararex.youni.R;

import java.io.File;
import java.util.regex.Pattern;

public class AttachmentPaths {
	public static final String externalRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Hidden attachment root: the leading dot in .attachment hides it where dot names are treated
	 * as hidden, and the isay and rainbow roots below sit inside it.
	 */
	public static final String attachmentRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "youni" + File.separator + ".attachment";

	public static final String isayRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "youni" + File.separator + ".attachment" + File.separator
			+ "isay";

	public static final String rainbowRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "youni" + File.separator + ".attachment" + File.separator
			+ "rainbow";

	/**
	 * Older visible root at the same place without the dot; the static block below migrates it
	 * into attachmentRoot.
	 */
	public static final String legacyAttachmentRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "youni" + File.separator + "attachment";

	/*
	 * these paths are rooted at externalRoot
	 */
	public static final String downloadsDir = externalRoot + File.separator
			+ "youni_downloads";

	/**
	 * Only this capitalised downloads folder is created in the static block; downloadsDir differs
	 * from it only in letter case.
	 */
	public static final String downloadsDirAlt = externalRoot + File.separator
			+ "Youni_Downloads";

	public static final String attachmentImageDir = attachmentRoot
			+ File.separator + "image";

	public static final String emotionDir = attachmentRoot + File.separator
			+ "emotion";

	public static final String legacyImageDir = legacyAttachmentRoot
			+ File.separator + "image";

	public static final String thumbnailDir = attachmentRoot + File.separator
			+ "thumbnail";

	public static final String legacyThumbnailDir = legacyAttachmentRoot
			+ File.separator + "thumbnail";

	public static final String audioDir = attachmentRoot + File.separator
			+ "audio";

	public static final String legacyAudioDir = legacyAttachmentRoot
			+ File.separator + "audio";

	public static final String textDir = attachmentRoot + File.separator
			+ "text";

	public static final String videoDir = attachmentRoot + File.separator
			+ "video";

	public static final String shareImageDir = attachmentRoot + File.separator
			+ "share" + File.separator + "image";

	public static final String isayImageDir = isayRoot + File.separator
			+ "image";

	public static final String isayThumbnailDir = isayRoot + File.separator
			+ "thumbnail";

	public static final String isayAudioDir = isayRoot + File.separator
			+ "audio";

	public static final String rainbowImageDir = rainbowRoot + File.separator
			+ "image";

	public static final String rainbowThumbnailDir = rainbowRoot
			+ File.separator + "thumbnail";

	public static final String[] tagPairOne = { "", "" };
	public static final String[] tagPairTwo = { "", "" };
	public static final String[] tagPairThree = { "", "" };
	public static final String[] tagPairFour = { "", "" };
	public static final String[] tagQuad = { "", "", "", "" };
	public static final String[] tagPairFive = { "", "" };
	public static final Pattern blankPattern = Pattern.compile("");
	public static final Pattern blankPatternAlt = Pattern.compile("");

	private static final String logTag;

	static {
		// Runs once on class load, after the field initialisers above, so every path used here is
		// already built.
		logTag = AttachmentPaths.class.toString();
		// migrate the legacy attachment folder into the hidden one
		File f = new File(AttachmentPaths.legacyAttachmentRoot);
		File root = new File(AttachmentPaths.attachmentRoot);
		if (root.exists() || f.exists()) {
			// Only the old folder exists: it is renamed whole to the hidden name in one step.
			if (f.exists() && !root.exists()) {
				File f2 = new File(AttachmentPaths.legacyAttachmentRoot);
				f2.renameTo(new File(AttachmentPaths.attachmentRoot));
			} else if (f.exists() && root.exists()) {
				new File(AttachmentPaths.thumbnailDir).mkdirs();
				new File(AttachmentPaths.attachmentImageDir).mkdirs();
				new File(AttachmentPaths.audioDir).mkdirs();
				moveFiles(AttachmentPaths.legacyImageDir, AttachmentPaths.attachmentImageDir);
				moveFiles(AttachmentPaths.legacyThumbnailDir, AttachmentPaths.thumbnailDir);
				moveFiles(AttachmentPaths.legacyAudioDir, AttachmentPaths.audioDir);
				// File.delete removes a directory only when it is empty, so the old root survives
				// if any entry in it was not moved.
				f.delete();
			}
		}
		// Runs on every load, whatever the branch above did. mkdirs does nothing for folders that
		// already exist and creates missing parents, such as isayRoot under attachmentRoot.
		new File(AttachmentPaths.thumbnailDir).mkdirs();
		new File(AttachmentPaths.attachmentImageDir).mkdirs();
		new File(AttachmentPaths.audioDir).mkdirs();
		new File(AttachmentPaths.textDir).mkdirs();
		new File(AttachmentPaths.videoDir).mkdirs();
		new File(AttachmentPaths.downloadsDirAlt).mkdirs();
		new File(AttachmentPaths.emotionDir).mkdirs();
		new File(AttachmentPaths.isayRoot).mkdirs();
		new File(AttachmentPaths.isayImageDir).mkdirs();
		new File(AttachmentPaths.isayAudioDir).mkdirs();
		new File(AttachmentPaths.isayThumbnailDir).mkdirs();
		new File(AttachmentPaths.rainbowRoot).mkdirs();
		new File(AttachmentPaths.rainbowImageDir).mkdirs();
		new File(AttachmentPaths.rainbowThumbnailDir).mkdirs();
	}

	/**
	 * Moves each entry of fromPath into toPath by name, skipping names already present there so
	 * nothing is overwritten, then tries to delete fromPath.
	 */
	private static void moveFiles(String fromPath, String toPath) {
		File f = new File(fromPath);

		/** Get list of files inside source folder **/
		String fileNames[] = f.list();
		// list returns null when fromPath is missing or is not a directory; in that case nothing
		// happens, not even the delete.
		if (fileNames == null) return;
		for (int i = 0; i < fileNames.length; i++) {
			String name = fileNames[i];
			File f2 = new File(toPath, name);
			// Example: if a.jpg is in both folders, it stays in the old one, so the delete below
			// fails and the old folder remains.
			if (!f2.exists()) {
				File f3 = new File(fromPath, name);
				f3.renameTo(new File(toPath, name));
			}
		}
		f.delete();
	}
	
	/**
	 * Maps codes 11 to 17 to localised label strings; any other code, such as 10 or 18, returns
	 * the empty label set at the start.
	 */
	public static String getTypeLabel(Context context, int type) {
		String label = "";
		switch(type) {
		case 11:
			label = context.getResources().getString(R.string.youni_image_label);
			break;
		case 12:
			label = context.getResources().getString(R.string.youni_audio_label);
			break;
		case 13:
			label = context.getResources().getString(R.string.youni_text_label);
			break;
		case 14:
			label = context.getResources().getString(R.string.youni_video_label);
			break;
		case 15:
			label = context.getResources().getString(R.string.stats_youni_file_label);
			break;
		case 16:
			label = context.getResources().getString(R.string.youni_emotion_label);
			break;
		case 17:
			label = context.getResources().getString(R.string.youni_wine_label);
			break;
		}
		return label;
	}
}
