// Stand-in for the Baidu map SDK (com.baidu.mapapi): linear projection around the map centre and zoom.
package com.baidu.mapapi;

import stub.map.ProjectionBase;

public class Projection extends ProjectionBase<GeoPoint> {

	Projection(MapView view) {
		super(view);
	}
}
