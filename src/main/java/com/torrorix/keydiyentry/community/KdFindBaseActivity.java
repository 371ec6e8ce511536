/*
 * Base for the community find page. onCreate sets up ResFinder, reads the CommUser from extra
 * "user", lets the subclass build the screen in setupLayout, and then wires twelve row ids to this
 * activity's onClick, which calls the matching abstract hook. Subclasses show fragments with
 * showFragmentInContainer and register their container with setFragmentContainerId, which lets
 * onBackPressed return to the rows through showBaseView.
 */
package com.torrorix.keydiyentry.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torrorix.kdentry.R;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.utils.ResFinder;

/**
 * Find page: setupLayout shows rows (layout umeng_comm_find_layout), each tap goes to its open* or
 * show* method, and show* methods place fragments in a container. The user comes in extra "user".
 */
public abstract class KdFindBaseActivity extends FragmentActivity implements View.OnClickListener {
	protected CommUser user;
	private int fragmentContainerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setupLayout, so the subclass's layout work already has ResFinder's context.
		ResFinder.initContext(this);
		// Null when the intent carries no such extra.
		user = (CommUser) getIntent().getSerializableExtra("user");
		setupLayout();
		// setupLayout must have inflated a layout holding each of these ids; otherwise
		// findViewById returns null and setting the listener throws.
		int[] rows = { R.id.umeng_comm_title_back_btn, R.id.umeng_comm_myfocustopic, R.id.umeng_comm_mypics,
				R.id.umeng_comm_notification, R.id.umeng_comm_my_notify, R.id.umeng_comm_user_info_btn,
				R.id.umeng_comm_nearby_recommend, R.id.umeng_comm_realtime, R.id.umeng_comm_favortes,
				R.id.umeng_comm_topic_recommend, R.id.umeng_comm_user_recommend, R.id.umeng_comm_friends };
		for (int row : rows) {
			findViewById(row).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids not listed fall through and do nothing.
		switch (v.getId()) {
		case R.id.umeng_comm_title_back_btn:
			finish();
			break;
		case R.id.umeng_comm_myfocustopic:
			openFollowedTopics();
			break;
		case R.id.umeng_comm_mypics:
			openAlbum();
			break;
		case R.id.umeng_comm_notification:
			openNotifications();
			break;
		case R.id.umeng_comm_my_notify:
			openNewMessages();
			break;
		case R.id.umeng_comm_user_info_btn:
			openUserInfo();
			break;
		case R.id.umeng_comm_nearby_recommend:
			showNearbyFeed();
			break;
		case R.id.umeng_comm_realtime:
			showRealTimeFeed();
			break;
		case R.id.umeng_comm_favortes:
			showFavorites();
			break;
		case R.id.umeng_comm_topic_recommend:
			showRecommendTopics();
			break;
		case R.id.umeng_comm_user_recommend:
			showRecommendUsers();
			break;
		case R.id.umeng_comm_friends:
			showFriends();
			break;
		}
	}

	/** Back while a fragment shows brings the rows back. */
	@Override
	public void onBackPressed() {
		// A container id of 0 means none was registered, so back keeps its default behaviour; a
		// container that is hidden or gone also lets back through.
		if (fragmentContainerId != 0 && findViewById(fragmentContainerId).getVisibility() == View.VISIBLE) {
			showBaseView();
		} else {
			super.onBackPressed();
		}
	}

	protected void setFragmentContainerId(int containerId) {
		fragmentContainerId = containerId;
	}

	protected void showFragmentInContainer(int containerId, Fragment fragment) {
		// The replace is not added to the back stack, so the system back action has no transaction
		// to pop; onBackPressed handles the return instead.
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	protected abstract void setupLayout();

	protected abstract void openFollowedTopics();

	protected abstract void openAlbum();

	protected abstract void openNotifications();

	protected abstract void openNewMessages();

	protected abstract void openUserInfo();

	protected abstract void showNearbyFeed();

	protected abstract void showRealTimeFeed();

	protected abstract void showFavorites();

	protected abstract void showRecommendTopics();

	protected abstract void showRecommendUsers();

	protected abstract void showFriends();

	protected abstract void showFragment(Fragment fragment);

	protected abstract void showBaseView();
}
