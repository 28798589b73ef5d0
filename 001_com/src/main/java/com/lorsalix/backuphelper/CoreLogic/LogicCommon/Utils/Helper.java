/*
 * Static helpers for the backup logic: root shell commands with parsed output, cursor rows read
 * into maps, storage space checks, and file transfers between local storage and three back ends,
 * namely the pack file system (PFS), the abstract storage session and a cloud share storage. Each
 * public transfer method wraps a private Internal routine in a retry loop. The loop allows at most
 * three attempts, retries only on certain failure codes, and moves the progress callback back by
 * what the failed attempt added. The Internal routines stream through a buffer, poll the
 * keep-working callback so a transfer can be interrupted, and return a result code instead of
 * throwing. Other helpers search the PFS write log and pack list to find unpacked files, filter
 * detail lists, and locate snapshots by the time suffix of their pack names.
 */
package com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils;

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
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSPackInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.PreBackupDetailInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Helper
{
    /**
     * 10 MiB (1024*1024*10 bytes). CheckIsSpaceEnough reports false for contacts, call history,
     * SMS and desktop when free space is at or below this.
     */
    private final static long   FREESPACE_MIX1              = 1024*1024*10;
    /**
     * 50 MiB, the stricter threshold used only for wallpaper backups.
     */
    private final static long   FREESPACE_MIX2              = 1024*1024*50;

    /**
     * Returns 0 only when the root command's output contains "Success", and -1 otherwise,
     * including null output. Being static synchronized, it shares the class lock with
     * ExeGetAppDataSizeCmd, so the two root commands never run at the same time.
     */
    public static synchronized int ExeInstallCmd(String cmd)
    {
        String strInstallResult = Util.ExeShellCmdByRootForResult(cmd);

        int value = -1;

        if(strInstallResult != null && strInstallResult.contains("Success"))
        {
            value = 0;
        }
        return value;
    }

    /**
     * Output that contains "total_size" is split on '=' and the last piece is parsed, so
     * "total_size=4096" gives 4096. Any other output gives -1. A last piece that is not a plain
     * number makes Long.valueOf throw NumberFormatException, which is not caught here.
     */
    public static synchronized long ExeGetAppDataSizeCmd(String command)
    {
        long lSize = -1;
        String strResult = Util.ExeShellCmdByRootForResult(command);

        if( strResult != null && strResult.contains("total_size") )
        {
            String[] arrSize = strResult.split("=");
            lSize = Long.valueOf(arrSize[arrSize.length-1]);
        }
        return lSize;
    }

    /**
     * Builds one TreeMap per row, keyed by the requested column names, with null column values
     * stored as "". A null cursor yields an empty list, and any exception yields null, so callers
     * can tell failure from no rows. The cursor is left open and positioned after the last row;
     * closing it is the caller's job.
     */
    public static ArrayListEx<Map<String,String>> ReadCursor(Cursor c,String[] cols)
    {
        // --> 解析 Cursor
        ArrayListEx<Map<String,String>> list = new ArrayListEx<>();
        if(c!=null)
        {
            try
            {
                // moveToFirst returns false on an empty cursor, which leaves the list empty rather
                // than null.
                if (c.moveToFirst())
                {
                    do
                    {
                        Map<String, String> map = new TreeMap<>();
                        // A name in cols that is not a cursor column makes getColumnIndex return
                        // -1, and getString(-1) then throws; that exception is caught below and
                        // the whole result becomes null.
                        for (int j = 0; j < cols.length; j++)
                        {
                            // 添加映射
                            String strValue = c.getString(c.getColumnIndex(cols[j]));
                            if( strValue == null )
                                strValue = "";
                            map.put(cols[j], strValue);
                        }
                        list.add(map);
                    } while (c.moveToNext());
                }
            }
            catch(SQLiteException ex)
            {
                ex.printStackTrace();
                // A SQLite failure discards the rows already read, so a partial result is never
                // returned.
                list = null;
            }
            catch( Exception ex )
            {
                Lg.e(ex);
                list = null;
            }
        }
        return list;
    }

    /**
     * Starts true, so any backup type not named in the switch always counts as having enough
     * space.
     */
    public static boolean CheckIsSpaceEnough(Common.BAK_TYPE eType)
    {
        boolean bResult = true;
        switch (eType)
        {
            case CONTACT:
            case HISTORY_CALL:
            case HISTORY_SMS:
            case DESKTOP:
                if(Helper.GetSdFreeSpace() <= FREESPACE_MIX1)
                    bResult = false;
                break;
            case WALL_PAPER:
                if(Helper.GetSdFreeSpace() <= FREESPACE_MIX2)
                    bResult = false;
                break;
        }
        return bResult;
    }

    /**
     * Free bytes equal available blocks times block size. From API 18 the long getters are used;
     * older devices use the int getters cast to long before multiplying, so large cards do not
     * overflow int.
     */
    @SuppressLint("NewApi")
    public static long GetSdFreeSpace()
    {
        StatFs sf = new StatFs(Common.SDCARD_PATH);
        if(Build.VERSION.SDK_INT >= 18)
            return sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
        return (long)sf.getAvailableBlocks() * (long)sf.getBlockSize();
    }

    /**
     * Total capacity computed the same way as GetSdFreeSpace, with block count in place of
     * available blocks.
     */
    @SuppressLint("NewApi")
    public static long GetSDAllSize()
    {
        StatFs sf = new StatFs(Common.SDCARD_PATH);
        if(Build.VERSION.SDK_INT >= 18)
            return sf.getBlockCountLong()*sf.getBlockSizeLong();
        return (long)sf.getBlockCount()*(long)sf.getBlockSize();
    }

    /**
     * Linear search that returns the index of the first equal entry. A key that is absent yields
     * 0, the same value as a match at index 0. A null strKey throws NullPointerException.
     */
    public static int GetKeyIndexInArr(String[] arrLocalKey, String strKey)
    {
        for(int i=0;i<arrLocalKey.length;i++)
        {
            if(strKey.equals(arrLocalKey[i]))
                return i;
        }
        return 0;
    }

    /**
     * Uploads one local file into the PFS session, optionally encrypting it, and retries only
     * FAIL_OPEN_REMOTE_FILE_ERROR and FAIL_WRITE_ERROR up to three attempts in all. Before each
     * retry it moves progress back and resets the crypter, because each attempt reads and encrypts
     * the file from its first byte again. The perf timer opened here is closed on every return
     * path.
     */
    public static Common.FILE_UPLOAD UploadFileToPFS(PFSSession session, PFSFileDesc descFile, String strLocalPathFileName, byte[] buffer, BakRC4Crypter crypter, TaskProgressCallBack pgr, KeepWorkCallBack kwcb, boolean bBlockCrypter)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::Helper::UploadFileToPFS()");
        File fileLocal = new File(strLocalPathFileName);

        // 上传文件前首先重置加密器
        boolean bCheckResult = true;
        // Resets the crypter before the first attempt. If that reset fails, the method returns
        // FAIL without trying the upload.
        if( crypter != null && !crypter.Reset() )
            bCheckResult = false;
        if( bCheckResult )
        {
            // 上传文件
            Common.FILE_UPLOAD eResult;
            // n counts failed retryable attempts. It is not advanced by the loop header and only
            // grows on the retry branch.
            for( int n = 0; true; )
            {
                // Progress snapshot taken before the attempt, used to undo whatever a failed
                // attempt reported.
                long lCurPgr = 0;
                if( pgr != null )
                    lCurPgr = pgr.GetCurrentProgress();

                // Checked before every attempt, so a stop request between retries ends the method
                // with FAIL_INTERRUPT.
                if(kwcb != null && !kwcb.CheckNeedKeepWorking())
                {
                    eResult = Common.FILE_UPLOAD.FAIL_INTERRUPT;
                    break;
                }

                long lTime = Util.GetSystemRunTime();

                eResult = InternalUploadFileToPFS(session, descFile, fileLocal, buffer, crypter, pgr, kwcb, bBlockCrypter);

                // n above zero means this attempt was a retry, so its outcome and duration are
                // logged whether it succeeded or not.
                if( n > 0 )
                {
                    Lg.e(String.format(Locale.ENGLISH,
                                       "RetryStrategy::UploadFileToPFS() upload %s, file: %s , redo: %d, cost time: %d.",
                                       eResult.toString(),
                                       descFile.strFileName,
                                       n,
                                       Util.GetSystemRunTime()-lTime));
                }
                if( eResult == Common.FILE_UPLOAD.SUCCESS )
                    break;
                // Only the first failure is logged here; later failures are covered by the retry
                // log above.
                if( n == 0 )
                {
                    Lg.e(String.format(Locale.ENGLISH, "Helper::UploadFileToPFS() upload fail, file: %s, reason: %s, cost time: %d.",
                                       descFile.strFileName,
                                       eResult.toString(),
                                       Util.GetSystemRunTime()-lTime));
                }
                // Only these two codes are retried. The callback is given how far progress
                // advanced during the failed attempt: 1000 before and 1600 after gives 600.
                if( eResult == Common.FILE_UPLOAD.FAIL_OPEN_REMOTE_FILE_ERROR ||
                    eResult == Common.FILE_UPLOAD.FAIL_WRITE_ERROR )
                {
                    // 把进度恢复到上传失败前
                    if( pgr != null )
                        pgr.ForwardTotalProgress( pgr.GetCurrentProgress() - lCurPgr );
                    // 不进行休眠，立即重试
                    n++;
                    // After the third failure (n reaches 3), or if the crypter cannot be reset,
                    // the loop stops and returns the last result.
                    if( n < 3 && (crypter == null || crypter.Reset()) )
                        continue;
                }
                break;
            }
            // Closes the perf timer only if begin reported that it started one.
            if(bTPRet)
                tp.end(1, "LOGIC::Helper::UploadFileToPFS()");
            return eResult;
        }
        if( bTPRet )
            tp.end(1, "Logic::Helper::UploadFileToPFS()");
        return Common.FILE_UPLOAD.FAIL;
    }

    /**
     * Performs one upload attempt. It opens the local file and the remote PFS file, then reads
     * chunks, optionally encrypts them in place, writes each chunk fully, and advances progress.
     * Any non-success result removes the remote file by name, so the next attempt starts from an
     * empty target.
     */
    private static Common.FILE_UPLOAD InternalUploadFileToPFS(PFSSession session, PFSFileDesc descFile, File fileLocal,
                                                              byte[] buffer, BakRC4Crypter crypter,
                                                              TaskProgressCallBack pgr,KeepWorkCallBack kwcb,
                                                              boolean bBlockCrypter)
    {
        Common.FILE_UPLOAD eResult;

        if( pgr != null )
        {
            pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_OPEN_FILE);
        }

        int n = 0;
        FileInputStream inputStreamLocalFile = null;
        try
        {
            // A local file that cannot be opened returns FAIL_LOCAL_FILE_READ_EXCEPTION. The outer
            // loop does not retry this code.
            inputStreamLocalFile = new FileInputStream(fileLocal);
        }
        catch (Exception e)
        {
            if(n != 0)
            {
                try
                {
                    inputStreamLocalFile.close();
                }
                catch (IOException ex)
                {

                }
            }
            return Common.FILE_UPLOAD.FAIL_LOCAL_FILE_READ_EXCEPTION;
        }
        // Opened only after the local file opened successfully. A null result is handled inside
        // the loop below.
        PFSFile fileRemote = session.open(descFile);

        // A single-pass loop, so a break from the catch blocks jumps straight past the transfer to
        // the cleanup and the remote removal.
        do
        {
            // A null remote file returns FAIL_OPEN_REMOTE_FILE_ERROR, one of the two codes the
            // caller retries.
            if( fileRemote == null ) {
                eResult = Common.FILE_UPLOAD.FAIL_OPEN_REMOTE_FILE_ERROR;
                return eResult;
            }

            // 每个文件的块是独立加密的
            if( bBlockCrypter )
                buffer = new byte[ 131072 ];
            
            // Starts as success; each failure below overwrites it before breaking out of the read
            // loop.
            eResult = Common.FILE_UPLOAD.SUCCESS;
            // Wraps the file stream in a 1,638,400-byte buffer, while chunks are read into the
            // caller's array or the 131072-byte array made for block encryption.
            BufferedInputStream inputStreamBuffer = new BufferedInputStream(inputStreamLocalFile, 1638400);
            try
            {
                if( pgr != null ) {
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_TRANS);
                }

                do
                {
                    // read returns -1 at end of file. A zero-length array would also return 0 and
                    // end the loop immediately.
                    int nLength = inputStreamBuffer.read(buffer);
                    if( nLength <= 0 )
                        break;

                    // 加密数据
                    if( crypter != null )
                    {
                        // 块加密时还需要重置加密器
                        if( bBlockCrypter && !crypter.Reset() )
                            eResult = Common.FILE_UPLOAD.FAIL_CRYPET_ERROR;

                        // Encrypts in place. In block mode the crypter is reset before every
                        // chunk, so each chunk starts from the same cipher state.
                        if( !crypter.Update(buffer,buffer,nLength) )
                            eResult = Common.FILE_UPLOAD.FAIL_CRYPET_ERROR;

                        // A reset or update failure stops the transfer with FAIL_CRYPET_ERROR
                        // before anything from this chunk is written.
                        if( eResult != Common.FILE_UPLOAD.SUCCESS )
                            break;
                    }
                    // 写入内容
                    long lReadWriteLength;
                    // Partial-write loop. For a 1000-byte chunk where write returns 600, nOffset
                    // becomes 600 and nLength becomes 400; the next write of 400 equals nLength
                    // and ends the loop.
                    int nOffset = 0;
                    do
                    {
                        lReadWriteLength = fileRemote.write(buffer, nOffset, nLength);
                        // Exits on a write error (-1), a stop request, or when the rest of the
                        // chunk was written in one call.
                        if( lReadWriteLength == -1 || (kwcb != null && !kwcb.CheckNeedKeepWorking()) || lReadWriteLength == nLength )
                            break;
                        nOffset += lReadWriteLength;
                        nLength -= lReadWriteLength;
                    } while(true);

                    // A -1 from write ends the transfer with FAIL_WRITE_ERROR, which the caller
                    // retries.
                    if(lReadWriteLength == -1)
                    {
                        eResult = Common.FILE_UPLOAD.FAIL_WRITE_ERROR;
                        break;
                    }
                    if( pgr != null )
                    {
                        // nOffset plus nLength always equals the original chunk length (600 + 400
                        // = 1000 above), so progress moves by the whole chunk.
                        pgr.ForwardCurProgress(nOffset + nLength);
                    }
                    
                    // Checked after every chunk. On a stop request the remote write is cancelled
                    // before the method reports FAIL_INTERRUPT.
                    if(kwcb != null && !kwcb.CheckNeedKeepWorking())
                    {
                        fileRemote.cancel(true);
                        eResult = Common.FILE_UPLOAD.FAIL_INTERRUPT;
                        break;
                    }
                } while (true);
            }
            catch (IOException e)
            {
                // An IOException while reading the local file stops the attempt; the break leaves
                // the single-pass loop after the finally block runs.
                eResult = Common.FILE_UPLOAD.FAIL_LOCAL_FILE_READ_EXCEPTION;
                break;
            }
            catch (Throwable e)
            {
                // 其他异常不向外抛出
                eResult = Common.FILE_UPLOAD.FAIL;
            } finally
            {
                // Clears the state tip and then shows the close-file state while the remote file
                // is flushed and closed.
                if(pgr != null)
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.INVALID);

                if( pgr != null )
                {
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_CLOSE_FILE);
                }
                //关闭文件
                boolean res = eResult == Common.FILE_UPLOAD.SUCCESS && fileRemote.flush();//只有成功，刷新才会成功
                boolean closeRes = fileRemote.close();
                if (!res || !closeRes)
                    eResult = Common.FILE_UPLOAD.FAIL_REMOTE_FILE_CLOSE_ERROR;
                // Closing the buffered stream also closes the file stream it wraps.
                if( inputStreamBuffer != null )
                {
                    try
                    {
                        inputStreamBuffer.close();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
                if( inputStreamLocalFile != null )
                {
                    try
                    {
                        inputStreamLocalFile.close();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        } while(false);

        // --> 如果在传输过程中出现错误,删除残留
        if( eResult != Common.FILE_UPLOAD.SUCCESS )
        {
            // Every failure deletes the partly written remote file, so no truncated entry is left
            // in the session.
            session.removeFile(descFile.strFileName);
        }

        return eResult;
    }

    /**
     * Downloads one PFS file to a local path, optionally decrypting it. Only FAIL_DATA_BROKEN is
     * retried, up to three attempts in all. A crypter that cannot be reset returns
     * FAIL_CRYPTER_ERROR before the perf timer starts.
     */
    public static Common.FILE_DOWNLOAD DownloadFileFromPFS(PFSSession session, PFSFileDesc descFile, String strLocalPathFileName, byte[] buffer, BakRC4Crypter crypter, TaskProgressCallBack pgr, KeepWorkCallBack kwcb, boolean bBlockCrypter)
    {
        if(crypter != null && !crypter.Reset())
            return Common.FILE_DOWNLOAD.FAIL_CRYPTER_ERROR;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::Helper::DownloadFileFromPFS()");

        Common.FILE_DOWNLOAD eResult = Common.FILE_DOWNLOAD.SUCCESS;
        // Same retry pattern as the upload: n grows only on a retryable failure, progress is moved
        // back, and the crypter is reset before the next attempt.
        for (int n = 0; true; )
        {
            long lCurPgr = 0;
            if (pgr != null)
                lCurPgr = pgr.GetCurrentProgress();

            eResult = InternalDownloadFileFromPFS(session, descFile, strLocalPathFileName, buffer, crypter, pgr, kwcb,bBlockCrypter);
            if (eResult == Common.FILE_DOWNLOAD.SUCCESS )
            {
                break;
            }

            // Logs every failure together with the number of retries already made.
            Lg.e(String.format(Locale.ENGLISH,
                               "Helper::DownloadFileFromPFS() download fail, file: %s, reason: %s, redo: %d.",
                               descFile.strFileName, eResult.toString(), n));
            if (eResult == Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN )
            {
                // 把进度恢复到下载失败前
                if (pgr != null)
                    pgr.ForwardTotalProgress(pgr.GetCurrentProgress() - lCurPgr);

                n++;
                if (n < 3 && (crypter == null || crypter.Reset()))
                    continue;
            }
            break;
        }
        if(bTPRet)
            tp.end(1, "LOGIC::Helper::DownloadFileFromPFS()");
        return eResult;
    }

    /**
     * Performs one download attempt. It streams the remote PFS file into a truncated local file,
     * computes the MD5 of the bytes as received, and accepts the result only if the byte count
     * equals the remote size and that MD5 equals the one the session stores. A missing remote file
     * gives FAIL_REMOTE_FILE_NOT_EXIST.
     */
    private static Common.FILE_DOWNLOAD InternalDownloadFileFromPFS(PFSSession session, PFSFileDesc descFile, String strLocalPathFileName, byte[] buffer, BakRC4Crypter crypter, TaskProgressCallBack pgr, KeepWorkCallBack kwcb, boolean bBlockCrypter)
    {
        PFSFile fileRemote = session.open(descFile);
        if(fileRemote != null)
        {
            if( bBlockCrypter )
                buffer = new byte[ 131072 ];

            boolean bDownloadFail = false;
            boolean bExistException = false;

            // Ensures the parent directory exists and that no file is left at the target path
            // before it is recreated.
            Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName);
            RandomAccessFile fileLocal = null;

            // MD5 of the raw bytes read from PFS, taken before decryption, so it is compared
            // against the session's MD5 of the stored data.
            AlgoMD5 md5Download = new AlgoMD5();

            try
            {
                fileLocal = new RandomAccessFile(strLocalPathFileName, "rw");
                // Truncates the local file, so a retry never keeps bytes from an earlier attempt.
                fileLocal.setLength(0);

                long lTotal = 0;
                do
                {
                    // A stop request ends the read loop. The size check below then usually marks
                    // the download failed, and the method returns FAIL_INTERRUPT when kwcb still
                    // says stop.
                    if(kwcb != null && !kwcb.CheckNeedKeepWorking())
                    {
                        bDownloadFail = true;
                        break;
                    }

                    // Every normal end of data also sets bExistException. That flag only matters
                    // when the byte count then differs from the remote size, and in that case the
                    // result is FAIL_EXCEPTION, which is not retried.
                    long lLength = fileRemote.read(buffer, 0, buffer.length);
                    if (lLength <= 0)
                    {
                        bExistException = true;
                        break;
                    }

                    md5Download.update(buffer,0,(int)lLength);

                    if( crypter != null )
                    {
                        boolean bFail = false;

                        if( bBlockCrypter && !crypter.Reset() )
                            bFail = true;

                        if( !crypter.Update(buffer, buffer, (int)lLength) )
                            bFail = true;

                        // On a decrypt failure the partial local file is closed and deleted, and
                        // the method returns FAIL_CRYPTER_ERROR. The finally block's second close
                        // of the RandomAccessFile has no effect.
                        if( bFail )
                        {
                            fileLocal.close();
                            File file = new File(strLocalPathFileName);
                            file.delete();
                            Assert.AST(false);
                            return Common.FILE_DOWNLOAD.FAIL_CRYPTER_ERROR;
                        }
                    }

                    // Writes the decrypted bytes. Progress then advances by the length of the
                    // encrypted chunk, which is the same.
                    fileLocal.write(buffer, 0, (int) lLength);
                    if (pgr != null)
                        pgr.ForwardCurProgress(lLength);

                    lTotal += lLength;
                } while (true);

                // The size comparison decides success of the streaming phase, even after an
                // interrupt break: 3000 of 5000 bytes sets bDownloadFail.
                if (lTotal != fileRemote.getSize())
                    bDownloadFail = true;
                else
                    bDownloadFail = false;
            } catch (Exception e)
            {
                // Any exception, including failure to create the local file, marks the attempt as
                // an exception.
                bExistException = true;
            } finally
            {
                try
                {
                    // If the RandomAccessFile constructor threw, fileLocal is null; the resulting
                    // exception is swallowed here.
                    fileLocal.close();
                } catch (Exception e)
                {
                }
            }
            fileRemote.close();

            // Failure mapping: an exception flag gives FAIL_EXCEPTION; otherwise FAIL_INTERRUPT
            // when kwcb reports stop, and FAIL_DATA_BROKEN in all other cases, which the caller
            // retries.
            if (bDownloadFail)
            {
                if ( bExistException )
                    return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;
                else if( kwcb != null )
                {
                    if( kwcb.CheckNeedKeepWorking() )
                        return Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN;
                    else
                        return Common.FILE_DOWNLOAD.FAIL_INTERRUPT;
                } else
                    return Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN;
            }

            // A missing stored MD5, or one that differs from the downloaded MD5, gives
            // FAIL_DATA_BROKEN, so the caller retries.
            AlgoMD5 md5Remote = session.getFileMD5(descFile.strFileName);
            if( md5Remote == null || md5Download.compareTo(md5Remote) != 0  )
                return Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN;
            else if( md5Download.compareTo(md5Remote) != 0 )
                return Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN;
            else
                return Common.FILE_DOWNLOAD.SUCCESS;
        }
        else
        {
            return Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST;
        }
    }

    /**
     * Downloads a file from the abstract storage session without any crypter. Only
     * FAIL_DATA_BROKEN is retried, up to three attempts in all. The local file is deleted after
     * every failed attempt, so a failure never leaves a partial file behind.
     */
    public static Common.FILE_DOWNLOAD DownloadFromAS(ASSession session, ASFileDesc descFile, String strLocalPathFileName, byte[] buffer, TaskProgressCallBack pgr,KeepWorkCallBack kwcb)
    {
        // 下载多次尝试
        Common.FILE_DOWNLOAD eResult;
        for (int n = 0; true; )
        {
            long lCurPgr = 0;
            if (pgr != null)
                lCurPgr = pgr.GetCurrentProgress();

            eResult = InternalDownloadFromAS(session, descFile, strLocalPathFileName, buffer, pgr, kwcb);
            if( eResult == Common.FILE_DOWNLOAD.SUCCESS )
                return eResult;

            Lg.e(String.format(Locale.ENGLISH, "Helper::DownloadFromAS() download fail, file: %s, reason: %s, redo: %d.",
                               descFile.strFileName,
                               eResult.toString(),
                               n ) );

            new File(strLocalPathFileName).delete();

            if( eResult == Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN )
            {
               // 把进度恢复到下载失败前
               if( pgr != null )
               {
                   pgr.ForwardTotalProgress( pgr.GetCurrentProgress() - lCurPgr );
               }
               // 不进行休眠，立即重试
               n++;
               if( n < 3 )
                   continue;
            }
            return eResult;
        }
    }

    /**
     * Performs one abstract-storage download attempt. Each read asks for up to 1,638,400 bytes
     * into buffer, so the caller's buffer must be at least that long. Success requires the number
     * of bytes written to equal the remote size.
     */
    private static Common.FILE_DOWNLOAD InternalDownloadFromAS(ASSession session, ASFileDesc descFile, String strLocalPathFileName, byte[] buffer, TaskProgressCallBack pgr,KeepWorkCallBack kwcb)
    {
        ASFile fileRemote = session.open(descFile);
        if(fileRemote != null)
        {
            // Prepares the target path, then opens and truncates the local file so each attempt
            // starts from zero.
            Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName);
            RAFileLocal fileLocal = new RAFileLocal();
            fileLocal.open(strLocalPathFileName,"rw");
            fileLocal.setSize(0);
            // BeginTrans here is matched by EndTrans after the loop, and both calls are made only
            // when a progress callback exists.
            if( pgr != null )
                pgr.BeginTrans();

            long lTotal = 0;
            do
            {
                // A read of zero or fewer bytes ends the loop, whether the cause is end of file or
                // a read failure; the size check below tells the two apart.
                long lLength = fileRemote.read(buffer, 0, 1638400);
                if (lLength <= 0)
                {
                    break;
                }

                // Progress advances before the local write, so a failed write still counts the
                // chunk until the caller moves progress back.
                if( pgr != null )
                    pgr.ForwardCurProgress(lLength);

                // A short local write stops the loop; the total then falls below the remote size,
                // so the attempt fails.
                if(fileLocal.write(buffer,0,(int)lLength) != lLength)
                    break;

                lTotal += lLength;

                // Checked after each written chunk, so an interrupt leaves the bytes written so
                // far in place for the size check.
                if(kwcb != null && !kwcb.CheckNeedKeepWorking())
                    break;

            }while(true);

            if( pgr != null )
                pgr.EndTrans();

            // The local file is flushed and closed, and the remote size is read before the remote
            // file is closed, on every path that opened both.
            fileLocal.flush();
            fileLocal.close();
            long lSize = fileRemote.getSize();
            fileRemote.close();

            // When the size differs, the result is FAIL_INTERRUPT if kwcb reports stop and
            // FAIL_DATA_BROKEN otherwise. For example, 3000 of 5000 bytes read with no stop
            // request gives FAIL_DATA_BROKEN, which is retried.
            if (lTotal != lSize)
                if( kwcb != null && (kwcb == null || !kwcb.CheckNeedKeepWorking()) )
                    return Common.FILE_DOWNLOAD.FAIL_INTERRUPT;
                else
                    return Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN;
            else
                return Common.FILE_DOWNLOAD.SUCCESS;
        }
        else
            return Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST;
    }

    /**
     * Extracts lDownloadSize bytes starting at lDataFileOffset inside a data file of the abstract
     * storage session, decrypting them into a local file. Negative offset or size returns
     * FAIL_EXCEPTION at once. The crypter is reset before the first attempt and before each retry,
     * because every attempt decrypts the range from its start.
     */
    public static Common.FILE_DOWNLOAD DownloadFromData(ASSession session, String strDataFileName, String strLocalPathFileName, long lDataFileOffset, long lDownloadSize, byte[] buffer, BakRC4Crypter crypter, TaskProgressCallBack pgr,KeepWorkCallBack kwcb)
    {
        if( crypter != null && !crypter.Reset() )
            return Common.FILE_DOWNLOAD.FAIL_CRYPTER_ERROR;

        if( lDataFileOffset < 0 || lDownloadSize < 0 )
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;

        // Prepared once; each attempt reopens and truncates the file, and each failure deletes it.
        Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName);

        Common.FILE_DOWNLOAD eResult;
        for (int n = 0; true; )
        {
            long lCurPgr = 0;
            if (pgr != null)
                lCurPgr = pgr.GetCurrentProgress();

            eResult = InternalDownloadFromData(session, strDataFileName, strLocalPathFileName, lDataFileOffset,
                                               lDownloadSize, buffer, crypter, pgr, kwcb);
            if( eResult == Common.FILE_DOWNLOAD.SUCCESS )
                return eResult;

            // Deletes the partial output before logging and before deciding whether to retry.
            new File(strLocalPathFileName).delete();

            Lg.e(String.format(Locale.ENGLISH, "Helper::DownloadFromData() download fail, file: %s, reason: %s, redo: %d.",
                               strLocalPathFileName,
                               eResult.toString(),
                               n) );

            if( eResult == Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN )
            {
                // 把进度恢复到下载失败前
                if( pgr != null )
                {
                    pgr.ForwardTotalProgress(pgr.GetCurrentProgress() - lCurPgr);
                }
                // 不进行休眠，立即重试
                n++;
                if( n < 3 && (crypter == null || crypter.Reset()) )
                    continue;
            }

            break;
        }

        return eResult;
    }

    /**
     * Performs one extraction attempt. It opens the data file read-only, checks that the requested
     * range lies inside it, seeks to the offset, then copies the range chunk by chunk through the
     * crypter without resetting it, so the range is decrypted as one continuous stream.
     */
    private static Common.FILE_DOWNLOAD InternalDownloadFromData(ASSession session, String strDataFileName, String strLocalPathFileName, long lDataFileOffset, long lDownloadSize,
                                                                 byte[] buffer, BakRC4Crypter crypter, TaskProgressCallBack pgr,KeepWorkCallBack kwcb)
    {
        ASFileDesc fileDescSrc = new ASFileDesc();
        fileDescSrc.strFileName = strDataFileName;
        fileDescSrc.fr.bRead = true;
        fileDescSrc.fr.bWrite = false;

        ASFile fileSrc = session.open(fileDescSrc);
        if(fileSrc == null)
            return Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST;

        // Range check: offset 100 with size 50 needs a data file of at least 150 bytes, otherwise
        // FAIL_EXCEPTION.
        if( lDataFileOffset + lDownloadSize > fileSrc.getSize() )
        {
            fileSrc.close();
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;
        }

        // A failed seek also gives FAIL_EXCEPTION, and the source is closed before returning.
        if(!fileSrc.seek(lDataFileOffset, ASFile.SEEK_TYPE.BEGIN))
        {
            fileSrc.close();
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;
        }

        // The local file is opened only after the source checks pass, so early failures leave
        // nothing to close locally.
        RAFileLocal fileLocal = new RAFileLocal();
        fileLocal.open(strLocalPathFileName,"rw");
        fileLocal.setSize(0);

        Common.FILE_DOWNLOAD eResult = Common.FILE_DOWNLOAD.SUCCESS;
        do
        {
            // Chunk size is the smaller of the buffer length and the bytes left. A 131072-byte
            // buffer with 200000 bytes requested reads 131072 and then 68928.
            int nLength = (int)Math.min(buffer.length, lDownloadSize);

            if(kwcb != null && !kwcb.CheckNeedKeepWorking())
            {
                eResult = Common.FILE_DOWNLOAD.FAIL_INTERRUPT;
                break;
            }

            int nReadLength = (int)fileSrc.read(buffer, 0, nLength);
            // A short read means the data file ended early or failed; FAIL_DATA_BROKEN makes the
            // caller retry.
            if( nReadLength != nLength )
            {
                eResult = Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN;
                break;
            }

            if( crypter != null )
            {
                if( !crypter.Update(buffer,buffer,nLength) )
                {
                    eResult = Common.FILE_DOWNLOAD.FAIL_CRYPTER_ERROR;
                    break;
                }
            }

            fileLocal.write(buffer,0,nLength);

            if( pgr != null )
                pgr.ForwardCurProgress(nLength);

            // Counts the remaining bytes down; the loop ends when the whole range has been
            // written.
            lDownloadSize -= nLength;
        }while(lDownloadSize > 0);

        // Reached on every path after the local file is opened, including failures, so both files
        // are always closed.
        fileLocal.flush();
        fileLocal.close();
        fileSrc.close();

        return eResult;
    }

    /**
     * Asks the cloud storage whether an object exists. existObject returning false is treated as a
     * failed query and retried after 100 ms, up to three queries in all. Three failures give
     * INVALID. A success on the second query leaves n at 1, and the answer stored in abExist is
     * returned.
     */
    public static Common.THREE_STATE_BOOL ExistShareStorage(String strRemotePathFileName)
    {
        int n = 0;
        AtomicBoolean abExist = new AtomicBoolean();
        ASCloudStorage ascs = new ASCloudStorage();
        while( !ascs.existObject(strRemotePathFileName,abExist) )
        {
            ThreadEx.Sleep(100);
            n++;
            if( n >= 3 )
                break;
        }
        if( n==3 )
            return Common.THREE_STATE_BOOL.INVALID;
        else
            return abExist.get() ? Common.THREE_STATE_BOOL.TRUE : Common.THREE_STATE_BOOL.FALSE;
    }

    /**
     * Uploads a local file to the share storage unless an object with that name already exists, in
     * which case it reports SUCCESS without sending anything. A failed existence query returns
     * FAIL_NET_WORK_EXCEPTION.
     */
    public static Common.FILE_UPLOAD UploadToShareStorage(String strRemotePathFileName, String strLocalPathFileName, TaskProgressCallBack pgr,KeepWorkCallBack kwcb)
    {
        Common.THREE_STATE_BOOL eResult = ExistShareStorage(strRemotePathFileName);
        if( eResult == Common.THREE_STATE_BOOL.INVALID )
            return Common.FILE_UPLOAD.FAIL_NET_WORK_EXCEPTION;

        File file = new File(strLocalPathFileName);

        // Progress advances by the full local file length before the upload, whether the file is
        // then sent, skipped as already present, or fails.
        if( pgr != null )
            pgr.ForwardCurProgress(file.length());

        if( eResult == Common.THREE_STATE_BOOL.TRUE )
            return Common.FILE_UPLOAD.SUCCESS;

        ASCloudStorage ascs = new ASCloudStorage();
        // A single putFile call with no retry; its boolean maps to SUCCESS or FAIL.
        if( ascs.putFile(strRemotePathFileName,file) )
            return Common.FILE_UPLOAD.SUCCESS;
        else
            return Common.FILE_UPLOAD.FAIL;
    }

    /**
     * Downloads an object from the share storage. It checks existence once, without the
     * sleep-and-retry used by ExistShareStorage: a failed query gives FAIL_EXCEPTION and a missing
     * object gives FAIL_REMOTE_FILE_NOT_EXIST. The download itself retries only FAIL_DATA_BROKEN,
     * up to three attempts in all.
     */
    public static Common.FILE_DOWNLOAD DownloadFromShareStorage(String strRemotePathFileName,
                                                                String strLocalPathFileName,
                                                                TaskProgressCallBack pgr,
                                                                KeepWorkCallBack kwcb)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::Helper::DownloadFromShareStorage()");

        AtomicBoolean abExist = new AtomicBoolean();
        ASCloudStorage ascs = new ASCloudStorage();

        if( !ascs.existObject(strRemotePathFileName,abExist) )
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;

        if( !abExist.get() )
            return Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST;

        Common.FILE_DOWNLOAD eResult;
        for (int n = 0; true; )
        {
            long lCurPgr = 0;
            if (pgr != null)
                lCurPgr = pgr.GetCurrentProgress();

            eResult = InternalDownloadFromShareStorage(ascs, strRemotePathFileName, strLocalPathFileName, pgr, kwcb);
            if (eResult == Common.FILE_DOWNLOAD.SUCCESS )
            {
                break;
            }

            Lg.e(String.format(Locale.ENGLISH,
                               "Helper::DownloadFromShareStorage() download fail, file: %s, reason: %s, redo: %d.",
                               strRemotePathFileName, eResult.toString(), n));
            if (eResult == Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN )
            {
                // 把进度恢复到下载失败前
                if (pgr != null)
                    pgr.ForwardTotalProgress(pgr.GetCurrentProgress() - lCurPgr);

                n++;
                if (n < 3)
                    continue;
            }
            break;
        }
        if(bTPRet)
            tp.end(1, "LOGIC::Helper::DownloadFromShareStorage()");
        return eResult;
    }

    /**
     * Performs one share-storage download attempt. It gets the object's content stream and its
     * metadata, streams the content into a new local file, and compares the byte count with the
     * metadata's content length. The content stream is closed on every path after it is obtained,
     * and the local file is deleted on any failure.
     */
    public static Common.FILE_DOWNLOAD InternalDownloadFromShareStorage(ASCloudStorage ascs,
                                                                        String strRemotePathFileName,
                                                                        String strLocalPathFileName,
                                                                        TaskProgressCallBack pgr,
                                                                        KeepWorkCallBack kwcb)
    {

        CSObject obj = ascs.getObject(strRemotePathFileName);
        if( obj == null )
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;

        InputStream inputstream = obj.getContent();
        if( inputstream == null )
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;

        ObjectMetadata metadata = ascs.getMetadata(strRemotePathFileName);
        if( metadata == null )
        {
            try { inputstream.close(); } catch(Exception e) {}
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;
        }

        // If the local path cannot be prepared, the content stream is closed and FAIL_EXCEPTION is
        // returned before any file is created.
        if( !Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName) )
        {
            try { inputstream.close(); } catch(Exception e) {}
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;
        }

        long lCloudFileLength = metadata.getContentLength();

        RandomAccessFile file;
        try
        {
            file  = new RandomAccessFile(strLocalPathFileName,"rw" );
        }catch(Exception e){
            Lg.e(e);
            try { inputstream.close(); } catch(Exception ex) {}
            return Common.FILE_DOWNLOAD.FAIL_EXCEPTION;
        }

        Common.FILE_DOWNLOAD eResult = Common.FILE_DOWNLOAD.SUCCESS;
        // Buffer size is the smaller of the object length and 131072. A 5000-byte object gets a
        // 5000-byte buffer. A zero-length object gets an empty buffer whose read returns 0, so the
        // loop ends at once and the empty download counts as success.
        byte[] buf = new byte[(int)Math.min(lCloudFileLength, 131072)];
        long lTotalLength = 0;
        try
        {
            do
            {
                if(kwcb != null && !kwcb.CheckNeedKeepWorking())
                {
                    eResult = Common.FILE_DOWNLOAD.FAIL_INTERRUPT;
                    break;
                }

                // A stop request checked before each read ends the attempt with FAIL_INTERRUPT.
                long lLength = inputstream.read( buf, 0, buf.length);
                if( lLength <= 0 )
                    break;
                if( pgr != null )
                    pgr.ForwardCurProgress((int)lLength);
                file.write(buf,0,(int)lLength);
                lTotalLength += lLength;
            }while( true );
            // A stream that ends before or after the metadata length gives FAIL_DATA_BROKEN, which
            // the caller retries.
            if( lTotalLength != lCloudFileLength )
            {
                Lg.e(String.format("Helper::InternalDownloadFromShareStorage(): ReadedLength %d, WantReadLenght %d",lTotalLength,lCloudFileLength));
                eResult = Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN;
            }
        }catch(Exception e)
        {
            eResult = Common.FILE_DOWNLOAD.FAIL_EXCEPTION;
            Lg.e(e);
        }

        try
        {
            file.close();
        }catch(Exception e)
        {
        }
        try { inputstream.close(); } catch(Exception e) {}

        // Any non-success result deletes the local file, so a retry or caller never sees partial
        // content.
        if(eResult != Common.FILE_DOWNLOAD.SUCCESS)
        {
            java.io.File localFile = new File(strLocalPathFileName);
            localFile.delete();
        }

        return eResult;
    }

    /**
     * Scans the PFS write log from the newest entry back and returns the first entry with this
     * file name whose nPackIndex is negative, meaning the write is not yet placed in a pack.
     * Returns null when no such entry exists.
     */
    public static PFSFileWriteInfo GetNewestUnpackedFile(PFS pfs,String strFileName)
    {
        for(int n=pfs.getWriteCount()-1;n>=0;n--)
        {
            PFSFileWriteInfo writeInfo = pfs.getWriteInfo(n);
            if( writeInfo.nPackIndex < 0 &&
                AlgoString.isEqual(writeInfo.strFileName,strFileName) )
            {
                return writeInfo;
            }
        }
        return null;
    }

    /**
     * Loads the newest unpacked pre-backup detail file of a machine. It finds the write-log entry,
     * extracts its bytes from the PFS data file through DownloadFromData, and parses the local
     * copy. A null return means there is nothing to load; a download or parse failure throws
     * instead.
     */
    public static PreBackupDetailInfoFile GetLastPreBackupDetailInfoFile(PFS pfs,ASSession ass,String strMachineName, byte[] buffer, BakRC4Crypter crypter,boolean bCheckUnpacked,KeepWorkCallBack kwcb) throws Exception
    {
        String strRemotePathFileName = PreBackupDetailInfoFile.GetFileRemotePathFileName(strMachineName);
        String strLocalPathFileName = PreBackupDetailInfoFile.GetFileLocalPathFileName(strMachineName);

        // Clears any stale local copy first; if that fails, the method returns null.
        if( !Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName) )
            return null;

        PFSFileWriteInfo info;
        if( (info = GetNewestUnpackedFile(pfs,strRemotePathFileName)) == null )
            return null;

        // GetNewestUnpackedFile only returns negative pack indexes, so this check additionally
        // rejects any negative value other than -1.
        if( bCheckUnpacked && info.nPackIndex != -1 )
            return null;

        ASFileDesc filedesc = new ASFileDesc();
        filedesc.reset();
        filedesc.fr.bRead = true;
        filedesc.fr.bWrite = false;
        filedesc.strFileName = strRemotePathFileName;

        // The file's bytes start after the chunk header, hence lLocation plus
        // PFS.getFileChunkHeadSize(), and lSize bytes are read. No progress callback is passed, so
        // this read never moves the task progress.
        if( Helper.DownloadFromData(ass,
                pfs.getDataFileName(info.nDataFileIndex),
                strLocalPathFileName,
                info.lLocation + PFS.getFileChunkHeadSize(),
                info.lSize,
                buffer,
                crypter,
                null,
                kwcb) != Common.FILE_DOWNLOAD.SUCCESS )
            throw new Exception("Helper::GetLastPreBackupDetailInfoFile(): download fail" );

        PreBackupDetailInfoFile file = new PreBackupDetailInfoFile();
        if( !PreBackupDetailInfoFile.FromFile(file,strLocalPathFileName) )
            throw new Exception("Helper::GetLastPreBackupDetailInfoFile(): load from file fail");

        return file;
    }

    /**
     * Copies into fileDst the source entries whose MD5 and remote path match an unpacked write-log
     * entry of this machine, sorted into music, picture, video and app lists by path prefix. When
     * mappingResult is given, each dst position records the index of its write-log entry. The
     * write log is walked newest first, so dst entries come in that order.
     */
    public static void FliterPackedFile(PFS pfs,String strMachineName, PreBackupDetailInfoFile fileSrc,PreBackupDetailInfoFile fileDst,PreBackupDetailInfoFile.IndexMappingResult mappingResult)
    {
        // Each source list is sorted with the same comparator that binarySearch uses below; the
        // search requires this order.
        if( fileSrc.listMusic != null )
            Collections.sort(fileSrc.listMusic,BaseDetailInfo.s_CmpByMD5AndFileName);
        if( fileSrc.listPicture != null )
            Collections.sort(fileSrc.listPicture,BaseDetailInfo.s_CmpByMD5AndFileName);
        if( fileSrc.listVideo != null )
            Collections.sort(fileSrc.listVideo,BaseDetailInfo.s_CmpByMD5AndFileName);
        if( fileSrc.listApp != null )
            Collections.sort(fileSrc.listApp,BaseDetailInfo.s_CmpByMD5AndFileName);

        // Gets the structured path prefix of each category for this machine. A write-log file name
        // is assigned to a category by starting with one of these prefixes.
        PathTransformer pt = new PathTransformer(strMachineName);
        pt.SetType(Common.BAK_TYPE.MUSIC);
        String strMusicPath = pt.GetStructuredPath(null);
        pt.SetType(Common.BAK_TYPE.PICTURE);
        String strPicturePath = pt.GetStructuredPath(null);
        pt.SetType(Common.BAK_TYPE.VIDEO);
        String strVideoPath = pt.GetStructuredPath(null);
        pt.SetType(Common.BAK_TYPE.APP);
        String strAppPath = pt.GetStructuredPath(null);

        int[] mapMusic = null;
        int[] mapPicture = null;
        int[] mapVideo = null;
        int[] mapApp = null;
        // A map array is created only when both the source and the destination list of a category
        // exist. It has the source list's length, and the destination list should start empty so
        // its positions begin at 0.
        if( mappingResult != null )
        {
            if( fileSrc.listMusic != null && fileDst.listMusic != null ) {
                mapMusic = new int[fileSrc.listMusic.size()];
                mappingResult.arrMusic = mapMusic;
            }
            if( fileSrc.listPicture != null && fileDst.listPicture != null ) {
                mapPicture = new int[ fileSrc.listPicture.size() ];
                mappingResult.arrPicture = mapPicture;
            }
            if( fileSrc.listVideo != null && fileDst.listVideo != null ) {
                mapVideo = new int[ fileSrc.listVideo.size() ];
                mappingResult.arrVideo = mapVideo;
            }
            if( fileSrc.listApp != null && fileDst.listApp != null ) {
                mapApp = new int[ fileSrc.listApp.size() ];
                mappingResult.arrAppApk = mapApp;
            }
        }

        BaseDetailInfo infoFinder = new BaseDetailInfo();
        // Newest write first, matching the order used by GetNewestUnpackedFile.
        for(int n=pfs.getWriteCount()-1;n>=0;--n)
        {
            PFSFileWriteInfo info = pfs.getWriteInfo(n);

            // Only unpacked writes whose name starts with the machine name are considered.
            if( info.nPackIndex < 0 && info.strFileName.startsWith(strMachineName) )
            {
                ArrayListEx listSrc = null;
                ArrayListEx listDst = null;
                int[] mapTemp = null;

                // First matching prefix wins, in the order music, picture, video, app; writes of
                // other categories leave listSrc null and are skipped below.
                if( fileSrc.listMusic != null && info.strFileName.startsWith(strMusicPath) )
                {
                    listSrc = fileSrc.listMusic;
                    listDst = fileDst.listMusic;
                    mapTemp = mapMusic;
                }
                else if( fileSrc.listPicture != null && info.strFileName.startsWith(strPicturePath) )
                {
                    listSrc = fileSrc.listPicture;
                    listDst = fileDst.listPicture;
                    mapTemp = mapPicture;
                }
                else if( fileSrc.listVideo != null && info.strFileName.startsWith(strVideoPath) )
                {
                    listSrc = fileSrc.listVideo;
                    listDst = fileDst.listVideo;
                    mapTemp = mapVideo;
                }
                else if( fileSrc.listApp != null && info.strFileName.startsWith(strAppPath) )
                {
                    listSrc = fileSrc.listApp;
                    listDst = fileDst.listApp;
                    mapTemp = mapApp;
                }

                if( listSrc == null || listDst == null )
                    continue;

                // One probe object is reused for every search, carrying only the MD5 and path the
                // comparator reads.
                infoFinder.md5 = info.md5;
                infoFinder.strRemotePathFileName = info.strFileName;
                int nIndex = Collections.binarySearch(listSrc,infoFinder,BaseDetailInfo.s_CmpByMD5AndFileName);
                // On a match the map stores the write-log index at the destination list's size
                // before the append, so map entry k belongs to destination entry k.
                if( nIndex >= 0 )
                {
                    if( mapTemp != null )
                        mapTemp[ listDst.size() ] = n;
                    listDst.add(listSrc.get(nIndex));
                }
            }
        }
    }

    /**
     * Resolves the activity that handles the HOME intent. It returns that package name, or null
     * when the resolution points to the system "android" package, which is what appears when no
     * single home app is chosen.
     */
    public static String GetCurLauncherPackageName(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if(res.activityInfo != null && !res.activityInfo.packageName.equals("android"))
        {
            return res.activityInfo.packageName;
        }
        return null;
    }

    /**
     * Finds the running process whose name equals the package name exactly, which is the app's
     * main process, and returns its pid. Returns -1 for a null name or when no such process is
     * running.
     */
    public static int GetProcessPid(Context context,String pkgName)
    {
        int pid = -1;
        if(pkgName != null)
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcessInfosList = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcessInfosList)
            {
                String processName = runningAppProcessInfo.processName;
                if (processName.equals(pkgName))
                {
                    pid = runningAppProcessInfo.pid;
                    break;
                }
            }
            return pid;
        }
        return pid;
    }

    /**
     * Replaces every occurrence of the emulated storage segment. Because the replacement has no
     * trailing slash, "/storage/emulated/0/DCIM" becomes "/storage/sdcard0/DCIM".
     */
    public static String CheckAndReplaceEmulatedPath(String strSrc)
    {
        // 把 storage/emulated/ 替换成为 storage/sdcard
        if(strSrc.contains(storage_emulated))
        {
            //replace,替换所有符合条件的匹配
            strSrc = strSrc.replace(storage_emulated,storage_sdcard);
        }
        return strSrc;
    }

    /**
     * Path segments used by CheckAndReplaceEmulatedPath.
     */
    private final static String storage_emulated = "storage/emulated/";
    private final static String storage_sdcard = "storage/sdcard";

    /**
     * Drops the 23-character time suffix, so a 30-character snapshot name keeps its first 7
     * characters. Names shorter than 23 characters throw StringIndexOutOfBoundsException.
     */
    public static String GetMachineNameFromSnapshotName(String strSnapshotName)
    {
        return strSnapshotName.substring(0, strSnapshotName.length() - 23);
    }

    /**
     * Returns true whenever the name has at least 23 characters, ignoring whether Time.fromString
     * accepted the suffix, unlike GetTimeFromSnapshotName.
     */
    public static boolean FillBackupTimeFromSnapshotName(String strSnapshotName, Time timeBackup)
    {
        if(strSnapshotName.length() < 23)
            return false;
        timeBackup.fromString( strSnapshotName.substring(strSnapshotName.length() - 23) );
        return true;
    }

    /**
     * Collects, in pack order, the packs whose name minus the time suffix equals the machine name
     * exactly. Null pack slots and "CM@" packs are skipped, so "PhoneA" does not match packs of
     * "PhoneAB".
     */
    public static ArrayListEx<PFSPackInfo> GetBackupPackInfoList(PFS pfs, String strMachineName)
    {
        ArrayListEx<PFSPackInfo> listInfo = new ArrayListEx<>();
        int nPackCount = pfs.getPackCount();
        for(int n=0;n<nPackCount;n++)
        {
            PFSPackInfo info = pfs.getPackInfo(n);
            if( info == null )
                continue;
            if( info.strPackName.startsWith("CM@") )
                continue;
            if( GetMachineNameFromSnapshotName(info.strPackName).equals(strMachineName) )
                listInfo.add(info);
        }
        return listInfo;
    }

    // 返回名字以 CM@ 为前缀的包
    public static ArrayListEx<PFSPackInfo> GetCreateMachinePackInfoList(PFS pfs)
    {
        // Pack order is kept, and null slots are skipped.
        ArrayListEx<PFSPackInfo> listInfo = new ArrayListEx<>();
        int nPackCount = pfs.getPackCount();
        for(int n=0;n<nPackCount;n++)
        {
            PFSPackInfo info = pfs.getPackInfo(n);
            if( info == null )
                continue;
            if( info.strPackName.startsWith("CM@") )
                listInfo.add(info);
        }
        return listInfo;
    }

    /**
     * Returns the index of the first snapshot of this machine whose time equals the given time, or
     * -1. After the machine-name check, the substring after the machine name is exactly the
     * 23-character time suffix.
     */
    public static int GetSnapshotIndexBySpecifyTime(PFS pfs, String strMachineName, Time time)
    {
        Time timeTemp = new Time();
        int nMaxCount = pfs.getPackCount();
        for(int i=0;i<nMaxCount;i++)
        {
            PFSPackInfo info = pfs.getPackInfo(i);
            if( info == null )
                continue;
            if( info.strPackName.startsWith("CM@") )
                continue;
            if( !GetMachineNameFromSnapshotName(info.strPackName).equals(strMachineName) )
                continue;
            timeTemp.fromString(info.strPackName.substring(strMachineName.length()));
            if(time.compareTo(timeTemp) == 0)
                return i;
        }
        return -1;
    }

    /**
     * Unlike FillBackupTimeFromSnapshotName, this returns the parse result, so a suffix that is
     * not a valid time gives false.
     */
    public static boolean GetTimeFromSnapshotName(Time time, String strSnapshotName)
    {
        // 快照名字的最后23个字符表示时间
        int nLength = strSnapshotName.length();
        if(nLength < 23)
            return false;

        String strTemp = strSnapshotName.substring(nLength - 23, nLength);
        return time.fromString(strTemp);
    }

    /**
     * Returns the index of this machine's newest snapshot. Unless bSkipCreatePackage is set, a
     * "CM@" pack named for the machine also sets the index when it is reached. With packs
     * [snapshot t1, CM@machine, older snapshot t0], the result is 1, because the older snapshot
     * does not replace it. Returns -1 when nothing matches.
     */
    public static int GetLastSnapshotIndex(PFS pfs,String strMachineName, boolean bSkipCreatePackage)
    {
        Time time = null;
        Time timeTemp = new Time();
        int nIndex = -1;

        int nMaxCount = pfs.getPackCount();
        for(int i=0;i<nMaxCount;i++)
        {
            PFSPackInfo info = pfs.getPackInfo(i);
            if( info == null )
                continue;

            if( info.strPackName.startsWith("CM@") )
            {
                if( bSkipCreatePackage )
                    continue;
                // Removes the three-character "CM@" prefix to compare the rest with the machine
                // name.
                String strMaybeMachineName = info.strPackName.substring(3, info.strPackName.length());
                if(strMaybeMachineName.equals(strMachineName))
                {
                    nIndex = i;
                }
                continue;
            }

            if( !GetMachineNameFromSnapshotName(info.strPackName).equals(strMachineName) )
                continue;

            // The parse result is ignored here; timeTemp keeps its previous contents if parsing
            // fails.
            GetTimeFromSnapshotName(timeTemp,info.strPackName);

            if( time == null )
            {
                // Cloned because timeTemp is reused on each iteration; later newer times are
                // copied into this separate object.
                time = timeTemp.clone();
                nIndex = i;
            }
            else if( time.compareTo(timeTemp) < 0  )
            {
                time.copyFrom(timeTemp);
                nIndex = i;
            }
        }

        return nIndex;
    }

    /**
     * Builds the snapshot pack name. The helpers above read the machine name and time back by
     * treating the last 23 characters as the time.
     */
    public static String MakeSnapshotUniqueName(String strMachineName, Time time)
    {
        return strMachineName + time.toString();
    }

    /**
     * Runs pfs.checkup only when both the debug flag and the user's PFS data-check preference are
     * on. A failed check is reported through the callback as an ERROR notification, and nothing is
     * returned.
     */
    public static void PFSCheckup(PFS pfs,DataOperationLogicCallBack lcb)
    {
        if( Debug.bEnablePFSCheck && AppMain.GetApplication().getLCC().getUserSharedPerfs().getPFSDataCheck() )
        {
            if( !pfs.checkup() )
            {
                if( lcb != null )
                    lcb.OnNotify(Common.NOTIFY_TYPE.ERROR,"PFS checkup fail!");
            }
        }
    }
}
