// Stand-in for the ShareSDK sign-in/share service: the Wechat platform (account "Wechat.*" in accounts.properties).
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public Wechat(Context context) {
		super("Wechat");
	}
}
