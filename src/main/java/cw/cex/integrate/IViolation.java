/*
 * Declares no methods; TrafficViolation implements it alongside IViolationReceiver.
 */
package cw.cex.integrate;

public interface IViolation {
}
