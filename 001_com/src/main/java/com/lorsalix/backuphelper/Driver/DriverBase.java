/*
 * Base for drivers: holds the control center given at construction and requires initialize,
 * release and isInitialized, which CfgDriver implements as a flag toggle.
 */
package com.lorsalix.backuphelper.Driver;

import com.lorsalix.backuphelper.LogicControlCenter;

public abstract class DriverBase {
    private LogicControlCenter m_l = null;

    public DriverBase(LogicControlCenter l)
    {
        m_l = l;
    }

    public LogicControlCenter   getLCC() { return m_l; }

    public          abstract    boolean     initialize();
    public          abstract    boolean     release();
    public          abstract    boolean     isInitialized();
}
