// Stand-in for the Google Maps add-on (com.google.android.maps): a point in microdegrees.
package com.google.android.maps;

import stub.map.GeoPointBase;

public class GeoPoint extends GeoPointBase {

	public GeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
}
