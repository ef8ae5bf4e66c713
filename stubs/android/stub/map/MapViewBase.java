// Stand-in support for the map SDK stand-ins (Google, Baidu, AMap): the map view, overlays on a plain background, no tiles.
package stub.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Unlike the library's MapView, which draws map tiles in a Mercator projection, this stub only
 * fills one flat colour and maps microdegrees to pixels linearly on both axes.
 */
public abstract class MapViewBase<G extends GeoPointBase> extends ViewGroup {

	int latitudeE6, longitudeE6, zoom = 12;
	private boolean satellite;

	public MapViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** The stand-in has no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	protected abstract G newPoint(int latitudeE6, int longitudeE6);

	protected abstract void drawOverlays(Canvas canvas);

	protected abstract void tap(G point);

	/** Pixels per microdegree, alike on both axes: 256 * 2^zoom pixels span 360 degrees. */
	private double scale() {
		return 256.0 * (1 << zoom) / 360e6;
	}

	Point toPixels(G in, Point out) {
		if (out == null)
			out = new Point();
		out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - longitudeE6) * scale());
		out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - latitudeE6) * scale());
		return out;
	}

	G fromPixels(int x, int y) {
		return newPoint(latitudeE6 - (int) Math.round((y - getHeight() / 2) / scale()),
				longitudeE6 + (int) Math.round((x - getWidth() / 2) / scale()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF3C4A38 : 0xFFEFEBE3);
		drawOverlays(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tap(fromPixels((int) event.getX(), (int) event.getY()));
			invalidate();
		}
		return true;
	}
}
