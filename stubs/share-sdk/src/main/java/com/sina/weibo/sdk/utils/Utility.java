/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility
{
    /**
     * A new unique id for a shared object.
     */
    public static String generateGUID()
    {
        return UUID.randomUUID().toString();
    }
}
