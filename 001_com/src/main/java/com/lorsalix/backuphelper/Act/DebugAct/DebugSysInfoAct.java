package com.lorsalix.backuphelper.Act.DebugAct;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;

/**
 * Debug screen that lists the device, system, screen, storage and app version information.
 */
public class DebugSysInfoAct extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_sysinfo);

        TextView tv = (TextView)findViewById(R.id.textview);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());

        DisplayMetrics dm = getResources().getDisplayMetrics();

        StringBuilder sb = new StringBuilder();
        sb.append("Brand: ").append(Build.BRAND).append("\n");
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Model: ").append(Build.MODEL).append("\n");
        sb.append("Hardware: ").append(Build.HARDWARE).append("\n");
        sb.append("Board: ").append(Build.BOARD).append("\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Screen: ").append(dm.widthPixels).append(" x ").append(dm.heightPixels).append(", density ").append(dm.densityDpi).append("\n");
        sb.append("SD card: ").append(Util.getSizeDisplayString(Helper.GetSdFreeSpace())).append(" free of ").append(Util.getSizeDisplayString(Helper.GetSDAllSize())).append("\n");
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            sb.append("App version: ").append(pi.versionName).append(" (").append(pi.versionCode).append(")\n");
        }
        catch(Exception e)
        {
            sb.append("App version: Unknown\n");
        }

        tv.setText(sb.toString());
    }
}
