/*
 * One no-argument method; the implementer decides what an empty list shows.
 */
package com.qihoo360.union.widget;

/**
 * Told by AppListAdapter when its last row leaves.
 */
public interface EmptyListener {
	public void onEmpty();
}
