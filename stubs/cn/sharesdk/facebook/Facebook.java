// Stand-in for the ShareSDK sign-in/share service: the Facebook platform (account "Facebook.*" in accounts.properties).
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {

	public Facebook(Context context) {
		super("Facebook");
	}
}
