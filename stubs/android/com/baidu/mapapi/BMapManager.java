// Stand-in for the Baidu map SDK (com.baidu.mapapi): the map engine; no network, it only keeps its state.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {

	private String key;
	boolean started;

	public BMapManager(Application application) {
	}

	/** listener: the SDK's general listener (events are never reported by the stand-in). */
	public boolean init(String key, Object listener) {
		this.key = key;
		return true;
	}

	/** Starts the engine; it needs init first. */
	public boolean start() {
		started = key != null;
		return started;
	}

	public boolean stop() {
		started = false;
		return true;
	}

	public void destroy() {
		started = false;
		key = null;
	}
}
