/*
 * Stores the common record of one backup, restore or device-copy run: type, method, machine,
 * account, time, file totals, and a 16-slot per-type outcome array. Subclasses add their own
 * payload. DumpToBin writes the common block their dumps begin with, and FromFile reads that
 * block, then hands the same stream to the matching subclass reader based on the decoded type.
 * Dumps live in one history directory under names built from time and type. GetOperationHistory
 * scans and loads them, filtered by account, and AsyncDump writes a cloned snapshot on a
 * background thread.
 */
package com.lorsalix.backuphelper.Common.BackupInfo.Operation;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

public abstract class OperationResult implements Cloneable, Copyable, Comparable<OperationResult>
{
    /**
     * Written at the head of every dump; LoadFromBin reads past it without checking its value.
     */
    public static final int VERSION_CODE                         =1;

    protected static final int      NULL_POINTER                         =-1;

    public static final int OPERATION_TYPE_INVALID            =0;
    public static final int OPERATION_TYPE_BACKUP             =1;
    public static final int OPERATION_TYPE_RESTORE            =2;
    public static final int OPERATION_TYPE_DEVICE_COPY_SERVER =3;
    public static final int OPERATION_TYPE_DEVICE_COPY_CLIENT =4;
    public static final int OPERATION_TYPE_COUNT              =5;

    /**
     * Each constant carries the matching integer above, and STRING is indexed by that integer, so
     * constant order, integer values and names must stay aligned.
     */
    public enum OPERATION_TYPE
    {
        INVALID              (OPERATION_TYPE_INVALID),
        BACKUP               (OPERATION_TYPE_BACKUP),
        RESTORE              (OPERATION_TYPE_RESTORE),
        DEVICE_COPY_SERVER   (OPERATION_TYPE_DEVICE_COPY_SERVER),
        DEVICE_COPY_CLIENT   (OPERATION_TYPE_DEVICE_COPY_CLIENT),
        COUNT                (OPERATION_TYPE_COUNT);

        private int m_nValue=0;
        OPERATION_TYPE(int nValue)
        {
            m_nValue=nValue;
        }
        public int toInteger()
        {
            return this.m_nValue;
        }
        /**
         * Unknown integers, including COUNT's own value 5, map to INVALID.
         */
        public static OPERATION_TYPE fromInteger(int nValue)
        {
            OPERATION_TYPE eType=OPERATION_TYPE.INVALID;

            switch(nValue)
            {
                case OPERATION_TYPE_INVALID:
                    eType=OPERATION_TYPE.INVALID;
                    break;
                case OPERATION_TYPE_BACKUP:
                    eType=OPERATION_TYPE.BACKUP;
                    break;
                case OPERATION_TYPE_RESTORE:
                    eType=OPERATION_TYPE.RESTORE;
                    break;
                case OPERATION_TYPE_DEVICE_COPY_SERVER:
                    eType=OPERATION_TYPE.DEVICE_COPY_SERVER;
                    break;
                case OPERATION_TYPE_DEVICE_COPY_CLIENT:
                    eType=OPERATION_TYPE.DEVICE_COPY_CLIENT;
                    break;
                default:
                    eType=OPERATION_TYPE.INVALID;
                    break;
            }

            return eType;
        }
        public static final String[]  STRING={"INVALID","BACKUP","RESTORE","DEVICE_COPY_SERVER","DEVICE_COPY_CLIENT","COUNT"};
        @Override
        public String toString()
        {
            return STRING[m_nValue];
        }
        /**
         * A null input yields null, while an unknown name yields INVALID. The search stops before
         * index 5, so the name "COUNT" also yields INVALID.
         */
        public static OPERATION_TYPE fromString(String strValue)
        {
            if(strValue!=null)
            {
                for(int n=0;n<OPERATION_TYPE_COUNT;n++)
                {
                    if(STRING[n].equals(strValue)==true)
                    {
                        return fromInteger(n);
                    }
                }
                return INVALID;
            }
            return null;
        }
    }

    public OPERATION_TYPE        eType;

    public Common.BAK_METHOD     eMethod;

    public String                strMachineName;

    public String                strAccount;

    public Time                  time;

    public long                  lRealFileCount;

    public long                  lRealFileSize;

    /**
     * Indexed by type ID, like the item lists in DataSetResult. Each null slot is written as a
     * null string.
     */
    public Common.BACKUP_RESTORE_RESULT[]   arrTypeResult=new Common.BACKUP_RESTORE_RESULT[16];

    /**
     * Returns false only for a null source. Enums and strings are copied by reference and time is
     * cloned. The type array is copied into a new 16-slot array so the two records do not share
     * it.
     */
    @Override
    public boolean copyFrom(Copyable cSrc)
    {
        boolean bResult=false;

        if(cSrc!=null)
        {
            OperationResult info=(OperationResult)cSrc;

            if(info.eType==null)
            {
                this.eType=null;
            }
            else
            {
                this.eType=info.eType;
            }

            if(info.eMethod==null)
            {
                this.eMethod=null;
            }
            else
            {
                this.eMethod=info.eMethod;
            }

            if(info.strMachineName==null)
            {
                this.strMachineName=null;
            }
            else
            {
                this.strMachineName=info.strMachineName;
            }

            if(info.strAccount==null)
            {
                this.strAccount=null;
            }
            else
            {
                this.strAccount=info.strAccount;
            }

            if(info.time==null)
            {
                this.time=null;
            }
            else
            {
                this.time=info.time.clone();
            }

            this.lRealFileCount=info.lRealFileCount;
            this.lRealFileSize=info.lRealFileSize;

            if(info.arrTypeResult==null)
            {
                this.arrTypeResult=null;
            }
            else
            {
                this.arrTypeResult=new Common.BACKUP_RESTORE_RESULT[16];
                // Always copies 16 entries, so the source array must be at least that long.
                System.arraycopy(info.arrTypeResult,0,this.arrTypeResult,0,16);
            }

            bResult=true;
        }

        return bResult;
    }

    @Override
    public abstract OperationResult clone();

    /**
     * Type, method, machine, account and time are compared only on whether they are null, not on
     * value. Two records with different non-null machine names or times can therefore still tie at
     * this stage. In each pair, null sorts first.
     */
    @Override
    public int compareTo(OperationResult cOR)
    {
        if(this.eType==null&&cOR.eType!=null)
        {
            return -1;
        }
        else if(this.eType!=null&&cOR.eType==null)
        {
            return 1;
        }

        if(this.eMethod==null&&cOR.eMethod!=null)
        {
            return -1;
        }
        else if(this.eMethod!=null&&cOR.eMethod==null)
        {
            return 1;
        }

        if(this.strMachineName==null&&cOR.strMachineName!=null)
        {
            return -1;
        }
        else if(this.strMachineName!=null&&cOR.strMachineName==null)
        {
            return 1;
        }

        if(this.strAccount==null&&cOR.strAccount!=null)
        {
            return -1;
        }
        else if(this.strAccount!=null&&cOR.strAccount==null)
        {
            return 1;
        }

        if(this.time==null&&cOR.time!=null)
        {
            return -1;
        }
        else if(this.time!=null&&cOR.time==null)
        {
            return 1;
        }

        // larger file counts and sizes sort first
        if(this.lRealFileCount>cOR.lRealFileCount)
        {
            return -1;
        }
        else if(this.lRealFileCount<cOR.lRealFileCount)
        {
            return 1;
        }

        if(this.lRealFileSize>cOR.lRealFileSize)
        {
            return -1;
        }
        else if(this.lRealFileSize<cOR.lRealFileSize)
        {
            return 1;
        }

        if((this.arrTypeResult==null)&&(cOR.arrTypeResult!=null))
        {
            return -1;
        }
        if((this.arrTypeResult!=null)&&(cOR.arrTypeResult==null))
        {
            return 1;
        }

        // For each slot, null sorts first, then the lower integer code; for example, codes 1 and 3
        // in slot 0 give -1.
        for(int nTypeID=0;nTypeID<16;nTypeID++)
        {
            if(this.arrTypeResult[nTypeID]!=null||cOR.arrTypeResult[nTypeID]!=null)
            {
                if(this.arrTypeResult[nTypeID]==null&&cOR.arrTypeResult[nTypeID]!=null)return -1;
                if(this.arrTypeResult[nTypeID]!=null&&cOR.arrTypeResult[nTypeID]==null)return 1;
                if(this.arrTypeResult[nTypeID].toInteger()<cOR.arrTypeResult[nTypeID].toInteger())return -1;
                if(this.arrTypeResult[nTypeID].toInteger()>cOR.arrTypeResult[nTypeID].toInteger())return 1;
            }
        }

        return 0;
    }

    /**
     * This field order is the on-disk layout: a version int; type, method, machine, account and
     * time as strings; count and size as longs; then a slot count and one string per slot.
     * LoadFromBin must read in exactly this order, and time must be non-null because its toString
     * is called directly.
     */
    protected static void DumpToBin(FileOutputStream fos,OperationResult info)throws IOException
    {
        BinFileHelper.WriteInt(fos,VERSION_CODE);


        BinFileHelper.WriteString(fos,info.eType==null?null:info.eType.toString());
        BinFileHelper.WriteString(fos,info.eMethod==null?null:info.eMethod.toString());
        BinFileHelper.WriteString(fos,info.strMachineName);
        BinFileHelper.WriteString(fos,info.strAccount);
        BinFileHelper.WriteString(fos,info.time.toString());
        BinFileHelper.WriteLong(fos,info.lRealFileCount);
        BinFileHelper.WriteLong(fos,info.lRealFileSize);


        BinFileHelper.WriteInt(fos,info.arrTypeResult.length);
        for(int nTypeID=0;nTypeID<info.arrTypeResult.length;nTypeID++)
        {
            BinFileHelper.WriteString(fos,info.arrTypeResult[nTypeID]==null?null:info.arrTypeResult[nTypeID].toString());
        }
    }

    /**
     * Reads the common block in DumpToBin's order and leaves the stream at the start of the
     * subclass block.
     */
    private static boolean LoadFromBin(FileInputStream fis,OperationResult info)throws IOException
    {
        // version code
        BinFileHelper.ReadInt(fis);

        info.eType=OPERATION_TYPE.fromString(BinFileHelper.ReadString(fis));
        info.eMethod= Common.BAK_METHOD.fromString(BinFileHelper.ReadString(fis));
        info.strMachineName=BinFileHelper.ReadString(fis);
        info.strAccount=BinFileHelper.ReadString(fis);
        // A new Time is always created, so every loaded record has a non-null time.
        info.time=new Time();
        info.time.fromString(BinFileHelper.ReadString(fis));
        info.lRealFileCount=BinFileHelper.ReadLong(fis);
        info.lRealFileSize=BinFileHelper.ReadLong(fis);

        int nCount=BinFileHelper.ReadInt(fis);
        // Caps the stored slot count at 16 so a larger value cannot index past the array.
        if(nCount>16)
        {
            nCount=16;
        }
        for(int nTypeID=0;nTypeID<nCount;nTypeID++)
        {
            info.arrTypeResult[nTypeID]= Common.BACKUP_RESTORE_RESULT.fromString(BinFileHelper.ReadString(fis));
        }

        // Local-method and device-copy records are given the fixed guest account, which
        // GetOperationHistory accepts for every caller.
        if(info.eMethod==Common.BAK_METHOD.LOCAL||info.eType==OPERATION_TYPE.DEVICE_COPY_CLIENT||info.eType== OPERATION_TYPE.DEVICE_COPY_SERVER)
        {
            info.strAccount="Guest@202.com";
        }

        return true;
    }

    public abstract boolean DumpFile(String strPathFileName);

    public boolean FromFile(String strPathFileName)
    {
        boolean bResult=false;
        FileInputStream fis=null;
        try
        {
            fis=new FileInputStream(strPathFileName);

            // The shown LoadFromBin returns true on every path; read failures surface as
            // IOException, caught below, so the method returns false.
            if(OperationResult.LoadFromBin(fis,this)==false)
            {
                return false;
            }
            else
            {
                // Dispatches on the loaded type and casts this to the matching reader's class. A
                // type that does not match the object's class throws ClassCastException, and a
                // null eType throws NullPointerException; both are caught below, so false is
                // returned. INVALID falls to default and also returns false.
                switch(this.eType)
                {
                    case BACKUP:
                    case DEVICE_COPY_SERVER:
                    {
                        bResult=DataGetResult.LoadFromBin(fis,(DataGetResult)this);
                        break;
                    }
                    case RESTORE:
                    case DEVICE_COPY_CLIENT:
                    {
                        bResult=DataSetResult.LoadFromBin(fis,(DataSetResult)this);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Lg.e(e);
        }
        finally
        {
            if(fis!=null)
            {
                try
                {
                    fis.close();
                }
                catch(IOException e)
                {
                    Lg.e(e);
                }
            }
        }

        return bResult;
    }

    public static String GetPath()
    {
        return Common.FILE_ROOT+"OperationHistory/";
    }

    public static String GetPathFileName(OperationResult cOR)
    {
        // The name is the formatted time, then the type name, then "-OR.bin". GetOperationHistory
        // matches files by this shape.
        return GetPath()+Util.TimeToString(cOR.time)+cOR.eType.toString()+"-OR.bin";
    }

    public static ArrayListEx<OperationResult> GetOperationHistory(String strAccount)
    {
        ArrayListEx<OperationResult> arrORResult=new ArrayListEx<>();

        OperationResult cResult;

        String strPath=GetPath();
        File fileDir=new File(strPath);
        String[] strFileNames=fileDir.list();

        if(strFileNames==null)
        {
            return arrORResult;
        }

        for(String strFileName:strFileNames)
        {
            // Only files whose base name ends in "-OR" are considered.
            String strBigName= AlgoPath.getBigFileName(strFileName);
            if(strBigName.endsWith("-OR"))
            {
                cResult=null;
                // The type name is matched at the start of what remains after the first 23
                // characters.
                strBigName=strBigName.substring(23);
                // Starts at BACKUP, so INVALID is never tried. COUNT is tried but has no case. No
                // name in this range is a prefix of another, so at most one type matches.
                for(int n=OperationResult.OPERATION_TYPE_BACKUP;n<OperationResult.OPERATION_TYPE_COUNT;n++)
                {
                    if(strBigName.startsWith(OperationResult.OPERATION_TYPE.STRING[n]))
                    {
                        switch(n)
                        {
                            case OPERATION_TYPE_BACKUP:
                            case OPERATION_TYPE_DEVICE_COPY_SERVER:
                            {
                                DataGetResult dgr=new DataGetResult();
                                // A file that fails to load leaves cResult null and is skipped
                                // without any report.
                                if(dgr.FromFile(strPath+strFileName))
                                {
                                    cResult=dgr;
                                }
                                break;
                            }
                            case OPERATION_TYPE_RESTORE:
                            case OPERATION_TYPE_DEVICE_COPY_CLIENT:
                            {
                                DataSetResult dsr=new DataSetResult();
                                if(dsr.FromFile(strPath+strFileName))
                                {
                                    cResult=dsr;
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                    }
                }

                if(cResult!=null)
                {
                    // A record is kept when its account equals the caller's or is the guest
                    // account that LoadFromBin assigns to local and device-copy records.
                    if(AlgoString.isEqual(cResult.strAccount,"Guest@202.com") ||AlgoString.isEqual(cResult.strAccount,strAccount))
                    {
                        arrORResult.add(cResult);
                    }
                }
            }
        }

        return arrORResult;
    }

    /**
     * Clones cOR before the thread starts, so later changes by the caller do not affect what is
     * written. The dump path is built from the clone's time and type.
     */
    public static void AsyncDump(OperationResult cOR)
    {
        class DumpOperationResultThread extends ThreadEx
        {
            public DumpOperationResultThread()
            {
                super("OperationResultDumpThread");
            }

            @Override
            public void run()
            {
                super.run();
                result.DumpFile(GetPathFileName(result));
            }

            public OperationResult result;
        }

        DumpOperationResultThread thdTemp=new DumpOperationResultThread();
        thdTemp.result=cOR.clone();
        thdTemp.start();
    }

    /**
     * Shared comparators: s_cmpTime sorts ascending by Time.compareTo with null times last;
     * s_cmpTimeInv sorts descending with null times first.
     */
    public static CMPTime s_cmpTime=new CMPTime();
    public static CMPTimeInv s_cmpTimeInv=new CMPTimeInv();

    private static class CMPTime implements Comparator<OperationResult>
    {
        @Override
        public int compare(OperationResult lhs,OperationResult rhs)
        {
            if(lhs.time!=null&&rhs.time==null)
            {
                return -1;
            }
            else if(lhs.time==null&&rhs.time!=null)
            {
                return 1;
            }
            else if(lhs.time==null&&rhs.time==null)
            {
                return 0;
            }

            return lhs.time.compareTo(rhs.time);
        }
    }


    private static class CMPTimeInv implements Comparator<OperationResult>
    {
        @Override
        public int compare(OperationResult lhs,OperationResult rhs)
        {
            if(lhs.time!=null&&rhs.time==null)
            {
                return 1;
            }
            else if(lhs.time==null&&rhs.time!=null)
            {
                return -1;
            }
            else if(lhs.time==null&&rhs.time==null)
            {
                return 0;
            }

            int nResult=lhs.time.compareTo(rhs.time);

            // Only exact results of 1 and -1 are inverted; any other value maps to 0. This relies
            // on Time.compareTo returning -1, 0 or 1.
            switch(nResult)
            {
                case 1:
                {
                    return -1;
                }
                case -1:
                {
                    return 1;
                }
                default:
                {
                    return 0;
                }
            }
        }
    }
}
