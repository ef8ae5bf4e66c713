/*
 * Sends a POSITION request through the device's connection director and, when the answer code is
 * zero, turns the five payload fields into a CarCoordinate for every registered listener.
 * Registration calls and the answer callback share one listener list. The callback walks a copy of
 * that list, so a listener may unregister itself while it is being told.
 */
package cw.cex.data;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.ICarCoordinate;
import cw.cex.integrate.ICarCoordinateListener;
import cw.cex.logical.ConnectionDirector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The car's position, asked from the platform (POSITION); the fix goes to the listeners on the main thread. */
public class AppCarCoordinate implements ICarCoordinate {

	private String mCexNumber;
	private List<ICarCoordinateListener> mListeners = new ArrayList<ICarCoordinateListener>();

	public AppCarCoordinate(String cexNumber) {
		mCexNumber = cexNumber;
	}

	@Override
	public boolean getCarCoordinate() {
		ConnectionDirector director = (ConnectionDirector) CEXContext.getConnectionDirector(mCexNumber);
		return director.sendRequest("POSITION", new ConnectionDirector.IAnswer() {
			@Override
			public void onAnswer(int code, String[] payload) {
				// A nonzero code ends the answer quietly, and no listener is called.
				if (code != 0) {
					return;
				}
				// Device time is UTC "yyMMddHHmmss", as the screens parse it.
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				CarCoordinate coordinate = new CarCoordinate();
				// payload[0] is epoch milliseconds. Formatted in UTC, a value of 0 becomes
				// "700101000000". The fields after it are, in order, latitude, longitude, speed
				// and orientation.
				coordinate.setTime(sdf.format(new Date(Long.parseLong(payload[0]))));
				coordinate.setLatitude(Double.parseDouble(payload[1]));
				coordinate.setLongitude(Double.parseDouble(payload[2]));
				coordinate.setSpeed(Float.parseFloat(payload[3]));
				coordinate.setOrientation(Float.parseFloat(payload[4]));
				// The list is copied so that add or remove calls made from inside a listener do
				// not disturb this loop.
				for (ICarCoordinateListener listener : new ArrayList<ICarCoordinateListener>(mListeners)) {
					listener.OnCarCoordinateChanged(coordinate);
				}
			}
		});
	}

	@Override
	public boolean addCarCoordinateListener(ICarCoordinateListener listener) {
		// Duplicates are refused, so each listener is told once per fix.
		if (mListeners.contains(listener)) {
			return false;
		}
		return mListeners.add(listener);
	}

	@Override
	public boolean removeCarCoordinateListener(ICarCoordinateListener listener) {
		return mListeners.remove(listener);
	}
}
