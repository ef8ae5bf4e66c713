// Stand-in for the Baidu map SDK (com.baidu.mapapi): an overlay of marker items.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import stub.map.ItemSet;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final ItemSet<GeoPoint, Item> set;

	public ItemizedOverlay(Drawable defaultMarker) {
		set = new ItemSet<GeoPoint, Item>(defaultMarker);
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		return ItemSet.boundCenterBottom(marker);
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		set.items.clear();
		for (int i = 0; i < size(); i++)
			set.items.add(createItem(i));
	}

	public void setFocus(Item item) {
		set.focused = set.items.indexOf(item);
	}

	protected void setLastFocusedIndex(int i) {
		set.focused = i;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow)
			set.draw(canvas, mapView);
	}

	/** A tap on an item's marker goes to onTap(index). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		int i = set.hit(mapView, p);
		return i >= 0 && onTap(i);
	}

	protected boolean onTap(int index) {
		return false;
	}
}
