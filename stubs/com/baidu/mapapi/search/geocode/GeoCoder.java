// Stand-in for the Baidu map search SDK (native, not served by any registry): finds the address of
// a point off the main thread with Android's Geocoder when the device has one that knows it;
// otherwise the address is the coordinates themselves ("lat, lon"). The answer always has
// error NO_ERROR and reaches the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng point = option.location;
		if (point == null) {
			return false;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult(lookUp(point));
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onGetReverseGeoCodeResult(result);
						}
					}
				});
			}
		}, "GeoCoder").start();
		return true;
	}

	@SuppressWarnings("deprecation") // the blocking lookup suits this background thread
	private static String lookUp(LatLng point) {
		Context context = SDKInitializer.getContext();
		if (context != null && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(point.latitude,
						point.longitude, 1);
				if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
					Address address = found.get(0);
					StringBuilder sb = new StringBuilder(address.getAddressLine(0));
					for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
						sb.append(", ").append(address.getAddressLine(i));
					}
					return sb.toString();
				}
			} catch (IOException e) {
				// No answer from the geocoder: the coordinates stand in for the address.
			}
		}
		return String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude);
	}
}
