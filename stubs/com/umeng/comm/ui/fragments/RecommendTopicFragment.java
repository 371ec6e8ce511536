/* Stands in for the Umeng community SDK (a social feed service and its screens): recommended topics; the stand-in holds no topics. */
package com.umeng.comm.ui.fragments;

import android.content.DialogInterface;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

public class RecommendTopicFragment extends BaseFragment {
	private DialogInterface.OnDismissListener mDismissListener;

	public static RecommendTopicFragment newRecommendTopicFragment() {
		return new RecommendTopicFragment();
	}

	/** The stand-in shows no save button. */
	public void setSaveButtonInVisiable() {
	}

	/** The back button reports to this listener (with no dialog). */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDismissListener = listener;
	}

	@Override
	protected void onBack() {
		mDismissListener.onDismiss(null);
	}

	@Override
	protected String getScreenTitle() {
		return "Recommended topics";
	}
}
