/*
 * Holds one stored message: id, type, note, time, data and both coordinates. Everything is set
 * once in the constructor, and the message can travel in an Android Parcel. Nothing here checks
 * the values, and the coordinates stay strings.
 */
package cw.cex.integrate;

import android.os.Parcel;
import android.os.Parcelable;

/** One stored message (navigation info, insurance message...). */
public class InfoManagerData implements Parcelable {
	private long id;
	private int infoType;
	private String infoNote;
	private String infoTime;
	private String infoData;
	private String latitude;
	private String longitude;

	public InfoManagerData(long id, int infoType, String infoNote, String infoTime, String infoData,
			String latitude, String longitude) {
		this.id = id;
		this.infoType = infoType;
		this.infoNote = infoNote;
		this.infoTime = infoTime;
		this.infoData = infoData;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public long getId() {
		return id;
	}

	public int getInfoType() {
		return infoType;
	}

	public String getInfoNote() {
		return infoNote;
	}

	public String getInfoTime() {
		return infoTime;
	}

	public String getInfoData() {
		return infoData;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in constructor-argument order, so createFromParcel can pass the reads straight
		// to the constructor.
		dest.writeLong(id);
		dest.writeInt(infoType);
		dest.writeString(infoNote);
		dest.writeString(infoTime);
		dest.writeString(infoData);
		dest.writeString(latitude);
		dest.writeString(longitude);
	}

	public static final Parcelable.Creator<InfoManagerData> CREATOR = new Parcelable.Creator<InfoManagerData>() {
		@Override
		public InfoManagerData createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so each read lands in the parameter matching
			// the order writeToParcel used.
			return new InfoManagerData(in.readLong(), in.readInt(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public InfoManagerData[] newArray(int size) {
			return new InfoManagerData[size];
		}
	};
}
