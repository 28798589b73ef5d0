/*
 * Edits one junk record in a scrolling form and writes it to the database when the user leaves the
 * screen. The caller calls launch with a record, a list position and a source flag. onCreate reads
 * these back, from the saved state first and otherwise from the intent. RecyclerAdapter builds the
 * form rows around the record's related apps, and its listeners write every edit straight into the
 * same JSJunkInfo object the activity holds. Apps picked in DebugCleanupListAppAct come back
 * through onActivityResult and are added as rows. Pressing back or the back button runs
 * doSaveAndBack, which checks the record, saves it on a background thread and returns it to the
 * caller with the original position and source.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSAppInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkDao;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSSQLiteHelper;
import com.lorsalix.backuphelper.R;

public class DebugCleanupUpdateAct extends ActivityEx implements View.OnClickListener {

    private static final String TAG = DebugCleanupUpdateAct.class.getSimpleName();
    /**
     * Computed once when the class loads, from the class object's hash code; callers may pass it
     * to launch as reqCode.
     */
    public static final int REQUEST_CODE = DebugCleanupUpdateAct.class.hashCode();

    /**
     * Extras的key，垃圾信息
     */
    public static final String EXTRA_JUNK_INFO      = "_junk";
    /**
     * Extras的key，垃圾信息的位置
     */
    public static final String EXTRA_POSITION       = "_position";
    /**
     * Extras的key，垃圾信息的来源
     */
    public static final String EXTRA_FROM           = "_from";

    /**
     * Source flags carried in EXTRA_FROM; doSaveAndBack requires at least one related app only
     * when the source is FROM_MANUAL.
     */
    public static final int  FROM_MANUAL        = 1;
    public static final int  FROM_JS            = 2;

    /**
     * The same object is handed to RecyclerAdapter, so edits made in the rows change this field's
     * record directly and doBack returns them without copying.
     */
    private JSJunkInfo junkInfo;
    /**
     * Not used for editing; it is only passed back in the result so the caller can match the
     * record to its list entry.
     */
    private int         position;
    private int         from;

    private RecyclerView    relativeAppsRv;
    private RecyclerAdapter recyclerAdapter;

    private JunkTypeAdapter junkTypeAdapter;

    /**
     * The record travels as a Parcelable extra. The result reaches the calling activity's
     * onActivityResult under reqCode, with the same three extra keys.
     */
    public static void launch(Activity activity, JSJunkInfo junkInfo, int position, int from, int reqCode) {
        Intent intent = new Intent(activity.getApplicationContext(), DebugCleanupUpdateAct.class);
        intent.putExtra(EXTRA_JUNK_INFO, junkInfo);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_FROM, from);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent extras so the edits survive recreation;
        // onSaveInstanceState writes the same three keys.
        Bundle bundle = savedInstanceState;
        if (null == savedInstanceState) {
            bundle = getIntent().getExtras();
        }
        this.junkInfo = bundle.getParcelable(EXTRA_JUNK_INFO);
        this.position = bundle.getInt(EXTRA_POSITION);
        this.from = bundle.getInt(EXTRA_FROM);
        this.setContentView(R.layout.act_debug_cleanup_update);

        this.findViewById(R.id.custombtnback).setOnClickListener(this);

        // The type list must be loaded before the RecyclerAdapter binds its spinner row. JUNK_TYPE
        // is an instance field, so it is already built when onCreate runs.
        this.junkTypeAdapter = new JunkTypeAdapter();
        this.junkTypeAdapter.update(JUNK_TYPE);

        this.relativeAppsRv = (RecyclerView)this.findViewById(R.id.relative_apps_rv);
        this.recyclerAdapter = new RecyclerAdapter(this.junkInfo, this.junkTypeAdapter);
        this.relativeAppsRv.setAdapter(this.recyclerAdapter);
        RecyclerView.LayoutManager recyclerLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        this.relativeAppsRv.setLayoutManager(recyclerLayoutManager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After onDestroy clears junkInfo, nothing is saved.
        if (null != junkInfo) {
            outState.putParcelable(EXTRA_JUNK_INFO, this.junkInfo);
            outState.putInt(EXTRA_POSITION, this.position);
            outState.putInt(EXTRA_FROM, this.from);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custombtnback:
                doSaveAndBack();
                break;

            default:
                break;
        }
    }

    /**
     * Rejects a record whose type is still 0 (the "none" spinner entry) and a manual record with
     * no apps. Example: from = FROM_MANUAL and apps null gives appCount 0, so the screen closes
     * with RESULT_CANCELED. A FROM_JS record with type 2 and no apps is saved.
     */
    private void doSaveAndBack() {
        JSJunkInfo junkInfo = this.junkInfo;
        int appCount = null == junkInfo.apps ? 0 : junkInfo.apps.length;
        if (0 == junkInfo.correctJunkType || (FROM_MANUAL == this.from && 0 == appCount)) {
            Toast.makeText(this.getApplicationContext(), R.string.widget_text_debug_cleanup_junk_warning, Toast.LENGTH_SHORT).show();
            this.doBack(Activity.RESULT_CANCELED);
            return;
        }

        // Takes the context and the record as execute parameters. It returns a Message whose what
        // is 1 when the DAO call succeeds, -1 when it returns false, and -2 when it throws, with
        // the Throwable in obj.
        AsyncTask<Object, Object, Message> at = new AsyncTask<Object, Object, Message>(){
            @Override
            protected Message doInBackground(Object... params) {

                Context context = (Context)params[0];
                JSJunkInfo junkInfo = (JSJunkInfo)params[1];
                Message msg = Message.obtain();
                JSSQLiteHelper sqliteHelper = JSSQLiteHelper.getSQLiteHelper(context);
                try {
                    Log.d(TAG, String.format("#Write Database#, %s", junkInfo.toString()));
                    // The write runs in a transaction. setTransactionSuccessful is reached
                    // whenever no exception is thrown, including a false DAO result, and
                    // endTransaction runs in finally on every path.
                    sqliteHelper.beginTransaction(true);
                    JSJunkDao jsJunkDao = sqliteHelper.getJSJunkDao();
                    boolean isSuccess = false;
                    long now = System.currentTimeMillis();

                    // An id above 0 marks a stored row, which is updated and gets a new updateAt.
                    // Otherwise the row is created with flags set to 2 and createAt and updateAt
                    // set to the same timestamp.
                    if (0 < junkInfo.id) {
                        // 更新
                        junkInfo.updateAt = now;
                        isSuccess = jsJunkDao.update(junkInfo);
                    } else {
                        // 新增
                        junkInfo.flags = 2;
                        junkInfo.createAt = now;
                        junkInfo.updateAt = now;
                        isSuccess = jsJunkDao.create(junkInfo);
                    }

                    msg.what = isSuccess ? 1 : -1;
                    msg.obj = junkInfo;
                    sqliteHelper.setTransactionSuccessful();
                } catch (Throwable tr) {
                    msg.what = -2;
                    msg.obj = tr;
                } finally {
                    sqliteHelper.endTransaction();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                try {
                    // The task can finish after the activity is gone; returning early avoids
                    // setting a result on a destroyed activity.
                    if (DebugCleanupUpdateAct.this.isDestroyed) {
                        return;
                    }

                    // Only success closes the screen, returning the record with its new
                    // timestamps. A -1 result leaves the screen open, and a -2 result only logs
                    // the exception.
                    if (1 == message.what) {
                        DebugCleanupUpdateAct.this.junkInfo = (JSJunkInfo)message.obj;
                        DebugCleanupUpdateAct.this.doBack(RESULT_OK);
                    } else if (-2 == message.what) {
                        Log.e(TAG, "", (Throwable)message.obj);
                    }
                } finally {
                    // The message goes back to the pool here, so obj is read before this point.
                    message.recycle();
                }
            }
        };
        at.execute(this.getApplicationContext(), this.junkInfo);
    }

    /**
     * Sends back the current record with all edits, plus the unchanged position and source, under
     * the keys the caller used.
     */
    private void doBack(int resCode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_JUNK_INFO, junkInfo);
        data.putExtra(EXTRA_POSITION, this.position);
        data.putExtra(EXTRA_FROM, this.from);
        this.setResult(resCode, data);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.doSaveAndBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the app picker's result. The "_apps" array comes back as Parcelable[], so each
        // element is cast into a new JSAppInfo[]. A null or empty array adds nothing.
        if (DebugCleanupListAppAct.REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                JSAppInfo[] datas = null;
                Parcelable[] pArr = data.getParcelableArrayExtra("_apps");
                int appCount = null == pArr ? 0 : pArr.length;
                if (appCount > 0) {
                    datas = new JSAppInfo[appCount];
                    for (int i = 0; i < appCount; ++i) {
                        datas[i] = (JSAppInfo)pArr[i];
                    }
                    this.recyclerAdapter.insertRelativeApp(datas);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the superclass call so a save task finishing later sees the activity as
        // destroyed.
        this.isDestroyed = true;
        super.onDestroy();
        this.junkInfo = null;
        this.findViewById(R.id.custombtnback).setOnClickListener(null);
    }

    /**
     * Pairs a junk type code with the string resource the spinner shows for it.
     */
    public static class JunkTypeInfo {
        public int junkType;
        public int junkTypeTextResId;

        public JunkTypeInfo() {

        }

        public JunkTypeInfo(int junkType, int junkTypeTextResId) {
            this.junkType = junkType;
            this.junkTypeTextResId = junkTypeTextResId;
        }
    }

    /**
     * Spinner adapter over a JunkTypeInfo array; each row is a plain TextView showing the type's
     * label.
     */
    private static class JunkTypeAdapter extends BaseAdapter {

        private JunkTypeInfo[] junkTypes;

        public JunkTypeAdapter() {

        }

        public void update(JunkTypeInfo[] junkTypes) {
            this.junkTypes = junkTypes;
            this.notifyDataSetChanged();
        }

        public JunkTypeInfo[] getData() {
            return this.junkTypes;
        }

        @Override
        public int getCount() {
            // A null array gives an empty spinner.
            return null == this.junkTypes ? 0 : this.junkTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return this.junkTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txt = null;
            if (null != convertView) {
                // Recycled views are assumed to be TextViews created by this adapter.
                txt = (TextView)convertView;
            } else {
                txt = new TextView(parent.getContext());
            }

            JunkTypeInfo junkTypeInfo = this.junkTypes[position];
            txt.setText(junkTypeInfo.junkTypeTextResId);
            return txt;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView txt = null;
            if (null != convertView) {
                txt = (TextView)convertView;
            } else {
                txt = new TextView(parent.getContext());
                // Padding and gravity are set only on new drop-down views; reused ones keep them.
                txt.setPadding(20, 50, 20, 50);
                txt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }

            JunkTypeInfo junkTypeInfo = this.junkTypes[position];
            txt.setText(junkTypeInfo.junkTypeTextResId);

            return txt;
        }

        public void destroy() {
            this.junkTypes = null;
        }
    }

    /**
     * Drives the form rows: 0 path, 1 on/off, 2 name, 3 description, 4 junk type, 5 app actions,
     * then one row per related app starting at appBeginPosition, and the comment row last.
     * Example: two apps give 9 rows, with the apps at 6 and 7 and the comment at 8.
     */
    private static class RecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

        /**
         * Row kinds; getItemType's value is used directly as the RecyclerView view type.
         */
        public interface ItemData {
            int ITEM_PATH                           = 1;
            int ITEM_ON_OFF                         = 2;
            int ITEM_NAME                           = 3;
            int ITEM_DESC                           = 4;
            int ITEM_JUNK_TYPE                      = 5;
            int ITEM_APP_ACTION                     = 6;
            int ITEM_RELATIVE_APP                   = 7;
            int ITEM_COMMENT                        = 8;

            int getItemType();
        }

        private JSJunkInfo junkInfo;
        private ItemData[] datas;
        private JunkTypeAdapter junkTypeAdapter;
        /**
         * Mirrors junkInfo.isValid; when false, the editable rows are bound disabled.
         */
        private boolean isEnable;
        /**
         * These two fields mark the slice of datas that holds app rows. insertRelativeApp and
         * deleteItemData keep them in step with the array.
         */
        private int appBeginPosition;
        private int appCount;
        /**
         * Toggled by the edit button; controls whether the delete buttons on app rows are visible.
         */
        private boolean isRelativeAppEditable;

        public RecyclerAdapter(JSJunkInfo junkInfo, JunkTypeAdapter junkTypeAdapter) {
            this.junkInfo = junkInfo;
            // buildItemData packs three results into one Message. They are read out before the
            // message is recycled.
            Message msg = buildItemData(junkInfo);
            this.datas = (ItemData[]) msg.obj;
            this.appBeginPosition = msg.arg1;
            this.appCount = msg.arg2;
            msg.recycle();
            this.junkTypeAdapter = junkTypeAdapter;
            this.isEnable = junkInfo.isValid;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (R.id.check_on_off_checkBox == buttonView.getId()) {
                this.junkInfo.isValid = isChecked;
                this.isEnable = isChecked;
                // Rebinds every row from index 2 on, so the enabled state updates; the path row
                // and the checkbox row itself are skipped. Example: with 9 rows, rows 2 to 8 (7
                // rows) are rebound.
                this.notifyItemRangeChanged(2, this.getItemCount() - 2);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.del_btn:
                    // The tag is the row position stored at bind time. Rows after a deleted one
                    // are rebound, so their tags stay current.
                    int position = (int)v.getTag();
                    this.deleteItemData(position);
                    break;

                case R.id.add_new_app_btn:
                    // The view's context is cast to the activity, so the picker's result arrives
                    // in the activity's onActivityResult, which calls insertRelativeApp.
                    DebugCleanupListAppAct.launch((Activity)v.getContext(), this.junkInfo.apps, DebugCleanupListAppAct.REQUEST_CODE);
                    break;

                case R.id.edit_apps_btn:
                    // Only the app rows are rebound, which shows or hides their delete buttons.
                    this.isRelativeAppEditable = !this.isRelativeAppEditable;
                    this.notifyItemRangeChanged(this.appBeginPosition, this.appCount);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Writes the chosen type code straight into the record; picking the "none" entry sets
            // 0, which doSaveAndBack refuses.
            JunkTypeInfo junkTypeInfo = (JunkTypeInfo)parent.getAdapter().getItem(position);
            this.junkInfo.correctJunkType = junkTypeInfo.junkType;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * 插入关联App，目前关联App是在最后一个
         */
        public void insertRelativeApp(JSAppInfo[] datas) {
            // 提交关联App
            int insertCount = datas.length;

            // Appends the new apps to the record. When the record has none, the incoming array
            // itself becomes the record's array. Example: 2 existing apps plus 1 gives a new array
            // of 3.
            JSAppInfo[] apps = this.junkInfo.apps;
            JSAppInfo[] dest;
            if (null == apps || 0 == apps.length) {
                dest = datas;
            } else {
                int appLen = apps.length;
                dest = new JSAppInfo[appLen + insertCount];
                System.arraycopy(apps, 0, dest, 0, appLen);
                System.arraycopy(datas, 0, dest, appLen, insertCount);
            }
            this.junkInfo.apps = dest;

            // Wraps each new app in a row object, in the same order as the record's array.
            RelativeAppItemData[] raid = new RelativeAppItemData[insertCount];
            for (int k = 0; k < insertCount; ++k) {
                raid[k] = new RelativeAppItemData(datas[k]);
            }

            // 重置数据
            int nextPosition = this.appBeginPosition + this.appCount;
            // New rows go right after the last app row, before the comment. Example:
            // appBeginPosition 6 and appCount 2 give nextPosition 8. With 9 rows, rows 0 to 7 are
            // copied, the new row goes to 8 and the comment moves to 9.
            int len = this.getItemCount();
            ItemData[] dest2 = new ItemData[len + raid.length];
            System.arraycopy(this.datas, 0, dest2, 0, nextPosition);
            System.arraycopy(raid, 0, dest2, nextPosition, raid.length);
            System.arraycopy(this.datas, nextPosition, dest2, nextPosition + raid.length, len - nextPosition);
            this.datas = dest2;
            // The count grows so later inserts and the edit toggle cover the new rows.
            this.appCount += raid.length;
            this.notifyItemRangeInserted(nextPosition, raid.length);
        }

        public void deleteItemData(int position) {
            // 删除Item
            ItemData id = this.datas[position];
            // Builds a copy of the rows without the one at position. Example: deleting row 7 of 9
            // copies rows 0 to 6, then moves row 8 into slot 7.
            ItemData[] dest = new ItemData[this.datas.length - 1];
            System.arraycopy(this.datas, 0, dest, 0, position - 0);
            System.arraycopy(this.datas, position + 1, dest, position - 0, dest.length - (position - 0));

            // Only app rows touch the record's apps; the delete button that calls this is bound
            // only on app rows.
            if (ItemData.ITEM_RELATIVE_APP == id.getItemType()) {
                RelativeAppItemData raid = (RelativeAppItemData)id;
                // 如果JunkInfo中包含该App，则删除
                int index = -1;
                JSAppInfo[] apps = this.junkInfo.apps;
                int appCount = apps.length;
                // Scans every app and keeps the last index that JSAppInfo.equals matches, so with
                // duplicates the last match is removed.
                for (int k = 0; k < appCount; ++k) {
                    if (raid.getAppInfo().equals(apps[k])) {
                        index = k;
                    }
                }
                if (index >= 0) {
                    JSAppInfo[] aiDest = new JSAppInfo[apps.length - 1];
                    // When the only app is removed, the record gets an empty array, not a copy.
                    if (0 == aiDest.length) {
                        this.junkInfo.apps = new JSAppInfo[0];
                    } else {
                        System.arraycopy(apps, 0, aiDest, 0, index - 0);
                        System.arraycopy(apps, index + 1, aiDest, index - 0, aiDest.length - (index - 0));
                        this.junkInfo.apps = aiDest;
                    }
                }

                // 关联App计数-1
                this.appCount -= 1;
            }

            this.datas = dest;
            // The rows after position are rebound as well, because their stored delete-button tags
            // have shifted down by one.
            this.notifyItemRemoved(position);
            this.notifyItemRangeChanged(position, this.getItemCount() - position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Each view type has its own layout. Text rows get a watcher once, when the holder is
            // created, and it copies every change into the adapter's record. An unknown type
            // returns null.
            switch (viewType) {
                case ItemData.ITEM_PATH:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_junk_path, parent, false);
                    break;
                case ItemData.ITEM_ON_OFF:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_junk_onoff, parent, false);
                    break;
                case ItemData.ITEM_NAME:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_junk_name, parent, false);
                    final EditText et = (EditText)v.findViewById(R.id.junk_name_editText);
                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            junkInfo.name = s.toString();
                        }
                    });
                    break;
                case ItemData.ITEM_DESC:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_junk_desc, parent, false);
                    final EditText et1 = (EditText)v.findViewById(R.id.junk_desc_editText);
                    et1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            junkInfo.description = s.toString();
                        }
                    });
                    break;
                case ItemData.ITEM_JUNK_TYPE:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_junk_type, parent, false);
                    break;
                case ItemData.ITEM_APP_ACTION:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_junk_apps_action, parent, false);
                    break;
                case ItemData.ITEM_RELATIVE_APP:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_app_info, parent, false);
                    break;
                case ItemData.ITEM_COMMENT:
                    v = inflater.inflate(R.layout.widget_debug_cleanup_junk_comment, parent, false);
                    final EditText et2 = (EditText)v.findViewById(R.id.junk_comment_editText);
                    et2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            junkInfo.comment = s.toString();
                        }
                    });
                    break;
                default:
                    return null;
            }
            Holder holder = new Holder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View itemView = holder.itemView;
            switch (holder.getItemViewType()) {
                case ItemData.ITEM_PATH:
                    TextView pathTxtv = (TextView)itemView.findViewById(R.id.path_txtv);
                    pathTxtv.setText(this.junkInfo.path);
                    break;

                case ItemData.ITEM_ON_OFF:
                    CheckBox cb = (CheckBox)itemView.findViewById(R.id.check_on_off_checkBox);
                    // The listener is detached while the stored state is applied, so binding does
                    // not fire onCheckedChanged and start another rebind.
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(this.junkInfo.isValid);
                    cb.setOnCheckedChangeListener(this);
                    break;

                case ItemData.ITEM_NAME:
                    EditText et = (EditText)itemView.findViewById(R.id.junk_name_editText);
                    et.setText(this.junkInfo.name);
                    // Setting the text also triggers the watcher, which writes back the same
                    // value.
                    et.setEnabled(this.isEnable);
                    break;

                case ItemData.ITEM_DESC:
                    EditText et1 = (EditText)itemView.findViewById(R.id.junk_desc_editText);
                    et1.setText(this.junkInfo.description);
                    et1.setEnabled(this.isEnable);
                    break;

                case ItemData.ITEM_COMMENT:
                    EditText et2 = (EditText)itemView.findViewById(R.id.junk_comment_editText);
                    et2.setText(this.junkInfo.comment);
                    et2.setEnabled(this.isEnable);
                    break;


                case ItemData.ITEM_JUNK_TYPE:
                    itemView.setEnabled(this.isEnable);
                    Spinner spinner = (Spinner)itemView.findViewById(R.id.relative_junk_spinner);
                    spinner.setAdapter(this.junkTypeAdapter);
                    // The listener is removed while the stored type is selected. If no entry
                    // matches correctJunkType, the spinner's current selection is left as it is.
                    spinner.setOnItemSelectedListener(null);
                    JunkTypeInfo[] junkTypes = this.junkTypeAdapter.getData();
                    int typeCount = junkTypes.length;
                    for (int i = 0; i < typeCount; ++i) {
                        JunkTypeInfo jt = junkTypes[i];
                        if (jt.junkType == this.junkInfo.correctJunkType) {
                            spinner.setSelection(i, true);
                            break;
                        }
                    }
                    spinner.setOnItemSelectedListener(this);
                    break;

                case ItemData.ITEM_APP_ACTION:
                    itemView.setEnabled(this.isEnable);
                    View addNewAppBtn = itemView.findViewById(R.id.add_new_app_btn);
                    addNewAppBtn.setOnClickListener(this);
                    addNewAppBtn.setEnabled(this.isEnable);
                    View editAppsBtn = itemView.findViewById(R.id.edit_apps_btn);
                    editAppsBtn.setOnClickListener(this);
                    editAppsBtn.setEnabled(this.isEnable);
                    break;

                case ItemData.ITEM_RELATIVE_APP:
                    itemView.setEnabled(this.isEnable);
                    // The app comes from datas at this position, so datas must stay in step with
                    // the adapter's notifications.
                    RelativeAppItemData raid = (RelativeAppItemData)this.datas[position];
                    JSAppInfo ai = raid.getAppInfo();
                    TextView appPkgNameTxtv = (TextView)itemView.findViewById(R.id.app_package_name_txtv);
                    appPkgNameTxtv.setText(ai.name);

                    TextView appVerTxtv = (TextView)itemView.findViewById(R.id.app_version_txtv);
                    appVerTxtv.setText(ai.versionName);

                    Button delBtn = (Button)itemView.findViewById(R.id.del_btn);
                    // INVISIBLE keeps the button's space, so the row layout does not shift when
                    // editing is toggled.
                    delBtn.setVisibility(this.isRelativeAppEditable ? View.VISIBLE : View.INVISIBLE);
                    delBtn.setTag(position);
                    delBtn.setOnClickListener(this);
                    if (this.isRelativeAppEditable) {
                        delBtn.setEnabled(this.isEnable);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // With no row array, the list is empty.
            return null == this.datas ? 0 : this.datas.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Logs each lookup before returning the stored row's type, which becomes the view
            // type.
            Log.d(TAG, String.format("#getItemViewType position:%d", position));
            return this.datas[position].getItemType();
        }

        /**
         * Builds 7 fixed rows plus one per app. arg1 is the first app row (always 6, after the six
         * leading rows) and arg2 is the app count. Example: null apps give 7 rows, arg1 6 and arg2
         * 0.
         */
        private static Message buildItemData(JSJunkInfo junkInfo) {
            JSAppInfo[] apps = junkInfo.apps;
            int appCount = null == apps ? 0 : apps.length;
            ItemData[] datas = new ItemData[7 + appCount];
            int index = 0;
            datas[index++] = new FlagItemData(ItemData.ITEM_PATH);
            datas[index++] = new FlagItemData(ItemData.ITEM_ON_OFF);
            datas[index++] = new FlagItemData(ItemData.ITEM_NAME);
            datas[index++] = new FlagItemData(ItemData.ITEM_DESC);
            datas[index++] = new FlagItemData(ItemData.ITEM_JUNK_TYPE);
            datas[index++] = new FlagItemData(ItemData.ITEM_APP_ACTION);
            int outAppCount = appCount;
            int appBeginPosition = index;
            if (appCount > 0) {
                for (int i = 0; i < apps.length; ++i) {
                    datas[index++] = new RelativeAppItemData(apps[i]);
                }
            }
            datas[index++] = new FlagItemData(ItemData.ITEM_COMMENT);

            Message msg = Message.obtain();
            msg.obj = datas;
            msg.arg1 = appBeginPosition;
            msg.arg2 = outAppCount;
            return msg;
        }

        public void destroy() {

        }

        /**
         * A plain holder; child views are looked up again on every bind.
         */
        public static class Holder extends RecyclerView.ViewHolder {
            public Holder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Row data for the fixed rows, which carry only their type; their content is read from the
     * record when bound.
     */
    private static class FlagItemData implements RecyclerAdapter.ItemData {
        private int itemType;

        public FlagItemData(int itemType) {
            this.itemType = itemType;
        }

        @Override
        public int getItemType() {
            return this.itemType;
        }
    }

    /**
     * Row data for one related app; deleteItemData uses its JSAppInfo to find the matching entry
     * in the record.
     */
    private static class RelativeAppItemData implements RecyclerAdapter.ItemData {
        private JSAppInfo appInfo;

        public RelativeAppItemData(JSAppInfo appInfo) {
            this.appInfo = appInfo;
        }

        public JSAppInfo getAppInfo() {
            return this.appInfo;
        }

        @Override
        public int getItemType() {
            return ITEM_RELATIVE_APP;
        }
    }

    /**
     * Spinner entries in display order. Code 0, "none", is last and is the value that blocks
     * saving.
     */
    private final JunkTypeInfo[] JUNK_TYPE = new JunkTypeInfo[] {
            new JunkTypeInfo(1, R.string.widget_text_debug_cleanup_ad),
            new JunkTypeInfo(2, R.string.widget_text_debug_cleanup_cache),
            new JunkTypeInfo(3, R.string.widget_text_debug_cleanup_ext_data),
            new JunkTypeInfo(0, R.string.widget_text_debug_cleanup_none)
    };

    /**
     * Written in onDestroy and read in the save task's onPostExecute; both run on the main thread.
     */
    private boolean isDestroyed;
}
