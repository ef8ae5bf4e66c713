/*
 * Holds one track point, with its time, latitude, longitude, speed, direction and elevation,
 * behind getters and setters, and can travel in an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel write and read the six fields in the same order, and that shared order
 * is what brings each value back into the right field.
 */
package cw.cex.integrate;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryTrackData implements Parcelable {
	private String trackTime;
	private double trackLatitude;
	private double trackLongitude;
	private float trackSpeed;
	private float trackDirection;
	private double trackElevation;

	/**
	 * The no-argument constructor leaves the fields at null and zero until they are set; CREATOR
	 * uses it before filling the fields.
	 */
	public HistoryTrackData() {
	}

	public String getTrackTime() {
		return trackTime;
	}

	public void setTrackTime(String trackTime) {
		this.trackTime = trackTime;
	}

	public double getTrackLatitude() {
		return trackLatitude;
	}

	public void setTrackLatitude(double trackLatitude) {
		this.trackLatitude = trackLatitude;
	}

	public double getTrackLongitude() {
		return trackLongitude;
	}

	public void setTrackLongitude(double trackLongitude) {
		this.trackLongitude = trackLongitude;
	}

	public float getTrackSpeed() {
		return trackSpeed;
	}

	public void setTrackSpeed(float trackSpeed) {
		this.trackSpeed = trackSpeed;
	}

	public float getTrackDirection() {
		return trackDirection;
	}

	public void setTrackDirection(float trackDirection) {
		this.trackDirection = trackDirection;
	}

	public double getTrackElevation() {
		return trackElevation;
	}

	public void setTrackElevation(double trackElevation) {
		this.trackElevation = trackElevation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(trackTime);
		dest.writeDouble(trackLatitude);
		dest.writeDouble(trackLongitude);
		dest.writeFloat(trackSpeed);
		dest.writeFloat(trackDirection);
		dest.writeDouble(trackElevation);
	}

	public static final Parcelable.Creator<HistoryTrackData> CREATOR = new Parcelable.Creator<HistoryTrackData>() {
		@Override
		public HistoryTrackData createFromParcel(Parcel in) {
			// Reads straight into the fields in write order; any mismatch would shift every later
			// value.
			HistoryTrackData d = new HistoryTrackData();
			d.trackTime = in.readString();
			d.trackLatitude = in.readDouble();
			d.trackLongitude = in.readDouble();
			d.trackSpeed = in.readFloat();
			d.trackDirection = in.readFloat();
			d.trackElevation = in.readDouble();
			return d;
		}

		@Override
		public HistoryTrackData[] newArray(int size) {
			return new HistoryTrackData[size];
		}
	};
}
