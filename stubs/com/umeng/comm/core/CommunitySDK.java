/* Stands in for the Umeng community SDK (a social feed service and its screens): the service, keeping the posted feeds in memory. */
package com.umeng.comm.core;

import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.nets.responses.FeedsResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommunitySDK {
	private static final CommunitySDK INSTANCE = new CommunitySDK();
	private static final int PAGE_SIZE = 10;
	private static final String REALTIME_PAGE = "realtime?from=";

	/** Newest first. */
	private final List<FeedItem> mFeeds = new ArrayList<FeedItem>();
	private long mLastTime;

	public static CommunitySDK getInstance() {
		return INSTANCE;
	}

	/** Stores the feed as the newest, giving it an id and a publish time later than every other. */
	public void postFeed(FeedItem feed) {
		mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
		feed.id = "feed" + mLastTime;
		feed.publishTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(mLastTime));
		mFeeds.add(0, feed);
	}

	public List<FeedItem> getFeeds() {
		return new ArrayList<FeedItem>(mFeeds);
	}

	/** Answers every feed marked top. */
	public void fetchTopFeeds(Listeners.FetchListener<FeedsResponse> listener) {
		listener.onStart();
		FeedsResponse response = new FeedsResponse();
		for (FeedItem feed : mFeeds) {
			if (feed.isTop == 1) {
				response.result.add(feed);
			}
		}
		listener.onComplete(response);
	}

	/** Answers the first page of the feeds not marked top. */
	public void fetchRealTimeFeed(Listeners.FetchListener<FeedsResponse> listener) {
		fetchNextPageData(REALTIME_PAGE + 0, FeedsResponse.class, listener);
	}

	public void fetchNextPageData(String url, Class<FeedsResponse> type, Listeners.FetchListener<FeedsResponse> listener) {
		listener.onStart();
		List<FeedItem> others = new ArrayList<FeedItem>();
		for (FeedItem feed : mFeeds) {
			if (feed.isTop != 1) {
				others.add(feed);
			}
		}
		int from = Integer.parseInt(url.substring(REALTIME_PAGE.length()));
		int to = Math.min(from + PAGE_SIZE, others.size());
		FeedsResponse response = new FeedsResponse();
		response.result.addAll(others.subList(from, to));
		if (to < others.size()) {
			response.nextPageUrl = REALTIME_PAGE + to;
		}
		listener.onComplete(response);
	}
}
