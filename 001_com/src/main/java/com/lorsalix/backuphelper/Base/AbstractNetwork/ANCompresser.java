/*
 * Declares an empty class; ANLinkCompressCallBack creates and releases its instances.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public class ANCompresser
{
}
