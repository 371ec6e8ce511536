/* Stands in for the Umeng community SDK (a social feed service and its screens): the search screen. */
package com.umeng.comm.ui.activities;

import com.umeng.comm.core.CommunitySDK;

import java.util.List;

public class SearchActivity extends SimpleListActivity {
	/** The empty search finds every feed. */
	@Override
	protected List<?> getItems() {
		return CommunitySDK.getInstance().getFeeds();
	}

	@Override
	protected String getScreenTitle() {
		return "Search";
	}
}
