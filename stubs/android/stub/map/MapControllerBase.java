// Stand-in support for the map SDK stand-ins (Google, Baidu, AMap): moves and zooms the map view.
package stub.map;

public class MapControllerBase<G extends GeoPointBase> {

	private final MapViewBase<G> view;

	protected MapControllerBase(MapViewBase<G> view) {
		this.view = view;
	}

	public void animateTo(G point) {
		view.latitudeE6 = point.getLatitudeE6();
		view.longitudeE6 = point.getLongitudeE6();
		view.postInvalidate();
	}

	public int setZoom(int zoomLevel) {
		view.zoom = Math.max(1, Math.min(zoomLevel, 21));
		view.postInvalidate();
		return view.zoom;
	}
}
