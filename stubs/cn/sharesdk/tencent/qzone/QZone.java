// Stand-in for the ShareSDK sign-in/share service: the QZone platform (account "QZone.*" in accounts.properties).
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public QZone(Context context) {
		super("QZone");
	}
}
