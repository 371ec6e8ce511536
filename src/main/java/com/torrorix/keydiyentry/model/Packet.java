package com.torrorix.keydiyentry.model;

/** A phone key paired with the module: its name and its 16-byte id. */
public class Packet {
	private String label;
	private byte[] data;

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
}
