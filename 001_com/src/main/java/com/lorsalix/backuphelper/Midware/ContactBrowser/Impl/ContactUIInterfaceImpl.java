/*
 * Lets the contact browser import contact records through the shared TelBookUIInterface call,
 * handing all of the work to ContactCommon.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Impl;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Interface.TelBookUIInterface;

public class ContactUIInterfaceImpl implements TelBookUIInterface<ContactCommon.ContactInfo>{

    @Override
    public boolean importInfo(Context context,ArrayListEx<ContactCommon.ContactInfo> srcInfos, KeepWorkCallBack kwcb, TaskProgressCallBack taskProgressCallBack){
       // This restores in MERGE_LOCALRESERVE mode with a null last argument and passes both
       // callbacks through unchanged. Any DATA_SET_RESULT other than SUCCESS comes back as false.
       return (ContactCommon.ImportInfos(context,srcInfos, Common.RESTORE_MODE.MERGE_LOCALRESERVE,kwcb,taskProgressCallBack,null) == Common.DATA_SET_RESULT.SUCCESS);
    }
}
