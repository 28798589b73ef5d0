/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public class ANEncryptioner
{
}
