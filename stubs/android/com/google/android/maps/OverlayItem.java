// Stand-in for the Google Maps add-on (com.google.android.maps): an item of an ItemizedOverlay.
package com.google.android.maps;

import stub.map.OverlayItemBase;

public class OverlayItem extends OverlayItemBase<GeoPoint> {

	public OverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
