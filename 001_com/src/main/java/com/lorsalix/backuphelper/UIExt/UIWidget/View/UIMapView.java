package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Map shown by a web page (loaded with loadUrl). The page draws the map and offers these script
 * functions, which this view calls: updateMarker(id, name, lng, lat, color), removeMarker(id),
 * showInfoWindow(lng, lat, title, content), closeInfoWindow(), fitSize(), setZoom(zoom),
 * setZoomAndCenter(zoom, lng, lat). The page reports taps through the object "UIMapView":
 * onClickMarker(id, name, lng, lat), onTouchBlank(), onClickBlank(). Calls made before the page
 * has finished loading are run once it has.
 */
public class UIMapView extends WebView
{
    public interface MapClickedCallBack
    {
        void onClickMarker(Marker marker);

        void onTouchBlank();

        void onClickBlank();
    }

    /**
     * A marker as the page reports it; coordinates are kept as the text the page sent.
     */
    public static class Marker
    {
        public String mId;
        public String mName;
        public String mLongitude;
        public String mLatitude;

        public Marker(String strId, String strName, String strLongitude, String strLatitude)
        {
            mId = strId;
            mName = strName;
            mLongitude = strLongitude;
            mLatitude = strLatitude;
        }
    }

    private static final double EARTH_RADIUS = 6378137.0;      // m

    private MapClickedCallBack  m_CallBack;
    private boolean             m_bPageFinished = false;
    private ArrayList<String>   m_listPending = new ArrayList<>();

    public UIMapView(Context context)
    {
        super(context);
        init();
    }

    public UIMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UIMapView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init()
    {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsBridge(), "UIMapView");
        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                m_bPageFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                m_bPageFinished = true;
                ArrayList<String> listRun = new ArrayList<>(m_listPending);
                m_listPending.clear();
                for (String strScript : listRun)
                    evaluateJavascript(strScript, null);
            }
        });
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public void setClickedCallback(MapClickedCallBack cb)
    {
        m_CallBack = cb;
    }

    public boolean isPageFinished()
    {
        return m_bPageFinished;
    }

    public void updateMarker(String strId, String strName, double dLongitude, double dLatitude, String strColor)
    {
        runScript("updateMarker(" + JSONObject.quote(strId) + "," + JSONObject.quote(strName) + ","
                + dLongitude + "," + dLatitude + "," + JSONObject.quote(strColor) + ")");
    }

    public void removeMarker(String strId)
    {
        runScript("removeMarker(" + JSONObject.quote(strId) + ")");
    }

    public void showInfoWindow(double dLongitude, double dLatitude, String strTitle, String strContent)
    {
        runScript("showInfoWindow(" + dLongitude + "," + dLatitude + "," + JSONObject.quote(strTitle) + ","
                + JSONObject.quote(strContent) + ")");
    }

    public void closeInfoWindow()
    {
        runScript("closeInfoWindow()");
    }

    /**
     * Lets the page fit the map to its markers.
     */
    public void fitSize()
    {
        runScript("fitSize()");
    }

    public void setZoom(int nZoom)
    {
        runScript("setZoom(" + nZoom + ")");
    }

    public void setZoomAndCenter(int nZoom, double dLongitude, double dLatitude)
    {
        runScript("setZoomAndCenter(" + nZoom + "," + dLongitude + "," + dLatitude + ")");
    }

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    public double getDistance(double dLongitude1, double dLatitude1, double dLongitude2, double dLatitude2)
    {
        double dLat1 = Math.toRadians(dLatitude1);
        double dLat2 = Math.toRadians(dLatitude2);
        double dDLat = dLat2 - dLat1;
        double dDLon = Math.toRadians(dLongitude2 - dLongitude1);
        double a = Math.sin(dDLat / 2) * Math.sin(dDLat / 2)
                + Math.cos(dLat1) * Math.cos(dLat2) * Math.sin(dDLon / 2) * Math.sin(dDLon / 2);
        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * A disabled map takes no touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (!isEnabled())
            return false;
        return super.dispatchTouchEvent(ev);
    }

    private void runScript(String strScript)
    {
        if (m_bPageFinished)
            evaluateJavascript(strScript, null);
        else
            m_listPending.add(strScript);
    }

    /**
     * Called by the page on its own thread; the callback runs on the UI thread.
     */
    private class JsBridge
    {
        @JavascriptInterface
        public void onClickMarker(final String strId, final String strName, final String strLongitude, final String strLatitude)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_CallBack != null)
                        m_CallBack.onClickMarker(new Marker(strId, strName, strLongitude, strLatitude));
                }
            });
        }

        @JavascriptInterface
        public void onTouchBlank()
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_CallBack != null)
                        m_CallBack.onTouchBlank();
                }
            });
        }

        @JavascriptInterface
        public void onClickBlank()
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_CallBack != null)
                        m_CallBack.onClickBlank();
                }
            });
        }
    }
}
