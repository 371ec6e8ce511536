/* Stands in for the Umeng community SDK (a social feed service and its screens): a feed's comments; the stand-in holds no comments. */
package com.umeng.comm.ui.activities;

public class FeedDetailActivity extends SimpleListActivity {
	@Override
	protected String getScreenTitle() {
		return "Feed";
	}
}
