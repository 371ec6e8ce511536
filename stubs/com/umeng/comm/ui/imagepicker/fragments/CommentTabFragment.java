/* Stands in for the Umeng community SDK (a social feed service and its screens): the comments tab; the stand-in holds no comments. */
package com.umeng.comm.ui.imagepicker.fragments;

public class CommentTabFragment extends BaseFragment {
	@Override
	protected String getScreenTitle() {
		return "Comments";
	}

	/** The screens a row would open; with no rows the stand-in opens none. */
	public void setUserInfoClassName(Class<?> activity) {
	}

	public void setTopicDetailClassName(Class<?> activity) {
	}

	public void setFeedDetailClassName(Class<?> activity) {
	}
}
