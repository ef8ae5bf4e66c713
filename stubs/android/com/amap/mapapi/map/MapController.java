// Stand-in for the AMap (MapABC) SDK (com.amap.mapapi.map): moves and zooms the MapView.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

import stub.map.MapControllerBase;

public class MapController extends MapControllerBase<GeoPoint> {

	MapController(MapView view) {
		super(view);
	}
}
