/*
 * Exercises ObjRecorder through one scripted sequence and reports each mismatch via tt.error. It
 * fills an empty recorder with SAMPLE_COUNT Integer objects, then checks lookups both by object
 * and by index. Next it pops two entries, one by object and one by index, and checks that their
 * slots read back as null. It then pushes those two entries again and finally pops every index.
 * The sample array keeps the pushed objects so later steps can look them up by the same
 * references, and each loop stops at its first failure so one fault yields one message.
 */
package com.lorsalix.backuphelper.TestCase.Container;

import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Base.Test.TestTool;

public class UT_CtnObjRecorder
{
    static public void doUnitTest( TestTool tt )
    {
        ObjRecorder orec            = new ObjRecorder();
        // The scaler shrinks the run; with a scaler of 10 the recorder holds 1000 entries.
        final int   SAMPLE_COUNT    = 10000 / tt.getTestScaler();

        if( !orec.isEmpty() ) tt.error( "ObjRecorder : Empty ObjRecorder's Empty error!" );
        if( orec.size() != 0 ) tt.error( "ObjRecorder : Empty ObjRecorder's Size error!" );

        Integer[] listSample = new Integer[SAMPLE_COUNT];

        int x;
        for( x = 0; x < SAMPLE_COUNT; x++ )
        {
            Integer i = new Integer( x );
            listSample[x] = i;
            // On a fresh recorder the n-th push is expected to return index n, so the returned
            // index and the loop counter match.
            if( orec.push( i ) != x )
            {
                tt.error( "ObjRecorder : Push failed!" );
                break;
            }
        }

        for( x = 0; x < SAMPLE_COUNT; x++ )
        {
            if( !orec.exist( listSample[x] ) )
            {
                tt.error( "ObjRecorder : Exist failed!" );
                break;
            }

            if( orec.getIndex( listSample[x] ) == -1 )
            {
                tt.error( "ObjRecorder : GetIndex failed!" );
                break;
            }
        }

        for( x = 0; x < SAMPLE_COUNT; x++ )
        {
            // The cast makes this an Integer-against-int comparison, so Java unboxes and compares
            // values rather than references.
            if( (Integer)orec.get( x ) != x )
            {
                tt.error( "ObjRecorder : ObjRecorder content error!" );
                break;
            }
        }

        orec.pop( listSample[0] );
        // Entry 0 is popped by its object and index 1 by position, so both removal paths are
        // covered before the checks below.
        orec.pop( 1 );

        if( orec.get( 0 ) != null ) tt.error( "ObjRecorder : Pop a part of container by Object failed!" );
        if( orec.get( 1 ) != null ) tt.error( "ObjRecorder : Pop a part of container by Index failed!" );
        if( orec.isEmpty() ) tt.error( "ObjRecorder : Pop a part of container cause Empty error!" );
        if( orec.size() != 10 ) tt.error( "ObjRecorder : Pop a part of container cause Empty error!" );
        if( orec.exist( listSample[0] ) ) tt.error( "ObjRecorder : Pop a part of container cause Exist error!" );
        if( orec.exist( listSample[1] ) ) tt.error( "ObjRecorder : Pop a part of container cause Exist error!" );
        if( orec.getIndex( listSample[0] ) != -1 ) tt.error( "ObjRecorder : Pop a part of container cause GetIndex error!" );
        if( orec.getIndex( listSample[1] ) != -1 ) tt.error( "ObjRecorder : Pop a part of container cause GetIndex error!" );

        // The two popped objects are pushed back in reverse order; only their presence is checked,
        // not which index each one gets.
        orec.push( listSample[1] );
        orec.push( listSample[0] );
        if( orec.isEmpty() ) tt.error( "ObjRecorder : Push a part of container cause Empty error!" );
        if( orec.size() != 10 ) tt.error( "ObjRecorder : Push a part of container cause Empty error!" );
        if( !orec.exist( listSample[0] ) ) tt.error( "ObjRecorder : Push a part of container cause Exist error!" );
        if( !orec.exist( listSample[1] ) ) tt.error( "ObjRecorder : Push a part of container cause Exist error!" );
        if( orec.getIndex( listSample[0] ) == -1 ) tt.error( "ObjRecorder : Push a part of container cause GetIndex error!" );
        if( orec.getIndex( listSample[1] ) == -1 ) tt.error( "ObjRecorder : Push a part of container cause Index error!" );

        for( x = 0; x < SAMPLE_COUNT; x++ )
        {
            // Pop by index is expected to report true for each index from 0 to SAMPLE_COUNT-1,
            // including the two re-pushed entries.
            if( !orec.pop( x ) )
            {
                tt.error( "ObjRecorder : Pop element by index failed!" );
                break;
            }
        }

        if( !orec.isEmpty() ) tt.error( "ObjRecorder : all-element-poped-ObjRecorder's Empty error!" );
        if( orec.size() != 10 ) tt.error( "ObjRecorder : all-element-poped-ObjRecorder's Size error!" );
    }
}
