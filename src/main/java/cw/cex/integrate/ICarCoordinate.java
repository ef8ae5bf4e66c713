package cw.cex.integrate;

public interface ICarCoordinate {
	/** Requests the car's position; true = request sent, the fix arrives via OnCarCoordinateChanged. */
	boolean getCarCoordinate();

	boolean addCarCoordinateListener(ICarCoordinateListener listener);

	boolean removeCarCoordinateListener(ICarCoordinateListener listener);
}
