package com.quararex.youni.modules;

import android.content.Context;
import android.location.Location;

import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.net.LocationUploadRequest;
import com.quararex.youni.wine.modules.lbs.LocationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Finds where the phone is, once, and reports it to the address server (LocationUploadRequest).
 */
public class LocationReporter implements LocationHelper.LocationListener2 {
	private final Context context;
	private final LocationHelper helper;

	public LocationReporter(Context context) {
		this.context = context;
		this.helper = new LocationHelper(context, this);
	}

	public void requestLocationUpdate() {
		helper.startLocating();
	}

	@Override
	public void onLocation(Location location) {
		// Only the first answer is reported.
		helper.clearCallback();
		if (location != null) {
			String logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			RequestDispatcher.send(new LocationUploadRequest(location, logTime), null, context, false, false);
		}
	}
}
