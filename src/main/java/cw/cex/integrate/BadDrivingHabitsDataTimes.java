/*
 * Holds a date string and an int count array, both set once in the constructor; getTimes returns
 * the same array it was given.
 */
package cw.cex.integrate;

/** One day's bad-driving-habit counts. */
public class BadDrivingHabitsDataTimes {
	private String date;
	private int[] times;

	public BadDrivingHabitsDataTimes(String date, int[] times) {
		this.date = date;
		this.times = times;
	}

	public String getDate() {
		return date;
	}

	public int[] getTimes() {
		return times;
	}
}
