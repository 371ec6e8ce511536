/* Stands in for the Umeng community SDK (a social feed service and its screens): a posted feed. */
package com.umeng.comm.core.beans;

public class FeedItem {
	/** Given by the service when the feed is posted. */
	public String id;
	public String text;
	public CommUser creator;
	/** 1 for a feed pinned to the top. */
	public int isTop;
	/** "yyyy-MM-dd HH:mm:ss.SSS", so later feeds compare greater. */
	public String publishTime;
	public int forwardCount;

	@Override
	public boolean equals(Object o) {
		return o instanceof FeedItem && id.equals(((FeedItem) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return creator.name + ": " + text;
	}
}
