package com.torrorix.keydiyentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.ChangeMainTitleActivity;
import com.torrorix.keydiyentry.activity.CheckAppPwdActivity;
import com.torrorix.keydiyentry.activity.DetailsActivity;
import com.torrorix.keydiyentry.activity.GeneralSettingsActivity;
import com.torrorix.keydiyentry.activity.HelpActivity;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.activity.SettingForAppPwdActivity;
import com.torrorix.keydiyentry.activity.SettingForBleActivity;
import com.torrorix.keydiyentry.activity.SettingForFunctionActivity;
import com.torrorix.keydiyentry.activity.SettingForSkinActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.community.KdCommuntiyActivity;
import com.torrorix.keydiyentry.hosts.KeyModule;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.storage.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** App password lock, the settings menu, the main title and help, each from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLockSettingsTest {
	private MApplication app;
	private AppPreferences store;

	@Before
	public void setUp() {
		app = (MApplication) RuntimeEnvironment.getApplication();
		store = new AppPreferences(app, "torrorix_keydiy_saveUser");
		// a phone with Bluetooth LE, switched on
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowLooper.idleMainLooper();
	}

	// ---- helpers

	private ActivityController<MainControlActivity> startMain(boolean reenter) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (reenter) {
			launch.putExtra("flag_pwd", true);
		}
		ActivityController<MainControlActivity> c = Robolectric.buildActivity(MainControlActivity.class, launch).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** The started activities of this class, skipping others (e.g. a Bluetooth request). */
	private static Intent started(Activity from, Class<?> cls) {
		Intent i;
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity from, int viewId, Class<T> cls) {
		from.findViewById(viewId).performClick();
		ShadowLooper.idleMainLooper();
		Intent i = started(from, cls);
		assertNotNull(cls.getSimpleName() + " not opened", i);
		T a = Robolectric.buildActivity(cls, i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	private static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private String boxes(Activity lock) {
		return text(lock, R.id.pwd_et_one) + "|" + text(lock, R.id.pwd_et_two) + "|" + text(lock, R.id.pwd_et_three) + "|"
				+ text(lock, R.id.pwd_et_four);
	}

	private SettingForAppPwdActivity openPwdScreen() {
		MainControlActivity main = startMain(true).get();
		GeneralSettingsActivity settings = open(main, R.id.settingid, GeneralSettingsActivity.class);
		return open(settings, R.id.changepwd_ll, SettingForAppPwdActivity.class);
	}

	/** Fills the password screen, taps OK and returns the toast. */
	private String save(SettingForAppPwdActivity s, String old, String pwd, String again) {
		ShadowToast.reset();
		type(s, R.id.oldmanagerpassword, old);
		type(s, R.id.newmanagerpassword, pwd);
		type(s, R.id.newmanagerpassword_two, again);
		click(s, R.id.determine_btn);
		return ShadowToast.getTextOfLatestToast();
	}

	private void setForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = app.getPackageName();
		p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	// ---- one test per job

	@Test
	public void appLockOpensOverMainScreenAndTakesTheRightCode() {
		store.setAppPwd("1234");
		MainControlActivity main = startMain(false).get();
		Intent i = started(main, CheckAppPwdActivity.class);
		assertNotNull(i);
		CheckAppPwdActivity lock = Robolectric.buildActivity(CheckAppPwdActivity.class, i).setup().get();

		click(lock, R.id.digit1, R.id.digit2);
		assertEquals("0|0||", boxes(lock));
		click(lock, R.id.del);
		assertEquals("0|||", boxes(lock));
		click(lock, R.id.digit2, R.id.digit3, R.id.digit5);
		assertEquals("|||", boxes(lock));
		assertEquals(app.getString(R.string.password_input_error), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());

		pressBack(lock);
		assertFalse(lock.isFinishing());

		click(lock, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4);
		assertTrue(lock.isFinishing());

		// started again with flag_pwd true (as after the lock), the main screen does not ask
		MainControlActivity again = startMain(true).get();
		assertNull(started(again, CheckAppPwdActivity.class));
	}

	@Test
	public void returnFromBackgroundAsksAgainOnlyWithAPassword() {
		store.setAppPwd("1234");
		ActivityController<MainControlActivity> main = startMain(true);
		// moving to another screen of the app (still in the foreground) does not ask
		setForeground(true);
		main.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertNull(started(main.get(), CheckAppPwdActivity.class));
		// leaving the app and coming back asks
		setForeground(false);
		main.pause().stop();
		setForeground(true);
		main.restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertNotNull(started(main.get(), CheckAppPwdActivity.class));
		// once only
		main.pause().resume();
		assertNull(started(main.get(), CheckAppPwdActivity.class));
		// with no password stored, nothing to ask
		store.setAppPwd("");
		setForeground(false);
		main.pause().stop();
		setForeground(true);
		main.restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertNull(started(main.get(), CheckAppPwdActivity.class));
	}

	@Test
	public void setChangeAndRemoveAppPassword() {
		SettingForAppPwdActivity s = openPwdScreen();
		assertEquals(app.getString(R.string.settingapppwd), text(s, R.id.settingforapppwd_title));
		assertEquals(View.GONE, s.findViewById(R.id.oldmanagerpassword).getVisibility());
		assertEquals(app.getString(R.string.setting_pwd_success), save(s, "", "1234", "1234"));
		assertTrue(s.isFinishing());
		assertEquals("1234", store.getAppPwd());

		s = openPwdScreen();
		assertEquals(app.getString(R.string.changepwd), text(s, R.id.settingforapppwd_title));
		assertEquals(View.VISIBLE, s.findViewById(R.id.oldmanagerpassword).getVisibility());
		// the fields take four digits, as the lock's keypad does
		assertEquals(app.getString(R.string.setting_pwd_success), save(s, "1234", "56789", "56789"));
		assertEquals("5678", store.getAppPwd());

		s = openPwdScreen();
		assertEquals(app.getString(R.string.setting_pwd_success), save(s, "5678", "", ""));
		assertEquals("", store.getAppPwd());
		// removed: the main screen opens without the lock
		assertNull(started(startMain(false).get(), CheckAppPwdActivity.class));
	}

	@Test
	public void changeMainTitleIsStoredAndShown() {
		ActivityController<MainControlActivity> main = startMain(false);
		ChangeMainTitleActivity t = open(main.get(), R.id.main_title_ll, ChangeMainTitleActivity.class);
		assertEquals("", text(t, R.id.maintitle_edit));
		type(t, R.id.maintitle_edit, "My car");
		click(t, R.id.determine_btn);
		assertTrue(t.isFinishing());
		assertEquals("My car", store.getMainTitle());
		main.pause().resume();
		assertEquals("My car", text(main.get(), R.id.maintitle_textview));

		t = open(main.get(), R.id.main_title_ll, ChangeMainTitleActivity.class);
		assertEquals("My car", text(t, R.id.maintitle_edit));
		type(t, R.id.maintitle_edit, "Other");
		click(t, R.id.cancle_btn);
		assertTrue(t.isFinishing());
		t = open(main.get(), R.id.main_title_ll, ChangeMainTitleActivity.class);
		type(t, R.id.maintitle_edit, "Other");
		pressBack(t);
		assertTrue(t.isFinishing());
		main.pause().resume();
		assertEquals("My car", text(main.get(), R.id.maintitle_textview));
	}

	@Test
	public void settingsMenuShowsVersionAndOpensEachScreen() {
		MainControlActivity main = startMain(false).get();
		GeneralSettingsActivity s = open(main, R.id.settingid, GeneralSettingsActivity.class);
		assertEquals("V 1.0", text(s, R.id.subVersions_app));
		int[] rows = { R.id.changepwd_ll, R.id.settingforblueth_ll, R.id.settingforfunction_ll, R.id.settingforskins_ll,
				R.id.settingfordealers_ll, R.id.help_ll, R.id.form_ll };
		Class<?>[] screens = { SettingForAppPwdActivity.class, SettingForBleActivity.class, SettingForFunctionActivity.class,
				SettingForSkinActivity.class, DetailsActivity.class, HelpActivity.class, KdCommuntiyActivity.class };
		for (int k = 0; k < rows.length; k++) {
			click(s, rows[k]);
			Intent i = shadowOf(s).getNextStartedActivity();
			assertEquals(new ComponentName(app, screens[k]), i.getComponent());
		}
		// update: the market page, or a toast when no app shows it
		click(s, R.id.update_app_rl);
		Intent market = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.torrorix.kdentry", market.getDataString());
		shadowOf(app).checkActivities(true);
		click(s, R.id.update_app_rl);
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals(app.getString(R.string.cannot_findMarkstore), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitAsksThenDropsTheLinkStopsTheServiceAndEndsTheApp() {
		String mac = "C4:BE:84:11:22:33";
		KeyModule.install(mac, "123456");
		store.setWantConnectMacAddr(mac);
		MainControlActivity main = startMain(false).get();
		assertTrue(app.isConnected());
		assertEquals(2, KeyDiyEntryService.mode);
		GeneralSettingsActivity s = open(main, R.id.settingid, GeneralSettingsActivity.class);
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		assertTrue(shadowOf(gatt).isConnected());
		while (shadowOf(app).getNextStoppedService() != null) {
			// drop any earlier stops
		}

		// the question, then cancel keeps everything
		click(s, R.id.exit_ll);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.exit), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		d.findViewById(android.R.id.button2).performClick();
		assertFalse(d.isShowing());
		assertFalse(s.isFinishing());
		assertTrue(app.isConnected());

		// OK: System.exit is caught here, so what comes before it can be seen
		click(s, R.id.exit_ll);
		assertEquals(Collections.singletonList(0), Exits.caught(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick()));
		assertEquals(0, KeyDiyEntryService.mode);
		assertFalse(shadowOf(gatt).isConnected());
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(app.getService());
		assertEquals(new ComponentName(app, KeyDiyEntryService.class), shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(main.isFinishing());
		assertTrue(s.isFinishing());
	}

	@Test
	public void helpShowsItsPageAndBackCloses() {
		MainControlActivity main = startMain(false).get();
		GeneralSettingsActivity s = open(main, R.id.settingid, GeneralSettingsActivity.class);
		HelpActivity h = open(s, R.id.help_ll, HelpActivity.class);
		ArrayList<View> shown = new ArrayList<>();
		h.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.helpinfor), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).isShown());
		pressBack(h);
		assertTrue(h.isFinishing());
		h = open(s, R.id.help_ll, HelpActivity.class);
		click(h, R.id.backid);
		assertTrue(h.isFinishing());
	}

	// ---- rules

	@Test
	public void passwordChecksRunInTheCodesOrder() {
		store.setAppPwd("1234");
		SettingForAppPwdActivity s = openPwdScreen();
		// a wrong old password is reported first, even when the new ones differ
		assertEquals(app.getString(R.string.oldpwd_is_error), save(s, "0000", "1111", "2222"));
		assertEquals(app.getString(R.string.pwd_new_twodifferent), save(s, "1234", "1111", "2222"));
		assertEquals(app.getString(R.string.pwd_len_is_4), save(s, "1234", "12", "12"));
		assertFalse(s.isFinishing());
		click(s, R.id.cancle_btn);
		assertTrue(s.isFinishing());
		assertEquals("1234", store.getAppPwd());

		// with none stored: no old password is asked, and nothing empty to save
		store.setAppPwd("");
		s = openPwdScreen();
		assertEquals(app.getString(R.string.pwd_new_twodifferent), save(s, "", "1234", "4321"));
		assertEquals(app.getString(R.string.pwd_len_is_4), save(s, "", "123", "123"));
		assertEquals(app.getString(R.string.pwd_len_is_4), save(s, "", "", ""));
		pressBack(s);
		assertTrue(s.isFinishing());
		assertEquals("", store.getAppPwd());
	}

	@Test
	public void newTipShowsUntilFeedbackIsOpened() {
		MainControlActivity main = startMain(false).get();
		// same version as stored (first install): no tip
		GeneralSettingsActivity s = open(main, R.id.settingid, GeneralSettingsActivity.class);
		assertEquals(View.GONE, s.findViewById(R.id.new_tv).getVisibility());

		// an update raises the installed version code
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionCode = 3;
		info.setLongVersionCode(3);
		s = open(main, R.id.settingid, GeneralSettingsActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.new_tv).getVisibility());
		s = open(main, R.id.settingid, GeneralSettingsActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.new_tv).getVisibility());
		// other rows keep it
		click(s, R.id.help_ll);
		assertEquals(View.VISIBLE, s.findViewById(R.id.new_tv).getVisibility());
		click(s, R.id.form_ll);
		assertEquals(View.GONE, s.findViewById(R.id.new_tv).getVisibility());
		assertEquals(3, store.getKdVersionCode());
		s = open(main, R.id.settingid, GeneralSettingsActivity.class);
		assertEquals(View.GONE, s.findViewById(R.id.new_tv).getVisibility());
	}
}
