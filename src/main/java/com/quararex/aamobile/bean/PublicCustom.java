package com.quararex.aamobile.bean;

/**
 * What the host app adds to its banners' reports.
 */
public final class PublicCustom {
	public String channel;
	public String extend;
}
