/*
 * Change and loading callbacks for IDrivingBehaviorOptimization; only the grade and loading-state
 * callbacks carry a value.
 */
package cw.cex.integrate;

public interface IDrivingBehaviorOptimizationListener {
	void OnDrivingBehaviorGradeChange(float grade);

	void OnIdlerTimeChange();

	void OnBadDrivingHabitsTimeChange();

	void OnBadDrivingHabitsTimesChange();

	void OnDrivingBehaviorOptimizationLoadingDataState(int state);

	void OnDrivingBehaviorOptimizationLoadingDataFinish();
}
