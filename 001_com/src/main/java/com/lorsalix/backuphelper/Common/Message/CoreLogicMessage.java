/*
 * Envelope whose untyped Object payload the receiver must cast, plus an ID, serial and mask.
 */
package com.lorsalix.backuphelper.Common.Message;

public class CoreLogicMessage
{
    public int      nMessageID;
    public Object   objMsg;
    public int      nSerialNumber;
    public int      nExterdMask;
}
