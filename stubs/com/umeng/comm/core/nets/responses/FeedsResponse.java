/* Stands in for the Umeng community SDK (a social feed service and its screens): a page of feeds. */
package com.umeng.comm.core.nets.responses;

import com.umeng.comm.core.beans.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedsResponse {
	/** 0 on success. */
	public int errCode;
	public List<FeedItem> result = new ArrayList<FeedItem>();
	/** The next page's address, null on the last page. */
	public String nextPageUrl;
}
