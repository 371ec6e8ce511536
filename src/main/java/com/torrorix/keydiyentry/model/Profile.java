/*
 * Plain record of one paired key module with getters and setters. PairedDeviceAdapter shows its
 * name and address, and CommonUtil.indexOfDevice looks one up by address.
 */
package com.torrorix.keydiyentry.model;

/** A paired key module as DeviceDatabase stores it: type is the skin image name ("none" when unset). */
public class Profile {
	private String name;
	/**
	 * The module's MAC; lookups compare it case-insensitively, so "aa:bb:…" matches "AA:BB:…".
	 */
	private String address;
	private String password;
	private String type;
	private String version;
	private String remark;
	private String extra;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
}
