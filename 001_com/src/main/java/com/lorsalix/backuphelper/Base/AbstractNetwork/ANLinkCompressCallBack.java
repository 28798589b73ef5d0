/*
 * Lets an implementer create ANCompresser instances and release them again later.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public interface ANLinkCompressCallBack
{
            public ANCompresser                 create();
            public boolean                      release(ANCompresser compresser);
}
