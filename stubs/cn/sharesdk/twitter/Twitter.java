// Stand-in for the ShareSDK sign-in/share service: the Twitter platform (account "Twitter.*" in accounts.properties).
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

	public Twitter(Context context) {
		super("Twitter");
	}
}
