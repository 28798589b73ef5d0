/*
 * Draws nothing on the canvas, and its draw method always returns true.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgWeightGraph extends UIPresentBase
{
    @Override
    public boolean draw(Canvas canvas, Paint paint)
    {
        return true;
    }
}
