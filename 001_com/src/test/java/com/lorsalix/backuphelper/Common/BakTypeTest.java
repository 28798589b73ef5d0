package com.lorsalix.backuphelper.Common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backup type masks and their conversions, on which every filter of what is chosen rests. */
@RunWith(RobolectricTestRunner.class)
public class BakTypeTest {

    /** Each type has its own bit, in order, and MASK_ALL (the default filter) holds all of them. */
    @Test
    public void masksAreOneBitEachAndMaskAllHoldsThem() {
        int all = 0;
        for (Common.BAK_TYPE t : Common.BAK_TYPE.values()) {
            int n = t.toInteger();
            assertEquals(t.name(), n == 0 ? 0 : 1 << (n - 1), Common.BAK_TYPE.MASK[n]);
            assertEquals(t, Common.BAK_TYPE.fromInteger(n));
            all |= Common.BAK_TYPE.MASK[n];
        }
        assertEquals(Common.BAK_TYPE.MASK_ALL, all);
    }

    /** Names go both ways; a type set string ("A|B") makes a mask, unknown names add nothing. */
    @Test
    public void namesAndTypeSets() {
        for (Common.BAK_TYPE t : Common.BAK_TYPE.values()) {
            assertEquals(t, Common.BAK_TYPE.fromString(t.toString()));
        }
        assertEquals(Common.BAK_TYPE.INVALID, Common.BAK_TYPE.fromString("NOT_A_TYPE"));
        assertEquals(Common.BAK_TYPE.INVALID, Common.BAK_TYPE.fromInteger(16));
        assertEquals(Common.BAK_TYPE.MASK[1] | Common.BAK_TYPE.MASK[3] | Common.BAK_TYPE.MASK[11],
                Common.BAK_TYPE.GetMask(Common.BAK_TYPE.CONTACT + " | " + Common.BAK_TYPE.HISTORY_SMS + "|" + Common.BAK_TYPE.PICTURE + "|NOT_A_TYPE"));
        assertEquals(0, Common.BAK_TYPE.GetMask(null));
    }
}
