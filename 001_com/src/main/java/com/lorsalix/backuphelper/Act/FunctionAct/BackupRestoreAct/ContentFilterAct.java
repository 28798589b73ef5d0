/*
 * Shows a grid of ten data kinds (contacts, call log, SMS, pictures, music, video, apps,
 * wallpaper, ringtone, Wi-Fi) and lets the user choose which kinds, and which items of them, go
 * into a backup, restore, device copy or browse. On creation it starts UIEnumDetailThread, which
 * runs on its own Looper. When browsing or restoring, that thread first registers a backup
 * manager. It then counts each kind from the device, from unpacked files or from a snapshot, fills
 * m_srcInfo and posts a grid refresh. Tapping a detailed kind starts a worker that builds a
 * loader, publishes the full and pre-selected lists through ShareDriver and opens a browser
 * activity; onActivityResult releases the loaders and folds the returned choice into
 * m_selectSummaryInfo. The bottom button turns the summary and source into a SelectDetailInfo in
 * shared data, saves the filter mask and finishes with a result code for the state, and worker
 * threads touch views only by posting a Notify through sendNotify.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserApp;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserImage;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserMusic;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserVideo;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserContact;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserHistoryCall;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserSMS;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshotDetail;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.MusicCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AVBrowserDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVListAct;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVInterfaceImpl;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVLoaderImpl;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Act.AppListAct;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.AppBrowserDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Impl.AppInterfaceImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Impl.AppLoaderForLocalImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.ContactBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.HistoryCallBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.SMSBroswerAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageListAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.ImageBrowserDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Impl.ImageInterfaceImpl;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Impl.ImageLoaderImpl;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Composite.UIWGridView;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Three layers of state meet in this activity. m_srcInfo holds what exists for each type.
 * m_selectSummaryInfo holds the chosen types as bits in nCurrentFilter, plus a chosen count and an
 * optional chosen list for each type. m_lastSelectSummaryInfo keeps a copy taken when select mode
 * starts, so that a back press can undo the edits. Types are the integer codes 1, 2, 3, 5, 7 and
 * 10 to 14, used as indexes into Common.BAK_TYPE.MASK and DETAIL and mapped to slots by the
 * getInfoByType methods.
 */
public class ContentFilterAct extends ActivityEx {

    // 类型，与ITEM_LIST一一对应
    private final int[] TYPE_LIST = {
            1, 2, 3,
            11, 10, 12,
            14, 13, 7,
            5,
    };
    // 文字描述
    private final int[] ITEM_LIST =
            { R.string.browse_contact, R.string.browse_historycall, R.string.browse_sms, R.string.browse_picture,
            R.string.browse_music, R.string.browse_video, R.string.browse_app, R.string.browse_wallpaper,
            R.string.browse_ringtone, R.string.browse_wifi };
    // 图标
    private final int[] ITEM_IMAGE_LIST =
            { R.mipmap.ic_filter_contact, R.mipmap.ic_filter_historycall, R.mipmap.ic_filter_sms,
            R.mipmap.ic_filter_picture, R.mipmap.ic_filter_music, R.mipmap.ic_filter_video, R.mipmap.ic_filter_app,
            R.mipmap.ic_filter_wallpaper, R.mipmap.ic_filter_ringtone,
            R.mipmap.ic_filter_wifi };
    // 打开浏览项是否带有详细信息
    private static boolean[] DETAIL = new boolean[17];
    static {
        // DETAIL is indexed by type code, not by grid position. The seven codes set true (1, 2, 3,
        // 10, 11, 12, 14) are the kinds whose tile, in normal mode, opens a browser activity for
        // choosing single items. The remaining grid codes 5, 7 and 13 are chosen or dropped as a
        // whole. SrcInfo copies these flags into bHasDetail, and updateBtnState reads that flag to
        // decide whether a selected tile shows the chosen count or the total.
        DETAIL[0] = false;
        DETAIL[1] = true;
        DETAIL[2] = true;
        DETAIL[3] = true;
        DETAIL[4] = false;
        DETAIL[5] = false;
        DETAIL[6] = false;
        DETAIL[7] = false;
        DETAIL[8] = false;

        // The table continues for codes 9 to 16. Codes 0, 4, 6, 8, 9, 15 and 16 appear nowhere in
        // TYPE_LIST, so no tile ever looks up their flags; only the entries for grid codes matter
        // to this screen.
        DETAIL[9] = false;
        DETAIL[10] = true;
        DETAIL[11] = true;
        DETAIL[12] = true;
        DETAIL[13] = false;
        DETAIL[14] = true;
        DETAIL[15] = false;
        DETAIL[16] = false;
    }
    // 各项对应的类型掩码，与TYPE_LIST一一对应
    private static final long[] FILTER_LIST = {
            Common.BAK_TYPE.MASK[1], Common.BAK_TYPE.MASK[2],
            Common.BAK_TYPE.MASK[3], Common.BAK_TYPE.MASK[11],
            Common.BAK_TYPE.MASK[10], Common.BAK_TYPE.MASK[12],
            Common.BAK_TYPE.MASK[14], Common.BAK_TYPE.MASK[13],
            Common.BAK_TYPE.MASK[7], Common.BAK_TYPE.MASK[5],
    };

    /**
     * Set by createBkMgr. It is true only after a manager was created and machines were
     * enumerated, and false after any failure along the way. Each picture, music, video and app
     * worker checks it right after calling createBkMgr and stops, hiding the working dialog, when
     * it is false.
     */
    private boolean m_bIsInitEnv;           //!< 备份环境是否已成功初始化
    /**
     * The most recent worker thread started by this activity: the enumeration thread, a
     * browser-launch thread or the release thread. exitDataThread interrupts and joins whatever is
     * stored here, so every place that starts a worker assigns it to this field.
     */
    public ThreadEx m_thdCurrent;           //!< 当前正在运行的线程
    /**
     * Keeps the enumeration thread started by refreshContent. m_thdCurrent points to the same
     * object until a browser worker or release thread replaces it.
     */
    private UIEnumDetailThread m_thdEnumDetail;
    /**
     * Set when createUserBkMgr succeeds, either in createBkMgr or in the enumeration thread.
     * releaseBkMgr clears it only when deleteUserBkMgr succeeds, so a failed delete leaves it true
     * and a later release call tries the delete again.
     */
    boolean m_bIsCreateBKM;                 //!< 是否已创建备份管理器
    /**
     * True from the moment a browser activity is started until the release thread in
     * onActivityResult finishes. While it is true, tile taps in normal mode return at once, so a
     * second browser cannot be opened on top of the first.
     */
    private boolean m_bBrowsing;            //!< 是否正在浏览数据

    /**
     * Snapshot details for each type, indexed by type code, as returned by enumDetail in step one
     * of the enumeration thread. It stays null for unpacked files, backup and device copy, where
     * step two takes its counts from other sources.
     */
    BackupSnapshotInfo.BackupSingleTypeInfo[] m_singleInfoSrc;
    /**
     * True while multi-select mode, entered through the title-bar select button, is active.
     * changeSelectMode flips it and passes the new value to the adapter, where it changes what a
     * tile tap does.
     */
    private boolean m_bIsSelectMode = false;
    /**
     * Copy of the selection taken when select mode is entered. The title-bar back button and the
     * back key copy it back into m_selectSummaryInfo and then empty it; the OK button leaves it
     * untouched.
     */
    private SelectSummaryInfo m_lastSelectSummaryInfo = new SelectSummaryInfo();
    /**
     * The live selection. It is read by the grid, the browser workers and the bottom button, and
     * written on the UI thread and in step two of the enumeration thread.
     */
    SelectSummaryInfo m_selectSummaryInfo = new SelectSummaryInfo();

    /*!
     * \brief 展示给用户看的数据信息
     */
    public static class SrcInfo {
        /**
         * Each slot holds the full list of items found for one type, plus nCount. For contacts,
         * call log and SMS the list holds record objects. For images, audio, video and apps it
         * holds ImageDesc, AVDesc or AppDesc descriptors, which SelectDetailInfo.FillInfo reads
         * through the Integer positions stored in the selection.
         */
        protected Common.SingleInfo<ContactCommon.ContactInfo> infoContact;                     //!< 联系人
        protected Common.SingleInfo<HistoryCallCommon.HistoryCallInfo> infoHistoryCall;         //!< 通话记录
        protected Common.SingleInfo<HistorySMSCommon.SmsInfo> infoSMS;                          //!< 短信
        protected Common.SingleInfo<ImageDesc> infoImage;                                       //!< 图片
        protected Common.SingleInfo<AVDesc> infoMusic;                                          //!< 音乐
        protected Common.SingleInfo<AVDesc> infoVideo;                                          //!< 视频
        protected Common.SingleInfo<AppDesc> infoApp;                                           //!< 应用
        /**
         * In step two of the enumeration thread, wallpaper and Wi-Fi get only a count: 1 when
         * counted locally, or 1/0 for file presence in unpacked files. Ringtone gets a local list
         * in backup and device copy.
         */
        protected Common.SingleInfo<Integer> infoWallpaper;                //!< 墙纸
        protected Common.SingleInfo<AVDesc> infoRingtone;             //!< 来电铃声、短信铃声
        protected Common.SingleInfo<WifiCommon.WifiFullInfo> infoWifi;                             //!< 无线热点信息

        /**
         * Creates every slot and copies its bHasDetail from DETAIL by type code. For example,
         * infoImage takes DETAIL[11] (true) and infoWallpaper takes DETAIL[13] (false). The flags
         * are copied by value here, so a later change to DETAIL does not reach an existing
         * SrcInfo.
         */
        public SrcInfo() {
            infoContact = new Common.SingleInfo<ContactCommon.ContactInfo>();
            infoHistoryCall = new Common.SingleInfo<HistoryCallCommon.HistoryCallInfo>();
            infoSMS = new Common.SingleInfo<HistorySMSCommon.SmsInfo>();
            infoImage = new Common.SingleInfo<ImageDesc>();
            infoVideo = new Common.SingleInfo<AVDesc>();
            infoMusic = new Common.SingleInfo<AVDesc>();
            infoWallpaper = new Common.SingleInfo<Integer>();
            infoApp = new Common.SingleInfo<AppDesc>();
            infoRingtone = new Common.SingleInfo<AVDesc>();
            infoWifi = new Common.SingleInfo<WifiCommon.WifiFullInfo>();

            infoContact.bHasDetail = DETAIL[1];
            infoHistoryCall.bHasDetail = DETAIL[2];
            infoSMS.bHasDetail = DETAIL[3];
            infoImage.bHasDetail = DETAIL[11];
            infoVideo.bHasDetail = DETAIL[12];
            infoMusic.bHasDetail = DETAIL[10];
            // Ringtone reads DETAIL[7] and Wi-Fi reads DETAIL[5], the same codes getInfoByType
            // maps them to. Both flags are false, so these tiles show the total count even when
            // chosen.
            infoRingtone.bHasDetail = DETAIL[7];
            infoWallpaper.bHasDetail = DETAIL[13];
            infoApp.bHasDetail = DETAIL[14];
            infoWifi.bHasDetail = DETAIL[5];
        }
        /**
         * Maps a type code to its slot. Codes outside 1, 2, 3, 5, 7 and 10 to 14 give null, and
         * the loops over 0..15 elsewhere rely on that null to skip codes without a slot. The same
         * mapping appears in SelectSummaryInfo and SelectDetailInfo and must stay in step with
         * this one.
         */
        public Common.SingleInfo getInfoByType(int nType) {
            Common.SingleInfo info = null;
            switch(nType) {
                case 14:
                    info = infoApp;
                    break;
                case 1:
                    info = infoContact;
                    break;
                case 2:
                    info = infoHistoryCall;
                    break;
                case 10:
                    info = infoMusic;
                    break;
                case 11:
                    info = infoImage;
                    break;
                case 7:
                    info = infoRingtone;
                    break;
                case 3:
                    info = infoSMS;
                    break;
                case 12:
                    info = infoVideo;
                    break;
                case 13:
                    info = infoWallpaper;
                    break;
                case 5:
                    info = infoWifi;
                    break;
            }
            return info;
        }

        /**
         * Only the contact, call log, SMS, image, music and video slots are consulted; the app,
         * wallpaper, ringtone and Wi-Fi slots do not affect the result.
         */
        public boolean isEmpty() {
            return infoContact.isEmpty() && infoHistoryCall.isEmpty() && infoSMS.isEmpty() && infoImage.isEmpty() &&
                    infoMusic.isEmpty() && infoVideo.isEmpty();
        }
    }
    /**
     * The user's choice. nCurrentFilter carries one MASK bit per chosen type. Each slot carries
     * how many items are chosen (nCount) and, once a browser has returned or getSelectList has
     * expanded it, which ones (listInfo). For contacts, call log and SMS the list holds record
     * objects; for images, music, video and apps it holds Integer positions into the matching
     * SrcInfo list.
     */
    public static class SelectSummaryInfo implements Copyable {
        /**
         * A value of zero means nothing is chosen, which isEmpty reports. The bottom button
         * refuses to start any job other than browsing while this is zero.
         */
        protected int nCurrentFilter;                               //!< 选中项
        protected Common.SingleInfo<ContactCommon.ContactInfo> infoContact;                     //!< 联系人
        protected Common.SingleInfo<HistoryCallCommon.HistoryCallInfo> infoHistoryCall;         //!< 通话记录
        protected Common.SingleInfo<HistorySMSCommon.SmsInfo> infoSMS;                          //!< 短信
        protected Common.SingleInfo<Integer> infoImage;                    //!< 图片
        protected Common.SingleInfo<Integer> infoVideo;                    //!< 视频
        protected Common.SingleInfo<Integer> infoMusic;                    //!< 音乐
        protected Common.SingleInfo<AppCommon.AppInfo> infoApp;                                           //!< 应用
        protected Common.SingleInfo<Integer> infoWapper;                   //!< 墙纸
        protected Common.SingleInfo<Integer> infoRingtong;                 //!< 铃声
        protected Common.SingleInfo<Integer> infoWifi;                     //!< 无线热点信息

        /**
         * Slots start with empty lists. Unlike SrcInfo, this constructor sets no bHasDetail flags;
         * copyFrom is the only place here that carries them over.
         */
        public SelectSummaryInfo() {
            infoContact = new Common.SingleInfo<ContactCommon.ContactInfo>();
            infoHistoryCall = new Common.SingleInfo<HistoryCallCommon.HistoryCallInfo>();
            infoSMS = new Common.SingleInfo<HistorySMSCommon.SmsInfo>();
            infoImage = new Common.SingleInfo<Integer>();
            infoVideo = new Common.SingleInfo<Integer>();
            infoMusic = new Common.SingleInfo<Integer>();
            infoApp = new Common.SingleInfo<AppCommon.AppInfo>();
            infoWapper = new Common.SingleInfo<Integer>();
            infoRingtong = new Common.SingleInfo<Integer>();
            infoWifi = new Common.SingleInfo<Integer>();
        }

        /**
         * Resets to nothing chosen by zeroing the mask and clearing each slot. The loop covers
         * codes 0 to 15, and getInfoByType returns null for codes without a slot, hence the null
         * check.
         */
        public void cleanAll()
        {
            nCurrentFilter = 0;

            for(int x = 0; x < 16; x++)
            {
                Common.SingleInfo singInfoSelect = getInfoByType(x);
                if(singInfoSelect != null)
                    getInfoByType(x).clear();
            }
        }

        /**
         * Emptiness is decided by the mask alone. Counts or lists left in the slots do not make
         * the selection non-empty.
         */
        public boolean isEmpty() {
            return nCurrentFilter == 0;
        }

        /**
         * Select-all. It sets the bit of every grid type, then for each code with a slot clears
         * the slot and copies the total count from srcInfo, leaving the list empty. An empty list
         * with a non-zero count is the "every item" state: getSelectList expands it into explicit
         * items when a browser needs them, and isAllSelect compares counts only. For example, 120
         * contacts in srcInfo give infoContact.nCount 120 with an empty list.
         */
        public void addAll(SrcInfo srcInfo)
        {
            for(int x = 0; x < FILTER_LIST.length; x++)
            {
                // ORs each of the ten FILTER_LIST masks into the mask, so every tile reads as
                // chosen afterwards.
                nCurrentFilter |= FILTER_LIST[x];
            }
            for(int x = 0; x < 16; x++)
            {
                Common.SingleInfo singInfoSelect = getInfoByType(x);
                // Both lookups are on this object, so the test only checks that code x has a slot
                // here. srcInfo has slots for the same codes, because its getInfoByType uses the
                // same cases.
                Common.SingleInfo singInfoSrc = getInfoByType(x);
                if(singInfoSelect != null && singInfoSrc != null
                        ) {
                    getInfoByType(x).clear();
                    // Copies the total from the source slot: for example, 37 images found make
                    // infoImage.nCount 37.
                    singInfoSelect.nCount = srcInfo.getInfoByType(x).nCount;
                }
            }

        }

        /**
         * True only when the bit of every grid type is set and, for every code with a slot, the
         * chosen count equals the total. For example, all ten bits set but 40 of 120 contacts
         * chosen gives false, so notifyCheckBox shows the select-all box unchecked.
         */
        public boolean isAllSelect(SrcInfo srcInfo)
        {
            for(int x = 0; x < FILTER_LIST.length; x++)
            {
                if( !((nCurrentFilter & FILTER_LIST[x]) != 0))
                    return false;
            }
            for(int x = 0; x < 16; x++)
            {
                Common.SingleInfo singinfoSrc = srcInfo.getInfoByType(x);
                Common.SingleInfo singinfoSelect = getInfoByType(x);
                if(singinfoSrc != null &&
                        singinfoSelect != null && (srcInfo.getInfoByType(x).nCount != getInfoByType(x).nCount))
                    return false;
            }
            return true;
        }

        /**
         * Same code-to-slot mapping as SrcInfo.getInfoByType. Here the image, music, video,
         * wallpaper, ringtone and Wi-Fi slots are typed as Integer, because they hold positions or
         * counts, not descriptors.
         */
        public Common.SingleInfo getInfoByType(int nType) {
            Common.SingleInfo info = null;
            switch(nType) {
                case 14:
                    info = infoApp;
                    break;
                case 1:
                    info = infoContact;
                    break;
                case 2:
                    info = infoHistoryCall;
                    break;
                case 10:
                    info = infoMusic;
                    break;
                case 11:
                    info = infoImage;
                    break;
                case 7:
                    info = infoRingtong;
                    break;
                case 3:
                    info = infoSMS;
                    break;
                case 12:
                    info = infoVideo;
                    break;
                case 13:
                    info = infoWapper;
                    break;
                case 5:
                    info = infoWifi;
                    break;
            }
            return info;
        }

        /**
         * Returns the list a browser should open with as its pre-selection, and may fill this
         * slot's list along the way. An unchosen type, or a chosen type with count zero, returns
         * the slot's list as it stands. A chosen type with a count but an empty list is filled
         * first: record objects are copied from srcInfo for codes 1 to 3, and positions 0 to
         * count−1 are added for codes 10, 11, 12 and 14. Codes 5, 7 and 13 in that state return
         * null.
         */
        public ArrayListEx getSelectList(int nType, SrcInfo srcInfo)
        {
            ArrayListEx infoLisy = null;
            Common.SingleInfo singleInfoSelect = getInfoByType(nType);
            Common.SingleInfo singleInfoSrc = srcInfo.getInfoByType(nType);
            if(singleInfoSelect == null)
                return null;
            // MASK[nType] needs nType to be a real index into the mask table. Callers pass the
            // type code that getView worked out for the tapped tile.
            if((nCurrentFilter & Common.BAK_TYPE.MASK[nType]) == 0) {
                infoLisy = singleInfoSelect.listInfo;
            }else if(singleInfoSelect.nCount == 0)  {
                // A chosen type whose count is zero returns its list unchanged, normally empty.
                infoLisy = singleInfoSelect.listInfo;
            }else if(singleInfoSelect.listInfo.size() == 0 ){
                // An empty list with a non-zero count is the "every item" state left by addAll, by
                // the select-mode tile toggle or by step two of the enumeration thread.
                switch (nType){
                    case 1:
                    case 2:
                    case 3:
                        // Contacts, calls and SMS are chosen by record object, so every source
                        // record is copied in to stand for "all".
                        singleInfoSelect.listInfo.addAll(singleInfoSrc.listInfo);
                        infoLisy = singleInfoSelect.listInfo;
                        break;
                    case 14:
                    case 10:
                    case 11:
                    case 12:
                        // Example: a chosen music slot with an empty list and a source count of 4
                        // becomes [0, 1, 2, 3]. The bound is the source slot's count, so the
                        // positions cover the whole source list.
                        for(int i=0;i<singleInfoSrc.nCount;i++){
                            singleInfoSelect.listInfo.add(i);
                        }
                        infoLisy = singleInfoSelect.listInfo;
                        break;
                }
            }else{
                // An explicit list from an earlier browser result is returned as it is, so the
                // browser opens with that earlier choice.
                infoLisy = singleInfoSelect.listInfo;
            }
            return infoLisy;
        }

        /**
         * Used to take and restore the undo copy. It clears this object, then copies the mask and,
         * for each slot, the count, the list contents and bHasDetail. List elements are appended
         * into this object's own lists, so later edits to one list leave the other unchanged,
         * although the element objects are shared. src must be a SelectSummaryInfo, or the cast
         * throws ClassCastException. The return value is always false.
         */
        @Override
        public boolean copyFrom(Copyable src) {
            cleanAll();
            SelectSummaryInfo srcSummaryInfo = (SelectSummaryInfo)src;
            this.nCurrentFilter = srcSummaryInfo.nCurrentFilter;
            for(int i=0;i< 16;i++) {
                Common.SingleInfo infoDst = this.getInfoByType(i);
                Common.SingleInfo infoSrc = srcSummaryInfo.getInfoByType(i);
                if(infoDst == null || infoSrc == null) { continue; }
                infoDst.nCount = infoSrc.nCount;
                infoDst.object = infoSrc.nCount;
                infoDst.listInfo.addAll(infoSrc.listInfo);
                infoDst.bHasDetail = infoSrc.bHasDetail;
            }
            return false;
        }
    }
    /**
     * The flattened selection that the bottom button puts into ShareDriver under this class's
     * name. It holds a list per type: records for contacts, call log and SMS; name strings for
     * images, music and video; package names for apps. nCurrentFilter is copied from the summary.
     * A type that is not chosen, or is chosen without an explicit list, ends up with a null field
     * rather than an empty list.
     */
    public static class SelectDetailInfo {
        protected int nCurrentFilter;
        protected ArrayListEx<ContactCommon.ContactInfo> infoContact;                     //!< 联系人
        protected ArrayListEx<HistoryCallCommon.HistoryCallInfo> infoHistoryCall;         //!< 通话记录
        protected ArrayListEx<HistorySMSCommon.SmsInfo> infoSMS;                          //!< 短信
        protected ArrayListEx<String> infoImage;                    //!< 图片
        protected ArrayListEx<String> infoMusic;                    //!< 音乐
        protected ArrayListEx<String> infoVideo;                    //!< 视频
        protected ArrayListEx<String> infoApp;                                           //!< 应用
        protected ArrayListEx<String> infoWallpaper;                //!< 墙纸
        /**
         * After FillInfo the ringtone, wallpaper and Wi-Fi fields are null in every case, since
         * codes 5, 7 and 13 reach setInfoByType(x, null) through each branch. Only nCurrentFilter
         * then records whether they were chosen.
         */
        protected ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> infoRingtone;    //!< 来电铃声、短信铃声
        protected ArrayListEx<String> infoWifi;                     //!< 热点信息

        public SelectDetailInfo() {
            infoContact = new ArrayListEx<ContactCommon.ContactInfo>();
            infoHistoryCall = new ArrayListEx<HistoryCallCommon.HistoryCallInfo>();
            infoSMS = new ArrayListEx<HistorySMSCommon.SmsInfo>();
            infoImage = new ArrayListEx<String>();
            infoVideo = new ArrayListEx<String>();
            infoMusic = new ArrayListEx<String> ();
            infoWallpaper = new ArrayListEx<String>();
            infoApp = new ArrayListEx<String>();
            infoRingtone = new ArrayListEx<DeviceCopyServerDesc.RingtoneInfo>();
            infoWifi = new ArrayListEx<String>();
        }

        /*!
         * selectInfo 和 srcInfo必须是一一对应，这一点由调用者确定
         */
        public void FillInfo(SelectSummaryInfo selectInfo, SrcInfo srcInfo) {
            // Walks codes 0 to 15. For a chosen type with a non-empty summary list, it copies
            // records (codes 1 to 3) or turns each Integer position into a name read from the
            // source list (codes 10, 11, 12 and 14); every other case nulls the field. For
            // example, image positions [0, 2] over a source list [A, B, C] give the strName of A
            // and of C. A summary slot with a count but an empty list, as after select-all, gives
            // null here.
            nCurrentFilter = selectInfo.nCurrentFilter;
            for(int x = 0; x < 16; x++) {
                Common.SingleInfo singleInfoSelect = selectInfo.getInfoByType(x);
                Common.SingleInfo singleInfoSrc = srcInfo.getInfoByType(x);
                // Fetched before the null check below. For codes without a slot it is null as
                // well, and the continue skips them.
                ArrayListEx listDetailInfo = getInfoByType(x);
                if(singleInfoSelect == null || singleInfoSrc == null) continue;

                if((nCurrentFilter & Common.BAK_TYPE.MASK[x]) == 0)
                {
                    setInfoByType(x, null);
                }
                else
                {
                    // An empty summary list means there are no explicit items. This includes the
                    // "every item" state, and the field becomes null.
                    if(singleInfoSelect.listInfo.size() == 0)
                    {
                        setInfoByType(x, null);
                    }
                    else
                    {
                        switch (x)
                        {
                        case 1:
                        case 2:
                        case 3:
                        {
                            // Records are added as they are, so the detail list and the summary
                            // list share the same record objects.
                            listDetailInfo.addAll(singleInfoSelect.listInfo);
                            break;
                        }
                        case 14:
                        case 10:
                        case 11:
                        case 12: {
                            Object obj;
                            int nSelectCount = singleInfoSelect.listInfo.size();
                            int nIndex;
                            for (int i = 0; i < nSelectCount; i++) {
                                // Positions are used directly as indexes into the source list,
                                // which is why the note above requires the summary and the source
                                // to correspond.
                                nIndex = (Integer) singleInfoSelect.listInfo.get(i);
                                obj = singleInfoSrc.listInfo.get(nIndex);
                                // Null entries in the source list are skipped, so the output can
                                // be shorter than the position list.
                                if(obj == null) {
                                    continue;
                                }
                                // The item's class decides which string is stored: strName for
                                // ImageDesc and AVDesc, strPackageName for AppDesc. An object of
                                // any other class adds nothing.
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
                            break;
                            }
                        // A chosen type with a non-empty list that is not among codes 1 to 3, 10
                        // to 12 and 14 also ends with a null field.
                        default:
                            setInfoByType(x, null);
                        }
                    }
                }
            }
        }

        /**
         * Same code mapping as the other two classes. It returns null for a type once
         * setInfoByType has nulled that field.
         */
        public ArrayListEx getInfoByType(int nType) {
            ArrayListEx info = null;
            switch(nType) {
                case 14:
                    info = infoApp;
                    break;
                case 1:
                    info = infoContact;
                    break;
                case 2:
                    info = infoHistoryCall;
                    break;
                case 10:
                    info = infoMusic;
                    break;
                case 11:
                    info = infoImage;
                    break;
                case 7:
                    info = infoRingtone;
                    break;
                case 3:
                    info = infoSMS;
                    break;
                case 12:
                    info = infoVideo;
                    break;
                case 13:
                    info = infoWallpaper;
                    break;
                case 5:
                    info = infoWifi;
                    break;
            }
            return info;
        }

        /**
         * Has two behaviours. A non-null argument is appended into the existing list; nothing
         * happens if that field is already null or the code has no slot. A null argument replaces
         * the field itself with null. Once a type has been nulled, later non-null calls for it
         * have no effect, because getInfoByType then returns null.
         */
        public void setInfoByType(int nType, ArrayListEx infoSrc) {
            if(infoSrc != null) {
                ArrayList infoDst = getInfoByType(nType);
                if(infoDst != null)
                    infoDst.addAll(infoSrc);
                return;
            }
            switch(nType) {
                case 14:
                    infoApp = infoSrc;
                    break;
                case 1:
                    infoContact = infoSrc;
                    break;
                case 2:
                    infoHistoryCall = infoSrc;
                    break;
                case 10:
                    infoMusic = infoSrc;
                    break;
                case 11:
                    infoImage = infoSrc;
                    break;
                case 7:
                    infoRingtone = infoSrc;
                    break;
                case 3:
                    infoSMS = infoSrc;
                    break;
                case 12:
                    infoVideo = infoSrc;
                    break;
                case 13:
                    infoWallpaper = infoSrc;
                    break;
                case 5:
                    infoWifi = infoSrc;
                    break;
            }
        }
    }
    /**
     * Everything found for each type. The enumeration thread fills it, and initDetailData refills
     * a single type from a loader when its browser is opened.
     */
    SrcInfo m_srcInfo = new SrcInfo();

    /**
     * Request codes passed to startActivityForResult by the tile handlers. onActivityResult uses
     * them to pick the summary slot and the shared-data key to read back. Music and video both
     * open AVListAct but are told apart by codes 4 and 5.
     */
    private final int ACT_REQUESTCODE_CONTACT = 0;
    private final int ACT_REQUESTCODE_HISTORYCALL = 1;
    private final int ACT_REQUESTCODE_SMS = 2;
    private final int ACT_REQUESTCODE_IMAGE = 3;
    private final int ACT_REQUESTCODE_MUSIC = 4;
    private final int ACT_REQUESTCODE_VIDEO = 5;
    private final int ACT_REQUESTCODE_APP = 6;

    /**
     * The handler that sendNotify posts to; it is created together with the activity object.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();
    /**
     * Wraps a Notify in a pooled Message, taken from Message.obtain, as its obj and sends it to
     * m_h. Worker threads use this for every notice, dialog hide, grid refresh and activity start,
     * so that this work leaves the worker thread and runs wherever m_h handles its messages.
     */
    final void sendNotify(ActCmn.Notify n) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * Order matters here. The grid adapter and title bar are set up first, and then the starting
     * filter mask is loaded into m_selectSummaryInfo. Next the working dialog is shown and
     * refreshContent starts the enumeration thread, whose final notify hides that dialog and
     * refreshes the grid. initDisplayMode and updateSelectionStatus run at once, before any counts
     * exist, so the first button text reflects only the loaded mask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bak_contentfilter);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setAdapter(new GridViewAdapter());
        ((UIWGridView) gv).setBkgColor(0xffffffff);

        // sharedv supplies the work state, method, selected machine and shared filter; usp
        // supplies the filters remembered for each method from earlier sessions.
        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();

        // 标题栏右侧的控件
        LayoutInflater m_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup)findViewById(R.id.customLayRight);

        // Inflated with attachToRoot false and then added explicitly to the right-side container
        // of the title bar. That container provides the btn_select and btn_ok buttons looked up
        // next.
        View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_select_right_default, parent, false);
        ((ViewGroup)findViewById(R.id.customLayRight)).addView(lay_titlebar_right);

        // Entering select mode first copies the current selection into m_lastSelectSummaryInfo, so
        // that the title-bar back button or the back key can restore it.
        Button btn_edit = (Button)findViewById(R.id.btn_select);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_lastSelectSummaryInfo.copyFrom(m_selectSummaryInfo);
                changeSelectMode();

            }
        });
        // Confirms select mode by leaving it without restoring the copy. Outside select mode the
        // tap does nothing.
        Button btn_ok = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              if(m_bIsSelectMode ) {
                                                  changeSelectMode();
                                              }
                                          }
                                      }
        );



        // 标题栏返回按钮
        View v = findViewById(R.id.custombtnback);
        // In select mode, back undoes every edit made since select mode began. Otherwise, if a
        // worker is alive, the first press only interrupts and joins it (exitDataThread returns
        // true) and the activity stays open. A press with no live worker finishes the activity.
        if(v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_bIsSelectMode) {
                        // copyFrom clears before copying, so everything chosen during select mode
                        // is dropped.
                        m_selectSummaryInfo.copyFrom(m_lastSelectSummaryInfo);
                        m_lastSelectSummaryInfo.cleanAll();
                        changeSelectMode();
                    } else {
                        // 没有正在运行的数据线程时才关闭界面
                        if (!exitDataThread()) {
                            finish();
                        }
                    }
                }
            });
        }

        // 全选
        final CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox_all);
        // The click handler reads the checkbox state after the toggle. Checked selects every type
        // at full count through addAll; unchecked clears everything. The whole grid is then
        // redrawn so each tile's colour and count follow.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkBox.isChecked()) {
                    m_selectSummaryInfo.addAll(m_srcInfo);
                } else {
                    m_selectSummaryInfo.cleanAll();
                }
                updateSelectionStatus();
                GridView gv = (GridView)findViewById(R.id.gridview);
                GridViewAdapter adap = (GridViewAdapter)gv.getAdapter();
                adap.notifyDataSetChanged();
            }
        });



        // 底部按钮
        Button btn = (Button)findViewById(R.id.button);
        // The title and bottom-button text depend on the work state and, for browse, backup and
        // restore, on the method. Unpacked-file browsing has its own title whatever the method.
        // Combinations not listed keep the layout's defaults.
        TextView tv = (TextView)findViewById(R.id.customcaptiontext);
        switch (sharedv.getBRWorkState()) {
            case BROWSE:
                if(sharedv.getSelectUnpackedFileList()) {
                    tv.setText(R.string.title_act_contentfilter_unpackedfile);
                } else {
                    switch (sharedv.getBRMethod()) {
                        case LOCAL:
                            tv.setText(R.string.title_act_contentfilter_browselocal);
                            break;
                        case CLOUD:
                            tv.setText(R.string.title_act_contentfilter_browsecloud);
                            break;
                        case PC:
                            tv.setText(R.string.title_act_contentfilter_browsepc);
                            break;
                        default:
                            break;
                    }
                }
                // In browse the bottom button only leaves the screen; updateSelectionStatus also
                // leaves this text alone in that state.
                btn.setText(R.string.widget_text_exitbrowse);
                break;
            case BACKUP:
                switch (sharedv.getBRMethod()) {
                    case LOCAL:
                        tv.setText(R.string.title_act_contentfilter_backuplocal);
                        break;
                    case CLOUD:
                        tv.setText(R.string.title_act_contentfilter_backupcloud);
                        break;
                    case PC:
                        tv.setText(R.string.title_act_contentfilter_backuppc);
                        break;
                    default:
                        break;
                }
                btn.setText(R.string.widget_text_beginbackup);
                break;
            case RESTORE:
                switch (sharedv.getBRMethod()) {
                    case LOCAL:
                        tv.setText(R.string.title_act_contentfilter_restorelocal);
                        break;
                    case CLOUD:
                        tv.setText(R.string.title_act_contentfilter_restorecloud);
                        break;
                    case PC:
                        tv.setText(R.string.title_act_contentfilter_restorepc);
                        break;
                    default:
                        break;
                }
                btn.setText(R.string.widget_text_beginrestore);
                break;
            case DEVICE_COPY:
                tv.setText(R.string.title_act_contentfilter_devicecopy);
                btn.setText(R.string.widget_text_begindevicecopy);
                break;
            default:
                break;
        }
        // 初始化选项
        /*!
         * 备份、恢复和换机状态下，以上一次的选择为默认选项
         * 其他状态下，采用共享的过滤器
         */


        if(Common.CORE_LOGIC_WORK_STATE.BACKUP == sharedv.getBRWorkState()) {
            // In backup, restore and device copy, the shared filter is loaded first and then
            // replaced by the filter last saved for the same method or device-copy role. The
            // shared value therefore survives only when the method is none of LOCAL, CLOUD or PC.
            // Browse and any other state use the shared filter as it is.
            m_selectSummaryInfo.nCurrentFilter = sharedv.getBRFilter();
            switch (sharedv.getBRMethod()) {
                case LOCAL:
                    m_selectSummaryInfo.nCurrentFilter = usp.getLastBackupLocalFilter();
                    break;
                case CLOUD:
                    m_selectSummaryInfo.nCurrentFilter = usp.getLastBackupCloudFilter();
                    break;
                case PC:
                    m_selectSummaryInfo.nCurrentFilter = usp.getLastBackupPCFilter();
                    break;
                default:
                    break;
            }
        }else if (Common.CORE_LOGIC_WORK_STATE.RESTORE == sharedv.getBRWorkState()){
            m_selectSummaryInfo.nCurrentFilter = sharedv.getBRFilter();
            switch (sharedv.getBRMethod()) {
                case LOCAL:
                    m_selectSummaryInfo.nCurrentFilter = usp.getLastRestoreLocalFilter();
                    break;
                case CLOUD:
                    m_selectSummaryInfo.nCurrentFilter = usp.getLastRestoreCloudFilter();
                    break;
                case PC:
                    m_selectSummaryInfo.nCurrentFilter = usp.getLastRestorePCFilter();
                    break;
                default:
                    break;
            }
        }else if (Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY == sharedv.getBRWorkState()){
            m_selectSummaryInfo.nCurrentFilter = sharedv.getBRFilter();
            // Device copy keeps separate remembered filters for the server and client roles,
            // matching the split used when the filter is saved.
            if (sharedv.getBRDeviceCopyModeServer()){
                m_selectSummaryInfo.nCurrentFilter = usp.getLastDeviceCopyServerFilter();
            } else{
                m_selectSummaryInfo.nCurrentFilter = usp.getLastDeviceCopyClientFilter();
            }

        } else{
            m_selectSummaryInfo.nCurrentFilter = sharedv.getBRFilter();
        }

        /*!
         * 底部按钮的功能，按照工作状态区分
         *   浏览模式下：   返回浏览主界面
         *   备份模式下     开始备份
         *   恢复模式下     开始恢复
         *   换机模式下     开始传输
         */
        btn.setOnClickListener(new View.OnClickListener() {
            // Main way out of the screen. A job other than browsing with an empty mask gets a
            // notice and nothing else. Otherwise the detail selection is built and shared, a
            // statistics event is logged, the mask is saved, and the activity ends with a result
            // code for the state. Restore first asks for a restore mode in a modal dialog and
            // finishes only from that dialog's OK.
            @Override
            public void onClick(View v) {
                AppMain am = (AppMain) getApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                StatDriver statDriver = lcc.GetStatDriver();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                UIDriver uidv = lcc.GetUIDv();

                // 如果完全没有选择内容，提示错误返回
                if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BROWSE
                        && m_selectSummaryInfo.nCurrentFilter == 0) {
                    uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.sysnotify_contentfilter_selectnothing));
                } else {
                    // FillInfo pairs the positions in m_selectSummaryInfo with the items in
                    // m_srcInfo as they stand at this moment. The result is put into shared data
                    // under SelectDetailInfo's class name, browsing included.
                    final SelectDetailInfo selectDetailInfo = new SelectDetailInfo();
                    selectDetailInfo.FillInfo(m_selectSummaryInfo, m_srcInfo);
                    sharedv.putShareData(SelectDetailInfo.class.getName(), selectDetailInfo);

                    // 记录日志
                    switch (sharedv.getBRWorkState()){
                        // One statistics record per state and method, each with count 1. Device
                        // copy has a single label, and unmatched methods log nothing.
                        case BROWSE:
                            switch(sharedv.getBRMethod()){
                                case LOCAL:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\my_backup\\local_browse\\exit_browser", 1));
                                    break;
                                case CLOUD:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\my_backup\\cloud_browse\\exit_browser", 1));
                                    break;
                                case PC:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\my_backup\\pc_browse\\exit_browser", 1));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case BACKUP:
                            switch(sharedv.getBRMethod()){
                                case LOCAL:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\data_backup\\local_backup\\start_backup", 1));
                                    break;
                                case CLOUD:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\data_backup\\cloud_backup\\start_backup", 1));
                                    break;
                                case PC:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\data_backup\\pc_backup\\start_backup", 1));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case RESTORE:
                            switch(sharedv.getBRMethod()){
                                case LOCAL:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\data_recovery\\local_restore\\start_restore", 1));
                                    break;
                                case CLOUD:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\data_recovery\\cloud_restore\\start_restore", 1));
                                    break;
                                case PC:
                                    statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\data_recovery\\pc_restore\\start_restore", 1));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case DEVICE_COPY:
                            statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"",
                                    "\\open_software\\backup_and_restore\\speed_preach\\sender\\start_transfer", 1));
                            break;
                        default:
                            break;
                    }


                    // 保存过滤器的选择结果
                    switch (sharedv.getBRWorkState()) {
                        // The chosen mask is written both to ShareDriver and to the
                        // user-preferences slot for the same method or device-copy role; onCreate
                        // reads that slot as the default next time. Browse saves nothing.
                        case BACKUP:
                            sharedv.setBRFilter(m_selectSummaryInfo.nCurrentFilter);
                            if(sharedv.getBRMethod() == Common.BAK_METHOD.LOCAL)
                                usp.setLastBackupLocalFilter(m_selectSummaryInfo.nCurrentFilter);
                            else if (sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                                usp.setLastBackupCloudFilter(m_selectSummaryInfo.nCurrentFilter);
                            else if (sharedv.getBRMethod() == Common.BAK_METHOD.PC)
                                usp.setLastBackupPCFilter(m_selectSummaryInfo.nCurrentFilter);
                            break;
                        case RESTORE:
                            sharedv.setBRFilter(m_selectSummaryInfo.nCurrentFilter);
                            if(sharedv.getBRMethod() == Common.BAK_METHOD.LOCAL)
                                usp.setLastRestoreLocalFilter(m_selectSummaryInfo.nCurrentFilter);
                            else if (sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                                usp.setLastRestoreCloudFilter(m_selectSummaryInfo.nCurrentFilter);
                            else if (sharedv.getBRMethod() == Common.BAK_METHOD.PC)
                                usp.setLastRestorePCFilter(m_selectSummaryInfo.nCurrentFilter);
                            break;
                        case DEVICE_COPY:
                            sharedv.setBRFilter(m_selectSummaryInfo.nCurrentFilter);
                            if (sharedv.getBRDeviceCopyModeServer()){
                                usp.setLastDeviceCopyServerFilter(m_selectSummaryInfo.nCurrentFilter);
                            } else{
                                usp.setLastDeviceCopyClientFilter(m_selectSummaryInfo.nCurrentFilter);
                            }
                            break;
                        default:
                            break;
                    }

                    // 根据原因返回值
                    switch (sharedv.getBRWorkState()) {
                        // Browse, backup and device copy each set their own result code for the
                        // calling activity and finish at once.
                        case BROWSE:
                            ContentFilterAct.this.setResult(269549572);
                            ContentFilterAct.this.finish();

                            break;
                        case BACKUP:
                            ContentFilterAct.this.setResult(269549569);
                            ContentFilterAct.this.finish();

                            break;
                        case RESTORE:

                        {
                            // Restore opens a modal dialog. Its radio buttons start at the restore
                            // mode currently stored in ShareDriver, and the tip text matches that
                            // mode; an unknown mode leaves every button as the layout sets it.
                            final DialogEx dlg = DialogEx.createModalDialog(ContentFilterAct.this, R.layout.dialog_selectrestoremode, false);
                            final View dlgview = dlg.getContentView();
                            ((TextView) (dlgview.findViewById(R.id.text_caption))).setText(R.string.dlg_text_content_restoremodetip);
                            final TextView tvTips = ((TextView) (dlgview.findViewById(R.id.tips)));
                            switch (sharedv.getBRRestoreMode()) {
                                case REPLACE:
                                    ((RadioButton) (dlgview.findViewById(R.id.replace))).setChecked(true);
                                    tvTips.setText(R.string.widget_text_restoremodetips_replace);
                                    break;
                                case MERGE_LOCALRESERVE:
                                    ((RadioButton) (dlgview.findViewById(R.id.mergelocalreserve))).setChecked(true);
                                    tvTips.setText(R.string.widget_text_restoremodetips_mergelocalreserve);
                                    break;
                                case MERGE_LOCALDISCARD:
                                    ((RadioButton) (dlgview.findViewById(R.id.mergelocaldiscard))).setChecked(true);
                                    tvTips.setText(R.string.widget_text_restoremodetips_mergelocaldiscard);
                                    break;
                                default:
                                    break;
                            }
                            Button btn = (Button) (dlgview.findViewById(R.id.btn_ok));
                            // Reads the three radio buttons in order; the last one found checked
                            // wins, and if none is checked the mode stays INVALID. The mode is
                            // stored in ShareDriver, the work state for the selected machine is
                            // set to INTERRUPT, and the activity finishes with the restore result
                            // code.
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    RadioButton rbtn = (RadioButton) (dlgview.findViewById(R.id.replace));
                                    Common.RESTORE_MODE rm = Common.RESTORE_MODE.INVALID;
                                    if (rbtn.isChecked()) {
                                        rm = Common.RESTORE_MODE.REPLACE;
                                    }
                                    rbtn = (RadioButton) (dlgview.findViewById(R.id.mergelocalreserve));
                                    if (rbtn.isChecked()) {
                                        rm = Common.RESTORE_MODE.MERGE_LOCALRESERVE;
                                    }
                                    rbtn = (RadioButton) (dlgview.findViewById(R.id.mergelocaldiscard));
                                    if (rbtn.isChecked()) {
                                        rm = Common.RESTORE_MODE.MERGE_LOCALDISCARD;
                                    }

                                    AppMain am = (AppMain) getApplication();
                                    LogicControlCenter lcc = am.getLCC();
                                    BackupDriver backupdv = lcc.GetBackupDv();
                                    ShareDriver sharedv = lcc.GetShareDv();

                                    sharedv.setBRRestoreMode(rm);
                                    ContentFilterAct.this.setResult(269549570);
                                    backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                                    dlg.cancel();
                                    ContentFilterAct.this.finish();
                                }
                            });
                            // Cancelling only closes the dialog. The activity stays open with its
                            // selection, although the detail info and the filter were already
                            // shared and saved above.
                            Button btn1 = (Button) (dlgview.findViewById(R.id.btn_cancel));
                            btn1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dlg.cancel();
                                }
                            });

                            // These listeners only change the tip text and its colour. The OK
                            // handler reads the checked state directly from the radio buttons.
                            Button btn2 = (Button) (dlgview.findViewById(R.id.mergelocalreserve));
                            btn2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView tv = (TextView) (dlgview.findViewById(R.id.tips));
                                    tv.setText(R.string.widget_text_restoremodetips_mergelocalreserve);
                                    tv.setTextColor(-15687648);
                                }
                            });
                            Button btn3 = (Button) (dlgview.findViewById(R.id.mergelocaldiscard));
                            btn3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView tv = (TextView) (dlgview.findViewById(R.id.tips));
                                    tv.setText(R.string.widget_text_restoremodetips_mergelocaldiscard);
                                    tv.setTextColor(-6258672);
                                }
                            });
                            Button btn4 = (Button) (dlgview.findViewById(R.id.replace));
                            btn4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView tv = (TextView) (dlgview.findViewById(R.id.tips));
                                    tv.setText(R.string.widget_text_restoremodetips_replace);
                                    tv.setTextColor(-6291456);
                                }
                            });
                            dlg.show();
                            break;
                        }
                        case DEVICE_COPY:
                            ContentFilterAct.this.setResult(269549571);
                            ContentFilterAct.this.finish();

                            break;
                        default:
                            break;
                    }
                }
            }
        });


        // 显示等待框并开始加载数据
        switch(sharedv.getBRWorkState()) {
            // Browse and restore use the detail-enumeration wording, and backup and device copy
            // the local-file wording. Both dialogs can be cancelled with back, which
            // m_dialogKeyListener turns into a call to exitDataThread.
            case BROWSE:
            case RESTORE:
                showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_enumdetail), m_dialogKeyListener);
                break;
            case BACKUP:
            case DEVICE_COPY:
                showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_localfinleinfo), m_dialogKeyListener);
                break;
            default:
                break;
        }
        // Starts the enumeration in the background; the next two calls set visibility and button
        // text while it runs.
        refreshContent();
        initDisplayMode();
        updateSelectionStatus();
    }
    /**
     * Flips select mode and swaps the two sets of controls. In select mode the select-all checkbox
     * and the bottom layout appear, and the select and main buttons hide; leaving select mode
     * reverses this. The adapter receives the new mode, so tile taps change meaning, and the grid
     * is redrawn.
     */
    public void changeSelectMode(){
        CheckBox checkbox_all = (CheckBox)findViewById(R.id.checkbox_all);
        ViewGroup lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);
        Button btn_edit = (Button)findViewById(R.id.btn_select);
        Button btn = (Button) findViewById(R.id.button);

        m_bIsSelectMode = !m_bIsSelectMode;
        if(m_bIsSelectMode){
            checkbox_all.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
        }else{
            checkbox_all.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
        }
        GridView gv = (GridView)findViewById(R.id.gridview);
        GridViewAdapter adapter = (GridViewAdapter)gv.getAdapter();
        adapter.setIsSelectMode(m_bIsSelectMode);
        adapter.notifyDataSetChanged();
    }
    /**
     * Browse hides every selection control and keeps only the main exit button. Other states show
     * the controls that match m_bIsSelectMode, which is false when the activity is created.
     */
    public void initDisplayMode(){
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        CheckBox checkbox_all = (CheckBox)findViewById(R.id.checkbox_all);
        ViewGroup lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);
        Button btn_edit = (Button)findViewById(R.id.btn_select);
        Button btn = (Button) findViewById(R.id.button);
        switch (sd.getBRWorkState()){
            case BROWSE:
                checkbox_all.setVisibility(View.GONE);
                lay_bottom.setVisibility(View.GONE);
                btn_edit.setVisibility(View.GONE);
                break;
            default:
                if (m_bIsSelectMode){
                    checkbox_all.setVisibility(View.VISIBLE);
                    lay_bottom.setVisibility(View.VISIBLE);
                    btn_edit.setVisibility(View.GONE);
                    btn.setVisibility(View.GONE);
                }else{
                    checkbox_all.setVisibility(View.GONE);
                    lay_bottom.setVisibility(View.GONE);
                    btn_edit.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Keeps the select-all checkbox in line with isAllSelect after the selection changes
     * elsewhere. setChecked runs only when the state differs, and it does not fire the checkbox's
     * click listener, so this never triggers addAll or cleanAll.
     */
    public void notifyCheckBox()
    {
        CheckBox checkbox_all = (CheckBox)findViewById(R.id.checkbox_all);
        if(!m_selectSummaryInfo.isAllSelect(m_srcInfo)) {
            if(checkbox_all.isChecked()) {
                checkbox_all.setChecked(false);
            }
        } else {
            if(!checkbox_all.isChecked()) {
                checkbox_all.setChecked(true);
            }
        }
    }

    /**
     * Rewrites the bottom button as the action text plus how many grid types have their bit set;
     * browse keeps its fixed text. For example, in backup with 3 of the 10 types chosen, the text
     * is the begin-backup string, then combine_selectcount_left, "3" and
     * combine_selectcount_right. A count of 0 uses combine_selectcount_none, and all 10 uses
     * combine_selectcount_all.
     */
    private void updateSelectionStatus() {
        AppMain am = AppMain.GetApplication();
        LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();

        Button btn = (Button)findViewById(R.id.button);
        String strText = "";
        switch (sharedv.getBRWorkState()) {
            case BROWSE:
                return;
            case BACKUP:
                strText = getResources().getString(R.string.widget_text_beginbackup);
                break;
            case RESTORE:
                strText = getResources().getString(R.string.widget_text_beginrestore);
                break;
            case DEVICE_COPY:
                strText = getResources().getString(R.string.widget_text_begindevicecopy);
                break;
            default:
                break;
        }
        int nSelectCount = 0;
        for(int x = 0; x < FILTER_LIST.length; x++) {
            if( (m_selectSummaryInfo.nCurrentFilter & FILTER_LIST[x]) != 0)
                ++nSelectCount;
        }
        if( nSelectCount == 0) {
            strText += getResources().getString(R.string.combine_selectcount_none);
        } else {
            if( nSelectCount == FILTER_LIST.length)
                strText += getResources().getString(R.string.combine_selectcount_all);
            else {
                strText += getResources().getString(R.string.combine_selectcount_left);
                strText += String.valueOf(nSelectCount);
                strText += getResources().getString(R.string.combine_selectcount_right);
            }
        }
        btn.setText(strText);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();


    }

    /**
     * Set by exitDataThread while it joins a worker. Workers read it to hold back failure notices,
     * and the enumeration thread reads it to decide whether to close the activity. It is reset to
     * false after the join returns.
     */
    boolean m_bIsInterrupt = false;                 // 是否已经中断
    /**
     * Reported by the KeepWorkCallBack that step two of the enumeration thread passes to its list
     * fetches.
     */
    boolean m_bKeepWorking = true;

    /**
     * Releasing the back key on a working dialog interrupts the current worker. Returning false
     * leaves the dialog's own key handling in place.
     */
    private DialogInterface.OnKeyListener m_dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            //按下返回键时结束数据线程
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                ContentFilterAct.this.exitDataThread();
            }
            return false;
        }
    };

    /**
     * Runs whenever a browser returns. A ThreadRelease first frees the loaders and the backup
     * manager created for browsing, and the UI thread waits for it. Then, unless the browser was
     * cancelled, the matching summary slot is replaced with the returned selection.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        AppMain am = (AppMain)getApplication();
        final LogicControlCenter lcc = am.getLCC();
        final BackupDriver backupdv = lcc.GetBackupDv();
        final UIDriver uidv = lcc.GetUIDv();
        final ShareDriver sharedv = lcc.GetShareDv();

        // Backup and device copy used in-memory loaders, so only other states release backend
        // loaders. The release is chosen by how the data was opened (unpacked files or snapshot)
        // and, for audio and video, by the loader's class.
        class ThreadRelease extends ThreadEx {
            public boolean bWorkDone = false;
            public ThreadRelease(String strThreadName) {
                super(strThreadName);
            }
            @Override
            public void run() {
                super.run();
                if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY && sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BACKUP) {
                    // 释放浏览用的loader
                    if(sharedv.getSelectUnpackedFileList()) {
                        if(uidv.getImageLoader() != null) {
                            backupdv.releaseImageLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                        if(uidv.getAVLoader() != null) {
                            if(uidv.getAVLoader() instanceof VideoLoaderForUnpackedFile) {
                                backupdv.releaseVideoLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            } else if (uidv.getAVLoader() instanceof MusicLoaderForUnpackedFile){
                                backupdv.releaseMusicLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                        }
                        if(uidv.getAppLoader() != null) {
                            backupdv.releaseAppLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                    } else {
                        if(uidv.getImageLoader() != null) {
                            backupdv.releaseImageLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }

                        if(uidv.getAVLoader() != null) {
                            if(uidv.getAVLoader() instanceof VideoLoaderForSnapshot) {
                                backupdv.releaseVideoLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            } else if (uidv.getAVLoader() instanceof MusicLoaderForSnapshot){
                                backupdv.releaseMusicLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                        }

                        if(uidv.getAppLoader() != null) {
                            backupdv.releaseAppLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                    }
                }
                // These resets run in every state, so UIDriver offers no earlier loader to the
                // next browser.
                uidv.setImageLoader(null);
                uidv.setAVLoader(null);
                uidv.setAppLoader(null);
                // 删除备份管理器
                if (m_bIsCreateBKM) {
                    // Only a manager that this activity created is deleted; afterwards m_bBrowsing
                    // is cleared so that tiles can open a browser again.
                    releaseBkMgr();
                }
                m_bBrowsing = false;
                bWorkDone = true;
            }
        }

        // Stored in m_thdCurrent so that exitDataThread, if it is called, interrupts and joins
        // this thread.
        ThreadRelease td = new ThreadRelease("releaseBkMgr");
        td.start();
        m_thdCurrent = td;

        //立即开始计时
        long lBeginTime = System.currentTimeMillis();
        // Polls every 10 ms for up to 3000 ms. After that, exitDataThread interrupts the
        // data-operation logic and joins this release thread, blocking until it ends.
        // onActivityResult does not go on until one of the two happens.
        while (!td.bWorkDone) {
            if ((System.currentTimeMillis() - lBeginTime) >= 3000) {
                this.exitDataThread(); //强制退出
                break;
            }
            ThreadEx.Sleep(10);
        }
        // The join after the loop makes sure the release has fully ended, whether it finished in
        // time or was interrupted, before the selection is touched.
        td.Join();

        // A cancelled browser keeps the earlier selection; only the release above takes place.
        if(resultCode == RESULT_CANCELED) {
            return;
        }

        Common.SingleInfo singleInfoSelect = null;

        // Maps the request code back to its summary slot. An unknown code leaves the slot null,
        // and the whole update below is skipped.
        switch (requestCode)
        {
            case ACT_REQUESTCODE_CONTACT:
                singleInfoSelect = m_selectSummaryInfo.infoContact;
                break;
            case ACT_REQUESTCODE_HISTORYCALL:
                singleInfoSelect = m_selectSummaryInfo.infoHistoryCall;
                break;
            case ACT_REQUESTCODE_SMS:
                singleInfoSelect = m_selectSummaryInfo.infoSMS;
                break;
            case ACT_REQUESTCODE_IMAGE:
                singleInfoSelect = m_selectSummaryInfo.infoImage;
                break;
            case ACT_REQUESTCODE_VIDEO:
                singleInfoSelect = m_selectSummaryInfo.infoVideo;
                break;
            case ACT_REQUESTCODE_MUSIC:
                singleInfoSelect = m_selectSummaryInfo.infoMusic;
                break;
            case ACT_REQUESTCODE_APP:
                singleInfoSelect = m_selectSummaryInfo.infoApp;
                break;
        }

        Object obj;

        if(singleInfoSelect != null)
        {
            switch(requestCode)
            {
                case ACT_REQUESTCODE_CONTACT:
                    // The browser hands back its choice through ShareDriver, under its class name
                    // plus "select", and popShareData takes it out. A null result leaves the slot
                    // unchanged. Otherwise the list is replaced, nCount becomes its size, and the
                    // type's bit is set when at least one item is chosen or cleared when none is.
                    // For example, 5 contacts returned give nCount 5 and MASK[1] set, while an
                    // empty list clears MASK[1].
                    obj =  sharedv.popShareData(ContactBroswerAct.class.getName()+"select");
                    if(obj != null) {
                        singleInfoSelect.listInfo.clear();
                        singleInfoSelect.listInfo.addAll((ArrayListEx<ContactCommon.ContactInfo>)obj);
                        singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                        if(singleInfoSelect.nCount > 0)
                        {
                            m_selectSummaryInfo.nCurrentFilter |= Common.BAK_TYPE.MASK[1];
                        }
                        else
                        {
                            m_selectSummaryInfo.nCurrentFilter &= ~Common.BAK_TYPE.MASK[1];
                        }
                    }
                    break;
                case ACT_REQUESTCODE_HISTORYCALL:
                    obj =  sharedv.popShareData(HistoryCallBroswerAct.class.getName()+"select");
                    if(obj != null) {
                        singleInfoSelect.listInfo.clear();
                        singleInfoSelect.listInfo.addAll((ArrayListEx<HistoryCallCommon.HistoryCallInfo>)obj);
                        singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                        if(singleInfoSelect.nCount > 0)
                        {
                            m_selectSummaryInfo.nCurrentFilter |= Common.BAK_TYPE.MASK[2];
                        }
                        else
                        {
                            m_selectSummaryInfo.nCurrentFilter &= ~Common.BAK_TYPE.MASK[2];
                        }
                    }
                    break;
                case ACT_REQUESTCODE_SMS:
                    obj =  sharedv.popShareData(SMSBroswerAct.class.getName()+"select");
                    if(obj != null) {
                        singleInfoSelect.listInfo.clear();
                        singleInfoSelect.listInfo.addAll((ArrayListEx<HistorySMSCommon.SmsInfo>)obj);
                        singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                        if(singleInfoSelect.nCount > 0)
                        {
                            m_selectSummaryInfo.nCurrentFilter |= Common.BAK_TYPE.MASK[3];
                        }
                        else
                        {
                            m_selectSummaryInfo.nCurrentFilter &= ~Common.BAK_TYPE.MASK[3];
                        }
                    }
                    break;
                case ACT_REQUESTCODE_IMAGE:
                    obj =  sharedv.popShareData(ImageListAct.class.getName()+"select");
                    if(obj != null) {
                        singleInfoSelect.listInfo.clear();
                        singleInfoSelect.listInfo.addAll((ArrayListEx<Integer>)obj);
                        singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                        if(singleInfoSelect.nCount > 0)
                        {
                            m_selectSummaryInfo.nCurrentFilter |= Common.BAK_TYPE.MASK[11];
                        }
                        else
                        {
                            m_selectSummaryInfo.nCurrentFilter &= ~Common.BAK_TYPE.MASK[11];
                        }
                    }
                    break;
                case ACT_REQUESTCODE_MUSIC:
                    // Music and video both read the key made of AVListAct's name plus "select".
                    // The request code decides which slot receives the result and which mask bit
                    // changes.
                    obj =  sharedv.popShareData(AVListAct.class.getName()+"select");
                    if(obj != null) {
                        singleInfoSelect.listInfo.clear();
                        singleInfoSelect.listInfo.addAll((ArrayListEx<Integer>)obj);
                        singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                        if(singleInfoSelect.nCount > 0)
                        {
                            m_selectSummaryInfo.nCurrentFilter |= Common.BAK_TYPE.MASK[10];
                        }
                        else
                        {
                            m_selectSummaryInfo.nCurrentFilter &= ~Common.BAK_TYPE.MASK[10];
                        }
                    }
                    break;
                case ACT_REQUESTCODE_VIDEO:
                    obj =  sharedv.popShareData(AVListAct.class.getName()+"select");
                    if(obj != null) {
                        singleInfoSelect.listInfo.clear();
                        singleInfoSelect.listInfo.addAll((ArrayListEx<Integer>)obj);
                        singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                        if(singleInfoSelect.nCount > 0)
                        {
                            m_selectSummaryInfo.nCurrentFilter |= Common.BAK_TYPE.MASK[12];
                        }
                        else
                        {
                            m_selectSummaryInfo.nCurrentFilter &= ~Common.BAK_TYPE.MASK[12];
                        }
                    }
                    break;
                case ACT_REQUESTCODE_APP:
                    obj =  sharedv.popShareData(AppListAct.class.getName()+"select");
                    if(obj != null) {
                        singleInfoSelect.listInfo.clear();
                        singleInfoSelect.listInfo.addAll((ArrayListEx<Integer>)obj);
                        singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                        if(singleInfoSelect.nCount > 0)
                        {
                            m_selectSummaryInfo.nCurrentFilter |= Common.BAK_TYPE.MASK[14];
                        }
                        else
                        {
                            m_selectSummaryInfo.nCurrentFilter &= ~Common.BAK_TYPE.MASK[14];
                        }
                    }
                    break;
            }

            // Refreshes everything derived from the selection: the button text, the select-all
            // checkbox, and the tile labels and colours through the adapter.
            updateSelectionStatus();
            notifyCheckBox();
            GridView gv = (GridView)findViewById(R.id.gridview);
            GridViewAdapter adap = (GridViewAdapter)gv.getAdapter();
            adap.notifyDataSetChanged();
        }
    }

    /**
     * Creates and starts a new enumeration thread and makes it the current worker, so that
     * exitDataThread can stop it.
     */
    public void refreshContent()
    {
        m_thdEnumDetail = new UIEnumDetailThread("UIEnumDetailThread");
        m_thdEnumDetail.start();
        m_thdCurrent = m_thdEnumDetail;
    }


    /*!
     * 用loader中的数据填充对应类型的源数据，loader为空时返回false
     */
    public boolean initDetailData(int nType, Object loader) {
        // Rebuilds a source slot from a loader: codes 10 and 12 read AVDesc entries, 14 reads
        // AppDesc and 11 reads ImageDesc. The list is cleared and refilled, nCount is set to its
        // size and the loader is kept in object. Codes without a slot, and slotted codes other
        // than these four, return true with no change. Only a null loader for one of the four
        // returns false, which the browser workers report as a data-load error.
        Common.SingleInfo info = m_srcInfo.getInfoByType(nType);
        if(info == null)
            return true;

        switch(nType) {
            case 12:
            case 10:
                if(loader == null)
                    return false;
                AVLoader avLoader = (AVLoader) loader;
                info.clear();
                // Items are added in loader order, so the positions a browser hands back index
                // this list in the same order.
                for (int i = 0; i < avLoader.getAVCount(); i++) {
                    info.listInfo.add(avLoader.getAVDesc(i));
                }
                info.nCount = info.listInfo.size();
                info.object = loader;
                break;
            case 14:
                if(loader == null)
                    return false;
                AppLoader appLoader = (AppLoader) loader;
                info.clear();
                for (int i = 0; i < appLoader.getAppCount(); i++) {
                    info.listInfo.add(appLoader.getAppDesc(i));
                }
                info.nCount = info.listInfo.size();
                info.object = loader;
                break;
            case 11:
                if(loader == null)
                    return false;
                ImageLoader imageLoader = (ImageLoader)loader;
                info.clear();
                for(int i = 0; i < imageLoader.getImageCount(); i++) {
                    info.listInfo.add(imageLoader.getImageDesc(i));
                }
                info.nCount = info.listInfo.size();
                m_srcInfo.infoImage.object = loader;
                break;
        }
        return true;
    }

    /**
     * Attached to each tile button in getView. The click handler reads nType for the DETAIL lookup
     * and nIndex for the ITEM_LIST string that picks the browser.
     */
    private class Tag {
        public int nType;
        public int nIndex;
        public long lFilter;

        public Tag(int nIndex, long lFilter) {
            this.nIndex = nIndex;
            this.lFilter = lFilter;
        }

    }

    /**
     * Runs on a browser worker before a backend loader is built. It enumerates the managers,
     * deletes one already registered for this method after setting its work state to INTERRUPT,
     * creates a fresh one (passing the account for cloud), then enumerates the machines. Each
     * failure posts a notice, unless an interrupt is under way, and leaves m_bIsInitEnv false;
     * success sets it true. A failed machine enumeration also releases the newly created manager.
     */
    private void createBkMgr()
    {
        final AppMain am = AppMain.GetApplication();
        final LogicControlCenter lcc = am.getLCC();
        final ShareDriver sharedv = lcc.GetShareDv();
        final BackupDriver backupdv = lcc.GetBackupDv();
        final UserSharedPrefs usp = lcc.getUserSharedPerfs();
        final UIDriver uidv = lcc.GetUIDv();

        // 枚举备份管理器
        final CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);
        if(clm == null) {
            if(m_bIsInterrupt == false) {
                class NotifyImpl extends ActCmn.Notify {
                    @Override
                    public void onNotify() {
                        uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_enumbackupmgr_failed));
                    }
                }
                // Notices go through sendNotify because this method runs on a worker thread.
                sendNotify(new NotifyImpl());
            }
            m_bIsInitEnv = false;
            return;
        }

        // Only cloud creation passes the stored account; the other methods pass an empty string.
        String strAccount = "";
        if(sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD) {
            strAccount = usp.getAccount();
        }

        // arrExist is indexed by the method's integer value. A true entry means a manager for this
        // method already exists and must be deleted before a new one is created.
        if(clm.arrExist[sharedv.getBRMethod().toInteger()]) {
            // 删除旧的备份管理器
            backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
            if(backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod()) == false) {
                if(m_bIsInterrupt == false) {
                    class NotifyImpl extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                }
                m_bIsInitEnv = false;
                return;
            }
        }
        AtomicBoolean abSuccess = new AtomicBoolean();
        // createUserBkMgr reports success through abSuccess and returns a string resource id,
        // which is shown as the failure notice.
        int nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), strAccount, null, abSuccess);
        if(abSuccess.get() == false) {
            if(m_bIsInterrupt == false) {
                class NotifyImpl extends ActCmn.Notify {
                    int nStrID;
                    @Override
                    public void onNotify() {
                        uidv.popSysNotify(ContentFilterAct.this, getResources().getString(nStrID));
                    }
                }
                NotifyImpl ntf = new NotifyImpl();
                ntf.nStrID = nStrID;
                sendNotify(ntf);
            }
            m_bIsInitEnv = false;
            m_bIsCreateBKM = false;
            return;
        } else {
            // From this point a failure must release the manager, as the machine-enumeration
            // branch below does.
            m_bIsCreateBKM = true;
        }

        // 枚举备份机器
        CLMEnumMachine.Core2Ex clmEnumMachine = backupdv.enumMachine(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), null);
        if(clmEnumMachine == null){
            if(m_bIsInterrupt == false) {
                class NotifyImpl extends ActCmn.Notify {
                    @Override
                    public void onNotify() {
                        uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_enummachine_failed));
                    }
                }
                sendNotify(new NotifyImpl());
            }
            releaseBkMgr();
            return;
        }

        m_bIsInitEnv = true;
    }

    /**
     * Deletes the manager only if this activity created it. On success the flag is cleared; on
     * failure it stays set and a notice is posted unless an interrupt is under way. It is called
     * from createBkMgr, from the enumeration thread and from the release thread.
     */
    final void releaseBkMgr()
    {
        if(m_bIsCreateBKM)
        {
            AppMain am = AppMain.GetApplication();
            LogicControlCenter lcc = am.getLCC();
            ShareDriver sharedv = lcc.GetShareDv();
            BackupDriver backupdv = lcc.GetBackupDv();
            final UIDriver uidv = lcc.GetUIDv();

            if(backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod()) == false) {
                if(m_bIsInterrupt == false) {
                    class NotifyImpl extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                }
            } else {
                m_bIsCreateBKM = false;
            }
        }
    }

    /**
     * If the current worker is alive, this marks the interrupt so workers hold back failure
     * notices, asks the data-operation logic to interrupt, and blocks until the worker ends. It
     * then removes the backend's interrupt flag for the UI and clears the mark. It returns true
     * when a worker was stopped and false when none was running. Callers include the back button,
     * the working dialog's key listener and the release wait in onActivityResult.
     */
    public boolean exitDataThread() {
        if (m_thdCurrent != null && m_thdCurrent.isAlive()) {
            Lg.e("m_thdCurrent is alive");
            m_bIsInterrupt = true;
            AppMain.GetApplication().getLCC().GetDataOperationLogic().interrupt();
            m_thdCurrent.Join();
            AppMain.GetApplication().getLCC().GetBackupDv().removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
            m_bIsInterrupt = false;
            return true;
        }
        return false;
    }
    /**
     * Back in select mode undoes the edits made since select mode began, like the title-bar back
     * button, and consumes the key. Other keys, and back outside select mode, go to the default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event){   //选择模式下按返回键时恢复之前的选择
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK && m_bIsSelectMode)
        {
            m_selectSummaryInfo.copyFrom(m_lastSelectSummaryInfo);
            m_lastSelectSummaryInfo.cleanAll();
            changeSelectMode();
            ret = true;
        }else{
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * One tile per ITEM_LIST entry. A position indexes ITEM_LIST, ITEM_IMAGE_LIST, FILTER_LIST and
     * TYPE_LIST alike, so the four arrays must stay in the same order and length.
     */
    class GridViewAdapter extends BaseAdapter {

        /**
         * Copy of the activity's select mode, set by changeSelectMode. Click handlers read it when
         * the tap happens, not when the view is bound.
         */
        private boolean m_bIsAdapterSelectMode = false;

        public void setIsSelectMode(boolean bIsSelectMode){
            m_bIsAdapterSelectMode = bIsSelectMode;
        }
        @Override
        public int getCount() {
            return ITEM_LIST.length;
        }

        /**
         * Items are just their positions; the data itself comes from the arrays and the two info
         * objects.
         */
        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recovers the type code as the first MASK index equal to the tile's mask. For
            // example, position 3 holds MASK[11], so nType is 11. If no mask matches, nType stays
            // -1 and both slot lookups return null.
            final long lFilter = FILTER_LIST[position];
            int nType = -1;
            for(int x = 0; x < Common.BAK_TYPE.MASK.length; x++) {
                if( (lFilter == Common.BAK_TYPE.MASK[x])) {
                    nType = x;
                    break;
                }
            }
            final Common.SingleInfo singleInfoSelect = m_selectSummaryInfo.getInfoByType(nType);
            final Common.SingleInfo singleInfoSrc = m_srcInfo.getInfoByType(nType);

            // Recycled views are reused. The button's text, colour, bitmap, listener and tag are
            // all set again below, so nothing from the view's earlier position remains.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)ContentFilterAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_bak_contentfilteritem_pbtn, parent, false);

            }

            Button btnori = (Button) convertView.findViewById(R.id.typebutton);
            final UIWCircleImagePBtn btn = (UIWCircleImagePBtn)btnori;
            btn.setWaterMarkColor(-15687648);

            // The label and colour are recomputed on every bind from the current mask and counts.
            updateBtnState(singleInfoSrc, singleInfoSelect, position, btn);


            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), ITEM_IMAGE_LIST[position]));

            final int nTypeTmp = nType;
            // What a tap does depends on the mode. In normal mode it is ignored while a browser is
            // open; a DETAIL type opens its browser through a worker thread, and any other type
            // has its bit toggled, except in browse, where a notice appears instead. In select
            // mode the whole type is toggled: deselecting clears its chosen items, and selecting
            // sets its count to the total.
            btnori.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m_bIsAdapterSelectMode == false){
                        AppMain am = (AppMain)getApplication();
                        final LogicControlCenter lcc = am.getLCC();
                        final ShareDriver sharedv = lcc.GetShareDv();
                        final BackupDriver  backupdv = lcc.GetBackupDv();
                        final UIDriver uidv = lcc.GetUIDv();
                        // The Tag is read from the tapped view when the tap happens; getView sets
                        // it at the end of each bind.
                        final Tag tag = (Tag) v.getTag();
                        // 如果正在浏览数据
                        if (m_bBrowsing) {
                            return;
                        }
                        // The branch is chosen by DETAIL of the type code; the tile's ITEM_LIST
                        // string id then picks which browser to start.
                        if (DETAIL[tag.nType]) {
                            switch (ITEM_LIST[tag.nIndex]) {
                                case R.string.browse_contact:
                                    // The working dialog is shown on the UI thread. The worker
                                    // publishes the full contact slot and the pre-selection, where
                                    // getSelectList may expand "all" into explicit records. It
                                    // then posts the dialog hide and the activity start.
                                    // m_bBrowsing becomes true only when the activity is started.
                                    showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading), m_dialogKeyListener);
                                    ThreadEx thd = new ThreadEx("StartContactBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            sharedv.putShareData(ContactBroswerAct.class.getName()+"allInfo", m_srcInfo.infoContact);
                                            sharedv.putShareData(ContactBroswerAct.class.getName()+"select", m_selectSummaryInfo.getSelectList(nTypeTmp, m_srcInfo));
                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                    Intent intent = new Intent(ContentFilterAct.this, ContactBroswerAct.class);
                                                    startActivityForResult(intent, ACT_REQUESTCODE_CONTACT);
                                                    m_bBrowsing = true;

                                                }
                                            }
                                            sendNotify(new NotifyImpl());
                                        }
                                    };
                                    // Assigned before start here and after start in the other
                                    // cases; either way exitDataThread finds the newest worker.
                                    m_thdCurrent = thd;

                                    thd.start();


                                    break;
                                // Same pattern as contacts, with the call-log slot and
                                // HistoryCallBroswerAct; ShareDriver is looked up inside the
                                // worker.
                                case R.string.browse_historycall:
                                    showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading), m_dialogKeyListener);
                                    thd = new ThreadEx("StartHistoryCallBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                                            ShareDriver sd = lcc.GetShareDv();
                                            sd.putShareData(HistoryCallBroswerAct.class.getName()+"allInfo", m_srcInfo.infoHistoryCall);
                                            sd.putShareData(HistoryCallBroswerAct.class.getName()+"select", m_selectSummaryInfo.getSelectList(nTypeTmp, m_srcInfo));
                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                    Intent intent = new Intent(ContentFilterAct.this, HistoryCallBroswerAct.class);
                                                    startActivityForResult(intent, ACT_REQUESTCODE_HISTORYCALL);
                                                    m_bBrowsing = true;
                                                }
                                            }
                                            sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    m_thdCurrent = thd;
                                    break;
                                // Same pattern again, with the SMS slot and SMSBroswerAct.
                                case R.string.browse_sms:
                                    showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading), m_dialogKeyListener);
                                    thd = new ThreadEx("StartSMSBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                                            ShareDriver sd = lcc.GetShareDv();
                                            sd.putShareData(SMSBroswerAct.class.getName()+"allInfo", m_srcInfo.infoSMS);
                                            sd.putShareData(SMSBroswerAct.class.getName()+"select", m_selectSummaryInfo.getSelectList(nTypeTmp, m_srcInfo));
                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                    Intent intent = new Intent(ContentFilterAct.this, SMSBroswerAct.class);
                                                    startActivityForResult(intent, ACT_REQUESTCODE_SMS);
                                                    m_bBrowsing = true;
                                                }
                                            }
                                            sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    m_thdCurrent = thd;
                                    break;
                                // Pictures need a loader. In browse and restore, the worker builds
                                // a backup manager and asks the backend for an image loader over
                                // unpacked files or the selected snapshot. In backup and device
                                // copy, an ImageLoaderImpl wraps the local descriptor list already
                                // in m_srcInfo. The loader goes to UIDriver for the browser,
                                // initDetailData refills the source slot from it, and the
                                // pre-selection is published before the activity starts.
                                case R.string.browse_picture:
                                    showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading), m_dialogKeyListener);
                                    thd = new ThreadEx("StartPictureBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            ImageLoader imageLoader = null;
                                            // 创建备份管理器
                                            if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    && sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                // A failed createBkMgr has already posted its own
                                                // notice, so here only the working dialog is closed.
                                                createBkMgr();
                                                if (m_bIsInitEnv == false) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer;
                                                // bInnerBroswer follows the same rule as the
                                                // snapshot file count in the enumeration thread: it
                                                // is true when inherited browsing is on or the state
                                                // is restore.
                                                if (usp.getInheritBrowse() == true || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                                                    bInnerBroswer = true;
                                                } else {
                                                    bInnerBroswer = false;
                                                }

                                                // 创建浏览的图片loader
                                                CLMBrowserImage.Core2ExCreateLoader res;
                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createImageLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createImageLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(),
                                                            sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                // A missing result or a missing loader ends the
                                                // attempt with a load-error notice and closes the
                                                // dialog, and no browser is opened.
                                                if (res == null || res.loader == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_loader_loaderror));
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                imageLoader = res.loader;

                                            } else {
                                                imageLoader = new ImageLoaderImpl();
                                                ((ImageLoaderImpl)imageLoader).setImageDescList(m_srcInfo.infoImage.listInfo);
                                            }
                                            // Registered in UIDriver before initDetailData, so
                                            // that the browser activity and the release thread in
                                            // onActivityResult can find it.
                                            uidv.setImageLoader(imageLoader);
                                            // initDetailData fails only for a null loader. The
                                            // error notice is held back during an interrupt, but
                                            // the dialog is hidden in both cases.
                                            if (!initDetailData(11, imageLoader)) {
                                                if (m_bIsInterrupt == false) {
                                                    class NotifyImplTips extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_data_loaderror));
                                                        }
                                                    }
                                                    sendNotify(new NotifyImplTips());
                                                }
                                                class NotifyImplDialog extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        hideWorkingDlg();
                                                    }
                                                }
                                                sendNotify(new NotifyImplDialog());
                                                return;
                                            }


                                            final ImageBrowserDesc descImageBrowser = new ImageBrowserDesc();
                                            descImageBrowser.iinterface = new ImageInterfaceImpl();
                                            // The image pre-selection is a list of Integer
                                            // positions; getSelectList fills it with 0..n−1 when
                                            // the type is chosen with no explicit list.
                                            sharedv.putShareData(ImageListAct.class.getName() + "select", m_selectSummaryInfo.getSelectList(nTypeTmp, m_srcInfo));

                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                    Intent itt = new Intent(ContentFilterAct.this, ImageListAct.class);
                                                    itt.putExtra("ImageBrowserDesc", descImageBrowser);
                                                    startActivityForResult(itt, ACT_REQUESTCODE_IMAGE);
                                                    m_bBrowsing = true;
                                                }
                                            }
                                            sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    m_thdCurrent = thd;
                                    break;
                                // Same flow as pictures, using music loaders and, in backup and
                                // device copy, an AVLoaderImpl over the local music list. The
                                // browser descriptor sets bIsVideo false and uses the music icon
                                // as its loading bitmap.
                                case R.string.browse_music:
                                    showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading), m_dialogKeyListener);
                                    thd = new ThreadEx("StartMusicBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            AVLoader loader = null;
                                            // 创建备份管理器
                                            if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    && sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                createBkMgr();
                                                if (m_bIsInitEnv == false) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer;
                                                if (usp.getInheritBrowse() == true || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                                                    bInnerBroswer = true;
                                                } else {
                                                    bInnerBroswer = false;
                                                }

                                                // 创建浏览的音乐loader
                                                CLMBrowserMusic.Core2ExCreateLoader res;
                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createMusicLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), false);
                                                } else {
                                                    res = backupdv.createMusicLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(),
                                                            sharedv.getBRSelectSnapshot(), false, bInnerBroswer);
                                                }

                                                if (res == null || res.loader == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_loader_loaderror));
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = res.loader;

                                            } else {
                                                loader = new AVLoaderImpl();
                                                ((AVLoaderImpl) loader).setAVDescList(m_srcInfo.infoMusic.listInfo);
                                            }
                                            uidv.setAVLoader(loader);
                                            if (!initDetailData(10, loader)) {
                                                if (m_bIsInterrupt == false) {
                                                    class NotifyImplTips extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_data_loaderror));
                                                        }
                                                    }
                                                    sendNotify(new NotifyImplTips());
                                                }
                                                class NotifyImplDialog extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        hideWorkingDlg();
                                                    }
                                                }
                                                sendNotify(new NotifyImplDialog());
                                                return;
                                            }

                                            final AVBrowserDesc descAVBrowser = new AVBrowserDesc();
                                            descAVBrowser.iinterface = new AVInterfaceImpl();
                                            descAVBrowser.bIsVideo = false;
                                            descAVBrowser.nLoadingBitmap = R.mipmap.ic_filter_music;
                                            // The key is AVListAct's name, then the bIsVideo
                                            // value, then "select", so the music and video
                                            // pre-selections are stored under different keys.
                                            sharedv.putShareData(AVListAct.class.getName() + descAVBrowser.bIsVideo + "select", m_selectSummaryInfo.getSelectList(nTypeTmp, m_srcInfo));
                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                    Intent itt = new Intent(ContentFilterAct.this, AVListAct.class);
                                                    itt.putExtra("AVBrowserDesc", descAVBrowser);
                                                    startActivityForResult(itt, ACT_REQUESTCODE_MUSIC);
                                                    m_bBrowsing = true;
                                                }
                                            }
                                            sendNotify(new NotifyImpl());
                                        }
                                    }; thd.start();
                                    m_thdCurrent = thd;
                                    break;
                                // Same flow as music, with video loaders, the video slot, bIsVideo
                                // true and the video icon.
                                case R.string.browse_video:
                                    showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading), m_dialogKeyListener);
                                    thd = new ThreadEx("StartVideoBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            AVLoader loader = null;
                                            // 创建备份管理器
                                            if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    && sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                createBkMgr();
                                                if (m_bIsInitEnv == false) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer;
                                                if (usp.getInheritBrowse() == true || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                                                    bInnerBroswer = true;
                                                } else {
                                                    bInnerBroswer = false;
                                                }

                                                // 创建浏览的视频loader
                                                CLMBrowserVideo.Core2ExCreateLoader res;
                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createVideoLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createVideoLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(),
                                                            sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                if (res == null || res.loader == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_loader_loaderror));
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = res.loader;

                                            } else {
                                                loader = new AVLoaderImpl();
                                                ((AVLoaderImpl) loader).setAVDescList(m_srcInfo.infoVideo.listInfo);
                                            }
                                            uidv.setAVLoader(loader);
                                            if (!initDetailData(12, loader)) {
                                                if (m_bIsInterrupt == false) {
                                                    class NotifyImplTips extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_data_loaderror));
                                                        }
                                                    }
                                                    sendNotify(new NotifyImplTips());
                                                }
                                                class NotifyImplDialog extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        hideWorkingDlg();
                                                    }
                                                }
                                                sendNotify(new NotifyImplDialog());
                                                return;
                                            }

                                            final AVBrowserDesc descAVBrowser = new AVBrowserDesc();
                                            descAVBrowser.iinterface = new AVInterfaceImpl();
                                            descAVBrowser.bIsVideo = true;
                                            descAVBrowser.nLoadingBitmap = R.mipmap.ic_filter_video;

                                            // Here the bIsVideo part of the key is true, which
                                            // keeps it apart from the music key.
                                            sharedv.putShareData(AVListAct.class.getName() + descAVBrowser.bIsVideo + "select", m_selectSummaryInfo.getSelectList(nTypeTmp, m_srcInfo));

                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                    Intent itt = new Intent(ContentFilterAct.this, AVListAct.class);
                                                    itt.putExtra("AVBrowserDesc", descAVBrowser);
                                                    startActivityForResult(itt, ACT_REQUESTCODE_VIDEO);
                                                    m_bBrowsing = true;
                                                }
                                            }
                                            sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    m_thdCurrent = thd;
                                    break;
                                // Same flow, using app loaders. The browser descriptor is built
                                // first because it does not depend on the loader. Backup and
                                // device copy use an AppLoaderForLocalImpl over the local AppDesc
                                // list.
                                case R.string.browse_app:
                                    showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading), m_dialogKeyListener);
                                    thd = new ThreadEx("StartAppBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            AppLoader loader = null;
                                            final AppBrowserDesc descAppBrowser = new AppBrowserDesc();
                                            descAppBrowser.iinterface = new AppInterfaceImpl();
                                            descAppBrowser.nLoadingBitmap = R.mipmap.ic_filter_app;
                                            // 创建备份管理器
                                            if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    && sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                createBkMgr();
                                                if (m_bIsInitEnv == false) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer;
                                                if (usp.getInheritBrowse() == true || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                                                    bInnerBroswer = true;
                                                } else {
                                                    bInnerBroswer = false;
                                                }

                                                // 创建浏览的应用loader
                                                CLMBrowserApp.Core2ExCreateLoader res;
                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createAppLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createAppLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(),
                                                            sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                if (res == null || res.loader == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_loader_loaderror));
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = res.loader;

                                            } else {
                                                loader = new AppLoaderForLocalImpl();
                                                ((AppLoaderForLocalImpl)loader).setAppDescList(m_srcInfo.infoApp.listInfo);
                                            }
                                            uidv.setAppLoader(loader);
                                            if (!initDetailData(14, loader)) {
                                                if (m_bIsInterrupt == false) {
                                                    class NotifyImplTips extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.notify_data_loaderror));
                                                        }
                                                    }
                                                    sendNotify(new NotifyImplTips());
                                                }
                                                class NotifyImplDialog extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        hideWorkingDlg();
                                                    }
                                                }
                                                sendNotify(new NotifyImplDialog());
                                                return;
                                            }

                                            sharedv.putShareData(AppListAct.class.getName() + "select", m_selectSummaryInfo.getSelectList(nTypeTmp, m_srcInfo));
                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                    Intent itt = new Intent(ContentFilterAct.this, AppListAct.class);
                                                    itt.putExtra("AppBrowserDesc", descAppBrowser);
                                                    startActivityForResult(itt, ACT_REQUESTCODE_APP);
                                                    m_bBrowsing = true;
                                                }
                                            }
                                            sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    m_thdCurrent = thd;
                                    break;
                            }
                        } else {
                            // Wallpaper, ringtone and Wi-Fi are chosen as a whole: the tap flips
                            // the tile's mask bit and redraws this tile only. Browse has no such
                            // action and shows a notice instead.
                            switch (sharedv.getBRWorkState()) {
                                case BROWSE: {
                                    uidv.popSysNotify(ContentFilterAct.this, getResources().getString(R.string.sysnotify_thisfunctionnotreleased));
                                    break;
                                }
                                default:
                                    if ((m_selectSummaryInfo.nCurrentFilter & FILTER_LIST[position]) != 0) {
                                        m_selectSummaryInfo.nCurrentFilter &= ~FILTER_LIST[position];
                                    } else {
                                        m_selectSummaryInfo.nCurrentFilter |= FILTER_LIST[position];
                                    }
                                    // Only this tile's button is updated; the rest of the grid is
                                    // not redrawn.
                                    updateBtnState(singleInfoSrc, singleInfoSelect, position, btn);
                                    break;
                            }
                        }
                    }else{
                        // Deselecting clears the chosen items. Selecting resets the slot to "every
                        // item" (cleared, with the total count) unless the counts already match,
                        // in which case an explicit full list is kept.
                        if ((m_selectSummaryInfo.nCurrentFilter & FILTER_LIST[position]) != 0) {
                            m_selectSummaryInfo.nCurrentFilter &= ~FILTER_LIST[position];
                            singleInfoSelect.clear();
                        } else {
                            m_selectSummaryInfo.nCurrentFilter |= FILTER_LIST[position];
                            if(singleInfoSelect.nCount != singleInfoSrc.nCount){
                                singleInfoSelect.clear();
                                singleInfoSelect.nCount = singleInfoSrc.nCount;
                            }
                        }
                        updateBtnState(singleInfoSrc, singleInfoSelect, position, btn);
                    }
                    // After any tap, the bottom text and the select-all checkbox are recomputed.
                    // For browser taps this happens before the browser's result is known.
                    updateSelectionStatus();
                    notifyCheckBox();
                }
            });

            // The Tag is rebuilt on every bind. nType is taken from TYPE_LIST by position, not
            // from the nType found above, and the two must agree for the DETAIL lookup and the
            // slot lookups to match.
            Tag tag = new Tag(position, FILTER_LIST[position]);
            tag.nType = TYPE_LIST[position];
            btnori.setTag(tag);

            return convertView;
        }



        /**
         * The label is the type name followed by a bracketed count, shown as "(999+)" from 1000
         * on. A chosen type with details shows the chosen count; for example, 12 of 300 contacts
         * chosen gives "(12)". A chosen type without details, and any unchosen type, shows the
         * total. Chosen tiles get a different normal colour, but browse forces the unchosen
         * colour, so nothing looks selected there.
         */
        public void updateBtnState(Common.SingleInfo infoSrc, Common.SingleInfo infoselect, int position, UIWCircleImagePBtn btn) {
            final StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(ITEM_LIST[position]));
            AppMain am = AppMain.GetApplication();
            LogicControlCenter lcc = am.getLCC();
            ShareDriver sd = lcc.GetShareDv();

            String strTmp;

            // Whether the tile counts as selected comes from the mask bit, not from the slot's
            // count.
            boolean bSelect = (m_selectSummaryInfo.nCurrentFilter & FILTER_LIST[position]) != 0;
            if(bSelect) {
                // 选中的项
                btn.setNormalColor(-8327264);
                if(infoSrc.bHasDetail) {
                    if(infoselect.nCount < 1000) {
                        strTmp = String.format("(%d)", infoselect.nCount);
                    } else {
                        strTmp = "(999+)";
                    }
                } else {
                    if(infoSrc.nCount < 1000) {
                        strTmp = String.format("(%d)", infoSrc.nCount);
                    } else {
                        strTmp = "(999+)";
                    }
                }
            } else {
                btn.setNormalColor(-1);
                if(infoSrc.nCount < 1000) {
                    strTmp = String.format("(%d)", infoSrc.nCount);
                } else {
                    strTmp = "(999+)";
                }
            }
            // Browse shows no selection colour at all, whatever the mask holds.
            if(sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE)
                btn.setNormalColor(-1);
            sb.append(strTmp);
            btn.setText(sb.toString());
        }
    }

    /**
     * Runs the enumeration as a Runnable posted to this thread's own Looper. The Runnable quits
     * the Looper at its end, so Looper.loop returns and the thread finishes, which lets the join
     * in exitDataThread complete.
     */
    class UIEnumDetailThread extends ThreadEx {
        private Runnable m_r = new Runnable() {
            @Override
            public void run() {
                final LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                final ShareDriver sharedv = lcc.GetShareDv();
                final BackupDriver backupdv = lcc.GetBackupDv();
                final UserSharedPrefs usp = lcc.getUserSharedPerfs();
                final UIDriver uidv = lcc.GetUIDv();
                // The work state, method, machine and snapshot are read once, so the whole run
                // uses one set of values even if ShareDriver changes in the meantime.
                final Common.BAK_METHOD method = sharedv.getBRMethod();
                final Common.CORE_LOGIC_WORK_STATE state = sharedv.getBRWorkState();
                final String strMachineName = sharedv.getBRSelectMachine();
                final int nSnapshot = sharedv.getBRSelectSnapshot();
                int nErrStrID = 0;                  // 出错时提示的字符串，0表示没有出错

                // 步骤一、在UI模块注册备份管理器（浏览、恢复）
                if(state == Common.CORE_LOGIC_WORK_STATE.BROWSE || state == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                    CLMEnumUserBakMgr.Core2Ex clm = null;
                    // Browse and restore of a snapshot need a machine and a snapshot index; -1 means none was chosen.
                    if(!sharedv.getSelectUnpackedFileList() && AlgoString.isEmpty(strMachineName)) {
                        nErrStrID = R.string.notify_invalidmachine_failed;
                    } else if(!sharedv.getSelectUnpackedFileList() && nSnapshot == -1) {
                        nErrStrID = R.string.notify_invalidsnapshot;
                    } else if((clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI)) == null) {
                        nErrStrID = R.string.notify_enumbackupmgr_failed;
                    } else {
                        // 删除已有的备份管理器
                        if(clm.arrExist[method.toInteger()]) {
                            // An existing manager for this method is interrupted and deleted
                            // first; a failed delete prevents creation.
                            backupdv.setWorkState(Common.BAK_EXTERD.UI, method, strMachineName, Common.WORK_STATE.INTERRUPT);
                            if(!backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, method)) {
                                nErrStrID = R.string.notify_deleteuserbackupmgr_failed;
                            }
                        }
                        if(nErrStrID == 0) {
                            AtomicBoolean abSuccess = new AtomicBoolean();
                            // Cloud passes the stored account and the other methods an empty
                            // string. On success, m_bIsCreateBKM lets step three release the
                            // manager.
                            int nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, method, method == Common.BAK_METHOD.CLOUD ? usp.getAccount() : "", null, abSuccess);
                            if(!abSuccess.get()) {
                                nErrStrID = nStrID;
                            } else {
                                m_bIsCreateBKM = true;
                            }
                        }
                        // 选择机器并获取快照详情（分类文件不需要）
                        if(nErrStrID == 0 && !sharedv.getSelectUnpackedFileList()) {
                            CLMEnumSnapshotDetail.Core2Ex res;
                            // Machines are enumerated before one is selected by name, and then the
                            // snapshot detail is read for the chosen index.
                            if(backupdv.enumMachine(Common.BAK_EXTERD.UI, method, null) == null) {
                                nErrStrID = R.string.notify_enummachine_failed;
                            } else if(!backupdv.selectMachine(Common.BAK_EXTERD.UI, method, strMachineName)) {
                                nErrStrID = R.string.notify_selectmachine_failed;
                            } else if((res = backupdv.enumDetail(Common.BAK_EXTERD.UI, method, strMachineName, nSnapshot)) == null) {
                                nErrStrID = R.string.notify_enumsnapshotdetail_failed;
                            } else {
                                // These per-type snapshot details feed the file counts in step
                                // two.
                                m_singleInfoSrc = res.info.arrSingleTypeInfo;
                            }
                        }
                    }
                    SignatureMgr.getInstance().setNeedSave();

                    // Failure notices are not shown once the user has interrupted.
                    if(nErrStrID != 0 && !m_bIsInterrupt) {
                        class NotifyImpl extends ActCmn.Notify {
                            int nStrID;
                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(ContentFilterAct.this, getResources().getString(nStrID));
                            }
                        }
                        NotifyImpl ntf = new NotifyImpl();
                        ntf.nStrID = nErrStrID;
                        sendNotify(ntf);
                    }
                }

                // 步骤二、统计各项数量
                if(nErrStrID == 0) {
                    // Passed to the list fetches from unpacked files and snapshots; it reports
                    // m_bKeepWorking.
                    KeepWorkCallBack kwcb = new KeepWorkCallBack() {
                        @Override
                        public boolean CheckNeedKeepWorking() {
                            return m_bKeepWorking;
                        }
                    };
                    CLMGetUnpackedFileInfo.Core2Ex clmUnpacked = null;
                    // Unpacked-file info is fetched once, and only in browse or restore when
                    // unpacked files were chosen. A null result sends each type to the snapshot
                    // branch or to the skip below.
                    if(state != Common.CORE_LOGIC_WORK_STATE.BACKUP && state != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY && sharedv.getSelectUnpackedFileList()) {
                        clmUnpacked = backupdv.getUnpackedFileInfo(Common.BAK_EXTERD.UI, method, strMachineName);
                    }
                    // For each type code with a source slot, one data source is picked by state:
                    // local device data for backup and device copy, unpacked files when their info
                    // was fetched, and snapshot details otherwise. A type with none of these keeps
                    // its earlier values.
                    for(int nType = 0; nType < 16; nType++) {
                        Common.SingleInfo singleInfoSrc = m_srcInfo.getInfoByType(nType);
                        Common.SingleInfo singleInfoSelect = m_selectSummaryInfo.getInfoByType(nType);
                        if(singleInfoSrc == null) {
                            continue;
                        }
                        ArrayList listInfo = null;          // 有详细信息的项
                        if(state == Common.CORE_LOGIC_WORK_STATE.BACKUP || state == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                            // 本机的数据
                            switch(nType) {
                                case 1: listInfo = ContactCommon.GetLocalInfos(ContentFilterAct.this); break;
                                case 2: listInfo = HistoryCallCommon.GetLocalInfos(ContentFilterAct.this); break;
                                case 3: listInfo = HistorySMSCommon.GetLocalInfos(ContentFilterAct.this); break;
                                case 7: listInfo = RingtoneCommon.GetLocalInfos(ContentFilterAct.this); break;
                                case 10: listInfo = MusicCommon.GetLocalInfos(ContentFilterAct.this, 0, -1); break;
                                case 11: listInfo = PictureCommon.GetLocalInfos(ContentFilterAct.this, 0, -1, "2eXp0OrT2/"); break;
                                case 12: listInfo = VideoCommon.GetLocalInfos(ContentFilterAct.this, 0, -1); break;
                                case 14: listInfo = AppCommon.GetLocalDescs(ContentFilterAct.this); break;
                                // Types with no enumerator of their own count as one item.
                                default: singleInfoSrc.nCount = 1; break;
                            }
                        } else if(clmUnpacked != null) {
                            // 分类文件
                            switch(nType) {
                                // Records for contacts, calls and SMS are loaded in full so that
                                // their browsers can show them. Other types take the count from
                                // arrTypeFileCount, indexed by type code; for example, 37 image
                                // files give nCount 37.
                                case 1: {
                                    CLMBrowserContact.Core2ExGetContactInfo clm = backupdv.getContactInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);
                                    listInfo = clm != null ? clm.listInfo : null;
                                    break;
                                }
                                case 2: {
                                    CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo clm = backupdv.getHistoryCallInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);
                                    listInfo = clm != null ? clm.listInfo : null;
                                    break;
                                }
                                case 3: {
                                    CLMBrowserSMS.Core2ExGetSMSInfo clm = backupdv.getHistorySMSInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);
                                    listInfo = clm != null ? clm.listInfo : null;
                                    break;
                                }
                                // 只记录是否存在文件
                                case 5:
                                // Wallpaper and Wi-Fi count as 1 when any file exists and 0
                                // otherwise; for example, 3 Wi-Fi files give 1.
                                case 13:
                                    singleInfoSrc.nCount = clmUnpacked.arrTypeFileCount[nType] != 0 ? 1 : 0;
                                    break;
                                default:
                                    singleInfoSrc.nCount = clmUnpacked.arrTypeFileCount[nType];
                                    break;
                            }
                        } else if(m_singleInfoSrc != null && m_singleInfoSrc[nType] != null) {
                            // 快照中的数据：恢复或继承浏览时计算全部文件，否则只计算本快照保存的文件
                            BackupSnapshotInfo.BackupSingleTypeInfo bkinfo = m_singleInfoSrc[nType];
                            // Example: 5 files with 2 marked bInherit give 3 when neither
                            // inherited browsing nor restore applies, and 5 when either does.
                            int nFileCount = 0;
                            if(bkinfo.listFileInfo != null) {
                                for(int x = 0; x < bkinfo.listFileInfo.size(); x++) {
                                    if(usp.getInheritBrowse() || state == Common.CORE_LOGIC_WORK_STATE.RESTORE || !bkinfo.listFileInfo.get(x).bInherit) {
                                        nFileCount++;
                                    }
                                }
                            }
                            singleInfoSrc.nCount = nFileCount;
                            // Record lists are fetched only for contacts, calls and SMS, and only
                            // when at least one file counts; other types keep just the file count.
                            if(nFileCount != 0) {
                                switch(nType) {
                                    case 1: {
                                        CLMBrowserContact.Core2ExGetContactInfo clm = backupdv.getContactInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, nSnapshot, kwcb);
                                        listInfo = clm != null ? clm.listInfo : null;
                                        break;
                                    }
                                    case 2: {
                                        CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo clm = backupdv.getHistoryInfoInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, nSnapshot, kwcb);
                                        listInfo = clm != null ? clm.listInfo : null;
                                        break;
                                    }
                                    case 3: {
                                        CLMBrowserSMS.Core2ExGetSMSInfo clm = backupdv.getHistorySMSInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, nSnapshot, kwcb);
                                        listInfo = clm != null ? clm.listInfo : null;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // No source for this type, so both its slots are left as they were.
                            continue;
                        }
                        // A null list keeps the earlier list and count.
                        if(listInfo != null) {
                            // The list is cleared first, so the slot holds exactly the fetched
                            // records and nCount matches them.
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listInfo);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                        }
                        // Only types in the current filter take the count into the selection.
                        if((m_selectSummaryInfo.nCurrentFilter & Common.BAK_TYPE.MASK[nType]) != 0) {
                            // A chosen type thus starts out as "every item": a full count with an
                            // empty list, which getSelectList or FillInfo later interpret.
                            singleInfoSelect.nCount = singleInfoSrc.nCount;
                        }
                    }
                }

                // 步骤三、释放备份管理器
                releaseBkMgr();

                // 隐藏等待框并刷新界面
                class NotifyImpl extends ActCmn.Notify {
                    @Override
                    public void onNotify() {
                        hideWorkingDlg();
                        updateSelectionStatus();
                        notifyCheckBox();
                        GridView gv = (GridView) findViewById(R.id.gridview);
                        GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
                // Posted whether or not an error happened, so the working dialog is hidden in
                // every case and the grid shows whatever counts were gathered.
                sendNotify(new NotifyImpl());
                // 没有得到全部的结果，退出界面
                if(m_bIsInterrupt) {
                    // m_bIsInterrupt is still true here while exitDataThread is joining this
                    // thread, because that method clears it only after the join returns. The
                    // notify posted here then closes the activity and clears the flag once more.
                    class InterruptNotifyImpl extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            m_bIsInterrupt = false;
                            finish();
                        }
                    }
                    sendNotify(new InterruptNotifyImpl());
                }
                // 结束消息循环，使线程可以退出
                Looper.myLooper().quit();
            }
        };

        public UIEnumDetailThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void run() {
            super.run();
            // 在本线程的消息循环中执行枚举
            Looper.prepare();
            // Looper.prepare above must run before this Handler binds to the thread's Looper.
            // h.post queues m_r, and Looper.loop then runs it and blocks until m_r calls quit.
            Handler h = new Handler(Looper.myLooper());
            h.post(m_r);
            Looper.loop();
        }
    }
}
