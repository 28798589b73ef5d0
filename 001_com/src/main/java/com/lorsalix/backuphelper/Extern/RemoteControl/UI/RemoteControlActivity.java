package com.lorsalix.backuphelper.Extern.RemoteControl.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Extern.RemoteControl.RemoteControl;
import com.lorsalix.backuphelper.R;

import java.util.ArrayList;

public class RemoteControlActivity extends ActivityEx
{
    private RemoteControl m_Logic = null;

    //view
    private TextView m_TextState = null;
    private EditText m_editPort = null;
    private AutoCompleteTextView m_editIP = null;
    private ArrayList<String> m_listIP = new ArrayList<String>();
    private ArrayAdapter<String> m_adapterAutoCompleteText = null;
    public static final String KEY_IP_SP = "IPS";
    private SharedPreferences m_sharedPreference = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_remotecontrol);

        m_TextState = (TextView)this.findViewById(R.id.text_state);
        m_editIP = (AutoCompleteTextView)this.findViewById(R.id.edit_ip);
        m_editPort = (EditText)this.findViewById(R.id.edit_port);

        m_editIP.setText(RemoteControl.strIPremote);
        m_editPort.setText("2000");

        // restore recorded Ip addresses
        m_sharedPreference = getSharedPreferences("IP", MODE_PRIVATE);
        String strIps = m_sharedPreference.getString(KEY_IP_SP, "");
        String[] arrIps = AlgoString.split(strIps, ",");
        if (arrIps != null) {
            for(int i = 0; i < arrIps.length; i++) {
                if(i == 0) {
                    m_editIP.setText(arrIps[i]);
                    // The first stored address replaces the text set above and also becomes the
                    // shared remote address.
                    RemoteControl.strIPremote = arrIps[i];
                }
                m_listIP.add(arrIps[i]);
            }
            }
        // The adapter wraps m_listIP, so the dropdown offers the stored addresses as suggestions.
        m_adapterAutoCompleteText = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, m_listIP);
        m_editIP.setAdapter(m_adapterAutoCompleteText);


        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // The text is only updated when connection info is present; otherwise the layout's default
        // text stays.
        if (wifi.getConnectionInfo() != null) {
            m_TextState.setText(  getResources().getString(R.string.widget_text_remotecontrol_currentwifiname)
                                + wifi.getConnectionInfo().getSSID());
        }

        AppMain application = (AppMain)getApplication();
        m_Logic = application.getLCC().GetRemoteControl();

        // Registers this screen with the shared logic, which can then call UpdateLinkState and
        // GetContext on it.
        m_Logic.SetLinkActivity(this);
    }

    public void onReconnect(View v)
    {
        // Both fields are checked before toString is called on them; an empty field still passes
        // and is caught later.
        if(m_editIP.getText() == null || m_editPort.getText() == null) {
            AppMain application = (AppMain)getApplication();
            application.getLCC().GetUIDv().popSysNotify(this, getResources().getString(R.string.widget_text_remotecontrol_inputerror));
            return;
        }

        String strIP = m_editIP.getText().toString();
        String strPort = m_editPort.getText().toString();


        // The address is recorded before the port is parsed, so it is saved even when the port is
        // invalid or the connection fails.
        updateIPRecords(strIP);

        int nPort;
        try {
            // Text that is not an integer ends the attempt with an input-error notice. A number
            // outside the port range is passed on unchanged.
            nPort = Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            AppMain application = (AppMain)getApplication();
            application.getLCC().GetUIDv().popSysNotify(this, getResources().getString(R.string.widget_text_remotecontrol_inputerror));
            return;
        }

        AppMain application = (AppMain)getApplication();
        // Any result not listed here gives no notice and leaves the state text unchanged.
        switch(m_Logic.Reconnect(strIP, nPort))
        {
            case CONNECTED:
            {
                application.getLCC().GetUIDv().popSysNotify(this, getResources().getString(R.string.widget_text_remotecontrol_existconnect));
                break;
            }
            case LOADING:
            {
                application.getLCC().GetUIDv().popSysNotify(this, getResources().getString(R.string.widget_text_remotecontrol_connecting));
                UpdateLinkState(getResources().getString(R.string.widget_text_remotecontrol_connecting));
                break;
            }
            case FAIL: {
                application.getLCC().GetUIDv().popSysNotify(this, getResources().getString(R.string.widget_text_remotecontrol_connectfailed));
                UpdateLinkState(getResources().getString(R.string.widget_text_remotecontrol_connectfailed));
                break;
            }
        }
    }

    public void UpdateLinkState(String strContext) {
        m_TextState.setText(strContext);
        return;
    }

    public Context GetContext() {
        return this;
    }

    public void updateIPRecords(String strIp) {

        /* replace the recorded ip string if it is new and has four parts */
        if(!m_listIP.contains(strIp)) {
            String[] strs = AlgoString.split(strIp, ".");
            if(strs.length != 4) {
                return;
            }
            // Clearing before adding leaves a single entry, which matches the single value written
            // to preferences below.
            m_listIP.clear();
            m_listIP.add(strIp);
            // A new adapter is attached so the dropdown shows the replaced list.
            m_adapterAutoCompleteText = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, m_listIP);
            m_editIP.setAdapter(m_adapterAutoCompleteText);
            SharedPreferences.Editor editor = m_sharedPreference.edit();
            editor.putString(KEY_IP_SP, strIp);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

}
