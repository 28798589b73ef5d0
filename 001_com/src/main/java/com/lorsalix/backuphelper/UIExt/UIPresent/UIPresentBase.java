/*
 * Holds the state one drawable layer needs inside a UIPresentContainer: alignment bits, an
 * optional transform with its cached inverse, color, visibility, a name, a random UUID and the
 * frame delta. The container sets the layer index and owner on insert, clears them on remove, and
 * pushes the delta before each draw. It then calls draw, whose true result lets drawing go on;
 * subclasses override draw and may extend initialize and release.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;

import com.lorsalix.backuphelper.UIExt.UICmn;

import java.util.UUID;

public class UIPresentBase
{
    private Matrix          m_mtx;
    private Matrix          m_mtxinverse;
    private byte            m_aligntype;
    private UIPresentContainer    m_ctn;

    /**
     * -1 means the present belongs to no container; UIPresentContainer.insert refuses any other
     * value, so a present already placed cannot be inserted again.
     */
    private int             m_nDrawLayerIndex   = -1;
    private boolean         m_bEnableDraw       = true;
    private boolean         m_bInitialized;
    private int             m_nColor            = Color.WHITE;

    private float           m_fDeltaTime;

    /**
     * The constructor overwrites this default with the runtime class name, so getPresentByName
     * matches on the concrete class name unless setPresentName is called.
     */
    private String          m_strPresentName    = "UIPCircleProgress";

    private UUID            m_uuid;

    public UIPresentBase()
    {
        setPresentName(this.getClass().getName());

        // Random per instance; getPresentByUUID uses it to find this present.
        m_uuid = UUID.randomUUID();
    }

    public void setCtn(UIPresentContainer ctn)
    {
        m_ctn = ctn;
    }

    public UIPresentContainer getCtn()
    {
        return m_ctn;
    }

    public UUID getUUID()
    {
        return m_uuid;
    }

    public void setAlign(byte t)
    {
        m_aligntype = t;
    }

    public byte getAlign()
    {
        return m_aligntype;
    }

    public void setAlignX(byte xtype)
    {
        // The result of UICmn.setAlignX is stored back into m_aligntype.
        m_aligntype = UICmn.setAlignX(m_aligntype,xtype);
    }

    public void setAlignY(byte ytype)
    {
        m_aligntype = UICmn.setAlignY(m_aligntype,ytype);
    }

    public byte getAlignX()
    {
        return UICmn.getAlignX(m_aligntype);
    }

    public byte getAlignY()
    {
        return UICmn.getAlignY(m_aligntype);
    }

    public void setMatrix(@Nullable Matrix mtx)
    {
        if(mtx == null)
        {
            m_mtx           = null;
            m_mtxinverse    = null;
        }
        else
        {
            if(m_mtx == null)
            {
                m_mtx = new Matrix();
                m_mtxinverse = new Matrix();
            }
            // The argument is copied into the owned matrix and its inverse is computed now;
            // changing the matrix returned by getMatrix later does not update the inverse.
            m_mtx.set(mtx);
            m_mtx.invert(m_mtxinverse);
        }

    }

    @Nullable
    public Matrix getMatrix()
    {
        return m_mtx;
    }

    @Nullable
    public Matrix getMatrixInverse()
    {
        return m_mtxinverse;
    }

    public void enableDraw(boolean bEnable)
    {
        m_bEnableDraw = bEnable;
    }

    public boolean isEnableDraw()
    {
        return m_bEnableDraw;
    }

    public void setColor(int nColor)
    {
        m_nColor = nColor;
    }

    public int getColor()
    {
        return m_nColor;
    }

    public void setPresentName(String strPresentName)
    {
        m_strPresentName = strPresentName;
    }

    public String getPresentName()
    {
        return m_strPresentName;
    }

    public void setPresentIndex(int nIndex)
    {
        m_nDrawLayerIndex = nIndex;
    }

    public int getPresentIndex()
    {
        return m_nDrawLayerIndex;
    }

    public void setDeltaTime(float fDeltaTime)
    {
        m_fDeltaTime = fDeltaTime;
    }

    public float getDeltaTime()
    {
        return m_fDeltaTime;
    }

    public boolean initialize()
    {
        // Returns false when already initialized, so a second call does nothing; release mirrors
        // this.
        if(isInitialized())
            return false;

        m_bInitialized = true;

        return true;
    }

    public boolean release()
    {
        if(isInitialized())
        {
            m_bInitialized = false;
            return true;
        }
        else
            return false;
    }

    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public boolean draw(Canvas c, Paint p)
    {
        // Returning false makes UIPresentContainer.draw stop and skip every later present.
        return true;
    }
}
