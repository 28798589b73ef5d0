package com.lorsalix.backuphelper.Midware.AVBrowser.Broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

/**
 * Headset button of the media player. While open, a media session takes the headset (and
 * play/pause) key and counts the presses that come within CLICK_INTERVAL of each other: one press
 * is onClick, two onDoubleClick, three or more onThreeClick. Listener calls run on the main thread.
 */
public class MediaExtraControlUtil
{
    public interface OnHeadSetListener
    {
        void onClick();

        void onDoubleClick();

        void onThreeClick();
    }

    private static final long               CLICK_INTERVAL  = 400;      // ms
    private static MediaExtraControlUtil    s_Instance;

    private MediaSessionCompat  m_Session;
    private OnHeadSetListener   m_Listener;
    private Handler             m_Handler       = new Handler(Looper.getMainLooper());
    private int                 m_nClickCount   = 0;

    private Runnable            m_Dispatch      = new Runnable()
    {
        @Override
        public void run()
        {
            int nCount = m_nClickCount;
            m_nClickCount = 0;
            OnHeadSetListener listener = m_Listener;
            if (listener == null)
                return;
            if (nCount == 1)
                listener.onClick();
            else if (nCount == 2)
                listener.onDoubleClick();
            else if (nCount >= 3)
                listener.onThreeClick();
        }
    };

    public static synchronized MediaExtraControlUtil getInstance()
    {
        if (s_Instance == null)
            s_Instance = new MediaExtraControlUtil();
        return s_Instance;
    }

    private MediaExtraControlUtil()
    {
    }

    public void setOnHeadSetListener(OnHeadSetListener listener)
    {
        m_Listener = listener;
    }

    /**
     * Starts taking the headset button; opening again while open does nothing.
     */
    public void open(Context context)
    {
        if (m_Session != null)
            return;

        m_Session = new MediaSessionCompat(context.getApplicationContext(), "MediaExtraControlUtil");
        m_Session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        m_Session.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent)
            {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null)
                    return false;
                int nKeyCode = event.getKeyCode();
                if (nKeyCode != KeyEvent.KEYCODE_HEADSETHOOK && nKeyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    return false;
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    m_nClickCount++;
                    m_Handler.removeCallbacks(m_Dispatch);
                    m_Handler.postDelayed(m_Dispatch, CLICK_INTERVAL);
                }
                return true;
            }
        });
        // Buttons go to the session that is playing.
        m_Session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
        m_Session.setActive(true);
    }

    /**
     * Gives the headset button back and drops presses not yet reported.
     */
    public void close(Context context)
    {
        m_Handler.removeCallbacks(m_Dispatch);
        m_nClickCount = 0;
        if (m_Session != null)
        {
            m_Session.setActive(false);
            m_Session.release();
            m_Session = null;
        }
    }
}
