package cw.cex.integrate;

public interface IMileageAndFuelDay {
	boolean addMileageAndFuelDayListener(IMileageAndFuelDayListener listener);

	boolean removeMileageAndFuelDayListener(IMileageAndFuelDayListener listener);

	void deleteMileageFuelForDay();

	/** Fetches the range (GMT) from the platform; true = request sent. */
	boolean getMileageAndFuelDay(String startGMT, String endGMT, int type);

	/** Loads the stored range (local time); answers via OnLoadedHistoryTarckData. */
	void getHistoryTrackData(String start, String end);
}
