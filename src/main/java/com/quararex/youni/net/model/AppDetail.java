/*
 * Mutable record for one app entry: title, author, version, icon, download URL, package name,
 * description, size, install flag and status code. Each is stored and returned as given through
 * its accessors, with no parsing or validation. The class extends ApiMessage but overrides neither
 * parseResponse nor buildQuery.
 */
package com.quararex.youni.net.model;

import com.quararex.youni.net.ApiMessage;

public final class AppDetail extends ApiMessage {
	private String title;
	private String author;
	private String version;
	private String icon;
	private String url;
	private String packageName;
	private String description;
	private long size;
	/**
	 * False until setInstalled is called.
	 */
	private boolean installed;
	/**
	 * Zero until set; this class gives the values no meaning.
	 */
	private int status;

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getAuthor() {
		return author;
	}

	public final void setAuthor(String author) {
		this.author = author;
	}

	public final String getVersion() {
		return version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	public final String getIcon() {
		return icon;
	}

	public final void setIcon(String icon) {
		this.icon = icon;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final long getSize() {
		return size;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	public final boolean isInstalled() {
		return installed;
	}

	public final void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public final void setUrl(String url) {
		this.url = url;
	}
	
	public final String getUrl() {
		return this.url;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}
}
