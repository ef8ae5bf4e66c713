// Stand-in for the AMap (MapABC) SDK (com.amap.mapapi.map): linear projection around the map centre and zoom.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

import stub.map.ProjectionBase;

public class Projection extends ProjectionBase<GeoPoint> {

	Projection(MapView view) {
		super(view);
	}
}
