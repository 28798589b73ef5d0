/*
 * Shows images full screen while keeping a sliding window of decoded bitmaps around the current
 * index. onStart starts a LoadThread and queues the current image and its neighbours. The worker
 * decodes them from the ImageLoader in the intent's ImageBrowserDesc and posts each bitmap to
 * MyHandle. The handler stores the results, hands the three visible bitmaps to
 * ImageRenderSurfaceView and evicts distant entries. The surface view sends NEXT and PREV messages
 * back through the same handler, and onStop or the back key stops the thread and empties the
 * cache.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Common.ImageUtil;
import com.lorsalix.backuphelper.Midware.ImageBrowser.ImageBrowserDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.View.ImageRenderSurfaceView;
import com.lorsalix.backuphelper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageBrowseAct extends ActivityEx {

    /**
     * The handler holds the activity only weakly, so a queued message does not keep a finished
     * activity reachable.
     */
    private MyHandle            m_h                 = new MyHandle(this);
    private LoadThread          m_thdLoad;
    /**
     * Maps image index to decoded bitmap. It is written by the handler and cleared by endThread,
     * and recycleLoadResult keeps it within the cache window around the current index.
     */
    private TreeMap<Integer,LoadResult> m_LoadResultMap = new TreeMap<>();
    /**
     * A value of -1 means no image is selected, and requestLoad then queues nothing.
     */
    private int                 m_nCurrentImageIndex = -1;
    /**
     * Holds the index last shown by dispatchLoadResult and is used to tell the surface view how
     * far the view moved.
     */
    private int                 m_nOldImageIndex    = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_imagebrowse);

        Intent itt = getIntent();
        // The descriptor is read from the intent here and again on every later use rather than
        // kept in a field. Its iinterface must be set.
        ImageBrowserDesc ibdesc = (ImageBrowserDesc) itt.getSerializableExtra("ImageBrowserDesc");
        int nImageCount = ibdesc.iinterface.getImageLoader().getImageCount();
        // Both indices start equal, so the first dispatch reports a shift of zero.
        m_nOldImageIndex = m_nCurrentImageIndex = itt.getIntExtra("CurrentImageIndex", -1);
        ImageRenderSurfaceView is = (ImageRenderSurfaceView)findViewById(R.id.rendersurfaceview);
        is.setHandler(m_h);
        is.setCurrentIndex(m_nCurrentImageIndex);
        is.setImageCount(nImageCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startThread();
    }

    @Override
    protected void onStop() {

        endThread();
        super.onStop();
    }

    public void requestLoad()
    {
        // Does nothing before startThread, after endThread, or while no index is selected.
        if(m_thdLoad != null && m_nCurrentImageIndex >= 0)
        {
            ImageBrowserDesc ibdesc = (ImageBrowserDesc) getIntent().getSerializableExtra("ImageBrowserDesc");
            int nImageCount = ibdesc.iinterface.getImageLoader().getImageCount();

            // Queues current-1, current and current+1, skipping indices outside 0..count-1 and any
            // already decoded. For example, with 5 images at index 4, only 3 and 4 are candidates.
            // current+1 is pushed last, and the worker takes it first.
            for(int x=m_nCurrentImageIndex-1; x<=m_nCurrentImageIndex+1; x++)
            {
                if(x < 0 || x >= nImageCount)
                    continue;
                LoadResult res = m_LoadResultMap.get(x);
                if(res != null)
                    continue;

                LoadTask t          = new LoadTask();
                t.nIndex            = x;
                m_thdLoad.pushTask(t);
            }
        }
    }

    public void dispatchLoadResult()
    {
        // Slot 0 holds the previous image, slot 1 the current one and slot 2 the next. A slot
        // stays null when that bitmap is not loaded or the index is out of range.
        Bitmap bmps[] = new Bitmap[3];

        for(int x=m_nCurrentImageIndex-1; x<=m_nCurrentImageIndex+1; x++)
        {
            LoadResult temp = m_LoadResultMap.get(x);
            if(temp != null)
            {
                bmps[x-(m_nCurrentImageIndex-1)] = temp.bmp;
            }
        }

        ImageRenderSurfaceView is = (ImageRenderSurfaceView) findViewById(R.id.rendersurfaceview);
        is.setBmps(bmps);
        // Passes the index change since the last dispatch: +1 after NEXT, -1 after PREV, and 0
        // when only a new load result arrived.
        is.resetCoordinate(m_nCurrentImageIndex - m_nOldImageIndex);
        m_nOldImageIndex = m_nCurrentImageIndex;

    }

    public void recycleLoadResult()
    {
        ImageBrowserDesc ibdesc = (ImageBrowserDesc) getIntent().getSerializableExtra("ImageBrowserDesc");
        // With the default count of 3 this is (3-1)/2 = 1, so only the current image and its
        // direct neighbours survive. A count of 1 gives 0 and keeps only the current image.
        int nHalfCacheCount     = (ibdesc.nMaxHighDpiImageCacheCount-1)/2;
        Iterator<Map.Entry<Integer,LoadResult>> it = m_LoadResultMap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Integer,LoadResult> entry = it.next();
            int nIndex = entry.getKey();
            if(Math.abs(nIndex-m_nCurrentImageIndex) > nHalfCacheCount)
                it.remove();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Loading stops as soon as the back key is released. endThread's null check makes the
        // later call from onStop do nothing to the thread.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            endThread();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void startThread()
    {
        m_thdLoad = new LoadThread("LoadThread");
        m_thdLoad.start();

        // This must follow the assignment of m_thdLoad, because requestLoad ignores a null thread.
        requestLoad();
    }

    /**
     * Synchronized because both onKeyUp and onStop reach it. It sets the stop flag and interrupts
     * the worker, then calls Join before dropping the reference.
     */
    private synchronized void endThread()
    {
        if(m_thdLoad != null)
        {
            m_thdLoad.setStopCmd();
            m_thdLoad.interrupt();
            m_thdLoad.Join();
            m_thdLoad = null;
        }

        // Emptying the cache means the next onStart decodes the whole window again.
        m_LoadResultMap.clear();
    }

    private class LoadTask
    {
        public int nIndex;
    };
    private class LoadResult
    {
        LoadTask    t;
        Bitmap      bmp;
    }

    /**
     * Holds the pending tasks shared by pushTask and the worker's dequeue, both of which hold lr
     * while touching the list.
     */
    private class LoadContext
    {
        ArrayList<LoadTask>      tasks   = new ArrayList<>();
        Lock                    lr      = new ReentrantLock();  ///< 读取任务锁
    };

    private class LoadThread extends ThreadEx
    {
        private LoadContext     m_ctx               = new LoadContext();
        /**
         * Set by setStopCmd or by a failed sleep, and cleared again by run on exit.
         */
        private boolean         m_bStopCmd;

        public LoadThread(String threadName)
        {
            super(threadName);
        }

        public void setStopCmd()
        {
            m_bStopCmd = true;
        }

        /**
         * Replaces any pending task for the same index, then drops the oldest tasks until at most
         * two remain before appending, so no more than three are ever queued. For example, pending
         * [2,3,4] plus 5 becomes [3,4,5]. Returns false only for a null task.
         */
        public boolean pushTask(LoadTask t)
        {
            if(t == null)
                return false;

            m_ctx.lr.lock();
            Iterator<LoadTask> it = m_ctx.tasks.iterator();
            while(it.hasNext())
            {
                LoadTask oldt = it.next();
                if(oldt.nIndex == t.nIndex)
                    it.remove();
            }
            while( m_ctx.tasks.size() >= 3 )
                m_ctx.tasks.remove(0);
            m_ctx.tasks.add(t);
            m_ctx.lr.unlock();

            return true;
        }

        @Override
        public void run()
        {
            super.run();

            ImageBrowserDesc ibdesc = (ImageBrowserDesc) getIntent().getSerializableExtra("ImageBrowserDesc");
            ImageLoader loader      = ibdesc.iinterface.getImageLoader();

            while(!m_bStopCmd)
            {
                m_ctx.lr.lock();
                LoadTask t = null;
                if( !m_ctx.tasks.isEmpty() )
                {
                    // Takes the most recently pushed task, so after quick navigation the newest
                    // request is decoded first.
                    t = m_ctx.tasks.get(m_ctx.tasks.size()-1);
                    m_ctx.tasks.remove(m_ctx.tasks.size()-1);
                }
                m_ctx.lr.unlock();

                if( t != null )
                {
                    ImageStreamDesc descStream  = new ImageStreamDesc();
                    descStream.nExpectWidth  = ibdesc.nImageWidth;
                    descStream.nExpectHeight = ibdesc.nImageHeight;
                    // Asks for a stream sized to the configured full-image dimensions. A null
                    // stream skips the index without sending a message.
                    ImageStream stm = loader.createImageStream(t.nIndex,descStream);
                    if(stm != null)
                    {
                        // The fit scale is truncated to an int before decoding, so 2.7 becomes 2.
                        float fScale = ImageUtil.getImageFitToSizeScale(stm.getWidth(), stm.getHeight(), ibdesc.nImageWidth, ibdesc.nImageHeight);
                        Bitmap bmp = ImageUtil.createBitmapFromImageStream(stm, (int) fScale);
                        if (bmp != null) {
                            LoadResult res  = new LoadResult();
                            res.t   = t;
                            res.bmp = bmp;

                            // Only successful decodes are posted. The handler, not this thread,
                            // puts them into m_LoadResultMap.
                            Message msg = new Message();
                            msg.obj = res;
                            m_h.sendMessage(msg);
                        }
                        // The stream is released whether or not a bitmap was produced.
                        loader.releaseImageStream(stm);
                    }
                }
                else
                {
                    // An idle queue is polled every 10 ms. A false return from ThreadEx.Sleep ends
                    // the loop the same way setStopCmd does.
                    if( !ThreadEx.Sleep(10) )
                        setStopCmd();
                }

            }
            // Leftover tasks are dropped and the flag is reset once the loop exits.
            m_ctx.tasks.clear();
            m_bStopCmd = false;
        }
    }

    class MyHandle extends Handler {

        private WeakReference<ImageBrowseAct> m_act;

        public MyHandle(ImageBrowseAct act)
        {
            m_act = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {

            // This is null once the activity has been garbage-collected.
            ImageBrowseAct act = m_act.get();

            if(act != null && msg.obj != null)
            {
                // A message with obj set is a worker result. It is stored first so dispatch can
                // show it, then entries outside the cache window are evicted.
                LoadResult res = (LoadResult)msg.obj;
                act.m_LoadResultMap.put(res.t.nIndex,res);
                act.dispatchLoadResult();
                act.recycleLoadResult();
            }
            else if(msg.arg1 == ImageRenderSurfaceView.MSG_TYPE_NEXT)
            {
                // Reached for messages without obj, where arg1 gives the navigation direction.
                ImageBrowserDesc ibdesc = (ImageBrowserDesc) act.getIntent().getSerializableExtra("ImageBrowserDesc");
                // MSG_TYPE_NEXT moves forward and stops at the last image.
                if(m_nCurrentImageIndex != ibdesc.iinterface.getImageLoader().getImageCount()-1){
                    m_nCurrentImageIndex++;
                    act.requestLoad();
                    act.dispatchLoadResult();
                }
            }
            else if(msg.arg1 == ImageRenderSurfaceView.MSG_TYPE_PREV)
            {
                // MSG_TYPE_PREV moves back and stops at index 0.
                if (m_nCurrentImageIndex != 0){
                    m_nCurrentImageIndex--;
                    act.requestLoad();
                    act.dispatchLoadResult();
                }
            }
        }
    }
}
