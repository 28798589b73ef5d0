/*
 * Holds UI-wide state: an initialized flag, the current activity, named groups of disabled views,
 * the last toast, loader references and panels that swap a GridView's adapter with a
 * collapse-then-expand animation. pushDisableView and popDisableView work in pairs per group name.
 * pushAniPanel pushes an adapter onto a per-name stack and animates to it. popAniPanel drops the
 * top of that stack and animates back to the node beneath, using the same pushAniPanelInner path.
 * The running animator is kept in the GridView's tag so that a new push can cancel it first.
 */
package com.lorsalix.backuphelper.Driver.UIDriver;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.DebugAct.DebugLogAct;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;

/**
 * 负责全局所有UI通知的驱动类。
 */

public class UIDriver                               extends DriverBase
{
    // 状态变量：
    //   m_bInitialized                                驱动是否已被初始化

    private boolean                 m_bInitialized;

    // 状态变量：
    //   m_disableviews                                禁用组，用来导航或业务页面锁住其它UI以保证其自身流程的正确性
    //   m_anipanels                                   动画面板，是一个带动画的多页切换GridView

    private TreeMap<String,ArrayList<View>>
                                     m_disableviews = new TreeMap<>();
    /**
     * Holds one entry per unique name, present only while at least one node sits above the
     * captured bottom node. popAniPanel removes the entry once the stack is back to one node.
     */
    private TreeMap<String,AniPanel> m_anipanels    = new TreeMap<>();
    /**
     * The last toast shown, kept so popSysNotify can cancel it before showing the next.
     */
    private Toast                    m_toast;
    // 状态变量：
    //   m_currentact                                  当前的Act

    private ActivityEx              m_currentact;

    private AVLoader                m_AVLoader;
    private ImageLoader             m_ImageLoader;
    private AppLoader               m_AppLoader;

    /**
     * Created lazily by getDebugLogActGP and reused afterwards.
     */
    private DebugLogAct.GlobalParam m_debugLogActGP;

    // User Interface：

    public UIDriver(LogicControlCenter lcc)
    {
        super(lcc);
    }

    @Override
    public boolean initialize()
    {
        // A second initialize returns false and changes nothing. release mirrors this, so the two
        // calls must alternate.
        if( isInitialized() )
            return false;

        m_bInitialized = true;

        return true;
    }

    @Override
    public boolean release()
    {
        if( !isInitialized() )
            return false;

        m_bInitialized = false;

        return true;
    }

    @Override
    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public void setCurrentAct( ActivityEx act)
    {
        m_currentact = act;
    }

    public ActivityEx getCurrentAct()
    {
        return m_currentact;
    }

    /**
     * 添加要禁用的View
     * @param strName View所属的类的名称
     * @param v 已经在SetContentView()以后的真实View实例
     */
    public boolean pushDisableView( String strName, View v )
    {
        // Rejects an empty name or a null view with false before touching any state.
        if( AlgoString.isEmpty(strName) || v == null )
            return false;

        ArrayList<View> views = m_disableviews.get(strName);
        if( views == null )
        {
            views = new ArrayList<>();
            m_disableviews.put( strName, views );
        }

        // The view is disabled at push time and stays disabled until popDisableView is called with
        // the same name. Pushing the same view twice stores it twice, and pop then enables it
        // twice.
        v.setEnabled( false );
        views.add( v );

        return true;
    }

    public boolean popDisableView( String strName )
    {
        if( AlgoString.isEmpty(strName) )
            return false;

        ArrayList<View> views = m_disableviews.get(strName);
        if( views == null )
            return false;

        // Enables every view in the group whatever its state was before the push, then drops the
        // whole group, so a later pop with the same name returns false.
        Iterator<View> it = views.iterator();
        while( it.hasNext() )
        {
            View v = it.next();
            v.setEnabled(true);
        }

        m_disableviews.remove(strName);

        return true;
    }

    public boolean popSysNotify( Context ctx, String strText)
    {
        // Cancelling the previous toast keeps at most one toast from this driver on screen, so a
        // quick second call replaces the first.
        if ( m_toast!=null)
        {
            m_toast.cancel();
        }

        m_toast = Toast.makeText( ctx, strText, Toast.LENGTH_SHORT );
        m_toast.show();

        return true;
    }

    public boolean pushAniPanel( String strUniqueName, BaseAdapter a, GridView v, int nColumnCount )
    {
        // Always pushes the new adapter onto the named stack before animating to it.
        return pushAniPanelInner( strUniqueName, a, v, nColumnCount, true, 0 );
    }

    public boolean popAniPanel( String strUniqueName )
    {
        if( AlgoString.isEmpty(strUniqueName) )
            return false;

        AniPanel ap = m_anipanels.get( strUniqueName );
        // Returns false when nothing was pushed under the name or only the bottom node remains, so
        // the stack is never popped empty.
        if( ap == null || ap.nodes.size() == 1 )
            return false;

        ap.nodes.pop();
        AniPanelNode node = ap.nodes.peek();
        // Animates back to the node now on top without pushing it again. Once only the bottom node
        // remains, the whole panel entry is removed, so the next push starts a fresh stack whose
        // bottom node is read from the view's current adapter.
        boolean bResult = pushAniPanelInner( ap.strUniqueName, node.a, ap.v, node.nColumnCount, false, node.fHeight );
        // With nodes [bottom, A, B], a pop removes B and animates to A, leaving two nodes so the
        // entry stays. A second pop animates to bottom and removes the entry.
        if( bResult )
        {
            if( ap.nodes.size() == 1 )
                m_anipanels.remove( strUniqueName );
            return true;
        }

        return false;
    }

    public boolean pushAniPanelInner( String strUniqueName, BaseAdapter a, GridView v, int nColumnCount, boolean bPushStack, float fStackViewHeight )
    {
        // Any missing argument returns false before the view's animation or the stack is touched.
        if( AlgoString.isEmpty(strUniqueName) )
            return false;

        if( a == null )
            return false;

        if( v == null )
            return false;

        final GridView  view = v;
        final BaseAdapter adapter = a;
        final int nNumColumns = nColumnCount;

        // 如果存在动画先停止

        Object tag = v.getTag();
        // Cancelling an earlier collapse runs its onAnimationCancel, which applies that push's
        // adapter and restores the layout size at once.
        if( tag != null && tag instanceof ValueAnimator )
        {
            if( ((ValueAnimator)tag).isRunning() )
                ((ValueAnimator)tag).cancel();
            v.setTag(null);
        }

        // 加入动画栈

        if( bPushStack )
        {
            // The first push under a name creates the panel and records the grid's current
            // adapter, column count and measured height as the bottom node, so popping can return
            // to the state before any push.
            AniPanel ap = m_anipanels.get(strUniqueName);
            if( ap == null )
            {
                ap = new AniPanel();
                ap.strUniqueName = strUniqueName;
                ap.v = v;
                m_anipanels.put( strUniqueName, ap );

                //添加栈底

                AniPanelNode apn = new AniPanelNode();
                apn.a = (BaseAdapter) v.getAdapter();
                apn.nColumnCount = v.getNumColumns();
                apn.fHeight = v.getMeasuredHeight();
                ap.nodes.push( apn );
            }

            //添加次元

            AniPanelNode apn = new AniPanelNode();
            apn.a = a;
            apn.nColumnCount = nColumnCount;
            ap.nodes.push( apn );
        }

        // 刷新界面

        final ViewGroup.LayoutParams pold = v.getLayoutParams();
        final int nOldWidth = pold.width;
        final int nOldHeight = pold.height;

        // AT_MOST with a bound of 536870911 lets the grid measure to its content size instead of
        // its current layout size. The collapse starts from that measured height.
        final int nBaseWidth = View.MeasureSpec.makeMeasureSpec( ((1<<29)-1), View.MeasureSpec.AT_MOST );
        final int nBaseHeight = View.MeasureSpec.makeMeasureSpec( ((1<<29)-1), View.MeasureSpec.AT_MOST );

        v.measure( nBaseWidth, nBaseHeight );
        Point pointStart = new Point( v.getMeasuredWidth(), v.getMeasuredHeight() );
        Point pointEnd = new Point( v.getMeasuredWidth(), 0 );
        // Shrinks the height from the measured value to 0 over 300 ms at a constant rate, with the
        // width unchanged. For example, a measured height of 600 gives 300 halfway through.
        ValueAnimator anDown = ValueAnimator.ofObject( new PointEvaluator(), pointStart, pointEnd ).setDuration(300);
        anDown.setInterpolator( new LinearInterpolator() );
        anDown.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )                                // 动画进行中
            {
                Point point = (Point)animation.getAnimatedValue();
                ViewGroup.LayoutParams p = view.getLayoutParams();
                p.height = (int)point.getY();
                view.setLayoutParams(p);
            }
        });
        anDown.addListener( new Animator.AnimatorListener()
        {
            private boolean m_bIsCanceled = false;

            @Override
            public void onAnimationStart( Animator animation )
            {
                // Clicks are blocked while the grid shrinks.
                view.setClickable(false);
            }

            @Override
            public void onAnimationEnd( Animator animation )                                // 消失动画播放完成
            {
                // Android calls onAnimationEnd after onAnimationCancel as well. This flag stops
                // the expand from starting once the cancel handler has already applied the final
                // state.
                if( m_bIsCanceled )
                    return;

                view.setAdapter(adapter);
                // A column count of 0 or less keeps the grid's current columns.
                if( nNumColumns > 0 )
                    view.setNumColumns(nNumColumns);
                int nBaseWidth = View.MeasureSpec.makeMeasureSpec( ((1<<29)-1), View.MeasureSpec.AT_MOST );
                int nBaseHeight = View.MeasureSpec.makeMeasureSpec( ((1<<29)-1), View.MeasureSpec.AT_MOST );
                // Measured again with the new adapter, so the expand targets the new content's
                // height rather than the old one.
                view.measure( nBaseWidth, nBaseHeight );
                Point pointStart = new Point( view.getMeasuredWidth(), 0 );
                Point pointEnd = new Point( view.getMeasuredWidth(), view.getMeasuredHeight() );
                // Grows from height 0 to the new measured size over 300 ms. No interpolator is
                // set, so ValueAnimator's default easing applies.
                ValueAnimator anUp = ValueAnimator.ofObject( new PointEvaluator(), pointStart, pointEnd ).setDuration(300);
                anUp.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate( ValueAnimator animation )                    // 动画进行中
                    {
                        Point point = (Point)animation.getAnimatedValue();
                        ViewGroup.LayoutParams p = view.getLayoutParams();
                        p.width = (int)point.getX();
                        p.height = (int)point.getY();
                        view.setLayoutParams(p);
                    }
                });
                anUp.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart( Animator animation )
                    {
                        view.setClickable(false);
                    }

                    @Override
                    public void onAnimationEnd( Animator animation )                            // 出现动画播放完成
                    {
                        // Restores the original layout values so the grid goes back to its normal
                        // layout rules instead of the fixed animated size. It then clears the tag
                        // and re-enables clicks.
                        ViewGroup.LayoutParams p = view.getLayoutParams();
                        p.width = nOldWidth;
                        p.height = nOldHeight;
                        view.setLayoutParams(p);
                        view.setTag(null);
                        view.setClickable(true);
                    }

                    @Override
                    public void onAnimationCancel( Animator animation ) {}

                    @Override
                    public void onAnimationRepeat( Animator animation ) {}
                });
                // The expand replaces the collapse in the tag, so a push made during it finds and
                // cancels this animator instead.
                view.setTag(anUp);
                view.setClickable(true);
                anUp.start();
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {
                // On cancel the grid skips both animations and goes straight to the new adapter
                // and the original layout size.
                view.setAdapter(adapter);
                if( nNumColumns > 0 )
                    view.setNumColumns(nNumColumns);
                ViewGroup.LayoutParams p = view.getLayoutParams();
                p.width = nOldWidth;
                p.height = nOldHeight;
                view.setLayoutParams(p);
                view.setTag(null);
                m_bIsCanceled = true;
            }

            @Override
            public void onAnimationRepeat( Animator animation )
            {

            }
        });
        // Stored in the tag so a later push on the same grid can find and cancel it.
        v.setTag(anDown);
        anDown.start();

        return true;
    }

    /**
     * Interpolates both coordinates linearly: going from (720, 600) to (720, 0), fraction 0.25
     * gives (720, 450).
     */
    class PointEvaluator implements TypeEvaluator
    {
        @Override
        public Object evaluate( float fraction, Object startValue, Object endValue )
        {
            Point startPoint = (Point)startValue;
            Point endPoint = (Point)endValue;

            float x = startPoint.getX() + (endPoint.getX() - startPoint.getX()) * fraction;
            float y = startPoint.getY() + (endPoint.getY() - startPoint.getY()) * fraction;
            Point point = new Point( x, y );

            return point;
        }
    }

    /**
     * Immutable float pair carrying the animated width in x and the animated height in y.
     */
    class Point
    {
        private float x;
        private float y;

        public Point( float x, float y )
        {
            this.x = x;
            this.y = y;
        }

        public float getX()
        {
            return x;
        }

        public float getY()
        {
            return y;
        }
    }

    /**
     * One stack entry: the adapter and column count to restore, plus a measured height that only
     * the bottom node fills.
     */
    private class AniPanelNode
    {
        public BaseAdapter  a;              // 缓存的根据此结点填入数据用
        public int          nColumnCount;   // 缓存的多列数目
        public float        fHeight;        // 缓存的控件测量高度
    }

    /**
     * The animation stack for one grid under one unique name; its bottom node is the grid's state
     * before the first push.
     */
    private class AniPanel
    {
        public String                   strUniqueName;
        public GridView                 v;
        Stack<AniPanelNode>             nodes = new Stack<>();
    }
    /**
     * Loader references are stored and returned exactly as set, with no checks.
     */
    public void setImageLoader(ImageLoader il)
    {
        m_ImageLoader=il;
    }
    public ImageLoader getImageLoader()
    {
        return m_ImageLoader;
    }
    public void setAVLoader(AVLoader avl)
    {
        m_AVLoader=avl;
    }
    public void setAppLoader(AppLoader apl)
    {
        m_AppLoader=apl;
    }
    public AVLoader getAVLoader()
    {
        return m_AVLoader;
    }
    public AppLoader getAppLoader()
    {
        return m_AppLoader;
    }

    public DebugLogAct.GlobalParam getDebugLogActGP()
    {
        // Created on the first request; every later call returns that same instance.
        if( m_debugLogActGP == null )
            m_debugLogActGP = new DebugLogAct.GlobalParam();

        return m_debugLogActGP;
    }
}
