/*
 * Robolectric tests drive the app's main control screen against a KeyModule installed in setUp,
 * which is paired with the phone and records every frame it receives. The helpers advance the main
 * looper's clock in 50 ms steps, deliver touches either through the window or straight to one
 * button, and name the received frames by matching them against FRAMES. The read field marks how
 * many frames have already been named, so each keys() call returns only new ones. The players list
 * collects every MediaPlayer created, so played() can report the sounds started since its last
 * call. The tests cover held keys, reports, door icons on resume, low battery, skins, sharing,
 * navigation, the foreground notification, disconnected buttons, per-car frame choice, overlapping
 * presses and sound choice.
 */
package com.torrorix.keydiyentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.ChangeMainTitleActivity;
import com.torrorix.keydiyentry.activity.DetailsActivity;
import com.torrorix.keydiyentry.activity.GeneralSettingsActivity;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.hosts.KeyModule;
import com.torrorix.keydiyentry.model.Profile;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.storage.CarPreferences;
import com.torrorix.keydiyentry.storage.DeviceDatabase;
import com.torrorix.keydiyentry.util.PacketBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen with the stand-in key module linked from the app's start: keys, reports, door state, skin, share, navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * One address serves as the module's, the stored profile's and the wanted connection's, so the
	 * app finds this module on start.
	 */
	private static final String MAC = "C8:FD:19:00:00:06";
	/**
	 * FRAMES and NAMES are parallel arrays: NAMES[i] labels FRAMES[i], and keys() compares whole
	 * byte arrays, so a frame matching no entry is left out of its string.
	 */
	private static final byte[][] FRAMES = { PacketBuilder.unlockFrame, PacketBuilder.lockFrame, PacketBuilder.lockWindowsFrame,
			PacketBuilder.panicFrame, PacketBuilder.trunkAfterKeyFrame, PacketBuilder.trunkHoldFrame, PacketBuilder.trunkTwiceFrame };
	private static final String[] NAMES = { "U", "L", "LW", "P", "T4", "TT", "T2" };
	private MApplication app;
	private AppPreferences store;
	private KeyModule module;
	/**
	 * Index into module.received() of the first frame keys() has not yet named; connected() sets
	 * it past the frames of the connection handshake.
	 */
	private int read;
	/**
	 * Filled by the create listener set in setUp, so it also holds players the app has already
	 * released; played() empties it.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		app = (MApplication) RuntimeEnvironment.getApplication();
		// The screen reads and writes the same settings the tests set and check through store.
		store = new AppPreferences(app, "torrorix_keydiy_saveUser");
		// a module this phone is paired with: it knows the phone's id, the app stores its password and wants it
		module = KeyModule.install(MAC, "123456");
		store.setPhoneImei("PHONE06");
		module.addPhone("PHONE06", "Phone");
		Profile car = new Profile();
		car.setName("Car");
		car.setAddress(MAC);
		car.setPassword("123456");
		car.setType("none");
		new DeviceDatabase(app).insertDevice(car);
		// Without this the app has no module to link to when the screen starts.
		store.setWantConnectMacAddr(MAC);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Runs work posted during setup before a test begins, without moving the looper's clock.
		ShadowLooper.idleMainLooper();
	}

	// ---- helpers

	/** Runs the main looper for ms of its clock (module replies, key reports 300 ms after a key frame). */
	private static void run(long ms) throws InterruptedException {
		// Steps of 50 ms round up: run(350) makes 7 steps, while run(120) makes 3 and advances 150
		// ms.
		for (long t = 0; t < ms; t += 50) {
			// A little real time between steps, for work done off the main looper before its
			// result is posted.
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private ActivityController<MainControlActivity> start() throws InterruptedException {
		// The launcher intent starts the screen as a user would, and setup() takes it through
		// create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainControlActivity> c = Robolectric.buildActivity(MainControlActivity.class, launch).setup();
		// One second of looper time lets the connection and password check finish before
		// connected() asks module.verified().
		run(1000);
		return c;
	}

	private MainControlActivity connected() throws InterruptedException {
		MainControlActivity main = start().get();
		assertTrue(module.verified());
		// Skipping the handshake frames makes the first keys() call name only key frames.
		read = module.received().size();
		return main;
	}

	/** A finger on the view, through the window as the screen delivers it. */
	private static void touch(Activity a, int id, int action) {
		View v = a.findViewById(id);
		int[] at = new int[2];
		// The view's position in the window plus half its size gives its centre, so the window's
		// own hit testing chooses the view that gets the event.
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
		a.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		// Handlers posted by the touch run now; the clock does not move.
		ShadowLooper.idleMainLooper();
	}

	/** One finger's own stream on the button: the window splits two fingers into one stream per button. */
	private static void finger(Activity a, int id, int action) {
		// Point (1,1) lies inside the view's own frame, and dispatching to the view skips the
		// window, so several buttons can each be down at once.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
		a.findViewById(id).dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** Holds the button for ms of the looper's clock, then lets go. */
	private static void hold(Activity a, int id, long ms) throws InterruptedException {
		touch(a, id, MotionEvent.ACTION_DOWN);
		run(ms);
		touch(a, id, MotionEvent.ACTION_UP);
		// After the release, half a second lets the last reply and any pending report arrive, so
		// keys() sees the whole press.
		run(500);
	}

	/** The key frames the module got since the last call, by name. */
	private String keys() {
		List<byte[]> all = module.received();
		StringBuilder s = new StringBuilder();
		// Example: 5 frames received with read at 3, so only frames 3 and 4 are named and read
		// becomes 5.
		for (byte[] f : all.subList(read, all.size())) {
			for (int i = 0; i < FRAMES.length; i++) {
				if (Arrays.equals(f, FRAMES[i])) {
					// A space goes only between names, so one frame gives "U" and none gives "".
					s.append(s.length() == 0 ? "" : " ").append(NAMES[i]);
				}
			}
		}
		read = all.size();
		return s.toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(Activity a) {
		// The drawable resource the door icon was inflated from, compared with R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(R.id.lastdoorstate)).getBackground()).getCreatedFromResId();
	}

	private DataSource raw(int id) {
		// The android.resource URI form that media info is registered under, so started sound
		// sources compare equal to it.
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
	}

	/** The sounds started since the last call. */
	private List<DataSource> played() {
		List<DataSource> list = new ArrayList<>();
		for (MediaPlayer p : players) {
			// Only started players count; a player created but never started is dropped.
			if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
				list.add(shadowOf(p).getDataSource());
			}
		}
		// Clearing the list makes the next call report only sounds created after this one.
		players.clear();
		return list;
	}

	private static void pressBack(Activity a) {
		// A back press is a down then an up event, as the hardware key delivers it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	// ---- one test per job

	@Test
	public void keyButtonsSendTheirFrameWhileHeld() throws Exception {
		MainControlActivity main = connected();
		// sent on touch, again on each report of the module (every 300 ms) while held, not after release
		hold(main, R.id.unlock_rl, 400);
		assertEquals("U U", keys());
		// The module's door becomes 1 after unlock and 2 after lock.
		assertEquals(1, module.door());
		hold(main, R.id.lock_rl, 400);
		assertEquals("L L", keys());
		assertEquals(2, module.door());
		hold(main, R.id.panic_rl, 100);
		assertEquals("P", keys());
		// Held 700 ms, reports at 300 and 600 ms add two frames to the first, so TT three times.
		hold(main, R.id.trunk_rl, 700);
		assertEquals("TT TT TT", keys());
		// A second with nothing held must bring no frame.
		run(1000);
		assertEquals("", keys());
	}

	@Test
	public void reportsShowDoorCountPressesStoreStateVibrateAndSound() throws Exception {
		// Registered media info lets the player prepare and start these sources; 60000 ms keeps
		// them playing while checked.
		ShadowMediaPlayer.addMediaInfo(raw(R.raw.opencar), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(raw(R.raw.closedcar), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainControlActivity main = connected();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Drops sounds from connecting, so the next check sees only the press.
		played();

		touch(main, R.id.unlock_rl, MotionEvent.ACTION_DOWN);
		// The count is 1 on touch, before any report; the first report at 300 ms makes it 2.
		assertEquals(1, MainControlActivity.getUnlockPressCount());
		run(350);
		assertEquals(R.drawable.main_unlock, icon(main));
		assertEquals(2, MainControlActivity.getUnlockPressCount());
		assertEquals(1, store.getLastOpenDoorState());
		// One report vibrates for 100 ms.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		assertEquals(Collections.singletonList(raw(R.raw.opencar)), played());
		// the next report of the held button counts, but plays no sound
		run(300);
		assertEquals(3, MainControlActivity.getUnlockPressCount());
		assertEquals(Collections.emptyList(), played());
		touch(main, R.id.unlock_rl, MotionEvent.ACTION_UP);
		// Release sets the count back to 0.
		assertEquals(0, MainControlActivity.getUnlockPressCount());
		run(500);

		touch(main, R.id.lock_rl, MotionEvent.ACTION_DOWN);
		run(350);
		assertEquals(R.drawable.main_lock, icon(main));
		assertEquals(2, MainControlActivity.getLockPressCount());
		assertEquals(2, store.getLastOpenDoorState());
		assertEquals(Collections.singletonList(raw(R.raw.closedcar)), played());
		touch(main, R.id.lock_rl, MotionEvent.ACTION_UP);
		run(500);

		// the car's own key reports too
		module.reportDoor(1);
		run(100);
		assertEquals(R.drawable.main_unlock, icon(main));
		assertEquals(1, store.getLastOpenDoorState());
	}

	@Test
	public void doorStateAndTitleOnResume() throws Exception {
		// Off, the module cannot link, so the screen shows its state without a connection.
		module.powerOff();
		ActivityController<MainControlActivity> c = start();
		MainControlActivity main = c.get();
		assertFalse(app.isConnected());
		// never opened: the help text, which opens the dealers screen
		assertTrue(main.findViewById(R.id.default_msg_helpTv).isShown());
		assertEquals(app.getString(R.string.app_title), text(main, R.id.maintitle_textview));
		main.findViewById(R.id.default_msg_helpTv).performClick();
		// The help text leads to the dealers screen.
		assertEquals(new ComponentName(app, DetailsActivity.class), shadowOf(main).getNextStartedActivity().getComponent());

		store.setLastOpenDoorState(1);
		store.setMainTitle("Family car");
		// A pause and resume make the screen read the stored door state and title again.
		c.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.default_msg_helpTv).getVisibility());
		assertEquals(R.drawable.main_unlock, icon(main));
		assertEquals("Family car", text(main, R.id.maintitle_textview));

		store.setLastOpenDoorState(2);
		c.pause().resume();
		// A stored lock state without a link shows the lost-link lock icon.
		assertEquals(R.drawable.main_lock_lost, icon(main));
		// resuming connects again; linked, the lock icon
		module.powerOn();
		c.pause().resume();
		run(1000);
		assertTrue(module.verified());
		// A second resume, now linked, redraws the icon as the linked lock.
		c.pause().resume();
		assertEquals(R.drawable.main_lock, icon(main));
		// the link lost while shown
		module.powerOff();
		run(100);
		assertEquals(R.drawable.main_lock_lost, icon(main));
		// Losing the link changes the icon but keeps the stored state.
		assertEquals(2, store.getLastOpenDoorState());
	}

	@Test
	public void lowBatteryReportWarns() throws Exception {
		MainControlActivity main = connected();
		// a pairing answer out of turn, with no pairing challenge sent, is ignored
		module.report(0x5b, 0xee, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		run(100);
		assertTrue(app.isConnected());
		// 21 raises no warning and 20 does, so the warning threshold lies between them.
		module.reportBattery(21);
		run(100);
		assertNull(ShadowDialog.getLatestDialog());
		module.reportBattery(20);
		run(100);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.battey_lower), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		// The positive button closes the warning and leaves the screen open.
		d.findViewById(android.R.id.button1).performClick();
		assertFalse(d.isShowing());
		assertFalse(main.isFinishing());
	}

	/** Writes a PNG of one colour and size into the skin folder. */
	private static void png(File folder, String name, int size, int color) throws Exception {
		// Each image's width tells which file the screen shows.
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void storedSkinPlacesControlsAndSwapsImagesOnPress() throws Exception {
		// The cache folder the screen's skin files are read from.
		File folder = StorageUtils.getOwnCacheDirectory(app, "Android/data/com.torrorix.keydiy");
		png(folder, "skin", 60, Color.DKGRAY);
		// as the skin download stores them: per control a shown (normal) then a hidden (pressed) group, each name in its group's place
		String[] at = { "0.10,0.50,0.35,0.12", "0.55,0.50,0.35,0.12", "0.10,0.66,0.35,0.12", "0.55,0.66,0.35,0.12", "0.45,0.40,0.10,0.05",
				"0.10,0.82,0.35,0.10", "0.55,0.82,0.35,0.10" };
		StringBuilder params = new StringBuilder(), normal = new StringBuilder(), pressed = new StringBuilder();
		for (int i = 0; i < 14; i++) {
			// Traced for i = 2 and 3: params "2,0,0.10,0.50,0.35,0.12" then "2,1,...", normal "n2"
			// then "null", pressed "null" then "p3".
			params.append(i == 0 ? "" : "#").append(i / 2 + 1).append(",").append(i % 2).append(",").append(at[i / 2]);
			normal.append(i == 0 ? "" : "#").append(i % 2 == 0 ? "n" + i : "null");
			pressed.append(i == 0 ? "" : "#").append(i % 2 == 1 ? "p" + i : "null");
			// Normal images are 10+i wide and pressed 30+i, so n2 is 12 px and p3 is 33 px.
			png(folder, (i % 2 == 0 ? "n" : "p") + i, (i % 2 == 0 ? 10 : 30) + i, i % 2 == 0 ? Color.GREEN : Color.RED);
		}
		store.setImageName("skin");
		store.setImageInfor(params.toString());
		store.setAllNormalImageName(normal.toString());
		store.setAllPressImageName(pressed.toString());
		MainControlActivity main = connected();

		assertNotNull(main.findViewById(R.id.mainback));
		// A skin replaces the default layout, so its unlock row is absent.
		assertNull(main.findViewById(R.id.unlock_rl));
		assertEquals(60, ((BitmapDrawable) main.findViewById(R.id.mainback).getBackground()).getBitmap().getWidth());
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int usable = main.findViewById(R.id.mainback).getLayoutParams().height;
		// The y position is lifted by 55 scaled pixels, as the next checks expect.
		float lift = app.getResources().getDisplayMetrics().scaledDensity * 55;
		View lock = main.findViewById(R.id.lock_iv);
		// Lock is control 2, at x 0.55 and y 0.50.
		assertEquals(0.55f * width, lock.getX(), 1);
		assertEquals(0.50f * usable - lift, lock.getY(), 1);
		assertEquals((int) (0.35f * width), lock.getLayoutParams().width);
		assertEquals((int) (0.12f * usable), lock.getLayoutParams().height);
		// 12 is n2, lock's normal image; 18 is n8, that of control 5, the led.
		assertEquals(12, width(main, R.id.lock_iv));
		assertEquals(18, width(main, R.id.led));

		// pressed: the button and the led show their pressed images and the key is sent; released: normal again
		touch(main, R.id.lock_iv, MotionEvent.ACTION_DOWN);
		// 33 and 39 are p3 and p9, the pressed images; panic keeps n4, 14 px wide.
		assertEquals(33, width(main, R.id.lock_iv));
		assertEquals(39, width(main, R.id.led));
		assertEquals(14, width(main, R.id.panic_iv));
		touch(main, R.id.lock_iv, MotionEvent.ACTION_UP);
		assertEquals(12, width(main, R.id.lock_iv));
		assertEquals(18, width(main, R.id.led));
		run(500);
		// Released before the first report, the press sends lock once.
		assertEquals("L", keys());
		assertEquals(R.drawable.main_lock, icon(main));

		// a skin image that does not decode (as on a phone), or no image names: the default screen
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Files.write(new File(folder, "skin").toPath(), new byte[] { 1, 2, 3 });
		MainControlActivity plain = Robolectric.buildActivity(MainControlActivity.class).setup().get();
		assertNotNull(plain.findViewById(R.id.unlock_rl));
		png(folder, "skin", 60, Color.DKGRAY);
		// A valid background but no pressed names also gives the default layout.
		store.setAllPressImageName(null);
		plain = Robolectric.buildActivity(MainControlActivity.class).setup().get();
		assertNotNull(plain.findViewById(R.id.unlock_rl));
	}

	private static int width(Activity a, int id) {
		return ((BitmapDrawable) a.findViewById(id).getBackground()).getBitmap().getWidth();
	}

	@Test
	public void shareSavesScreenshotAndOpensChooser() throws Exception {
		// The screen fixes its image path when its class loads, in the storage Robolectric gave the test that loaded it
		// (each test gets new storage): give this phone that storage, mounted.
		Field path = MainControlActivity.class.getDeclaredField("shareImagePath");
		// The path is a private static field, read by reflection.
		path.setAccessible(true);
		File shot = new File((String) path.get(null));
		// Two levels up from KeyDiyEntry/keydiy_share.jpg is the storage folder itself.
		File storage = shot.getParentFile().getParentFile();
		// Records whether this test made the folders, so cleanup removes only those.
		boolean made = storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainControlActivity main = connected();
		main.findViewById(R.id.share_iv).performClick();
		assertEquals(new File(storage, "KeyDiyEntry/keydiy_share.jpg"), shot.getCanonicalFile());
		byte[] jpeg = Files.readAllBytes(shot.toPath());
		// 0xFF 0xD8 opens every JPEG file.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		assertEquals(View.VISIBLE, main.findViewById(R.id.share_iv).getVisibility());
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the message and the link joined by one space.
		assertEquals(app.getString(R.string.share_msg) + " " + app.getString(R.string.share_url), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
		if (made) {
			// Innermost first, since File.delete fails on a folder that is not empty.
			for (File f : new File[] { shot, shot.getParentFile(), storage, storage.getParentFile() }) {
				f.delete();
			}
		}
	}

	@Test
	public void navigationBackAndBluetoothRefusal() throws Exception {
		// Off, so the screen opens without a link and navigation can be tested alone.
		module.powerOff();
		MainControlActivity main = start().get();
		main.findViewById(R.id.settingid).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName(app, GeneralSettingsActivity.class), i.getComponent());
		assertFalse(Robolectric.buildActivity(GeneralSettingsActivity.class, i).setup().get().isFinishing());
		main.findViewById(R.id.main_title_ll).performClick();
		i = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName(app, ChangeMainTitleActivity.class), i.getComponent());

		// back: once a hint; again after more than 2 s (the app reads the wall clock) the hint again; then within 2 s to the background
		pressBack(main);
		assertEquals(app.getString(R.string.Query_exit), ShadowToast.getTextOfLatestToast());
		// Real time, just over 2 s, since the back rule reads the wall clock.
		Thread.sleep(2100);
		// Clears the first hint, so the next check sees a new toast.
		ShadowToast.reset();
		pressBack(main);
		assertEquals(app.getString(R.string.Query_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		pressBack(main);
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());

		// Bluetooth off: the app asks to turn it on; refused, it stops the service and ends
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<MainControlActivity> c = Robolectric.buildActivity(MainControlActivity.class).setup();
		// The new screen asks for Bluetooth through a request for a result.
		Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Empties the stopped-service records, so the one after the refusal is the next.
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		// The refusal is expected to give a single 0 from Exits.caught.
		assertEquals(Collections.singletonList(0), Exits.caught(() -> shadowOf(c.get()).receiveResult(ask, Activity.RESULT_CANCELED, null)));
		assertEquals(new ComponentName(app, KeyDiyEntryService.class), shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(c.get().isFinishing());
		// The first screen finishes too, not only the one that asked.
		assertTrue(main.isFinishing());
	}

	@Test
	public void serviceRunsInForegroundWithNotificationOpeningMainScreen() throws Exception {
		start();
		Notification n = shadowOf(app.getService()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.running_inbg), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's pending intent holds the intent that reopens the main screen.
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, MainControlActivity.class), i.getComponent());
		MainControlActivity main = Robolectric.buildActivity(MainControlActivity.class, i).setup().get();
		// With no skin stored the reopened screen shows the default buttons.
		assertTrue(main.findViewById(R.id.unlock_rl).isShown());
	}

	// ---- rules

	@Test
	public void notConnectedButtonsWarnAndSendNothing() throws Exception {
		module.powerOff();
		MainControlActivity main = start().get();
		for (int id : new int[] { R.id.unlock_rl, R.id.lock_rl, R.id.panic_rl, R.id.trunk_rl }) {
			ShadowToast.reset();
			hold(main, id, 100);
			// Each of the four buttons warns while unlinked.
			assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		}
		// Nothing reaches the module from any of them.
		assertEquals(Collections.emptyList(), module.received());
	}

	@Test
	public void lockAndTrunkFramesFollowTheDeviceSettings() throws Exception {
		// Car settings are stored per module address; 1 selects the lock-windows and press-twice
		// frames.
		CarPreferences car = new CarPreferences(app, MAC);
		car.setAutoLockWindow(1);
		car.setTrunkPressTwo(1);
		MainControlActivity main = connected();
		hold(main, R.id.lock_rl, 400);
		assertEquals("LW LW", keys());
		hold(main, R.id.trunk_rl, 400);
		assertEquals("T2 T2", keys());
		car.setAutoLockWindow(0);
		car.setTrunkPressTwo(0);
		// Back at 0, each 100 ms press sends the plain lock and trunk frames once.
		hold(main, R.id.lock_rl, 100);
		hold(main, R.id.trunk_rl, 100);
		assertEquals("L TT", keys());
	}

	@Test
	public void secondButtonHeldIsSentInTurnAsTheModuleReports() throws Exception {
		CarPreferences car = new CarPreferences(app, MAC);
		car.setAutoLockWindow(1);
		car.setTrunkPressTwo(1);
		MainControlActivity main = connected();
		// unlock held, then lock: each report of one sends the other (plain lock); unlock let go: lock alone, by its setting
		finger(main, R.id.unlock_rl, MotionEvent.ACTION_DOWN);
		run(150);
		finger(main, R.id.lock_rl, MotionEvent.ACTION_DOWN);
		run(850);
		finger(main, R.id.unlock_rl, MotionEvent.ACTION_UP);
		run(300);
		finger(main, R.id.lock_rl, MotionEvent.ACTION_UP);
		run(600);
		// Traced on 300 ms reports: U on press, then L, U and L by turns; after unlock's release
		// the next report sends LW, lock alone following its setting.
		assertEquals("U L U L LW", keys());

		// lock then trunk: the trunk after another key
		finger(main, R.id.lock_rl, MotionEvent.ACTION_DOWN);
		run(150);
		finger(main, R.id.trunk_rl, MotionEvent.ACTION_DOWN);
		run(850);
		finger(main, R.id.lock_rl, MotionEvent.ACTION_UP);
		finger(main, R.id.trunk_rl, MotionEvent.ACTION_UP);
		run(600);
		// Lock alone sends LW; trunk joining gives T4 rather than T2, then plain L, then T4.
		assertEquals("LW T4 L T4", keys());

		// all four: lock after unlock, panic after lock, trunk after panic, unlock after trunk
		finger(main, R.id.unlock_rl, MotionEvent.ACTION_DOWN);
		run(100);
		for (int id : new int[] { R.id.lock_rl, R.id.panic_rl, R.id.trunk_rl }) {
			finger(main, id, MotionEvent.ACTION_DOWN);
		}
		run(1300);
		for (int id : new int[] { R.id.unlock_rl, R.id.lock_rl, R.id.panic_rl, R.id.trunk_rl }) {
			finger(main, id, MotionEvent.ACTION_UP);
		}
		run(600);
		// The four rotate in a fixed order, one per report, back to U.
		assertEquals("U L P T4 U", keys());

		// lock, panic and trunk: lock again after trunk
		finger(main, R.id.lock_rl, MotionEvent.ACTION_DOWN);
		run(100);
		finger(main, R.id.panic_rl, MotionEvent.ACTION_DOWN);
		finger(main, R.id.trunk_rl, MotionEvent.ACTION_DOWN);
		run(1000);
		for (int id : new int[] { R.id.lock_rl, R.id.panic_rl, R.id.trunk_rl }) {
			finger(main, id, MotionEvent.ACTION_UP);
		}
		run(600);
		// Lock starts as LW, and after trunk it comes round again as plain L.
		assertEquals("LW P T4 L", keys());
	}

	@Test
	public void soundOnlyWhenOnAndFromTheChosenSource() throws Exception {
		ShadowMediaPlayer.addMediaInfo(raw(R.raw.closedcar), new ShadowMediaPlayer.MediaInfo(60000, 0));
		String recorded = new File(Environment.getExternalStorageDirectory(), "KeyDiyEntry/unlock/mine.amr").getPath();
		// The recorded file's path is registered as well, so it can start playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainControlActivity main = connected();
		played();
		// recorded sound chosen (type 2): that file; its file gone: the default sound
		store.setMyUnlockSoundType(2);
		store.setMyUnlockSoundName(recorded);
		hold(main, R.id.unlock_rl, 100);
		assertEquals(Collections.singletonList(DataSource.toDataSource(recorded)), played());
		store.setMyLockSoundType(2);
		store.setMyLockSoundName(recorded + ".gone");
		hold(main, R.id.lock_rl, 100);
		// Type 2 with a missing file falls back to the closed-car sound.
		assertEquals(Collections.singletonList(raw(R.raw.closedcar)), played());
		// sounds off: none; the door state is still stored
		store.setOpenCloseSound(false);
		hold(main, R.id.unlock_rl, 100);
		assertEquals(Collections.emptyList(), played());
		// With sounds off the unlock still stores state 1.
		assertEquals(1, store.getLastOpenDoorState());
	}
}
