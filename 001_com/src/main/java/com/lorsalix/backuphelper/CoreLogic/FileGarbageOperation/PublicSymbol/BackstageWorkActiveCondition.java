/*
 * Holds the battery percentage and the nEscape value as two plain ints; clone makes a new instance
 * and fills it through copyFrom, so the two objects share nothing.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol;

import com.lorsalix.backuphelper.Base.Common.Copyable;

public class BackstageWorkActiveCondition implements Cloneable, Copyable
{
    public int              nBatteryPercent;        // 电池电量
    public int              nEscape;

    @Override
    public boolean copyFrom(Copyable src)
    {
        // The unchecked cast throws ClassCastException for any other Copyable type; the method
        // always returns true.
        BackstageWorkActiveCondition srcInfo = (BackstageWorkActiveCondition) src;
        nBatteryPercent     = srcInfo.nBatteryPercent;
        nEscape             = srcInfo.nEscape;
        return true;
    }

    @Override
    public BackstageWorkActiveCondition clone()
    {
        BackstageWorkActiveCondition temp = new BackstageWorkActiveCondition();
        temp.copyFrom(this);
        return temp;
    }
};
