/*
 * Groups an address, a purpose value and a port flag into one record, bound to a driver instance.
 */
package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;

class PerfectFlashConnDriver$1AddrPurposePair
{
    ANAddress addr;
    PerfectFlashConnDriver.ANLINK_PURPOSE ap;
    int nPortFlag;

    final PerfectFlashConnDriver driver;

    /**
     * Only the driver is set here; addr and ap stay null and nPortFlag zero until assigned.
     */
    PerfectFlashConnDriver$1AddrPurposePair(PerfectFlashConnDriver perfectflashconndriver)
    {
        super();
        driver = perfectflashconndriver;
    }
}
