/*
 * Callbacks for IFaultCode: the update with codes and battery state, loading progress, and the
 * loaded list.
 */
package cw.cex.integrate;

import java.util.List;

public interface IFaultCodeListener {
	/** batteryState 1 = low battery. */
	void OnIFaultCodeUpdate(IFaultCode obj, List<FaultCodeData> faultCodeData, byte batteryState);

	void OnLoadingFaultCodeData(IFaultCode obj, int i);

	void OnLoadedFaultCodeData(IFaultCode obj, List<FaultCodeData> faultCodeData);
}
