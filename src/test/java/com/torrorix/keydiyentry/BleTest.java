/*
 * Drives the Bluetooth settings screen under Robolectric against a simulated key module at a fixed
 * address, covering search, pairing, connect and disconnect, forgetting, reconnection and factory
 * reset. setUp clears the service's static mode and connected fields, installs the module, drains
 * the main looper and only then builds and resumes the screen. Most tests begin with tapFound,
 * which searches if needed, taps the first found device and answers the password dialog. run then
 * advances the looper clock while the service's timer thread gets real time. State shared across a
 * test lives in the preferences store, the module object and the screen built in setUp.
 */
package com.torrorix.keydiyentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.HelpCannotConnectActivity;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.activity.SettingForBleActivity;
import com.torrorix.keydiyentry.activity.SettingForKeyDiysActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.hosts.KeyModule;
import com.torrorix.keydiyentry.model.Profile;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.storage.CarPreferences;
import com.torrorix.keydiyentry.storage.DeviceDatabase;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Searching, pairing, connecting, forgetting and reconnecting the key module (the stand-in) through the Bluetooth screen. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * Address the module is installed at; stored devices, the wanted-connect address and the
	 * per-device settings extra are all compared against it.
	 */
	private static final String MAC = "C8:FD:19:00:00:01";
	private MApplication app;
	private AppPreferences store;
	private KeyModule module;
	private ActivityController<SettingForBleActivity> controller;
	private SettingForBleActivity screen;

	@Before
	public void setUp() {
		app = (MApplication) RuntimeEnvironment.getApplication();
		// Preferences under the file name the tests read back for the wanted-connect address and
		// the last door state.
		store = new AppPreferences(app, "torrorix_keydiy_saveUser");
		// These service fields are static, so they are set by hand before every test rather than
		// relying on a fresh service.
		KeyDiyEntryService.mode = 0;
		KeyDiyEntryService.connected = false;
		// The password given here is the one pair() sends; tests that expect a refusal pass a
		// different one.
		module = KeyModule.install(MAC, "123456");
		// Drains work posted by the install before the screen exists, so the screen starts from a
		// settled module.
		ShadowLooper.idleMainLooper();
		// setup() takes the screen through create, start and resume, so its receivers and lists
		// are live for the test.
		controller = Robolectric.buildActivity(SettingForBleActivity.class).setup();
		screen = controller.get();
	}

	// ---- helpers

	/** Runs the main looper for ms of its clock, letting the service's timer thread send its chunks. */
	private static void run(long ms) throws InterruptedException {
		// Each pass advances 50 ms of looper time, so ms is rounded up to a multiple of 50:
		// run(100) makes two passes, run(120) makes three (150 ms), run(3000) makes sixty.
		for (long t = 0; t < ms; t += 50) {
			// A short real sleep gives the timer thread, which runs on wall-clock time and not the
			// looper clock, a chance to post its next chunk.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private ListView found() {
		return screen.findViewById(R.id.listView);
	}

	private ListView paired() {
		return screen.findViewById(R.id.listView_paired);
	}

	private String prompt() {
		return ((TextView) screen.findViewById(R.id.prompt_state)).getText().toString();
	}

	private View row(int position) {
		ListView list = paired();
		// A ListView creates row views only during layout, so the list is measured 480 wide and at
		// most 800 high first. Rows below that height have no child view, and child indexes equal
		// positions only because the list is never scrolled.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list.getChildAt(position);
	}

	private boolean highlighted(int position) {
		// The row background must be a ColorDrawable or the cast throws; any colour other than 0
		// counts as highlighted.
		return ((ColorDrawable) row(position).getBackground()).getColor() != 0;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Searches, taps the first listed device and answers the password dialog with password. */
	private void tapFound(String password) throws InterruptedException {
		// Searches only when nothing is listed, so a retry after a refused attempt reuses the row
		// still shown unless the screen dropped it.
		if (found().getAdapter().getCount() == 0) {
			screen.findViewById(R.id.search).performClick();
			// Advertising comes after the click so the scan callback registered by the click sees
			// the module.
			module.advertise();
			run(100);
		}
		shadowOf(found()).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.data_input)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Three seconds covers the whole password exchange and the connect that follows, and every
		// caller asserts right after.
		run(3000);
	}

	private void pair() throws InterruptedException {
		tapFound("123456");
		// Fails at the helper if pairing did not leave the module verified, instead of at a later,
		// less clear assertion.
		assertTrue(module.verified());
	}

	/** The latest dialog made by AlertDialogBuilder, its message and a button (button1 ok, button2 cancel). */
	private static String dialogMessage() {
		// android.R.id.message is the message view of a standard AlertDialog, so this reads text
		// from the builder-made dialogs only.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void press(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		// Runs the work the button's listener posts before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	// ---- one test per job

	@Test
	public void searchListsOnlyFreeKeyModulesFor20Seconds() throws Exception {
		// The shadow exposes the registered LE scan callbacks, whose presence is how the test
		// tells whether scanning is on.
		ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
		screen.findViewById(R.id.search).performClick();
		assertEquals(screen.getString(R.string.stop_discover), prompt());
		module.advertise();
		// A device with a different name is expected to be ignored.
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
		shadowOf(phone).setName("Phone");
		BluetoothDevice busy = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:77");
		// This device carries the module's name but its scan record has index 11 set to 1; the
		// test expects it to be left out as well.
		shadowOf(busy).setName(KeyModule.NAME);
		byte[] busyRecord = new byte[20];
		busyRecord[11] = 1;
		// Both records go to every registered callback, so the filter is checked whichever
		// callback the screen uses.
		for (BluetoothAdapter.LeScanCallback callback : radio.getLeScanCallbacks()) {
			callback.onLeScan(phone, -50, new byte[20]);
			callback.onLeScan(busy, -50, busyRecord);
		}
		ShadowLooper.idleMainLooper();
		// Only the advertised module survives: the phone fails on its name and the busy module on
		// its record.
		assertEquals(1, found().getAdapter().getCount());
		assertEquals(MAC, ((BluetoothDevice) found().getAdapter().getItem(0)).getAddress());

		// Six seconds in, scanning is still on; after another fourteen (twenty in all) the
		// callbacks are removed and the prompt goes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(radio.getLeScanCallbacks().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertTrue(radio.getLeScanCallbacks().isEmpty());
		assertEquals(screen.getString(R.string.start_discover), prompt());

		// The search button toggles: one click starts scanning, a second stops it at once and
		// restores the start prompt.
		screen.findViewById(R.id.search).performClick();
		assertFalse(radio.getLeScanCallbacks().isEmpty());
		screen.findViewById(R.id.search).performClick();
		assertTrue(radio.getLeScanCallbacks().isEmpty());
		assertEquals(screen.getString(R.string.start_discover), prompt());
	}

	@Test
	public void pairsWithSixCharacterPasswordThenConnectsAsPaired() throws Exception {
		// A five-character password is rejected by the screen itself, so nothing reaches the
		// module.
		tapFound("12345");
		assertEquals(screen.getString(R.string.input_error), toast());
		assertTrue(module.received().isEmpty());

		// A wrong six-character password is sent and refused by the module.
		tapFound("654321");
		assertEquals(screen.getString(R.string.pwd_error), toast());
		// the module dropped the refused phone, so a new search lists it again
		screen.findViewById(R.id.search).performClick();
		assertEquals(screen.getString(R.string.stop_discover), prompt());
		module.advertise();
		run(100);
		assertEquals(1, found().getAdapter().getCount());
		// The padded password is eight characters, yet pairing succeeds, so the test expects
		// surrounding spaces to be ignored.
		tapFound(" 123456 ");
		// The module records the phone under its Build.MODEL.
		assertEquals(Collections.singletonList(Build.MODEL), module.phoneNames());
		List<Profile> stored = new DeviceDatabase(app).getAllDevices();
		assertEquals(1, stored.size());
		assertEquals(MAC, stored.get(0).getAddress());
		assertEquals("123456", stored.get(0).getPassword());
		// A paired device leaves the found list and appears in the paired list, and its address
		// becomes the wanted-connect address.
		assertEquals(0, found().getAdapter().getCount());
		assertEquals(1, paired().getAdapter().getCount());
		assertEquals(2, KeyDiyEntryService.mode);
		assertEquals(MAC, store.getWantConnectMacAddr());
		assertTrue(module.verified());
		assertTrue(app.isConnected());
		assertEquals(screen.getString(R.string.connected), toast());
		assertTrue(highlighted(0));
	}

	@Test
	public void tappingPairedRowDisconnectsAndConnects() throws Exception {
		pair();
		// Tapping a connected row disconnects and clears the wanted address; the next tap connects
		// again.
		row(0).performClick();
		run(500);
		assertEquals(screen.getString(R.string.disconnect), toast());
		assertFalse(module.verified());
		assertFalse(highlighted(0));
		assertNull(store.getWantConnectMacAddr());

		row(0).performClick();
		run(2000);
		assertTrue(module.verified());
		assertEquals(screen.getString(R.string.connected), toast());
		assertTrue(highlighted(0));
		// icon1 opens per-device settings with the address in the "paired_devicemacaddr" extra,
		// and that screen stays open when built with it.
		row(0).findViewById(android.R.id.icon1).performClick();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(SettingForKeyDiysActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(MAC, settings.getStringExtra("paired_devicemacaddr"));
		assertFalse(Robolectric.buildActivity(SettingForKeyDiysActivity.class, settings).setup().get().isFinishing());

		// a module out of reach: the connect attempt times out
		module.powerOff();
		// Lets the service notice the lost module and start its own reconnect attempt.
		run(500);
		row(0).performClick(); // cancels the reconnect attempt to the wanted address
		row(0).performClick();
		// Sixteen seconds of looper time lets the fresh connect attempt to the unpowered module
		// time out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(screen.getString(R.string.connect_failure), toast());
		assertFalse(app.isConnected());
	}

	@Test
	public void forgettingAsksThenDropsLinkAndStore() throws Exception {
		// Car preferences are keyed by the module address, so forgetting that address is expected
		// to reset them.
		CarPreferences car = new CarPreferences(app, MAC);
		pair();
		// A non-zero value, so the reset to 0 checked at the end is visible.
		car.setAutoLockWindow(1);
		row(0).findViewById(android.R.id.icon2).performClick();
		assertEquals(screen.getString(R.string.delete_paired_warnning), dialogMessage());
		// button2 cancels: the device stays stored and the link stays up.
		press(android.R.id.button2);
		assertEquals(1, new DeviceDatabase(app).getAllDevices().size());
		assertTrue(module.verified());

		row(0).findViewById(android.R.id.icon2).performClick();
		// button1 confirms the warning; forgetting then drops the link, the stored device, its
		// row, its car settings, the door state and the wanted address.
		press(android.R.id.button1);
		run(500);
		assertFalse(module.verified());
		assertFalse(app.isConnected());
		assertTrue(new DeviceDatabase(app).getAllDevices().isEmpty());
		assertEquals(0, paired().getAdapter().getCount());
		assertEquals(0, car.getAutoLockWindow());
		assertEquals(0, store.getLastOpenDoorState());
		assertNull(store.getWantConnectMacAddr());
	}

	@Test
	public void reconnectsToWantedAddress() throws Exception {
		pair();
		// the link is lost: the service connects again
		module.disconnect();
		run(1500);
		assertTrue(module.verified());

		// out of reach until the screen turns on
		module.powerOff();
		run(1500);
		module.powerOn();
		assertFalse(module.verified());
		// While the module is unreachable no retry succeeds; the screen-on broadcast is what
		// triggers the next attempt.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		run(1500);
		assertTrue(module.verified());

		// Bluetooth turns off: the screen asks to enable it; turning on connects again
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, the state-changed broadcast makes the screen ask to enable
		// Bluetooth.
		shadowOf(adapter).setEnabled(false);
		module.disconnect();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		run(500);
		Intent ask = shadowOf(screen).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(adapter).setEnabled(true);
		// Turning the adapter back on restarts scanning right away, before any looper time passes.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		run(4500); // the service's own 10 s check may restart its 2 s scan once
		assertTrue(module.verified());

		// the main screen's resume connects
		controller.pause();
		module.powerOff();
		run(1500);
		module.powerOn();
		assertFalse(module.verified());
		// Resuming the main screen starts the connect to the wanted address.
		Robolectric.buildActivity(MainControlActivity.class).setup();
		run(1500);
		assertTrue(module.verified());

		// Bluetooth off when the screen resumes: refusing to enable it closes the screen
		shadowOf(adapter).setEnabled(false);
		SettingForBleActivity again = Robolectric.buildActivity(SettingForBleActivity.class).setup().get();
		ask = shadowOf(again).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(again).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(again.isFinishing());
	}

	@Test
	public void fullModuleOffersFactoryReset() throws Exception {
		// With a limit of 0 the module has no room for another phone, so every attempt in the loop
		// hits the pairs-limit path.
		module.setLimit(0);
		// Replies and messages pair by index; 0 means no refusal is queued, so the reset succeeds.
		int[] replies = { 0, 0xa2, 0xee };
		int[] shown = { R.string.back_to_factory_settings_success, R.string.pwd_error, R.string.the_fir_dont_support_back_factory_set };
		for (int i = 0; i < replies.length; i++) {
			ShadowToast.reset();
			if (replies[i] != 0) {
				// Queues the refusal via refuse with 102, the same first byte as the reset frame
				// checked below.
				module.refuse(102, replies[i]);
			}
			tapFound("123456");
			assertEquals(screen.getString(R.string.pairs_reached_its_limit), toast());
			assertEquals(screen.getString(R.string.back_to_factory_settings), dialogMessage());
			press(android.R.id.button1);
			run(300);
			List<byte[]> sent = module.received();
			// The last frame the module received must be the two-byte reset request.
			assertArrayEquals(new byte[] { 102, (byte) 0xec }, sent.get(sent.size() - 1));
			// Success is shown in a dialog, which the test then confirms; the refusals are shown
			// as toasts.
			assertEquals(screen.getString(shown[i]), i == 0 ? dialogMessage() : toast());
			if (i == 0) {
				press(android.R.id.button1);
			}
		}
		// After the successful reset the module's phone list is empty, and no device was ever
		// stored.
		assertTrue(module.phoneNames().isEmpty());
		assertTrue(new DeviceDatabase(app).getAllDevices().isEmpty());
	}

	@Test
	public void helpRestoreStartsNewSearchBackDoesNot() throws Exception {
		ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// Back runs first and restore second, so the prompt checked after the loop reflects the
		// restore.
		for (int button : new int[] { R.id.backid, R.id.restore_btn }) {
			screen.findViewById(R.id.warnning_iv).performClick();
			Intent help = shadowOf(screen).getNextStartedActivity();
			assertEquals(HelpCannotConnectActivity.class.getName(), help.getComponent().getClassName());
			// Pausing before the result arrives mirrors the screen being covered by the help page.
			controller.pause();
			HelpCannotConnectActivity page = Robolectric.buildActivity(HelpCannotConnectActivity.class, help).setup().get();
			page.findViewById(button).performClick();
			assertTrue(page.isFinishing());
			// The help page's own result code and intent are handed back to the screen that
			// started it.
			shadowOf(screen).receiveResult(help, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
			controller.resume();
			// Only the restore button leads to scanning on return.
			assertEquals(button == R.id.restore_btn, !radio.getLeScanCallbacks().isEmpty());
		}
		assertEquals(screen.getString(R.string.stop_discover), prompt());
	}

	// ---- the protocol's branches

	@Test
	public void pairingRefusedByIllegalOrClosedModule() throws Exception {
		// A module answering with a different key is reported as illegal.
		module.setKey("ANOTHER_KEY_1234");
		tapFound("123456");
		assertEquals(screen.getString(R.string.device_is_illegal), toast());

		// With the key restored but another phone already registered, pairing is refused and the
		// module keeps only that phone.
		module.setKey("KEY_PLACEHOLDER_");
		module.addPhone("other", "Other");
		tapFound("123456");
		assertEquals(screen.getString(R.string.device_is_outpairing), toast());
		assertEquals(Collections.singletonList("Other"), module.phoneNames());
		assertTrue(new DeviceDatabase(app).getAllDevices().isEmpty());
		assertEquals(0, paired().getAdapter().getCount());
	}

	@Test
	public void deletedKeyStopsReconnecting() throws Exception {
		pair();
		// another phone deleted this one on the module; the link drops and the service reconnects
		module.forgetPhones();
		module.addPhone("other", "Other");
		module.disconnect();
		run(1500);
		// The message appears both as a dialog and as a toast, and the wanted address is cleared.
		assertEquals(screen.getString(R.string.key_maybe_deleted), dialogMessage());
		assertEquals(screen.getString(R.string.key_maybe_deleted), toast());
		assertNull(store.getWantConnectMacAddr());
		assertFalse(module.verified());
		// A later drop leads to no new connection, since no wanted address remains.
		module.disconnect();
		run(1500);
		assertFalse(app.isConnected());
	}
}
