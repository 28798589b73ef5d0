/*
 * Stand-in part: the status codes the servers answer with, the wire values of the app's
 * Driver/NetworkDriver/ErrorCode. 0 is FALSE and 1 TRUE (sign-in answers those), 2 is OK.
 */
package com.lorsalix.stubs.servers;

public class Status
{
    public static final short FALSE                 = 0;
    public static final short TRUE                  = 1;
    public static final short OK                    = 2;
    public static final short OVERTIME              = 4;
    public static final short REPEAT_ACCOUNT        = 21;
    public static final short REPEAT_PHONENUMBER    = 22;
    public static final short REPEAT_MAILADDRESS    = 23;
    public static final short INVALID_PARAM         = 24;
    public static final short INVALID_ACCOUNT       = 25;
    public static final short PASSWORD_ERROR        = 26;
    public static final short CONTENT_REPEAT        = 27;
    public static final short NOT_EXIST             = 28;
    public static final short NOBINDED_PHONENUMBER  = 29;
    public static final short NOBINDED_MAILADDRESS  = 30;
}
