/*
 * Contract for driving-behaviour results over a date range: a grade, per-day detail as FractionDay
 * entries, and per-day bad-habit counts. updateBadDrivingHabitsTimes answers with a boolean, and
 * listeners are registered for change notifications.
 */
package cw.cex.integrate;

import java.util.ArrayList;

import cw.cex.data.FractionDay;

/** Dates are yyyy-MM-dd. */
public interface IDrivingBehaviorOptimization {
	boolean addDrivingBehaviorOptimizationListener(IDrivingBehaviorOptimizationListener listener);

	boolean removeDrivingBehaviorOptimizationListener(IDrivingBehaviorOptimizationListener listener);

	/** Negative = no grade. */
	int getDrivingBehaviorGrade(String from, String to);

	ArrayList<FractionDay> getDrivingBehaviorGradeDetail(String from, String to);

	ArrayList<BadDrivingHabitsDataTimes> getBadDrivingHabitsTimesList(String from, String to);

	boolean updateBadDrivingHabitsTimes(String from, String to);
}
