package cw.cex.data;

import cw.cex.integrate.IDeviceStatus;

/** Status of one device. */
public class DeviceStatus implements IDeviceStatus {

	public DeviceStatus(String cexNumber) {
	}
}
