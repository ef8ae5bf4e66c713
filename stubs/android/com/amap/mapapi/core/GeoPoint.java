// Stand-in for the AMap (MapABC) SDK (com.amap.mapapi.core): a point in microdegrees.
package com.amap.mapapi.core;

import stub.map.GeoPointBase;

public class GeoPoint extends GeoPointBase {

	public GeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
}
