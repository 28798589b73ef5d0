/*
 * Debug screen that runs cleanup-scanning jobs from ToolsLogic on a background AsyncTask and shows
 * their outcome as text, or loads stored junk records into a two-level list. Each button first
 * shows a progress tip and then starts one job. The hasTaskRunning flag blocks a second job until
 * the running one's onPostExecute clears it, and isDestroyed keeps results away from views after
 * onDestroy. DebugCleanupUpdateAct's result for a tapped path row updates or removes that entry,
 * which DataRecyclerAdapter lays out as app headers, their expanded path rows and app-less paths
 * in flat positions.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Cleaner.Tools.ToolsLogic;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSAppInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSCleanerInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkDao;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSSQLiteHelper;
import com.lorsalix.backuphelper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for all seven job buttons and as the item-click listener the adapter
 * forwards path-row taps to, always with a null parent.
 */
public class DebugCleanupCorrectionAct extends ActivityEx implements View.OnClickListener
                                                                    ,AdapterView.OnItemClickListener {
    private static final String TAG = DebugCleanupCorrectionAct.class.getSimpleName();

    private TextView tipsTextView;
    private RecyclerView dataRecyclerView;
    private DataRecyclerAdapter recyclerAdapter;
    /**
     * True from the moment a job starts until its onPostExecute finishes, whether it succeeded or
     * failed; every button branch and every job method checks it, so at most one job runs at a
     * time.
     */
    private boolean hasTaskRunning;
    /**
     * Set at the start of onDestroy; each onPostExecute returns before touching views when it is
     * true, because onDestroy nulls the views and the adapter.
     */
    private boolean isDestroyed;

    /**
     * Starts this screen with request code 0 on the given activity; the intent only needs the
     * application context to name the target class.
     */
    public static void launch(Activity activity) {
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, DebugCleanupCorrectionAct.class);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Wires the job buttons to onClick and gives the adapter this activity as its item-click
     * listener; the list starts empty because the adapter's data stays null until a load finishes
     * and getItemCount then reports zero.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_debug_cleanup_correction);

        findViewById(R.id.translate_data_btn).setOnClickListener(this);
        findViewById(R.id.load_data_btn).setOnClickListener(this);
        findViewById(R.id.snapshoot_data_btn).setOnClickListener(this);
        findViewById(R.id.confirm_ad_btn).setOnClickListener(this);
        findViewById(R.id.confirm_cache_btn).setOnClickListener(this);
        findViewById(R.id.confirm_data_btn).setOnClickListener(this);
        findViewById(R.id.merge_data_btn).setOnClickListener(this);

        tipsTextView = (TextView)findViewById(R.id.tips_txtv);
        dataRecyclerView = (RecyclerView)findViewById(R.id.data_recycler_view);

        recyclerAdapter = new DataRecyclerAdapter(this);
        dataRecyclerView.setAdapter(recyclerAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        dataRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Switches the screen to text mode: hides the list and shows the tip, changing each view's
     * visibility only when it differs from the wanted state.
     */
    private void showTips(CharSequence tips) {
        if(dataRecyclerView.getVisibility() == View.VISIBLE) {
            dataRecyclerView.setVisibility(View.GONE);
        }
        if(tipsTextView.getVisibility() != View.VISIBLE) {
            tipsTextView.setVisibility(View.VISIBLE);
        }
        tipsTextView.setText(tips);
    }

    /**
     * Switches to list mode and hands the adapter the new top-level list, which is null when the
     * table had no records; getItemCount then reports zero.
     */
    private void showData(List<DataRecyclerAdapter.ItemData> dataList) {
        if(tipsTextView.getVisibility() == View.VISIBLE) {
            tipsTextView.setVisibility(View.GONE);
        }
        if(dataRecyclerView.getVisibility() != View.VISIBLE) {
            dataRecyclerView.setVisibility(View.VISIBLE);
        }
        recyclerAdapter.update(dataList);
    }

    /**
     * Reached only for taps on junk_item_layout rows. A standalone path row is the PathItemData
     * itself; a row under an app resolves to that app's child, so position 3 in an app whose
     * header is at 1 gives child index 1. The record and flat position go to the editor so
     * onActivityResult can find the row again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataRecyclerAdapter.ItemData item = recyclerAdapter.getItem(position);
        PathItemData itemData;
        if(DataRecyclerAdapter.ItemData.TYPE_PATH == item.getItemViewType(position)) {
            itemData = (PathItemData)item;
        }
        else {
            itemData = (PathItemData)item.getSubItem(position);
        }

        DebugCleanupUpdateAct.launch(this, itemData.junkInfo, position, 2, DebugCleanupUpdateAct.REQUEST_CODE);
    }

    /**
     * Each branch checks hasTaskRunning before replacing the screen with a tip, so a tap during a
     * running job leaves the current tip or list unchanged; the job methods check the flag again
     * before starting.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.translate_data_btn:
                if(!hasTaskRunning) {
                    String tips = getString(R.string.widget_text_debug_cleanup_scanning);
                    showTips(tips);
                    doTranslate();
                }
                break;
            case R.id.load_data_btn:
                if(!hasTaskRunning) {
                    String tips = getString(R.string.widget_text_debug_cleanup_load_data);
                    showTips(tips);
                    doLoadData();
                }
                break;
            case R.id.snapshoot_data_btn:
                if(!hasTaskRunning) {
                    String tips = getString(R.string.widget_text_debug_cleanup_scanning);
                    showTips(tips);
                    doSnapshoot();
                }
                break;
            case R.id.merge_data_btn:
                if(!hasTaskRunning) {
                    String tips = getString(R.string.widget_text_debug_cleanup_merging);
                    showTips(tips);
                    doMerge();
                }
                break;

            case R.id.confirm_ad_btn:
                if(!hasTaskRunning) {
                    String tips = getString(R.string.widget_text_debug_cleanup_scanning);
                    showTips(tips);
                    doConfirmAd();
                }
                break;

            case R.id.confirm_cache_btn:
                if(!hasTaskRunning) {
                    String tips = getString(R.string.widget_text_debug_cleanup_scanning);
                    showTips(tips);
                    doConfirmCache();
                }
                break;


            case R.id.confirm_data_btn:
                if(!hasTaskRunning) {
                    String tips = getString(R.string.widget_text_debug_cleanup_scanning);
                    showTips(tips);
                    doConfirmData();
                }
                break;

            default:break;
        }
    }

    /**
     * The editor returns the changed record under "_junk" and the row's flat position under
     * "_position"; -1, the default when no position was sent, skips the update. Other request
     * codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(DebugCleanupUpdateAct.REQUEST_CODE == requestCode) {
            if(RESULT_OK == resultCode) {
                JSJunkInfo result = (JSJunkInfo)data.getParcelableExtra("_junk");
                int position = data.getIntExtra("_position", -1);
                Log.d(TAG, String.format("#onActivityResult position:%d, %s", position, result.toString()));
                if(-1 != position) {
                    recyclerAdapter.updatePathItem(position, result);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * isDestroyed is set first so that any job finishing later skips its UI work; listeners and
     * the adapter are then released, and destroy() drops the adapter's reference to this activity.
     */
    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
        findViewById(R.id.translate_data_btn).setOnClickListener(null);
        findViewById(R.id.load_data_btn).setOnClickListener(null);
        findViewById(R.id.snapshoot_data_btn).setOnClickListener(null);
        findViewById(R.id.confirm_ad_btn).setOnClickListener(null);
        findViewById(R.id.confirm_cache_btn).setOnClickListener(null);
        findViewById(R.id.confirm_data_btn).setOnClickListener(null);
        findViewById(R.id.merge_data_btn).setOnClickListener(null);
        if(null != dataRecyclerView) {
            dataRecyclerView.setAdapter(null);
            dataRecyclerView = null;
        }
        if(null != recyclerAdapter) {
            recyclerAdapter.destroy();
            recyclerAdapter = null;
        }
        tipsTextView = null;
    }

    /**
     * Runs ToolsLogic.merge off the main thread; success sets what to 1, and any Throwable travels
     * back in obj with what set to -1 so onPostExecute can show and log it. Success shows a fixed
     * finish string.
     */
    private void doMerge() {
        if(!hasTaskRunning) {
            hasTaskRunning = true;
            AsyncTask<Object, Object, Message> task = new AsyncTask<Object, Object, Message>() {
                @Override
                protected Message doInBackground(Object[] params) {
                    // Taken from the platform's Message pool and returned with recycle() in
                    // onPostExecute's finally block once the result has been read.
                    Message msg = Message.obtain();
                    try {
                        Context context = getApplicationContext();
                        ToolsLogic logic = new ToolsLogic();
                        logic.merge(context);
                        msg.what = 1;
                    } catch (Throwable e) {
                        msg.what = -1;
                        msg.obj = e;
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(Message msg) {
                    try {
                        // Returning here still runs the finally block, so the flag is cleared and
                        // the message recycled even after the screen is gone.
                        if(isDestroyed) {
                            return;
                        }
                        String tips;
                        if(-1 == msg.what) {
                            Throwable throwable = (Throwable)msg.obj;
                            String error = getString(R.string.widget_text_debug_cleanup_error);
                            tips = String.format("%s: %s", error, throwable.getMessage());
                            Log.e(TAG, "", throwable);
                        }
                        else {
                            tips = getString(R.string.widget_text_acc_changephone_finish);
                        }
                        showTips(tips);
                    } finally {
                        hasTaskRunning = false;
                        msg.recycle();
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * The three confirm buttons differ only in the type passed on: 1, 2 and 3, the same codes
     * setPathInformation maps to the ad, cache and extra-data labels.
     */
    private void doConfirmAd() {
        doConfirm(1);
    }

    private void doConfirmCache() {
        doConfirm(2);
    }

    private void doConfirmData() {
        doConfirm(3);
    }

    /**
     * Scans with ToolsLogic.scanAndConfirm for a cleaner record whose id is fixed at 1 and the
     * given type. The first count returned fills the scan-completed text; the second, when above
     * zero, adds a confirm-diff line and colors the whole tip through HTML.
     */
    private void doConfirm(int confirmType) {
        if(!hasTaskRunning) {
            hasTaskRunning = true;
            AsyncTask<Object, Object, Message> task = new AsyncTask<Object, Object, Message>() {
                @Override
                protected Message doInBackground(Object[] params) {
                    // The type arrives as the first execute argument, boxed to Integer, and the
                    // cast unboxes it; it shadows the outer method's parameter of the same name.
                    int confirmType = (int)params[0];
                    Message msg = Message.obtain();
                    try {
                        Context context = getApplicationContext();
                        ToolsLogic logic = new ToolsLogic();
                        JSCleanerInfo cleaner = new JSCleanerInfo();
                        cleaner.id = 1L;
                        int[] counts = logic.scanAndConfirm(context, cleaner, confirmType);
                        msg.arg1 = counts[0];
                        msg.arg2 = counts[1];
                        msg.what = 1;
                    } catch (Throwable e) {
                        msg.what = -1;
                        msg.obj = e;
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(Message msg) {
                    try {
                        if(isDestroyed) {
                            return;
                        }
                        CharSequence tips;
                        if(-1 == msg.what) {
                            Throwable throwable = (Throwable)msg.obj;
                            String error = getString(R.string.widget_text_debug_cleanup_error);
                            tips = String.format("%s: %s", error, throwable.getMessage());
                            Log.e(TAG, "", throwable);
                        }
                        else {
                            tips = getString(R.string.widget_text_debug_cleanup_scan_sdcard_completed, msg.arg1);
                            int diffCount = msg.arg2;
                            if(diffCount > 0) {
                                // The extra 32 characters of capacity cover the fixed markup; the
                                // builder grows past it when the diff line is longer.
                                StringBuilder builder = new StringBuilder(tips.length() + 32);
                                builder.append("<font color=\"#DC3003\">");
                                builder.append(tips);
                                builder.append("<br><br>");
                                builder.append(getString(R.string.widget_text_debug_cleanup_confirm_diff, diffCount));
                                builder.append("</font>");
                                // Html.fromHtml turns the markup into styled text, which is why
                                // tips is a CharSequence here. Example: 40 scanned and 3 different
                                // gives the completed line, a blank line, then the diff line, all
                                // in one font color.
                                tips = Html.fromHtml(builder.toString());
                            }
                        }
                        showTips(tips);
                    } finally {
                        hasTaskRunning = false;
                        msg.recycle();
                    }
                }
            };
            task.execute(confirmType);
        }
    }

    /**
     * Runs ToolsLogic.scanAndTransform and shows the count it returns in the scan-completed
     * string; a failure shows the error string followed by the exception message.
     */
    private void doTranslate() {
        if(!hasTaskRunning) {
            hasTaskRunning = true;
            AsyncTask<Object, Object, Message> task = new AsyncTask<Object, Object, Message>() {
                @Override
                protected Message doInBackground(Object[] params) {
                    Message msg = Message.obtain();
                    try {
                        Context context = getApplicationContext();
                        ToolsLogic logic = new ToolsLogic();
                        msg.arg1 = logic.scanAndTransform(context);
                        msg.what = 1;
                    } catch (Throwable e) {
                        msg.what = -1;
                        msg.obj = e;
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(Message msg) {
                    try {
                        if(isDestroyed) {
                            return;
                        }
                        String tips;
                        if(-1 == msg.what) {
                            Throwable throwable = (Throwable)msg.obj;
                            String error = getString(R.string.widget_text_debug_cleanup_error);
                            tips = String.format("%s: %s", error, throwable.getMessage());
                            Log.e(TAG, "", throwable);
                        }
                        else {
                            tips = getString(R.string.widget_text_debug_cleanup_scan_sdcard_completed, msg.arg1);
                        }
                        showTips(tips);
                    } finally {
                        hasTaskRunning = false;
                        msg.recycle();
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Reads every junk record inside a helper transaction and builds the list source: one
     * AppItemData per distinct app id in first-seen order, each holding the PathItemData of every
     * record that lists that app, followed by records with no app as standalone paths.
     */
    private void doLoadData() {
        if(!hasTaskRunning) {
            hasTaskRunning = true;
            AsyncTask<Object, Object, Message> task = new AsyncTask<Object, Object, Message>() {
                @Override
                protected Message doInBackground(Object[] params) {
                    Context context = getApplicationContext();
                    Message msg = Message.obtain();
                    // endTransaction runs in the finally block whether reading succeeded or threw;
                    // setTransactionSuccessful is only reached after the whole list has been
                    // built.
                    JSSQLiteHelper helper = JSSQLiteHelper.getSQLiteHelper(context);
                    try {
                        helper.beginTransaction(false);
                        JSJunkDao junkDao = helper.getJSJunkDao();

                        List<JSJunkInfo> junks = junkDao.listAll();
                        int size = null == junks ? 0 : junks.size();
                        if(size > 0) {
                            // size / 3 only sizes the containers: 9 records give app capacity 3
                            // and path capacity 6; fewer than 3 records give capacity 0, which the
                            // lists grow past.
                            int factor = size / 3;
                            ArrayList<DataRecyclerAdapter.ItemData> appList = new ArrayList<>(factor);
                            ArrayList<DataRecyclerAdapter.ItemData> pathList = new ArrayList<>(factor * 2);
                            LongSparseArray<AppItemData> appItemArray = new LongSparseArray<>(factor);

                            // A record shared by two apps gets a single PathItemData added under
                            // both apps, and both apps are recorded in its appItemList;
                            // updatePathItem uses this back link to refresh every row showing the
                            // record.
                            for(JSJunkInfo junkInfo : junks) {
                                PathItemData pathItem = new PathItemData(junkInfo);
                                JSAppInfo[] apps = junkInfo.apps;
                                int appCount = null == apps ? 0 : apps.length;
                                if(appCount > 0) {
                                    for(JSAppInfo app : apps) {
                                        // Keyed by app id, so an app met again in a later record
                                        // reuses its AppItemData instead of producing a second
                                        // header.
                                        int appIndex = appItemArray.indexOfKey(app.id);
                                        AppItemData appItem;
                                        if(appIndex < 0) {
                                            appItem = new AppItemData(app);
                                            appItemArray.put(app.id, appItem);
                                            appList.add(appItem);
                                        }
                                        else {
                                            appItem = appItemArray.valueAt(appIndex);
                                        }
                                        appItem.addPathItem(pathItem);
                                        pathItem.addAppItem(appItem);
                                    }
                                }
                                else {
                                    pathList.add(pathItem);
                                }
                            }
                            // Standalone paths are appended after all app items, so the final
                            // order is apps first, then app-less paths.
                            appList.addAll(pathList);
                            appList.trimToSize();
                            msg.obj = appList;
                        }
                        // With no records, obj stays null and the list shows empty.
                        msg.what = 1;
                        helper.setTransactionSuccessful();
                    } catch (Throwable e) {
                        msg.what = -1;
                        msg.obj = e;
                    } finally {
                        helper.endTransaction();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(Message msg) {
                    try {
                        if(isDestroyed) {
                            return;
                        }
                        if(-1 == msg.what) {
                            Throwable e = (Throwable)msg.obj;
                            showTips(String.format("Error:%s", e.getMessage()));
                            Log.e(TAG, "", e);
                        }
                        else {
                            // obj holds the list built in doInBackground, or null for an empty
                            // table.
                            List<DataRecyclerAdapter.ItemData> dataList = (List<DataRecyclerAdapter.ItemData>)msg.obj;
                            showData(dataList);
                        }
                    } finally {
                        hasTaskRunning = false;
                        msg.recycle();
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Runs ToolsLogic.scanAndSave and shows how many entries its returned collection holds; the
     * collection itself is not kept.
     */
    private void doSnapshoot() {
        if(!hasTaskRunning) {
            hasTaskRunning = true;
            AsyncTask<Object, Object, Message> task = new AsyncTask<Object, Object, Message>() {
                @Override
                protected Message doInBackground(Object[] params) {
                    Message msg = Message.obtain();
                    try {
                        Context context = getApplicationContext();
                        ToolsLogic logic = new ToolsLogic();
                        msg.arg1 = logic.scanAndSave(context).size();
                        msg.what = 1;
                    } catch (Throwable e) {
                        msg.what = -1;
                        msg.obj = e;
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(Message msg) {
                    try {
                        if(isDestroyed) {
                            return;
                        }
                        String tips;
                        if(-1 == msg.what) {
                            Throwable throwable = (Throwable)msg.obj;
                            String error = getString(R.string.widget_text_debug_cleanup_error);
                            tips = String.format("%s: %s", error, throwable.getMessage());
                            Log.e(TAG, "", throwable);
                        }
                        else {
                            tips = getString(R.string.widget_text_debug_cleanup_scan_sdcard_completed, msg.arg1);
                        }
                        showTips(tips);
                    } finally {
                        hasTaskRunning = false;
                        msg.recycle();
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Flattens top-level ItemData into RecyclerView positions. Each top-level item covers a range
     * from its first to its last position: a path or collapsed app covers one, an expanded app
     * covers its header plus one row per child. getItemCount recomputes every range, and getItem
     * and getItemViewType find the owning item by binary search over those ranges, so they depend
     * on getItemCount having run since the last change to the list or any expansion.
     */
    private static class DataRecyclerAdapter extends RecyclerView.Adapter<DataRecyclerAdapter.Holder>
                                            implements View.OnClickListener {

        /**
         * Top-level items only; app children are reached through their AppItemData. Null until the
         * first load.
         */
        private List<ItemData> dataList;
        private AdapterView.OnItemClickListener onItemClickListener;

        public DataRecyclerAdapter(AdapterView.OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        /**
         * Replaces the whole source and rebinds everything, since every item's position range may
         * change.
         */
        public void update(List<ItemData> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }

        /**
         * Applies an edited record to the row at the given flat position: an invalid record
         * removes the row, a valid one replaces the stored record. Rows after a removal are
         * rebound because each row's tag still holds its old position.
         */
        public void updatePathItem(int position, JSJunkInfo junkInfo) {
            ItemData itemdata = getItem(position);
            int itemType = itemdata.getItemViewType(position);
            if(ItemData.TYPE_PATH == itemType) {
                // 直接修改当前的项目
                if(junkInfo.isValid) {
                    PathItemData pathItemData = (PathItemData)itemdata;
                    pathItemData.junkInfo = junkInfo;
                    notifyItemChanged(position);
                }
                else {
                    // A standalone path is a top-level item, so it leaves dataList itself; the
                    // getItemCount call for the range recomputes the ranges of later items.
                    dataList.remove(itemdata);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, getItemCount() - position);
                }
            }
            else if(ItemData.TYPE_APP_PATH == itemType) {
                // 修改所有的关联App中的当前的这个Junk
                if(junkInfo.isValid) {
                    AppItemData appItemData = (AppItemData)itemdata;
                    // getSubItem turns the flat position into the app's child index.
                    PathItemData pathItemData = (PathItemData)appItemData.getSubItem(position);

                    // The same PathItemData object is shared by all its apps, so this assignment
                    // already changes it everywhere; the loop finds each app's entry by record
                    // equality only to learn which visible rows to refresh. A collapsed app
                    // returns -1 because it shows no child rows.
                    pathItemData.junkInfo = junkInfo;
                    List<AppItemData> appItemDataList = pathItemData.appItemList;
                    for(AppItemData appIem : appItemDataList) {
                        int subItemPosition = appIem.updatePathItem(pathItemData);
                        if(-1 != subItemPosition) {
                            notifyItemChanged(subItemPosition);
                        }
                    }
                }
                else {
                    AppItemData appItemData = (AppItemData)itemdata;
                    PathItemData pathItemData = (PathItemData)appItemData.getSubItem(position);

                    pathItemData.junkInfo = junkInfo;
                    List<AppItemData> appItemDataList = pathItemData.appItemList;
                    for(AppItemData appIem : appItemDataList) {
                        // Each app drops the path from its own children, but keeps its header even
                        // when no children remain; only expanded apps report a row to remove.
                        int subItemPosition = appIem.removePathItem(pathItemData);
                        if(-1 != subItemPosition) {
                            notifyItemRemoved(subItemPosition);
                            int changedBeginPosition = subItemPosition;
                            notifyItemRangeChanged(changedBeginPosition, getItemCount() - changedBeginPosition);
                        }
                    }
                }
            }
        }

        /**
         * Row tags set in onBindViewHolder give the flat position. Path rows are forwarded to the
         * activity; app headers toggle expansion, and the full refresh is needed because expanding
         * an app with 2 children shifts every later row by 2.
         */
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if(R.id.junk_item_layout == viewId) {
                int position = (int)view.getTag();
                onItemClickListener.onItemClick(null, view, position, getItemId(position));
            }
            else if(R.id.junk_app_layout == viewId) {
                int position = (int)view.getTag();
                ItemData item = getItem(position);
                boolean isExpansive = item.isExpansive;
                item.setExpansive(!isExpansive);
                view.setSelected(isExpansive ? false : true);
                notifyDataSetChanged();
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case ItemData.TYPE_APP:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_debug_cleanup_junk_app_item, parent, false);
                    view.setOnClickListener(this);
                    break;
                case ItemData.TYPE_PATH:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_debug_cleanup_junk_path_item, parent, false);
                    view.setOnClickListener(this);
                    break;
                case ItemData.TYPE_APP_PATH:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_debug_cleanup_junk_app_path_item, parent, false);
                    view.setOnClickListener(this);
                    break;
                default:
                    return null;
            }
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            View view = holder.itemView;
            view.setTag(position);
            ItemData itemData = getItem(position);

            switch (holder.getItemViewType()) {
                case ItemData.TYPE_APP: {
                    AppItemData appItemData = (AppItemData)itemData;
                    JSAppInfo appInfo = appItemData.appInfo;
                    TextView appNameTxtv = (TextView) view.findViewById(R.id.app_name_txtv);
                    appNameTxtv.setText(appInfo.name);
                    TextView versionTxtv = (TextView) view.findViewById(R.id.app_version_txtv);
                    versionTxtv.setText(appInfo.versionName);
                    ImageButton actionBtn = (ImageButton) view.findViewById(R.id.app_action_btn);
                    // The action button's selected state follows expansion, matching what onClick
                    // sets on the header row.
                    actionBtn.setSelected(appItemData.isExpansive());
                }
                break;
                case ItemData.TYPE_PATH: {
                    PathItemData pathItemData = (PathItemData) itemData;
                    setPathInformation(pathItemData.junkInfo, view);
                }
                break;
                case ItemData.TYPE_APP_PATH: {
                    AppItemData appItemData = (AppItemData) itemData;
                    PathItemData pathItemData = (PathItemData)appItemData.getSubItem(position);
                    JSJunkInfo junkInfo = pathItemData.junkInfo;
                    setPathInformation(junkInfo, view);
                }
                break;
                default:break;
            }
        }

        /**
         * Drops as many leading characters as "/mnt/sdcard/" has, whatever they are, so a path
         * must be at least that long for substring to succeed; the rest of the path is shown.
         */
        private void setPathInformation(JSJunkInfo junkInfo, View view) {
            TextView pathTxtv = (TextView)view.findViewById(R.id.path_txtv);
            String path = junkInfo.path;
            pathTxtv.setText(path.substring("/mnt/sdcard/".length(), path.length()));
            Resources resources = view.getResources();
            String junkType;
            // correctJunkType 1, 2 and 3 choose the ad, cache and extra-data labels; any other
            // value leaves the label empty.
            switch (junkInfo.correctJunkType) {
                case 1:
                    junkType = resources.getString(R.string.widget_text_debug_cleanup_ad);
                    break;
                case 2:
                    junkType = resources.getString(R.string.widget_text_debug_cleanup_cache);
                    break;
                case 3:
                    junkType = resources.getString(R.string.widget_text_debug_cleanup_ext_data);
                    break;
                default:junkType = "";
            }
            TextView junkTypeTxtv = (TextView)view.findViewById(R.id.junk_type_txtv);
            junkTypeTxtv.setText(junkType);
        }

        /**
         * Collections.binarySearch compares each top-level item with the position through
         * ItemData.compareTo and returns the index of the item whose range contains it. Example:
         * ranges 0..2, 3..3 and 4..4 with position 3 give index 1.
         */
        public ItemData getItem(int position) {
            int index = Collections.binarySearch(dataList, position);
            return dataList.get(index);
        }

        /**
         * Besides counting, stores each top-level item's first and last position, which getItem,
         * getItemViewType and AppItemData's child-position math read. Example: an expanded app
         * with 2 children, a collapsed app and a path get 0..2, 3..3 and 4..4, for a count of 5. A
         * null or empty list gives 0.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            if(null != dataList && dataList.size() > 0) {
                for (ItemData item : dataList) {
                    int firstPosition = count;
                    count ++;
                    int lastPosition;
                    if (item.isExpansive()) {
                        int subCount = item.getSubItemCount();
                        count += subCount;
                        lastPosition = count - 1;
                    } else {
                        lastPosition = firstPosition;
                    }
                    item.setFirstPosition(firstPosition);
                    item.setLastPosition(lastPosition);
                }
            }
            return count;
        }

        /**
         * Delegates to the owning item, which for an app tells its header from its child rows by
         * position.
         */
        @Override
        public int getItemViewType(int position) {
            int index = Collections.binarySearch(dataList, position);
            return dataList.get(index).getItemViewType(position);
        }

        /**
         * Drops the listener so the adapter no longer references the activity.
         */
        public void destroy() {
            onItemClickListener = null;
        }

        public static class Holder extends RecyclerView.ViewHolder {
            public Holder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Base for list entries; the type constants are the RecyclerView view types. Items compare
         * against an Integer position rather than against each other, so a list of them ordered by
         * position can be binary-searched.
         */
        public static abstract class ItemData implements Comparable<Integer> {

            public static final int TYPE_APP = 1;
            public static final int TYPE_PATH = 2;
            public static final int TYPE_APP_PATH = 3;

            public abstract int getItemViewType(int position);

            /**
             * Only AppItemData makes use of it; it starts false, so apps start collapsed.
             */
            private boolean isExpansive;
            /**
             * Written by getItemCount for top-level items only; a PathItemData reached as an app's
             * child keeps the default.
             */
            private int firstPosition;
            private int lastPosition;

            public boolean isExpansive() {
                return isExpansive;
            }

            public void setExpansive(boolean expansive) {
                isExpansive = expansive;
            }

            /**
             * Number of child rows shown when expanded; zero for every type except AppItemData.
             */
            public int getSubItemCount() {
                return 0;
            }

            public ItemData getSubItem(int position) {
                return null;
            }

            public int getFirstPosition() {
                return firstPosition;
            }

            public void setFirstPosition(int firstPosition) {
                this.firstPosition = firstPosition;
            }

            public int getLastPosition() {
                return lastPosition;
            }

            public void setLastPosition(int lastPosition) {
                this.lastPosition = lastPosition;
            }

            /**
             * Returns -1 when the whole range lies before the position, 1 when it starts after it,
             * and 0 when the position falls inside. Example: range 3..5 against 6 gives -1,
             * against 2 gives 1, against 4 gives 0.
             */
            @Override
            public int compareTo(Integer position) {
                int handled = 0;
                if(getLastPosition() < position) {
                    handled = -1;
                }
                else if(getFirstPosition() > position) {
                    handled = 1;
                }
                return handled;
            }
        }


    }

    /**
     * Top-level entry for one app: its header row plus, when expanded, one row per PathItemData in
     * pathItemList, which stays null until the first child is added.
     */
    private static class AppItemData extends DataRecyclerAdapter.ItemData {
        public JSAppInfo appInfo;
        public List<PathItemData> pathItemList;

        public AppItemData(JSAppInfo appInfo) {
            this.appInfo = appInfo;
        }

        @Override
        public int getSubItemCount() {
            return null == pathItemList ? 0 : pathItemList.size();
        }

        public void addPathItem(PathItemData pathItem) {
            if(null == pathItemList) {
                pathItemList = new ArrayList<>(5);
            }
            pathItemList.add(pathItem);
        }

        /**
         * Child index is the offset from the header: a header at 4 and position 6 give
         * pathItemList index 1.
         */
        @Override
        public DataRecyclerAdapter.ItemData getSubItem(int position) {
            return pathItemList.get(position - getFirstPosition() - 1);
        }

        /**
         * Only the header's own position is TYPE_APP; every other position in the range is a child
         * row.
         */
        @Override
        public int getItemViewType(int position) {
            return getFirstPosition() == position ? TYPE_APP : TYPE_APP_PATH;
        }

        /**
         * Removes the first child whose record equals the given one and returns the flat row it
         * occupied, or -1 when it is absent or the app is collapsed. The position uses the first
         * position from the last getItemCount, so it describes the layout before the removal.
         */
        public int removePathItem(PathItemData pathItemData) {
            int index = indexOf(pathItemData);
            int position = -1;
            if(-1 != index) {
                pathItemList.remove(index);
                if (isExpansive()) {
                     position = getFirstPosition() + index + 1;
                }
            }
            return position;
        }

        /**
         * Copies the given record into the matching child and returns its flat position under the
         * same rules as removePathItem.
         */
        public int updatePathItem(PathItemData pathItemData) {
            int index = indexOf(pathItemData);
            int position = -1;
            if(-1 != index) {
                pathItemList.get(index).junkInfo = pathItemData.junkInfo;
                if (isExpansive()) {
                    position = getFirstPosition() + index + 1;
                }
            }

            return position;
        }

        /**
         * Matches by JSJunkInfo.equals on the records rather than by object identity; returns -1
         * for a null or empty child list.
         */
        private int indexOf(PathItemData pathItemData) {
            if(null != pathItemList && pathItemList.size() != 0) {
                for (int i = 0; i < pathItemList.size(); ++i) {
                    if (pathItemData.junkInfo.equals(pathItemList.get(i).junkInfo)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * One junk record: as a top-level entry it is a single TYPE_PATH row, and as an app child its
     * app draws it as TYPE_APP_PATH. appItemList holds every app it was added under and stays null
     * for app-less records.
     */
    public static class PathItemData extends DataRecyclerAdapter.ItemData {

        public JSJunkInfo junkInfo;
        public List<AppItemData> appItemList;

        public PathItemData(JSJunkInfo junkInfo) {
            this.junkInfo = junkInfo;
        }

        public void addAppItem(AppItemData appItem) {
            if(null == appItemList) {
                appItemList = new ArrayList<>(1);
            }
            appItemList.add(appItem);
        }

        /**
         * Zero for app-less records, since appItemList is only created when an app is added.
         */
        public int getAppCount() {
            return null == appItemList ? 0 : appItemList.size();
        }

        /**
         * Always TYPE_PATH, whatever the position.
         */
        @Override
        public int getItemViewType(int position) {
            return TYPE_PATH;
        }
    }
}
