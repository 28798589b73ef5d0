package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserApp;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserImage;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserMusic;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserVideo;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.AVBrowserDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVListAct;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVInterfaceImpl;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVLoaderImpl;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Act.AppListAct;
import com.lorsalix.backuphelper.Midware.AppBrowser.AppBrowserDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Impl.AppInterfaceImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Impl.AppLoaderForLocalImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.ContactBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.HistoryCallBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.SMSBroswerAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageListAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.ImageBrowserDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Impl.ImageInterfaceImpl;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Impl.ImageLoaderImpl;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayoutClick;

public class BackupMainAct extends ActivityEx {
    private static final long[] FILTER_LIST;
    private static final int[] CONTENT_TYPE_LIST;
    int nCurrentFilter;

    boolean m_bIsInitEnv;
    boolean m_bBrowsing;

    ThreadEx m_thdCurrent;

    private DialogInterface.OnKeyListener m_dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction()==KeyEvent.ACTION_UP)
            {
                exitDataThread();
            }

            return false;
        }
    };

    Item[] m_items = new Item[7];
    BakData[] m_arrBakData = new BakData[7];
    private boolean m_bIsInterrupt = false;

    static class DataChildContent extends DataChildCommon
    {
        Common.SingleInfo infoSelectSummary;// 选择的条目
        Common.SingleInfo infoSrc;// 源条目
        int nTitleResource;
        int nImageResource;
        boolean bHasDetail;// 是否拥有详情选项
        int nType;// 内容的types.
    }

    static class ItemViewChildContent {
        TextView textTitle;
        ImageView imageIcon;
        ImageView imageDetail;
        View viewParent;

        TextView textAll;
        TextView textNone;
        TextView textDetail;
    }

    abstract static class GridAdapterEx extends BaseAdapter {
        /**
         * Maps a grid kind to its adapter; a kind outside 1 to 6 returns null, so callers must
         * handle a null adapter.
         */
        public static GridAdapterEx obtain(BackupMainAct act, int nType, ArrayListEx listData) {
            GridAdapterEx dapater = null;
            switch (nType) {
                case 1:
                    dapater = new TypeGridAdaper(act, listData);
                    break;
                case 2:
                    dapater = new MethodGridAdaper(act, listData);
                    break;
                case 3:
                    dapater = new MachineGridAdaper(act, listData);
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
                default:
                    break;
            }
            return dapater;
        }

        /**
         * The base constructor keeps nothing; each subclass stores the activity and list itself.
         */
        public GridAdapterEx(BackupMainAct act, ArrayListEx listData) {}
    }

    /**
     * Grid of content types (apps, pictures, music and so on). Each row shows selected versus
     * total counts and offers all, none and detail actions.
     */
    static class ContentGridAdaper extends GridAdapterEx{
        ArrayListEx<DataChildContent> listEx;
        BackupMainAct act;

        public ContentGridAdaper(BackupMainAct act, ArrayListEx listData) {
            super(act, listData);
            this.act = act;
            this.listEx = listData;
        }

        @Override
        public int getCount() {
            // The row count comes from CONTENT_TYPE_LIST and not from listEx, so a type listed
            // there but missing from listEx fails only when its row is fetched.
            return CONTENT_TYPE_LIST.length;
        }

        @Override
        public Object getItem(int position) {
            // Position is mapped through CONTENT_TYPE_LIST, so listEx is indexed by content type
            // rather than by grid position, and it must hold an entry for every type that
            // CONTENT_TYPE_LIST names.
            return listEx.get(CONTENT_TYPE_LIST[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null)
            {
                convertView = ((LayoutInflater)act.getSystemService("layout_inflater"))
                        .inflate(R.layout.lay_backupmain_child_content, parent, false);
            }

            // The holder is cached in the view tag, so a recycled convertView skips the
            // findViewById lookups.
            ItemViewChildContent itemViewChildContent = (ItemViewChildContent)convertView.getTag();
            if(itemViewChildContent==null)
            {
                itemViewChildContent = new ItemViewChildContent();
                itemViewChildContent.textTitle = (TextView)convertView.findViewById(R.id.text_name);
                itemViewChildContent.imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);
                itemViewChildContent.imageDetail = (ImageView)convertView.findViewById(R.id.image_detail);
                itemViewChildContent.viewParent = convertView.findViewById(R.id.swipe_lay_top);

                itemViewChildContent.textAll = (TextView)convertView.findViewById(R.id.text_all);
                itemViewChildContent.textNone = (TextView)convertView.findViewById(R.id.text_none);
                itemViewChildContent.textDetail = (TextView)convertView.findViewById(R.id.text_detail);

                convertView.setTag(itemViewChildContent);
            }

            ((UIWRLayoutClick)itemViewChildContent.viewParent).setNormalColor(0xf5f5f5);

            // Listeners below are rebound on every getView, because a recycled view may now show a
            // different position and data.
            final DataChildContent data = listEx.get(CONTENT_TYPE_LIST[position]);

            itemViewChildContent.imageIcon.setImageResource(data.nImageResource);
            itemViewChildContent.textTitle.setText(data.nTitleResource);

            // A row counts as selected when its FILTER_LIST bit is set in nCurrentFilter;
            // FILTER_LIST and CONTENT_TYPE_LIST are indexed by the same grid position.
            boolean bSelect = (act.nCurrentFilter&FILTER_LIST[position])!=0;
            String strTitle;
            // Rows with detail show the partial selection count. Rows without detail are all or
            // nothing, so a selected one shows the full count twice, e.g. "12 - 12", and an
            // unselected one shows "0 - 12".
            if(bSelect) {
                if(data.bHasDetail) {
                    strTitle = String.format("%d - %d", data.infoSelectSummary.nCount, data.infoSrc.nCount);
                }else{
                    strTitle = String.format("%d - %d", data.infoSrc.nCount, data.infoSrc.nCount);
                }
            }else{
                strTitle = String.format("%d - %d", 0, data.infoSrc.nCount);
            }

            itemViewChildContent.textDetail.setText(strTitle);

            if(data.bHasDetail) {
                itemViewChildContent.imageDetail.setVisibility(View.VISIBLE);
            }else{
                itemViewChildContent.imageDetail.setVisibility(View.INVISIBLE);
            }

            itemViewChildContent.textAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting all resets the summary to the full source count. The clear only
                    // runs when the counts differ, so an already full selection is left untouched.
                    act.nCurrentFilter |= FILTER_LIST[position];
                    if(data.infoSelectSummary.nCount!=data.infoSrc.nCount) {
                        data.infoSelectSummary.clear();
                        data.infoSelectSummary.nCount = data.infoSrc.nCount;
                    }

                    notifyDataSetChanged();
                    // Slot 6 of m_items and m_arrBakData holds the summary item, and it is
                    // refreshed after every selection change.
                    act.m_items[6].setItemContent(act.m_arrBakData[6]);
                }
            });

            itemViewChildContent.textNone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting none clears both the filter bit and the partial selection, so no
                    // stale detail choices survive.
                    act.nCurrentFilter &= ~FILTER_LIST[position];
                    data.infoSelectSummary.clear();

                    notifyDataSetChanged();
                    act.m_items[6].setItemContent(act.m_arrBakData[6]);
                }
            });

            itemViewChildContent.viewParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AppMain am = AppMain.GetApplication();
                    final LogicControlCenter lcc = am.getLCC();
                    final ShareDriver sharedv = lcc.GetShareDv();
                    final BackupDriver backupdv = lcc.GetBackupDv();
                    final UIDriver uidv = lcc.GetUIDv();

                    // m_bBrowsing blocks a second browser from starting until the current one
                    // returns; it is set only after the child activity is launched.
                    if(!act.m_bBrowsing) {
                        if(data.bHasDetail) {

                            // Detail rows are dispatched by their title string resource, so the
                            // title resource also serves as the content key.
                            switch (data.nTitleResource) {
                                case R.string.browse_app: {
                                    // The cancelable dialog's key listener calls exitDataThread on
                                    // back key release; it returns false, so the dialog still
                                    // handles the key itself.
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    final ThreadEx thd = new ThreadEx("StartAppBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            final AppBrowserDesc descAppBrowser = new AppBrowserDesc();
                                            descAppBrowser.iinterface = new AppInterfaceImpl();
                                            descAppBrowser.nLoadingBitmap = R.mipmap.ic_filter_app;

                                            AppLoader loader = null;

                                            // Backup and device copy browse the local source list
                                            // directly. Other states must first build a loader
                                            // from a backup machine or snapshot.
                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {

                                                loader = new AppLoaderForLocalImpl();
                                                ((AppLoaderForLocalImpl) loader).setAppDescList(data.infoSrc.listInfo);
                                            } else {

                                                // createBkMgr may leave m_bIsInitEnv false. The
                                                // thread then only hides the dialog, shows no error,
                                                // and does not open the browser.
                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserApp.Core2ExCreateLoader res;
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                // The inner browser flag is forced on when
                                                // restoring, whatever the user preference says.
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                // Unpacked file lists need no snapshot, so only the
                                                // snapshot branch passes the selected snapshot.
                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createAppLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createAppLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(),
                                                            sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                // A null result means no loader could be created.
                                                // The user is told and the thread stops before
                                                // setLoader.
                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = (AppLoader) res.loader;
                                            }

                                            // The loader is registered on the UI driver before
                                            // initDetailData, so it is in place even when loading
                                            // fails.
                                            uidv.setAppLoader(loader);
                                            // Each call passes a detail kind number (apps 14,
                                            // pictures 11, music 10, video 12). These must match
                                            // what initDetailData expects for that content.
                                            if (!act.initDetailData(14, data.infoSrc, loader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        // No load error is shown when the user interrupted
                                                        // the load with back; m_bIsInterrupt marks that
                                                        // case.
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {
                                                // The selection goes to ShareDriver under a key
                                                // built from the target activity's class name, and
                                                // the browser reads it back from there; the key
                                                // scheme must match on both sides.
                                                sharedv.putShareData(AppListAct.class.getName() + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        // UI work runs in sendNotify, not on this worker
                                                        // thread, because activities and dialogs must be
                                                        // touched on the main thread.
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, AppListAct.class);
                                                        itt.putExtra("AppBrowserDesc", descAppBrowser);
                                                        // Each browser uses a different request code
                                                        // (contact 0, history call 1, sms 2, picture 3,
                                                        // music 4, video 5, app 6) so results can be told
                                                        // apart.
                                                        act.startActivityForResult(itt, 6);
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    // m_thdCurrent is assigned after start(), so for a moment the
                                    // back key handler may not yet see this thread; the contact
                                    // case assigns it first.
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_picture: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    final ThreadEx thd = new ThreadEx("StartPictureBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            ImageLoader imageLoader = null;
                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {

                                                imageLoader = new ImageLoaderImpl();
                                                ((ImageLoaderImpl) imageLoader).setImageDescList(data.infoSrc.listInfo);
                                            } else {

                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserImage.Core2ExCreateLoader res;

                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createImageLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createImageLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                imageLoader = (ImageLoader) res.loader;
                                            }

                                            uidv.setImageLoader(imageLoader);
                                            if (!act.initDetailData(11, data.infoSrc, imageLoader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {
                                                final ImageBrowserDesc descImageBrowser = new ImageBrowserDesc();
                                                descImageBrowser.iinterface = new ImageInterfaceImpl();

                                                sharedv.putShareData(ImageListAct.class.getName() + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, ImageListAct.class);
                                                        itt.putExtra("ImageBrowserDesc", descImageBrowser);
                                                        act.startActivityForResult(itt, 3);
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_music: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    final ThreadEx thd = new ThreadEx("StartMusicBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            AVLoader loader = null;

                                            // 如果是备份或者复制，直接使用本地列表
                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                loader = new AVLoaderImpl();
                                                ((AVLoaderImpl) loader).setAVDescList(data.infoSrc.listInfo);

                                                // 不是备份或者复制
                                            } else {

                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserMusic.Core2ExCreateLoader res;
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                // 如果是解包文件
                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    // Music passes an extra false argument that the
                                                    // other media loaders do not take.
                                                    res = backupdv.createMusicLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), false);
                                                } else {
                                                    res = backupdv.createMusicLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), false, bInnerBroswer);
                                                }

                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = (AVLoader) res.loader;
                                            }

                                            uidv.setAVLoader(loader);
                                            if (!act.initDetailData(10, data.infoSrc, loader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {
                                                final AVBrowserDesc descAVBrowser = new AVBrowserDesc();
                                                descAVBrowser.iinterface = new AVInterfaceImpl();
                                                descAVBrowser.bIsVideo = false;
                                                descAVBrowser.nLoadingBitmap = R.mipmap.ic_filter_music;

                                                // Music and video share AVListAct, so bIsVideo is
                                                // put into the key to keep their selections apart,
                                                // e.g. the class name followed by "falseselect" for
                                                // music.
                                                sharedv.putShareData(AVListAct.class.getName() + descAVBrowser.bIsVideo + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, AVListAct.class);
                                                        itt.putExtra("AVBrowserDesc", descAVBrowser);
                                                        act.startActivityForResult(itt, 4);
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_video: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    final ThreadEx thd = new ThreadEx("StartVideoBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            // Video builds its descriptor before loading, while
                                            // music builds it only after initDetailData succeeds;
                                            // either order works because the descriptor is used
                                            // only on success.
                                            final AVBrowserDesc descAVBrowser = new AVBrowserDesc();
                                            descAVBrowser.iinterface = new AVInterfaceImpl();
                                            descAVBrowser.bIsVideo = true;
                                            descAVBrowser.nLoadingBitmap = R.mipmap.ic_filter_video;

                                            AVLoader loader = null;

                                            // 如果是备份或者复制，直接使用本地列表
                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                loader = new AVLoaderImpl();
                                                ((AVLoaderImpl) loader).setAVDescList(data.infoSrc.listInfo);
                                            } else {

                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserVideo.Core2ExCreateLoader res;
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createVideoLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createVideoLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = (AVLoader) res.loader;
                                            }

                                            uidv.setAVLoader(loader);
                                            if (!act.initDetailData(12, data.infoSrc, loader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {

                                                sharedv.putShareData(AVListAct.class.getName() + descAVBrowser.bIsVideo + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, AVListAct.class);
                                                        itt.putExtra("AVBrowserDesc", descAVBrowser);
                                                        act.startActivityForResult(itt, 5);
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_contact: {

                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);

                                    final ThreadEx thd = new ThreadEx("StartContactBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            // Contact, sms and call history need no loader. The
                                            // full source info and the selection are passed
                                            // through ShareDriver, and the worker thread only
                                            // publishes them.
                                            sharedv.putShareData(ContactBroswerAct.class.getName() + "allInfo", data.infoSrc);
                                            sharedv.putShareData(ContactBroswerAct.class.getName() + "select", getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                            class NotifyImpl extends ActCmn.Notify
                                            {
                                                @Override
                                                public void onNotify() {
                                                    act.hideWorkingDlg();
                                                    Intent intent = new Intent(act, ContactBroswerAct.class);
                                                    act.startActivityForResult(intent,0);
                                                    act.m_bBrowsing = true;
                                                }
                                            }

                                            act.sendNotify(new NotifyImpl());
                                        }
                                    };
                                    act.m_thdCurrent = thd;
                                    thd.start();
                                    break;
                                }

                                case R.string.browse_sms: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);

                                    final ThreadEx thd = new ThreadEx("StartSMSBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            AppMain am = AppMain.GetApplication();
                                            LogicControlCenter lcc = am.getLCC();
                                            ShareDriver sd = lcc.GetShareDv();

                                            sd.putShareData(SMSBroswerAct.class.getName() + "allInfo", data.infoSrc);
                                            sd.putShareData(SMSBroswerAct.class.getName() + "select", getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                            class NotifyImpl extends ActCmn.Notify
                                            {
                                                @Override
                                                public void onNotify() {
                                                    act.hideWorkingDlg();

                                                    Intent intent = new Intent(act, SMSBroswerAct.class);
                                                    act.startActivityForResult(intent, 2);
                                                    act.m_bBrowsing = true;
                                                }
                                            }
                                            act.sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    act.m_thdCurrent = thd;
                                    break;
                                }

                                case R.string.browse_historycall: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);

                                    final ThreadEx thd = new ThreadEx("StartHistoryCallBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            AppMain am = AppMain.GetApplication();
                                            LogicControlCenter lcc = am.getLCC();
                                            ShareDriver sd = lcc.GetShareDv();

                                            sd.putShareData(HistoryCallBroswerAct.class.getName() + "allInfo", data.infoSrc);
                                            sd.putShareData(HistoryCallBroswerAct.class.getName() + "select", getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    act.hideWorkingDlg();

                                                    Intent intent = new Intent(act, HistoryCallBroswerAct.class);
                                                    act.startActivityForResult(intent, 1);
                                                    act.m_bBrowsing = true;
                                                }
                                            }
                                            act.sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    act.m_thdCurrent = thd;
                                    break;
                                }
                            }
                        }else{
                            // Rows without detail toggle their filter bit on click, except in
                            // browse mode, where this feature is reported as unavailable.
                            switch (sharedv.getBRWorkState()) {
                                case BROWSE: {
                                    uidv.popSysNotify(act, act.getResources().getString(R.string.sysnotify_thisfunctionnotreleased));
                                    break;
                                }

                                default:
                                    if ((act.nCurrentFilter & FILTER_LIST[position])!=0)
                                        act.nCurrentFilter &= ~FILTER_LIST[position];
                                    else
                                        act.nCurrentFilter |= FILTER_LIST[position];

                                    act.m_items[6].setItemContent(act.m_arrBakData[6]);
                                    break;
                            }
                        }

                        // This runs after every click while not browsing, including the async
                        // cases, so the UI reflects the filter before the worker thread finishes.
                        act.updateUI();
                    }
                }
            });

            return convertView;
        }

    }
}
