/*
 * Contract the adapter uses to ask for the next page and check whether it may.
 */
package com.qihoo360.union.widget;

public interface LoadMoreListener {
	public void loadMore();
	public boolean hasNoMore();
	public boolean canLoad();
}
