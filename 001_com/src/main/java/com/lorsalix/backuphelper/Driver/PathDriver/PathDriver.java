/*
 * Driver that only tracks an initialized flag, so initialize and release each succeed once per
 * cycle and return false when called in the wrong state.
 */
package com.lorsalix.backuphelper.Driver.PathDriver;

import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.LogicControlCenter;

public class PathDriver extends DriverBase
{
    //----------------------------------------------------------------------------------------------------
    // 构造、初始化、析构
    public PathDriver(LogicControlCenter pLCC)
    {
        super(pLCC);
    }

    @Override
    public boolean initialize()
    {
        boolean bResult = true;

        if (isInitialized()) {
            // Calling initialize again before release fails and leaves the flag set.
            bResult = false;
        } else {
            m_bInitialized = true;

        }

        return bResult;
    }

    @Override
    public boolean release()
    {
        // Releasing a driver that is not initialized returns false and changes nothing.
        boolean bResult = false;

        if (isInitialized()) {
            m_bInitialized = false;
            bResult = true;
        }

        return bResult;
    }

    @Override
    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    //----------------------------------------------------------------------------------------------------
    // 成员变量
    private boolean m_bInitialized;
}
