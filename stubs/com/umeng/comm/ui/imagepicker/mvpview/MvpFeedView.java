/* Stands in for the Umeng community SDK (a social feed service and its screens): what a feed presenter shows its feeds on. */
package com.umeng.comm.ui.imagepicker.mvpview;

import com.umeng.comm.core.beans.FeedItem;

import java.util.List;

public interface MvpFeedView {
	void onRefreshStart();

	void onRefreshEnd();

	/** The list the view shows; presenters change it and then call notifyDataSetChanged. */
	List<FeedItem> getBindDataSource();

	void notifyDataSetChanged();
}
