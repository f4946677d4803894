/*
 * Stand-in for Baidu's location SDK options: it keeps what the app sets.
 */
package com.baidu.location;

/**
 * Setters only store values; LocationMode lacks the Battery_Saving and Device_Sensors modes of
 * Baidu's SDK.
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	public LocationMode mode;
	public String coorType;
	public int scanSpan;
	public boolean needAddress, openGps, locationNotify, ignoreKillProcess;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationNotify(boolean locationNotify) {
		this.locationNotify = locationNotify;
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
		this.ignoreKillProcess = ignoreKillProcess;
	}
}
