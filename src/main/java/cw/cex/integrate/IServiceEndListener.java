/*
 * Single no-argument callback, serviceEnd, which passes no data to the listener.
 */
package cw.cex.integrate;

public interface IServiceEndListener {
	void serviceEnd();
}
