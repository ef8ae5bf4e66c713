/*
 * Mutable holder for one car position fix: time, latitude, longitude, altitude, orientation,
 * precision and speed. It is filled through setters and handed to
 * ICarCoordinateListener.OnCarCoordinateChanged.
 */
package cw.cex.integrate;

public class CarCoordinate {
	/**
	 * Kept as text exactly as the setter received it; nothing here parses or checks it.
	 */
	private String time;
	private double latitude;
	private double longitude;
	private double altitude;
	private float orientation;
	private float precision;
	private float speed;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getOrientation() {
		return orientation;
	}

	public void setOrientation(float orientation) {
		this.orientation = orientation;
	}

	public float getPrecision() {
		return precision;
	}

	public void setPrecision(float precision) {
		this.precision = precision;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}
}
