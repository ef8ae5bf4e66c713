/*
 * Keeps one lazily created module object per device number for each data area (preferences,
 * connection, fortify, tracks, faults, maintenance and more) in static HashMaps, plus single
 * shared instances for the global config, the map engine chooser and alarm management. Each
 * per-device getter creates the object the first time a number is seen, stores it, and returns the
 * stored one afterwards, so all callers passing the same number share one instance. The
 * no-argument connection getter takes its number from the global config's default device user
 * name, so its result depends on what the global config holds at call time.
 */
package cw.cex.integrate;

import cw.cex.data.AppCarCoordinate;
import cw.cex.data.BusinessInfo;
import cw.cex.data.CarMaintaining;
import cw.cex.data.DeviceStatus;
import cw.cex.data.DrivingBehaviorOptimization;
import cw.cex.data.FaultCode;
import cw.cex.data.GlobalConfig;
import cw.cex.data.HistoryTrack;
import cw.cex.data.InfoManager;
import cw.cex.data.ManualFortify;
import cw.cex.data.MapEngineChooser;
import cw.cex.data.MileageAndFuel;
import cw.cex.data.MileageFuelForDay;
import cw.cex.data.Preference;
import cw.cex.data.Statistics;
import cw.cex.data.TrafficViolation;
import cw.cex.logical.ConnectionDirector;
import cw.cex.ui.AlarmManage.AlarmInfoManage;
import cw.cex.ui.AlarmManage.IAlarmInfoManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the per-device module instances, created lazily and cached by CEX number.
 */
public class CEXContext {
	// preference
	private static IPreference mPreference = null;
	/**
	 * Each map here is keyed by device number and holds one instance per number; the paired
	 * m-field holds only the most recently created instance and is not what the getters return.
	 */
	private static Map<String, Object> preferenceMap = new HashMap<String, Object>();
	private static IConnectionDirector mConnectionDirector = null;
	private static IManualFortify mManualFortify = null;
	private static Map<String, Object> manualFortifyMap = new HashMap<String, Object>();
	private static IFaultCode mFaultCode = null;
	private static Map<String, Object> faultCodeMap = new HashMap<String, Object>();
	private static IHistoryTrack mHistoryTrack = null;
	private static Map<String, Object> historyTrackMap = new HashMap<String, Object>();
	private static IInfoManager mInfoManager = null;
	private static Map<String, Object> infoManagerMap = new HashMap<String, Object>();
	private static ICarMaintaining mMaintaining = null;
	private static Map<String, Object> maintainingMap = new HashMap<String, Object>();
	private static ICarCoordinate mCarCoordinate = null;
	private static Map<String, Object> carCoordinateMap = new HashMap<String, Object>();
	private static IDrivingBehaviorOptimization mDrivingBehaviorOptimization = null;
	private static Map<String, Object> drivingBehaviorOptimizationMap = new HashMap<String, Object>();
	private static IMileageAndFuelMonth mMileageAndFuelMonth = null;
	private static Map<String, Object> mileageAndFuelMonthMap = new HashMap<String, Object>();
	private static IMileageAndFuelDay mMileageAndFuelDay = null;
	private static Map<String, Object> mileageAndFuelDayMap = new HashMap<String, Object>();
	private static IGlobalConfig mGlobalConfig = null;
	private static IDeviceStatus mDeviceStatus = null;
	private static Map<String, Object> deviceStatusMap = new HashMap<String, Object>();
	private static IMapEngineChooser mMapEngineChooser = null;
	private static IStatistics mIStatistics = null;
	/**
	 * Unlike the other maps, this one starts null; getIStatistics creates it on first use.
	 */
	private static Map<String, Object> iStatisticsMap = null;
	/**
	 * Keyed by device number; addConnectionDirector replaces entries and deleteConnectionDirector
	 * drops them.
	 */
	private static Map<String, Object> directorMap = new HashMap<String, Object>();
	private static IAlarmInfoManage mAlarmInfoManage = null;
	private static Map<String, Object> violationMap = new HashMap<String, Object>();
	private static IViolation mViolation = null;
	private static IBusiness mBusiness = null;
	private static Map<String, Object> BusinessMap = new HashMap<String, Object>();

	/**
	 * Example: calling getPreference("A") twice builds Preference("A") once and returns the same
	 * object both times. A later getPreference("B") adds a second entry and overwrites
	 * mPreference, but "A" still maps to its own instance. The getters for the other modules,
	 * except the connection director, follow this same pattern.
	 */
	public static IPreference getPreference(String cexNumber) {
		if (preferenceMap == null) {
			preferenceMap = new HashMap<String, Object>();
		}
		// A key mapped to null is treated like a missing key and gets a fresh instance.
		if (preferenceMap.get(cexNumber) == null) {
			mPreference = new Preference(cexNumber);
			preferenceMap.put(cexNumber, mPreference);
		}
		return (IPreference) preferenceMap.get(cexNumber);
	}

	/**
	 * Uses the global config's default device user name as the device number.
	 */
	public static IConnectionDirector getConnectionDirector() {
		return getConnectionDirector(getCurrentCexNumber());
	}

	public static IConnectionDirector getConnectionDirector(String cexNumber) {
		// Creation goes through addConnectionDirector; the null-map test comes first so that get
		// is never called on a null map.
		if (directorMap == null || directorMap.get(cexNumber) == null) {
			addConnectionDirector(cexNumber);
		}
		return (IConnectionDirector) directorMap.get(cexNumber);
	}

	public static IManualFortify getManualFortify(String cexNumber) {
		if (manualFortifyMap == null) {
			manualFortifyMap = new HashMap<String, Object>();
		}
		if (manualFortifyMap.get(cexNumber) == null) {
			mManualFortify = new ManualFortify(cexNumber);
			manualFortifyMap.put(cexNumber, mManualFortify);
		}
		return (IManualFortify) manualFortifyMap.get(cexNumber);
	}

	public static IHistoryTrack getHistoryTrack(String cexNumber) {
		if (historyTrackMap == null) {
			historyTrackMap = new HashMap<String, Object>();
		}
		if (historyTrackMap.get(cexNumber) == null) {
			mHistoryTrack = new HistoryTrack(cexNumber);
			historyTrackMap.put(cexNumber, mHistoryTrack);
		}
		return (IHistoryTrack) historyTrackMap.get(cexNumber);
	}

	public static IInfoManager getInfoManager(String cexNumber) {
		if (infoManagerMap == null) {
			infoManagerMap = new HashMap<String, Object>();
		}
		if (infoManagerMap.get(cexNumber) == null) {
			mInfoManager = new InfoManager(cexNumber);
			infoManagerMap.put(cexNumber, mInfoManager);
		}
		return (IInfoManager) infoManagerMap.get(cexNumber);
	}

	public static IFaultCode getFaultCode(String cexNumber) {
		if (faultCodeMap == null) {
			faultCodeMap = new HashMap<String, Object>();
		}
		if (faultCodeMap.get(cexNumber) == null) {
			mFaultCode = new FaultCode(cexNumber);
			faultCodeMap.put(cexNumber, mFaultCode);
		}
		return (IFaultCode) faultCodeMap.get(cexNumber);
	}

	public static ICarMaintaining getMaintaining(String cexNumber) {
		if (maintainingMap == null) {
			maintainingMap = new HashMap<String, Object>();
		}
		if (maintainingMap.get(cexNumber) == null) {
			mMaintaining = new CarMaintaining(cexNumber);
			maintainingMap.put(cexNumber, mMaintaining);
		}
		return (ICarMaintaining) maintainingMap.get(cexNumber);
	}

	public static ICarCoordinate getCarCoordinate(String cexNumber) {
		if (carCoordinateMap == null) {
			carCoordinateMap = new HashMap<String, Object>();
		}
		if (carCoordinateMap.get(cexNumber) == null) {
			mCarCoordinate = new AppCarCoordinate(cexNumber);
			carCoordinateMap.put(cexNumber, mCarCoordinate);
		}
		return (ICarCoordinate) carCoordinateMap.get(cexNumber);
	}

	public static IDrivingBehaviorOptimization getDrivingBehaviorOptimization(
			String cexNumber) {
		if (drivingBehaviorOptimizationMap == null) {
			drivingBehaviorOptimizationMap = new HashMap<String, Object>();
		}
		if (drivingBehaviorOptimizationMap.get(cexNumber) == null) {
			mDrivingBehaviorOptimization = new DrivingBehaviorOptimization(
					cexNumber);
			drivingBehaviorOptimizationMap.put(cexNumber,
					mDrivingBehaviorOptimization);
		}
		return (IDrivingBehaviorOptimization) drivingBehaviorOptimizationMap
				.get(cexNumber);
	}

	/**
	 * Month data is backed by MileageAndFuel, while the day getter below uses MileageFuelForDay.
	 */
	public static IMileageAndFuelMonth getMileageAndFuelMonth(String cexNumber) {
		if (mileageAndFuelMonthMap == null) {
			mileageAndFuelMonthMap = new HashMap<String, Object>();
		}
		if (mileageAndFuelMonthMap.get(cexNumber) == null) {
			mMileageAndFuelMonth = new MileageAndFuel(cexNumber);
			mileageAndFuelMonthMap.put(cexNumber, mMileageAndFuelMonth);
		}
		return (IMileageAndFuelMonth) mileageAndFuelMonthMap.get(cexNumber);
	}

	public static IMileageAndFuelDay getMileageAndFuelDay(String cexNumber) {
		if (mileageAndFuelDayMap == null) {
			mileageAndFuelDayMap = new HashMap<String, Object>();
		}
		if (mileageAndFuelDayMap.get(cexNumber) == null) {
			mMileageAndFuelDay = new MileageFuelForDay(cexNumber);
			mileageAndFuelDayMap.put(cexNumber, mMileageAndFuelDay);
		}
		return (IMileageAndFuelDay) mileageAndFuelDayMap.get(cexNumber);
	}

	/**
	 * One GlobalConfig shared by all devices, created on first call; getCurrentCexNumber reads
	 * from it.
	 */
	public static IGlobalConfig getGlobalConfig() {
		if (mGlobalConfig == null) {
			mGlobalConfig = new GlobalConfig();
		}
		return mGlobalConfig;
	}

	public static IDeviceStatus getDeviceStatus(String cexNumber) {
		if (deviceStatusMap == null) {
			deviceStatusMap = new HashMap<String, Object>();
		}
		if (deviceStatusMap.get(cexNumber) == null) {
			mDeviceStatus = new DeviceStatus(cexNumber);
			deviceStatusMap.put(cexNumber, mDeviceStatus);
		}
		return (IDeviceStatus) deviceStatusMap.get(cexNumber);
	}

	/**
	 * Single map engine chooser, created on first call and shared by all devices.
	 */
	public static IMapEngineChooser getMapEngineChooser() {
		if (mMapEngineChooser == null) {
			mMapEngineChooser = new MapEngineChooser();
		}
		return mMapEngineChooser;
	}

	public static IStatistics getIStatistics(String cexNumber) {
		if (iStatisticsMap == null) {
			iStatisticsMap = new HashMap<String, Object>();
		}
		if (iStatisticsMap.get(cexNumber) == null) {
			mIStatistics = new Statistics(cexNumber);
			iStatisticsMap.put(cexNumber, mIStatistics);
		}
		return (IStatistics) iStatisticsMap.get(cexNumber);
	}

	/**
	 * Always builds a new ConnectionDirector and replaces any existing entry for the number, so a
	 * caller still holding the old director has one the map no longer returns. The result is
	 * always true.
	 */
	public static boolean addConnectionDirector(String cexNumber) {
		if (directorMap == null) {
			directorMap = new HashMap<String, Object>();
		}
		mConnectionDirector = new ConnectionDirector(cexNumber);
		directorMap.put(cexNumber, mConnectionDirector);
		return true;
	}

	/**
	 * Only removes the map entry and calls nothing on the removed director. Returns false only
	 * when the map is null, and true even when no entry existed for the number.
	 */
	public static boolean deleteConnectionDirector(String cexNumber) {
		boolean result = true;
		if (directorMap == null) {
			result = false;
		} else {
			directorMap.remove(cexNumber);
		}
		return result;
	}

	/**
	 * Supplies the device number for the no-argument getConnectionDirector.
	 */
	public static String getCurrentCexNumber() {
		return getGlobalConfig().getDefaultDeviceUserName();
	}

	public static void CreateSeriesDirector() {

	}

	/**
	 * Single alarm manager shared by all devices, created on first call.
	 */
	public static IAlarmInfoManage getAlarmInfoManage() {
		if (mAlarmInfoManage == null) {
			mAlarmInfoManage = new AlarmInfoManage();
		}
		return mAlarmInfoManage;
	}

	/**
	 * Builds a fresh list on each call, so changes to the list do not touch directorMap; its order
	 * follows HashMap iteration and is not fixed.
	 */
	public static List<IConnectionDirector> getAllIConnectionDiretor() {
		List<IConnectionDirector> connectionDirector = new ArrayList<IConnectionDirector>();
		Iterator iterator = directorMap.entrySet().iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry mapentry = (Map.Entry) iterator.next();
			// Entries whose key is the empty string are left out of the result.
			if (!mapentry.getKey().equals("")) {
				connectionDirector
						.add((IConnectionDirector) mapentry.getValue());
			}

		}
		return connectionDirector;
	}

	/**
	 * Same create-once-per-number pattern, backed by TrafficViolation instances.
	 */
	public static IViolation getTrafficViolation(String cexNumber) {
		if (violationMap == null)
			violationMap = new HashMap<String, Object>();

		if (violationMap.get(cexNumber) == null) {
			mViolation = new TrafficViolation(cexNumber);
			violationMap.put(cexNumber, mViolation);
		}

		return (IViolation) violationMap.get(cexNumber);
	}

	/**
	 * Same create-once-per-number pattern, backed by BusinessInfo instances.
	 */
	public static IBusiness getBusinessInfo(String cexNumber) {
		if (BusinessMap == null)
			BusinessMap = new HashMap<String, Object>();

		if (BusinessMap.get(cexNumber) == null) {
			mBusiness = new BusinessInfo(cexNumber);
			BusinessMap.put(cexNumber, mBusiness);
		}

		return (IBusiness) BusinessMap.get(cexNumber);
	}

}
