/*
 * Shows a feed list screen built on the library's feed list fragment, with its presenter supplied
 * through the overridable buildFriendFeedPresenter hook so subclasses can change where the feeds
 * come from. initWidgets sets up the title bar, a post button that goes through the library's
 * login listener, and a back button that reports 0 to the listener given through
 * setResultListener. initAdapter puts a search header above the feeds. After every refresh the
 * empty view is shown or hidden from the adapter's item count, and unfollowing a user drops that
 * user's feeds from the loaded list.
 */
package com.torrorix.keydiyentry.community;

import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.utils.CommonUtils;
import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.activities.PostFeedActivity;
import com.umeng.comm.ui.activities.SearchActivity;
import com.umeng.comm.ui.adapters.FeedAdapter;
import com.umeng.comm.ui.fragments.FeedListFragment;
import com.umeng.comm.ui.fragments.FriendsFragment;
import com.umeng.comm.ui.imagepicker.presenter.BaseFragmentPresenter;
import com.umeng.comm.ui.imagepicker.presenter.impl.FriendFeedPresenter;
import com.umeng.comm.ui.imagepicker.widgets.BaseView;

import java.util.Iterator;

public class KdFriendsFragment extends FeedListFragment {
	protected Listeners.OnResultListener resultListener;
	protected BaseView baseView=null;
	@Override
	protected BaseFragmentPresenter createPresenters() {
		// Goes through the hook rather than constructing the presenter directly, so an override
		// such as the real-time subclass's decides which presenter drives the list.
		return buildFriendFeedPresenter();
	}
	
	@Override
	protected int getFragmentLayout() {
		return ResFinder.getLayout("umeng_comm_friends_frag_kd");
	}
	
	protected FriendFeedPresenter buildFriendFeedPresenter() {
		return new FriendFeedPresenter(this);
	}
	@Override
	protected void initWidgets() {
		super.initWidgets();
		mFeedsListView.setFooterDividersEnabled(false);
		
		mPostBtn.setVisibility(View.VISIBLE);
		mPostBtn.setOnClickListener(new Listeners.LoginOnViewClickListener() {
			@Override
			protected void doAfterLogin(View v) {
				openPostFeed();
			}
		});
		mRootView.findViewById(ResFinder.getId("umeng_comm_title_setting_btn")).setVisibility(View.GONE);
		final TextView tv=(TextView) mRootView.findViewById(ResFinder.getId("umeng_comm_title_tv"));
		tv.setText(ResFinder.getString("umeng_comm_recommend_friends"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mRootView.findViewById(ResFinder.getId("umeng_comm_title_back_btn")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setResultListener must have been called before the user can press back; 0 is the
				// only result this screen reports.
				resultListener.onResult(0);
				
			}
		});
		baseView=(BaseView) mRootView.findViewById(ResFinder.getId("umeng_comm_baseview"));
		// With clipping off, rows scroll through the 6dp top padding instead of being cut at its
		// edge; at a density of 2 that padding is 12px.
		mFeedsListView.setClipToPadding(false);
		mFeedsListView.setPadding(0,CommonUtils.dip2px(getActivity(), 6),0,0);
	}
	public void setResultListener(Listeners.OnResultListener resultListener){
		this.resultListener=resultListener;
	}
	@Override
	protected void initAdapter() {
		View header = LayoutInflater.from(getActivity()).inflate(ResFinder.getLayout("umeng_comm_search_header_view"), null);
		// 点击title view,打开搜索页面
        header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	if (getActivity() != null) {
				        Intent intent = new Intent(getActivity(), SearchActivity.class);
				        getActivity().startActivity(intent);
	                }
                }
        });
		mFeedsListView.addHeaderView(header);
		super.initAdapter();
	}

	protected void updateEmptyView() {
		// Counts only the feed adapter's own items, so the search header in the list never keeps
		// the empty view hidden.
		if(((FeedAdapter)mFeedLvAdapter).getCount() == 0) {
			baseView.showEmptyView();
		}else{
			baseView.hideEmptyView();
		}
	}
	@Override
	public void onRefreshEnd() {
		super.onRefreshEnd();
		updateEmptyView();
	}
	@Override
	protected void onCancelFollowUser(CommUser user) {
		super.onCancelFollowUser(user);
		/*
		 * 取消关注好友之后，需要把与该用户相关的feed都移除
		 */
        Iterator<FeedItem> each = ((FeedAdapter)mFeedLvAdapter).getDataSource().iterator();
        // Removal goes through the iterator, because removing from the list directly while looping
        // over it would throw ConcurrentModificationException; a feed matches when its creator id
        // equals the unfollowed user's id.
        while (each.hasNext()) {
            FeedItem feed = each.next();
            if (feed.creator.id.equals(user.id)) {
            	each.remove();
            }
        }
        ((FeedAdapter)mFeedLvAdapter).notifyDataSetChanged();
	}
	public static FriendsFragment createFriendsFragment(){
		return new FriendsFragment();
	}
	@Override
	protected void postFeedComplete(FeedItem feedItem) {
		 updateForwardCount(feedItem, 1);
	}
	@Override
	public void onRefreshStart() {
		// A detached or finishing fragment has no usable activity or resources, so the spinner is
		// started only while the host is alive.
		if (getActivity() != null && !getActivity().isFinishing()) {
		      // 24dp is converted to pixels through the display density, e.g. 48px at density 2,
		      // and the spinner is placed between offset 0 and that value.
		      int mHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		      mRefreshLayout.setProgressViewOffset(false, 0, mHeight);
		      mRefreshLayout.setRefreshing(true);
		    }
	}
	/**
     * 启动发帖{@link PostFeedActivity}
     */
    private void openPostFeed() {
        Intent postIntent = new Intent(getActivity(), PostFeedActivity.class);
        startActivity(postIntent);
       
    }
}
