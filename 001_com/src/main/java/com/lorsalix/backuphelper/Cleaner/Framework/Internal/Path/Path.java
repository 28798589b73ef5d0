/*
 * Contract for a path: an integer id and raw path string, parcelable and cloneable.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path;

import android.os.Parcelable;

/**
 * 描述一个需要扫描的路径
 * */
public interface Path extends Parcelable, Cloneable {

    int getId();

    String getRawPath();
}
