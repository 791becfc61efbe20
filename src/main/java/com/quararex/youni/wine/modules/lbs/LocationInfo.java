/*
 * Holds a position and search radius for location requests, plus an address holder that both
 * constructors create.
 */
package com.quararex.youni.wine.modules.lbs;

public final class LocationInfo {
	/**
	 * -1 marks coordinates and radius left unset by the no-argument constructor.
	 */
	public double longitude = -1;
	public double latitude = -1;
	public double radius = -1;
	public AddressInfo address;
	public LocationInfo() {
		address = new AddressInfo();
	}
	public LocationInfo(double longitude, double latitude, double radius) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
		address = new AddressInfo();
	}
	public static final class AddressInfo {
		public String country;
		public String adminArea;
		public String locality;
	}
}
