/* Stands in for the Umeng community SDK (a social feed service and its screens): its settings. */
package com.umeng.comm.core.beans;

import android.view.View;

public class CommConfig {
	private static final CommConfig CONFIG = new CommConfig();

	/** The signed-in member, null while signed out. */
	public CommUser loginedUser;
	/** Registered by the app: run with the tapped view when a signed-out user taps what needs sign-in. */
	public View.OnClickListener loginAction;

	public static CommConfig getConfig() {
		return CONFIG;
	}
}
