/*
 * Obtains one location fix and reports it through LocationListener2. startLocating reports null at
 * once without a network and uses the Baidu client on a mobile network inside China. Otherwise it
 * requests Android's network provider, then GPS, falling back to Baidu when neither is enabled.
 * Platform fixes are reverse-geocoded in GeocodeTask and Baidu results are converted directly,
 * both filling the same extras keys. Every outcome ends in notifyLocation, which stores the static
 * lastLocation read by LbsTimelineFragment and invokes the callback.
 */
package com.quararex.youni.wine.modules.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.baidu.location.d;
import com.baidu.location.g;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.R;
import com.quararex.youni.wine.modules.timeline.utils.NetworkUtils;

import java.util.List;
import java.util.Locale;

/**
 * Helper for getting current location.
 *
 */
public class LocationHelper {
    /**
     * Provider name given to Locations built from Baidu results.
     */
    public static String baiduProvider = "baidu_network_location";
    /**
     * Callback interface for getting back locate result.
     *
     */
    public interface LocationListener2 {
        void onLocation(Location location);
    }

    Context context;
    /**
     * Bundle keys under which address parts are stored in a fix's extras; keyCountryName is set
     * only by GeocodeTask.
     */
    public static String keyAddress = "address";
    public static String keyCountryName = "countryName";
    public static String keyAdmin = "admin";
    public static String keyFeature = "featrue";
    public static String TAG = LocationHelper.class.getSimpleName();
    /**
     * Most recent notified result, null after a failed attempt, set only while a callback is
     * attached; static, so every helper and LbsTimelineFragment share it.
     */
    public static Location lastLocation = null;
    /**
     * Constructor takes context and callback.
     *
     * @param context
     *            the context
     * @param callback
     *            the callback LocationListener2
     */
    public LocationHelper(Context context, LocationListener2 callback) {
        // Keeps the application context, so the helper does not retain the Activity it was built
        // with.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }
    LocationListener2 callback;
    /**
     * Gets the distance.
     *
     * @param locationFrom
     *            the location from
     * @param locationTo
     *            the location to
     * @return the distance
     */
	public static String formatDistance(Context context, Location locationFrom,
			Location locationTo) {
		// Returns null when either location is missing; 1500 m becomes 1.5 in the kilometre
		// string, 350 m stays 350 in the metre string.
		String ret = null;

		if (locationFrom != null && locationTo != null) {
			float distance = locationFrom.distanceTo(locationTo);
			if (distance >= 1000) {
				ret = String.format(
						context.getString(R.string.wine_location_distance_km),
						distance / 1000);
			} else if (distance >= 0) {
				ret = String.format(
						context.getString(R.string.wine_location_distance_m),
						distance);
			}
		}

		return ret;
	}

    /** Starts the Location. */
    public final void startLocating() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            notifyLocation(null);
            return;
        }
        if (NetworkHelper.isMobileNetwork(context) && !NetworkHelper.isOutsideChina(context)) {
            startBaiduLocating();
        } else {
                LocationManager manager = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Updates are asked for every 1000 ms with no minimum distance, but
                    // locationListener unregisters after the first fix.
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                }  else {
                    startBaiduLocating();
                }
        }
    }

    d baiduClient;

    public final void startBaiduLocating() {
        // A new client is created on every call and kept in baiduClient so the listener can reach
        // it after a result.
        baiduClient = new d(context);
        baiduClient.b(baiduListener);
        g option = new g();
        option.b(2);
        option.a(true);
        option.b("all");
        option.a("gcj02");
        option.a(0);
        baiduClient.a(option);
        baiduClient.d();
        if (baiduClient.c()) {
        	baiduClient.b();
        }
    }

    /**
     * Turns a Baidu result into a platform Location with the same extras keys as GeocodeTask, so
     * callers read both sources alike; a null result is reported as null.
     */
    private com.baidu.location.b_2 baiduListener = new com.baidu.location.b_2() {

		@Override
		public void a(com.baidu.location.a_2 bdLocation) {
            if(bdLocation == null) {
                notifyLocation(null);
                baiduClient.e();
            } else {
                Location location = new Location(baiduProvider);
                String addr =  bdLocation.b.g;
                location.setLatitude(bdLocation.b());
                location.setLongitude(bdLocation.c());
                Bundle bundle = new Bundle();
                // Address and admin are stored only when present, while keyFeature is always
                // stored, possibly as an empty string built from two optional parts.
                if (addr != null) {
                    bundle.putString(keyAddress, addr);
                }
                if(bdLocation.b.b != null) {
                	bundle.putString(keyAdmin, bdLocation.b.b);
                }
                StringBuilder featrue = new StringBuilder();
                if(bdLocation.b.c != null)
                	featrue.append(bdLocation.b.c);
                if(bdLocation.b.d != null)
                	featrue.append(bdLocation.b.d);
                bundle.putString(keyFeature, featrue.toString());
                location.setExtras(bundle);
                notifyLocation(location);
                baiduClient.e();
            }		
		}
    };

    /**
     * Notify location.
     *
     * @param location
     *            the location
     */
    private void notifyLocation(Location location) {
        // Without a callback nothing is stored or delivered, so results arriving after
        // clearCallback are ignored.
        if (callback != null) {
            lastLocation = location;
            callback.onLocation(location);
        }
    }

    /**
     * Clear callback.
     */
    public final void clearCallback() {
        // Nulls the callback first so any result still arriving is discarded by notifyLocation.
        callback = null;
        LocationManager manager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
    }

    /** The location listener. */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            LocationManager manager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            // Unregisters on the first callback, so requestLocationUpdates yields a single fix per
            // startLocating call.
            manager.removeUpdates(locationListener);

            if (location != null) {
                // Reverse geocoding runs in an AsyncTask because Geocoder lookups can block; the
                // result is delivered from its onPostExecute.
                new GeocodeTask(context, location).execute();
            } else {
                notifyLocation(null);
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    private final class GeocodeTask extends AsyncTask<Void, Void, Address> {

        Location location;
        Context context;

        public GeocodeTask(Context context, Location location) {
            this.context = context;
            this.location = location;
        }

        @Override
        protected Address doInBackground(Void... params) {
            return reverseGeocode();
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);

            if (address != null) {
                Bundle bundle = new Bundle();
                // keyAddress is country, admin area and feature joined without separators; e.g.
                // country "A", admin "B", locality "C" and feature name "D" give feature "CD" and
                // address "ABCD".
                StringBuilder sb = new StringBuilder();
                String temp;
                temp = address.getCountryName();
                if (temp != null) {
                    sb.append(temp);
                    bundle.putString(keyCountryName, temp);
                }
                temp = address.getAdminArea();
                if (temp != null) {
                    sb.append(temp);
                    bundle.putString(keyAdmin, temp);
                }
                StringBuilder feature = new StringBuilder();
                temp = address.getLocality();
                if (temp != null) {
                    feature.append(temp);
                }
                temp = address.getThoroughfare();
                if (temp != null) {
                    feature.append(temp);
                }
                temp = address.getFeatureName();
                if (temp != null) {
                    feature.append(temp);
                }
                temp = feature.toString();
                // keyFeature is stored even when empty, matching the Baidu path.
                bundle.putString(keyFeature, temp);
                sb.append(temp);
                bundle.putString(keyAddress, sb.toString());

                // Replaces any extras the provider attached to the fix.
                location.setExtras(bundle);
                notifyLocation(location);
            } else {
                // An unavailable geocoder, a lookup exception or no match all end here, reporting
                // null instead of the raw fix.
                notifyLocation(null);
            }
        }

        @SuppressLint("NewApi")
        private Address reverseGeocode() {
            Geocoder geocoder;
            // Geocoder.isPresent needs API level 9, hence the version check before it.
            if (android.os.Build.VERSION.SDK_INT >= 9 && android.location.Geocoder.isPresent()) {
                geocoder = new Geocoder(context, Locale.getDefault());
            } else {
                return null;
            }

            List<Address> results;
            try {
                // Only the first match is requested and used.
                results = geocoder
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            if (results != null && results.size() > 0) {
                return results.get(0);
            } else {
                return null;
            }

        }
    }
}
