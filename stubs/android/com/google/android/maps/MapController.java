// Stand-in for the Google Maps add-on (com.google.android.maps): moves and zooms the MapView.
package com.google.android.maps;

import stub.map.MapControllerBase;

public class MapController extends MapControllerBase<GeoPoint> {

	MapController(MapView view) {
		super(view);
	}
}
