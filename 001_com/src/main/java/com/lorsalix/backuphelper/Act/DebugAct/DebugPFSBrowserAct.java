/*
 * An Android screen that opens a pack file system (PFS) for the local, cloud or PC backup method
 * and lets the user browse and download its files. A tap on a method button takes m_Lock and
 * starts a creation thread. That thread builds the PFS, asks InternalHandler to show a pack-index
 * dialog on the UI thread, waits on the lock for the user's choice, then opens a session and posts
 * it back. showListAndTip begins the session and builds a ListAdapter, which enumerates folders
 * lazily into a tree of PFSFileNode with tri-state check marks. In download mode, a separate
 * thread walks the checked part of the tree and writes files under FILE_ROOT + "ResDownload/",
 * reporting progress through the handler.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSEnumCallBack;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The activity itself is the click listener for the three method buttons wired at the end of
 * onCreate; its onClick starts a PFS session for the chosen method.
 */
public class DebugPFSBrowserAct extends ActivityEx implements View.OnClickListener
{
    // {src : dest}
    private static String[][] MAP = {
            {":", "@1"},
            {"?", "@2"},
            {"/", "@3"},
            {"\\", "@4"},
            {"*", "@5"},
            {"?", "@6"},
            {"<", "@7"},
            {">", "@8"},
            {"|", "@9"},
    };
    public final String TAG = DebugPFSBrowserAct.class.getSimpleName();
    //发送Message到handler
    public static final int CREATE_PFSSESSION = 0;
    public static final int DOWNLOAD = 1;
    public static final int DOWNLOAD_OVER = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_CANCEL = 4;
    public static final int DOWNLOAD_NO_SELECT = 5;
    public static final int SHOW_DIALOG_PACK_INDEX = 6;
    //发送Message中的数据的分类
    public static final int DOWNLOAD_PFSDATA = 1;
    /**
     * Created in onCreate on the UI thread, so its messages are handled there. Both background
     * threads post to it because they must not touch views themselves.
     */
    private Handler m_handler;
    //CheckBox的三种状态
    public static final int ITEM_STATE_CHECK_OFF = R.mipmap.ic_cleanup_check_off;
    public static final int ITEM_STATE_CHECK_ON = R.mipmap.ic_cleanup_check_on;
    public static final int ITEM_STATE_CHECK_HALF = R.mipmap.ic_cleanup_check_half;
    private UIWImagePBtn m_btnBack;
    private ImageView m_viewDisplayPrompt;
    private TextView m_viewTip;
    private TextView m_viewPath;
    private ImageView m_viewCheckAll;
    private View m_viewPathContainer;
    private View m_viewDownloadBtnContainer;
    private TextView m_viewDownloadText;

    private ListView m_viewListContent;
    private ListAdapter m_adapter;

    /**
     * Written on the UI thread by the pack dialog and read by the creation thread after it
     * reacquires m_Lock. The value -1 means the dialog was cancelled and no session is opened.
     */
    private int m_PackIndex = -1;
    /**
     * Set by startDownload and cleared by the handler on cancel, finish, no-selection or error.
     * While true, onClick and the confirm button do nothing, and cancelDownload raises the cancel
     * flag instead of leaving download mode.
     */
    private boolean m_bDownLoading = false;
    /**
     * Cleared at the start of onClick and restored either by showListAndTip or by the creation
     * thread when the pack dialog is cancelled. This keeps repeated taps from starting a second
     * creation thread.
     */
    private boolean m_bCanClick = true;
    /**
     * A 1,638,400-byte (1600 * 1024) work buffer passed to every DownloadFileFromPFS call. One
     * download thread uses it for all its files in turn.
     */
    private byte[] m_Buffer = new byte[1600 * 1024];
    /**
     * Raised by cancelDownload or onDestroy and polled by internalDownload after each file. It is
     * set back to false when seen, so the next download starts uncancelled.
     */
    private AtomicBoolean m_abCancel = new AtomicBoolean(false);
    /**
     * The most recently started download thread, kept so onDestroy can wait for it to finish.
     */
    private ThreadEx m_threadDownload = null;
    //线程之间的交互
    private PFS m_PFS = null;
    /**
     * The session currently being browsed. showListAndTip ends the previous one before replacing
     * it, and begins the new one.
     */
    private PFSSession m_sessionPFS = null;
    /**
     * Its root is set by ListAdapter.initData to the enumeration root node, so startDownload does
     * nothing until a session has been shown.
     */
    private PFSFileTree m_PFSDownloadTree = null;
    /**
     * Handoff between the UI thread and the creation thread. The UI thread takes it in onClick. It
     * is released either by the pack dialog buttons or, when no session comes back and no dialog
     * released it, by showListAndTip. Only then can the creation thread's second lock() go ahead.
     */
    private ReentrantLock m_Lock = new ReentrantLock();

    /**
     * Chosen in onClick before the creation thread starts. It is read by that thread for the root
     * path and PFS method, by the handler for the no-data text, and by BuildCrypter when entering
     * download mode.
     */
    public Common.BAK_METHOD m_eMethod = Common.BAK_METHOD.INVALID;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_backup_browser);

        m_handler = new InternalHandler(this);
        m_viewPath = (TextView) findViewById(R.id.path_text);
        m_btnBack = (UIWImagePBtn) findViewById(R.id.back_last_stage);
        m_viewCheckAll = (ImageView) findViewById(R.id.pfs_browser_data_checkAll);
        m_viewListContent = (ListView) findViewById(R.id.content_list);
        m_viewPathContainer = findViewById(R.id.path_text_layout);
        m_viewDownloadBtnContainer = findViewById(R.id.pfs_browser_download_btn);
        m_viewTip = (TextView) findViewById(R.id.title_tip);
        m_viewDownloadText = (TextView) findViewById(R.id.pfs_browser_download_text);

        // Toggles download mode, which only becomes possible once a session has produced an
        // adapter. Turning it on shows the checkboxes and the check-all icon for the folder on
        // screen, and builds a crypter for the current method. Turning it off hides them again and
        // drops the crypter.
        m_viewDownloadText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (m_adapter != null)
                {
                    if (!m_adapter.m_bCanDownload)
                    {
                        m_adapter.m_bCanDownload = true;
                        m_adapter.notifyDataSetChanged();
                        // The check-all icon and its tag both mirror the state of the folder being
                        // listed. The tag is read back by the check-all handler and compared in
                        // ListAdapter.onClick.
                        m_viewCheckAll.setImageResource(m_adapter.m_DebugPFSEnumFileCB.m_Parent.m_stateType.toInteger());
                        m_viewCheckAll.setTag(m_adapter.m_DebugPFSEnumFileCB.m_Parent.m_stateType);
                        m_viewCheckAll.setVisibility(View.VISIBLE);
                        m_viewDownloadBtnContainer.setVisibility(View.VISIBLE);
                        m_viewDownloadText.setVisibility(View.GONE);

                        // internalDownload passes this crypter for every file except
                        // MachineShowName.xml.
                        m_adapter.m_RC4Crypter = new BakRC4Crypter();
                        if (!(Util.BuildCrypter(m_adapter.m_RC4Crypter,m_eMethod)))
                        {
                            // Reached only when BuildCrypter returns false for m_eMethod.
                            Assert.AST(false);
                        }
                    } else
                        {
                        m_adapter.m_bCanDownload = false;
                        m_adapter.notifyDataSetChanged();
                        m_viewCheckAll.setVisibility(View.GONE);
                        m_viewDownloadBtnContainer.setVisibility(View.GONE);
                        m_viewDownloadText.setVisibility(View.VISIBLE);

                        // A fresh crypter is built the next time download mode is switched on.
                        m_adapter.m_RC4Crypter = null;
                    }

                }
            }
        });

        m_btnBack.setBorderColor(0xCD00);
        m_btnBack.setHoldColor(0xFF10C020);
        m_btnBack.setWaterMarkColor(0x4010FF20);
        m_btnBack.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.CAPTION_BACK);

        // One listener serves the cancel and confirm buttons. Confirm is ignored while a download
        // is running, so at most one download thread is started at a time from here.
        View.OnClickListener OnClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                switch (v.getId())
                {
                    case R.id.pfs_browser_download_cancel_btn:
                    {
                        cancelDownload();
                        break;
                    }
                    case R.id.pfs_browser_download_confirm_btn:
                    {
                        if (!m_bDownLoading)
                            startDownload();
                        break;
                    }
                }
            }
        };

        findViewById(R.id.pfs_browser_download_cancel_btn).setOnClickListener(OnClick);
        findViewById(R.id.pfs_browser_download_confirm_btn).setOnClickListener(OnClick);
        // The three storage-method buttons go to this activity's onClick, which starts the session
        // creation.
        findViewById(R.id.backup_local).setOnClickListener(this);
        findViewById(R.id.backup_cloud).setOnClickListener(this);
        findViewById(R.id.backup_pc).setOnClickListener(this);
    }

    /**
     * Order matters: a running download is cancelled and waited for, the session is ended before
     * it is handed back to the PFS, and the PFS is released last. The shared flag is cleared only
     * when this activity owned a PFS.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (m_threadDownload != null)
        {
            // The flag is raised before Join so internalDownload stops after the file it is on.
            // Join then blocks the UI thread until the download thread returns.
            m_abCancel.set(true);
            m_threadDownload.Join();
        }
        if (m_sessionPFS != null)
            m_sessionPFS.end(false);
        if(m_PFS != null)
        {
            if(m_sessionPFS != null)
                m_PFS.releaseSession(m_sessionPFS);

            m_PFS.release();
            // Clearing the shared flag lets a later creation thread build a new PFS.
            Debug.abPFSExist.set(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // keyCode is not checked, so any key press while inside a subfolder (more than the root
        // "/" entry in folders) goes up one level and is consumed. At the root, the default
        // handling applies.
        if (m_adapter != null && m_adapter.folders.size() > 1)
        {
            m_adapter.back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        // This ignores taps while a previous creation is still in progress or a download is
        // running.
        if (!m_bCanClick || m_bDownLoading)
            return;

        // This stays false until showListAndTip runs or the user cancels the pack dialog.
        m_bCanClick = false;

        int id = v.getId();
        // This hides the marker of the previously chosen method before the new one is picked.
        if (m_viewDisplayPrompt != null)
            m_viewDisplayPrompt.setVisibility(View.GONE);
        m_viewCheckAll.setVisibility(View.GONE);
        switch (id)
        {
            case R.id.backup_local:
            {
                m_eMethod = Common.BAK_METHOD.LOCAL;
                m_viewDisplayPrompt = (ImageView) findViewById(R.id.imageview_local);
                break;
            }
            case R.id.backup_cloud:
            {
                m_eMethod = Common.BAK_METHOD.CLOUD;
                m_viewDisplayPrompt = (ImageView) findViewById(R.id.imageview_cloud);
                break;
            }
            case R.id.backup_pc:
            {
                m_eMethod = Common.BAK_METHOD.PC;
                m_viewDisplayPrompt = (ImageView) findViewById(R.id.imageview_pc);
                break;
            }
        }
        // The previous listing and download controls are hidden while the new session is being
        // created, and the tip shows a search message with the method name.
        m_viewDownloadText.setVisibility(View.GONE);
        m_viewDownloadBtnContainer.setVisibility(View.GONE);
        m_viewListContent.setVisibility(View.GONE);
        m_viewPathContainer.setVisibility(View.GONE);
        m_viewTip.setVisibility(View.VISIBLE);
        m_viewTip.setText(getResources().getString(R.string.widget_text_search) + m_eMethod.toString() + "...");

        // The account is needed only for CLOUD, where it selects the user's cloud root path.
        String strAccount = "";
        if (m_eMethod == Common.BAK_METHOD.CLOUD)
        {
            strAccount = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
        }
        // The UI thread takes the lock before the creation thread starts. That thread's own lock()
        // after posting the dialog therefore blocks until the UI thread releases it. Because a
        // ReentrantLock must be unlocked by its holder, both release points (the dialog buttons
        // and showListAndTip) run on the UI thread.
        m_Lock.lock();

        //new一个线程，在该线程中创建pfs和会话
        class CreatePFSThread extends  ThreadEx
        {
            /**
             * The account is captured at construction because it is read from shared preferences
             * on the UI thread.
             */
            private String m_strAccount;

            public CreatePFSThread(String strAccount)
            {
                super("CreatePFSThread");
                m_strAccount = strAccount;
            }

            @Override
            public void run()
            {
                // This stays null on every path that opens no session. That null is what
                // CREATE_PFSSESSION delivers, and showListAndTip turns it into the no-data tip.
                PFSSession sessionPFS = null;
                String strRootPath = "";
                ANAddress addr = new ANAddress();

                // This picks the root path and the server address per method. LOCAL and PHONE
                // share a fixed local root and the loopback address. SERVER and PC take the
                // address from ServerScanHelper. CLOUD leaves addr at its default and uses the
                // account's cloud root.
                switch(m_eMethod)
                {
                    case CLOUD:
                    {
                        strRootPath = Util.getUserCloudRoot(m_strAccount);
                        break;
                    }
                    case LOCAL:
                    case PHONE:
                    {
                        strRootPath = Common.PFS_LOCAL_METHOD_PATH;
                        Util.BuildPath(strRootPath);

                        addr.fromString("127.0.0.1:2000");
                        break;
                    }
                    case SERVER:
                    {
                        strRootPath = "./test/";
                        ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                        addr.m_ip = scanHelper.getServerIp();
                        addr.m_port = scanHelper.getServicePort();
                        break;
                    }
                    case  PC:
                    {
                        strRootPath = "./";
                        ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                        addr.m_ip = scanHelper.getServerIp();
                        addr.m_port = scanHelper.getServicePort();
                        break;
                    }
                }

                // Only one PFS may exist at a time across the app. If one already exists, no PFS
                // is built and a null session is posted, which the UI reports as no data.
                if(!Debug.abPFSExist.get())
                {
                    // The flag is set before the PFS is built. It is cleared again below if
                    // initialize fails or the PFS has no packs.
                    Debug.abPFSExist.set(true);
                    m_PFS = new PFS();
                    PFSDesc descPFS = new PFSDesc();

                    descPFS.reset();                                        // 初始化
                    descPFS.bMultiThread = false;                           // 是否多线程模式
                    // The app's method enum is turned into a PFS method by way of its string form,
                    // which is looked up by the enum's integer value.
                    descPFS.method = PFSDesc.METHOD.fromString(Common.BAK_METHOD.STRING[m_eMethod.toInteger()]);   // 存储方式
                    descPFS.strRootPath = strRootPath;                      // 数据根目录
                    descPFS.userobj = null;
                    descPFS.serveraddr.ip = addr.m_ip;                       // 服务地址
                    descPFS.serveraddr.port = addr.m_port;
                    descPFS.strCachePath = Common.PFS_CACHE_PATH;           // 缓冲目录
                    descPFS.timeGetter = null;                              // 时间获取器, 不设

                    if(!m_PFS.initialize(descPFS))
                    {
                        Debug.abPFSExist.set(false);
                        // On failure, sessionPFS stays null and the null session is posted below.
                        Lg.e(String.format("DebugPFSBrowserAct::createPFSSession(): Fail! Method %s", Common.BAK_METHOD.STRING[m_eMethod.toInteger()]));
                    }
                    else
                    {
                        // The count is captured by NotifyShowDialog, so it must stay effectively
                        // final. It bounds the picker: with 3 packs, the choices are 0, 1 and 2.
                        int nPackageCount = m_PFS.getPackCount();
                        // With no packs, no dialog is shown and the lock is still held by the UI
                        // thread. showListAndTip releases it when the null session arrives.
                        if(nPackageCount == 0)
                            Debug.abPFSExist.set(false);
                        else
                        {
                            Message message = m_handler.obtainMessage();
                            //对话框属于UI操作，通过handler交给UI线程显示
                            class NotifyShowDialog extends  ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    // This runs on the UI thread when the handler receives
                                    // SHOW_DIALOG_PACK_INDEX. The dialog is modal, so the user
                                    // must pick OK or cancel.
                                    final DialogEx dlg = DialogEx.createModalDialog(DebugPFSBrowserAct.this, R.layout.dialog_select_pack_index, false);
                                    View dlgview = dlg.getContentView();

                                    NumberPicker numberPicker = (NumberPicker) dlgview.findViewById(R.id.pack_index_picker);

                                    numberPicker.setMinValue(0);
                                    numberPicker.setMaxValue(nPackageCount - 1);
                                    numberPicker.setValue(0);
                                    // This is reset to 0 so that pressing OK without moving the
                                    // picker selects pack 0.
                                    m_PackIndex = 0;
                                    numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
                                    {
                                        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                                        {
                                            m_PackIndex = newVal;
                                        }
                                    });

                                    View.OnClickListener listener = new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // OK keeps the last picked index, while cancel stores
                                            // -1 so the creation thread returns without a session.
                                            switch (v.getId())
                                            {
                                                case R.id.btn_ok:
                                                {
                                                    break;
                                                }
                                                case R.id.btn_cancel:
                                                {
                                                    m_PackIndex = -1;
                                                    break;
                                                }
                                            }
                                            // The searching tip is cleared here because the list
                                            // will replace it, or nothing will be shown if
                                            // cancelled.
                                            TextView viewTip = (TextView) findViewById(R.id.title_tip);
                                            viewTip.setText("");
                                            viewTip.setVisibility(View.GONE);
                                            // This runs on the UI thread, which took the lock in
                                            // onClick. It releases that hold so the creation
                                            // thread's waiting lock() can proceed.
                                            m_Lock.unlock();

                                            dlg.cancel();
                                        }
                                    };
                                    dlgview.findViewById(R.id.btn_ok).setOnClickListener(listener);
                                    dlgview.findViewById(R.id.btn_cancel).setOnClickListener(listener);
                                    dlg.show();
                                }
                            }
                            message.obj = new NotifyShowDialog();
                            message.what =SHOW_DIALOG_PACK_INDEX;
                            m_handler.sendMessage(message);
                            // 等待用户在对话框中选择后才会执行下面的代码
                            try
                            {
                                // This blocks until a dialog button releases the UI thread's hold.
                                // After that, m_PackIndex holds the user's choice.
                                m_Lock.lock();
                                if (m_PackIndex == -1)
                                {
                                    // On cancel, clicks are re-enabled from this thread and
                                    // nothing is posted. The PFS built above stays in m_PFS with
                                    // the shared flag still set, and onDestroy releases both.
                                    m_bCanClick = true;
                                    return;
                                }
                                PFSSessionDesc descSession = new PFSSessionDesc();

                                descSession.reset();
                                // The session opens the chosen pack with no parent pack.
                                descSession.nPackIndex = m_PackIndex;
                                descSession.nParentPackIndex = -1;
                                descSession.strPackName = "CM@";
                                sessionPFS = m_PFS.createSession(descSession);
                            }
                            finally
                            {
                                // This releases the creation thread's hold on every path,
                                // including the early return. Otherwise the next onClick would
                                // block the UI thread in lock().
                                m_Lock.unlock();
                            }
                        }
                    }

                    // This is reached after an initialize failure, after a zero pack count, or
                    // after createSession. The posted session may therefore be null.
                    Message message = m_handler.obtainMessage();
                    message.obj = sessionPFS;
                    message.what = CREATE_PFSSESSION;
                    m_handler.sendMessageDelayed(message,50);
                }
                else
                    m_handler.sendEmptyMessage(CREATE_PFSSESSION);
            }
        }
        // The thread is started only after the lock is held, which the handoff described on m_Lock
        // depends on.
        CreatePFSThread createPFSThread = new CreatePFSThread(strAccount);
        createPFSThread.start();
    }

    //在UI线程执行通知，弹出选择packindex的对话框
    private void sendNotify(ActCmn.Notify notify)
    {
        // The handler calls this on the UI thread, which is where the notify's dialog must be
        // created.
        notify.onNotify();
    }

    //开始下载
    private void startDownload()
    {
        // Both the adapter and the download tree come from ListAdapter.initData, so nothing
        // happens before a session is listed. The list is hidden and the tip shows per-file
        // progress while the thread runs.
        if (m_adapter != null && m_PFSDownloadTree != null)
        {
            m_viewListContent.setVisibility(View.GONE);
            m_viewPathContainer.setVisibility(View.GONE);
            m_viewDisplayPrompt.setVisibility(View.GONE);
            m_viewCheckAll.setVisibility(View.GONE);
            m_viewTip.setText(getResources().getString(R.string.workingdlg_cmn_loading) + "...");
            m_viewTip.setVisibility(View.VISIBLE);

            class DownloadThreadEx extends ThreadEx
            {
                public DownloadThreadEx(String strThreadName)
                {
                    super(strThreadName);
                }

                @Override
                public void run()
                {
                    super.run();
                    Message message = m_handler.obtainMessage(DOWNLOAD);
                    // The walk starts at the tree root with the local download root. A single
                    // PFSFileDesc is reset and reused for every file.
                    if (internalDownload(Common.FILE_ROOT + "ResDownload/", m_PFSDownloadTree.m_Root, new PFSFileDesc()))
                    {
                        message.arg1 = DOWNLOAD_OVER;
                        message.obj = getResources().getString(R.string.widget_text_debugpfsbrowser_download_over);
                        m_handler.sendMessage(message);
                    } else
                    {
                        // A false result also follows a cancel or a failed file, each of which has
                        // already posted its own message before this one.
                        message.arg1 = DOWNLOAD_NO_SELECT;
                        message.obj = getResources().getString(R.string.widget_text_debugpfsbrowser_download_no_select);
                        m_handler.sendMessage(message);
                    }
                }
            }
            DownloadThreadEx downloadThreadEx = new DownloadThreadEx("DownloadThreadEx");
            downloadThreadEx.start();
            // m_bDownLoading stays true until the handler sees one of the final outcomes.
            m_threadDownload = downloadThreadEx;
            m_bDownLoading = true;
        }
    }

    //递归下载文件
    private boolean internalDownload(String localPath, PFSFileNode root, PFSFileDesc descFile)
    {
        // PFS中的路径，即去掉本地下载根目录的部分
        String path = localPath.substring((Common.FILE_ROOT + "ResDownload/").length());
        // This recursively downloads the checked children of root into localPath. path is
        // localPath with the download root removed, and it is the PFS-side prefix. Segments are
        // joined by plain concatenation: if a folder is named "a/", its localPath ends
        // "ResDownload/a/", path is "a/", and its file "x" is read as "a/x". eResult stays INVALID
        // when nothing is handled, which makes the method return false.
        Common.FILE_DOWNLOAD eResult = Common.FILE_DOWNLOAD.INVALID;
        for (PFSFileNode subNode : root.m_ChildLists)
        {
            // A fully checked or unchecked parent pushes its state onto each child before the
            // child is tested. A half-checked parent leaves each child's own state in place.
            if (root.m_stateType == ITEM_STATE.CHECK_OFF)
                subNode.m_stateType = ITEM_STATE.CHECK_OFF;
            if (root.m_stateType == ITEM_STATE.CHECK_ON)
                subNode.m_stateType = ITEM_STATE.CHECK_ON;
            if (subNode.m_stateType == ITEM_STATE.CHECK_OFF && subNode.m_parent.m_stateType == ITEM_STATE.CHECK_ON)
                subNode.m_stateType = ITEM_STATE.CHECK_ON;
            if (subNode.m_stateType == ITEM_STATE.CHECK_OFF)
                continue;

            // Folders never opened in the list have no children yet. They and all their subfolders
            // are enumerated now so that the download covers them.
            if (subNode.m_fileInfo.bIsPath && !subNode.m_bInitialize)
                loadSubNode(path + subNode.m_fileInfo.strFileName, subNode);

            // A failure anywhere inside a subfolder stops this level as well, so the error reaches
            // the top-level call.
            if (subNode.m_fileInfo.bIsPath && subNode.m_ChildLists != null && !subNode.m_ChildLists.isEmpty())
            {
                if (!internalDownload(localPath + subNode.m_fileInfo.strFileName, subNode, descFile))
                {
                    eResult = Common.FILE_DOWNLOAD.FAIL;
                    break;
                }
                eResult= Common.FILE_DOWNLOAD.SUCCESS;
            }
            else
            {
                // bIsPath is tested first because a file node's m_ChildLists is null. An empty
                // checked folder counts as a success and writes nothing.
                if (subNode.m_fileInfo.bIsPath && subNode.m_ChildLists.isEmpty())
                {
                    eResult = Common.FILE_DOWNLOAD.SUCCESS;
                    continue;
                }
                // A progress message with the file name is posted before the file is fetched.
                Message message = m_handler.obtainMessage(DOWNLOAD);
                message.obj = subNode.m_fileInfo.strFileName;
                message.arg1 = DOWNLOAD_PFSDATA;
                m_handler.sendMessage(message);

                String strFileName = subNode.m_fileInfo.strFileName;
                for (int i=0;i!=MAP.length;++i)
                {
                    if (strFileName.contains(MAP[i][0]))
                    {
                        strFileName = strFileName.replace(MAP[i][0],MAP[i][1]);
                        break;
                    }
                }
                // The PFS is read under the original name, while the local copy uses the mapped
                // name from MAP.
                descFile.reset();
                descFile.strFileName = path + subNode.m_fileInfo.strFileName;
                descFile.fr.bRead = true;
                descFile.fr.bWrite =false;
                // This one file name is fetched without a crypter; every other file is decrypted
                // with the adapter's crypter.
                if(descFile.strFileName.endsWith("MachineShowName.xml"))
                {
                    eResult = Helper.DownloadFileFromPFS(m_sessionPFS, descFile, localPath + strFileName, m_Buffer, null, null, null, false);
                }
                else
                {
                    eResult = Helper.DownloadFileFromPFS(m_sessionPFS, descFile, localPath + strFileName, m_Buffer, m_adapter.m_RC4Crypter, null, null, false);
                }
                // A failed file posts its error and breaks out. Because eResult is then not
                // SUCCESS, this call returns false, and each parent level breaks too.
                if(eResult != Common.FILE_DOWNLOAD.SUCCESS)
                {
                    message = m_handler.obtainMessage(DOWNLOAD);
                    message.arg1 = DOWNLOAD_ERROR;
                    message.obj = String.format(Locale.ENGLISH,"Helper::DubugPFSDownload() download fail, file: %s, reason: %s.",descFile.strFileName,eResult.toString());
                    m_handler.sendMessage(message);
                    break;
                }

                // Cancellation is checked only after a file completes, so the current file always
                // finishes first.
                if (m_abCancel.get())
                {
                    m_abCancel.set(false);
                    message = m_handler.obtainMessage(DOWNLOAD);
                    message.arg1 = DOWNLOAD_CANCEL;
                    message.obj = getResources().getString(R.string.widget_text_debugpfsbrowser_download_cancel);
                    m_handler.sendMessage(message);
                    return false;
                }
            }
        }
        // The result reflects the last child handled. For example, a successful file followed by
        // unchecked ones still gives true.
        return  eResult == Common.FILE_DOWNLOAD.SUCCESS;
    }

    //取消下载
    private void cancelDownload()
    {
        // While downloading, this only raises the flag that internalDownload polls. Otherwise it
        // leaves download mode by clicking the toggle text, which switches off because the cancel
        // button is visible only in download mode.
        if (m_bDownLoading)
            m_abCancel.set(true);
        else if (m_adapter != null)
            m_viewDownloadText.performClick();
    }

    //递归加载子目录节点
    private void loadSubNode(String strPath, PFSFileNode node)
    {
        // This points the shared enumeration callback at node, so onEnum adds entries under it,
        // then marks node as loaded and recurses into its unloaded subfolders. m_Parent is the
        // same field the list adapter reads for the folder on screen, and this method does not set
        // it back. It is called from the download thread.
        m_adapter.m_DebugPFSEnumFileCB.m_Parent = node;
        m_sessionPFS.enumFile(strPath, false, m_adapter.m_DebugPFSEnumFileCB);
        m_adapter.m_DebugPFSEnumFileCB.m_Parent.m_bInitialize = true;
        for (PFSFileNode currentNode : node.m_ChildLists)
        {
            if (currentNode.m_fileInfo.bIsPath && !currentNode.m_bInitialize)
                loadSubNode(strPath + currentNode.m_fileInfo.strFileName, currentNode);
        }
    }

    //枚举文件的回调
    private class DebugPFSEnumFileCB implements PFSEnumCallBack
    {
        /**
         * This is the node that onEnum adds entries to. The adapter also treats it as the folder
         * currently listed, so moving between folders reassigns it.
         */
        public PFSFileNode m_Parent;

        public DebugPFSEnumFileCB()
        {
            // The constructor builds a root node named "/" at depth 0. It starts checked, has an
            // empty child list and has no parent, which is what ends the upward walks in the click
            // handlers.
            m_Parent = new PFSFileNode();
            m_Parent.m_ChildLists = new ArrayListEx<>();
            m_Parent.m_stateType = ITEM_STATE.CHECK_ON;
            m_Parent.m_fileInfo = new PFSFileInfo();
            m_Parent.m_Index = 0;
            m_Parent.m_fileInfo.strFileName = "/";
            m_Parent.m_parent = null;
        }

        @Override
        public boolean onEnum(PFS pfs, PFSSession session, String strFullName, PFSFileInfoInternal fi)
        {
            // Entries are added only while the target folder is not yet loaded. Callers set
            // m_bInitialize after enumFile returns, so enumerating an already loaded folder again
            // adds nothing.
            if (!m_Parent.m_bInitialize)
            {
                m_Parent.addSubNode(fi.fi, fi.nPackIndex);
                // Under a checked folder, each new child is counted as checked, so the count
                // equals the child count. For example, 4 entries give m_bCheckedNumber == 4.
                if (m_Parent.m_stateType == ITEM_STATE.CHECK_ON)
                    m_Parent.m_bCheckedNumber++;
            }
            return true;
        }
    }

    //文件树节点
    private class PFSFileNode
    {
        /**
         * The tri-state check mark of this node. A folder's state is derived from m_bCheckedNumber
         * against its child count.
         */
        public ITEM_STATE m_stateType;
        /**
         * This is created empty for folders in addSubNode and stays null for files.
         */
        public ArrayListEx<PFSFileNode> m_ChildLists;
        /**
         * This is the folder depth, with the root at 0. It is assigned only when a folder is
         * opened in onItemClick, and the path popup searches ancestors by it.
         */
        public int m_Index;
        public PFSFileNode m_parent;
        /**
         * This is true once the folder's entries have been enumerated, which stops later
         * enumerations from adding duplicates.
         */
        public boolean m_bInitialize = false;
        public PFSFileInfo m_fileInfo;
        public int m_nPackageIndex;
        /**
         * The number of children counted as checked. It is adjusted by one per toggle and reset to
         * 0 or the child count on bulk changes.
         */
        public long m_bCheckedNumber;

        public PFSFileNode(){}

        public PFSFileNode(PFSFileInfo m_fileInfo, int m_nPackageIndex, PFSFileNode m_parent, ITEM_STATE m_stateType)
        {
            this.m_fileInfo = m_fileInfo;
            this.m_nPackageIndex = m_nPackageIndex;
            this.m_parent = m_parent;
            this.m_stateType = m_stateType;
        }

        public void addSubNode(PFSFileInfo fi, int nPackageIndex)
        {
            // A new child starts checked and is switched off only when this folder is off. Under a
            // half-checked folder it stays checked.
            PFSFileNode m_CurrentNode = new PFSFileNode(fi,nPackageIndex,this,ITEM_STATE.CHECK_ON);

            m_CurrentNode.m_parent = this;
            if (m_CurrentNode.m_fileInfo.bIsPath)
                m_CurrentNode.m_ChildLists = new ArrayListEx<>();
            m_ChildLists.add(m_CurrentNode);

            if (m_stateType == ITEM_STATE.CHECK_ON)
                m_CurrentNode.m_stateType = ITEM_STATE.CHECK_ON;
            else if (m_stateType == ITEM_STATE.CHECK_OFF)
                m_CurrentNode.m_stateType = ITEM_STATE.CHECK_OFF;
        }

        public void setStateOnly()
        {
            // This toggles the node from a checkbox tap. A folder in any state other than ON (HALF
            // included) becomes ON, with its count set to the child count when it is loaded.
            // Otherwise it becomes OFF with count 0. A file simply flips. Every node reached from
            // the list has a parent, whose count is then moved by one.
            if (m_fileInfo.bIsPath)
            {
                if (m_stateType != ITEM_STATE.CHECK_ON)
                {
                    m_stateType = ITEM_STATE.CHECK_ON;
                    if (m_bInitialize && !m_ChildLists.isEmpty())
                        m_bCheckedNumber = m_ChildLists.size();
                } else
                {
                    m_stateType = ITEM_STATE.CHECK_OFF;
                    m_bCheckedNumber = 0;
                }
            } else
            {
                m_stateType = (m_stateType == ITEM_STATE.CHECK_ON) ? ITEM_STATE.CHECK_OFF : ITEM_STATE.CHECK_ON;
            }
            if(m_stateType==ITEM_STATE.CHECK_OFF)
                m_parent.m_bCheckedNumber--;
            else if(m_stateType == ITEM_STATE.CHECK_ON)
                m_parent.m_bCheckedNumber++;
        }
    }

    //CheckBox的三种状态
    public enum ITEM_STATE
    {
        /**
         * Each constant holds its drawable id, so toInteger() can be passed straight to
         * setImageResource. toString gives "NO", "ALL" or "HALF".
         */
        CHECK_ON(ITEM_STATE_CHECK_ON),
        CHECK_OFF(ITEM_STATE_CHECK_OFF),
        CHECK_HALF(ITEM_STATE_CHECK_HALF);

        private int m_nValue = 0;

        ITEM_STATE(int nValue)
        {
            this.m_nValue = nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        @Override
        public String toString()
        {
            String label = null;

            switch (m_nValue)
            {
                case ITEM_STATE_CHECK_OFF:
                {
                    label = "NO";
                    break;
                }
                case ITEM_STATE_CHECK_ON:
                {
                    label = "ALL";
                    break;
                }
                case ITEM_STATE_CHECK_HALF:
                {
                    label = "HALF";
                    break;
                }
            }
            return label;
        }
    }

    /**
     * This lists the children of the callback's m_Parent. folders holds the path segments from "/"
     * down to the current folder, and m_bCanDownload switches the checkboxes on and off.
     */
    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener
    {
        private BakRC4Crypter m_RC4Crypter;
        private DebugPFSEnumFileCB m_DebugPFSEnumFileCB = new DebugPFSEnumFileCB();
        public ArrayListEx<String> folders = new ArrayListEx<>();
        private boolean m_bCanDownload = false;

        private void initData()
        {
            // The empty path enumerates the PFS root. This must run before setAdapter, because
            // getCount reads the root's child list.
            m_sessionPFS.enumFile("", false, m_DebugPFSEnumFileCB);
            m_DebugPFSEnumFileCB.m_Parent.m_bInitialize = true;
            folders.add("/");
            setAndGetTextPath();
            m_PFSDownloadTree = new PFSFileTree();
            m_PFSDownloadTree.m_Root = m_DebugPFSEnumFileCB.m_Parent;
        }

        @Override
        public int getCount()
        {
            return m_DebugPFSEnumFileCB.m_Parent.m_ChildLists.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Rows are addressed by position only. getView and the click handlers index
            // m_ChildLists directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) DebugPFSBrowserAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.act_debug_backup_browser_data, parent, false);
            }

            PFSFileNode parentNode = m_DebugPFSEnumFileCB.m_Parent;
            PFSFileNode node = parentNode.m_ChildLists.get(position);

            ImageView checkBox = (ImageView) convertView.findViewById(R.id.pfs_browser_data_checkbox);

            // When a folder is fully checked or unchecked, drawing a row pushes that state onto
            // the child. Loaded child folders also get a matching count. Under a half-checked
            // folder, children keep their stored states.
            if (m_bCanDownload)
            {
                if (parentNode.m_stateType == ITEM_STATE.CHECK_ON)
                {
                    node.m_stateType = ITEM_STATE.CHECK_ON;
                    if (node.m_fileInfo.bIsPath && node.m_bInitialize)
                        node.m_bCheckedNumber = node.m_ChildLists.size();
                } else if (parentNode.m_stateType == ITEM_STATE.CHECK_OFF)
                {
                    node.m_stateType = ITEM_STATE.CHECK_OFF;
                    if (node.m_fileInfo.bIsPath && node.m_bInitialize)
                        node.m_bCheckedNumber = 0;
                }
                checkBox.setImageResource(node.m_stateType.toInteger());
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnClickListener(this);
                // The row position is stored in the tag so that onClick can find the node.
                checkBox.setTag(position);
            } else
            {
                checkBox.setVisibility(View.GONE);
                checkBox.setOnClickListener(null);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.data_thumb);

            if (node.m_fileInfo.bIsPath)
                image.setImageResource(R.mipmap.ic_func_backuprestore);
            else
                image.setImageResource(R.mipmap.ic_snapshot);

            TextView view = (TextView) convertView.findViewById(R.id.view_file_name);
            view.setText(node.m_fileInfo.strFileName);

            // The info line shows the entry's storage method, its size as display text, and its
            // pack index.
            String strInfo = getString(R.string.widget_text_debugpfsbrowser_data_class, node.m_fileInfo.method.toString()) + " " +
                    getString(R.string.widget_text_debugpfsbrowser_data_size, Util.getSizeDisplayString(node.m_fileInfo.lSize) + " " + getString(R.string.widget_text_debugpfsbrowser_data_pack_index, node.m_nPackageIndex));

            view = (TextView) convertView.findViewById(R.id.view_info);
            view.setText(strInfo);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Only folders react to a tap. The folder becomes the current parent, its name is
            // appended to folders, and it is enumerated on the first visit using the path returned
            // by setAndGetTextPath.
            PFSFileNode node = m_DebugPFSEnumFileCB.m_Parent.m_ChildLists.get(position);

            if (node.m_fileInfo.bIsPath)
            {
                m_DebugPFSEnumFileCB.m_Parent = node;
                folders.add(node.m_fileInfo.strFileName);
                String pathTitle = setAndGetTextPath();

                if (m_bCanDownload)
                {
                    //进入子目录后，CheckAll显示该子目录的状态
                    m_viewCheckAll.setImageResource(node.m_stateType.toInteger());
                    // The check-all icon follows the folder just entered.
                    m_viewCheckAll.setTag(node.m_stateType);
                }

                if (!node.m_bInitialize)
                {
                    m_sessionPFS.enumFile(pathTitle, false, m_DebugPFSEnumFileCB);
                    node.m_bInitialize = true;
                    // The depth is set only here, on the first visit through the list.
                    node.m_Index = node.m_parent.m_Index + 1;
                }

                notifyDataSetChanged();
            }
        }

        //往m_viewPath中设置当前目录
        private String setAndGetTextPath()
        {
            // This shows the concatenated segments and returns the path for enumFile without its
            // leading "/". For example, ["/", "docs"] shows "/docs" and returns "docs", while the
            // root alone returns "".
            StringBuffer builder = new StringBuffer();

            for (int i = 0; i < folders.size(); ++i)
            {
                builder.append(folders.get(i));
            }

            String path = builder.toString();
            m_viewPath.setText(path);

            return path.equals("/") ? "" : path.substring(1);
        }

        //返回上一级目录
        public void back()
        {
            // At the root, this only shows a toast. Otherwise it pops the last segment and makes
            // the current folder's parent the listed folder, enumerating it if it was never
            // loaded. In download mode, it updates the check-all icon to that folder's state.
            int size = folders.size();
            if (size <= 1)
                Toast.makeText(DebugPFSBrowserAct.this, getResources().getString(R.string.widget_text_debugpfsbrowser_top_directory), Toast.LENGTH_SHORT).show();
            else
            {
                folders.remove(size - 1);
                PFSFileNode node = m_DebugPFSEnumFileCB.m_Parent.m_parent;

                m_DebugPFSEnumFileCB.m_Parent = node;
                if (m_bCanDownload)
                {
                    m_viewCheckAll.setImageResource(node.m_stateType.toInteger());
                    m_viewCheckAll.setTag(node.m_stateType);
                }
                String pathTitle=setAndGetTextPath();

                if (!node.m_bInitialize)
                {
                    m_sessionPFS.enumFile(pathTitle, false, m_DebugPFSEnumFileCB);
                    node.m_bInitialize = true;
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // A long press shows a dialog holding only the entry's name.
            PFSFileNode parentNode = m_DebugPFSEnumFileCB.m_Parent;
            PFSFileNode node = parentNode.m_ChildLists.get(position);
            View dialogView = LayoutInflater.from(getApplication()).inflate(R.layout.debug_pfs_browser_dialog_detail, null, false);
            TextView textView = (TextView) dialogView.findViewById(R.id.file_name);
            textView.setText(node.m_fileInfo.strFileName);
            DialogEx dialog = new DialogEx(DebugPFSBrowserAct.this);
            dialog.setContentView(dialogView);
            dialog.show();
            return true;
        }

        @Override
        public void onClick(View v)
        {
            // After toggling the tapped child, the parent's state is derived from its count. With
            // 3 children, a count of 0 gives OFF, 3 gives ON and 2 gives HALF.
            int position = (Integer) v.getTag();
            PFSFileNode parentNode = m_DebugPFSEnumFileCB.m_Parent;
            PFSFileNode node = parentNode.m_ChildLists.get(position);

            node.setStateOnly();
            ImageView image = (ImageView) v;
            image.setImageResource(node.m_stateType.toInteger());

            ITEM_STATE state;
            if(parentNode.m_bCheckedNumber == 0)
                state = ITEM_STATE.CHECK_OFF;
            else if(parentNode.m_bCheckedNumber == parentNode.m_ChildLists.size())
                state = ITEM_STATE.CHECK_ON;
            else
                state = ITEM_STATE.CHECK_HALF;
            parentNode.m_stateType = state;

            // The enum tag is compared by identity, and the icon is redrawn only when the state
            // changed.
            if (m_viewCheckAll.getTag() != state)
            {
                m_viewCheckAll.setTag(state);
                m_viewCheckAll.setImageResource(state.toInteger());
            }
            // Each ancestor's count moves by one when the change was a full ON or OFF. Once an
            // ancestor turns HALF, state stays HALF, and the remaining ancestors are set to HALF
            // without changing their counts.
            while (true)
            {
                parentNode = parentNode.m_parent;
                if (parentNode == null)
                    break;
                if(state == ITEM_STATE.CHECK_OFF)
                    parentNode.m_bCheckedNumber--;
                else if(state == ITEM_STATE.CHECK_ON)
                    parentNode.m_bCheckedNumber++;
                // An ancestor whose other children differ from the change is half checked, and so
                // is every ancestor above it.
                if(state == ITEM_STATE.CHECK_OFF && parentNode.m_bCheckedNumber != 0
                        || state == ITEM_STATE.CHECK_ON && parentNode.m_bCheckedNumber != parentNode.m_ChildLists.size())
                    state = ITEM_STATE.CHECK_HALF;
                parentNode.m_stateType = state;
            }
        }
    }

    /**
     * Holding the activity only weakly lets a destroyed activity be collected while messages are
     * pending. Such messages are then dropped.
     */
    private static class InternalHandler extends Handler
    {
        private WeakReference<DebugPFSBrowserAct> m_ActReference;

        public InternalHandler(DebugPFSBrowserAct activity)
        {
            this.m_ActReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DebugPFSBrowserAct debugPFSBrowserAct = m_ActReference.get();
            if (debugPFSBrowserAct != null)
            {
                switch (msg.what)
                {
                    case DOWNLOAD:
                    {
                        TextView viewTip = (TextView) debugPFSBrowserAct.findViewById(R.id.title_tip);
                        String string = "";
                        // Progress messages only update the tip. Cancel, finish and no-selection
                        // also hide the download buttons and clear m_bDownLoading. An error clears
                        // the flag but leaves the buttons visible.
                        switch (msg.arg1)
                        {
                            case DOWNLOAD_PFSDATA:
                            {
                                string = debugPFSBrowserAct.getResources().getString(R.string.widget_text_debugpfsbrowser_download) + (String) msg.obj;
                                break;
                            }
                            case DOWNLOAD_CANCEL:
                            {
                                string = (String) msg.obj;
                                debugPFSBrowserAct.findViewById(R.id.pfs_browser_download_btn).setVisibility(View.GONE);
                                debugPFSBrowserAct.m_bDownLoading = false;
                                break;
                            }
                            case DOWNLOAD_OVER:
                            {
                                string = (String) msg.obj;
                                debugPFSBrowserAct.findViewById(R.id.pfs_browser_download_btn).setVisibility(View.GONE);
                                debugPFSBrowserAct.m_bDownLoading = false;
                                break;
                            }
                            case DOWNLOAD_NO_SELECT:
                            {
                                string = (String) msg.obj;
                                debugPFSBrowserAct.findViewById(R.id.pfs_browser_download_btn).setVisibility(View.GONE);
                                debugPFSBrowserAct.m_bDownLoading = false;
                                break;
                            }
                            case DOWNLOAD_ERROR:{
                                string = (String) msg.obj;

                                debugPFSBrowserAct.m_bDownLoading = false;
                            }
                        }
                        viewTip.setText(string);
                        break;
                    }
                    case CREATE_PFSSESSION:
                    {
                        // The session may be null, in which case showListAndTip shows the no-data
                        // tip instead of a list.
                        PFSSession pfsSession = (PFSSession) msg.obj;
                        debugPFSBrowserAct.showListAndTip(pfsSession,debugPFSBrowserAct.m_eMethod);
                        break;
                    }
                    case SHOW_DIALOG_PACK_INDEX:{
                        // This runs the pack dialog notify posted by the creation thread.
                        debugPFSBrowserAct.sendNotify((ActCmn.Notify)msg.obj);
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        }
    }

    //UI界面
    private void showListAndTip(PFSSession sessionPFS, Common.BAK_METHOD eMethod)
    {
        // The previous session is ended and the new one is begun before any listing. A new adapter
        // and new listeners are created each time, replacing those of the earlier session.
        if(m_sessionPFS != null)
            m_sessionPFS.end(false);
        m_sessionPFS = sessionPFS;
        if(m_sessionPFS != null)
            m_sessionPFS.begin();
        if(sessionPFS == null)
        {
            m_viewListContent.setVisibility(View.GONE);
            m_viewPathContainer.setVisibility(View.GONE);
            m_viewTip.setVisibility(View.VISIBLE);
            String method = eMethod.toString();
            m_viewTip.setText(method + String.format(getResources().getString(R.string.widget_text_debugpfsbrowser_no_data), method));

            // The check is needed because, after the dialog has already released the lock, a
            // second unlock would throw IllegalMonitorStateException. When no dialog ran, the UI
            // thread still holds the lock from onClick.
            if (m_Lock.isHeldByCurrentThread())
                m_Lock.unlock();
        }
        else
        {
            m_viewTip.setText("");
            m_viewTip.setVisibility(View.GONE);
            m_viewListContent.setVisibility(View.VISIBLE);
            m_viewPathContainer.setVisibility(View.VISIBLE);
            m_viewDisplayPrompt.setVisibility(View.VISIBLE);
            m_viewDownloadText.setVisibility(View.VISIBLE);

            // The adapter is final so that the listeners below capture this exact adapter.
            final ListAdapter adapter = new ListAdapter();

            m_adapter = adapter;
            // initData must come before setAdapter so that the list sees the enumerated root.
            adapter.initData();

            m_viewListContent.setAdapter(adapter);
            m_viewListContent.setOnItemClickListener(adapter);
            m_viewListContent.setOnItemLongClickListener(adapter);

            m_btnBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    adapter.back();
                }
            });

            //路径按钮点击事件
            m_viewPath.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PopupMenu pop = new PopupMenu(DebugPFSBrowserAct.this, v);
                    Menu menu = pop.getMenu();

                    for (int i = 0; i < adapter.folders.size(); ++i)
                    {
                        // Each segment's index in folders becomes its menu group id, which the
                        // click handler reads back.
                        menu.add(i, 0, 0, adapter.folders.get(i));
                    }

                    pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Picking entry nIndex keeps segments 0 through nIndex. For example,
                            // ["/", "a", "b"] with 1 picked gives ["/", "a"], which is handed to
                            // copyHalfFrom before the path text is redrawn.
                            int nIndex =item.getGroupId();
                            ArrayListEx<String> listFolder = new ArrayListEx<>();

                            for (int i = 0; i <= nIndex; ++i)
                            {
                                listFolder.add(adapter.folders.get(i));
                            }

                            adapter.folders.copyHalfFrom(listFolder);
                            adapter.setAndGetTextPath();
                            PFSFileNode node = adapter.m_DebugPFSEnumFileCB.m_Parent;
                            // This walks up from the current folder to the ancestor whose depth
                            // equals nIndex. If none matches, the listed folder stays as it was.
                            do
                            {
                                if (node.m_Index == nIndex)
                                {
                                    adapter.m_DebugPFSEnumFileCB.m_Parent = node;
                                    break;
                                }
                                node = node.m_parent;
                            } while (node != null);

                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    });
                    pop.show();
                }
            });

            //全选按钮点击事件
            m_viewCheckAll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // This toggles the listed folder between ON and every other state, setting its
                    // count to the child count or 0. notifyDataSetChanged then pushes the state
                    // onto each child through getView.
                    PFSFileNode parentNode = adapter.m_DebugPFSEnumFileCB.m_Parent;
                    ITEM_STATE state = (ITEM_STATE) v.getTag();
                    if (state != ITEM_STATE.CHECK_ON)
                    {
                        state = ITEM_STATE.CHECK_ON;

                        parentNode.m_bCheckedNumber = parentNode.m_ChildLists.size();
                    } else
                    {
                        state = ITEM_STATE.CHECK_OFF;
                        parentNode.m_bCheckedNumber = 0;
                    }

                    parentNode.m_stateType = state;
                    v.setTag(state);

                    ImageView image = (ImageView) v;
                    image.setImageResource(state.toInteger());
                    adapter.notifyDataSetChanged();

                    // Each ancestor's count moves by one, and its state is derived from the count.
                    // A full count takes the state from the check-all tag.
                    while (true)
                    {
                        parentNode = parentNode.m_parent;
                        if (parentNode == null)
                            break;
                        if (state == ITEM_STATE.CHECK_OFF)
                            parentNode.m_bCheckedNumber--;
                        else if(state == ITEM_STATE.CHECK_ON)
                            parentNode.m_bCheckedNumber++;
                        if(parentNode.m_bCheckedNumber == 0)
                            parentNode.m_stateType = ITEM_STATE.CHECK_OFF;
                        else if(parentNode.m_bCheckedNumber == parentNode.m_ChildLists.size())
                            parentNode.m_stateType = (ITEM_STATE)m_viewCheckAll.getTag();
                        else
                            parentNode.m_stateType = ITEM_STATE.CHECK_HALF;
                    }
                }
            });
        }
        // Taps on the method buttons are re-enabled on both branches.
        m_bCanClick = true;
    }

    private class PFSFileTree
    {
        /**
         * This is the root handed to internalDownload. It is the same node object the enumeration
         * callback started with.
         */
        public PFSFileNode m_Root;
        public long m_totalCount;
        public long m_totalSize;
    }
}
