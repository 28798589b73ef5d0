/*
 * Keeps an ordered list of presents for one View and draws them in insertion order, so later ones
 * paint over earlier ones. It also runs a reference-counted redraw loop: the first beginAnimation
 * starts a CountDownTimer that invalidates the view each frame, and the matching last endAnimation
 * cancels it. endAnimation(int) and updateAnimation delay that end, keeping the view redrawing
 * until a set time after the last update.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.View;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class UIPresentContainer
{
    private ArrayList<UIPresentBase> m_ps = new ArrayList<>();
    /**
     * Count of outstanding beginAnimation calls; the redraw timer exists only while it is above
     * zero.
     */
    private AtomicInteger            m_nBeginAniRef = new AtomicInteger(0);
    private int                      m_nFrameTime = 8;
    private CountDownTimer           m_timer;
    /**
     * One-shot timer for a delayed end; it is non-null while an end is pending, which isEnding
     * reports.
     */
    private CountDownTimer           m_endtimer;
    private View                     m_v;
    private float                    m_fDeltaTime;

    private CallBack                 m_cb;

    public UIPresentContainer(View v)
    {
        m_v = v;
    }

    public View getView()
    {
        return m_v;
    }

    public boolean beginAnimation()
    {
        int nOld = m_nBeginAniRef.getAndIncrement();
        if(nOld == 0)
        {
            // Practically endless timer that redraws the view every frame
            m_timer = new CountDownTimer(31104000000L,m_nFrameTime) {
                @Override
                public void onTick(long millisUntilFinished) {
                    m_v.invalidate();
                }

                @Override
                public void onFinish() {
                    m_v.invalidate();
                }
            };
            m_timer.start();
        }
        return true;
    }

    public boolean endAnimation()
    {
        if(m_nBeginAniRef.get() == 0)
            return false;

        int nNew = m_nBeginAniRef.decrementAndGet();
        if(nNew == 0)
        {
            m_v.invalidate();
            m_timer.cancel();
            m_timer = null;
        }
        // An immediate end also drops any pending delayed end, so that timer cannot decrement the
        // count a second time.
        if(m_endtimer != null)
        {
            m_endtimer.cancel();
            m_endtimer = null;
        }
        m_v.invalidate();
        return true;
    }

    public boolean isEnding()
    {
        return m_endtimer != null;
    }

    public boolean endAnimation(int nDelay)
    {
        if(m_endtimer != null)
        {
            m_endtimer.cancel();
            m_endtimer = null;
        }

        // The interval equals the total, so only onFinish matters; it releases one reference after
        // nDelay milliseconds. A newer call replaces this timer and pushes the end back.
        m_endtimer = new CountDownTimer(nDelay,nDelay) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                endAnimation();
            }
        };
        m_endtimer.start();
        return true;
    }

    public boolean isBeginAnimation()
    {
        if (m_nBeginAniRef.get() == 0)
            return false;
        else
            return true;
    }

    public boolean updateAnimation(int nDelay)
    {
        // A reference is taken only when none is held, then the end is rescheduled. For example,
        // updateAnimation(500) at 0 and again at 300 keeps the loop running until 800, when the
        // count drops from 1 to 0.
        if(isBeginAnimation() || beginAnimation())
        {
            return endAnimation(nDelay);
        }
        else
            return false;
    }

    public void setCallBack(CallBack cb)
    {
        m_cb = cb;
    }

    public CallBack getCallBack()
    {
        return m_cb;
    }

    public void setFrameTime(int nTime)
    {
        m_nFrameTime = nTime;
    }

    public int getFrameTime()
    {
        return m_nFrameTime;
    }

    public boolean insert(UIPresentBase p)
    {
        if(p == null)
            return false;

        // A present that already has an index, here or in another container, is refused.
        if(p.getPresentIndex() != -1)
            return false;

        m_ps.add(p);

        p.setPresentIndex(m_ps.size() - 1);
        p.setCtn(this);
        if(!p.isInitialized())
            p.initialize();

        return true;
    }

    public boolean remove(UIPresentBase p)
    {
        if(p == null)
            return false;

        int nIndex = p.getPresentIndex();
        // The index must point back at this very object, so a present from another container is
        // rejected.
        if(nIndex == -1 || nIndex >= m_ps.size() || m_ps.get(nIndex) != p)
            return false;

        if(p.isInitialized())
            p.release();

        p.setPresentIndex(-1);
        p.setCtn(null);
        m_ps.remove(nIndex);

        // Later presents shift down one place and are renumbered; removing index 1 of four moves
        // the old 2 and 3 to 1 and 2.
        for(int x = nIndex; x < m_ps.size(); x++)
        {
            m_ps.get(x).setPresentIndex(x);
        }

        return true;
    }

    public void removeAll()
    {
        for(int x = 0; x < m_ps.size(); x ++)
        {
            UIPresentBase p = m_ps.get(x);
            if(p == null)
                continue;

            p.setPresentIndex(-1);
            p.setCtn(null);
        }

        m_ps.clear();
    }

    public int getPresentCount()
    {
        return m_ps.size();
    }

    public UIPresentBase getPresent(int nIndex)
    {
        return m_ps.get(nIndex);
    }

    public UIPresentBase getPresentByUUID(UUID uuid)
    {
        if(uuid == null)
            return null;

        for(int x = 0; x < m_ps.size(); x++)
        {
            UIPresentBase p = m_ps.get(x);
            if(p.getUUID().compareTo(uuid) == 0)
            {
                return p;
            }
        }
        return null;
    }

    public UIPresentBase getPresentByName(String strName, int nIndex)
    {
        // nIndex is a zero-based count among presents with this name, so with three matches, 1
        // returns the second. strName must not be null, since String.compareTo throws on null.
        for(int x = 0; x < m_ps.size(); x++)
        {
            UIPresentBase p = m_ps.get(x);
            if(p.getPresentName().compareTo(strName) == 0)
            {
                if(nIndex == 0)
                    return p;
                else
                    --nIndex;
            }
        }
        return null;
    }

    public void setDeltaTime(float fDeltaTime)
    {
        m_fDeltaTime = fDeltaTime;
    }

    public float getDeltaTime()
    {
        return m_fDeltaTime;
    }

    public boolean draw(Canvas c, Paint p)
    {
        // The callback runs before any present draws, so it can reposition them for this frame;
        // its result is ignored.
        if(m_cb != null)
            m_cb.updateLayout(c,p);

        for(UIPresentBase present : m_ps)
        {
            // Every present, even a disabled one, gets the delta; a null paint skips the drawing
            // of all of them.
            present.setDeltaTime(getDeltaTime());

            if(p == null || !present.isEnableDraw())
                continue;

            c.save();

            if(present.getMatrix() != null)
            {
                c.concat(present.getMatrix());
            }

            // A false result restores the canvas and aborts the whole pass, leaving later presents
            // undrawn.
            if(!present.draw(c,p))
            {
                c.restore();
                return false;
            }

            if(present.getMatrix() != null)
            {
                c.concat(present.getMatrixInverse());
            }

            c.restore();
        }
        return true;
    }

    public abstract static class CallBack
    {
        public abstract boolean updateLayout(Canvas c, Paint p);
    }
}
