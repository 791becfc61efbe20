package com.quararex.recommend.model;

import java.util.ArrayList;

public final class AppList extends ArrayList<AppInfo> {
	private static final long serialVersionUID = 1L;

	public final AppInfo findById(String id) {
		for (AppInfo info : this) {
			if (info != null && info.id != null && info.id.equals(id)) {
				return info;
			}
		}
		return null;
	}
}
