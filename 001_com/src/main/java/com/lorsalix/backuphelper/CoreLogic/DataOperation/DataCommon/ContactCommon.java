/*
 * Backs up and restores the device's contacts through the Android contacts provider and a binary
 * file written with BinFileHelper. GetLocalInfos reads raw contacts and their phone, email,
 * organization and photo rows into a ContactInfoMaps, which files each ContactInfo under its
 * display name and keeps unique names and repeated names in separate maps; CombineRawContact then
 * folds raw contacts that belong to the same contact. Export flattens those maps, and
 * DumpToOutputStream writes a version, a count and one record per contact, which
 * LoadFromInputStream and ReadContact read back in the same field order. Import loads a file or
 * list into the maps and, in the merge modes, trims entries that match local contacts through
 * ResolveConflict. It then turns each entry into ContentProviderOperations applied in batches, and
 * in REPLACE mode deletes the old raw contacts afterwards. The remaining methods format or look up
 * names, numbers, dates, durations and phone types.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lorsalix.backuphelper.Base.Algo.AlgoCompare;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Common.RESTORE_MODE;
import com.lorsalix.backuphelper.Common.Common.SingleInfo;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon.ContactInfo.EmailInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon.ContactInfo.OrganizationInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon.ContactInfo.PhoneInfo;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/*************************************************
 *
 * 类名：		ContactCommon
 * 说明：       联系人公共接口类
 *
 *************************************************/
public class ContactCommon {

    //最大操作数
    private static final int OPS_MAX_COUNT = 450;

    //用于对联系人列表按照id进行排序
    private static ContactInfoComparetorById    s_Comparetor = new ContactInfoComparetorById();

    /*
     * 从文件中导入联系人，注意该函数不能被主线程调用
     * 参数：
     * 		String strFilePath：文件路径
     * 		RESTORE_MODE eMode：冲突解决模式
     * 		KeepWorkCallBack kwcb：保持工作回调
     * 		TaskProgressCallBack pgrItem：项进度
     * 		TaskProgressCallBack pgrProcess：总进度
     * 返回值：
     * 		Common.DATA_SET_RESULT：错误码
    */
    public static DATA_SET_RESULT ImportFile(Context context, String strFilePath, RESTORE_MODE eMode,KeepWorkCallBack kwcb, TaskProgressCallBack pgrItem,TaskProgressCallBack pgrProcess) {

        // Both public import paths end in the private map-based ImportInfos; a file that is
        // missing or cannot be parsed yields FAIL before the contacts provider is touched.
        ContactInfoMaps mapsInfosBackup = new ContactInfoMaps();

        // The true flag empties the maps first, so only the file's records are imported.
        if (!LoadFromFile(strFilePath, mapsInfosBackup, true)) {
            return DATA_SET_RESULT.FAIL;
        }

       return ImportInfos(context, mapsInfosBackup, eMode, kwcb, pgrItem, pgrProcess);

    }

    /*
     * 导入联系人列表，实际的导入工作，注意改函数不能被主线程调用
     * 参数：
     * 		ArrayListEx<ContactInfo> listInfos：联系人列表
     * 		RESTORE_MODE eMode：冲突解决模式
     * 		KeepWorkCallBack kwcb：保持工作回调
     * 		TaskProgressCallBack pgrItem：项进度
     * 		TaskProgressCallBack pgrProcess：总进度
     * 返回值：
     * 		Common.DATA_SET_RESULT：错误码
    */
    public static DATA_SET_RESULT ImportInfos(Context context, ArrayListEx<ContactInfo> listInfos,RESTORE_MODE eMode,KeepWorkCallBack kwcb, TaskProgressCallBack pgrItem, TaskProgressCallBack pgrProcess) {

        // The total is the input list size, while the map-based overload raises the current value
        // once per contact it passes to FillOps, including contacts FillOps skips because they
        // hold no data.
        if (pgrItem != null) {
            pgrItem.SetTotalProgress(listInfos.size());
        }

        ContactInfoMaps mapsInfosBackup = new ContactInfoMaps();

        // Loadfromlist fails only for a null list; contacts whose display name repeats go to
        // mapInfoListBackup and the rest to mapInfoBackup.
        if (!mapsInfosBackup .Loadfromlist(listInfos)) {
            return DATA_SET_RESULT.FAIL;
        }

        return ImportInfos(context, mapsInfosBackup, eMode, kwcb, pgrItem, pgrProcess);
    }


    /*
     * 这是上面两个导入函数的被调用函数，实际的导入工作，注意改函数不能被主线程调用
     * 参数：
     * 		ContactInfoMaps mapsInfosBackup：要导入的联系人表
     * 		RESTORE_MODE eMode：冲突解决模式
     * 		KeepWorkCallBack kwcb：保持工作回调
     * 		TaskProgressCallBack pgrItem：项进度
     * 		TaskProgressCallBack pgrProcess：总进度
     * 返回值：
     * 		Common.DATA_SET_RESULT：错误码
    */
    private static DATA_SET_RESULT ImportInfos(Context context, ContactInfoMaps mapsInfosBackup, RESTORE_MODE eMode, KeepWorkCallBack kwcb, TaskProgressCallBack pgrItem, TaskProgressCallBack pgrProcess) {

        // The body runs as a do-while(false) so every failure can break to the single cursor-close
        // and result step at the end. Only bExistException decides FAIL, so stopping through kwcb
        // still ends as SUCCESS.
        boolean bExistException = false;
        int     nSucceed        = 0;

        // All raw contacts are queried here, before any insert, and in REPLACE mode the rows of
        // this cursor are the ones deleted at the end.
        Cursor cursorRawContact = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID }, null, null, null);

        do {
            if (cursorRawContact == null) {
                bExistException = true;
                break;
            }

            // In the merge modes the device contacts are read and ResolveConflict removes from
            // each matching backup entry the phones, emails and organizations the device already
            // has, and copies the local raw id into it, so FillOps appends to that local raw
            // contact instead of creating a new one.
            if (eMode == RESTORE_MODE.MERGE_LOCALDISCARD || eMode == RESTORE_MODE.MERGE_LOCALRESERVE) {
                ContactInfoMaps mapsInfoLocal = new ContactInfoMaps();

                if (!GetLocalInfos(context, mapsInfoLocal, true)) {
                    bExistException = true;
                    break;
                }

                ResolveConflict(mapsInfoLocal, mapsInfosBackup, eMode);
            }

            // Stopping at this point returns SUCCESS without any change to the provider.
            if (kwcb != null && !kwcb.CheckNeedKeepWorking()) {
                break;
            }

            ContentValues values = new ContentValues();
            // ops is the one pending batch shared by the insert loops and the REPLACE deletion
            // below; UpdateDatabase empties it after each apply.
            ArrayListEx<ContentProviderOperation> ops = new ArrayListEx<ContentProviderOperation>();

            Collection<ContactInfo>         colInfos;
            Collection<ArrayListEx<ContactInfo>> colInfoslists;

            // Entries with a unique display name are queued first, then each group of entries
            // sharing a name.
            colInfos = mapsInfosBackup.mapInfoBackup.values();
            Iterator<ContactInfo> itInfos = colInfos.iterator();
            ContactInfo           infoData;


            while (itInfos.hasNext() &&(kwcb == null || kwcb.CheckNeedKeepWorking())) {
                infoData = itInfos.next();

                // FillOps adds all of one contact's operations before the size check below, so a
                // raw-contact insert and the data rows that back-reference its index always go out
                // in the same batch.
                FillOps(values, ops, infoData, context);

                if(pgrItem != null) {
                    pgrItem.SetItemNameString(infoData.strDisplayName);
                }

                if (pgrProcess != null) {
                    pgrProcess.SetItemNameString(infoData.strDisplayName);
                }

                // The batch is applied once it exceeds OPS_MAX_COUNT (450), checked after a whole
                // contact: with 448 pending and a contact adding 5, a 453-operation batch is
                // applied. UpdateDatabase empties ops whether or not it succeeds, so the next
                // contact's back-reference indices start from 0 again.
                if (ops.size() > OPS_MAX_COUNT) {
                    if (!UpdateDatabase(context,ops)) {
                        bExistException = true;
                        break;
                    }
                }

                // Counts contacts queued so far, not contacts already committed to the provider.
                nSucceed++;

                if (pgrItem != null) {
                    pgrItem.SetCurrentProgress(nSucceed);
                }

            }

            // A failed apply in the first loop ends the import here, before any further insert or
            // deletion.
            if (bExistException) {
                break;
            }

            // Applies the remainder of the first loop, including operations queued before a stop
            // request.
            if (!ops.isEmpty()) {
                if (!UpdateDatabase(context,ops)) {
                    bExistException = true;
                    break;
                }
            }

            colInfoslists = mapsInfosBackup.mapInfoListBackup.values();

            Iterator<ArrayListEx<ContactInfo>>  itInfoslist = colInfoslists.iterator();
            ArrayListEx<ContactInfo>            listInfoData;

            // Each value is a group of backup contacts sharing one display name; every member is
            // inserted as its own contact.
            while (itInfoslist.hasNext()) {
                listInfoData = itInfoslist.next();

                for (ContactInfo info:listInfoData) {
                    // This break leaves only the inner loop; each remaining group then breaks at
                    // its first member, so the outer loop just runs out.
                    if (kwcb != null && !kwcb.CheckNeedKeepWorking()) {
                        break;
                    }

                    if (pgrItem != null) {
                        pgrItem.SetItemNameString(info.strDisplayName);
                    }

                    if (pgrProcess != null) {
                        pgrProcess.SetItemNameString(info.strDisplayName);
                    }

                    // Same batching rule as the first loop: the size check follows a whole
                    // contact, keeping its back references inside one batch.
                    FillOps(values, ops, info, context);

                    if(ops.size() > OPS_MAX_COUNT) {
                        if (!UpdateDatabase(context,ops)) {
                            bExistException = true;
                            break;
                        }
                    }

                    nSucceed++;

                    if (pgrItem != null) {
                        pgrItem.SetCurrentProgress(nSucceed);
                    }
                }
            }

            // A failed apply in the group loop makes the import stop here, so the REPLACE deletion
            // below does not run.
            if (bExistException) {
                break;
            }

            // The last partial batch of inserts is applied before any deletion starts.
            if (!ops.isEmpty()) {
                if (!UpdateDatabase(context,ops)) {
                    bExistException = true;
                    break;
                }
            }

            // In REPLACE mode the old raw contacts are removed only after every backup contact has
            // been inserted, so a failed insert leaves the device's existing contacts in place.
            if (eMode == RESTORE_MODE.REPLACE) {
                ops.clear();

                //删除原始联系人
                int    nColIndex = cursorRawContact.getColumnIndex(ContactsContract.RawContacts._ID);

                // An empty raw-contact cursor means there is nothing to delete and the import
                // succeeds.
                if (cursorRawContact.getCount() > 0) {
                    boolean bSucc = cursorRawContact.moveToFirst();

                    if (bSucc) {

                        // Each raw contact is deleted through its own _ID selection; for an id of
                        // 42 the selection reads "_id = 42".
                        String strFormater = ContactsContract.RawContacts._ID + " = %d";

                        do {
                            // A stop request ends the deletion loop, but deletions already queued
                            // are still applied by the flush after the loop.
                            if ((kwcb != null && !kwcb.CheckNeedKeepWorking())) {
                                break;
                            }

                            String strTemp = String.format(strFormater, cursorRawContact.getInt(nColIndex));

                            //删除内容
                            ops.add(ContentProviderOperation
                                    .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                                    .withSelection(strTemp, null)
                                    .build());

                            // The deletion batch is applied once it exceeds 450 operations, the
                            // same limit as the inserts.
                            if(ops.size() > OPS_MAX_COUNT) {
                                if (!UpdateDatabase(context,ops)) {
                                    bExistException = true;
                                    break;
                                }
                            }

                            if (!cursorRawContact.moveToNext()) {
                                break;
                            }

                        } while (true);

                        // Applies the remaining deletions.
                        if (!ops.isEmpty()) {
                            if (!UpdateDatabase(context,ops)) {
                                bExistException = true;
                                break;
                            }
                        }

                    } else {
                        // moveToFirst failing on a cursor whose count is above zero is treated as
                        // an error.
                        bExistException = true;
                        break;
                    }
                }
            }

        } while (false);

        // The cursor is closed on every path, since all exits from the do-while land here.
        if (cursorRawContact != null) {
            cursorRawContact.close();
        }

        return (bExistException? DATA_SET_RESULT.FAIL: DATA_SET_RESULT.SUCCESS);

    }

    /*
     * 导出到文件，注意改函数不能被主线程调用
     * 参数：
     * 		String strExportPath：文件路径
     * 		TaskProgressCallBack pgr：总进度
     * 返回值：
     * 		int：成功返回0，失败返回-1
    */
    public static int     ExportFile(Context context, String strExportPath, TaskProgressCallBack pgr) {

        // Marks the progress as a contact task before anything is read.
        if (pgr != null) {
            pgr.SetBakType(BAK_TYPE.CONTACT);
        }

        // When the path check returns false the existing file content is cleared; DumpToFile later
        // deletes and recreates the file in any case.
        if (!Util.MakeSureExistPathAndNoExistFile(strExportPath)) {
            Util.ClearFileContent(strExportPath);
        }

        ContactInfoMaps    mapInfos = new ContactInfoMaps();

        // Reads and merges the device contacts; a provider failure returns -1 before any record is
        // written.
        if( !GetLocalInfos( context ,mapInfos ,true)){
            return -1;
        }

        // Unique-name contacts come first in the map's key order, followed by each same-name
        // group.
        ArrayListEx<ContactInfo> listAllInfo		= mapInfos.GetContactInfoList();
        // DumpToFile returns 0 on success and -1 on any failure, so this method passes on 0 or -1.
        int nCountSuccess = DumpToFile( context, strExportPath, listAllInfo, pgr);
        if(nCountSuccess == -1)
            return -1;

        return nCountSuccess;

    }

    /*
     * 简化电话号码，目前去掉了空格，-，+86
     * 参数：
     * 		String strPhoneNumber：原始电话号码
     * 返回值：
     * 		String：简化过的电话号码
    */
    public static String ReducePhoneNumber( String strPhoneNumber ){
        // Removes every whitespace character, every hyphen and every "+86" wherever it appears:
        // "+86 123-4567" becomes "1234567".
        return strPhoneNumber.replaceAll("(\\s|-|\\+86)", "");
    }

    /*
     * 帮助函数：更新数据库
    */
    private static boolean UpdateDatabase(Context context,ArrayList<ContentProviderOperation> ops) {

        // Returns true only when applyBatch completes; a RemoteException or
        // OperationApplicationException is logged and gives false, and any other exception
        // propagates to the caller.
        boolean   bExistException = false;

        try {

            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {

                bExistException = true;
                Lg.e(e);

                return (bExistException != true);
            } catch (OperationApplicationException e) {

                bExistException = true;
                Lg.e(e);

                return (bExistException != true);
            }

        } finally {
            // The finally empties ops on every outcome, so callers can keep adding to the same
            // list; the operations of a failed batch are not applied again.
            ops.clear();
        }

        return (bExistException != true);
    }

    /*
     * 帮助函数：将联系人内容填充到ops
    */
    private static void FillOps(ContentValues values,ArrayListEx<ContentProviderOperation> ops,ContactInfo info,Context context) {
        // 检查info是不是已经没有内容了，如果没有则直接返回
        if (info.HaveNoInfo()) {
            // Nothing is added when the name is null and the photo and all three lists are empty;
            // a default ContactInfo has an empty, not null, name, so it is still written.
            return;
        }

        // nRawContactInsertIndex is the position the RawContacts insert will take in ops, and
        // withValueBackReference uses it to read that insert's new row id: with 3 operations
        // already pending, the new raw contact is result 3 and every data row below refers to
        // index 3.
        int nRawID = 0;
        int nRawContactInsertIndex = ops.size();

        if (info.nRawId != 0) {
            nRawID = info.nRawId;
        }

        // A non-zero nRawId attaches the data rows to that existing raw contact and writes no name
        // row; ResolveConflict copies a local raw id into backup entries, while ReadContact leaves
        // it at 0.
        if (nRawID != 0) {// 说明该联系人就在原数据库中存在
            // All photo rows of the raw contact are deleted before the backup photo is inserted,
            // so it ends with that one photo.
            if (info.btPhoto != null) {

                StringBuilder strselection = new StringBuilder();

                strselection.append(ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ?");

                // 删除数据库照片
                String[] selectionargs = new String[]{String.valueOf(nRawID), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};

                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(strselection.toString(), selectionargs).build());

                //插入照片
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, nRawID).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, info.btPhoto).build());
            }

            // ***************************** 添加电话号码 *************************************
            if (info.listPhones != null) {
                // In the merge modes these phones have already had the device's matching numbers
                // removed by ResolveConflict.
                for (PhoneInfo phone : info.listPhones) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, nRawID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.strNumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.nType)
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.strLable)
                            .build());
                }
            }
            // **************************** 添加电子邮件 **************************************
            if (info.listEmails != null) {
                for (EmailInfo email : info.listEmails) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, nRawID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email.strEmail)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.nType)
                            .build());

                }
            }

            // *************************** 添加公司地址信息 ************************************************
            if (info.listOrgs != null) {
                for (OrganizationInfo org : info.listOrgs) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, nRawID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org.strName)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, org.strPosition)
                            .build());
                }
            }
        }else {// 数据库中不存在，或者是重名联系人

            // ************************ 创建一个空的联系人并获得该联系人的id ************************************
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            //插入基本信息
            if (info.strDisplayName != null) {
                // The raw contact inserted just above has null account type and name; the name
                // row, like every data row below, takes its RAW_CONTACT_ID from that insert's
                // result through the back reference.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, nRawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, info.strDisplayName).build());
            }

            // The photo bytes are written as-is into the Photo row of the new raw contact.
            if (info.btPhoto != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, nRawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, info.btPhoto)
                        .build());
            }
            // ***************************** 添加电话号码 *************************************

            if (info.listPhones != null) {
                // Each phone keeps its stored type and label, and the number is written without
                // reduction.
                for (PhoneInfo phone : info.listPhones) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, nRawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.strNumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.nType)
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.strLable)
                            .build());
                }
            }

            // **************************** 添加电子邮件 **************************************
            if (info.listEmails != null) {
                for (EmailInfo email : info.listEmails) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, nRawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email.strEmail)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.nType)
                            .build());

                }
            }

            // *************************** 添加公司地址信息 ************************************************
            if (info.listOrgs != null) {
                for (OrganizationInfo org : info.listOrgs) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, nRawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org.strName)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, org.strPosition)
                            .build());
                }
            }
        }
    }

    /*
     * 获取本机所有联系人，注意该函数的返回值中联系人所属的raw_contact联系人可能存在重复的记录，需要再此基础上整理一下该结构中的内容才可以正式使用
     * 参数：
     * 		Context context：上下文
     * 		ContactInfoMaps mapInfos：联系人表
     * 		boolean isClean：是否先清空mapInfos
     * 返回值：
     * 		boolean：是否成功
    */
    public static boolean GetLocalInfos(Context context,ContactInfoMaps mapInfos,boolean isClean) {

        // With isClean false, the raw contacts read here are added to whatever the maps already
        // hold.
        if (isClean) {
            mapInfos.mapInfoBackup.clear();
            mapInfos.mapInfoListBackup.clear();
        }

        // mapContactNames maps a contact _ID to its display name; it links data rows, which carry
        // CONTACT_ID, to the map keys, which are display names.
        TreeMapEx<Integer, String>      mapContactNames = new TreeMapEx<Integer, String>();
        ContentResolver                 resolver        = context.getContentResolver();
        boolean                         bResult         = true;
        Cursor                          cursorContact   = null;
        Cursor                          cursorRawContact= null;
        Cursor                          cursorPhone     = null;
        Cursor                          cursorPhoto     = null;
        Cursor                          cursorEmail     = null;
        Cursor                          cursorOrg       = null;
        boolean                         bCloseContact   = false;
        boolean                         bCloseRawContact= false;
        boolean                         bClosePhone   = false;
        boolean                         bClosePhoto     = false;
        boolean                         bCloseEmail     = false;
        boolean                         bCloseOrg       = false;


        try {
            do {
                //获取联系人用户名
                String[]  arrContactSelection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,};

                // Only the Contacts and RawContacts cursors are required; a null phone, photo,
                // email or organization cursor just leaves that kind of data out.
                cursorContact = resolver.query(ContactsContract.Contacts.CONTENT_URI, arrContactSelection, null, null, null);

                if (cursorContact == null) {
                    bResult = false;
                    break;
                }

                bCloseContact = true;

                StringBuilder strRawContactSelection = new StringBuilder();

                // Raw contacts whose CONTACT_ID is 0 or below are not read.
                strRawContactSelection.append(ContactsContract.RawContacts.CONTACT_ID + " > 0");

                String[]  arrRawContactProjection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};

                cursorRawContact= context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, arrRawContactProjection, strRawContactSelection.toString(),null, null);

                if (cursorRawContact == null) {
                    bResult = false;
                    break;
                }

                bCloseRawContact = true;

                String[]  arrPhoneProjection = {
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL};

                cursorPhone = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrPhoneProjection, null,null, null);

                String[]  arrPhotoProjection = {
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Photo.PHOTO};

                // Selects data rows whose PHOTO column is not the empty string.
                cursorPhoto = resolver.query(ContactsContract.Data.CONTENT_URI, arrPhotoProjection, ContactsContract.CommonDataKinds.Photo.PHOTO + " != ''", null, null);

                String[]  arrEmailProjection = {
                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.DATA};

                cursorEmail = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, arrEmailProjection, null,null, null);

                String[]  arrORGProjection = {
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.CommonDataKinds.Organization.TITLE};

                // Organization rows are picked by MIMETYPE from the generic Data table, unlike
                // phones and emails, which have their own URIs.
                String  strOrgSelection=ContactsContract.Data.MIMETYPE+ "='"
                        + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                        + "'";

                cursorOrg =resolver.query(ContactsContract.Data.CONTENT_URI,arrORGProjection,strOrgSelection,null,null);

                int nColIndexContactID= cursorContact.getColumnIndex(ContactsContract.Contacts._ID);
                int nColIndexContactName= cursorContact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                // Builds the id-to-name table first, because every later lookup needs a contact's
                // name.
                while (cursorContact.moveToNext()) {
                    mapContactNames.put(cursorContact.getInt(nColIndexContactID), cursorContact.getString(nColIndexContactName));
                }

                // Each cursor is closed and set to null as soon as it is read through, so the
                // catch block below closes only cursors that are still open.
                cursorContact.close();
                bCloseContact = false;

                cursorContact = null;

                int nColIndexRawCID= cursorRawContact.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                int nColIndexRawID = cursorRawContact.getColumnIndex(ContactsContract.RawContacts._ID);

                // Each raw contact becomes its own ContactInfo. Raw contacts of one contact share
                // its display name, so they always collide in PutContactInfo and end up together
                // in mapInfoListBackup, where CombineRawContact folds them later.
                while (cursorRawContact.moveToNext()) {
                    ContactInfo info = new ContactInfo();


                    info.nContactId = cursorRawContact.getInt(nColIndexRawCID);
                    info.nRawId     = cursorRawContact.getInt(nColIndexRawID);

                    // A contact id missing from the name table leaves the name at its default
                    // empty string; a null name from the provider is also turned into "".
                    if (mapContactNames.containsKey(info.nContactId)) {

                        info.strDisplayName = mapContactNames.get(info.nContactId);

                        if (info.strDisplayName == null) {
                            info.strDisplayName = "";
                        }
                    }
                    mapInfos.PutContactInfo(info);
                }

                cursorRawContact.close();
                bCloseRawContact = false;
                cursorRawContact = null;

                ContactInfo    rawInfo = null;

                if (cursorPhone != null) {

                    int nColIndexPRawCID= cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
                    int nColIndexPCID= cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    int nColIndexNumber= cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nColIndexNumberType= cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int nColIndexNumberlable= cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                    while (cursorPhone.moveToNext()) {

                        // A data row is attached by looking up its contact's name and then its raw
                        // id within that name; a row whose raw contact was not loaded gets null
                        // and is dropped.
                        rawInfo =mapInfos.GetContactInfo(cursorPhone.getInt(nColIndexPRawCID), mapContactNames.get(cursorPhone.getInt(nColIndexPCID)));

                        if(rawInfo!=null){
                            String strNumber = cursorPhone.getString(nColIndexNumber);
                            PhoneInfo rawInfoPhInfo = new PhoneInfo();
                            rawInfoPhInfo.nType = cursorPhone.getInt(nColIndexNumberType);
                            rawInfoPhInfo.strNumber = strNumber;
                            rawInfoPhInfo.strLable  = cursorPhone.getString(nColIndexNumberlable);
                            rawInfo.listPhones.add(rawInfoPhInfo);
                        }
                    }

                    cursorPhone.close();
                    bClosePhone = false;

                    cursorPhone = null;
                }

                if (cursorEmail != null) {


                    int nColIndexEmailCID= cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                    int nColIndexEmailRawID= cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID);
                    int nColIndexEmailType= cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                    int nColIndexEmail= cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                    while (cursorEmail.moveToNext()) {

                        // Same lookup as for phones: name from the contact id, then the entry with
                        // the matching raw id.
                        rawInfo = mapInfos.GetContactInfo(cursorEmail.getInt(nColIndexEmailRawID), mapContactNames.get(cursorEmail.getInt(nColIndexEmailCID)));

                        if (rawInfo != null) {

                            EmailInfo emailInfo = new EmailInfo();

                            emailInfo.nType = cursorEmail.getInt(nColIndexEmailType);
                            emailInfo.strEmail = cursorEmail.getString(nColIndexEmail);

                            rawInfo.listEmails.add(emailInfo);
                        }


                    }

                    cursorEmail.close();
                    bCloseEmail = false;
                    cursorEmail = null;

                }

                if (cursorOrg!=null) {


                    int nColIndexOrgCID= cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.CONTACT_ID);
                    int nColIndexOrgRawID= cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID);
                    int nColIndexOrgCompany= cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
                    int nColIndexOrgTitle= cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);

                    while (cursorOrg.moveToNext()) {

                        // Organization rows go through the same name-then-raw-id lookup.
                        rawInfo = mapInfos.GetContactInfo(cursorOrg.getInt(nColIndexOrgRawID), mapContactNames.get(cursorOrg.getInt(nColIndexOrgCID)));

                        if (rawInfo != null) {

                            OrganizationInfo orgInfo =new OrganizationInfo();

                            orgInfo.strName=cursorOrg.getString(nColIndexOrgCompany);
                            orgInfo.strPosition=cursorOrg.getString(nColIndexOrgTitle);
                            rawInfo.listOrgs.add(orgInfo);
                        }
                    }

                    cursorOrg.close();
                    bCloseOrg=false;
                    cursorOrg=null;
                }

                if (cursorPhoto != null) {


                    int nColIndexPhotoCID= cursorPhoto.getColumnIndex(ContactsContract.CommonDataKinds.Photo.CONTACT_ID);
                    int nColIndexPhotoRawID= cursorPhoto.getColumnIndex(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID);
                    int nColIndexPhoto= cursorPhoto.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                    while (cursorPhoto.moveToNext()) {

                        rawInfo = mapInfos.GetContactInfo(cursorPhoto.getInt(nColIndexPhotoRawID), mapContactNames.get(cursorPhoto.getInt(nColIndexPhotoCID)));

                        if (rawInfo != null) {

                            // A later photo row for the same raw contact replaces an earlier one.
                            rawInfo.btPhoto = cursorPhoto.getBlob(nColIndexPhoto);
                        }
                    }

                    cursorPhoto.close();
                    bClosePhoto = false;
                    cursorPhoto = null;

                }

                // Merging runs only after all data rows are attached, because they are looked up
                // by raw id and merging removes entries.
                CombineRawContact(mapInfos);
            } while (false);
        } catch (Exception e) {
            // 出现异常时关闭所有游标，并返回false
            Lg.e(e);
            if (cursorContact != null) {
                cursorContact.close();
            }

            if (cursorRawContact != null) {
                cursorRawContact.close();
            }

            if (cursorPhone != null) {
                cursorPhone.close();
            }

            if (cursorPhoto != null) {
                cursorPhoto.close();
            }

            if (cursorEmail != null) {
                cursorEmail.close();
            }

            if (cursorOrg != null) {
                cursorOrg.close();
            }

            // Any exception closes the cursors and reports failure, so callers do not use partial
            // data as if it were complete.
            return false;
        }

        // These close a cursor left open by an early break, such as the Contacts cursor when the
        // RawContacts query returns null.
        if (bCloseContact) {
            cursorContact.close();
        }

        if (bCloseRawContact) {
            cursorRawContact.close();
        }

        if(bClosePhone){
            cursorPhone.close();
        }

        if(bClosePhoto){
            cursorPhoto.close();
        }

        if(bCloseEmail){
            cursorEmail.close();
        }

        if(bCloseOrg) {
            cursorOrg.close();
        }

        return bResult;
    }

    /**
     * Returns the merged device contacts as one flat list, or null when reading the provider
     * fails.
     */
    public static ArrayListEx<ContactInfo> GetLocalInfos(Context context){
        ContactInfoMaps    mapInfos = new ContactInfoMaps();
        if( !GetLocalInfos( context ,mapInfos ,true)){
            return null;
        }

        return mapInfos.GetContactInfoList();
    }

    /*
     * 合并联系人记录，这里是做处理要调用的函数
     * 参数：
     * 		ContactInfoMaps mapInfos：原始联系人列表
     * 返回值：
     * 		无
    */
    private static void CombineRawContact(ContactInfoMaps mapInfos) {
        // Works only on mapInfoListBackup: raw contacts of one contact share its display name, so
        // every group to merge lies in that map.
        Collection<ArrayListEx<ContactInfo>> infos = mapInfos.mapInfoListBackup.values();

        Iterator<ArrayListEx<ContactInfo>>  itInfos = infos.iterator();
        ArrayListEx<ContactInfo>            infosTemp;
        ContactInfo                         inforatmp;
        ContactInfo                         infocurtmp;

        while (itInfos.hasNext()) {
            infosTemp= itInfos.next();

            if (infosTemp.isEmpty()) {
                continue;
            }

            // Sorting by contact id puts raw contacts of the same contact next to each other, so
            // only neighbours need comparing.
            Collections.sort(infosTemp, s_Comparetor);

            // Walks from the end and merges element x into x-1 when their contact ids match.
            // Example: ids [5, 5, 5] merge index 2 into 1 and remove it, then merge index 1 into 0
            // and remove it, leaving one entry; descending order keeps indices below x valid after
            // each removal.
            for (int x = infosTemp.size() - 1; x - 1 >= 0; x--) {
                infocurtmp = infosTemp.get(x);
                inforatmp = infosTemp.get(x - 1);

                // The surviving entry at x-1 keeps its own name, nRawId and photo; only phones,
                // emails and organizations are taken over from x.
                if (infocurtmp.nContactId == inforatmp.nContactId) {
                    // 如果是同一个联系人，则把x的号码、email、org合并到x-1下，并移除x

                    // 处理电话号码
                    for (int y = 0; y < infocurtmp.listPhones.size(); y++) {
                        boolean bReapet = false;
                        for (int nIndex = 0; nIndex < inforatmp.listPhones.size(); nIndex++) {
                            // Duplicates are detected with PhoneInfo.Equal, which compares type,
                            // number and label.
                            if (infocurtmp.listPhones.get(y).Equal(inforatmp.listPhones.get(nIndex))) {
                                bReapet = true;
                                break;
                            }
                        }
                        if (bReapet == false) {
                            inforatmp.listPhones.add(infocurtmp.listPhones.get(y));
                        }
                    }

                    // 处理电子邮件
                    for (int y = 0; y < infocurtmp.listEmails.size(); y++) {
                        boolean bReapet = false;
                        for (int nIndex = 0; nIndex < inforatmp.listEmails.size(); nIndex++) {
                            if (infocurtmp.listEmails.get(y).Equal(inforatmp.listEmails.get(nIndex))) {
                                bReapet = true;
                                break;
                            }
                        }
                        if (bReapet == false) {
                            inforatmp.listEmails.add(infocurtmp.listEmails.get(y));
                        }
                    }

                    // 处理公司信息
                    for (int y = 0; y < infocurtmp.listOrgs.size(); y++) {
                        boolean bReapet = false;
                        for (int nIndex = 0; nIndex < inforatmp.listOrgs.size(); nIndex++) {
                            if (infocurtmp.listOrgs.get(y).Equal(inforatmp.listOrgs.get(nIndex))) {
                                bReapet = true;
                                break;
                            }
                        }
                        if (bReapet == false)
                            inforatmp.listOrgs.add(infocurtmp.listOrgs.get(y));
                    }

                    // Removing x is safe here because the loop only ever reads indices x and
                    // below.
                    infosTemp.remove(x);
                }
            }
        }
    }

    /*
     * 从文件加载联系人列表
     * 参数：
     * 		String strFilePath：文件名
     * 		ArrayListEx<ContactInfo> listInfo：原始联系人列表
     * 		boolean bIsClean：是否先清空listInfo
     * 返回值：
     * 		boolean：是否成功
    */
    public static boolean LoadFromFile(String strFilePath, ArrayListEx<ContactInfo> listInfo, boolean bIsClean){

        // Returns false when the file is missing or any exception is thrown; contacts parsed
        // before a failure remain in listInfo.
        boolean bResult = false;
        File fileContact=new File(strFilePath);

        if (!fileContact.exists()) {
            return bResult;
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {

            try {

                fis = new FileInputStream(fileContact);
                bis = new BufferedInputStream(fis);

                bResult = LoadFromInputStream(bis, listInfo, bIsClean);

            } catch (Exception e) {
                Lg.e(e);
            }

        } finally {

            // Both streams are closed in the finally, each in its own try, so a failing close is
            // only logged.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }
        }

        return  bResult;
    }

    /*
     * 帮助函数：把联系人文件加载到ContactInfoMaps
     * 参数：
     * 		String strFilePath：文件名
     * 		ContactInfoMaps infoMaps：原始联系人列表
     * 		boolean bIsClean：是否先清空infoMaps
     * 返回值：
     * 		boolean：是否成功
    */
    private static boolean LoadFromFile(String strFilePath,ContactInfoMaps infoMaps,boolean bIsClean){
        // A null target map fails at once; bIsClean empties both maps before the file is read.
        boolean bResult = false;

        if(infoMaps==null){
            return bResult;
        }

        if(bIsClean){
            infoMaps.mapInfoBackup.clear();
            infoMaps.mapInfoListBackup.clear();
        }

        ArrayListEx<ContactInfo> listInfo = new ArrayListEx<ContactInfo>();

        // The file is parsed into a temporary list first and only then sorted into the two maps by
        // display name.
        if(!LoadFromFile(strFilePath, listInfo, bIsClean)){
            return bResult;
        }

        if(!infoMaps.Loadfromlist(listInfo)){
            return bResult;
        }

        bResult =true;

        return bResult;
    }


    /*
     * 从流中读取调用
     * 参数：
     * 		InputStream is：流
     * 		ArrayListEx<ContactInfo> listInfo：联系人列表
     * 		boolean bIsClean：是否清空
     * 返回值：
     * 		boolean：是否成功
    */
    public static boolean LoadFromInputStream(InputStream is, ArrayListEx<ContactInfo> listInfo, boolean bIsClean){
        // The stream must hold a version int above 0, then a contact count, then that many records
        // in ReadContact's layout.
        if (bIsClean) {
            listInfo.clear() ;
        }

        boolean bResult = false;

        try {

            // A version of 0 or less, or a read error, gives null and ends the load with false.
            ContactVersionInfo contactVersionInfo = ReadVersion(is);

            if (contactVersionInfo == null) {
                return bResult;
            }

            // A count of 0 or below makes the loop skip, so the load succeeds with no contacts.
            int nCount = BinFileHelper.ReadInt(is);

            for (int i = 0; i < nCount; i++) {

                ContactInfo contactInfo = ReadContact(is);

                if (contactInfo == null) {
                    return bResult;
                }

                // Each record is added as soon as it is read, so an exception part way leaves the
                // earlier records in listInfo.
                listInfo.add(contactInfo);

            }

            bResult = true;

        } catch (Exception e) {
            Lg.e(e);
        }

        return bResult;
    }

    /*
     * 从BKDV流中读取
     * 参数：
     * 		Common.SingleInfo bkInfo：BKDV流
     * 		ArrayListEx<ContactInfo> listInfos；联系人列表
     * 		Locale l：当前语言
     * 返回值：
     * 		boolean：是否成功
    */
    public static boolean GetInfoFromBKDV(SingleInfo bkInfo, ArrayListEx<ContactInfo> listInfos, Locale l) {

        // Returns false when bkInfo or its list is null; otherwise the entries are appended to
        // listInfos and the whole list is sorted by display name in the given locale.
        boolean bResult = false;

        if (bkInfo == null) {
            return bResult;
        }

        if (bkInfo.listInfo == null) {
            return bResult;
        }

        listInfos.addAll(bkInfo.listInfo);
        // The sort covers entries that were in listInfos before the call as well as the appended
        // ones.
        Collections.sort(listInfos, new ContactInfoComparetorByName(l));
        bResult = true;
        return bResult;
    }

    /*
     * 合并连接人冲突解决函数
     * 参数：
     * 		ContactInfoMaps mapsInfoLocal：本机联系人
     * 		ContactInfoMaps mapsInfoRemote：远程联系人
     * 		RESTORE_MODE eMode：解决方式
     * 返回值：
     * 		无
    */
    private static void ResolveConflict(ContactInfoMaps mapsInfoLocal, ContactInfoMaps mapsInfoRemote, RESTORE_MODE eMode) {

        // Each local entry, unique or in a group, is checked against the backup entries filed
        // under the same display name, and a match trims the backup entry in place. Resolving
        // copies the local raw id into the backup entry, so IsConflict then rejects that entry for
        // any other local raw contact; each backup entry is matched to at most one local one.
        Set<Object> setBackup = mapsInfoLocal.mapInfoBackup.keySet();
        Iterator<Object> iterator = setBackup.iterator();
        String strDisplayNameLocal = null;
        ContactInfo infoLocal = null;

        while (iterator.hasNext()) {
            // Keys are display names; toString turns the Object key back into the string used for
            // the lookups below.
            strDisplayNameLocal = iterator.next().toString();

            infoLocal = mapsInfoLocal.mapInfoBackup.get(strDisplayNameLocal);

            if (mapsInfoRemote.mapInfoBackup.containsKey(strDisplayNameLocal)) {
                ContactInfo infoRemote = mapsInfoRemote.mapInfoBackup.get(strDisplayNameLocal);
                if (infoRemote.IsConflict(infoLocal)) {
                    infoRemote.ResolveConflict(infoLocal, eMode);
                }

            } else if (mapsInfoRemote.mapInfoListBackup.containsKey(strDisplayNameLocal)) {
                ArrayListEx<ContactInfo> listInfoRemote = mapsInfoRemote.mapInfoListBackup.get(strDisplayNameLocal);

                // Within a backup group only the first conflicting entry is resolved for this
                // local entry.
                for (ContactInfo infoRemote : listInfoRemote) {
                    if (infoRemote.IsConflict(infoLocal)) {
                        infoRemote.ResolveConflict(infoLocal, eMode);
                        break;
                    }
                }

            }
        }

        // Local entries whose name repeats are matched the same way, one at a time.
        Set<Object> setBackups = mapsInfoLocal.mapInfoListBackup.keySet();
        Iterator<Object> iterators = setBackups.iterator();
        strDisplayNameLocal = null;
        infoLocal = null;

        while (iterators.hasNext()) {
            strDisplayNameLocal = iterators.next().toString();

            ArrayListEx<ContactInfo> listInfoLocal = mapsInfoLocal.mapInfoListBackup.get(strDisplayNameLocal);

            for (ContactInfo info : listInfoLocal) {
                infoLocal = info;

                if (mapsInfoRemote.mapInfoBackup.containsKey(strDisplayNameLocal)) {
                    ContactInfo infoRemote = mapsInfoRemote.mapInfoBackup.get(strDisplayNameLocal);
                    if (infoRemote.IsConflict(infoLocal)) {
                        infoRemote.ResolveConflict(infoLocal, eMode);
                    }

                } else if (mapsInfoRemote.mapInfoListBackup.containsKey(strDisplayNameLocal)) {
                    ArrayListEx<ContactInfo> listInfoRemote = mapsInfoRemote.mapInfoListBackup.get(strDisplayNameLocal);

                    for (ContactInfo infoRemote : listInfoRemote) {
                        if (infoRemote.IsConflict(infoLocal)) {
                            infoRemote.ResolveConflict(infoLocal, eMode);
                            break;
                        }
                    }

                }
            }
        }
    }

    /*
     * 导出到文件
     * 参数：
     * 		Context context：上下文
     * 		String strPathFileName：文件名
     * 		ArrayListEx<ContactInfo> listInfo：联系人列表
     * 		TaskProgressCallBack pgr：总进度
     * 返回值：
     * 		int：成功返回0，失败返回-1
    */
    public static int DumpToFile(Context context, String strPathFileName, ArrayListEx<ContactInfo> listInfo,TaskProgressCallBack pgr) {

        // A null list fails at once without touching the file.
        if(listInfo==null){
            return -1;
        }

        File fileContact=new File(strPathFileName);

        // Any existing file is deleted first; a failed delete returns -1.
        if ( fileContact.exists() ) {
            if (!fileContact.delete()) {
                return -1;
            }
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {

            try {

                do {

                    // Missing parent directories are created; a failed mkdirs or createNewFile
                    // breaks out and ends with -1.
                    if (!fileContact.getParentFile().exists()) {
                        if (!fileContact.getParentFile().mkdirs()) {
                            break;
                        }
                    }


                    if (!fileContact.createNewFile()) {
                        break;
                    }

                    fos = new FileOutputStream(fileContact);
                    bos = new BufferedOutputStream(fos);

                    int nWriteCount = 0;

                    // No KeepWorkCallBack is passed, so this export cannot be stopped part way.
                    nWriteCount = DumpToOutputStream(bos, listInfo, null, pgr);
                    bos.flush();
                    fos.flush();

                    return nWriteCount;

                } while (false);

            } catch (IOException e) {
                Lg.e(e);
            }

        } finally {

            // The finally closes both streams, also after the early return of nWriteCount.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }

        }

        return -1;

    }

    /*
     * 写到流
     * 参数：
     * 		OutputStream os：流
     * 		ArrayListEx<ContactInfo> listAllInfo：联系人列表
     * 		KeepWorkCallBack kwcb：保持工作回调
     * 		TaskProgressCallBack pgr：总进度
     * 返回值：
     * 		int：成功返回0，失败返回-1
    */
    public static int DumpToOutputStream(OutputStream os, ArrayListEx<ContactInfo> listAllInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr) {

        // Returns 0 when every record is written and -1 on any failure or stop request; the result
        // is never a count of contacts.
        int nWriteCount = 0;

        if(listAllInfo==null){
            return -1;
        }

        try {

            // A new ContactVersionInfo carries version 1, the value written at the head of the
            // stream.
            ContactVersionInfo contactVersionInfo = new ContactVersionInfo();

            if (!WriteVersion(contactVersionInfo, os)) {
                nWriteCount = -1;
                return nWriteCount;
            }

            // The contact count precedes the records and is the loop bound LoadFromInputStream
            // uses when reading them back.
            if (!BinFileHelper.WriteInt(os, listAllInfo.size())) {
                nWriteCount = -1;
                return nWriteCount;
            }

            for (ContactInfo info:listAllInfo) {

                if (!WriteContact(info, os)) {
                    return -1;
                }

                // A stop request is checked after the current record is written, so the stream
                // then holds fewer records than the count written above.
                if (kwcb != null && !kwcb.CheckNeedKeepWorking()) {
                    return -1;
                }

                if(pgr!=null){
                    pgr.SetItemNameString(info.strDisplayName);
                }

            }

            os.flush();

        } catch (IOException e) {

            Lg.e(e);

            nWriteCount = -1;

        }

        return nWriteCount;
    }

    /*
     * 帮助函数：从流读一个联系人
     * 参数：
     * 		InputStream is；流
     * 返回值：
     * 		ContactInfo：联系人
    */
    private static ContactInfo ReadContact( InputStream is ) throws IOException {

        // Reads fields in exactly the order WriteContact writes them: name, photo, phone count
        // with type, number and label per phone, email count with type and address, organization
        // count with name and position. nContactId and nRawId stay 0, so FillOps creates a new raw
        // contact unless conflict resolution supplies one.
        ContactInfo contactInfo = new ContactInfo();


        contactInfo.strDisplayName = BinFileHelper.ReadString( is );
        contactInfo.btPhoto = BinFileHelper.ReadBuffer( is );

        // Each count read here bounds the loop that follows; a count of 0 or less reads no items
        // of that kind.
        int nCountPhone = BinFileHelper.ReadInt( is );

        for (int i = 0; i < nCountPhone; i++) {

            PhoneInfo phoneInfo = new PhoneInfo();

            phoneInfo.nType = BinFileHelper.ReadInt( is );
            phoneInfo.strNumber = BinFileHelper.ReadString( is );
            phoneInfo.strLable = BinFileHelper.ReadString( is );

            contactInfo.listPhones.add(phoneInfo);

        }

        int nCountEmail = BinFileHelper.ReadInt( is );

        for (int i = 0; i < nCountEmail; i++) {

            EmailInfo emailInfo = new EmailInfo();


            emailInfo.nType = BinFileHelper.ReadInt( is );
            emailInfo.strEmail = BinFileHelper.ReadString( is );

            contactInfo.listEmails.add(emailInfo);
        }

        int nCountOrg = BinFileHelper.ReadInt( is );

        for (int i = 0; i < nCountOrg; i++) {

            OrganizationInfo orgInfo = new OrganizationInfo();

            orgInfo.strName = BinFileHelper.ReadString( is );
            orgInfo.strPosition = BinFileHelper.ReadString( is );

            contactInfo.listOrgs.add(orgInfo);

        }

        return contactInfo;
    }

    /*
     * 帮助函数：写一个联系人
     * 参数：
     * 		ContactInfo contactInfo；联系人
     * 		OutputStream os：流
     * 返回值：
     * 		boolean：是否成功
    */
    private static boolean WriteContact(ContactInfo contactInfo, OutputStream os) {

        // Writes one record in the layout ReadContact expects; any failed write or exception
        // returns false, with part of the record already in the stream.
        boolean bResult = false;

        try {

            if(!BinFileHelper.WriteString( os, contactInfo.strDisplayName))	// Contact name, may be empty
                return bResult;

            if(!BinFileHelper.WriteBuffer( os, contactInfo.btPhoto ))		// Photo, may be empty
                return bResult;

            // The lists are written through size() and get(i), so they must not be null;
            // ContactInfo creates them non-null.
            int nCountPhone = contactInfo.listPhones.size();

            if(!BinFileHelper.WriteInt( os, nCountPhone))
                return bResult;

            for (int i = 0; i < nCountPhone; i++) {

                PhoneInfo phoneInfo = contactInfo.listPhones.get(i);


                if(!BinFileHelper.WriteInt( os, phoneInfo.nType))
                    return bResult;

                if(!BinFileHelper.WriteString( os, phoneInfo.strNumber ))
                    return bResult;

                if(!BinFileHelper.WriteString( os, phoneInfo.strLable ))
                    return bResult;

            }

            int nCountEmail = contactInfo.listEmails.size();

            if(!BinFileHelper.WriteInt( os, nCountEmail))
                return bResult;

            for (int i = 0; i < nCountEmail; i++) {

                EmailInfo emailInfo = contactInfo.listEmails.get(i);


                if(!BinFileHelper.WriteInt( os, emailInfo.nType))
                    return bResult;

                if(!BinFileHelper.WriteString( os, emailInfo.strEmail ))
                    return bResult;

            }

            int nCountOrg = contactInfo.listOrgs.size();

            if(!BinFileHelper.WriteInt( os, nCountOrg ))
                return bResult;

            for (int i = 0; i < nCountOrg; i++) {

                OrganizationInfo orgInfo = contactInfo.listOrgs.get(i);


                if(!BinFileHelper.WriteString(os,orgInfo.strName))
                    return bResult;

                if(!BinFileHelper.WriteString(os,orgInfo.strPosition))
                    return bResult;

            }

            bResult = true;

        } catch (Exception e) {
        }

        return bResult;

    }

    /*
     * 帮助函数：写版本号
     * 参数：
     * 		ContactVersionInfo contactVersionInfo；版本号
     * 		OutputStream os：流
     * 返回值：
     * 		boolean：是否成功
    */
    private static boolean WriteVersion(ContactVersionInfo contactVersionInfo, OutputStream os) {

        // Writes nVersion as a single int; true only when BinFileHelper reports success.
        boolean bResult = false;

        try {
            if (BinFileHelper.WriteInt(os, contactVersionInfo.nVersion)) {
                bResult = true;
            }
        } catch (IOException e) {
            Lg.e(e);
        }

        return bResult;
    }

    /*
     * 帮助函数：读版本号
     * 参数：
     * 		InputStream is；流
     * 返回值：
     * 		ContactVersionInfo：版本号
    */
    private static ContactVersionInfo ReadVersion(InputStream is) {

        // Any positive version is accepted; the value itself is not checked against the one
        // WriteVersion writes.
        ContactVersionInfo info = null;

        try {
            int nVersion = BinFileHelper.ReadInt(is);

            if (nVersion <= 0) {
                return info;
            }

            info = new ContactVersionInfo();
            info.nVersion = nVersion;

        } catch (Exception e) {
        }

        return info;
    }

    /*
     * 帮助函数：查询联系人
     * 参数：
     * 		String strCompareSrc：查询名字子串
     * 		ArrayListEx<ContactInfo> listSrc：联系人列表
     * 返回值：
     * 		ArrayListEx<ContactInfo>：查询结果
    */
    public static ArrayListEx<ContactInfo> QueryByName(String strCompareSrc,ArrayListEx<ContactInfo> listSrc){
        // A null search text gives an empty list, and an empty text returns listSrc itself rather
        // than a new list.
        ArrayListEx<ContactInfo>   listRet  = new ArrayListEx<ContactInfo>();

        if (strCompareSrc == null) {
            return listRet;
        }

        if (strCompareSrc.isEmpty()) {
            listRet = listSrc;
            return listRet;
        }

        // Matching is a lower-case substring test on the display name, or on the first phone
        // number when the name is empty: "an" matches "Anna". Contacts with neither name nor phone
        // are skipped.
        for (ContactInfo info:listSrc) {
            String strCompareDst = "";

            if (AlgoString.isEmpty(info.strDisplayName)) {

                if (info.listPhones == null || info.listPhones.size() == 0) {
                    continue;
                }

                strCompareDst = info.listPhones.get(0).strNumber;

            } else {
                strCompareDst = info.strDisplayName;
            }

            strCompareDst = strCompareDst.toLowerCase();
            strCompareSrc = strCompareSrc.toLowerCase();

            if (strCompareDst.contains(strCompareSrc)) {
                listRet.add(info);
            }
        }
        return listRet;
    }

    /*
     * 通过long类型的时间来得到日期和时间的格式化字符串
     * 参数：
     * 		String strLongTime：时间string
     * 返回值：
     * 		String[]：格式化结果字符串
    */
    public static String[] GetDate(String strLongTime){

        // Returns null for a null or non-numeric string; otherwise two strings, the date as
        // yyyy/MM/dd and the time as HH:mm:ss, both in the default time zone.
        if (strLongTime == null) {
            return null;
        }
        long lTime = 0;

        try {
            lTime = Long.parseLong(strLongTime);
        } catch (Exception e) {
            return null;
        }

        String[] ss = new String[2];

        Date date = new Date(lTime);
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
        ss[0] = dfDate.format(date);
        ss[1] = dfTime.format(date);

        return ss;
    }

    /*
     * 是否是今天
     * 参数：
     * 		String strLongTime：时间string
     * 返回值：
     * 		boolean：是否是今天
    */
    public static boolean IsToday(String strLongTime){

        // Compares formatted yyyy/MM/dd strings, so any time on the current calendar day in the
        // default time zone counts as today; a null or non-numeric input gives false.
        if (strLongTime == null) {
            return false;
        }

        long lTime = 0;

        try {
            lTime = Long.parseLong(strLongTime);
        } catch (Exception e) {
            return false;
        }

        Date date = new Date(lTime);
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy/MM/dd");

        long lCurrent = System.currentTimeMillis();
        Date dateCurrent= new Date(lCurrent);

        String strCurrentDate = dfDate.format(dateCurrent);
        String dstDate = dfDate.format(date);

        return strCurrentDate.equals(dstDate);
    }

    /*
     * 通过时间秒数获取时间描述信息
     * 参数：
     * 		long lSecond：秒数
     * 		Resources rs：res
     * 返回值：
     * 		String：时间描述信息
    */
    public static String GetTimeStr(long lSecond, Resources rs) {
        // Example: 90061 seconds is 1 day (86400), and the remaining 3661 seconds give 1 hour, 1
        // minute and 1 second.
        long lDays = lSecond / 86400;           //转换天数
        long lHours = (lSecond % 86400) / 3600; //转换小时
        long lmnis = (lSecond % 3600) / 60;     //转换分钟
        long lSeconds = lSecond % 60;           //转换秒

        // 天 小时 分钟 秒 ...
        String[] arrTime = new String[4];

        // Days appear only when non-zero, hours when days or hours are non-zero, and minutes and
        // seconds always: 59 seconds gives the zero-minute text followed by 59 seconds.
        if (lDays != 0) {
            arrTime[0] = lDays + rs.getString(R.string.day);
        }

        if (lDays != 0 || lHours != 0) {
            arrTime[1] = lHours + rs.getString(R.string.hour);
        }

        arrTime[2] = lmnis + rs.getString(R.string.minute);
        arrTime[3] = lSeconds + rs.getString(R.string.second);

        StringBuffer sb = new StringBuffer();

        // Null slots are skipped, so omitted units leave no separator.
        for (int i = 0; i < arrTime.length; i++) {
            if (arrTime[i] != null) {
                sb.append(arrTime[i]);
            }
        }

        return sb.toString();
    }

    /*
     * 通过电话号码建立联系人索引
     * 参数：
     * 		Context context
     * 返回值：
     * 		HashMap<String, ContactInfo>：联系人索引 key : 联系人电话号码
    */
    public static HashMap<String, ContactInfo> GetLocalContactInfoByNum( Context context ) {

        // Returns null when the device contacts cannot be read; otherwise each reduced phone
        // number maps to the first contact listing it.
        ContactInfoMaps mapInfoTmp = new ContactInfoMaps();

        if( !GetLocalInfos( context ,mapInfoTmp ,true)){
            return null;
        }

        HashMap<String, ContactInfo> mapInfoRet = new HashMap<String, ContactInfo>();

        ArrayListEx<ContactInfo> listContacts = mapInfoTmp.GetContactInfoList();

        for (ContactInfo info:listContacts) {
            if (info.listPhones == null || info.listPhones.size() == 0) {
                continue;
            }

            for (int i = 0; i < info.listPhones.size(); i++) {
                PhoneInfo infoPhone = info.listPhones.get(i);

                if (AlgoString.isEmpty(infoPhone.strNumber)) {
                    continue;
                }

                // The reduced number is stored back into the contact's PhoneInfo, so the returned
                // contacts carry reduced numbers.
                infoPhone.strNumber = ReducePhoneNumber(infoPhone.strNumber);

                // When two contacts share a number, the contact met first in GetContactInfoList
                // order keeps the key.
                if (mapInfoRet.containsKey(infoPhone.strNumber)) {
                    continue;
                }

                mapInfoRet.put(infoPhone.strNumber, info);

            }

        }

        return mapInfoRet;
    }

    /*
     * 通过电话类型获得电话类型字符串
     * 参数：
     * 		Resources rs：res
     * 		int nType：通过电话类型
     * 		String strCus：自定义电话类型
     * 返回值：
     * 		String：通过电话类型字符串
    */
    public static String GetPhoneTypeStr(Resources rs,int nType,String strCus){

        // A custom type keeps the caller's label unless it is empty; every listed type takes its
        // resource string, and unknown types fall back to the generic phone label.
        switch (nType) {
            case Phone.TYPE_CUSTOM:
                if (AlgoString.isEmpty(strCus)) {
                    strCus = rs.getString(R.string.widget_text_acc_label_phone);
                }
                break;
            case Phone.TYPE_HOME:
                strCus = rs.getString(R.string.widget_text_acc_label_phone_home);
                break;
            case Phone.TYPE_MOBILE:
                strCus = rs.getString(R.string.widget_text_acc_label_phone_mobile);
                break;
            case Phone.TYPE_WORK:
                strCus = rs.getString(R.string.widget_text_acc_label_phone_work);
                break;
            case Phone.TYPE_FAX_WORK:
                strCus = rs.getString(R.string.widget_text_acc_label_phone_fax_work);
                break;
            case Phone.TYPE_FAX_HOME:
                strCus = rs.getString(R.string.widget_text_acc_label_phone_fax_home);
                break;
            case Phone.TYPE_PAGER:
                strCus = rs.getString(R.string.widget_text_acc_label_phone_pager);
                break;
            case Phone.TYPE_OTHER:
                strCus = rs.getString(R.string.widget_text_acc_label_phone_other);
                break;
            default:
                strCus = rs.getString(R.string.widget_text_acc_label_phone);
                break;
        }

        return strCus;
    }

    //联系人描述类
    public static class ContactInfo implements Serializable,Cloneable {
        /**
         * nContactId groups raw contacts in CombineRawContact; nRawId 0 means no known raw
         * contact, so FillOps inserts a new one.
         */
        public int nContactId = 0;
        public int nRawId = 0;
        public String strDisplayName = "";				// Contact name, may be empty
        public byte[] btPhoto = null;						// Photo, may be empty
        /**
         * The three lists start empty, never null, and several methods call size() on them without
         * a null check.
         */
        public ArrayListEx<PhoneInfo> listPhones = new ArrayListEx<PhoneInfo>();
        public ArrayListEx<EmailInfo> listEmails = new ArrayListEx<EmailInfo>();
        public ArrayListEx<OrganizationInfo> listOrgs = new ArrayListEx<OrganizationInfo>();


//**************************************** 判断是否冲突 *****************************************************

        public boolean HaveNoInfo() {

            // True only when the name is null and nothing else is set; an empty-string name still
            // counts as content.
            if (strDisplayName == null
                    && btPhoto == null
                    && (listPhones == null || listPhones.size() <= 0)
                    && (listEmails == null || listEmails.size() <= 0)
                    && (listOrgs == null || listOrgs.size() <= 0)) {
                return true;
            }

            return false;
        }

        /**
         * A conflict needs equal display names and, when this entry already has a raw id, the same
         * raw id as the other. Entries where neither side has phones conflict on the name alone;
         * otherwise at least one phone must match on both number and type, with labels ignored.
         */
        public boolean IsConflict(ContactInfo info) {

            boolean bResult = false;

            if (nRawId != 0 && nRawId != info.nRawId) {
                return bResult;
            }

            if (!AlgoString.isEqual(strDisplayName, info.strDisplayName)) {
                return bResult;
            }

            if (listPhones.size() == 0 && info.listPhones.size() == 0) {
                bResult = true;
                return bResult;
            }

            for (int nIndex = 0; nIndex < listPhones.size(); nIndex++) {
                String strNumber = listPhones.get(nIndex).strNumber;
                int nType = listPhones.get(nIndex).nType;

                for (int nIndexOther = 0; nIndexOther < info.listPhones.size(); nIndexOther++) {

                    if (!AlgoString.isEqual(strNumber, info.listPhones.get(nIndexOther).strNumber)) {
                        continue;
                    }

                    if (nType != info.listPhones.get(nIndexOther).nType) {
                        continue;
                    }

                    bResult = true;
                    return bResult;
                }
            }

            return bResult;
        }

        /**
         * Runs only on a conflict; it removes from this entry every phone matching the other on
         * number and type, every email matching on address and type, and every organization
         * matching on name and position. It then adopts the other's raw id and returns true.
         */
        public boolean ResolveConflict(ContactInfo info, RESTORE_MODE eMode) {

            boolean bResult = false;

            if (!IsConflict(info)) {
                return bResult;
            }
//**************************************** 判断是否冲突 完 *******************************************************


//**************************************** 开始解决手机号冲突 ****************************************************
            for (int nIndex = listPhones.size() - 1; nIndex >= 0; nIndex--) {
                String strNumber = listPhones.get(nIndex).strNumber;
                int nType = listPhones.get(nIndex).nType;

                for (int nIndexOther = 0; nIndexOther < info.listPhones.size(); nIndexOther++) {
                    if (AlgoString.isEqual(strNumber, info.listPhones.get(nIndexOther).strNumber)) {
                        if (nType == info.listPhones.get(nIndexOther).nType) {
                            listPhones.remove(nIndex);
                            break;
                        }
                    }
                }
            }
//**************************************** 开始解决手机号冲突 完 *****************************************************

//**************************************** 开始解决email冲突 ********************************************************
            for (int nIndex = this.listEmails.size() - 1; nIndex >= 0; nIndex--) {
                String strEmail = this.listEmails.get(nIndex).strEmail;
                int nType = this.listEmails.get(nIndex).nType;

                for (int nIndexOther = 0; nIndexOther < info.listEmails.size(); nIndexOther++) {
                    if (AlgoString.isEqual(strEmail, info.listEmails.get(nIndexOther).strEmail)) {
                        if (nType == info.listEmails.get(nIndexOther).nType) {
                            listEmails.remove(nIndex);
                            break;
                        }
                    }
                }
            }
//**************************************** 开始解决email冲突 完 *****************************************************

//**************************************** 开始解决组织冲突 ********************************************************
            for (int nIndex = listOrgs.size() - 1; nIndex >= 0; nIndex--) {
                String strName = listOrgs.get(nIndex).strName;
                String strPosition = listOrgs.get(nIndex).strPosition;

                for (int nIndexOther = 0; nIndexOther < info.listOrgs.size(); nIndexOther++) {
                    if (AlgoString.isEqual(strName, info.listOrgs.get(nIndexOther).strName)) {
                        if (AlgoString.isEqual(strPosition, info.listOrgs.get(nIndexOther).strPosition)) {
                            listOrgs.remove(nIndex);
                            break;
                        }
                    }
                }
            }
//**************************************** 开始解决组织冲突 完 *****************************************************

//**************************************** 开始解决头像冲突 ********************************************************
            if (btPhoto != null && info.btPhoto != null) {
                // When both photos exist and differ, MERGE_LOCALRESERVE drops this entry's photo
                // so the local one stays; any other mode keeps it, and FillOps then replaces the
                // local photo.
                if (!AlgoCompare.equalsBytes(btPhoto, info.btPhoto)) {
                    if (eMode == RESTORE_MODE.MERGE_LOCALRESERVE) {
                        btPhoto = null;
                    }
                }
            }
//**************************************** 开始解决头像冲突 完 *********************************************************

            nRawId = info.nRawId;
            bResult = true;

            return bResult;
        }


        /**
         * Copies the contact id, name, photo bytes and cloned list items; nRawId stays 0, so a
         * clone is written as a new raw contact.
         */
        @Override
        public ContactInfo clone()  {
            ContactInfo contactInfo = new ContactInfo();

            contactInfo.nContactId = this.nContactId;
            contactInfo.strDisplayName = this.strDisplayName;

            if (this.btPhoto != null) {
                contactInfo.btPhoto = new byte[this.btPhoto.length];
                AlgoCopy.copyBytes(contactInfo.btPhoto, this.btPhoto, this.btPhoto.length);
            }

            for (int i = 0; i < this.listPhones.size(); i++) {
                contactInfo.listPhones.add(this.listPhones.get(i).clone());
            }

            for (int i = 0; i < this.listEmails.size(); i++) {
                contactInfo.listEmails.add(this.listEmails.get(i).clone());
            }

            for (int i = 0; i < this.listOrgs.size(); i++) {
                contactInfo.listOrgs.add(this.listOrgs.get(i).clone());
            }

            return contactInfo;
        }

        /**
         * Organization name and position; Equal compares both through AlgoString.isEqual.
         */
        public static class OrganizationInfo implements Serializable,Cloneable {
            public String strName;
            public String strPosition;

            public boolean Equal(OrganizationInfo info) {
                return (AlgoString.isEqual(strName, info.strName) && AlgoString.isEqual(strPosition, info.strPosition));
            }

            @Override
            public OrganizationInfo clone()  {
                OrganizationInfo organizationInfo = new OrganizationInfo();
                organizationInfo.strName = this.strName;
                organizationInfo.strPosition = this.strPosition;
                return organizationInfo;
            }
        }

        /**
         * Email type and address; Equal needs the same type and address.
         */
        public static class EmailInfo implements Serializable,Cloneable {
            public int nType;
            public String strEmail;

            public boolean Equal(EmailInfo info) {
                return (nType == info.nType
                        && AlgoString.isEqual(strEmail, info.strEmail));
            }

            @Override
            public EmailInfo clone()  {
                EmailInfo emailInfo = new EmailInfo();
                emailInfo.nType = this.nType;
                emailInfo.strEmail = this.strEmail;
                return emailInfo;
            }
        }

        /**
         * Phone type, number and label; Equal needs all three to match, while IsConflict and
         * ResolveConflict ignore the label.
         */
        public static class PhoneInfo implements Serializable,Cloneable {
            public int nType;
            public String strNumber;
            public String strLable;

            public boolean Equal(PhoneInfo info) {
                return (nType == info.nType
                        && AlgoString.isEqual(strNumber, info.strNumber)
                        && AlgoString.isEqual(strLable, info.strLable));
            }

            @Override
            public PhoneInfo clone()  {
                PhoneInfo phoneInfo = new PhoneInfo();
                phoneInfo.nType = this.nType;
                phoneInfo.strNumber = this.strNumber;
                phoneInfo.strLable = this.strLable;
                return phoneInfo;
            }
        }
    }

    //联系人表维护类 把重名和不重名的联系人分别存放在两个表中 表1 存放不重名的 表2存放重名的
    public static class ContactInfoMaps {
        /**
         * A display name is a key in at most one of these maps: mapInfoBackup holds names seen
         * once, mapInfoListBackup holds every entry of names seen more than once.
         */
        public TreeMapEx<Object, ArrayListEx<ContactInfo>> mapInfoListBackup = new TreeMapEx<Object, ArrayListEx<ContactInfo>>();
        public TreeMapEx<Object, ContactInfo> mapInfoBackup = new TreeMapEx<Object, ContactInfo>();

        /**
         * Example: the first "A" goes to mapInfoBackup; the second "A" moves both entries into a
         * new list in mapInfoListBackup and removes the key from mapInfoBackup; any further "A" is
         * appended to that list.
         */
        public void PutContactInfo(ContactInfo info) {
            if (mapInfoListBackup.containsKey(info.strDisplayName)) {
                mapInfoListBackup.get(info.strDisplayName).add(info);
            } else if (!mapInfoBackup.containsKey(info.strDisplayName)) {
                mapInfoBackup.put(info.strDisplayName, info);
            } else// 重名则把两个联系人放入mapInfoListBackup，并从mapInfoBackup中移除
            {
                ContactInfo contactInfoExist = mapInfoBackup.get(info.strDisplayName);

                ArrayListEx<ContactInfo> listContactInfo = new ArrayListEx<ContactInfo>();

                listContactInfo.add(contactInfoExist);
                listContactInfo.add(info);

                mapInfoListBackup.put(info.strDisplayName, listContactInfo);

                mapInfoBackup.remove(info.strDisplayName);
            }
        }

        /**
         * Finds the entry with the given name and raw id, checking the unique map first and then
         * the group; returns null when the name is unknown or no entry has that raw id.
         */
        public ContactInfo GetContactInfo(long lRawId, String strName) {

            ContactInfo info = null;

            do {

                if (!mapInfoBackup.containsKey(strName) && !mapInfoListBackup.containsKey(strName)) {
                    break;
                }

                if (mapInfoBackup.containsKey(strName)) {
                    ContactInfo infoTemp = mapInfoBackup.get(strName);
                    if (infoTemp.nRawId == lRawId) {
                        info = infoTemp;
                        break;
                    }
                }

                if (mapInfoListBackup.containsKey(strName)) {
                    ArrayListEx<ContactInfo> listInfos = mapInfoListBackup.get(strName);
                    for (ContactInfo tempinfo:listInfos) {

                        if (tempinfo.nRawId == lRawId) {
                            info = tempinfo;
                            break;
                        }
                    }
                }

            } while (false);

            return info;
        }

        /**
         * Builds a new list: unique-name entries in key order, then the members of each group in
         * key order.
         */
        public ArrayListEx<ContactInfo> GetContactInfoList() {
            ArrayListEx<ContactInfo> listInfo = new ArrayListEx<ContactInfo>();

            Collection<ContactInfo> colInfo = mapInfoBackup.values();
            Iterator<ContactInfo> itInfo = colInfo.iterator();

            while (itInfo.hasNext()) {
                listInfo.add(itInfo.next());
            }

            Collection<ArrayListEx<ContactInfo>> colInfos = mapInfoListBackup.values();
            Iterator<ArrayListEx<ContactInfo>> itInfos = colInfos.iterator();
            while (itInfos.hasNext()) {

                ArrayListEx<ContactInfo> listInfos = itInfos.next();

                for (ContactInfo info:listInfos) {
                    listInfo.add(info);
                }
            }

            return listInfo;
        }

        /**
         * Adds every entry through PutContactInfo without clearing the maps first; false only for
         * a null list.
         */
        public boolean Loadfromlist(ArrayListEx<ContactInfo> listInfos) {
            boolean bResult = false;

            if (listInfos == null) {
                return bResult;
            }

            for (ContactInfo info:listInfos) {
                PutContactInfo(info);
            }

            bResult = true;
            return bResult;
        }

    }

//********************* 以下为给联系人排序的比较器 分别根据name和ID进行比较 *****************************************************************

    private static class ContactInfoComparetorById implements Comparator<ContactInfo> {

        /**
         * Orders by ascending contact id, with null entries first; CombineRawContact relies on
         * equal ids ending up next to each other.
         */
        @Override
        public int compare(ContactInfo e1, ContactInfo e2) {

            if(e1 == null && e2 == null) {
                return 0;
            }

            if(e1 != null && e2 == null) {
                return 1;
            }

            if (e1 == null && e2 != null) {
                return -1;
            }

            if (e1.nContactId > e2.nContactId) {
                return 1;
            }

            if (e1.nContactId < e2.nContactId) {
                return -1;
            }

            return 0;
        }

    }

	/**
	 * Orders by display name with a Collator for the given locale; null names sort first and equal
	 * names compare as 0.
	 */
	private static class ContactInfoComparetorByName implements Comparator<ContactInfo> {

        private Locale m_locale;

        public ContactInfoComparetorByName(Locale l) {
            m_locale = l;
        }

        @Override
        public int compare(ContactInfo lhs, ContactInfo rhs) {
            if (lhs.strDisplayName == null && rhs.strDisplayName == null) {
                return 0;
            }

            if (lhs.strDisplayName != null && rhs.strDisplayName == null) {
                return 1;
            }

            if (lhs.strDisplayName == null && rhs.strDisplayName != null) {
                return -1;
            }

            if (lhs.strDisplayName.equals(rhs.strDisplayName)) {
                return 0;
            }

            // The two names are sorted as a pair, and lhs comes first exactly when the collator
            // puts it first.
            Collator cmp = Collator.getInstance(m_locale);

            String[] strs = new String[]{lhs.strDisplayName, rhs.strDisplayName};

            Arrays.sort(strs, cmp);

            return (strs[0].equals(lhs.strDisplayName) ? -1 : 1);
        }
    }

//********************* 以上为给联系人排序的比较器 分别根据name和ID进行比较 完 *****************************************************************

//********************* 以下为编写联系人时用到的结构以及常量等定义 ********************************************************************
    private static class ContactVersionInfo {
        /**
         * Version written ahead of the records; ReadVersion accepts any value above 0.
         */
        int nVersion = 1;

        public ContactVersionInfo() {
        }

    }
//********************* 以上为编写联系人时用到的结构以及常量等定义 完 ******************************************************************

}
