/*
 * A method-free interface, registered through IProtocolHelper.addIViolationReceiver.
 */
package cw.cex.data;

public interface IViolationReceiver {
}
