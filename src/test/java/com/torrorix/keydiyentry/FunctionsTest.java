/*
 * Robolectric tests that start the app from its launch intent and go through the general settings
 * to the function settings screen. They check what each switch stores in the preferences, which
 * frames a simulated key module receives and what the screen shows. setUp gives each test
 * Bluetooth LE on an enabled adapter and a mounted external storage rooted where the sound folders
 * live, and it deletes those folders first. The helpers build each next activity from the intent
 * the previous screen started and drive the main looper on its simulated clock. newFrames reads
 * the module's frames by diffing against the list it saw on its last call, so its calls must
 * follow the order of the actions they check.
 */
package com.torrorix.keydiyentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.ChangeMainTitleActivity;
import com.torrorix.keydiyentry.activity.ChooseRecordActivity;
import com.torrorix.keydiyentry.activity.GeneralSettingsActivity;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.activity.SettingForBleActivity;
import com.torrorix.keydiyentry.activity.SettingForFunctionActivity;
import com.torrorix.keydiyentry.activity.SettingForRecordActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.hosts.KeyModule;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.storage.CarPreferences;
import com.torrorix.keydiyentry.util.Constants2;
import com.torrorix.keydiyentry.util.PacketBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Function settings, quick unlock and the lock/unlock sounds, from the main screen's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FunctionsTest.Microphone.class)
public class FunctionsTest {
	/**
	 * Address of the module the tests install, and of the device whose per-car preferences the
	 * first test checks.
	 */
	private static final String MAC = "C8:FD:19:00:00:08";
	/**
	 * Folder that holds the unlock sound folder; setUp mounts its parent as external storage, and
	 * deleteSounds must leave it gone.
	 */
	private static final File SOUNDS = new File(Constants2.unlockDirPath).getParentFile();
	private MApplication app;
	/**
	 * Opens the preferences by the same name the assertions expect the app to write, so isShake,
	 * getShakeMode and the sound types read what the screens stored.
	 */
	private AppPreferences store;

	/** The phone's recorder: it writes its output file when it starts, as a real one does. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Static, so it outlives the activity that made the recorder and also carries over between
		 * tests; read it only after a prepare in the same test.
		 */
		static Microphone last;

		@Implementation
		protected void prepare() {
			last = this;
			// Fails prepare when the output folder is missing; the recording test deletes the
			// unlock folder to make a start fail this way.
			if (!new File(getOutputPath()).getParentFile().isDirectory()) {
				throw new IllegalStateException("no folder for " + getOutputPath());
			}
			super.prepare();
		}

		@Implementation
		protected void stop() {
			// Throws on a stop outside the recording state, so stopping a recorder that never
			// started recording raises an exception here too.
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException("not recording");
			}
			super.stop();
		}

		@Implementation
		protected void start() {
			// Writes three bytes once recording starts, so exists() and listFiles() see the file
			// while the button is still held.
			super.start();
			try {
				Files.write(new File(getOutputPath()).toPath(), new byte[] { 1, 2, 3 });
			} catch (IOException e) {
				// start cannot throw a checked exception, so the IOException is wrapped.
				throw new IllegalStateException(e);
			}
		}
	}

	@Before
	public void setUp() throws IOException {
		app = (MApplication) RuntimeEnvironment.getApplication();
		store = new AppPreferences(app, "torrorix_keydiy_saveUser");
		// Reports LE as present and the adapter as on, so the Bluetooth screen and the service can
		// scan and connect.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// external storage, mounted at the one place the app's sound folders name
		Files.createDirectories(SOUNDS.getParentFile().toPath());
		ShadowEnvironment.setExternalStorageDirectory(SOUNDS.getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears sound files and folders left by earlier tests, so folder-creation checks start
		// from nothing.
		deleteSounds();
		// Runs whatever the setup steps posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	// ---- helpers

	private static void run(long ms) throws InterruptedException {
		// Each pass sleeps 5 ms of real time so background threads can move, then advances the
		// looper clock by 50 ms; run(100) is two passes and run(2600) is 52, or 2600 ms.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/**
	 * Clicks viewId, then drains the started intents until one names cls; intents for any other
	 * activity are skipped and lost.
	 */
	private static <T extends Activity> T open(Activity from, int viewId, Class<T> cls) {
		from.findViewById(viewId).performClick();
		ShadowLooper.idleMainLooper();
		Intent i;
		// The loop has an empty body: the condition both takes the next intent and tests it, and
		// it stops on a match or when the queue is empty.
		while ((i = shadowOf(from).getNextStartedActivity()) != null && !cls.getName().equals(i.getComponent().getClassName())) {
		}
		// A null intent means no match was found, and the failure message names the missing
		// screen.
		assertNotNull(cls.getSimpleName() + " not opened", i);
		// Builds the activity from the intent that was really started, so it gets that intent's
		// extras.
		T a = Robolectric.buildActivity(cls, i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Main screen → settings → functions. */
	private SettingForFunctionActivity openFunctions() {
		// Uses the package's launch intent, so the main screen starts with the same intent a
		// launcher would send.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainControlActivity main = Robolectric.buildActivity(MainControlActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper();
		GeneralSettingsActivity general = open(main, R.id.settingid, GeneralSettingsActivity.class);
		return open(general, R.id.settingforfunction_ll, SettingForFunctionActivity.class);
	}

	private static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Pairs the phone with a new module through the Bluetooth screen; the service then connects. */
	private KeyModule connect(KeyModule module) throws InterruptedException {
		// Searches, lets the module advertise, waits 100 ms for the scan result, taps the first
		// row and then types the password that every caller passes to KeyModule.install.
		SettingForBleActivity ble = Robolectric.buildActivity(SettingForBleActivity.class).setup().get();
		ble.findViewById(R.id.search).performClick();
		module.advertise();
		run(100);
		// Row 0 works only because the module is the one device advertising.
		shadowOf((ListView) ble.findViewById(R.id.listView)).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.data_input)).setText("123456");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Three seconds of looper time for the connection and the password check before verified()
		// is asserted.
		run(3000);
		assertTrue(module.verified());
		return module;
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** The auto-lock checkbox: whether it shows on. */
	private static boolean autoLockShown(Activity a) {
		ImageView box = a.findViewById(R.id.switch_dis_autolock);
		// The box counts as on only when its drawable came from checkbtn_press; any other resource
		// counts as off.
		return shadowOf(box.getDrawable()).getCreatedFromResId() == R.drawable.checkbtn_press;
	}

	/** The quick-unlock mode the screen marks. */
	private static int shownMode(Activity a) {
		// The four indicator images map by position to modes 0, 1, 4 and 5; the assert in the loop
		// fails if more than one shows, and -1 means none shows.
		int[] images = { R.id.image_doubleclick_btn, R.id.image_shake_powerbtn, R.id.image_brightscreen, R.id.image_shake_connectopen };
		int[] modes = { 0, 1, 4, 5 };
		int mode = -1;
		for (int i = 0; i < images.length; i++) {
			if (shown(a, images[i])) {
				assertEquals(-1, mode);
				mode = modes[i];
			}
		}
		return mode;
	}

	/**
	 * Frames already returned by earlier newFrames calls in this test; JUnit makes a new instance
	 * for each test, so it starts empty each time.
	 */
	private List<byte[]> sent = new ArrayList<>();

	/** The frames the app wrote to the module since the last call, starting with command. */
	private List<String> newFrames(KeyModule module, int command) {
		List<byte[]> all = module.received();
		List<String> list = new ArrayList<>();
		// Skips the frames counted last time; if the list has become shorter, Math.min makes the
		// sublist empty instead of out of range.
		for (byte[] d : all.subList(Math.min(sent.size(), all.size()), all.size())) {
			// Only the first byte is compared, masked to 0 to 255 so that it matches an int
			// command such as 97 or 100.
			if ((d[0] & 0xff) == command) {
				// Arrays.toString gives the "[97, 1, 0, ...]" form the expected strings use; bytes
				// above 127 would print as negatives.
				list.add(Arrays.toString(d));
			}
		}
		// Frames with other commands are marked as seen too, so a later call with a different
		// command returns only frames sent after this call.
		sent = all;
		return list;
	}

	private void screen(boolean on) {
		// The app's registered receivers, including the service's, get the broadcast; the looper
		// then runs them.
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
	}

	// ---- one test per job

	@Test
	public void perDeviceSwitchesStoreForTheWantedDevice() {
		// These first clicks come before any wanted device is set, and the assertions below show
		// that nothing reached that device's store.
		SettingForFunctionActivity f = openFunctions();
		click(f, R.id.switchbt_auto_window, R.id.switchbt_findcar_presstwo);
		assertTrue(checked(f, R.id.switchbt_auto_window));

		// no wanted device: nothing was stored for it
		store.setWantConnectMacAddr(MAC);
		CarPreferences car = new CarPreferences(app, MAC);
		// A single sum covers the three reads, each of which is expected to be 0.
		assertEquals(0, car.getAutoLockWindow() + car.getFindCarPressTwo() + car.getTrunkPressTwo());
		car.setFindCarPressTwo(1);
		f = openFunctions();
		// This switch was checked on the earlier screen but shows off here, so the new screen
		// takes its state from the wanted device's store.
		assertFalse(checked(f, R.id.switchbt_auto_window));
		assertTrue(checked(f, R.id.switchbt_findcar_presstwo));
		assertFalse(checked(f, R.id.switchbt_trunk_presstwo));

		// Each click toggles one switch: auto window off to on, find car on to off and trunk off
		// to on, which gives the 1, 0, 1 stored below.
		click(f, R.id.switchbt_auto_window, R.id.switchbt_findcar_presstwo, R.id.switchbt_trunk_presstwo);
		assertEquals(1, car.getAutoLockWindow());
		assertEquals(0, car.getFindCarPressTwo());
		assertEquals(1, car.getTrunkPressTwo());
		assertFalse(checked(openFunctions(), R.id.switchbt_findcar_presstwo));
	}

	@Test
	public void autoLockShowsModuleStateAndAsksBeforeEnabling() throws Exception {
		KeyModule module = connect(KeyModule.install(MAC, "123456"));
		SettingForFunctionActivity f = openFunctions();
		run(100);
		// sent is still empty, so this covers every 100 frame since connecting: opening the screen
		// sent exactly one.
		assertEquals(Arrays.asList("[100]"), newFrames(module, 100));
		assertFalse(autoLockShown(f));
		assertFalse(shown(f, R.id.autolock_kinds_ll));

		click(f, R.id.switch_dis_autolock);
		// Turning auto-lock on from off first shows this warning; button1 is the positive button.
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.warning_auto_lock), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		warning.findViewById(android.R.id.button1).performClick();
		run(100);
		// The module's second auto-lock value becomes 1, and the kinds open with only lock marked.
		assertEquals(1, module.autoLock()[1]);
		assertTrue(autoLockShown(f));
		assertTrue(shown(f, R.id.image_only_lock));

		module.powerOff();
		run(100);
		// Reset so the check reads a toast from this click and not an earlier one.
		ShadowToast.reset();
		click(f, R.id.switch_dis_autolock);
		assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quickUnlockSwitchStoresModesAndServiceUnlocksOnConnect() throws Exception {
		SettingForFunctionActivity f = openFunctions();
		assertFalse(shown(f, R.id.shake_kinds_ll));
		// Turning the switch on stores true and shows the kinds with mode 0 marked by default.
		click(f, R.id.switch_shake);
		assertTrue(store.isShake());
		assertTrue(shown(f, R.id.shake_kinds_ll));
		assertEquals(0, shownMode(f));
		int[][] rows = { { R.id.shake_powerbtn_rl, 1 }, { R.id.shake_brightscreen_rl, 4 }, { R.id.shake_doubleClickBtn_rl, 0 },
				{ R.id.shake_connectopen_rl, 5 } };
		// Each row stores its mode and moves the mark; the last row sets mode 5, which a newly
		// opened screen must show.
		for (int[] row : rows) {
			click(f, row[0]);
			assertEquals(row[1], store.getShakeMode());
			assertEquals(row[1], shownMode(f));
		}
		assertEquals(5, shownMode(openFunctions()));

		// mode 5: the service unlocks as soon as it connects
		KeyModule module = connect(KeyModule.install(MAC, "123456"));
		assertEquals(1, module.door());

		// turning it off stops the accelerometer that a screen-on in mode 1 started
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Selects mode 1 while the switch is on; a screen-on then registers exactly one
		// accelerometer listener.
		click(f, R.id.shake_powerbtn_rl);
		screen(true);
		assertEquals(1, shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
		// The second click turns the switch off; the empty listener list shows that turning it off
		// also unregisters the sensor.
		click(f, R.id.switch_shake);
		assertFalse(store.isShake());
		assertFalse(shown(f, R.id.shake_kinds_ll));
		assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
	}

	@Test
	public void soundsStoreTheVoiceSwitchDefaultAndARecording() throws Exception {
		SettingForRecordActivity s = open(openFunctions(), R.id.settingforshake, SettingForRecordActivity.class);
		// The voice switch starts checked, and one click stores false.
		assertTrue(checked(s, R.id.switchbt_voice));
		click(s, R.id.switchbt_voice);
		assertFalse(store.isOpenCloseSound());

		// Type 2 is set first, so picking item 0 proves the pick itself stores type 1.
		store.setMyUnlockSoundType(2);
		pick(s, R.id.unlock_sound_rl, 0);
		assertEquals(1, store.getMyUnlockSoundType());
		assertEquals(app.getString(R.string.default_sound), ((TextView) s.findViewById(R.id.unlock_sound_type_tv)).getText().toString());

		// Picking item 1 shows the hold button; pressing it shows the recording layout, and
		// releasing after 1 s gives the finish toast and type 2.
		pick(s, R.id.unlock_sound_rl, 1);
		assertTrue(shown(s, R.id.keep_hold_recode_btn));
		touch(s, MotionEvent.ACTION_DOWN);
		assertTrue(shown(s, R.id.voice_record_layout));
		run(1000);
		touch(s, MotionEvent.ACTION_UP);
		assertEquals(app.getString(R.string.finish_recording), ShadowToast.getTextOfLatestToast());
		assertEquals(2, store.getMyUnlockSoundType());
		File recording = new File(store.getMyUnlockSoundName());
		assertEquals(new File(Constants2.unlockDirPath), recording.getParentFile());
		// The file exists because the Microphone shadow writes it when the recording starts.
		assertTrue(recording.exists());
		assertEquals(app.getString(R.string.recording), ((TextView) s.findViewById(R.id.unlock_sound_type_tv)).getText().toString());
		// A recording for the unlock sound leaves the lock sound type at 1.
		assertEquals(1, store.getMyLockSoundType());

		// audition plays it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		click(s, R.id.audition_btn);
		assertEquals(DataSource.toDataSource(recording.getPath()), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	/** Opens a sound's sheet and taps its item (0 default, 1 recording). */
	private static void pick(Activity s, int row, int item) {
		// The row opens a sheet whose list children are the items; the item index picks the child
		// view to click.
		click(s, row);
		ViewGroup items = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		items.getChildAt(item).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void touch(Activity s, int action) {
		// Down time and event time are both now; the point (10, 10) lies inside the button, and
		// the event goes straight to the button.
		long now = SystemClock.uptimeMillis();
		s.findViewById(R.id.keep_hold_recode_btn).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void chooseRecordIsTitledByFlagMakesFoldersAndCancels() throws Exception {
		// Fails unless the manifest declares the activity.
		assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, ChooseRecordActivity.class), 0));
		String[] titles = { app.getString(R.string.unlock_sound), app.getString(R.string.lock_sound) };
		// Only the unlock folder is made here, so a lock folder after creation shows that the
		// activity made it.
		Files.createDirectories(new File(Constants2.unlockDirPath).toPath());
		Files.write(new File(Constants2.unlockDirPath, "kept.mp3").toPath(), new byte[] { 1 });
		for (int flag = 1; flag <= 2; flag++) {
			ChooseRecordActivity c = Robolectric.buildActivity(ChooseRecordActivity.class,
					new Intent(app, ChooseRecordActivity.class).putExtra("_flag", flag)).setup().get();
			// The "_flag" extra picks the title: 1 gives the unlock sound title and 2 the lock
			// sound title.
			assertEquals(titles[flag - 1], ((TextView) c.findViewById(R.id.title_tv)).getText().toString());
			assertTrue(new File(Constants2.unlockDirPath).isDirectory());
			assertTrue(new File(Constants2.lockDirPath).isDirectory());
			ListView sounds = c.findViewById(R.id.listView);
			// The unlock list holds the one file written above, and the lock folder is empty.
			assertEquals(flag == 1 ? 1 : 0, sounds.getAdapter().getCount());
			// For flag 2 the item is never read, because the list is empty.
			assertTrue(flag == 2 || sounds.getAdapter().getItem(0).equals("kept.mp3"));
			// Flag 1 leaves through the back view and flag 2 through a back key press; both must
			// finish with a cancelled result.
			if (flag == 1) {
				click(c, R.id.backid);
			} else {
				c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			assertTrue(c.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		}
	}

	/**
	 * For each folder, deletes its files and then the folder; listFiles gives null when the folder
	 * is missing.
	 */
	private static void deleteSounds() {
		for (String dir : new String[] { Constants2.unlockDirPath, Constants2.lockDirPath }) {
			File[] files = new File(dir).listFiles();
			for (File file : files == null ? new File[0] : files) {
				file.delete();
			}
			new File(dir).delete();
		}
		// File.delete does not recurse, so any other leftover inside SOUNDS makes the assert fail.
		SOUNDS.delete();
		assertFalse(SOUNDS.exists());
	}

	@Test
	public void titleRowOpensChangeMainTitle() {
		ChangeMainTitleActivity t = open(openFunctions(), R.id.settingforchangemaintitle, ChangeMainTitleActivity.class);
		assertFalse(t.isFinishing());
	}

	// ---- rules and branches

	@Test
	public void autoLockFramesAreBuiltFromTheModuleState() throws Exception {
		KeyModule module = KeyModule.install(MAC, "123456");
		// The module starts with auto-lock on and kind 1, plus six further values, 3 to 8, that
		// each later 97 frame must copy unchanged.
		module.setAutoLock(1, 1, 3, 4, 5, 6, 7, 8);
		connect(module);
		SettingForFunctionActivity f = openFunctions();
		run(100);
		// Marks every frame so far as seen, so the next check sees only what the click sends.
		newFrames(module, 97);
		assertTrue(autoLockShown(f));
		assertTrue(shown(f, R.id.image_lock_risewin));
		assertFalse(shown(f, R.id.image_only_lock));

		// on: turning off keeps the kind and the rest
		click(f, R.id.switch_dis_autolock);
		run(100);
		// Byte 1 follows the switch and byte 2 the kind; turning off keeps kind 1 and the values 3
		// to 8.
		assertEquals(Arrays.asList("[97, 0, 1, 3, 4, 5, 6, 7, 8]"), newFrames(module, 97));
		assertFalse(autoLockShown(f));
		assertFalse(shown(f, R.id.autolock_kinds_ll));

		// off: asks; cancel sends nothing, OK turns it on as "only lock"
		click(f, R.id.switch_dis_autolock);
		// button2 is the negative button, and the empty list below shows that cancelling sends no
		// frame.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		run(100);
		assertTrue(newFrames(module, 97).isEmpty());
		click(f, R.id.switch_dis_autolock);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		run(100);
		assertEquals(Arrays.asList("[97, 1, 0, 3, 4, 5, 6, 7, 8]"), newFrames(module, 97));
		assertTrue(autoLockShown(f));
		assertTrue(shown(f, R.id.image_only_lock));

		// refused: the module answers 97 0
		module.refuse(97, 0);
		// The app still sends its frame, and the module's refusal makes it show the falseoperation
		// toast.
		click(f, R.id.onlydislock_rl);
		run(100);
		assertEquals(Arrays.asList("[97, 1, 0, 3, 4, 5, 6, 7, 8]"), newFrames(module, 97));
		assertEquals(app.getString(R.string.falseoperation), ShadowToast.getTextOfLatestToast());

		// a new screen reads the module's new state (only lock) and builds from it
		f = openFunctions();
		run(100);
		assertTrue(shown(f, R.id.image_only_lock));
		// The frame is built from the state the new screen read: only byte 2 changes, to 1.
		click(f, R.id.lock_risewin_rl);
		run(100);
		assertEquals(Arrays.asList("[97, 1, 1, 3, 4, 5, 6, 7, 8]"), newFrames(module, 97));
		assertTrue(shown(f, R.id.image_lock_risewin));
		assertFalse(shown(f, R.id.image_only_lock));
	}

	@Test
	public void screenAndShakeModesUnlockOrLock() throws Exception {
		KeyModule module = connect(KeyModule.install(MAC, "123456"));
		// The expected frames come from PacketBuilder; newFrames filters by the unlock frame's
		// first byte, so the lock frames below show up only because they start with the same byte.
		String unlock = Arrays.toString(PacketBuilder.unlockFrame), lock = Arrays.toString(PacketBuilder.lockFrame);
		int key = PacketBuilder.unlockFrame[0] & 0xff;
		// Marks the frames from connecting as seen.
		newFrames(module, key);
		// Set straight in the store; the later setShakeMode calls change what the service does
		// without reopening any screen.
		store.setShake(true);

		// screen on: unlocks, at most twice a connection
		store.setShakeMode(4);
		// Three screen-ons: the first two each bring one unlock frame, and the third brings none.
		for (int i = 0; i < 3; i++) {
			screen(true);
			run(500);
			assertEquals(i < 2 ? Arrays.asList(unlock) : Arrays.asList(), newFrames(module, key));
		}
		assertEquals(1, module.door());
		screen(false);

		// screen off and on within 3 s: lock while the car is open, else unlock
		store.setShakeMode(0);
		// After the screen-off before it, this screen-on sends a lock frame, since the car was
		// left unlocked.
		screen(true);
		run(500);
		assertEquals(Arrays.asList(lock), newFrames(module, key));
		// A second screen-on with no screen-off between them sends nothing.
		screen(true);
		run(500);
		assertTrue(newFrames(module, key).isEmpty());
		// A screen-off after that screen-on counts as well, and it unlocks the locked car.
		screen(false);
		run(500);
		assertEquals(Arrays.asList(unlock), newFrames(module, key));
		// With auto window set for this device, the same off and on while unlocked sends the
		// window-lock frame instead of the plain lock frame.
		new CarPreferences(app, MAC).setAutoLockWindow(1);
		screen(false);
		screen(true);
		run(500);
		assertEquals(Arrays.asList(Arrays.toString(PacketBuilder.lockWindowsFrame)), newFrames(module, key));

		// screen on listens 2.5 s for a shake
		store.setShakeMode(1);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		screen(true);
		// Gravity alone, as for a phone at rest, sends nothing; the stronger sample that follows
		// unlocks and removes the listener.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		run(100);
		assertTrue(newFrames(module, key).isEmpty());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 15, 9.8f }).build());
		run(500);
		assertEquals(Arrays.asList(unlock), newFrames(module, key));
		assertTrue(sensors.getListeners().isEmpty());
		screen(true);
		assertEquals(1, sensors.getListeners().size());
		// The listener is still there right after the screen-on and is gone after 2600 ms.
		run(2600);
		assertTrue(sensors.getListeners().isEmpty());
		screen(true);
		// A screen-off removes the listener at once.
		screen(false);
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void recordingStopsAtFourSecondsCancelDeletesAndNoStorageCloses() throws Exception {
		SettingForRecordActivity s = open(openFunctions(), R.id.settingforshake, SettingForRecordActivity.class);
		pick(s, R.id.lock_sound_rl, 1);
		touch(s, MotionEvent.ACTION_DOWN);
		// Polls for up to 6 s of real time, idling the looper without moving its clock, until the
		// too-long toast appears.
		long deadline = System.currentTimeMillis() + 6000;
		while (!app.getString(R.string.time_too_long).equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(app.getString(R.string.time_too_long), ShadowToast.getTextOfLatestToast());
		// The recording that was stopped automatically is kept: type 2, and a file under the lock
		// folder.
		assertEquals(2, store.getMyLockSoundType());
		assertEquals(new File(Constants2.lockDirPath), new File(store.getMyLockSoundName()).getParentFile());
		touch(s, MotionEvent.ACTION_UP);

		pick(s, R.id.unlock_sound_rl, 1);
		touch(s, MotionEvent.ACTION_DOWN);
		// Taken while the button is still held: the one file is the one the shadow wrote at start.
		File[] recording = new File(Constants2.unlockDirPath).listFiles();
		assertEquals(1, recording.length);
		touch(s, MotionEvent.ACTION_CANCEL);
		assertEquals(app.getString(R.string.cancel_recording), ShadowToast.getTextOfLatestToast());
		assertFalse(recording[0].exists());
		// Cancelling deletes the file and leaves the unlock type at 1.
		assertEquals(1, store.getMyUnlockSoundType());
		// a start that fails (its folder is gone) keeps nothing on release and frees the microphone
		assertTrue(new File(Constants2.unlockDirPath).delete());
		touch(s, MotionEvent.ACTION_DOWN);
		assertEquals(app.getString(R.string.record_start_error), ShadowToast.getTextOfLatestToast());
		// The release shows no new toast and keeps nothing, and the recorder ends up released.
		touch(s, MotionEvent.ACTION_UP);
		assertEquals(app.getString(R.string.record_start_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.getMyUnlockSoundType());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());

		// With storage reported as removed, the record screen shows the sd_error toast and
		// finishes while it opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		s = open(openFunctions(), R.id.settingforshake, SettingForRecordActivity.class);
		assertEquals(app.getString(R.string.sd_error), ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
	}
}
