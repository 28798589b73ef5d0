/*
 * Decides, for one file or directory at a time, whether it counts as collectable garbage under a
 * configurable policy, and separately decides whether an image is worth recompressing and performs
 * that recompression. A Policy holds white and black feature groups, which are OR lists of AND
 * lists of string tests on folder path, base name and extension, plus size limits,
 * directory-crowding thresholds and collect flags. Match walks these in a fixed order and returns
 * the first NODE_TYPE that applies. CheckCompress classifies an image as screenshot, camera photo
 * or format-optimization candidate from ImageOptimizeParam thresholds, camera sizes and EXIF maker
 * data, and ImageCompress rewrites the file through temporary names. DumpFile and LoadFile write
 * and read the whole policy as XML, and static caches of camera and display resolutions are filled
 * lazily and shared by every caller.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Xml;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common.THREE_STATE_BOOL;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.NODE_TYPE;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one garbage-collection policy as public fields and offers static helpers around it. Match
 * reads the feature lists, size limits, directory thresholds and collect flags, treating -1 limits
 * as switched off, so DefaultSetting or LoadFile should fill an instance before it is used. clone
 * builds a new Policy and fills it through copyFrom.
 */
public class Policy implements Cloneable, Copyable, Comparable<Policy>
  {
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // 根据Vendor或则model判断一张图片是本机所拍时，使用此值来判断时候可以跟拍摄头的分辨率一致。设置此值的原因是相机的范围会
    // 受到制造商和软件策略的影响，实际分辨率并不是完全等于相机硬件的分辨率。
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    private final  static float                 PHOTO_RESOLUTION_DIFF_RATE                  = 0.125f;
    /**
     * Wider relative tolerance, compared only against the largest camera size after the per-camera
     * loop in CheckCompress; with a 4000×3000 largest size, widths strictly between 3000 and 5000
     * and heights strictly between 2250 and 3750 pass.
     */
    private final  static float                 PHOTO_MAX_RESOLUTION_DIFF_RATE              = 0.25f;

    /**
     * Plain int mirrors of the SPLITER_FLAG values; the name-similarity code in this class indexes
     * its arrays through SPLITER_FLAG.toInteger instead.
     */
    public  final  static int                   SPLITER_FLAG_INVALID                        = 0;
    public  final  static int                   SPLITER_FLAG_ADDITION                       = 1;
    public  final  static int                   SPLITER_FLAG_SUBTRACTION                    = 2;
    public  final  static int                   SPLITER_FLAG_UNDER_LINE                     = 3;
    public  final  static int                   SPLITER_FLAG_SHARP                          = 4;
    public  final  static int                   SPLITER_FLAG_COUNT                          = 5;

    /**
     * DumpFile writes VERSION_CODE as the Ver attribute of POLICY, and LoadFile marks any file
     * whose Ver is above 2 as broken, so raising VERSION_CODE also needs that check in LoadFile
     * raised.
     */
    public  final  static int                   VERSION_CODE_BASE_LINE                      = 1;
    public  final  static int                   VERSION_CODE_ADD_IMAGE_OPTIMIZE             = 2;

    public  final  static int                   VERSION_CODE                                = VERSION_CODE_ADD_IMAGE_OPTIMIZE;
    /**
     * Device maker and model, lowercased once when the class loads; CheckCompress compares them as
     * substrings, in both directions, with the lowercased EXIF make and model of a photo.
     */
    private final  static String                SYSTEM_MAKE                                 = Build.MANUFACTURER.toLowerCase();
    private final  static String                SYSTEM_MODEL                                = Build.MODEL.toLowerCase();

    /**
     * Target size of the tiny preview decode in CheckCompress: the sample size is the larger of
     * width/10 and height/10, so a 4000×3000 image is sampled by 400. BitmapFactory treats sample
     * sizes of 1 or less as 1, so images under 10 pixels decode at full size.
     */
    public         static int                   s_nPreDecodeWidth                           = 10;
    public         static int                   s_nPreDecodeHeight                          = 10;

    /**
     * Shared, stateless comparator that gives the TreeMapEx in CheckExistSimilarFileCount its
     * notion of equal name shapes.
     */
    private static CMPStringFeature s_cmpStringFeature             = new CMPStringFeature();
    /**
     * Lazily filled cache of per-camera sizes; GetCameraResolution reuses it only when it is
     * non-empty, so an empty result (no cameras, or a failure on the first one) makes the next
     * call open the cameras again.
     */
    public  static ArrayListEx<CameraInfo>      s_listCameraInfos                           = null;
    /**
     * Display size cached on the first GetDeviceResolution call and never refreshed; the
     * screenshot check compares images against it in both orientations.
     */
    public  static Resolution                   s_deviceResolution                          = null;


    /**
     * Which way a camera faces, set in GetCameraResolution from Camera.CameraInfo.facing; any
     * facing other than back or front stays INVALID.
     */
    public static enum FACEING_POSITION
    {
        INVALID,
        FACEING_BACK,
        FACEING_FRONT,
        COUNT
    };


    /**
     * Separator characters looked for in file names when grouping similar names; each constant's
     * value is its index into STRING and FLAG, so the three must stay in the same order.
     */
    public static enum SPLITER_FLAG
    {
        INVALID                     ( 0                             )   ,
        ADDITION                    ( 1                             )   ,
        SUBTRACTION                 ( 2                             )   ,
        UNDER_LINE                  ( 3                             )   ,
        SHARP                       ( 4                             )   ,
        COUNT                       ( 5                             )   ;

        /**
         * Names returned by toString and accepted by fromString, indexed by value.
         */
        public final static String[]    STRING          =
            {
                "INVALID"                   ,
                "ADDITION"                  ,
                "SUBTRACTION"               ,
                "UNDER_LINE"                ,
                "SHARP"                     ,
                "COUNT"                     ,
            };

        /**
         * Characters searched with indexOf and lastIndexOf; slot 0 and the COUNT slot hold '\0'
         * and are never searched, since every loop over the flags starts at 1 and stops before
         * COUNT.
         */
        public final static int[]       FLAG            =
        {
                ( int ) '\0'                ,
                ( int ) '+'                 ,
                ( int ) '-'                 ,
                ( int ) '_'                 ,
                ( int ) '#'                 ,
                ( int ) '\0'                ,
        };

        private int         m_nValue        = 0;
        SPLITER_FLAG( int nValue )   { m_nValue = nValue; }
        public int          toInteger()     { return m_nValue; };
        /**
         * Maps 0 to 4 back to constants; COUNT's value 5 and anything outside the range fall to
         * INVALID.
         */
        public static SPLITER_FLAG  fromInteger( int nValue )
        {
            switch( nValue )
            {
                case 0 : return INVALID      ;
                case 1 : return ADDITION     ;
                case 2 : return SUBTRACTION  ;
                case 3 : return UNDER_LINE   ;
                case 4 : return SHARP        ;
                default: return INVALID      ;
            }
        }

        public String       toString()                  { return STRING[m_nValue];  };

        /**
         * Null gives null and an unknown name gives INVALID; the loop stops before COUNT, so the
         * text COUNT also yields INVALID.
         */
        public static SPLITER_FLAG  fromString( String strValue )
        {
            if( null == strValue )
                return null;

            for( int n = 0; n < COUNT.toInteger(); n++ )
            {
                if( STRING[n].equals( strValue ) )
                    return SPLITER_FLAG.fromInteger( n );
            }

            return INVALID;
        }
    };

    /**
     * Shape signature of a file name: its length, its numeric value when the name is all digits
     * (else -1), and the first and last index of each separator. Two names with equal signatures
     * count as similar in CheckExistSimilarFileCount; for example, two names of the same length
     * with one underscore at index 3 and no other separator share a signature.
     */
    public static class StringFeature
    {
        public  int     nLength                                 ;
        public  long    lNumberValue                            ;
        public  int[]   arrFlagFirstIndex                       ;
        public  int[]   arrFlagLastIndex                        ;

        /**
         * Allocates fresh zeroed arrays on every call, so a caller must fill slots 1 to 4 itself;
         * slot 0 is never read by IsValid, Clone or the comparator.
         */
        public void Reset()
        {
            nLength                             = 0     ;
            lNumberValue                        = -1    ;
            arrFlagFirstIndex                   = new int[SPLITER_FLAG.COUNT.toInteger()];
            arrFlagLastIndex                    = new int[SPLITER_FLAG.COUNT.toInteger()];
        }

        /**
         * Reports false only when the length is 0, the number is -1 and every separator slot from
         * 1 up holds -1. CheckExistSimilarFileCount sets the length from the name before calling
         * this, so any non-empty name passes.
         */
        public boolean IsValid()
        {
            if( 0 == nLength && -1 == lNumberValue )
            {
                for( int n = 1; n < SPLITER_FLAG.COUNT.toInteger(); n++ )
                {
                    if( -1 != arrFlagFirstIndex[n] )
                        return true;
                }

                for( int n = 1; n < SPLITER_FLAG.COUNT.toInteger(); n++ )
                {
                    if( -1 != arrFlagLastIndex[n] )
                        return true;
                }

                return false;
            }

            return true;
        }

        /**
         * Copy with new arrays, needed because CheckExistSimilarFileCount reuses one working
         * instance and Reset replaces its fields for each file; a stored map key must not follow
         * those changes. Only slots 1 to 4 are copied and slot 0 stays 0.
         */
        public StringFeature Clone()
        {
            StringFeature   sf = new StringFeature();

            sf.nLength                  = this.nLength                  ;
            sf.lNumberValue             = this.lNumberValue             ;

            if( null == this.arrFlagFirstIndex )
                sf.arrFlagFirstIndex    = null                          ;
            else
            {
                sf.arrFlagFirstIndex    = new int[SPLITER_FLAG.COUNT.toInteger()];
                for( int n = 1; n < SPLITER_FLAG.COUNT.toInteger(); n++ )  sf.arrFlagFirstIndex[n] = this.arrFlagFirstIndex[n];
            }

            if( null == this.arrFlagLastIndex )
                sf.arrFlagLastIndex     = null                           ;
            else
            {
                sf.arrFlagLastIndex     = new int[SPLITER_FLAG.COUNT.toInteger()];
                for( int n = 1; n < SPLITER_FLAG.COUNT.toInteger(); n++ )  sf.arrFlagLastIndex[n] = this.arrFlagLastIndex[n];
            }

            return sf;
        }
    };


    /**
     * Orders signatures by length, then numeric value, then first separator indexes, then last
     * indexes, larger values first, with a non-null array before a null one.
     * CheckExistSimilarFileCount relies only on its equality, as the TreeMapEx key test.
     */
    public static class CMPStringFeature implements Comparator<StringFeature>
    {
        @Override
        public int compare( StringFeature lsh, StringFeature rsh )
        {
            //-1表示左边大于右边，+1表示左边小于右边
            if( lsh.nLength > rsh.nLength )                 return -1   ;
            if( lsh.nLength < rsh.nLength )                 return +1   ;

            if( lsh.lNumberValue > rsh.lNumberValue )       return -1   ;
            if( lsh.lNumberValue < rsh.lNumberValue )       return +1   ;

            if( null != lsh.arrFlagFirstIndex && null == rsh.arrFlagFirstIndex )    return -1   ;
            if( null == lsh.arrFlagFirstIndex && null != rsh.arrFlagFirstIndex )    return +1   ;

            if( null != lsh.arrFlagFirstIndex && null != rsh.arrFlagFirstIndex )
            {
                for( int n = 1; n < SPLITER_FLAG.COUNT.toInteger(); n++ )
                {
                    if( lsh.arrFlagFirstIndex[n] > rsh.arrFlagFirstIndex[n] )       return -1   ;
                    if( lsh.arrFlagFirstIndex[n] < rsh.arrFlagFirstIndex[n] )       return +1   ;
                }
            }

            if( null != lsh.arrFlagLastIndex && null == rsh.arrFlagLastIndex )      return -1   ;
            if( null == lsh.arrFlagLastIndex && null != rsh.arrFlagLastIndex )      return +1   ;

            if( null != lsh.arrFlagLastIndex && null != rsh.arrFlagLastIndex )
            {
                for( int n = 1; n < SPLITER_FLAG.COUNT.toInteger(); n++ )
                {
                    if( lsh.arrFlagLastIndex[n] > rsh.arrFlagLastIndex[n] )         return -1   ;
                    if( lsh.arrFlagLastIndex[n] < rsh.arrFlagLastIndex[n] )         return +1   ;
                }
            }

            return 0;
        }
    }


    /**
     * Raw comparator for Resolution that sorts ascending by pixel area, with null before any
     * value. Equal areas compare as 0 even when width and height differ, unlike
     * Resolution.compareTo. GetCameraResolution relies on the ascending order to take the last
     * element as the largest size.
     */
    public static class SortbySize implements Comparator
    {
        public int compare( Object objlhs, Object objrhs )
        {
            Resolution lhs = ( Resolution ) objlhs;
            Resolution rhs = ( Resolution ) objrhs;

            if( null == lhs && null == rhs )
                return 0;

            if( lhs != null && rhs == null )
                return 1;

            if( lhs == null && rhs != null )
                return -1;

            int nSizeThis = lhs.nHeight * lhs.nWidth;
            int nSizeAnother = rhs.nHeight * rhs.nWidth;

            if( nSizeThis > nSizeAnother )
                return 1;

            if( nSizeThis < nSizeAnother )
                return -1;

            return 0;
        }
    }


    /**
     * One string test on a file: fft picks which string is tested (folder path, base name or
     * extension), ffmt picks the test, strKey is the operand and eCaseSensitive can switch case
     * sensitivity off for this test alone. Feature groups combine these into OR-of-AND rules.
     */
    public static class FileGarbageFeature implements Comparable<FileGarbageFeature>
    {
        // ///////////////////////////////////////////////////////////////////////////////////////////////
        // FileGarbageFeatureType
        // ///////////////////////////////////////////////////////////////////////////////////////////////

        public static final int                     FEATURE_TYPE_INVALID                            = 0                                         ;
        /**
         * Int values behind FEATURE_TYPE; fromInteger switches on them, so they must match the
         * enum constructor arguments.
         */
        public static final int                     FEATURE_TYPE_PATHNAME                           = 1                                         ;
        public static final int                     FEATURE_TYPE_BIGNAME                            = 2                                         ;
        public static final int                     FEATURE_TYPE_EXTNAME                            = 3                                         ;
        public static final int                     FEATURE_TYPE_COUNT                              = 4                                         ;

        /**
         * Selects which of the three strings Match hands to MatchFeature; INVALID and COUNT make
         * Match return false.
         */
        public enum FEATURE_TYPE
        {
            INVALID                                 ( FEATURE_TYPE_INVALID                      )   ,
            PATHNAME                                ( FEATURE_TYPE_PATHNAME                     )   ,
            BIGNAME                                 ( FEATURE_TYPE_BIGNAME                      )   ,
            EXTNAME                                 ( FEATURE_TYPE_EXTNAME                      )   ,
            COUNT                                   ( FEATURE_TYPE_COUNT                        )   ,
            ;

            /**
             * Indexed by value; DumpFile writes these names as the fft attribute and fromString
             * reads them back.
             */
            public final static String[]    STRING          =
                {
                    "INVALID"                               ,
                    "PATHNAME"                              ,
                    "BIGNAME"                               ,
                    "EXTNAME"                               ,
                    "COUNT"                                 ,
                };

            private int m_nValue = 0;

            FEATURE_TYPE( int nValue )
            {
                m_nValue    = nValue;
            }

            public int  toInteger()   { return m_nValue; } ;

            /**
             * Unknown numbers, including COUNT's value, map to INVALID.
             */
            public static FEATURE_TYPE fromInteger( int nValue )
            {
                switch( nValue )
                {
                case FEATURE_TYPE_INVALID:return INVALID ;
                case FEATURE_TYPE_PATHNAME:return PATHNAME;
                case FEATURE_TYPE_BIGNAME:return BIGNAME ;
                case FEATURE_TYPE_EXTNAME:return EXTNAME ;
                default:return INVALID ;
                }
            }

            public String toString()                       { return STRING[m_nValue]; } ;

            /**
             * A name not in STRING yields INVALID, which Match never accepts, so a feature loaded
             * with an unknown type simply never matches.
             */
            public static FEATURE_TYPE fromString( String strValue )
            {
                if( null == strValue )
                    return null;

                for( int n = 0; n < FEATURE_TYPE_COUNT; n++ )
                {
                    if( STRING[n].equals( strValue ) )
                        return FEATURE_TYPE.fromInteger( n );
                }

                return INVALID;
            }
        }


        // ///////////////////////////////////////////////////////////////////////////////////////////////
        // FileGarbageFeatureMatchType
        // ///////////////////////////////////////////////////////////////////////////////////////////////

        public static final int                     FEATURE_MATCH_TYPE_INVALID                      = 0                                         ;
        /**
         * Int values behind FEATURE_MATCH_TYPE, switched on by fromInteger; keep them equal to the
         * enum constructor arguments.
         */
        public static final int                     FEATURE_MATCH_TYPE_EQUAL                        = 1                                         ;
        public static final int                     FEATURE_MATCH_TYPE_NOT_EQUAL                    = 2                                         ;
        public static final int                     FEATURE_MATCH_TYPE_EXIST                        = 3                                         ;
        public static final int                     FEATURE_MATCH_TYPE_NOT_EXIST                    = 4                                         ;
        public static final int                     FEATURE_MATCH_TYPE_PREFIX                       = 5                                         ;
        public static final int                     FEATURE_MATCH_TYPE_NOT_PREFIX                   = 6                                         ;
        public static final int                     FEATURE_MATCH_TYPE_POSTFIX                      = 7                                         ;
        public static final int                     FEATURE_MATCH_TYPE_NOT_POSTFIX                  = 8                                         ;
        public static final int                     FEATURE_MATCH_TYPE_MIDFIX                       = 9                                         ;
        public static final int                     FEATURE_MATCH_TYPE_NOT_MIDFIX                   = 10                                        ;
        public static final int                     FEATURE_MATCH_TYPE_COUNT                        = 11                                        ;

        /**
         * How MatchFeature tests the key against the chosen string; DumpFile writes the STRING
         * name as the ffmt attribute.
         */
        public enum FEATURE_MATCH_TYPE
        {
            INVALID                                 ( FEATURE_MATCH_TYPE_INVALID                )   ,
            EQUAL                                   ( FEATURE_MATCH_TYPE_EQUAL                  )   ,
            NOT_EQUAL                               ( FEATURE_MATCH_TYPE_NOT_EQUAL              )   ,
            EXIST                                   ( FEATURE_MATCH_TYPE_EXIST                  )   ,
            NOT_EXIST                               ( FEATURE_MATCH_TYPE_NOT_EXIST              )   ,
            PREFIX                                  ( FEATURE_MATCH_TYPE_PREFIX                 )   ,
            NOT_PREFIX                              ( FEATURE_MATCH_TYPE_NOT_PREFIX             )   ,
            POSTFIX                                 ( FEATURE_MATCH_TYPE_POSTFIX                )   ,
            NOT_POSTFIX                             ( FEATURE_MATCH_TYPE_NOT_POSTFIX            )   ,
            MIDFIX                                  ( FEATURE_MATCH_TYPE_MIDFIX                 )   ,
            NOT_MIDFIX                              ( FEATURE_MATCH_TYPE_NOT_MIDFIX             )   ,
            COUNT                                   ( FEATURE_MATCH_TYPE_COUNT                  )   ,
            ;

            public final static String[]    STRING          =
                    {
                            "INVALID"                               ,
                            "EQUAL"                                 ,
                            "NOT_EQUAL"                             ,
                            "EXIST"                                 ,
                            "NOT_EXIST"                             ,
                            "PREFIX"                                ,
                            "NOT_PREFIX"                            ,
                            "POSTFIX"                               ,
                            "NOT_POSTFIX"                           ,
                            "MIDFIX"                                ,
                            "NOT_MIDFIX"                            ,
                            "COUNT"                                 ,
                    };

            private int m_nValue = 0;

            FEATURE_MATCH_TYPE( int nValue )
            {
                m_nValue    = nValue;
            }

            public int  toInteger()   { return m_nValue; } ;

            /**
             * Unknown numbers and COUNT's value map to INVALID, which MatchFeature answers with
             * false.
             */
            public static FEATURE_MATCH_TYPE fromInteger( int nValue )
            {
                switch( nValue )
                {
                case FEATURE_MATCH_TYPE_INVALID:return INVALID   ;
                case FEATURE_MATCH_TYPE_EQUAL:return EQUAL       ;
                case FEATURE_MATCH_TYPE_NOT_EQUAL:return NOT_EQUAL   ;
                case FEATURE_MATCH_TYPE_EXIST:return EXIST       ;
                case FEATURE_MATCH_TYPE_NOT_EXIST:return NOT_EXIST   ;
                case FEATURE_MATCH_TYPE_PREFIX:return PREFIX      ;
                case FEATURE_MATCH_TYPE_NOT_PREFIX:return NOT_PREFIX ;
                case FEATURE_MATCH_TYPE_POSTFIX:return POSTFIX     ;
                case FEATURE_MATCH_TYPE_NOT_POSTFIX:return NOT_POSTFIX;
                case FEATURE_MATCH_TYPE_MIDFIX:return MIDFIX      ;
                case FEATURE_MATCH_TYPE_NOT_MIDFIX:return NOT_MIDFIX  ;
                default:return INVALID   ;
                }
            }

            public String toString()                       { return STRING[m_nValue]; } ;

            /**
             * Null gives null and unknown names give INVALID; the loop stops before COUNT, so its
             * name also yields INVALID.
             */
            public static FEATURE_MATCH_TYPE fromString( String strValue )
            {
                if( null == strValue )
                    return null;

                for( int n = 0; n < FEATURE_MATCH_TYPE_COUNT; n++ )
                {
                    if( STRING[n].equals( strValue ) )
                        return FEATURE_MATCH_TYPE.fromInteger( n );
                }

                return INVALID;
            }
        };


        // ////////////////////////////////////////////////////////////////////////////////////////////
        // Data Member For FileGarbageFeature
        // ////////////////////////////////////////////////////////////////////////////////////////////

        public FEATURE_TYPE fft                 ;                   // 特征类型
        public FEATURE_MATCH_TYPE ffmt          ;                   // 特征匹配类型
        public String               strKey      ;                   // 特征数据
        /**
         * Per-feature case override. Only FALSE has any effect, and only to turn off a case
         * sensitivity the policy asked for; TRUE and INVALID leave the caller's flag unchanged, so
         * a feature can never force sensitivity on.
         */
        public THREE_STATE_BOOL     eCaseSensitive = THREE_STATE_BOOL.INVALID;

        public boolean Match( String strPath, String strBigName, String strExtName, boolean bCaseSensitive )
        {
            // With the policy flag true and this feature FALSE, the key Cache is compared in lower
            // case against the lowercased string; with the policy flag false nothing here can turn
            // sensitivity back on.
            if( eCaseSensitive != THREE_STATE_BOOL.INVALID && bCaseSensitive )
            {
                if( eCaseSensitive == THREE_STATE_BOOL.FALSE )  bCaseSensitive = false;
            }

            // A null fft throws here; INVALID and COUNT fall through to the final false.
            switch( fft )
            {
                case PATHNAME:
                    return MatchFeature( strPath, bCaseSensitive );

                case BIGNAME:
                    return MatchFeature( strBigName, bCaseSensitive );

                case EXTNAME:
                    return MatchFeature( strExtName, bCaseSensitive );
            }

            return false;
        }

        /**
         * In case-insensitive mode both sides are lowercased with the default locale before
         * comparing; str must not be null, which FileGarbageFeatureGroup.Match ensures by passing
         * empty strings for the parts a directory lacks.
         */
        private boolean MatchFeature( String str, boolean bCaseSensitive )
        {
            String strCMP;
            if( !bCaseSensitive )
            {
                str = str.toLowerCase();
                strCMP = strKey.toLowerCase();
            }
            else
                strCMP = strKey;

            // EXIST is a plain substring test, PREFIX and POSTFIX use startsWith and endsWith, and
            // EQUAL goes through AlgoString.isEqual; each NOT_ form before MIDFIX is the negation
            // of its partner.
            switch( ffmt )
            {
                case EQUAL:
                    return AlgoString.isEqual( str, strCMP );

                case NOT_EQUAL:
                    return !AlgoString.isEqual( str, strCMP );

                case EXIST:
                    return str.contains( strCMP );

                case NOT_EXIST:
                    return !str.contains( strCMP );

                case PREFIX:
                    return str.startsWith( strCMP );

                case NOT_PREFIX:
                    return !str.startsWith( strCMP );

                case POSTFIX:
                    return str.endsWith( strCMP );

                case NOT_POSTFIX:
                    return !str.endsWith( strCMP );

                // MIDFIX needs the key inside the string but neither at its start nor at its end:
                // with key log, mylogs matches while logs and mylog do not.
                case MIDFIX:
                    return str.contains( strCMP ) && !str.startsWith( strCMP ) && !str.endsWith( strCMP );

                // NOT_MIDFIX needs the key present and touching the start or the end: logs
                // matches, mylogs does not, and a string without the key at all gives false, as
                // with MIDFIX.
                case NOT_MIDFIX:
                    return str.contains( strCMP ) && ( str.startsWith( strCMP ) || str.endsWith( strCMP ) );

                default:
                    return false;
            }
        }

        /**
         * Orders by feature type value ascending, then match type value ascending, a non-null
         * field before a null one, and finally by key in reverse lexical order because the other
         * key is the receiver of String.compareTo.
         */
        public int compareTo( FileGarbageFeature another )
        {
            if( null == another.fft && null != fft )        return -1;
            if( null != another.fft && null == fft )        return  1;

            if( null != another.fft && null != fft )
            {
                if( another.fft.toInteger() > fft.toInteger() )     return -1;
                if( another.fft.toInteger() < fft.toInteger() )     return  1;
            }

            if( null == another.ffmt && null != ffmt )      return -1;
            if( null != another.ffmt && null == ffmt )      return  1;

            if( null != another.ffmt && null != ffmt )
            {
                if( another.ffmt.toInteger() > ffmt.toInteger() )   return -1;
                if( another.ffmt.toInteger() < ffmt.toInteger() )   return  1;
            }

            if( null == another.strKey && null != strKey )  return -1;
            if( null != another.strKey && null == strKey )  return  1;

            if( null != another.strKey && null != strKey )
                return another.strKey.compareTo( strKey );

            return 0;
        }
    }
    

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Data Member For Policy
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean                  bCaseSensitive      ;

    /**
     * Feature groups tested by Match through CheckMatchFeature; a hit in listWhiteFeature returns
     * POLICY_WHITE_FEATURE before listBlackFeature is looked at. Null means no groups of that
     * kind.
     */
    public ArrayListEx<FileGarbageFeatureGroup> listBlackFeature;
    public ArrayListEx<FileGarbageFeatureGroup> listWhiteFeature;
    
    /**
     * Size limits in bytes for regular files only; -1 switches a limit off. With the default
     * maximum of 10 MiB, a 12 MiB file is reported as POLICY_MAX_COLLECT_FILE_SIZE.
     */
    public long                     lMaxCollectFileSize;
    public long                     lMinCollectFileSize;
    /**
     * Directory thresholds for the same-extension and similar-name checks; -1 switches a check
     * off, and DefaultSetting leaves both off.
     */
    public int                      nCollectSinglePathSameExtCount;
    public int                      nCollectSinglePathSimilarNameCount;
    
    /**
     * Flags for reporting empty non-hidden files and empty non-hidden directories.
     */
    public boolean                  bCollectEmptyFile;
    public boolean                  bCollectEmptyPath;
    
    /**
     * Flags for reporting files whose base name, or paths with any folder name, pass
     * CheckIsRandomID or CheckIsRandomIDEx.
     */
    public boolean                  bCollectRandomIDBigName;
    public boolean                  bCollectRandomIDPathName;
    
    /**
     * Image thresholds used by callers of CheckCompress and written by DumpFile; Match does not
     * read it.
     */
    public ImageOptimizeParam       paramImageOptimize;
    
    /**
     * AND list: Match is true only when every feature matches, so an empty list matches any file,
     * while a null list throws.
     */
    public static class FileGarbageFeatureGroupAnd implements Comparable<FileGarbageFeatureGroupAnd>
    {
        public ArrayListEx<FileGarbageFeature> listAnd;

        public boolean Match( String strPath, String strBigName, String strExtName, boolean bCaseSensitive )
        {
            for( FileGarbageFeature temp : listAnd )
            {
                if( !temp.Match( strPath, strBigName, strExtName, bCaseSensitive ) )
                    return false;
            }

            return true;
        }

        /**
         * Longer lists sort first; equal lengths compare element by element with the other list's
         * feature as receiver, which reverses the sign of FileGarbageFeature.compareTo.
         */
        public int compareTo( FileGarbageFeatureGroupAnd another )
        {
            if( null == another.listAnd && null != listAnd )        return -1;
            if( null != another.listAnd && null == listAnd )        return  1;

            if(    null != another.listAnd     && null != listAnd     )
            {
                if( another.listAnd.size() < listAnd.size() )           return -1;
                if( another.listAnd.size() > listAnd.size() )           return  1;

                int nCount = listAnd.size();

                for( int n = 0; n < nCount; n++ )
                {
                    int nCompare = another.listAnd.get( n ).compareTo( listAnd.get( n ) );

                    if( 0 != nCompare )
                        return nCompare;
                }
            }

            return 0;
        }
    }

    /**
     * OR list of AND lists: Match is true as soon as one AND list matches, and false for an empty
     * list.
     */
    public static class FileGarbageFeatureGroup implements Comparable<FileGarbageFeatureGroup>
    {
        public ArrayListEx<FileGarbageFeatureGroupAnd> listGroupOr;

        /**
         * Builds the three strings once per file: for a regular file the file name is split by
         * AlgoPath into base name and extension and the path is reduced with AlgoPath.getPath; for
         * anything else, such as a directory, the full path from Util.GetPathFileName is kept and
         * both names stay empty, so BIGNAME and EXTNAME features that need the key present never
         * match a directory.
         */
        public boolean Match( File file, boolean bCaseSensitive )
        {
            String  strPath     = Util.GetPathFileName( file )  ;
            String  strBigName  = "";
            String  strExtName  = "";

            if( file.isFile() )
            {
                String strFileName  = file.getName();
                strBigName          = AlgoPath.getBigFileName( strFileName );
                strExtName          = AlgoPath.getExt( strFileName );
                strPath             = AlgoPath.getPath( strPath );
            }


            for( FileGarbageFeatureGroupAnd temp : listGroupOr )
            {
                if( temp.Match( strPath, strBigName, strExtName, bCaseSensitive ) )
                    return true;
            }

            return false;
        }

        /**
         * Same ordering scheme as FileGarbageFeatureGroupAnd.compareTo one level up: larger OR
         * lists first, then element by element with the other side as receiver.
         */
        public int compareTo( FileGarbageFeatureGroup another )
        {
            if( null == another.listGroupOr && null != listGroupOr )        return -1;
            if( null != another.listGroupOr && null == listGroupOr )        return  1;

            if(    null != another.listGroupOr     && null != listGroupOr     )
            {
                if( another.listGroupOr.size() < listGroupOr.size() )           return -1;
                if( another.listGroupOr.size() > listGroupOr.size() )           return  1;

                int nCount = listGroupOr.size();

                for( int n = 0; n < nCount; n++ )
                {
                    int nCompare = another.listGroupOr.get( n ).compareTo( listGroupOr.get( n ) );

                    if( 0 != nCompare )
                        return nCompare;
                }
            }

            return 0;
        }
    }


    /**
     * Thresholds and targets for three image profiles: format optimization for large non-alpha
     * images with listed suffixes, screenshots found by path key, and smart compress for camera
     * photos. Each profile has width and height multipliers for the target size, an expected ratio
     * of original to compressed size, a minimum shorter side and a minimum file size. The quality
     * multipliers are stored, compared and serialized here, but CheckCompress does not read them.
     */
    public static class ImageOptimizeParam implements Cloneable, Copyable, Comparable< ImageOptimizeParam >
    {
        public Bitmap.CompressFormat                    eCompressFormat ;

        // Optimize Format
        public float                                    fWidthMultiForOptimizeFormat;
        public float                                    fHeightMultiForOptimizeFormat;
        public float                                    fQualityMultiForOptimizeFormat;
        public float                                    fExpectedCompressRateForOptimizeFormat;
        public int                                      nSkipBorderLengthForOptimizeFormat;
        public long                                     lSkipFileSizeForOptimizeFormat;
        public ArrayListEx< String >                    listSuffixForOptimizeFormat                     = new ArrayListEx<>();

        // Optimize ScreenShot
        public float                                    fWidthMultiForOptimizeScreenshot;
        public float                                    fHeightMultiForOptimizeScreenshot;
        public float                                    fQualityMultiForOptimizeScreenshot;
        public float                                    fExpectedCompressRateForOptimizeScreenshot;
        public int                                      nSkipBorderLengthForOptimizeScreenshot;
        public long                                     lSkipFileSizeForOptimizeScreenshot;
        public ArrayListEx< String >                    listScreenShotPathKeyName                       = new ArrayListEx<>();
        public ArrayListEx< String >                    listSuffixForOptimizeScreenshot                 = new ArrayListEx<>();

        // Smart Compress
        public float                                    fWidthMultiForSmartCompress;
        public float                                    fHeightMultiForSmartCompress;
        public float                                    fQualityMultiForSmartCompress;
        public float                                    fExpectedCompressRateForSmartCompress;
        public int                                      nSkipBorderLengthForSmartCompress;
        public long                                     lSkipFileSizeForSmartCompress;
        public ArrayListEx< String >                    listCameraPathKeyName                           = new ArrayListEx<>();
        public ArrayListEx< String >                    listPhotoPreffix                                = new ArrayListEx<>();


        /**
         * New instance filled by copyFrom, so list fields get their own list objects.
         */
        public ImageOptimizeParam clone()
        {
            ImageOptimizeParam  param = new ImageOptimizeParam();

            param.copyFrom( this );
            return param;
        }

        /**
         * Compares field by field in declaration groups and returns at the first difference; list
         * fields are compared only by whether they are null and by their sizes, never by contents,
         * with the larger list sorting first.
         */
        public int compareTo( ImageOptimizeParam another )
        {
            if( eCompressFormat != null || another.eCompressFormat != null )
            {
                if( eCompressFormat == null   && another.eCompressFormat != null )           return  -1;
                if( eCompressFormat != null   && another.eCompressFormat == null )           return   1;
                if( eCompressFormat != null   && another.eCompressFormat != null && eCompressFormat != another.eCompressFormat )     return  -1;
            }

            if( fWidthMultiForOptimizeFormat           > another.fWidthMultiForOptimizeFormat )              return 1;
            if( fWidthMultiForOptimizeFormat           < another.fWidthMultiForOptimizeFormat )              return -1;

            if( fHeightMultiForOptimizeFormat          > another.fHeightMultiForOptimizeFormat )             return 1;
            if( fHeightMultiForOptimizeFormat          < another.fHeightMultiForOptimizeFormat )             return -1;

            if( fQualityMultiForOptimizeFormat         > another.fQualityMultiForOptimizeFormat)             return 1;
            if( fQualityMultiForOptimizeFormat         < another.fQualityMultiForOptimizeFormat )            return -1;

            if( fExpectedCompressRateForOptimizeFormat > another.fExpectedCompressRateForOptimizeFormat )    return 1;
            if( fExpectedCompressRateForOptimizeFormat < another.fExpectedCompressRateForOptimizeFormat )    return -1;

            if( nSkipBorderLengthForOptimizeFormat     > another.nSkipBorderLengthForOptimizeFormat )        return 1;
            if( nSkipBorderLengthForOptimizeFormat     < another.nSkipBorderLengthForOptimizeFormat )        return -1;

            if( lSkipFileSizeForOptimizeFormat         > another.lSkipFileSizeForOptimizeFormat )            return -1;
            if( lSkipFileSizeForOptimizeFormat         < another.lSkipFileSizeForOptimizeFormat )            return 1;



            if( listSuffixForOptimizeFormat == null   && another.listSuffixForOptimizeFormat != null )          return -1;
            if( listSuffixForOptimizeFormat != null   && another.listSuffixForOptimizeFormat == null )          return  1;
            if( listSuffixForOptimizeFormat == null   && another.listSuffixForOptimizeFormat == null )          return  0;
            if( listSuffixForOptimizeFormat.size() > another.listSuffixForOptimizeFormat.size() )               return -1;
            if( listSuffixForOptimizeFormat.size() < another.listSuffixForOptimizeFormat.size() )               return  1;


            if( fWidthMultiForOptimizeScreenshot           > another.fWidthMultiForOptimizeScreenshot )           return 1;
            if( fWidthMultiForOptimizeScreenshot           < another.fWidthMultiForOptimizeScreenshot )           return -1;

            if( fHeightMultiForOptimizeScreenshot          > another.fHeightMultiForOptimizeScreenshot)           return 1;
            if( fHeightMultiForOptimizeScreenshot          < another.fHeightMultiForOptimizeScreenshot )          return -1;

            if( fQualityMultiForOptimizeScreenshot         > another.fQualityMultiForOptimizeScreenshot )         return 1;
            if( fQualityMultiForOptimizeScreenshot         < another.fQualityMultiForOptimizeScreenshot )         return -1;

            if( fExpectedCompressRateForOptimizeScreenshot > another.fExpectedCompressRateForOptimizeScreenshot) return 1;
            if( fExpectedCompressRateForOptimizeScreenshot < another.fExpectedCompressRateForOptimizeScreenshot ) return -1;

            if( nSkipBorderLengthForOptimizeScreenshot     > another.nSkipBorderLengthForOptimizeScreenshot )     return 1;
            if( nSkipBorderLengthForOptimizeScreenshot     < another.nSkipBorderLengthForOptimizeScreenshot )     return -1;

            if( lSkipFileSizeForOptimizeScreenshot         > another.lSkipFileSizeForOptimizeScreenshot )         return 1;
            if( lSkipFileSizeForOptimizeScreenshot         < another.lSkipFileSizeForOptimizeScreenshot )         return -1;




            if( listSuffixForOptimizeScreenshot == null   && another.listSuffixForOptimizeScreenshot != null )          return -1;
            if( listSuffixForOptimizeScreenshot != null   && another.listSuffixForOptimizeScreenshot == null )          return  1;
            if( listSuffixForOptimizeScreenshot == null   && another.listSuffixForOptimizeScreenshot == null )          return  0;
            if( listSuffixForOptimizeScreenshot.size() > another.listSuffixForOptimizeScreenshot.size() )               return -1;
            if( listSuffixForOptimizeScreenshot.size() < another.listSuffixForOptimizeScreenshot.size() )               return  1;



            if( fWidthMultiForSmartCompress           > another.fWidthMultiForSmartCompress )            return 1;
            if( fWidthMultiForSmartCompress           < another.fWidthMultiForSmartCompress )            return -1;

            if( fHeightMultiForSmartCompress          > another.fHeightMultiForSmartCompress  )          return 1;
            if( fHeightMultiForSmartCompress          < another.fHeightMultiForSmartCompress  )          return -1;

            if( fQualityMultiForSmartCompress         > another.fQualityMultiForSmartCompress )          return 1;
            if( fQualityMultiForSmartCompress         < another.fQualityMultiForSmartCompress )          return -1;

            if( fExpectedCompressRateForSmartCompress > another.fExpectedCompressRateForSmartCompress) return 1;
            if( fExpectedCompressRateForSmartCompress < another.fExpectedCompressRateForSmartCompress) return -1;

            if( nSkipBorderLengthForSmartCompress     > another.nSkipBorderLengthForSmartCompress )     return 1;
            if( nSkipBorderLengthForSmartCompress     < another.nSkipBorderLengthForSmartCompress )     return -1;

            if( lSkipFileSizeForSmartCompress         > another.lSkipFileSizeForSmartCompress )         return 1;
            if( lSkipFileSizeForSmartCompress         < another.lSkipFileSizeForSmartCompress )         return -1;



            if( listScreenShotPathKeyName == null   && another.listScreenShotPathKeyName != null )          return -1;
            if( listScreenShotPathKeyName != null   && another.listScreenShotPathKeyName == null )          return  1;
            if( listScreenShotPathKeyName == null   && another.listScreenShotPathKeyName == null )          return  0;
            if( listScreenShotPathKeyName.size() > another.listScreenShotPathKeyName.size() )               return -1;
            if( listScreenShotPathKeyName.size() < another.listScreenShotPathKeyName.size() )               return  1;


            if( listCameraPathKeyName == null   && another.listCameraPathKeyName != null )          return -1;
            if( listCameraPathKeyName != null   && another.listCameraPathKeyName == null )          return  1;
            if( listCameraPathKeyName == null   && another.listCameraPathKeyName == null )          return  0;
            if( listCameraPathKeyName.size() > another.listCameraPathKeyName.size() )               return -1;
            if( listCameraPathKeyName.size() < another.listCameraPathKeyName.size() )               return  1;

            if( listPhotoPreffix == null   && another.listPhotoPreffix != null )          return -1;
            if( listPhotoPreffix != null   && another.listPhotoPreffix == null )          return  1;
            if( listPhotoPreffix == null   && another.listPhotoPreffix == null )          return  0;
            if( listPhotoPreffix.size() > another.listPhotoPreffix.size() )               return -1;
            if( listPhotoPreffix.size() < another.listPhotoPreffix.size() )               return  1;

            return 0;
        };

        /**
         * Copies every scalar and rebuilds each non-null list as a new ArrayListEx filled by
         * copyHalfFrom, so later edits to one parameter's lists do not touch the other's list
         * objects; a null source list stays null. The cast throws if src is another Copyable type.
         */
        @Override
        public boolean copyFrom( Copyable src )
        {
            ImageOptimizeParam  srcObj = ( ImageOptimizeParam ) src;

            eCompressFormat = srcObj.eCompressFormat;

            fWidthMultiForOptimizeFormat     = srcObj.fWidthMultiForOptimizeFormat;
            fHeightMultiForOptimizeFormat    = srcObj.fHeightMultiForOptimizeFormat;
            fQualityMultiForOptimizeFormat   = srcObj.fQualityMultiForOptimizeFormat;
            fExpectedCompressRateForOptimizeFormat  = srcObj.fExpectedCompressRateForOptimizeFormat;
            nSkipBorderLengthForOptimizeFormat   = srcObj.nSkipBorderLengthForOptimizeFormat;
            lSkipFileSizeForOptimizeFormat       = srcObj.lSkipFileSizeForOptimizeFormat;

            fWidthMultiForOptimizeScreenshot     = srcObj.fWidthMultiForOptimizeScreenshot;
            fHeightMultiForOptimizeScreenshot    = srcObj.fHeightMultiForOptimizeScreenshot;
            fQualityMultiForOptimizeScreenshot   = srcObj.fQualityMultiForOptimizeScreenshot;
            fExpectedCompressRateForOptimizeScreenshot  = srcObj.fExpectedCompressRateForOptimizeScreenshot;
            nSkipBorderLengthForOptimizeScreenshot   = srcObj.nSkipBorderLengthForOptimizeScreenshot;
            lSkipFileSizeForOptimizeScreenshot       = srcObj.lSkipFileSizeForOptimizeScreenshot;

            fWidthMultiForSmartCompress     = srcObj.fWidthMultiForSmartCompress;
            fHeightMultiForSmartCompress    = srcObj.fHeightMultiForSmartCompress;
            fQualityMultiForSmartCompress   = srcObj.fQualityMultiForSmartCompress;
            fExpectedCompressRateForSmartCompress  = srcObj.fExpectedCompressRateForSmartCompress;
            nSkipBorderLengthForSmartCompress   = srcObj.nSkipBorderLengthForSmartCompress;
            lSkipFileSizeForSmartCompress       = srcObj.lSkipFileSizeForSmartCompress;

            if( srcObj.listSuffixForOptimizeFormat == null )
            {
                listSuffixForOptimizeFormat = null;
            }
            else
            {
                listSuffixForOptimizeFormat = new ArrayListEx<String>();
                listSuffixForOptimizeFormat.copyHalfFrom( srcObj.listSuffixForOptimizeFormat );
            }

            if( srcObj.listScreenShotPathKeyName == null )
            {
                listScreenShotPathKeyName = null;
            }
            else
            {
                listScreenShotPathKeyName = new ArrayListEx<String>();
                listScreenShotPathKeyName.copyHalfFrom( srcObj.listScreenShotPathKeyName );
            }

            if( srcObj.listSuffixForOptimizeScreenshot == null )
            {
                listSuffixForOptimizeScreenshot = null;
            }
            else
            {
                listSuffixForOptimizeScreenshot = new ArrayListEx<String>();
                listSuffixForOptimizeScreenshot.copyHalfFrom( srcObj.listSuffixForOptimizeScreenshot );
            }

            if( srcObj.listCameraPathKeyName == null )
            {
                listCameraPathKeyName = null;
            }
            else
            {
                listCameraPathKeyName = new ArrayListEx<String>();
                listCameraPathKeyName.copyHalfFrom( srcObj.listCameraPathKeyName );
            }

            if( srcObj.listPhotoPreffix == null )
            {
                listPhotoPreffix = null;
            }
            else
            {
                listPhotoPreffix = new ArrayListEx<String>();
                listPhotoPreffix.copyHalfFrom( srcObj.listPhotoPreffix );
            }

            return true;
        };

        /**
         * Defaults with worked numbers: format optimization takes png files of at least 800 KiB
         * (819,200 bytes) whose shorter side is at least 1080 and keeps their size; screenshots
         * need 1 MiB and any side; smart compress needs 1080 and 1 MiB and halves each side, so
         * 4000×3000 becomes 2000×1500.
         */
        public void DefaultSetting()
        {
            eCompressFormat     = Bitmap.CompressFormat.JPEG;

            fWidthMultiForOptimizeFormat            = 1.0f;
            fHeightMultiForOptimizeFormat           = 1.0f;
            fQualityMultiForOptimizeFormat          = 1.0f;
            // Expected ratio 3.2: a 1,000,000-byte file is estimated at 312,500 bytes after
            // optimization.
            fExpectedCompressRateForOptimizeFormat  = 3.2f;
            nSkipBorderLengthForOptimizeFormat      = 1080;
            lSkipFileSizeForOptimizeFormat          = 800*1024;

            listSuffixForOptimizeFormat     = new ArrayListEx<String>();
            listSuffixForOptimizeFormat.add( "png" );

            fWidthMultiForOptimizeScreenshot            = 1.0f;
            fHeightMultiForOptimizeScreenshot           = 1.0f;
            fQualityMultiForOptimizeScreenshot          = 0.9f;
            fExpectedCompressRateForOptimizeScreenshot  = 6.68f;
            nSkipBorderLengthForOptimizeScreenshot      = 0;
            lSkipFileSizeForOptimizeScreenshot          = 1024*1024;

            listScreenShotPathKeyName       = new ArrayListEx<String>();

            // Three spellings because CheckCompress looks for these with a case-sensitive
            // substring test over the whole path.
            listScreenShotPathKeyName.add( "ScreenShot" );
            listScreenShotPathKeyName.add( "Screenshot" );
            listScreenShotPathKeyName.add( "screenshot" );

            listSuffixForOptimizeScreenshot = new ArrayListEx<String>();
            listSuffixForOptimizeScreenshot.add( "png" );

            fWidthMultiForSmartCompress            = 0.5f       ;
            fHeightMultiForSmartCompress           = 0.5f       ;
            fQualityMultiForSmartCompress          = 0.58f      ;
            fExpectedCompressRateForSmartCompress  = 4.00f      ;
            nSkipBorderLengthForSmartCompress      = 1080       ;
            lSkipFileSizeForSmartCompress          = 1024*1024  ;

            // Matched against whole folder names ignoring case, so a path through a dcim folder
            // qualifies but one through dcim_backup does not.
            listCameraPathKeyName   = new ArrayListEx<String>();

            listCameraPathKeyName.add( "Camera" );
            listCameraPathKeyName.add( "DCIM"   );

            // 拍照类应用生成的图片文件名前缀
            listPhotoPreffix = new ArrayListEx<String>();

            // CheckCompress compares these with startsWith against a lowercased string, so entries
            // must be lowercase to ever match.
            listPhotoPreffix.add( "mtxx_" );
            listPhotoPreffix.add( "myxj_" );
            listPhotoPreffix.add( "c360_" );
            listPhotoPreffix.add( "show_" );
            listPhotoPreffix.add( "makeup_" );
            listPhotoPreffix.add( "nice_" );
        }
    };


    /**
     * Per-camera data from GetCameraResolution; preViewResolution ends up as the largest supported
     * picture size, which CheckCompress matches photos against.
     */
    public static class CameraInfo
    {
        public FACEING_POSITION facePosition;
        public Resolution preViewResolution;
        public ArrayListEx< Resolution > listSupportResolutions;
    };


    /**
     * Orders by pixel area, then width, then height; 4000×3000 and 3000×4000 have equal area, so
     * width decides and 4000×3000 is the greater. A null other sorts below this one.
     */
    public static class Resolution implements Comparable
    {
        public int nHeight;
        public int nWidth;

        @Override
        public int compareTo( Object another )
        {
            Resolution   anResolution = ( Resolution ) another;

            if( null == anResolution )  return  1   ;

            int nResolution         = nWidth * nHeight;
            int nResolutionAnother  = anResolution.nWidth * anResolution.nHeight;

            if( nResolution < nResolutionAnother )      return -1;
            if( nResolution > nResolutionAnother )      return  1;

            if( nWidth  < anResolution.nWidth  )        return -1;
            if( nWidth  > anResolution.nWidth  )        return  1;

            if( nHeight < anResolution.nHeight )        return -1;
            if( nHeight > anResolution.nHeight )        return  1;

            return 0;
        }
    };


    /**
     * Outcome of CheckCompress. reset sets the numbers to -1 and the type to INVALID; sizes and
     * dimensions are filled only on paths that declare the image compressable, while ePictureType
     * can already be set on paths that then reject it.
     */
    public static class ResultCheckCompress
    {
        public boolean                              bCompressable = false ;
        public FileGarbageCommon.NODE_TYPE          ePictureType ;
        public String                               strName ;
        public long                                 lSizeOri ;
        public long                                 lSizeCompress ;
        public int                                  nWidthOri;
        public int                                  nHeightOri;
        public int                                  nWidthCompress;
        public int                                  nHeightCompress;

        public void reset()
        {
            strName                 = null   ;
            ePictureType            = FileGarbageCommon.NODE_TYPE.INVALID    ;
            bCompressable           = false  ;
            lSizeOri                = -1     ;
            lSizeCompress           = -1     ;
            nWidthOri               = -1     ;
            nHeightOri              = -1     ;
            nWidthCompress          = -1     ;
            nHeightCompress         = -1     ;
        }
    };


    /**
     * Outcome of ImageCompress, built only after the replacement succeeded; every failure returns
     * null instead.
     */
    public static class ResultCompress
    {
        public boolean              bCompressed = false ;
        public String               strName             ;
        public long                 lSizeOri            ;
        public long                 lSizeCompress       ;
        public int                  nWidthOri           ;
        public int                  nHeightOri          ;
        public int                  nWidthCompress      ;
        public int                  nHeightCompress     ;

        public void reset()
        {
            strName                 = null   ;
            bCompressed             = false  ;
            lSizeOri                = -1     ;
            lSizeCompress           = -1     ;
            nWidthOri               = -1     ;
            nHeightOri              = -1     ;
            nWidthCompress          = -1     ;
            nHeightCompress         = -1     ;
        }
    };

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Feature Function For Common Structure
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public void Optimize( boolean bCaseSensitive )
    {
        // Only stores the flag; Match hands it to every feature group, where a feature whose
        // eCaseSensitive is FALSE can still turn it off for itself.
        this.bCaseSensitive     = bCaseSensitive;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Feature Function For Policy
    // ////////////////////////////////////////////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // 这是针对存在静态大名单但是漏判的情况的加强逻辑，通过分析发现漏判的规律如下：
    // 1、同一级目录下存在很多后缀名相同的文件
    // 2、相同目录下存在很多文件名称相似的文件
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean CheckExistSameExtFileCount( File[] arrDstFiles, int nFileCount )
    {
        // Counts files per extension among one directory's children and returns true as soon as
        // one extension reaches nFileCount; null entries, non-files and names without extension
        // are skipped. The first file of an extension stores 1 and later ones increment, so with
        // nFileCount 3 the third .jpg returns true, and a lone file never returns true even when
        // nFileCount is 1.
        TreeMapEx< String, AtomicInteger >  map     = new TreeMapEx< String, AtomicInteger >();

        for( File child : arrDstFiles )
        {
            if( null != child && child.isFile() )
            {
                String  strExtName  = AlgoPath.getExt( Util.GetFileName( child ) );
                if( !AlgoString.isEmpty( strExtName ) )
                {
                    AtomicInteger   nCounter    = null;
                    if( null == ( nCounter = map.get( strExtName ) ) )
                        map.put( strExtName, new AtomicInteger( 1 ) );
                    else
                    {
                        int nCount = nCounter.incrementAndGet();
                        if( nCount >= nFileCount )
                            return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean CheckExistSimilarFileCount( File[] arrDstFiles, int nFileCount )
    {
        // Returns true when nFileCount children look alike in one of two ways: all-digit names
        // forming an arithmetic sequence in listing order, or names sharing one StringFeature
        // signature. Only regular files are counted, so the result depends on the order of
        // arrDstFiles.
        TreeMapEx< StringFeature, AtomicInteger >   map                 = new TreeMapEx< StringFeature, AtomicInteger >( s_cmpStringFeature );
        // One working signature reused for every child; map keys are clones of it.
        StringFeature                               sf                  = new StringFeature();
        // -1 marks that no previous number and no step have been seen yet.
        long                                        lDiff               = -1;
        long                                        lLastNumber         = -1;
        // Stays true only while every counted file so far has an all-digit name; the first other
        // name turns it off for good.
        boolean                                     bMatchArithmeticSequenc  = true;
        int                                         nMatchFileCount     = 0;

        for( File child : arrDstFiles )
        {
            if( null != child && child.isFile() )
            {
                String      strContent  = Util.GetFileName( child );
                sf.Reset();
                sf.nLength              = strContent.length();
                // All-digit names store their value; a digit string too long for a long makes
                // Long.parseLong throw NumberFormatException out of this method.
                if( strContent.matches( "[0-9]+" ) )
                {
                    sf.lNumberValue     = Long.parseLong( strContent );
                }
                else
                {
                    sf.lNumberValue     = -1;
                    bMatchArithmeticSequenc     = false;
                    // Records the first and last index of +, -, _ and # in the name, -1 when
                    // absent.
                    for( int n = 1; n < SPLITER_FLAG.COUNT.toInteger(); n++ )
                    {
                        sf.arrFlagFirstIndex[n] = strContent.indexOf( SPLITER_FLAG.FLAG[n] );
                        if( -1 != sf.arrFlagFirstIndex[n] )
                            sf.arrFlagLastIndex[n]  = strContent.lastIndexOf( SPLITER_FLAG.FLAG[n] );
                        else
                            sf.arrFlagLastIndex[n]  = -1;
                    }
                }

                // Sequence example: names 10, 20, 30 with nFileCount 3 give the first number with
                // count 1, then step 10 with count 2, then 30 - 20 = 10 with count 3, which
                // returns true. A different step turns the check off.
                if( bMatchArithmeticSequenc )
                {   // 识别等差数列文件名
                    if( -1 == lLastNumber )
                    {
                        lLastNumber     = sf.lNumberValue;
                        nMatchFileCount++;
                    }
                    else if( -1 == lDiff )
                    {
                        lDiff           = sf.lNumberValue - lLastNumber;
                        nMatchFileCount++;
                    }
                    else if( sf.lNumberValue - lLastNumber != lDiff )
                        bMatchArithmeticSequenc     = false;
                    else
                    {
                        nMatchFileCount++;

                        if( nMatchFileCount >= nFileCount )
                            return true;
                    }

                    lLastNumber     = sf.lNumberValue;
                }

                // Names that produce an empty signature are not grouped.
                if( !sf.IsValid() )
                    continue;

                AtomicInteger   nCounter    = null;
                // A new signature is stored as a clone with count 1 because sf is reset for the
                // next child; a repeat increments and returns true at nFileCount, so three names
                // of equal length with _ at the same first and last index and no other separator
                // reach a threshold of 3. All-digit names group only when their values are equal.
                if( null == ( nCounter = map.get( sf ) ) )
                    map.put( sf.Clone(), new AtomicInteger( 1 ) );
                else
                {
                    int nCount = nCounter.incrementAndGet();
                    if( nCount >= nFileCount )
                        return true;
                }
            }
        }

        return false;
    }


    /**
     * 只做图片能否压缩的逻辑分析，不做真正压缩
     */
    public static ResultCheckCompress CheckCompress( String strFileName, ImageOptimizeParam paramImageCompress )
    {
        // Decides, without writing anything, whether an image is worth compressing and with which
        // profile. The file must exist and decode, and alpha is read from a tiny preview decode.
        // The image is then tried as a screenshot by path key, else as a camera picture by name
        // prefix, folder name or EXIF make and model of this device, else as a format-optimization
        // candidate by size, suffix, shorter side and absence of alpha. Each profile applies its
        // own thresholds and on success fills the target size and estimated compressed size.
        int                             nFileNameLength             = strFileName.length();
        ResultCheckCompress             resultCheckCompress         = new ResultCheckCompress();

        resultCheckCompress.reset();
        resultCheckCompress.strName             = strFileName;

        boolean         bIsScreenShot           = false;
        boolean         bIsCameraPicture        = false;
        File            file                    = new File( strFileName );
        // A missing file returns at once with bCompressable false and every field but strName at
        // its reset value.
        if( !file.exists() )
        {
            resultCheckCompress.bCompressable = false;
            return resultCheckCompress;
        }

        // Size read once here and used for the screenshot, camera and format thresholds below.
        long            lFileSize   = file.length();

        {       // 判定基础条件
            // 获取图像大小
            BitmapFactory.Options options   = new BitmapFactory.Options();

            // Bounds-only decode: reads width and height without allocating pixels; BitmapFactory
            // sets them to -1 when the file cannot be decoded.
            options.inJustDecodeBounds  = true;
            BitmapFactoryEx.decodeFile(strFileName, options);
            if( -1 == options.outHeight || -1 == options.outWidth )
            {
                resultCheckCompress.bCompressable = false;
                return resultCheckCompress;
            }

            boolean     bHasAlpha       = false;

            {
                BitmapFactory.Options optionsCompress   = new BitmapFactory.Options();

                optionsCompress.inJustDecodeBounds      = false;
                {
                    // Sample size from the bounds, e.g. 1920×1080 gives max(192, 108) = 192, so
                    // the preview is roughly 10 pixels wide.
                    int             nWidthSample        = options.outWidth / s_nPreDecodeWidth;
                    int             nHeighjSample       = options.outHeight / s_nPreDecodeHeight;

                    optionsCompress.inSampleSize            = Math.max( nWidthSample, nHeighjSample );
                }

                {
                    Bitmap          bitmapCompress      = null;
                    FileInputStream is                  = null;

                    try
                    {
                        is                  = new FileInputStream( strFileName );
                        // Decodes through a file descriptor into a small bitmap; any exception is
                        // swallowed and shows up as a null bitmap below.
                        bitmapCompress      = BitmapFactoryEx.decodeFileDescriptor( is.getFD(), null, optionsCompress );
                    }
                    catch( Exception e )
                    {
                    }
                    finally
                    {
                        if( null != is )
                        {
                            try
                            {
                                is.close();
                            }
                            catch( IOException e )
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    if( bitmapCompress == null )
                    {
                        // 无法解码的图片直接忽略
                        resultCheckCompress.bCompressable = false;
                        return resultCheckCompress;
                    }
                    else
                    {
                        // Alpha marks the image as not compressable for now, but only the
                        // format-optimization branch checks bHasAlpha again; the screenshot and
                        // camera branches can still set bCompressable to true.
                        if( bitmapCompress.hasAlpha() )
                        {
                            bHasAlpha       = true;
                            resultCheckCompress.bCompressable = false;
                        }

                        // The preview was needed only for the decode and alpha tests, so its
                        // pixels are freed at once.
                        if( !bitmapCompress.isRecycled() )      bitmapCompress.recycle();
                    }
                }
            }

            {
                // Early exit only when the shorter side is below all three profile thresholds;
                // with the default screenshot threshold of 0 no image is rejected here.
                int         nOriMinBorder = Math.min( options.outHeight, options.outWidth );

                if( nOriMinBorder < paramImageCompress.nSkipBorderLengthForOptimizeFormat &&
                    nOriMinBorder < paramImageCompress.nSkipBorderLengthForOptimizeScreenshot &&
                    nOriMinBorder < paramImageCompress.nSkipBorderLengthForSmartCompress )
                {
                    resultCheckCompress.bCompressable = false;
                    return resultCheckCompress;
                }
            }

            // 记录原始大小
            resultCheckCompress.lSizeOri    = file.length();

            // 前置条件筛选完毕，下面开始匹配文件
            // 优先查看是否是ScreenShot图片
            {
                // Case-sensitive substring test over the whole path, file name included, so a path
                // through a Screenshots folder matches the key Screenshot.
                int nScreenShotPathSize  = paramImageCompress.listScreenShotPathKeyName.size();
                for( int i = 0; i < nScreenShotPathSize; i++ )
                {
                    if( strFileName.contains( paramImageCompress.listScreenShotPathKeyName.get( i ) ) )
                    {
                        bIsScreenShot   = true;
                        resultCheckCompress.ePictureType   = NODE_TYPE.IMAGE_OPTIMIZE_SCREENSHOT;
                        break;
                    }
                }
            }

            // 如果为ScreenShot图片则看文件大小是否满足条件
            if( bIsScreenShot )
            {
                // Too small: returns with type IMAGE_OPTIMIZE_SCREENSHOT but bCompressable still
                // false.
                if( lFileSize < paramImageCompress.lSkipFileSizeForOptimizeScreenshot )
                    return resultCheckCompress;
                else
                {   // 文件大小满足条件再看文件是否符合压缩的图像格式（或者是可以强制压缩的图像格式）
                    boolean     bNeedCompressSufix  = false;
                    int         nNeedCompressSuffixSize    = paramImageCompress.listSuffixForOptimizeScreenshot.size();

                    for( int i = 0; i < nNeedCompressSuffixSize; i++ )
                    {
                        String  strSuffix   = paramImageCompress.listSuffixForOptimizeScreenshot.get( i );
                        // Compares the last characters of the path, lowercased, with each suffix
                        // as listed, so a.PNG matches png; entries must be lowercase, and the test
                        // does not look for a dot.
                        if( strSuffix.length() > nFileNameLength )
                            continue;

                        String  strTemp     = strFileName.substring( nFileNameLength - strSuffix.length(), nFileNameLength ).toLowerCase();

                        if( 0 == strTemp.compareTo( strSuffix ) )
                        {
                            bNeedCompressSufix  = true;
                            break;
                        }
                    }

                    if( bNeedCompressSufix )
                    {
                        int         nOriMinBorder       = Math.min( options.outHeight, options.outWidth );

                        // Checks the screenshot profile's shorter-side minimum for this branch;
                        // with the default 0 it always passes.
                        if( nOriMinBorder >= paramImageCompress.nSkipBorderLengthForOptimizeScreenshot )
                        {
                            Resolution  resolution  = GetDeviceResolution();

                            // The image must cover the display in either orientation: on a
                            // 1080×2340 display a 1080×2340 or 2340×1080 screenshot qualifies,
                            // while a 720×1280 one leaves bCompressable false.
                            if( (
                                    options.outWidth >= resolution.nWidth &&
                                            options.outHeight >= resolution.nHeight
                            ) ||
                                    (
                                            options.outWidth >= resolution.nHeight &&
                                                    options.outHeight >= resolution.nWidth
                                    )
                                    )   // 这个分辨率也算是一个忽略逻辑，如果图片的大小小等于机型分辨率，那么基本都属于正常图片
                            {
                                resultCheckCompress.nWidthOri          = options.outWidth;
                                resultCheckCompress.nHeightOri         = options.outHeight;

                                resultCheckCompress.nWidthCompress     = (int) ( options.outWidth * paramImageCompress.fWidthMultiForOptimizeScreenshot );
                                resultCheckCompress.nHeightCompress    = (int) ( options.outHeight * paramImageCompress.fHeightMultiForOptimizeScreenshot );

                                resultCheckCompress.bCompressable = true;

                                // Estimated size is the original divided by the expected ratio:
                                // 2,097,152 bytes / 6.68 gives 313,944 after truncation.
                                resultCheckCompress.lSizeCompress     = (int) ( resultCheckCompress.lSizeOri / paramImageCompress.fExpectedCompressRateForOptimizeScreenshot );
                            }
                        }
                        else
                        {
                            resultCheckCompress.bCompressable = false;
                        }

                        return resultCheckCompress;
                    }
                    else
                    {
                        resultCheckCompress.bCompressable = false;
                        return resultCheckCompress;
                    }
                }
            }
            else
            {
                // Prefix matching is done on the lowercased file name, the last element of the
                // path, so a list entry matches when the file name starts with it.
                String  strPathLowercase    = strFileName.toLowerCase();

                // A prefix hit on AlgoPath.getRight of the lowercased path marks a camera picture
                // with type IMAGE_SMART_COMPRESS; the loop stops at the first hit.
                if( !bIsCameraPicture && !AlgoString.isEmpty( AlgoPath.getRight( strPathLowercase ) ) )
                {
                    for( String strPreffix : paramImageCompress.listPhotoPreffix )
                    {
                        if( AlgoPath.getRight( strPathLowercase ).startsWith( strPreffix ) )
                        {
                            resultCheckCompress.ePictureType   = NODE_TYPE.IMAGE_SMART_COMPRESS;
                            bIsCameraPicture    = true;
                            break;
                        }
                    }
                }

                if( !bIsCameraPicture )
                {
                    // Splits the lowercased folder path on / and skips empty pieces, such as the
                    // one before a leading slash.
                    String      strRoot         = AlgoPath.getPath( strPathLowercase );
                    String[]    arrFolder       = strRoot.split( "/" );

                    if( null != arrFolder && arrFolder.length > 0 )
                    {
                        int         nCameraPathSize = paramImageCompress.listCameraPathKeyName.size();
                        for( String strFolder : arrFolder )
                        {
                            if( AlgoString.isEmpty( strFolder ) )
                                continue;

                            for( int i = 0; i < nCameraPathSize; i++ )
                            {
                                // Whole-name comparison ignoring case; the first matching folder
                                // marks a camera picture and both loops stop.
                                if( 0 == strFolder.compareToIgnoreCase( paramImageCompress.listCameraPathKeyName.get( i ) ) )
                                {
                                    resultCheckCompress.ePictureType   = NODE_TYPE.IMAGE_SMART_COMPRESS;
                                    bIsCameraPicture        = true;
                                    break;
                                }
                            }

                            if( bIsCameraPicture )
                                break;
                        }
                    }
                }

                // True only when the EXIF make or model matched this device; it enables the 12.5%
                // per-camera tolerance below, which prefix and folder matches do not get.
                boolean         bIsPhotograph           = false;

                if( !bIsCameraPicture )
                {
                    try
                    {
                        // ExifInterface throws IOException for unreadable files; the catch leaves
                        // the image classed as not a camera picture.
                        ExifInterface   exifInterface       = new ExifInterface( strFileName );
                        String          strPhotoMake        = exifInterface.getAttribute( ExifInterface.TAG_MAKE );
                        String          strPhotoModel       = exifInterface.getAttribute( ExifInterface.TAG_MODEL );

                        // A missing make or model means no device match.
                        if( strPhotoMake == null || strPhotoModel == null )
                        {
                            bIsCameraPicture    = false;
                        }
                        else
                        {
                            strPhotoMake = strPhotoMake.toLowerCase();
                            strPhotoModel = strPhotoModel.toLowerCase();

                            // Substring test both ways between the four lowercased values, so an
                            // EXIF make equal to the device maker matches, and so does an EXIF
                            // model string that contains the device model.
                            if( SYSTEM_MAKE.contains( strPhotoMake ) ||
                                SYSTEM_MAKE.contains( strPhotoModel ) ||
                                SYSTEM_MODEL.contains( strPhotoMake ) ||
                                SYSTEM_MODEL.contains( strPhotoModel ) ||
                                strPhotoMake.contains( SYSTEM_MAKE ) ||
                                strPhotoMake.contains( SYSTEM_MODEL ) ||
                                strPhotoModel.contains( SYSTEM_MAKE ) ||
                                strPhotoModel.contains( SYSTEM_MODEL ) )
                            {
                                bIsCameraPicture    = true;
                            }

                            bIsPhotograph   = bIsCameraPicture;
                        }
                    }
                    catch( Exception e )
                    {
                    }
                }

                if( bIsCameraPicture )
                {
                    // Camera pictures need a shorter side of at least
                    // nSkipBorderLengthForSmartCompress and a file size of at least
                    // lSkipFileSizeForSmartCompress; with defaults, 1080 pixels and 1 MiB.
                    int         nOriMinBorder       = Math.min( options.outHeight, options.outWidth );
                    if(     nOriMinBorder >= paramImageCompress.nSkipBorderLengthForSmartCompress
                            && lFileSize >= paramImageCompress.lSkipFileSizeForSmartCompress      )
                    {
                        // May open every camera on first use; an empty list skips the loop and
                        // leaves infoMax null, so nothing matches.
                        ArrayListEx<CameraInfo>         listCameraInfosTmp  = GetCameraResolution();
                        boolean         bResolutionMatch    = false;
                        CameraInfo      infoMax             = null;

                        for( int i = 0; i < listCameraInfosTmp.size(); i++ )
                        {
                            CameraInfo  infoTmp     = listCameraInfosTmp.get( i );

                            // infoMax tracks the camera with the largest preViewResolution by
                            // Resolution.compareTo and is updated for every camera, even after a
                            // match.
                            if( null == infoMax )
                                infoMax = infoTmp;
                            else
                            {
                                if( 1 == infoTmp.preViewResolution.compareTo( infoMax.preViewResolution ) )
                                    infoMax = infoTmp;
                            }


                            // Once a camera matched, later cameras only update infoMax; the
                            // continue keeps bResolutionMatch true.
                            if( bResolutionMatch )
                                continue;

                            // Exact match with the camera's largest picture size in either
                            // orientation, e.g. 4000×3000 or 3000×4000 for a 4000×3000 camera.
                            if( (   // 按正常宽高存在的匹配逻辑
                                    infoTmp.preViewResolution.nWidth == options.outWidth &&
                                    infoTmp.preViewResolution.nHeight == options.outHeight
                                )
                                                ||
                                    (   // 按交换宽高存在的匹配逻辑
                                        infoTmp.preViewResolution.nWidth == options.outHeight &&
                                        infoTmp.preViewResolution.nHeight == options.outWidth
                                    )
                              )
                            {
                                bResolutionMatch= true;
                            }
                            else
                            {
                                bResolutionMatch= false;
                            }


                            // Prefix and folder matches stop here, so the per-camera pass gives
                            // them exact matches only.
                            if( !bIsPhotograph )
                                continue;


                            if( bResolutionMatch )
                                continue;


                            if( !bResolutionMatch ) // 加强机型分辨率的尝试逻辑
                            {
                                // Relative difference per side; with a 4000×3000 camera, a
                                // 3600×2700 photo gives 0.1 and 0.1, both under 0.125, so it
                                // matches.
                                float   fOffsetRateWidth    = Math.abs( (float)(infoTmp.preViewResolution.nWidth - options.outWidth) / infoTmp.preViewResolution.nWidth );
                                float   fOffsetRateHeight   = Math.abs( (float)(infoTmp.preViewResolution.nHeight - options.outHeight) / infoTmp.preViewResolution.nHeight );

                                if( fOffsetRateWidth < PHOTO_RESOLUTION_DIFF_RATE && fOffsetRateHeight < PHOTO_RESOLUTION_DIFF_RATE )
                                    bResolutionMatch    = true;
                                else
                                    bResolutionMatch    = false;
                            }

                            if( !bResolutionMatch ) // 加强机型分辨率的尝试逻辑
                            {
                                // Same test with width and height swapped, for photos stored in
                                // the other orientation, e.g. 2700×3600.
                                float   fOffsetRateWidthCross   = Math.abs( (float)(infoTmp.preViewResolution.nWidth - options.outHeight) / infoTmp.preViewResolution.nWidth );
                                float   fOffsetRateHeightCross  = Math.abs( (float)(infoTmp.preViewResolution.nHeight - options.outWidth) / infoTmp.preViewResolution.nHeight );

                                if( fOffsetRateWidthCross < PHOTO_RESOLUTION_DIFF_RATE && fOffsetRateHeightCross < PHOTO_RESOLUTION_DIFF_RATE )
                                    bResolutionMatch    = true;
                                else
                                    bResolutionMatch    = false;
                            }
                        }

                        // 大名单的再扩展，如果是手机拍摄的图片，这部判断图片分辨率是否最大分辨率的正负一个幅度
                        if( !bResolutionMatch && null != infoMax )   // 这里是强制匹配逻辑
                        {
                            
                            // Last try against the largest camera with the wider 25% tolerance,
                            // for every camera picture, prefix and folder ones included: a
                            // 3200×2400 photo against 4000×3000 gives 0.2 and 0.2, under 0.25.
                            if( !bResolutionMatch ) // 加强最大机型分辨率的尝试逻辑
                            {
                                float   fOffsetRateWidth    = Math.abs( (float)(infoMax.preViewResolution.nWidth - options.outWidth) / infoMax.preViewResolution.nWidth );
                                float   fOffsetRateHeight   = Math.abs( (float)(infoMax.preViewResolution.nHeight - options.outHeight) / infoMax.preViewResolution.nHeight );

                                if( fOffsetRateWidth < PHOTO_MAX_RESOLUTION_DIFF_RATE && fOffsetRateHeight < PHOTO_MAX_RESOLUTION_DIFF_RATE )
                                    bResolutionMatch    = true;
                                else
                                    bResolutionMatch    = false;
                            }

                            if( !bResolutionMatch ) // 加强最大机型分辨率的尝试逻辑
                            {
                                float   fOffsetRateWidthCross   = Math.abs( (float)(infoMax.preViewResolution.nWidth - options.outHeight) / infoMax.preViewResolution.nWidth );
                                float   fOffsetRateHeightCross  = Math.abs( (float)(infoMax.preViewResolution.nHeight - options.outWidth) / infoMax.preViewResolution.nHeight );

                                if( fOffsetRateWidthCross < PHOTO_MAX_RESOLUTION_DIFF_RATE && fOffsetRateHeightCross < PHOTO_MAX_RESOLUTION_DIFF_RATE )
                                    bResolutionMatch    = true;
                                else
                                    bResolutionMatch    = false;
                            }
                        }

                        // A match fills the smart-compress result; with default multipliers the
                        // target halves each side.
                        if( bResolutionMatch )
                        {
                            resultCheckCompress.ePictureType      = NODE_TYPE.IMAGE_SMART_COMPRESS;

                            resultCheckCompress.nWidthOri          = options.outWidth;
                            resultCheckCompress.nHeightOri         = options.outHeight;

                            resultCheckCompress.nWidthCompress     = (int) ( options.outWidth * paramImageCompress.fWidthMultiForSmartCompress );
                            resultCheckCompress.nHeightCompress    = (int) ( options.outHeight * paramImageCompress.fHeightMultiForSmartCompress );

                            // Estimated size: 4,194,304 bytes / 4.0 gives 1,048,576.
                            resultCheckCompress.lSizeCompress     = (int) ( resultCheckCompress.lSizeOri / paramImageCompress.fExpectedCompressRateForSmartCompress );

                            resultCheckCompress.bCompressable = true;
                        }

                        // Without a match the result keeps bCompressable false, though
                        // ePictureType may already say IMAGE_SMART_COMPRESS.
                        return resultCheckCompress;
                    }
                    else
                    {
                        resultCheckCompress.bCompressable = false;
                        return resultCheckCompress;
                    }

                }
                else
                {
                    // Neither screenshot nor camera picture: format optimization needs at least
                    // lSkipFileSizeForOptimizeFormat bytes, a listed suffix, a shorter side of at
                    // least nSkipBorderLengthForOptimizeFormat and no alpha; failing the size or
                    // suffix test returns the result with bCompressable false.
                    if( lFileSize >= paramImageCompress.lSkipFileSizeForOptimizeFormat )
                    {   // 文件大小满足条件再看文件是否符合压缩的图像格式（或者是可以强制压缩的图像格式）
                        boolean         bNeedCompressSufix          = false;
                        int             nNeedCompressSuffixSize     = paramImageCompress.listSuffixForOptimizeFormat.size();

                        for( int i = 0; i < nNeedCompressSuffixSize; i++ )
                        {
                            String  strSuffix   = paramImageCompress.listSuffixForOptimizeFormat.get( i );
                            if( strSuffix.length() > nFileNameLength )
                                continue;

                            String  strTemp     = strFileName.substring( nFileNameLength - strSuffix.length(), nFileNameLength ).toLowerCase();

                            if( 0 == strTemp.compareTo( strSuffix ) )
                            {
                                bNeedCompressSufix  = true;
                                break;
                            }
                        }

                        if( bNeedCompressSufix )
                        {
                            int         nOriMinBorder       = Math.min( options.outHeight, options.outWidth );

                            if( nOriMinBorder >= paramImageCompress.nSkipBorderLengthForOptimizeFormat )
                            {
                                // An image with alpha falls through to the final return, not
                                // compressable.
                                if( !bHasAlpha )
                                {
                                    resultCheckCompress.ePictureType      = NODE_TYPE.IMAGE_OPTIMIZE_FORMAT;
                                    resultCheckCompress.bCompressable = true;

                                    resultCheckCompress.nWidthOri          = options.outWidth;
                                    resultCheckCompress.nHeightOri         = options.outHeight;

                                    resultCheckCompress.nWidthCompress     = (int) ( options.outWidth * paramImageCompress.fWidthMultiForOptimizeFormat );
                                    resultCheckCompress.nHeightCompress    = (int) ( options.outHeight * paramImageCompress.fHeightMultiForOptimizeFormat );

                                    // Estimated size with the default ratio 3.2: 1,000,000 bytes
                                    // gives 312,500.
                                    resultCheckCompress.lSizeCompress      = (int) ( resultCheckCompress.lSizeOri / paramImageCompress.fExpectedCompressRateForOptimizeFormat );

                                    return resultCheckCompress;
                                }
                            }
                            else
                            {
                                resultCheckCompress.bCompressable = false;
                                return resultCheckCompress;
                            }
                        }
                        else
                            return resultCheckCompress;
                    }
                    else
                        return resultCheckCompress;
                }
            }
        }

        return resultCheckCompress;
    }

    /**
     * Rewrites one image in place as JPEG or PNG at the given quality, shrinking it through decode
     * sampling. The compressed data goes to name.imgcmp, the source is renamed to a _imgsrctmp
     * name, the compressed file takes the final name with the format's extension, and the renamed
     * source is deleted; failures after the source rename try to move it back. Returns null on
     * every failure, otherwise sizes and dimensions before and after.
     */
    public static ResultCompress ImageCompress( Context ctx, String strFileName, float fWidthMulti, float fHeightMulti, int nQuality, Bitmap.CompressFormat format )
    {
        ResultCompress                  res             = null              ;

        // WEBP and any other format are refused.
        if( format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.PNG )
            return  res;

        // The last dot splits the name for the temporary and final names; a name without one is
        // refused.
        int nDotIndex = strFileName.lastIndexOf( '.' );
        if( nDotIndex < 0 )
            return res;

        File    fileSrc = new File( strFileName );
        if( !fileSrc.exists() )
            return res;

        {
            // A leftover .imgcmp file is deleted first; if it cannot be, nothing is done.
            String  strCompressFileName = strFileName + ".imgcmp";
            File    fileCompress        = new File( strCompressFileName );
            if( fileCompress.exists() )
            {
                if( !fileCompress.delete() )
                    return res;
            }

            {
                BitmapFactory.Options   optDecodeOri    = new BitmapFactory.Options();

                optDecodeOri.inJustDecodeBounds = true;
                // Bounds-only decode of the source to learn its size; -1 means it cannot be
                // decoded.
                BitmapFactory.decodeFile( strFileName, optDecodeOri );
                if( -1 == optDecodeOri.outHeight || -1 == optDecodeOri.outWidth )
                    return res;

                {
                    BitmapFactory.Options   optDecodeDst    = new BitmapFactory.Options();

                    // inSampleSize is the truncated larger reciprocal of the multipliers: 0.5 and
                    // 0.5 give 2, halving each side, while 0.7 gives 1.43, truncated to 1, so no
                    // shrinking happens. After decoding, BitmapFactory writes the decoded size
                    // into outWidth and outHeight, and those values end up in the result.
                    optDecodeDst.outHeight      = ( int ) ( optDecodeOri.outHeight * fHeightMulti );
                    optDecodeDst.outWidth       = ( int ) ( optDecodeOri.outWidth * fWidthMulti );
                    optDecodeDst.inSampleSize   = ( int ) Math.max( 1 / fHeightMulti, 1 / fWidthMulti );

                    optDecodeDst.inJustDecodeBounds = false;
                    Bitmap  bmp = BitmapFactory.decodeFile( strFileName, optDecodeDst );

                    if( bmp == null )
                    {
                        return res;
                    }

                    {
                        FileOutputStream    stmCompress     = null;

                        try
                        {
                            stmCompress = new FileOutputStream( fileCompress );
                        }
                        catch( Exception e )
                        {
                            return res;
                        }

                        // compress writes the whole bitmap to the temp file; the stream is closed
                        // whether or not it succeeded, and a failure deletes the temp file.
                        boolean bCompressOk = bmp.compress( format, nQuality, stmCompress );
                        try
                        {
                            stmCompress.close();
                        }
                        catch( IOException e )
                        {
                            Lg.e( e );
                        }

                        if( false == bCompressOk )
                        {
                            if( !fileCompress.delete() )
                                Lg.e( "Can't delete compressed file" );

                            return res;
                        }

                        // 原文件在重命名前记录大小
                        long    lSizeSrc    = fileSrc.length();

                        // 现在已经有了压缩完成的文件，现在将原来的文件重命名（到一个很不容易生成的名字，防止之后的重命名时文件被删除），然后将压缩的文件命名为原文件
                        // 在将原命名为要压缩的文件名+_imgsrctmp的格式的文件删除掉，这样就实现了高安全性的文件替换
                        File    fileSrcTemp = null;
                        try
                        {
                            // Temporary name for the source, e.g. /pics/a.png becomes
                            // /pics/a_imgsrctmp.png; a stale one is deleted first, and any failure
                            // here deletes the compressed file and leaves the source untouched.
                            String  strSrcTempFileName  = strFileName.substring( 0, nDotIndex ) + "_imgsrctmp" + strFileName.substring( nDotIndex, strFileName.length() );
                            fileSrcTemp = new File( strSrcTempFileName );
                            if( fileSrcTemp.exists() )
                            {
                                if( !fileSrcTemp.delete() )
                                    throw new IOException();
                            }
                            if( !fileSrc.renameTo( fileSrcTemp ) )
                                throw new IOException();
                        }
                        catch( Exception exp )
                        {
                            if( !fileCompress.delete() )
                                Lg.e( "Can't delete compressed file" );

                            return null;
                        }
                        
                        // 准备将压缩的文件重命名成目标名
                        File    fileDst = null;
                        // The final name keeps the base and takes the format's extension:
                        // /pics/a.png compressed as JPEG becomes /pics/a.jpg.
                        String  strFinalDstFileName = strFileName.substring( 0, nDotIndex );
                        switch( format )
                        {
                            case JPEG:strFinalDstFileName += ".jpg";
                                break;
                            case PNG:strFinalDstFileName += ".png";
                                break;
                            default:
                                break;
                        }
                        try
                        {
                            fileDst = new File( strFinalDstFileName );
                            // An existing file at the final name is never replaced; the source is
                            // moved back and the compressed file deleted.
                            if( fileDst.exists() )
                            {
                                throw new IOException();
                            }
                            // If the final name differs from the source, an existing file with
                            // that name is kept and the original is restored. For example, a
                            // "b.jpg" sitting beside "b.png" is left untouched.
                            if( !fileCompress.renameTo( fileDst ) )
                                throw new IOException();
                        }
                        catch( Exception exp )
                        {
                            if( !fileSrcTemp.renameTo( fileSrc ) )
                                Lg.e( "Can't rename source temp file to source file");

                            if( !fileCompress.delete() )
                                Lg.e( "Can't delete compressed file" );

                            return null;
                        }
                        
                        // The source copy is removed only after the compressed file has its final
                        // name; if deletion fails the _imgsrctmp file stays on disk and the call
                        // still succeeds.
                        if( !fileSrcTemp.delete() )
                            Lg.e( "Can't delete temp source picture!" );

                        // 向系统发送生成压缩文件成功消息
                        Uri         uriScan         = Uri.fromFile( fileDst );
                        // Tells the media scanner about the new file.
                        Intent      intentScanDst   = new Intent( "android.intent.action.MEDIA_SCANNER_SCAN_FILE", uriScan );
                        ctx.sendBroadcast( intentScanDst );

                        // When the extension changed, the old path is scanned too so the media
                        // store can drop the removed file.
                        if( strFinalDstFileName.compareTo( strFileName ) != 0 )
                        {
                            uriScan     = Uri.fromFile( fileSrc );
                            Intent intentScanSrc        = new Intent( "android.intent.action.MEDIA_SCANNER_SCAN_FILE", uriScan );
                            ctx.sendBroadcast( intentScanSrc );
                        }


                        res                     = new ResultCompress();
                        res.reset();
                        res.bCompressed         = true;
                        res.strName             = strFileName;
                        // lSizeOri was read before the rename; lSizeCompress is the size of the
                        // file under its final name.
                        res.lSizeCompress       = fileDst.length();
                        res.lSizeOri            = lSizeSrc;

                        res.nHeightOri          = optDecodeOri.outHeight;
                        res.nWidthOri           = optDecodeOri.outWidth;
                        res.nHeightCompress     = optDecodeDst.outHeight;
                        res.nWidthCompress      = optDecodeDst.outWidth;
                    }

                }

            }
        }

        return res;
    }

    /**
     * Returns the cached camera list, or builds it by opening each camera in turn, reading its
     * picture sizes and facing, and releasing it.
     */
    private static ArrayListEx<CameraInfo> GetCameraResolution()
    {
        if( null != s_listCameraInfos && s_listCameraInfos.size() > 0 )
        {
            return  s_listCameraInfos;
        }

        s_listCameraInfos = new ArrayListEx<>();
        try
        {
            // Camera.open and the parameter calls can throw RuntimeException, for example when a
            // camera is in use; the outer catch ends the loop and keeps the cameras added so far.
            int     nNumberOfcameras    = Camera.getNumberOfCameras();

            for( int nCarmeraId = 0; nCarmeraId < nNumberOfcameras; nCarmeraId++ )
            {
                Camera                  camera          = Camera.open( nCarmeraId );
                if( null == camera )
                    continue;

                CameraInfo              cameraInfo      = new CameraInfo();

                {   // 获得注册的拍摄尺寸
                    Camera.Parameters   parameters      = camera.getParameters();
                    // The current picture size is recorded first, then replaced below by the
                    // largest supported size.
                    Camera.Size         sizeDefault     = parameters.getPictureSize();

                    if( null != sizeDefault )
                    {
                        cameraInfo.preViewResolution = new Resolution();
                        cameraInfo.preViewResolution.nHeight = sizeDefault.height;
                        cameraInfo.preViewResolution.nWidth  = sizeDefault.width;
                    }

                    // 获取支持的拍摄尺寸
                    List<Camera.Size>   listSupportSizes    = parameters.getSupportedPictureSizes();

                    cameraInfo.listSupportResolutions   = new ArrayListEx<>();
                    int nSizeSupport    = listSupportSizes.size();
                    for( int i = 0; i < nSizeSupport; i++ )
                    {
                        Camera.Size         sizeTmp         = listSupportSizes.get( i );
                        Resolution          resolution      = new Resolution();

                        resolution.nHeight      = sizeTmp.height;
                        resolution.nWidth       = sizeTmp.width;

                        cameraInfo.listSupportResolutions.add( resolution );
                    }


                    // SortbySize sorts ascending by area, so the last element is the largest
                    // picture size; an empty list makes get(-1) throw into the outer catch.
                    Collections.sort( cameraInfo.listSupportResolutions, new SortbySize() );
                    cameraInfo.preViewResolution                = new Resolution();
                    cameraInfo.preViewResolution.nHeight        = cameraInfo.listSupportResolutions.get( nSizeSupport - 1 ).nHeight;
                    cameraInfo.preViewResolution.nWidth         = cameraInfo.listSupportResolutions.get( nSizeSupport - 1 ).nWidth;
                }


                {   // 获取拍摄方向
                    Camera.CameraInfo   cameraInfoPosition  = new Camera.CameraInfo();

                    // Facing comes from Camera.getCameraInfo, which does not need the camera open.
                    Camera.getCameraInfo( nCarmeraId, cameraInfoPosition );
                    cameraInfo.facePosition             = FACEING_POSITION.INVALID;
                    switch( cameraInfoPosition.facing )
                    {
                        case Camera.CameraInfo.CAMERA_FACING_BACK:  cameraInfo.facePosition = FACEING_POSITION.FACEING_BACK;        break;
                        case Camera.CameraInfo.CAMERA_FACING_FRONT: cameraInfo.facePosition = FACEING_POSITION.FACEING_FRONT;       break;
                        default:                                                                                                    break;
                    }
                }

                s_listCameraInfos.add( cameraInfo );

                // Released after reading so the camera is free again; an open camera cannot be
                // opened by others.
                camera.release();
            }
        }
        catch( Exception e )
        {
        }


        return s_listCameraInfos;
    }

    /**
     * Display size in pixels, read once and cached for the screenshot check.
     */
    private static Resolution GetDeviceResolution()
    {
        if( null != s_deviceResolution )
        {
            return s_deviceResolution;
        }

        s_deviceResolution = new Resolution();
        DisplayMetrics dm = new DisplayMetrics();

        // Width and height come from the application context's display metrics and follow the
        // orientation at the time of the first call.
        dm = AppMain.GetApplication().getApplicationContext().getResources().getDisplayMetrics();
        s_deviceResolution.nHeight = dm.heightPixels;
        s_deviceResolution.nWidth  = dm.widthPixels;
        return  s_deviceResolution;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Match Function For Policy
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean CheckMatchFeature(
            ArrayListEx<FileGarbageFeatureGroup>    listWhiteFeature,
            boolean                                 bCaseSensitive,
            File                                    file)
    {
        // True when any non-null group matches the file; groups are tried in list order and the
        // first hit wins. The list itself must not be null, which Match checks before calling.
        for( FileGarbageFeatureGroup temp : listWhiteFeature )
        {
            if( null == temp )
                continue;

            if( temp.Match( file, bCaseSensitive ) )
                return true;
        }

        return false;
    }

    /**
     * Tells whether a name looks like a hexadecimal random ID: at least 10 characters of hex
     * digits and the separators -, * and _, neither all decimal digits nor all hex letters. With
     * one kind of separator, some piece must be a mixed hex run of 8 or more that is not
     * letters-then-digits or digits-then-letters; with none, the whole string must pass that last
     * shape test; with two or more kinds, the result is false.
     */
    public static boolean CheckIsRandomID( String strDst )
    {
        // 每一个字段都是16进制数字，另外会使用 *，- 以及_做分割符
        // 这里强行要求长度最小为10位是为了防止一些小字段的误判
        if( null == strDst )
            return false;

        // matches() anchors the whole string, so the lookaheads reject names made only of decimal
        // digits or only of the letters a to f, such as 1234567890 or abcdefabcd.
        if( strDst.matches( "(?![0-9]+$)(?![A-Fa-f]+$)[0-9A-Fa-f\\-\\*\\_]{10,}" ) )
        {
            // nCounter counts separator kinds; the second kind found returns false, so
            // 12ab-34cd_56ef is rejected.
            int nCounter    = 0;
            {
                String  strSplit    = null;

                if( strDst.contains( "-" ) )
                {
                    if( nCounter++ > 0 )
                        return false;

                    strSplit    = "-";
                }

                if( strDst.contains( "*" ) )
                {
                    if( nCounter++ > 0 )
                        return false;

                    strSplit    = "*";
                }

                if( strDst.contains( "_" ) )
                {
                    if( nCounter++ > 0 )
                        return false;

                    strSplit    = "_";
                }

                if( null != strSplit )
                {
                    // The separator is escaped with a backslash so * and - are taken literally;
                    // 1a2b3c4d-0000 splits into 1a2b3c4d and 0000, and 1a2b3c4d returns true.
                    String[]    arrElem = strDst.split( "\\" + strSplit );
                    for( String temp : arrElem )
                    {
                        // Each piece needs 8 or more hex characters, mixed digits and letters, and
                        // not one letter block followed by one digit block or the reverse:
                        // abcd1234 fails, a1b2c3d4 passes.
                        if( temp.matches( "(?![0-9]+$)(?![A-Fa-f]+$)[0-9A-Fa-f]{8,}" ) && !temp.matches( "[A-Fa-f]+[0-9]+" ) && !temp.matches( "[0-9]+[A-Fa-f]+" ) )
                            return true;
                    }

                    return false;
                }


            }

            // Without separators the same shape test applies to the whole name: a1b2c3d4e5 passes,
            // abcdef1234 fails.
            if( !strDst.matches( "[A-Fa-f]+[0-9]+" ) && !strDst.matches( "[0-9]+[A-Fa-f]+" ) )
                return true;
        }

        return false;
    }


    /**
     * Same scheme as CheckIsRandomID over all ASCII letters and digits, with a minimum of 20
     * characters overall and 8 per piece; for example a1b2c3d4e5f6g7h8i9j0 passes, while
     * abcdefghij0123456789 fails as one letter block followed by one digit block.
     */
    public static boolean CheckIsRandomIDEx( String strDst )
    {
        // 每一个字段都是字母或数字，另外会使用 *，- 以及_做分割符
        // 这里强行要求长度最小为20位是为了防止一些小字段的误判
        if( null == strDst )
            return false;

        if( strDst.matches( "(?![0-9]+$)(?![A-Za-z]+$)[0-9A-Za-z\\-\\*\\_]{20,}" ) )
        {
            int nCounter    = 0;
            {
                String  strSplit    = null;

                if( strDst.contains( "-" ) )
                {
                    if( nCounter++ > 0 )
                        return false;

                    strSplit    = "-";
                }

                if( strDst.contains( "*" ) )
                {
                    if( nCounter++ > 0 )
                        return false;

                    strSplit    = "*";
                }

                if( strDst.contains( "_" ) )
                {
                    if( nCounter++ > 0 )
                        return false;

                    strSplit    = "_";
                }

                if( null != strSplit )
                {
                    String[]    arrElem = strDst.split( "\\" + strSplit );
                    for( String temp : arrElem )
                    {
                        if( temp.matches( "(?![0-9]+$)(?![A-Za-z]+$)[0-9A-Za-z]{8,}" ) && !temp.matches( "[A-Za-z]+[0-9]+" ) && !temp.matches( "[0-9]+[A-Za-z]+" ) )
                            return true;
                    }

                    return false;
                }


            }

            if( !strDst.matches( "[A-Za-z]+[0-9]+" ) && !strDst.matches( "[0-9]+[A-Za-z]+" ) )
                return true;
        }

        return false;
    }


    /**
     * Classifies one file or directory under this policy and returns the first rule that applies,
     * or INVALID when none does. The order is white features, black features, maximum then minimum
     * file size, same-extension then similar-name directory checks, empty file, empty directory,
     * random-ID base name and random-ID path, so a white-feature hit shields a file from every
     * later rule.
     */
    public FileGarbageCommon.NODE_TYPE Match( File file )
    {
        // Path passed through FileGarbageCommon.TransPath, used only by the two random-ID checks
        // at the end.
        String  strPathFileName = FileGarbageCommon.TransPath( Util.GetPathFileName( file ) );
        if( null != listWhiteFeature && CheckMatchFeature( listWhiteFeature, bCaseSensitive, file ) )
        {
            return NODE_TYPE.POLICY_WHITE_FEATURE;
        }

        if( null != listBlackFeature && CheckMatchFeature( listBlackFeature, bCaseSensitive, file ) )
        {
            return NODE_TYPE.POLICY_BLACK_FEATURE;
        }
        
        // Size limits apply to regular files only; directories skip both.
        if( -1 != lMaxCollectFileSize && file.isFile() && file.length() > lMaxCollectFileSize ) 
        {
            return NODE_TYPE.POLICY_MAX_COLLECT_FILE_SIZE;
        }
        
        if( -1 != lMinCollectFileSize && file.isFile() && file.length() < lMinCollectFileSize )
        {
            return NODE_TYPE.POLICY_MIN_COLLECT_FILE_SIZE;
        }

        // 针对静态大名单漏判的加强逻辑：
        // 1、同一级目录下存在很多后缀名相同的文件
        // 2、相同目录下存在很多文件名称相似的文件
        if( ( -1 != nCollectSinglePathSameExtCount ) && file.isDirectory() )
        {
            // listFiles returns null on an I/O error, which skips the check.
            File[]  arrChildes  = file.listFiles();

            // The child count is compared first, so a directory with fewer entries than the
            // threshold is never scanned.
            if( arrChildes != null && arrChildes.length >= nCollectSinglePathSameExtCount && CheckExistSameExtFileCount( arrChildes, nCollectSinglePathSameExtCount ) )
            {
                return NODE_TYPE.POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT;
            }
        }
        if( ( -1 != nCollectSinglePathSimilarNameCount ) && file.isDirectory() )
        {
            // The directory is listed again for the second check, which has its own threshold.
            File[]  arrChildes  = file.listFiles();

            if( arrChildes != null && arrChildes.length >= nCollectSinglePathSimilarNameCount && CheckExistSimilarFileCount( arrChildes, nCollectSinglePathSimilarNameCount ) )
            {
                return NODE_TYPE.POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT;
            }
        }
        
        // Hidden files are left alone even when empty.
        if( bCollectEmptyFile && file.isFile() && !file.isHidden() && file.length() == 0 )
        {
            return NODE_TYPE.POLICY_COLLECT_EMPTY_FILE;
        }
        
        if( bCollectEmptyPath && file.isDirectory() && !file.isHidden() )
        {
            File[]  temp    = file.listFiles();

            // A null listing, e.g. from an unreadable directory, is treated as empty.
            if( null == temp || temp.length == 0 )
            {
                return NODE_TYPE.POLICY_COLLECT_EMPTY_PATH;
            }
        }

        if( bCollectRandomIDBigName )
        {
            // Only regular files are tested, on the base name from AlgoPath.getBigFileName; either
            // random-ID test is enough.
            String  strBigName  = AlgoPath.getBigFileName( strPathFileName );
            if( file.isFile() && ( CheckIsRandomID( strBigName ) || CheckIsRandomIDEx( strBigName ) ) )
            {
                return NODE_TYPE.POLICY_COLLECT_RANDOM_ID_BIG_NAME;
            }
        }

        if( bCollectRandomIDPathName )
        {
            // For a file the folder part is tested, for a directory the whole path; any path
            // component that passes either random-ID test triggers the rule.
            String      strPath     =   file.isFile() ? AlgoPath.getPath( strPathFileName ) : strPathFileName;
            String[]    arrChild    = strPath.split("/");

            if( null == arrChild )
                return NODE_TYPE.INVALID;

            for( String str : arrChild )
            {
                if( CheckIsRandomID( str ) || CheckIsRandomIDEx( str ) )
                {
                    return NODE_TYPE.POLICY_COLLECT_RANDOM_ID_PATH_NAME;
                }
            }
        }
        
        return NODE_TYPE.INVALID;
    }
    
    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Basic Interface Implement
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean copyFrom( Copyable src )
    {
        // A null source returns false and any other type fails the cast. Feature lists are copied
        // with ArrayListEx.clone and the image parameters with ImageOptimizeParam.clone, which
        // gives them fresh list objects.
        if( null == src )
            return  false;

        Policy  srcInfo = ( Policy ) src;

        if( null == srcInfo.listBlackFeature )
        {
            listBlackFeature    = null;
        }
        else 
        {
            listBlackFeature  = srcInfo.listBlackFeature.clone();
        }

        if( null == srcInfo.listWhiteFeature )
        {
            listWhiteFeature = null;
        }
        else 
        {
            listWhiteFeature  = srcInfo.listWhiteFeature.clone();
        }

        lMaxCollectFileSize                 = srcInfo.lMaxCollectFileSize;
        lMinCollectFileSize                 = srcInfo.lMinCollectFileSize;
        nCollectSinglePathSameExtCount      = srcInfo.nCollectSinglePathSameExtCount;
        nCollectSinglePathSimilarNameCount  = srcInfo.nCollectSinglePathSimilarNameCount;

        bCollectEmptyFile                   = srcInfo.bCollectEmptyFile;
        bCollectEmptyPath                   = srcInfo.bCollectEmptyPath;

        bCollectRandomIDBigName             = srcInfo.bCollectRandomIDBigName;
        bCollectRandomIDPathName            = srcInfo.bCollectRandomIDPathName;

        if( srcInfo.paramImageOptimize == null )
        {
            paramImageOptimize  = null;
        }
        else
        {
            paramImageOptimize  = srcInfo.paramImageOptimize.clone();
        }
        
        return true;
    }
    
    @Override
    public Policy clone()
    {
        Policy temp = new Policy();
        
        temp.copyFrom( this );
        return temp;
    }
    
    @Override
    public int compareTo(Policy another)
    {
        // A null other sorts after this one; then black lists, white lists, size limits, directory
        // thresholds, flags and image parameters are compared in that order, returning at the
        // first difference.
        if( null == another )                                                return -1;
        
        if( null == another.listBlackFeature && null != listBlackFeature )               return -1;
        if( null != another.listBlackFeature && null == listBlackFeature )               return  1;
        
        if(    null != another.listBlackFeature     && null != listBlackFeature     )
        {
            if( another.listBlackFeature.size() < listBlackFeature.size() )           return -1;
            if( another.listBlackFeature.size() > listBlackFeature.size() )           return  1;
            
            int  nCount = listBlackFeature.size();
            
            for( int n = 0; n < nCount; n++ )
            {
                // Group comparison with the other side as receiver, as in the nested group
                // classes.
                int nCompare = another.listBlackFeature.get( n ).compareTo( listBlackFeature.get( n ) );
                
                if( nCompare != 0 )
                    return nCompare;
            }
        }
        
        if( null == another.listWhiteFeature && null != listWhiteFeature )          return -1;
        if( null != another.listWhiteFeature && null == listWhiteFeature )          return  1;
        
        if( null != another.listWhiteFeature && null != listWhiteFeature )
        {
            if( another.listWhiteFeature.size() < listWhiteFeature.size() )      return -1;
            if( another.listWhiteFeature.size() > listWhiteFeature.size() )      return  1;
            
            int nCount = listWhiteFeature.size();
            
            for( int n = 0; n < nCount; n++ )
            {
                int nCompare = another.listWhiteFeature.get( n ).compareTo( listWhiteFeature.get( n ) );
                
                if( nCompare != 0 )
                    return nCompare;
            }
        }

        if( another.lMaxCollectFileSize > lMaxCollectFileSize )                 return -1;
        if( another.lMaxCollectFileSize < lMaxCollectFileSize )                 return  1;
        
        if( another.lMinCollectFileSize > lMinCollectFileSize )                 return -1;
        if( another.lMinCollectFileSize < lMinCollectFileSize )                 return  1;

        if( another.nCollectSinglePathSameExtCount > nCollectSinglePathSameExtCount )                return -1;
        if( another.nCollectSinglePathSameExtCount < nCollectSinglePathSameExtCount )                return  1;

        if( another.nCollectSinglePathSimilarNameCount > nCollectSinglePathSimilarNameCount )        return -1;
        if( another.nCollectSinglePathSimilarNameCount < nCollectSinglePathSimilarNameCount )        return  1;
        
        if( another.bCollectEmptyFile != bCollectEmptyFile )                    return -1;
        if( another.bCollectEmptyPath != bCollectEmptyPath )                    return -1;

        if( another.bCollectRandomIDBigName != bCollectRandomIDBigName )        return -1;
        if( another.bCollectRandomIDPathName != bCollectRandomIDPathName )       return -1;

        if( another.paramImageOptimize == null && paramImageOptimize != null )  return -1;
        if( another.paramImageOptimize != null && paramImageOptimize == null )  return  1;
        // When both have image parameters, the result comes from the other side's compareTo, so
        // its sign is reversed relative to this side's.
        if( another.paramImageOptimize != null && paramImageOptimize != null )  return  another.paramImageOptimize.compareTo( paramImageOptimize );
        
        return 0;
    }
    
    
    // 默认策略：缓存、日志、临时文件三组强制收集特征
    public void DefaultSetting()
    {
        // Rebuilds the policy from scratch: three black groups for cache, log and temporary files,
        // no white groups, a 10 MiB maximum file size, no minimum, both directory checks off,
        // empty files, empty directories and random-ID base names collected, and default image
        // parameters.
        listBlackFeature = new ArrayListEx<FileGarbageFeatureGroup>();
        
        { // 缓存
            // Cache group with two alternatives: the folder path contains cache, or the base name
            // contains cache, both ignoring case.
            FileGarbageFeatureGroup cacheGroup = new FileGarbageFeatureGroup();
            cacheGroup.listGroupOr = new ArrayListEx<FileGarbageFeatureGroupAnd>();
            FileGarbageFeatureGroupAnd andCachePath = new FileGarbageFeatureGroupAnd();
            andCachePath.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature featureCachePath = new FileGarbageFeature();
            featureCachePath.strKey = "Cache";
            featureCachePath.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            featureCachePath.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.EXIST;
            featureCachePath.fft = FileGarbageFeature.FEATURE_TYPE.PATHNAME;
            andCachePath.listAnd.add( featureCachePath );

            FileGarbageFeatureGroupAnd andCacheBig = new FileGarbageFeatureGroupAnd();
            andCacheBig.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature featureCacheBig = new FileGarbageFeature();
            featureCacheBig.strKey = "Cache";
            featureCacheBig.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            featureCacheBig.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.EXIST;
            featureCacheBig.fft = FileGarbageFeature.FEATURE_TYPE.BIGNAME;
            andCacheBig.listAnd.add( featureCacheBig );

            cacheGroup.listGroupOr.add( andCachePath );
            cacheGroup.listGroupOr.add( andCacheBig );

            listBlackFeature.add( cacheGroup );
        }

        { // 日志
            // Log group with five alternatives. For base names: starts with log (case per policy),
            // not equal to login and without logo ignoring case, so LogDump matches while Login
            // and Logo_small do not. For extensions: log, xlog or tlog ignoring case. The path
            // alternative needs the folder path to end with log and contain neither login nor
            // logo.
            FileGarbageFeatureGroup logGroup = new FileGarbageFeatureGroup();
            logGroup.listGroupOr = new ArrayListEx<FileGarbageFeatureGroupAnd>();
            FileGarbageFeatureGroupAnd andLogPathFeatures = new FileGarbageFeatureGroupAnd();
            andLogPathFeatures.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature logPathFeature = new FileGarbageFeature();
            logPathFeature.strKey = "Log";
            // TRUE leaves the policy's case flag in force; it cannot make the test case-sensitive
            // by itself.
            logPathFeature.eCaseSensitive = THREE_STATE_BOOL.TRUE;
            logPathFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.POSTFIX;
            logPathFeature.fft = FileGarbageFeature.FEATURE_TYPE.PATHNAME;

            FileGarbageFeature loginPathFeature = new FileGarbageFeature();
            loginPathFeature.strKey = "Login";
            loginPathFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            loginPathFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.NOT_EXIST;
            loginPathFeature.fft = FileGarbageFeature.FEATURE_TYPE.PATHNAME;

            FileGarbageFeature logoPathFeature = new FileGarbageFeature();
            logoPathFeature.strKey = "Logo";
            logoPathFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            logoPathFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.NOT_EXIST;
            logoPathFeature.fft = FileGarbageFeature.FEATURE_TYPE.PATHNAME;
            andLogPathFeatures.listAnd.add( logPathFeature );
            andLogPathFeatures.listAnd.add( loginPathFeature );
            andLogPathFeatures.listAnd.add( logoPathFeature );

            FileGarbageFeatureGroupAnd andLogBig = new FileGarbageFeatureGroupAnd();
            andLogBig.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature logBigFeature = new FileGarbageFeature();
            logBigFeature.strKey = "Log";
            logBigFeature.eCaseSensitive = THREE_STATE_BOOL.TRUE;
            logBigFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.PREFIX;
            logBigFeature.fft = FileGarbageFeature.FEATURE_TYPE.BIGNAME;

            FileGarbageFeature loginBigFeature = new FileGarbageFeature();
            loginBigFeature.strKey = "Login";
            loginBigFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            loginBigFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.NOT_EQUAL;
            loginBigFeature.fft = FileGarbageFeature.FEATURE_TYPE.BIGNAME;

            FileGarbageFeature logoBigFeature = new FileGarbageFeature();
            logoBigFeature.strKey = "Logo";
            logoBigFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            logoBigFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.NOT_EXIST;
            logoBigFeature.fft = FileGarbageFeature.FEATURE_TYPE.BIGNAME;
            andLogBig.listAnd.add( logBigFeature );
            andLogBig.listAnd.add( loginBigFeature );
            andLogBig.listAnd.add( logoBigFeature );

            FileGarbageFeatureGroupAnd andLogExt = new FileGarbageFeatureGroupAnd();
            andLogExt.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature logExtFeature = new FileGarbageFeature();
            logExtFeature.strKey = "Log";
            logExtFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            logExtFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.EQUAL;
            logExtFeature.fft = FileGarbageFeature.FEATURE_TYPE.EXTNAME;
            andLogExt.listAnd.add( logExtFeature );

            FileGarbageFeatureGroupAnd andXLogExt = new FileGarbageFeatureGroupAnd();
            andXLogExt.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature xlogExtFeature = new FileGarbageFeature();
            xlogExtFeature.strKey = "XLog";
            xlogExtFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            xlogExtFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.EQUAL;
            xlogExtFeature.fft = FileGarbageFeature.FEATURE_TYPE.EXTNAME;
            andXLogExt.listAnd.add( xlogExtFeature );

            FileGarbageFeatureGroupAnd andTLogExt = new FileGarbageFeatureGroupAnd();
            andTLogExt.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature tlogExtFeature = new FileGarbageFeature();
            tlogExtFeature.strKey = "TLog";
            tlogExtFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            tlogExtFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.EQUAL;
            tlogExtFeature.fft = FileGarbageFeature.FEATURE_TYPE.EXTNAME;
            andTLogExt.listAnd.add( tlogExtFeature );

            logGroup.listGroupOr.add( andLogPathFeatures );
            logGroup.listGroupOr.add( andLogBig );
            logGroup.listGroupOr.add( andLogExt );
            logGroup.listGroupOr.add( andXLogExt );
            logGroup.listGroupOr.add( andTLogExt );

            listBlackFeature.add( logGroup );
        }

        { // 临时文件
            // Temporary-file group with four one-feature alternatives, any single one being
            // enough: a folder path ending in /temp/, /tmp/ or /.temp/, or an extension equal to
            // qtmp, all ignoring case.
            FileGarbageFeatureGroup tempGroup = new FileGarbageFeatureGroup();
            tempGroup.listGroupOr = new ArrayListEx<FileGarbageFeatureGroupAnd>();
            FileGarbageFeatureGroupAnd andTempPath = new FileGarbageFeatureGroupAnd();
            andTempPath.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature tempPathFeature = new FileGarbageFeature();
            // Temp detection needs the folder path, a full path ending in "/", to end in a folder
            // named "temp", "tmp" or ".temp" in any case, plus the "qtmp" extension in any case.
            tempPathFeature.strKey = "/Temp/";
            tempPathFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            tempPathFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.POSTFIX;
            tempPathFeature.fft = FileGarbageFeature.FEATURE_TYPE.PATHNAME;
            andTempPath.listAnd.add( tempPathFeature );

            FileGarbageFeatureGroupAnd andTmpPath = new FileGarbageFeatureGroupAnd();
            andTmpPath.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature tmpPathFeature = new FileGarbageFeature();
            tmpPathFeature.strKey = "/Tmp/";
            tmpPathFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            tmpPathFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.POSTFIX;
            tmpPathFeature.fft = FileGarbageFeature.FEATURE_TYPE.PATHNAME;
            andTmpPath.listAnd.add( tmpPathFeature );

            FileGarbageFeatureGroupAnd andQtmpExt = new FileGarbageFeatureGroupAnd();
            andQtmpExt.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature qtmpExtFeature = new FileGarbageFeature();
            qtmpExtFeature.strKey = "Qtmp";
            qtmpExtFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            qtmpExtFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.EQUAL;
            qtmpExtFeature.fft = FileGarbageFeature.FEATURE_TYPE.EXTNAME;
            andQtmpExt.listAnd.add( qtmpExtFeature );

            FileGarbageFeatureGroupAnd andDotTempPath = new FileGarbageFeatureGroupAnd();
            andDotTempPath.listAnd = new ArrayListEx<FileGarbageFeature>();
            FileGarbageFeature dotTempPathFeature = new FileGarbageFeature();
            dotTempPathFeature.strKey = "/.Temp/";
            dotTempPathFeature.eCaseSensitive = THREE_STATE_BOOL.FALSE;
            dotTempPathFeature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.POSTFIX;
            dotTempPathFeature.fft = FileGarbageFeature.FEATURE_TYPE.PATHNAME;
            andDotTempPath.listAnd.add( dotTempPathFeature );

            tempGroup.listGroupOr.add( andTempPath );
            tempGroup.listGroupOr.add( andTmpPath );
            tempGroup.listGroupOr.add( andQtmpExt );
            tempGroup.listGroupOr.add( andDotTempPath );

            listBlackFeature.add( tempGroup );
        }

        listWhiteFeature                    = null;

        // 10 × 1024 × 1024 = 10,485,760 bytes.
        lMaxCollectFileSize                 = 10 * 1024 * 1024;
        lMinCollectFileSize                 = -1            ;

        nCollectSinglePathSameExtCount      = -1            ;
        nCollectSinglePathSimilarNameCount  = -1            ;
    
        bCollectEmptyFile                   = true          ;
        bCollectEmptyPath                   = true          ;

        bCollectRandomIDBigName             = true          ;
        bCollectRandomIDPathName            = false         ;

        paramImageOptimize                  = new Policy.ImageOptimizeParam();
        paramImageOptimize.DefaultSetting();
    }
    
    /**
     * Writes the policy to strPathFileName as UTF-8 XML: a POLICY element with the version, an
     * ATTR element of scalar settings and the black and white feature lists, followed by an
     * IMAGE_COMPRESS_PARAM element with one child per image profile. Returns true on success; on
     * any exception the partial file is deleted and false is returned.
     */
    public static boolean DumpFile( Policy policy, String strPathFileName )
    {
        // When Util.MakeSureExistPathAndNoExistFile reports false, the existing content is cleared
        // before writing.
        if( !Util.MakeSureExistPathAndNoExistFile( strPathFileName ) )
        {
            Util.ClearFileContent( strPathFileName );
        }
        
        boolean         bExistException = false;
        FileOutputStream    stm = null;
        File            fileDump            = null;
        
        try
        {
            fileDump    = new File( strPathFileName );
            stm = new FileOutputStream( fileDump );

            XmlSerializer   serializer  = Xml.newSerializer();

            serializer.setOutput( stm, "UTF-8" );
            serializer.startDocument( "UTF-8", true );

            serializer.startTag( null, "POLICY" );
            {
                // 写入版本信息
                serializer.attribute( null, "Ver", String.valueOf( VERSION_CODE ) );

                serializer.startTag( null, "ATTR" );
                {
                    serializer.attribute( null, "MaxCollectFileSize", String.valueOf( policy.lMaxCollectFileSize ) );
                    serializer.attribute( null, "MinCollectFileSize", String.valueOf( policy.lMinCollectFileSize ) );
                    serializer.attribute( null, "CollectSinglePathSameExtCount", String.valueOf( policy.nCollectSinglePathSameExtCount ) );
                    serializer.attribute( null, "CollectSinglePathSimilarNameCount", String.valueOf( policy.nCollectSinglePathSimilarNameCount ) );
                    serializer.attribute( null, "CollectEmptyFile", String.valueOf( policy.bCollectEmptyFile ) );
                    serializer.attribute( null, "CollectEmptyPath", String.valueOf( policy.bCollectEmptyPath ) );
                    serializer.attribute( null, "CollectRandomIDBigName", String.valueOf( policy.bCollectRandomIDBigName ) );
                    serializer.attribute( null, "CollectRandomIDPathName", String.valueOf( policy.bCollectRandomIDPathName ) );
                }
                serializer.endTag( null, "ATTR" );
            
                // Black features are written as FORCE_COLL_COND_LIST and white ones as
                // FORCE_IGNORE_COND_LIST, each nesting FEATURE_GROUP, FEATURE_AND_LIST and FEATURE
                // exactly as LoadFile rebuilds them; a null list writes no element.
                if( null != policy.listBlackFeature )
                {
                    serializer.startTag( null, "FORCE_COLL_COND_LIST" );
                    {
                        for( FileGarbageFeatureGroup group : policy.listBlackFeature )
                        {
                            serializer.startTag( null, "FEATURE_GROUP" );

                            for( FileGarbageFeatureGroupAnd groupAnd : group.listGroupOr )
                            {
                                serializer.startTag( null, "FEATURE_AND_LIST" );

                                for( FileGarbageFeature feature : groupAnd.listAnd )
                                {
                                    serializer.startTag( null, "FEATURE" );

                                    // Enums are written by name; a null fft, ffmt or
                                    // eCaseSensitive throws and aborts the dump.
                                    serializer.attribute( null, "fft", feature.fft.toString() );
                                    serializer.attribute( null, "ffmt", feature.ffmt.toString() );
                                    serializer.attribute( null, "key", feature.strKey );
                                    serializer.attribute( null, "CaseSensitive", feature.eCaseSensitive.toString() );

                                    serializer.endTag( null, "FEATURE" );
                                }

                                serializer.endTag( null, "FEATURE_AND_LIST" );
                            }

                            serializer.endTag( null, "FEATURE_GROUP" );
                        }
                    }
                    serializer.endTag( null, "FORCE_COLL_COND_LIST" );
                }
                
                if( null != policy.listWhiteFeature )
                {
                    serializer.startTag( null, "FORCE_IGNORE_COND_LIST" );
                    {
                        for( FileGarbageFeatureGroup group : policy.listWhiteFeature )
                        {
                            serializer.startTag( null, "FEATURE_GROUP" );

                            for( FileGarbageFeatureGroupAnd groupAnd : group.listGroupOr )
                            {
                                serializer.startTag( null, "FEATURE_AND_LIST" );

                                for( FileGarbageFeature feature : groupAnd.listAnd )
                                {
                                    serializer.startTag( null, "FEATURE" );

                                    serializer.attribute( null, "fft", feature.fft.toString() );
                                    serializer.attribute( null, "ffmt", feature.ffmt.toString() );
                                    serializer.attribute( null, "key", feature.strKey );
                                    serializer.attribute( null, "CaseSensitive", feature.eCaseSensitive.toString() );

                                    serializer.endTag( null, "FEATURE" );
                                }

                                serializer.endTag( null, "FEATURE_AND_LIST" );
                            }

                            serializer.endTag( null, "FEATURE_GROUP" );
                        }
                    }
                    serializer.endTag( null, "FORCE_IGNORE_COND_LIST" );
                }
            }
            // IMAGE_COMPRESS_PARAM starts after POLICY is closed, so it is not a child of POLICY;
            // LoadFile matches tags by name at any depth.
            serializer.endTag( null, "POLICY" );
    
            // ////////////////////////////////////////////////////////////////////////////////////////////////
            // IMAGE_COMPRESS_PARAM
            // ////////////////////////////////////////////////////////////////////////////////////////////////
            serializer.startTag( null, "IMAGE_COMPRESS_PARAM" );
            {
                // paramImageOptimize must be set: a null one or a null format throws inside the
                // try and the file is deleted.
                switch( policy.paramImageOptimize.eCompressFormat )
                {
                    case JPEG:
                        serializer.attribute( null, "CpsFormat", "jpg" );
                        break;
    
                    case PNG:
                        serializer.attribute( null, "CpsFormat", "png" );
                        break;
    
                    case WEBP:
                        serializer.attribute( null, "CpsFormat", "webp" );
                        break;
    
                    default:
                        new IOException( "unexcept type" );
                        break;
                }

                serializer.startTag( null, "OPTIMIZE_FORMAT" );
                {
                    serializer.attribute( null, "WidthMulti", String.valueOf( policy.paramImageOptimize.fWidthMultiForOptimizeFormat ) );
                    serializer.attribute( null, "HeightMulti", String.valueOf( policy.paramImageOptimize.fHeightMultiForOptimizeFormat ) );
                    serializer.attribute( null, "QualityMulti", String.valueOf( policy.paramImageOptimize.fQualityMultiForOptimizeFormat ) );
                    serializer.attribute( null, "ExpectedCpsRate", String.valueOf( policy.paramImageOptimize.fExpectedCompressRateForOptimizeFormat ) );
                    serializer.attribute( null, "SkipBorderLength", String.valueOf( policy.paramImageOptimize.nSkipBorderLengthForOptimizeFormat ) );
                    serializer.attribute( null, "SkipFileSize", String.valueOf( policy.paramImageOptimize.lSkipFileSizeForOptimizeFormat ) );

                    // List entries are joined with |, e.g. png and jpg give png|jpg, which
                    // LoadFile splits again.
                    String      strAttr = "";
                    for( String temp : policy.paramImageOptimize.listSuffixForOptimizeFormat )
                    {
                        if( !strAttr.isEmpty() )
                            strAttr += "|";

                        strAttr += temp;
                    }

                    serializer.attribute( null, "NeedCpsSuffixList", strAttr );
                }
                serializer.endTag( null, "OPTIMIZE_FORMAT" );

                serializer.startTag( null, "OPTIMIZE_SCREENSHOT" );
                {
                    serializer.attribute( null, "WidthMulti", String.valueOf( policy.paramImageOptimize.fWidthMultiForOptimizeScreenshot ) );
                    serializer.attribute( null, "HeightMulti", String.valueOf( policy.paramImageOptimize.fHeightMultiForOptimizeScreenshot ) );
                    serializer.attribute( null, "QualityMulti", String.valueOf( policy.paramImageOptimize.fQualityMultiForOptimizeScreenshot ) );
                    serializer.attribute( null, "ExpectedCpsRate", String.valueOf( policy.paramImageOptimize.fExpectedCompressRateForOptimizeScreenshot ) );
                    serializer.attribute( null, "SkipBorderLength", String.valueOf( policy.paramImageOptimize.nSkipBorderLengthForOptimizeScreenshot ) );
                    serializer.attribute( null, "SkipFileSize", String.valueOf( policy.paramImageOptimize.lSkipFileSizeForOptimizeScreenshot ) );

                    String      strAttr = "";
                    for( String temp : policy.paramImageOptimize.listScreenShotPathKeyName )
                    {
                        if( !strAttr.isEmpty() )
                            strAttr += "|";

                        strAttr += temp;
                    }
                    serializer.attribute( null, "FolderKeyList", strAttr );

                    strAttr = "";
                    for( String temp : policy.paramImageOptimize.listSuffixForOptimizeScreenshot )
                    {
                        if( !strAttr.isEmpty() )
                            strAttr += "|";

                        strAttr += temp;
                    }

                    serializer.attribute( null, "NeedCpsSuffixList", strAttr );
                }
                serializer.endTag( null, "OPTIMIZE_SCREENSHOT" );

                serializer.startTag( null, "SMART_COMPRESS" );
                {
                    serializer.attribute( null, "WidthMulti", String.valueOf( policy.paramImageOptimize.fWidthMultiForSmartCompress ) );
                    serializer.attribute( null, "HeightMulti", String.valueOf( policy.paramImageOptimize.fHeightMultiForSmartCompress ) );
                    serializer.attribute( null, "QualityMulti", String.valueOf( policy.paramImageOptimize.fQualityMultiForSmartCompress ) );
                    serializer.attribute( null, "ExpectedCpsRate", String.valueOf( policy.paramImageOptimize.fExpectedCompressRateForSmartCompress ) );
                    serializer.attribute( null, "SkipBorderLength", String.valueOf( policy.paramImageOptimize.nSkipBorderLengthForSmartCompress ) );
                    serializer.attribute( null, "SkipFileSize", String.valueOf( policy.paramImageOptimize.lSkipFileSizeForSmartCompress ) );

                    String      strAttr     = "";
                    for( String temp : policy.paramImageOptimize.listCameraPathKeyName )
                    {
                        if( !strAttr.isEmpty() )
                            strAttr += "|";

                        strAttr += temp;
                    }
                    serializer.attribute( null, "FolderKeyList", strAttr );

                    strAttr = "";
                    for( String temp : policy.paramImageOptimize.listPhotoPreffix )
                    {
                        if( !strAttr.isEmpty() )
                            strAttr += "|";

                        strAttr += temp;
                    }
                    serializer.attribute( null, "PhotoPreffixList", strAttr );
                }
                serializer.endTag( null, "SMART_COMPRESS" );
            }
            serializer.endTag( null, "IMAGE_COMPRESS_PARAM" );

            // endDocument closes the open tags and flushes the serializer; the stream is then
            // flushed here and closed in finally.
            serializer.endDocument();
            stm.flush();
            return true;
        }
        catch( Exception exp )
        {
            bExistException = true;
            Lg.e( exp );
        }
        finally
        {
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( IOException exp )
                {
                    Lg.e( exp );
                }
            }
            
            // Only a failed dump removes the file.
            if( bExistException && fileDump != null )
                fileDump.delete();
        }
        
        return !bExistException;
    }
    
    /**
     * Reads a file written by DumpFile into policy, or only validates it when policy is null. The
     * image parameters are reset to defaults and the maximum size to 400 MiB first, then each
     * known START_TAG overwrites fields; FEATURE tags fill the current AND list, and END_TAG
     * events attach finished lists to their group and groups to the current black or white list.
     * Any parse error or missing attribute marks the file broken, hands its path to
     * BrokenXMLCollector.RemoveFileToErrorFolderByName and returns false, while values read before
     * the error stay in policy.
     */
    public static boolean LoadFile( Policy policy, String strPathFileName )
    {
        // Fills the static camera and display caches now, so later CheckCompress calls find them
        // ready.
        GetCameraResolution();


        GetDeviceResolution();

        // 与上面对应，这里是从xml中读取恢复出临时名单
        boolean                     bExistException     = false;
        FileInputStream             stm                 = null;
        XmlPullParser               parser              = Xml.newPullParser();
        int                         nEventType          = 0;

        if( null != policy )
        {
            // Default maximum of 400 × 1024 × 1024 = 419,430,400 bytes, kept only if the file has
            // no ATTR element.
            policy.lMaxCollectFileSize    = 400 * 1024 * 1024;
        }

        try
        {
            stm = new FileInputStream( strPathFileName );
            parser.setInput( stm, "UTF-8" );
            nEventType = parser.getEventType();
        }
        catch( Exception e )
        {
            bExistException = true;
            Lg.e( e );
            // END_DOCUMENT skips the parse loop when the file cannot be opened.
            nEventType = XmlPullParser.END_DOCUMENT;
        }

        int nVerCode = -1;

        if( null != policy && !bExistException )
        {
            // Image profiles start from defaults, so sections missing from the file keep default
            // values.
            policy.paramImageOptimize       = new ImageOptimizeParam();
            policy.paramImageOptimize.DefaultSetting();
        }

        // Parser state: the group being built, the AND list being built, and the black or white
        // list that finished groups join.
        FileGarbageFeatureGroup         group = null;
        FileGarbageFeatureGroupAnd      groupElem = null;
        ArrayListEx< FileGarbageFeatureGroup > listGroup = null;

        // Labelled so exceptions inside the switch can leave the loop, not just the switch.
        parseLoop:
        while( nEventType != XmlPullParser.END_DOCUMENT )
        {
            switch( nEventType )
            {
                case XmlPullParser.START_TAG:
                {
                    try
                    {
                        String      value   = null;
                        String      strNodeName = parser.getName();

                        if( strNodeName.equals( "POLICY" ) )
                        {
                            // A missing Ver leaves -1 and is accepted, a non-numeric one throws
                            // and stops parsing, and a version above 2 marks the file broken while
                            // parsing goes on.
                            String strVersionCode = parser.getAttributeValue( null, "Ver" );
                            if( null != strVersionCode )
                            {
                                nVerCode = Integer.parseInt( strVersionCode );
                            }
                            
                            // 目前最高版本号2
                            if( nVerCode > 2 )
                                bExistException = true;
                        }

                        else if( strNodeName.equals( "ATTR" ) )
                        {
                            String  strTemp;

                            // Each ATTR attribute is required; a missing one marks the file broken
                            // and the break leaves the switch, skipping the rest of this tag while
                            // parsing continues.
                            strTemp = parser.getAttributeValue( "", "MaxCollectFileSize" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                {
                                    policy.lMaxCollectFileSize = Long.parseLong(strTemp);
                                }
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( "", "MinCollectFileSize" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.lMinCollectFileSize = Long.parseLong(strTemp);
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( "", "CollectSinglePathSameExtCount" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.nCollectSinglePathSameExtCount = Integer.parseInt( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( "", "CollectSinglePathSimilarNameCount" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.nCollectSinglePathSimilarNameCount = Integer.parseInt( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( "", "CollectEmptyFile" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.bCollectEmptyFile = Boolean.parseBoolean(strTemp);
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( "", "CollectEmptyPath" );
                            if( null != strTemp)
                            {
                                if( null != policy )
                                    policy.bCollectEmptyPath = Boolean.parseBoolean(strTemp);
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( "", "CollectRandomIDBigName" );
                            if( null != strTemp)
                            {
                                if( null != policy )
                                    policy.bCollectRandomIDBigName = Boolean.parseBoolean(strTemp);
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( "", "CollectRandomIDPathName" );
                            if( null != strTemp)
                            {
                                if( null != policy )
                                    policy.bCollectRandomIDPathName = Boolean.parseBoolean(strTemp);
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }
                        }


                        else if( strNodeName.equals( "FORCE_COLL_COND_LIST" ) )
                        {
                            // Starting a list replaces whatever black list the policy held; with a
                            // null policy listGroup stays null and groups are built but dropped.
                            if( null != policy )
                                policy.listBlackFeature = new ArrayListEx<FileGarbageFeatureGroup>();

                            listGroup = null != policy ? policy.listBlackFeature : null;
                        }

                        else if( strNodeName.equals( "FORCE_IGNORE_COND_LIST" ) )
                        {
                            if( null != policy )
                                policy.listWhiteFeature = new ArrayListEx<FileGarbageFeatureGroup>();

                            listGroup = null != policy ? policy.listWhiteFeature : null;
                        }

                        else if( strNodeName.equals( "FEATURE_GROUP" ) )
                        {
                            // A new group replaces any unfinished one; it joins listGroup only at
                            // its end tag.
                            group = new FileGarbageFeatureGroup();
                            group.listGroupOr = new ArrayListEx<FileGarbageFeatureGroupAnd>();
                        }

                        else if( strNodeName.equals( "FEATURE_AND_LIST" ) )
                        {
                            groupElem = new FileGarbageFeatureGroupAnd();
                            groupElem.listAnd = new ArrayListEx<FileGarbageFeature>();
                        }

                        else if( strNodeName.equals( "FEATURE" ) )
                        {
                            // All four attributes are required; a missing one throws IOException,
                            // caught below, which stops parsing. Unknown enum names become INVALID
                            // instead of failing.
                            FileGarbageFeature feature = new FileGarbageFeature();

                            value = parser.getAttributeValue( null, "fft" );
                            if( null != value )
                                feature.fft = FileGarbageFeature.FEATURE_TYPE.fromString( value );
                            else
                                throw new IOException( "FileGarbageLoadError, value=" + "fft" );

                            value = parser.getAttributeValue( null, "ffmt" );
                            if( null != value )
                                feature.ffmt = FileGarbageFeature.FEATURE_MATCH_TYPE.fromString( value );
                            else
                                throw new IOException( "FileGarbageLoadError, value=" + "ffmt" );

                            value = parser.getAttributeValue( null, "key" );
                            if( null != value )
                                feature.strKey = value;
                            else
                                throw new IOException( "FileGarbageLoadError, value=" + "key" );

                            value = parser.getAttributeValue( null, "CaseSensitive" );
                            if( null != value )
                                feature.eCaseSensitive = THREE_STATE_BOOL.fromString( value );
                            else
                                throw new IOException( "FileGarbageLoadError, value=" + "CaseSensitive" );

                            // A FEATURE outside a FEATURE_AND_LIST finds groupElem null, and the
                            // resulting exception stops parsing.
                            groupElem.listAnd.add( feature );
                        }

                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        // IMAGE_COMPRESS_PARAM
                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        else if( strNodeName.equals( "IMAGE_COMPRESS_PARAM" ) )
                        {
                            // CpsFormat must be jpg, png or webp; anything else, or no attribute,
                            // marks the file broken and keeps the default JPEG.
                            value = parser.getAttributeValue( null, "CpsFormat" );
                            if( null != value )
                            {
                                if( 0 == value.compareTo( "jpg" ) )
                                {
                                    if( null != policy )
                                        policy.paramImageOptimize.eCompressFormat   = Bitmap.CompressFormat.JPEG;
                                }
                                else if( 0 == value.compareTo( "png" ) )
                                {
                                    if( null != policy )
                                        policy.paramImageOptimize.eCompressFormat   = Bitmap.CompressFormat.PNG;
                                }
                                else if( 0 == value.compareTo( "webp" ) )
                                {
                                    if( null != policy )
                                        policy.paramImageOptimize.eCompressFormat   = Bitmap.CompressFormat.WEBP;
                                }
                                else
                                {
                                    bExistException = true;
                                }
                            }
                            else
                            {
                                bExistException = true;
                            }
                        }

                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        // OPTIMIZE_FORMAT
                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        else if( strNodeName.equals( "OPTIMIZE_FORMAT" ) )
                        {
                            String      strTemp;

                            strTemp = parser.getAttributeValue( null, "WidthMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fWidthMultiForOptimizeFormat  = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "HeightMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fHeightMultiForOptimizeFormat  = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "QualityMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fQualityMultiForOptimizeFormat  = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "ExpectedCpsRate" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fExpectedCompressRateForOptimizeFormat  = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "SkipBorderLength" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.nSkipBorderLengthForOptimizeFormat   = Integer.parseInt( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "SkipFileSize" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.lSkipFileSizeForOptimizeFormat         = Long.parseLong(strTemp);
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "NeedCpsSuffixList" );
                            if( null != strTemp )
                            {

                                // The | separator is escaped because split takes a regular
                                // expression; png|jpg gives two entries, replacing the default
                                // list.
                                String[]    arrTemp = strTemp.split( "\\|" );
                                if( null != arrTemp )
                                {
                                    if( null != policy )
                                    {
                                        policy.paramImageOptimize.listSuffixForOptimizeFormat = new ArrayListEx<String>();

                                        for( String temp : arrTemp )
                                            policy.paramImageOptimize.listSuffixForOptimizeFormat.add( temp );
                                    }
                                }
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }
                        }   // end for optimize format

                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        // OPTIMIZE_SCREENSHOT
                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        else if( strNodeName.equals( "OPTIMIZE_SCREENSHOT" ) )
                        {
                            String      strTemp;

                            strTemp = parser.getAttributeValue( null, "WidthMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fWidthMultiForOptimizeScreenshot = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "HeightMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fHeightMultiForOptimizeScreenshot = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "QualityMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fQualityMultiForOptimizeScreenshot = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "ExpectedCpsRate" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fExpectedCompressRateForOptimizeScreenshot = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "SkipBorderLength" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.nSkipBorderLengthForOptimizeScreenshot  = Integer.parseInt( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "SkipFileSize" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.lSkipFileSizeForOptimizeScreenshot     = Integer.parseInt( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "FolderKeyList" );
                            if( null != strTemp )
                            {

                                // Folder keys replace the default screenshot keys; CheckCompress
                                // tests them case-sensitively, so the file must list each spelling
                                // wanted.
                                String[]    arrTemp = strTemp.split( "\\|" );
                                if( null != arrTemp )
                                {
                                    if( null != policy )
                                    {
                                        policy.paramImageOptimize.listScreenShotPathKeyName = new ArrayListEx<String>();

                                        for( String temp : arrTemp )
                                            policy.paramImageOptimize.listScreenShotPathKeyName.add( temp );
                                    }
                                }
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "NeedCpsSuffixList" );
                            if( null != strTemp )
                            {

                                String[]    arrTemp = strTemp.split( "\\|" );
                                if( null != arrTemp )
                                {
                                    if( null != policy )
                                    {
                                        policy.paramImageOptimize.listSuffixForOptimizeScreenshot = new ArrayListEx<String>();

                                        for( String temp : arrTemp )
                                            policy.paramImageOptimize.listSuffixForOptimizeScreenshot.add( temp );
                                    }
                                }
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }
                        }   // end for screenshot optimize

                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        // SMART_COMPRESS
                        // ////////////////////////////////////////////////////////////////////////////////////////////////
                        else if( strNodeName.equals( "SMART_COMPRESS" ) )
                        {
                            String      strTemp;

                            strTemp = parser.getAttributeValue( null, "WidthMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fWidthMultiForSmartCompress = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "HeightMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fHeightMultiForSmartCompress = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "QualityMulti" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fQualityMultiForSmartCompress = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "ExpectedCpsRate" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.fExpectedCompressRateForSmartCompress = Float.parseFloat( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "SkipBorderLength" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.nSkipBorderLengthForSmartCompress  = Integer.parseInt( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "SkipFileSize" );
                            if( null != strTemp )
                            {
                                if( null != policy )
                                    policy.paramImageOptimize.lSkipFileSizeForSmartCompress     = Long.parseLong( strTemp );
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "FolderKeyList" );
                            if( null != strTemp )
                            {

                                // Camera folder keys replace the defaults; CheckCompress compares
                                // them with whole folder names ignoring case.
                                String[]    arrTemp = strTemp.split( "\\|" );
                                if( null != arrTemp )
                                {
                                    if( null != policy )
                                    {
                                        policy.paramImageOptimize.listCameraPathKeyName = new ArrayListEx<String>();

                                        for( String temp : arrTemp )
                                            policy.paramImageOptimize.listCameraPathKeyName.add( temp );
                                    }
                                }
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }

                            strTemp = parser.getAttributeValue( null, "PhotoPreffixList" );
                            if( null != strTemp )
                            {

                                // Photo prefixes replace the defaults; CheckCompress compares them
                                // against a lowercased string, so only lowercase entries can
                                // match.
                                String[]    arrTemp = strTemp.split( "\\|" );
                                if( null != arrTemp )
                                {
                                    if( null != policy )
                                    {
                                        policy.paramImageOptimize.listPhotoPreffix = new ArrayListEx<String>();

                                        for( String temp : arrTemp )
                                            policy.paramImageOptimize.listPhotoPreffix.add( temp );
                                    }
                                }
                            }
                            else
                            {
                                bExistException = true;
                                break;
                            }
                        }   // end for smart compress
                    }

                    catch( Exception e )
                    {
                        // Any exception while reading a tag ends parsing at once.
                        Lg.e( e );
                        bExistException = true;
                        break parseLoop;
                    }
                }   // end for tag
                break;

                case XmlPullParser.END_TAG:
                {
                    try
                    {
                        String      strNodeName = parser.getName();

                        // End tags complete the nesting: a finished AND list joins its group, a
                        // finished group joins the current list, and the state is cleared for the
                        // next one.
                        if( strNodeName.equals( "FEATURE_GROUP" ) )
                        {
                            if( null != group )
                            {
                                if( null != listGroup )
                                    listGroup.add( group );

                                group = null;
                            }
                        }
                        else if( strNodeName.equals( "FEATURE_AND_LIST" ) )
                        {
                            if( null != groupElem )
                            {
                                if( null != group )
                                    group.listGroupOr.add( groupElem );

                                groupElem = null;
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        Lg.e( e );
                        bExistException = true;
                        break parseLoop;
                    }
                }
                break;
            }   // end for switch

            try
            {
                // Advances to the next event; a parser error ends the loop and marks the file
                // broken.
                nEventType = parser.next();
            }
            catch( Exception exp )
            {
                Lg.e( exp );
                bExistException = true;
                break;
            }
        }

        if( stm != null )
        {
            try
            {
                // Closed on every path, since no finally block wraps the parse.
                stm.close();
            }
            catch( IOException exp )
            {
                Lg.e( exp );
            }
        }

        if( bExistException )
        {
            // Broken files are handed to BrokenXMLCollector by path before returning false.
            BrokenXMLCollector.RemoveFileToErrorFolderByName( strPathFileName );
        }

        return !bExistException;
    }
}
