/* Stands in for the Umeng community SDK (a social feed service and its screens): the topics the user (extra "user_id") follows; the stand-in holds no topics. */
package com.umeng.comm.ui.activities;

public class FollowedTopicActivity extends SimpleListActivity {
	@Override
	protected String getScreenTitle() {
		return "Followed topics";
	}
}
