/*
 * Starts CleanProcessService without showing any UI, then finishes at once. When the launching
 * intent carries source bounds and the service reports it is ready, a shortcut animation is first
 * played over those bounds.
 */
package com.lorsalix.backuphelper.Act.DummyAct;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.AppUtils.ShortcutUtils;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Service.CleanProcessService;

public class CleanProcessDummyAct extends ActivityEx {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Lg.e("------------------->DummyAct onCreate() invoked.");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Rect rect = intent.getSourceBounds();
        // Source bounds are only present when the launcher supplies them; without them the
        // animation is skipped but the service still starts.
        if (rect != null && CleanProcessService.isCleanReady()) {
            ShortcutUtils.getInstance().playShortcutAnimation(rect);
        }
        startService(new Intent(this, CleanProcessService.class));
        finish();
    }
}
