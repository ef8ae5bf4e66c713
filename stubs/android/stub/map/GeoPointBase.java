// Stand-in support for the map SDK stand-ins (Google, Baidu, AMap): a point in microdegrees.
package stub.map;

public class GeoPointBase {

	private final int latitudeE6, longitudeE6;

	public GeoPointBase(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
