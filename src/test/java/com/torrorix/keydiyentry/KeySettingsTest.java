/*
 * Robolectric tests for the key module's settings screen and the firmware update screen it opens,
 * run against a simulated key module and a local vendor server that setUp starts. openSettings
 * pairs through the Bluetooth screen, adds a second phone key and keeps the intent that the
 * connected row's icon starts. reopen builds the settings screen again from that intent after
 * destroying the one before, so a test can see how a new screen reacts to changed module or
 * preference state. run moves the looper clock in 50 ms steps, while await spins without moving it
 * until a condition holds or 30 s of real time pass.
 */
package com.torrorix.keydiyentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.FwUpdateActivity;
import com.torrorix.keydiyentry.activity.SettingForBleActivity;
import com.torrorix.keydiyentry.activity.SettingForKeyDiysActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.hosts.KeyModule;
import com.torrorix.keydiyentry.hosts.VendorServer;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.storage.DeviceDatabase;
import com.torrorix.keydiyentry.view.HorizontalProgressBarWithNumber;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The key module's settings screen, opened from the connected paired row, and its firmware update. */
@RunWith(RobolectricTestRunner.class)
public class KeySettingsTest {
	private static final String MAC = "C8:FD:19:00:00:07";
	private MApplication app;
	private KeyModule module;
	/**
	 * Saved by openSettings and reused by reopen, so every settings screen gets the same extras.
	 */
	private Intent open;
	/**
	 * The settings screen now open; reopen and the firmware tests pause, stop or destroy it
	 * through this controller.
	 */
	private ActivityController<SettingForKeyDiysActivity> screen;

	@Before
	public void setUp() {
		VendorServer.start();
		app = (MApplication) RuntimeEnvironment.getApplication();
		module = KeyModule.install(MAC, "123456");
	}

	/** Runs the main looper for ms of its clock while real threads (timers, downloads) go on. */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Pairs and connects through the Bluetooth screen, adds a second phone, and taps the connected row's settings. */
	private SettingForKeyDiysActivity openSettings() throws Exception {
		ActivityController<SettingForBleActivity> ble = Robolectric.buildActivity(SettingForBleActivity.class).setup();
		ble.get().findViewById(R.id.search).performClick();
		module.advertise();
		run(100);
		shadowOf((ListView) ble.get().findViewById(R.id.listView)).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.data_input)).setText("123456");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(3000);
		assertTrue(module.verified());
		// Added after pairing, so the settings screen lists two phone keys: this phone's and one
		// more.
		module.addPhone("OTHERPHONE", "Anna's phone");
		ListView paired = ble.get().findViewById(R.id.listView_paired);
		// Paired row 0 is the connected module; its icon1 starts the settings screen.
		paired.getChildAt(0).findViewById(android.R.id.icon1).performClick();
		open = shadowOf(ble.get()).getNextStartedActivity();
		assertEquals(SettingForKeyDiysActivity.class.getName(), open.getComponent().getClassName());
		// Pauses and stops the Bluetooth screen as if the settings screen covered it.
		ble.pause().stop();
		return reopen();
	}

	/** Opens the settings screen again with the same intent, closing the one open before. */
	private SettingForKeyDiysActivity reopen() throws Exception {
		if (screen != null) {
			// Destroys the previous screen fully before building the next one, so only one
			// settings screen is live.
			screen.pause().stop().destroy();
		}
		screen = Robolectric.buildActivity(SettingForKeyDiysActivity.class, open).setup();
		// One second of looper time for the screen's reads from the module.
		run(1000);
		return screen.get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<String> keys(SettingForKeyDiysActivity s) {
		ListView list = s.findViewById(R.id.listView_paired);
		List<String> names = new ArrayList<>();
		// Reads only the rows the list has built as child views.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), android.R.id.text1));
		}
		return names;
	}

	/** Runs the looper without moving its clock until cond holds, while real threads go on. */
	private static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			// Fails the test once 30 s of real time pass without cond holding.
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
	}

	private String password(SettingForKeyDiysActivity s, String old, String pwd, String confirm) throws Exception {
		((EditText) s.findViewById(R.id.oldmanagerpassword)).setText(old);
		((EditText) s.findViewById(R.id.newmanagerpassword)).setText(pwd);
		((EditText) s.findViewById(R.id.newmanagerpassword_two)).setText(confirm);
		s.findViewById(R.id.determine_btn).performClick();
		run(500);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void opensWithNameVersionAndPhoneKeys() throws Exception {
		SettingForKeyDiysActivity s = openSettings();
		// The name field shows KeyModule.NAME and the version field the module's default, 2.1.3.0.
		assertEquals(KeyModule.NAME, text(s.getWindow().getDecorView(), R.id.keydiy_name));
		assertEquals("2.1.3.0", text(s.getWindow().getDecorView(), R.id.firmware_version));
		// This phone's key is listed first, under Build.MODEL.
		assertEquals(Arrays.asList(Build.MODEL, "Anna's phone"), keys(s));
		List<byte[]> frames = module.received();
		// The last five frames are the reads the screen sent while opening, in this order.
		frames = frames.subList(frames.size() - 5, frames.size());
		byte[][] reads = { { 0x5e }, { 0x54, 1 }, { 0x54, 2 }, { 0x54, 3 }, { 0x54, 4 } };
		for (int i = 0; i < reads.length; i++) {
			assertArrayEquals(reads[i], frames.get(i));
		}
	}

	@Test
	public void renamesKey() throws Exception {
		SettingForKeyDiysActivity s = openSettings();
		EditText name = s.findViewById(R.id.keydiy_name);
		// A name of one space counts as empty: the screen shows the isnull toast and stays open.
		name.setText(" ");
		s.findViewById(R.id.determine_btn).performClick();
		assertEquals(app.getString(R.string.keydiy_name_isnull), ShadowToast.getTextOfLatestToast());
		name.setText("My car");
		s.findViewById(R.id.determine_btn).performClick();
		assertEquals(app.getString(R.string.keydiy_name_update_success), ShadowToast.getTextOfLatestToast());
		// A valid name is saved in the device database, and the screen finishes.
		assertEquals("My car", new DeviceDatabase(app).getDeviceName(MAC));
		assertTrue(s.isFinishing());
	}

	@Test
	public void changesModulePassword() throws Exception {
		SettingForKeyDiysActivity s = openSettings();
		((EditText) s.findViewById(R.id.keydiy_name)).setText("My car");
		assertEquals(app.getString(R.string.update_pwd_success), password(s, "123456", "654321", "654321"));
		assertEquals("654321", module.password());
		assertEquals("654321", new DeviceDatabase(app).getDevicePassword(MAC));
		assertEquals("My car", new DeviceDatabase(app).getDeviceName(MAC));
		assertTrue(s.isFinishing());
		// the service reconnects with the new password
		module.disconnect();
		run(3000);
		assertTrue(module.verified());
	}

	@Test
	public void deletesPhoneKey() throws Exception {
		SettingForKeyDiysActivity s = openSettings();
		ListView list = s.findViewById(R.id.listView_paired);
		// Row 1 is the added phone, and icon2 asks to delete it; confirmDialog presses the
		// positive button.
		list.getChildAt(1).findViewById(android.R.id.icon2).performClick();
		confirmDialog();
		run(500);
		// The expected frame has 17 bytes: command 0x56, then the phone id's 10 ASCII bytes, then
		// zeros.
		byte[] delete = new byte[17];
		delete[0] = 0x56;
		System.arraycopy("OTHERPHONE".getBytes(), 0, delete, 1, 10);
		List<byte[]> frames = module.received();
		assertArrayEquals(delete, frames.get(frames.size() - 1));
		assertEquals(Arrays.asList(Build.MODEL), module.phoneNames());
		assertEquals(Arrays.asList(Build.MODEL), keys(s));
	}

	@Test
	public void putsModuleInPairing() throws Exception {
		SettingForKeyDiysActivity s = openSettings();
		assertFalse(module.inPairing());
		// After confirming, the last frame is the single byte 0x5f and the module reports pairing
		// mode.
		s.findViewById(R.id.inpairing_tv).performClick();
		confirmDialog();
		run(500);
		List<byte[]> frames = module.received();
		assertArrayEquals(new byte[] { 0x5f }, frames.get(frames.size() - 1));
		assertTrue(module.inPairing());
	}

	@Test
	public void checksFirmwareOnCountrysServer() throws Exception {
		// The module reports an older version than the server, so the link appears; after the
		// country short name changes to US, a reopened screen hides it.
		module.setVersion("2.1.4.0");
		SettingForKeyDiysActivity s = openSettings();
		View link = s.findViewById(R.id.update_oad_tv);
		await(() -> link.getVisibility() == View.VISIBLE); // the China server has 2.1.4.1
		new AppPreferences(app, "torrorix_keydiy_saveUser").setCurrentShortName("US");
		assertEquals(View.INVISIBLE, linkAfterCheck());
	}

	/** Reopens the settings screen and waits for its comparison with the server's version (it logs it). */
	private int linkAfterCheck() throws Exception {
		// Cleared so that await waits for this screen's log line and not the previous screen's.
		ShadowLog.clear();
		SettingForKeyDiysActivity s = reopen();
		await(() -> !ShadowLog.getLogsForTag("SettingForKeyDiys").isEmpty());
		return s.findViewById(R.id.update_oad_tv).getVisibility();
	}

	/** Opens the firmware screen from the settings screen's link, once the check shows it. */
	private ActivityController<FwUpdateActivity> openUpdate(SettingForKeyDiysActivity s) throws Exception {
		ActivityController<FwUpdateActivity> fw = Robolectric.buildActivity(FwUpdateActivity.class, updateIntent(s)).setup();
		run(500);
		return fw;
	}

	private Intent updateIntent(SettingForKeyDiysActivity s) throws Exception {
		View link = s.findViewById(R.id.update_oad_tv);
		await(() -> link.getVisibility() == View.VISIBLE);
		link.performClick();
		// Pauses and stops the settings screen as if the firmware screen covered it; the clicked
		// link's intent is then returned.
		screen.pause().stop();
		return shadowOf(s).getNextStartedActivity();
	}

	private static Set<Thread> timerThreads() {
		// java.util.Timer names its threads "Timer-" plus a number, so this set shows which timers
		// are running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void updatesFirmware() throws Exception {
		SettingForKeyDiysActivity s = openSettings();
		FwUpdateActivity fw = openUpdate(s).get();
		HorizontalProgressBarWithNumber progress = fw.findViewById(R.id.updateprogress);
		fw.findViewById(R.id.select_fw_file).performClick();
		// Selecting starts the update; tapping back while it runs gives the ongoing toast and
		// leaves the screen open.
		await(() -> progress.getProgress() > 0);
		fw.findViewById(R.id.backid).performClick();
		assertEquals(app.getString(R.string.prog_ogoing), ShadowToast.getTextOfLatestToast());
		assertFalse(fw.isFinishing());
		await(() -> text(fw.getWindow().getDecorView(), R.id.tw_info).equals(app.getString(R.string.oad_send_finish)));
		// Once sending ends, the module reports the new version; after 1.5 s it runs image B, and
		// the saved file must match the server's B image byte for byte.
		module.setVersion("2.1.4.1");
		run(1500);
		assertEquals('B', module.imageType());
		try (InputStream b = VendorServer.class.getResourceAsStream("/vendor/127.0.0.1/andriod/fw/keydiy_b.bin")) {
			assertArrayEquals(b.readAllBytes(), Files.readAllBytes(new File(fw.getFilesDir(), "Keydiy_img.bin").toPath()));
		}
		assertEquals(app.getString(R.string.oad_update_success), text(fw.getWindow().getDecorView(), R.id.tw_info));
		confirmDialog();
		assertTrue(fw.isFinishing());
		screen.start();
		// Hands the finished screen's result back to the settings screen by hand, because the two
		// were built separately; it then shows the new version and hides the link.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, shadowOf(fw).getResultCode(), shadowOf(fw).getResultIntent());
		screen.resume();
		run(500);
		assertEquals("2.1.4.1", text(s.getWindow().getDecorView(), R.id.firmware_version));
		View link = s.findViewById(R.id.update_oad_tv);
		await(() -> link.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void firmwareUpdateFailures() throws Exception {
		// Without the module's update service, opening the firmware screen and tapping select both
		// give the not-available toast.
		module.setOad(false);
		FwUpdateActivity fw = openUpdate(openSettings()).get();
		assertEquals(app.getString(R.string.oad_not_available), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		fw.findViewById(R.id.select_fw_file).performClick();
		assertEquals(app.getString(R.string.oad_not_available), ShadowToast.getTextOfLatestToast());
		// the module comes back with its OAD service; it then stays silent after the image
		module.setOad(true);
		module.disconnect();
		run(3000);
		// Timer threads that exist before the update starts; the set difference below shows that
		// starting the update made a new one.
		Set<Thread> timers = timerThreads();
		fw.findViewById(R.id.select_fw_file).performClick();
		HorizontalProgressBarWithNumber progress = fw.findViewById(R.id.updateprogress);
		await(() -> progress.getProgress() > 0);
		Set<Thread> first = timerThreads();
		first.removeAll(timers);
		assertFalse(first.isEmpty());
		// the link drops mid-image; the next update replaces the first one's block timer
		module.disconnect();
		run(3000);
		fw.findViewById(R.id.select_fw_file).performClick();
		await(() -> text(fw.getWindow().getDecorView(), R.id.tw_info).equals(app.getString(R.string.oad_send_finish)));
		// Every timer thread from the first update ends once the second update has replaced it.
		await(() -> first.stream().noneMatch(Thread::isAlive));
		module.powerOff();
		run(9000);
		// After 9 s of looper time with the module off, the screen still shows send finished; the
		// failed text appears by 10.5 s.
		assertEquals(app.getString(R.string.oad_send_finish), text(fw.getWindow().getDecorView(), R.id.tw_info));
		run(1500);
		assertEquals(app.getString(R.string.oad_failed), text(fw.getWindow().getDecorView(), R.id.tw_info));
	}

	@Test
	public void firmwareDownloadFailures() throws Exception {
		Intent intent = updateIntent(openSettings());
		// Replaces the image B address, after which the download fails with the downfailed text.
		intent.putExtra("newURL_Image_B", "http://127.0.0.1:8093/Andriod/fw/KeyDiy_C.bin");
		FwUpdateActivity fw = Robolectric.buildActivity(FwUpdateActivity.class, intent).setup().get();
		// tapped before the module reports its image
		fw.findViewById(R.id.select_fw_file).performClick();
		assertEquals(app.getString(R.string.oad_not_available), ShadowToast.getTextOfLatestToast());
		// Half a second lets the module report its image, after which the same tap starts the
		// download.
		run(500);
		fw.findViewById(R.id.select_fw_file).performClick();
		await(() -> text(fw.getWindow().getDecorView(), R.id.tw_info).equals(app.getString(R.string.downfailed)));
		// After the failure the button text resets, the module stays on image A and back finishes
		// the screen at once.
		assertEquals(app.getString(R.string.select_fw_file), ((TextView) fw.findViewById(R.id.select_fw_file)).getText().toString());
		assertEquals('A', module.imageType());
		fw.findViewById(R.id.backid).performClick();
		assertTrue(fw.isFinishing());
	}

	@Test
	public void passwordRules() throws Exception {
		SettingForKeyDiysActivity s = openSettings();
		// Checks run in this order: the length of the old and confirm fields, then a new password
		// of 7 digits, then a wrong old password, then confirm differing from new.
		assertEquals(app.getString(R.string.pwd_len_error), password(s, "12345", "654321", "654321"));
		assertEquals(app.getString(R.string.pwd_len_error), password(s, "123456", "654321", "65432"));
		assertEquals(app.getString(R.string.pwds_are_error), password(s, "123456", "6543210", "6543210"));
		assertEquals(app.getString(R.string.oldpwd_is_error), password(s, "000000", "654321", "654321"));
		assertEquals(app.getString(R.string.pwd_new_twodifferent), password(s, "123456", "654321", "654322"));
		// With the module refusing 0x51, the change fails, and both the module and the database
		// keep the old password.
		module.refuse(0x51, 0);
		assertEquals(app.getString(R.string.update_pwd_failure), password(s, "123456", "654321", "654321"));
		assertEquals("123456", module.password());
		assertEquals("123456", new DeviceDatabase(app).getDevicePassword(MAC));
	}

	@Test
	public void versionComparison() throws Exception {
		openSettings();
		// against the China server's 2.1.4.1: third number newer, fourth newer, equal, numbers not text, and a
		// module reporting major 1 (read as 1.0.0.0)
		String[] versions = { "2.1.3.9", "2.1.4.0", "2.1.4.1", "2.1.10.0", "1.1.2.0" };
		int[] link = { View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE };
		for (int i = 0; i < versions.length; i++) {
			module.setVersion(versions[i]);
			assertEquals(versions[i], link[i], linkAfterCheck());
		}
		assertEquals("1.0.0.0", text(screen.get().getWindow().getDecorView(), R.id.firmware_version));
	}
}
