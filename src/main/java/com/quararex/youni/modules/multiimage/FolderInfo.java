package com.quararex.youni.modules.multiimage;

/**
 * One image folder as the picker's first page shows it: how many images it holds and the first
 * one's path, title, media id (width) and date taken (height).
 */
public final class FolderInfo {
	private final String folder;
	private final int count;
	private final String path;
	private final String title;
	private final int width;
	private final int height;

	public FolderInfo(String folder, int count, String path, String title, int width, int height) {
		this.folder = folder;
		this.count = count;
		this.path = path;
		this.title = title;
		this.width = width;
		this.height = height;
	}

	public String getFolder() {
		return folder;
	}

	public int getCount() {
		return count;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public int getWidth() {
		return width;
	}

	/** The height slot holds the date taken (see MediaImageHelper.buildFolderInfo). */
	public int getDateTaken() {
		return height;
	}
}
