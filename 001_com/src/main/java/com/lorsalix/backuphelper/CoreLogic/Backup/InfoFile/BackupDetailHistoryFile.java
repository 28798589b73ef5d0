/*
 * Stores one backup's record of items added and removed for each backup type as XML, and merges
 * successive records into one. BackupDetailInfo holds a time, a type mask, fifteen item lists and
 * a per-type list of removed paths; the item lists and removal slots are numbered by type index 1
 * to 15. FromFile resets an info and streams the XML into it, with each type element choosing the
 * list that the AddItem or DelItem elements after it fill; DumpFile writes the same layout back.
 * Combine lays a later record over an earlier one: first it drops the paths the later record
 * removed, then it inserts the later items that are absent, so both records must first be sorted
 * by SortAll. The outer class wraps one info and forwards reads and writes to the static helpers.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.VideoDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

//*********************************************************************
//该类并非线程安全，外部使用时需要自己加锁                                  *
//*********************************************************************

public class BackupDetailHistoryFile
{

    /**
     * Type index n (1 to 15) names the same category everywhere: the field order below, the
     * Common.BAK_TYPE_STRING entry used as the XML element name, the removal slot
     * listRemoveListInModule.get(n), and the case number in FromFile. For example, 10 is music, 14
     * is apps and 15 is desktop.
     */
    public static class BackupDetailInfo
    {
        /**
         * Written as the Ver attribute of BACKUP. Because it is 2, the check in DumpFile always
         * passes and the REMOVE section is always written.
         */
        public static final int     VERSION_CODE = 2;
        /**
         * A single search probe that Combine's helpers reuse for every binary search. Only
         * strRemotePathFileName is set on it before each search. It is static, so it is shared by
         * every instance, and calls into Combine must be serialized across all instances, not just
         * within one.
         */
        private static BaseDetailInfo s_Finder = new BaseDetailInfo();

        public Time timeBackup;             // 当前备份的唯一时间

        /**
         * Stored as the decimal BakTypeMask attribute. FromFile parses it with Integer.valueOf, so
         * it must fit in an int.
         */
        public int  nBackupTypeMask;        // 备份类型掩码

        /**
         * The nine lists from here to listVoiceMemo, plus listWallPaper and listDesktop, hold only
         * a path and a size per item. The music, picture, video and app lists hold subtypes that
         * carry extra attributes in the XML.
         */
        public ArrayListEx<BaseDetailInfo>      listContact     ;   // 联系人
        public ArrayListEx<BaseDetailInfo>      listHistoryCall ;   // 通话记录
        public ArrayListEx<BaseDetailInfo>      listHistorySMS  ;   // 历史短信
        public ArrayListEx<BaseDetailInfo>      listBlueTooth   ;   // 蓝牙
        public ArrayListEx<BaseDetailInfo>      listWifi        ;   // Wifi热点
        public ArrayListEx<BaseDetailInfo>      listHotPot      ;   // 已保存的WIFI热点
        public ArrayListEx<BaseDetailInfo>      listRingtone    ;   // 铃声
        public ArrayListEx<BaseDetailInfo>      listMemo        ;   // 备忘录
        public ArrayListEx<BaseDetailInfo>      listVoiceMemo   ;   // 语音备忘录
        public ArrayListEx<MusicDetailInfo>     listMusic       ;   // 音乐
        public ArrayListEx<PictureDetailInfo>   listPicture     ;   // 图片
        public ArrayListEx<VideoDetailInfo>     listVideo       ;   // 视频
        public ArrayListEx<BaseDetailInfo>      listWallPaper   ;   // 壁纸
        public ArrayListEx<AppDetailInfo>       listApp         ;   // APP
        public ArrayListEx<BaseDetailInfo>      listDesktop     ;   // 备份桌面
        public ArrayListEx<ArrayListEx<String>> listRemoveListInModule; // 按备份类型下标存放的清除文件列表

        /**
         * After construction every item list is empty and non-null. The removal list always has 16
         * slots: slot 0 is null and slots 1 to 15 are empty lists.
         */
        public BackupDetailInfo()
        {
            timeBackup          = new Time();
            nBackupTypeMask     = 0;

            listContact         = new ArrayListEx<BaseDetailInfo>();
            listHistoryCall     = new ArrayListEx<BaseDetailInfo>();
            listHistorySMS      = new ArrayListEx<BaseDetailInfo>();
            listBlueTooth       = new ArrayListEx<BaseDetailInfo>();
            listWifi            = new ArrayListEx<BaseDetailInfo>();
            listHotPot          = new ArrayListEx<BaseDetailInfo>();
            listRingtone        = new ArrayListEx<BaseDetailInfo>();
            listMemo            = new ArrayListEx<BaseDetailInfo>();
            listVoiceMemo       = new ArrayListEx<BaseDetailInfo>();
            listMusic           = new ArrayListEx<MusicDetailInfo>();
            listPicture         = new ArrayListEx<PictureDetailInfo>();
            listVideo           = new ArrayListEx<VideoDetailInfo>();
            listWallPaper       = new ArrayListEx<BaseDetailInfo>();
            listApp             = new ArrayListEx<AppDetailInfo>();
            listDesktop         = new ArrayListEx<BaseDetailInfo>();

            listRemoveListInModule = new ArrayListEx<ArrayListEx<String>>();

            // 下标0不对应任何备份类型
            listRemoveListInModule.add(null);

            // 每种备份类型一个清除列表
            for (int i = 1; i < 16; ++i)
            {
                // Combine calls get(1) to get(15) and iterates each result, and FromFile appends
                // to them. These slots must therefore stay non-null, and the list must keep at
                // least 16 entries.
                listRemoveListInModule.add(new ArrayListEx<String>());
            }
        }

        /**
         * Empties the time, the mask and the fifteen item lists in place, so anyone holding a
         * reference to one of these list objects sees it emptied. The removal lists are left as
         * they are, which is why FromFile clears them separately.
         */
        public void Reset()
        {
            timeBackup.reset();
            nBackupTypeMask     = 0;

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

        /**
         * Deep-copies the record. Each item is copied through its own Clone, the Time is cloned,
         * and each removal slot gets a new list holding the same String references. Null slots
         * stay null, so slot 0 remains null in the copy.
         */
        public BackupDetailInfo Clone()
        {
            // The empty lists that this constructor allocates are replaced one by one below with
            // the cloned lists.
            BackupDetailInfo newInfo = new BackupDetailInfo();

            newInfo.timeBackup      = timeBackup.clone();
            newInfo.nBackupTypeMask = nBackupTypeMask;

            newInfo.listContact         = CloneBaseInfoList(listContact);
            newInfo.listHistoryCall     = CloneBaseInfoList(listHistoryCall);
            newInfo.listHistorySMS      = CloneBaseInfoList(listHistorySMS);
            newInfo.listBlueTooth       = CloneBaseInfoList(listBlueTooth);
            newInfo.listWifi            = CloneBaseInfoList(listWifi);
            newInfo.listHotPot          = CloneBaseInfoList(listHotPot);
            newInfo.listRingtone        = CloneBaseInfoList(listRingtone);
            newInfo.listMemo            = CloneBaseInfoList(listMemo);
            newInfo.listVoiceMemo       = CloneBaseInfoList(listVoiceMemo);
            newInfo.listMusic           = CloneMusicInfoList(listMusic);
            newInfo.listPicture         = ClonePictureInfoList(listPicture);
            newInfo.listVideo           = CloneVideoInfoList(listVideo);
            newInfo.listWallPaper       = CloneBaseInfoList(listWallPaper);
            newInfo.listApp             = CloneAppInfoList(listApp);
            newInfo.listDesktop         = CloneBaseInfoList(listDesktop);

            newInfo.listRemoveListInModule = new ArrayListEx<ArrayListEx<String>>();
            int nCount = listRemoveListInModule.size();

            // Copies every slot, including slot 0. A source holding a different number of slots
            // yields a copy with that same number.
            for(int i = 0; i < nCount; ++i)
            {
                ArrayListEx<String> listNew = new ArrayListEx<String>();
                ArrayListEx<String> listSrc = listRemoveListInModule.get(i);
                if (listSrc == null)
                {
                    newInfo.listRemoveListInModule.add(null);
                    continue;
                }

                for (String temp : listSrc)
                {
                    listNew.add(temp);
                }

                newInfo.listRemoveListInModule.add(listNew);
            }


            return newInfo;
        }

        /**
         * A null source gives a null result. Otherwise items are cloned one by one in source
         * order, so a list sorted before cloning stays sorted in the copy.
         */
        private static ArrayListEx<BaseDetailInfo> CloneBaseInfoList(ArrayListEx<BaseDetailInfo> listSrc)
        {
            ArrayListEx<BaseDetailInfo> listInfo;
            if (listSrc == null)
            {
                listInfo = null;
            }
            else
            {
                listInfo = new ArrayListEx<BaseDetailInfo>();

                for(BaseDetailInfo info : listSrc)
                {
                    listInfo.add(info.Clone());
                }
            }
            return listInfo;
        }

        /**
         * Works the same way as CloneBaseInfoList, but keeps the MusicDetailInfo element type so
         * the result can be assigned back to listMusic.
         */
        private static ArrayListEx<MusicDetailInfo> CloneMusicInfoList(ArrayListEx<MusicDetailInfo> listSrc)
        {
            ArrayListEx<MusicDetailInfo> listInfo;
            if (listSrc == null)
            {
                listInfo = null;
            }
            else
            {
                listInfo = new ArrayListEx<MusicDetailInfo>();

                for(MusicDetailInfo info : listSrc)
                {
                    listInfo.add(info.Clone());
                }
            }
            return listInfo;
        }

        /**
         * Works the same way for pictures: a null source gives null, and otherwise each item is
         * copied with its own Clone.
         */
        private static ArrayListEx<PictureDetailInfo> ClonePictureInfoList(ArrayListEx<PictureDetailInfo> listSrc)
        {
            ArrayListEx<PictureDetailInfo> listInfo;
            if (listSrc == null)
            {
                listInfo = null;
            }
            else
            {
                listInfo = new ArrayListEx<PictureDetailInfo>();

                for(PictureDetailInfo info : listSrc)
                {
                    listInfo.add(info.Clone());
                }
            }
            return listInfo;
        }

        /**
         * Works the same way for videos, keeping source order.
         */
        private static ArrayListEx<VideoDetailInfo> CloneVideoInfoList(ArrayListEx<VideoDetailInfo> listSrc)
        {
            ArrayListEx<VideoDetailInfo> listInfo;
            if (listSrc == null)
            {
                listInfo = null;
            }
            else
            {
                listInfo = new ArrayListEx<VideoDetailInfo>();

                for(VideoDetailInfo info : listSrc)
                {
                    listInfo.add(info.Clone());
                }
            }
            return listInfo;
        }

        /**
         * Works the same way for apps. What AppDetailInfo.Clone copies of dataInfo depends on that
         * class.
         */
        private static ArrayListEx<AppDetailInfo> CloneAppInfoList(ArrayListEx<AppDetailInfo> listSrc)
        {
            ArrayListEx<AppDetailInfo> listInfo;
            if (listSrc == null)
            {
                listInfo = null;
            }
            else
            {
                listInfo = new ArrayListEx<AppDetailInfo>();

                for(AppDetailInfo info : listSrc)
                {
                    listInfo.add(info.Clone());
                }
            }
            return listInfo;
        }

        // 先按下一次备份的清除列表移除条目，再加入下一次备份中尚不存在的条目
        // 外部执行时确保两个信息列表已经排序
        public void Combine(BackupDetailInfo infoNext)
        {
            // 过滤
            FliterDetailInfoList(listContact        ,infoNext.listRemoveListInModule.get(1));
            // The removal slot number always matches the type index of the list it filters. Slot 2
            // holds removed call-history paths, slot 14 holds removed app paths, and so on.
            FliterDetailInfoList(listHistoryCall    ,infoNext.listRemoveListInModule.get(2));
            FliterDetailInfoList(listHistorySMS     ,infoNext.listRemoveListInModule.get(3));
            FliterDetailInfoList(listBlueTooth      ,infoNext.listRemoveListInModule.get(4));
            FliterDetailInfoList(listWifi           ,infoNext.listRemoveListInModule.get(5));
            FliterDetailInfoList(listHotPot         ,infoNext.listRemoveListInModule.get(6));
            FliterDetailInfoList(listRingtone       ,infoNext.listRemoveListInModule.get(7));
            FliterDetailInfoList(listMemo           ,infoNext.listRemoveListInModule.get(8));
            FliterDetailInfoList(listVoiceMemo      ,infoNext.listRemoveListInModule.get(9));
            FliterDetailInfoList(listMusic          ,infoNext.listRemoveListInModule.get(10));
            FliterDetailInfoList(listPicture        ,infoNext.listRemoveListInModule.get(11));
            FliterDetailInfoList(listVideo          ,infoNext.listRemoveListInModule.get(12));
            FliterDetailInfoList(listWallPaper      ,infoNext.listRemoveListInModule.get(13));
            FliterDetailInfoList(listApp            ,infoNext.listRemoveListInModule.get(14));
            FliterDetailInfoList(listDesktop        ,infoNext.listRemoveListInModule.get(15));

            // 合并
            CombinDetailInfoList(listContact        ,infoNext.listContact        );
            // Merging runs only after all filtering. A path that infoNext both removes and re-adds
            // therefore ends up present. For example, the old list [a,b] with next removing a and
            // adding a becomes [b] after filtering, then [a,b] after merging. The inserted object
            // is infoNext's own item, not a copy, so afterwards both records share it.
            CombinDetailInfoList(listHistoryCall    ,infoNext.listHistoryCall    );
            CombinDetailInfoList(listHistorySMS     ,infoNext.listHistorySMS     );
            CombinDetailInfoList(listBlueTooth      ,infoNext.listBlueTooth      );
            CombinDetailInfoList(listWifi           ,infoNext.listWifi           );
            CombinDetailInfoList(listHotPot         ,infoNext.listHotPot         );
            CombinDetailInfoList(listRingtone       ,infoNext.listRingtone       );
            CombinDetailInfoList(listMemo           ,infoNext.listMemo           );
            CombinDetailInfoList(listVoiceMemo      ,infoNext.listVoiceMemo      );
            CombinDetailInfoList(listMusic          ,infoNext.listMusic          );
            CombinDetailInfoList(listPicture        ,infoNext.listPicture        );
            CombinDetailInfoList(listVideo          ,infoNext.listVideo          );
            CombinDetailInfoList(listWallPaper      ,infoNext.listWallPaper      );
            CombinDetailInfoList(listApp            ,infoNext.listApp            );
            CombinDetailInfoList(listDesktop        ,infoNext.listDesktop        );
        }

        /**
         * Sorts each of the fifteen item lists in place with BaseDetailInfo.s_Comparator. This
         * must run on both records before Combine, because both helpers use binary search. The
         * removal lists are not sorted, since Filter searches for each removed name on its own.
         */
        public void SortAll()
        {
            Collections.sort(listContact        ,BaseDetailInfo.s_Comparator);
            Collections.sort(listHistoryCall    ,BaseDetailInfo.s_Comparator);
            Collections.sort(listHistorySMS     ,BaseDetailInfo.s_Comparator);
            Collections.sort(listBlueTooth      ,BaseDetailInfo.s_Comparator);
            Collections.sort(listWifi           ,BaseDetailInfo.s_Comparator);
            Collections.sort(listHotPot         ,BaseDetailInfo.s_Comparator);
            Collections.sort(listRingtone       ,BaseDetailInfo.s_Comparator);
            Collections.sort(listMemo           ,BaseDetailInfo.s_Comparator);
            Collections.sort(listVoiceMemo      ,BaseDetailInfo.s_Comparator);
            Collections.sort(listMusic          ,BaseDetailInfo.s_Comparator);
            Collections.sort(listPicture        ,BaseDetailInfo.s_Comparator);
            Collections.sort(listVideo          ,BaseDetailInfo.s_Comparator);
            Collections.sort(listWallPaper      ,BaseDetailInfo.s_Comparator);
            Collections.sort(listApp            ,BaseDetailInfo.s_Comparator);
            Collections.sort(listDesktop        ,BaseDetailInfo.s_Comparator);
        }

        // 外部执行时确保两个信息列表已经排序
        private static void CombinDetailInfoList(ArrayListEx listDstInfo,ArrayListEx listSrcInfo)
        {
            // Each source item costs one binary search in the destination plus, when it is absent,
            // an insert that shifts later elements. The destination grows during the loop, but the
            // source is only read.
            for(int i = 0; i < listSrcInfo.size(); ++i)
            {
                BaseDetailInfo srcInfo = (BaseDetailInfo)listSrcInfo.get(i);
                s_Finder.strRemotePathFileName = srcInfo.strRemotePathFileName;
                // Collections.binarySearch returns the match index, or -(insertion point) - 1 when
                // there is no match. A result of -3, for example, means insertion point 2, and
                // inserting there keeps the destination in comparator order for the next search.
                int nIndex =
                        Collections.binarySearch(listDstInfo,s_Finder,BaseDetailInfo.s_Comparator);
                // When an equal key already exists, the destination's existing entry is kept and
                // the source entry is skipped. The older record's data wins for duplicate paths.
                if (nIndex < 0)
                {
                    // 不存在时按顺序插入
                    listDstInfo.add(-(nIndex + 1),srcInfo);
                }
            }
        }

        /**
         * Each removed path costs one binary search and deletes at most one matching entry. Names
         * that are not found are ignored, and an empty removal list leaves the destination
         * unchanged. The removal list must not be null, because the for-each loop dereferences it.
         */
        private static void FliterDetailInfoList(ArrayListEx listDstInfo,ArrayListEx<String> listRemovePathFileName)
        {

            for( String temp : listRemovePathFileName)
            {
                s_Finder.strRemotePathFileName = temp;
                int nIndex =
                        Collections.binarySearch(listDstInfo,s_Finder,BaseDetailInfo.s_Comparator);
                if (nIndex >= 0)
                {
                    // Removing by index keeps the remaining elements in order, so later searches
                    // in this loop still work on a sorted list.
                    listDstInfo.remove(nIndex);
                }
            }
        }
    };

    /**
     * The wrapped record. It can be null only through the second constructor. GetInfoDuplicate and
     * the static FromFile accept null, while the time, mask and app getters dereference it.
     */
    private BackupDetailInfo m_DetailInfo;

    public BackupDetailHistoryFile()
    {
        m_DetailInfo = new BackupDetailInfo();
    }

    /**
     * Stores the caller's object itself, so later FromFile calls through this wrapper refill the
     * caller's lists.
     */
    public BackupDetailHistoryFile(BackupDetailInfo info)
    {
        m_DetailInfo = info;
    }

    /**
     * Returns the live record: changes made through it affect this wrapper and anything that later
     * dumps it.
     */
    public BackupDetailInfo GetInfo()
    {
        return m_DetailInfo;
    }

    /**
     * Returns a deep copy made by Clone, independent of later changes to the wrapped record, or
     * null when no record is wrapped.
     */
    public BackupDetailInfo GetInfoDuplicate()
    {
        return m_DetailInfo == null ? null : m_DetailInfo.Clone();
    }

    public Time GetTime()
    {
        return m_DetailInfo.timeBackup;
    }

    /**
     * Returns a copy of the backup time, so the caller can change it without touching the record.
     */
    public Time GetTimeDuplicate()
    {
        return m_DetailInfo.timeBackup.clone();
    }

    /**
     * Widens the int mask to long. The value is unchanged.
     */
    public long GetBackupTypeMask()
    {
        return m_DetailInfo.nBackupTypeMask;
    }

    /**
     * Scans listApp linearly and returns true at the first entry whose package name and version
     * name both equal the arguments exactly. Each entry's strPackageName must be non-null for
     * equals to be called on it. An empty app list returns false.
     */
    public boolean AppIsBackup(String strPackageName,String strVersionName)
    {
        for (AppDetailInfo temp : m_DetailInfo.listApp)
        {
            if (temp.strPackageName.equals(strPackageName) && temp.strVersion.equals(strVersionName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the wrapped record from the file, replacing its previous contents. The return value
     * has the same meaning as in the static overload.
     */
    public boolean FromFile(String strPathFileName)
    {
        return BackupDetailHistoryFile.FromFile(m_DetailInfo,strPathFileName);
    }

    /**
     * Returns true only when the whole document parsed without any exception. A null info is
     * allowed: the file is still parsed item by item, and only the storing steps are skipped.
     * After a failure the info keeps whatever was added before the exception, and the file path is
     * passed to BrokenXMLCollector.
     */
    public static boolean FromFile(BackupDetailInfo info,String strPathFileName)
    {
        boolean bExistException = false;

        if (info != null)
        {
            // The time, the mask, the item lists and the removal lists are all reset before
            // reading.
            info.Reset();
            // Reset leaves the removal lists alone, so they are emptied here. Otherwise DelItem
            // paths from an earlier load would pile up with the new ones.
            for (ArrayListEx<String> listRemove : info.listRemoveListInModule)
            {
                if (listRemove != null)
                {
                    listRemove.clear();
                }
            }
        }

        XmlPullParser parser = Xml.newPullParser();
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(strPathFileName);
            parser.setInput(in,"UTF-8");
            int eventType   = parser.getEventType();
            // Holds the type index of the most recent type element, with 0 meaning no known type
            // yet. It decides which list each later AddItem or DelItem belongs to.
            int nBackupType = 0;
            int nVersionCode = 1;
            String strValue;
            // Only START_TAG events are handled. End tags are ignored, so nBackupType keeps its
            // value after a type element closes until the next start tag that is neither AddItem
            // nor DelItem.
            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                    {
                        // The root element sets no type index. A Ver value that is not a number
                        // makes Integer.valueOf throw, which fails the whole read.
                        if(parser.getName().equals("BACKUP"))
                        {
                            nBackupType = 0;

                            strValue = parser.getAttributeValue("","Ver");
                            if(strValue != null)
                            {
                                nVersionCode = Integer.valueOf(strValue);
                            }

                            strValue = parser.getAttributeValue("","Time");
                            if (info != null)
                            {
                                info.timeBackup.fromString(strValue);
                            }

                            strValue = parser.getAttributeValue("","BakTypeMask");
                            if (info != null)
                            {
                                // When info is non-null, a missing or non-numeric BakTypeMask
                                // makes Integer.valueOf throw, and the read fails. With a null
                                // info this attribute is never parsed.
                                info.nBackupTypeMask = Integer.valueOf(strValue);
                            }
                        }
                        else if (parser.getName().equals("AddItem"))
                        {
                            // File and Size are read for every AddItem before the type is checked.
                            // Even an item under no known type must therefore carry a numeric
                            // Size, or Long.valueOf throws and the read fails.
                            String strTempPathFileName = parser.getAttributeValue("", "File");
                            long lTempFileSize = Long.valueOf(parser.getAttributeValue("", "Size"));

                            ArrayListEx<BaseDetailInfo>    listTemp;
                            // Types 10, 11, 12 and 14 build subtypes from their extra attributes.
                            // Every other type index falls to the default branch, which keeps only
                            // the path and size.
                            switch(nBackupType)
                            {
                            case 10:
                            {
                                MusicDetailInfo      infoMusic;
                                infoMusic = new MusicDetailInfo();
                                infoMusic.strRemotePathFileName = strTempPathFileName;
                                infoMusic.lFileSize = lTempFileSize;

                                infoMusic.strFileName   = parser.getAttributeValue("", "Name");
                                infoMusic.strGPSLatitude = parser.getAttributeValue("", "Latitude");
                                infoMusic.strGPSLongitude = parser.getAttributeValue("", "Longitude");
                                // Music items must carry numeric Time and Duration attributes, in
                                // the same set that DumpFile writes for listMusic.
                                infoMusic.lTime     = Long.valueOf(parser.getAttributeValue("", "Time"));
                                infoMusic.lDuration = Long.valueOf(parser.getAttributeValue("", "Duration"));

                                if (info != null)
                                {
                                    info.listMusic.add(infoMusic);
                                }
                            }
                                break;
                            case 11:
                            {
                                PictureDetailInfo infoPic;
                                infoPic = new PictureDetailInfo();
                                infoPic.strRemotePathFileName = strTempPathFileName;
                                infoPic.lFileSize   = lTempFileSize;

                                infoPic.strFileName     = parser.getAttributeValue("", "Name");
                                infoPic.strGPSLatitude  = parser.getAttributeValue("", "Latitude");
                                infoPic.strGPSLongitude = parser.getAttributeValue("", "Longitude");
                                // Picture items need numeric Time, Width and Height. Name,
                                // Latitude and Longitude are stored as read, and may be null if
                                // absent.
                                infoPic.lTime           = Long.valueOf(parser.getAttributeValue("", "Time"));
                                infoPic.nWidth          = Integer.valueOf(parser.getAttributeValue("", "Width"));
                                infoPic.nHeight         = Integer.valueOf(parser.getAttributeValue("", "Height"));

                                if (info != null)
                                {
                                    info.listPicture.add(infoPic);
                                }
                            }
                                break;
                            case 12:
                            {
                                VideoDetailInfo infoVideo;
                                infoVideo = new VideoDetailInfo();
                                infoVideo.strRemotePathFileName = strTempPathFileName;
                                infoVideo.lFileSize = lTempFileSize;

                                infoVideo.strFileName   = parser.getAttributeValue("", "Name");
                                infoVideo.strGPSLatitude  = parser.getAttributeValue("", "Latitude");
                                infoVideo.strGPSLongitude = parser.getAttributeValue("", "Longitude");
                                // Video items need all five numeric attributes, Time, Width,
                                // Height, Duration, ThumbWidth and ThumbHeight, to be present and
                                // parseable.
                                infoVideo.lTime         = Long.valueOf(parser.getAttributeValue("", "Time"));
                                infoVideo.nWidth        = Integer.valueOf(parser.getAttributeValue("", "Width"));
                                infoVideo.nHeight       = Integer.valueOf(parser.getAttributeValue("", "Height"));
                                infoVideo.lDuration     = Long.valueOf(parser.getAttributeValue("", "Duration"));
                                infoVideo.nThumbWidth   = Integer.valueOf(parser.getAttributeValue("", "ThumbWidth"));
                                infoVideo.nThumbHeight  = Integer.valueOf(parser.getAttributeValue("", "ThumbHeight"));

                                if (info != null)
                                {
                                    info.listVideo.add(infoVideo);
                                }
                            }
                            break;
                            case 14:
                            {
                                AppDetailInfo           infoApp;
                                infoApp = new AppDetailInfo();
                                infoApp.strRemotePathFileName = strTempPathFileName;
                                infoApp.lFileSize = lTempFileSize;

                                infoApp.strAppName      = parser.getAttributeValue("", "Name");
                                infoApp.strPackageName  = parser.getAttributeValue("", "PkgName");
                                infoApp.strVersion      = parser.getAttributeValue("", "VerName");
                                infoApp.nVersionCode    = Integer.valueOf(parser.getAttributeValue("", "VerCode"));

                                // A missing DataFile attribute gives null here, and the equals
                                // call below then throws, failing the read.
                                infoApp.dataInfo.strRemotePathFileName = parser.getAttributeValue("","DataFile");
                                // DumpFile writes the literal text "null" when an app has no data
                                // file, and this maps it back to a null path. A stored path
                                // spelled exactly "null" also comes back as null.
                                if (infoApp.dataInfo.strRemotePathFileName.equals("null"))
                                {
                                    infoApp.dataInfo.strRemotePathFileName = null;
                                }
                                // Parsed as Long, matching the long value that DumpFile writes.
                                infoApp.dataInfo.lFileSize             = Long.valueOf(parser.getAttributeValue("","DataSize"));

                                if (info != null)
                                {
                                    info.listApp.add(infoApp);
                                }
                            }
                            break;
                            default:
                            {
                                if (info != null)
                                {
                                    // Types 1 to 9, 13 and 15 choose their plain list. An index of
                                    // 0, or any value without a case, leaves listTemp null, so the
                                    // item is parsed but dropped.
                                    listTemp = null;
                                    switch(nBackupType)
                                    {
                                        case 1      : listTemp = info.listContact       ; break;
                                        case 2      : listTemp = info.listHistoryCall   ; break;
                                        case 3      : listTemp = info.listHistorySMS    ; break;
                                        case 4      : listTemp = info.listBlueTooth     ; break;
                                        case 5      : listTemp = info.listWifi          ; break;
                                        case 6      : listTemp = info.listHotPot        ; break;
                                        case 7      : listTemp = info.listRingtone      ; break;
                                        case 8      : listTemp = info.listMemo          ; break;
                                        case 9      : listTemp = info.listVoiceMemo     ; break;
                                        case 13     : listTemp = info.listWallPaper     ; break;
                                        case 15     : listTemp = info.listDesktop       ; break;
                                    }
                                    if (listTemp != null)
                                    {
                                        BaseDetailInfo infoBase;
                                        infoBase = new BaseDetailInfo();
                                        infoBase.strRemotePathFileName = strTempPathFileName;
                                        infoBase.lFileSize             = lTempFileSize;
                                        listTemp.add(infoBase);
                                    }
                                }
                            }
                            break;
                            }

                        }
                        else if (parser.getName().equals("DelItem"))
                        {
                            if (info != null)
                            {
                                // nBackupType is always 0 to 15 here, because only the loop below
                                // sets it to a non-zero value, so get() stays within the 16 slots.
                                // DelItem elements outside any known type are skipped.
                                if (nBackupType != 0 && info.listRemoveListInModule.get(nBackupType) != null)
                                {
                                    info.listRemoveListInModule.get(nBackupType).add(parser.getAttributeValue("", "File"));
                                }
                            }
                        }
                        else
                        {
                            // Any other start tag, including ADD_IN and REMOVE, first clears the
                            // type index. It then sets the index to the first value from 1 to 15
                            // whose BAK_TYPE_STRING equals the tag name, and leaves it at 0 when
                            // none matches.
                            nBackupType = 0;
                            String strNodeName = parser.getName();
                            for (int i = 1; i < 16; ++i)
                            {
                                if (strNodeName.equals(Common.BAK_TYPE_STRING[i]))
                                {
                                    nBackupType = i;
                                    break;
                                }
                            }
                        }



                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // next() can throw on malformed XML. That exception leaves the loop and is treated
                // as a failed read.
                eventType = parser.next();
            }
        }
        catch (Exception ex)
        {
            // Every exception is caught here: I/O errors, XML errors, number-format errors and
            // null dereferences.
            ex.printStackTrace();
            bExistException = true;
        }
        finally
        {
            if(in!=null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (bExistException)
        {
            // Runs after the finally block has closed the input stream, so the file is no longer
            // held open when its path is handed over.
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
        }

        return bExistException == false;
    }

    /**
     * Writes the wrapped record to the path. The return value has the same meaning as in the
     * static overload.
     */
    public boolean DumpFile(String strPathFileName)
    {
        return BackupDetailHistoryFile.DumpFile(m_DetailInfo,strPathFileName);
    }

    /**
     * Writes BACKUP (Ver, Time, BakTypeMask), then ADD_IN with one element per non-empty item list
     * holding AddItem children, then REMOVE with DelItem children. Returns true when every step
     * succeeded. On any exception, including a null info, the file is deleted and false is
     * returned.
     */
    public static boolean DumpFile(BackupDetailInfo info,String strPathFileName)
    {
        boolean bExistException = false;
        File pathFile = null;

        // When the helper returns false, the file's existing content is cleared before the stream
        // below reopens it for writing.
        if (Util.MakeSureExistPathAndNoExistFile(strPathFileName) == false)
        {
            Util.ClearFileContent(strPathFileName);
        }

        FileOutputStream out = null;
        try
        {
            // pathFile is set before the stream is opened, so the finally block can delete the
            // file even when opening the stream fails.
            pathFile = new File(strPathFileName);
            out = new FileOutputStream(pathFile);
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setOutput(out,"UTF-8");

            // Declares UTF-8 with standalone set to true. FromFile also sets its input to UTF-8,
            // so the two sides agree on the encoding.
            serializer.startDocument("UTF-8",true);
            serializer.startTag(null,"BACKUP");

                serializer.attribute(null,"Ver",String.valueOf(BackupDetailInfo.VERSION_CODE));
                serializer.attribute(null,"Time",info.timeBackup.toString());
                serializer.attribute(null,"BakTypeMask",String.valueOf(info.nBackupTypeMask));


                // Type elements are written in index order 1 to 15, and only for non-empty lists.
                // An empty list leaves no element, and FromFile's Reset already gives an empty
                // list for a type with no element.
                serializer.startTag(null,"ADD_IN");

                    if (info.listContact.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[1]);
                        DumpList(serializer,info.listContact);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[1]);
                    }

                    if (info.listHistoryCall.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[2]);
                        DumpList(serializer,info.listHistoryCall);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[2]);
                    }

                    if (info.listHistorySMS.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[3]);
                        DumpList(serializer,info.listHistorySMS);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[3]);
                    }

                    if (info.listBlueTooth.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[4]);
                        DumpList(serializer,info.listBlueTooth);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[4]);
                    }

                    if (info.listWifi.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[5]);
                        DumpList(serializer,info.listWifi);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[5]);
                    }

                    if (info.listHotPot.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[6]);
                        DumpList(serializer,info.listHotPot);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[6]);
                    }

                    if (info.listRingtone.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[7]);
                        DumpList(serializer,info.listRingtone);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[7]);
                    }

                    if (info.listMemo.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[8]);
                        DumpList(serializer,info.listMemo);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[8]);
                    }

                    if (info.listVoiceMemo.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[9]);
                        DumpList(serializer,info.listVoiceMemo);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[9]);
                    }

                    if (info.listMusic.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[10]);

                        // Music is written inline rather than through DumpList because it needs
                        // extra attributes. These are the same ones FromFile's case 10 parses.
                        for( MusicDetailInfo temp : info.listMusic)
                        {
                            serializer.startTag(null,"AddItem");

                                serializer.attribute(null,"File",temp.strRemotePathFileName);
                                serializer.attribute(null,"Size",String.valueOf(temp.lFileSize));

                                serializer.attribute(null,"Name",temp.strFileName);
                                serializer.attribute(null,"Latitude",temp.strGPSLatitude);
                                serializer.attribute(null,"Longitude",temp.strGPSLongitude);
                                serializer.attribute(null,"Time",String.valueOf(temp.lTime));
                                serializer.attribute(null,"Duration",String.valueOf(temp.lDuration));

                            serializer.endTag(null,"AddItem");
                        }

                        serializer.endTag(null,Common.BAK_TYPE_STRING[10]);
                    }

                    if (info.listPicture.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[11]);

                        // The attribute set written here must match what FromFile's case 11
                        // parses. An attribute dropped here would make the numeric parse there
                        // fail.
                        for( PictureDetailInfo temp : info.listPicture)
                        {
                            serializer.startTag(null,"AddItem");

                                serializer.attribute(null,"File",temp.strRemotePathFileName);
                                serializer.attribute(null,"Size",String.valueOf(temp.lFileSize));

                                serializer.attribute(null,"Name",temp.strFileName);
                                serializer.attribute(null,"Latitude",temp.strGPSLatitude);
                                serializer.attribute(null,"Longitude",temp.strGPSLongitude);
                                serializer.attribute(null,"Time",String.valueOf(temp.lTime));
                                serializer.attribute(null,"Width",String.valueOf(temp.nWidth));
                                serializer.attribute(null,"Height",String.valueOf(temp.nHeight));

                            serializer.endTag(null,"AddItem");
                        }

                        serializer.endTag(null,Common.BAK_TYPE_STRING[11]);
                    }

                    if (info.listVideo.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[12]);

                        // The nine video attributes here match case 12 of FromFile one for one.
                        for(VideoDetailInfo temp : info.listVideo)
                        {
                            serializer.startTag(null,"AddItem");

                                serializer.attribute(null,"File",temp.strRemotePathFileName);
                                serializer.attribute(null,"Size",String.valueOf(temp.lFileSize));

                                serializer.attribute(null,"Name",temp.strFileName);
                                serializer.attribute(null,"Latitude",temp.strGPSLatitude);
                                serializer.attribute(null,"Longitude",temp.strGPSLongitude);
                                serializer.attribute(null,"Time",String.valueOf(temp.lTime));
                                serializer.attribute(null,"Width",String.valueOf(temp.nWidth));
                                serializer.attribute(null,"Height",String.valueOf(temp.nHeight));
                                serializer.attribute(null,"Duration",String.valueOf(temp.lDuration));
                                serializer.attribute(null,"ThumbWidth",String.valueOf(temp.nThumbWidth));
                                serializer.attribute(null,"ThumbHeight",String.valueOf(temp.nThumbHeight));

                            serializer.endTag(null,"AddItem");
                        }

                        serializer.endTag(null,Common.BAK_TYPE_STRING[12]);
                    }

                    if (info.listWallPaper.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[13]);
                        DumpList(serializer,info.listWallPaper);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[13]);
                    }

                    if (info.listApp.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[14]);

                        for( AppDetailInfo temp : info.listApp)
                        {
                            serializer.startTag(null,"AddItem");

                                serializer.attribute(null,"File",temp.strRemotePathFileName);
                                serializer.attribute(null,"Size",String.valueOf(temp.lFileSize));

                                serializer.attribute(null,"Name",temp.strAppName);
                                serializer.attribute(null,"PkgName",temp.strPackageName);
                                serializer.attribute(null,"VerName",temp.strVersion);
                                serializer.attribute(null,"VerCode",String.valueOf(temp.nVersionCode));
                                // A null data path is written as the literal text "null", which
                                // FromFile turns back into null.
                                serializer.attribute(null,"DataFile",temp.dataInfo.strRemotePathFileName == null ? "null" : temp.dataInfo.strRemotePathFileName);
                                serializer.attribute(null,"DataSize",String.valueOf(temp.dataInfo.lFileSize));

                            serializer.endTag(null,"AddItem");
                        }

                        serializer.endTag(null,Common.BAK_TYPE_STRING[14]);
                    }

                    if (info.listDesktop.isEmpty() == false)
                    {
                        serializer.startTag(null,Common.BAK_TYPE_STRING[15]);
                        DumpList(serializer,info.listDesktop);
                        serializer.endTag(null,Common.BAK_TYPE_STRING[15]);
                    }

                serializer.endTag(null,"ADD_IN");


                // With VERSION_CODE at 2 this block always runs. For each type 1 to 15 whose
                // removal list is non-empty, it writes one DelItem per path in stored order.
                if (BackupDetailInfo.VERSION_CODE > 1)
                {
                    serializer.startTag(null,"REMOVE");

                        int                     nLength;
                        int                     i,n;
                        ArrayListEx<String>     listRemovePath;
                        // Starts at 1, so slot 0, which is always null from the constructor, is
                        // never read.
                        for (n = 1; n < 16; ++n)
                        {
                            listRemovePath = info.listRemoveListInModule.get(n);
                            if (listRemovePath != null && listRemovePath.isEmpty() == false)
                            {
                                serializer.startTag(null, Common.BAK_TYPE_STRING[n]);

                                nLength = listRemovePath.size();
                                for (i = 0; i < nLength; ++i)
                                {
                                    serializer.startTag(null, "DelItem");
                                    serializer.attribute(null, "File", listRemovePath.get(i));
                                    serializer.endTag(null, "DelItem");
                                }

                                serializer.endTag(null, Common.BAK_TYPE_STRING[n]);
                            }
                        }
                    serializer.endTag(null,"REMOVE");
                }

            serializer.endTag(null,"BACKUP");
            serializer.endDocument();

            // Flushes the buffered XML to the stream before the finally block closes it.
            out.flush();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            bExistException = true;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }


            // A failed write deletes the partial file. pathFile is null only if the exception came
            // before the File object was created.
            if (bExistException && pathFile != null)
            {
                pathFile.delete();
            }
        }

        return bExistException == false;
    }

    /**
     * Writes only the File and Size attributes. These are exactly what FromFile's default branch
     * reads back for the plain-typed lists.
     */
    private static void DumpList(XmlSerializer serializer,ArrayListEx<BaseDetailInfo> list) throws IllegalArgumentException, IllegalStateException, IOException
    {
        for( BaseDetailInfo temp : list)
        {
            serializer.startTag(null,"AddItem");
            serializer.attribute(null,"File",temp.strRemotePathFileName);
            serializer.attribute(null,"Size",String.valueOf(temp.lFileSize));
            serializer.endTag(null,"AddItem");
        }
    }

};
