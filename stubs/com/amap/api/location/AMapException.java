// Stand-in for AMap's location SDK: the outcome of a location request (0 = a fix).
package com.amap.api.location;

public class AMapException {

	private final int errorCode;

	AMapException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
