// Stand-in for the Baidu location SDK (native, not served by any registry): which providers
// LocationClient asks and how often.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	int scanSpan;
	String coorType = "gcj02";

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Addresses are not looked up with a fix (GeoCoder does that), so any type is accepted. */
	public void setAddrType(String addrType) {
	}

	/**
	 * The device's fix stands for gcj02 (the default); "bd09ll" hands it on converted to the map's
	 * coordinates.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Periodic fixes every scanSpan ms after start(); below 1000 only requestLocation gives one. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** The stand-in keeps no cache of its own. */
	public void disableCache(boolean disable) {
	}
}
