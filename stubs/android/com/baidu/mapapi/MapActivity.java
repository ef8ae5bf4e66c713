// Stand-in for the Baidu map SDK (com.baidu.mapapi): the Activity that hosts a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Binds the activity's MapViews to the map engine: works once the engine is started. */
	public boolean initMapActivity(BMapManager manager) {
		return manager.started;
	}

	protected abstract boolean isRouteDisplayed();
}
