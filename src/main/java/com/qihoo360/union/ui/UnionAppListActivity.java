/*
 * Activity that requests an app list for the host package, shows apps not yet installed and starts
 * a download when a row is tapped. onCreate snapshots installed packages, sets up the top bar,
 * list and status views, then builds the adapter and fires the request. onResult converts the
 * response into row maps, inserts unknown apps into the database and reports the outcome to
 * AppListHandler as message codes. Lifecycle callbacks pass an activity status to UnionManager,
 * and onPause and onDestroy log a show event for each tracked row. The retry and settings views
 * are routed through onClick.
 */
package com.qihoo360.union.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.db.AppRecord;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.net.ResponseListener;
import com.qihoo360.union.net.ad.AdRequester;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.utils.CommonUtils;
import com.qihoo360.union.utils.TopBarUtils;
import com.qihoo360.union.widget.AppListAdapter;
import com.qihoo360.union.widget.ClickCallback;
import com.qihoo360.union.widget.EmptyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 集成list的页面
 */
public class UnionAppListActivity  extends Activity implements OnClickListener, OnItemClickListener,ResponseListener,ClickCallback,EmptyListener
{

	/**
	 * Taken once in onCreate and never refreshed, so a retry still filters against that same
	 * snapshot.
	 */
	private List installedPackages=null;
	
	private ArrayList appItems =null;
	AppListAdapter adapter=null;
	private Context context=null;
	ListView listView = null;
	private String packageName = null;
	/**
	 * Holds the source id from the last successful response, -1 before one; it is passed to the
	 * adapter and written into every logged event.
	 */
	private int packageId = -1;
	FrameLayout loadingLayout=null;
	TextView noDataView= null;
	private TextView noNetView=null;
	private Button netConfigButton=null;
	LinearLayout noNetLayout=null;
	LinearLayout progressLayout=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResources().getIdentifier("qihoo_union_list", "layout", getPackageName()));
		context =this;
		packageName = context.getPackageName();
		installedPackages = CommonUtils.getInstalledPackageNames(context);
		// initTitleBar must run before initAdapter because it assigns listView, which initAdapter
		// attaches the adapter to.
		initTitleBar();
		initAdapter();
		
	}
	private void initAdapter(){
		// This is the adapter's backing list, so onResult only appends to it and signals the
		// handler.
		appItems = new ArrayList();
		adapter = new AppListAdapter(
				context, 
	            appItems,
	            packageId,
	            getResources().getIdentifier("qihoo_app_item", "layout", getPackageName()), 
	            new String[]{"pkg_icon_url","appName","appDesp","apkSize","download_status","downloadCount"},
	            new int[]{getResources().getIdentifier("qihoo_item_img", "id", getPackageName()), 
	            getResources().getIdentifier("qihoo_item_app_name", "id", getPackageName()), 
	            getResources().getIdentifier("qihoo_item_content", "id", getPackageName()), 
	       		getResources().getIdentifier("qihoo_item_size", "id", getPackageName()),
	       		getResources().getIdentifier("qihoo_item_download", "id", getPackageName()),
	       		getResources().getIdentifier("qihoo_item_download_count", "id", getPackageName())}
	            ,this);
	     
		listView.setAdapter(adapter);
		// The request is keyed by the host package name. The retry counters that
		// ServiceDownloadListener checks through incrementRetryTimes are reset here.
		AdRequester.request(this, this, packageName);
		AppDao.resetRetryTimes(context);
	}

	
	@Override
	protected void onPause () {
		super.onPause();
		reportShownApps();
		UnionManager.getInstance(context).changeActivityStatus(1);
		UnionManager.getInstance(context).startTimer();
	}
	@Override
	protected void onResume () {
		super.onResume();
		UnionManager.getInstance(context).changeActivityStatus(0);
	}

	private void initTitleBar(){
		
		TopBarUtils.setupTopBar(
				getApplicationContext(),
				new View[]{
				findViewById(getResources().getIdentifier("qihoo_top_bar_title", "id", getPackageName())),
				findViewById(getResources().getIdentifier("qihoo_top_bar_back", "id", getPackageName()))
				},
				new int[2],
				getString(getResources().getIdentifier("qihoo_title", "string", getPackageName())),
				this);
		listView = (ListView) findViewById(getResources().getIdentifier("qihoo_union_app_lv", "id", getPackageName()));
        listView.setOnItemClickListener(this);
        // The list starts hidden with the progress layout shown (set in initViews); the retry
        // clicks in onClick restore this same state.
        listView.setVisibility(View.GONE);
        initViews();
	
	}
	private void initViews(){
		loadingLayout = (FrameLayout)findViewById(getResources().getIdentifier("qihoo_loading", "id", getPackageName()));
		progressLayout =(LinearLayout)findViewById(getResources().getIdentifier("qihoo_progress_layout", "id", getPackageName()));
		noNetLayout = (LinearLayout)findViewById(getResources().getIdentifier("qihoo_no_net_layout", "id", getPackageName()));
		noDataView=(TextView)findViewById(getResources().getIdentifier("qihoo_no_data", "id", getPackageName()));
		noNetView=(TextView)findViewById(getResources().getIdentifier("qihoo_no_net", "id", getPackageName()));
		netConfigButton=(Button)findViewById(getResources().getIdentifier("qihoo_net_config", "id", getPackageName()));
		progressLayout.setVisibility(View.VISIBLE);
		noDataView.setOnClickListener(this);
		noNetView.setOnClickListener(this);
		netConfigButton.setOnClickListener(this);
	}
   
    /**
     * Logs shown rows before telling UnionManager the screen is gone; because onPause precedes
     * onDestroy, rows are recorded by both calls.
     */
    @Override
	protected void onDestroy() {
    	reportShownApps();
    	UnionManager.getInstance(context).onDestroy();
		super.onDestroy();
	}
	/**
	 * Nothing is logged until the adapter has filled itemStates. Each row is read as strings:
	 * index 0 and index 2 are parsed as ints, and index 1 is the package name. A non-numeric entry
	 * throws NumberFormatException.
	 */
	private void reportShownApps() {
		String[][] itemStates = adapter.itemStates;
		if (itemStates != null) {
			int size = itemStates.length;
			for (int i = 0; i < size; i++) {
				if (i >= 5) {
					LogDao.recordEvent(context, Integer.valueOf(itemStates[i][0]).intValue(), Integer.valueOf(itemStates[i][2]).intValue(), packageId, itemStates[i][1], "show");
				} else
					LogDao.recordEvent(context, Integer.valueOf(itemStates[i][0]).intValue(), Integer.valueOf(itemStates[i][2]).intValue(), packageId, itemStates[i][1], "show");}
		}
	}
	/**
	 * 点击item下载apk
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		
		// Builds an ApkItem from the tapped row, with the package name also used as the local file
		// name. The click is always counted, but a download starts only when download_status is
		// not 1, after the observable is set to 1.
		final HashMap currItem = (HashMap)appItems.get(position);
		LogDao.countEvent(context, packageId, Integer.valueOf(currItem.get("appId").toString()), currItem.get("pkgName").toString(), "click");
		UnionManager.getInstance(context);
		ApkItem item = new ApkItem();
		item.name = currItem.get("appName").toString();
		item.packageName = currItem.get("pkgName").toString();
		item.size = Long.valueOf(currItem.get("apkSize").toString()).longValue();
		item.url = currItem.get("apkUrl").toString();
		item.localFileName = currItem.get("pkgName").toString();
		item.md5 = currItem.get("md5").toString();
		item.id = Integer.valueOf(currItem.get("appId").toString()).intValue();
		if (!currItem.get("download_status").equals(1)) {
			DownloadObservable.getInstance(context).updateStatus(item.id, 1);
			UnionManager.downloadPluginApk(item);
		}
	}
   
  /**
   * 请求结束后的返回结果
   * @param result
   */

	public void onResult(int requestCode, Object result) {
		HashMap dataMap = (HashMap)result;
		// Outcomes reach the handler as codes: 0 when rows were added, 4 when every entry was
		// already installed, 1 for empty or missing data, 3 for a non-zero errno.
		if (((Integer)dataMap.get("errno")).intValue() == 0) {
			ArrayList items = (ArrayList)dataMap.get("data");
			packageId = Integer.valueOf(dataMap.get("packageId").toString());
			adapter.setSourceId(packageId);
			if (items != null) {
				if (items.size() > 0) {
					int size = items.size();
					for (int i = 0; i < size; i++) {
						HashMap currPackageInfo = (HashMap)items.get(i);
						HashMap item = new HashMap();
						// Entries whose package is installed are skipped, and the map created just
						// before the check is discarded.
						if(!installedPackages.contains(currPackageInfo.get("pkgName").toString())){
							item.put("appName", currPackageInfo.get("appName"));
							item.put("pkg_icon_url", currPackageInfo.get("pkg_icon_url"));
							item.put("apkSize", Long.valueOf(currPackageInfo.get("apkSize").toString()));
							item.put("apkUrl", currPackageInfo.get("apkUrl"));
							item.put("appDesp", currPackageInfo.get("appDesp"));
							item.put("apkUrl", currPackageInfo.get("apkUrl"));
							item.put("md5", currPackageInfo.get("md5"));
							item.put("downloadCount", currPackageInfo.get("downloadCount"));
							item.put("pkgName", currPackageInfo.get("pkgName"));
							int appId=Integer.valueOf(currPackageInfo.get("appId").toString());
							item.put("appId", appId);
							item.put("download_status", 2);
							//判断是否在数据库插入数据
							if(!AppDao.hasAppId(context, appId)){
								AppRecord record = new AppRecord();
								record.setAppId(Integer.valueOf(currPackageInfo.get("appId").toString()));
								record.setAppName(currPackageInfo.get("appName").toString());
								record.setPackageName(currPackageInfo.get("pkgName").toString());
								record.setVersionName(currPackageInfo.get("appVersion").toString());
								record.setInstallStatus(1);
								record.setDownloadStatus(2);
								AppDao.insertApp(context, record);
							}
							appItems.add(item);
						}				
					}
					// The test is on appItems, not items, so a response whose entries were all
					// installed ends with code 4.
					if (appItems.size() > 0) {
						Message message = new Message();  
						  message.what = 0;  
						  handler.sendMessage(message); 
					} else {
						Message message = new Message();  
						  message.what = 4;  
						  handler.sendMessage(message); 
					}

					
				} else {
					Message message = new Message();  
					  message.what = 1;  
					  handler.sendMessage(message); 
				}
			} else {
				Message message = new Message();  
				  message.what = 1;  
				  handler.sendMessage(message); 
			}

		} else {
			Message message = new Message();  
			  message.what = 3;  
			  handler.sendMessage(message); 
		}
	}

	/**
	 * A failed request without a data object sends code 2.
	 */
	public void onResult(int requestCode, int result) {
		Message message = new Message();  
		  message.what = 2;  
		  handler.sendMessage(message); 
	}

	/**
	 * AppListHandler is given this activity and receives the what codes sent by onResult and
	 * onEmpty.
	 */
	Handler handler = new AppListHandler(this);

	public void onClose(){
		finish();
	}
	/**
	 * View ids are resolved by name at click time, as the layouts are. Both retry views repeat the
	 * request and restore the loading state, with the list and status views hidden and the
	 * progress shown.
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId==getResources().getIdentifier("qihoo_net_config", "id", getPackageName())){
			Log.d("UnionAppListActivity","onClick net_config");
			Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS );
			startActivityForResult( intent, 0);
		}else if(viewId==getResources().getIdentifier("qihoo_no_net", "id", getPackageName())){
			Log.d("UnionAppListActivity","onClick no_net");
			AdRequester.request(this, this, packageName);
			listView.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.GONE);
		}else if(viewId==getResources().getIdentifier("qihoo_no_data", "id", getPackageName())){
			Log.d("UnionAppListActivity","onClick no_data");
			AdRequester.request(this, this, packageName);
			listView.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * EmptyListener callback that sends the same code 4 as an all-installed response.
	 */
	public void onEmpty() {
		Message message = new Message();  
		  message.what = 4;  
		  handler.sendMessage(message); 
	}
	
}
