// Stand-in for the Baidu map SDK (com.baidu.mapapi): moves and zooms the MapView.
package com.baidu.mapapi;

import stub.map.MapControllerBase;

public class MapController extends MapControllerBase<GeoPoint> {

	MapController(MapView view) {
		super(view);
	}
}
