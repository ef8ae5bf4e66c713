/*
 * Callbacks for state change, waiting and finish; only the finish callback returns a value.
 */
package cw.cex.integrate;

public interface IManualFortifyListener {
	void OnFortificationStateChange(IManualFortify obj, boolean state);

	void OnFortificationWaiting(IManualFortify obj);

	boolean OnFortificationFinsh(IManualFortify obj, boolean state);
}
