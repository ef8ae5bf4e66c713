// Stand-in for the AMap (MapABC) SDK (com.amap.mapapi.map): the Activity that hosts a MapView.
package com.amap.mapapi.map;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
