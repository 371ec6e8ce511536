/* Stands in for the Umeng community SDK (a social feed service and its screens): the presenter of a friends feed. The stand-in keeps no follows, so friends' feeds are all the feeds. */
package com.umeng.comm.ui.imagepicker.presenter.impl;

import com.umeng.comm.core.CommunitySDK;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.nets.responses.FeedsResponse;
import com.umeng.comm.ui.imagepicker.mvpview.MvpFeedView;
import com.umeng.comm.ui.imagepicker.presenter.BaseFragmentPresenter;

import java.util.Comparator;
import java.util.List;

public class FriendFeedPresenter extends BaseFragmentPresenter {
	protected MvpFeedView mFeedView;
	protected CommunitySDK mCommunitySDK = CommunitySDK.getInstance();
	protected String mNextPageUrl;
	/** Told how many feeds each refresh added, when set. */
	protected Listeners.OnResultListener mOnResultListener;

	public FriendFeedPresenter(MvpFeedView feedView) {
		mFeedView = feedView;
	}

	@Override
	public void loadDataFromServer() {
		mCommunitySDK.fetchRealTimeFeed(new Listeners.SimpleFetchListener<FeedsResponse>() {
			@Override
			public void onStart() {
				mFeedView.onRefreshStart();
			}

			@Override
			public void onComplete(FeedsResponse response) {
				mNextPageUrl = response.nextPageUrl;
				appendFeedItemsToHeader(response.result);
				mFeedView.onRefreshEnd();
			}
		});
	}

	/** Puts the new feeds, each once, at the head of the shown list and returns how many it grew by. */
	protected int appendFeedItemsToHeader(List<FeedItem> newItems) {
		List<FeedItem> dataSource = mFeedView.getBindDataSource();
		int preCount = dataSource.size();
		dataSource.removeAll(newItems);
		dataSource.addAll(0, newItems);
		mFeedView.notifyDataSetChanged();
		return dataSource.size() - preCount;
	}

	/** The stand-in filters nothing out. */
	protected List<FeedItem> doFilte(List<FeedItem> items) {
		return items;
	}

	/** The stand-in has no local cache. */
	protected void saveDataToDB(List<FeedItem> items) {
	}

	public void sortFeedItems(List<FeedItem> items) {
	}

	protected Comparator<FeedItem> getFeedCompartator() {
		return null;
	}
}
