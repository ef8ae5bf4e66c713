// Stand-in for the Google Maps add-on (com.google.android.maps): a MapView drawing its overlays on a plain background, no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import stub.map.MapViewBase;

public class MapView extends MapViewBase<GeoPoint> {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected GeoPoint newPoint(int latitudeE6, int longitudeE6) {
		return new GeoPoint(latitudeE6, longitudeE6);
	}

	@Override
	protected void drawOverlays(Canvas canvas) {
		for (int i = 0; i < overlays.size(); i++)
			overlays.get(i).draw(canvas, this, false, getDrawingTime());
	}

	/** The topmost overlay that takes the tap ends it. */
	@Override
	protected void tap(GeoPoint point) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(point, this))
				return;
	}
}
