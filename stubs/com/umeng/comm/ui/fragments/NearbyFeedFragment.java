/* Stands in for the Umeng community SDK (a social feed service and its screens): nearby feeds; the stand-in holds no places. */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

public class NearbyFeedFragment extends BaseFragment {
	public static NearbyFeedFragment newNearbyFeedRecommend() {
		return new NearbyFeedFragment();
	}

	@Override
	protected String getScreenTitle() {
		return "Nearby";
	}
}
