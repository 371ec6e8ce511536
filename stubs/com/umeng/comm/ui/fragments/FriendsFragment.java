/* Stands in for the Umeng community SDK (a social feed service and its screens): the friends list; the stand-in holds no follows. */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

public class FriendsFragment extends BaseFragment {
	public static FriendsFragment newFriendsFragment() {
		return new FriendsFragment();
	}

	@Override
	protected String getScreenTitle() {
		return "Friends";
	}
}
