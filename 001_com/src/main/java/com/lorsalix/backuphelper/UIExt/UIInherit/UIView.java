/*
 * Abstract Android View that draws through a UIPresentContainer of present objects. After XML
 * inflation it calls the subclass's onCreatePresent, and until that succeeds onDraw falls back to
 * the plain View drawing. Each draw first passes the container the time elapsed since the previous
 * draw, capped at 40 and scaled by 0.001, then draws the container with an anti-aliased Paint.
 */
package com.lorsalix.backuphelper.UIExt.UIInherit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public abstract class UIView extends View
{
	/********************************************************************
	 * 成员变量
	 ********************************************************************/
	protected UIPresentContainer	m_ctn = new UIPresentContainer( this );
	protected boolean               m_bPresentCreated = false;
	/**
	 * Starts at 0, so the first frame's delta is the whole system run time and gets cut down to
	 * the cap of 40.
	 */
	private long					m_lLastDrawTime;

	/********************************************************************
	 * public 函数
	 ********************************************************************/

//===================================================================================================================
//	功  能：构造函数，其中初始化m_ctn主容器
//===================================================================================================================
	public UIView(Context context)
	{
		super( context );
	}

	public UIView(Context context, AttributeSet attrs)
	{
		super( context, attrs );
	}

	public UIView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super( context, attrs, defStyleAttr);
	}

//===================================================================================================================
//	功  能：向主容器插入Present对象
//===================================================================================================================
	public boolean insertPresent( UIPresentBase p )
	{
		return m_ctn.insert( p );
	}

	public boolean removePresent( UIPresentBase p )
	{
        return m_ctn.remove( p );
    }

	public UIPresentContainer getCtn()
	{
		return m_ctn;
	}

	/********************************************************************
	 * override的函数
	 ********************************************************************/
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// onCreatePresent is retried on a later onFinishInflate only if it returned false; Android
		// calls onFinishInflate after inflation from XML, not for views built in code.
		if( !m_bPresentCreated )
			m_bPresentCreated = onCreatePresent();
	}

	@Override protected	void onDraw( Canvas canvas )
	{
		if( m_bPresentCreated )
		{
			Paint p = new Paint();
			p.setAntiAlias( true );
			long lDeltaTime = Util.GetSystemRunTime() - m_lLastDrawTime;
			// Advancing by the uncapped delta keeps m_lLastDrawTime equal to the current run time,
			// so a long pause is not carried into later frames.
			m_lLastDrawTime += lDeltaTime;
			// The cap limits a single step; for example a gap of 100 is passed on as 40, which
			// becomes 0.04 after scaling.
			if( lDeltaTime > 40 )
                lDeltaTime = 40;
			m_ctn.setDeltaTime( lDeltaTime * 0.001f );
			m_ctn.draw( canvas, p );
		}
		else
		{
			super.onDraw(canvas);
		}
	}


	/********************************************************************
	 * virtual 函数
	 ********************************************************************/
	abstract protected boolean onCreatePresent();
}
