// Stand-in for the Baidu map SDK (com.baidu.mapapi): WGS84 to Baidu (BD09) coordinates, passed in a Bundle.
package com.baidu.mapapi;

import android.os.Bundle;

public class CoordinateConvert {

	private static final double A = 6378245.0, EE = 0.00669342162296594323;

	/** WGS84 to GCJ02 (the national offset), then GCJ02 to BD09; microdegrees under "x" (longitude) and "y" (latitude). */
	public static Bundle fromWgs84ToBaidu(GeoPoint point) {
		double lat = point.getLatitudeE6() / 1e6, lon = point.getLongitudeE6() / 1e6;
		double x = lon - 105.0, y = lat - 35.0, rad = lat / 180.0 * Math.PI;
		double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double magic = 1 - EE * Math.sin(rad) * Math.sin(rad), sqrtMagic = Math.sqrt(magic);
		double gLat = lat + dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		double gLon = lon + dLon * 180.0 / (A / sqrtMagic * Math.cos(rad) * Math.PI);
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(gLon * gLon + gLat * gLat) + 0.00002 * Math.sin(gLat * xPi);
		double theta = Math.atan2(gLat, gLon) + 0.000003 * Math.cos(gLon * xPi);
		Bundle b = new Bundle();
		b.putInt("x", (int) Math.round((z * Math.cos(theta) + 0.0065) * 1e6));
		b.putInt("y", (int) Math.round((z * Math.sin(theta) + 0.006) * 1e6));
		return b;
	}

	public static GeoPoint bundleDecode(Bundle b) {
		return new GeoPoint(b.getInt("y"), b.getInt("x"));
	}
}
