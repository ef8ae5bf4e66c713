// Stand-in for the AMap (MapABC) SDK (com.amap.mapapi.map): a layer drawn on the MapView.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;

import stub.map.ItemSet;

public abstract class Overlay {

	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		ItemSet.drawAt(canvas, drawable, x, y, shadow);
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
