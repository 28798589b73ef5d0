/*
 * Bundles an activation condition with collection limits and copies them deeply: copyFrom replaces
 * each member with a clone of the source's member, keeping null as null, and clone builds a fresh
 * instance through copyFrom.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol;

import com.lorsalix.backuphelper.Base.Common.Copyable;

public class BackstageWorkParam implements Cloneable, Copyable
{
    public BackstageWorkActiveCondition activeCond;
    public CollectParam collectParam;

    @Override
    public boolean copyFrom(Copyable src)
    {
        BackstageWorkParam srcInfo = (BackstageWorkParam) src;

        if (srcInfo.activeCond == null)
        {
            activeCond = null;
        }
        else
        {
            // Both nested classes copy only primitives, so the result shares no object with src.
            activeCond = srcInfo.activeCond.clone();
        }

        if (srcInfo.collectParam == null)
        {
            collectParam = null;
        }
        else
        {
            collectParam = srcInfo.collectParam.clone();
        }

        return true;
    }

    @Override
    public BackstageWorkParam clone()
    {
        BackstageWorkParam temp = new BackstageWorkParam();
        temp.copyFrom(this);
        return temp;
    }
}
