/*
 * Static helpers used by the backup logic: running root shell commands and reading their output,
 * turning a database Cursor into a list of string maps, checking free space on the SD card,
 * copying files into and out of a PFSSession, looking up the launcher package and process ids, and
 * parsing snapshot pack names. UploadFileToPFS and DownloadFileFromPFS each wrap a private
 * single-attempt routine in a retry loop of at most three attempts. Only some failures are
 * retried; the others are returned at once. The crypter and progress callback passed in carry
 * state across attempts, so the crypter is Reset and the progress is re-accounted before each
 * retry. Snapshot packs are named by a machine name followed by a 23-character time suffix, while
 * packs starting with "CM@" are per-machine creation lists and are handled separately.
 */
package com.lorsalix.backuphelper.CoreLogic;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.StatFs;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSPackInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 其它辅助类
 */
public class Helper
{
    /**
     * CheckAndReplaceEmulatedPath replaces this first prefix with the second one; the second has
     * no trailing slash, so "/storage/emulated/0/DCIM" becomes "/storage/sdcard0/DCIM".
     */
    private static final String storage_emulated = "storage/emulated/";
    private static final String storage_sdcard = "storage/sdcard";

    /**
     * Upload result codes. Each value is also an index into UPLOAD_ERROR_STRING, so the two must
     * stay in the same order.
     */
    private static final int UPLOAD_SUCCESS                     = 0;
    private static final int UPLOAD_OPEN_REMOTE_FILE_ERROR      = 1;
    private static final int UPLOAD_CRYPET_ERROR                = 2;
    private static final int UPLOAD_WRITE_ERROR                 = 3;
    private static final int UPLOAD_INTERRUPT                   = 4;
    private static final int UPLOAD_LOCAL_FILE_READ_EXCEPTION   = 5;
    private static final int UPLOAD_REMOTE_FILE_CLOSE_ERROR     = 6;

    /**
     * Free-space limits in bytes used by CheckIsSpaceEnough: 10 * 1024 * 1024 = 10485760 and 50 *
     * 1024 * 1024 = 52428800. Both are computed in int before widening, which fits.
     */
    private static final long FREESPACE_MIX1 = 10 * 1024 * 1024;//10M
    private static final long FREESPACE_MIX2 = 50 * 1024 * 1024;//50M

    /**
     * Log names indexed by the UPLOAD_* code, for example UPLOAD_ERROR_STRING[3] is
     * "UPLOAD_WRITE_ERROR".
     */
    private static final String[] UPLOAD_ERROR_STRING = { "UPLOAD_SUCCESS",
                                                          "UPLOAD_OPEN_REMOTE_FILE_ERROR",
                                                          "UPLOAD_CRYPET_ERROR",
                                                          "UPLOAD_WRITE_ERROR",
                                                          "UPLOAD_INTERRUPT",
                                                          "UPLOAD_LOCAL_FILE_READ_EXCEPTION",
                                                          "UPLOAD_REMOTE_FILE_CLOSE_ERROR" };

    /**
     * All members are static, so an instance holds no state.
     */
    public Helper()
    {
    }

    /**
     * Both shell helpers are static synchronized and share the Helper.class lock, so only one of
     * these root commands runs at a time.
     */
    public static synchronized int ExeInstallCmd( String command)
    {
        //adb shell pm install -r path
        //return 0 - install success
        //return -1 - install false
        int value = -1;
        // A null result, or output without the word "Success", leaves the return value at -1.
        String strInstallResult = Util.ExeShellCmdByRootForResult(command);
        // The check is a substring match, so "Success" appearing anywhere in the output counts as
        // an install success.
        if(strInstallResult != null && strInstallResult.contains("Success"))
        {
            value=0;
        }
        return value;
    }

    /**
     * Returns -1 when the command gives no output or its output lacks "total_size".
     */
    public static synchronized long ExeGetAppDataSizeCmd(String command)
    {
        long lSize = -1;
        // The size is parsed from the text after the last '='. For example, "total_size=4096"
        // splits into ["total_size", "4096"], which gives 4096.
        String strResult = Util.ExeShellCmdByRootForResult(command);
        if(strResult != null && strResult.contains("total_size"))
        {
            String[] arrSize = strResult.split("=");
            lSize = Long.valueOf(arrSize[arrSize.length - 1]);
        }
        return lSize;
    }


    //--------------------------------------------------------------------------------------------------------------
    // 读取Cursor
    //--------------------------------------------------------------------------------------------------------------
    public static ArrayListEx<Map<String,String>> ReadCursor( Cursor cursor, String[] projection )
    {
        // A null cursor, or one with no rows, yields an empty list. An exception during reading
        // yields null instead, so callers can tell the two apart.
        ArrayListEx<Map<String,String>> list = new ArrayListEx<>();

        // The cursor is read but not closed here; closing it is left to the caller.
        if( cursor != null )
        {
            try
            {
                // moveToFirst returns false for an empty result, which skips the do-while that
                // would otherwise read a row that does not exist.
                if( cursor.moveToFirst() )
                {
                    do
                    {
                        // Each row becomes its own TreeMap keyed by the projection column names,
                        // in the order given in projection.
                        Map<String, String> map = new TreeMap<String, String>();
                        for( int i=0; i<projection.length; ++i )
                        {
                            String value = cursor.getString(cursor.getColumnIndex(projection[i]));
                            // SQL NULL values are stored as "" so consumers of the map never see
                            // null values.
                            if( value == null )
                            {
                                value = "";
                            }
                            map.put(projection[i], value);
                        }
                        list.add(map);
                    }
                    while( cursor.moveToNext() );
                }
            }
            catch( SQLiteException ex )
            {
                ex.printStackTrace();
                // Any failure discards the rows read so far and returns null rather than a partial
                // list.
                list = null;
            }
            catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
        }
        return list;
    }

    /**
     * 描述：是否有足够的空间用来备份或恢复.
     *
     * @param eType the Common.BAK_TYPE type
     * @return true 为有足够空间
     */
    public static boolean CheckIsSpaceEnough( Common.BAK_TYPE eType )
    {
        // Types not listed in the switch are always reported as having enough space.
        boolean bEnough = true;

        // Contacts, call log, SMS and desktop need more than 10 MB free; wallpaper needs more than
        // 50 MB. Free space exactly equal to the limit counts as not enough.
        switch (eType)
        {
            case CONTACT:
            case HISTORY_CALL:
            case HISTORY_SMS:
            case DESKTOP:
                if( GetSdFreeSpace() <= FREESPACE_MIX1 )
                {
                    bEnough = false;
                }
                break;
            case WALL_PAPER:
                if( GetSdFreeSpace() <= FREESPACE_MIX2 )
                {
                    bEnough = false;
                }
                break;
            default:
                break;
        }
        return bEnough;
    }

    /**
     * 描述：获取sd剩余空间.
     *
     * @return the long
     */
    @SuppressLint("NewApi")
    public static long GetSdFreeSpace()
    {
        // Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
        // give 4096000 bytes.
        StatFs sf = new StatFs( Common.SDCARD_PATH );
        // API 18 added the long getters. The older branch casts the block size to long so the
        // product is computed in 64 bits and cannot overflow int on large cards.
        if (Build.VERSION.SDK_INT >= 18)
            return sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
        else
            return sf.getAvailableBlocks() * (long)sf.getBlockSize();
    }

    /**
     * 描述：获取sd总共空间.
     *
     * @return the long
     */
    @SuppressLint("NewApi")
    public static long GetSDAllSize()
    {
        // Total bytes are block count times block size, using the same API split and long
        // multiplication as GetSdFreeSpace.
        StatFs sf = new StatFs( Common.SDCARD_PATH );
        if (Build.VERSION.SDK_INT >= 18)
            return sf.getBlockCountLong() * sf.getBlockSizeLong();
        else
            return sf.getBlockCount() * (long)sf.getBlockSize();
    }

    /**
     * 描述：获取本地key在数组arrLocalKey中出现的下标，找不到时返回0.
     *
     * @param arrLocalKey the arr local key
     * @param strKey      the str key
     */
    public static int GetKeyIndexInArr( String[] arrLocalKey, String strKey )
    {
        // Returns the first matching index. A key that is missing also returns 0, the same as a
        // match at position 0. A null strKey throws once the array is non-empty.
        for( int i=0; i< arrLocalKey.length; i++ )
        {
            if(strKey.equals(arrLocalKey[i]))
                return i;
        }
        return 0;
    }

    /**
     * 把本地文件copy到SD慢盘
     *
     * @param session PFSSession类，封装了PackFileSys的接口
     * @param descFile 描述要复制到目的地文件的属性
     * @param strLocalPathFileName 本地文件
     * @param buffer 传输缓冲区
     * @param crypter 加密或解密
     * @param pgr 进度条
     * @param stepGetter 用于判断是否需要继续上传
     * @return long 返回拷贝文件的长度，失败返回-1
     */
    public static long UploadFileToPFS( PFSSession session, PFSFileDesc descFile, String strLocalPathFileName
                                      , byte[] buffer, BakRC4Crypter crypter, TaskProgressCallBack pgr
                                      , WorkingStepGetter stepGetter, boolean bBlockCrypter)
    {
        // On success the return value is the local file's length read after the copy, not a count
        // of the bytes written.
        FileInputStream inputStreamLocalFile = null;
        File fileLocal = new File( strLocalPathFileName );

        boolean bCheckResult = true;

        // The crypter is reset before the first attempt so encryption starts from its initial
        // state. A failed reset returns -1 before any remote file is opened.
        if( crypter != null )
        {
            if( !crypter.Reset() )
            {
                bCheckResult = false;
            }
        }
        if( bCheckResult )
        {
            try
            {
                // The stream opened here is handed to InternalUploadFileToPFS, which closes it;
                // each retry below therefore reopens the file.
                inputStreamLocalFile = new FileInputStream(fileLocal);
            }
            catch (Exception e)
            {
                if( inputStreamLocalFile != null )
                {
                    try
                    {
                        inputStreamLocalFile.close();
                        inputStreamLocalFile = null;
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
                bCheckResult = false;
            }
        }

        // -1 covers both a crypter reset failure and a local file that could not be opened.
        if( !bCheckResult )
        {
            return -1L;
        }

        //----------------------------------------------------------------------
        // 开始复制，如果失败则重试
        //----------------------------------------------------------------------
        int nResult = UPLOAD_SUCCESS;

        // With nREDO = 3 there are at most three attempts: the counter reaches 1 and then 2 and
        // retries both times, but at 3 it is no longer below nREDO, so the loop stops.
        int nReDoCounter = 0;
        int nREDO = 3;

        do
        {
            long lCurPgr = 0;
            // Progress is recorded before each attempt so the amount a failed attempt advanced can
            // be measured afterwards.
            if( pgr != null )
            {
                lCurPgr = pgr.GetCurrentProgress();
            }
            // Cancellation is checked before every attempt, including retries, and returns
            // UPLOAD_INTERRUPT. stepGetter must not be null here.
            if( !stepGetter.CheckNeedKeepWorking() )
            {
                nResult = UPLOAD_INTERRUPT;
                break;
            }


            // One full attempt: it opens the remote file, copies all data, closes both files, and
            // removes the remote file if the attempt failed.
            nResult = InternalUploadFileToPFS( session, descFile, inputStreamLocalFile, buffer, crypter, pgr, stepGetter, bBlockCrypter);
            if( nResult != UPLOAD_SUCCESS )
            {
                Lg.e(String.format(Locale.ENGLISH, "Helper::UploadFileToPFS() upload fail, file: %s, reason: %s, redo: %d.", descFile.strFileName, UPLOAD_ERROR_STRING[nResult], nReDoCounter));
            }

            // Only failures to open or write the remote file are retried. A crypter error, an
            // interrupt, a local read error or a remote close error ends the loop with that code.
            if(    nResult == UPLOAD_OPEN_REMOTE_FILE_ERROR
                || nResult == UPLOAD_WRITE_ERROR)
            {
                if( pgr != null )
                {
                    // The progress the failed attempt consumed, current minus the snapshot, is
                    // passed to ForwardTotalProgress before the next try.
                    pgr.ForwardTotalProgress( pgr.GetCurrentProgress() - lCurPgr );
                }
                nReDoCounter++;
                if( nReDoCounter < nREDO )
                {
                    // The crypter is reset before retrying so the resent data is encrypted from
                    // the same starting state as in the first attempt.
                    if( crypter != null && !crypter.Reset() )
                    {
                        nResult = UPLOAD_CRYPET_ERROR;
                        break;
                    }
                    try
                    {
                        inputStreamLocalFile.close();
                        // The previous attempt closed the stream, so it is reopened to read the
                        // file again from byte 0.
                        inputStreamLocalFile = new FileInputStream(fileLocal);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        nResult = UPLOAD_LOCAL_FILE_READ_EXCEPTION;
                        break;
                    }
                    // 重新执行
                    continue;
                }
            }
            // 其它错误直接返回结果
            break;
        }
        while( true );

        // Any non-success code maps to -1, so callers lose the specific reason; it appears only in
        // the log.
        return ( nResult == UPLOAD_SUCCESS ) ? fileLocal.length() : -1;
    }

    // 只在 UploadFileToPFS() 中被调用
    private static int InternalUploadFileToPFS( PFSSession session, PFSFileDesc descFile, FileInputStream inputStreamLocalFile
                                              , byte[] buffer, BakRC4Crypter crypter, TaskProgressCallBack pgr
                                              , WorkingStepGetter stepGetter, boolean bBlockCrypter)
    {
        // The result starts as success and is overwritten by the first failure. A failure while
        // flushing or closing in the finally block replaces any earlier code.
        int nResult = UPLOAD_SUCCESS;

        // 判断远程文件打开是否成功
        if( pgr != null )
        {
            pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_OPEN_FILE);
        }

        // A null from open means no remote file exists to clean up, so the finally block below
        // does not apply and no removeFile is made.
        PFSFile fileRemote = session.open(descFile);
        if( fileRemote == null )
        {
            nResult = UPLOAD_OPEN_REMOTE_FILE_ERROR;
        }
        else
        {
            // 分块加密时使用128K缓存
            if( bBlockCrypter )
            {
                // In block mode the caller's buffer is replaced by a fresh 128 KB one, so every
                // chunk has the same size limit as in InternalDownloadFileFromPFS.
                buffer = new byte[ 128 * 1024 ];
            }

            int nLength = 0;
            // The buffered stream wraps the caller's FileInputStream with a buffer of about 1.6
            // MB, and both are closed in the finally block.
            BufferedInputStream inputStreamBuffer = new BufferedInputStream(inputStreamLocalFile, 1024 * 1600);
            try
            {
                if( pgr != null )
                {
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_TRANS);
                }

                // The loop reads until read returns -1 at end of file. A chunk may be shorter than
                // the buffer.
                while( ( nLength = inputStreamBuffer.read(buffer) ) > 0  )
                {
                    // 加密
                    if( crypter != null )
                    {
                        boolean bKeepGoing = true;

                        // In block mode the crypter is reset before each chunk, so each chunk is
                        // encrypted on its own from the initial state rather than as one
                        // continuous stream.
                        if( bBlockCrypter )
                        {
                            if( !crypter.Reset() )
                            {
                                nResult = UPLOAD_CRYPET_ERROR;
                                bKeepGoing = false;
                            }
                        }

                        // Encryption happens in place over the first nLength bytes, so the buffer
                        // holds ciphertext when it is written below.
                        if( !crypter.Update(buffer, buffer, nLength) )
                        {
                            nResult = UPLOAD_CRYPET_ERROR;
                            bKeepGoing = false;
                        }

                        if( !bKeepGoing )
                        {
                            break;
                        }
                    }

                    // fileRemote.write may store fewer bytes than asked. nOffset and nLength track
                    // the unwritten rest of this chunk until a write covers all of it.
                    int nOffset = 0;
                    while( true )
                    {
                        // 把数据写入PFS中
                        long lReadWriteLength = fileRemote.write( buffer, nOffset, nLength );
                        // The inner loop ends on a write error, on cancellation, or when the write
                        // covered the remaining bytes; otherwise it advances past the bytes just
                        // written.
                        if(    lReadWriteLength == -1
                            || !stepGetter.CheckNeedKeepWorking()
                            || lReadWriteLength == nLength)
                        {
                            if( lReadWriteLength == -1 )
                            {
                                nResult = UPLOAD_WRITE_ERROR;
                                break;
                            }
                            else
                            {
                                // 更新进度
                                if( pgr != null )
                                {
                                    // nOffset + nLength equals the chunk's original size. For
                                    // example, 1000 bytes written as 600 and then 400 leave
                                    // nOffset 600 and nLength 400, so 1000 is reported.
                                    pgr.ForwardCurProgress(nOffset + nLength);
                                }

                                if( stepGetter != null )
                                {
                                    if( !stepGetter.CheckNeedKeepWorking() )
                                    {
                                        nResult = UPLOAD_INTERRUPT;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        else
                        {
                            // For example, with nLength 1000 and a write returning 600, the next
                            // write starts at offset 600 with 400 bytes left.
                            nOffset += lReadWriteLength;
                            nLength -= lReadWriteLength;
                        }
                    }

                    if( nResult != UPLOAD_SUCCESS )
                    {
                        break;
                    }
                }
            }
            // 在读取的过程中如果出现IO异常，表明本地文件有错
            catch (IOException e)
            {
                nResult = UPLOAD_LOCAL_FILE_READ_EXCEPTION;
            }
            finally
            {
                if( pgr != null )
                {
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.INVALID); //刷新进度条时判断提示
                }

                // 优先关闭远程文件。确保所有数据写入远端
                if( pgr != null )
                {
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_CLOSE_FILE);
                 }
                // The remote file is flushed and closed even after a failure. If either step
                // reports false, the result becomes UPLOAD_REMOTE_FILE_CLOSE_ERROR, which the
                // caller does not retry.
                boolean bSuccessFlush = fileRemote.flush();
                boolean bSuccessClose = fileRemote.close();
                // Both flush and close are called before the check, so close runs even when flush
                // fails.
                if( !bSuccessFlush || !bSuccessClose )
                {
                    nResult = UPLOAD_REMOTE_FILE_CLOSE_ERROR;
                }

                if( inputStreamBuffer != null )
                {
                    try
                    {
                        inputStreamBuffer.close();
                        inputStreamBuffer = null;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                if( inputStreamLocalFile != null )
                {
                    try
                    {
                        inputStreamLocalFile.close();
                        inputStreamLocalFile = null;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // 失败则删除远程文件
                if( nResult != UPLOAD_SUCCESS )
                {
                    // Any failure, including an interrupt, removes the partly written remote file,
                    // so a retry or later run starts with no leftover.
                    session.removeFile(descFile.strFileName);
                }
            }
        }
        return nResult;
    }

    /**
     *  从SD慢盘把文件复制到本地
     *
     * @param session PFSSession类，，封装了PackFileSys的接口
     * @param descFile 描述要从SD慢盘中复制到本地文件的属性
     * @param strLocalPathFileName 本地文件名称
     * @param buffer 传输缓冲区
     * @param decrypter 解密处理
     * @param pgr 进度条
     * @param stepGetter 用于判断是否需要继续下载
     * @return 下载结果
     */
    public static Common.PFS_FILE_DOWNLOAD DownloadFileFromPFS( PFSSession session, PFSFileDesc descFile, String strLocalPathFileName
                                                              , byte[] buffer, BakRC4Crypter decrypter, TaskProgressCallBack pgr
                                                              , WorkingStepGetter stepGetter, boolean bBlockCrypter)
    {
        // Unlike the upload path, this returns a specific Common.PFS_FILE_DOWNLOAD code instead of
        // -1.
        Common.PFS_FILE_DOWNLOAD eResult;

        boolean bCheckResult = true;

        // A failed initial decrypter reset returns FAIL_CRYPTER_ERROR before any file is opened.
        if( decrypter != null )
        {
            if( !decrypter.Reset() )
            {
                bCheckResult = false;
            }
        }

        if( !bCheckResult )
        {
            eResult = Common.PFS_FILE_DOWNLOAD.FAIL_CRYPTER_ERROR;
            return eResult;
        }

        //----------------------------------------------------------------------
        // 开始下载，如果失败则重试
        //----------------------------------------------------------------------
        final int nREDO = 3;    // 下载文件重做次数

        // Attempts follow the same count as UploadFileToPFS: three at most.
        eResult = Common.PFS_FILE_DOWNLOAD.SUCCESS;

        int nReDoCounter = 0;
        do
        {
            // Progress is recorded before each attempt so the amount a failed attempt advanced can
            // be passed to ForwardTotalProgress.
            long lCurPgr = 0;
            if( pgr != null )
            {
                lCurPgr = pgr.GetCurrentProgress();
            }

            // Each attempt truncates and rewrites the local file, so a retry does not append to a
            // previous partial download.
            eResult = InternalDownloadFileFromPFS(session, descFile, strLocalPathFileName, buffer, decrypter, pgr, stepGetter, bBlockCrypter);
            if( eResult != Common.PFS_FILE_DOWNLOAD.SUCCESS )
            {
                Lg.e(String.format(Locale.ENGLISH, "Helper::DownloadFileFromPFS() download fail, file: %s, reason: %s, redo: %d.", descFile.strFileName, eResult.toString(), nReDoCounter));
            }

            // Only FAIL_DATA_BROKEN, which means a length or MD5 mismatch or an exception during
            // the copy, is retried. A missing remote file, a crypter error and an interrupt are
            // returned at once.
            if( eResult == Common.PFS_FILE_DOWNLOAD.FAIL_DATA_BROKEN )
            {
                if( pgr != null )
                {
                    pgr.ForwardTotalProgress( pgr.GetCurrentProgress() - lCurPgr );
                }
                nReDoCounter++;
                if( nReDoCounter < nREDO )
                {
                    // The decrypter is reset before a retry so decryption restarts from the same
                    // state as the first attempt.
                    if( decrypter != null && !decrypter.Reset() )
                    {
                        eResult = Common.PFS_FILE_DOWNLOAD.FAIL_CRYPTER_ERROR;
                        break;
                    }
                    // 重新执行
                    continue;
                }
            }
            // 其它情况(包括中断)直接退出
            break;
        }
        while( true );

        // After three FAIL_DATA_BROKEN attempts, that code is what is returned.
        return eResult;
    }

    // 只在 DownloadFileFromPFS() 中被调用
    private static Common.PFS_FILE_DOWNLOAD InternalDownloadFileFromPFS( PFSSession session, PFSFileDesc descFile
                                                                       , String strLocalPathFileName, byte[] buffer
                                                                       , BakRC4Crypter decrypter, TaskProgressCallBack pgr
                                                                       , WorkingStepGetter stepGetter, boolean bBlockCrypter)
    {
        // The remote file is opened first; when it does not exist, no local file is created or
        // touched.
        Common.PFS_FILE_DOWNLOAD eResult;

        // 打开远程文件
        PFSFile fileRemote = session.open(descFile);

        if( fileRemote != null )
        {
            // 分块解密时使用128K缓存
            if( bBlockCrypter )
            {
                buffer = new byte[ 128 * 1024 ];
            }

            // The target directory is created and any existing local file removed before the new
            // one is opened.
            Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName);

            // 打开本地文件
            RAFileLocal fileLocal = new RAFileLocal();
            fileLocal.open(strLocalPathFileName, "rw");
            // Truncating to zero ensures no bytes from an older file remain past the new data.
            fileLocal.setSize(0);

            // The MD5 is fed the raw bytes as read from the remote file, before decryption, so it
            // is compared with the stored data's MD5 and not with the decrypted plaintext.
            AlgoMD5 md5Download = new AlgoMD5();

            boolean bDownloadFail = false;
            long lLength = 0;

            long lTotal = 0;
            try
            {
                // The loop stops on cancellation or when read returns 0 or less. A stop caused by
                // cancellation usually leaves lTotal short, which is classified below.
                while( ( stepGetter == null || stepGetter.CheckNeedKeepWorking() )
                        && ( lLength = fileRemote.read(buffer, 0, buffer.length) ) > 0 )
                {
                    // 验证MD5
                    md5Download.update(buffer, 0, (int)lLength);

                    // 解密
                    if( decrypter != null )
                    {
                        boolean bKeepGoing = true;

                        // In block mode the decrypter is reset before every chunk, matching the
                        // per-chunk reset used when uploading with bBlockCrypter.
                        if( bBlockCrypter )
                        {
                            if( !decrypter.Reset() )
                            {
                                bKeepGoing = false;
                            }
                        }

                        // Decryption is done in place, so the plaintext overwrites the buffer
                        // before it is written locally.
                        if( !decrypter.Update(buffer, buffer, (int) lLength) )
                        {
                            bKeepGoing = false;
                        }

                        // On a decrypt failure the local file is closed and deleted and
                        // FAIL_CRYPTER_ERROR is returned directly, which skips the length and MD5
                        // checks.
                        if( !bKeepGoing )
                        {
                            fileLocal.close();
                            new File(strLocalPathFileName).delete();
                            Assert.AST(false);
                            return Common.PFS_FILE_DOWNLOAD.FAIL_CRYPTER_ERROR;
                        }
                    }
                    // 把数据写入本地文件
                    fileLocal.write(buffer, 0, (int) lLength);
                    // 更新进度
                    if( pgr != null )
                    {
                        pgr.ForwardCurProgress(lLength);
                    }
                    // 计算总共从远程文件读取到的长度
                    lTotal += lLength;
                }

                // 验证下载的文件长度
                if( lTotal != fileRemote.getSize() )
                {
                    // A byte count that differs from the remote size, for example after a
                    // cancellation cut the loop short, marks the attempt as failed.
                    bDownloadFail = true;
                }
            }
            catch( Exception e )
            {
                bDownloadFail = true;
                e.printStackTrace();
                new File(strLocalPathFileName).delete();
            }
            finally
            {
                fileLocal.flush();
                fileLocal.close();
            }
            fileRemote.close();

            // A failure counts as FAIL_INTERRUPT only when a stepGetter exists and now says to
            // stop. Otherwise it is FAIL_DATA_BROKEN, which the caller retries.
            if( bDownloadFail )
            {
                if( stepGetter != null )
                {
                    if( stepGetter.CheckNeedKeepWorking() )
                    {
                        eResult = Common.PFS_FILE_DOWNLOAD.FAIL_DATA_BROKEN;
                    }
                    else
                    {
                        eResult = Common.PFS_FILE_DOWNLOAD.FAIL_INTERRUPT;
                    }
                }
                else
                {
                    eResult = Common.PFS_FILE_DOWNLOAD.FAIL_DATA_BROKEN;
                }
            }
            else
            {
                // 远程文件MD5
                AlgoMD5 md5Remote = session.getFileMD5(descFile.strFileName);
                // A null MD5 from the session is treated the same as a mismatch: FAIL_DATA_BROKEN.
                if( md5Remote != null && md5Download.compareTo(md5Remote) == 0 )
                {
                    eResult = Common.PFS_FILE_DOWNLOAD.SUCCESS;
                }
                else
                {
                    eResult = Common.PFS_FILE_DOWNLOAD.FAIL_DATA_BROKEN;
                }
            }

        }
        else
        {
            // This is the only path that leaves the local file untouched.
            eResult = Common.PFS_FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST;
        }

        return eResult;
    }

    /**********************************************************
    * 描述：获取当前手机服务启动器的包名
    * @param context  the context
    * @return the String  返回当前手机服务启动器的包名
    */
    public static String GetCurLauncherPackageName(Context context)
    {
        // The HOME intent is resolved to find which activity currently handles the home screen.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        // With several launchers and no default chosen, the resolver reports the package
        // "android", which is mapped to null below.
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if(res.activityInfo == null)
            return null;
        // 系统没找到handler组件info为android包名
        String strPackageName = res.activityInfo.packageName;
        // A null return therefore means either that there is no handler or that no single launcher
        // is set.
        if (strPackageName.equals("android"))
        {
            return null;
        }
     return res.activityInfo.packageName;
    }

    /**********************************************************
    * 描述：获取当前包的进程Id
    * @param context  the context
    * @return the int  返回当前包名对应的进程ID
    */
    public static int GetProcessPid(Context context,String pkgName ){
              if(pkgName == null )
                        return -1;
              int Pid = -1;
              //得到ActivityManager，获取当前的所有手机内存运行的进程信息
              ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
              // Only running processes whose process name equals pkgName match; a package running
              // only under another process name returns -1.
              List<ActivityManager.RunningAppProcessInfo> appProcessInfosList = activityManager.getRunningAppProcesses();
              String processName;
              for (ActivityManager.RunningAppProcessInfo  runningAppProcessInfo: appProcessInfosList)
              {
                         processName = runningAppProcessInfo.processName;
                         // The first match wins, so with several entries of that name the earliest
                         // pid in the list is returned.
                         if (processName.equals(pkgName))
                         {
                             Pid = runningAppProcessInfo.pid;
                             break;
                        }
              }
           return Pid;
           }

    /**********************************************************
    * 描述：检查是否有轶路径emulated，有则替换成sdcard路径
    * @param strdescPath  the strdescPath
    * @return String  返回转换后的strdescPath
    */
    public static String CheckAndReplaceEmulatedPath( String strdescPath )
    {
        // Only the first prefix is swapped; paths without "storage/emulated/" are returned
        // unchanged.
        if( strdescPath.contains(storage_emulated) )
        {
            strdescPath = strdescPath.replace(storage_emulated, storage_sdcard);
        }
        return strdescPath;
    }

    /**
     * 描述：通过列表名获取创建列表是的机器名.
     * 列表名末尾23个字符为时间.
     *
     * @param strSnapshotName the str snapshot name
     * @return the machine name from snapshot name
     */
    public static String GetMachineNameFromSnapshotName(String strSnapshotName)
    {
        // The machine name is everything before the last 23 characters; for a 30-character name,
        // it is the first 7. A name shorter than 23 characters makes substring throw.
        return strSnapshotName.substring(0, strSnapshotName.length() - 23);
    }

    /**
     * 描述：通过列表名获取时间.
     *
     * @param strSnapshotName the strSnapshotName
     * @param timeBackup the timeBackup
     * @return true, if successful
     */
    public static boolean FillBackupTimeFromSnapshotName(String strSnapshotName,Time timeBackup)
    {
        // Names shorter than the 23-character time suffix return false without changing
        // timeBackup.
        if(strSnapshotName.length()< 23)
            return false;

        // The result of fromString is not checked here, so true is returned whenever the name is
        // long enough, whether or not the suffix parsed.
        timeBackup.fromString(strSnapshotName.substring(strSnapshotName.length()-23));
        return true;
    }

    /**
     * 描述：获得机器生成列表名.
     *
     * @param pfs              PFS类，对PackFileSys进行封装的类
     * @param strMachineName   创建列表的机器名
     * @return ArrayList 返回每个列表的信息
     */
    public static ArrayListEx<PFSPackInfo> GetBackupPackInfoList( PFS pfs, String strMachineName )
    {
        // Returns snapshot packs only. A pack whose machine part equals strMachineName is
        // included, and "CM@" creation lists are skipped.
        ArrayListEx<PFSPackInfo> listInfo = new ArrayListEx<PFSPackInfo>();
        PFSPackInfo info;
        int nPackCount;

        nPackCount = pfs.getPackCount();
        for (int n = 0; n < nPackCount; n++)
        {
            info = pfs.getPackInfo(n);
            if (info == null)
                continue;

            // "CM@" 开头的是创建机器的列表
            if (!info.strPackName.startsWith("CM@"))
            {
                // The comparison is exact and case-sensitive on the part before the trailing 23
                // characters.
                if (GetMachineNameFromSnapshotName(info.strPackName).equals(strMachineName))
                {
                    listInfo.add(info);
                }
            }
        }
        return listInfo;
    }

    /**
     * 描述：获取创建机器的列表）.
     *
     * @param pfs the pfs
     * @return the ArrayList
     */
    public static ArrayListEx<PFSPackInfo> GetCreateMachinePackInfoList( PFS pfs )
    {
        ArrayListEx<PFSPackInfo> listInfo = new ArrayListEx<PFSPackInfo>();
        PFSPackInfo info;
        int nPackCount;

        nPackCount = pfs.getPackCount();
        for (int n = 0; n < nPackCount; n++)
        {
            info = pfs.getPackInfo(n);
            if (info == null)
                continue;
            // Creation lists are named "CM@" followed by the machine name, as GetLastSnapshotIndex
            // reads with substring(3).
            if (info.strPackName.startsWith("CM@"))
                listInfo.add(info);
        }
        return listInfo;
    }


    /**
     * 描述：获取创建机器列表中指定时间所在的列表号.
     *
     * @param pfs the pfs
     * @param strMachineName the str machine name
     * @param time the time
     * @return the snapshot index by time
     */
    public static int GetSnapshotIndexBySpecifyTime( PFS pfs, String strMachineName, Time time )
    {
        int nMaxCount;
        PFSPackInfo info;
        Time timeTemp = new Time();
        // Returns the index of the first snapshot for this machine whose time equals the given
        // time, or -1 if none matches.
        nMaxCount = pfs.getPackCount();
        for (int i = 0; i < nMaxCount; i++)
        {
            info = pfs.getPackInfo(i);
            if (info == null || info.strPackName.startsWith("CM@"))
                continue;

            // "CM@" packs were skipped just above, so only snapshot names are split here.
            if (GetMachineNameFromSnapshotName(info.strPackName).equals(strMachineName))
            {
                // The time is parsed from everything after the machine name; since the machine
                // name matched, this is the same 23-character suffix.
                timeTemp.fromString(info.strPackName.substring(strMachineName.length()));
                if (time.compareTo(timeTemp) == 0)
                    return i;
            }
        }

        return -1;
    }

    public static boolean GetTimeFromSnapshotName(Time time,String strSnapshotName)
    {
        // Unlike FillBackupTimeFromSnapshotName, this returns the parse result from
        // Time.fromString.
        int nLength = strSnapshotName.length();
        if(nLength< 23)
            return false;

        // For a name of length 30, this takes characters 7 to 29.
        String strTemp = strSnapshotName.substring(nLength-23, nLength);
        return time.fromString(strTemp);
    }

    /**
     * 描述：获取创建机器列表中最新列表的index.
     *
     * @param pfs the pfs
     * @param strMachineName the str machine name
     * @return the last snapshot index
     */
    public static int GetLastSnapshotIndex(PFS pfs, String strMachineName, boolean bSkipCreatePackage)
    {
        // Returns -1 when no pack for the machine exists.
        int nIndex = -1;
        int nMaxCount;
        PFSPackInfo info;
        Time time = null;
        Time timeTemp = new Time();

        nMaxCount = pfs.getPackCount();
        for (int i = 0; i < nMaxCount; i++)
        {
            info = pfs.getPackInfo(i);
            if( info == null )
            {
                continue;
            }

            // A matching "CM@" creation list sets the index whenever it is reached in the loop, so
            // a later newer snapshot can still replace it, but it replaces any snapshot chosen
            // before it.
            if (info.strPackName.startsWith("CM@"))
            {
                // The 3-character "CM@" prefix is removed so the remaining text can be compared
                // with strMachineName; bSkipCreatePackage leaves creation lists out entirely.
                if(    !bSkipCreatePackage
                    && info.strPackName.substring(3, info.strPackName.length()).equals(strMachineName) )
                {
                    nIndex = i;
                }
            }
            else
            {
                // Among this machine's snapshots, the one with the latest time is kept; of two
                // snapshots with equal times, the earlier index stays.
                if (GetMachineNameFromSnapshotName(info.strPackName).equals(strMachineName))
                {
                    // timeTemp is reused for every pack, so the first kept time is cloned and
                    // later ones are copied, instead of keeping a reference that the next parse
                    // would overwrite.
                    GetTimeFromSnapshotName(timeTemp, info.strPackName);
                    if (time == null)
                    {
                        time = timeTemp.clone();
                        nIndex = i;
                    }
                    else
                    {
                        // A negative compareTo means the kept time is earlier than this pack's, so
                        // this pack is newer and becomes the result.
                        if (time.compareTo(timeTemp) < 0)
                        {
                            time.copyFrom(timeTemp);
                            nIndex = i;
                        }
                    }
                }
            }
        }
        return nIndex;
    }

    /**
     * 描述：把机器名和备份时间组合成一个唯一的标识符.
     *
     * @param strMachineName the str machine name
     * @param time           the time
     * @return the string
     */
    public static String MakeSnapshotUniqueName(String strMachineName, Time time)
    {
        // The other helpers here read such a name back by taking its trailing 23 characters as the
        // time and the rest as the machine name.
        return strMachineName + time.toString();
    }

    /**
     * 描述：校验数据是否正确.
     *
     * @param pfs the pfs
     * @param lcb the lcb
     */
    public static void PFSCheckup( PFS pfs, LogicCallBack lcb )
    {
        // The check runs only when the PFS data check is enabled in the user's shared preferences.
        if( !AppMain.GetApplication().getLCC().getUserSharedPerfs().getPFSDataCheck() )
        {
            return;
        }

        // A failed checkup is reported to lcb as an ERROR notification. Without a callback it is
        // silent, and the method returns nothing either way.
        if( !pfs.checkup() )
        {
            if( lcb != null )
            {
                lcb.OnNotify(Common.NOTIFY_TYPE.ERROR, "PFS checkup fail!");
                return;
            }
        }
    }

}
