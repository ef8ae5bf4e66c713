/*
 * Callbacks for ICarCoordinate: a new fix, loading progress, and the end of loading.
 */
package cw.cex.integrate;

public interface ICarCoordinateListener {
	void OnCarCoordinateChanged(CarCoordinate obj);

	void OnCarCoordinateLoadingDataState(ICarCoordinate obj, int progress);

	void OnCarCoordinateLoadingDataFinish(ICarCoordinate obj);
}
