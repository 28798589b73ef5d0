package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCreator;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;

/**
 * Hands out one prepared link for every request, ignoring the network and description; the link
 * stays in m_ANLink and is never created or freed here.
 */
class PerfectFlashConnDriver$1ANLinkManager extends ANLinkCreator
{
    ANLink m_ANLink;

    final PerfectFlashConnDriver driver;

    PerfectFlashConnDriver$1ANLinkManager(PerfectFlashConnDriver perfectflashconndriver)
    {
        super();
        driver = perfectflashconndriver;
    }

    public ANLink CreateANLink(AN an, ANLinkDesc anlinkdesc)
    {
        return m_ANLink;
    }

    /**
     * Always reports success because this creator does not own the link it returns.
     */
    public boolean ReleaseANLink(AN an, ANLink anlink) {
        return true;
    }
}
