/*
 * Holds one queried image record with its width, path, title and date taken, and on first request
 * works out its folder path and folder name from the path, caching them in fields.
 */
package com.quararex.youni.modules.multiimage;

import android.text.TextUtils;

public final class ImageItem {
	private String title;
	private String path;
	private int width; 
	private int dateTaken;
	
	private String folderPath;
	private String displayName; 
	
	public ImageItem(int width, String path, String title, int dateTaken) {
		this.width = width;		
		this.path = path;
		this.title = title;
		this.dateTaken = dateTaken;
	}
	
	public final String getFolderPath() {
		// An empty result is not kept, so an empty parent path is worked out again on every call.
		if (TextUtils.isEmpty(folderPath)) {
			folderPath = MediaImageHelper.getParentPath(path);
		}
		return folderPath;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getDisplayName() {
		if (TextUtils.isEmpty(displayName)) {
			displayName = MediaImageHelper.getFolderName(path);
		}
		return displayName;
	}

	public final int getWidth() {
		return width;
	}

	public final int getDateTaken() {
		return dateTaken;
	}	
}
