// Stand-in support for the map SDK stand-ins (Google, Baidu, AMap): an overlay item.
package stub.map;

import android.graphics.drawable.Drawable;

public class OverlayItemBase<G extends GeoPointBase> {

	private final G point;
	private final String title, snippet;
	private Drawable marker;

	public OverlayItemBase(G point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public G getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null: the overlay then draws its default marker. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
