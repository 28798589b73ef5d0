/*
 * Describes what one backup contains, per data category. Contacts, SMS and call history carry
 * record lists; Bluetooth, Wi-Fi, hotspot, memo, voice memo, wallpaper and desktop each carry a
 * single UUID; ringtones, music, pictures, videos and apps carry lists of per-file descriptors
 * derived from BackupDesc. Every field starts null. clone and copyFrom apply one rule to each
 * field: a null source clears the target, a null target receives a clone, otherwise the existing
 * object is updated in place.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;

import java.util.Comparator;

public class BackupDescSet implements Cloneable, Copyable
{
    /**
     * Shared base of the per-record and per-file descriptors, linking an entry to its backup task
     * by UUID and to a file path.
     */
    public static class BackupDesc
    {
        public static class BackupDescComparator implements Comparator<BackupDesc>
        {
            /**
             * Orders descriptors by task UUID through AlgoUUID.compareTo; p1's uuidTask must be
             * non-null or this throws NullPointerException.
             */
            @Override public int compare(BackupDesc p1, BackupDesc p2)
            {
                return p1.uuidTask.compareTo(p2.uuidTask);
            }
        }
        /**
         * One shared comparator instance, so callers sorting by task UUID need not allocate their
         * own.
         */
        public static BackupDescComparator cmpor = new BackupDescComparator();

        public AlgoUUID     uuidTask;
        public String       strPathFileName;

        /**
         * Both fields are non-null after construction: a new AlgoUUID and an empty path.
         */
        public BackupDesc()
        {
            uuidTask = new AlgoUUID();
            strPathFileName = new String();
        }
    }

    public static class BackupDescContact extends BackupDesc implements Cloneable, Copyable
    {
        public ArrayListEx<ContactCommon.ContactInfo> listInfo;

        /**
         * Valid only when both the task UUID and the contact list are set; an empty list still
         * counts as valid.
         */
        public boolean IsValid()
        {
            return uuidTask != null && listInfo != null;
        }

        /**
         * Builds an empty descriptor and fills it through copyFrom, so clone and copyFrom stay in
         * step.
         */
        public BackupDescContact clone()
        {
            BackupDescContact temp = new BackupDescContact();
            temp.copyFrom(this);
            return temp;
        }

        /**
         * Returns false for null; any other argument must be a BackupDescContact or the cast
         * throws ClassCastException.
         */
        public boolean copyFrom(Copyable cpy)
        {
            if (cpy == null)
                return false;

            BackupDescContact info = (BackupDescContact)cpy;

            // A null source list clears ours; otherwise the source is cloned into an empty target
            // or copied into the existing list with copyHalfFrom.
            if (info.listInfo == null)
                listInfo = null;
            else if (listInfo == null)
                listInfo = info.listInfo.clone();
            else
                listInfo.copyHalfFrom(info.listInfo);

            return true;
        }
    }

    /**
     * Same shape as the contact descriptor but holding SMS records; IsValid, clone and copyFrom
     * follow the same rules.
     */
    public static class BackupDescHistorySMS extends BackupDesc implements Cloneable, Copyable
    {
        public ArrayListEx<HistorySMSCommon.SmsInfo> listInfo;

        public boolean IsValid()
        {
            return uuidTask != null && listInfo != null;
        }

        public BackupDescHistorySMS clone()
        {
            BackupDescHistorySMS temp = new BackupDescHistorySMS();
            temp.copyFrom(this);
            return temp;
        }

        public boolean copyFrom(Copyable cpy)
        {
            if (cpy == null)
                return false;

            BackupDescHistorySMS info = (BackupDescHistorySMS)cpy;

            if (info.listInfo == null)
                listInfo = null;
            else if (listInfo == null)
                listInfo = info.listInfo.clone();
            else
                listInfo.copyHalfFrom(info.listInfo);

            return true;
        }
    }

    /**
     * Same shape again, for call history records.
     */
    public static class BackupDescHistoryCall extends BackupDesc implements Cloneable, Copyable
    {
        public ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfo;

        public boolean IsValid()
        {
            return uuidTask != null && listInfo != null;
        }

        public BackupDescHistoryCall clone()
        {
            BackupDescHistoryCall temp = new BackupDescHistoryCall();
            temp.copyFrom(this);
            return temp;
        }

        public boolean copyFrom(Copyable cpy)
        {
            if (cpy == null)
                return false;

            BackupDescHistoryCall info = (BackupDescHistoryCall)cpy;
            if (info.listInfo == null)
                listInfo = null;
            else if (listInfo == null)
                listInfo = info.listInfo.clone();
            else
                listInfo.copyHalfFrom(info.listInfo);

            return true;
        }
    }

    /**
     * Ringtone file descriptor adding a type code, add time and duration to the task UUID and
     * path; a plain value class with no copy methods.
     */
    public static class BackupDescRingtone extends BackupDesc
    {
        public int                              nType;
        public long                             lAddTime;
        public long                             lDuration;

        public BackupDescRingtone() { nType = 0; lAddTime = 0; lDuration = 0; }
    }

    public static class BackupDescMusic extends BackupDesc
    {
        public long                             lAddTime;
        public long                             lDuration;

        public BackupDescMusic() { lAddTime = 0; lDuration = 0; }
    }

    public static class BackupDescPicture extends BackupDesc
    {
        public long                             lAddTime;
        public String                           strSysThumbPathFileName;

        /**
         * The system thumbnail path starts null, not empty, unlike the inherited path field.
         */
        public BackupDescPicture() { lAddTime = 0; strSysThumbPathFileName = null; }
    }

    public static class BackupDescVideo extends BackupDesc
    {
        public long                             lAddTime;
        public long                             lDuration;
        public int                              nWidth;
        public int                              nHeight;

        public BackupDescVideo() { lAddTime = 0; lDuration = 0; nWidth = 0; nHeight = 0; }
    }

    public static class BackupDescApp extends BackupDesc
    {
        public boolean                          bNeedData;
        public String                           strPackageName;
        public String                           strVersion;
        public int                              nVersionCode;

        public BackupDescApp() { bNeedData = false; strPackageName = new String(); strVersion = new String(); nVersionCode = 0; }
    }

    /**
     * Record-list categories, copied through their own clone or copyFrom.
     */
    public BackupDescContact                    contact;
    public BackupDescHistorySMS                 historySMS;
    public BackupDescHistoryCall                historyCall;
    /**
     * Single-UUID categories, copied through AlgoUUID clone or copyFrom.
     */
    public AlgoUUID                             uuidBlueTooth;
    public AlgoUUID                             uuidWifi;
    public AlgoUUID                             uuidHotPot;
    /**
     * Per-file descriptor lists, copied through ArrayListEx clone or copyHalfFrom.
     */
    public ArrayListEx<BackupDescRingtone>      listRingtone;
    public AlgoUUID                             uuidMemo;
    public AlgoUUID                             uuidVoiceMemo;
    public ArrayListEx<BackupDescMusic>         listMusic;
    public ArrayListEx<BackupDescPicture>       listPicture;
    public ArrayListEx<BackupDescVideo>         listVideo;
    public AlgoUUID                             uuidWallPaper;
    public ArrayListEx<BackupDescApp>           listApp;
    public AlgoUUID                             uuidDesktop;

    /**
     * Every category starts null, so code reading the set must check each field before
     * dereferencing it.
     */
    public BackupDescSet()
    {
        contact              = null;
        historySMS           = null;
        historyCall          = null;
        uuidBlueTooth        = null;
        uuidWifi             = null;
        uuidHotPot           = null;
        listRingtone         = null;
        uuidMemo             = null;
        uuidVoiceMemo        = null;
        listMusic            = null;
        listPicture          = null;
        listVideo            = null;
        uuidWallPaper        = null;
        listApp              = null;
        uuidDesktop          = null;
    }

    /**
     * Because every field of the fresh set is null, copyFrom takes the clone branch for each
     * non-null category of this set.
     */
    public BackupDescSet clone()
    {
        BackupDescSet temp = new BackupDescSet();
        temp.copyFrom(this);
        return temp;
    }

    /**
     * Returns false only for null; a non-BackupDescSet argument throws ClassCastException at the
     * cast.
     */
    public boolean copyFrom(Copyable cpy)
    {
        if (cpy == null)
            return false;

        BackupDescSet info = (BackupDescSet)cpy;

        // Per-field rule, e.g. contact: source null sets ours null; source set and ours null
        // clones the source; both set copies into our existing object, keeping its identity for
        // other holders.
        if (info.contact == null)
            contact = null;
        else if (contact == null)
            contact = info.contact.clone();
        else
            contact.copyFrom(info.contact);

        if (info.historySMS == null)
            historySMS = null;
        else if (historySMS == null)
            historySMS = info.historySMS.clone();
        else
            historySMS.copyFrom(info.historySMS);

        if (info.historyCall == null)
            historyCall = null;
        else if (historyCall == null)
            historyCall = info.historyCall.clone();
        else
            historyCall.copyFrom(info.historyCall);

        // UUID fields use AlgoUUID.copyFrom when both sides are set.
        if (info.uuidBlueTooth == null)
            uuidBlueTooth = null;
        else if (uuidBlueTooth == null)
            uuidBlueTooth = info.uuidBlueTooth.clone();
        else
            uuidBlueTooth.copyFrom(info.uuidBlueTooth);

        if (info.uuidWifi == null)
            uuidWifi = null;
        else if (uuidWifi == null)
            uuidWifi = info.uuidWifi.clone();
        else
            uuidWifi.copyFrom(info.uuidWifi);

        if (info.uuidHotPot == null)
            uuidHotPot = null;
        else if (uuidHotPot == null)
            uuidHotPot = info.uuidHotPot.clone();
        else
            uuidHotPot.copyFrom(info.uuidHotPot);

        // List fields use ArrayListEx.copyHalfFrom when both sides are set, unlike the
        // whole-object copyFrom used for the other fields.
        if (info.listRingtone == null)
            listRingtone = null;
        else if (listRingtone == null)
            listRingtone = info.listRingtone.clone();
        else
            listRingtone.copyHalfFrom(info.listRingtone);

        if (info.uuidMemo == null)
            uuidMemo = null;
        else if (uuidMemo == null)
            uuidMemo = info.uuidMemo.clone();
        else
            uuidMemo.copyFrom(info.uuidMemo);

        if (info.uuidVoiceMemo == null)
            uuidVoiceMemo = null;
        else if (uuidVoiceMemo == null)
            uuidVoiceMemo = info.uuidVoiceMemo.clone();
        else
            uuidVoiceMemo.copyFrom(info.uuidVoiceMemo);

        if (info.listMusic == null)
            listMusic = null;
        else if (listMusic == null)
            listMusic = info.listMusic.clone();
        else
            listMusic.copyHalfFrom(info.listMusic);

        if (info.listPicture == null)
            listPicture = null;
        else if (listPicture == null)
            listPicture = info.listPicture.clone();
        else
            listPicture.copyHalfFrom(info.listPicture);

        if (info.listVideo == null)
            listVideo = null;
        else if (listVideo == null)
            listVideo = info.listVideo.clone();
        else
            listVideo.copyHalfFrom(info.listVideo);

        if (info.uuidWallPaper == null)
            uuidWallPaper = null;
        else if (uuidWallPaper == null)
            uuidWallPaper = info.uuidWallPaper.clone();
        else
            uuidWallPaper.copyFrom(info.uuidWallPaper);

        if (info.listApp == null)
            listApp = null;
        else if (listApp == null)
            listApp = info.listApp.clone();
        else
            listApp.copyHalfFrom(info.listApp);

        if (info.uuidDesktop == null)
            uuidDesktop = null;
        else if (uuidDesktop == null)
            uuidDesktop = info.uuidDesktop.clone();
        else
            uuidDesktop.copyFrom(info.uuidDesktop);

        // Reached for every non-null argument; results of the nested copyFrom calls are ignored.
        return true;
    }
};
