/*
 * Extends an operation result with per-type lists of named outcomes, held in sixteen slots that
 * are each either null or a list of name and DATA_GET_RESULT pairs. copyFrom and clone build a
 * copy with new list objects. compareTo orders two results by the base result first and then slot
 * by slot. DumpToBin writes the base OperationResult data and then the slots, LoadFromBin reads
 * the slot section back, and DumpFile wraps DumpToBin with file handling. The count 16 is fixed in
 * every method, so the array must keep that size.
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
import java.util.Iterator;

public class DataGetResult extends OperationResult {

    /**
     * One named outcome within a slot; either field may be null, and compareTo handles each
     * one-sided null.
     */
    static public class SingleResult implements Comparable<SingleResult> {
        public String                   strName;
        public Common.DATA_GET_RESULT   eResult;

        @Override
        public int compareTo( SingleResult r )
        {
            // -1 is the default, so each break that leaves it unset means this entry sorts first.
            int nResult = -1;

            do {
                if( strName != null || r.strName != null ) {
                    if( strName == null && r.strName != null )
                        break;
                    if( strName != null && r.strName == null )
                    {
                        nResult = 1;
                        break;
                    }
                }

                // These null checks run before any name comparison, so {"b", null} sorts before
                // {"a", X} for any non-null X, even though "a" precedes "b".
                if( eResult != null || r.eResult != null ) {
                    if ( eResult == null && r.eResult != null )
                        break;
                    if( eResult != null && r.eResult == null ) {
                        nResult = 1;
                        break;
                    }
                }

                {
                    // Reached only when the names are both null or both set, and likewise for
                    // eResult, so the calls below never meet a one-sided null.
                    if( strName == null && r.strName == null )
                        nResult = 0;
                    else
                        nResult = strName.compareTo(r.strName);

                    if( nResult != 0 )
                        break;

                    if( eResult == null && r.eResult == null )
                        nResult = 0;
                    else {
                        // Results are ordered by toInteger, for example 2 against 5 gives -1.
                        if (eResult.toInteger() > r.eResult.toInteger())
                            nResult = 1;
                        else if (eResult.toInteger() < r.eResult.toInteger())
                            nResult = -1;
                        else {
                            nResult = 0;
                        }
                    }
                }
            } while(false);

            return nResult;
        }

    }
    /**
     * Sixteen slots, each null or a list of outcomes; methods here index 0 to 15 directly.
     */
    public ArrayListEx<SingleResult>[] arrTypeItemResult = new ArrayListEx[16];


    @Override
    public boolean copyFrom(Copyable rFrom)
    {
        boolean bResult = false;

        do {
            // A failed base copy returns false before the cast, leaving the slot array untouched.
            if (super.copyFrom(rFrom) == false)
                break;

            DataGetResult info = (DataGetResult)rFrom;

            if( info.arrTypeItemResult == null )
                arrTypeItemResult = null;
            else {
                arrTypeItemResult = new ArrayListEx[16];
                // The source array must hold at least 16 slots or arraycopy throws; afterwards
                // each non-null slot gets a new ArrayListEx, so no list object is shared with the
                // source.
                System.arraycopy(info.arrTypeItemResult, 0, arrTypeItemResult, 0, 16);

                for (int n = 0; n < 16; n++) {
                    if (info.arrTypeItemResult[n] != null) {
                        arrTypeItemResult[n] = new ArrayListEx<>();
                        arrTypeItemResult[n].copyHalfFrom(info.arrTypeItemResult[n]);
                    }
                }
            }

            bResult = true;
        } while(false);

        return bResult;
    }

    @Override
    public DataGetResult clone()
    {
        DataGetResult result = new DataGetResult();
        // copyFrom's boolean is ignored, so a failed base copy still yields a new object.
        result.copyFrom(this);

        return result;
    }

    @Override
    public int compareTo( OperationResult r )
    {
        int nResult = -1;

        do {
            // The base result decides first; slots are compared only on a tie.
            nResult = super.compareTo(r);
            if( nResult != 0 )
                break;

            DataGetResult info = (DataGetResult)r;

            // A null slot array sorts before a non-null one.
            if( arrTypeItemResult == null && info.arrTypeItemResult != null )
            {
                nResult = -1;
                break;
            }
            if( arrTypeItemResult != null && info.arrTypeItemResult == null )
            {
                nResult = 1;
                break;
            }

            // Slots are compared in index order: a null slot before a list, a shorter list before
            // a longer one, then equal-length lists element by element; for example, equal slot 0
            // and a slot 1 with 2 entries against 3 gives -1.
            do {
                for( int n = 0; n < 16; n++ ) {
                    if( arrTypeItemResult[n] != null || info.arrTypeItemResult[n] != null ) {
                        if( arrTypeItemResult[n] == null && info.arrTypeItemResult[n] != null ) {
                            nResult = -1;
                            break;
                        }
                        if( arrTypeItemResult[n] != null && info.arrTypeItemResult[n] == null ) {
                            nResult = 1;
                            break;
                        }

                        if( arrTypeItemResult[n].size() < info.arrTypeItemResult[n].size() ) {
                            nResult = -1;
                            break;
                        }
                        if(arrTypeItemResult[n].size() > info.arrTypeItemResult[n].size()) {
                            nResult = 1;
                            break;
                        }


                        int nCount = arrTypeItemResult[n].size();
                        for( int m = 0; m < nCount; m++ ) {
                            do {
                                SingleResult l = arrTypeItemResult[n].get(m);
                                SingleResult r1 = info.arrTypeItemResult[n].get(m);

                                // entries that are null on both sides count as equal
                                if( l != null || r1 != null ) {
                                    if( l == null && r1 != null ) {
                                        nResult = -1;
                                        break;
                                    }
                                    if( l != null && r1 == null ) {
                                        nResult = 1;
                                        break;
                                    }

                                    nResult = l.compareTo(r1);
                                }
                            } while(false);

                            // A break leaves only the innermost loop, so each enclosing level
                            // tests nResult again to carry a difference outward.
                            if( nResult != 0 )
                                break;
                        }
                        if( nResult != 0 )
                            break;
                    }
                }
                if( nResult != 0 )
                    break;

                // Reached only after every slot matched.
                nResult = 0;
            } while(false);

        } while(false);

        return nResult;
    }

    static public void DumpToBin( FileOutputStream fosBackupFileList, DataGetResult m ) throws IOException
    {
        int                         nCount;
        SingleResult                temp;

        OperationResult.DumpToBin( fosBackupFileList, m );

        // Writes the slot count, which is 16 for arrays built by this class, so that LoadFromBin
        // knows how many slot records follow.
        BinFileHelper.WriteInt( fosBackupFileList, m.arrTypeItemResult.length );

        for( int n = 0; n < m.arrTypeResult.length; n++ ) {
            nCount = 0;
            // -1 marks a null slot; otherwise the count covers only non-null entries, the same
            // ones the loop below writes, so the count matches the pairs that follow.
            if( m.arrTypeItemResult[n] == null )
                nCount = -1;
            else {
                Iterator<SingleResult> iterator = m.arrTypeItemResult[n].iterator();
                while(iterator.hasNext()){
                    temp = iterator.next();
                    if( temp == null )
                        continue;

                    ++nCount;
                }
            }
            BinFileHelper.WriteInt( fosBackupFileList, nCount );

            // nCount > 0 keeps this loop off a null slot, whose count is -1.
            for( int m1 = 0; nCount > 0 && m1 < m.arrTypeItemResult[n].size(); m1++ ) {
                temp = m.arrTypeItemResult[n].get(m1);
                if( temp == null )
                    continue;

                BinFileHelper.WriteString(fosBackupFileList,temp.strName);
                // A null result is passed to WriteString as null, and LoadFromBin hands what it
                // reads back to DATA_GET_RESULT.fromString.
                BinFileHelper.WriteString(fosBackupFileList,temp.eResult==null? null: temp.eResult.toString());
            }
        }

        return;
    }

    /**
     * Reads only the slot section, not the base OperationResult part, so the stream must already
     * be positioned at the slot count.
     */
    static boolean LoadFromBin( FileInputStream fisBackupFileList, DataGetResult m ) throws IOException
    {
        boolean bResult = false;

        do {
            int nCount = BinFileHelper.ReadInt(fisBackupFileList);
            // Clamping to 16 keeps the loop within the slot array, whatever count the file holds.
            nCount = Math.min(nCount, 16);

            int             nValue;
            SingleResult    temp;

            for( int n = 0; n < nCount; n++ ) {
                nValue = BinFileHelper.ReadInt( fisBackupFileList );
                // -1 clears the slot; any other negative count leaves an empty list, since the
                // read loop then runs zero times.
                if( nValue == -1 )
                    m.arrTypeItemResult[n] = null;
                else {
                    // Entries are appended to any existing list, so a slot that already holds
                    // entries keeps them ahead of the loaded ones.
                    if( m.arrTypeItemResult[n] == null )
                        m.arrTypeItemResult[n] = new ArrayListEx<>();

                    for( int m1 = 0; m1 < nValue; m1++ ) {
                        temp = new SingleResult();

                        temp.strName = BinFileHelper.ReadString(fisBackupFileList);
                        temp.eResult = Common.DATA_GET_RESULT.fromString(BinFileHelper.ReadString(fisBackupFileList));

                        m.arrTypeItemResult[n].add( temp );
                    }
                }
            }

            // Returns true whenever no exception was thrown; read errors reach the caller only as
            // IOException.
            bResult = true;
        } while(false);

        return bResult;
    }

    @Override
    public boolean DumpFile( String strPathFileName )
    {
        boolean                 bResult = false;
        FileOutputStream        fosDump = null;
        File                    fileDump;

        do {
            // Nothing is written when Util.MakeSureExistPathAndNoExistFile returns false.
            if( Util.MakeSureExistPathAndNoExistFile(strPathFileName) == false )
                break;

            fileDump = new File( strPathFileName );

            try {
                fosDump = new FileOutputStream(fileDump);
                DataGetResult.DumpToBin( fosDump, this );
                fosDump.flush();
            } catch (Exception ex) {
                Lg.e( ex );

                // Tries to remove the partly written file so that a failed dump does not leave a
                // truncated list behind.
                fileDump.delete();

                break;
            } finally {
                // A failure to close is only logged and does not change the result, so true can
                // still be returned.
                try {
                    if( fosDump != null )
                        fosDump.close();
                } catch (IOException e) {
                    Lg.e( e );
                }
            }
            bResult = true;
        } while( false );

        return bResult;
    }

}
