/* Stands in for the Umeng community SDK (a social feed service and its screens): the frame of a feed list, with a spinner shown while it refreshes. */
package com.umeng.comm.ui.imagepicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class RefreshLayout extends FrameLayout {
	private ProgressBar mProgress;

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProgress = new ProgressBar(getContext());
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
	}

	/** Places the spinner end pixels below the top. */
	public void setProgressViewOffset(boolean scale, int start, int end) {
		((LayoutParams) mProgress.getLayoutParams()).topMargin = end;
		mProgress.requestLayout();
	}

	public void setRefreshing(boolean refreshing) {
		mProgress.setVisibility(refreshing ? VISIBLE : GONE);
	}
}
