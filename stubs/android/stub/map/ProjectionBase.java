// Stand-in support for the map SDK stand-ins (Google, Baidu, AMap): linear projection around the map centre.
package stub.map;

import android.graphics.Point;

public class ProjectionBase<G extends GeoPointBase> {

	private final MapViewBase<G> view;

	protected ProjectionBase(MapViewBase<G> view) {
		this.view = view;
	}

	public Point toPixels(G in, Point out) {
		return view.toPixels(in, out);
	}

	public G fromPixels(int x, int y) {
		return view.fromPixels(x, y);
	}
}
