/*
 * Tracks whether Wi-Fi is switched on by listening for Wi-Fi state broadcasts. Register seeds the
 * flag from WifiManager.isWifiEnabled and then subscribes. onReceive updates the flag as the state
 * changes, and Unregister unsubscribes and clears it. GetConnectWifi reads the result.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class EnableWifiListener extends BroadcastReceiver
{
    /**
     * Stops Register from subscribing twice and Unregister from removing a receiver that is not
     * registered, which Context.unregisterReceiver rejects with an exception.
     */
    protected boolean           m_bRegistered;
    protected boolean           m_bConnectWifi;
    protected Context           m_Context;

    public WifiManager          m_WifiManager;

    public EnableWifiListener(Context context)
    {
        m_Context = context;
        m_bRegistered = false;
        m_bConnectWifi = false;

        m_WifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) )
        {
            // A missing extra defaults to 0, which equals WIFI_STATE_DISABLING, so it counts as
            // off. ENABLING and UNKNOWN leave the flag unchanged.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0))
            {
                case WifiManager.WIFI_STATE_ENABLED:
                    SetConnectWifi(true, true);
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                case WifiManager.WIFI_STATE_DISABLING:
                    SetConnectWifi(false, true);
                    break;

                default:
                    break;
            }
        }
    }

    public void Register()
    {
        if ( !m_bRegistered )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            // The flag is seeded before registering, so it holds the right value even before the
            // first broadcast arrives.
            SetConnectWifi(m_WifiManager.isWifiEnabled(), false);

            m_bRegistered = true;

            m_Context.registerReceiver(this, filter);
        }
    }

    public void Unregister()
    {
        if ( m_bRegistered )
        {
            m_Context.unregisterReceiver(this);

            m_bRegistered = false;
            // After unregistering, no broadcasts update the flag, so it is forced to false.
            SetConnectWifi(false, false);
        }
    }

    public boolean GetConnectWifi()
    {
        return m_bConnectWifi;
    }

    public void SetConnectWifi(boolean bConnect, boolean bNotify)
    {
        if ( m_bConnectWifi != bConnect )
        {
            m_bConnectWifi = bConnect;
        }
    }

}
