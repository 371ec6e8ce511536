/* Stands in for the Umeng community SDK (a social feed service and its screens): recommended users; the stand-in holds no recommendations. */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

public class RecommendUserFragment extends BaseFragment {
	/** The stand-in shows no save button. */
	public void setSaveButtonInvisiable() {
	}

	@Override
	protected String getScreenTitle() {
		return "Recommended users";
	}
}
