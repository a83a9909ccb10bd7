/*
 * Binds a list of HashMap rows to item views. It pairs each key in columnKeys with the view id at
 * the same index in viewIds. It also listens to the DownloadObservable singleton and updates or
 * removes rows when a download event names one of them. When rows near the end are shown, it asks
 * a LoadMoreListener for the next page. refreshStates must run after the items are set and before
 * any row is bound, because bindView reads itemStates by position.
 */
package com.qihoo360.union.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.utils.CommonUtils;
import com.qihoo360.union.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AppListAdapter extends BaseAdapter implements Observer {

	private LoadMoreListener loadListener;
	private boolean loadEnabled;
	/**
	 * Each element is a HashMap holding at least "appId" and "pkgName", which refreshStates,
	 * bindView and update read.
	 */
	protected ArrayList items = null;
	/**
	 * Parallel to viewIds: the value under columnKeys[i] is bound to the view with id viewIds[i].
	 */
	private String[] columnKeys;
	private int[] viewIds;
	private LayoutInflater inflater;
	Context context = null;
	private int itemLayoutRes;
	DownloadObservable downloadStore = null;
	/**
	 * One row per item, in the form {appId, pkgName, bind count}, with the count kept as a decimal
	 * string.
	 */
	public String[][] itemStates;
	int sourceId = -1;

	public AppListAdapter(Context context, ArrayList items, int sourceId, int itemLayoutRes, String[] fromColumns, int[] toViews, EmptyListener emptyListener) {
		// A null list becomes an empty one, so size() and add/remove calls elsewhere need no null
		// check.
		if (items == null) {
			this.items = new ArrayList();
		} else {
			this.items = items;
		}
		this.sourceId = sourceId;
		this.context = context;
		this.itemLayoutRes = itemLayoutRes;
		this.columnKeys = fromColumns;
		this.viewIds = toViews;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.emptyListener = emptyListener;
		downloadStore = DownloadObservable.getInstance(this.context);
		// From here on, download events reach update() on this adapter.
		downloadStore.addObserver(this);
	}

	// 刷新list时记录每个item的appId、pkgName和绑定次数
	public void refreshStates() {
		int size = items.size();
		// The array is rebuilt at the current item count and every count is reset to "0"; rows
		// added later have no state until this is called again.
		itemStates = new String[size][3];
		for (int i = 0; i < size; i++) {
			itemStates[i][0] = ((HashMap) items.get(i)).get("appId").toString();
			itemStates[i][1] = ((HashMap) items.get(i)).get("pkgName").toString();
			itemStates[i][2] = "0";
		}
	}

	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	public Object getItem(int position) {
		if (items != null && position < getCount()) {
			return items.get(position);
		}
		return items.get(position);
	}

	@Override
	public boolean isEmpty() {
		if (items != null && items.size() != 0)
			return super.isEmpty();
		return true;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public void setLoadListener(LoadMoreListener loadListener) {
		this.loadEnabled = true;
		this.loadListener = loadListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Loading starts when the fourth row from the end is bound; with 20 items, that is
		// position 16. It runs only after setLoadListener, and only while the listener reports
		// more data and no load in progress.
		if (loadEnabled && !loadListener.hasNoMore() && position == getCount() - 4) {
			synchronized (this) {
				if (loadListener.canLoad()) {
					loadListener.loadMore();
				}
			}
		}
		assert (position < getCount());
		final View container;
		if (convertView == null) {
			container = createItemView(position, parent);
		} else {
			container = convertView;
		}
		bindView(position, container);
		return container;
	}

	private View createItemView(int position, ViewGroup parent) {
		final View container = inflater.inflate(itemLayoutRes, parent, false);
		((ViewGroup) container).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		final int[] viewIds = this.viewIds;
		final int count = viewIds.length;
		// Holds the views in the same order as viewIds and is stored as the row's tag, so recycled
		// rows skip findViewById. Ids that are not found leave null entries, which bindView skips.
		final View[] holder = new View[count];
		for (int i = 0; i < count; i++) {
			holder[i] = container.findViewById(viewIds[i]);
		}
		container.setTag(holder);
		return container;
	}

	protected void bindView(int position, View container) {
		HashMap<String, Object> obj = (HashMap<String, Object>) items.get(position);
		if (obj == null)
			return;
		final View[] holder = (View[]) container.getTag();
		final String[] columnKeys = this.columnKeys;
		final int count = viewIds.length;
		// If the state at this position still holds the same package, its count goes up. Otherwise
		// the first state with this package is found and its count goes up; when no state matches,
		// nothing is counted.
		if (!itemStates[position][1].equals(obj.get("pkgName"))) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				if (itemStates[i][1].equals(obj.get("pkgName"))) {
					itemStates[i][2] = String.valueOf(Integer.valueOf(itemStates[i][2]) + 1);
					break;
				}
			}
		} else {
			itemStates[position][2] = String.valueOf(Integer.valueOf(itemStates[position][2]) + 1);
		}
		items.set(position, obj);
		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				final Object binder = obj.get(columnKeys[i]);
				// A missing value hides the view entirely (GONE), so its space collapses.
				if (binder == null) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
					if (v instanceof ImageView) {
						bindImage(position, (ImageView) v, binder);
					} else if (v instanceof RatingBar) {
						bindRating((RatingBar) v, binder);
					} else if (v instanceof TextView) {
						bindText(position, (TextView) v, binder);
					} else {
						throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	private void bindRating(RatingBar v, Object binder) {
		if (binder instanceof Integer) {
			// The stored integer is in tenths of a star, so 35 becomes a rating of 3.5.
			v.setRating(((Integer) binder).intValue() / 10.0f);
		}

	}

	private void bindText(int position, TextView v, Object binder) {
		if (binder instanceof byte[]) {
			v.setText(CommonUtils.bytesToString((byte[]) binder));
		} else if (binder instanceof CharSequence) {
			v.setText((CharSequence) binder);
		} else if (binder instanceof Long) {
			// A Long is shown as a formatted file size.
			v.setText(CommonUtils.formatFileSize(((Long) binder).longValue()));
		} else if (binder instanceof Integer) {
			// An Integer is a download status. The row position is kept in the tag so that
			// ItemClickListener can find the item, and the drawable is looked up by name in the
			// host package's resources.
			v.setTag(position);
			String string = "";
			switch ((Integer) binder) {
			case 0:
				string = "安装";
				v.setCompoundDrawablesWithIntrinsicBounds(null,
						context.getResources().getDrawable(context.getResources().getIdentifier("qihoo_btn_setup", "drawable", context.getPackageName())), null, null);
				v.setEnabled(true);
				break;
			case 1:
				string = "下载中";
				v.setCompoundDrawablesWithIntrinsicBounds(null,
						context.getResources().getDrawable(context.getResources().getIdentifier("qihoo_btn_cancle", "drawable", context.getPackageName())), null, null);
				v.setEnabled(true);
				break;
			case 2:
			// Statuses 2, 3 and 4 all show the download label and icon. Any other value leaves the
			// text empty and keeps whatever drawable the recycled view had.
			case 3:
			case 4:
				string = "下载";
				v.setCompoundDrawablesWithIntrinsicBounds(null,
						context.getResources().getDrawable(context.getResources().getIdentifier("qihoo_btn_download", "drawable", context.getPackageName())), null, null);
				break;
			default:
			}
			v.setText(string);
			v.setOnClickListener(clickListener);
		}

	}

	private OnClickListener clickListener = new ItemClickListener(this);

	private void bindImage(int position, ImageView v, Object binder) {
		Drawable ic = v.getDrawable();
		if (ic != null) {
			// The old drawable is detached from this view before it is replaced.
			ic.setCallback(null);
		}
		if (binder instanceof Drawable) {
			v.setImageDrawable((Drawable) binder);
		} else if (binder instanceof String) {
			// A string is an icon URL; its spaces are encoded before ImageUtils loads it into the
			// view.
			String iconUrl = CommonUtils.encodeSpaces((String) binder);
			ImageUtils.loadImage(context, iconUrl, v, false);
		} else if (binder instanceof Boolean) {
			// A Boolean only toggles between visible and invisible, so the view still takes up its
			// space.
			if (((Boolean) binder).booleanValue()) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	private Handler handler = new RefreshHandler(this);

	private EmptyListener emptyListener = null;

	@Override
	public void update(Observable observable, Object data) {
		if (data != null && data instanceof HashMap) {
			HashMap<String, Object> object = (HashMap<String, Object>) data;
			// An event with an "error" key removes the matching app's row. Only the first match is
			// handled, and breaking out of the loop right after remove() keeps the index from
			// running past the shortened list.
			if (object.containsKey("error")) {
				int appid = Integer.valueOf(object.get("appId").toString());
				int size = items.size();
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> obj = (HashMap<String, Object>) items.get(i);
					if (appid == Integer.valueOf(obj.get("appId").toString())) {
						items.remove(i);
						handler.sendEmptyMessage(0);
						if (items.size() == 0)
							emptyListener.onEmpty();
						break;
					}
				}
			} else if (object.containsKey("appId")) {
				// Copies the reported status into the row and puts the row back at the same index,
				// so its place in the list is kept.
				int appid = Integer.valueOf(object.get("appId").toString());
				int retStatus = Integer.valueOf(object.get("download_status").toString());
				int size = items.size();
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> obj = (HashMap<String, Object>) items.get(i);
					if (appid == Integer.valueOf(obj.get("appId").toString())) {
						obj.put("download_status", retStatus);
						items.remove(i);
						items.add(i, obj);
						handler.sendEmptyMessage(0);
						break;
					}
				}
			} else if (object.containsKey("pkgName")) {
				// An event carrying only a package name removes the first row with that package.
				String name = object.get("pkgName").toString();
				int size = items.size();
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> obj = (HashMap<String, Object>) items.get(i);
					if (name.equals(obj.get("pkgName").toString())) {
						items.remove(i);
						handler.sendEmptyMessage(0);
						if (items.size() == 0)
							emptyListener.onEmpty();
						break;
					}
				}
			}

		}
	}

}
