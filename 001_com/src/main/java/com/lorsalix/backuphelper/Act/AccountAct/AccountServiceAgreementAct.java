/*
 * Shows the user agreement in a WebView from an HTML page bundled in the app's assets, with a
 * working dialog up from just before the load until onPageFinished. The lifecycle overrides pause
 * WebView timers while the activity is paused, resume them on resume, and destroy the WebView when
 * the activity is destroyed.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

public class AccountServiceAgreementAct extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account_serviceagreement);

        WebView wv = (WebView)findViewById(R.id.webview);

        WebSettings ws = wv.getSettings();
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        // setPluginState is only called below API 18, where that setting still exists.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            ws.setPluginState(WebSettings.PluginState.ON);

        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press
                // handling, such as text selection, does not start.
                return true;
            }
        });

        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                hideWorkingDlg();
            }
        });

        showWorkingDlg(getResources().getString(R.string.workingdlg_cmn_loading));

        wv.loadUrl("file:///android_asset/www/user_agreement.html");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        WebView wv = (WebView)findViewById(R.id.webview);
        // pauseTimers acts on every WebView in the process, not only this one.
        wv.pauseTimers();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        WebView wv = (WebView)findViewById(R.id.webview);
        wv.resumeTimers();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        WebView wv = (WebView)findViewById(R.id.webview);
        wv.setVisibility(View.GONE);
        wv.destroy();
    }
}
