// Stand-in for AMap's location SDK: receives the fix that LocationManagerProxy reports.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
