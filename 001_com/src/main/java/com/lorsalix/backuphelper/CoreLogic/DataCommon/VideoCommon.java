/*
 * Defines the video thumbnail levels and their file-name suffixes. It uses the same values and
 * suffix order as the picture thumbnail levels, but has no size or clip tables.
 */
package com.lorsalix.backuphelper.CoreLogic.DataCommon;

public class VideoCommon {

    public enum THUMBNAIL_LEVEL {
        INVALID				(0),
        MINI				(1),
        NORMAL				(2),
        COUNT               (3);

        private int m_nValue = 0;
        THUMBNAIL_LEVEL(int nValue)
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        /**
         * Only 1 and 2 map to MINI and NORMAL; any other value, including 3, gives INVALID.
         */
        public static THUMBNAIL_LEVEL GetType(int nValue)
        {
            THUMBNAIL_LEVEL eType = INVALID;
            switch (nValue)
            {
                case 1:
                    eType = MINI;
                    break;

                case 2:
                    eType = NORMAL;
                    break;
            }
            return eType;
        }
    }

    public static final int        THUMBNAIL_LEVEL_COUNT                    = 3;										// 缩略图级别数量
    public static final int        THUMBNAIL_LEVEL_INVALID                  = 0;
    public static final int        THUMBNAIL_LEVEL_MINI                     = THUMBNAIL_LEVEL_INVALID+1;				    // 缩略图最小尺寸
    public static final int        THUMBNAIL_LEVEL_NORMAL                   = THUMBNAIL_LEVEL_MINI+1;					// 缩略图一般尺寸
    /**
     * Indexed by GetValue(). Example: MINI (1) gives "_MIN". INVALID and COUNT have no suffix.
     */
    public static final String[]   THUMBNAIL_SUFFIX                         = new String[]{"","_MIN","_NOR",""};		// 缩略图名缀
}
