/*
 * Holds one dealer's record as plain getters and setters; DealerAdapter reads its name, contact,
 * phone and address for display.
 */
package com.torrorix.keydiyentry.model;

/** A dealer: coordinates are kept as the strings the server sends, distance in metres from the fix. */
public class GeoLocation {
	private String name;
	private String contact;
	private String phone;
	private String address;
	/**
	 * Kept as text, so a caller must parse it before any arithmetic, and an empty or malformed
	 * value fails only at that point.
	 */
	private String longitude;
	private String latitude;
	/**
	 * 0 until setDistance is called.
	 */
	private float distance;
	/**
	 * Set but never read here, as there is no getter.
	 */
	private String remark;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
