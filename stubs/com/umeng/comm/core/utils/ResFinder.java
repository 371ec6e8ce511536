/* Stands in for the Umeng community SDK (a social feed service and its screens): finds the app's resources by name. */
package com.umeng.comm.core.utils;

import android.content.Context;

public class ResFinder {
	private static Context sContext;

	/** Called by the screens that look resources up, before their first look-up. */
	public static void initContext(Context context) {
		sContext = context.getApplicationContext();
	}

	public static int getLayout(String name) {
		return find(name, "layout");
	}

	public static int getId(String name) {
		return find(name, "id");
	}

	public static String getString(String name) {
		return sContext.getString(find(name, "string"));
	}

	private static int find(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}
}
