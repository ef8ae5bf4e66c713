// Stand-in for the Google Maps add-on (com.google.android.maps): a layer drawn on the MapView.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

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
