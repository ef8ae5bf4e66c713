/*
 * Receives car-maintenance callbacks: changed data, a size while platform records load, the full
 * record list when loading finishes, and a result notice.
 */
package cw.cex.integrate;

import java.util.List;

public interface ICarMaintainingListener {
	public void OnChangesData(CarMaintainingData newData);
	public void OnLoadingPlatformMaintainRecard(ICarMaintaining carMaintaining, int iMaintainRecardSize);
	public void OnLoadPlatformMaintainRecardFinish(ICarMaintaining carMaintaining, List<CarMaintainingData> allMaintainingData);
	public void OnMaintainceResult();
}
