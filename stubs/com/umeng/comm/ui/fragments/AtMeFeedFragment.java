/* Stands in for the Umeng community SDK (a social feed service and its screens): the @me tab; the stand-in holds no mentions. */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

public class AtMeFeedFragment extends BaseFragment {
	@Override
	protected String getScreenTitle() {
		return "@me";
	}
}
