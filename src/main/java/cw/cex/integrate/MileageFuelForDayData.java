/*
 * Holds one point of a day's drive, set once by the constructor and only read afterwards. Speed
 * and gpsSpeed are kept apart as two floats, and the time stays a string, so callers that order or
 * compare points must parse it first.
 */
package cw.cex.integrate;

/** A track point (dboFlag 0) or a driving event (dboFlag 1..6); time is yyyy-MM-dd HH:mm:ss. */
public class MileageFuelForDayData {
	private String time;
	private double latitude;
	private double longitude;
	private float speed;
	private float gpsSpeed;
	private float direction;
	private double altitude;
	/**
	 * A byte holds the flag values 0 to 6 named above; nothing here checks that range.
	 */
	private byte dboFlag;

	public MileageFuelForDayData(String time, double latitude, double longitude, float speed, float gpsSpeed,
			float direction, double altitude, byte dboFlag) {
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.gpsSpeed = gpsSpeed;
		this.direction = direction;
		this.altitude = altitude;
		this.dboFlag = dboFlag;
	}

	public String getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getSpeed() {
		return speed;
	}

	public float getGpsSpeed() {
		return gpsSpeed;
	}

	public float getDirection() {
		return direction;
	}

	public double getAltitude() {
		return altitude;
	}

	public byte getDboFlag() {
		return dboFlag;
	}
}
