/*
 * Holds a fault code and the time it occurred, both as strings set once in the constructor;
 * IFaultCodeListener callbacks deliver lists of these.
 */
package cw.cex.integrate;

public class FaultCodeData {
	private String faultCode;
	private String faultOccurTime;

	public FaultCodeData(String faultCode, String faultOccurTime) {
		this.faultCode = faultCode;
		this.faultOccurTime = faultOccurTime;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultOccurTime() {
		return faultOccurTime;
	}
}
