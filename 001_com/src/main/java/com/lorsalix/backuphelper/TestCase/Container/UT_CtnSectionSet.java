/*
 * Checks that SectionSet merges overlapping and touching inclusive ranges into one section, and
 * that a later insert flagged false leaves that merged section as it was.
 */
package com.lorsalix.backuphelper.TestCase.Container;

import com.lorsalix.backuphelper.Base.Container.SectionSet.Sec;
import com.lorsalix.backuphelper.Base.Container.SectionSet.SectionSet;
import com.lorsalix.backuphelper.Base.Test.TestTool;

import java.util.Iterator;

public class UT_CtnSectionSet
{
    static public void doUnitTest( TestTool tt )
    {
        SectionSet ss = new SectionSet();

        ss.insert( 0, 10, true );
        ss.insert( 13, 15, true );
        ss.insert( 11, 12, true );
        ss.insert( 8, 8, true );
        // Expected result: 0..10, 11..12 and 13..15 touch end to end, 8..8 lies inside, and 8..100
        // covers the rest, giving the single section 0..100.
        ss.insert( 8, 100, true );

        Iterator<Sec> it = ss.iterator();
        Sec sec = it.next();
        if ( sec.b != 0 || sec.e != 100 )
            tt.error( "SectionSet combine error!" );
        if ( it.hasNext() )
            tt.error( "SectionSet combine error!" );


        // Although 4..1000 reaches past 100, the test expects the set to remain a single 0..100
        // section after this call.
        ss.insert( 4, 1000, false );
        it = ss.iterator();
        Sec secAfter = it.next();
        if ( secAfter.b != 0 || secAfter.e != 100 )
            tt.error( "SectionSet combine error!" );
        if ( it.hasNext() )
            tt.error( "SectionSet combine error!" );
    }
}
