package com.torrorix.keydiyentry.util;

import android.os.Build;

import java.nio.charset.Charset;
import java.security.SecureRandom;

/** Builds what the app writes to the key module; each command's first byte is echoed by the module's reply. */
public class PacketBuilder {
	// Key frames: 0x55, key number (1 unlock, 2 lock, 3 panic, 4 trunk, as the module's 0x55 reports), option.
	public static final byte[] unlockFrame = { 0x55, 0x01, 0x00 };
	public static final byte[] lockFrame = { 0x55, 0x02, 0x00 };
	/** Lock and close the windows. */
	public static final byte[] lockWindowsFrame = { 0x55, 0x02, 0x01 };
	public static final byte[] panicFrame = { 0x55, 0x03, 0x00 };
	/** Trunk after another key. */
	public static final byte[] trunkAfterKeyFrame = { 0x55, 0x04, 0x00 };
	/** Trunk, held until the module's timeout. */
	public static final byte[] trunkHoldFrame = { 0x55, 0x04, 0x01 };
	/** Trunk, pressed twice. */
	public static final byte[] trunkTwiceFrame = { 0x55, 0x04, 0x02 };

	private final SecureRandom random = new SecureRandom();

	/** 0x5b + 16 random challenge bytes; the module answers 0x5b + their AES encryption. */
	public byte[] buildChallengePacket() {
		byte[] packet = new byte[17];
		random.nextBytes(packet);
		packet[0] = 0x5b;
		return packet;
	}

	/** Asks the module to check a paired phone; answered by 0xa1 0x01 (go on) or 0xa1 0x00. */
	public byte[] buildPairedCheckCommand() {
		return new byte[] { (byte) 0xa1 };
	}

	/** 0x50 + the password's ASCII bytes; answered by 0x50 0x01 (right) or 0x50 0x00. */
	public byte[] buildPasswordPacket(String password) {
		byte[] text = password.getBytes(Charset.forName("US-ASCII"));
		byte[] packet = new byte[text.length + 1];
		packet[0] = 0x50;
		System.arraycopy(text, 0, packet, 1, text.length);
		return packet;
	}

	/** This phone's name (its model) in UTF-16BE, which the settings screen decodes as "Unicode". */
	public byte[] buildNameBytes() {
		return Build.MODEL.getBytes(Charset.forName("UTF-16BE"));
	}

	/** A data packet of at most 17 bytes: 0x52, offset 0, total length, data (as the service's chunks). */
	public byte[] buildDataPacket(byte[] data) {
		byte[] packet = new byte[data.length + 3];
		packet[0] = 0x52;
		packet[1] = 0;
		packet[2] = (byte) data.length;
		System.arraycopy(data, 0, packet, 3, data.length);
		return packet;
	}
}
