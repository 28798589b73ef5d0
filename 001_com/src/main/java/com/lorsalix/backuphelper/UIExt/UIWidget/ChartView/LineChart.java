package com.lorsalix.backuphelper.UIExt.UIWidget.ChartView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Line chart. The plot area lies inside the axis margins (left for the y labels, bottom for the x
 * labels). x runs over [0, xRange) in columns of one unit, a point at x sitting in the middle of
 * its column; y runs from 0 at the x axis to yRange at the top. The y labels mark yRange/n,
 * 2*yRange/n, ... yRange for n labels, each with a horizontal grid line when enabled. Sizes given
 * to the setters are in dp.
 */
public class LineChart extends View
{
    public static class Point
    {
        public int      x;
        public float    y;

        public Point(int x, float y)
        {
            this.x = x;
            this.y = y;
        }
    }

    private List<Point> m_listData          = new ArrayList<>();
    private float       m_fRangeX           = 1;
    private float       m_fRangeY           = 1;

    private int         m_nMarginLeft       = 15;
    private int         m_nMarginBottom     = 15;
    private int         m_nAxisStrokeWidth  = 1;
    private int         m_nAxisStrokeColor  = 0xFF808080;
    private int         m_nAxisTextColor    = 0xFF808080;
    private String[]    m_arrAxisTextX;
    private String[]    m_arrAxisTextY;
    private String      m_strAxisUnitX      = "";
    private String      m_strAxisUnitY      = "";

    private int         m_nPointStrokeWidth = 1;
    private int         m_nPointStrokeColor = 0xFFFFFFFF;
    private int         m_nPointDotColor    = 0xFFFFFFFF;
    private int         m_nPointDotRadius   = 3;
    private int         m_nUnitTextColor    = 0xFFFFFFFF;
    private boolean     m_bDrawUnitText     = false;
    private String      m_strUnit           = "";

    private boolean     m_bDrawHorizontalGrid = false;
    private int         m_nGridStrokeWidth  = 1;
    private int         m_nGridStrokeColor  = 0x80FFFFFF;

    private boolean     m_bDrawBackground   = true;
    private int         m_nBackgroundColor  = 0xFF303030;

    private boolean     m_bFillPath         = false;
    private int         m_nFillColorStart   = 0x80FFFFFF;
    private int         m_nFillColorEnd     = 0x00FFFFFF;

    private float       m_fTextSize         = 10;       // dp
    private Paint       m_Paint             = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path        m_Path              = new Path();

    public LineChart(Context context)
    {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------
    // 设　置
    //-----------------------------------------------------------
    public void setAxisMargin(int nLeft, int nBottom)          { m_nMarginLeft = nLeft; m_nMarginBottom = nBottom; invalidate(); }
    public void setAxisStrokeWidth(int nWidth)                 { m_nAxisStrokeWidth = nWidth; invalidate(); }
    public void setAxisStrokeColor(int nColor)                 { m_nAxisStrokeColor = nColor; invalidate(); }
    public void setAxisTextColor(int nColor)                   { m_nAxisTextColor = nColor; invalidate(); }
    public void setAxisText(String[] arrX, String[] arrY)      { m_arrAxisTextX = arrX; m_arrAxisTextY = arrY; invalidate(); }
    public void setAxisUnitText(String strX, String strY)      { m_strAxisUnitX = strX; m_strAxisUnitY = strY; invalidate(); }
    public void setPointStrokeWidth(int nWidth)                { m_nPointStrokeWidth = nWidth; invalidate(); }
    public void setPointStrokeColor(int nColor)                { m_nPointStrokeColor = nColor; invalidate(); }
    public void setPointDotColor(int nColor)                   { m_nPointDotColor = nColor; invalidate(); }
    public void setPointDotRadius(int nRadius)                 { m_nPointDotRadius = nRadius; invalidate(); }
    public void setUnitTextColor(int nColor)                   { m_nUnitTextColor = nColor; invalidate(); }
    public void setDrawUnitTextEnabled(boolean bEnabled)       { m_bDrawUnitText = bEnabled; invalidate(); }
    public void setUnitString(String strUnit)                  { m_strUnit = strUnit; invalidate(); }
    public void setDrawHorizontalGridEnabled(boolean bEnabled) { m_bDrawHorizontalGrid = bEnabled; invalidate(); }
    public void setGridStrokeWidth(int nWidth)                 { m_nGridStrokeWidth = nWidth; invalidate(); }
    public void setGridStrokeColor(int nColor)                 { m_nGridStrokeColor = nColor; invalidate(); }
    public void setDrawBackgroundEnabled(boolean bEnabled)     { m_bDrawBackground = bEnabled; invalidate(); }
    public void setFillPathEanbled(boolean bEnabled)           { m_bFillPath = bEnabled; invalidate(); }
    public void setFillPathColorStart(int nColor)              { m_nFillColorStart = nColor; invalidate(); }
    public void setFillPathColorEnd(int nColor)                { m_nFillColorEnd = nColor; invalidate(); }

    /**
     * Sizes of the x and y axes in data units; values not above 0 are ignored.
     */
    public void setRange(float fRangeX, float fRangeY)
    {
        if (fRangeX > 0)
            m_fRangeX = fRangeX;
        if (fRangeY > 0)
            m_fRangeY = fRangeY;
        invalidate();
    }

    /**
     * The points are drawn joined in order of x.
     */
    public void setData(List<Point> listData)
    {
        m_listData = new ArrayList<>(listData);
        Collections.sort(m_listData, new Comparator<Point>()
        {
            @Override
            public int compare(Point lhs, Point rhs)
            {
                return lhs.x < rhs.x ? -1 : (lhs.x == rhs.x ? 0 : 1);
            }
        });
        invalidate();
    }

    //-----------------------------------------------------------
    // 绘　制
    //-----------------------------------------------------------
    private float dp(float f)
    {
        return f * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float fTextSize = dp(m_fTextSize);
        float fLeft = getPaddingLeft() + dp(m_nMarginLeft);
        float fRight = getWidth() - getPaddingRight() - fTextSize;
        float fTop = getPaddingTop() + fTextSize * 2;
        float fBottom = getHeight() - getPaddingBottom() - dp(m_nMarginBottom);
        if (fRight <= fLeft || fBottom <= fTop)
            return;

        float fColumn = (fRight - fLeft) / m_fRangeX;
        float fHeight = fBottom - fTop;

        if (m_bDrawBackground)
        {
            m_Paint.setStyle(Paint.Style.FILL);
            m_Paint.setColor(m_nBackgroundColor);
            canvas.drawRect(fLeft, fTop, fRight, fBottom, m_Paint);
        }

        m_Paint.setTextSize(fTextSize);

        // y 轴刻度与横向网格
        if (m_arrAxisTextY != null && m_arrAxisTextY.length > 0)
        {
            int n = m_arrAxisTextY.length;
            for (int i = 0; i < n; i++)
            {
                float fY = fBottom - fHeight * (i + 1) / n;
                if (m_bDrawHorizontalGrid)
                {
                    m_Paint.setStyle(Paint.Style.STROKE);
                    m_Paint.setStrokeWidth(dp(m_nGridStrokeWidth));
                    m_Paint.setColor(m_nGridStrokeColor);
                    canvas.drawLine(fLeft, fY, fRight, fY, m_Paint);
                }
                m_Paint.setStyle(Paint.Style.FILL);
                m_Paint.setColor(m_nAxisTextColor);
                float fW = m_Paint.measureText(m_arrAxisTextY[i]);
                canvas.drawText(m_arrAxisTextY[i], fLeft - fW - dp(2), fY + fTextSize * 0.35f, m_Paint);
            }
        }

        // x 轴刻度
        if (m_arrAxisTextX != null)
        {
            m_Paint.setStyle(Paint.Style.FILL);
            m_Paint.setColor(m_nAxisTextColor);
            for (int i = 0; i < m_arrAxisTextX.length; i++)
            {
                float fX = fLeft + fColumn * (i + 0.5f);
                float fW = m_Paint.measureText(m_arrAxisTextX[i]);
                canvas.drawText(m_arrAxisTextX[i], fX - fW * 0.5f, fBottom + fTextSize * 1.2f, m_Paint);
            }
        }

        // 坐标轴与单位
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeWidth(dp(m_nAxisStrokeWidth));
        m_Paint.setColor(m_nAxisStrokeColor);
        canvas.drawLine(fLeft, fBottom, fRight, fBottom, m_Paint);
        canvas.drawLine(fLeft, fTop, fLeft, fBottom, m_Paint);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(m_nAxisTextColor);
        if (m_strAxisUnitY != null && !m_strAxisUnitY.isEmpty())
            canvas.drawText(m_strAxisUnitY, fLeft - m_Paint.measureText(m_strAxisUnitY) * 0.5f, fTop - fTextSize * 0.8f, m_Paint);
        if (m_strAxisUnitX != null && !m_strAxisUnitX.isEmpty())
            canvas.drawText(m_strAxisUnitX, fRight + dp(2), fBottom + fTextSize * 0.35f, m_Paint);

        if (m_listData.isEmpty())
            return;

        int nCount = m_listData.size();
        float[] arrX = new float[nCount];
        float[] arrY = new float[nCount];
        for (int i = 0; i < nCount; i++)
        {
            Point p = m_listData.get(i);
            arrX[i] = fLeft + fColumn * (p.x + 0.5f);
            arrY[i] = fBottom - fHeight * Math.max(0, Math.min(1, p.y / m_fRangeY));
        }

        // 填充
        if (m_bFillPath && nCount > 1)
        {
            m_Path.reset();
            m_Path.moveTo(arrX[0], fBottom);
            for (int i = 0; i < nCount; i++)
                m_Path.lineTo(arrX[i], arrY[i]);
            m_Path.lineTo(arrX[nCount - 1], fBottom);
            m_Path.close();
            m_Paint.setStyle(Paint.Style.FILL);
            m_Paint.setShader(new LinearGradient(0, fTop, 0, fBottom, m_nFillColorStart, m_nFillColorEnd, Shader.TileMode.CLAMP));
            canvas.drawPath(m_Path, m_Paint);
            m_Paint.setShader(null);
        }

        // 折线
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeWidth(dp(m_nPointStrokeWidth));
        m_Paint.setColor(m_nPointStrokeColor);
        for (int i = 1; i < nCount; i++)
            canvas.drawLine(arrX[i - 1], arrY[i - 1], arrX[i], arrY[i], m_Paint);

        // 点与数值
        for (int i = 0; i < nCount; i++)
        {
            m_Paint.setStyle(Paint.Style.FILL);
            m_Paint.setColor(m_nPointDotColor);
            canvas.drawCircle(arrX[i], arrY[i], dp(m_nPointDotRadius), m_Paint);
            if (m_bDrawUnitText)
            {
                String strText = String.format("%.1f%s", m_listData.get(i).y, m_strUnit == null ? "" : m_strUnit);
                m_Paint.setColor(m_nUnitTextColor);
                canvas.drawText(strText, arrX[i] - m_Paint.measureText(strText) * 0.5f, arrY[i] - dp(m_nPointDotRadius) - dp(3), m_Paint);
            }
        }
    }
}
