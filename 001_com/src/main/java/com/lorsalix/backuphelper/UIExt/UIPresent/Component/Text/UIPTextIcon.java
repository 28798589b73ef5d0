/*
 * Presentation component whose draw paints nothing on the canvas and always returns true.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPTextIcon extends UIPresentBase {

    @Override
    public boolean draw(Canvas canvas, Paint paint) {
        return true;
    }
}
