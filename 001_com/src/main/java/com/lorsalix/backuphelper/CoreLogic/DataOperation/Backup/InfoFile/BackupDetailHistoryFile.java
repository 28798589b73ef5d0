/*
 * Persists and merges the backup history: each BackupDetailInfo records one backup's time, type
 * mask, per-module file lists and per-module removed-file paths. FromFile reads a compressed
 * binary history by decompressing it to a ".bin" sibling and reading it back in the exact field
 * order DumpFile writes, which serializes to a ".bin" file and compresses it to the target path.
 * FromFileSingleFileVersion reads a single backup from an XML file instead. To build a cumulative
 * view, a caller calls SortAll on an older record, then Combine with each newer one. Combine first
 * drops that record's removed paths and then inserts or replaces its added entries by binary
 * search. CMPBackupDetailInfo orders records by backup time.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.VideoDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static members and nested types; nothing here keeps per-instance state, apart from
 * the shared s_Finder probe inside BackupDetailInfo.
 */
public class BackupDetailHistoryFile
{
    /**
     * One backup's detail record, used both as a single backup's delta (added files plus removed
     * paths) and, after Combine, as the accumulated state of several backups.
     */
    public static class BackupDetailInfo implements Copyable
    {
        //==============================================================================================================
        // 备份时间
        //--------------------------------------------------------------------------------------------------------------
        public              Time                                        timeBackup                  = new Time();


        //==============================================================================================================
        // 备份类型掩码
        //--------------------------------------------------------------------------------------------------------------
        public              int                                         nBackupTypeMask             = 0x00000000;


        //==============================================================================================================
        // 不同模块的信息列表
        //--------------------------------------------------------------------------------------------------------------
        public              ArrayListEx<BaseDetailInfo>                 listContact                 = new ArrayListEx<BaseDetailInfo>();
        /**
         * Each list holds one module's entries. The module numbers that the XML reader assigns and
         * that Combine uses to index listRemoveListInModule run 1 contact (listContact above), 2
         * call, 3 SMS, 4 Bluetooth, 5 WiFi, 6 hotspot, 7 ringtone, 8 memo, 9 voice memo, 10 music,
         * 11 picture, 12 video, 13 wallpaper, 14 app and 15 desktop.
         */
        public              ArrayListEx<BaseDetailInfo>                 listHistoryCall             = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listHistorySMS              = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listBlueTooth               = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listWifi                    = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listHotPot                  = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listRingtone                = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listMemo                    = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listVoiceMemo               = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<MusicDetailInfo>                listMusic                   = new ArrayListEx<MusicDetailInfo>();
        public              ArrayListEx<PictureDetailInfo>              listPicture                 = new ArrayListEx<PictureDetailInfo>();
        public              ArrayListEx<VideoDetailInfo>                listVideo                   = new ArrayListEx<VideoDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listWallPaper               = new ArrayListEx<BaseDetailInfo>();
        public              ArrayListEx<AppDetailInfo>                  listApp                     = new ArrayListEx<AppDetailInfo>();
        public              ArrayListEx<BaseDetailInfo>                 listDesktop                 = new ArrayListEx<BaseDetailInfo>();


        //==============================================================================================================
        // 在模块中删除的文件
        //--------------------------------------------------------------------------------------------------------------
        public              ArrayListEx<ArrayListEx<String>>            listRemoveListInModule      = new ArrayListEx<ArrayListEx<String>>();


        //--------------------------------------------------------------------------------------------------------------
        // 构造函数
        //--------------------------------------------------------------------------------------------------------------
        public BackupDetailInfo()
        {
            // Slot 0 stays null so that list index equals module number. Slots 1..15 start as
            // empty lists, which Combine and the XML DelItem branch rely on when they call
            // get(nBackupType) and add to or iterate the result.
            listRemoveListInModule.add(null);
            for(int i=1 ; i<16 ; i++)
            {
                listRemoveListInModule.add(new ArrayListEx<String>());
            }
        }


        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //                                              外部接口
        //--------------------------------------------------------------------------------------------------------------
        // 重置数值
        //--------------------------------------------------------------------------------------------------------------
        public void Reset()
        {
            // Clears the time, the mask and all fifteen module lists. The slots of
            // listRemoveListInModule are not touched here.
            timeBackup.reset();
            nBackupTypeMask         = 0x00000000;
            listContact.clear();
            listHistoryCall.clear();
            listHistorySMS.clear();
            listBlueTooth.clear();
            listWifi.clear();
            listHotPot.clear();
            listRingtone.clear();
            listMemo.clear();
            listVoiceMemo.clear();
            listMusic.clear();
            listPicture.clear();
            listVideo.clear();
            listWallPaper.clear();
            listApp.clear();
            listDesktop.clear();
        }

        //--------------------------------------------------------------------------------------------------------------
        // Clone
        //--------------------------------------------------------------------------------------------------------------
        public BackupDetailInfo Clone()
        {
            // The new instance's default sixteen removal slots are replaced wholesale by copyFrom,
            // so the clone ends up with the source's slot count and null pattern, not the
            // constructor's.
            BackupDetailInfo    newInfo = new BackupDetailInfo();
            newInfo.copyFrom(this);
            return newInfo;
        }


        //--------------------------------------------------------------------------------------------------------------
        // copyFrom
        //--------------------------------------------------------------------------------------------------------------
        @Override
        public boolean copyFrom(Copyable src)
        {
            // A null source leaves this object unchanged and reports false. Any non-null source
            // must be a BackupDetailInfo, or the cast below throws ClassCastException.
            if( src == null )
                return false;

            // Every field is reassigned with new objects rather than filled in place, so lists
            // previously handed out from this instance keep their old contents.
            BackupDetailInfo      srcInfo = (BackupDetailInfo)src;
            timeBackup          = srcInfo.timeBackup.clone();
            nBackupTypeMask     = srcInfo.nBackupTypeMask;

            // Each entry is cloned, so editing an entry in the copy does not affect the source. A
            // null source list produces a null list here instead of an empty one.
            listContact         = CloneBaseInfoList(srcInfo.listContact);
            listHistoryCall     = CloneBaseInfoList(srcInfo.listHistoryCall);
            listHistorySMS      = CloneBaseInfoList(srcInfo.listHistorySMS);
            listBlueTooth       = CloneBaseInfoList(srcInfo.listBlueTooth);
            listWifi            = CloneBaseInfoList(srcInfo.listWifi);
            listHotPot          = CloneBaseInfoList(srcInfo.listHotPot);
            listRingtone        = CloneBaseInfoList(srcInfo.listRingtone);
            listMemo            = CloneBaseInfoList(srcInfo.listMemo);
            listVoiceMemo       = CloneBaseInfoList(srcInfo.listVoiceMemo);
            listMusic           = CloneMusicInfoList(srcInfo.listMusic);
            listPicture         = ClonePictureInfoList(srcInfo.listPicture);
            listVideo           = CloneVideoInfoList(srcInfo.listVideo);
            listWallPaper       = CloneBaseInfoList(srcInfo.listWallPaper);
            listApp             = CloneAppInfoList(srcInfo.listApp);
            listDesktop         = CloneBaseInfoList(srcInfo.listDesktop);

            // The removal lists are rebuilt string by string, preserving the source's size and
            // which slots are null. With a null outer source list, the copy ends up with an empty
            // outer list rather than null.
            listRemoveListInModule	= new ArrayListEx<ArrayListEx<String>>();
            int nCount = srcInfo.listRemoveListInModule == null ? 0 : srcInfo.listRemoveListInModule.size();
            for(int i=0; i<nCount; i++)
            {
                ArrayListEx<String> listSrc = srcInfo.listRemoveListInModule.get(i);
                // A null slot, such as slot 0, is kept null so indexes still line up with module
                // numbers after the copy.
                if( listSrc == null )
                {
                    listRemoveListInModule.add(null);
                    continue;
                }

                ArrayListEx<String>	listNew = new ArrayListEx<>();
                for (String temp : listSrc)
                {
                    listNew.add(temp);
                }

                listRemoveListInModule.add(listNew);
            }
            return true;
        }


        /**
         * Returns a new list of per-entry clones in the same order, or null for null input. The
         * four typed variants below do the same for their element types, calling each type's own
         * clone method.
         */
        private static ArrayListEx<BaseDetailInfo> CloneBaseInfoList(ArrayListEx<BaseDetailInfo> listSrc)
        {
            if( listSrc == null )
                return null;

            ArrayListEx<BaseDetailInfo>  listInfo   = new ArrayListEx<BaseDetailInfo>();
            for(BaseDetailInfo baseInfo : listSrc)
            {
                listInfo.add(baseInfo.clone());
            }

            return listInfo;
        }

        /**
         * Same shape as CloneBaseInfoList, but typed so the result can be assigned back to
         * listMusic; the picture, video and app variants follow the same pattern.
         */
        private static ArrayListEx<MusicDetailInfo> CloneMusicInfoList(ArrayListEx<MusicDetailInfo> listSrc)
        {
            if( listSrc == null )
                return null;

            ArrayListEx<MusicDetailInfo>  listInfo   = new ArrayListEx<MusicDetailInfo>();
            for(MusicDetailInfo baseInfo : listSrc)
            {
                listInfo.add(baseInfo.Clone());
            }
            return listInfo;
        }

        private static ArrayListEx<PictureDetailInfo> ClonePictureInfoList(ArrayListEx<PictureDetailInfo> listSrc)
        {
            if( listSrc == null )
                return null;

            ArrayListEx<PictureDetailInfo>  listInfo   = new ArrayListEx<PictureDetailInfo>();
            for(PictureDetailInfo baseInfo : listSrc)
            {
                listInfo.add(baseInfo.Clone());
            }
            return listInfo;
        }

        private static ArrayListEx<VideoDetailInfo> CloneVideoInfoList(ArrayListEx<VideoDetailInfo> listSrc)
        {
            if( listSrc == null )
                return null;

            ArrayListEx<VideoDetailInfo>  listInfo   = new ArrayListEx<VideoDetailInfo>();
            for(VideoDetailInfo baseInfo : listSrc)
            {
                listInfo.add(baseInfo.Clone());
            }
            return listInfo;
        }

        private static ArrayListEx<AppDetailInfo> CloneAppInfoList(ArrayListEx<AppDetailInfo> listSrc)
        {
            if( listSrc == null )
                return null;

            ArrayListEx<AppDetailInfo>  listInfo   = new ArrayListEx<AppDetailInfo>();
            for(AppDetailInfo baseInfo : listSrc)
            {
                listInfo.add(baseInfo.clone());
            }
            return listInfo;
        }


        //--------------------------------------------------------------------------------------------------------------
        // 排序所有信息，使用二分法加速
        //--------------------------------------------------------------------------------------------------------------
        public void SortAll()
        {
            // Every module list is sorted with s_CmpByFileName, the comparator Combine's binary
            // searches use. Collections.binarySearch gives undefined results on a list not sorted
            // by that comparator, so this must run on the receiving record before its first
            // Combine.
            Collections.sort(listContact,		        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listHistoryCall,	        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listHistorySMS,	        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listBlueTooth,	            BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listWifi,			        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listHotPot,		        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listRingtone,		        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listMemo,			        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listVoiceMemo,             BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listMusic,			        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listPicture,		        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listVideo,			        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listWallPaper,		        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listApp,			        BaseDetailInfo.s_CmpByFileName);
            Collections.sort(listDesktop,               BaseDetailInfo.s_CmpByFileName);
        }


        //--------------------------------------------------------------------------------------------------------------
        // 二分查找时使用的临时查找对象
        //--------------------------------------------------------------------------------------------------------------
        private static BaseDetailInfo                    s_Finder                    = new BaseDetailInfo();
        /**
         * Applies a newer record onto this one. First each module list loses the paths that
         * infoNext removed, then infoNext's added entries are merged in. The module lists of this
         * record must already be sorted (see SortAll), and infoNext.listRemoveListInModule must
         * have non-null lists at indexes 1..15, as the constructor provides. Because removals run
         * before additions, a path that infoNext both removed and re-added ends up present. The
         * time and type mask of this record are not changed.
         */
        public void Combine(BackupDetailInfo infoNext)
        {
        	/////////////////////////////////////////////////////////////////////////////////////////
	        // step 1: remove delete item
        	FilterDetailInfoList(listContact,	    infoNext.listRemoveListInModule.get(1));
        	// Each removal slot index matches the module numbering listed at the field
        	// declarations, so slot 2 filters the call history list and slot 15 the desktop list.
        	FilterDetailInfoList(listHistoryCall,	infoNext.listRemoveListInModule.get(2));
        	FilterDetailInfoList(listHistorySMS,	infoNext.listRemoveListInModule.get(3));
        	FilterDetailInfoList(listBlueTooth,		infoNext.listRemoveListInModule.get(4));
        	FilterDetailInfoList(listWifi,			infoNext.listRemoveListInModule.get(5));
        	FilterDetailInfoList(listHotPot,		infoNext.listRemoveListInModule.get(6));
        	FilterDetailInfoList(listRingtone,		infoNext.listRemoveListInModule.get(7));
        	FilterDetailInfoList(listMemo,			infoNext.listRemoveListInModule.get(8));
        	FilterDetailInfoList(listVoiceMemo,     infoNext.listRemoveListInModule.get(9));
        	FilterDetailInfoList(listMusic,			infoNext.listRemoveListInModule.get(10));
        	FilterDetailInfoList(listPicture,		infoNext.listRemoveListInModule.get(11));
        	FilterDetailInfoList(listVideo,			infoNext.listRemoveListInModule.get(12));
        	FilterDetailInfoList(listWallPaper,		infoNext.listRemoveListInModule.get(13));
        	FilterDetailInfoList(listApp,			infoNext.listRemoveListInModule.get(14));
        	FilterDetailInfoList(listDesktop,       infoNext.listRemoveListInModule.get(15));

	        /////////////////////////////////////////////////////////////////////////////////////////
	        // step 2: combin add item
	        CombinDetailInfoList(listContact,		infoNext.listContact);
	        // Additions use the same module order. Entries of infoNext are stored by reference,
	        // not cloned, so later edits to infoNext's entries show through here.
	        CombinDetailInfoList(listHistoryCall,	infoNext.listHistoryCall);
	        CombinDetailInfoList(listHistorySMS,	infoNext.listHistorySMS);
	        CombinDetailInfoList(listBlueTooth,		infoNext.listBlueTooth);
	        CombinDetailInfoList(listWifi,          infoNext.listWifi);
	        CombinDetailInfoList(listHotPot,		infoNext.listHotPot);
	        CombinDetailInfoList(listRingtone,		infoNext.listRingtone);
	        CombinDetailInfoList(listMemo,			infoNext.listMemo);
	        CombinDetailInfoList(listVoiceMemo,     infoNext.listVoiceMemo);
	        CombinDetailInfoList(listMusic,			infoNext.listMusic);
	        CombinDetailInfoList(listPicture,		infoNext.listPicture);
	        CombinDetailInfoList(listVideo,			infoNext.listVideo);
	        CombinDetailInfoList(listWallPaper,		infoNext.listWallPaper);
	        CombinDetailInfoList(listApp,			infoNext.listApp);
	        CombinDetailInfoList(listDesktop,       infoNext.listDesktop);
        }

        /**
         * Merges source entries into a destination list kept sorted by s_CmpByFileName: new paths
         * are inserted at their sorted position and existing paths are overwritten. The raw list
         * types let one method serve every module list; each element must be a BaseDetailInfo for
         * the cast.
         */
        private static void CombinDetailInfoList(ArrayListEx listDstInfo, ArrayListEx listSrcInfo)
        {
        	for(int i=0;i<listSrcInfo.size();i++)
	        {
		        BaseDetailInfo      srcInfo         = (BaseDetailInfo)listSrcInfo.get(i);

		        // s_Finder serves as the search key: only its path field is set, since only that
		        // field is given to the comparator through the search.
		        s_Finder.strRemotePathFileName      = srcInfo.strRemotePathFileName;
		        int nIndex                          = Collections.binarySearch(listDstInfo, s_Finder, BaseDetailInfo.s_CmpByFileName);

		        // A negative result means the path is absent; Collections.binarySearch encodes the
		        // insertion point p as -(p)-1. For example, searching "b" in ["a","c"] returns -2
		        // (p = 1), which is passed to Common.GetInsertIndex, and the entry is added there,
		        // giving ["a","b","c"], so the list stays sorted for the next search.
		        if(nIndex<0)
		        {
			        listDstInfo.add(Common.GetInsertIndex(nIndex), srcInfo);
		        }
		        else
		        {
			        // An existing path is replaced by the newer entry, so its size, md5 and other
			        // fields come from the later backup while the list length and order stay
			        // unchanged.
			        listDstInfo.set(nIndex, listSrcInfo.get(i));
		        }
	        }
        }

        /**
         * Removes the entry for each listed path when it is present. Paths not found are ignored.
         * Because paths are unique after Combine, removing one match per path is enough. The list
         * must be sorted by s_CmpByFileName for the search to find matches.
         */
        private static void FilterDetailInfoList(ArrayListEx listDstInfo, ArrayListEx<String> listRemovePathFileName)
        {
        	for(String temp: listRemovePathFileName)
	        {
		        s_Finder.strRemotePathFileName      = temp;
		        int nIndex                          = Collections.binarySearch(listDstInfo, s_Finder, BaseDetailInfo.s_CmpByFileName);

		        // Only an exact match, where the result is non-negative, is removed. A negative
		        // result is an insertion point and is skipped.
		        if(nIndex>=0)
		        {
			        listDstInfo.remove(nIndex);
		        }
	        }
        }


        //--------------------------------------------------------------------------------------------------------------
        // AppIsBackup: 查看这个APP是否被备份过
        //--------------------------------------------------------------------------------------------------------------
        public boolean AppIsBackup(String strPackageName, String strVersionName)
        {
            // Linear scan of listApp. It returns true only when one entry matches both the package
            // name and the version string exactly, so the same package at another version counts
            // as not backed up.
            for (AppDetailInfo temp : listApp)
            {
                if (temp.strPackageName.equals(strPackageName) && temp.strVersion.equals(strVersionName))
                {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Orders records by backup time. Null records come first, then records with a null time, then
     * Time.compareTo decides. For example, [A(later), null, B(earlier)] sorts to [null, B, A] when
     * Time.compareTo orders earlier times first.
     */
    public static class CMPBackupDetailInfo implements Comparator<BackupDetailInfo>
    {
        //--------------------------------------------------------------------------------------------------------------
        // compare: 根据备份时间排序，null 排在前面
        //--------------------------------------------------------------------------------------------------------------
        @Override
        public int compare(BackupDetailInfo lhs, BackupDetailInfo rhs)
        {
            // The three null checks cover every pairing of the records themselves before any field
            // is read, so compareTo is never reached with a null side.
            if( lhs != null && rhs == null )
            {
                return 1;
            }

            if( lhs == null && rhs != null )
            {
                return -1;
            }

            if( lhs == null && rhs == null )
            {
                return 0;
            }

            // Same null-first rule, applied one level down to the timeBackup field.
            if( lhs.timeBackup != null && rhs.timeBackup == null )
            {
                return 1;
            }

            if( lhs.timeBackup == null && rhs.timeBackup != null )
            {
                return -1;
            }

            if( lhs.timeBackup == null && rhs.timeBackup == null )
            {
                return 0;
            }

            // Both records and both times are non-null here, so the result is exactly what
            // Time.compareTo returns.
            return lhs.timeBackup.compareTo(rhs.timeBackup);
        }
    }

    //==================================================================================================================
    // 比较器
    //------------------------------------------------------------------------------------------------------------------
    static public CMPBackupDetailInfo s_cmpBackupDetailInfo = new CMPBackupDetailInfo();


    /**
     * Reads one backup record from an XML file by pull parsing. A BACKUP element carries the
     * format version, time and type mask. A module element (its name matched against
     * Common.BAK_TYPE.STRING) selects the current module number; AddItem elements add entries to
     * that module and DelItem elements add removed paths. A null outInfo still parses the whole
     * file, so the call can serve to check readability. Returns false after any exception.
     */
    public static boolean FromFileSingleFileVersion(BackupDetailInfo outInfo, String strPathFileName)
    {
        TestPerf        tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::BackupDetailHistoryFile::FromFile()");

        FileInputStream         fis                     = null;
        boolean                 bExistException         = false;

        // outInfo is reset first, so a failed parse can leave it partly filled but never mixed
        // with earlier data.
        if( outInfo != null )
        {
            outInfo.Reset();
        }


        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 使用XMLPULL读取备份明细信息
        //------------------------------------------------------------------------------------------------------------
        XmlPullParser parser = Xml.newPullParser();

        try
        {
            fis = new FileInputStream(strPathFileName);
            parser.setInput(fis, "UTF-8");
            int event = 0;
            int nBackupType = 0;
            // Version 4 is assumed when the BACKUP element has no Ver attribute. The value is
            // passed to each typed LoadFromXML so it can choose which attributes to expect.
            int nVersionCode = 0x00000004;

            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        // A BACKUP element also resets the current module to 0, so an AddItem or
                        // DelItem before the next module element is ignored.
                        if (parser.getName().equals("BACKUP"))
                        {
                            String strTemp;
                            nBackupType = 0;

                            strTemp = parser.getAttributeValue("", "Ver");
                            if (strTemp != null)
                            {
                                // A Ver value that is not an integer throws NumberFormatException,
                                // which the catch below turns into a false return.
                                nVersionCode = Integer.valueOf(strTemp);
                            }

                            strTemp = parser.getAttributeValue("", "Time");
                            if (outInfo != null)
                            {
                                outInfo.timeBackup.fromString(strTemp);
                            }

                            // When BakTypeMask is missing, getAttributeValue returns null and
                            // Integer.valueOf(null) throws NumberFormatException, so the whole
                            // file is treated as broken whenever outInfo is non-null.
                            strTemp = parser.getAttributeValue("", "BakTypeMask");
                            if (outInfo != null)
                            {
                                outInfo.nBackupTypeMask = Integer.valueOf(strTemp);
                            }
                        }
                        else if (parser.getName().equals("AddItem"))
                        {
                            // Modules 10, 11, 12 and 14 have richer element types that parse their
                            // own attributes. Every other module stores only the path and size in
                            // a plain BaseDetailInfo.
                            switch (nBackupType)
                            {
                                case 10:
                                {
                                    MusicDetailInfo tempInfo = new MusicDetailInfo();
                                    MusicDetailInfo.LoadFromXML(parser, tempInfo, nVersionCode);

                                    if (outInfo != null)
                                        outInfo.listMusic.add(tempInfo);
                                    break;
                                }
                                case 11:
                                {
                                    PictureDetailInfo tempInfo = new PictureDetailInfo();
                                    PictureDetailInfo.LoadFromXML(parser, tempInfo, nVersionCode);

                                    if (outInfo != null)
                                        outInfo.listPicture.add(tempInfo);
                                    break;
                                }
                                case 12:
                                {
                                    VideoDetailInfo tempInfo = new VideoDetailInfo();
                                    VideoDetailInfo.LoadFromXML(parser, tempInfo, nVersionCode);

                                    if (outInfo != null)
                                        outInfo.listVideo.add(tempInfo);
                                    break;
                                }
                                case 14:
                                {
                                    AppDetailInfo tempInfo = new AppDetailInfo();
                                    AppDetailInfo.LoadFromXML(parser, tempInfo, nVersionCode);

                                    if (outInfo != null)
                                        outInfo.listApp.add(tempInfo);
                                    break;
                                }
                                // Module 0, which means no module element has been seen yet or the
                                // last one was unrecognised, maps to no list. Such AddItem
                                // elements are skipped.
                                default:
                                {
                                    if (outInfo != null)
                                    {
                                        ArrayListEx<BaseDetailInfo> listTemp = null;
                                        switch (nBackupType)
                                        {
                                            case 1:
                                                listTemp = outInfo.listContact;
                                                break;

                                            case 2:
                                                listTemp = outInfo.listHistoryCall;
                                                break;

                                            case 3:
                                                listTemp = outInfo.listHistorySMS;
                                                break;

                                            case 4:
                                                listTemp = outInfo.listBlueTooth;
                                                break;

                                            case 5:
                                                listTemp = outInfo.listWifi;
                                                break;

                                            case 6:
                                                listTemp = outInfo.listHotPot;
                                                break;

                                            case 7:
                                                listTemp = outInfo.listRingtone;
                                                break;

                                            case 8:
                                                listTemp = outInfo.listMemo;
                                                break;

                                            case 9:
                                                listTemp = outInfo.listVoiceMemo;
                                                break;

                                            case 13:
                                                listTemp = outInfo.listWallPaper;
                                                break;

                                            case 15:
                                                listTemp = outInfo.listDesktop;
                                                break;
                                        }

                                        // A missing Size attribute makes Long.valueOf throw
                                        // NumberFormatException, failing the whole read. The md5
                                        // and share flag are not filled in for these plain
                                        // entries.
                                        if (listTemp != null)
                                        {
                                            BaseDetailInfo tempInfo = new BaseDetailInfo();
                                            tempInfo.strRemotePathFileName = parser.getAttributeValue("", "File");
                                            tempInfo.lFileSize = Long.valueOf(parser.getAttributeValue("", "Size"));
                                            listTemp.add(tempInfo);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        else if (parser.getName().equals("DelItem"))
                        {
                            // Removed paths are recorded only under a known, non-zero module whose
                            // slot exists. The path is taken as given, including null when the
                            // File attribute is absent.
                            if (outInfo != null && nBackupType != 0 && outInfo.listRemoveListInModule.get(nBackupType) != null)
                            {
                                outInfo.listRemoveListInModule.get(nBackupType).add(parser.getAttributeValue("", "File"));
                            }
                        }
                        else // 如果都不是上述项目，查看是否是节点名，如果是，改变类型
                        {
                            // Any other element name is looked up in Common.BAK_TYPE.STRING over
                            // indexes 1..15. With no match the module stays 0, which disables the
                            // following AddItem and DelItem elements.
                            nBackupType = 0;

                            String strNodeName = parser.getName();
                            for (int i = 1; i < 16; i++)
                            {
                                if (strNodeName.equals(Common.BAK_TYPE.STRING[i]))
                                {
                                    nBackupType = i;
                                    break;
                                }
                            }
                        }
                        break;
                }

                event = parser.next();
            }
        }
        catch(Exception exp)
        {
            // Every failure, whether I/O, parse or number format, lands here, so a partly read
            // outInfo can remain while the method returns false.
            bExistException = true;
            Lg.e(exp);
        }
        finally
        {
            if(fis!=null)
            {
                try
                {
                    fis.close();
                }
                catch(IOException exp)
                {
                    Lg.e(exp);
                }
            }
        }

        if( bExistException )
        {
            // A file that failed to read is passed to BrokenXMLCollector by its path, after the
            // stream above has been closed.
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
        }

        if(bTPRet)
        {
            tp.end(1, "LOGIC::BackupDetailHistoryFile::FromFile()");
        }

        // True only when the whole document parsed without an exception. An empty but well-formed
        // document also yields true.
        return !bExistException;
    }

    //------------------------------------------------------------------------------------------------------------------
    // 从文件读取备份历史信息
    //------------------------------------------------------------------------------------------------------------------
    public static boolean FromFile(ArrayListEx<BackupDetailInfo> listInfo, String strPathFileName)
    {
        // Reads every backup record of a compressed binary history and appends them to listInfo,
        // which is not cleared first. The file is decompressed to strPathFileName + ".bin" and
        // read from there; a failed decompression returns false before anything is read. Each
        // record is read in the same order DumpFile writes it, so any change to the layout must be
        // made in both methods together.
        TestPerf        tp = TestPerf.getInstance();
        boolean         bTPRet = tp.begin(1, "LOGIC::BackupDetailHistoryFile::FromFile()");

        // For example, "history.dat" is decompressed to "history.dat.bin", the same name DumpFile
        // writes before compressing.
        String          strXMLPathFileName          = strPathFileName + ".bin";
        if(!Util.DecompressFile(strPathFileName, strXMLPathFileName))
            return false;


        FileInputStream fis                         = null;
        boolean         bExistException             = false;

        try
        {
            // 1. 打开解压后的文件
            fis         = new FileInputStream(strXMLPathFileName);

            // 2. 读取文件
            int nVersionCode            = BinFileHelper.ReadInt(fis);
            // The header is the format version followed by the record count. Each record then
            // holds the time string, the mask, ten counted module lists, the removal lists and,
            // from version 5, five more counted lists.
            int nBackupDetailCount      = BinFileHelper.ReadInt(fis);
            // The records are read strictly in sequence: any count or string read wrongly shifts
            // all later fields, and the read then fails by exception or produces wrong values.
            for(int m=0; m<nBackupDetailCount; m++)
            {
                BackupDetailInfo    info            = new BackupDetailInfo();
                info.timeBackup                     = new Time();
                info.timeBackup.fromString(BinFileHelper.ReadString(fis));

                info.nBackupTypeMask                = BinFileHelper.ReadInt(fis);

                // 读取联系人的信息
                int nContactCount   = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nContactCount; n++)
                {
                    BaseDetailInfo      infoTemp        = new BaseDetailInfo();
                    LoadBaseDetail(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listContact.add(infoTemp);
                }

                // 读取历史通话记录
                int nHistoryCallCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nHistoryCallCount; n++)
                {
                    BaseDetailInfo      infoTemp        = new BaseDetailInfo();
                    LoadBaseDetail(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listHistoryCall.add(infoTemp);
                }

                // 读取历史短信记录
                int nHistorySmsCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nHistorySmsCount; n++)
                {
                    BaseDetailInfo      infoTemp        = new BaseDetailInfo();
                    LoadBaseDetail(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listHistorySMS.add(infoTemp);
                }

                // 读取WIFI
                int nWifiCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nWifiCount; n++)
                {
                    BaseDetailInfo      infoTemp        = new BaseDetailInfo();
                    LoadBaseDetail(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listWifi.add(infoTemp);
                }

                // 读取来电铃声
                int nRingtoneCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nRingtoneCount; n++)
                {
                    BaseDetailInfo      infoTemp        = new BaseDetailInfo();
                    LoadBaseDetail(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listRingtone.add(infoTemp);
                }

                // 读取音乐备忘录
                int nMusicCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nMusicCount; n++)
                {
                    MusicDetailInfo      infoTemp        = new MusicDetailInfo();
                    MusicDetailInfo.LoadFromBin(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listMusic.add(infoTemp);
                }

                // 读取图片备忘录
                int nPictureCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nPictureCount; n++)
                {
                    PictureDetailInfo      infoTemp        = new PictureDetailInfo();
                    PictureDetailInfo.LoadFromBin(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listPicture.add(infoTemp);
                }

                // 读取视频备忘录
                int nVideoCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nVideoCount; n++)
                {
                    VideoDetailInfo      infoTemp        = new VideoDetailInfo();
                    VideoDetailInfo.LoadFromBin(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listVideo.add(infoTemp);
                }

                // 读取壁纸
                int nWallPaperCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nWallPaperCount; n++)
                {
                    BaseDetailInfo      infoTemp        = new BaseDetailInfo();
                    LoadBaseDetail(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listWallPaper.add(infoTemp);
                }

                // 读取应用
                int nAppCount = BinFileHelper.ReadInt(fis);
                for(int n=0; n<nAppCount; n++)
                {
                    AppDetailInfo      infoTemp        = new AppDetailInfo();
                    AppDetailInfo.LoadFromBin(fis, infoTemp, nVersionCode);

                    if(info != null)
                        info.listApp.add(infoTemp);
                }

                // 读取删除列表
                int nRemoveListCount = BinFileHelper.ReadInt(fis);
                // A count of -1 marks a record saved with a null removal list, and the null is
                // restored. A count of 0 leaves the constructor's default sixteen slots unchanged.
                if( nRemoveListCount == -1 )
                {
                    info.listRemoveListInModule = null;
                }
                else
                {
                    for(int n=0; n<nRemoveListCount; n++)
                    {
                        int     nTempListCount  = BinFileHelper.ReadInt(fis);
                        if( nTempListCount == -1 )
                        {
                            // Stored slots overwrite the constructor's defaults at indexes 0..15
                            // and are appended past them. A per-slot count of -1 restores a null
                            // slot, which is how slot 0 round-trips.
                            if(n < info.listRemoveListInModule.size())
                            {
                                info.listRemoveListInModule.set(n, null);
                            }
                            else
                            {
                                info.listRemoveListInModule.add(null);
                            }
                        }
                        else
                        {
                            ArrayListEx<String> listTemp    = new ArrayListEx<String>();
                            for(int x=0; x<nTempListCount; x++)
                            {
                                listTemp.add(BinFileHelper.ReadString(fis));
                            }
                            if(n < info.listRemoveListInModule.size())
                            {
                                info.listRemoveListInModule.set(n, listTemp);
                            }
                            else
                            {
                                info.listRemoveListInModule.add(listTemp);
                            }
                        }
                    }
                }

                // Bluetooth, hotspot, memo, voice memo and desktop follow from version 5 on
                for(ArrayListEx<BaseDetailInfo> listTemp : Arrays.asList(info.listBlueTooth, info.listHotPot, info.listMemo, info.listVoiceMemo, info.listDesktop))
                {
                    // Files older than version 5 carry no data for these five modules; reading
                    // zero entries leaves their lists empty and keeps the stream position correct
                    // for the next record.
                    int nCount = nVersionCode >= 5 ? BinFileHelper.ReadInt(fis) : 0;
                    for(int n=0; n<nCount; n++)
                    {
                        BaseDetailInfo      infoTemp        = new BaseDetailInfo();
                        LoadBaseDetail(fis, infoTemp, nVersionCode);
                        listTemp.add(infoTemp);
                    }
                }

                // A null listInfo still reads and checks the whole file but keeps nothing.
                if(listInfo != null)
                    listInfo.add(info);
            }

            return true;
        }
        catch(Exception exp)
        {
            bExistException = true;
            Lg.e(exp);
        }
        finally
        {
            if(fis!=null)
            {
                try
                {
                    fis.close();
                }
                catch(IOException exp)
                {
                    Lg.e(exp);
                }
            }
        }


        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 转移错误文件
        //------------------------------------------------------------------------------------------------------------
        if(bExistException)
        {
            // On failure it is the decompressed ".bin" copy that is handed to BrokenXMLCollector,
            // not the compressed source file.
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strXMLPathFileName);
        }

        if(bTPRet)
        {
            tp.end(1, "LOGIC::BackupDetailHistoryFile::FromFile()");
        }

        return !bExistException;
    }


    //------------------------------------------------------------------------------------------------------------------
    // 写入
    //------------------------------------------------------------------------------------------------------------------
    public static boolean DumpFile(ArrayListEx<BackupDetailInfo>   listInfo, String strPathFileName)
    {
        // Writes the records as a binary stream to strPathFileName + ".bin", then compresses that
        // file onto strPathFileName. FromFile reads the result by decompressing it to the same
        // ".bin" name. Returns false when writing fails or when compression reports failure.
        boolean             bException          = false;

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 目前为新的方式，将二进制文件压缩写入
        //------------------------------------------------------------------------------------------------------------
        String          strBinPathFileName          = strPathFileName + ".bin";
        // Prepares the ".bin" path before the stream opens, so writing starts from a fresh file.
        Util.MakeSureExistPathAndNoExistFile(strBinPathFileName);

        File                fileDump            = new File(strBinPathFileName);
        FileOutputStream    fos                 = null;
        try
        {
            // Version 5 is written unconditionally. FromFile uses it to read the share flag of
            // each base entry (version 4 and later) and the five trailing lists (version 5).
            fos         = new FileOutputStream(fileDump);

            // 写入版本
            BinFileHelper.WriteInt(fos, 5);

            // 写入条数
            BinFileHelper.WriteInt(fos, listInfo.size());

            // The field order below must match FromFile exactly. The plain module lists write
            // their size as the count and dump every entry.
            for(BackupDetailInfo info : listInfo)
            {
                // 1. 写入时间
                BinFileHelper.WriteString(fos, info.timeBackup.toString());

                // 2. 写入备份类型
                BinFileHelper.WriteInt(fos, info.nBackupTypeMask);

                // 3. 写入联系人的信息
                BinFileHelper.WriteInt(fos, info.listContact.size());
                for(BaseDetailInfo temp : info.listContact)
                {
                    DumpBaseDetail(fos, temp);
                }

                // 4. 写入历史通话记录
                BinFileHelper.WriteInt(fos, info.listHistoryCall.size());
                for(BaseDetailInfo temp : info.listHistoryCall)
                {
                    DumpBaseDetail(fos, temp);
                }

                // 5. 写入历史短信记录
                BinFileHelper.WriteInt(fos, info.listHistorySMS.size());
                for(BaseDetailInfo temp : info.listHistorySMS)
                {
                    DumpBaseDetail(fos, temp);
                }

                // 6. 写入WIFI
                BinFileHelper.WriteInt(fos, info.listWifi.size());
                for(BaseDetailInfo temp : info.listWifi)
                {
                    DumpBaseDetail(fos, temp);
                }

                // 7. 写入来电铃声
                BinFileHelper.WriteInt(fos, info.listRingtone.size());
                for(BaseDetailInfo temp : info.listRingtone)
                {
                    DumpBaseDetail(fos, temp);
                }

                // 8.1 写入音乐备忘录 (数量)
                int     nCount  = 0;
                // For the typed lists, null entries are skipped in both the count and the data
                // pass, so the stored count always equals the number of entries actually written.
                // For example, [m1, null, m2] writes 2 followed by two entries.
                for(MusicDetailInfo temp : info.listMusic)
                {
                    if( temp != null )  nCount++;
                }
                BinFileHelper.WriteInt(fos, nCount);

                // 8.2 写入音乐备忘录
                for(MusicDetailInfo temp : info.listMusic)
                {
                    if( temp != null )  MusicDetailInfo.DumpToBin(fos, temp);
                }

                // 9.1 写入图片备忘录 (数量)
                nCount  = 0;
                for(PictureDetailInfo temp : info.listPicture)
                {
                    if( temp != null )  nCount++;
                }
                BinFileHelper.WriteInt(fos, nCount);

                // 9.2 写入图片备忘录
                for(PictureDetailInfo temp : info.listPicture)
                {
                    if( temp != null )  PictureDetailInfo.DumpToBin(fos, temp);
                }

                // 10.1 写入视频备忘录 (数量)
                nCount = 0;
                for (VideoDetailInfo temp : info.listVideo)
                {
                    if( temp != null )  nCount++;
                }
                BinFileHelper.WriteInt(fos, nCount);

                // 10.2 写入视频备忘录
                for (VideoDetailInfo temp : info.listVideo)
                {
                    if( temp != null )  VideoDetailInfo.DumpToBin(fos, temp);
                }

                // 11. 写入壁纸
                BinFileHelper.WriteInt(fos, info.listWallPaper.size());
                for(BaseDetailInfo temp : info.listWallPaper)
                {
                    DumpBaseDetail(fos, temp);
                }

                // 12.1 写入应用 (数量)
                nCount  = 0;
                for(AppDetailInfo temp : info.listApp)
                {
                    if( temp != null )  nCount++;
                }
                BinFileHelper.WriteInt(fos, nCount);

                // 12.2 写入应用
                for(AppDetailInfo temp : info.listApp)
                {
                    if( temp != null )  AppDetailInfo.DumpToBin(fos, temp);
                }

                // 13 写入删除列表
                int nRemoveListCount = info.listRemoveListInModule == null ? -1 : info.listRemoveListInModule.size();
                // -1 marks a null outer list. A count of 0 writes nothing further, and FromFile
                // then keeps its default slots.
                BinFileHelper.WriteInt(fos, nRemoveListCount);
                if(nRemoveListCount > 0)
                {
                    for(ArrayListEx<String> listTemp : info.listRemoveListInModule)
                    {
                        // Each slot is written as -1 for null, or its size followed by that many
                        // strings, so FromFile can rebuild the same null pattern. Slot 0 written
                        // by the constructor is stored as -1.
                        BinFileHelper.WriteInt(fos, listTemp==null ? -1 : listTemp.size());
                        if( listTemp != null )
                        {
                            for(String strTemp : listTemp)
                            {
                                BinFileHelper.WriteString(fos, strTemp);
                            }
                        }
                    }
                }

                // 14 Bluetooth, hotspot, memo, voice memo and desktop (added in version 5)
                for(ArrayListEx<BaseDetailInfo> listTemp : Arrays.asList(info.listBlueTooth, info.listHotPot, info.listMemo, info.listVoiceMemo, info.listDesktop))
                {
                    // These five lists come last and in this fixed order (Bluetooth, hotspot,
                    // memo, voice memo, desktop), matching FromFile's version-5 loop.
                    BinFileHelper.WriteInt(fos, listTemp.size());
                    for(BaseDetailInfo temp : listTemp)
                    {
                        DumpBaseDetail(fos, temp);
                    }
                }
            }

            fos.flush();
        }
        catch(Exception exp)
        {
            bException = true;
            Lg.e(exp);

            // The partial ".bin" file is deleted so that no truncated data is compressed later;
            // the method then returns false without compressing.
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
                catch(IOException exp)
                {
                    Lg.e(exp);
                }
            }
        }

        if(bException)
            return false;

        // The final result depends on compression: the ".bin" file is written successfully, yet
        // false is still returned if Util.Compress reports failure.
        return Util.Compress(strBinPathFileName, strPathFileName);
    }


    /**
     * Serializes one plain entry as path, size, md5 and share flag. LoadBaseDetail reads these
     * fields back in the same order.
     */
    private static void DumpBaseDetail(FileOutputStream fos, BaseDetailInfo infoTemp) throws IOException
    {
        BinFileHelper.WriteString(fos, infoTemp.strRemotePathFileName);
        BinFileHelper.WriteLong(fos, infoTemp.lFileSize);
        BinFileHelper.WriteMD5(fos, infoTemp.md5);
        BinFileHelper.WriteBoolean(fos, infoTemp.bShareStorage);
    }


    /**
     * Fills outInfo from the stream in DumpBaseDetail's order. Files older than version 4 lack the
     * share flag, so bShareStorage keeps its default value for them.
     */
    private static void LoadBaseDetail(FileInputStream fis, BaseDetailInfo outInfo, int nVersionCode) throws IOException
    {
        outInfo.strRemotePathFileName                       = BinFileHelper.ReadString(fis);
        outInfo.lFileSize                                   = BinFileHelper.ReadLong(fis);
        outInfo.md5                                         = BinFileHelper.ReadMD5(fis);

        // 版本4: 增加了分享标志
        if( nVersionCode >= 4 )
        {
            // Reading this boolean only from version 4 keeps the stream aligned. For a version 3
            // file, the next byte after the md5 belongs to the next entry, not to a share flag.
            outInfo.bShareStorage = BinFileHelper.ReadBoolean(fis);
        }
    }
}
