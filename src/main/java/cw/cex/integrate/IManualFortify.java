/*
 * Sets and reads the car's fortification state, with listeners registered to hear the outcome.
 */
package cw.cex.integrate;

public interface IManualFortify {
	boolean addManualFortifyListener(IManualFortifyListener listener);

	boolean removeManualFortifyListener(IManualFortifyListener listener);

	/** true = request sent. */
	boolean setFortificationState(boolean state);

	boolean getPaltformFortificationState();
}
