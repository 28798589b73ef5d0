package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Composite.UIWSwipeListViewInScorll;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWSwipeviewLayoutInScroll;

public class BackupMainAct extends ActivityEx {

    DataPrepare dataPrepare;

    static class DataChildType extends DataChildCommon{
        int nTitleResource;
        int nImageResource;
        Common.CORE_LOGIC_WORK_STATE state;
    }

    static class DataChildMethod extends DataChildCommon{
        int nTitleResource;
        int nImageResource;
        Common.BAK_METHOD method;
    }

    static class DataChildMachine extends  DataChildCommon{
        MachineInfo info;
        MachineShowName showName;
    }

    static class DataChildContent extends DataChildCommon {
        int nTitleResource;
        int nImageResource;
        int nType ;
        boolean bHasDetail;
        Common.SingleInfo infoSelectSummary;
        Common.SingleInfo infoSrc;
    }

    static class DataChildDeviceCopyRoles extends DataChildCommon {
        int nTitleResource;
        int nImageResource;
        boolean bIsServer;
    }

    /**
     * The numeric values match the nType cases in GridAdapterEx.obtain for 1 to 5. Snapshot uses 4
     * and device copy uses 5.
     */
    enum TYPE_CONTRAL {
        CONTRAL_INVALIAD(0),
        CONTRAL_TYPE(1),
        CONTRAL_METHOD(2),
        CONTRAL_MACHINE(3),
        CONTRAL_SNAPSHOT(4),
        CONTRAL_DEVOCE_COPY(5);

        int m_nValue = -1;
        TYPE_CONTRAL(int nValue) {
            m_nValue = nValue;
        }

        public int getValue() {
            return m_nValue;
        }

    }

    static class ParamSnapshot{
        int nSnapshotIndex;
        boolean bSelectUnpackedFileList;
    }

    /**
     * Selection state passed down the chain of refreshes; each level builds a new instance for the
     * next one.
     */
    static class ConditionParam {
        BackupMainAct act = null;
        Common.CORE_LOGIC_WORK_STATE state;
        Common.BAK_METHOD method;
        DeviceCopyRole deviceCopyRole;
        String strMachineName;

        ParamSnapshot paramSnapshot = new ParamSnapshot();
    }

    enum DeviceCopyRole {
        RECVER,
        SENDER
    }

    /**
     * When set, finished refreshes are not copied into the caller's data and queued error popups
     * are suppressed.
     */
    private boolean m_bIsInterrupt = false;

    interface NotifyListener {
        public void OnError(String strNotify);
        public void OnError(int nError);
        public void onCommplete();

    }

    /**
     * Default listener: the string error and completion are ignored, and only the int error is
     * shown, as a string resource id.
     */
    static class NotifyListenerCommon implements BackupMainAct.NotifyListener {
        public NotifyListenerCommon(BackupMainAct context) {
            act = context;
        }
        @Override
        public void OnError(String strNotify) {

        }

        @Override
        public void OnError(int nError) {

            // The popup is posted through the activity's notify mechanism rather than shown
            // directly, so OnError(int) can be called from any thread that prepares data.
            class NotifyImp extends ActCmn.Notify {
                @Override
                public void onNotify() {
                    AppMain             am      = (AppMain)act.getApplication();
                    LogicControlCenter  lcc     = am.getLCC();
                    // Only the UI driver result is kept; the share driver, backup driver and
                    // preferences are fetched and their results discarded.
                    lcc.GetShareDv();
                    lcc.GetBackupDv();
                    lcc.getUserSharedPerfs();
                    UIDriver            uidv    = lcc.GetUIDv();
                    // The error text is dropped once the activity is interrupted. The resource id
                    // is resolved when the posted notify runs, not when OnError is called.
                    if(!act.m_bIsInterrupt) {
                        uidv.popSysNotify(act,act.getResources().getString(nError));
                    }
                }
            }
            act.sendNotify(new NotifyImp());
        }

        @Override
        public void onCommplete() {
        }

        BackupMainAct act;
    }

    /**
     * One row of the screen: objDisplay is the chosen child shown in the header, and childs holds
     * the options offered in its grid.
     */
    static class BakData {
        Object objDisplay;
        int nImageResource;
        ArrayListEx childs = new ArrayListEx();
    }

    static class DataPrepareMrgType extends DataPrepareMrg {

        @Override
        boolean refreshData(BakData[] arrBakData, BackupMainAct.ConditionParam param, BackupMainAct.NotifyListener notifyListener) {
            // Slots 0 and 1 stay null in the temporary array, and only slots 2 to 6 are built and
            // later copied back, so the caller's type and slot 1 entries are never replaced by
            // this refresh.
            BakData[] arrBakDataTmp = new BakData[7];
            arrBakDataTmp[2] = new BakData();
            arrBakDataTmp[3] = new BakData();
            arrBakDataTmp[4] = new BakData();
            arrBakDataTmp[6] = new BakData();
            arrBakDataTmp[5] = new BakData();

            fillContentData(arrBakDataTmp);

            boolean             bException = false;
            AppMain             am      = AppMain.GetApplication();
            LogicControlCenter  lcc     = am.getLCC();
            UserSharedPrefs     usp     = lcc.getUserSharedPerfs();
            Common.CORE_LOGIC_WORK_STATE state = param.state;

            // Outside device copy, the default method is chosen by sign-in: cloud when signed in,
            // local otherwise. This is written into the caller's param, so the caller sees the
            // change after the call returns.
            if(param.state != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {

                if (usp.getSignin()) {
                    param.method = Common.BAK_METHOD.CLOUD;
                } else {
                    param.method = Common.BAK_METHOD.LOCAL;
                }

                {
                    ArrayListEx<DataChildMethod> dataMethods = arrBakDataTmp[2].childs;
                    dataMethods.clear();
                    DataChildMethod methodLocal = new DataChildMethod();
                    methodLocal.method = Common.BAK_METHOD.LOCAL;
                    DataChildMethod methodCloud = new DataChildMethod();
                    methodCloud.method = Common.BAK_METHOD.CLOUD;
                    DataChildMethod methodPC = new DataChildMethod();
                    methodPC.method = Common.BAK_METHOD.PC;
                    dataMethods.add(methodLocal);
                    dataMethods.add(methodCloud);
                    dataMethods.add(methodPC);
                    // Only BACKUP, RESTORE and BROWSE set the resources. For any other state the
                    // three method entries keep image and title resource 0.
                    switch (state) {
                        case BACKUP:
                            methodLocal.nImageResource = R.mipmap.ic_solu_backup_local;
                            methodLocal.nTitleResource = R.string.widget_text_backuplocal;
                            methodCloud.nImageResource = R.mipmap.ic_solu_backup_cloud;
                            methodCloud.nTitleResource = R.string.widget_text_backupcloud;
                            methodPC.nImageResource = R.mipmap.ic_solu_backup_pc;
                            methodPC.nTitleResource = R.string.widget_text_backuppc;
                            break;
                        case RESTORE:
                            methodLocal.nImageResource = R.mipmap.ic_solu_restore_local;
                            methodLocal.nTitleResource = R.string.widget_text_restorelocal;
                            methodCloud.nImageResource = R.mipmap.ic_solu_restore_cloud;
                            methodCloud.nTitleResource = R.string.widget_text_restorecloud;
                            methodPC.nImageResource = R.mipmap.ic_solu_restore_pc;
                            methodPC.nTitleResource = R.string.widget_text_restorepc;
                            break;
                        case BROWSE:
                            methodLocal.nImageResource = R.mipmap.ic_solu_browse_local;
                            methodLocal.nTitleResource = R.string.widget_text_browselocal;
                            methodCloud.nImageResource = R.mipmap.ic_solu_browse_cloud;
                            methodCloud.nTitleResource = R.string.widget_text_browsecloud;
                            methodPC.nImageResource = R.mipmap.ic_solu_browse_pc;
                            methodPC.nTitleResource = R.string.widget_text_browsepc;
                            break;
                    }
                }
                // Here the first entry (local) is always the displayed method, even when
                // param.method was just set to cloud. The nested refresh is handed a fresh
                // ConditionParam carrying that method. The nested refresh goes through the
                // activity's dataPrepare for CONTRAL_METHOD. If it returns false, the failure is
                // reported but the data is still copied back.
                if (arrBakDataTmp[2].childs.size() > 0) {
                    DataChildMethod dataMethod = null;
                    dataMethod = (DataChildMethod) arrBakDataTmp[2].childs.get(0);
                    ConditionParam paramEnumMachine = new ConditionParam();
                    paramEnumMachine.state = param.state;
                    paramEnumMachine.method = dataMethod.method;
                    paramEnumMachine.act = param.act;
                    arrBakDataTmp[2].nImageResource = dataMethod.nImageResource;
                    arrBakDataTmp[2].objDisplay = arrBakDataTmp[2].childs.get(0);
                    DataPrepareMrg dataPrepareMrg = param.act.dataPrepare.obtion(BackupMainAct.TYPE_CONTRAL.CONTRAL_METHOD);
                    if (!dataPrepareMrg.refreshData(arrBakDataTmp, paramEnumMachine, notifyListener)) {
                        bException = true;
                    }
                }
            } else {
                // In device copy, the receiver is added before the sender and is shown as the
                // default role. Only the sender entry has bIsServer set to true.
                ArrayListEx<DataChildDeviceCopyRoles> dataDeviceCopyRoles = arrBakDataTmp[5].childs;
                dataDeviceCopyRoles.clear();
                DataChildDeviceCopyRoles deviceCopyRolesSend = new DataChildDeviceCopyRoles();
                deviceCopyRolesSend.nImageResource = R.mipmap.ic_devicecopy_sender;
                deviceCopyRolesSend.bIsServer = true;
                deviceCopyRolesSend.nTitleResource = R.string.item_devicecopy_sender;
                DataChildDeviceCopyRoles deviceCopyRolesRecv = new DataChildDeviceCopyRoles();
                deviceCopyRolesRecv.nImageResource = R.mipmap.ic_devicecopy_receiver;
                deviceCopyRolesRecv.bIsServer = false;
                deviceCopyRolesRecv.nTitleResource = R.string.item_devicecopy_receiver;
                dataDeviceCopyRoles.add(deviceCopyRolesRecv);
                dataDeviceCopyRoles.add(deviceCopyRolesSend);
                // This branch runs only when the state is DEVICE_COPY, so this check always holds
                // here.
                if(state == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                    arrBakDataTmp[5].nImageResource = deviceCopyRolesRecv.nImageResource;
                    arrBakDataTmp[5].objDisplay = deviceCopyRolesRecv;
                }
            }
            // If the activity was interrupted while the data was being built, the caller's array
            // is left exactly as it was. The listener is still told the refresh completed, and the
            // return value still reports any failure from the method refresh.
            if(!param.act.m_bIsInterrupt) {
                arrBakData[2] = arrBakDataTmp[2];
                arrBakData[3] = arrBakDataTmp[3];
                arrBakData[4] = arrBakDataTmp[4];
                arrBakData[6] = arrBakDataTmp[6];
                arrBakData[5] = arrBakDataTmp[5];
            }
            notifyListener.onCommplete();
            return !bException;
        }
    }

    abstract static class DataPrepareMrg {
        abstract boolean refreshData(BakData[] arrBakData, ConditionParam param, NotifyListener notifyListener);
    }

    class ItemType extends Item{
        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            BackupMainAct.DataChildType dataChildType = (BackupMainAct.DataChildType)data.objDisplay;
            if(dataChildType == null){
                text_name.setText("");
                image_header.setImageBitmap(null);
            }else{
                text_name.setText(dataChildType.nTitleResource);
                image_header.setImageResource(dataChildType.nImageResource);
            }
        }

        /**
         * objDisplay is not null-checked here, unlike the other items, so an empty type selection
         * fails on the cast's field access.
         */
        @Override
        public void setItemDataToShared(BakData data) {
            AppMain am = AppMain.GetApplication();
            LogicControlCenter lcc = am.getLCC();
            ShareDriver sd = lcc.GetShareDv();
            BackupMainAct.DataChildType dataChildType = (BackupMainAct.DataChildType)data.objDisplay;
            sd.setBRWorkState(dataChildType.state);
        }
    }

    class ItemMethod extends Item{

        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            BackupMainAct.DataChildMethod dataChildMethod = (BackupMainAct.DataChildMethod) data.objDisplay;
            if(dataChildMethod == null){
                text_name.setText("");
                image_header.setImageBitmap(null);
            }else{
                text_name.setText(dataChildMethod.nTitleResource);
                image_header.setImageResource(((BackupMainAct.DataChildMethod) data.objDisplay).nImageResource);
            }

        }

        @Override
        public void setItemDataToShared(BakData data) {
            // With no method selected, the share driver keeps its previous method.
            if(data.objDisplay != null) {
                AppMain am = AppMain.GetApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sd = lcc.GetShareDv();
                BackupMainAct.DataChildMethod dataChildMethod = (BackupMainAct.DataChildMethod) data.objDisplay;
                sd.setBRMethod(dataChildMethod.method);
            }
        }

    }

    class ItemMachine extends Item{
        TextView text_machineinfo;

        TextView text_machine_destory;

        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            // The machine line is hidden for cloud and local methods and shown for every other
            // method. It reads the method already stored in the share driver, so
            // setItemDataToShared on the method item must run first.
            Common.BAK_METHOD eMethod = AppMain.GetApplication().getLCC().GetShareDv().getBRMethod();
            if(eMethod == Common.BAK_METHOD.CLOUD || eMethod == Common.BAK_METHOD.LOCAL){
                text_machineinfo.setVisibility(View.GONE);
            }else{
                text_machineinfo.setVisibility(View.VISIBLE);
            }
            BackupMainAct.DataChildMachine dataChildMachine = (BackupMainAct.DataChildMachine)data.objDisplay;
            if(dataChildMachine == null){
                text_name.setText("");
                image_header.setImageBitmap(null);
                text_machineinfo.setText("");
            }else{
                MachineInfo mi = dataChildMachine.info;
                text_name.setText(dataChildMachine.showName.strShowName);
                image_header.setImageResource(data.nImageResource);
                // Displayed as file count, unit, separator, size. For example, 120 files of 2 MB
                // shows the count 120 followed by the unit text, the separator and the formatted
                // size.
                text_machineinfo.setText(String.valueOf(mi.nFileCount) + BackupMainAct.this.getResources().getString(R.string.combine_unit_files) + BackupMainAct.this.getResources().getString(R.string.combine_mid_stick) + Util.getSizeDisplayString(mi.lFileSize));
            }
        }

        @Override
        public void setItemDataToShared(BakData data) {
            AppMain am = AppMain.GetApplication();
            LogicControlCenter lcc = am.getLCC();
            ShareDriver sd = lcc.GetShareDv();
            BackupMainAct.DataChildMachine dataChildType = (BackupMainAct.DataChildMachine)data.objDisplay;
            if(dataChildType != null){
                // The stored value is the machine name, not the display name shown in text_name.
                sd.setBRSelectMachine(dataChildType.showName.strMachineName);
            }
        }

    }

    class ItemContent extends Item{

        TextView text_info;
        TextView text_all;
        TextView text_none;

        @Override
        void setGridContent(BakData data) {
            ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
            if (sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE) {
                (( UIWSwipeListViewInScorll) gridViewContent).enableSwipte(false);
            }else{
                (( UIWSwipeListViewInScorll) gridViewContent).enableSwipte(true);
            }
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            // Types 1 to 3 add one to the total when they have any selection. Every other type
            // adds its full selected count. For example, a type-1 entry with 40 items plus a
            // type-4 entry with 12 gives 13.
            int nCount = 0;
            for(int i = 0; i < data.childs.size(); i++){
                BackupMainAct.DataChildContent dataChildContent = (BackupMainAct.DataChildContent)data.childs.get(i);
                if (dataChildContent != null &&  dataChildContent.infoSelectSummary != null) {
                    switch (dataChildContent.nType) {
                        // these content types count as one entry each when selected
                        case 1:
                        case 2:
                        case 3:
                            if (dataChildContent.infoSelectSummary.nCount > 0) {
                                nCount++;
                            }
                            break;
                        default:
                            nCount += dataChildContent.infoSelectSummary.nCount;
                            break;
                    }
                }
            }
            String strContent = "";
            String strInfo = "";
            ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
            switch (sd.getBRWorkState()) {
                case BACKUP:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_backup);
                    strInfo = "(" + nCount + BackupMainAct.this.getString(R.string.notify_operate_result_file_count) + ")";
                    break;
                case RESTORE:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_restore);
                    strInfo = "(" + nCount + BackupMainAct.this.getString(R.string.notify_operate_result_file_count) + ")";
                    break;
                // Browse shows no count, so strInfo stays empty.
                case BROWSE:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_browser);
                    break;
                // DEVICE_COPY has no break and falls into default, which does nothing more.
                case DEVICE_COPY:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_devicecopy);
                    strInfo = "(" + nCount + BackupMainAct.this.getString(R.string.notify_operate_result_file_count) + ")";
                default:
                    break;
            }
            text_info.setText(strInfo);
            text_name.setText(strContent);
            // Swiping on the group and on its list is turned off only in BROWSE, matching
            // setGridContent.
            if (sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE) {
                ((UIWSwipeviewLayoutInScroll)lay_group).enableSwipe(false);
            }else{
                ((UIWSwipeviewLayoutInScroll)lay_group).enableSwipe(true);
            }
        }

        @Override
        public void setItemDataToShared(BakData data) {

        }

    }

    class ItemDeviceCopy extends Item{

        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            BackupMainAct.DataChildDeviceCopyRoles dataChildDeviceCopyRoles = (BackupMainAct.DataChildDeviceCopyRoles)data.objDisplay;
            if(dataChildDeviceCopyRoles == null){
                text_name.setText("");
                image_header.setImageBitmap(null);
            }else{
                text_name.setText(dataChildDeviceCopyRoles.nTitleResource);
                image_header.setImageResource(data.nImageResource);
            }
        }

        @Override
        public void setItemDataToShared(BakData data) {
            ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
            BackupMainAct.DataChildDeviceCopyRoles dataChildDeviceCopyRoles = (BackupMainAct.DataChildDeviceCopyRoles)data.objDisplay;
            // The work state is forced to DEVICE_COPY even when no role is selected. The server
            // flag is updated only when a role is present.
            sd.setBRWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
            if(dataChildDeviceCopyRoles != null){
                sd.setBRDeviceCopyModeServer(dataChildDeviceCopyRoles.bIsServer);
            }
        }
    }

    abstract static class GridAdapterEx extends BaseAdapter {
        public GridAdapterEx(BackupMainAct act, ArrayListEx arrData) {

        }

        /**
         * nType selects the adapter: 1 type, 2 method, 3 machine, 4 snapshot, 5 device-copy role,
         * 6 content. Any other value, including 0, returns null, which then goes to setAdapter.
         */
        public static GridAdapterEx obtain(BackupMainAct act,int nType, ArrayListEx listData){
            GridAdapterEx dapater = null;
            switch (nType) {
                case 1:
                    dapater = new TypeGridAdaper(act,listData);
                    break;
                case 2:
                    dapater = new MethodGridAdaper(act,listData);
                    break;
                case 3:
                    dapater = new MachineGridAdaper(act,listData);
                    break;
                case 4:
                    dapater = new SnapshotGridAdaper(act, listData);
                    break;
                case 5:
                    dapater = new DeviceCopyRoleGridAdaper(act, listData);
                    break;
                case 6:
                    dapater = new ContentGridAdaper(act, listData);
                    break;
            }
            return dapater;
        }
    }


}
