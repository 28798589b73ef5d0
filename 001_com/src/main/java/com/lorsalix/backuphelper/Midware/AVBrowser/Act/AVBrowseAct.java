/*
 * Plays one audio or video item chosen from an AVBrowserDesc that arrives in the launching Intent,
 * by binding to AVService and pointing the render surface at it. onCreate reads the description
 * and index and binds. Once the service connects, it receives the state callback, the description
 * and index, and this activity. A worker thread then prepares and starts the media while a
 * cancelable loading dialog is shown. Leaving through the custom back view, the back key or the
 * dialog's back key goes through dealBeforeFinish, which unbinds once and waits until the service
 * stops running.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Act;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AVBrowser.AVBrowserDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Service.AVService;
import com.lorsalix.backuphelper.Midware.AVBrowser.View.AVRenderSurfaceView;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.MarqueeTextView;

public class AVBrowseAct extends ActivityEx
{
    private AVBrowserDesc               vbdesc                  = null;
    private int                         nAVIndex;
    private MarqueeTextView             mqrTitle;
    private OnVideoRotateListener       onVideoRotateListener;
    public AVService                    avService;
    /**
     * Filled in on connect and cleared on disconnect, so avService is null before the bind
     * completes and after the service goes away.
     */
    private ServiceConnection           conn                    = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            avService = ((AVService.AVBinder)service).getService();

            AVRenderSurfaceView view = (AVRenderSurfaceView)findViewById( R.id.surfaceview );
            // The callback is registered before preparation starts, so a CODE_PREPARED raised
            // during prepareMedia already reaches this activity.
            avService.addAVStateCallBack( stateCallBack );
            avService.setAVBrowserDescAndIndex( vbdesc, nAVIndex );

            view.setAvService( avService );
            avService.setActivity( AVBrowseAct.this );

            // Preparing and starting run off the main thread so the loading dialog stays
            // responsive; startMedia runs only when prepareMedia reports success.
            ThreadEx th = new ThreadEx( "avservice prepare" )
            {
                @Override
                public void run()
                {
                    // The finally block hides the dialog whether preparation succeeds, fails or
                    // throws; the hide is posted through sendNotify rather than called from this
                    // worker thread.
                    try
                    {
                        // 准备
                        if( avService.prepareMedia( avService.getCurrentDataSource() ) )
                        {
                            // 播放
                            avService.startMedia();
                        }
                    }
                    finally
                    {
                        // 关闭等待框
                        ActCmn.Notify n = new ActCmn.Notify()
                        {
                            @Override
                            public void onNotify()
                            {
                                hideWorkingDlg();
                            }
                        };

                        // 发出通知
                        sendNotify( n );
                    }
                }
            };

            // This runs on the main thread before th.start(), so the posted hide cannot be handled
            // until after the dialog has been shown.
            showCancelAbleWorkingDlg( getResources().getString( R.string.workingdlg_cmn_loading ), new DialogKeyListener( AVBrowseAct.this, th ) );

            th.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Detaches the surface view and the activity from the service before dropping the
            // reference.
            AVRenderSurfaceView view = (AVRenderSurfaceView)findViewById( R.id.surfaceview );
            view.setAvService( null );
            avService.setActivity( null );
            avService = null;
        }
    };

    /**
     * The state callback only wraps the state code in a Notify and posts it, so whatever thread
     * raises it never touches views directly.
     */
    AVService.AVStateChangeCallBack stateCallBack =  new AVService.AVStateChangeCallBack()
    {
        @Override
        public void onStateChange(int CcdeState, Object... obj) {
            // CcdeState is captured from the enclosing call, so each posted notify acts on the
            // code it was created with.
            class NotifyImpl extends ActCmn.Notify
            {
                @Override
                public void onNotify() {
                    // CODE_PREPARED asks for the surface holder to be handed to the service again;
                    // this is posted to the handler so it runs on the main thread.
                    switch (CcdeState) {
                        case AVService.CODE_PREPARED:
                            avService.refreshHolder(((AVRenderSurfaceView) findViewById(R.id.surfaceview)).getHolder());
                            break;
                    }
                }
            }

            // Codes other than CODE_PREPARED are still posted, but the switch does nothing with
            // them.
            sendNotify(new NotifyImpl());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_avbrowse );

        mqrTitle                                    = (MarqueeTextView)findViewById( R.id.title );
        mqrTitle.setMarqueeGap( 300 );
        // Sets the title's marquee gap and speed; the marquee is stopped again in onDestroy.
        mqrTitle.setMarSpeed( 10 );

        View v                                      = findViewById( R.id.custombtnback );
        if( v != null )
        {
            // 按钮命令
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dealBeforeFinish();
                    finish();
                }
            });
        }

        // Surface
        AVRenderSurfaceView view                    = (AVRenderSurfaceView)findViewById( R.id.surfaceview );
        SurfaceHolder holder                        = view.getHolder();
        // Keeps the display on for as long as this surface is shown.
        holder.setKeepScreenOn( true );

        // 读取
        Intent itt                                  = getIntent();

        // 读取浏览参数
        vbdesc                                      = (AVBrowserDesc)itt.getSerializableExtra( "AVBrowserDesc" );
        // A missing index defaults to -1, which the next check treats the same as a missing
        // description.
        nAVIndex                                    = itt.getIntExtra( "CurrentAVIndex", -1 );
        // Without usable extras, nothing is bound. bDeal is set so dealBeforeFinish will not
        // unbind a connection that was never made; the screen stays open with nothing playing.
        if( vbdesc == null || nAVIndex == -1 )
        {
            bDeal = true;
            return;
        }

        // Audio items are locked to portrait; video keeps the default orientation so rotation
        // reaches onConfigurationChanged.
        if( !vbdesc.bIsVideo )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 绑定
        Intent playIntent                           = new Intent( this, AVService.class );
        // BIND_AUTO_CREATE creates AVService if it is not already running; conn then receives the
        // binder.
        bindService( playIntent, conn, Context.BIND_AUTO_CREATE );

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // A listener must already be registered through setOnVideoRotateListener before a portrait
        // or landscape change arrives; other orientation values are ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            onVideoRotateListener.onRotate(Configuration.ORIENTATION_PORTRAIT);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            onVideoRotateListener.onRotate(Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public  interface   OnVideoRotateListener{
        void onRotate(int orientation);
    }

    public void setOnVideoRotateListener(OnVideoRotateListener onVideoRotateListener){
        this.onVideoRotateListener = onVideoRotateListener;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mqrTitle.stopMarquee();
    }

    /**
     * Set once, either here or in onCreate when the extras are missing; this makes
     * dealBeforeFinish a one-time step across all exit paths.
     */
    private boolean	bDeal				= false;

    /**
     * Blocks the calling thread, polling every 10 ms, until the service no longer shows as running
     * after the unbind. Later calls return immediately.
     */
    public void dealBeforeFinish()
    {
        if( bDeal == false )
        {
            bDeal = true;
            unbindService( conn );
            // 等待服务停止
            while( Util.IsServiceRunning( this, AVService.class.getName() ) )
            {
                ThreadEx.Sleep( 10 );
            }
        }
    }


    @Override
    public void onBackPressed()
    {
        dealBeforeFinish();
        super.onBackPressed();
    }

    private ActCmn.CmnHandler mHandler = new ActCmn.CmnHandler();
    /**
     * Puts the Notify in the Message's obj field and sends it to mHandler, the single channel
     * through which worker threads and service callbacks reach this activity.
     */
    private void sendNotify( ActCmn.Notify n )
    {
        Message	msg				= Message.obtain();
        msg.obj								= n;
        mHandler.sendMessage( msg );
    }

    /**
     * Attached to the loading dialog so that pressing back while loading tears down the service
     * binding and closes the screen.
     */
    public static class DialogKeyListener implements DialogInterface.OnKeyListener
    {
        public AVBrowseAct	m_act		= null;
        public ThreadEx		m_th		= null;

        public DialogKeyListener( AVBrowseAct act, ThreadEx th )
        {
            m_act							= act;
            m_th							= th;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            boolean bHandled				= false;

            // Only the back key is consumed; for any other key this returns false, leaving it to
            // the dialog's default handling.
            if( keyCode == KeyEvent.KEYCODE_BACK )
            {
                m_act.dealBeforeFinish();
                m_act.hideWorkingDlg();
                m_act.finish();
                bHandled						= true;
            }

            return bHandled;
        }
    }

}
