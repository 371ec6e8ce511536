/* Stands in for the Umeng community SDK (a social feed service and its screens): the likes tab; the stand-in holds no likes. */
package com.umeng.comm.ui.imagepicker.fragments;

public class LikedMeFragment extends CommentTabFragment {
	@Override
	protected String getScreenTitle() {
		return "Likes";
	}
}
