/*
 * Scans running processes on a worker thread, lists them by memory use with all rows selected by
 * default, and kills the selected ones when the clean button is pressed. Worker threads do not
 * touch views; they post message codes to a HandlerEx created in onCreate, whose handleMessage
 * updates the screen. A scan posts UPDATE_SCANNING_BEGIN, then one UPDATE_SCANNING_INFO per
 * process outside this app's package, then UPDATE_LIST_INFO, which hands the sorted list to the
 * adapter. A release posts UPDATE_FREE_BEGIN to show a working dialog and UPDATE_FREE_FINISHED,
 * which closes this screen and opens the result screen with the formatted size. The mIsScanning
 * and mIsReleasing flags stop a second scan or release from starting while one is running.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.RamAcceleratorAct;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.ProcessManagerEx;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgRRColorGradual;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RamAcceleratorMainAct extends ActivityEx
{
    // =============================================================================================
    // == 常量
    // =============================================================================================
    private final static int UPDATE_SCANNING_BEGIN   = 0;
    /**
     * Message codes shared by the worker threads and HandlerEx.handleMessage, which switches on
     * them.
     */
    private final static int UPDATE_SCANNING_INFO    = 1;
    private final static int UPDATE_LIST_INFO        = 2;
    private final static int UPDATE_FREE_BEGIN       = 3;
    private final static int UPDATE_FREE_FINISHED    = 4;

    // =============================================================================================
    // == 变量
    // =============================================================================================
    private long                                        mFreeableMemory     = 0;
    private Handler                                     mHandler            = null;
    /**
     * Set inside the scan thread and cleared only when UPDATE_LIST_INFO is handled, so scan()
     * returns early until the list has been shown.
     */
    private boolean                                     mIsScanning         = false;
    /**
     * Set by the clean button before the worker starts and cleared on UPDATE_FREE_FINISHED, so
     * repeated taps during a release are ignored.
     */
    private boolean                                     mIsReleasing        = false;
    /**
     * Written by the scan thread and sorted in place there, then read on the handler side for the
     * count label and as the adapter's data.
     */
    private List<ProcessManagerEx.ProcessInfo>          mKillingProcessList = null;
    private ListView                                    mProcessListView    = null;
    private TextView                                    mProcessCountView   = null;
    private LayoutAnimationController                   mControllerFadeIn   = null;
    private ProcessListAdapter                          mListViewAdapter    = null;
    private CheckBox                                    mCheckbox           = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ram_accr_main);

        // The handler must exist before scan() runs, because the scan thread posts to it straight
        // away.
        mHandler = new HandlerEx(this);
        initUI();
        showScaningStateUI(true);

        mControllerFadeIn = getListAnimFadeIn();

        // The adapter starts with an empty list so the ListView has an adapter during the scan;
        // UPDATE_LIST_INFO swaps in the real list with setData.
        mListViewAdapter = new ProcessListAdapter(this, new ArrayList<ProcessManagerEx.ProcessInfo>());
        mProcessListView.setAdapter(mListViewAdapter);

        scan();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void initUI()
    {
        mProcessListView    = (ListView) findViewById(R.id.process_listview);
        mCheckbox           = (CheckBox) findViewById(R.id.checkbox_select);
        // The header checkbox selects or clears every row; the adapter then refreshes the rows,
        // the button text and this checkbox's state.
        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListViewAdapter != null) {
                    mListViewAdapter.checkAllItems(mCheckbox.isChecked());
                }
            }
        });
        mProcessCountView   = (TextView)findViewById(R.id.process_count);


        // handling back button
        UIWCircleImagePBtn btnBack = (UIWCircleImagePBtn) findViewById(R.id.back);
        btnBack.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btnBack.setBitmapColor(0x80FFFFFF);
        btnBack.setBorderColor(0x00FFFFFF);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });


        // handling clean button
        UIWRRPBtn btnCleanUp = (UIWRRPBtn) findViewById(R.id.clean_btn);
        UIPBkgRRColorGradual pRR = (UIPBkgRRColorGradual)btnCleanUp.getCtn().getPresentByName(UIPBkgRRColorGradual.class.getName(), 0);
        pRR.setDefRR(0.0f);
        pRR.setBorderWidth(0.0f);
        btnCleanUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignores taps while a release is running.
                if (mIsReleasing) return;

                mIsReleasing = true;
                // Killing runs off the handler's thread; the freed total goes back as a Long in
                // msg.obj so the result screen can show it.
                new ThreadEx("FreeMemoryThread") {
                    public void run()
                    {
                        super.run();

                        long freeMemSize = freeMemory(mListViewAdapter.getSelectItemList());
                        Message msg = Message.obtain();
                        msg.what = UPDATE_FREE_FINISHED;
                        msg.obj = (Long)freeMemSize;
                        mHandler.sendMessage(msg);
                    }
                }.start();

                // Posted from the click thread right after the worker starts, to show the working
                // dialog.
                mHandler.sendEmptyMessage(UPDATE_FREE_BEGIN);
                AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "cleanprocessmain", "");
            }
        });

        // handling caption
        TextView captionTV = (TextView)findViewById(R.id.customcaptiontext);
        captionTV.setText(R.string.item_ramaccr_act_main_title);

        // handling banner of memory used and total;
        TextView memtv = (TextView) findViewById(R.id.ram_accr_head_content_size);
        long memAvail = ProcessManagerEx.getInstance().getAvailMemory();
        long memTotal = ProcessManagerEx.getInstance().getTotalMemory();
        // Both values are multiplied by 1024*1024 before formatting, so they are in units 1048576
        // times larger than getMemorySizeDesc takes; for example total 2048 and available 512 give
        // a used value of 1536*1048576. The multiplication is done in long, so it does not
        // overflow int.
        String totalSizeDesc = ProcessManagerEx.getInstance().getMemorySizeDesc(memTotal*1024*1024);
        String usedSizeDesc = ProcessManagerEx.getInstance().getMemorySizeDesc((memTotal-memAvail)*1024*1024);
        memtv.setText(usedSizeDesc+"/"+totalSizeDesc);
    }

    private void updateScanningPath(String path)
    {
        TextView tv = (TextView) findViewById(R.id.ram_accr_head_scan_path);
        // The null check leaves the path label unchanged if the layout has no view with that id.
        if (tv != null) tv.setText(path);
    }

    /**
     * Called for each process found, so the freeable label shows a running total: element 0 of
     * getMemorySizeInfo goes into the value label and element 1 into the unit label.
     */
    private void updateFreeableMemoryValue()
    {
        String[] memsize = ProcessManagerEx.getInstance().getMemorySizeInfo(mFreeableMemory);

        TextView tv = (TextView) findViewById(R.id.ram_accr_head_content_freeable);
        tv.setText(memsize[0]);

        TextView unit = (TextView) findViewById(R.id.ram_accr_head_content_unit1);
        unit.setText(memsize[1]);
    }

    /**
     * Sums mMemoryUsage over the selected rows only; with nothing selected the sum is 0 and that
     * is what gets formatted.
     */
    private String getCleanSizeString() {
        long totalCleanSize = 0;
        for (ProcessManagerEx.ProcessInfo p : mListViewAdapter.getSelectItemList()) {
            totalCleanSize += p.mMemoryUsage;
        }
        return ProcessManagerEx.getInstance().getMemorySizeDesc(totalCleanSize);
    }

    private void updateCleanSize() {
        Button cleanupbtn = (Button) findViewById(R.id.clean_btn);
        // The formatted selection size is inserted into the item_ramaccr_free_now string, so the
        // button text follows every change to the selection.
        String txt = getResources().getString(R.string.item_ramaccr_free_now, getCleanSizeString());
        cleanupbtn.setText(txt);
    }

    /**
     * true shows the scan belt and content mask and hides the clean button and list header; false
     * does the reverse and also shrinks the head by 120 pixels. Each false call subtracts another
     * 120, and it is made once per scan, which onCreate starts only once.
     */
    private void showScaningStateUI(boolean scan)
    {
        View scanBeltBk = findViewById(R.id.ram_accr_head_scan);
        View clearbtn = findViewById(R.id.clean_btn);
        View loHead = findViewById(R.id.head);
        View loListHeader = findViewById(R.id.ram_accr_head_listheader);
        View loContentMask = findViewById(R.id.content_mask);

        if ( scan )
        {
            scanBeltBk.setVisibility(View.VISIBLE);
            clearbtn.setVisibility(View.GONE);
            loListHeader.setVisibility(View.GONE);
            loContentMask.setVisibility(View.VISIBLE);
        }
        else
        {
            scanBeltBk.setVisibility(View.GONE);
            loListHeader.setVisibility(View.VISIBLE);
            clearbtn.setVisibility(View.VISIBLE);
            loContentMask.setVisibility(View.GONE);

            ViewGroup.LayoutParams p = loHead.getLayoutParams();
            p.height -= 120;
            loHead.setLayoutParams(p);
            loHead.requestLayout();
        }
    }

    private void scan()
    {
        // Returns early while a scan is running.
        if ( mIsScanning ) return;

        new ThreadEx("Scanning processes")
        {
            @Override
            public void run()
            {
                super.run();

                // The total is reset before scanning so updateFreeableMemoryValue shows only this
                // scan's sum.
                mIsScanning     = true;
                mFreeableMemory = 0;

                // 发送开始扫描的消息
                mHandler.sendEmptyMessage(UPDATE_SCANNING_BEGIN);

                // Skips this app's own package, so it adds neither to the freeable total nor to
                // the scanning messages; every other process adds its usage and posts its package
                // name for the path label.
                ProcessManagerEx.OnFindProcess findcallback = new ProcessManagerEx.OnFindProcess()
                {
                    @Override
                    public void onFind(ProcessManagerEx.ProcessInfo pif)
                    {
                        // 取包名
                        String path = pif.mPackageName;

                        // 更新路径显示
                        if ( !pif.mPackageName.equals(getPackageName()) )
                        {
                            mFreeableMemory += pif.mMemoryUsage;

                            //更新进程显示
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("scanning_path", path);
                            msg.what = UPDATE_SCANNING_INFO;
                            msg.setData(data);
                            mHandler.sendMessage(msg);
                        }
                    }
                };

                // 获取所有进程
                mKillingProcessList = ProcessManagerEx.getInstance().getRunningProcess(0, findcallback);
                // Sorts by memory use, largest first: for usages 50 and 80 the compare returns 1,
                // so 80 comes before 50. Explicit comparisons are used instead of subtracting the
                // long values, which could overflow once narrowed to int.
                Collections.sort(mKillingProcessList, new Comparator<ProcessManagerEx.ProcessInfo>(){
                    @Override
                    public int compare(ProcessManagerEx.ProcessInfo lhs, ProcessManagerEx.ProcessInfo rhs)
                    {
                        return (lhs.mMemoryUsage<rhs.mMemoryUsage) ? 1 : ((lhs.mMemoryUsage>rhs.mMemoryUsage)?-1:0);
                    }
                });

                // Posted only after the list is fully built and sorted, so the handler never sees
                // a partial list.
                mHandler.sendEmptyMessage(UPDATE_LIST_INFO);
            }
        }.start();
    }

    /**
     * The header checkbox is checked only when the list is not empty and the selected count equals
     * the row count; an empty list always leaves it unchecked.
     */
    private void notifyCheckbox() {
        CheckBox cb = (CheckBox) findViewById(R.id.checkbox_select);
        boolean checked = (mListViewAdapter.getItemCount() != 0 && mListViewAdapter.getSelectItemCount() == mListViewAdapter.getItemCount());
        cb.setChecked(checked);
    }

    /**
     * Each row fades from 0 to 1 alpha while sliding in from one of its own widths to the left,
     * both over 300 ms. The 0.5 delay is a fraction of that duration, so each row starts 150 ms
     * after the one before it.
     */
    private LayoutAnimationController getListAnimFadeIn()
    {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        return new LayoutAnimationController(set, 0.5f);
    }

    /**
     * View holder stored in each row's tag, so getView finds the child views once per inflated row
     * rather than on each bind.
     */
    private class ListItem
    {
        ImageView   mIcon           = null;
        TextView    mName           = null;
        TextView    mRamSize        = null;
        CheckBox    mCheckbox       = null;
    }

    /**
     * mProcessList holds the rows shown, and mSelectedProcessList holds the rows picked for
     * killing, which are matched by contains and remove.
     */
    private class ProcessListAdapter extends BaseAdapter
    {
        private LayoutInflater                      mInflater               = null;
        private List<ProcessManagerEx.ProcessInfo>  mProcessList            = null;
        private List<ProcessManagerEx.ProcessInfo>  mSelectedProcessList    = null;

        public ProcessListAdapter(Context ctn, List<ProcessManagerEx.ProcessInfo> procList)
        {
            mProcessList        = procList;
            mSelectedProcessList = new ArrayListEx<>();
            mInflater = (LayoutInflater)ctn.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public List<ProcessManagerEx.ProcessInfo> getItemList() {
            return mProcessList;
        }
        public int getItemCount() {
            return mProcessList.size();
        }
        public final List<ProcessManagerEx.ProcessInfo> getSelectItemList() {
            return mSelectedProcessList;
        }
        public int getSelectItemCount() {
            return mSelectedProcessList.size();
        }

        /**
         * true replaces the selection with a new list holding every current row; false empties it.
         * The rows, the clean button text and the header checkbox are then refreshed, in that
         * order.
         */
        public void checkAllItems(boolean check) {
            if (check) {
                mSelectedProcessList = new ArrayList<>(mProcessList);
            }
            else {
                mSelectedProcessList.clear();
            }

            notifyDataSetChanged();
            updateCleanSize();
            notifyCheckbox();
        }
        /**
         * Rows are recycled, so the checkbox state and listener are set again on every bind; the
         * new listener captures this row's info, which replaces any listener left from a previous
         * position.
         */
        public void setItemContent(final ListItem item, final ProcessManagerEx.ProcessInfo info) {
            item.mIcon.setImageDrawable(info.mIcon);
            item.mName.setText(info.mName);
            item.mRamSize.setText(ProcessManagerEx.getInstance().getMemorySizeDesc(info.mMemoryUsage));
            boolean select = mSelectedProcessList.contains(info);
            item.mCheckbox.setChecked(select);
            item.mCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    // The contains checks keep the selection free of duplicates, whatever the
                    // checkbox state was before the click.
                    if (item.mCheckbox.isChecked())
                    {
                        if (!mSelectedProcessList.contains(info))
                        {
                            mSelectedProcessList.add(info);
                        }
                    }
                    else
                    {
                        if (mSelectedProcessList.contains(info))
                        {
                            mSelectedProcessList.remove(info);
                        }
                    }

                    notifyCheckbox();
                    updateCleanSize();
                }
            });
        }

        /**
         * Only the list reference is replaced; the caller must call notifyDataSetChanged, as the
         * UPDATE_LIST_INFO handler does right after.
         */
        public void setData(List<ProcessManagerEx.ProcessInfo> data)
        {
            mProcessList = data;
        }

        @Override
        public int getCount()
        {
            return mProcessList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * A row is inflated only when there is no recycled view; otherwise the ListItem stored in
         * its tag is reused, and either way the row is bound to mProcessList at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ListItem item;
            if ( convertView == null)
            {
                convertView = mInflater.inflate(R.layout.adapter_ramaccr_listitem, parent, false);
                item        = new ListItem();

                item.mIcon    = (ImageView)convertView.findViewById(R.id.icon);
                item.mName    = (TextView) convertView.findViewById(R.id.name);
                item.mRamSize    = (TextView) convertView.findViewById(R.id.ramsize);
                item.mCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox);

                convertView.setTag(item);
            }
            else
            {
                item = (ListItem)convertView.getTag();
            }

            ProcessManagerEx.ProcessInfo info = mProcessList.get(position);
            setItemContent(item, info);

            return convertView;
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a closed screen in
     * memory; once the activity is collected, messages are dropped.
     */
    private static class HandlerEx extends Handler
    {
        private WeakReference<RamAcceleratorMainAct> m_ActReference;

        public HandlerEx(RamAcceleratorMainAct activity)
        {
            m_ActReference = new WeakReference<RamAcceleratorMainAct>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            RamAcceleratorMainAct ramAcceleratorMainAct = m_ActReference.get();
            if (ramAcceleratorMainAct != null)
            {
                switch (msg.what)
                {
                    case UPDATE_SCANNING_BEGIN:
                        ramAcceleratorMainAct.showScaningStateUI(true);
                        break;
                    case UPDATE_SCANNING_INFO:
                        ramAcceleratorMainAct.updateScanningPath(msg.getData().getString("scanning_path"));
                        ramAcceleratorMainAct.updateFreeableMemoryValue();
                        break;
                    // Order matters: the adapter gets the sorted list and is refreshed before the
                    // fade-in is set and every row is selected. checkAllItems already updates the
                    // button text and header checkbox, and mIsScanning is cleared last.
                    case UPDATE_LIST_INFO:
                        ramAcceleratorMainAct.showScaningStateUI(false);
                        ramAcceleratorMainAct.mProcessCountView.setText("" + ramAcceleratorMainAct.mKillingProcessList.size());
                        ramAcceleratorMainAct.mListViewAdapter.setData(ramAcceleratorMainAct.mKillingProcessList);
                        ramAcceleratorMainAct.mListViewAdapter.notifyDataSetChanged();
                        ramAcceleratorMainAct.mProcessListView.setLayoutAnimation(ramAcceleratorMainAct.mControllerFadeIn);
                        ramAcceleratorMainAct.mListViewAdapter.checkAllItems(true);
                        ramAcceleratorMainAct.updateCleanSize();
                        ramAcceleratorMainAct.mIsScanning = false;
                        break;
                    case UPDATE_FREE_BEGIN:
                        ramAcceleratorMainAct.showWorkingDlg(ramAcceleratorMainAct.getResources().getString(R.string.item_ramaccr_releasing));
                        break;
                    // The flag is cleared and the dialog hidden before this screen finishes; the
                    // result screen is then started with the freed size from msg.obj.
                    case UPDATE_FREE_FINISHED:
                        ramAcceleratorMainAct.mIsReleasing = false;
                        ramAcceleratorMainAct.hideWorkingDlg();
                        ramAcceleratorMainAct.finish();

                        Long freeSize = (Long)msg.obj;
                        ramAcceleratorMainAct.showFreeResultAct(freeSize);
                        break;
                }
            }
        }
    }

    /**
     * Kills each selected package except this app's own and adds up the usage recorded during the
     * scan, so the result is the scanned estimate rather than a measured change. For example, two
     * rows using 100 and 50 give 150, and an empty list gives 0.
     */
    private long freeMemory(List<ProcessManagerEx.ProcessInfo> data)
    {
        long freeMemSize = 0;

        for ( ProcessManagerEx.ProcessInfo pinfo : data )
        {
            if ( pinfo.mPackageName.equals(getPackageName()) ) continue;

            ProcessManagerEx.getInstance().killProcess(pinfo.mPackageName);
            freeMemSize += pinfo.mMemoryUsage;
        }

        return freeMemSize;
    }

    /**
     * The size is formatted here and passed as "freeMemSizeString", the key the result screen
     * reads.
     */
    private void showFreeResultAct(long freeSize) {
        Intent intent = new Intent(this, RamAccelerateFinishedAct.class);
        String freeSizeString = ProcessManagerEx.getInstance().getMemorySizeDesc(freeSize);
        intent.putExtra("freeMemSizeString", freeSizeString);
        startActivity(intent);
    }

}
