/*
 * Robolectric test that starts the app as the launcher would. It checks that the manifest's launch
 * intent targets MainControlActivity and that KeyDiyEntryService was started before the test body
 * ran. It then marks Bluetooth LE as supported, builds the activity through setup() and runs
 * queued main-looper work. Finally it prints the visible view tree with print() and checks the
 * title text and that the four control rows are shown.
 */
package com.torrorix.keydiyentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app starts from its manifest to the main screen; run alone, it prints what that screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsToMainScreen() {
		MApplication app = (MApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainControlActivity.class.getName(), launch.getComponent().getClassName());
		// getNextStartedService takes the oldest recorded startService intent, so this must be the
		// first service started; if none was started it is null and the next line fails with a
		// NullPointerException.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, KeyDiyEntryService.class), started.getComponent());
		// Set before buildActivity so that the lifecycle calls in setup() already see the feature
		// as present.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainControlActivity main = Robolectric.buildActivity(MainControlActivity.class, launch).setup().get();
		assertFalse(main.isFinishing());
		// Runs the tasks posted to the main looper during setup before the application's service
		// is checked.
		ShadowLooper.idleMainLooper();
		assertNotNull(app.getService());
		View root = main.getWindow().getDecorView();
		System.out.println("Main screen:");
		print(root, "  ");
		assertEquals(app.getString(R.string.app_title), ((TextView) main.findViewById(R.id.maintitle_textview)).getText().toString());
		for (int id : new int[] { R.id.unlock_rl, R.id.lock_rl, R.id.panic_rl, R.id.trunk_rl }) {
			assertTrue(main.findViewById(id).isShown());
		}
	}

	private static void print(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		// Only app resource ids, whose top byte is the package id 0x7f (for example 0x7f0a0012 >>>
		// 24 gives 0x7f), are named; framework and generated ids print no name.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// A view with neither a name nor text is not printed, but its children still are, one
		// indent level deeper.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
