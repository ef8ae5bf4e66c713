/*
 * Change and progress callbacks; only the progress callback carries a value.
 */
package cw.cex.integrate;

public interface IMileageAndFuelMonthListener {
	void OnMileageAndFuelMonthChange();

	void OnComprehensiveFuelConsumptionChange();

	void OnMileageAndFuelMonthPer(int per);
}
