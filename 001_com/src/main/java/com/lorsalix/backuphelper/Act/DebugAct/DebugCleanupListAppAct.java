/*
 * Shows a debug screen where the user picks apps from two groups and hands the picks back to the
 * caller as a JSAppInfo array. A background task reads the installed apps and the apps stored in
 * the database, leaves out those the caller passed in, and builds a sectioned array of title rows
 * and app rows for the adapter. The load result is kept in loadData and reused by a regex search
 * over app names. Search results reuse the same row objects, so check marks carry over between
 * searches. The adapter collects the picks, which are returned through setResult when the user
 * leaves with the back button or the back key.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnAppInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSEncodeUtils;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils.AppUtils;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSAppInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSSQLiteHelper;
import com.lorsalix.backuphelper.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as the click listener and the text watcher; both are detached in onDestroy.
 */
public class DebugCleanupListAppAct extends ActivityEx implements View.OnClickListener, TextWatcher {

	private static final String TAG = DebugCleanupListAppAct.class.getSimpleName();

	/**
	 * Class.hashCode is the identity hash of the class object, so this value can differ from one
	 * process run to the next.
	 */
	public  static final int    REQUEST_CODE    = DebugCleanupListAppAct.class.hashCode();

	//
	//	结果参数
	//
	public  static final String EXTRA_APP_BUCKET  = "_apps";

	//
	//	Fields
	//
	private JSAppInfo[]     existApps;
	/**
	 * Set in onDestroy and checked by the task callbacks, because the adapter is nulled there.
	 */
	private boolean         isDestroyed;
	/**
	 * Null until the first load succeeds; doSearch does nothing until then.
	 */
	private LoadData        loadData;
	private EditText        searchEdit;
	/**
	 * Allows only one search at a time; text changes that arrive while a search runs are dropped,
	 * so the list can lag behind the final text.
	 */
	private boolean         isSearching;
	private RecyclerView    dataRecyclerView;
	private RecyclerAdapter adapter;

	/**
	 * The result reaches act's onActivityResult under reqCode.
	 */
	public static void launch(Activity act, JSAppInfo[] existAppInfoBucket, int reqCode) {
		Intent intent = new Intent(act.getApplicationContext(), DebugCleanupListAppAct.class);
		intent.putExtra(EXTRA_APP_BUCKET, existAppInfoBucket);
		act.startActivityForResult(intent, reqCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is read first, so a recreated activity uses the array saved in
		// onSaveInstanceState; check marks are not saved and start empty again.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		Parcelable[] parcelable = bundle.getParcelableArray(EXTRA_APP_BUCKET);
		// getParcelableArray returns a Parcelable[] that cannot be cast to JSAppInfo[] as a whole,
		// so the elements are copied one by one.
		int len = parcelable == null ? 0 : parcelable.length;
		if (len > 0) {
			JSAppInfo appInfos[] = new JSAppInfo[len];
			for (int i = 0; i < len; i++) {
				appInfos[i] = (JSAppInfo) parcelable[i];
			}
			existApps = appInfos;
		}

		setContentView(R.layout.act_debug_cleanup_list_app);
		findViewById(R.id.custombtnback).setOnClickListener(this);

		searchEdit = (EditText) findViewById(R.id.app_search_edit);
		searchEdit.addTextChangedListener(this);

		dataRecyclerView = (RecyclerView)findViewById(R.id.data_recycler_view);
		adapter = new RecyclerAdapter();
		dataRecyclerView.setAdapter(adapter);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		dataRecyclerView.setLayoutManager(layoutManager);

		doLoadData(existApps);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// After trimming, whitespace-only text becomes empty and is handled as "no search".
		String ss = s.toString();
		ss = ss.trim();
		doSearch(ss);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.custombtnback:
			doSaveAndBack();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (existApps != null) {
			outState.putParcelableArray(EXTRA_APP_BUCKET, existApps);
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing the text fires afterTextChanged, which calls doSearch(""). The first back press
		// leaves search mode, and a second press returns the result.
		Editable editable = searchEdit.getText();
		if (editable != null && editable.length() > 0) {
			if (loadData != null) {
				adapter.update(loadData.dataBucket);
			}
			searchEdit.setText("");
		} else {
			doSaveAndBack();
		}
	}

	private void doSearch(String searchString) {
		if (loadData == null || isSearching) {
			return;
		}
		// An empty search shows the full list at once but still runs. The empty pattern finds
		// every mapped name, and that result replaces the list when it arrives.
		if (searchString == null || searchString.length() == 0) {
			adapter.update(loadData.dataBucket);
		}
		isSearching = true;
		AsyncTask<Object, Object, Message> asyncTask = new LoadAsyncTask() {
			@Override
			protected Message doInBackground(Object... params) {
				LoadData loadData = (LoadData) params[0];
				String searchString = (String) params[1];
				Message msg = Message.obtain();
				try {
					// The user's text is compiled as a regular expression, so "." matches any
					// character. Invalid syntax throws, is caught below and logged, and leaves the
					// list as it was.
					Pattern p = Pattern.compile(searchString);
					ArrayMap<String, AppItemData> dbAppMap = loadData.dbAppMap;
					int dbAppCount = dbAppMap == null ? 0 : dbAppMap.size();
					ArrayList<AppItemData> dbResult = new ArrayList<>(dbAppCount);
					if (dbAppCount > 0) {
						match(p, dbAppMap, dbResult);
					}
					ArrayMap<String, AppItemData> sysAppMap = loadData.sysAppMap;
					int sysAppCount = sysAppMap == null ? 0 : sysAppMap.size();
					ArrayList<AppItemData> sysResult = new ArrayList<>(sysAppCount);
					if (sysAppCount > 0) {
						match(p, sysAppMap, sysResult);
					}
					// The result uses the same layout as a full load: the system section, then the
					// database section.
					RecyclerAdapter.ItemData[] bucket = packageResult(sysResult, dbResult);
					msg.what = 1;
					msg.obj = bucket;
				} catch (Throwable e) {
					msg.what = -1;
					msg.obj = e;
				}
				return msg;
			}

			// find() matches anywhere in the name and is case-sensitive, so "Edit" matches "Photo
			// Editor" but "edit" does not. Results follow the map's index order.
			private void match(Pattern p, ArrayMap<String, AppItemData> data, ArrayList<AppItemData> result) {
				int sysAppCount = data.size();
				for (int i = 0; i < sysAppCount; i++) {
					String appName = data.keyAt(i);
					Matcher m = p.matcher(appName);
					if (m.find()) {
						result.add(data.valueAt(i));
					}
				}
			}

			@Override
			protected void onPostExecute(Message msg) {
				try {
					// The adapter is null after onDestroy, so late results are discarded.
					if (isDestroyed) {
						return;
					}
					if (1 == msg.what) {
						RecyclerAdapter.ItemData[] items = (RecyclerAdapter.ItemData[]) msg.obj;
						adapter.update(items);
					} else if (-1 == msg.what) {
						Log.e(TAG, "", (Throwable) msg.obj);
					}
				} finally {
					// Reset even on failure or destruction, so later searches are not blocked.
					isSearching = false;
					msg.recycle();
				}
			}
		};
		asyncTask.execute(loadData, searchString);
	}

	private void doLoadData(JSAppInfo[] existApps) {
		AsyncTask<Object, Object, Message> asyncTask = new LoadAsyncTask() {
			@Override
			protected Message doInBackground(final Object... params) {
				Context context = (Context) params[0];
				JSAppInfo[] existAppInfoBucket = (JSAppInfo[]) params[1];
				int existCount = existAppInfoBucket == null ? 0 : existAppInfoBucket.length;
				Message msg = Message.obtain();
				JSSQLiteHelper jsSQLiteHelper = JSSQLiteHelper.getSQLiteHelper(context);
				try {
					// Every key is the pkgId of packageName followed directly by versionCode, for
					// example "com.example.app" plus 12 gives "com.example.app12". Two versions of
					// one package therefore get different keys.
					LongSparseArray<JSAppInfo> existAppBucket = new LongSparseArray<>(existCount);
					StringBuilder sb = new StringBuilder(32);
					if (existCount > 0) {
						for (JSAppInfo appInfo : existAppInfoBucket) {
							sb.delete(0, sb.length());
							sb.append(appInfo.packageName).append(appInfo.versionCode);
							existAppBucket.put(JSEncodeUtils.calcPkgIdInJSAsLong(sb.toString()), appInfo);
						}
					}

					// Installed apps are converted to JSAppInfo so that both sources share one
					// type and one key scheme.
					List<ClnAppInfo> systemInfoList = AppUtils.loadAllApps(context);
					final int systemCount = systemInfoList.size();
					LongSparseArray<JSAppInfo> systemAppBucket = new LongSparseArray<>(systemCount);
					for (ClnAppInfo clnAppInfo : systemInfoList) {
						final JSAppInfo appInfo = new JSAppInfo();
						appInfo.packageName = clnAppInfo.packageName;
						appInfo.name = clnAppInfo.appName;
						appInfo.versionCode = clnAppInfo.versionCode;
						appInfo.versionName = clnAppInfo.versionName;
						appInfo.description = clnAppInfo.description;

						sb.delete(0, sb.length());
						sb.append(appInfo.packageName).append(appInfo.versionCode);
						final long pkgId = JSEncodeUtils.calcPkgIdInJSAsLong(sb.toString());
						systemAppBucket.put(pkgId, appInfo);
					}

					// The database read runs inside a transaction that the finally block ends.
					jsSQLiteHelper.beginTransaction(false);
					List<JSAppInfo> dbAppList = jsSQLiteHelper.getJSAppDao().listAll();
					jsSQLiteHelper.setTransactionSuccessful();

					final int dbAppCount = dbAppList == null ? 0 : dbAppList.size();
					ArrayList<AppItemData> dbAppResultList = new ArrayList<>(dbAppCount);
					// Both maps are keyed by display name for search. Apps that share a name keep
					// only the last one in the map, so a search shows just one of them.
					ArrayMap<String, AppItemData> dbAppMap = new ArrayMap<>(dbAppCount);
					// Starts empty so that the removal loop below is skipped when the database has
					// no apps.
					ArrayList<Integer> systemAppFilteredIndexList = new ArrayList<>(0);
					if (dbAppCount > 0) {
						systemAppFilteredIndexList = new ArrayList<>(systemAppBucket.size());
						// Keep database apps that were not passed in, and note installed apps already in the database
						for (JSAppInfo dbApp : dbAppList) {
							sb.delete(0, sb.length());
							sb.append(dbApp.packageName).append(dbApp.versionCode);
							long pkgId = JSEncodeUtils.calcPkgIdInJSAsLong(sb.toString());
							// A database app becomes a row only if the caller did not pass it in.
							if (existAppBucket.indexOfKey(pkgId) < 0) {
								final AppItemData appItemData = new AppItemData(dbApp);
								dbAppResultList.add(appItemData);
								dbAppMap.put(dbApp.name, appItemData);
							}
							// The installed app's index is recorded whether or not the caller
							// passed the app in.
							int existAppSystemIndex = systemAppBucket.indexOfKey(pkgId);
							if (existAppSystemIndex >= 0) {
								systemAppFilteredIndexList.add(existAppSystemIndex);
							}
						}
					}

					// Drop installed apps that are already listed in the database
					if (systemAppFilteredIndexList.size() > 0) {
						for (int index : systemAppFilteredIndexList) {
							systemAppBucket.removeAt(index);
						}
					}

					// 过滤出本地安装器现存的应用
					final int newSystemAppCount = systemAppBucket.size();
					ArrayList<AppItemData> sysAppResultList = new ArrayList<>(newSystemAppCount);
					ArrayMap<String, AppItemData> sysAppMap = new ArrayMap<>(newSystemAppCount);
					for (int i = 0; i < newSystemAppCount; i++) {
						JSAppInfo systemApp = systemAppBucket.valueAt(i);
						sb.delete(0, sb.length());
						sb.append(systemApp.packageName).append(systemApp.versionCode);
						long pkgId = JSEncodeUtils.calcPkgIdInJSAsLong(sb.toString());
						// Skip apps that were passed in as already existing
						if (existAppBucket.indexOfKey(pkgId) < 0) {
							final AppItemData appItemData = new AppItemData(systemApp);
							sysAppResultList.add(appItemData);
							sysAppMap.put(systemApp.name, appItemData);
						}
					}

					// The system rows come first, then the database rows.
					RecyclerAdapter.ItemData[] bucket = packageResult(sysAppResultList, dbAppResultList);

					msg.what = 1;
					LoadData ld = new LoadData();
					ld.dataBucket = bucket;
					ld.dbAppMap = dbAppMap;
					ld.sysAppMap = sysAppMap;
					// Both the full array and the name maps are kept, so a search can run without
					// loading again.
					msg.obj = ld;
				} catch (Throwable e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					jsSQLiteHelper.endTransaction();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Message msg) {
				try {
					if (isDestroyed) {
						return;
					}
					if (1 == msg.what) {
						// loadData is assigned only on success; after a failed load, search stays
						// disabled.
						loadData = (LoadData) msg.obj;
						adapter.update(loadData.dataBucket);
					} else if (-1 == msg.what) {
						Log.e(TAG, "", (Throwable) msg.obj);
					}
				} finally {
					msg.recycle();
				}
			}
		};
		Context appCtx = getApplicationContext();
		asyncTask.execute(appCtx, existApps);
	}

	/**
	 * The picks are in the order they were checked. With none picked, the result is
	 * RESULT_CANCELED with no data.
	 */
	private void doSaveAndBack() {
		ArrayList<JSAppInfo> selectedList = adapter.getSelectedList();
		int appCount = selectedList.size();
		if (appCount == 0) {
			setResult(RESULT_CANCELED);
		} else {
			JSAppInfo[] appBucket = selectedList.toArray(new JSAppInfo[appCount]);
			Intent data = new Intent();
			data.putExtra(EXTRA_APP_BUCKET, appBucket);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending task callbacks check this flag before they touch the adapter.
		isDestroyed = true;
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
		dataRecyclerView = null;

		if (searchEdit != null) {
			searchEdit.removeTextChangedListener(this);
			searchEdit = null;
		}

		findViewById(R.id.custombtnback).setOnClickListener(null);
	}

	/**
	 * The same instance appears in the full list and in every search result, so isSelected
	 * persists across searches.
	 */
	private static class AppItemData implements RecyclerAdapter.ItemData {
		public final JSAppInfo appInfo;
		public boolean isSelected;

		public AppItemData(JSAppInfo appInfo) {
			this.appInfo = appInfo;
		}

		@Override
		public int getItemViewType() {
			return ITEM_APP;
		}
	}

	/**
	 * itemType is ITEM_TITLE_SYSTEM or ITEM_TITLE_DATABASE, and titleResId is the string shown as
	 * the header.
	 */
	private static class TitleItemData implements RecyclerAdapter.ItemData {
		private int titleResId;
		private int itemType;

		public TitleItemData(int itemType, int titleResId) {
			this.itemType = itemType;
			this.titleResId = titleResId;
		}

		public int getTitleResId() {
			return titleResId;
		}

		@Override
		public int getItemViewType() {
			return itemType;
		}
	}

	/**
	 * Shared base for both tasks. Each task returns a Message whose what is 1 with the result in
	 * obj, or -1 with the Throwable in obj.
	 */
	private abstract static class LoadAsyncTask extends AsyncTask<Object, Object, Message> {
		/**
		 * Each non-empty list gets one title row. For example, 3 system apps and 2 database apps
		 * give 3+2+1+1 = 7 slots: a title at 0, system apps at 1 to 3, a title at 4, and database
		 * apps at 5 and 6. With no system apps, the database title takes slot 0.
		 */
		protected static RecyclerAdapter.ItemData[] packageResult(ArrayList<AppItemData> sysAppResultList, ArrayList<AppItemData> dbAppResultList) {
			int sysResultSize = sysAppResultList.size();
			int dbResultSize = dbAppResultList.size();
			int allCount = sysResultSize + dbResultSize;
			if (sysResultSize > 0) {
				allCount += 1;
			}
			if (dbResultSize > 0) {
				allCount += 1;
			}
			RecyclerAdapter.ItemData[] bucket = new RecyclerAdapter.ItemData[allCount];
			int index = 0;
			if (sysResultSize > 0) {
				bucket[index++] = new TitleItemData(RecyclerAdapter.ItemData.ITEM_TITLE_SYSTEM, R.string.widget_text_debug_cleanup_system_app);
				AppItemData[] theBucket = sysAppResultList.toArray(new AppItemData[sysResultSize]);
				System.arraycopy(theBucket, 0, bucket, index, theBucket.length);
				index += theBucket.length;
			}
			if (dbResultSize > 0) {
				bucket[index++] = new TitleItemData(RecyclerAdapter.ItemData.ITEM_TITLE_DATABASE, R.string.widget_text_debug_cleanup_database_app);
				AppItemData[] theBucket = dbAppResultList.toArray(new AppItemData[dbResultSize]);
				System.arraycopy(theBucket, 0, bucket, index, theBucket.length);
			}
			return bucket;
		}
	}

	/**
	 * The full row array plus the name-keyed maps that doSearch matches against.
	 */
	private static class LoadData {
		RecyclerAdapter.ItemData[]   dataBucket;
		ArrayMap<String, AppItemData> dbAppMap;
		ArrayMap<String, AppItemData> sysAppMap;
	}

	/**
	 * Positions index dataBucket directly, and each item supplies its own view type.
	 */
	private static class RecyclerAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {

		public interface ItemData {
			int ITEM_APP             = 1;
			int ITEM_TITLE_SYSTEM    = 2;
			int ITEM_TITLE_DATABASE  = 3;

			int getItemViewType();
		}

		public static class Holder extends RecyclerView.ViewHolder {
			public Holder(View itemView) {
				super(itemView);
			}
		}

		private ItemData[]     dataBucket;
		/**
		 * update never touches this list, so picks survive when the displayed array is swapped.
		 */
		private final ArrayList<JSAppInfo> selectedList = new ArrayList<>(2);

		public void update(ItemData[] bucket) {
			dataBucket = bucket;
			notifyDataSetChanged();
		}

		public ArrayList<JSAppInfo> getSelectedList() {
			return selectedList;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			switch (viewType) {
			case ItemData.ITEM_APP:
				// Title rows use one layout; onBindViewHolder treats its root as a TextView.
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_debug_cleanup_app_item, parent, false);
				break;
			case ItemData.ITEM_TITLE_SYSTEM:
			case ItemData.ITEM_TITLE_DATABASE:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_debug_cleanup_title, parent, false);
				break;
			default:
				return null;
			}
			return new Holder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			View view = holder.itemView;
			ItemData data = dataBucket[position];
			switch (holder.getItemViewType()) {
			case ItemData.ITEM_APP:
				AppItemData appItemData = (AppItemData) data;
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				// The listener is removed before setChecked, so setting a recycled row's state
				// does not reach onCheckedChanged and change another item.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(appItemData.isSelected);
				checkBox.setOnCheckedChangeListener(this);
				// The position into the current dataBucket, read back in onCheckedChanged to find
				// the row.
				checkBox.setTag(position);
				JSAppInfo appInfo = appItemData.appInfo;
				TextView appNameTxtv = (TextView) view.findViewById(R.id.app_name_txtv);
				appNameTxtv.setText(appInfo.name);
				TextView pkgTxtv = (TextView) view.findViewById(R.id.app_package_name_txtv);
				pkgTxtv.setText(appInfo.packageName);
				TextView versionTxtv = (TextView) view.findViewById(R.id.app_version_txtv);
				versionTxtv.setText(appInfo.versionName);
				Log.d(TAG, String.format("%s", appInfo.toString()));
				break;
			case ItemData.ITEM_TITLE_SYSTEM:
			case ItemData.ITEM_TITLE_DATABASE:
				TextView titleTxtv = (TextView) view;
				TitleItemData titleItemData = (TitleItemData) data;
				titleTxtv.setText(titleItemData.getTitleResId());
				break;
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is always set in onBindViewHolder before the listener can fire.
			int position = (Integer) buttonView.getTag();
			ItemData data = dataBucket[position];
			if (ItemData.ITEM_APP == data.getItemViewType()) {
				AppItemData appItemData = (AppItemData) data;
				appItemData.isSelected = isChecked;
				JSAppInfo appInfo = appItemData.appInfo;
				if (isChecked) {
					// The contains check keeps duplicates out; contains and remove compare entries
					// with JSAppInfo equality.
					if (!selectedList.contains(appInfo)) {
						selectedList.add(appInfo);
					}
				} else {
					selectedList.remove(appInfo);
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			return dataBucket[position].getItemViewType();
		}

		@Override
		public int getItemCount() {
			return dataBucket == null ? 0 : dataBucket.length;
		}

		/**
		 * Once dataBucket is null, getItemCount returns 0.
		 */
		public void destroy() {
			dataBucket = null;
		}
	}
}
