/*
 * Fills the bound feed list from the server in two steps: loadDataFromServer fetches pinned feeds,
 * marks each one isTop = 1 and keeps them in topFeeds, then always requests the real-time feed.
 * That response, and every page from loadMoreData, goes through the shared feedsListener. It
 * places any pending pinned feeds first, merges the batch into the view's data source, sorts it
 * pinned-first then newest-first, reports how many items were added and saves the batch. topFeeds
 * is emptied once merged, so later pages never bring the pinned feeds back.
 */
package com.torrorix.keydiyentry.community;

import android.text.TextUtils;

import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.nets.responses.FeedsResponse;
import com.umeng.comm.core.nets.uitls.NetworkUtils;
import com.umeng.comm.ui.imagepicker.mvpview.MvpFeedView;
import com.umeng.comm.ui.imagepicker.presenter.impl.FriendFeedPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 实时动态的数据流Presenter：先获取置顶feed，再获取实时feed
 */
public class KdRealTimeFeedPresenter extends FriendFeedPresenter {
    /**
     * 接口返回的置顶feed，isTop 被设为 1
     */
    protected List<FeedItem> topFeeds = new ArrayList<FeedItem>();

    /**
     * 实时动态
     */
    protected Listeners.FetchListener<FeedsResponse> feedsListener= new Listeners.SimpleFetchListener<FeedsResponse>() {
        @Override
        public void onComplete(FeedsResponse response) {
            handleResponse(response);
        }

        @Override
        public void onStart() {
        }

        public void handleResponse(FeedsResponse response) {
			/*
			 * 响应出错并且没有置顶feed时，直接结束刷新
			 */
            if (NetworkUtils.handleResponseAll(response) && (topFeeds == null || topFeeds.isEmpty())) {
                // Only an error with nothing pinned ends here; when pinned feeds are pending, the
                // branch below still runs so that they get shown.
                mFeedView.onRefreshEnd();
            } else {
                // Each response, the refresh and every next page, moves the page cursor on.
                mNextPageUrl = response.nextPageUrl;
                beforeDeliveryFeeds(response);
                List<FeedItem> newFeeds = response.result;
                // 将top的Feed加到头部
                addTopFeedToHeader(newFeeds);
                int appendCount = appendFeedItemsToHeader(newFeeds);
                if (mOnResultListener != null) {
                    // The listener receives the net number of feeds added to the list, not the
                    // size of the batch.
                    mOnResultListener.onResult(appendCount);
                }
                // 缓存到本地
                saveDataToDB(newFeeds);
                mFeedView.onRefreshEnd();
            }

        }

    };
    protected Comparator<FeedItem> feedComparator = new Comparator<FeedItem>() {
        @Override
        public int compare(FeedItem lItem, FeedItem rItem) {
            return compareFeeds(lItem, rItem);
        }

        public int compareFeeds(FeedItem lItem, FeedItem rItem) {
            // 按照置顶的值和发布时间比较
            int value = rItem.isTop - lItem.isTop;
            if (value == 0) {
                return rItem.publishTime.compareTo(lItem.publishTime);
            }
            return value;
        }
    };
	public KdRealTimeFeedPresenter(MvpFeedView feedView) {
		super(feedView);
	}
	 @Override
	    public void loadDataFromServer() {

	        mCommunitySDK.fetchTopFeeds( new Listeners.FetchListener<FeedsResponse>() {

	            @Override
	            public void onStart() {
	                mFeedView.onRefreshStart();
	                // Clearing at refresh start keeps pinned feeds from an earlier refresh out of
	                // this one.
	                if (topFeeds != null) {
	                    topFeeds.clear();
	                }

	            }

	            @Override
	            public void onComplete(FeedsResponse response) {
	                handleTopFeeds(response);
	            }

	            public void handleTopFeeds(FeedsResponse response) {
	                if (response.errCode == 0) {
	                    topFeeds = response.result;
	                    // 设置为置顶
	                    for (int i = 0; i < topFeeds.size(); i++) {
	                        topFeeds.get(i).isTop = 1;
	                    }
	                }
	                // Runs whether or not the pinned fetch succeeded, so a failed pinned request
	                // still yields the real-time list.
	                loadRealTimeFeed();

	            }

	        });
	    }
	 
	   private void loadRealTimeFeed() {

	        mCommunitySDK.fetchRealTimeFeed( feedsListener);
	    }

	    @Override
	    public void loadDataFromDB() {
	        /**
	         * 不从数据库读取数据
	         */
	    }


	    @Override
	    public void loadMoreData() {
	        // An empty cursor leaves nothing to page through, so the refresh indicator is just
	        // stopped.
	        if(TextUtils.isEmpty(mNextPageUrl)) {
	            mFeedView.onRefreshEnd();
	        }else {
	            mCommunitySDK.fetchNextPageData( mNextPageUrl, FeedsResponse.class, feedsListener);
	        }
	    }

	    protected void beforeDeliveryFeeds(FeedsResponse response) {
	        // do nothing
	    }
	    /**
	     * 把top feed加到List头部
	     */
	    protected void addTopFeedToHeader(List<FeedItem> feedItems) {
	        if (topFeeds != null && !topFeeds.isEmpty()) {
	            // Removing matches first, by equals, keeps a pinned feed that also appears in the
	            // real-time batch from being listed twice.
	            feedItems.removeAll(topFeeds);
	            feedItems.addAll(0, topFeeds);
	            topFeeds.clear();
	        }
	    }

	    /**
	     * 将新数据添加到Feed List的头部，然后再为所有feed排序。<br>
	     * <em>特别提示</em>:如果要在获取的数据中显示Top数据，则先调用{@link KdRealTimeFeedPresenter#addTopFeedToHeader(List)}
	     * 再调用该方法
	     *
	     * @return 返回当前Feed List中新增加的items的个数
	     */
	    @Override
	    protected int appendFeedItemsToHeader(List<FeedItem> newItems) {
	        newItems = doFilte(newItems);
	        List<FeedItem> dataSource = mFeedView.getBindDataSource();
	        int preCount = dataSource.size();
	        /**
	         * 两者去重，再将数据添加到最前端
	         */
	        dataSource.removeAll(newItems);
	        dataSource.addAll(0, newItems);
	        int feedsCount = dataSource.size();
	        moveTopFeedsToHeader(newItems, true);
	        /**
	         * 进行钩子函数的排序
	         */
	        this.sortFeedItems(mFeedView.getBindDataSource());
	        mFeedView.notifyDataSetChanged();
	        // Both counts are read before moveTopFeedsToHeader, which only reorders, so this is
	        // the net growth: 10 existing items plus 4 new ones, one of them already present, give
	        // 13 - 10 = 3.
	        return feedsCount - preCount;/*返回增加的条目数*/
	    }
	    
	    private void moveTopFeedsToHeader(List<FeedItem> feedItems, boolean needRemoveExist) {
	        // 如果有置顶帖，需要把老版本的置顶去掉排到正常滑动列表的顶部
	        List<FeedItem> topItems = new ArrayList<FeedItem>();
	        // Existing pinned items are gathered from the data source, newer pinned copies in
	        // feedItems replace equal ones, and all of them are then moved to the front; the sort
	        // that follows orders them again by the comparator.
	        for (FeedItem feedItem : mFeedView.getBindDataSource()) {
	            // 选出已有的提前置顶的feed
	            if (feedItem.isTop == 1) {
	                topItems.add(feedItem);
	            }
	        }
	        // 删除已有的提前置顶
	        if (needRemoveExist) {
	            mFeedView.getBindDataSource().removeAll(topItems);
	        }

	        for (FeedItem newFeed : feedItems) {
	            if (newFeed.isTop == 1) {
	                // 在已存在的 已置顶的feed中，删除重复的 feed
	                topItems.remove(newFeed);
	                topItems.add(newFeed);
	            }
	        }
	        if (topItems == null || topItems.isEmpty()) {
	            return;
	        }
	        mFeedView.getBindDataSource().removeAll(topItems);
	        mFeedView.getBindDataSource().addAll(0, topItems);
	    }
	    @Override
	    public void sortFeedItems(List<FeedItem> items) {
	        Comparator<FeedItem> itemComparator = getFeedCompartator();
	        if (itemComparator != null) {
	            // Collections.sort is stable, so feeds with equal pin state and publish time keep
	            // their merged order.
	            Collections.sort(items, itemComparator);
	        }
	    }
	    @Override
	    protected Comparator<FeedItem> getFeedCompartator() {
	        return feedComparator;
	    }
}
