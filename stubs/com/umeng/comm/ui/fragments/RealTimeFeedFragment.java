/* Stands in for the Umeng community SDK (a social feed service and its screens): the real-time feed, every feed posted, newest first. */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.core.CommunitySDK;
import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

import java.util.List;

public class RealTimeFeedFragment extends BaseFragment {
	public static RealTimeFeedFragment newRealTimeFeedRecommend() {
		return new RealTimeFeedFragment();
	}

	@Override
	protected List<?> getItems() {
		return CommunitySDK.getInstance().getFeeds();
	}

	@Override
	protected String getScreenTitle() {
		return "Real-time";
	}
}
