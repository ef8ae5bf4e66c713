// Stand-in for the Baidu map SDK (com.baidu.mapapi): a point in microdegrees.
package com.baidu.mapapi;

import stub.map.GeoPointBase;

public class GeoPoint extends GeoPointBase {

	public GeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
}
