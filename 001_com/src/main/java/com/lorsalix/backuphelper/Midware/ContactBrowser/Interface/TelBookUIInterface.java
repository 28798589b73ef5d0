/*
 * Declares the single import call the telephone-book browser uses, generic over the record type,
 * so contact, call and SMS lists share one entry point.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Interface;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public interface TelBookUIInterface<T> {

    boolean importInfo(Context context, ArrayListEx<T> srcInfos, KeepWorkCallBack kwcb, TaskProgressCallBack taskProgressCallBack);
}
