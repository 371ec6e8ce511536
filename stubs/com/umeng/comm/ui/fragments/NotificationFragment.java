/* Stands in for the Umeng community SDK (a social feed service and its screens): the notices tab; the stand-in holds no notices. */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

public class NotificationFragment extends BaseFragment {
	@Override
	protected String getScreenTitle() {
		return "Notices";
	}
}
