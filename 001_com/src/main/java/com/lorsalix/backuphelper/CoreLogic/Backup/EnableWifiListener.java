/*
 * Tracks whether Wi-Fi is enabled and connected, keeping the answer in m_bConnectWifi for
 * GetConnectWifi. Register sets the flag from the WifiManager's current state and then subscribes
 * to Wi-Fi state broadcasts, which onReceive turns into flag updates. Unregister stops the
 * broadcasts and clears the flag.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EnableWifiListener extends BroadcastReceiver
{
    public WifiManager  m_WifiManager;

    protected Context   m_Context;
    protected boolean   m_bConnectWifi;
    /**
     * Prevents registering or unregistering twice, since Android throws when unregistering a
     * receiver that is not registered.
     */
    protected boolean   m_bReigstered;


    public EnableWifiListener( Context context )
    {
        m_Context           = context;
        m_bReigstered       = false;
        m_bConnectWifi      = false;
        this.m_WifiManager  = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals( intent.getAction())){
            // A missing extra defaults to 0, which equals WIFI_STATE_DISABLING and so clears the
            // flag.
            int wifiState = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, 0 );

            switch (wifiState)
            {
                case WifiManager.WIFI_STATE_ENABLED:
                {
                    // After an enabled broadcast, Wi-Fi counts as connected when getConnectionInfo
                    // returns non-null; Register also requires a non-null SSID.
                    WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
                    SetConnectWifi( (wifiInfo != null),true);
                    break;
                }

                case WifiManager.WIFI_STATE_DISABLED:
                case WifiManager.WIFI_STATE_DISABLING:
                    SetConnectWifi( false,true);
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                default:
                    break;
            }
        }
    }

    public void Register()
    {
        if( !m_bReigstered )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "android.net.wifi.WIFI_STATE_CHANGED" );

            WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
            // Sets the starting flag from the current state: enabled, with connection info and a
            // non-null SSID.
            SetConnectWifi( ( m_WifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && wifiInfo != null && wifiInfo.getSSID() != null ), false );

            m_bReigstered = true;
            m_Context.registerReceiver(this, filter);
        }
    }

    public void Unregister()
    {
        if( m_bReigstered )
        {
            m_Context.unregisterReceiver( this );
            m_bReigstered   = false;
            SetConnectWifi( false, false );
        }
    }

    public boolean GetConnectWifi()
    {
        return m_bConnectWifi;
    }

    /**
     * Stores the new value only when it differs from the current one.
     */
    public void SetConnectWifi( boolean bConnectWifi, boolean bNotify )
    {
        if( m_bConnectWifi != bConnectWifi )
        {
            m_bConnectWifi = bConnectWifi;
        }
    }
}
