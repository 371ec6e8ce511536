/* Stands in for the Umeng community SDK (a social feed service and its screens): a member's page, listing the feeds of the user in extra "user". */
package com.umeng.comm.ui.activities;

import com.umeng.comm.core.CommunitySDK;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends SimpleListActivity {
	private CommUser user() {
		return (CommUser) getIntent().getSerializableExtra("user");
	}

	@Override
	protected String getScreenTitle() {
		return user().name;
	}

	@Override
	protected List<?> getItems() {
		List<FeedItem> feeds = new ArrayList<FeedItem>();
		for (FeedItem feed : CommunitySDK.getInstance().getFeeds()) {
			if (feed.creator.id.equals(user().id)) {
				feeds.add(feed);
			}
		}
		return feeds;
	}
}
