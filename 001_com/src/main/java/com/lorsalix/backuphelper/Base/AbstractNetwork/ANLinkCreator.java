/*
 * Abstract factory: subclasses create an ANLink for an AN and release it again.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public abstract class ANLinkCreator
{
            abstract public ANLink              CreateANLink(AN an, ANLinkDesc desc);
            abstract public boolean             ReleaseANLink(AN an, ANLink link);
}
