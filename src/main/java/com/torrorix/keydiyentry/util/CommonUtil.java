/*
 * Static helpers used across the app: byte and 16-bit conversions for module data, view measuring
 * and capture, device and app information, and lookups over the paired-device list. None keeps
 * state; each method works only on its arguments and the Android APIs it calls.
 */
package com.torrorix.keydiyentry.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrorix.keydiyentry.model.Profile;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class CommonUtil {
	public static boolean arraysEqual(byte[] a, byte[] b) {
		// Null-tolerant: two nulls are equal, but one null and an array are not.
		return Arrays.equals(a, b);
	}

	public static short buildUint16(byte hi, byte lo) {
		// Masking each byte stops sign extension: 0x12 and 0x34 give 0x1234, and 0xFF and 0x80
		// give 0xFF80, which as a short is -128.
		return (short) (((hi & 0xff) << 8) | (lo & 0xff));
	}

	public static byte hiUint16(short v) {
		// The cast keeps the low 8 bits of the shifted value, so 0x1234 gives 0x12 and (short)
		// 0x8001 gives (byte) 0x80.
		return (byte) (v >> 8);
	}

	public static byte loUint16(short v) {
		return (byte) v;
	}

	/** The activity's window drawn into a bitmap. */
	public static Bitmap captureScreen(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The view must already be laid out, because a width or height of 0 makes createBitmap
		// throw.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/** Sizes a list inside a scroll view to show all its rows. */
	public static void fitListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Measuring with 0, 0 (UNSPECIFIED) lets each row take its natural height. For
			// example, three rows of 48 px with a 1 px divider give 144 + 2 = 146 px.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/** This phone's id for the module: ANDROID_ID (a random id when there is none), at most 15 chars. */
	public static String getDeviceId2(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		// Keeps the first 15 characters: a 16-character id drops its last one, and the
		// 32-character fallback is cut to 15. The fallback is random, so it changes on every call
		// while ANDROID_ID is null.
		return id.length() > 15 ? id.substring(0, 15) : id;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 here, and the empty string in getVersionName, mark a package that can't be found.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Index of the device with this MAC in the list, or -1. */
	public static int indexOfDevice(List<Profile> devices, String mac) {
		if (devices != null && mac != null) {
			for (int i = 0; i < devices.size(); i++) {
				// Comparing from the MAC's side means a profile with a null address simply doesn't
				// match.
				if (mac.equalsIgnoreCase(devices.get(i).getAddress())) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (context.getPackageName().equals(info.processName)) {
					// Only the process named exactly as the package counts, and any importance
					// other than foreground gives false.
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	public static Drawable readResourceDrawable(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}

	/** Splits at each occurrence of a literal separator (not a regex, so "#|" works). */
	public static String[] splitString(String text, String separator) {
		// String.split drops trailing empty parts, so "a#|b#|" gives ["a", "b"].
		return text.split(Pattern.quote(separator));
	}
}
