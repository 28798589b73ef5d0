/*
 * Shows the app's transfer tasks in two tabs, unfinished and succeeded, and lets the user pause,
 * resume or delete them while small thumbnails load in the background. onCreate fetches the tasks
 * from the transfer driver on a worker thread and splits them by state. Only after that does it
 * wire the buttons, tabs and list adapter, through a Notify posted with sendNotify.
 * listTransferTaskDisplay and listTransferSelectDisplay alias the current tab's task list and
 * selection list, and the adapter, the select-all box and the bottom bar all read through them.
 * Driver callbacks, from the global listener and from one listener per bound row, change the lists
 * and rows only by posting Notify objects. Loader threads run between onStart and onStop: they
 * copy a slice of each source file to a local file, decode it small, cache it under a soft
 * reference and return it through MyHandler.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActCmn.Notify;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TYPE_STATE;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TransferInfo;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TransferTask;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver.GlobalTransferTaskListener;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver.TransferTaskListener;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UITabSlideLayout;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;
import com.lorsalix.backuphelper.UIExt.UIWidget.ProgressBar.UIWCircleProgressBarControl;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SettingTransferAct extends ActivityEx {

    /**
     * True while rows show selection checkboxes and the bottom delete bar is visible. Only
     * changeSelectMode flips it; initDisplayMode, changeSelectMode and updateBackgroundText apply
     * it to the views.
     */
    boolean                                         m_bIsSelectMode = false;
    private ListView                                m_listView;
    TextView                                        text_title;
    Button                                          btn_ok;
    CheckBox                                        m_checkbox;
    Button                                          btn_select;
    Button                                          btn_control;
    RadioGroup                                      radioGroup;
    ViewGroup                                       lay_bottom;
    private TranfseaTaskAdapter                     m_adapter;
    /**
     * Every task the driver returned at start-up, in the order getTransferTasksByTime gives. The
     * init thread replaces the object wholesale, so the empty list created in onCreate only serves
     * until then.
     */
    ArrayListEx<TransferTask>                       listTranserTaskAll            = null;
    /**
     * Alias of the list the current tab shows, either listTransferingTaskInfos or
     * listTransferdoneTasks. Several methods compare it by reference (==) to learn which tab is
     * active, so once the UI is built it must point at one of those two objects, never at a copy.
     */
    ArrayListEx<TransferTask>                       listTransferTaskDisplay       = null;
    /**
     * Tasks whose workState was anything but SCUESS at load time, plus tasks that taskCountChange
     * adds later. Confirmed successes leave it in taskStateChange.
     */
    ArrayListEx<TransferTask>                       listTransferingTaskInfos      = null;
    /**
     * Succeeded tasks. Later successes are inserted at index 0, so the newest appears first.
     */
    ArrayListEx<TransferTask>                       listTransferdoneTasks         = null;
    /**
     * Selection kept for the unfinished tab; listTransferdoneSelect below is the one for the
     * succeeded tab. listTransferSelectDisplay is re-pointed at one of them whenever the tab
     * changes.
     */
    ArrayListEx<TransferTask>                       listTransferIngSelect         = null;
    /**
     * Current tab's selection. The row checkboxes, the select-all box and the delete button all
     * use it, and a tab switch clears it before moving the alias.
     */
    ArrayListEx<TransferTask>                       listTransferSelectDisplay     = null;
    ArrayListEx<TransferTask>                       listTransferdoneSelect        = null;
    /**
     * State icons keyed by resource id. getIcon fills it lazily and holds the bitmaps with strong
     * references until onDestroy clears the map.
     */
    TreeMapEx<Integer,Bitmap>                       mapBitmap                     = null;

    /**
     * Receives LoadThumbResult messages from the loader threads. It holds the activity only
     * through a weak reference.
     */
    private MyHandler                               m_h = new MyHandler(this);
    /**
     * Time in milliseconds of the last tap that isFastClick accepted. One value is shared by every
     * control on the screen, so a tap on one control can block a tap on another.
     */
    private long                                    lastClickTime;
    /**
     * Single busy dialog. showWorkingDlg creates it on first use; afterwards it is only cancelled
     * and shown again, never replaced.
     */
    private DialogEx                                m_WorkingDlg;
    /**
     * Transfer driver taken from the application in onCreate. Every start, stop, delete and
     * listener call goes through it.
     */
    TransferTaskDriver                              ttd;

    /**
     * Number of loader threads. With the value 1, the random pick in setItemContent always lands
     * on index 0.
     */
    private final int                               MULITE_THREAD = 1;
    /**
     * Generated once per activity instance and used as the global listener's name. Adding and
     * removing that listener therefore uses a key unique to this screen instance.
     */
    private AlgoUUID                                m_algoUUID      = null;

    /**
     * Loader threads, created in startThread and reset to null in endThread. While the array is
     * null, setItemContent queues no loads.
     */
    private LoadThumbThread[]                       m_thdLoadThumb;
    /**
     * Pending-request queue of one loader thread. pushTask and the run loop both take lr before
     * reading or changing tasks.
     */
    private class LoadThumbContext
    {
        /**
         * Requests in push order; the run loop always takes the last one.
         */
        ArrayList<LoadThumbTask>    tasks   = new ArrayList<>();
        Lock                        lr      = new ReentrantLock();
    }
    /**
     * One thumbnail request: the row view to fill, the time the request was queued, and the
     * transfer info that says where to read the bytes.
     */
    private class LoadThumbTask
    {
        public View                 v;
        /**
         * MyHandler compares this with the row's Tag.lLastUpdateTime and drops results that arrive
         * after the row was given a newer image.
         */
        long                        lUpdateTime;
        public TransferInfo         info;
    };

    /**
     * A bitmap ready for display together with the request it answers, carried to MyHandler as
     * Message.obj.
     */
    private class LoadThumbResult
    {
        Bitmap  bmp;
        LoadThumbTask t;
    };

    /**
     * Target of sendNotify; every Notify built by worker threads and driver callbacks in this
     * class is sent to it.
     */
    private ActCmn.CmnHandler                       mHandler         = new ActCmn.CmnHandler();

    /**
     * Background worker that turns queued LoadThumbTask requests into bitmaps scaled toward 64 by
     * 64. It owns one queue in m_ctx and checks m_bStopCmd at the top of each pass of its loop.
     */
    private class LoadThumbThread extends ThreadEx
    {
        private LoadThumbContext    m_ctx       = new LoadThumbContext();
        /**
         * Checked only once per loop pass, so a stop request takes effect after the current
         * request or the current idle sleep finishes.
         */
        private boolean             m_bStopCmd;

        public LoadThumbThread( String strThreadName )
        {
            super( strThreadName );
        }

        /**
         * Only raises the flag. The loop sees it on its next pass; endThread also interrupts the
         * thread and joins it so the caller waits for the exit.
         */
        public void setStopCmd()
        {
            m_bStopCmd  = true;
        }

        public LoadThumbContext getContext()
        {
            return m_ctx;
        }

        /**
         * Queues a request and returns false only when t is null. Before adding, any pending
         * request for the same row view or the same transfer id is dropped. A recycled row
         * therefore keeps at most one pending load, and one file is not queued twice for two rows.
         */
        public boolean pushTask( LoadThumbTask t )
        {
            if( t == null )
                return false;

            m_ctx.lr.lock();

            // Matches by view identity or by equal strTransferId, so either a reused row or a
            // repeated file replaces the older request.
            for (Iterator<LoadThumbTask> it = m_ctx.tasks.iterator(); it.hasNext();) {
                LoadThumbTask told = it.next();
                if( told.v == t.v || told.info.strTransferId.equals( t.info.strTransferId ) )
                    it.remove();     // 移除已有的相关任务
            }

            // Appended at the end, which the run loop takes first. Requests are therefore served
            // newest first: rows just scrolled into view load before rows queued earlier.
            m_ctx.tasks.add( t );

            m_ctx.lr.unlock();

            return true;
        }

        /**
         * Each pass checks the stop flag and pops the newest request under the lock. It answers
         * from the soft cache when it can. Otherwise it copies the thumbnail bytes into a local
         * file, decodes them small, caches the bitmap and posts it to m_h. With nothing queued it
         * sleeps 200 ms between checks.
         */
        public void run()
        {
            super.run();

            AS                  asSrc;
            ASDesc              asDescSrc;

            asSrc           = new AS();
            asDescSrc       = new ASDesc();

            // One storage object is set up per thread from a reset descriptor. If initialize
            // fails, the thread ends at once and its queue is never served.
            asDescSrc.reset();
            if( !asSrc.initialize( asDescSrc ) )
                return;

            while( true )
            {
                if( m_bStopCmd )    // 结束线程
                {
                    // Pending requests are discarded, and the flag is reset so the same object
                    // does not stay flagged after it returns.
                    m_ctx.tasks.clear();
                    m_bStopCmd    = false;
                    return;
                }

                // The lock is held only for the pop. The slow storage and decode work below runs
                // unlocked, so pushTask from the UI thread does not wait on it.
                m_ctx.lr.lock();
                LoadThumbTask t     = null;
                if( !m_ctx.tasks.isEmpty() )
                {
                    // The last element is the most recently pushed request.
                    t   = m_ctx.tasks.get( m_ctx.tasks.size() - 1 );
                    m_ctx.tasks.remove( m_ctx.tasks.size() - 1 );
                }
                m_ctx.lr.unlock();

                if( t != null )
                {
                    // A request queued earlier may already have loaded this transfer id. A cache
                    // hit is posted straight back without opening storage.
                    Bitmap bitmap   = getBitmapFromCache( t.info.strTransferId );
                    if( bitmap != null )
                    {
                        LoadThumbResult res = new LoadThumbResult();
                        res.t   = t;
                        res.bmp = bitmap;
                        Message msg     = new Message();
                        msg.obj         = res;

                        m_h.sendMessage( msg );
                        continue;
                    }

                    // Both start as null so the finally block can tell what was actually opened.
                    ASSession   asSessionSrc    = null;
                    ASFile      fileSrc         = null;

                    // Each continue inside this try still runs the finally block, so an opened
                    // file and session are closed and released before the next request.
                    try
                    {
                        ASSessionDesc sessionDescSrc = new ASSessionDesc();
                        // Maps the task's method onto a session method. PC and PHONE both use a PC
                        // session addressed by strAddr; a value not listed keeps whatever method a
                        // new descriptor starts with.
                        switch (t.info.method) {
                        case CLOUD: {
                            sessionDescSrc.method = ASSessionDesc.METHOD.CLOUD;
                            break;
                        }
                        case PC:
                        case PHONE: {
                            sessionDescSrc.method = ASSessionDesc.METHOD.PC;
                            sessionDescSrc.serveraddr.fromString(t.info.strAddr);
                            break;
                        }
                        case LOCAL: {
                            sessionDescSrc.method = ASSessionDesc.METHOD.LOCAL;
                            break;
                        }
                        case SERVER: {
                            sessionDescSrc.method = ASSessionDesc.METHOD.SERVER;
                            break;
                        }
                        }
                        // The session is rooted at the task's source root path, and strSrcName
                        // below is opened relative to that session.
                        sessionDescSrc.strRootPath = t.info.strSrcRootPath;
                        asSessionSrc = asSrc.createSession(sessionDescSrc);

                        // A session that cannot be created or begun drops this request; the loop
                        // then takes the next one.
                        if (asSessionSrc == null)
                            continue;

                        if (!asSessionSrc.begin(false))
                            continue;

                        // The destination directory must pass
                        // Util.MakeSureExistPathAndNoExistFile, or the request is dropped.
                        if (!Util.MakeSureExistPathAndNoExistFile(t.info.strDstPath))
                            continue;


                        // The source is opened read-only and positioned at lOffsetSrc. The
                        // lSizeTrusfer bytes starting there are what gets written and decoded as
                        // the image.
                        ASFileDesc fileDescSrc = new ASFileDesc();
                        fileDescSrc.strFileName = t.info.strSrcName;
                        fileDescSrc.fr.bRead = true;
                        fileDescSrc.fr.bWrite = false;
                        fileSrc = asSessionSrc.open(fileDescSrc);

                        if (fileSrc == null)
                            continue;


                        if (!fileSrc.seek(t.info.lOffsetSrc, ASFile.SEEK_TYPE.BEGIN))
                            continue;

                        // The local file name is strDstPath, then the text of pfsmd5, then
                        // strDstName, so each content hash gets its own file. An existing file is
                        // reused only if ttd.getMd5InPFS, given the key and file type, returns a
                        // hash equal to pfsmd5. A null or different hash deletes the file so it is
                        // written again.
                        String strthumbFileName = t.info.strDstPath + t.info.pfsmd5.toString() + t.info.strDstName;
                        boolean bExist = false;
                        File file = new File(strthumbFileName);
                        if (file.exists()) {
                            AlgoMD5 md5 = ttd.getMd5InPFS(strthumbFileName, t.info.btKey, t.info.type_file);
                            if (md5 == null || md5.compareTo(t.info.pfsmd5) != 0)
                                file.delete();
                            else {
                                bExist = true;
                            }
                        }
                        // Copies lSizeTrusfer bytes in 1 MiB chunks. When btKey is set, each chunk
                        // is first passed through the crypter built from it. For 2,500,000 bytes
                        // the reads are 1,048,576, 1,048,576 and 402,848. A read of zero or less
                        // ends the copy early and leaves a short file.
                        if (!bExist) {
                            file.createNewFile();
                            BakRC4Crypter rc4 = null;
                            if (t.info.btKey != null) {
                                rc4 = new BakRC4Crypter();
                                Util.BuildCrypter(rc4, t.info.btKey);
                            }
                            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                            byte[] buf = new byte[1048576];
                            for (long lRemain = t.info.lSizeTrusfer; lRemain > 0; ) {
                                long lRead = 0;
                                if (lRemain < buf.length) {
                                    lRead = fileSrc.read(buf, 0, lRemain);
                                } else {
                                    lRead = fileSrc.read(buf, 0, buf.length);
                                }
                                if (lRead <= 0)
                                    break;
                                // The crypter rewrites buf in place and covers exactly the bytes
                                // just read, so the file gets the transformed bytes.
                                if (rc4 != null)
                                    rc4.Update(buf, buf, (int) lRead);

                                randomAccessFile.write(buf, 0, (int) lRead);
                                lRemain -= lRead;
                            }
                            // Only the write handle is closed here; the source file is closed in
                            // finally.
                            randomAccessFile.close();
                        }

                        // Decodes only a file of exactly lSizeTrusfer bytes, so a truncated copy
                        // is never shown. The first pass reads the bounds only. Util.getSampleSize
                        // then picks the reduction for a 64 by 64 target, and the second pass
                        // decodes the bitmap at that reduced size.
                        if (file.exists()) {
                            if (file.length() == t.info.lSizeTrusfer) {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inJustDecodeBounds = true;
                                BitmapFactoryEx.decodeFile(strthumbFileName, opts);
                                opts.inSampleSize = Util.getSampleSize(opts, 64, 64);
                                opts.inJustDecodeBounds = false;
                                Bitmap bitmap2 = BitmapFactoryEx.decodeFile(file.getAbsolutePath(), opts);
                                if (bitmap2 != null) {
                                    // Cached before posting, so a later request or row for the
                                    // same transfer id is served from memory.
                                    putBitmap(t.info.strTransferId, bitmap2);

                                    LoadThumbResult res = new LoadThumbResult();
                                    res.t = t;
                                    res.bmp = bitmap2;
                                    Message msg = new Message();
                                    msg.obj = res;
                                    m_h.sendMessage(msg);
                                }
                            }
                        }
                    }
                    catch ( Exception e )
                    {
                        // Any exception from storage, file handling or decoding is only logged.
                        // The request is dropped and the loop goes on.
                        Lg.e(e);
                    }
                    finally
                    {
                        // Closing the file before releasing the session keeps the order opposite
                        // to how they were opened.
                        if( fileSrc != null )
                            fileSrc.close();

                        if( asSessionSrc != null )
                            asSrc.releaseSession( asSessionSrc );
                    }
                }
                else
                {
                    // Idle wait. If Sleep(200) returns false, the thread sets its own stop flag
                    // and exits on the next pass.
                    if( !Sleep( 200 ) )
                        setStopCmd();
                }
            }
        }

        /**
         * Rounds computeInitialSampleSize to a usable factor. Up to 8 it rounds up to a power of
         * two; above 8 it rounds up to a multiple of 8. An initial size of 5 gives 8, and 12 gives
         * (12 + 7) / 8 * 8 = 16.
         */
        public int computeSampleSize(BitmapFactory.Options options,
                                     int minSideLength, int maxNumOfPixels) {
            int initialSize = computeInitialSampleSize(options, minSideLength,
                    maxNumOfPixels);

            int roundedSize;
            if (initialSize <= 8) {
                roundedSize = 1;
                while (roundedSize < initialSize) {
                    roundedSize <<= 1;
                }
            } else {
                roundedSize = (initialSize + 7) / 8 * 8;
            }

            return roundedSize;
        }

        /**
         * Returns the smaller of the width and height ratios, truncated to an int. A 200 by 100
         * image with a 64 by 64 target gives ratios 3.125 and 1.5625, so the result is 1.
         */
        private  int getSampleSize(BitmapFactory.Options options, int nWidth, int nHeight)
        {
            double w            = options.outWidth;
            double h            = options.outHeight;
            double nWidthSampleSize     = w/nWidth;
            double nheightSampleSize    = h/nHeight;


            double nSampleSize  = nWidthSampleSize > nheightSampleSize ? nheightSampleSize:nWidthSampleSize;
            int nIntSize        =(int)nSampleSize;
            if(nIntSize < 0)
            {
                nIntSize = 1;
            }
            return nIntSize;
        }

        /**
         * The lower bound keeps the pixel count at or under maxNumOfPixels, and the upper bound
         * keeps both sides at least minSideLength; -1 turns either limit off. For 1000 by 800 with
         * maxNumOfPixels 10000 and no side limit, lowerBound is ceil(sqrt(80)) = 9 and upperBound
         * is 128, so 9 is returned.
         */
        private int computeInitialSampleSize(BitmapFactory.Options options,
                                             int minSideLength, int maxNumOfPixels) {
            double w = options.outWidth;
            double h = options.outHeight;

            int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                    .sqrt(w * h / maxNumOfPixels));
            int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                            .floor(w / minSideLength), Math
                            .floor(h / minSideLength));

            if (upperBound < lowerBound) {
                // return the larger one when there is no overlapping zone.
                return lowerBound;
            }

            if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
                return 1;
            } else if (minSideLength == -1) {
                return lowerBound;
            } else {
                return upperBound;
            }
        }
    };

    /**
     * Builds the static parts of the screen at once, then shows the busy dialog and loads the
     * tasks on a worker thread. Buttons, tabs and the adapter are wired only after that load, so
     * m_adapter, m_listView, btn_control, btn_select, m_checkbox and lay_bottom stay null until
     * the init Notify runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.act_setting_transfer );

        m_algoUUID  = new AlgoUUID();
        m_algoUUID.generate();

        listTranserTaskAll          = new ArrayListEx<TransferTask>();
        listTransferTaskDisplay     = new ArrayListEx<TransferTask>();
        listTransferingTaskInfos    = new ArrayListEx<TransferTask>();
        listTransferdoneTasks       = new ArrayListEx<TransferTask>();
        listTransferIngSelect       = new ArrayListEx<TransferTask>();
        listTransferSelectDisplay   = new ArrayListEx<TransferTask>();
        listTransferdoneSelect      = new ArrayListEx<TransferTask>();
        mapBitmap                   = new TreeMapEx<>();

        LayoutInflater      m_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup root = (ViewGroup)findViewById( R.id.root );

        // The title bar's right-hand area comes from its own layout. Its select-all box is hidden
        // here and fetched again later as m_checkbox.
        View lay_titlebar_right = m_inflater.inflate( R.layout.lay_titlebar_select_right_default, root, false );

        ViewGroup lay_titlebar_center_customer=(ViewGroup)findViewById(R.id.customLayRight);
        lay_titlebar_center_customer.addView(lay_titlebar_right);
        text_title              = (TextView) findViewById(R.id.customcaptiontext);

        View  vback = findViewById( R.id.custombtnback );
        if( vback != null )
        {
            // Back while in select mode, with rows showing, leaves select mode instead of closing
            // the screen; onKeyUp does the same for the hardware key.
            vback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( ! isFastClick() )
                    {
                        if (m_bIsSelectMode && listTransferTaskDisplay.size()>0) {
                            changeSelectMode();
                        } else {
                            finish();
                        }
                    }
                }
            });
        }

        CheckBox cb     = (CheckBox)lay_titlebar_right.findViewById( R.id.checkbox_all );
        cb.setVisibility( View.GONE );

        // The driver comes from the application's shared controller, so tasks and listeners exist
        // beyond this screen and must be unregistered in onDestroy.
        ttd=((AppMain)getApplication()).getLCC().GetTransferTaskDv();

        showWorkingDlg(this.getResources().getString(R.string.pgr_tips_getdata));

        // Task loading runs off the UI thread; the dialog shown just above covers the wait until a
        // Notify hides it.
        new ThreadEx( SettingTransferAct.class.getName() + "initUI")
        {
            public void run()
            {
                super.run();
                // If the driver is not ready, the dialog is dismissed and a system notice is
                // shown. No buttons, tabs or adapter are set up in that case.
                if(!ttd.isInitialized())
                {
                    class NotifyImpl extends Notify {
                        @Override
                        public void onNotify() {

                            hideWorkingDlg();
                            ((AppMain)getApplication()).getLCC().GetUIDv().popSysNotify( SettingTransferAct.this, getResources().getString(R.string.sysnotify_setting_transfer_initfailed) );

                        }
                    }
                    sendNotify( new NotifyImpl() );
                }
                else
                {
                    listTranserTaskAll  = ttd.getTransferTasksByTime();
                    // Splits the tasks once by state: SCUESS goes to the done list, and every
                    // other state, including FAILED and STOP, goes to the unfinished list.
                    for (TransferTask task:listTranserTaskAll)
                    {
                        if(task.state.workState == TYPE_STATE.SCUESS)
                        {
                            listTransferdoneTasks.add(task);
                        }
                        else
                        {
                            listTransferingTaskInfos.add(task);
                        }
                    }
                    globalTransferTaskListener.strClassName     = m_algoUUID.toString();        // 唯一串
                    // Registered only after the split, so events do not meet half-filled lists.
                    // taskCountChange still checks m_adapter, because events can arrive before the
                    // UI Notify below has run.
                    ttd.addGolbalListener( globalTransferTaskListener );


                    class NotifyImpl extends Notify {
                        @Override
                        public void onNotify() {
                            // The select button only enters select mode; leaving it goes through
                            // back, delete, or the hardware back key.
                            btn_select=(Button)lay_titlebar_right.findViewById(R.id.btn_select);
                            btn_select.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(! isFastClick())
                                    {
                                        if (!m_bIsSelectMode) {
                                            changeSelectMode();
                                        }
                                    }
                                }
                            });

                            btn_control=(Button)findViewById(R.id.btn_control);
                            btn_control.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(! isFastClick())
                                    {
                                        // The next action is chosen from the button's current
                                        // text, which updateBackgroundText and the handlers below
                                        // set. The start text means start all; any other text
                                        // means pause all.
                                        if(btn_control.getText().toString().equals(getResources().getString(R.string.dlg_item_transfer_all_start)))
                                        {
                                            showWorkingDlg(SettingTransferAct.this.getResources().getString(R.string.dlg_item_transfer_all_start_ing));
                                            Thread threadStar=new ThreadEx( SettingTransferAct.class.getName() + "allStar")
                                            {
                                                public void run()
                                                {
                                                    super.run();
                                                    // The driver call runs off the UI thread. The button
                                                    // text flips only when the driver reports success,
                                                    // while the list redraw and the dialog dismissal
                                                    // happen either way.
                                                    final boolean bRetStar=allStar();
                                                    class NotifyImp extends Notify{
                                                        @Override
                                                        public void onNotify() {
                                                            if(bRetStar)
                                                            {
                                                                btn_control.setText(R.string.dlg_item_transfer_all_pause);
                                                            }
                                                            m_adapter.notifyDataSetChanged();
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImp());
                                                }
                                            };
                                            threadStar.start();
                                        }
                                        else
                                        {
                                            // Mirrors the start path, calling stopTransferTasks on
                                            // the displayed list and switching the text back to
                                            // start on success.
                                            showWorkingDlg(SettingTransferAct.this.getResources().getString(R.string.dlg_item_transfer_all_pause_ing));
                                            Thread threadPause=new ThreadEx( SettingTransferAct.class.getName() + "allPause")
                                            {
                                                public void run()
                                                {
                                                    super.run();
                                                    final boolean bRetPause = allPause();
                                                    class NotifyImp extends Notify{
                                                        @Override
                                                        public void onNotify() {
                                                            if(bRetPause)
                                                            {
                                                                btn_control.setText(R.string.dlg_item_transfer_all_start);
                                                            }
                                                            m_adapter.notifyDataSetChanged();
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImp());
                                                }
                                            };
                                            threadPause.start();
                                        }
                                    }
                                }
                            });

                            btn_ok=(Button)findViewById(R.id.btn_ok);
                            btn_ok.setText(R.string.widget_text_transfer_delete);
                            btn_ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(! isFastClick())
                                    {
                                        showWorkingDlg(SettingTransferAct.this.getResources().getString(R.string.dlg_item_transfer_all_delete_ing));
                                        Thread threadDelete=new ThreadEx( SettingTransferAct.class.getName() + "delete")
                                        {
                                            public void run()
                                            {
                                                super.run();
                                                // Deletes the current tab's selection through the
                                                // driver and clears the selection only when the call
                                                // succeeds. The Notify then toggles select mode,
                                                // which leaves it because the delete bar is visible
                                                // only in select mode, and refreshes the empty-list
                                                // text.
                                                int nListSize=listTransferSelectDisplay.size();
                                                if(ttd.deleteTransferTasks(listTransferSelectDisplay))
                                                {
                                                    listTransferSelectDisplay.clear();
                                                }
                                                class NotifyImp extends Notify{
                                                    @Override
                                                    public void onNotify() {

                                                        changeSelectMode();
                                                        updateBackgroundText();
                                                        hideWorkingDlg();
                                                    }
                                                }
                                                sendNotify(new NotifyImp());
                                            }
                                        };
                                        threadDelete.start();
                                    }
                                }
                            });

                            m_checkbox = (CheckBox) lay_titlebar_right.findViewById(R.id.checkbox_all);
                            // Returning true on ACTION_DOWN for a too-quick tap consumes the
                            // touch, so the box does not toggle. Every other event passes through.
                            m_checkbox.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                                        return isFastClick();

                                    return false;
                                }
                            });
                            // Select-all copies the whole current tab into its selection or
                            // empties it, then redraws the rows so their boxes match.
                            m_checkbox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (m_checkbox.isChecked()) {
                                        listTransferSelectDisplay.clear();
                                        listTransferSelectDisplay.addAll(listTransferTaskDisplay);
                                    } else {
                                        listTransferSelectDisplay.clear();
                                    }
                                    m_adapter.notifyDataSetChanged();

                                }
                            });

                            lay_bottom=(ViewGroup) findViewById(R.id.lay_bottom);
                            m_listView = (ListView) findViewById(R.id.listView);
                            // Starts on the unfinished tab by aliasing its list before the adapter
                            // first reads it.
                            listTransferTaskDisplay = listTransferingTaskInfos;
                            m_adapter = new TranfseaTaskAdapter(SettingTransferAct.this);
                            m_listView.setAdapter(m_adapter);

                            // Applies the initial non-select mode to the views and the adapter. It
                            // needs m_checkbox, lay_bottom, btn_select and m_adapter, which are
                            // all assigned above.
                            initDisplayMode();

                            radioGroup=(RadioGroup)findViewById(R.id.group_radio);
                            // Same fast-tap rule as the select-all box, applied to touches that
                            // reach the group itself.
                            radioGroup.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                                        return isFastClick();

                                    return false;
                                }
                            });

                            final  UITabSlideLayout slideLayout = (UITabSlideLayout)findViewById(R.id.slide_tab_layout);
                            ViewTreeObserver vto = slideLayout.getViewTreeObserver();
                            // Pre-draw runs after measuring, so the slide layout's measured width
                            // is known by then. The listener removes itself so it runs once, and
                            // it sizes the tabs from that width and the number of radios.
                            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
                                @Override
                                public boolean onPreDraw() {
                                    slideLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                                    slideLayout.setTabDesc(slideLayout.getMeasuredWidth(), radioGroup.getChildCount()).setDividerColorId(R.color.green_btn_txt_base);
                                    return true;
                                }
                            });

                            // Keeps the radio group in step when the slide layout changes index: 0
                            // is the unfinished tab and 1 is the succeeded tab.
                            slideLayout.addIndexChangeCallBack(new UITabSlideLayout.CheckIndexChangeCallBack() {
                                @Override
                                public void onIndexChecked(int index) {
                                    if(index==0)
                                    {
                                        radioGroup.check(R.id.radio_downloading);
                                    }
                                    else if(index==1)
                                    {
                                        radioGroup.check(R.id.radio_succeed);
                                    }
                                }
                            });

                            RadioButton radiodownloading = (RadioButton)findViewById(R.id.radio_downloading);
                            // Every touch event on a radio, except a rejected fast ACTION_DOWN,
                            // moves the slide layout to that tab. Returning false lets the radio
                            // handle the touch and check itself.
                            radiodownloading.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN && isFastClick())
                                        return true;

                                    slideLayout.checkIndex(0);
                                    return false;
                                }
                            });
                            RadioButton radiosucceed = (RadioButton)findViewById(R.id.radio_succeed);
                            radiosucceed.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN && isFastClick())
                                        return true;

                                    slideLayout.checkIndex(1);
                                    return false;
                                }
                            });
                            // On a tab change the old selection is cleared before the alias moves,
                            // so returning to a tab never shows a stale selection. The select-all
                            // box and the rows are then redrawn for the new list.
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    switch(checkedId) {
                                        case R.id.radio_downloading:
                                            listTransferTaskDisplay = listTransferingTaskInfos;
                                            listTransferSelectDisplay.clear();
                                            listTransferSelectDisplay = listTransferIngSelect;
                                            notifyCheckBox();
                                            m_adapter.notifyDataSetChanged();
                                            slideLayout.checkIndex(0);
                                            break;
                                        case R.id.radio_succeed:
                                            listTransferTaskDisplay = listTransferdoneTasks;
                                            listTransferSelectDisplay.clear();
                                            listTransferSelectDisplay = listTransferdoneSelect;
                                            notifyCheckBox();
                                            m_adapter.notifyDataSetChanged();
                                            slideLayout.checkIndex(1);
                                            break;
                                        default:
                                            break;
                                    }
                                    updateBackgroundText();
                                }
                            });
                            updateBackgroundText();
                            hideWorkingDlg();
                        }
                    }
                    sendNotify( new NotifyImpl() );

                }
            }
        }.start();
    }

    /**
     * Called from onStart, so loaders exist only while the screen is visible; each loader gets a
     * fresh queue.
     */
    private void startThread()
    {
        m_thdLoadThumb  = new LoadThumbThread[MULITE_THREAD];
        for( int x = 0; x < MULITE_THREAD; ++x )
        {
            m_thdLoadThumb[x]   = new LoadThumbThread( "TransferLoadThumbThread" );
            m_thdLoadThumb[x].start();
        }
    }

    /**
     * Stops each loader by setting its flag, interrupting it, then calling Join to wait for it to
     * finish before dropping the array. Being synchronized keeps two calls from working on the
     * array at once.
     */
    private synchronized void endThread()
    {
        if( m_thdLoadThumb != null )
        {
            for( int x = 0; x < MULITE_THREAD; ++x )
            {
                if( m_thdLoadThumb[x] != null )
                {
                    m_thdLoadThumb[x].setStopCmd();
                    m_thdLoadThumb[x].interrupt();
                    m_thdLoadThumb[x].Join();
                    m_thdLoadThumb[x]   = null;
                }
            }
            m_thdLoadThumb  = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startThread();
    }

    /**
     * Loaders stop on every onStop, and their queued requests are lost. While the array is null, a
     * row bound to a task with display info but no cached bitmap gets no load and its image stays
     * empty.
     */
    @Override
    protected void onStop() {
        super.onStop();
        endThread();
    }

    /**
     * Delivers thumbnails to rows on the looper of the thread that constructs the activity. The
     * weak reference lets the activity be collected while messages are still queued.
     */
    class MyHandler extends Handler
    {
        public WeakReference<SettingTransferAct>    m_act;

        public MyHandler( SettingTransferAct act )
        {
            m_act   = new WeakReference<SettingTransferAct>( act );
        }

        @Override
        public void handleMessage(Message msg) {
            SettingTransferAct  act = m_act.get();

            if( act == null || msg.obj == null )
            {
                return;
            }

            LoadThumbResult res  = (LoadThumbResult) msg.obj;
            // A result is applied only if its request was queued after the row's last direct image
            // set. Tag.lLastUpdateTime starts at 0, so the first result for a new row always
            // shows. If the row was bound to a cached bitmap at 1500, a result whose request was
            // queued at 1000 is ignored.
            if( res.t.lUpdateTime > getViewTag( res.t.v ).lLastUpdateTime )
            {
                ImageView iv    = (ImageView) res.t.v.findViewById( R.id.image_icon );
                iv.setImageBitmap( res.bmp );
            }

        }
    }

    /**
     * Swaps in EmptyAdapter so the list stops calling into the task adapter. It then removes the
     * global listener by its unique name, drops every per-row listener registered under the
     * adapter's class name on either list, and empties all lists and caches before calling super.
     */
    @Override
    protected void onDestroy()
    {
        if( m_listView != null )
            m_listView.setAdapter(new EmptyAdapter());
        ttd.removeGolbalListener( globalTransferTaskListener.strClassName );
        for( TransferTask task : listTransferingTaskInfos )
        {
            if( ttd.getListenerByName( task, TranfseaTaskAdapter.class.getName() ) != null )
                ttd.removeTransferTaskListener( task, TranfseaTaskAdapter.class.getName() );
        }
        for( TransferTask task : listTransferdoneTasks )
        {
            if( ttd.getListenerByName( task, TranfseaTaskAdapter.class.getName() ) != null )
                ttd.removeTransferTaskListener( task, TranfseaTaskAdapter.class.getName() );
        }
        listTranserTaskAll.clear();
        listTransferTaskDisplay.clear();
        listTransferingTaskInfos.clear();
        listTransferdoneTasks.clear();
        listTransferIngSelect.clear();
        listTransferSelectDisplay.clear();
        listTransferdoneSelect.clear();
        m_algoUUID  = null;
        mapBitmap.clear();
        super.onDestroy();
    }

    /**
     * Applies m_bIsSelectMode to the views and the adapter without toggling it.
     */
    public void initDisplayMode()
    {
        if( m_bIsSelectMode )
        {
            m_checkbox.setVisibility( View.VISIBLE );
            lay_bottom.setVisibility(View.VISIBLE);
            btn_select.setVisibility(View.GONE);
        }
        else
        {
            m_checkbox.setVisibility( View.GONE );
            lay_bottom.setVisibility(View.GONE);
            btn_select.setVisibility(View.VISIBLE);
        }
        m_adapter.setIsSelectMode( m_bIsSelectMode );
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Toggles select mode and empties the selection in both directions. Entering therefore starts
     * with nothing selected, and notifyCheckBox unchecks the select-all box.
     */
    public void changeSelectMode()
    {
        m_bIsSelectMode   = !m_bIsSelectMode;
        if( m_bIsSelectMode )
        {
            m_checkbox.setVisibility( View.VISIBLE );
            lay_bottom.setVisibility(View.VISIBLE);
            btn_select.setVisibility(View.GONE);
            listTransferSelectDisplay.clear();
            notifyCheckBox();
        }
        else
        {
            m_checkbox.setVisibility( View.GONE );
            lay_bottom.setVisibility(View.GONE);
            btn_select.setVisibility(View.VISIBLE);
            listTransferSelectDisplay.clear();
        }
        ((TranfseaTaskAdapter)m_listView.getAdapter()).setIsSelectMode( m_bIsSelectMode );
        ((TranfseaTaskAdapter)m_listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Syncs the select-all box by comparing sizes: it is checked only when the current tab is
     * non-empty and the selection has the same count. Three shown and three selected checks it;
     * three and two, or zero and zero, leave it unchecked. setChecked is called only on a change,
     * and outside select mode nothing happens.
     */
    public void  notifyCheckBox()
    {
        if(m_bIsSelectMode)
        {
            if (listTransferTaskDisplay.size() == listTransferSelectDisplay.size() && listTransferTaskDisplay.size()>0)
            {
                if(!m_checkbox.isChecked())
                {
                    m_checkbox.setChecked(true);
                }
            }
            else
            {
                if(m_checkbox.isChecked())
                    m_checkbox.setChecked(false);
            }
            return;
        }
        return;
    }

    /**
     * Every UI change started by a worker thread or a driver callback is wrapped in a Notify and
     * sent through here. Message.obtain takes a message from the platform pool instead of
     * allocating one.
     */
    private void sendNotify( Notify n )
    {
        Message msg     = Message.obtain();
        msg.obj         = n;
        mHandler.sendMessage( msg );
    }

    /**
     * Per-row state. lLastUpdateTime records when the row's image was last set directly and is
     * compared against late loader results.
     */
    class Tag
    {
        public TransferInfo             info;
        public long                     lLastUpdateTime;
    }

    /**
     * Walks up from v through its parents to the first view that carries a tag, which must be an
     * adapter Item, and returns that Item's Tag. If no view on the path has a tag, the result is
     * null.
     */
    public Tag getViewTag( View v )
    {
        Object tagobj   = null;

        for(View vtemp = v; vtemp != null; vtemp = (View)vtemp.getParent() )
        {
            tagobj  = vtemp.getTag();
            if( tagobj != null )
                break;
        }

        return tagobj == null ? null : ((TranfseaTaskAdapter.Item)tagobj).tag;
    }

    /**
     * Returns null both when the id was never stored and when the collector has already cleared
     * the bitmap. Either way the caller goes on to load it again.
     */
    private Bitmap getBitmapFromCache( String strName )
    {
        SoftReference<Bitmap>    bt  = m_mapBitmaps.get(strName);

        return  bt == null ? null : bt.get();
    }

    /**
     * Thumbnails by transfer id under soft references, so memory pressure can drop them. putBitmap
     * ignores null bitmaps and replaces any earlier entry under the same name.
     */
    private  TreeMapEx<String, SoftReference>       m_mapBitmaps        = new TreeMapEx<String, SoftReference>();
    public void putBitmap( String strName, Bitmap bitmap )
    {
        if( bitmap != null )
        {
            SoftReference<Bitmap> sBitMap=new SoftReference<Bitmap>( bitmap );
            m_mapBitmaps.put( strName, sBitMap );
        }
    }

    /**
     * Screen-wide driver listener. Each handler only posts a Notify; the lists change only when
     * that Notify runs.
     */
    private GlobalTransferTaskListener                  globalTransferTaskListener  = new GlobalTransferTaskListener( SettingTransferAct.class.getName() )
    {
        int nRemoveCount=0;
        int nNotifyCount=0;
        // An increase adds the task to the unfinished list unless it is already there. A decrease
        // removes it from whichever lists hold it. The rows and the empty-list text are refreshed
        // only once m_adapter exists.
        public void taskCountChange(boolean bIncrease, final TransferTask task, TransferTaskDriver.GlobalTaskState state)
        {
            final boolean bInc = bIncrease;
            class NotifyImpl extends Notify {
                @Override
                public void onNotify() {
                    if(bInc)
                    {
                        if(!listTransferingTaskInfos.contains(task))
                        {
                            listTransferingTaskInfos.add(task);
                        }
                    }
                    else
                    {
                        if(listTransferdoneTasks.contains(task))
                        {
                            if(listTransferdoneTasks==listTransferTaskDisplay)
                                nRemoveCount++;
                            listTransferdoneTasks.remove(task);
                        }
                        if(listTransferingTaskInfos.contains(task))
                        {
                            if(listTransferingTaskInfos==listTransferTaskDisplay)
                                nRemoveCount++;
                            listTransferingTaskInfos.remove(task);
                        }
                    }
                    if(m_adapter != null)
                    {
                        m_adapter.notifyDataSetChanged();
                        updateBackgroundText();
                    }
                }
            }
            sendNotify( new NotifyImpl() );
        }
        // Progress is followed per row by ItemMainTaskListener, so this global hook does nothing.
        public void taskProcessChange(TransferTask task, TransferTaskDriver.GlobalTaskState state)
        {
        }

        // Handles only SCUESS, PREPARE and STOP. A confirmed success moves the task from the
        // unfinished list to the front of the done list. Redraws are skipped while the busy dialog
        // is up, because the start, pause and delete paths refresh the list when they finish.
        public void taskStateChange(final TransferTask task, TransferTaskDriver.GlobalTaskState stateGlobal)
        {
            switch (task.state.workState)
            {
                case SCUESS:
                {
                    if(SettingTransferAct.this.ttd.isTaskScucessed(task))
                    {
                        class NotifyImpl extends Notify {
                            @Override
                            public void onNotify() {
                                listTransferingTaskInfos.remove(task);
                                if(!listTransferdoneTasks.contains(task))
                                    listTransferdoneTasks.add(0,task);
                                if(!isShowWorkingBox())
                                {
                                    m_adapter.notifyDataSetChanged();
                                    updateBackgroundText();
                                }
                            }
                        }
                        sendNotify( new NotifyImpl() );
                        break;
                    }
                    // a task not yet confirmed as succeeded is handled like PREPARE / STOP
                }
                case PREPARE:
                case STOP:
                {
                    class NotifyImpl extends Notify
                    {
                        @Override
                        public void onNotify()
                        {
                            if (!isShowWorkingBox())
                            {
                                updateBackgroundText();
                            }
                        }
                    }
                    sendNotify( new NotifyImpl() );
                    break;
                }
            }
        }
    };

    /**
     * Draws the current tab from listTransferTaskDisplay and attaches one driver listener per
     * bound row, so each row follows its task's state and progress.
     */
    private class TranfseaTaskAdapter extends BaseAdapter
    {
        protected Context        m_context;

        public boolean  m_bAdapterIsSelectMode;

        public void setIsSelectMode( boolean bIsSeelctMode )
        {
            m_bAdapterIsSelectMode  = bIsSeelctMode;
        }

        public TranfseaTaskAdapter( Context context )
        {
            m_context        = context;
        }

        /**
         * The count is one past the last non-null entry. Size 5 with null at index 4 gives 4, and
         * the log line records the gap; null entries before the last non-null one are still
         * counted. An empty list gives 0.
         */
        public int getCount()
        {
            if(listTransferTaskDisplay.size()>0)
            {
                for (int i = listTransferTaskDisplay.size() - 1; i >= 0; i--) {
                    if (listTransferTaskDisplay.get(i) != null) {
                        if(i!=listTransferTaskDisplay.size()-1)
                            Lg.i("infoTask is null + size is" + listTransferTaskDisplay.size() + "  " + (i + 1));
                        return i + 1;
                    }
                }
            }
            return 0;
        }

        public Object getItem(int position)
        {
            return listTransferTaskDisplay.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * View-holder pattern. A new row stores its Item, with a fresh Tag, as the view tag; a
         * recycled row reuses its Item, and setItemContent rebinds it to the task at this
         * position.
         */
        public View getView( int position, View convertView, ViewGroup parent )
        {
            Item                            item;

            if( convertView == null )
            {
                LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate( R.layout.adapter_transfer,parent,false );
                item = new Item();
                item.tag                = new Tag();
                item.image_icon         = (ImageView) convertView.findViewById( R.id.image_icon );
                item.text_name          = (TextView)  convertView.findViewById( R.id.text_name );
                item.text_state         = (TextView)  convertView.findViewById( R.id.text_state );
                item.progressbarMain    = (UIWCircleProgressBarControl) convertView.findViewById( R.id.progressbar );
                item.checkbox_select    = (CheckBox)  convertView.findViewById( R.id.checkbox_select );
                convertView.setTag( item );
            }
            else
            {
                item    = (Item)convertView.getTag();
            }

            setItemContent( listTransferTaskDisplay.get(position), item, convertView );
            return convertView;
        }

        private void setItemContent( final TransferTask infoTask, final Item item, final View convertView )
        {
            // Clears the previous image first, so a recycled row never shows an older task's
            // thumbnail while its own is loading.
            item.image_icon.setImageBitmap( null );
            String strFileName      = infoTask.strName;
            item.text_name.setText( strFileName );

            // Sets the state icon. ING and PREPARE offer pause, WAIT shows the wait icon, STOP
            // offers resume, and FAILED adds the failed text. SCUESS hides both progress and text;
            // any other state leaves the row as it was.
            switch( infoTask.state.workState )
            {
                case ING:
                case PREPARE:
                {

                    item.progressbarMain.setVisibility(View.VISIBLE);
                    item.text_state.setVisibility(View.GONE);
                    item.progressbarMain.setBitmap(getIcon(R.mipmap.ic_btn_pause));
                    break;
                }
                case WAIT:
                {

                    item.progressbarMain.setVisibility(View.VISIBLE);
                    item.text_state.setVisibility(View.GONE);
                    item.progressbarMain.setBitmap(getIcon(R.mipmap.icon_transfer_wait));
                    break;
                }
                case STOP:
                {

                    item.progressbarMain.setVisibility(View.VISIBLE);
                    item.text_state.setVisibility(View.GONE);
                    item.progressbarMain.setBitmap(getIcon(R.mipmap.ic_btn_resume));
                    break;
                }
                case SCUESS:
                {

                    item.progressbarMain.setVisibility(View.GONE);
                    item.text_state.setVisibility(View.GONE);
                    break;
                }
                case FAILED:
                {

                    item.progressbarMain.setVisibility(View.VISIBLE);
                    item.text_state.setVisibility(View.VISIBLE);
                    item.text_state.setText(R.string.dlg_item_transfer_failed);
                    item.progressbarMain.setBitmap(getIcon(R.mipmap.icon_transfer_failed));
                    break;
                }
                default:
                {
                    break;
                }
            }

            int nResourceId = 0;
            // Placeholder icon by file type; anything other than MUSIC or VIDEO gets the picture
            // icon.
            switch( infoTask.fileType )
            {
                case IMAGE:
                {
                    nResourceId = R.mipmap.ic_filter_picture;
                    break;
                }
                case MUSIC:
                {
                    nResourceId = R.mipmap.ic_filter_music;
                    break;
                }
                case VIDEO:
                {
                    nResourceId = R.mipmap.ic_filter_video;
                    break;
                }
                default:
                {
                    nResourceId = R.mipmap.ic_filter_picture;
                    break;
                }
            }

            // Without display info the placeholder is final. With it, a cached thumbnail is shown
            // or a load request is queued with this row and the current time. Both direct sets
            // stamp lLastUpdateTime so that older loader results are ignored.
            TransferInfo infoDisplay    = infoTask.getDisplayInfo();

            if( infoDisplay == null )
            {
                item.image_icon.setImageResource( nResourceId );
                item.tag.lLastUpdateTime    = System.currentTimeMillis();
            }
            else
            {
                Bitmap   bitmap = getBitmapFromCache( infoDisplay.strTransferId );
                if( bitmap != null )
                {
                    item.image_icon.setImageBitmap( bitmap );
                    item.tag.lLastUpdateTime    = System.currentTimeMillis();
                }
                else
                {
                    if( m_thdLoadThumb != null )
                    {
                        LoadThumbTask   t   = new LoadThumbTask();
                        t.info              = infoDisplay;
                        t.v                 = convertView;
                        t.lUpdateTime       = System.currentTimeMillis();
                        // Picks a loader at random. With MULITE_THREAD at 1, a random value of
                        // 0.73 gives 7300 % 1 = 0; the bounds and null checks guard the array.
                        int nSelectThreadIndex  = (int)(Math.random() * 10000 ) % MULITE_THREAD;
                        if( nSelectThreadIndex < m_thdLoadThumb.length && m_thdLoadThumb[nSelectThreadIndex] != null )
                        {
                            m_thdLoadThumb[nSelectThreadIndex].pushTask( t );
                        }
                    }
                }
            }
            // The progress percent is transferred * 100 / total in long arithmetic, so 30 of 120
            // bytes gives 25. A total size of zero shows 0.
            item.progressbarMain.setProgress(infoTask.state.lTotallSize == 0 ? 0 : (int)( infoTask.state.lTransferedSize * 100 / infoTask.state.lTotallSize));

            // Before rebinding, the row's previous task loses its listener only if that listener
            // still belongs to this Item. If another row now owns that task's listener, it is left
            // alone.
            TransferTask taskTmp    = item.task;
            if( taskTmp != null )
            {
                TransferTaskListener listener=ttd.getListenerByName(taskTmp, TranfseaTaskAdapter.class.getName());
                if(listener!=null&&(((ItemMainTaskListener)listener).getItem()==item))
                {
                    ttd.removeTransferTaskListener( taskTmp, TranfseaTaskAdapter.class.getName() );
                }
            }
            item.task               = infoTask;
            // One listener is registered per bind under the adapter's class name; onDestroy
            // removes listeners by that same name.
            ttd.addTransferTaskListener( infoTask, new ItemMainTaskListener( item, TranfseaTaskAdapter.class.getName() ) );
            // Progress-button tap: ING, PREPARE and WAIT stop the task, while STOP and FAILED
            // queue it again with waitTransferTask. The state is read at tap time, not at bind
            // time, and SCUESS does nothing.
            item.progressbarMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFastClick()) {
                        switch (infoTask.state.workState) {
                            case ING:
                            case PREPARE:
                            case WAIT:
                            {
                                ttd.stopTransferTask(infoTask);
                                break;
                            }
                            case STOP:
                            case FAILED:
                            {
                                ttd.waitTransferTask(infoTask);
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                    }
                }
            });
            // In select mode the box reflects whether the task is in the current selection. Its
            // listener adds the task without duplicates or removes it, then syncs the select-all
            // box.
            if( m_bAdapterIsSelectMode )
            {
                item.checkbox_select.setVisibility( View.VISIBLE );

                boolean bIsSelect   = listTransferSelectDisplay.contains( infoTask );
                item.checkbox_select.setChecked( bIsSelect );

                item.checkbox_select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( !isFastClick() )
                        {
                            if( item.checkbox_select.isChecked() )
                            {
                                if( !listTransferSelectDisplay.contains( infoTask ) )
                                    listTransferSelectDisplay.add( infoTask );
                            }
                            else
                            {
                                if( listTransferSelectDisplay.contains( infoTask ) )
                                    listTransferSelectDisplay.remove( infoTask );
                            }
                            notifyCheckBox();
                        }
                    }
                });
            }
            else
            {
                item.checkbox_select.setVisibility(View.GONE);
            }
        }

        /**
         * Driver listener bound to one row Item. Each callback first copies the driver's task
         * state into item.task and then posts the view change. Most callbacks skip posting while
         * the busy dialog is up; transferTaskBegin makes that check inside its Notify instead.
         */
        private class ItemMainTaskListener extends TransferTaskListener
        {
            private Item    item;

            public Item getItem() {
                return item;
            }

            public ItemMainTaskListener(Item item1, String strName )
            {
                super( strName );
                item        = item1;
            }

            @Override
            public void transferTaskUpdate(TransferTask infoTask )
            {
                item.task.copyFrom( infoTask );
                if(!isShowWorkingBox())
                {
                    class NotifyImpl extends Notify {

                        @Override
                        public void onNotify() {
                            item.text_state.setVisibility(View.GONE);
                            item.progressbarMain.setVisibility(View.VISIBLE);
                            // The percentage is computed from the copied state and set only when
                            // it differs from what the bar already shows.
                            int nPro=item.task.state.lTotallSize == 0 ? 0 : (int)(item.task.state.lTransferedSize * 100 / item.task.state.lTotallSize);
                            if(nPro!=item.progressbarMain.getProgress())
                                item.progressbarMain.setProgress(nPro);
                        }
                    }
                    sendNotify(new NotifyImpl());
                }
            }

            @Override
            public void transferTaskBegin(TransferTask infoTask )
            {
                item.task.copyFrom( infoTask );
                class NotifyImpl extends Notify {
                    @Override
                    public void onNotify() {
                        if (!isShowWorkingBox()) {
                            item.text_state.setVisibility(View.GONE);
                            item.progressbarMain.setVisibility(View.VISIBLE);
                            item.progressbarMain.setBitmap(getIcon(R.mipmap.ic_btn_pause));
                        }
                    }
                }
                sendNotify(new NotifyImpl());
            }

            /**
             * Nothing happens here; moving a succeeded task to the done tab is handled in
             * taskStateChange.
             */
            @Override
            public void transferTaskSucceed(TransferTask infoTask )
            {
            }

            @Override
            public void transferTaskFailed(TransferTask infoTask) {
                item.task.copyFrom( infoTask );
                if(!isShowWorkingBox())
                {
                    class NotifyImpl extends Notify {
                        @Override
                        public void onNotify() {
                            item.text_state.setVisibility(View.VISIBLE);
                            item.text_state.setText(R.string.dlg_item_transfer_failed);
                            item.progressbarMain.setVisibility(View.VISIBLE);
                            item.progressbarMain.setBitmap(getIcon(R.mipmap.icon_transfer_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                }
            }

            @Override
            public void transferTaskStop(TransferTask infoTask) {
                item.task.copyFrom( infoTask );
                if(!isShowWorkingBox())
                {
                    class NotifyImpl extends Notify {
                        @Override
                        public void onNotify() {
                            item.text_state.setVisibility(View.GONE);
                            item.progressbarMain.setVisibility(View.VISIBLE);
                            item.progressbarMain.setBitmap(getIcon(R.mipmap.ic_btn_resume));
                        }
                    }
                    sendNotify(new NotifyImpl());
                }
            }

            public void transferTaskWait(TransferTask infoTask) {
                item.task.copyFrom( infoTask );
                if(!isShowWorkingBox())
                {
                    class NotifyImpl extends Notify {
                        @Override
                        public void onNotify() {
                            item.text_state.setVisibility(View.GONE);
                            item.progressbarMain.setVisibility(View.VISIBLE);
                            item.progressbarMain.setBitmap(getIcon(R.mipmap.icon_transfer_wait));
                        }
                    }
                    sendNotify(new NotifyImpl());
                }
            }
        }

        /**
         * Row view holder: its widgets, the task now bound to it, and its Tag.
         */
        private class Item
        {
            ImageView       image_icon;
            UIWCircleProgressBarControl      progressbarMain;
            CheckBox        checkbox_select;
            TextView        text_name;
            TextView        text_state;
            TransferTask    task;
            Tag             tag;
        }
    }

    /**
     * Central refresh of the empty-list text and the controls for the current tab and mode. An
     * empty tab shows the background text and hides every control. Otherwise the controls follow
     * select mode, and btn_control appears on the unfinished tab with pause text if canAllPause
     * finds a running task, or start text if not. That text decides what the next tap does; on the
     * done tab the button is hidden.
     */
    public void updateBackgroundText()
    {
        UIWRLayout rl   = (UIWRLayout)getRootView();

        if( listTransferTaskDisplay.isEmpty() )
        {
            rl.setBackgroundText( getResources().getString( R.string.bkg_no_transfer_task ) );
            m_checkbox.setVisibility( View.GONE );
            lay_bottom.setVisibility(View.GONE);
            btn_select.setVisibility(View.GONE);
            btn_control.setVisibility(View.GONE);
        }
        else
        {
            rl.setBackgroundText( "" );
            if(m_bIsSelectMode)
            {
                m_checkbox.setVisibility( View.VISIBLE );
                lay_bottom.setVisibility(View.VISIBLE);
                btn_select.setVisibility(View.GONE);
            }
            else
            {
                m_checkbox.setVisibility( View.GONE );
                lay_bottom.setVisibility(View.GONE);
                btn_select.setVisibility(View.VISIBLE);
            }
            // The reference comparisons with the two lists tell which tab is current.
            if(listTransferTaskDisplay==listTransferingTaskInfos)
            {
                btn_control.setVisibility(View.VISIBLE);
                if(canAllPause())
                {
                    btn_control.setText(R.string.dlg_item_transfer_all_pause);
                }
                else
                {
                    btn_control.setText(R.string.dlg_item_transfer_all_start);
                }
            }
            if(listTransferTaskDisplay==listTransferdoneTasks)
            {
                btn_control.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the driver to queue every task in the current tab and returns the driver's result.
     */
    public boolean allStar()
    {
        boolean bRet=false;
        if(ttd.waitTransferTasks(listTransferTaskDisplay))
        {
            bRet=true;
        }
        return bRet;

    }

    /**
     * Asks the driver to stop every task in the current tab and returns the driver's result.
     */
    public boolean allPause()
    {
        boolean bRet=false;
        if(ttd.stopTransferTasks(listTransferTaskDisplay))
        {
            bRet=true;
        }
        return bRet;
    }

    /**
     * Back in select mode, with rows showing, leaves select mode and consumes the key; otherwise
     * default handling applies.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            if( m_bIsSelectMode && listTransferTaskDisplay.size()>0)
            {
                changeSelectMode();
                return true;
            }
        }

        return super.onKeyUp( keyCode, event );
    }

    /**
     * True if any task in the current tab is WAIT, PREPARE or ING; the scan stops at the first
     * such task. [STOP, ING] gives true, while [STOP, FAILED] or an empty tab gives false.
     */
    public boolean canAllPause()
    {
        boolean bRet=false;
        TransferTask task;
        TYPE_STATE state;
        for(int i=0;i<listTransferTaskDisplay.size();i++)
        {
            task=listTransferTaskDisplay.get(i);
            state=task.state.workState;
            if(state==TYPE_STATE.WAIT||state==TYPE_STATE.PREPARE||state==TYPE_STATE.ING)
            {
                bRet=true;
                break;
            }
            else
                bRet=false;
        }
        return bRet;
    }

    /**
     * Decodes a resource once and caches it. A failed decode is not cached, so the next call tries
     * again; once onDestroy has cleared the map, icons are decoded again on request.
     */
    public Bitmap getIcon( int nRescoreId )
    {
        Bitmap bitmap = null;

        if ( mapBitmap == null)
        {
            bitmap = null;
        }
        else if ((bitmap = mapBitmap.get(nRescoreId)) == null)
        {
            bitmap = BitmapFactoryEx.decodeResource(getResources(),nRescoreId);
            if (bitmap != null)
            {
                mapBitmap.put(nRescoreId,bitmap);
            }
        }

        return bitmap;
    }

    /**
     * Reuses one dialog: an open one is cancelled, the dialog is created lazily as non-cancelable
     * so the back key does not dismiss it, the text is replaced, and it is shown again.
     */
    @Override
    public boolean showWorkingDlg( String strText )
    {
        if( m_WorkingDlg != null )
        {
            m_WorkingDlg.cancel();
        }

        if( m_WorkingDlg == null )
        {
            m_WorkingDlg        = new DialogEx(this);
            LayoutInflater inf  = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dlgview        = inf.inflate( R.layout.dialog_working, null, false );
            m_WorkingDlg.setContentView(dlgview);
            m_WorkingDlg.setCancelable(false);
        }

        TextView tv         = (TextView)m_WorkingDlg.getContentView().findViewById( R.id.textview );
        tv.setText( strText );

        m_WorkingDlg.show();
        return true;
    }

    /**
     * Returns false only when no dialog has ever been created.
     */
    @Override
    public boolean hideWorkingDlg()
    {
        if( m_WorkingDlg == null )
        {
            return false;
        }
        m_WorkingDlg.cancel();
        return true;
    }

    /**
     * The listeners use this to hold back row and list redraws while a bulk action runs.
     */
    @Override
    public boolean isShowWorkingBox()
    {
        if( m_WorkingDlg == null )
        {
            return false;
        }

        return m_WorkingDlg.isShowing();
    }

    /**
     * Zero-row adapter installed in onDestroy so the list has nothing to draw.
     */
    class EmptyAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return 0;
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
           return 0;
        }

        public View getView( int position, View convertView, ViewGroup parent )
        {
            return null;
        }
    }

    /**
     * Debounce check. A tap within 200 ms of the last accepted tap is rejected and does not move
     * the timestamp. If a tap is accepted at 1000, one at 1150 is rejected and one at 1250 is
     * accepted and recorded.
     */
    public boolean isFastClick() {
        boolean bRet=false;
        long time = System.currentTimeMillis();
        if ( time - lastClickTime < 200) {
            bRet=true;
        }
        else
        {
            lastClickTime = time;
            bRet = false;
        }

        return bRet;
    }
}
