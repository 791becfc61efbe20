package com.quararex.youni.emotion;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An emotion package: read from its config.ini (a folder or a .sep archive at path) or from the
 * server's list of packages. Two packages are equal when their ids are.
 */
public class EmotionPackage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The folder or archive the package was read from; null for a package only listed. */
	public String path;
	public String id;
	public String name;
	public String author;
	public String introduction;
	public int count;
	public long size;
	public long lastUpdateTime;
	public String icon;
	public String thumbnail;
	public String largeDir;
	public String smallDir;
	public String largeThumbnailDir;
	public String smallThumbnailDir;
	public String largeAnimationDir;
	public String smallAnimationDir;
	/** description.txt: each emotion's description under its name. */
	public transient JSONObject json;
	public String downloadUrl;
	public boolean downloaded;
	/** Installed under the install folder, not only downloaded. */
	public boolean inInstallDir;
	public boolean hasUpdate;
	public boolean selected;

	public EmotionPackage(String path) {
		this.path = path;
	}

	/** Takes over what the installed copy of the package says of itself. */
	public void copyFrom(EmotionPackage other) {
		path = other.path;
		id = other.id;
		name = other.name;
		author = other.author;
		introduction = other.introduction;
		count = other.count;
		size = other.size;
		lastUpdateTime = other.lastUpdateTime;
		icon = other.icon;
		thumbnail = other.thumbnail;
		largeDir = other.largeDir;
		smallDir = other.smallDir;
		largeThumbnailDir = other.largeThumbnailDir;
		smallThumbnailDir = other.smallThumbnailDir;
		largeAnimationDir = other.largeAnimationDir;
		smallAnimationDir = other.smallAnimationDir;
		json = other.json;
		downloaded = other.downloaded;
		inInstallDir = other.inInstallDir;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EmotionPackage && id != null && id.equals(((EmotionPackage) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
