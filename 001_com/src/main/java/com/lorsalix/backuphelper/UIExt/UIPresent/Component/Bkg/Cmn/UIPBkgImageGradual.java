/*
 * Draws nothing: draw only returns true, so the canvas is left unchanged when this is used as a
 * background.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgImageGradual extends UIPresentBase {

    @Override
    public boolean draw(Canvas c, Paint p)
    {
        return true;
    }

}
