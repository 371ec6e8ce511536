package com.torrorix.keydiyentry.util;

import android.os.Environment;

/** UUIDs of the key module's GATT service, and the folders of the recorded sounds. */
public class Constants2 {
	public static final String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
	/** The characteristic the module notifies its replies on. */
	public static final String notifyCharUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
	/** The characteristic the app writes its commands to. */
	public static final String writeCharUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
	/** OAD image identify characteristic (notifies the module's image header). */
	public static final String otaReadUuid = "f000ffc1-0451-4000-b000-000000000000";
	public static final String unlockDirPath = Environment.getExternalStorageDirectory() + "/KeyDiyEntry/unlock";
	public static final String lockDirPath = Environment.getExternalStorageDirectory() + "/KeyDiyEntry/lock";
}
