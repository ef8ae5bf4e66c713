// Stand-in for the Baidu map SDK (com.baidu.mapapi): an item of an ItemizedOverlay.
package com.baidu.mapapi;

import stub.map.OverlayItemBase;

public class OverlayItem extends OverlayItemBase<GeoPoint> {

	public OverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
