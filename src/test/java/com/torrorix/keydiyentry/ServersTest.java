package com.torrorix.keydiyentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.DetailsActivity;
import com.torrorix.keydiyentry.activity.GeneralSettingsActivity;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.activity.SettingForSkinActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.hosts.VendorServer;
import com.torrorix.keydiyentry.storage.AppPreferences;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** Skins and dealers from the vendor's servers (VendorServer), located by the AMap location stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServersTest.FreshProcess.class)
public class ServersTest {

	/** The app as a new process starts it: no ImageLoader left over from an earlier test's application. */
	public static class FreshProcess extends MApplication {
		@Override
		public void onCreate() {
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().destroy();
			}
			super.onCreate();
		}
	}

	private static final String CHINA_BG = "http://203.0.113.10:8093/keyImg/bgImg/";
	private static final String OVERSEAS_BG = "http://203.0.113.20:8093/keyImg/bgImg/";
	private MApplication app;
	private AppPreferences prefs;

	@Before
	public void setUp() {
		VendorServer.start();
		app = (MApplication) RuntimeEnvironment.getApplication();
		prefs = new AppPreferences(app, "torrorix_keydiy_saveUser");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// as on a phone, UIL's fade-in on the skin screen's off-screen view needs no looper on its thread
		ShadowView.setUseRealViewAnimations(true);
	}

	@After
	public void tearDown() {
		ShadowView.setUseRealViewAnimations(false);
	}

	private void locate(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	private void network(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				on ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED) : null);
	}

	private static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10); // real time: the app's timeouts run on the looper's clock
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static MainControlActivity main() {
		return Robolectric.buildActivity(MainControlActivity.class).setup().get();
	}

	/** From the main screen's settings icon to a row of the settings list. */
	private static <T extends Activity> T fromSettings(MainControlActivity main, int row, Class<T> type) {
		main.findViewById(R.id.settingid).performClick();
		GeneralSettingsActivity general = follow(main, GeneralSettingsActivity.class);
		general.findViewById(row).performClick();
		return follow(general, type);
	}

	private static GridView loadedGrid(SettingForSkinActivity skins) {
		GridView grid = (GridView) skins.findViewById(R.id.skin_gridview);
		// each image's progress bar goes once its image is shown
		await(() -> grid.getChildCount() == 3 && grid.getChildAt(0).findViewById(R.id.loading_probar).getVisibility() == View.GONE
				&& grid.getChildAt(1).findViewById(R.id.loading_probar).getVisibility() == View.GONE
				&& grid.getChildAt(2).findViewById(R.id.loading_probar).getVisibility() == View.GONE);
		return grid;
	}

	/** Taps a skin and confirms the warning. */
	private static void confirmSkin(SettingForSkinActivity skins, GridView grid, int index) {
		grid.performItemClick(grid.getChildAt(index), index, index);
		ShadowLooper.idleMainLooper();
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(skins.getString(R.string.skin_change_warnning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		warning.findViewById(android.R.id.button1).performClick();
	}

	/** Taps a skin, confirms the warning and returns the main screen the app restarts. */
	private static MainControlActivity choose(SettingForSkinActivity skins, GridView grid, int index) {
		confirmSkin(skins, grid, index);
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(skins).getNextStartedActivity()) != null);
		assertEquals(MainControlActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(skins.isFinishing());
		return Robolectric.buildActivity(MainControlActivity.class, next[0]).setup().get();
	}

	/** Waits for the skin download's last image, then checks that the skin was not applied. */
	private void assertNotApplied(SettingForSkinActivity skins, String lastImage) throws InterruptedException {
		await(() -> cached(lastImage).isFile());
		Thread.sleep(300); // the download notices its last image within 30 ms
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(skins).getNextStartedActivity());
		assertEquals("none", prefs.getImageName());
	}

	private File cached(String url) {
		return new File(StorageUtils.getOwnCacheDirectory(app, "Android/data/com.torrorix.keydiy"), new HashCodeFileNameGenerator().generate(url));
	}

	@Test
	public void skinsGridShowsKeyPageImages() throws Exception {
		locate(51.5, -0.12); // London: the overseas server
		SettingForSkinActivity skins = fromSettings(main(), R.id.settingforskins_ll, SettingForSkinActivity.class);
		GridView grid = loadedGrid(skins);
		for (int i = 0; i < 3; i++) {
			// the server's 18x32 background image, not a 48x48 loading or error placeholder
			Drawable shown = ((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable();
			assertEquals(18 + "x" + 32, shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());
		}
		for (String name : new String[] { "CARBON", "SILVER", "KEYDIY" }) {
			assertTrue(name, cached(OVERSEAS_BG + name + ".png").isFile());
		}
		assertTrue(!cached(CHINA_BG + "CARBON.png").exists());

		// the overseas SILVER lacks one key image: the skin is not applied
		confirmSkin(skins, grid, 1);
		assertNotApplied(skins, "http://203.0.113.20:8093/keyimg/SILVER/71.png");
	}

	@Test
	public void skinDownloadPastTheTimeoutIsDroppedAndTheNextSkinUsesItsOwnFolder() throws Exception {
		locate(22.54, 114.05);
		SettingForSkinActivity skins = fromSettings(main(), R.id.settingforskins_ll, SettingForSkinActivity.class);
		GridView grid = loadedGrid(skins);
		confirmSkin(skins, grid, 0);
		idle(16);
		assertEquals(skins.getString(R.string.downfailed), toast());
		// CARBON's images arrive after the failure: they are not applied
		assertNotApplied(skins, "http://203.0.113.10:8093/keyimg/CARBON/71.png");
		choose(skins, grid, 1);
		assertEquals(new HashCodeFileNameGenerator().generate("http://203.0.113.10:8093/keyimg/SILVER/10.png"), prefs.getAllNormalImageName().split("#")[0]);
	}

	@Test
	public void choosingSkinRestartsMainScreenWithIt() {
		locate(22.54, 114.05); // Shenzhen: the China server
		MainControlActivity old = main();
		SettingForSkinActivity skins = fromSettings(old, R.id.settingforskins_ll, SettingForSkinActivity.class);
		MainControlActivity main = choose(skins, loadedGrid(skins), 0);
		assertTrue(old.isFinishing());
		assertEquals(skins.getString(R.string.skindownsuccess), toast());
		assertEquals(new HashCodeFileNameGenerator().generate(CHINA_BG + "CARBON.png"), prefs.getImageName());
		// the 7 normal and 7 pressed button images, each in its slot of the button page's 14 rows
		String[] normal = prefs.getAllNormalImageName().split("#"), pressed = prefs.getAllPressImageName().split("#");
		for (int i = 0; i < 14; i++) {
			String url = "http://203.0.113.10:8093/keyimg/CARBON/" + (i / 2 + 1) + (i % 2) + ".png";
			String name = new HashCodeFileNameGenerator().generate(url);
			assertEquals(i % 2 == 0 ? name : "null", normal[i]);
			assertEquals(i % 2 == 1 ? name : "null", pressed[i]);
			assertTrue(url, cached(url).isFile());
		}
		assertEquals(14, prefs.getImageInfor().split("#").length);
		assertNotNull(main.findViewById(R.id.mainback));
		assertTrue(main.findViewById(R.id.unlock_iv).getBackground() instanceof BitmapDrawable);
		assertTrue(main.findViewById(R.id.mainback).getBackground() instanceof BitmapDrawable);

		// the KEYDIY entry brings the default skin back
		skins = fromSettings(main, R.id.settingforskins_ll, SettingForSkinActivity.class);
		main = choose(skins, loadedGrid(skins), 2);
		assertEquals("none", prefs.getImageName());
		assertNull(main.findViewById(R.id.mainback));
		assertTrue(main.findViewById(R.id.unlock_rl).isShown());
	}

	@Test
	public void skinsWithoutNetworkOrAnswer() {
		network(false);
		SettingForSkinActivity skins = fromSettings(main(), R.id.settingforskins_ll, SettingForSkinActivity.class);
		assertEquals(skins.getString(R.string.network_not_used), toast());
		assertNull(ShadowDialog.getLatestDialog());

		// online, but no fix, so no key page: after 15 s the download counts as failed
		network(true);
		skins = fromSettings(main(), R.id.settingforskins_ll, SettingForSkinActivity.class);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(14);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(1);
		assertEquals(skins.getString(R.string.downfailed), toast());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	private static ListView dealerList(Activity a) {
		return (ListView) a.findViewById(R.id.listView_localdealers);
	}

	/** The dealers' names as their rows show them (list position 0 is the pull-down header). */
	private static List<String> dealers(Activity a) {
		ListView list = dealerList(a);
		List<String> names = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
		}
		return names;
	}

	private static String loadingText(Activity a) {
		return ((TextView) a.findViewById(R.id.loading).findViewById(android.R.id.text1)).getText().toString();
	}

	/** Waits for the next toast and returns its text. */
	private static String nextToast(int shown) {
		await(() -> ShadowToast.shownToastCount() > shown);
		return toast();
	}

	private static DetailsActivity openDealers() {
		return fromSettings(main(), R.id.settingfordealers_ll, DetailsActivity.class);
	}

	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 405, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 405, 0));
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void dealersNearTheFixCachedForNextTime() {
		locate(51.37, -0.1); // Croydon: the geocoder gives GB, the area page lists four dealers
		DetailsActivity details = openDealers();
		assertEquals(details.getString(R.string.local_dealers_recsuccess), nextToast(0));
		List<String> near = Arrays.asList("Croydon Auto Keys", "London Central Car Keys", "Manchester Key Centre", "Bristol Car Keys");
		assertEquals(near, dealers(details));
		View first = dealerList(details).getAdapter().getView(1, null, dealerList(details));
		assertEquals("Emily Jones  020 7946 0202", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		assertEquals("45 High Street Croydon CR0 1QD", ((TextView) first.findViewById(android.R.id.summary)).getText().toString());
		assertEquals(details.getString(R.string.local_dealers), ((TextView) details.findViewById(R.id.supportcenters_title)).getText().toString());
		assertEquals(51.37, Double.parseDouble(prefs.getLastLat()), 1e-9);

		// offline, from the main screen's help text: the cached dealers show
		network(false);
		MainControlActivity main = main();
		main.findViewById(R.id.default_msg_helpTv).performClick();
		DetailsActivity again = follow(main, DetailsActivity.class);
		assertEquals(again.getString(R.string.network_not_used), nextToast(1));
		assertEquals(near, dealers(again));
	}

	@Test
	public void pullDownQueriesAgainAndTapOpensMap() throws Exception {
		locate(51.37, -0.1);
		DetailsActivity details = openDealers();
		nextToast(0);
		ListView list = dealerList(details);
		tap(list, 4); // Bristol has no coordinates
		assertEquals(details.getString(R.string.addr_is_incomplete), toast());
		shadowOf(app).checkActivities(true);
		tap(list, 1);
		assertEquals(details.getString(R.string.no_map), toast());

		// moved to Manchester: the rows shown stay while the new list is parsed, until it is delivered
		List<Runnable> parse = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(parse::add);
		locate(53.48, -2.24);
		pullDown(list);
		await(() -> !parse.isEmpty());
		parse.get(0).run();
		assertEquals(Arrays.asList("Croydon Auto Keys", "London Central Car Keys", "Manchester Key Centre", "Bristol Car Keys"), dealers(details));
		assertEquals(details.getString(R.string.local_dealers_recsuccess), nextToast(3));
		assertEquals("Manchester Key Centre", dealers(details).get(0));
		ShadowPausedAsyncTask.overrideExecutor(null);

		// moved to Beijing: pulling down asks again, and in China only the nearest dealer shows
		locate(39.98, 116.31);
		pullDown(list);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(details.getString(R.string.local_dealers_recsuccess), nextToast(4));
		assertEquals(Arrays.asList("Beijing Haidian Car Key Shop"), dealers(details));
		assertEquals(details.getString(R.string.local_dealers) + "(北京市)", ((TextView) details.findViewById(R.id.supportcenters_title)).getText().toString());

		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
		tap(list, 1);
		Intent map = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		String[] at = map.getDataString().replaceFirst("^geo:([^?]*)\\?q=.*$", "$1").split(",");
		assertTrue(map.getDataString(), map.getDataString().endsWith("?q=No. 5 Zhongguancun Street Haidian District Beijing"));
		// the dealer's GCJ-02 position (39.983424, 116.316833) moved back to WGS-84, some hundred metres
		double dLat = 39.983424 - Double.parseDouble(at[0]), dLng = 116.316833 - Double.parseDouble(at[1]);
		assertTrue(map.getDataString(), dLat > 0.0005 && dLat < 0.01 && dLng > 0.0005 && dLng < 0.01);
	}

	@Test
	public void cachedPageMarkersShortRecordsAndChina() {
		network(false);
		prefs.setLastLat("51.52");
		prefs.setLastLng("-0.15");
		prefs.setCurrentShortName("GB");
		// without the "#/" end marker the stored text is no cache
		prefs.setSupportCenter("Near Shop,Cy,3,4 Road,-0.1573,51.5207");
		DetailsActivity details = openDealers();
		nextToast(0);
		assertEquals(Arrays.asList(), dealers(details));
		// records after a leading marker count; a record without coordinates sorts last
		prefs.setSupportCenter("#/Far Shop,Al,1,2 Road,-2.2483,53.4796#Short Shop,Bo,2,3 Road#Near Shop,Cy,3,4 Road,-0.1573,51.5207,Open");
		details = openDealers();
		nextToast(1);
		assertEquals(Arrays.asList("Near Shop", "Far Shop", "Short Shop"), dealers(details));
		prefs.setCurrentShortName("CN");
		details = openDealers();
		nextToast(2);
		assertEquals(Arrays.asList("Near Shop"), dealers(details));
	}

	@Test
	public void dealersWithoutNetworkAnswerOrData() {
		network(false);
		DetailsActivity details = openDealers();
		assertEquals(details.getString(R.string.network_not_used), nextToast(0));
		assertEquals(details.getString(R.string.network_not_used), loadingText(details));
		pullDown(dealerList(details));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(details.getString(R.string.network_not_used), toast());

		// the offline pull closed the refresh, so back online the next pull asks;
		// with no fix there is no page: after 20 s the query counts as failed
		network(true);
		pullDown(dealerList(details));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(19);
		assertEquals(2, ShadowToast.shownToastCount());
		idle(1);
		assertEquals(details.getString(R.string.dealersdownfailed), toast());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		// Berlin: the geocoder gives DE, whose area page holds no dealers
		locate(52.52, 13.4);
		DetailsActivity empty = openDealers();
		await(() -> empty.getString(R.string.local_dealers_nodata).equals(loadingText(empty)));
		assertEquals(Arrays.asList(), dealers(empty));
	}
}
