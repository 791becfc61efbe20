package com.quararex.recommend.receiver;

public interface PackageListener {
	void onPackageAdded();

	void onPackageRemoved();
}
