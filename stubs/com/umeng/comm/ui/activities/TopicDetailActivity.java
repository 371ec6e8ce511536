/* Stands in for the Umeng community SDK (a social feed service and its screens): a topic's feeds; the stand-in holds no topics. */
package com.umeng.comm.ui.activities;

public class TopicDetailActivity extends SimpleListActivity {
	@Override
	protected String getScreenTitle() {
		return "Topic";
	}
}
