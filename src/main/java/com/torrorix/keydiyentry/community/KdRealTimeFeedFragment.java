/*
 * Reuses the friends feed screen as is and overrides only the presenter hook, so the real-time
 * presenter fills the list.
 */
package com.torrorix.keydiyentry.community;

import com.umeng.comm.ui.imagepicker.presenter.impl.FriendFeedPresenter;

public class KdRealTimeFeedFragment extends KdFriendsFragment {
	
	
	@Override
	protected FriendFeedPresenter buildFriendFeedPresenter() {
		return new KdRealTimeFeedPresenter(this);
	}
	@Override
	protected void initWidgets() {
		super.initWidgets();
	}
	public static KdRealTimeFeedFragment newInstance(){
		return new KdRealTimeFeedFragment();
		
	}
}
