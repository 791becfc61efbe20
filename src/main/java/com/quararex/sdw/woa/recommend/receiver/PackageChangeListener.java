package com.quararex.sdw.woa.recommend.receiver;

public interface PackageChangeListener {
	void onPackageAdded();

	void onPackageRemoved();
}
