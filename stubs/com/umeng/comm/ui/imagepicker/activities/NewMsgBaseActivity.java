/* Stands in for the Umeng community SDK (a social feed service and its screens): the message centre, a row of tab buttons (layout umeng_comm_my_msg_layout) and a container showing a tab's fragment in their place. */
package com.umeng.comm.ui.imagepicker.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.umeng.comm.core.utils.ResFinder;

public abstract class NewMsgBaseActivity extends FragmentActivity {
	/** Unread marks per tab; the stand-in keeps no unread counts. */
	protected View[] mDots;
	protected Fragment[] mFragments;
	protected View mFragmentContainerView;
	protected View mBtnContainerView;

	public abstract void initParams();

	public abstract void settingBtnViews();

	public abstract void onBtnViewClick(int position);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResFinder.initContext(this);
		setContentView(ResFinder.getLayout("umeng_comm_my_msg_layout"));
		mFragmentContainerView = findViewById(ResFinder.getId("container"));
		mBtnContainerView = findViewById(ResFinder.getId("button_group"));
		initParams();
		settingBtnViews();
	}

	/** The button viewId shows title and reports index to onBtnViewClick; the stand-in draws no icon or unread mark. */
	protected void initBtnView(int viewId, String title, String icon, final int index, boolean showDot) {
		TextView button = (TextView) findViewById(viewId);
		button.setText(title);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnViewClick(index);
			}
		});
	}

	protected void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(mFragmentContainerView.getId(), fragment).commit();
	}

	/** Back from a tab brings the buttons back. */
	@Override
	public void onBackPressed() {
		if (mFragmentContainerView.getVisibility() == View.VISIBLE) {
			mFragmentContainerView.setVisibility(View.GONE);
			mBtnContainerView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}
}
