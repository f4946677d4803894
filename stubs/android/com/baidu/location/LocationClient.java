/*
 * Stand-in for Baidu's location SDK client (a device service no registry serves here): it keeps its
 * options and whether it runs, and delivers no location.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	public void start() {
		started = true;
	}

	public void requestLocation() {
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
