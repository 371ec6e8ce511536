/*
 * Stores three integer car key options in a private SharedPreferences file named by the caller.
 * Each setter commits its key at once, and each getter reads 0 when the key is unset. A
 * CarPreferences and an AppPreferences given the same appName share one file, so clear on either
 * one wipes both sets of keys.
 */
package com.torrorix.keydiyentry.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Car key settings stored in SharedPreferences.
 *
 */
public class CarPreferences {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public CarPreferences(Context context, String appName) {
		this.prefs = context.getSharedPreferences(appName,
				Context.MODE_PRIVATE);
		this.editor = this.prefs.edit();
	}

	public int getAutoLockWindow() {
		return this.prefs.getInt("autolockcar_window", 0);
	}
	public void setAutoLockWindow(int autoLockWindow) {
		this.editor.putInt("autolockcar_window", autoLockWindow);
		this.editor.commit();
	}
	public int getFindCarPressTwo() {
		return this.prefs.getInt("findcar_press_two", 0);
	}
	public void setFindCarPressTwo(int findcar_press_two) {
		this.editor.putInt("findcar_press_two", findcar_press_two);
		this.editor.commit();
	}
	public int getTrunkPressTwo() {
		return this.prefs.getInt("trunk_press_two", 0);
	}
	public void setTrunkPressTwo(int trunk_press_two) {
		this.editor.putInt("trunk_press_two", trunk_press_two);
		this.editor.commit();
	}

	public void clear() {
		this.editor.clear();
		this.editor.commit();

	}

}
