/*
 * Opens a debug self-check screen that only inflates its layout; no behavior is attached in this
 * class.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.os.Bundle;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

public class DebugSelfCheckAct extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_selfcheck);
    }
}
