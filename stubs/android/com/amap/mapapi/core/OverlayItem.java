// Stand-in for the AMap (MapABC) SDK (com.amap.mapapi.core): an item of an ItemizedOverlay.
package com.amap.mapapi.core;

import stub.map.OverlayItemBase;

public class OverlayItem extends OverlayItemBase<GeoPoint> {

	public OverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
