package com.quararex.youni.update;

import java.io.Serializable;

/**
 * An update of the app as the update check answers it (UpdateCheckResponse) and as an update
 * tip message carries it (UpdateTip).
 */
public class UpdateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 1 forced, 3 none. */
	public int updateType;
	public boolean available;
	public boolean forced;
	public String versionName;
	public String versionDesc;
	public int versionCode;
	public String downloadUrl;
	public String patchUrl;
	public String md5;
	public long sizeOriginal;
	public long sizePatch;
	public String markets;
	public int sdl;
	public int interval;
	public int remind;
	public String picTips;

	// as an update tip carries it
	public String moreInfo;
}
