/*
 * Describes settings for an AN: two public fields with defaults, native reset and check methods,
 * and the flush-direction enum.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

import com.lorsalix.backuphelper.Base.Common.PlatformTools;

public class ANDesc
{
    static
    {
        // Runs once when ANDesc is first initialized, before any of its native methods can be
        // linked.
        System.loadLibrary(PlatformTools.PATH_ABSTRACT_NETWORK_LIBS);
    }

            native public void              reset();
            native public boolean           check();

    public  enum    AN_FLUSH_TYPE
            {
                AFT_SEND,   AFT_RECV,   AFT_SENDRECV,
            };

            public  char                    m_bMultiThread      = 1;
            public  int                     m_uWorkThreadCount  = 2;
}
