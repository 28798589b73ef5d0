/*
 * Backs up and restores the Android call log as a binary stream. ExportFile reads the local calls
 * through GetLocalInfos, which reduces each number with ContactCommon.ReducePhoneNumber and
 * attaches a contact name and photo. DumpToFile and DumpToOutputStream then write a version int,
 * the call count, one record per call (date, number, type, duration), a second count, and one
 * number/name/photo record per distinct non-empty number. ImportFile reads that layout back
 * through LoadFromFile and LoadFromInputStream and hands the calls to ImportInfo, which writes
 * them into the call log under the chosen restore mode. Other helpers group calls by number for
 * display and keep one number's calls in a separate temporary file.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HistoryCallCommon{

    /**
     * Orders calls by numeric date, then by number when the dates are equal strings. If the left
     * date does not parse, it returns -1 whatever the right date is. If only the right date fails
     * to parse, it returns 1.
     */
    public static class HistoryCallCompratorByDate implements Comparator{
        private boolean m_bAsc ;
        public HistoryCallCompratorByDate(boolean bAsc){
            m_bAsc = bAsc;
        }

        @Override
        public int compare(Object lhs, Object rhs){
            HistoryCallInfo lInfo = (HistoryCallInfo) lhs;
            HistoryCallInfo rInfo = (HistoryCallInfo) rhs;
            int nRet = 0;
            // Dates are compared as doubles so that timestamps of different lengths order by
            // value. For example, "999" comes before "1000" here, although a plain string
            // comparison would put "1000" first.
            if (!lInfo.strDate.equals(rInfo.strDate)) {
                double dl = 0;
                double dr = 0;
                try {
                    dl = Double.parseDouble(lInfo.strDate);
                } catch (Exception e) {
                    return -1;
                }
                try {
                    dr = Double.parseDouble(rInfo.strDate);
                    nRet = (dl < dr) ? -1 : ((dl > dr) ? 1 : 0);
                } catch (Exception e) {
                    return 1;
                }
            } else if (!lInfo.strNumber.equals(rInfo.strNumber)) {
                nRet = lInfo.strNumber.compareTo(rInfo.strNumber);
            }

            // For a descending order, a -1 becomes 1 and a 1 becomes -1. GetInfoFromBKDV sorts
            // with false, so the largest date comes first.
            return m_bAsc ? nRet : (nRet == -1 ? 1 : (nRet == 1 ? -1 : nRet));
        }
    }

    public static class HistoryCallVersion {
        /**
         * This value is written first in every backup stream. ReadVersion accepts any positive
         * value and rejects zero or less.
         */
        int     nVersion = 1;
    }

    /**
     * One call record. In the backup stream, strName and btPhoto are not stored with each call;
     * they travel in the separate contact section keyed by strNumber.
     */
    public static class HistoryCallInfo implements Comparable<HistoryCallInfo>,Serializable {
        public String   strDate;
        public String   strName;
        public String   strType;
        public String   strNumber;
        public long     lDuration;

        public byte[]   btPhoto;

        @Override
        public int compareTo(HistoryCallInfo infoAnother){
            int nCompareRet = 0;

            // Calls are ordered by date, then type, then number. Duration, name and photo are
            // never compared, so two calls that differ only in those fields compare as 0.
            if ((nCompareRet = AlgoString.compare(strDate,infoAnother.strDate, false)) != 0)
            {
                return nCompareRet;
            }

            if ((nCompareRet = AlgoString.compare(strType,infoAnother.strType, false)) != 0)
            {
                return nCompareRet;
            }

            if ((nCompareRet = AlgoString.compare(strNumber,infoAnother.strNumber, false)) != 0)
            {
                return nCompareRet;
            }

            return 0;
        }

        /** The same call as compareTo sees it, so that the merge restore finds it among the local calls. */
        @Override
        public boolean equals(Object o){
            return o instanceof HistoryCallInfo && compareTo((HistoryCallInfo) o) == 0;
        }

        @Override
        public int hashCode(){
            // Hashes the same three fields that compareTo and equals use, so equal calls always
            // get equal hashes.
            return java.util.Objects.hash(strDate, strType, strNumber);
        }

    }

    public static final int STATE_INCOME   = 1;
    public static final int STATE_OUTGOING = 2;
    public static final int STATE_MISSING  = 3;

    /**
     * Location of the single temporary file shared by WriteInfo2TempFile and ReadInfoFromTempFile.
     * It is not final, so it can be reassigned.
     */
    public  static       String FILEPATH            = Common.FILE_ROOT+"CalllogTemp";

    /**
     * Projection used by GetLocalInfos. These are the same four columns that ImportInfo writes
     * back on insert.
     */
    public static final String[] LOCAL_KEY          = new    String[] {"type",
                                                                        "date",
                                                                        "number",
                                                                        "duration",
    };

    /**
     * Returns 0 on success and -1 on failure, passing through the result of DumpToFile. If the
     * local query fails, GetLocalInfos returns null, and DumpToFile then returns -1 without
     * writing anything.
     */
    public static int ExportFile(Context context, String strExportPath,
                                 KeepWorkCallBack kwcb,
                                 TaskProgressCallBack pgrItem,
                                 TaskProgressCallBack pgrProcess){
        if(null != pgrItem) {
            pgrItem.SetBakType(Common.BAK_TYPE.HISTORY_CALL);
        }

        if(!Util.MakeSureExistPathAndNoExistFile(strExportPath)){
            Util.ClearFileContent(strExportPath);
        }
        ArrayListEx<HistoryCallInfo> infoSet = GetLocalInfos(context);
        return DumpToFile(strExportPath,infoSet,kwcb,pgrItem,pgrProcess);
    }

    public static Common.DATA_SET_RESULT ImportFile(Context context, String strImportPath,
                                                    Common.RESTORE_MODE eMode,
                                                    KeepWorkCallBack kwcb,
                                                    TaskProgressCallBack pgrItem,
                                                    TaskProgressCallBack pgrProcess){

        ArrayListEx<HistoryCallInfo> listInfos = new ArrayListEx<>();
        // The list is cleared before loading. A file that cannot be read yields FAIL before the
        // call log is touched.
        if(!LoadFromFile(strImportPath,listInfos,true)){
            return Common.DATA_SET_RESULT.FAIL;
        }

        return ImportInfo(context,listInfos,eMode, kwcb,pgrItem,pgrProcess);
    }

    /**
     * Restores calls into the call log. Under MERGE_LOCALRESERVE, a backup call already present
     * locally is counted as a success and removed from listInfoBackup, so it is not inserted
     * again. Under MERGE_LOCALDISCARD, the matching local row is deleted and the backup copy is
     * inserted later. Under REPLACE, the existing row ids are captured before inserting and
     * deleted afterwards. Note that this method modifies the caller's list.
     */
    public static Common.DATA_SET_RESULT ImportInfo(Context context, ArrayListEx<HistoryCallInfo> listInfoBackup,
                                                    Common.RESTORE_MODE eMode,
                                                    KeepWorkCallBack kwcb,
                                                    TaskProgressCallBack pgrItem,
                                                    TaskProgressCallBack pgrProcess){
        if(null != pgrItem) {
            pgrItem.SetTotalProgress(listInfoBackup.size());
        }

        int nSucceed = 0;
        boolean bInterrupt          = false;
        Cursor cursorOldState       = null;
        boolean bExistException     = false;

        ContentResolver conResolver = context.getContentResolver();
        if(eMode == Common.RESTORE_MODE.MERGE_LOCALDISCARD || eMode == Common.RESTORE_MODE.MERGE_LOCALRESERVE) {
            // This argument array is reused for every delete. Its order must match the three
            // placeholders in strSQL: date, type, then number.
            String[] arrTemp= new String[3];
            // The local list holds numbers reduced as ReducePhoneNumber does, so the stored number
            // is reduced the same way before it is compared.
            String strSQL   = "date=? and type=? and replace(replace(replace(number,' ',''),'-',''),'+86','')=?";
            ArrayListEx<HistoryCallInfo> setInfoLocal   = GetLocalInfos(context);

            // The loop runs backwards so that listInfoBackup.remove(nIndex) shifts only entries
            // that have already been visited.
            for(int nIndex = listInfoBackup.size() - 1; nIndex >= 0; nIndex--) {
                // Stops the merge pass when the local list is null (the query failed) or empty,
                // since no remaining backup call can match.
                if(null == setInfoLocal || 0 == setInfoLocal.size()){
                    break;
                }
                if(null != kwcb && !kwcb.CheckNeedKeepWorking()) {
                    bInterrupt  = true;
                    break;
                }

                HistoryCallInfo infoCallInfo = listInfoBackup.get(nIndex);
                // Matches through HistoryCallInfo.equals: the same date, type and number.
                if(setInfoLocal.contains(infoCallInfo)) {
                    if(eMode == Common.RESTORE_MODE.MERGE_LOCALDISCARD){
                        arrTemp[0]  = infoCallInfo.strDate;
                        arrTemp[1]  = infoCallInfo.strType;
                        arrTemp[2]  = infoCallInfo.strNumber;

                        try {
                            // A delete that removes no rows, or that throws, only sets the
                            // SUCCESS_EXIST_EXCEPTION flag. The backup call is still inserted in
                            // the next phase.
                            if(conResolver.delete(CallLog.Calls.CONTENT_URI, strSQL, arrTemp) <= 0){
                                bExistException = true;
                            }
                        }
                        catch(Exception e){
                            bExistException = true;
                        }
                        // Each local copy can satisfy only one backup entry. Without this removal,
                        // a duplicate backup entry would match again and repeat the delete, even
                        // though that delete already removes every matching row at once.
                        setInfoLocal.remove(infoCallInfo);
                    }
                    else if(eMode == Common.RESTORE_MODE.MERGE_LOCALRESERVE) {
                        // A skipped call counts toward nSucceed, so a merge that only finds
                        // duplicates still ends in SUCCESS.
                        nSucceed++;
                        listInfoBackup.remove(nIndex);
                    }
                }
            }
        }

        if(!bInterrupt) {
            if(eMode == Common.RESTORE_MODE.REPLACE) {
                // The old rows are captured before any insert, so the ids collected here never
                // include the rows inserted below. Only pre-existing rows are deleted at the end.
                cursorOldState  = conResolver.query(CallLog.Calls.CONTENT_URI,new String[] {"_id"},null,null,null);
            }

            // A single ContentValues object is reused; clear() keeps the fields of one call from
            // leaking into the next.
            ContentValues conValues = new ContentValues();
            for(int nIndex = 0; nIndex < listInfoBackup.size(); nIndex++) {
                if(null != kwcb && !kwcb.CheckNeedKeepWorking()) {
                    bInterrupt  = true;
                    break;
                }

                HistoryCallInfo infoCallInfo    = listInfoBackup.get(nIndex);

                conValues.clear();
                conValues.put("date",   infoCallInfo.strDate);
                conValues.put("type",   infoCallInfo.strType);
                conValues.put("number", infoCallInfo.strNumber);
                // Only these four columns reach the call log. The name and photo restored from the
                // backup are not inserted.
                conValues.put("duration", infoCallInfo.lDuration);

                Uri uri = null;
                try {
                    uri = conResolver.insert(CallLog.Calls.CONTENT_URI, conValues);
                }
                catch(Exception e){
                    // A failed insert is skipped without setting bExistException. It only shows up
                    // as a lower nSucceed.
                    continue;
                }

                if(null != uri) {
                    nSucceed++;
                    if(null != pgrItem) {
                        // Progress uses nSucceed, which already includes the skips made under
                        // MERGE_LOCALRESERVE. For example, with 3 skips, the first insert reports
                        // progress 4.
                        pgrItem.SetCurrentProgress(nSucceed);
                        pgrItem.SetItemNameString(infoCallInfo.strNumber);
                    }

                    if(null != pgrProcess) {
                        pgrProcess.SetItemNameString(infoCallInfo.strNumber);
                    }
                }
            }
        }

        if(cursorOldState != null && eMode == Common.RESTORE_MODE.REPLACE) {
            StringBuilder   stringBuilderSQL;
            if(cursorOldState != null){
                stringBuilderSQL    = new StringBuilder();
                if(cursorOldState.moveToFirst()){
                    int nColIndex   = cursorOldState.getColumnIndex("_id");
                    // Builds a clause such as "_id in ( 12,15," and then trims the trailing comma
                    // to give "_id in ( 12,15)". The ids come from getLong, so they need no
                    // quoting.
                    stringBuilderSQL.append("_id in ( ");
                    do{
                        stringBuilderSQL.append(cursorOldState.getLong(nColIndex));
                        stringBuilderSQL.append(",");
                    }while(cursorOldState.moveToNext());

                    if(stringBuilderSQL.length() > 0){
                        String strTempSql = stringBuilderSQL.substring(0, stringBuilderSQL.length()-1);
                        strTempSql += ")";

                        try {
                            // If the old rows cannot be deleted, the result becomes
                            // SUCCESS_EXIST_EXCEPTION rather than a failure, as long as some call
                            // was inserted or skipped.
                            if(conResolver.delete(CallLog.Calls.CONTENT_URI,strTempSql,null) <= 0){
                                bExistException = true;
                            }
                        }
                        catch(Exception e){
                            bExistException = true;
                        }
                    }
                }
            }
            if(cursorOldState != null) {
                cursorOldState.close();
            }
        }

        // An interruption always wins. Otherwise, any success yields SUCCESS or
        // SUCCESS_EXIST_EXCEPTION, and zero successes yield FAIL. An empty backup list therefore
        // returns FAIL, even under REPLACE, where the old rows have already been deleted.
        return  bInterrupt ? Common.DATA_SET_RESULT.FAIL_INTERRUPT :
                (nSucceed > 0 ? (bExistException ? Common.DATA_SET_RESULT.SUCCESS_EXIST_EXCEPTION : Common.DATA_SET_RESULT.SUCCESS):
                Common.DATA_SET_RESULT.FAIL);
    }

    /**
     * Returns null when the call log query returns no cursor, and an empty list when there are no
     * rows. Contact names and photos are looked up by the reduced number, so a call matches a
     * contact only if the contact map is keyed the same way.
     */
    public static ArrayListEx<HistoryCallInfo> GetLocalInfos(Context context){
        ArrayListEx<HistoryCallInfo> listHistoryCallInfos   = new ArrayListEx<>();

        Cursor cursorHistoryCall    = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,LOCAL_KEY,null,null,null);
        if(null != cursorHistoryCall){
            if(cursorHistoryCall.moveToFirst()) {
                int nIndexDate      = cursorHistoryCall.getColumnIndex("date");
                int nIndexType      = cursorHistoryCall.getColumnIndex("type");
                int nIndexNumber    = cursorHistoryCall.getColumnIndex("number");
                int nIndexDuartion  = cursorHistoryCall.getColumnIndex("duration");

                do {
                    HistoryCallInfo infoHistoryCall     = new HistoryCallInfo();
                    infoHistoryCall.strDate             = cursorHistoryCall.getString(nIndexDate);
                    infoHistoryCall.strType             = cursorHistoryCall.getString(nIndexType);
                    infoHistoryCall.strNumber           = cursorHistoryCall.getString(nIndexNumber);
                    infoHistoryCall.lDuration           = cursorHistoryCall.getLong(nIndexDuartion);

                    // Calls with no number keep a null strNumber, and they never match a contact.
                    if(null != infoHistoryCall.strNumber) {
                        infoHistoryCall.strNumber   = ContactCommon.ReducePhoneNumber(infoHistoryCall.strNumber);
                    }

                    listHistoryCallInfos.add(infoHistoryCall);
                } while (cursorHistoryCall.moveToNext());
            }
            cursorHistoryCall.close();

            // Contact data is attached only when the call log query succeeded.
            HashMap<String, ContactCommon.ContactInfo> mapContactInfo    = ContactCommon.GetLocalContactInfoByNum(context);
            if(null != mapContactInfo){
                AssociateContactInfo(listHistoryCallInfos,mapContactInfo);
            }
        }
        else{
            listHistoryCallInfos    = null;
        }

        return listHistoryCallInfos;
    }

    /**
     * Returns 0 on success and -1 on failure. Any existing file is deleted first, so a failed dump
     * leaves no file or only a partial one. If the parent directory cannot be created, or
     * createNewFile returns false, nResult stays -1.
     */
    public static int DumpToFile(String strPathFile, ArrayListEx<HistoryCallInfo> listInfos,
                                 KeepWorkCallBack kwcb,
                                 TaskProgressCallBack pgrItem,
                                 TaskProgressCallBack pgrProcess){
        if(null == listInfos){
            return -1;
        }

        File fileHistoryCall   = new File(strPathFile);
        if(fileHistoryCall.exists() && !fileHistoryCall.delete()){
            return -1;
        }

        int nResult = -1;
        FileOutputStream fosHistory = null;
        BufferedOutputStream bosHistory = null;
        try
        {

            if((fileHistoryCall.getParentFile().exists() || fileHistoryCall.getParentFile().mkdirs())
               && fileHistoryCall.createNewFile()) {

                fosHistory = new FileOutputStream(fileHistoryCall);
                bosHistory = new BufferedOutputStream(fosHistory);
                nResult    = DumpToOutputStream(bosHistory, listInfos, kwcb, pgrItem, pgrProcess);
                // Flushes the buffered stream before the finally block closes both streams,
                // buffered stream first.
                bosHistory.flush();
                fosHistory.flush();
            }
        }
        catch(IOException e)
        {
            Lg.e(e);
            nResult = -1;
        }
        finally{
            try {
                if(null != bosHistory) {
                    bosHistory.close();
                }
            }
            catch(IOException e){
                Lg.e(e);
            }

            try {
                if(null != fosHistory) {
                    fosHistory.close();
                }
            }
            catch(IOException e){
                Lg.e(e);
            }
        }
        return nResult;
    }

    /**
     * Writes the stream layout that LoadFromInputStream reads back. It stops with -1 after any
     * failed record write, or when kwcb asks to stop, which leaves a partial stream. The contact
     * section holds one record per distinct non-empty number, taken from the first call with that
     * number. Calls with an empty number get no contact record.
     */
    public static int DumpToOutputStream(OutputStream os, ArrayListEx<HistoryCallInfo> listInfos,
                                         KeepWorkCallBack kwcb,
                                         TaskProgressCallBack pgrItem,
                                         TaskProgressCallBack pgrProcess){
        if(null == listInfos){
            return -1;
        }

        try
        {
            HistoryCallVersion historyCallVersionInfo  = new HistoryCallVersion();
            if(!WriteVersion(historyCallVersionInfo,os)){
                return -1;
            }

            BinFileHelper.WriteInt(os, listInfos.size());

            int nCount = 0;
            for(HistoryCallInfo info:listInfos) {
                if(!WriteHistoryInfo(info, os)) {
                    return -1;
                }

                if(null != kwcb && !kwcb.CheckNeedKeepWorking()){
                    return -1;
                }

                ++nCount;

                if(null != pgrProcess) {
                    pgrProcess.SetItemNameString(info.strNumber);
                }

                if(null != pgrItem) {
                    pgrItem.SetItemNameString(info.strNumber);
                }
            }

            // HashMap order is unspecified. The reader keys the contact records by number, so
            // their order in the stream does not matter.
            HashMap<String, ArrayListEx<HistoryCallInfo>>   mapInfo   = GetHistoryCallByNum(listInfos);
            BinFileHelper.WriteInt(os, mapInfo.size());
            for(Map.Entry<String, ArrayListEx<HistoryCallInfo> > entry : mapInfo.entrySet())
            {
                // Every list in the map was created holding one call, so get(0) always exists.
                HistoryCallInfo infoTmp =  entry.getValue().get(0);
                if(!WriteHistoryContactInfo(infoTmp,os)) {
                    return -1;
                }
            }

            os.flush();
            return 0;
        }
        catch(IOException e)
        {
            Lg.e(e);
        }

        return -1;
    }

    /**
     * Returns false when the file is missing or any read fails. With bIsClean, the list is cleared
     * before anything else, so a failed load leaves it empty or partly filled.
     */
    public static boolean LoadFromFile(String strPathFile,List<HistoryCallInfo> listInfos,boolean bIsClean){
        boolean bRet        = false;
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        if(bIsClean) {
            listInfos.clear();
        }

        File fileCall   = new File(strPathFile);
        if(fileCall.exists()){
            try {
                fis = new FileInputStream(fileCall);
                bis = new BufferedInputStream(fis);
                bRet   = LoadFromInputStream(bis,listInfos,bIsClean);
            }
            catch (Exception e) {
                Lg.e(e);
            }
            finally {
                if(null != bis) {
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
        }
        return bRet;
    }

    /**
     * Reads the version, the calls, and then the contact records, in the same order
     * DumpToOutputStream writes them. The version is only checked to be positive; its value does
     * not change how the rest is read.
     */
    public static boolean LoadFromInputStream(InputStream is, List<HistoryCallInfo> listInfos, boolean bIsClean) {
        boolean bRet    = false;

        if(bIsClean) {
            listInfos.clear();
        }

        try
        {
            HistoryCallVersion versionCallInfo = ReadVersion(is);
            if(null == versionCallInfo){
                return  false;
            }

            HistoryCallInfo infoTmp     = null;
            int nHistoryCount           = BinFileHelper.ReadInt(is);
            for(int i = 0; i < nHistoryCount; i++)
            {
                infoTmp = ReadHistoryInfo(is);
                if(null != infoTmp) {
                    listInfos.add(infoTmp);
                }
            }

            //read contact info
            int nHistoryContactCount    = BinFileHelper.ReadInt(is);
            // Contact records are keyed by number, so a later record with the same number
            // overwrites an earlier one. A count of zero leaves every name and photo null.
            if(nHistoryContactCount != 0){
                HashMap<String,HistoryCallInfo> infoMapHisoryContact   = new HashMap<>();
                for(int i = 0; i < nHistoryContactCount; i++) {
                    HistoryCallInfo infoHistoryConatct = ReadHistoryContactInfo(is);
                    if(null != infoHistoryConatct) {
                        infoMapHisoryContact.put(infoHistoryConatct.strNumber, infoHistoryConatct);
                    }
                }

                for(HistoryCallInfo info:listInfos) {
                    // Calls with an empty number are skipped. The others receive the name and
                    // photo of the contact record with the same number.
                    if(!AlgoString.isEmpty(info.strNumber) && infoMapHisoryContact.containsKey(info.strNumber)){
                        HistoryCallInfo infoHistoryConatct = infoMapHisoryContact.get(info.strNumber);
                        info.strName    = infoHistoryConatct.strName;
                        info.btPhoto    = infoHistoryConatct.btPhoto;
                    }
                }

            }
            bRet    = true;
        }
        catch(Exception e) {

            Lg.e(e);
        }

        return bRet;
    }

    /**
     * Returns false when BinFileHelper.WriteInt reports failure or throws.
     */
    private static boolean WriteVersion(HistoryCallVersion historyCallVersion,OutputStream os){
        boolean bRet    = false;
        try {
            if (BinFileHelper.WriteInt(os, historyCallVersion.nVersion)) {
                bRet    = true;
            }
        }
        catch (IOException e){

        }

        return bRet;
    }

    /**
     * Returns null when the stored version is zero or negative, or when the read throws.
     * LoadFromInputStream treats null as an unreadable stream.
     */
    private static HistoryCallVersion ReadVersion(InputStream is){
        HistoryCallVersion ret  = null;
        try {
            int nVersion    = BinFileHelper.ReadInt(is);
            if(nVersion > 0) {
                ret = new HistoryCallVersion();
                ret.nVersion    = nVersion;
            }
        }
        catch (Exception e){

        }
        return  ret;
    }

    /**
     * Matching uses the exact strNumber as the map key. Calls without a match keep their current
     * name and photo.
     */
    private static void AssociateContactInfo(ArrayListEx<HistoryCallInfo> setHistoryCallInfo,HashMap<String, ContactCommon.ContactInfo> mapContactInfo){
        for(HistoryCallInfo info:setHistoryCallInfo){
            if (mapContactInfo.containsKey(info.strNumber)) {
                ContactCommon.ContactInfo contactInfo = mapContactInfo.get(info.strNumber);
                info.strName = contactInfo.strDisplayName;
                info.btPhoto = contactInfo.btPhoto;
            }
        }
    }

    /**
     * The field order (date, number, type, duration) must match WriteHistoryInfo exactly. Any
     * change to one must be made in the other, or every later field is misread.
     */
    private static HistoryCallInfo ReadHistoryInfo(InputStream is) throws IOException{
        HistoryCallInfo historyCallInfo     = new HistoryCallInfo();
        historyCallInfo.strDate             = BinFileHelper.ReadString(is);
        historyCallInfo.strNumber           = BinFileHelper.ReadString(is);
        historyCallInfo.strType             = BinFileHelper.ReadString(is);
        historyCallInfo.lDuration           = BinFileHelper.ReadLong(is);

        return  historyCallInfo;
    }

    /**
     * The && chain stops at the first failed write, so a partial record can be left in the stream.
     * Any exception also yields false.
     */
    private static boolean WriteHistoryInfo(HistoryCallInfo callInfo,OutputStream os){
        boolean bRet   = false;
        try{
            if (BinFileHelper.WriteString(os, callInfo.strDate)
                    && BinFileHelper.WriteString(os, callInfo.strNumber)
                    && BinFileHelper.WriteString(os, callInfo.strType)
                    && BinFileHelper.WriteLong(os, callInfo.lDuration)){
                bRet    = true;
            }
        }
        catch (Exception e){
        }
        return bRet;
    }

    /**
     * Writes number, name, then photo, in the order ReadHistoryContactInfo reads them back.
     */
    private static boolean WriteHistoryContactInfo(HistoryCallInfo callInfo, OutputStream os){
        boolean flag   = false;
        try {
            if (BinFileHelper.WriteString(os, callInfo.strNumber)
                    && BinFileHelper.WriteString(os, callInfo.strName)
                    && BinFileHelper.WriteBuffer(os, callInfo.btPhoto)){
                flag    = true;
            }
        }
        catch(IOException e){
            Lg.e(e);
        }
        return flag;
    }

    private static HistoryCallInfo ReadHistoryContactInfo(InputStream is) throws IOException{
        HistoryCallInfo historyInfo     = new HistoryCallInfo();

        historyInfo.strNumber   = BinFileHelper.ReadString(is);
        historyInfo.strName     = BinFileHelper.ReadString(is);
        historyInfo.btPhoto     = BinFileHelper.ReadBuffer(is);

        return  historyInfo;
    }

    /**
     * Copies the calls and sorts the copy so the largest date comes first; broswerInfo.listInfo
     * itself keeps its order. Each call is grouped by number into mapInfoAll. listInfoDisplay gets
     * only the first call seen for a number not already in the map, which is that number's latest
     * call, unless an earlier use of the map already holds the number.
     */
    public static boolean GetInfoFromBKDV(Common.SingleInfo<HistoryCallInfo> broswerInfo,
                                          HashMap<String,ArrayListEx<HistoryCallInfo>> mapInfoAll,
                                          ArrayListEx<HistoryCallInfo> listInfoDisplay) {
        if(null == broswerInfo || null == broswerInfo.listInfo){
            return false;
        }

        ArrayListEx<HistoryCallInfo> listInfoAll    = new ArrayListEx<>();
        listInfoAll.addAll(broswerInfo.listInfo);
        Collections.sort(listInfoAll,new HistoryCallCompratorByDate(false));

        for (HistoryCallInfo info : listInfoAll) {
            if (!mapInfoAll.containsKey(info.strNumber)) {
                ArrayListEx<HistoryCallInfo> listInfosByNum = new ArrayListEx<>();
                listInfosByNum.add(info);
                mapInfoAll.put(info.strNumber, listInfosByNum);
                listInfoDisplay.add(info);
            }
            else {
                ArrayListEx<HistoryCallInfo> listInfosByNum = mapInfoAll.get(info.strNumber);
                listInfosByNum.add(info);
            }
        }

        return true;
    }

    /**
     * Groups calls by number, keeping input order within each list. Calls whose number is empty
     * are left out.
     */
    public static HashMap<String,ArrayListEx<HistoryCallInfo>> GetHistoryCallByNum(ArrayListEx<HistoryCallInfo> listInfos){
        HashMap<String,ArrayListEx<HistoryCallInfo> > mapRet = new HashMap<>();

        for(HistoryCallInfo info:listInfos){
            if(AlgoString.isEmpty(info.strNumber)){
                continue;
            }

            if(mapRet.containsKey(info.strNumber)){
                ArrayListEx<HistoryCallInfo> listInfo   = mapRet.get(info.strNumber);
                listInfo.add(info);
            }
            else{
                ArrayListEx<HistoryCallInfo> listInfo   = new ArrayListEx<>();
                listInfo.add(info);
                mapRet.put(info.strNumber,listInfo);
            }
        }

        return mapRet;
    }

    /**
     * Uses a layout different from the backup stream: no version, then the count, then the calls,
     * then a single contact record taken from the first call. ReadInfoFromTempFile gives that one
     * name and photo to every call, so the file is suited to calls of one number. FileOutputStream
     * truncates any earlier content.
     */
    public static boolean WriteInfo2TempFile(ArrayListEx<HistoryCallInfo> infos){
        FileOutputStream outputStream           = null;
        BufferedOutputStream bufferOutputStream = null;

        File file   = new File(FILEPATH);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            outputStream        = new FileOutputStream(file);
            bufferOutputStream  = new BufferedOutputStream(outputStream);

            BinFileHelper.WriteInt(bufferOutputStream,infos.size());

            int nCount  = infos.size();
            for(int i = 0; i < nCount; i++){
                HistoryCallInfo info    = infos.get(i);
                if(!WriteHistoryInfo(info,bufferOutputStream)){
                    return  false;
                }
            }

            // Success depends on both the call records and this one contact record being written.
            if(WriteHistoryContactInfo(infos.get(0),bufferOutputStream)){
                return true;
            }

            return false;
        }
        catch (IOException e){
            Lg.e(e);
            return false;
        }
        finally {
            if(null != bufferOutputStream){
                try {
                    bufferOutputStream.close();
                }
                catch (IOException e){
                    Lg.e(e);
                }
            }

            if(null != outputStream){
                try{
                    outputStream.close();
                }
                catch (IOException e){
                    Lg.e(e);
                }
            }
        }
    }

    /**
     * Appends to infos without clearing it. Returns false, and changes nothing, when the file is
     * missing. The finally block deletes the file whether reading succeeded or not, so each
     * written file can be read only once.
     */
    public static boolean ReadInfoFromTempFile(ArrayListEx<HistoryCallInfo> infos)   {
        FileInputStream fis         = null;
        BufferedInputStream bis     = null;
        boolean  bRet               = false;

        File file   = new File(FILEPATH);
        if(!file.exists()){
            return bRet;
        }

        try{
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            int nCount      = BinFileHelper.ReadInt(bis);
            for(int i = 0; i < nCount; i++){
                HistoryCallInfo info    = ReadHistoryInfo(bis);
                if(null == info){
                    return bRet;
                }
                infos.add(info);
            }

            // The single contact record written by WriteInfo2TempFile follows the calls. Its name
            // and photo are copied onto every call, including any calls that were already in
            // infos.
            HistoryCallInfo infoTmp  = ReadHistoryContactInfo(bis);
            if(null == infoTmp){
                return bRet;
            }

            for(HistoryCallInfo info:infos){
                info.strName    = infoTmp.strName;
                info.btPhoto    = infoTmp.btPhoto;
            }

            bRet    = true;
        }
        catch (Exception e){
            Lg.e(e);
        }
        finally{
            if(null != bis){
                try {
                    bis.close();
                }
                catch (IOException e){
                    Lg.e(e);
                }
            }

            if(null != fis)
            {
                try {
                    fis.close();
                }
                catch (IOException e)
                {
                    Lg.e(e);
                }
            }

            file.delete();
        }

        return bRet;
    }

}
