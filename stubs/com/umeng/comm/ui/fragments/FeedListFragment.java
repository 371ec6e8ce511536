/* Stands in for the Umeng community SDK (a social feed service and its screens): a feed list screen run by its presenter. */
package com.umeng.comm.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.adapters.FeedAdapter;
import com.umeng.comm.ui.imagepicker.mvpview.MvpFeedView;
import com.umeng.comm.ui.imagepicker.presenter.BaseFragmentPresenter;
import com.umeng.comm.ui.imagepicker.widgets.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates the layout the subclass names, which holds the list umeng_comm_feed_listview inside the
 * RefreshLayout umeng_comm_swipe_layout and the post button umeng_comm_new_post_btn.
 */
public abstract class FeedListFragment extends Fragment implements MvpFeedView {
	protected View mRootView;
	protected ListView mFeedsListView;
	protected View mPostBtn;
	protected RefreshLayout mRefreshLayout;
	protected FeedAdapter mFeedLvAdapter;
	private BaseFragmentPresenter mPresenter;

	protected abstract int getFragmentLayout();

	protected abstract BaseFragmentPresenter createPresenters();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ResFinder.initContext(getActivity());
		mRootView = inflater.inflate(getFragmentLayout(), container, false);
		initWidgets();
		initAdapter();
		mPresenter = createPresenters();
		mPresenter.loadDataFromDB();
		return mRootView;
	}

	/** Refreshes each time the list shows, so feeds posted meanwhile appear. */
	@Override
	public void onResume() {
		super.onResume();
		mPresenter.loadDataFromServer();
	}

	protected void initWidgets() {
		mFeedsListView = (ListView) mRootView.findViewById(ResFinder.getId("umeng_comm_feed_listview"));
		mPostBtn = mRootView.findViewById(ResFinder.getId("umeng_comm_new_post_btn"));
		mRefreshLayout = (RefreshLayout) mRootView.findViewById(ResFinder.getId("umeng_comm_swipe_layout"));
		// Scrolling to the last row loads the next page.
		mFeedsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					mPresenter.loadMoreData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// A long press on a feed unfollows its author.
		mFeedsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof FeedItem) {
					onCancelFollowUser(((FeedItem) item).creator);
				}
				return true;
			}
		});
	}

	protected void initAdapter() {
		mFeedLvAdapter = new FeedAdapter(getActivity(), new ArrayList<FeedItem>());
		mFeedsListView.setAdapter(mFeedLvAdapter);
	}

	@Override
	public List<FeedItem> getBindDataSource() {
		return mFeedLvAdapter.getDataSource();
	}

	@Override
	public void notifyDataSetChanged() {
		mFeedLvAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefreshStart() {
		mRefreshLayout.setRefreshing(true);
	}

	@Override
	public void onRefreshEnd() {
		mRefreshLayout.setRefreshing(false);
	}

	/** Called after the user stopped following someone; the stand-in keeps no follows. */
	protected void onCancelFollowUser(CommUser user) {
	}

	/** Called when a forward of the feed is posted; the stand-in posts no forwards. */
	protected void postFeedComplete(FeedItem feedItem) {
	}

	protected void updateForwardCount(FeedItem feedItem, int count) {
		feedItem.forwardCount += count;
		mFeedLvAdapter.notifyDataSetChanged();
	}
}
