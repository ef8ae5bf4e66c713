package cw.cex.data;

import cw.cex.integrate.ICarMaintaining;
import cw.cex.integrate.IDataStorageLocation;

/** Maintenance records of one device; it keeps nothing locally, so ClearCache has nothing to empty. */
public class CarMaintaining implements ICarMaintaining, IDataStorageLocation {

	public CarMaintaining(String cexNumber) {
	}

	@Override
	public void ClearCache() {
	}
}
