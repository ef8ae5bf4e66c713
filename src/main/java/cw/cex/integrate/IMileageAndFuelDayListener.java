package cw.cex.integrate;

import java.util.ArrayList;
import java.util.List;

public interface IMileageAndFuelDayListener {
	/** progress 0..100 */
	void OnLoadingMileageAndFuelDay(IMileageAndFuelDay obj, int progress);

	void OnLoadMileageAndFuelDayFinish(MileageFuelForDayPicData picData, ArrayList<MileageFuelForDayData> datas);

	void OnAddMileageAndFuelDayFinish();

	void OnRecevierOpData(List<MileageFuelForDayData> list, float[] sum, int[] alarm);

	/**
	 * sum: total fuel, total mileage, average fuel, driving minutes; driverData: sudden braking,
	 * sudden acceleration, quick turn, high rpm, mismatch, speeding.
	 */
	void OnLoadedHistoryTarckData(ArrayList<MileageFuelForDayData> datas, List<MileageFuelForDayData> events,
			float[] sum, int[] driverData);
}
