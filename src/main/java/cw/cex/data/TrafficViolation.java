package cw.cex.data;

import cw.cex.integrate.IViolation;

/** Traffic violations of one device; registered with its director as IViolationReceiver. */
public class TrafficViolation implements IViolation, IViolationReceiver {

	public TrafficViolation(String cexNumber) {
	}
}
