/*
 * Fills the whole canvas with the base color, which the constructor gives a default value that
 * callers can replace through setColor.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgColor extends UIPresentBase {

    public UIPBkgColor()
    {
        super();
        setColor(0xFF108020);
    }

    @Override
    public boolean draw(Canvas c, Paint p)
    {
        c.drawColor(getColor());
        return true;
    }

}
