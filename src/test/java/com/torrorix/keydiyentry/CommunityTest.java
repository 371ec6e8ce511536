/*
 * Walks the community screens reached through the main screen's settings under Robolectric: the
 * feed list with pinned posts and paging, posting after sign-in, sign-in through each platform
 * button, the find page and the message centre. post puts feeds straight into the community SDK
 * singleton, and shown reads them back through the list adapter, skipping header rows. The @Before
 * method sets the Bluetooth LE feature flag and empties that singleton's feed list, so each test
 * starts with no feeds. Screens are reached by clicking real buttons, and each started intent is
 * checked for its target class.
 */
package com.torrorix.keydiyentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.GeneralSettingsActivity;
import com.torrorix.keydiyentry.activity.LoginActivity;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.community.KdCommuntiyActivity;
import com.torrorix.keydiyentry.community.KdNewMsgActivity;
import com.torrorix.keydiyentry.community.KdWsqFindsActivity;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.umeng.comm.core.CommunitySDK;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.ui.activities.FollowedTopicActivity;
import com.umeng.comm.ui.activities.NotificationActivity;
import com.umeng.comm.ui.activities.PostFeedActivity;
import com.umeng.comm.ui.activities.SearchActivity;
import com.umeng.comm.ui.activities.UserInfoActivity;
import com.umeng.comm.ui.fragments.AtMeFeedFragment;
import com.umeng.comm.ui.fragments.FavoritesFragment;
import com.umeng.comm.ui.fragments.FriendsFragment;
import com.umeng.comm.ui.fragments.NearbyFeedFragment;
import com.umeng.comm.ui.fragments.NotificationFragment;
import com.umeng.comm.ui.fragments.RealTimeFeedFragment;
import com.umeng.comm.ui.fragments.RecommendTopicFragment;
import com.umeng.comm.ui.fragments.RecommendUserFragment;
import com.umeng.comm.ui.imagepicker.activities.AlbumActivity;
import com.umeng.comm.ui.imagepicker.fragments.CommentTabFragment;
import com.umeng.comm.ui.imagepicker.fragments.LikedMeFragment;
import com.umeng.comm.ui.imagepicker.fragments.MessageSessionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qzone.QZone;

/** The community (settings → feedback): feed, posting with sign-in, sign-in, find page, message centre, unfollow. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	@Before
	public void emptyCommunity() throws Exception {
		// Declares LE support on the package manager before any activity in the path is built.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The community stand-in is one in-memory service per test run: start each test with no feeds.
		Field feeds = CommunitySDK.class.getDeclaredField("mFeeds");
		feeds.setAccessible(true);
		((List<?>) feeds.get(CommunitySDK.getInstance())).clear();
	}

	@Test
	public void communityHomeShowsFeedAndLinks() {
		ActivityController<KdCommuntiyActivity> home = openCommunity();
		ListView list = feedList(home.get());
		// With no feeds the list is empty and the empty-state view is shown; it hides once feeds
		// load.
		assertEquals(0, shown(list).size());
		assertTrue(home.get().findViewById(R.id.umeng_comm_baseview).isShown());

		// Twelve feeds: one old, ten newer, then one pinned, posted in that order.
		FeedItem old = post("ann", "old news", 0);
		for (int i = 0; i < 10; i++) {
			post("bob", "post " + i, 0);
		}
		FeedItem top = post("ann", "pinned", 1);
		refresh(home);
		assertFalse(home.get().findViewById(R.id.umeng_comm_baseview).isShown());
		List<FeedItem> feeds = shown(list);
		// The first page holds 11: the pinned feed first, then the ten newest unpinned ones,
		// newest first, leaving out the oldest.
		assertEquals(11, feeds.size());
		assertSame(top, feeds.get(0));
		assertEquals("bob: post 9", feeds.get(1).toString());
		assertEquals("bob: post 0", feeds.get(10).toString());
		// The fling loads the next page, which adds only the old feed; a second fling finds
		// nothing more and adds nothing.
		scrollToEnd(list);
		assertEquals(12, shown(list).size());
		assertSame(old, shown(list).get(11));
		scrollToEnd(list);
		assertEquals(12, shown(list).size());

		// Clicking the first row opens search; the find button opens sign-in while nobody is
		// signed in.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
		home.get().findViewById(R.id.community_find_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
		home.get().findViewById(R.id.umeng_comm_title_back_btn).performClick();
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void feedMergeKeepsTopsFirstAndEachFeedOnce() {
		List<FeedItem> feeds = new ArrayList<FeedItem>();
		for (int i = 0; i < 11; i++) {
			// Inserting at 0 keeps the expected list newest first.
			feeds.add(0, post("bob", "post " + i, 0));
		}
		ActivityController<KdCommuntiyActivity> home = openCommunity();
		ListView list = feedList(home.get());
		// The first page shows 10 of the 11 unpinned feeds.
		assertEquals(feeds.subList(0, 10), shown(list));
		// The earlier pin is posted before the newest unpinned feed. The expected order still puts
		// both pins first, newest pin on top, then the newest unpinned feed and the ten shown
		// before: 13 rows.
		FeedItem olderPin = post("ann", "first pin", 1);
		feeds.add(0, post("bob", "newest", 0));
		feeds.add(0, olderPin);
		feeds.add(0, post("ann", "second pin", 1));
		refresh(home);
		assertEquals(feeds.subList(0, 13), shown(list));
		// Scrolling adds the one remaining oldest feed, and repeated refreshes add no duplicates.
		scrollToEnd(list);
		assertEquals(feeds, shown(list));
		refresh(home);
		refresh(home);
		assertEquals(feeds, shown(list));
	}

	@Test
	public void postingNeedsSignIn() {
		ActivityController<KdCommuntiyActivity> home = openCommunity();
		// Posting while signed out opens sign-in instead of the post screen.
		home.get().findViewById(R.id.umeng_comm_new_post_btn).performClick();
		Intent login = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// The login_wechat button signs in, and the login screen finishes itself.
		signIn.findViewById(R.id.login_wechat).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(signIn.isFinishing());
		refresh(home);
		// The signed-in user's fields as the sign-in flow filled them into the SDK config.
		CommUser me = CommConfig.getConfig().loginedUser;
		assertEquals("wx-20002", me.id);
		assertEquals("WeChat User", me.name);
		assertEquals("http://127.0.0.1/wx-20002.png", me.iconUrl);
		assertEquals("f", me.gender);

		home.get().findViewById(R.id.umeng_comm_new_post_btn).performClick();
		Intent post = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(PostFeedActivity.class.getName(), post.getComponent().getClassName());
		Activity poster = Robolectric.buildActivity(PostFeedActivity.class, post).setup().get();
		// The post form is the first child of the content view: child 0 is the text field, child 1
		// submits.
		ViewGroup form = (ViewGroup) ((ViewGroup) poster.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("hello all");
		form.getChildAt(1).performClick();
		assertTrue(poster.isFinishing());
		refresh(home);
		assertEquals("[WeChat User: hello all]", shown(feedList(home.get())).toString());
	}

	@Test
	public void signInThroughEachPlatform() {
		// Buttons, ids and icons pair by index. The login type stored is the index plus one, so
		// the four buttons give types 1 to 4.
		int[] rows = { R.id.login_qqIv, R.id.login_wechat, R.id.login_facebook, R.id.login_twitter };
		String[] ids = { "qq-10001", "wx-20002", "fb-30003", "tw-40004" };
		String[] icons = { "http://127.0.0.1/qq-10001-100.png", "http://127.0.0.1/wx-20002.png",
				"http://127.0.0.1/fb-30003.png", "http://127.0.0.1/tw-40004.png" };
		AppPreferences login = new AppPreferences(RuntimeEnvironment.getApplication(), "torrorix_keydiy_saveUser");
		for (int i = 0; i < rows.length; i++) {
			ShadowToast.reset();
			LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
			signIn.findViewById(rows[i]).performClick();
			ShadowLooper.idleMainLooper();
			// Sign-in shows an auth-complete toast and then a login-success toast, which must be
			// the latest.
			assertTrue(ShadowToast.showedToast(signIn.getString(R.string.auth_complete)));
			assertEquals(signIn.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
			assertTrue(signIn.isFinishing());
			assertEquals(i + 1, login.getLoginUserType());
			assertEquals(ids[i], login.getLoginUserId());
			assertEquals(icons[i], login.getLoginUserIcon());
		}
	}

	@Test
	public void signInCancelAndErrorStoreNothing() {
		LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Platform qq = new QZone(signIn);
		// The callbacks are called directly with a platform object, with no sign-in started from a
		// button.
		signIn.onCancel(qq, Platform.ACTION_USER_INFOR);
		ShadowLooper.idleMainLooper();
		assertEquals(signIn.getString(R.string.auth_cancel), ShadowToast.getTextOfLatestToast());
		signIn.onError(qq, Platform.ACTION_USER_INFOR, new Exception("refused"));
		ShadowLooper.idleMainLooper();
		assertEquals(signIn.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
		// Cancel and error each show a toast but neither finishes the screen nor stores a user id.
		assertFalse(signIn.isFinishing());
		assertNull(new AppPreferences(signIn, "torrorix_keydiy_saveUser").getLoginUserId());
	}

	@Test
	public void findPageRowsOpenScreensAndFragments() {
		KdWsqFindsActivity find = openFindPage();
		// Each row opens its screen carrying the QQ-signed-in user, as an id string or as a
		// serialized user.
		assertEquals("qq-10001", started(find, R.id.umeng_comm_myfocustopic, FollowedTopicActivity.class).getStringExtra("user_id"));
		assertEquals("qq-10001", started(find, R.id.umeng_comm_mypics, AlbumActivity.class).getStringExtra("user_id"));
		assertEquals("qq-10001", user(started(find, R.id.umeng_comm_notification, NotificationActivity.class)).id);
		assertEquals("qq-10001", user(started(find, R.id.umeng_comm_my_notify, KdNewMsgActivity.class)).id);
		assertEquals("QQ User", user(started(find, R.id.umeng_comm_user_info_btn, UserInfoActivity.class)).name);

		int[] rows = { R.id.umeng_comm_nearby_recommend, R.id.umeng_comm_realtime, R.id.umeng_comm_favortes,
				R.id.umeng_comm_topic_recommend, R.id.umeng_comm_user_recommend, R.id.umeng_comm_friends };
		Class<?>[] fragments = { NearbyFeedFragment.class, RealTimeFeedFragment.class, FavoritesFragment.class,
				RecommendTopicFragment.class, RecommendUserFragment.class, FriendsFragment.class };
		View base = find.findViewById(R.id.umeng_comm_find_base);
		// Each row hides the find base and shows its fragment in the container; that fragment's
		// Back button brings the base back and hides the container.
		for (int i = 0; i < rows.length; i++) {
			find.findViewById(rows[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(base.isShown());
			Fragment shown = find.getSupportFragmentManager().findFragmentById(R.id.container);
			assertEquals(fragments[i], shown.getClass());
			assertTrue(shown.getView().isShown());
			backButtonOf(shown.getView()).performClick();
			assertTrue(base.isShown());
			assertFalse(find.findViewById(R.id.container).isShown());
		}
	}

	@Test
	public void messageCentreTabsReuseTheirFragments() {
		Intent open = started(openFindPage(), R.id.umeng_comm_my_notify, KdNewMsgActivity.class);
		KdNewMsgActivity msgs = Robolectric.buildActivity(KdNewMsgActivity.class, open).setup().get();
		int[] tabs = { R.id.umeng_comm_my_msg_comment, R.id.umeng_comm_my_msg_like, R.id.umeng_comm_my_msg_notice,
				R.id.umeng_comm_my_msg_private_letter, R.id.umeng_comm_my_msg_at };
		String[] titles = { "Comment", "Like", "Notice", "Administrator Message", "@me" };
		Class<?>[] fragments = { CommentTabFragment.class, LikedMeFragment.class, NotificationFragment.class,
				MessageSessionFragment.class, AtMeFeedFragment.class };
		List<Fragment> first = new ArrayList<Fragment>();
		// The second round checks each tab shows the very same fragment instance as the first, so
		// fragments are reused, not rebuilt.
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < tabs.length; i++) {
				TextView tab = (TextView) msgs.findViewById(tabs[i]);
				assertEquals(titles[i], tab.getText().toString());
				tab.performClick();
				ShadowLooper.idleMainLooper();
				// The tab row hides while its fragment is shown, and back press brings it back.
				assertFalse(tab.isShown());
				Fragment shown = msgs.getSupportFragmentManager().findFragmentById(R.id.container);
				assertEquals(fragments[i], shown.getClass());
				if (round == 0) {
					first.add(shown);
				} else {
					assertSame(first.get(i), shown);
				}
				msgs.onBackPressed();
				assertTrue(tab.isShown());
			}
		}
	}

	@Test
	public void unfollowRemovesThatUsersFeeds() {
		post("ann", "a1", 0);
		post("bob", "b1", 0);
		post("ann", "a2", 0);
		ActivityController<KdCommuntiyActivity> home = openCommunity();
		ListView list = feedList(home.get());
		assertEquals(3, shown(list).size());
		// Long-clicking row position 1 unfollows that row's creator; the expected result shows
		// both of ann's feeds removed and bob's kept.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		assertEquals("[bob: b1]", shown(list).toString());
	}

	// Settings → feedback, from the app's main screen.
	private static ActivityController<KdCommuntiyActivity> openCommunity() {
		// Main screen, then settings, then the form_ll row of the general settings, which starts
		// the community home.
		MainControlActivity main = Robolectric.buildActivity(MainControlActivity.class).setup().get();
		main.findViewById(R.id.settingid).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class, settings).setup().get();
		general.findViewById(R.id.form_ll).performClick();
		Intent community = shadowOf(general).getNextStartedActivity();
		ActivityController<KdCommuntiyActivity> home = Robolectric.buildActivity(KdCommuntiyActivity.class, community).setup();
		// Lets the home's posted loading finish before the caller reads the list.
		ShadowLooper.idleMainLooper();
		return home;
	}

	// Signed in with QQ, the community home's find entry.
	private static KdWsqFindsActivity openFindPage() {
		// Signs in through the QQ button first, since signed out the find button opens sign-in
		// instead of the find page.
		Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.login_qqIv).performClick();
		ShadowLooper.idleMainLooper();
		ActivityController<KdCommuntiyActivity> home = openCommunity();
		home.get().findViewById(R.id.community_find_btn).performClick();
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(KdWsqFindsActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(KdWsqFindsActivity.class, open).setup().get();
	}

	// The screen shows again (back from another screen): it refreshes.
	private static void refresh(ActivityController<KdCommuntiyActivity> home) {
		// A pause and resume is how the home reloads its feeds.
		home.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	private static FeedItem post(String user, String text, int top) {
		FeedItem feed = new FeedItem();
		feed.creator = new CommUser(user, user);
		feed.text = text;
		feed.isTop = top;
		CommunitySDK.getInstance().postFeed(feed);
		return feed;
	}

	private static ListView feedList(Activity activity) {
		return (ListView) activity.findViewById(R.id.umeng_comm_feed_listview);
	}

	private static List<FeedItem> shown(ListView list) {
		List<FeedItem> feeds = new ArrayList<FeedItem>();
		// Starts after the header rows so header views are never cast to FeedItem.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			feeds.add((FeedItem) list.getAdapter().getItem(i));
		}
		return feeds;
	}

	// The user flings the list to its end.
	private static void scrollToEnd(ListView list) {
		// A large fling velocity to reach the list's end; three seconds of looper time let the
		// fling and any page load finish.
		list.fling(100000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static Intent started(FragmentActivity from, int row, Class<?> screen) {
		from.findViewById(row).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Also builds the target screen from the intent, so a screen that cannot start with it
		// fails here.
		assertNotNull(Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get());
		return intent;
	}

	private static CommUser user(Intent intent) {
		return (CommUser) intent.getSerializableExtra("user");
	}

	/**
	 * Depth-first search for a Button whose text is "Back"; returns null when the tree has none.
	 */
	private static Button backButtonOf(View v) {
		if (v instanceof Button && "Back".equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = backButtonOf(((ViewGroup) v).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
