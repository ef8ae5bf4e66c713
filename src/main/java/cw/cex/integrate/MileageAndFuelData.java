/*
 * Holds one day's totals, set only by the constructor; the date stays the string it was given,
 * with no parsing or check of its format.
 */
package cw.cex.integrate;

/** One day's mileage (km), fuel (l) and driving time (minutes). */
public class MileageAndFuelData {
	private String date;
	private double mileage;
	private double fuel;
	private int time;

	public MileageAndFuelData(String date, double mileage, double fuel, int time) {
		this.date = date;
		this.mileage = mileage;
		this.fuel = fuel;
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public double getMileage() {
		return mileage;
	}

	public double getFuel() {
		return fuel;
	}

	public int getTime() {
		return time;
	}
}
