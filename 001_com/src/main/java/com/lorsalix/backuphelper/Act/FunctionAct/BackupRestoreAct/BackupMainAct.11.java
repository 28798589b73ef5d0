package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.UserKeyCheck;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWLLayoutClick;

public class BackupMainAct extends ActivityEx
{
    ThreadEx                m_thdCurrent;
    DataPrepare             dataPrepare;

    /**
     * These list the grid type numbers shown for each work state, using the numbering of
     * GridAdapterEx.obtain and TYPE_CONTRAL. Backup skips snapshots (4); restore and browse
     * include them.
     */
    static int[] ITEMS_BAK                                   = new int[]{1, 2, 3,    6};
    static int[] ITEMS_RESTORE_BROWSER                       = new int[]{1, 2, 3, 4, 6};

    static class DataChildMethod extends DataChildCommon
    {
        int                 nTitleResource;
        Common.BAK_METHOD   method;
    }
    

    static class DataChildMachine extends DataChildCommon
    {
        MachineInfo   info;
        MachineShowName showName;
    }

    static class ItemViewChildMethod
    {
        ImageView   image_header;
        TextView    text_name;
        View        viewParent;
    }

    static class ItemViewChildMachine
    {
        TextView    textName;
        View        viewParent;
    }



    static abstract class GridAdapterEx extends BaseAdapter
    {

        /**
         * Maps a grid type number to its adapter: 1 type, 2 method, 3 machine, 4 snapshot, 5
         * device copy role, 6 content. Any other number returns null.
         */
        static public GridAdapterEx obtain(BackupMainAct act, int nType, ArrayListEx listData)
        {
            GridAdapterEx dapater = null;
            switch (nType)
            {
                case 1:
                    dapater = new TypeGridAdaper(act,listData);
                    break;
                case 2: dapater = new MethodGridAdaper(act, listData);
                    break;
                case 3: dapater = new MachineGridAdaper(act, listData);
                    break;
                case 4: dapater = new SnapshotGridAdaper(act, listData);
                    break;
                case 5: dapater = new DeviceCopyRoleGridAdaper(act,listData);
                    break;
                case 6: dapater = new ContentGridAdaper(act, listData);
                    break;
            }
            return dapater;
        }

        public GridAdapterEx (BackupMainAct act,ArrayListEx listData )
        {

        }
    }

    /**
     * These values match the grid type numbers used by GridAdapterEx.obtain and by the column
     * index into m_arrBakData.
     */
    enum TYPE_CONTRAL
    {
        CONTRAL_INVALIAD(0),
        CONTRAL_TYPE(1),
        CONTRAL_METHOD(2),
        CONTRAL_MACHINE(3),
        CONTRAL_SNAPSHOT(4),
        CONTRAL_DEVOCE_COPY(5);

        int m_nValue = -1;

        TYPE_CONTRAL(int nValue)
        {
            m_nValue = nValue;
        }

        public int getValue()
        {
            return m_nValue;
        }
    }



    static class MethodGridAdaper extends GridAdapterEx
        {
            ArrayListEx<DataChildMethod> listEx;
            BackupMainAct       act;
            public MethodGridAdaper(final BackupMainAct act, final ArrayListEx listData )
            {
                super(act,listData);
                listEx  = listData;
                this.act= act;


            }
            @Override
            public int getCount() { return listEx.size(); }
            @Override
            public Object getItem(int position) { return listEx.get(position); }
            @Override
            public long getItemId(int position) { return listEx.get(position).hashCode(); }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views keep their ItemViewChildMethod in the view tag, so the child
            // lookups run only once per inflated view.
            if (convertView == null)
                convertView = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_method, parent, false);

            ItemViewChildMethod item = (ItemViewChildMethod) convertView.getTag();
            if (item == null) {
                item = new ItemViewChildMethod();
                item.text_name = (TextView) convertView.findViewById(R.id.text_name);
                item.image_header = (ImageView) convertView.findViewById(R.id.image_header);
                item.viewParent = convertView.findViewById(R.id.root);
                convertView.setTag(item);
            }

            final DataChildMethod data = listEx.get(position);
            item.text_name.setText(data.nTitleResource);
            item.image_header.setImageResource(data.nImageResource);
            ((UIWLLayoutClick)item.viewParent).setNormalColor(0xF0F0F0);
            item.viewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final ConditionParam param = new ConditionParam();
                    int[] typeUI = null;
                    ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();



                    param.state = sd.getBRWorkState();
                    param.act = act;

                    // The chosen method's title string decides two things: the storage method and
                    // which grid columns follow. Backup titles use ITEMS_BAK; restore and browse
                    // titles use ITEMS_RESTORE_BROWSER. A title not listed here leaves both null.
                    switch (data.nTitleResource)
                    {
                        case R.string.widget_text_browselocal   : param.method  = Common.BAK_METHOD.LOCAL; typeUI  = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_browsecloud   : param.method  = Common.BAK_METHOD.CLOUD; typeUI  = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_browsepc      : param.method  = Common.BAK_METHOD.PC; typeUI      = ITEMS_RESTORE_BROWSER;  break;
                        case R.string.widget_text_backuplocal   : param.method  = Common.BAK_METHOD.LOCAL; typeUI = ITEMS_BAK; break;
                        case R.string.widget_text_backupcloud   : param.method  = Common.BAK_METHOD.CLOUD; typeUI = ITEMS_BAK; break;
                        case R.string.widget_text_backuppc      : param.method  = Common.BAK_METHOD.PC; typeUI    = ITEMS_BAK; break;
                        case R.string.widget_text_restorelocal  : param.method  = Common.BAK_METHOD.LOCAL; typeUI = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_restorecloud  : param.method  = Common.BAK_METHOD.CLOUD; typeUI = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_restorepc     : param.method  = Common.BAK_METHOD.PC; typeUI   = ITEMS_RESTORE_BROWSER; break;
                    }
                    final int[] typeUItmp = typeUI;
                    // Column 2 is the method grid. It is hidden with the column set chosen above
                    // before the loading work starts.
                    act.hideGrid(typeUItmp, 2, true);

                    // The worker waits here for the scan result. The result is polled once a
                    // second until retPc leaves INVALID, so it must be set from outside this
                    // thread.
                    act.m_thdCurrent = new ThreadEx("GetDataByMethod")
                    {
                        private Runnable m_r = new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

                                    if (param.method == Common.BAK_METHOD.PC )
                                    {
                                        // retPc is reset to INVALID before the scan activity
                                        // starts. Without the reset, a SUCCEED or FAILED left over
                                        // from an earlier scan would end the wait at once.
                                        act.retPc  = RESULT_PCSACN.INVALID;
                                        Intent intent = new Intent(act, ScanAct.class);
                                        act.startActivityForResult(intent, 9);
                                        // Wait until the scan activity reports its result
                                        while (act.retPc == RESULT_PCSACN.INVALID) ThreadEx.Sleep(1000);
                                        // Any result other than SUCCEED marks the run as
                                        // interrupted and resets retPc. The finally block then
                                        // calls updateUI instead of showing the next grid.
                                        if (act.retPc != RESULT_PCSACN.SUCCEED)
                                        {
                                            act.m_bIsInterrupt = true;
                                            act.retPc  = RESULT_PCSACN.INVALID;
                                            return;
                                        }
                                        act.retPc  = RESULT_PCSACN.INVALID;
                                    }
                                    else if(param.method == Common.BAK_METHOD.CLOUD )
                                    {
                                        // A cloud method needs a signed-in user. Without sign-in,
                                        // the sign-in activity is opened on the UI thread and this
                                        // run ends; finally still closes the dialog.
                                        if (!usp.getSignin())
                                        {
                                            class NotifyImp extends ActCmn.Notify{
                                                @Override
                                                public void onNotify()
                                                {
                                                    Intent intent = new Intent(act, AccountSigninAct.class);
                                                    act.startActivityForResult(intent, 11);
                                                }
                                            }
                                            act.sendNotify(new NotifyImp());
                                            return;
                                        }
                                        // The user key is checked once. If the flag is still false
                                        // after UserKeyCheck.check(), an error is reported and the
                                        // run stops.
                                        if (!usp.hasUserKeyChecked())
                                        {

                                            UserKeyCheck.check();
                                            if (!usp.hasUserKeyChecked())
                                            {
                                                act.notifyListenerCommon.OnError(R.string.sysnotify_main_bakres_exception);
                                                return;
                                            }
                                        }
                                    }

                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_METHOD);
                                    dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon);
                                    return;
                                }
                                finally
                                {
                                    // The finally block runs on every exit, including the early
                                    // returns for a failed scan or missing sign-in. It stops this
                                    // thread's looper so Looper.loop() in run() returns and the
                                    // thread can end. The UI is then told to refresh and to close
                                    // the working dialog.
                                    ThreadEx.Sleep(1000);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();
                                    SignatureMgr.getInstance().setNeedSave();

                                    class NotifyImp extends ActCmn.Notify{
                                        @Override
                                        public void onNotify()
                                        {
                                            // When the run was interrupted, the UI is reset and
                                            // the method slot is left unfilled. Otherwise slot 2
                                            // of m_arrBakData takes the chosen method's image and
                                            // data before the grid is shown again.
                                            if (act.m_bIsInterrupt) act.updateUI();
                                            else
                                            {
                                                act.m_arrBakData[2].nImageResource = data.nImageResource;
                                                act.m_arrBakData[2].objDisplay = data;
                                                act.displayGird(typeUItmp, 2, true);
                                            }
                                            act.hideWorkingDlg();
                                        }
                                    }
                                    act.sendNotify(new NotifyImp());

                                }
                            }
                        };
                        // Looper.prepare() must come before the Handler is created, because the
                        // Handler binds to this thread's looper. m_r is posted first and only runs
                        // once Looper.loop() starts. The loop keeps spinning until m_r's finally
                        // block quits it.
                        @Override
                        public void run()
                        {
                            super.run();
                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }
                    };
                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });

            return convertView;
        }
    }


    static class MachineGridAdaper extends GridAdapterEx
    {
        ArrayListEx<DataChildMachine> listEx;
        BackupMainAct       act;
        public MachineGridAdaper(final BackupMainAct act, ArrayListEx listData )
        {
            super(act,listData);
            listEx = listData;
            this.act= act;
        }
        @Override
        public int getCount() { return listEx.size(); }
        @Override
        public Object getItem(int position) { return listEx.get(position); }
        @Override
        public long getItemId(int position) { return listEx.get(position).hashCode(); }

        @Override
        public View getView(final int position, View convertView,ViewGroup parent)
        {
            if (convertView == null)
                convertView = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_machine, parent, false);

            ItemViewChildMachine item = (ItemViewChildMachine) convertView.getTag();
            if(item == null)
            {
                item = new ItemViewChildMachine();
                item.textName 		= (TextView) 	convertView.findViewById(R.id.text_name);
                item.viewParent     = convertView.findViewById(R.id.root);
                convertView.setTag(item);
            }

            ((UIWLLayoutClick)item.viewParent).setNormalColor(0xF5F5F5);
            final DataChildMachine data = listEx.get(position);
            item.textName.setText(data.showName.strShowName);
            item.viewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final ConditionParam param = new ConditionParam();
                    ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

                    param.state = sd.getBRWorkState();
                    param.method= sd.getBRMethod();
                    // The machine name is read from the list at click time. The click therefore
                    // reflects the list's current item at this position.
                    param.strMachineName = listEx.get(position).info.strMachineName;             // 指定机器名(被选中的)
                    param.act   = act;
                    int[] itemUiTmp = null;
                    // The column set comes from the current work state. BACKUP uses ITEMS_BAK,
                    // RESTORE and BROWSE share ITEMS_RESTORE_BROWSER, and any other state leaves
                    // itemUi null.
                    switch (param.state)
                    {
                        case BACKUP : itemUiTmp  = ITEMS_BAK;                break;
                        case RESTORE:
                        case BROWSE : itemUiTmp  = ITEMS_RESTORE_BROWSER ;   break;
                    }
                    final int[] itemUi = itemUiTmp;
                    act.hideGrid(itemUi, 3, true);

                    act.m_thdCurrent = new ThreadEx("GetDataByMechine")
                    {
                        private Runnable m_r = new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_MACHINE);
                                    // Only a refresh that both fails and is marked interrupted
                                    // resets the UI here. A failed refresh without the interrupt
                                    // flag still falls through and fills slot 3.
                                    if(!dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon) && act.m_bIsInterrupt)
                                    {
                                        ThreadEx.Sleep(1000);
                                        class NotifyImp extends ActCmn.Notify{
                                            @Override
                                            public void onNotify() {
                                                act.updateUI();
                                                act.hideWorkingDlg();
                                            }
                                        }
                                        act.sendNotify(new NotifyImp());
                                        return;
                                    }

                                    // Slot 3 of m_arrBakData holds the selected machine and shows
                                    // the generic machine icon.
                                    act.m_arrBakData[3].objDisplay = data;
                                    act.m_arrBakData[3].nImageResource = R.mipmap.ic_machine;

                                    // The one-second pause comes before the UI is notified, on
                                    // both the success and the interrupted path.
                                    ThreadEx.Sleep(1000);
                                    class NotifyImp extends ActCmn.Notify{
                                        @Override
                                        public void onNotify() {
                                            act.displayGird(itemUi, 3, true);
                                            act.hideWorkingDlg();
                                        }
                                    }
                                    act.sendNotify(new NotifyImp());
                                    return;
                                }
                                finally
                                {
                                    // Quitting the looper is what lets Looper.loop() in run()
                                    // return and the thread finish.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();
                                    SignatureMgr.getInstance().setNeedSave();
                                }

                            }
                        };
                        @Override
                        public void run()
                        {
                            super.run();
                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }
                    };

                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });
            return convertView;
        }
    }
    static class ConditionParam
    {
        Common.BAK_METHOD             method;
        String                        strMachineName;
        Common.CORE_LOGIC_WORK_STATE  state;
        BackupMainAct                 act = null;


        /**
         * Each ConditionParam gets its own fresh ParamSnapshot, so a new request never shares one
         * with an earlier request.
         */
        ParamSnapshot         paramSnapshot = new ParamSnapshot();
        DeviceCopyRole        deviceCopyRole;
    }

    abstract static class DataPrepareMrg
    {
        abstract boolean refreshData(BakData[] arrData, ConditionParam param, NotifyListener notify);
    }

    /**
     * Releasing Back on the working dialog stops the data thread. Returning false lets the dialog
     * still handle the key itself.
     */
    private DialogInterface.OnKeyListener m_dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
            {
                exitDataThread();
            }
            return false;
        }
    };
    NotifyListenerCommon         notifyListenerCommon = new NotifyListenerCommon(this);
    /**
     * The array has one slot per grid column, indexed by the same type numbers as ITEMS_BAK and
     * ITEMS_RESTORE_BROWSER. Index 0 is unused by those lists, and 6 is the highest index, so the
     * length is 7.
     */
    BakData[]   m_arrBakData                          = new BakData[7];
    /**
     * This is set when a worker run is stopped early. The worker's UI notify then resets the
     * screen instead of advancing to the next grid.
     */
    private boolean             m_bIsInterrupt         = false;
    /**
     * This carries the scan activity's result to the waiting worker thread. INVALID means no
     * result yet.
     */
    private RESULT_PCSACN       retPc                  = RESULT_PCSACN.INVALID;
    enum RESULT_PCSACN          { INVALID, SUCCEED, FAILED }
}
