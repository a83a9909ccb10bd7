/*
 * List screen that fetches app entries through AdRequester and shows those not yet installed.
 * initFromBundle sets the layout and reads the request data from the "applist" intent extra. It
 * then binds the list view, registers the cancel receiver and snapshots installed package names
 * before calling loadMore; loadData issues the request with that data. onResult turns each
 * response entry into a row map for the adapter. CancelReceiver calls back into
 * updateDownloadStatus when a download is cancelled from its notification.
 */
package com.qihoo360.union.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.qihoo360.union.net.ResponseListener;
import com.qihoo360.union.net.ad.AdRequester;
import com.qihoo360.union.utils.CommonUtils;
import com.qihoo360.union.widget.AppListAdapter;
import com.qihoo360.union.widget.LazyloadListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 集成application的页面
 */
public class UnionAppLazyloadActivity  extends LazyloadListActivity implements OnItemClickListener,ResponseListener
{

	/**
	 * Action sent by the download notification's PendingIntent and matched by the filter
	 * registered here.
	 */
	static final public String DOWNLOAD_CANCEL ="com.qihoo360.union.action.DOWNLOAD_CANCEL";

	private ArrayList appItems =null;
	private List installedPackages = null;
	private AppListAdapter adapter = null;
	private Context context=null;

	private String appListData = null;
	private int packageId = -1;
	/**
	 * Created with the activity, registered in initReceiverAndData and unregistered in onDestroy.
	 */
	private BroadcastReceiver cancelReceiver = new CancelReceiver(this);
	private void initList(){

		appListData = getIntent().getStringExtra("applist");
	}
	
	/**
	 * The order matters: appListData must be read before a request goes out, and appItems and
	 * installedPackages must exist before results arrive, so loadMore comes last.
	 */
	@Override
	public boolean initFromBundle(Bundle savedInstanceState) {
		setContentView(getResources().getIdentifier("qihoo_union_list", "layout", getPackageName()));
		context = this;
		initList();
		findListView();
		initReceiverAndData();
		loadMore();
		return true;
	}

	private void findListView() {
		listView = (ListView)findViewById(getResources().getIdentifier("qihoo_union_app_lv", "id", getPackageName()));
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(cancelReceiver);
		super.onDestroy();
	}

	private void initReceiverAndData() {
		IntentFilter filter = new IntentFilter(DOWNLOAD_CANCEL);
		registerReceiver(cancelReceiver, filter);
		appItems = new ArrayList();
		installedPackages = CommonUtils.getInstalledPackageNames(context);
	}

	@Override
	public void loadData() {
		AdRequester.request(this, this, appListData);
	}

	/**
	 * The adapter gets packageId as it is at creation, -1 until a response arrives; onResult later
	 * pushes the real value with setSourceId. Each row-map key maps to the view id at the same
	 * index.
	 */
	@Override
	public AppListAdapter createAdapter() {
		adapter = new AppListAdapter(context, appItems,
				packageId,
                getResources().getIdentifier("qihoo_app_item", "layout", getPackageName()), 
                new String[]{"pkg_icon_url","appName","appDesp","apkSize", "download_status"},
                new int[]{getResources().getIdentifier("qihoo_item_img", "id", getPackageName()), 
        		getResources().getIdentifier("qihoo_item_app_name", "id", getPackageName()), 
        		getResources().getIdentifier("qihoo_item_content", "id", getPackageName()), 
        		getResources().getIdentifier("qihoo_item_size", "id", getPackageName()), 
                getResources().getIdentifier("qihoo_item_download", "id", getPackageName())
        		}, null);

		return adapter;
	}
	

	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {



	}
	
   

	/**
	 * 请求结束后的返回结果
	 * @param result
	 */

	public void onResult(int requestCode, Object result) {
		HashMap dataMap = (HashMap)result;
		// A non-zero errno ends the page with zero loaded items and leaves the list unchanged.
		if (((Integer)dataMap.get("errno")).intValue() != 0) {
			onPageLoaded(0);
			return;
		}
		packageId = Integer.valueOf(dataMap.get("packageId").toString());
		adapter.setSourceId(packageId);
		ArrayList items = (ArrayList)dataMap.get("data");
		// onPageLoaded is told the count of returned entries, including those then skipped as
		// installed.
		onPageLoaded(items.size());
		for (int i = 0; i < items.size(); i++) {
			HashMap info = (HashMap)items.get(i);
			// Apps installed when the activity started are left out; every added row starts with
			// download_status 2.
			if (!installedPackages.contains(info.get("pkgName").toString())) {
				HashMap item = new HashMap();
				item.put("appId", Integer.valueOf(info.get("appId").toString()));
				item.put("pkgName", info.get("pkgName"));
				item.put("appName", info.get("appName"));
				item.put("appDesp", info.get("appDesp"));
				item.put("pkg_icon_url", info.get("pkg_icon_url"));
				item.put("apkSize", Long.valueOf(info.get("apkSize").toString()));
				item.put("apkUrl", info.get("apkUrl"));
				item.put("md5", info.get("md5"));
				item.put("download_status", 2);
				appItems.add(item);
			}
		}
		// States are refreshed before notifying, so redrawn rows see the newly appended items.
		adapter.refreshStates();
		adapter.notifyDataSetChanged();
	}
	/**
	 * A failed request without data ends the page with zero items.
	 */
	public void onResult(int requestCode, int result) {
		onPageLoaded(0);
	}
	/**
	 * Finds the first row whose appId equals the given id, sets its download_status to 3, puts the
	 * map back at the same index and refreshes the list; an unknown id changes nothing.
	 */
	void updateDownloadStatus(int appId) {
		int size = appItems.size();
		for (int i=0; i < size; i++) {
			HashMap item = (HashMap)(appItems.get(i));
			int appid = Integer.valueOf(item.get("appId").toString());
			if (appId == appid) {
				item.put("download_status", 3);
				appItems.remove(i);
				appItems.add(i, item);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

}
