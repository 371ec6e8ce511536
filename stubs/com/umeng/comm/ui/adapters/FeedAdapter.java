/* Stands in for the Umeng community SDK (a social feed service and its screens): the rows of a feed list, one line per feed. */
package com.umeng.comm.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.umeng.comm.core.beans.FeedItem;

import java.util.List;

public class FeedAdapter extends ArrayAdapter<FeedItem> {
	private final List<FeedItem> mFeeds;

	public FeedAdapter(Context context, List<FeedItem> feeds) {
		super(context, android.R.layout.simple_list_item_1, feeds);
		mFeeds = feeds;
	}

	/** The shown list itself; call notifyDataSetChanged after changing it. */
	public List<FeedItem> getDataSource() {
		return mFeeds;
	}
}
