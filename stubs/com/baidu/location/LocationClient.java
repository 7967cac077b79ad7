// Stand-in for the Baidu location SDK (native, not served by any registry): hands on Android's
// LocationManager fixes. start() asks the enabled providers (GPS only when the option opens it)
// for updates every scanSpan ms; requestLocation() delivers the newest last known fix, if there is
// one, in the option's coordinate type. Listeners are called on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Android LocationManager fixes into BDLocation callbacks, keeping a listener list without
 * duplicates and a started flag that only start and stop change.
 */
public class LocationClient {

	private static final String TAG = "LocationClient";

	private final LocationManager manager;
	private final LocationClientOption option;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context, LocationClientOption option) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		// With a span under 1000 ms, this stub requests no updates at all, while the Baidu SDK
		// takes such a span to mean a single fix.
		if (option.scanSpan < 1000) {
			return;
		}
		for (String provider : providers()) {
			try {
				manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.w(TAG, "no location permission for " + provider, e);
			}
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(updates);
	}

	public void requestLocation() {
		Location newest = null;
		for (String provider : providers()) {
			try {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "no location permission for " + provider, e);
			}
		}
		if (newest != null) {
			final Location fix = newest;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deliver(fix);
				}
			});
		}
	}

	private List<String> providers() {
		List<String> result = new ArrayList<String>();
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)
					|| (LocationManager.GPS_PROVIDER.equals(provider) && !option.openGps)) {
				continue;
			}
			result.add(provider);
		}
		return result;
	}

	private void deliver(Location location) {
		LatLng fix = new LatLng(location.getLatitude(), location.getLongitude());
		if ("bd09ll".equals(option.coorType)) {
			fix = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(fix).convert();
		}
		BDLocation bdLocation = new BDLocation(fix.latitude, fix.longitude);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
