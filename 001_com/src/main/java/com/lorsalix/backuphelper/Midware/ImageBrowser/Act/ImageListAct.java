/*
 * Shows the images of an ImageBrowserDesc's loader as a grid of square thumbnails, lets the user
 * tick images, and then either hands the selection back to the caller or queues it for download.
 * The adapter uses a cached thumbnail when it has one; otherwise it pushes a LoadThumbTask to one
 * of several LoadThumbThread workers, which onStart starts and endThread joins. Each worker
 * decodes, scales and center-clips a bitmap, posts it through MyHandler to the UI thread, and
 * registers it in the shared ImageCache. Each grid cell carries a Tag whose index and timestamp
 * let late results be dropped once the cell is reused. Selected positions live in listSelectInfos
 * and travel through the ShareDriver under this class name plus "select".
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingTransferAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Cache.ImageCache;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Cache.ImageCacheDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Cache.ImageCacheNode;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Common.ImageUtil;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.ImageBrowserDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Impl.ImageUICallBackImpl;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.UICallBack.ImageUICallBack;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageListAct extends ActivityEx
{
    /**
     * Per-cell state stored as the convertView tag: nIndex is the adapter position the cell shows
     * now, and lLastUpdateTime is the millisecond time of the last bitmap put into it, which
     * MyHandler uses to reject stale results.
     */
    class Tag
    {
        public int  nIndex;
        public long lLastUpdateTime;
    }

    /**
     * A request to load the thumbnail for position nIndex into cell v, stamped with the time it
     * was queued; pushTask uses v and nIndex to replace older requests.
     */
    private class LoadThumbTask
    {
        public int   nIndex;
        public View  v;
        public long  lUpdateTime;
    }

    /**
     * One worker's pending task list; lr guards tasks because the UI thread pushes into it while
     * the worker pops from it.
     */
    private class LoadThumbContext
    {
        ArrayList<LoadThumbTask>    tasks = new ArrayList<>();
        Lock                        lr    = new ReentrantLock();
    }

    /**
     * Applies LoadThumbResult messages that workers post; it is created with the activity's
     * fields, so it runs on the looper of the thread that constructs the activity.
     */
    class MyHandler extends Handler
    {
        public WeakReference< ImageListAct > m_act;

        public MyHandler(ImageListAct act)
        {
            m_act = new WeakReference<>(act);
        }
        @Override
        public void handleMessage(Message msg)
        {
            if ( msg.obj == null )
                return;
            LoadThumbResult res = (LoadThumbResult)msg.obj;
            // Only apply the result if the view still holds this index and has not been updated
            // since the task was queued
            Tag tag = getViewTag(res.t.v);
            // Example: a task queued at time 1000 for index 5 is dropped if the cell has since
            // been rebound to index 9, or if a cached bitmap was set at time 1200.
            if ( tag.nIndex == res.t.nIndex && res.t.lUpdateTime > tag.lLastUpdateTime )
            {
                tag.lLastUpdateTime = res.t.lUpdateTime;
                ImageView iv =  (ImageView)res.t.v.findViewById(R.id.imageview);
                iv.setImageBitmap(res.bmp);
            }
        }
    }

    /**
     * Positions are the item identities; counts and image data are read from the loader on each
     * call, not held here.
     */
    class GridViewAdapter extends BaseAdapter
    {
        private boolean m_bIsAdapterSelectMode;
        public void setIsSelectMode(boolean bIsSelectMode)
        {
            m_bIsAdapterSelectMode  = bIsSelectMode;
        }

        @Override
        public int getCount()
        {
            // The descriptor is read back from the launching intent on every call; a missing
            // descriptor or loader gives an empty grid.
            ImageBrowserDesc ibdesc = (ImageBrowserDesc)getIntent().getSerializableExtra("ImageBrowserDesc");
            int nCount = 0;
            if(null != ibdesc)
            {
                ImageLoader loader = ibdesc.iinterface.getImageLoader();
                if(null != loader)
                {
                    nCount   = loader.getImageCount();
                }
            }
            return nCount;
        }
        @Override
        public Object getItem(int position)
        {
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
            final ImageBrowserDesc ibdesc = (ImageBrowserDesc)getIntent().getSerializableExtra("ImageBrowserDesc");
            // The click listener, margins, Tag and size are set only when a cell is first
            // inflated; reused cells keep them.
            if ( convertView == null )
            {
                LayoutInflater  inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_imagethumbnail,parent,false);
                ImageView iv = (ImageView)convertView.findViewById(R.id.imageview);
                iv.setOnClickListener(m_OnClickLis_Image);
                RelativeLayout      rl = (RelativeLayout)iv.getParent();
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)rl.getLayoutParams();
                int     nMargin = ImageUtil.dp2px(ibdesc.nThumbImageMargin,ImageListAct.this);
                rp.setMargins(nMargin,nMargin,nMargin,nMargin);
                convertView.setTag(new Tag());

                // Square side for each thumbnail: screen width minus both margins of every column,
                // split evenly; e.g. 1080 px, 4 columns, a margin that converts to 6 px gives
                // (1080 - 4*6*2)/4 = 258 px.
                int     nImageWidthInPixel  = (getResources().getDisplayMetrics().widthPixels -
                                               ibdesc.nThumbColumns * ImageUtil.dp2px(ibdesc.nThumbImageMargin,ImageListAct.this) * 2)/ ibdesc.nThumbColumns;
                iv.getLayoutParams().width  = nImageWidthInPixel;
                iv.getLayoutParams().height = nImageWidthInPixel;
            }
            final Tag tag = (Tag)convertView.getTag();
            // The index is overwritten on every bind so that results still in flight for the
            // cell's old position fail MyHandler's check.
            tag.nIndex = position;

            ImageView iv = (ImageView)convertView.findViewById(R.id.imageview);
            // Placeholder shown until the cache or a worker supplies the real thumbnail.
            iv.setImageBitmap(ibdesc.loadingbmp);

            final ImageDesc descImage   = ibdesc.iinterface.getImageLoader().getImageDesc(position);

            // Cache hits are keyed by image name; stamping the tag with the current time makes any
            // older queued result for this cell lose in MyHandler.
            ImageCacheNode  cachenode = m_imagecache.request(descImage.strName);
            if ( cachenode != null )
            {
                iv.setImageBitmap(cachenode.bmp);
                tag.lLastUpdateTime = System.currentTimeMillis();
                m_imagecache.update(cachenode);
            }
            else if ( null != m_thdLoadThumb )
            {
                // Workers exist only between startThread and endThread; with none running, the
                // cell keeps the placeholder.
                LoadThumbTask   t = new LoadThumbTask();
                t.nIndex        = position;
                t.v             = convertView;
                t.lUpdateTime   = System.currentTimeMillis();

                // Picks a worker pseudo-randomly, e.g. a random 7342 with 3 threads gives 7342 % 3
                // = 1; the task is simply not queued if that slot is out of range or empty.
                int     nSelectThreadIndex  = (int)(Math.random() * 10000) % ibdesc.nMultiThreadCount;
                if ( nSelectThreadIndex < m_thdLoadThumb.length &&
                     null != m_thdLoadThumb[nSelectThreadIndex] )
                {
                    m_thdLoadThumb[nSelectThreadIndex].pushTask(t);
                }
            }

            CheckBox    checkBox    = (CheckBox)convertView.findViewById(R.id.checkbox_select);
            // Checkboxes appear only in select mode, and their ticked state mirrors
            // listSelectInfos for this position.
            if(!m_bIsAdapterSelectMode)
            {
                checkBox.setVisibility(View.GONE);
            }
            else
            {
                final int nPosition = position;
                checkBox.setVisibility(View.VISIBLE);
                boolean bIsSelect  = listSelectInfos.contains(nPosition);
                checkBox.setChecked(bIsSelect);
                // A fresh listener per bind captures this position; adding and removing only after
                // a contains check keeps listSelectInfos free of duplicates, which
                // notifyCheckBox's size comparison relies on.
                checkBox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(checkBox.isChecked())
                        {
                            if(!listSelectInfos.contains(nPosition))
                            {
                                listSelectInfos.add(nPosition);
                            }
                        }
                        else
                        {
                            if(listSelectInfos.contains(nPosition))
                            {
                                // The cast makes this remove(Object), removing the value rather
                                // than the element at that index.
                                listSelectInfos.remove((Integer)nPosition);
                            }
                        }
                        notifyCheckBox();
                    }
                });
            }

            return convertView;
        }
        /**
         * Opens the full-screen browser at the tapped image. While m_bIsVisiable is false the tap
         * is ignored, so a second tap before the browser appears launches nothing;
         * onActivityResult and onStart set it true again. The workers are stopped first, and the
         * index comes from the Tag found by walking up from the clicked ImageView.
         */
        private View.OnClickListener    m_OnClickLis_Image  = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_lock.lock();
                try
                {
                    if ( !m_bIsVisiable )
                    {
                        return;
                    }
                    Tag tag = getViewTag(v);
                    endThread();
                    Intent itt = new Intent(ImageListAct.this,ImageBrowseAct.class);
                    itt.putExtra("ImageBrowserDesc" ,getIntent().getSerializableExtra("ImageBrowserDesc"));
                    itt.putExtra("CurrentImageIndex",tag.nIndex);
                    startActivityForResult(itt,0);

                    m_bIsVisiable = false;
                    Lg.e("ImageListAct::onClick m_bIsVisiable" + m_bIsVisiable);
                }
                finally
                {
                    m_lock.unlock();
                }
            }
        };
    }

    /**
     * Installed by dealBeforeFinish to cut the grid off from the loader before finishing; with a
     * count of 0, getView is not asked for cells.
     */
    class EmptyAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return 0;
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


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return null;
        }
    }

    /**
     * Carries a decoded thumbnail and the task it answers from a worker to MyHandler.
     */
    private class LoadThumbResult
    {
        Bitmap      bmp;
        LoadThumbTask  t;
    }

    private class LoadThumbThread extends ThreadEx
    {
        private LoadThumbContext    m_ctx           = new LoadThumbContext();
        /**
         * Set by endThread, or inside the loop when Sleep returns false; reset after the loop
         * ends.
         */
        private boolean             m_bStopCmd;

        public LoadThumbThread(String strName)
        {
            super(strName);
        }

        public void setStopCmd()
        {
            m_bStopCmd  = true;
        }

        public LoadThumbContext getContext()
        {
            return m_ctx;
        }

        /**
         * Under lr, removes any queued task for the same cell or the same index before appending;
         * e.g. if cell A was queued for index 3 and is rebound to 12, only the index 12 task
         * remains. Returns false only for a null task.
         */
        public boolean pushTask(LoadThumbTask t)
        {
            if( null == t )
                return false;
            m_ctx.lr.lock();
            // Drop older tasks for the same view or the same image index
            for( Iterator< LoadThumbTask > it = m_ctx.tasks.iterator(); it.hasNext() ; )
            {
                LoadThumbTask   told    = it.next();
                if ( told.v == t.v || told.nIndex == t.nIndex )
                    it.remove();
            }
            m_ctx.tasks.add(t);
            m_ctx.lr.unlock();

            return true;
        }

        @Override
        public void run()
        {
            super.run();
            ImageBrowserDesc ibdesc = (ImageBrowserDesc)getIntent().getSerializableExtra("ImageBrowserDesc");
            ImageLoader         loader  = ibdesc.iinterface.getImageLoader();

            // Takes the last pushed task first, so cells bound most recently load first; with
            // nothing queued it sleeps 10 ms and polls again.
            while ( !m_bStopCmd )
            {
                m_ctx.lr.lock();
                LoadThumbTask    t   = null;
                if ( !m_ctx.tasks.isEmpty() )
                {
                    t = m_ctx.tasks.get(m_ctx.tasks.size() - 1);
                    m_ctx.tasks.remove(m_ctx.tasks.size() - 1);
                }
                m_ctx.lr.unlock();

                if ( null != t )
                {
                    ImageStreamDesc descStream = new ImageStreamDesc();
                    // A task whose stream cannot be created is skipped without a result, leaving
                    // the placeholder.
                    ImageStream     stm         = loader.createImageStream(t.nIndex,descStream);
                    if ( null == stm )
                    {
                        continue;
                    }

                    ImageDesc   descImage   = loader.getImageDesc(t.nIndex);

                    // The scale that fits the image into the thumbnail box is truncated to an int
                    // before it is passed to the decoder.
                    float   fScale          = ImageUtil.getImageFitToSizeScale(stm.getWidth(),stm.getHeight(),ibdesc.nThumbImageWidth,ibdesc.nThumbImageHeight);
                    if ( stm == null )
                    {
                        continue;
                    }
                    Bitmap      bmp     = null;
                    bmp = ImageUtil.createBitmapFromImageStream(stm,(int)fScale);
                    if(null == bmp)
                    {
                        loader.releaseImageStream(stm);
                        continue;
                    }

                    // Center-clips to the thumbnail box; e.g. a 300x200 decode with a 160x160 box
                    // starts at (70,20) and is 160x160, while a 120-wide decode starts at x 0 and
                    // keeps its 120 width.
                    bmp = ImageUtil.clipBitmap( bmp,
                                                Math.max((bmp.getWidth() - ibdesc.nThumbImageWidth )/2,0),
                                                Math.max((bmp.getHeight()- ibdesc.nThumbImageHeight)/2,0),
                                                Math.min(ibdesc.nThumbImageWidth,bmp.getWidth()),
                                                Math.min(ibdesc.nThumbImageHeight,bmp.getHeight()));

                    LoadThumbResult res     = new LoadThumbResult();
                    res.t   = t;
                    res.bmp = bmp;

                    // The same bitmap object goes both to the UI thread and into the cache under
                    // the image name.
                    Message msg = new Message();
                    msg.obj = res;
                    m_h.sendMessage(msg);

                    ImageCacheNode  cachenode = new ImageCacheNode();
                    cachenode.strImageName  = descImage.strName;
                    cachenode.bmp           = bmp;
                    m_imagecache.regist(cachenode);

                    // The stream is released on the success path here and on the failed-decode
                    // path above.
                    loader.releaseImageStream(stm);
                }
                else
                {
                    // A false return from Sleep is treated as a stop request.
                    if ( !ThreadEx.Sleep(10) )
                    {
                        setStopCmd();
                    }
                }
            }
            // Leftover tasks are discarded and the flag reset once the loop ends.
            m_ctx.tasks.clear();
            m_bStopCmd  = false;
        }
    }

    /**
     * Null whenever the workers are stopped; getView and endThread both check for that.
     */
    private LoadThumbThread[]   m_thdLoadThumb;
    private MyHandler           m_h          = new MyHandler(ImageListAct.this);

    /**
     * Set up in onCreate from the descriptor's cache path and size limit, released in onDestroy;
     * the adapter reads it and the workers write to it.
     */
    private ImageCache          m_imagecache = new ImageCache();

    boolean                     m_bIsSelectMode = false;
    /**
     * Adapter positions the user has ticked; restored in onCreate, saved to the ShareDriver by the
     * OK button, and read by the download thread.
     */
    private ArrayListEx<Integer> listSelectInfos = new ArrayListEx<Integer>();
    ImageUICallBackImpl                 imageUICallBack     = new ImageUICallBackImpl();

    /**
     * Whether image taps may open the browser: true after onStart and onActivityResult, false
     * after onStop and after the browser is launched.
     */
    private boolean             m_bIsVisiable               = false;
    private ReentrantLock       m_lock = new ReentrantLock();

    /**
     * Walks up the parent chain from v until a view with a tag is found, so a click on the inner
     * ImageView resolves to its cell's Tag; returns null if no ancestor has one.
     */
    public Tag getViewTag(View v)
    {
        View    vtemp   = v;
        Object  tagobj  = null;
        while ( vtemp != null )
        {
            tagobj  = vtemp.getTag();
            if ( tagobj != null )
                break;
            vtemp   = (View)vtemp.getParent();
        }
        if ( tagobj == null )
            return null;
        return (Tag)tagobj;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_imagelist);
        LayoutInflater      m_inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.customLayRight);

        View    lay_titlebar    = m_inflater.inflate(R.layout.lay_titlebar_select_right_default,viewGroup,false);
        ViewGroup customLayRight = (ViewGroup)findViewById(R.id.customLayRight);
        customLayRight.addView(lay_titlebar);

        final ImageBrowserDesc ibdesc = (ImageBrowserDesc)getIntent().getSerializableExtra("ImageBrowserDesc");

        ImageCacheDesc  descImageCache  = new ImageCacheDesc();
        descImageCache.strRootPath      = ibdesc.strCacheRootPath;
        descImageCache.lMaxCacheSize    = ibdesc.lMaxThumbCacheSize;
        m_imagecache.initialize(descImageCache);

        ShareDriver sd  = AppMain.GetApplication().getLCC().GetShareDv();
        // A selection stored earlier under this class name plus "select" replaces the empty list
        // if present.
        Object obj  = sd.popShareData( getClass().getName() + "select");
        if( null != obj )
        {
            listSelectInfos.clear();
            listSelectInfos.addAll( ( ArrayListEx<Integer> ) obj );
        }

        final GridView  gv      = (GridView)findViewById(R.id.gridview);
        gv.setNumColumns(ibdesc.nThumbColumns);
        // The adapter must be set before initDisplayMode and the select-all listener, which cast
        // gv.getAdapter() to GridViewAdapter.
        gv.setAdapter(new GridViewAdapter());

        Button      btn_select  = (Button)lay_titlebar.findViewById(R.id.btn_select);
        btn_select.setVisibility(View.GONE);

        Button  btn_ok  = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                // Outside BROWSE state, OK stops the workers, detaches the grid, stores the
                // selection and returns RESULT_OK; in BROWSE state it records a stat event for the
                // backup method and queues downloads.
                if ( sd.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BROWSE )
                {
                    endThread();
                    dealBeforeFinish();
                    sd.putShareData(ImageListAct.class.getName() + "select", listSelectInfos);
                    ImageListAct.this.setResult(RESULT_OK);
                    ImageListAct.this.finish();
                }
                else
                {
                    StatDriver statDriver = AppMain.GetApplication().getLCC().GetStatDriver();
                    switch( sd.getBRMethod() )
                    {
                        case LOCAL:
                            statDriver.record(
                                    "msg",
                                    "ui",
                                    String.format(
                                            "result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\my_backup\\local_browse\\download",
                                            1)
                            );
                            break;

                        case CLOUD:
                            statDriver.record(
                                    "msg",
                                    "ui",
                                    String.format(
                                            "result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\my_backup\\cloud_browse\\download",
                                            1)
                            );
                            break;

                        case PC:
                            statDriver.record(
                                    "msg",
                                    "ui",
                                    String.format(
                                            "result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\my_backup\\pc_browse\\download",
                                            1)
                            );
                            break;

                        default:
                            break;
                    }

                    showWorkingDlg(getResources().getString(R.string.dlg_item_transfer_add_ing));
                    // addDownload runs off the UI thread while the working dialog shows; the tip
                    // follows the counts, e.g. 5 selected with 2 succeeded and 3 failed falls to
                    // the last branch and shows the succeeded and existing counts.
                    new ThreadEx("IamgeList")
                    {
                        @Override
                        public void run()
                        {
                            super.run();
                            ImageLoader loader = ibdesc.iinterface.getImageLoader();
                            ImageUICallBack.ResultAddDownLoad resultAddDownLoad = new ImageUICallBack.ResultAddDownLoad();
                            imageUICallBack.addDownload(listSelectInfos, loader, resultAddDownLoad);

                            String  strTips;
                            boolean bNeedTransfer;
                            int     nSelectCount    = listSelectInfos.size();
                            // Only an empty selection skips the transfer screen; an all-failed
                            // result still opens it.
                            if (0 == nSelectCount)
                            {
                                strTips = getResources().getString(R.string.sysnotify_setting_transfer_havenot_select);
                                bNeedTransfer = false;
                            }
                            else if (resultAddDownLoad.nFailedCount == nSelectCount)
                            {
                                strTips = getResources().getString(R.string.sysnotify_setting_transfer_addfailed);
                                bNeedTransfer = true;
                            }
                            else if (resultAddDownLoad.nSucceedCount == nSelectCount)
                            {
                                strTips = String.format(getResources().getString(R.string.sysnotify_setting_transfer_addscuess), resultAddDownLoad.nSucceedCount);
                                bNeedTransfer = true;
                            }
                            else
                            {
                                strTips = String.format(getResources().getString(R.string.sysnotify_setting_transfer_addtips), resultAddDownLoad.nSucceedCount, resultAddDownLoad.nExistCount);
                                bNeedTransfer = true;
                            }
                            final String tmpTips = strTips;
                            final boolean bTmpNeedTransfer = bNeedTransfer;

                            // The dialog and navigation work is placed in onNotify and handed to
                            // mHandler through sendNotify, not run on this worker thread.
                            class NotifyImpl extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    hideWorkingDlg();
                                    ((AppMain) getApplication()).getLCC().GetUIDv().popSysNotify(ImageListAct.this, tmpTips);

                                    if (bTmpNeedTransfer)
                                    {
                                        // Workers are stopped before the transfer screen covers
                                        // this activity.
                                        endThread();

                                        Intent intent = new Intent(ImageListAct.this, SettingTransferAct.class);
                                        startActivityForResult(intent, 0);
                                    }
                                }
                            }

                            sendNotify(new NotifyImpl());
                        }
                    }.start();

                }
            }
        });

        View    v   = findViewById(R.id.custombtnback);
        if( null != v )
        {
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same teardown as onBackPressed: stop the workers, detach the grid, then
                    // finish.
                    endThread();
                    dealBeforeFinish();
                    ImageListAct.this.finish();
                }
            });
        }

        final ImageLoader       loader  = ibdesc.iinterface.getImageLoader();
        final CheckBox          checkBox = (CheckBox)findViewById(R.id.checkbox_all);
        // Select-all fills 0..count-1 or clears the list, then refreshes the grid so the visible
        // checkboxes redraw from listSelectInfos.
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(checkBox.isChecked())
                {
                    listSelectInfos.clear();
                    int     nCount  = 0 ;
                    if ( null != loader )
                    {
                        nCount   = loader.getImageCount();
                    }
                    for(int i = 0 ; i < nCount ;i++)
                    {
                        listSelectInfos.add(i);
                    }

                }
                else
                {
                    listSelectInfos.clear();
                }
                ((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
            }
        });
        // initDisplayMode must run first because notifyCheckBox does nothing unless
        // m_bIsSelectMode is true, and initDisplayMode sets it.
        initDisplayMode();
        notifyCheckBox();

        UIWRLayout  rl  = (UIWRLayout)getRootView();
        // With no images, a background message is shown; since select mode is on at this point,
        // the select-all box and bottom bar are hidden.
        if( null == loader || loader.getImageCount() == 0)
        {
            rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupimage));
            if ( m_bIsSelectMode )
            {
                checkBox.setVisibility(View.GONE);
                ViewGroup   lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);
                lay_bottom.setVisibility(View.GONE);
            }
            else
            {
                btn_select.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Frees the thumbnail cache once the activity is destroyed; the workers were already
        // joined in onStop.
        m_imagecache.release();
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Workers are created each time the activity becomes visible, and startThread refreshes
        // the grid so visible cells queue tasks to them.
        startThread();
        m_bIsVisiable = true;
        Lg.e("ImageListAct::onStart m_bIsVisiable" + m_bIsVisiable);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops and joins the workers and blanks the visible thumbnails whenever the activity
        // leaves the screen.
        endThread();
        m_bIsVisiable = false;
        Lg.e("ImageListAct::onStop m_bIsVisiable" + m_bIsVisiable);
    }

    /**
     * Turns select mode on, shows the select-all box and bottom bar, relabels OK as a download
     * button in BROWSE state, and passes the mode to the adapter.
     */
    public void initDisplayMode()
    {//显示
        ShareDriver sd  = AppMain.GetApplication().getLCC().GetShareDv();
        final CheckBox  checkbox_all  = (CheckBox)findViewById(R.id.checkbox_all);
        ViewGroup       lay_bottom      = (ViewGroup)findViewById(R.id.lay_bottom);
        final Button    btn_edit        = (Button)findViewById(R.id.btn_select);
        m_bIsSelectMode   = true;
        if(m_bIsSelectMode)
        {
            checkbox_all.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.GONE);
        }
        else
        {
            checkbox_all.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
        }

        if ( sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE )
        {
            final Button    btn_ok        = (Button)findViewById(R.id.btn_ok);
            btn_ok.setText(R.string.widget_text_download);
        }
        // 刷新gridview
        GridView    gv          = (GridView)findViewById(R.id.gridview);
        ((GridViewAdapter)gv.getAdapter()).setIsSelectMode(m_bIsSelectMode);
        ((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
    }
    /**
     * Flips select mode, clears the selection in both directions, and passes the new mode to the
     * adapter so checkboxes show or hide.
     */
    public void changeSelectMode()
    {
        final CheckBox  checkbox_all  = (CheckBox)findViewById(R.id.checkbox_all);
        ViewGroup       lay_bottom      = (ViewGroup)findViewById(R.id.lay_bottom);
        final Button    btn_edit        = (Button)findViewById(R.id.btn_select);

        m_bIsSelectMode = !m_bIsSelectMode;
        if(m_bIsSelectMode)
        {
            checkbox_all.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.GONE);
            listSelectInfos.clear();
            notifyCheckBox();
        }
        else
        {
            checkbox_all.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
            listSelectInfos.clear();
        }
        // 刷新gridview
        GridView    gv          = (GridView)findViewById(R.id.gridview);
        GridViewAdapter adapter = (GridViewAdapter)gv.getAdapter();
        adapter.setIsSelectMode(m_bIsSelectMode);
        adapter.notifyDataSetChanged();
    }
    /**
     * Keeps the select-all box in step with the selection: ticked only when every image is
     * selected and there is at least one, e.g. 8 of 8 ticks it, while 0 images or 7 of 8 unticks
     * it.
     */
    public void notifyCheckBox()
    {
        if(m_bIsSelectMode)
        {
            ImageBrowserDesc ibdesc = (ImageBrowserDesc) getIntent().getSerializableExtra("ImageBrowserDesc");
            ImageLoader loader = ibdesc.iinterface.getImageLoader();
            if (null != loader)
            {
                CheckBox checkbox_all = (CheckBox) findViewById(R.id.checkbox_all);
                if (loader.getImageCount() == listSelectInfos.size() && loader.getImageCount() > 0)
                {
                    if (!checkbox_all.isChecked())
                    {
                        checkbox_all.setChecked(true);
                    }
                }
                else
                {
                    if (checkbox_all.isChecked())
                    {
                        checkbox_all.setChecked(false);
                    }
                }
            }
        }
    }


    @Override
    public void onBackPressed()
    {
        // Workers are stopped and the grid detached before the default back handling finishes the
        // activity.
        endThread();
        dealBeforeFinish();
        super.onBackPressed();
    }

    /**
     * Builds one worker per nMultiThreadCount, all with the same name, and starts each at once.
     */
    private void startThread()
    {
        ImageBrowserDesc ibdesc = (ImageBrowserDesc)getIntent().getSerializableExtra("ImageBrowserDesc");
        m_thdLoadThumb  = new LoadThumbThread[ ibdesc.nMultiThreadCount ];
        for (int x = 0; x < ibdesc.nMultiThreadCount; x++)
        {
            m_thdLoadThumb[x]   = new LoadThumbThread("ImageLoadThumbThread");
            m_thdLoadThumb[x].start();
        }
        GridView    gv  = (GridView)findViewById(R.id.gridview);
        ((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
    }
    /**
     * Sets each worker's stop flag, interrupts it to break its sleep, and joins it before clearing
     * its slot; a second call finds the array null and only blanks the cells again.
     */
    synchronized private void endThread()
    {
        ImageBrowserDesc ibdesc = (ImageBrowserDesc)getIntent().getSerializableExtra("ImageBrowserDesc");
        if ( m_thdLoadThumb != null )
        {
            for (int x = 0; x < ibdesc.nMultiThreadCount; x++)
            {
                if ( null != m_thdLoadThumb[x] )
                {
                    m_thdLoadThumb[x].setStopCmd();
                    m_thdLoadThumb[x].interrupt();
                    m_thdLoadThumb[x].Join();
                    m_thdLoadThumb[x] = null;
                }
            }
            m_thdLoadThumb  = null;
        }
        GridView    gv  = (GridView)findViewById(R.id.gridview);
        // Visible cells drop their bitmaps so the grid holds none after the workers end.
        for ( int x = 0; x < gv.getChildCount(); x++ )
        {
            View    v = gv.getChildAt(x);
            if ( v != null )
            {
                ImageView iv = (ImageView)v.findViewById(R.id.imageview);
                if ( iv != null )
                {
                    iv.setImageBitmap(null);
                }
            }
        }

    }
    /**
     * Swapping in EmptyAdapter stops the grid from asking the loader for more cells during finish.
     */
    public void dealBeforeFinish()
    {
        GridView    gv          = (GridView)findViewById(R.id.gridview);
        gv.setAdapter(new EmptyAdapter());
    }
    /**
     * Wraps a notify in a pooled Message for mHandler.
     */
    private void sendNotify (ActCmn.Notify n)
    {
        Message msg = Message.obtain();
        msg.obj = n;
        mHandler.sendMessage(msg);
    }
    private ActCmn.CmnHandler mHandler = new ActCmn.CmnHandler();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        m_bIsVisiable   = true;
    }
}
