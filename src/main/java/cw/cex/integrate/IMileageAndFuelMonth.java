/*
 * Contract for range totals: mileage, fuel and driving time, plus per-period rows from
 * getMileageAndFuelMonth. requestServerMileageAndFuelMonth answers with a boolean, and listeners
 * are registered for change notifications.
 */
package cw.cex.integrate;

import java.util.ArrayList;

/** Dates are yyyy-MM-dd. */
public interface IMileageAndFuelMonth {
	boolean addMileageAndFuelMonthListener(IMileageAndFuelMonthListener listener);

	boolean removeMileageAndFuelMonthListener(IMileageAndFuelMonthListener listener);

	/** km */
	double getCountMileage(String from, String to);

	/** litres */
	double getCountFuel(String from, String to);

	/** minutes */
	int getCountTime(String from, String to);

	ArrayList<MileageAndFuelData> getMileageAndFuelMonth(String from, String to);

	boolean requestServerMileageAndFuelMonth(String from, String to);
}
