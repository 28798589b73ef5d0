/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lorsalix.backuphelper.Base.Container;

class StringPool
{

}
