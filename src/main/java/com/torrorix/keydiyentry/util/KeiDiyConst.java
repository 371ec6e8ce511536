package com.torrorix.keydiyentry.util;

/** The module's over-the-air firmware update (OAD) service. */
public class KeiDiyConst {
	public static final String uuidOad = "f000ffc0-0451-4000-b000-000000000000";
	public static final String readCharacteristicUuid = Constants2.otaReadUuid;
	/** Image block characteristic: 2-byte block index + 16 image bytes. */
	public static final String writeCharacteristicUuid = "f000ffc2-0451-4000-b000-000000000000";
}
