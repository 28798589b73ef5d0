/*
 * Stand-in for the WeChat (Tencent mm) SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: WeChat counts as not installed.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX
{
    public static class Req
    {
        /** Share to a chat. */
        public static final int WXSceneSession  = 0;
        /** Share to the moments timeline. */
        public static final int WXSceneTimeline = 1;

        public String           transaction;
        public WXMediaMessage   message;
        public int              scene = WXSceneSession;
    }
}
