/* Stands in for the Umeng community SDK (a social feed service and its screens): the messages tab; the stand-in holds no messages. */
package com.umeng.comm.ui.imagepicker.fragments;

public class MessageSessionFragment extends BaseFragment {
	@Override
	protected String getScreenTitle() {
		return "Messages";
	}
}
