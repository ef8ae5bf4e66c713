// Stand-in for the Google Maps add-on (com.google.android.maps): linear projection around the map centre and zoom.
package com.google.android.maps;

import stub.map.ProjectionBase;

public class Projection extends ProjectionBase<GeoPoint> {

	Projection(MapView view) {
		super(view);
	}
}
