// Stand-in support for the map SDK stand-ins (Google, Baidu, AMap): the items of an ItemizedOverlay.
package stub.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemSet<G extends GeoPointBase, I extends OverlayItemBase<G>> {

	public final List<I> items = new ArrayList<I>();
	public int focused = -1;
	private final Drawable defaultMarker;

	public ItemSet(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	public static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	/** Draws the drawable with its bounds taken relative to (x, y); no shadows. */
	public static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		if (shadow)
			return;
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}

	private Drawable marker(I item) {
		Drawable m = item.getMarker(0);
		return m != null ? m : defaultMarker;
	}

	/** Draws every item's marker at its point, the focused item last (on top). */
	public void draw(Canvas canvas, MapViewBase<G> view) {
		for (int i = 0; i < items.size(); i++)
			if (i != focused)
				drawItem(canvas, view, items.get(i));
		if (focused >= 0 && focused < items.size())
			drawItem(canvas, view, items.get(focused));
	}

	private void drawItem(Canvas canvas, MapViewBase<G> view, I item) {
		Point p = view.toPixels(item.getPoint(), null);
		drawAt(canvas, marker(item), p.x, p.y, false);
	}

	/** Index of the topmost item whose marker covers the point, or -1. */
	public int hit(MapViewBase<G> view, G point) {
		Point t = view.toPixels(point, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point p = view.toPixels(items.get(i).getPoint(), null);
			if (marker(items.get(i)).getBounds().contains(t.x - p.x, t.y - p.y))
				return i;
		}
		return -1;
	}
}
