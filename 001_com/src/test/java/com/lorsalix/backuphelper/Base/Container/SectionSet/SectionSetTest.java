package com.lorsalix.backuphelper.Base.Container.SectionSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The section set records which byte ranges of a storage file were written (AS's debug map).
@RunWith(RobolectricTestRunner.class)
public class SectionSetTest {

    private static String dump(SectionSet ss) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<Sec> it = ss.iterator(); it.hasNext(); ) {
            Sec s = it.next();
            sb.append('[').append(s.b).append(',').append(s.e).append(']');
        }
        return sb.toString();
    }

    @Test
    public void compatibleInsertMergesAdjacentAndOverlappingRanges() {
        SectionSet ss = new SectionSet();
        assertTrue(ss.insert(0, 4, true));
        assertTrue(ss.insert(10, 12, true));
        assertTrue(ss.insert(5, 9, true));
        assertEquals("[0,12]", dump(ss));
        assertTrue(ss.insert(0, 20, true));
        assertEquals("[0,20]", dump(ss));
        assertTrue(ss.insert(30, 31, true));
        assertEquals("[0,20][30,31]", dump(ss));
    }

    @Test
    public void strictInsertRejectsOverlapAndBadRange() {
        SectionSet ss = new SectionSet();
        assertTrue(ss.insert(5, 9, false));
        assertFalse(ss.insert(9, 11, false));
        assertFalse(ss.insert(3, 5, false));
        assertFalse(ss.insert(8, 2, true));
        assertEquals("[5,9]", dump(ss));
    }
}
