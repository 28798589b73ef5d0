package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVListAct;
import com.lorsalix.backuphelper.Midware.AppBrowser.Act.AppListAct;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.ContactBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.HistoryCallBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.SMSBroswerAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageListAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.R;

import java.util.ArrayList;

public class BackupMainAct
        extends ActivityEx
{
    abstract static class DataPrepareMrg
    {
        abstract boolean refreshData(BakData[] arrData, ConditionParam param, NotifyListener listener);
    }

    static class DataChildContent extends DataChildCommon
    {
        int                  nTitleResource;
        int                  nImageResource;
        boolean              bHasDetail;
        Common.SingleInfo    infoSelectSummary;
        Common.SingleInfo    infoSrc;
        /**
         * 数据类别
         */
        int                  nType;
    }

    private RESULT_PCSACN retPc = RESULT_PCSACN.INVALID;

    enum RESULT_PCSACN{
        INVALID,
        SUCCEED,
        FAILED
    }

    ThreadEx            m_thdCurrent                = null;
    boolean             m_bBrowsing                 = false;
    boolean             m_bIsCreateBKM=false;
    BakData[]           m_arrBakData                = new BakData[7];
    int                 nCurrentFilter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        AppMain                 am              = (AppMain) getApplication();
        LogicControlCenter      lcc             = am.getLCC();
        BackupDriver            backupdv        = lcc.GetBackupDv();
        UIDriver                uidv            = lcc.GetUIDv();
        ShareDriver             sharedv         = lcc.GetShareDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();

        switch (requestCode)
        {
            case 9:
                if(resultCode == RESULT_OK){
                    ServerScanHelper.getInstance().beginMatch();
                    retPc = RESULT_PCSACN.SUCCEED;
                }
                else{
                    retPc = RESULT_PCSACN.FAILED;
                }
                return;

            case 10:
                if(!usp.getSignin()){
                    finish();
                    return;
                }
                break;
            case 7:
            case 8:
                if(resultCode ==  RESULT_OK){
                    finish();
                }
                break;
        }
        class ThreadRelease extends ThreadEx
        {
            public  boolean bWorkDone = false;

            public  ThreadRelease(String strThreadName)
            {
                super(strThreadName);
            }

            @Override
            public void run()
            {
                super.run();
                if(sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY && sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BACKUP)
                {
                    if(sharedv.getSelectUnpackedFileList())
                    {
                        if(uidv.getImageLoader() != null)
                        {
                            backupdv.releaseImageLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                        if(uidv.getAVLoader() != null)
                        {
                            if(uidv.getAVLoader() instanceof VideoLoaderForUnpackedFile)
                            {
                                backupdv.releaseVideoLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                            else if(uidv.getAVLoader() instanceof MusicLoaderForUnpackedFile)
                            {
                                backupdv.releaseMusicLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                        }
                        if(uidv.getAppLoader() != null)
                        {
                            backupdv.releaseAppLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                    }
                    else
                    {
                        if(uidv.getImageLoader() != null)
                        {
                            backupdv.releaseImageLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                        if(uidv.getAVLoader() != null)
                        {
                            if(uidv.getAVLoader() instanceof VideoLoaderForSnapshot)
                            {
                                backupdv.releaseVideoLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                            else if(uidv.getAVLoader() instanceof MusicLoaderForSnapshot)
                            {
                                backupdv.releaseMusicLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                        }
                        if(uidv.getAppLoader() != null)
                        {
                            backupdv.releaseAppLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }

                    }
                }
                uidv.setImageLoader(null);
                uidv.setAVLoader(null);
                uidv.setAppLoader(null);

                if(m_bIsCreateBKM){
                    releaseBkMgr();
                }
                m_bBrowsing     = false;
                bWorkDone       = true;
            }
        }

        ThreadRelease td = new ThreadRelease("releaseBkMgr");
        td.start();
        m_thdCurrent = td;

        // wait at most 3 seconds for the release, then force the data thread to exit
        long lBeginTime = System.currentTimeMillis();
        while(false == td.bWorkDone)
        {
            if(System.currentTimeMillis() - lBeginTime >= 3000L)
            {
                exitDataThread();
                break;
            }
            ThreadEx.Sleep(10);
        }
        td.Join();

        if(resultCode != RESULT_CANCELED) {

            Common.SingleInfo singleInfoSelect = null;
            switch(requestCode)
            {
                case 0:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[6].childs.get(1)).infoSelectSummary;
                    break;
                case 1:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[6].childs.get(2)).infoSelectSummary;
                    break;
                case 2:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[6].childs.get(3)).infoSelectSummary;
                    break;
                case 3:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[6].childs.get(11)).infoSelectSummary;
                    break;
                case 4:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[6].childs.get(10)).infoSelectSummary;
                    break;
                case 5:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[6].childs.get(12)).infoSelectSummary;
                    break;
                case 6:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[6].childs.get(14)).infoSelectSummary;
                    break;
            }

            if(singleInfoSelect != null)
            {
                switch(requestCode)
                {
                    case 0:
                        {
                            Object listRet = sharedv.popShareData(ContactBroswerAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[1];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[1];
                                }
                            }
                        }
                        break;
                    case 1:
                        {
                            Object listRet = sharedv.popShareData(HistoryCallBroswerAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[2];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[2];
                                }
                            }
                        }
                        break;
                    case 2:
                        {
                            Object listRet = sharedv.popShareData(SMSBroswerAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[3];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[3];
                                }
                            }
                        }
                        break;
                    case 3:
                        {
                            Object listRet = sharedv.popShareData(ImageListAct.class.getName() + "select");
                            if (listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if (singleInfoSelect.nCount > 0) {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[11];
                                } else {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[11];
                                }
                            }
                        }
                        break;
                    case 4:
                        {
                            Object listRet = sharedv.popShareData(AVListAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[10];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[10];
                                }
                            }
                        }
                        break;
                    case 5:
                        {
                            Object listRet = sharedv.popShareData(AVListAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[12];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[12];
                                }
                            }
                        }
                        break;
                    case 6:
                        {
                            Object listRet = sharedv.popShareData(AppListAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[14];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[14];
                                }
                            }
                        }
                        break;
                }
                updateUI();
            }
        }
    }

    public static ArrayListEx getSelectList(int nType, int nCurrentFilter, Common.SingleInfo singleInfoSelect, Common.SingleInfo singleInfoSrc)
    {
        ArrayListEx listRet = null;
        if(singleInfoSelect != null)
        {
            if((Common.BAK_TYPE.MASK[nType] & nCurrentFilter) == 0)
            {
                listRet = singleInfoSelect.listInfo;
            }
            else if(singleInfoSelect.nCount == 0)
            {
                listRet = singleInfoSelect.listInfo;
            }
            else if(singleInfoSelect.listInfo.size() == 0)
            {
                // nothing picked individually: select everything from the source
                switch(nType)
                {
                    case 1:
                    case 2:
                    case 3:
                        singleInfoSelect.listInfo.addAll(singleInfoSrc.listInfo);
                        listRet = singleInfoSelect.listInfo;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        for(int i = 0; i < singleInfoSrc.nCount; i++)
                        {
                            singleInfoSelect.listInfo.add(Integer.valueOf(i));
                        }
                        listRet = singleInfoSelect.listInfo;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                listRet = singleInfoSelect.listInfo;
            }
        }
        return listRet;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ShareDriver sharedv = AppMain.GetApplication().getLCC().GetShareDv();
        if(sharedv.getBRMethod() == Common.BAK_METHOD.PC)
        {
            ServerScanHelper.getInstance().endMatch();
            ServerScanHelper.getInstance().disconnect();
        }
    }

    private void setGroupClickListener(View vGroup, final View vChild, final ImageView imageArrow)
    {
        vGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Object obj = imageArrow.getTag();
                boolean bIsExplan;
                if(obj == null)
                {
                    bIsExplan = true;
                }
                else
                {
                    bIsExplan = (Boolean) imageArrow.getTag();
                }
                if(bIsExplan)
                {
                    vChild.setVisibility(View.GONE);
                    imageArrow.setImageResource(R.mipmap.icon_arrow_up);
                    imageArrow.setTag(Boolean.valueOf(false));
                }
                else
                {
                    vChild.setVisibility(View.VISIBLE);
                    imageArrow.setImageResource(R.mipmap.icon_arrow_down);
                    imageArrow.setTag(Boolean.valueOf(true));
                }
            }
        });
    }

    public static class SelectDetailInfo
    {
        protected  ArrayListEx<ContactCommon.ContactInfo>         infoContact     = new ArrayListEx<>();
        protected  ArrayListEx<HistoryCallCommon.HistoryCallInfo> infoHistoryCall = new ArrayListEx<>();
        protected  ArrayListEx<HistorySMSCommon.SmsInfo>          infoSMS         = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoImage       = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoMusic       = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoVideo       = new ArrayListEx<>();

        protected  ArrayListEx<String>          infoApp         = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoWallpaper   = new ArrayListEx<>();
        protected  ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> infoRingtone    = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoWifi        = new ArrayListEx<>();

        protected  int                          nCurrentFilter;
        public void FillInfo(int nType,int nFilter,Common.SingleInfo singleInfoSelect,Common.SingleInfo singleInfoSrc)
        {
            nCurrentFilter = nFilter;
            ArrayListEx listDetailInfo = getInfoByType(nType);
            if(singleInfoSelect != null  && singleInfoSrc != null)
            {
                if((nCurrentFilter & Common.BAK_TYPE.MASK[nType]) == 0) // 不包含这种类别
                {
                    setInfoByType(nType,null);
                }
                else
                {
                    if(singleInfoSelect.listInfo.size() == 0) // 选择列表中没有具体的项目
                    {
                        setInfoByType(nType,null);
                    }
                    else
                    {
                        switch(nType)
                        {
                            // 这些表示的是真实的数据，选择列表保存的就是他们
                            case 1:
                            case 2:
                            case 3:
                                listDetailInfo.addAll(singleInfoSelect.listInfo);
                                break;
                            // 这些表示的没有意义的数字，或者是多媒体文件的数据，需要到大列表中去取真实的数据，选择列表保存的是索引
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                            {
                                int nSelectCount = singleInfoSelect.listInfo.size();
                                for(int j=0; j<nSelectCount; j++)
                                {
                                    int nIndex = (Integer)singleInfoSelect.listInfo.get(j);
                                    Object obj = singleInfoSrc.listInfo.get(nIndex);
                                    if(obj != null)
                                    {
                                        if(obj instanceof ImageDesc)
                                        {
                                            listDetailInfo.add(((ImageDesc)obj).strName);
                                        }
                                        else if(obj instanceof AVDesc)
                                        {
                                            listDetailInfo.add(((AVDesc)obj).strName);
                                        }
                                        else if(obj instanceof AppDesc)
                                        {
                                            listDetailInfo.add(((AppDesc)obj).strPackageName);
                                        }
                                    }
                                }
                                break;
                            }

                            default:
                                setInfoByType(nType,null);
                                break;
                        }
                    }
                }
            }
        }

        public ArrayListEx getInfoByType(int nType)
        {
            switch(nType)
            {
                case 1:
                    return infoContact;
                case 2:
                    return infoHistoryCall;
                case 3:
                    return infoSMS;
                case 5:
                    return infoWifi;
                case 7:
                    return infoRingtone;
                case 10:
                    return infoMusic;
                case 11:
                    return infoImage;
                case 12:
                    return infoVideo;
                case 13:
                    return infoWallpaper;
                case 14:
                    return infoApp;
            }
            return null;
        }
        public void setInfoByType(int nType, ArrayListEx infoSrc)
        {
            if(infoSrc != null)
            {
                ArrayList infoDst = getInfoByType(nType);
                if(infoDst != null)
                {
                    infoDst.addAll(infoSrc);
                }
            }
            else
            {
                switch(nType)
                {
                    case 1:
                         infoContact = infoSrc;
                        break;
                    case 2:
                         infoHistoryCall = infoSrc;
                        break;
                    case 3:
                         infoSMS = infoSrc;
                        break;
                    case 5:
                         infoWifi = infoSrc;
                        break;
                    case 7:
                         infoRingtone = infoSrc;
                        break;
                    case 10:
                        infoMusic = infoSrc;
                        break;
                    case 11:
                        infoImage = infoSrc;
                        break;
                    case 12:
                        infoVideo = infoSrc;
                        break;
                    case 13:
                        infoWallpaper = infoSrc;
                        break;
                    case 14:
                         infoApp = infoSrc;
                        break;
                }
            }
        }

    }

    static class DataPrepare
    {
        public DataPrepareMrg obtion(TYPE_CONTRAL type_contral)
        {
            DataPrepareMrg dataPrepareMrg = null;
            switch (type_contral)
            {
                case CONTRAL_TYPE:
                    dataPrepareMrg = new DataPrepareMrgType();
                    break;
                case CONTRAL_METHOD:
                    dataPrepareMrg = new DataPrepareMrgMethod();
                    break;
                case CONTRAL_SNAPSHOT:
                    dataPrepareMrg = new DataPrepareMrgSnapshot();
                    break;
                case CONTRAL_DEVOCE_COPY:
                    dataPrepareMrg = new DataPrepareMrgDeviceCopy();
                    break;
                case CONTRAL_MACHINE:
                    dataPrepareMrg = new DataPrepareMrgMachine();
                    break;
            }
            return dataPrepareMrg;
        }
    }
    enum TYPE_CONTRAL
    {
        CONTRAL_INVALIAD(0),
        CONTRAL_TYPE(1),
        CONTRAL_METHOD(2),
        CONTRAL_MACHINE(3),
        CONTRAL_SNAPSHOT(4),
        CONTRAL_DEVOCE_COPY(5),
        ;
        int m_nValue = -1;
        TYPE_CONTRAL(int nValue )
        {
            m_nValue = nValue;
        }
        public int getValue()
        {
            return m_nValue;
        }
    }

    static class DataPrepareMrgDeviceCopy extends DataPrepareMrg
    {
        @Override
        boolean refreshData(BakData[] arrBakData, ConditionParam param, NotifyListener notifyListener)
        {
            boolean bRefreshed = false;

            if(param.deviceCopyRole == DeviceCopyRole.RECVER)
            {
                bRefreshed = true;
            }
            else
            {
                DataPrepareMrg dataPrepareMrg = param.act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_SNAPSHOT);
                bRefreshed = dataPrepareMrg.refreshData(arrBakData, param, notifyListener);
            }
            return bRefreshed;
        }
    }


}
