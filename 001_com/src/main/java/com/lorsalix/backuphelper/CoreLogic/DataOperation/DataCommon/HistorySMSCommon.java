/*
 * Moves the device's SMS messages between the Android SMS content provider and a binary backup
 * format. Export reads every message through GetLocalInfos and attaches contact names and photos.
 * DumpToOutputStream then writes a version number, the message records and one contact record per
 * address; LoadFromInputStream reads that layout back and reattaches names and photos by exact
 * address. ImportInfos writes loaded records into the provider under one of several restore modes,
 * reporting progress and polling a keep-working callback between steps. Static column names,
 * settled once by the static initializer, are shared by the query, insert and serialization code.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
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

@SuppressLint("NewApi")
public class HistorySMSCommon
{
    /**
     * Orders messages by their date string read as a number, breaking date ties by address; the
     * flag picks ascending or descending. GetInfoFromBKDV uses it descending so that the newest
     * message per address is met first.
     */
    private static class HistorySMSCompratorByDate implements Comparator
    {
        private boolean m_bAsc;

        public HistorySMSCompratorByDate( boolean bAsc )
        {
            m_bAsc = bAsc;
        }

        /**
         * Equal date strings skip number parsing altogether. For example, "1500" and "1600" give
         * -1 ascending and 1 descending, while two messages with the same date fall back to
         * comparing addresses.
         */
        public int compare( Object lhs, Object rhs )
        {
            SmsInfo lInfo = (SmsInfo)lhs;
            SmsInfo rInfo = (SmsInfo)rhs;

            int nRet = 0;
            if( !lInfo.strDate.equals( rInfo.strDate ) )
            {
                double dl, dr;
                try
                {
                    dl = Double.parseDouble( lInfo.strDate );
                }
                catch( Exception e )
                {
                    // A left date that does not parse returns -1 at once, and a right date that
                    // does not parse returns 1, before the direction flag is applied, so these
                    // results are the same in both directions.
                    return -1;
                }
                try
                {
                    dr = Double.parseDouble( rInfo.strDate );
                }
                catch( Exception e )
                {
                    return 1;
                }

                if( dl < dr )
                {
                    nRet = -1;
                }
                else if( dl > dr )
                {
                    nRet = 1;
                }
            }
            else if( !lInfo.strAddress.equals( rInfo.strAddress ) )
            {
                nRet = lInfo.strAddress.compareTo( rInfo.strAddress );
            }
            else
            {
                nRet = 0;
            }

            if( m_bAsc )
            {
                return nRet;
            }
            else
            {
                // Descending order is produced by swapping the signs of the -1 and 1 results; a 0
                // result stays 0.
                if( nRet == -1 )
                {
                    nRet = 1;
                }
                else if( nRet == 1 )
                {
                    nRet = -1;
                }
            }

            return nRet;
        }
    }

    /**
     * Fixed location used by WriteInfo2TempFile and ReadInfoFromTempFile; ReadInfoFromTempFile
     * deletes the file after each read.
     */
    public static String FILEPATH = Common.FILE_ROOT + "SMSTemp";

    /**
     * These provider column names start as literal strings and are replaced with the Telephony.Sms
     * constants on API 19 and later. They are used in queries, selections and ContentValues keys.
     */
    public static String  _ID                   = "_id";
    public static String  ADDRESS               = "address";
    public static String  PERSON                = "person";
    public static String  DATE                  = "date";
    public static String  PROTOCOL              = "protocol";
    public static String  READ                  = "read";
    public static String  STATUS                = "status";
    public static String  TYPE                  = "type";
    public static String  REPLY_PATH_PRESENT    = "reply_path_present";
    public static String  BODY                  = "body";
    public static String  LOCKED                = "locked";
    public static String  ERROR_CODE            = "error_code";
    public static String  SEEN                  = "seen";
    static
    {
        // Static initializers run in textual order, so this block finishes before LOCAL_KEY below
        // is built, and LOCAL_KEY therefore holds the final names.
        if(Build.VERSION.SDK_INT>=19)
        {
            _ID                   = Telephony.Sms._ID;
            ADDRESS               = Telephony.Sms.ADDRESS;
            PERSON                = Telephony.Sms.PERSON;
            DATE                  = Telephony.Sms.DATE;
            PROTOCOL              = Telephony.Sms.PROTOCOL;
            READ                  = Telephony.Sms.READ;
            STATUS                = Telephony.Sms.STATUS;
            TYPE                  = Telephony.Sms.TYPE;
            REPLY_PATH_PRESENT    = Telephony.Sms.REPLY_PATH_PRESENT;
            BODY                  = Telephony.Sms.BODY;
            LOCKED                = Telephony.Sms.LOCKED;
            ERROR_CODE            = Telephony.Sms.ERROR_CODE;
            SEEN                  = Telephony.Sms.SEEN;
        }
    }
    /**
     * The index order here is a contract: GetLocalInfos reads cursor columns and ImportInfos fills
     * ContentValues by these indexes. The same field order is used in WriteSMSInfo and
     * ReadSMSInfo, so reordering this array silently shifts fields between columns.
     */
    public static final String[] LOCAL_KEY = new String[]
            {
                    ADDRESS ,PERSON ,DATE ,PROTOCOL ,READ ,STATUS
                    ,TYPE ,REPLY_PATH_PRESENT ,BODY ,LOCKED ,ERROR_CODE ,SEEN
            };

    /**
     * One message row, with every provider column kept as a string exactly as read. Serializable
     * lets instances travel between components.
     */
    public static class SmsInfo implements Serializable
    {
        public String strAddress;           //号码
        public String strPerson;            //联系人
        public String strDate;              //日期
        public String strProtocl;           //协议
        public String strRead;              //阅读状态  未读为 0, 已读为 1
        public String strStatus;            //短信状态
        public String strType;              //发件箱:2 ,收件箱:1
        public String strReplyPathPre;
        public String strBody;              //消息内容
        public String strLocked;            //锁定状态
        public String strError;             //错误代码
        public String strSeen;              //可见
        // 辅助显示用途
        public byte[] btPhoto;
        public String strName;
    }

    /**
     * Holds the format number written first in a backup. Readers accept any positive value and do
     * not branch on it.
     */
    public static class SmsVersion
    {
        int nVersion = 1;                   // 原始版本是1
    }

    /**
     * Returns the number of messages written, or -1 if the provider could not be read, the file
     * could not be created, or the callback asked to stop. Both progress callbacks are tagged as
     * SMS work first.
     */
    public static int ExportFile(Context context,String strExportPath, KeepWorkCallBack kwcb,
                                 TaskProgressCallBack pgrItem,TaskProgressCallBack pgrProcess)
    {
        if(pgrProcess!=null)pgrProcess.SetBakType(Common.BAK_TYPE.HISTORY_SMS);
        if(pgrItem!=null)pgrItem.SetBakType(Common.BAK_TYPE.HISTORY_SMS);

        // An existing file is emptied here; DumpToFile then deletes and recreates it in any case.
        if( !Util.MakeSureExistPathAndNoExistFile( strExportPath ) )
            Util.ClearFileContent(strExportPath);
        List<SmsInfo> listInfos = GetLocalInfos(context);
        if(listInfos==null)
            return -1;
        return DumpToFile(strExportPath,listInfos,kwcb,pgrItem,pgrProcess);
    }

    /**
     * Reads the backup named by the task into a fresh list and hands it to ImportInfos with the
     * task's restore mode. The boolean result of LoadFromFile is not checked, so an unreadable
     * file reaches ImportInfos as an empty list, which yields FAIL.
     */
    public static Common.DATA_SET_RESULT ImportFile(Context context, InstallHelper.RestoreTaskInfoHistorySMS taskInfo,
                                                    KeepWorkCallBack kwcb,
                                                    TaskProgressCallBack pgrItem,TaskProgressCallBack pgrProcess)
    {
        ArrayListEx<SmsInfo> listInfos= new ArrayListEx<>();

        LoadFromFile( taskInfo.dataFile.strTempPathFileName,listInfos,true );
        return ImportInfos( context,listInfos,taskInfo.eMode,kwcb,pgrItem,pgrProcess );
    }

    //恢复
    public static Common.DATA_SET_RESULT ImportInfos(Context context, ArrayListEx<SmsInfo> listInfos,
                                                     Common.RESTORE_MODE eMode,KeepWorkCallBack kwcb,
                                                     TaskProgressCallBack pgrItem,TaskProgressCallBack pgrProcess)
    {
        // Inserts each record into the provider, tracking nSucceed, bExistException and
        // bInterrupt, and maps them to the result at the end. In the merge modes a record counts
        // as the same message as a local one when date, type, address and body all match.
        if(pgrItem!=null)pgrItem.SetTotalProgress(listInfos.size());
        int nSucceed = 0;
        // On API 19 and later the provider URI comes from Telephony.Sms rather than the literal
        // string.
        Uri uri = Uri.parse("content://sms");
        if(Build.VERSION.SDK_INT>=19)
            uri = Telephony.Sms.CONTENT_URI;
        String[] tempCollums = new String[]{DATE};
        String[] tempValue = new String[4];
        // The four placeholders are filled per record from tempValue, in this order: date, type,
        // address and body. Null fields become empty strings so that each selection argument has a
        // value.
        String   strSQL  =  DATE+"=? and "+TYPE+"=? and "+ADDRESS+"=? and "+BODY+"=?";
        Cursor oldStatu = null;
        ContentResolver resolver = context.getContentResolver();
        // For REPLACE, the IDs of the messages already on the device are captured before any
        // insert. This lets them be deleted afterward without touching the rows this import adds.
        if(eMode== Common.RESTORE_MODE.REPLACE)
        {
            oldStatu = resolver.query(uri,new String[]{_ID},null,null,null);
        }

        boolean bExistException = false;
        if(pgrProcess!=null)pgrProcess.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_ANALYSE);
        if(pgrProcess!=null) pgrProcess.SetStateTips(ProgressParam.PROGRESS_TIPS.INVALID);
        boolean bInterrupt = false;
        // The keep-working callback is checked at the start of each record and again just before
        // the insert. Stopping at either point sets bInterrupt, which also skips the REPLACE
        // deletion.
        for(int i = 0;i<listInfos.size();++i)
        {
            if(kwcb!=null)
            {
                if(!kwcb.CheckNeedKeepWorking())
                {
                    bInterrupt = true;
                    break;
                }
            }
            SmsInfo smsInfo = listInfos.get(i);
            // A query that returns a null cursor marks an exception and skips the record entirely,
            // so it is not inserted.
            if((eMode== Common.RESTORE_MODE.MERGE_LOCALDISCARD)||(eMode==Common.RESTORE_MODE.MERGE_LOCALRESERVE))
            {
                tempValue[0] = smsInfo.strDate==null?"":smsInfo.strDate;
                tempValue[1] = smsInfo.strType==null?"":smsInfo.strType;
                tempValue[2] = smsInfo.strAddress==null?"":smsInfo.strAddress;
                tempValue[3] = smsInfo.strBody==null?"":smsInfo.strBody;

                Cursor cursor  =  resolver.query(uri,tempCollums,strSQL,tempValue,null);
                if(cursor==null)
                {
                    bExistException = true;
                    continue;
                }
                // MERGE_LOCALDISCARD deletes the matching local rows and then goes on to insert
                // the backup copy. MERGE_LOCALRESERVE keeps the local copy, counts the record as a
                // success without inserting it, and closes the cursor itself because it leaves the
                // loop early.
                if(cursor.getCount()>0)
                {
                    if(eMode==Common.RESTORE_MODE.MERGE_LOCALDISCARD)
                    {
                        try
                        {
                            if(resolver.delete(uri,strSQL,tempValue)<=0)
                                bExistException = true;
                        }
                        catch(Exception e)
                        {
                            bExistException = true;
                        }
                    }
                    else if(eMode==Common.RESTORE_MODE.MERGE_LOCALRESERVE)
                    {
                        ++nSucceed;
                        cursor.close();
                        continue;
                    }
                }
                cursor.close();
            }
            if(kwcb!=null)
            {
                if(!kwcb.CheckNeedKeepWorking())
                {
                    bInterrupt = true;
                    break;
                }
            }
            // Every column in LOCAL_KEY is written, including null values, and _id is left for the
            // provider to assign.
            ContentValues conValues = new ContentValues();
            conValues.put(LOCAL_KEY[0],smsInfo.strAddress);
            conValues.put(LOCAL_KEY[1],smsInfo.strPerson);
            conValues.put(LOCAL_KEY[2],smsInfo.strDate);
            conValues.put(LOCAL_KEY[3],smsInfo.strProtocl);
            conValues.put(LOCAL_KEY[4],smsInfo.strRead);
            conValues.put(LOCAL_KEY[5],smsInfo.strStatus);
            conValues.put(LOCAL_KEY[6],smsInfo.strType);
            conValues.put(LOCAL_KEY[7],smsInfo.strReplyPathPre);
            conValues.put(LOCAL_KEY[8],smsInfo.strBody);
            conValues.put(LOCAL_KEY[9],smsInfo.strLocked);
            conValues.put(LOCAL_KEY[10],smsInfo.strError);
            conValues.put(LOCAL_KEY[11],smsInfo.strSeen);
            if(pgrProcess!=null)pgrProcess.SetItemNameString(smsInfo.strAddress);
            if(pgrItem!=null)pgrItem.SetItemNameString(smsInfo.strAddress);
            try
            {
                // Only a non-null returned URI counts as a success; the item progress shows the
                // running success count, not the loop index.
                Uri uriTmp = resolver.insert(uri, conValues);
                if(uriTmp!=null)
                {
                    ++nSucceed;
                    if(pgrItem!=null)
                        pgrItem.SetCurrentProgress(nSucceed);
                }
            }
            catch(Exception e)
            {
                bExistException = true;
            }
        }
        // This runs only when the loop was not interrupted. It runs whatever the number of
        // successful inserts, so in REPLACE mode an empty backup still deletes the previously
        // captured rows.
        if(!bInterrupt&&eMode== Common.RESTORE_MODE.REPLACE&& oldStatu!=null)
        {
            if(oldStatu.moveToFirst())
            {
                StringBuilder sbSQLwhere = new StringBuilder();
                int nColIndex = oldStatu.getColumnIndex(_ID);

                // The pre-import IDs are collected into one IN clause. For example, IDs 5 and 9
                // build "_id in ( 5,9,"; the substring drops the trailing comma and ")" closes it,
                // giving "_id in ( 5,9)".
                sbSQLwhere.append(_ID+" in ( ");
                do
                {
                    sbSQLwhere.append(oldStatu.getLong(nColIndex));
                    sbSQLwhere.append(",");
                }while(oldStatu.moveToNext());
                if(sbSQLwhere.length()>0)
                {
                    String strSql = sbSQLwhere.substring(0,sbSQLwhere.length()-1);
                    strSql+=")";
                    try
                    {
                        if(resolver.delete(uri,strSql,null)<=0)
                            bExistException = true;
                    }
                    catch(Exception e)
                    {
                        bExistException = true;
                    }
                }

            }
            oldStatu.close();
        }
        // An interruption always gives FAIL_INTERRUPT. Otherwise at least one success gives
        // SUCCESS, or SUCCESS_EXIST_EXCEPTION if any step failed, and zero successes give FAIL;
        // for example, 3 inserts with one failed delete give SUCCESS_EXIST_EXCEPTION.
        return bInterrupt?Common.DATA_SET_RESULT.FAIL_INTERRUPT:
                (nSucceed>0?(bExistException? Common.DATA_SET_RESULT.SUCCESS_EXIST_EXCEPTION: Common.DATA_SET_RESULT.SUCCESS)
                        : Common.DATA_SET_RESULT.FAIL);
    }

    //导出到文件
    public static int DumpToFile( String strPathFile,List<SmsInfo> listInfos, KeepWorkCallBack kwcb,
                                  TaskProgressCallBack pgrItem,TaskProgressCallBack pgrProcess)
    {
        // Any existing file is deleted and a new one created before writing; failure at any of
        // these steps returns -1 without writing.
        if( listInfos == null ) return -1;

        File fileSMS = new File( strPathFile );

        if( fileSMS.exists() )
            if( !fileSMS.delete() )
                return -1;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try
        {
            if( !fileSMS.getParentFile().exists() && !fileSMS.getParentFile().mkdirs() )
                return -1;

            if( !fileSMS.createNewFile() )
                return -1;

            fos = new FileOutputStream( fileSMS );
            bos = new BufferedOutputStream( fos );

            // The count from DumpToOutputStream is returned, including its -1 on failure or stop.
            // Both streams are closed in finally on every path.
            int nRet = DumpToOutputStream( bos,listInfos,kwcb,pgrItem,pgrProcess );
            bos.flush();
            fos.flush();
            return nRet;
        }
        catch( IOException e )
        {
            Lg.e( e );
        }
        finally
        {
            if( bos != null )
            {
                try
                {
                    bos.close();
                }
                catch( IOException e )
                {
                    Lg.e( e );
                }
            }
            if( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch( IOException e )
                {
                    Lg.e( e );
                }
            }
        }

        return -1;
    }

    public static int DumpToOutputStream( OutputStream os,List<SmsInfo> listInfos,
                                          KeepWorkCallBack kwcb,
                                          TaskProgressCallBack pgrItem,TaskProgressCallBack pgrProcess)
    {
        // Layout: an int version, an int message count, that many 12-string records, an int group
        // count, then for each distinct non-empty address its address, name and photo. Returns the
        // message count, or -1 on a write error or a stop request.
        if( listInfos == null ) return -1;

        try
        {
            // 版本
            SmsVersion smsVersion =  new SmsVersion() ;

            // The version must come first, because ReadVersion rejects a stream whose first int is
            // not positive.
            if( !WriteVersion( smsVersion,os ) ) return -1;

            //短信数量
            BinFileHelper.WriteInt( os,listInfos.size() );

            for( int i = 0; i < listInfos.size(); i++ )
            {
                SmsInfo infoSMS = listInfos.get( i );
                if( !WriteSMSInfo( infoSMS,os ) ) return -1;
                // A stop request returns -1 after whole records have been written, leaving a
                // stream that has no contact section.
                if( kwcb != null )
                {
                    if( !kwcb.CheckNeedKeepWorking() )
                    {
                        return -1;
                    }
                }
            }
            // 联系人部分
            HashMap<String,ArrayListEx<SmsInfo>> mapInfo = GetHistorySMSByNum( listInfos );
            // Records with empty addresses are not grouped, so the group count can be lower than
            // the number of messages. HashMap iteration gives no particular order to the groups.
            BinFileHelper.WriteInt( os,mapInfo.size() );

            Iterator<Map.Entry<String,ArrayListEx<SmsInfo>>> iterator = mapInfo.entrySet().iterator();
            while( iterator.hasNext() )
            {
                Map.Entry<String,ArrayListEx<SmsInfo>> entry = iterator.next();
                // The first message of each group supplies the name and photo, because
                // AssociateContactInfo gives every message with the same address the same contact
                // data.
                SmsInfo info = entry.getValue().get( 0 );
                if( !WriteSMSContactInfo( info,os ) ) return -1;
            }
            os.flush();

            // A successful dump returns the message count; an empty list still writes the version,
            // two zero counts and returns 0.
            return listInfos.size();

        }
        catch( IOException e )
        {
            Lg.e( e );
        }

        return -1;
    }

    // 从本地数据库读取对应的信息
    public static ArrayListEx<SmsInfo> GetLocalInfos( Context context )
    {
        // Returns null when the provider query yields no cursor or the reading throws, and an
        // empty list when the query finds no rows.
        ArrayListEx<SmsInfo> listInfos = new ArrayListEx<>();
        ContentResolver conResolver = context.getContentResolver();
        Uri uri = Uri.parse( "content://sms" );
        // Rows are read in ascending _id order, and columns are looked up by the LOCAL_KEY names.
        Cursor cursor = conResolver.query( uri,LOCAL_KEY,null,null,"_id asc" );
        if( cursor != null )
        {
            try
            {
                if( cursor != null && cursor.moveToFirst() )
                {
                    do
                    {
                        SmsInfo info = new SmsInfo();
                        info.strAddress = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[0] ) );
                        info.strPerson = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[1] ) );
                        info.strDate = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[2] ) );
                        info.strProtocl = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[3] ) );
                        info.strRead = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[4] ) );
                        info.strStatus = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[5] ) );
                        info.strType = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[6] ) );
                        info.strReplyPathPre = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[7] ) );
                        info.strBody = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[8] ) );
                        info.strLocked = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[9] ) );
                        info.strError = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[10] ) );
                        info.strSeen = cursor.getString( cursor.getColumnIndex( LOCAL_KEY[11] ) );

                        // Rows without an address are dropped. Kept addresses are stored as read;
                        // contact matching uses their reduced form, the same form as the map keys.
                        if( info.strAddress != null )
                        {
                            listInfos.add( info );
                        }

                    }
                    while( cursor.moveToNext() );
                }

                // 关联联系人信息
                HashMap<String,ContactCommon.ContactInfo> mapContactInfo = ContactCommon.GetLocalContactInfoByNum( context );
                // A null contact map leaves strName and btPhoto null on every message rather than
                // failing the export.
                if( mapContactInfo != null )
                {
                    AssociateContactInfo( listInfos,mapContactInfo );
                }
            }
            catch( SQLiteException ex )
            {
                ex.printStackTrace();
                // Any exception discards the partly built list so that callers see null, which
                // ExportFile turns into -1.
                listInfos = null;
            }
            catch( Exception e )
            {
                Lg.e( e );
                listInfos = null;
            }
            cursor.close();
        }
        else
        {
            listInfos = null;
        }
        return listInfos;
    }

    public static boolean GetInfoFromBKDV(Common.SingleInfo broswerInfo,
                                          HashMap<String,ArrayListEx<SmsInfo>> mapInfoAll,
                                          ArrayListEx<SmsInfo> listInfoDisplay )
    {

        // Fills both caller-owned outputs: mapInfoAll gets every message grouped by address, and
        // listInfoDisplay gets one entry per newly seen address. Returns false only when there is
        // no input list.
        if(broswerInfo==null||broswerInfo.listInfo==null)
            return false;
        // 需要排序
        ArrayListEx<SmsInfo> listInfoAll = new ArrayListEx<>();
        // Sorting a copy keeps the order of broswerInfo.listInfo unchanged.
        listInfoAll.addAll( broswerInfo.listInfo );

        // Descending order puts the newest message first, so the entry added to listInfoDisplay
        // for each address is its latest message. An address already in mapInfoAll from an earlier
        // call only has its list extended and gets no new display entry.
        Collections.sort( listInfoAll,new HistorySMSCompratorByDate( false ) );

        for( SmsInfo info:listInfoAll )
        {
            // Null addresses are grouped under the null key, unlike GetHistorySMSByNum, which
            // skips empty addresses.
            if( !mapInfoAll.containsKey( info.strAddress ) )
            {
                ArrayListEx<SmsInfo> listInfosByNum = new ArrayListEx<>();
                listInfosByNum.add( info );

                mapInfoAll.put( info.strAddress,listInfosByNum );
                // 显示列表
                listInfoDisplay.add( info );
            }
            else
            {
                ArrayListEx<SmsInfo> listInfosByNum = mapInfoAll.get( info.strAddress );
                listInfosByNum.add( info );
            }
        }
        return true;
    }

    public static boolean LoadFromFile( String strPathFileName,ArrayListEx<SmsInfo> listInfos,boolean bIsClean )
    {
        // Returns true once the file opens, whatever LoadFromInputStream reports, so a damaged
        // file can yield true with only the records read before the error. A missing file returns
        // false.
        boolean bRet = false;

        // Clearing here as well means a missing file still leaves the list empty when bIsClean is
        // set.
        if( bIsClean ) listInfos.clear();

        File fileSMS = new File( strPathFileName );
        if( fileSMS.exists() )
        {
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            try
            {
                fis = new FileInputStream( fileSMS );
                bis = new BufferedInputStream( fis );
                LoadFromInputStream( bis,listInfos,bIsClean );
                bRet = true;
            }
            catch( Exception e )
            {
                Lg.e(e);
            }
            finally
            {
                if( bis != null )
                {
                    try
                    {
                        bis.close();
                    }
                    catch( IOException e )
                    {
                        Lg.e( e );
                    }

                }
                if( fis != null )
                {
                    try
                    {
                        fis.close();
                    }
                    catch( IOException e )
                    {
                        Lg.e( e );
                    }
                }
            }
        }
        return bRet;
    }

    public static boolean LoadFromInputStream( InputStream is,ArrayListEx<SmsInfo> listInfos,boolean bIsClean )
    {
        // Returns true only when the whole layout written by DumpToOutputStream was read. Records
        // added before an exception stay in the list.
        boolean bRet = false;

        if( bIsClean ) listInfos.clear();

        try
        {
            // A missing or non-positive version ends the read at once with false, and nothing is
            // added.
            SmsVersion smsVersion = ReadVersion( is );
            if( smsVersion != null )
            {
                // 短信数量
                int nSMSCount = BinFileHelper.ReadInt( is );
                // Each message record is appended in file order; with bIsClean false, they follow
                // whatever the list already held.
                for( int i = 0; i < nSMSCount; i++ )
                {
                    SmsInfo smsInfo = ReadSMSInfo( is );
                    if( smsInfo != null )
                    {
                        listInfos.add( smsInfo );
                    }
                }

                //联系人数量
                int nSMSContactCount = BinFileHelper.ReadInt( is );
                // Contact records are keyed by their exact address; if a key repeats, the later
                // record replaces the earlier one.
                if( nSMSContactCount != 0 )
                {
                    HashMap<String,SmsInfo> infoMapSMSContact = new HashMap<>();
                    for( int i = 0; i < nSMSContactCount; i++ )
                    {
                        SmsInfo infoSMSConatct = ReadSMSContactInfo( is );
                        if( infoSMSConatct != null )
                        {
                            infoMapSMSContact.put( infoSMSConatct.strAddress,infoSMSConatct );
                        }
                    }

                    Iterator<SmsInfo> iterator = listInfos.iterator();
                    while( iterator.hasNext() )
                    {
                        SmsInfo info = iterator.next();
                        // Only records with a non-empty address that matches a contact key exactly
                        // get a name and photo. Other records keep their existing strName and
                        // btPhoto.
                        if( !AlgoString.isEmpty( info.strAddress ) )
                        {
                            if( infoMapSMSContact.containsKey( info.strAddress ) )
                            {
                                SmsInfo infoSMSConatct = infoMapSMSContact.get( info.strAddress );
                                info.strName = infoSMSConatct.strName;
                                info.btPhoto = infoSMSConatct.btPhoto;
                            }
                        }
                    }
                }
                bRet = true;
            }
        }
        catch( Exception e )
        {
            Lg.e( e );
        }

        return bRet;
    }

    /**
     * 关联联系人信息(根据手机号)
     */
    private static void AssociateContactInfo( ArrayListEx<SmsInfo> listSmsInfo,HashMap<String,ContactCommon.ContactInfo> mapContactInfo )
    {
        // Each address is reduced through ContactCommon before the lookup, so a message address is
        // matched with a contact entry stored under the same reduced number.
        for( SmsInfo info:listSmsInfo )
        {
            String strKey = ContactCommon.ReducePhoneNumber( info.strAddress );
            if( mapContactInfo.containsKey( strKey ) )
            {
                ContactCommon.ContactInfo contactInfo = mapContactInfo.get( strKey );
                info.strName = contactInfo.strDisplayName;
                info.btPhoto = contactInfo.btPhoto;
            }
        }
    }

    // 根据号码分组
    public static HashMap<String,ArrayListEx<SmsInfo>> GetHistorySMSByNum( List<SmsInfo> listInfos )
    {
        // Groups by the exact address string without reducing it, keeping the list order inside
        // each group. Null or empty addresses, as judged by AlgoString.isEmpty, are left out.
        HashMap<String,ArrayListEx<SmsInfo>> mapRet = new HashMap<>();

        for( SmsInfo info:listInfos )
        {
            if( !AlgoString.isEmpty( info.strAddress ) )
            {
                if( mapRet.containsKey( info.strAddress ) )
                {
                    mapRet.get( info.strAddress ).add( info );
                }
                else
                {
                    ArrayListEx<SmsInfo> listInfo = new ArrayListEx<>();
                    listInfo.add( info );
                    mapRet.put( info.strAddress,listInfo );
                }
            }
        }
        return mapRet;
    }

    //-------------------------------------------------
    //               文件读写子函数
    //-------------------------------------------------
    /**
     * 写入版本信息
     */
    private static boolean WriteVersion( SmsVersion smsVersion,OutputStream os )
    {
        boolean bRet = false;
        try
        {
            // The result is true only when WriteInt reports success; an IOException is logged and
            // gives false.
            if( BinFileHelper.WriteInt( os,smsVersion.nVersion ) ) bRet = true;
        }
        catch( IOException e )
        {
            Lg.e( e );
        }

        return bRet;
    }

    private static SmsVersion ReadVersion( InputStream is )
    {
        SmsVersion smsVersion = null;
        try
        {
            int nVersion = BinFileHelper.ReadInt( is );
            // Zero or negative is taken as an invalid header; a read failure likewise yields null
            // instead of throwing.
            if( nVersion <= 0 ) return null;

            smsVersion = new SmsVersion();
            smsVersion.nVersion = nVersion;
        }
        catch( Exception e )
        {
            smsVersion = null;
        }
        return smsVersion;
    }

    private static SmsInfo ReadSMSInfo( InputStream is ) throws IOException
    {
        // Reads the 12 strings in the order WriteSMSInfo writes them. A short stream throws, and
        // the caller catches it.
        SmsInfo smsInfo = new SmsInfo();

        smsInfo.strAddress = BinFileHelper.ReadString( is );
        smsInfo.strPerson = BinFileHelper.ReadString( is );
        smsInfo.strDate = BinFileHelper.ReadString( is );
        smsInfo.strProtocl = BinFileHelper.ReadString( is );
        smsInfo.strRead = BinFileHelper.ReadString( is );
        smsInfo.strStatus = BinFileHelper.ReadString( is );
        smsInfo.strType = BinFileHelper.ReadString( is );
        smsInfo.strReplyPathPre = BinFileHelper.ReadString( is );
        smsInfo.strBody = BinFileHelper.ReadString( is );
        smsInfo.strLocked = BinFileHelper.ReadString( is );
        smsInfo.strError = BinFileHelper.ReadString( is );
        smsInfo.strSeen = BinFileHelper.ReadString( is );

        return smsInfo;
    }

    private static boolean WriteSMSInfo( SmsInfo smsInfo,OutputStream os )
    {
        boolean bRet = false;
        try
        {
            // The && chain stops at the first failed write, so a partial record may already be in
            // the stream when false is returned. Exceptions are swallowed into false.
            if( BinFileHelper.WriteString( os,smsInfo.strAddress ) &&
                    BinFileHelper.WriteString( os,smsInfo.strPerson ) &&
                    BinFileHelper.WriteString( os,smsInfo.strDate ) &&
                    BinFileHelper.WriteString( os,smsInfo.strProtocl ) &&
                    BinFileHelper.WriteString( os,smsInfo.strRead ) &&
                    BinFileHelper.WriteString( os,smsInfo.strStatus ) &&
                    BinFileHelper.WriteString( os,smsInfo.strType ) &&
                    BinFileHelper.WriteString( os,smsInfo.strReplyPathPre ) &&
                    BinFileHelper.WriteString( os,smsInfo.strBody ) &&
                    BinFileHelper.WriteString( os,smsInfo.strLocked ) &&
                    BinFileHelper.WriteString( os,smsInfo.strError ) &&
                    BinFileHelper.WriteString( os,smsInfo.strSeen ) ) bRet = true;
        }
        catch( Exception e )
        {
        }

        return bRet;
    }

    private static boolean WriteSMSContactInfo( SmsInfo smsInfo,OutputStream os )
    {
        boolean bRet = false;

        try
        {
            // Writes only address, name and photo, the same triple ReadSMSContactInfo reads back.
            if( BinFileHelper.WriteString( os,smsInfo.strAddress ) &&
                    BinFileHelper.WriteString( os,smsInfo.strName ) &&
                    BinFileHelper.WriteBuffer( os,smsInfo.btPhoto ) )
            {
                bRet = true;
            }
        }
        catch( Exception e )
        {
        }
        return bRet;
    }

    private static SmsInfo ReadSMSContactInfo( InputStream is ) throws IOException
    {
        // The returned object carries only strAddress, strName and btPhoto; every message field
        // stays null.
        SmsInfo smsInfo = new SmsInfo();

        smsInfo.strAddress = BinFileHelper.ReadString( is );
        smsInfo.strName = BinFileHelper.ReadString( is );
        smsInfo.btPhoto = BinFileHelper.ReadBuffer( is );

        return smsInfo;
    }

    //------------------------------------
    /**
     * 写入临时文件
     */
    public static boolean WriteInfo2TempFile( ArrayListEx<SmsInfo> infos )
    {
        // Writes a simpler layout than DumpToOutputStream: no version, an int count, the records,
        // and a single contact triple taken from the first message. The list must therefore be
        // non-empty, because get(0) on an empty list throws and only IOException is caught here.
        boolean bRet = false;

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File file = new File( FILEPATH );
        try
        {
            // The return value of createNewFile is not needed, because FileOutputStream creates or
            // truncates the file anyway.
            if( !file.exists() ) file.createNewFile();

            fos = new FileOutputStream( file );
            bos = new BufferedOutputStream( fos );

            BinFileHelper.WriteInt( bos,infos.size() );
            for( int i = 0; i < infos.size(); i++ )
            {
                SmsInfo info = infos.get( i );
                if( !WriteSMSInfo( info,bos ) ) return false;
            }

            return WriteSMSContactInfo( infos.get( 0 ),bos );
        }
        catch( IOException ex )
        {
            Lg.e( ex );
        }
        finally
        {
            if( bos != null )
            {
                try
                {
                    bos.close();
                }
                catch( IOException e )
                {
                    Lg.e( e );
                }
            }
            if( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch( IOException e )
                {
                    Lg.e( e );
                }
            }
        }

        return bRet;
    }

    /**
     * 读取临时文件，读取后删除该文件
     */
    public static boolean ReadInfoFromTempFile( ArrayListEx<SmsInfo> infos )
    {
        // Appends to infos without clearing it and returns true only after the count, the records
        // and the single contact triple are all read. The file is deleted in finally, so each temp
        // file is read at most once.
        boolean bRet = false;
        File file = new File( FILEPATH );

        if( file.exists() )
        {
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            try
            {
                fis = new FileInputStream( file );
                bis = new BufferedInputStream( fis );

                // The count comes straight from the file, and no version header precedes it,
                // unlike the backup format.
                int nCount = BinFileHelper.ReadInt( bis );
                for( int i = 0; i < nCount; i++ )
                {
                    SmsInfo info = ReadSMSInfo( bis );
                    if( info == null ) return false;
                    infos.add( info );
                }
                // read 联系人信息
                SmsInfo infoTmp = ReadSMSContactInfo( bis );
                if( infoTmp == null ) return false;
                // The single contact triple is applied to every entry in infos, including any that
                // were in the list before this call.
                for( SmsInfo info:infos )
                {
                    info.strName = infoTmp.strName;
                    info.btPhoto = infoTmp.btPhoto;
                }

                return true;
            }
            catch( Exception e )
            {
                Lg.e( e );
            }
            finally
            {
                if( bis != null )
                {
                    try
                    {
                        bis.close();
                    }
                    catch( IOException e )
                    {
                        Lg.e( e );
                    }
                }
                if( fis != null )
                {
                    try
                    {
                        fis.close();
                    }
                    catch( IOException e )
                    {
                        Lg.e( e );
                    }
                }
                // The deletion runs on failure as well as success, so a damaged temp file cannot
                // be read again.
                file.delete();
            }
        }
        return bRet;
    }
}
