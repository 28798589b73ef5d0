/*
 * Closes itself immediately; if it is the only activity on ActivityStack, it first starts MainAct
 * so the app keeps a screen.
 */
package com.lorsalix.backuphelper.Act.FunctionAct;

import android.content.Intent;
import android.os.Bundle;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.ActivityStack;
import com.lorsalix.backuphelper.Act.MainAct;

public class ImmediateFinishAct extends ActivityEx {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ActivityStack.size() == 1) {
            Intent intent = new Intent(this, MainAct.class);
            startActivity(intent);
        }

        finish();
    }
}
