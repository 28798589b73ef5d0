/*
 * Plays a list of audio or video items with MediaPlayer by serving each item to it over a small
 * HTTP server that the service runs on the loopback address. A listener thread accepts
 * connections, one reader thread per connection parses the GET path and Range header into a
 * ServerTask queued on listTasks, and a single task thread answers each task with a 200 or 206
 * header followed by bytes from an AVLoader stream. The player is pointed at
 * getCurrentDataSource(), a URL made of a per-instance random token and the Base64 index. Playback
 * calls share m_lock and report through dispatchCallBack, whose codes are posted to the main
 * thread to refresh a foreground media notification for audio. setAVBrowserDescAndIndex must run
 * before playback, serving or onDestroy, since all of them read m_AVBrowserDesc.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AVBrowserDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVBrowseAct;
import com.lorsalix.backuphelper.Midware.AVBrowser.Broadcast.MediaExtraControlUtil;
import com.lorsalix.backuphelper.Midware.AVBrowser.Common.AVUtil;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;
import com.lorsalix.backuphelper.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AVService extends Service {

    //音视频通知ID
    public final int AVNOTIFYCATION_ID = 1024;


    //监听网络配置
    private final String LOCAL_HOST = "127.0.0.1";

    /**
     * One fixed port is used in three places: the ServerSocket bind, the wake-up connection in
     * ServerListenerThread.setStopCmd, and the URL built by getCurrentDataSource.
     */
    private final int LOCAL_PORT = 8726;

    //数据源路径前缀，每个服务实例随机生成
    private final String m_strAccessToken = createAccessToken();

    private static String createAccessToken()
    {
        // Sixteen random bytes give a 32-character lowercase hex token, and it becomes the first
        // path segment of every served URL.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        // The mask turns each signed byte into an int from 0 to 255, so every byte yields exactly
        // two hex digits, e.g. -1 becomes 255 and prints as ff.
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    //初始值AVIndex
    private int m_nAVIndex = -1;

    //UI
    AVBrowseAct activity;

    /**************媒体播放相关****************/
    public MediaPlayer mediaPlayer;


    //媒体描述
    private AVBrowserDesc m_AVBrowserDesc;


    /**************服务通知消息相关****************/
    //message 因为有些操作用工作对话框处理，所以这里用消息管道进行错误显示
    private ActCmn.CmnHandler mHandler = new ActCmn.CmnHandler();


    /**************服务通知消息相关****************/
    public static final int CODE_INVALID = 0;
    /**
     * These codes are the nState values handed to AVStateChangeCallBack. PREPARING and PREPARED
     * carry the file name and a "position/count" string, PROGRESS_CHANGE carries position and
     * duration in milliseconds, INDEX_CHANGE carries the index, and ERROR sometimes carries
     * MediaPlayer's what and extra.
     */
    public static final int CODE_PREPARING = 1;
    public static final int CODE_PREPARED = 2;
    public static final int CODE_START = 3;
    public static final int CODE_PAUSE = 4;
    public static final int CODE_STOP = 5;
    public static final int CODE_PROGRESS_CHANGE = 6;
    public static final int CODE_INDEX_CHANGE = 7;
    public static final int CODE_ERROR = 8;
    public static final int CODE_NOTIFY = 9;
    public static final int CODE_COUNT = 10;

    /**
     * Only three results are possible here. A paused, prepared-but-unstarted or stopped player all
     * report STOP, and the PREPARING and PAUSE values of MEDIA_STATE are never returned.
     */
    public MEDIA_STATE getState() {
        if (mediaPlayer == null)
            return MEDIA_STATE.INVALID;
        else {
            if (mediaPlayer.isPlaying())
                return MEDIA_STATE.PLAYING;
            else
                return MEDIA_STATE.STOP;
        }
    }

    //State Callback
    AVStateChangeCallBack stateCallBack = new AVStateChangeCallBack() {
        // Registered in onCreate. It can be called on a worker thread, the progress thread or a
        // MediaPlayer listener thread, so the notification refresh is wrapped in a Notify and
        // posted through sendNotify instead of running here.
        @Override
        public void onStateChange(final int nState, Object ... objs) {
            class NotifyImpl extends ActCmn.Notify
            {
                @Override
                public void onNotify() {
                    // Only codes that change the notification's text or buttons trigger a refresh;
                    // INDEX_CHANGE, ERROR and NOTIFY are ignored.
                    switch (nState)
                    {
                        case CODE_STOP:
                        case CODE_PROGRESS_CHANGE:
                        case CODE_START:
                        case CODE_PREPARING:
                        case CODE_PREPARED:
                        case CODE_PAUSE:
                            refreshNotify();
                            break;
                        default:
                            break;
                    }
                }
            }

            sendNotify(new NotifyImpl());
        }
    };

    /**
     * Headset buttons are attached only for audio, in setAVBrowserDescAndIndex: double click goes
     * to the previous item, single click toggles play and pause, triple click goes to the next
     * item. Each slow action runs on its own ThreadEx behind a cancelable working dialog on
     * activity, so setActivity must have been called first.
     */
    MediaExtraControlUtil.OnHeadSetListener headSetListener = new MediaExtraControlUtil.OnHeadSetListener()
    {
        @Override
        public void onDoubleClick()
        {
            ThreadEx th = new ThreadEx("preview") {
                @Override
                public void run() {
                    super.run();
                    // preview() blocks while the new item is prepared over the local server, which
                    // is why it runs here and not on the main thread.
                    final MEDIA_RET_PREVIEW ret = preview();
                    ActCmn.Notify notify = new ActCmn.Notify() {
                        @Override
                        public void onNotify() {

                            // ISFIRST means the index was already 0 and nothing was played; the
                            // user gets a message that names video or music according to the
                            // description.
                            if( ret == MEDIA_RET_PREVIEW.ISFIRST)
                            {
                                if( m_AVBrowserDesc.bIsVideo )
                                    AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity,getString(R.string.index_at_1st_video));
                                else
                                    AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity,getString(R.string.index_at_1st_music));

                            }

                            // The dialog is hidden for every result, including failures, because
                            // this Notify is always posted.
                            activity.hideWorkingDlg();
                        }
                    };

                    sendNotify(notify);
                }
            };

            //显示一个阻塞对话框
            activity.showCancelAbleWorkingDlg(AVService.this.getResources().getString(R.string.workingdlg_cmn_loading), new AVBrowseAct.DialogKeyListener(activity,th));
            th.start();
        }

        @Override
        public void onClick()
        {
            // Pausing is quick, so it runs directly on the caller's thread; starting may need a
            // blocking prepare, so that path goes to a worker thread.
            if(getState() == MEDIA_STATE.PLAYING)
                pauseMedia();
            else
            {
                ThreadEx th = new ThreadEx("isPrepared") {
                    @Override
                    public void run() {
                        super.run();

                        // A prepared player (PREPAREED) is only started again, so a paused item
                        // resumes where it stopped. INVALID, after a stop, a failure or at first
                        // use, first builds a new player for the current index.
                        if(m_statePrepareMedia == STATE_MEDIA_PREPARE.INVALID)
                            prepareMedia(getCurrentDataSource());
                        startMedia();

                        ActCmn.Notify notify = new ActCmn.Notify() {
                            @Override
                            public void onNotify() {
                                activity.hideWorkingDlg();
                            }
                        };

                        sendNotify(notify);
                    }
                };
                //显示一个阻塞对话框
                activity.showCancelAbleWorkingDlg(AVService.this.getResources().getString(R.string.workingdlg_cmn_loading), new AVBrowseAct.DialogKeyListener(activity,th));
                th.start();
            }
        }

        @Override
        public void onThreeClick() {
            ThreadEx th = new ThreadEx("next") {
                @Override
                public void run() {
                    super.run();
                    // next() returns ISLAST without touching the player when the current index is
                    // the last one.
                    final MEDIA_RET_NEXT retNext = next();

                    ActCmn.Notify notify = new ActCmn.Notify() {
                        @Override
                        public void onNotify() {
                            if( retNext == MEDIA_RET_NEXT.ISLAST)
                            {
                                // The message context here is the service itself, while the
                                // previous-item path uses activity.
                                if( m_AVBrowserDesc.bIsVideo )
                                    AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(AVService.this,getString(R.string.index_at_last_video));
                                else
                                    AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(AVService.this,getString(R.string.index_at_last_music));
                            }

                            activity.hideWorkingDlg();
                        }
                    };

                    sendNotify(notify);
                }
            };

            activity.showCancelAbleWorkingDlg(AVService.this.getResources().getString(R.string.workingdlg_cmn_loading),new AVBrowseAct.DialogKeyListener(activity,th));
            th.start();
        }

    };

    //监听网络线程
    private ServerListenerThread m_serverThd;

    //这里需要一个线程池，用于异步响应浏览器的每个请求，避免httpserver的请求阻塞
    private ServerTaskThread m_serverTaskThd;

    /**
     * Keyed by thread id. It holds the live ServerLoadThreads so the listener's finally block can
     * stop and join them, and each one removes itself when it ends; all access is synchronized on
     * the map.
     */
    private TreeMap<Long, ServerLoadThread> m_threadPool = new TreeMap<>();

    //监听网络生命周期
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The state callback is registered before any thread starts, so the first dispatched code
        // already reaches the notification.
        addAVStateCallBack(stateCallBack);

        // The task thread, the only consumer of listTasks, is started before the listener that
        // makes requests arrive.
        m_serverTaskThd = new ServerTaskThread("AVServerTaskThread");
        m_serverTaskThd.start();

        m_serverThd = new ServerListenerThread("ServerListenerThread");
        m_serverThd.start();

        // Progress is polled once a second for the whole life of the service.
        progressUpdateThread.start();
    }

    @Override
    public void onDestroy()
    {
        MediaExtraControlUtil.getInstance().close(this);
        // The receiver is registered only for audio in setAVBrowserDescAndIndex, so it is
        // unregistered only under the same test. m_AVBrowserDesc is read without a null check
        // here.
        if(!m_AVBrowserDesc.bIsVideo)
        {
            unregisterReceiver(playActReceiver);
        }
        // The HTTP threads are stopped before the player is released, and the progress thread is
        // told to stop before releaseMedia takes m_lock, so it can exit as soon as it next gets
        // the lock.
        stopAvStreamWhileStop();
        progressUpdateThread.setStopCmd();
        releaseMedia();
        progressUpdateThread.Join();
        progressUpdateThread = null;
        super.onDestroy();
    }

    /**
     * Bound clients in the same process get the service object directly and call its public
     * methods.
     */
    public class AVBinder extends Binder
    {
        public AVService getService()
        {
            return AVService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new AVBinder();
    }


    /**************媒体播放主要实现****************/

    public static abstract class AVStateChangeCallBack
    {
        public abstract void onStateChange(int nState, Object ... objs);
    }

    /**
     * prepareMedia sets PREPAREING while MediaPlayer.prepare blocks and PREPAREED when it
     * succeeds; every stop, release or failure goes back to INVALID. refreshNotify and the
     * broadcast receiver read this field without taking m_lock.
     */
    public enum STATE_MEDIA_PREPARE
    {
        INVALID,
        PREPAREING,
        PREPAREED
    }

    private STATE_MEDIA_PREPARE m_statePrepareMedia = STATE_MEDIA_PREPARE.INVALID;

    /**
     * Guards mediaPlayer across start, prepare, pause, stop, seek, release and the progress
     * thread. It is reentrant, which lets prepareMedia call stopMedia while already holding it;
     * refreshNotify only tries it.
     */
    ReentrantLock m_lock = new ReentrantLock();

    /**
     * FIFO queue between the ServerLoadThreads, which add tasks, and the single ServerTaskThread,
     * which takes them from the head; both sides synchronize on the list itself.
     */
    ArrayList<ServerTask> listTasks = new ArrayList<>();

    /**
     * Callbacks run in the order they were added, on whichever thread calls dispatchCallBack.
     */
    ArrayList<AVStateChangeCallBack> listCallBack = new ArrayList<>();
    /**
     * Created only for audio; for video it stays null and refreshNotify returns early.
     */
    private NotificationCompat.Builder notifyBuilder;


    NotifyProgressUpdateThread progressUpdateThread = new NotifyProgressUpdateThread("AVprogressUpdateThread");

    //状态栏控制按钮事件
    private PlayActReceiver playActReceiver = new PlayActReceiver();

    //MediaPlayer 及相关断点续传监听服务的实现
    class ServerListenerThread extends ThreadEx
    {
        /**
         * Kept as a field so interrupt() can close it and make a blocked accept() throw.
         */
        ServerSocket listener = null;

        private boolean m_bStop = false;

        public ServerListenerThread(String threadName)
        {
            super(threadName);
        }

        public void setStopCmd()
        {
            // The flag alone cannot wake a thread blocked in accept(), so a throwaway connection
            // to the same port is made: accept() returns, the loop sees the flag, closes the
            // listener and exits.
            m_bStop = true;
            //由于监听线程是阻塞在accept这里，所以要特殊处理以退出这一阻塞态
            ThreadEx thd = new ThreadEx("AVStopThread") {
                @Override
                public void run() {
                    super.run();

                    try {
                        Socket sock = new Socket();
                        SocketAddress socketAddress = new InetSocketAddress(LOCAL_HOST,LOCAL_PORT);
                        // The connect waits at most 100 ms and every failure is ignored, because
                        // the listener may already be closed.
                        sock.connect(socketAddress,100);
                        sock.close();
                    } catch (Exception e) {

                    }
                }
            };
            thd.start();
            //在此等待
            thd.Join();

        }

        @Override
        public void interrupt()
        {
            if(listener != null)
            {
                try {
                    listener.close();
                } catch (IOException e)
                {
                    Lg.e( e );
                }
            }
            super.interrupt();
        }

        @Override
        public void run()
        {
            super.run();
            try
            {
                listener = new ServerSocket(LOCAL_PORT,50, InetAddress.getByName(LOCAL_HOST));
                if(listener!= null) {
                    for (; ; ) {
                        // The flag is reset to false before leaving, so the same object would
                        // start with a cleared flag.
                        if( m_bStop == true)
                        {
                            m_bStop = false;
                            listener.close();
                            break;
                        }

                        Socket sock = listener.accept();

                        // The wake-up connection from setStopCmd arrives here with the flag set;
                        // it is not served, and the loop top then ends the thread.
                        if( sock == null || m_bStop == true)
                            continue;

                        //建立一个线程用于接收请求，并加入线程池，以待ServerListenerThread进行唤醒和清理
                        ServerLoadThread thd = new ServerLoadThread("AVBufferServerLoadThread",sock);
                        // Each connection gets its own reader thread, so a slow client never holds
                        // up accept().
                        thd.start();

                        synchronized( m_threadPool )
                        {
                            m_threadPool.put(thd.getId(), thd);
                        }

                    }
                }
            }
            catch (Exception e)
            {

            }
            finally
            {
                //这里利用等待结束所有的线程并释放引用
                ArrayList<ServerLoadThread> listTemp = new ArrayList<>();

                // The pool is copied under the lock and stopped outside it, because each
                // ServerLoadThread takes the same lock to remove itself when it ends; joining
                // while holding the lock would keep those threads from finishing.
                synchronized ( m_threadPool )
                {
                    for( Map.Entry<Long, ServerLoadThread> entry:m_threadPool.entrySet() )
                    {
                        listTemp.add(entry.getValue());
                    }
                }

                // All stop flags are set before any join, so the readers wind down together
                // instead of one after another.
                for( ServerLoadThread thd:listTemp )
                    thd.setStopCmd();

                for( ServerLoadThread thd:listTemp )
                    thd.Join();

            }
        }
    }

    //服务任务数据结构
    class ServerTask
    {
        /**
         * The socket belongs to the task once queued, and the task thread closes it. lRangStar is
         * the first byte; lRangEnd is the last byte, inclusive, or -1 when the request gave no
         * end.
         */
        Socket socket;
        long lRangStar;
        long lRangEnd;
        int nLoaderIndex;
    }

    //这个线程专用于处理服务器的数据响应
    class ServerTaskThread extends ThreadEx
    {
        private boolean m_bStop = false;
        /**
         * Guards currentTask between the task loop and the TimeThread watchdog, so the watchdog
         * never closes a socket after the task has been cleared.
         */
        private ReentrantLock lock = new ReentrantLock();
        public ServerTask currentTask;

        public void setStopCmd() {
            m_bStop = true;
        }

        public ServerTaskThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void interrupt()
        {
            //这里由于要关闭服务器必须先关闭currentTask的socket，防止致命的阻塞性操作
            setStopCmd();
            // Closing the socket of the task being served makes a write blocked on a stalled
            // client throw, so the thread can reach its loop test and end.
            if(currentTask != null && currentTask.socket != null)
            {
                try {
                    currentTask.socket.close();
                } catch (IOException e)
                {
                    Lg.e( e );
                }
            }

            super.interrupt();
        }

        //加定时器的目的是因为write可能处于阻塞状态
        class TimeThread extends ThreadEx
        {
            /**
             * One watchdog is made per written chunk. If writeDone is not set within 10 seconds it
             * closes the current task's socket, which makes the blocked write throw and ends that
             * response.
             */
            public TimeThread(String strThreadName) {
                super(strThreadName);
            }
            //由于阻塞会阻碍停止和释放网络的立即响应，所以加了定时器,10秒后socket会强制性断开
            AtomicBoolean writeDone = new AtomicBoolean(false);

            @Override
            public void run() {
                super.run();

                // elapsedRealtime is monotonic, so clock changes do not shorten or stretch the
                // 10-second limit.
                long lBegin = SystemClock.elapsedRealtime();
                // Polls every 300 ms for the writer to report completion through writeDone,
                // and exits early when it does or when Sleep is cut short.
                while ( SystemClock.elapsedRealtime() - lBegin < 10000 ) {

                    //给一个获取TimeThread的机会
                    if( writeDone.get() == false)
                    {
                        if(!Sleep( 300 ))
                            return;
                    }
                    else
                        return;
                }

                // Reached only when the full 10 seconds passed without writeDone being set.
                try
                {
                    //等待休眠线程的采样
                    lock.lock();
                    if( currentTask != null)
                        currentTask.socket.close();
                    lock.unlock();
                } catch (IOException e)
                {
                    Lg.e( e );
                }
            }
        }

        @Override
        public void run()
        {
            super.run();

            TimeThread threadTime = null;

            while( m_bStop == false )
            {
                ServerTask task = null;

                synchronized( listTasks )
                {
                    // Tasks are served strictly one at a time, oldest first.
                    if( listTasks.size() > 0 )
                    {
                        task = listTasks.remove(0);
                        currentTask = task;
                    }
                }

                //如果没有任务则等待
                if( task == null)
                {
                    // With no task the thread sleeps a second, so a new request can wait up to
                    // about 1000 ms before it is served; a false return from Sleep ends the
                    // thread.
                    if(Sleep(1000))
                        continue;
                    else
                        break;
                }

                //获取result
                AVStream stm = null;

                if(stm == null) {
                    AVLoader loader = m_AVBrowserDesc.iinterface.getAVLoader();
                    if (loader != null) {
                        // The index comes from the decoded URL; a negative index leaves stm null,
                        // and the request is then closed with no reply.
                        int nIndexInLoader = Integer.valueOf(task.nLoaderIndex);
                        if (nIndexInLoader >= 0)
                            stm = loader.createAVStream(nIndexInLoader);
                    }
                }

                try {

                    // Throwing jumps to finally, which closes the socket without writing any HTTP
                    // reply.
                    if(stm == null)
                        throw new IOException();

                    //seek播放流
                    if (!stm.seek(task.lRangStar))
                        throw new IOException();


                    // An open-ended range such as bytes=500- on a 1000-byte item gets its end
                    // filled in as 999 for the Content-Range header.
                    if (task.lRangStar != 0 && task.lRangEnd == -1) {
                        task.lRangEnd = stm.getTotalSize() - 1;
                    }

                    //Byte的输出流
                    OutputStream ostm = task.socket.getOutputStream();

                    PrintWriter pw = new PrintWriter(ostm);

                    // A 200 is sent only for start 0 with no end, which includes a request of
                    // bytes=0-; every other range gets 206.
                    if (task.lRangStar == 0 && task.lRangEnd == -1)
                        pw.print("HTTP/1.0 200 OK\r\n");
                    else
                        pw.print("HTTP/1.0 206 Partial Content\r\n");

                    pw.print("Content-Type: application/octet-stream\r\n");
                    pw.print("Accept-Ranges: bytes\r\n");

                    if (task.lRangStar == 0 && task.lRangEnd == -1)
                        pw.print("Content-Length: " + String.valueOf(stm.getTotalSize()) + "\r\n");
                    else {
                        if (task.lRangEnd < 0) task.lRangEnd = stm.getTotalSize() - 1;
                        // Content-Length is whatever the stream reports as remaining after the
                        // seek, and Content-Range states start-end/total, e.g. bytes 500-999/1000.
                        pw.print("Content-Length: " + String.valueOf(stm.getRemainSize()) + "\r\n");
                        pw.print("Content-Range: bytes " + String.valueOf(task.lRangStar) + "-" +
                                String.valueOf(task.lRangEnd) + "/" + String.valueOf(stm.getTotalSize()) + "\r\n");
                    }

                    // The blank line ends the headers, and the PrintWriter is flushed before raw
                    // bytes go to the same OutputStream so the header always comes before the
                    // body.
                    pw.print("\r\n");
                    pw.flush();
                    ostm.flush();

                    int nReaded = 0;

                    // The chunk size comes from the description and sets how much each write, and
                    // each watchdog, covers.
                    byte[] buf = new byte[m_AVBrowserDesc.nBufferSize];

                    ostm = task.socket.getOutputStream();

                    if (ostm == null)
                        throw new IOException();

                    // The body is copied until the stream's read returns 0 or -1; lRangEnd does
                    // not limit it.
                    for (; ;) {
                        nReaded = stm.read(buf, 0, buf.length);
                        if (nReaded == 0 || nReaded == -1) {
                            // Closing a socket's output stream also closes the socket, so the
                            // client sees the end of the body.
                            ostm.close();
                            break;
                        }

                        threadTime = new TimeThread("AVWrite thread timer");
                        threadTime.start();

                        ostm.write(buf, 0, nReaded);

                        // After the write returns, the flag is set and Join waits until the
                        // watchdog's next poll sees it, so at most one watchdog runs at a time.
                        threadTime.writeDone.set(true);
                        threadTime.Join();
                        threadTime = null;
                        ostm.flush();
                    }
                }
                catch (Exception e)
                {

                }
                finally {
                    // If an exception cut the write short, the watchdog is stopped here so it
                    // cannot close the socket of a later task.
                    if (threadTime != null && threadTime.isAlive()) {
                        threadTime.writeDone.set(true);
                        threadTime.Join();
                        threadTime = null;
                    }

                    //关闭流
                    if(stm != null)
                    {
                        // The stream is handed back to the loader that created it, whether the
                        // response finished or failed.
                        AVLoader loader = m_AVBrowserDesc.iinterface.getAVLoader();
                        if( loader != null)
                            loader.releaseAVStream(stm);
                    }

                    // One request is answered per connection; the socket is closed in every case.
                    try {
                        if (task.socket != null)
                            task.socket.close();
                    }catch (Exception e)
                    {

                    }

                    lock.lock();
                    currentTask = null;
                    lock.unlock();
                }
            }

            // After the loop ends, queued tasks that were never served have their sockets closed
            // so clients do not wait for a reply.
            synchronized ( listTasks )
            {
                for( ServerTask task:listTasks) {
                    if (task.socket != null)
                        try {
                            task.socket.close();
                        } catch (IOException e) {
                            Lg.e( e );
                        }
                }
            }

        }
    }
    //传入进来的Socket请求
    class ServerLoadThread extends ThreadEx
    {
        /**
         * Polls one client connection for request text, turns each GET into a ServerTask, and
         * removes itself from m_threadPool when it ends.
         */
        private boolean m_bStop;
        private Socket m_sock;

        public ServerLoadThread(String threadName,Socket sock) {
            super(threadName);
            this.m_sock = sock;
        }

        public void setStopCmd()
        {
            m_bStop = true;
        }

        @Override
        public void interrupt()
        {
            if(m_sock != null)
            {
                try {
                    m_sock.close();
                } catch (IOException e)
                {
                    Lg.e( e );
                }
            }
            super.interrupt();
        }

        @Override
        public void run()
        {
            super.run();

            try {
                InputStream istm = m_sock.getInputStream();

                for (; ; ) {
                    if (m_bStop == true) {
                        m_bStop = false;
                        break;
                    }

                    if( m_sock.isConnected() == false)
                        break;

                    String strHTTP = "";
                    // Only the bytes already available are read, so the read does not block; with
                    // none available the zero-length read returns 0 and the loop sleeps 10 ms
                    // before polling again.
                    int nSize = istm.available();
                    byte[] buf = new byte[nSize];

                    //循环读
                    try {
                        int nReaded = 0;
                        nReaded = istm.read(buf);
                        if (nReaded == -1)
                            break;
                        else if (nReaded > 0)
                            strHTTP += new String(buf, 0, nReaded);
                    } catch (Exception e) {
                        break;
                    }

                    if (!strHTTP.isEmpty()) {
                        if (strHTTP.contains("GET")) {
                            String strIndexInLoader = "";
                            // The path runs from index 4, just past "GET ", to the character
                            // before "HTTP/", e.g. "GET /token/abc HTTP/1.1" gives "/token/abc".
                            int nTemp = strHTTP.indexOf("HTTP/");
                            if (nTemp == -1)
                                strIndexInLoader = strHTTP.substring(4);
                            else
                                strIndexInLoader = strHTTP.substring(4, nTemp - 1);

                            String strPrefix = "/" + m_strAccessToken + "/";
                            // Any path that does not start with this service's random token is
                            // dropped by closing the connection, so only URLs built by
                            // getCurrentDataSource are served.
                            if (!strIndexInLoader.startsWith(strPrefix)) {
                                m_sock.close();
                                break;
                            }
                            strIndexInLoader = strIndexInLoader.substring(strPrefix.length());

                            //处理uri
                            strIndexInLoader = new String(Base64.decode(strIndexInLoader.getBytes(),Base64.URL_SAFE));

                            /***********获取Range参数*****************/
                            long lRangeStart = 0;
                            long lRangeEnd = -1;

                            //获取Range参数
                            int n = strHTTP.indexOf("Range: bytes");
                            // Worked case "Range: bytes=500-799": n skips "=" to the 5, m finds
                            // the dash, the start is "500"; m then skips to the 7, n runs over the
                            // digits, and the end is "799".
                            if (n != -1) {
                                n += "Range: bytes".length();

                                if (n < strHTTP.length()) {
                                    for (; ; ) {
                                        if (strHTTP.charAt(n) < '0' || strHTTP.charAt(n) > '9')
                                            n++;
                                        else break;

                                        // Each scan stops at the end of the text so charAt never
                                        // goes past it.
                                        if (n == strHTTP.length()) break;
                                    }
                                }

                                int m = strHTTP.indexOf("-", n);
                                // With no dash the start runs to the end of the text.
                                if (m == -1) m = strHTTP.length();

                                String strRangeStart = strHTTP.substring(n, m);
                                if (!strRangeStart.isEmpty()) {
                                    lRangeStart = Long.valueOf(strRangeStart);


                                    if (m < strHTTP.length()) {
                                        for (; ; ) {
                                            if ((strHTTP.charAt(m) >= '0' && strHTTP.charAt(m) < '9')
                                                    || strHTTP.charAt(m) == '\r' || strHTTP.charAt(m) == '\n')
                                                break;
                                            else
                                                m++;

                                            if (m == strHTTP.length()) break;
                                        }
                                    }

                                    // For an open-ended "bytes=500-\r\n" m stops at the carriage
                                    // return, n does not move, so n == m and the end stays -1.
                                    n = m;
                                    if (n < strHTTP.length()) {
                                        for (; ; ) {
                                            if (strHTTP.charAt(n) >= '0' && strHTTP.charAt(n) <= '9')
                                                n++;
                                            else break;

                                            if (n == strHTTP.length()) break;
                                        }
                                    }

                                    if (n != m) {
                                        String strRangeEnd = strHTTP.substring(m, n);
                                        if (!strRangeEnd.isEmpty())
                                            lRangeEnd = Long.valueOf(strRangeEnd);
                                    }
                                }
                            }

                            //加入serverTask请求队列
                            ServerTask task = new ServerTask();
                            task.socket = m_sock;
                            task.lRangEnd = lRangeEnd;
                            task.lRangStar = lRangeStart;
                            // An index that does not decode to a number throws here, the outer
                            // catch ends the thread, and the connection gets no reply.
                            task.nLoaderIndex = Integer.valueOf(strIndexInLoader);

                            // The socket now belongs to the task thread, which writes the reply
                            // and closes it; this loop keeps polling until the read fails or a
                            // stop is set.
                            synchronized (listTasks) {
                                listTasks.add(task);
                            }

                        }
                    } else {
                        // A false return from Sleep is treated as a stop request.
                        if (!Sleep(10)) {
                            setStopCmd();
                        }
                    }
                }
            }
            catch (Exception e)
            {

            }

            //线程结束时需要从线程池里移除自己
            synchronized (m_threadPool) {
                // Matches the put done by the listener; the pool is emptied as connections end.
                m_threadPool.remove(getId());
            }
        }
    }

    /*******************以下服务普通生命周期可操作的接口*****************/
    /**************媒体播放相关****************/

    //播放 成功返回 true 失败返回false
    public boolean startMedia()
    {
        // A null or unprepared player throws inside start, which is reported as false; CODE_START
        // is still dispatched afterwards, outside the lock.
        boolean bRet = true;
        m_lock.lock();
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            bRet = false;
        } finally {
            m_lock.unlock();
        }

        dispatchCallBack(CODE_START);

        return bRet;
    }

    //准备 成功返回 true 失败返回false
    public boolean prepareMedia(String strURL)
    {
        AVLoader loader = m_AVBrowserDesc.iinterface.getAVLoader();
        // Returns false at once when there is no loader or the index is past the last item; no
        // code is dispatched in that case.
        if( loader == null || m_nAVIndex >= loader.getAVCount() )
            return false;

        AVDesc descAV = loader.getAVDesc(m_nAVIndex);
        //派发准备通知
        dispatchCallBack(CODE_PREPARING,descAV.strName.substring(descAV.strName.lastIndexOf("/") + 1),String.valueOf(m_nAVIndex+1) + "/" + loader.getAVCount());
        try {
            m_lock.lock();
            // The old player is stopped, reset and released before a new one is made; stopMedia
            // takes m_lock again, which the reentrant lock allows.
            if( mediaPlayer != null ) {
                if( stopMedia() == false) {
                    return false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            m_statePrepareMedia = STATE_MEDIA_PREPARE.PREPAREING;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(strURL);
            // prepare() is synchronous: it blocks, holding m_lock, until MediaPlayer has fetched
            // enough from this service's own HTTP server, which answers on other threads. That is
            // why callers run this off the main thread, and why refreshNotify's tryLock fails
            // meanwhile.
            mediaPlayer.prepare();

            // Listeners are attached only after prepare succeeds; errors during prepare arrive as
            // exceptions instead.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    //错误需要派发错误通知

                    dispatchCallBack(CODE_ERROR,what,extra);
                    return false;
                }
            });

            //seek完成后关联一个消息通知
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                // seek() returns at once, and the new position reaches callbacks here as
                // CODE_PROGRESS_CHANGE once MediaPlayer finishes seeking.
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    int nCurrentPosition = mp.getCurrentPosition();
                    int nDuration = mp.getDuration();
                    dispatchCallBack(CODE_PROGRESS_CHANGE,nCurrentPosition,nDuration);
                }
            });

            m_statePrepareMedia = STATE_MEDIA_PREPARE.PREPAREED;

        } catch (Exception e) {
            // Any failure, including the local server closing the connection, leaves the state
            // INVALID, so the next play request prepares again.
            m_statePrepareMedia = STATE_MEDIA_PREPARE.INVALID;

            dispatchCallBack(CODE_ERROR);
            return false;
        }

        finally {
            m_lock.unlock();
        }

        // PREPARED is dispatched only after the lock is released, with the same name and position
        // text as PREPARING.
        dispatchCallBack(CODE_PREPARED,descAV.strName.substring(descAV.strName.lastIndexOf("/") + 1),String.valueOf(m_nAVIndex+1) + "/" + loader.getAVCount());
        return m_statePrepareMedia == STATE_MEDIA_PREPARE.PREPAREED;
    }

    //暂停 成功返回 true 失败返回false
    public boolean pauseMedia()
    {
        boolean bRet = false;
        try
        {
            m_lock.lock();

            // With a player present CODE_PAUSE is dispatched even when it was not playing; with no
            // player the call still returns true.
            if (mediaPlayer!= null)
            {
                if( mediaPlayer.isPlaying() )
                    mediaPlayer.pause();

                dispatchCallBack(CODE_PAUSE);
            }

            bRet = true;

        } catch (Exception e) {

            bRet = false;
            dispatchCallBack(CODE_ERROR);
        }
        finally
        {
            m_lock.unlock();
        }
        return bRet;
    }

    //暂停,非阻塞,不加锁
    public boolean pauseMediaForce()
    {
        boolean bRet = false;
        try
        {
            // Takes no lock, so it can run while another thread holds m_lock, e.g. during a long
            // prepare. Pausing a player that is not started throws, which gives false and
            // CODE_ERROR.
            if (mediaPlayer!= null)
            {
                //这里采用强制暂停就不判断isPlaying了
                mediaPlayer.pause();

                dispatchCallBack(CODE_PAUSE);
            }

            bRet = true;

        } catch (Exception e) {

            bRet = false;
            dispatchCallBack(CODE_ERROR);
        }
        return bRet;
    }
    //停止 成功返回 true 失败返回false
    public boolean stopMediaForce()
    {
        boolean bRet = false;
        try
        {
            if (mediaPlayer!= null)
            {
                // reset() puts the player back to its idle state, so it must be prepared again;
                // this is why the state becomes INVALID. No lock is taken, which lets releaseMedia
                // call this first.
                mediaPlayer.stop();
                mediaPlayer.reset();

                dispatchCallBack(CODE_STOP);
            }

            m_statePrepareMedia = STATE_MEDIA_PREPARE.INVALID;

            bRet = true;

        } catch (Exception e) {

            bRet = false;
            dispatchCallBack(CODE_ERROR);
        }

        return bRet;
    }
    public boolean stopMedia()
    {
        boolean bRet = false;
        try
        {
            m_lock.lock();

            // Same steps as stopMediaForce but under m_lock. The state becomes INVALID and the
            // result is true even when there is no player.
            if (mediaPlayer!= null)
            {
                mediaPlayer.stop();
                mediaPlayer.reset();

                dispatchCallBack(CODE_STOP);
            }

            m_statePrepareMedia = STATE_MEDIA_PREPARE.INVALID;

            bRet = true;

        } catch (Exception e) {

            bRet = false;
            dispatchCallBack(CODE_ERROR);
        }
        finally
        {
            m_lock.unlock();
        }

        return bRet;
    }
    public enum MEDIA_RET_PREVIEW
    {
        /**
         * The numeric values run 0 to 4 and then 6, and getValue exposes them to callers.
         */
        INVALID(0),
        ISFIRST(1),
        STOPFAILED(2),
        PREPAREFAILED(3),
        STARTFAILED(4),
        OK(6);

        private int m_nValue = 0;

        MEDIA_RET_PREVIEW(int nValue)
        {
            m_nValue = nValue;
        }

        public int getValue() {
            return m_nValue;
        }
    }
    public enum MEDIA_RET_NEXT
    {
        INVALID(0),
        ISLAST(1),
        STOPFAILED(2),
        PREPAREFAILED(3),
        STARTFAILED(4),
        OK(6);

        private int m_nValue = 0;

        MEDIA_RET_NEXT(int nValue)
        {
            m_nValue = nValue;
        }

        public int getValue() {
            return m_nValue;
        }
    }

    //上一首
    public MEDIA_RET_PREVIEW preview()
    {
        //派发preview通知
        try {
            // An index of 0 or less returns ISFIRST without touching the player; the finally block
            // still dispatches INDEX_CHANGE.
            if( m_nAVIndex <= 0)
            {
                return MEDIA_RET_PREVIEW.ISFIRST;
            }

            if( !stopMedia() )
            {
                return MEDIA_RET_PREVIEW.STOPFAILED;
            }

            // The index moves before the prepare, so if preparing fails the service stays on the
            // new index, e.g. 3 becomes 2 even when item 2 cannot play.
            m_nAVIndex--;
            String strDataSource = getCurrentDataSource();

            if( !prepareMedia(strDataSource) )
            {
                return MEDIA_RET_PREVIEW.PREPAREFAILED;
            }

            if( !startMedia() )
            {
                return MEDIA_RET_PREVIEW.STARTFAILED;
            }

            return MEDIA_RET_PREVIEW.OK;

        } finally {

            // INDEX_CHANGE is dispatched on every return path, with the index as it is at that
            // point.
            dispatchCallBack(CODE_INDEX_CHANGE,m_nAVIndex);
        }

    }

    //下一首
    public MEDIA_RET_NEXT next()
    {
        //派发next通知
        try {
            AVLoader loader = m_AVBrowserDesc.iinterface.getAVLoader();

            // With 5 items and index 4, 4 + 1 >= 5, so ISLAST is returned and nothing else
            // happens. The loader is used here without a null check.
            if( m_nAVIndex + 1 >= loader.getAVCount() )
            {
                return MEDIA_RET_NEXT.ISLAST;
            }

            // The result is not checked here, unlike in preview(); prepareMedia stops and releases
            // the old player itself anyway.
            stopMedia();

            m_nAVIndex++;
            String strDataSource = getCurrentDataSource();

            if( !prepareMedia(strDataSource) )
            {
                return MEDIA_RET_NEXT.PREPAREFAILED;
            }

            if( !startMedia() )
            {
                return MEDIA_RET_NEXT.STARTFAILED;
            }

            return MEDIA_RET_NEXT.OK;

        } finally {

            dispatchCallBack(CODE_INDEX_CHANGE,m_nAVIndex);
        }
    }

    //定位 成功返回 true 失败返回false
    public boolean seek(int nPosition)
    {
        //seek需要关联播放进度更新
        try
        {
            m_lock.lock();

            // Returning inside the try still runs finally, so the lock is released on every path.
            if (mediaPlayer == null) {
                return false;
            }

            // The position is in milliseconds. The call only starts the seek, and its completion
            // is reported by the listener set in prepareMedia.
            mediaPlayer.seekTo(nPosition);
        } catch (Exception e) {
            dispatchCallBack(CODE_ERROR);
            return false;
        }
        finally
        {
            m_lock.unlock();
        }

        return true;
    }

    //判断是否已经准备
    public boolean isPrepared()
    {
        return (m_statePrepareMedia == STATE_MEDIA_PREPARE.PREPAREED);
    }

    //释放媒体资源
    public boolean releaseMedia()
    {
        if(mediaPlayer != null ) {

            // The unlocked stop runs first; the null test is repeated under the lock because
            // another thread may have changed the player meanwhile.
            stopMediaForce();
            m_lock.lock();

            if(mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = null;
            m_statePrepareMedia = STATE_MEDIA_PREPARE.INVALID;

            m_lock.unlock();
        }
        // The notification is cancelled even when there was no player, and the method always
        // returns true.
        cancelNotify();
        return true;
    }


    //获得视频宽度
    public int getVideoWidth()
    {
        // Returns -1 until a prepare has succeeded or after a stop has reset the player.
        if(isPrepared() && mediaPlayer != null )
            return mediaPlayer.getVideoWidth();
        return -1;
    }

    //获取视频高度
    public int getVideoHeight()
    {
        if(isPrepared() && mediaPlayer != null )
            return mediaPlayer.getVideoHeight();
        return -1;
    }

    //获得当前的DataSource
    public String getCurrentDataSource()
    {
        //根据m_nAVIndex 安到AVLoader里面寻找
        //通知服务器的数据源格式是HTTP的
        String strIndex = String.valueOf(m_nAVIndex);

        // The index becomes decimal text and then URL-safe Base64, and the listener's reader
        // thread reverses both steps; the initial index -1 encodes the text "-1".
        String strBase64IndexInLoader = new String(Base64.encode(strIndex.getBytes(),Base64.URL_SAFE));

        return "http://" + LOCAL_HOST + ":" + LOCAL_PORT + "/" + m_strAccessToken + "/" + strBase64IndexInLoader;
    }

    //设置描述和初始索引,不要在开启Service之前操作,以防止操作异步
    public void setAVBrowserDescAndIndex(AVBrowserDesc AVBrowserDesc,int nIndex)
    {
        m_AVBrowserDesc = AVBrowserDesc;
        m_nAVIndex = nIndex;

        // Only audio gets a foreground notification, headset control and the broadcast receiver;
        // video uses none of them, and onDestroy tests the same flag.
        if(!m_AVBrowserDesc.bIsVideo) {
            notifyBuilder = new NotificationCompat.Builder(this);

            notifyBuilder
                    .setSmallIcon(R.mipmap.ic_launcher);

            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

            notifyBuilder.setLargeIcon(bitmap);

            NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();

            Intent intent = new Intent(this, AVBrowseAct.class);
            // Tapping the notification body opens AVBrowseAct.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);


            // Each button fires a broadcast with its own action; PendingIntents differ by action,
            // so all three can share request code 0.
            notifyBuilder
                    .setProgress(0, 0, false)

                    .addAction(R.mipmap.ic_playerbtn_prev, "",
                            PendingIntent.getBroadcast(this, 0, new Intent(PlayActReceiver.PRE), PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.mipmap.ic_playerbtn_pause, "",
                            PendingIntent.getBroadcast(this, 0, new Intent(PlayActReceiver.PLAY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT))

                    .addAction(R.mipmap.ic_playerbtn_next, "",
                            PendingIntent.getBroadcast(this, 0, new Intent(PlayActReceiver.NEXT), PendingIntent.FLAG_UPDATE_CURRENT))

                    .setStyle(mediaStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)

                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setShowWhen(false);

            // startForeground both shows the notification under AVNOTIFYCATION_ID and keeps the
            // service in the foreground while audio plays.
            startForeground(AVNOTIFYCATION_ID, notifyBuilder.build());
            MediaExtraControlUtil.getInstance().setOnHeadSetListener(headSetListener);
            MediaExtraControlUtil.getInstance().open(this);
            // One receiver object is registered three times, once per action, and onReceive tells
            // them apart by the action string.
            registerReceiver(playActReceiver,new IntentFilter(PlayActReceiver.PRE));
            registerReceiver(playActReceiver,new IntentFilter(PlayActReceiver.NEXT));
            registerReceiver(playActReceiver,new IntentFilter(PlayActReceiver.PLAY_PAUSE));
        }
    }

    //提供给外部设置更新的OnStateChangeCallBack
    public void addAVStateCallBack(AVStateChangeCallBack callBack)
    {
        listCallBack.add(callBack);
    }

    public void removeAVStateCallBack(AVStateChangeCallBack callBack)
    {
        listCallBack.remove(callBack);
    }
    //停止播放时断开网络服务器
    private void stopAvStreamWhileStop()
    {
        if( m_serverThd != null)
        {
            // setStopCmd wakes the blocked accept, interrupt closes the listener, and Join waits
            // until its finally block has stopped and joined every reader thread.
            m_serverThd.setStopCmd();
            m_serverThd.interrupt();
            m_serverThd.Join();
            m_serverThd = null;
        }

        if( m_serverTaskThd != null)
        {
            // interrupt closes the current task's socket so a blocked write ends; the thread then
            // exits at its next loop test or when Sleep is cut short.
            m_serverTaskThd.setStopCmd();
            m_serverTaskThd.interrupt();
            m_serverTaskThd.Join();
            m_serverTaskThd = null;
        }
    }

    public boolean isVideo() {
        return m_AVBrowserDesc != null && m_AVBrowserDesc.bIsVideo;
    }

    public boolean refreshHolder(SurfaceHolder holder)
    {
        boolean bRet = false;
        // Returns false when there is no player or when setDisplay throws.
        if(mediaPlayer != null) {
            try
            {
                mediaPlayer.setDisplay(holder);
                bRet = true;
            } catch (Exception e) {

            }

        }
        return bRet;

    }

    public boolean refreshNotify() {
        class NotifyImpl extends ActCmn.Notify
        {
            @Override
            public void onNotify() {
                // The lock is only tried, because this runs on the main thread and must not wait
                // out a long prepare. If another thread holds it, only the PREPAREING case is
                // shown, as 00:00 / 00:00 with the item's file name; every other case is skipped
                // until the next refresh.
                if(!m_lock.tryLock())
                {
                    if(notifyBuilder != null ){

                        if(getStateMedia() == STATE_MEDIA_PREPARE.PREPAREING)
                        {
                            String strCurrentText = "00:00";
                            String strMaxText = "00:00";

                            notifyBuilder.setContentText(strCurrentText + " / " + strMaxText);

                            String strName = getAVDesc(m_nAVIndex).strName;
                            String strFileName = strName.substring(strName.lastIndexOf("/") + 1);

                            notifyBuilder.setContentTitle(strFileName);

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(AVNOTIFYCATION_ID,notifyBuilder.build());

                            // These returns happen without the lock held, so there is nothing to
                            // unlock on this path.
                            return;
                        }
                    }

                    return;
                };

                try {
                    if(notifyBuilder == null )
                        return;

                    if(mediaPlayer == null) return;

                    // The action list is rebuilt on each refresh so the middle button shows play
                    // while not playing and pause while playing; both branches set the
                    // notification as not ongoing.
                    if(getState() != MEDIA_STATE.PLAYING )
                    {
                        notifyBuilder.mActions.clear();
                        notifyBuilder.addAction(R.mipmap.ic_playerbtn_prev, "",
                                PendingIntent.getBroadcast(AVService.this, 0, new Intent(PlayActReceiver.PRE), PendingIntent.FLAG_UPDATE_CURRENT))
                                .addAction(R.mipmap.ic_playerbtn_play, "",
                                        PendingIntent.getBroadcast(AVService.this, 0, new Intent(PlayActReceiver.PLAY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT))
                                .addAction(R.mipmap.ic_playerbtn_next, "",
                                        PendingIntent.getBroadcast(AVService.this, 0, new Intent(PlayActReceiver.NEXT), PendingIntent.FLAG_UPDATE_CURRENT))

                                .setOngoing(false);
                    }
                    else
                    {
                        notifyBuilder.mActions.clear();
                        notifyBuilder.addAction(R.mipmap.ic_playerbtn_prev, "",
                                PendingIntent.getBroadcast(AVService.this, 0, new Intent(PlayActReceiver.PRE), PendingIntent.FLAG_UPDATE_CURRENT))
                                .addAction(R.mipmap.ic_playerbtn_pause, "",
                                        PendingIntent.getBroadcast(AVService.this, 0, new Intent(PlayActReceiver.PLAY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT))
                                .addAction(R.mipmap.ic_playerbtn_next, "",
                                        PendingIntent.getBroadcast(AVService.this, 0, new Intent(PlayActReceiver.NEXT), PendingIntent.FLAG_UPDATE_CURRENT))

                                .setOngoing(false);
                    }

                    String strCurrentText = "00:00";
                    String strMaxText = "00:00";

                    if(getStateMedia() == STATE_MEDIA_PREPARE.PREPAREING)
                    {

                    }
                    else
                    {
                        // Position and duration are MediaPlayer milliseconds formatted by AVUtil
                        // as hours, minutes and seconds.
                        strCurrentText = AVUtil.getTimeStringHMS(mediaPlayer.getCurrentPosition());
                        strMaxText = AVUtil.getTimeStringHMS(mediaPlayer.getDuration());
                    }

                    notifyBuilder.setContentText(strCurrentText + " / " + strMaxText);

                    String strName = getAVDesc(m_nAVIndex).strName;
                    String strFileName = strName.substring(strName.lastIndexOf("/") + 1);

                    notifyBuilder.setContentTitle(strFileName);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(AVNOTIFYCATION_ID,notifyBuilder.build());

                } finally {
                    // This path got the lock through tryLock, so it always unlocks, including on
                    // the early returns above.
                    m_lock.unlock();
                }
            }
        }
        sendNotify(new NotifyImpl());
        // The real work is posted to the main thread, so the result is always false and says
        // nothing about success.
        return false;
    }

    public void cancelNotify()
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AVNOTIFYCATION_ID);
    }
    private void dispatchCallBack(int code,Object ... objs)
    {
        // Callbacks run synchronously on the caller's thread, sometimes while m_lock is held, as
        // from stopMedia or the progress thread.
        for(AVStateChangeCallBack callBack:listCallBack)
        {
            callBack.onStateChange(code,objs);
        }
    }

    class NotifyProgressUpdateThread extends ThreadEx
    {
        private boolean m_bStop = false;

        public void setStopCmd() {
            m_bStop = true;
        }

        public NotifyProgressUpdateThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void run()
        {
            super.run();

            // Once a second, under m_lock, the current position and duration are dispatched while
            // the player is playing.
            while(!m_bStop)
            {
                m_lock.lock();

                // The flag is checked again after the lock is taken, because getting the lock can
                // wait through a long prepare during which a stop may have been asked for.
                if( m_bStop == true)
                {
                    Lg.i("AVService::NotifyProgressUpdateThread is stop in lock");
                    m_lock.unlock();

                    break;
                }

                if( mediaPlayer != null && mediaPlayer.isPlaying() )
                    dispatchCallBack(CODE_PROGRESS_CHANGE,mediaPlayer.getCurrentPosition(),mediaPlayer.getDuration());

                m_lock.unlock();

                // A false return from Sleep ends the loop.
                if(!Sleep(1000))
                    m_bStop = true;
            }
        }
    }
    private void sendNotify(ActCmn.Notify n) {
        //交给主线程处理
        Message msg = Message.obtain();
        // The Notify travels as the message object, and mHandler runs it on the thread the handler
        // belongs to.
        msg.obj = n;

        mHandler.sendMessage(msg);
    }

    public class PlayActReceiver extends BroadcastReceiver
    {
        /**
         * While one control is in progress, further broadcasts are ignored. The flag is set before
         * the work starts and is cleared in the posted Notify, on an early return, or right after
         * a quick pause.
         */
        boolean bIsInContral = false;

        public static final String PRE = "com.lorsalix.PlayActReceiver.PRE";
        public static final String NEXT = "com.lorsalix.PlayActReceiver.NEXT";
        public static final String PLAY_PAUSE = "com.lorsalix.PlayActReceiver.PLAY_PAUSE";


        @Override
        public void onReceive(Context context, Intent intent) {
            if(bIsInContral)
                return;

            switch (intent.getAction())
            {
                case PRE:
                    bIsInContral = true;
                    ThreadEx th = new ThreadEx("preview") {
                        @Override
                        public void run() {
                            super.run();

                            // A tap during a prepare is dropped, since preview() would wait on
                            // m_lock behind it.
                            if(getStateMedia() == STATE_MEDIA_PREPARE.PREPAREING) {
                                bIsInContral = false;
                                return;
                            }

                            final MEDIA_RET_PREVIEW ret = preview();

                            ActCmn.Notify notify = new ActCmn.Notify() {
                                @Override
                                public void onNotify() {

                                    if( ret == MEDIA_RET_PREVIEW.ISFIRST)
                                    {
                                        if( m_AVBrowserDesc.bIsVideo )
                                            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity,getString(R.string.index_at_1st_video));
                                        else
                                            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity,getString(R.string.index_at_1st_music));

                                    }

                                    activity.hideWorkingDlg();
                                    bIsInContral = false;
                                }
                            };

                            sendNotify(notify);
                        }
                    };

                    //显示一个阻塞对话框
                    activity.showCancelAbleWorkingDlg(AVService.this.getResources().getString(R.string.workingdlg_cmn_loading), new AVBrowseAct.DialogKeyListener(activity,th));
                    th.start();
                    break;
                case PLAY_PAUSE:
                    bIsInContral = true;
                    if(getStateMedia() == STATE_MEDIA_PREPARE.PREPAREING) {
                        bIsInContral = false;
                        return;
                    }

                    // Pause runs directly on the receiver's thread; starting may need a prepare
                    // and goes to a worker thread with a working dialog.
                    if(getState() == MEDIA_STATE.PLAYING)
                    {
                        pauseMedia();
                        bIsInContral = false;
                    }
                    else
                    {
                        ThreadEx thPrepare = new ThreadEx("prepare") {
                            @Override
                            public void run() {
                                super.run();

                                // As with the headset click, a prepared player is only started
                                // again, so a paused item resumes at its position.
                                if(m_statePrepareMedia == STATE_MEDIA_PREPARE.INVALID)
                                    prepareMedia(getCurrentDataSource());
                                startMedia();

                                ActCmn.Notify notify = new ActCmn.Notify() {
                                    @Override
                                    public void onNotify() {
                                        activity.hideWorkingDlg();
                                        bIsInContral = false;
                                    }
                                };

                                sendNotify(notify);
                            }
                        };
                        //显示一个阻塞对话框
                        activity.showCancelAbleWorkingDlg(AVService.this.getResources().getString(R.string.workingdlg_cmn_loading), new AVBrowseAct.DialogKeyListener(activity,thPrepare));
                        thPrepare.start();
                    }

                    break;
                case NEXT:
                    bIsInContral = true;
                    ThreadEx thNext = new ThreadEx("next") {
                        @Override
                        public void run() {
                            super.run();
                            if(getStateMedia() == STATE_MEDIA_PREPARE.PREPAREING) {
                                bIsInContral = false;
                                return;
                            }

                            final MEDIA_RET_NEXT retNext = next();

                            ActCmn.Notify notify = new ActCmn.Notify() {
                                @Override
                                public void onNotify() {
                                    if( retNext == MEDIA_RET_NEXT.ISLAST)
                                    {
                                        if( m_AVBrowserDesc.bIsVideo )
                                            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(AVService.this,getString(R.string.index_at_last_video));
                                        else
                                            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(AVService.this,getString(R.string.index_at_last_music));
                                    }

                                    activity.hideWorkingDlg();
                                    bIsInContral = false;
                                }
                            };

                            sendNotify(notify);
                        }
                    };

                    activity.showCancelAbleWorkingDlg(AVService.this.getResources().getString(R.string.workingdlg_cmn_loading),new AVBrowseAct.DialogKeyListener(activity,thNext));
                    thNext.start();

                    break;
            }
        }
    }

    /**************Getter****************/
    public AVDesc getAVDesc(int nIndex)
    {
        AVLoader loader = m_AVBrowserDesc.iinterface.getAVLoader();
        // With 5 items an index of 5 gives 5 > 4 and returns null; the loader decides what a
        // negative index returns.
        if( loader == null || nIndex > loader.getAVCount() - 1)
            return null;
        return loader.getAVDesc(nIndex);
    }

    public int getAvCount()
    {
        AVLoader loader = m_AVBrowserDesc.iinterface.getAVLoader();
        return loader.getAVCount();
    }
    public STATE_MEDIA_PREPARE getStateMedia()
    {
        return m_statePrepareMedia;
    }



    /**
     * PREPARING and PAUSE reuse the CODE_ constants as their numbers; getState returns only
     * INVALID, PLAYING or STOP.
     */
    public enum MEDIA_STATE {
        INVALID(0),
        PREPARING(CODE_PREPARING),
        PLAYING(2),
        STOP(3),
        PAUSE(CODE_PAUSE);

        private int m_nValue = 0;

        MEDIA_STATE(int nValue)
        {
            m_nValue = nValue;
        }

        public int getValue() {
            return m_nValue;
        }
    }

    /**
     * Returns -1 until setAVBrowserDescAndIndex has set an index.
     */
    public int getCurrentInDex(){return m_nAVIndex;}

    public void setActivity(AVBrowseAct activity){this.activity =activity;}
}
