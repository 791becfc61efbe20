/*
 * Mutable row of DownloadHistoryDb's table; getValidRecord treats a null finish time as an
 * unfinished download.
 */
package com.galtanex.model;

import java.util.Date;

public final class DownloadRecord {
	public int id;
	public String pkgName;
	public String apkFileName;
	public String pkgId;
	public Date downloadStartTime;
	public Date downloadFinishTime;
	public Date installTime;
}
