package com.torrorix.keydiyentry.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.SettingForBleActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.util.PacketBuilder;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The stand-in module pairs with the app through the Bluetooth screen, then the service connects to it. */
@RunWith(RobolectricTestRunner.class)
public class KeyModuleTest {
	private static final String MAC = "C8:FD:19:00:00:01";

	/** Runs the main looper for ms of its clock, letting the service's timer thread send its chunks. */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void pairsAndConnects() throws Exception {
		KeyModule module = KeyModule.install(MAC, "123456");
		MApplication app = (MApplication) RuntimeEnvironment.getApplication();
		SettingForBleActivity screen = Robolectric.buildActivity(SettingForBleActivity.class).setup().get();
		screen.findViewById(R.id.search).performClick();
		module.advertise();
		run(100);
		ListView found = screen.findViewById(R.id.listView);
		assertEquals(1, found.getAdapter().getCount());

		shadowOf(found).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.data_input)).setText(" 123456 ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(3000);

		assertEquals(Collections.singletonList(Build.MODEL), module.phoneNames());
		assertTrue(module.verified());
		assertTrue(app.isConnected());
		assertEquals(app.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, found.getAdapter().getCount());
		assertEquals(1, ((ListView) screen.findViewById(R.id.listView_paired)).getAdapter().getCount());

		app.getService().sendData(PacketBuilder.frameStatus1);
		run(500);
		assertEquals(1, module.door());
	}
}
