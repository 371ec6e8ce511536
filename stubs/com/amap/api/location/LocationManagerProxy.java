// Stand-in for AMap's location SDK: reports one fix, Android's LocationManager's newest last known
// location, with country, province, city and city code from regions.csv (beside this class on the
// classpath) by coordinates; no fix gives error code 1, no location permission 33.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LocationManagerProxy {

	private final Context context;
	private AMapLocationListener listener;

	private LocationManagerProxy(Context context) {
		this.context = context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * This stub ignores the flag, whereas in AMap's SDK it decides whether GPS joins network
	 * positioning.
	 */
	public void setGpsEnable(boolean enable) {
	}

	/**
	 * This stub reports a single fix and ignores provider, minTime and minDistance. AMap's SDK
	 * keeps sending updates while minTime is positive, until removeUpdates is called.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener l) {
		listener = l;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == l) {
					listener = null;
					l.onLocationChanged(locate());
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener l) {
		if (listener == l) {
			listener = null;
		}
	}

	public void destroy() {
		listener = null;
	}

	private AMapLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String p : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			return new AMapLocation(new Location("lbs"), 33);
		}
		if (best == null) {
			return new AMapLocation(new Location("lbs"), 1);
		}
		AMapLocation fix = new AMapLocation(best, 0);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				LocationManagerProxy.class.getResourceAsStream("regions.csv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split(",", -1);
				if (line.startsWith("#") || f.length < 8) {
					continue;
				}
				double lat = fix.getLatitude(), lng = fix.getLongitude();
				if (lat >= Double.parseDouble(f[0]) && lat <= Double.parseDouble(f[1])
						&& lng >= Double.parseDouble(f[2]) && lng <= Double.parseDouble(f[3])) {
					fix.country = f[4];
					fix.province = f[5];
					fix.city = f[6];
					fix.cityCode = f[7];
					break;
				}
			}
		} catch (Exception e) {
		}
		return fix;
	}
}
