// Stand-in for AMap's location SDK: a fix with its country, province, city and city code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private final AMapException exception;
	String country = "";
	String province = "";
	String city = "";
	String cityCode = "";

	AMapLocation(Location fix, int errorCode) {
		super(fix);
		exception = new AMapException(errorCode);
	}

	public AMapException getAMapException() {
		return exception;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}
}
