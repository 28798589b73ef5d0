/*
 * Declares an empty class with no fields or methods.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public class ASSessionPC
{
}
