/*
 * Keeps transfer tasks as binary ".td" files, one per task, in the directory
 * Common.TRANSFER_TD_PATH, named by the task's transfer id. Every file starts with a version int
 * and then the TransferInfo fields in a fixed order, with its TransferState and MD5 near the end.
 * The enums turn into ints through getValue and back through getType. writeTransferInfo and
 * readTransferInfo must keep exactly the same field order. addTransferInfo creates a file,
 * updateTransferInfo rewrites it, deleteTransferInfo removes it, and getTransferInfos reads every
 * file back into a list. getFourId builds ids from a shared static counter.
 */
package com.lorsalix.backuphelper.Driver.TransferDriver;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferCommon {

    /**
     * Shared counter used by getFourId, which increments it before formatting, so the first id
     * returned is built from 2, not 1.
     */
    public static long lId = 1;
    /**
     * Written at the head of every file that addTransferInfo or updateTransferInfo saves;
     * readTransferInfo reads the trailing strAddr only when the stored version is 2 or more.
     */
    public static int VERSION = 2;    //版本隔离

    /**
     * The no-argument constructor stamps the current VERSION; readVersion then replaces it with
     * the value found in the file.
     */
    public static class TransferVersion{
        int nVersion ;

        public TransferVersion( ) {
            nVersion = VERSION;
        }
    }

    /**
     * In the shown code addTransferInfo returns only SUCCESS or FAILED.
     */
    public static enum RESULT_ADD {
        EXIST,  //传输文件已经存在
        SUCCESS, //传输文件保存成功
        FAILED,   //传输文件保存失败
        EXIST_SUCCESS //新增的任务已经存在,但是之前的任务已经完成
    }

    /**
     * 传输队列
     */
    public enum TYPE_QUEUE {

        QUEUE(0), //在队列中
        NOQUEUE(1); //特殊情况下插队

        TYPE_QUEUE(int nValue)
        {
            this.m_nValue = nValue;
        }

        /**
         * Any value other than 0 or 1 gives null, and check() then rejects a task whose type_queue
         * is null.
         */
        public static TYPE_QUEUE getType(int nValue)
        {
            TYPE_QUEUE type_queue ;
            switch (nValue){
                case 0 :
                    type_queue = QUEUE ;
                    break;
                case 1:
                    type_queue = NOQUEUE ;
                    break;
                default:
                    type_queue = null;
            }
            return type_queue ;
        }

        public int getValue()
        {
            return m_nValue;
        }

        private int m_nValue;
    }

    /**
     * 任务状态
     */
    public static enum TYPE_STATE {

        PREPARE(0),  //任务上传前处理
        WAIT(1),
        SCUESS(2),
        FAILED(3),
        ING(4),
        STOP(5), //未完成任务,终止传输
        RESET(6); //重置
        TYPE_STATE(int n_value) {
            this.m_nValue = n_value;
        }

        /**
         * Any value not listed here, including 6, maps to WAIT, so a stored RESET reads back as
         * WAIT.
         */
        public static TYPE_STATE getType(int nValue)
        {
             TYPE_STATE stateType;
            switch (nValue){
                case 0 :
                    stateType = PREPARE ;
                    break;
                case 1 : //已经在队列中了,但还未启动
                    stateType = WAIT ;
                    break;
                case 2 :
                    stateType = TYPE_STATE.SCUESS ;
                    break;
                case 3 :
                    stateType = TYPE_STATE.FAILED ;
                    break;
                case 4 :
                    stateType =  TYPE_STATE.ING ;
                    break;
                case 5 :
                    stateType =  TYPE_STATE.STOP ;
                    break;
                // An unknown or newer state code also falls back to WAIT, the same state a freshly
                // built TransferState starts in.
                default:
                    stateType =  TYPE_STATE.WAIT ;
                    break;
            }
            return stateType ;
        }

        public int getValue() {
            return m_nValue;
        }

        private int m_nValue;
    }

    /**
     * 传输方向
     */
    public static enum TYPE_LOAD {
        DOWNLOAD(0),
        UPLOAD(1);

        TYPE_LOAD(int nValue)
        {
            this.m_nValue = nValue;
        }

        /**
         * Unknown codes fall back to DOWNLOAD instead of null, so type_load is never null after a
         * read.
         */
        public static TYPE_LOAD getType(int nValue)
        {
            TYPE_LOAD texType;
            switch (nValue){
                case 0 :
                    texType = TYPE_LOAD.DOWNLOAD ;
                    break;
                case 1 :
                    texType = TYPE_LOAD.UPLOAD ;
                    break;
                default:
                    texType = TYPE_LOAD.DOWNLOAD;
            }
            return texType ;
        }

        public int getValue()
        {
            return m_nValue;
        }

        private int m_nValue;
    }

    /**
     * 传输文件种类
     */
    public static enum TYPE_FILE {

        IMAGE(0),
        VIDEO(1),
        MUSIC(2),
        RINGTONG(3);

        TYPE_FILE(int nValue)
        {
            this.m_nValue = nValue;
        }

        /**
         * Unknown codes fall back to IMAGE, so type_file read from a file is never null and passes
         * that part of check().
         */
        public static TYPE_FILE getType(int nValue)
        {
            TYPE_FILE type_file ;
            switch (nValue){
                case 0 :
                    type_file =  IMAGE ;
                    break;
                case 1 :
                    type_file =  VIDEO ;
                    break;
                case 2 :
                    type_file =  MUSIC ;
                    break;
                case 3 :
                    type_file =  RINGTONG ;
                    break;
                default:
                    type_file =  IMAGE ;
                    break;
            }
            return type_file ;
        }

        public int getValue()
        {
            return m_nValue;
        }

        private int m_nValue;
    }

    public static class TransferFileInfo {
        public String strFileName ;
        public long lOffset;
        public long lSize ;
        public TYPE_FILE type_file;
        public AlgoMD5 md5;
    }

    /**
     * Holds progress counters and the work state; readState and writeState store it as three longs
     * followed by one int, in field order.
     */
    public static class TransferState implements Copyable,Cloneable {
        public long lTotallSize ;
        public long lTransferedSize = 0 ;
        public long lLastTransferedSize = 0 ;

        public TYPE_STATE workState = TYPE_STATE.WAIT;

        /**
         * Casts src to TransferState, so passing any other Copyable type throws
         * ClassCastException; all four fields are copied.
         */
        public boolean copyFrom(Copyable src)
        {
            TransferState pfsState = (TransferState)src;

            lTransferedSize    = pfsState.lTransferedSize;
            lLastTransferedSize     = pfsState.lLastTransferedSize;
            lTotallSize     = pfsState.lTotallSize;
            workState       = pfsState.workState;

            return true;
        }
        protected Object clone() {
            Object o = null;
            try {
                o = (TransferState)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return o;
        }
    }


    /**
     * One transfer task. Its source and destination fields, offsets, enums, key, address, MD5 and
     * state are stored together in one .td file.
     */
    public static class TransferInfo implements Cloneable,Comparable,Copyable
    {
        public String      strTransferId       ;   // 传输id

        public String strParentId; //文件父任务id
        protected long lCreateTime ; //创建时间


        public String      strSrcName          ;   // BakItem 的名字，可以是BakPackDatabaseItem的表名或者备份项的名字
        public String      strSrcRootPath      ;   // 备份源端根路径，这里之所以称为"根路径"是因为多个影音文件的备份项中他们可能有同一个根路径

        public String      strDstName          ;   // 传输目标文件名
        public String      strDstPath          ;   // 传输目标根路径

        public long        lOffsetSrc          ;   // 源文件的读取偏移
        public long        lOffsetDst          ;   // 目标文件的写入偏移
        public long        lSizeTrusfer        ;   // 传输长度

        public TYPE_QUEUE type_queue ; //是否插队
        public TYPE_LOAD type_load ; //上传/下载
        public TYPE_FILE type_file ; //文件类型 照片 视频 音乐 铃声
        public Common.BAK_METHOD  method             ;   // 备份方法

        protected byte[] btKey;    //密钥
        public String strAddr; //客户端地址

        public AlgoMD5     pfsmd5              = new AlgoMD5() ;   // 文件的md5


        protected TransferState state = new TransferState() ; //传输状态

        /**
         * 任务参数是否合法
         */
        public boolean check()
        {
            // Returns false if any required string is empty, lSizeTrusfer or lCreateTime is zero,
            // or pfsmd5, type_queue, method or type_file is null. type_load, strParentId, strAddr,
            // btKey and the offsets are not checked.
            if ((
                    AlgoString.isEmpty(strTransferId) ||
                    AlgoString.isEmpty(strSrcName   ) ||
                    AlgoString.isEmpty(strSrcRootPath) ||
                    AlgoString.isEmpty(strDstName) ||
                    AlgoString.isEmpty(strDstPath)||
                    lSizeTrusfer==0 ||
                    pfsmd5==null ||
                    type_queue==null||
                    method==null ||
                    type_file == null ||
                    method == null ||
                    lCreateTime == 0)
                    )
            {
                return false ;
            }

            return true ;
        }

        @Override
        public boolean copyFrom(Copyable src) {

            // Casts src to TransferInfo. state and pfsmd5 are filled through their own copyFrom
            // into this object's existing instances, so both objects' state and pfsmd5 must be
            // non-null. btKey is assigned by reference, so both objects share the same key array.
            TransferInfo info = (TransferInfo)src;

            strTransferId     = info.strTransferId        ;
            strParentId      = info.strParentId;
            strSrcName        = info.strSrcName        ;
            strSrcRootPath    = info.strSrcRootPath     ;

            strDstName        = info.strDstName        ;
            strDstPath        = info.strDstPath        ;

            lOffsetSrc        = info.lOffsetSrc        ;
            lSizeTrusfer     = info.lSizeTrusfer       ;
            lOffsetDst       = info.lOffsetDst        ;

            type_load         = info.type_load;

            type_queue       = info.type_queue;

            type_file        = info.type_file;
            method           = info.method;
            lCreateTime      = info.lCreateTime;

            state.copyFrom(info.state);

            pfsmd5.copyFrom(info.pfsmd5);

            btKey             = info.btKey;
            strAddr          = info.strAddr ;

            return true;
        }

        public Object clone(){

            // Builds a fresh instance through the protected constructor and fills it with
            // copyFrom, so the copy has its own state and MD5 objects.
            TransferInfo info = new TransferInfo();
            info.copyFrom(this) ;

            return info;
        }

        /**
         * Two tasks are equal when they match on source name, source root path, destination path,
         * MD5, backup method, source offset and transfer length. The transfer id, destination
         * name, state and key are ignored, and a non-TransferInfo argument throws
         * ClassCastException.
         */
        public boolean equals(Object obj)
        {
            if( obj==null )
                return false ;

            TransferInfo info = (TransferInfo)obj ;
            if( !AlgoString.isEqual(strSrcName,info.strSrcName)          ||
                !AlgoString.isEqual(strSrcRootPath,info.strSrcRootPath)  ||
                !AlgoString.isEqual(strDstPath,info.strDstPath)          ||
                pfsmd5.compareTo(info.pfsmd5)!=0                         ||
                method!=info.method                                      ||
                lOffsetSrc!=info.lOffsetSrc                                ||
                lSizeTrusfer!=info.lSizeTrusfer )
            {
                return false ;
            }

            return true ;
        }


        public int compareTo(Object another)
        {
            int nCompareTo ;

            TransferInfo info = (TransferInfo)another ;
            // Compares the same fields as equals, in the same order; the first field that differs
            // decides the result.
            if     ( !AlgoString.isEqual(strSrcName,info.strSrcName)         ) nCompareTo = AlgoString.compare(strSrcName,info.strSrcName,false) ;
            else if( !AlgoString.isEqual(strSrcRootPath,info.strSrcRootPath) ) nCompareTo = AlgoString.compare(strSrcRootPath,info.strSrcRootPath,false) ;
            else if( !AlgoString.isEqual(strDstPath,info.strDstPath)         ) nCompareTo = AlgoString.compare(strDstPath,info.strDstPath,false) ;
            else if( (nCompareTo = pfsmd5.compareTo(info.pfsmd5))!=0         ) ;
            else if( method!=info.method                                     ) nCompareTo = 1 ;
            else if( lOffsetSrc>info.lOffsetSrc                                ) nCompareTo = 1 ;
            else if( lOffsetSrc<info.lOffsetSrc                                ) nCompareTo = -1 ;
            else if( lSizeTrusfer>info.lSizeTrusfer                          ) nCompareTo = 1 ;
            else if( lSizeTrusfer<info.lSizeTrusfer                          ) nCompareTo = -1 ;
            else nCompareTo =0 ;

            return nCompareTo ;
        }

        /**
         * Protected, so new records come only from this class, its subclasses or its package, such
         * as readTransferInfo and clone. lCreateTime starts at 0, which check() rejects until it
         * is set.
         */
        protected TransferInfo()
        {
        }

        public TransferState getState() {
            return state;
        }

        public void setKey(byte[] btKey) {
            this.btKey = btKey;
        }
    }

    /**
     * Returns null if the leading int cannot be read; getTransferInfos then skips that file.
     */
    private TransferVersion readVersion(InputStream is)
    {
        TransferVersion version = null ;
        try {
            int nVersion = BinFileHelper.ReadInt(is);
            version = new TransferVersion() ;
            version.nVersion = nVersion ;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version ;
    }

    /**
     * Reads total size, transferred size, last transferred size and the state code, the order
     * writeState uses; returns null on an IOException.
     */
    private TransferState readState(InputStream is){
        TransferCommon.TransferState stateInfo = null ;//状态
        try {
            stateInfo = new TransferCommon.TransferState();
            stateInfo.lTotallSize = BinFileHelper.ReadLong(is);
            stateInfo.lTransferedSize = BinFileHelper.ReadLong(is);
            stateInfo.lLastTransferedSize = BinFileHelper.ReadLong(is);
            stateInfo.workState = TransferCommon.TYPE_STATE.getType(BinFileHelper.ReadInt(is));
        } catch (IOException e) {
            e.printStackTrace();
            stateInfo = null ;
        }
        return stateInfo ;
    }

    private boolean writeState(OutputStream os, TransferState stateInfo)
    {
        try {
            BinFileHelper.WriteLong(os, stateInfo.lTotallSize);
            BinFileHelper.WriteLong(os, stateInfo.lTransferedSize);
            BinFileHelper.WriteLong(os, stateInfo.lLastTransferedSize);
            BinFileHelper.WriteInt(os, stateInfo.workState.getValue());
            return true ;
        }catch (IOException e)
        {
            e.printStackTrace();
            return false ;
        }
    }

    /**
     * If the stored string is null, a fresh AlgoMD5 is returned unchanged; on an IOException it
     * returns null, which check() rejects.
     */
    private AlgoMD5 readMD5(InputStream is)
    {
        AlgoMD5 md5 = null ;//消息摘要
        try {
            md5 = new AlgoMD5();
            String strInfo = BinFileHelper.ReadString(is) ;
            if( strInfo != null )
                md5.fromString(strInfo) ;
        } catch (IOException e) {
            e.printStackTrace();
            md5 = null ;
        }
        return md5;
    }

    /**
     * Writes the MD5 as its string form, which readMD5 parses back with fromString.
     */
    private boolean writeMD5(OutputStream os,AlgoMD5 md5)
    {
        try
        {
            BinFileHelper.WriteString(os,md5.toString());
            return true;
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        return false ;
    }

    /**
     * Reads fields in the exact order writeTransferInfo writes them. Failures inside readMD5 and
     * readState are caught there, so reading continues and pfsmd5 or state is left null. An
     * IOException here returns null for the whole record.
     */
    public TransferInfo readTransferInfo(InputStream is,int version)
    {
        TransferInfo info = null ;
        try {
            info = new TransferInfo();
            info.strTransferId = BinFileHelper.ReadString(is);
            info.strParentId = BinFileHelper.ReadString(is);
            info.strSrcName = BinFileHelper.ReadString(is);
            info.strSrcRootPath = BinFileHelper.ReadString(is);
            info.strDstName = BinFileHelper.ReadString(is);
            info.strDstPath = BinFileHelper.ReadString(is);
            info.lOffsetSrc = BinFileHelper.ReadLong(is);
            info.lOffsetDst = BinFileHelper.ReadLong(is);
            info.lSizeTrusfer = BinFileHelper.ReadLong(is);
            // Enum codes go through getType: an unknown queue code becomes null, while an unknown
            // load or file code becomes its default.
            info.type_queue = TYPE_QUEUE.getType(BinFileHelper.ReadInt(is));
            info.type_load = TYPE_LOAD.getType(BinFileHelper.ReadInt(is));
            info.type_file = TYPE_FILE.getType(BinFileHelper.ReadInt(is));
            info.method = Common.BAK_METHOD.fromInteger(BinFileHelper.ReadInt(is));
            info.lCreateTime = BinFileHelper.ReadLong(is);
            info.btKey = BinFileHelper.ReadBytes(is);

            info.pfsmd5 = readMD5(is);

            info.state = readState(is);

            // Files written under version 1 end after the state block, so for them strAddr stays
            // null.
            if( version >= 2 )
                info.strAddr = BinFileHelper.ReadString(is);
        } catch (IOException e) {
            e.printStackTrace();
            info = null ;
        }
        return info ;
    }

    /**
     * Callers must write the version header first. type_queue, type_load, type_file and method
     * must be non-null, since a NullPointerException is not caught here. Returns false only on an
     * IOException.
     */
    public boolean writeTransferInfo(TransferInfo info,OutputStream os)
    {
        try{
            BinFileHelper.WriteString(os, info.strTransferId);
            BinFileHelper.WriteString(os, info.strParentId);
            BinFileHelper.WriteString(os, info.strSrcName);
            BinFileHelper.WriteString(os, info.strSrcRootPath);

            BinFileHelper.WriteString(os, info.strDstName);
            BinFileHelper.WriteString(os, info.strDstPath);

            BinFileHelper.WriteLong(os, info.lOffsetSrc);
            BinFileHelper.WriteLong(os, info.lOffsetDst);

            BinFileHelper.WriteLong(os, info.lSizeTrusfer);

            BinFileHelper.WriteInt(os, info.type_queue.getValue());
            BinFileHelper.WriteInt(os, info.type_load.getValue());
            BinFileHelper.WriteInt(os, info.type_file.getValue());
            BinFileHelper.WriteInt(os, info.method.toInteger());
            BinFileHelper.WriteLong(os, info.lCreateTime);
            BinFileHelper.WriteBytes(os, info.btKey);

            // The results of writeMD5 and writeState are not checked, so this method can return
            // true even when one of those blocks failed.
            writeMD5(os,info.pfsmd5);

            writeState(os,info.state);

            // strAddr is always written. This fits because callers write the current VERSION as
            // the header, and readers take the field when that header is 2 or more.
            BinFileHelper.WriteString(os,info.strAddr);

            return true ;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false ;
    }

    /**
     * Writes the version as a single int; it must come before writeTransferInfo so readers can
     * choose the field layout.
     */
    private boolean writeVersion(TransferVersion version,OutputStream os)
    {
        try
        {
            BinFileHelper.WriteInt(os, version.nVersion);
            return true ;
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        return false ;
    }

    /**
     * 获取当前的传输任务
     */
    protected ArrayListEx<TransferInfo> getTransferInfos()
    {
        ArrayListEx<TransferInfo> transferInfoList = new ArrayListEx<TransferInfo>();
        File dirDown = new File(Common.TRANSFER_TD_PATH) ;
        if( !dirDown.exists())
            return transferInfoList ;

        FilenameFilter filterEipd = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // Matches any name containing ".td" anywhere, so "a.td.bak" is picked up as well.
                if( name.contains(".td") )
                    return true ;
                return false ;
            }
        };

        File[] files = dirDown.listFiles(filterEipd);
        for (File f : files)
        {
            FileInputStream   fis = null ;
            BufferedInputStream bis = null ;
            try
            {
                fis = new FileInputStream(f);
                bis = new BufferedInputStream(fis);

                // Each file is read as its version header first, then a record parsed with that
                // version.
                TransferVersion version = readVersion(bis);
                if (version == null )
                    continue;

                TransferInfo info = readTransferInfo(bis,version.nVersion);
                if( info == null ) {
                    continue ;
                }

                transferInfoList.add(info);
            }catch (Exception  e){
                e.printStackTrace();
            }finally {
                try {
                    // Closing the buffered stream also closes the file stream underneath; the
                    // second close comes after it.
                    if( bis != null ) bis.close();
                    if( fis != null ) fis.close();
                } catch (Exception  e) {
                    e.printStackTrace();
                }
            }
        }
        return transferInfoList ;
    }


    /**
     * 加入传输任务
     */
    protected RESULT_ADD addTransferInfo(TransferInfo info)
    {
        File dirDown = new File(Common.TRANSFER_TD_PATH) ;
        if( !dirDown.exists())
            dirDown.mkdirs() ;

        // Example: transfer id "00102" gives TRANSFER_TD_PATH + "00102.td".
        String strFileName =  Common.TRANSFER_TD_PATH + info.strTransferId +".td" ;
        File fileDown = new File(strFileName);

        // Removing the old file first lets createNewFile succeed for a re-added id, so the old
        // record is overwritten.
        if( fileDown.exists())
            fileDown.delete() ;

        FileOutputStream fos  = null ;
        BufferedOutputStream bos = null ;
        try{
            if (!fileDown.createNewFile()) {
                return RESULT_ADD.FAILED;
            }
            fos = new FileOutputStream(fileDown);
            // Writes go through the buffer and reach the file when the stream is closed in the
            // finally block.
            bos= new BufferedOutputStream(fos);
            TransferVersion transferVersion = new TransferVersion();//version
            if(!writeVersion(transferVersion, bos)) {
                return RESULT_ADD.FAILED;
            }
            if( !writeTransferInfo(info,bos)) {
                return RESULT_ADD.FAILED;
            }
        }catch (IOException ioe){
            ioe.printStackTrace();
            return RESULT_ADD.FAILED ;
        }finally {
            try {
                if( bos != null )
                    bos.close();
                if( fos != null )
                    fos.close();
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }
        return RESULT_ADD.SUCCESS ;
    }

    /**
     * 从传输队列中删除该任务
     * @param transferInfo
     */
    protected boolean deleteTransferInfo(TransferInfo transferInfo,boolean bDeleteDownloadFile )
    {
        String strFileName;

        strFileName  =  Common.TRANSFER_TD_PATH + transferInfo.strTransferId + ".td";

        File fileDown = new File(strFileName);

        if( !fileDown.exists() )
            return false ;

        if (fileDown.delete())
        {
            if(bDeleteDownloadFile) {
                File fileTempTransfer;
                if (transferInfo.state.workState == TransferCommon.TYPE_STATE.SCUESS) {
                    // Paths are joined without a separator, so strDstPath must end with one.
                    fileTempTransfer = new File(transferInfo.strDstPath + transferInfo.strDstName);
                }
                else
                    fileTempTransfer = new File(transferInfo.strDstPath + transferInfo.strDstName + ".temp");

                if (fileTempTransfer.exists())
                    fileTempTransfer.delete();
            }

            return true ;
        }

        return false ;
    }

    /**
     * 更新状态信息
     * @param transferInfo
     */
    protected boolean updateTransferInfo(TransferInfo transferInfo)
    {
        String strFileName =  Common.TRANSFER_TD_PATH + transferInfo.strTransferId +".td" ;

        File fileInfo = new File(strFileName);
        if(fileInfo.exists() ) {
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                fos = new FileOutputStream(fileInfo);
                bos = new BufferedOutputStream(fos);
                TransferVersion transferVersion = new TransferVersion();//version
                if (!writeVersion(transferVersion, bos))
                    return false;

                if(!writeTransferInfo(transferInfo,bos))
                    return false ;

            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            } finally {
                try {
                    if (bos != null)
                        bos.close();
                    if (fos != null)
                        fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false ;
    }

    public static String getFourId()
    {
        // Pre-increments the shared counter, then adds a prefix chosen by its size. Examples: 2
        // gives "00102", 15 gives "01015", 250 gives "10250", and 1000 gives "01000".
        ++TransferCommon.lId ;

        if( TransferCommon.lId<10 )
            return  "0010"+TransferCommon.lId;
        else if(TransferCommon.lId<100)
            return  "010"+TransferCommon.lId;
        else if(TransferCommon.lId<1000)
            return  "10"+TransferCommon.lId ;
        return  "0"+TransferCommon.lId ;
    }
}
