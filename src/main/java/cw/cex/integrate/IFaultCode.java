package cw.cex.integrate;

public interface IFaultCode {
	boolean addIFaultCodeListener(IFaultCodeListener listener);

	boolean removeIFaultCodeListener(IFaultCodeListener listener);

	/** true = request sent; the result arrives via OnIFaultCodeUpdate. */
	boolean updatePlatformFaultCodeData();

	/** null when the code is unknown. */
	String getFaultCodeDetails(String faultCode);
}
