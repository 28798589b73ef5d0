/*
 * Drives the playback screen for audio and video on a GLSurfaceView. It wires the play/pause,
 * previous, next and back buttons and the seek bar in the parent RelativeLayout to an AVService,
 * turns drags and taps into brightness, volume, seek and play/pause actions, and fades the overlay
 * controls in and out. Service calls that can block run on ThreadEx worker threads while a
 * cancelable loading dialog is shown. Their results, and every AVService state callback, are
 * posted through sendNotify to AVViewHandler, so UI updates happen on the handler's thread.
 * setAvService must be called while the view is attached, and touches only reach the gesture
 * detector after it has run.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.View;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVBrowseAct;
import com.lorsalix.backuphelper.Midware.AVBrowser.Common.AVUtil;
import com.lorsalix.backuphelper.Midware.AVBrowser.Service.AVService;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;

import java.lang.ref.WeakReference;

/**
 * Listens for touches on its parent layout, not on itself, so gestures work anywhere on the
 * screen, including over the overlay controls.
 */
public class AVRenderSurfaceView extends GLSurfaceView implements View.OnTouchListener
{
    /**
     * Pending auto-hide countdown. countDownFadeOut cancels it before making a new one, so at most
     * one is running.
     */
    private CountDownTimer m_fadeAnimateTimer;
    /**
     * Null until setAvService runs. surfaceCreated checks for null before its prepare step, but
     * the button handlers it installs use the service directly.
     */
    protected AVService avService;
    /**
     * Cast from the constructor's Context, so constructing this view with any context other than
     * an AVBrowseAct throws ClassCastException.
     */
    private AVBrowseAct activity;
    /**
     * Built in setAvService. Until then onTouch skips gesture detection and only handles the fade
     * on down and up.
     */
    private GestureDetector gestureDetector;
    /**
     * Fade animation currently running. fadeAnimate cancels it before starting another, so fade-in
     * and fade-out never run together.
     */
    private Animation m_FadeAnimation;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the
     * constructing thread. Notifies run there.
     */
    private AVViewHandler m_handler;
    /**
     * Width in pixels captured in surfaceCreated. It is the divisor for brightness and seek drags
     * and the split point between the brightness half and the volume half.
     */
    private int screenWidth=0;
    /**
     * -1 means the control row's original bottom margin has not been recorded. The first portrait
     * layout records it, and later portrait layouts restore it after landscape has set it to 0.
     */
    private int bottomMargin = -1;
    /**
     * Gesture kinds chosen in onScroll: brightness and volume by vertical drags on the left and
     * right halves, progress by horizontal drags.
     */
    private static final int LIGHT_ACTION = 0;
    private static final int VOICE_ACTION = 1;
    private static final int PROGRESS_ACTION = 2;
    /**
     * -1 means no gesture kind is chosen yet, so onScroll's switch does nothing. onTouch resets it
     * on ACTION_UP.
     */
    private int curActionType = -1;
    /**
     * Set when a kind is first chosen, so one drag keeps its kind even if its angle changes later.
     * Cleared only on ACTION_UP.
     */
    private boolean lockActionType = false;
    /**
     * True from ACTION_DOWN to ACTION_UP. The countdown's onFinish checks it so controls are not
     * hidden while a finger is down.
     */
    private boolean isTouching = false;

    /**
     * Both constructors create the handler and take the hosting activity from the context.
     */
    public AVRenderSurfaceView(Context context)
    {
        super(context);
        m_handler = new AVViewHandler(this);
        activity = (AVBrowseAct) context;
    }

    public AVRenderSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_handler = new AVViewHandler(this);
        activity = (AVBrowseAct) context;
    }

    /**
     * Runs when the surface exists. It records the screen width, takes over touches on the parent,
     * sets up the button handlers, the system UI and rotation listeners and, if a service is
     * already set, prepares media on a worker thread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // widthPixels follows the current orientation, so in landscape this is the long side.
        screenWidth = dm.widthPixels;

        final RelativeLayout rl = (RelativeLayout) getParent();
        rl.setOnTouchListener(this);
        UIWCircleImagePBtn btn = (UIWCircleImagePBtn)rl.findViewById(R.id.playpause);
        // Without a service the play/pause button keeps whatever bitmap it has, and setAvService
        // picks the bitmap later.
        if (null != avService)
        {
            if (avService.getState() == AVService.MEDIA_STATE.PLAYING)
            {
                btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_playerbtn_pause));
            }
            else
            {
                btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_playerbtn_play));
            }
        }
        btn.getCtn().updateAnimation(1000);
        btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any state other than PLAYING takes the start path. Preparing can block, so it
                // runs on a worker thread, while pausing is called directly on the UI thread.
                if (avService.getState() != AVService.MEDIA_STATE.PLAYING)
                {
                    ThreadEx th = new ThreadEx("prepare")
                    {
                        @Override
                        public void run()
                        {
                            super.run();
                            // INVALID means nothing is prepared yet, so the current data source is
                            // prepared before startMedia.
                            if (avService.getStateMedia() == AVService.STATE_MEDIA_PREPARE.INVALID)
                            {
                                avService.prepareMedia(avService.getCurrentDataSource());
                            }
                            avService.startMedia();
                            ActCmn.Notify notify = new ActCmn.Notify()
                            {
                                @Override
                                public void onNotify()
                                {
                                    activity.hideWorkingDlg();
                                }
                            };
                            // hideWorkingDlg touches views, so it is posted to the handler rather
                            // than called from the worker thread.
                            sendNotify(notify);
                        }
                    };
                    // The dialog is shown before th.start(), so the hide the thread posts cannot
                    // be handled before the show.
                    activity.showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading)
                                                        , new AVBrowseAct.DialogKeyListener(activity, th));
                    th.start();
                }
                else
                {
                    avService.pauseMedia();
                }
            }
        });
        UIWCircleImagePBtn btnPrev = (UIWCircleImagePBtn)rl.findViewById(R.id.prev);
        btnPrev.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_playerbtn_prev));
        btnPrev.getCtn().updateAnimation(1000);
        btnPrev.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ThreadEx th = new ThreadEx("preview")
                {
                    @Override
                    public void run()
                    {
                        // preview() runs off the UI thread, and its result is captured as final
                        // for the notify. ISFIRST pops a notice whose wording depends on whether
                        // the media is video or music.
                        final AVService.MEDIA_RET_PREVIEW ret = avService.preview();

                        ActCmn.Notify notify = new ActCmn.Notify()
                        {
                            @Override
                            public void onNotify()
                            {
                                if (ret == AVService.MEDIA_RET_PREVIEW.ISFIRST)
                                {
                                    if (avService.isVideo())
                                    {
                                        AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity, activity.getString(R.string.index_at_1st_video));
                                    }
                                    else
                                    {
                                        AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity, activity.getString(R.string.index_at_1st_music));
                                    }

                                }
                                activity.hideWorkingDlg();
                            }
                        };
                        sendNotify(notify);
                    }
                };
                activity.showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading)
                                                    , new AVBrowseAct.DialogKeyListener(activity, th));
                th.start();
            }
        });
        // The btn variable is reused for the next button after play/pause has been configured.
        btn = (UIWCircleImagePBtn)rl.findViewById(R.id.next);
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_playerbtn_next));
        btn.getCtn().updateAnimation(1000);
        btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ThreadEx th = new ThreadEx("next")
                {
                    @Override
                    public void run()
                    {
                        final AVService.MEDIA_RET_NEXT retNext = avService.next();

                        ActCmn.Notify notify = new ActCmn.Notify()
                        {
                            @Override
                            public void onNotify()
                            {
                                // ISLAST mirrors the ISFIRST case of the previous button, with the
                                // last-item wording.
                                if (retNext == AVService.MEDIA_RET_NEXT.ISLAST)
                                {
                                    if (avService.isVideo())
                                    {
                                        AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity,activity.getString(R.string.index_at_last_video));
                                    }
                                    else
                                    {
                                        AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(activity,activity.getString(R.string.index_at_last_music));
                                    }

                                }
                                activity.hideWorkingDlg();
                            }
                        };
                        sendNotify(notify);
                    }
                };
                activity.showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading)
                                                    , new AVBrowseAct.DialogKeyListener(activity, th));
                th.start();
            }
        });
        rl.findViewById(R.id.back).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dealBeforeFinish runs before finish() so the activity can do its own work first.
                activity.dealBeforeFinish();
                ((AVBrowseAct) getContext()).finish();
            }
        });

        View decorView = ((AVBrowseAct) getContext()).getWindow().getDecorView();
	    // A cleared FULLSCREEN flag means the system bars came back, so the controls fade in.
	    // Otherwise they fade out. The video is refitted either way because the usable area
	    // changes.
	    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    fadeAnimate(FadeMode.FADE_IN);
                }
                else
                {
                    fadeAnimate(FadeMode.FADE_OUT);

                }
                updateViewSize(avService.getVideoWidth(), avService.getVideoHeight(), ((RelativeLayout) getParent()).getResources().getConfiguration().orientation);
            }
        });

	    ((AVBrowseAct) getContext()).setOnVideoRotateListener(new AVBrowseAct.OnVideoRotateListener()
        {
            @Override
            public void onRotate(int mode)
            {
                // Rotation only refits once media is prepared, because the video size is not
                // available before that.
                if (avService != null && avService.isPrepared())
                {
                    updateViewSize(avService.getVideoWidth(), avService.getVideoHeight(), mode);
                }
            }
        });

        if (avService != null)
        {
            // The centre icon is shown only for audio, which has no picture to render.
            ImageView iv = (ImageView) ((View) getParent()).findViewById(R.id.centericon);

	        if ( ! avService.isVideo())
	        {
	            iv.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	            iv.setVisibility(View.INVISIBLE);
	        }

	        // Initial preparation on a worker thread. Once prepared, the surface holder is handed
	        // over, and video is started then paused at once, so it ends paused while audio is not
	        // started here.
	        ThreadEx th = new ThreadEx("prepare")
	        {
	            @Override
	            public void run()
	            {
	                super.run();
	                if (avService.getStateMedia() == AVService.STATE_MEDIA_PREPARE.INVALID)
	                {
	                    avService.prepareMedia(avService.getCurrentDataSource());
	                }
	                // PREPAREED is checked after the prepare call, so the holder is only passed on
	                // when preparation finished synchronously.
	                if (avService.getStateMedia() == AVService.STATE_MEDIA_PREPARE.PREPAREED)
	                {
	                    avService.refreshHolder(getHolder());
	                    if (avService.isVideo())
	                    {
		                    avService.startMedia();
		                    avService.pauseMedia();
	                    }
	                }
	                // While preparation is still in progress the loading dialog stays up. The
	                // state callback hides it later, for example on a position update
	                // (CODE_PROGRESS_CHANGE) or on unsupported media (CODE_ERROR).
	                if (avService.getStateMedia() != AVService.STATE_MEDIA_PREPARE.PREPAREING)
	                {
	                    ActCmn.Notify notify = new ActCmn.Notify()
	                    {
	                        @Override
	                        public void onNotify()
	                        {
	                            activity.hideWorkingDlg();
	                        }
	                    };
	                    sendNotify(notify);
	                }
	            }
	        };
	        // Shown before start, for the same ordering reason as the play button.
	        activity.showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading)
	                                            , new AVBrowseAct.DialogKeyListener(activity, th));
	        th.start();
        }
    }

    /**
     * Attaches the service. It updates the centre icon and play/pause bitmap, installs the seek
     * bar and gesture handlers, then registers stateCallBack and the surface holder. getParent()
     * must be non-null, so the view must already be attached.
     */
    public void setAvService(AVService service)
    {
        avService = service;
	    ImageView iv = (ImageView) ((View) getParent()).findViewById(R.id.centericon);
		if ( ! avService.isVideo())
		{
			iv.setVisibility(View.VISIBLE);
		}
		else
		{

			iv.setVisibility(View.INVISIBLE);
		}
        UIWCircleImagePBtn btn = (UIWCircleImagePBtn)((View) getParent()).findViewById(R.id.playpause);
        // PREPARING is treated like PLAYING, so the button shows pause while media is loading.
        if(avService.getState() != AVService.MEDIA_STATE.PLAYING && avService.getState() != AVService.MEDIA_STATE.PREPARING)
        {
            btn.setBitmap( BitmapFactoryEx.decodeResource(getResources(),R.mipmap.ic_playerbtn_play));
        }
        else
        {
            btn.setBitmap( BitmapFactoryEx.decodeResource(getResources(),R.mipmap.ic_playerbtn_pause));
        }

	    SeekBar seekBar = (SeekBar) ((View) getParent()).findViewById(R.id.seekbar);
	    // The seek bar's max is set from the duration in CODE_PROGRESS_CHANGE, so progress is in
	    // the same units as the positions passed to AVUtil.getTimeStringHMS and seek.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    // The weight times the max gives back the progress. For example, progress
                    // 30000 of max 120000 gives weight 0.25 and dCurrent 30000.
                    double dWeight = (double) progress / seekBar.getMax();
                    double dMax = seekBar.getMax();
                    double dCurrent = dWeight * dMax;
                    TextView tvTime=(TextView)((RelativeLayout)getParent()).findViewById(R.id.time);
                    String strCurrent = AVUtil.getTimeStringHMS((int)dCurrent);
                    String strMax = AVUtil.getTimeStringHMS((int)dMax);
                    tvTime.setText(strCurrent + " / " + strMax);

                    // A max of zero or less means no duration is known, so the label shows zeros
                    // and the thumb goes back to the start.
                    if(dMax <=0)
                    {
                        tvTime.setText("00:00 / 00:00");
                        seekBar.setProgress(0);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Copied to a final local so the anonymous thread can read it.
                final SeekBar seekBar_ = seekBar;
                ThreadEx th = new ThreadEx("seek")
                {
                    @Override
                    public void run()
                    {
                        super.run();
                        // The seek happens only when the thumb is released, using its final
                        // position. No notify is sent here. The loading dialog is closed by the
                        // next CODE_PROGRESS_CHANGE callback.
                        avService.seek(seekBar_.getProgress());
                    }
                };

                activity.showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading)
                                                    , new AVBrowseAct.DialogKeyListener(activity, th));
                th.start();
            }
        });

        // onTouch feeds this detector with the touches the parent forwards.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            // Seek bar progress that horizontal drags start from. It is set in onDown and then
            // updated after each scroll step.
            int preProcess;

            @Override
            public boolean onDown(MotionEvent e)
            {
                // Progress is read only for prepared media. Otherwise preProcess keeps its
                // previous value.
                if (avService != null && avService.isPrepared())
                {
                    SeekBar seekBar = (SeekBar) ((View) getParent()).findViewById(R.id.seekbar);
                    preProcess = seekBar.getProgress();
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                SeekBar seekBar = (SeekBar) ((View) getParent()).findViewById(R.id.seekbar);
                View avPanel = ((View) getParent()).findViewById(R.id.controlPanel);
                View bannerPanel = ((View) getParent()).findViewById(R.id.bannerPanel);

                // e1 can be null when the detector did not see the matching down event, so no
                // gesture kind can be judged.
                if (e1 == null)
                {
                    return false;
                }

                // Only drags starting vertically between the banner panel and the control panel
                // count, so drags on the overlay bars do nothing here.
                if (e1.getRawY() < bannerPanel.getY() || e1.getRawY() > avPanel.getY())
                {
                    return false;
                }

                // The angle of this scroll step is atan2 of the absolute distances. Below π/12
                // (15°) the step counts as horizontal. For example, dx 20 and dy 3 give about
                // 0.149 rad, which is under 0.262, so the gesture becomes a progress drag. Steps
                // between 15° and 75° choose no kind.
                if (Math.atan2(Math.abs(distanceY), Math.abs(distanceX)) < Math.PI / 12 && ! lockActionType)
                {
                    // 向水平方向转
                    curActionType = PROGRESS_ACTION;
                    lockActionType = true;
                }

                // Above 5π/12 (75°) the step counts as vertical. A drag starting on the left half
                // of the screen picks brightness and one on the right half picks volume.
                if (Math.atan2(Math.abs(distanceY), Math.abs(distanceX)) > Math.PI * 5 / 12)
                {
                    // 向垂直方向转
                    if (e1.getRawX() < screenWidth / 2)
                    {
                        if ( ! lockActionType)
                        {
                            curActionType = LIGHT_ACTION;
                            lockActionType = true;
                        }
                    }
                    else
                    {
                        if ( ! lockActionType)
                        {
                            curActionType = VOICE_ACTION;
                            lockActionType = true;
                        }
                    }
                }

                // 根据操作类型进行处理
                switch (curActionType)
                {
                    case LIGHT_ACTION:
                    {
                        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
                        // Brightness step comes from the scroll distance divided by screen width.
                        // For example, on a 1080 px wide screen a 108 px upward scroll raises
                        // brightness by 0.1. The result is clamped to between 0.1 and 1. A window
                        // with no brightness of its own (-1) starts from the system brightness.
                        if (lp.screenBrightness < 0)
                            lp.screenBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255F;
                        lp.screenBrightness += distanceY / screenWidth;
                        if (lp.screenBrightness < 0.1F)
                            lp.screenBrightness = 0.1F;
                        if (lp.screenBrightness > 1.0F)
                            lp.screenBrightness = 1;
                        ((Activity) getContext()).getWindow().setAttributes(lp);
                    }
                        break;
                    case VOICE_ACTION:
                    {
                        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Each scroll event with a vertical step over 5 px moves the music stream
                        // one step up or down and shows the system volume UI. Upward drags give
                        // positive distanceY. Smaller steps change nothing, so speed depends on
                        // the number of events rather than the distance.
                        if (distanceY > 5)
                        {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
                        }
                        else if (distanceY < -5)
                        {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
                        }
                    }
                        break;
                    case PROGRESS_ACTION:
                    {
                        // distanceX is previous minus current x, so dragging right lowers it and
                        // raises progress. For example, on a 1080 px screen with max 120000, a 54
                        // px drag to the right adds 0.05 × 120000 = 6000. SeekBar clamps the
                        // result to between 0 and max.
                        seekBar.setProgress((int) (preProcess - (distanceX / screenWidth) * seekBar.getMax()));
                        // The value is read back after clamping, so the next step starts from a
                        // position the bar can actually hold.
                        preProcess = seekBar.getProgress();

                        double dWeight = (double) seekBar.getProgress() / seekBar.getMax();
                        double dMax = seekBar.getMax();
                        final int nDst = (int) (dMax * dWeight);
                        RelativeLayout rl=(RelativeLayout)getParent();
                        TextView tvTime = (TextView)rl.findViewById(R.id.time);
                        String strCurrent = AVUtil.getTimeStringHMS(nDst);
                        String strMax = AVUtil.getTimeStringHMS((int)dMax);
                        tvTime.setText(strCurrent + " / " + strMax);

                        // Each scroll step starts its own seek thread and shows the dialog. The
                        // progress callback closes the dialog later.
                        ThreadEx th = new ThreadEx("seek")
                        {
                            @Override
                            public void run()
                            {
                                super.run();
                                avService.seek(nDst);
                            }
                        };
                        activity.showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading)
                                                            , new AVBrowseAct.DialogKeyListener(activity, th));
                        th.start();

                    }
                        break;
                    default:
                        break;
                }

                return false;
            }

            // Double tap toggles play and pause inside the same vertical band, but with strict
            // bounds. Here startMedia is called on the UI thread.
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                View bannerPanel = ((View) getParent()).findViewById(R.id.bannerPanel);
                View avPanel = ((View) getParent()).findViewById(R.id.controlPanel);

                if (e.getRawY() <= bannerPanel.getY() || e.getRawY() >= avPanel.getY())
                {
                    return false;
                }

                if (avService.getState() != AVService.MEDIA_STATE.PLAYING && avService.getState() != AVService.MEDIA_STATE.PREPARING)
                {
                    avService.startMedia();
                }
                else
                {
                    avService.pauseMedia();
                }
                return false;
            }

            // A single tap on video hides the navigation and status bars. The visibility listener
            // then fades the controls out. Audio taps do nothing here.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (avService != null && avService.isVideo())
                {
                    // SYSTEM_UI_FLAG_VISIBLE is 0, so this holds only when no visibility flag at
                    // all is set.
                    if (getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE)
                    {
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
                return false;
            }
        });

        avService.addAVStateCallBack(stateCallBack);
        avService.refreshHolder(getHolder());
    }


    /**
     * The service may call this from any thread, so each state is wrapped in NotifyImpl and
     * handled on the handler's thread.
     */
    AVService.AVStateChangeCallBack stateCallBack = new AVService.AVStateChangeCallBack()
    {
        @Override
        public void onStateChange(final int state, final Object... obj)
        {
            // Local class capturing the final state and obj, so the posted notify can read them
            // later.
            class NotifyImpl extends ActCmn.Notify
            {
                @Override
                public void onNotify()
                {
                    RelativeLayout rl = (RelativeLayout) getParent();
                    UIWCircleImagePBtn btn = (UIWCircleImagePBtn)rl.findViewById(R.id.playpause);

                    // State codes come from AVService: START means playing, PAUSE and STOP show
                    // the play button, PROGRESS_CHANGE is a position tick, PREPARING and PREPARED
                    // mean new media, INDEX_CHANGE refreshes the prev/next buttons, and ERROR means
                    // unsupported media.
                    switch (state)
                    {
                        case AVService.CODE_START:
                        {
                            // show the pause button
                            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_playerbtn_pause));
                            btn.getCtn().updateAnimation(1000);
                        }
                        break;
                        case AVService.CODE_PAUSE:
                        case AVService.CODE_STOP:
                        {
                            // show the play button
                            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_playerbtn_play));
                            btn.getCtn().updateAnimation(1000);
                        }
                        break;
                        case AVService.CODE_PROGRESS_CHANGE:
                        {
                            // obj holds current position and duration
                            int current = (int)obj[0];
                            int max = (int)obj[1];
                            if (current != -1 && max != -1)
                            {
                                String strCurrent = AVUtil.getTimeStringHMS(current);
                                String strMax = AVUtil.getTimeStringHMS(max);

                                ((TextView)rl.findViewById(R.id.time)).setText(strCurrent + " / " + strMax);
                                ((SeekBar)rl.findViewById(R.id.seekbar)).setProgress(current);
                                ((SeekBar)rl.findViewById(R.id.seekbar)).setMax(max);
                            }
                            // Closes dialogs left open by seek threads and by a prepare that was
                            // still in progress when its thread ended.
                            if (activity.isShowWorkingBox())
                            {
                                activity.hideWorkingDlg();
                            }
                        }
                        break;
                        case AVService.CODE_PREPARING:
                        case AVService.CODE_PREPARED:
                        {
                            // CODE_PREPARING can arrive before the video size is known, so the
                            // refit is gated on isPrepared.
                            if (avService != null && avService.isPrepared())
                            {
                                updateViewSize(avService.getVideoWidth(), avService.getVideoHeight(), getContext().getResources().getConfiguration().orientation);
                            }
                            // obj holds title and index text
                            String mTitleStr = obj[0].toString();
                            String index = obj[1].toString();
                            ((TextView) rl.findViewById(R.id.index)).setText(index);
                            ((TextView) rl.findViewById(R.id.title)).setText(mTitleStr);

                            // Restarts the auto-hide countdown so the new title is shown and then
                            // fades.
                            countDownFadeOut();
                        }
                        break;
                        case AVService.CODE_INDEX_CHANGE:
                        {
                            UIWCircleImagePBtn btnPrev = (UIWCircleImagePBtn)rl.findViewById(R.id.prev);
                            btnPrev.getCtn().updateAnimation(1000);
                            UIWCircleImagePBtn btnNext = (UIWCircleImagePBtn)rl.findViewById(R.id.next);
                            btnNext.getCtn().updateAnimation(1000);
                        }
                        break;
                        case AVService.CODE_ERROR: {
                            // current media is not supported
                            AVDesc descAV = avService.getAVDesc(avService.getCurrentInDex());
                            // The name after the last '/' is used, or the whole name when there is
                            // no '/' (lastIndexOf gives -1, plus 1 gives 0). For example,
                            // "/music/a.mp3" becomes "a.mp3", followed by a tab and the
                            // not-supported text.
                            String mTitleStr = descAV.strName.substring(descAV.strName.lastIndexOf("/") + 1) + "\t" + getResources().getString(R.string.media_not_support);
                            // The index is shown 1-based: item 0 of 5 displays as "1/5".
                            String index = String.valueOf(avService.getCurrentInDex() + 1) + "/" + avService.getAvCount();
                            ((TextView) rl.findViewById(R.id.index)).setText(index);
                            ((TextView) rl.findViewById(R.id.title)).setText(mTitleStr);
                            TextView tvTime = (TextView) rl.findViewById(R.id.time);
                            tvTime.setText("00:00 / 00:00");
                            countDownFadeOut();
                            activity.hideWorkingDlg();
                        } break;
                        default:
                            break;

                    }
                }
            }
            sendNotify(new NotifyImpl());
        }
    };
    private enum FadeMode
    {
        FADE_OUT,
        FADE_IN
    }

    /**
     * Returns true so the parent keeps getting the rest of the gesture. ACTION_UP releases the
     * gesture lock and starts the auto-hide countdown. ACTION_DOWN fades the controls in.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (gestureDetector != null)
        {
            gestureDetector.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            curActionType = -1;
            lockActionType = false;
            isTouching = false;
            countDownFadeOut();
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            isTouching = true;
            fadeAnimate(FadeMode.FADE_IN);
        }
        return true;
    }


    /**
     * Only video needs the surface. It is force-paused and its holder detached because the surface
     * is gone, while audio keeps playing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (avService != null && avService.isVideo())
        {
            avService.pauseMediaForce();
	        avService.refreshHolder(null);
            avService.cancelNotify();
        }
    }

    @Override    public void surfaceChanged(SurfaceHolder holder,int format, int w,int h)
    {
    }

    /**
     * Hides the controls 4000 ms after the latest call. Each call cancels the previous countdown,
     * so repeated calls push the hide back. Ticks are not used.
     */
    public void countDownFadeOut()
    {
        if (m_fadeAnimateTimer != null)
        {
            m_fadeAnimateTimer.cancel();
            m_fadeAnimateTimer = null;
        }
        m_fadeAnimateTimer=new CountDownTimer(4000,1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                if ( ! isTouching)
                {
                    fadeAnimate(FadeMode.FADE_OUT);
                }
            }
        };

        m_fadeAnimateTimer.start();
    }

    /**
     * Audio keeps its controls fully opaque and returns without animating. For video, FADE_OUT
     * runs 800 ms from the banner's current alpha to 0. FADE_IN runs 50 ms up to 1, with the
     * background frames going to 0.6, and ends by restarting the countdown.
     */
    public void fadeAnimate(FadeMode fadeMode)
    {
        final RelativeLayout rl = (RelativeLayout) getParent();

        if (null != m_FadeAnimation)
        {
            m_FadeAnimation.cancel();
            m_FadeAnimation=null;
        }

        if (null != avService && ! avService.isVideo())
        {
            fadeViews(1.0F);
	        return;
        }

        if (fadeMode==FadeMode.FADE_OUT)
        {
            m_FadeAnimation=new Animation()
            {
                // Read when the animation is created, so a fade cut off midway resumes from the
                // alpha it reached.
                float alpha=rl.findViewById(R.id.banner).getAlpha();
                float panelAlpha = rl.findViewById(R.id.banner).getAlpha();

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    super.applyTransformation(interpolatedTime, t);
                    // Linear drop to 0. For example, a start alpha of 1 at half time gives 0.5.
                    float fAlpha = (alpha * (1 - interpolatedTime));

                    fadeViews(fAlpha);

                    rl.findViewById(R.id.controlFl).setAlpha(panelAlpha * (1 - interpolatedTime));
                    rl.findViewById(R.id.bannerFl).setAlpha(panelAlpha * (1 - interpolatedTime));

                    // At the end the system bars are hidden. That triggers the visibility listener
                    // and a second FADE_OUT, whose end check then sees flags set and stops.
                    if (1.0f == interpolatedTime)
                    {
                        if (getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE)
                        {
                            setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    }
                }
            };
            m_FadeAnimation.setDuration(800);
            m_FadeAnimation.setInterpolator(new LinearInterpolator());
            startAnimation(m_FadeAnimation);

        }
        else if (fadeMode == FadeMode.FADE_IN)
        {
            m_FadeAnimation=new Animation()
            {
                float alpha = rl.findViewById(R.id.banner).getAlpha();
                float panelAlpha = rl.findViewById(R.id.banner).getAlpha();

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    super.applyTransformation(interpolatedTime, t);
                    // Linear rise to 1. For example, a start alpha of 0.2 at half time gives 0.2 +
                    // 0.8 × 0.5 = 0.6.
                    float fAlpha = (alpha + (1.0f - alpha) * interpolatedTime);

                    fadeViews(fAlpha);

                    // The background frames rise only to 0.6, so they stay translucent over the
                    // video.
                    rl.findViewById(R.id.controlFl).setAlpha(panelAlpha + (0.6f - panelAlpha) * interpolatedTime);
                    rl.findViewById(R.id.bannerFl).setAlpha(panelAlpha + (0.6f - panelAlpha) * interpolatedTime);

                    if (1.0f == interpolatedTime)
                    {
                        // Any completed fade-in schedules its own fade-out 4000 ms later.
                        countDownFadeOut();
                    }
                }
            };
            m_FadeAnimation.setDuration(50);
            m_FadeAnimation.setInterpolator(new LinearInterpolator());
            startAnimation(m_FadeAnimation);
        }
    }

    /**
     * Applies one alpha to the banner, the control row, index, time and seek bar together.
     */
    private void fadeViews(float alpha)
    {
        RelativeLayout parent = (RelativeLayout) getParent();
        parent.findViewById(R.id.banner).setAlpha(alpha);
        parent.findViewById(R.id.linearLayout).setAlpha(alpha);
        parent.findViewById(R.id.index).setAlpha(alpha);
        parent.findViewById(R.id.time).setAlpha(alpha);
        parent.findViewById(R.id.seekbar).setAlpha(alpha);
    }

    /**
     * Fits the video into the parent keeping its aspect ratio, using the parent's measured size
     * and the given orientation. Non-positive sizes leave the layout untouched.
     */
    private void updateViewSize(int nWidth, int nHeight, int mode)
    {
        if (nWidth > 0 && nHeight > 0)
        {
            ViewGroup.LayoutParams lm = getLayoutParams();

            lm.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lm.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(lm);

            RelativeLayout rl = (RelativeLayout) getParent();
            int maxLen = Math.max(rl.getMeasuredHeight(), rl.getMeasuredWidth());
            int minLen = Math.min(rl.getMeasuredHeight(), rl.getMeasuredWidth());

            // In portrait the short side is the width. For example, a 1080×1920 parent and a
            // 1920×1080 video give a ratio of 1.78 > 0.5625, so scale = 1920/1080 ≈ 1.78, width
            // 1080 and height about 607.
            if (mode == Configuration.ORIENTATION_PORTRAIT)
            {
                if ((float) nWidth / nHeight > (float)minLen / maxLen)
                {
                    float scale = (float) nWidth / minLen;
                    lm.width = minLen;
                    lm.height = (int) (nHeight / scale);
                }
                else
                {
                    float scale = (float) nHeight / maxLen;
                    lm.width = (int) (nWidth / scale);
                    lm.height = maxLen;
                }

                LinearLayout controlLayout = (LinearLayout) rl.findViewById(R.id.linearLayout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();

                // The first portrait pass records the margin, and later portrait passes restore it
                // after landscape has zeroed it.
                if (bottomMargin == -1)
                {
                    bottomMargin = params.bottomMargin;
                }
                else
                {
                    params.bottomMargin = bottomMargin;
                }
            }
            else if (mode == Configuration.ORIENTATION_LANDSCAPE)
            {
                // In landscape the long side is the width. For example, a 1280×720 video in a
                // 1920×1080 parent has a ratio that is not greater, so scale = 720/1080, width
                // 1920 and height 1080.
                if ((float)nWidth / nHeight > (float)maxLen / minLen)
                {
                    float scale = (float) nWidth / maxLen;
                    lm.width = maxLen;
                    lm.height = (int) (nHeight / scale);
                }
                else
                {
                    float scale = (float) nHeight / minLen;
                    lm.width = (int) (nWidth / scale);
                    lm.height = minLen;
                }

                LinearLayout controlLayout = (LinearLayout) rl.findViewById(R.id.linearLayout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();

                params.bottomMargin = 0;
            }

            // For any mode other than portrait or landscape, lm keeps the MATCH_PARENT values set
            // above.
            setLayoutParams(lm);
        }
    }

	/**
	 * Can be called from any thread. The notify rides in msg.obj and runs when the handler
	 * dispatches it.
	 */
	private void sendNotify(ActCmn.Notify n)
	{
		Message msg = Message.obtain();
		msg.obj = n;
		m_handler.sendMessage(msg);
	}

	/**
	 * Static, and holds the view only weakly, so queued messages do not keep the view alive.
	 * Messages arriving after the view is collected are dropped.
	 */
	public static class AVViewHandler extends Handler
	{
        WeakReference<AVRenderSurfaceView> weak;

        public AVViewHandler(AVRenderSurfaceView avRenderSurfaceView)
		{
            weak = new WeakReference<>(avRenderSurfaceView);
        }

		/**
		 * The notify runs after the default dispatch, on the handler's Looper thread, and only
		 * while the view is still reachable.
		 */
		@Override
		public void dispatchMessage(Message msg)
		{
            AVRenderSurfaceView avRenderSurfaceView = weak.get();
            if (avRenderSurfaceView != null)
            {
                super.dispatchMessage(msg);
                if (msg.obj != null && msg.obj instanceof ActCmn.Notify)
                {
                    ActCmn.Notify n = (ActCmn.Notify)msg.obj;
                    n.onNotify();
                }
            }
		}
	}
}
