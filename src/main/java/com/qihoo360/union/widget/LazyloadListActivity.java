/*
 * Base activity for a list that loads one page at a time. onCreate continues only if
 * initFromBundle accepts the saved state; it then adds a footer with a spinner and a retry text
 * and sets the subclass's adapter. The canLoad flag lets only one load run at a time: loadMore
 * clears it and calls loadData, and the subclass must call onPageLoaded to add the page size and
 * reopen it. hasNoMore compares the loaded count with getMaxCount, whose default of 0 stops
 * automatic loading unless overridden.
 */
package com.qihoo360.union.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class LazyloadListActivity extends Activity implements OnClickListener, LoadMoreListener {

	protected ListView listView;
	private FrameLayout footerView;
	private ProgressBar progressBar;
	private TextView noDataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (initFromBundle(savedInstanceState)) {
			pageSize = getPageSize();
			initList();
		}
	}

	public abstract boolean initFromBundle(Bundle savedInstanceState);

	public abstract void loadData();

	public abstract AppListAdapter createAdapter();

	/**
	 * Hook that runs before the footer is added; listView must be set by the time it returns.
	 */
	protected void onListReady() {
		return;
	}
	private int pageSize;

	protected int getPageSize() {
		return 20;
	}

	private int loadedCount = 0;

	protected int getMaxCount() {
		return 0;
	}

	@Override
	public boolean hasNoMore() {
		// With the default maximum of 0, this is true from the start, so getView never requests a
		// page.
		if (loadedCount >= getMaxCount()) {
			return true;
		}
		return false;
	}

	private int maxCount = 19;
	private boolean canLoad = true;

	@Override
	public boolean canLoad() {
		return canLoad;
	}

	@Override
	public void loadMore() {
		if (!canLoad) {
			return;
		}
		canLoad = false;
		loadData();
	}

	/**
	 * Subclasses call this when a load has ended, with the number of items it brought, so that the
	 * next one may start.
	 */
	protected void onPageLoaded(int count) {
		loadedCount += count;
		canLoad = true;
	}

	private void initList() {
		AppListAdapter adapter = createAdapter();
		adapter.setLoadListener(this);
		onListReady();
		// The footer is added before setAdapter, which older Android versions require; it is not
		// selectable.
		listView.addFooterView(createFooterView(), null, false);
		listView.setAdapter(adapter);
	}

	private View createFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		int viewId = this.getResources().getIdentifier("qihoo_loading", "layout", this.getPackageName());
		footerView = (FrameLayout) inflater.inflate(viewId, listView, false);
		progressBar = (ProgressBar) footerView.findViewById(this.getResources().getIdentifier("qihoo_progressbar", "id", this.getPackageName()));
		progressBar.setVisibility(View.VISIBLE);
		noDataView = (TextView) footerView.findViewById(this.getResources().getIdentifier("qihoo_no_data", "id", this.getPackageName()));
		noDataView.setOnClickListener(this);
		noDataView.setVisibility(View.GONE);
		return footerView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == this.getResources().getIdentifier("qihoo_no_data", "id", this.getPackageName())) {
			progressBar.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			// The retry does nothing while a load is still in progress, since loadMore checks
			// canLoad.
			loadMore();
		}
	}

}
