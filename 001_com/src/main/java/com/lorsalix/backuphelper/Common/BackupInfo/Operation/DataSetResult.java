/*
 * Stores lists of named item outcomes, one list per type slot, on top of the shared operation
 * record. It also provides deep copy, ordering and binary persistence for them. copyFrom and clone
 * build on the base copyFrom, and compareTo refines the base ordering. DumpFile writes the base
 * block, then this class's list block, through DumpToBin. LoadFromBin reads only the list block,
 * so it must run after the base reader has consumed the common header from the same stream;
 * FromFile in the base class does this.
 */
package com.lorsalix.backuphelper.Common.BackupInfo.Operation;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataSetResult extends OperationResult
{
    /**
     * Sixteen slots indexed by type ID. A null slot means there is no list for that type, which
     * the binary format stores as a count of -1. An empty list is stored as a count of 0.
     */
    public    ArrayListEx<SingleResult>[]    arrTypeItemResult    =new ArrayListEx[16];

    @Override
    public boolean copyFrom(Copyable cSrc)
    {
        boolean bResult=false;

        // The base copy returns false only when cSrc is null, so the cast below runs only for a
        // real source. A source of another OperationResult subclass would throw
        // ClassCastException.
        if(super.copyFrom(cSrc))
        {
            DataSetResult info=(DataSetResult)cSrc;

            if(info.arrTypeItemResult==null)
            {
                this.arrTypeItemResult=null;
            }
            else
            {
                this.arrTypeItemResult=new ArrayListEx[16];
                // The arraycopy first shares every slot reference, null slots included. The loop
                // then gives each non-null slot a fresh list filled by copyHalfFrom, so the two
                // objects never share a list container.
                System.arraycopy(info.arrTypeItemResult,0,this.arrTypeItemResult,0,16);
                for(int n=0;n<16;n++)
                {
                    if(info.arrTypeItemResult[n]!=null)
                    {
                        this.arrTypeItemResult[n]=new ArrayListEx<>();
                        this.arrTypeItemResult[n].copyHalfFrom(info.arrTypeItemResult[n]);
                    }
                }
            }

            bResult=true;
        }

        return bResult;
    }

    @Override
    public DataSetResult clone()
    {
        DataSetResult cResult=new DataSetResult();

        // Delegates to copyFrom, so the clone gets its own list per slot and its own Time copy.
        cResult.copyFrom(this);

        return cResult;
    }

    @Override
    public int compareTo(OperationResult cOR)
    {
        // The base fields decide first; the type lists break ties only when the whole base record
        // compares equal.
        int nResult=super.compareTo(cOR);

        if(nResult!=0)return nResult;

        DataSetResult info=(DataSetResult)cOR;

        if((this.arrTypeItemResult==null)&&(info.arrTypeItemResult!=null))
        {
            return -1;
        }
        if((this.arrTypeItemResult!=null)&&(info.arrTypeItemResult==null))
        {
            return 1;
        }

        // For each slot, a null list sorts before a present one, and a shorter list before a
        // longer one; only then are items compared pairwise in order. Example: slot 2 holding 3
        // items against 5 items returns -1 without comparing any item.
        for(int nTypeID=0;nTypeID<16;nTypeID++)
        {

            if(this.arrTypeItemResult[nTypeID]!=null||info.arrTypeItemResult[nTypeID]!=null)
            {
                if(this.arrTypeItemResult[nTypeID]==null&&info.arrTypeItemResult[nTypeID]!=null)return -1;
                if(this.arrTypeItemResult[nTypeID]!=null&&info.arrTypeItemResult[nTypeID]==null)return 1;
                if(this.arrTypeItemResult[nTypeID].size()<info.arrTypeItemResult[nTypeID].size())return -1;
                if(this.arrTypeItemResult[nTypeID].size()>info.arrTypeItemResult[nTypeID].size())return 1;

                int nCount=this.arrTypeItemResult[nTypeID].size();
                for(int nIdx=0;nIdx<nCount;nIdx++)
                {
                    SingleResult r=this.arrTypeItemResult[nTypeID].get(nIdx);
                    SingleResult l=info.arrTypeItemResult[nTypeID].get(nIdx);

                    // Within a pair, a null item sorts first; two null items count as equal and
                    // the scan moves on.
                    if(r==null&&l!=null)
                    {
                        return -1;
                    }
                    else if(r!=null&&l==null)
                    {
                        return 1;
                    }
                    else if(r!=null&&l!=null)
                    {
                        nResult=r.compareTo(l);
                        if(nResult!=0)
                        {
                            return nResult;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Layout after the base block: a slot count, then for each slot an item count (-1 for a null
     * list), followed by a name string and a result string per non-null item.
     */
    public static void DumpToBin(FileOutputStream fos,DataSetResult info)throws IOException
    {
        OperationResult.DumpToBin(fos,info);

        BinFileHelper.WriteInt(fos,info.arrTypeItemResult.length);
        for(int nTypeID=0;nTypeID<info.arrTypeResult.length;nTypeID++)
        {
            int nCount=0;
            SingleResult sr;
            if(info.arrTypeItemResult[nTypeID]==null)
            {
                nCount=-1;
            }
            else
            {
                for(SingleResult r:info.arrTypeItemResult[nTypeID])
                {
                    if(r!=null)nCount++;
                }
            }

            // only non-null items are counted, so only those are written
            BinFileHelper.WriteInt(fos,nCount);

            // An empty list and a list holding only nulls both write a count of 0 and no items, so
            // both load back as an empty list.
            if(nCount>0)
            {
                for(int nIdx=0;nIdx<info.arrTypeItemResult[nTypeID].size();nIdx++)
                {
                    sr=info.arrTypeItemResult[nTypeID].get(nIdx);
                    if(sr!=null)
                    {
                        BinFileHelper.WriteString(fos,sr.strName);
                        BinFileHelper.WriteString(fos,sr.eResult==null?null:sr.eResult.toString());
                    }
                }
            }
        }
    }

    /**
     * The stream must be positioned just after the base block. The slot count is capped at 16, so
     * a larger stored count cannot index past the array.
     */
    static boolean LoadFromBin(FileInputStream fis,DataSetResult info)throws IOException
    {
        int nCount=BinFileHelper.ReadInt(fis);
        if(nCount > 16)
        {
            nCount=16;
        }
        int nValue;

        for(int nTypeID=0;nTypeID<nCount;nTypeID++)
        {
            nValue = BinFileHelper.ReadInt(fis);
            if(nValue==-1)
            {
                info.arrTypeItemResult[nTypeID]=null;
            }
            else
            {
                // An existing list is appended to rather than replaced, so only loading into a
                // fresh instance yields exactly the stored items.
                if(info.arrTypeItemResult[nTypeID]==null)
                {
                    info.arrTypeItemResult[nTypeID]=new ArrayListEx<>();
                }
                for(int nIdx=0;nIdx<nValue;nIdx++)
                {
                    SingleResult r=new SingleResult();

                    r.strName=BinFileHelper.ReadString(fis);
                    r.eResult=Common.DATA_SET_RESULT.fromString(BinFileHelper.ReadString(fis));

                    info.arrTypeItemResult[nTypeID].add(r);
                }
            }
        }

        return true;
    }

    @Override
    public boolean DumpFile(String strPathFileName)
    {
        boolean bResult=false;
        // Writing goes ahead only when the Util helper returns true; otherwise no stream is opened
        // and false is returned.
        if(Util.MakeSureExistPathAndNoExistFile(strPathFileName) == false) {
            return false;
        }

        File fileDump=new File(strPathFileName);
        FileOutputStream fos=null;
        try
        {
            fos=new FileOutputStream(fileDump);
            DumpToBin(fos,this);

            fos.flush();
            bResult=true;
        }
        catch(Exception e)
        {
            Lg.e(e);
            // A failed write deletes the partial file, so GetOperationHistory will not later find
            // a truncated dump.
            fileDump.delete();
        }
        finally
        {
            if(fos!=null)
            {
                try
                {
                    fos.close();
                }
                catch(IOException e)
                {
                    Lg.e(e);
                }
            }
        }

        return bResult;
    }


    /**
     * One named item and its outcome, as held in a type slot.
     */
    public static class SingleResult implements Comparable<SingleResult>
    {
        public String                    strName;

        public Common.DATA_SET_RESULT    eResult;

        @Override
        public int compareTo(SingleResult info)
        {
            // Order is decided by: a null name first, then a null result first, then names by
            // String order, then results by integer code. Result nullness is checked before names
            // are compared, so ("b", null) sorts before ("a", X).
            int nResult=-1;

            if(this.strName==null&&info.strName!=null)
            {
                return -1;
            }
            else if(this.strName!=null&&info.strName==null)
            {
                return 1;
            }

            if(this.eResult==null&&info.eResult!=null)
            {
                return -1;
            }
            else if(this.eResult!=null&&info.eResult==null)
            {
                return 1;
            }

            if(this.strName==null&&info.strName==null)
            {
                nResult=0;
            }
            else
            {
                nResult=this.strName.compareTo(info.strName);
            }
            // equal names fall back to the result value
            if(nResult==0)
            {
                if(this.eResult==null&&info.eResult==null)
                {
                    nResult=0;
                }
                else if(this.eResult.toInteger() > info.eResult.toInteger())
                {
                    nResult=1;
                }
                else if(this.eResult.toInteger() < info.eResult.toInteger())
                {
                    nResult=-1;
                }
                else
                {
                    nResult=0;
                }
            }

            return nResult;
        }
    }


}
