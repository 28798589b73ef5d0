/*
 * Keeps an in-memory list of per-machine backup summaries (name, backup count, first and last
 * backup time) built from the packs of a PFS. UpdateAllMachineInfo clears the list and walks every
 * pack. Packs with the "CM@" prefix only register a machine with a zero count. Every other pack is
 * treated as a snapshot whose machine name and time come from Helper, and is folded in through
 * UpdateSpecifyMachineInfo. Machine names stay unique in the list, and the indexes returned by
 * AddMachineInfo and GetIndexByName shift when DeleteMachineInfo removes an earlier entry.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSPackInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.Helper;

public class MachineIndexFile
{
    /**
     * Ordered list of summaries; an entry's position is the index used by GetIndexByName and
     * GetNameByIndex, and names are matched with equals, so lookups are case-sensitive.
     */
    private ArrayListEx<MachineInfo>    m_listMachineInfo;

    public MachineIndexFile()
    {
        m_listMachineInfo = new ArrayListEx<MachineInfo>();
    }

    // Returns the index of the added machine info, or -1 if info is null or its machine name already exists
    public int AddMachineInfo(MachineInfo info)
    {
        if(info == null)
        {
            // Null is reported through Assert.AST(false) and then rejected with -1, the same value
            // a duplicate name gets.
            Assert.AST(false);
            return -1;
        }

        for(MachineInfo temp : m_listMachineInfo)
        {
            if(temp.strMachineName.equals(info.strMachineName))
                return -1;
        }

        m_listMachineInfo.add(info);
        // New entries are always appended, so the added entry's index is the last one.
        return m_listMachineInfo.size() - 1;
    }
    public MachineInfo DeleteMachineInfo(String strMachineName)
    {
        // The range check also covers the -1 that GetIndexByName returns for an unknown name,
        // which then yields null.
        int nIndex = GetIndexByName(strMachineName);
        if(nIndex >= 0 && nIndex < m_listMachineInfo.size())
            return m_listMachineInfo.remove(nIndex);
        return null;
    }

    /**
     * Appends the Clone of each entry to the caller's list; the list is not cleared first, so
     * items already in it stay ahead of them.
     */
    public void GetInfoDuplicate(ArrayListEx<MachineInfo> list)
    {
        for(MachineInfo temp : m_listMachineInfo)
        {
            list.add(temp.Clone());
        }
    }

    public void UpdateSpecifyMachineInfo(String strMachineName,Time time, PFS pfs)
    {
        for(MachineInfo temp : m_listMachineInfo)
        {
            // For a known machine, one backup is added and the time widens the first/last range;
            // an invalid time counts as unset, so the first time seen fills it.
            if(temp.strMachineName.equals(strMachineName))
            {
                // Example: with first 10:00 and last 12:00, a time of 09:00 moves only first to
                // 09:00, and a time of 13:00 moves only last.
                ++(temp.nBackupCount);
                if(!temp.timeFirstBackup.isValid() || temp.timeFirstBackup.compareTo(time) > 0)
                    temp.timeFirstBackup.copyFrom(time);

                if(!temp.timeLastBackup.isValid() || temp.timeLastBackup.compareTo(time) < 0)
                    temp.timeLastBackup.copyFrom(time);

                return;
            }
        }

        // For an unknown machine, the summary is rebuilt from every backup pack Helper lists for
        // it in pfs, and the given time is then counted on top as one more backup.
        MachineInfo infoMachine = new MachineInfo();
        infoMachine.strMachineName = strMachineName;
        Time timeTemp = new Time();
        ArrayListEx<PFSPackInfo> listInfo = Helper.GetBackupPackInfoList(pfs, strMachineName);

        // Count backup time every snapshot
        for(PFSPackInfo temp : listInfo)
        {
            // Packs whose name yields no time are skipped and add nothing to the count.
            if(Helper.GetTimeFromSnapshotName(timeTemp, temp.strPackName))
            {
                ++(infoMachine.nBackupCount);
                if(!infoMachine.timeFirstBackup.isValid() || infoMachine.timeFirstBackup.compareTo(timeTemp) > 0)
                {
                    infoMachine.timeFirstBackup.copyFrom(timeTemp);
                }
                if(!infoMachine.timeLastBackup.isValid() || infoMachine.timeLastBackup.compareTo(timeTemp) < 0)
                {
                    infoMachine.timeLastBackup.copyFrom(timeTemp);
                }
            }
        }

        // Count the time added currently
        ++(infoMachine.nBackupCount);

        // The given time is merged last, so a new machine with no dated packs ends with count 1
        // and both first and last equal to time.
        if(!infoMachine.timeFirstBackup.isValid() || infoMachine.timeFirstBackup.compareTo(time) > 0)
            infoMachine.timeFirstBackup.copyFrom(time);

        if(!infoMachine.timeLastBackup.isValid() || infoMachine.timeLastBackup.compareTo(time) < 0)
            infoMachine.timeLastBackup.copyFrom(time);

        m_listMachineInfo.add(infoMachine);
    }

    public void UpdateAllMachineInfo(PFS pfs)
    {
        // The list is rebuilt from scratch, so any entries added earlier through AddMachineInfo
        // are dropped.
        m_listMachineInfo.clear();
        Time timeBackup = new Time();
        int nPackCount = pfs.getPackCount();
        for (int i = 0; i < nPackCount; i++)
        {
            PFSPackInfo infoPackInfo = pfs.getPackInfo(i);
            if(infoPackInfo != null)
            {
                // A "CM@" pack carries the machine name after the three-character prefix, e.g.
                // "CM@PC1" gives "PC1"; it only makes sure the machine appears, with zero backups
                // and reset times.
                if(infoPackInfo.strPackName.startsWith("CM@"))
                {
                    String strMachineName = infoPackInfo.strPackName.substring(3);
                    boolean bExist = false;
                    for(int j=0; j<m_listMachineInfo.size(); j++)
                    {
                        if(m_listMachineInfo.get(j).strMachineName.equals(strMachineName))
                        {
                            bExist = true;
                            break;
                        }
                    }
                    if(!bExist)
                    {
                        MachineInfo infoMachine = new MachineInfo();
                        infoMachine.nBackupCount = 0;
                        infoMachine.strMachineName = strMachineName;
                        infoMachine.timeFirstBackup.reset();
                        infoMachine.timeLastBackup.reset();
                        m_listMachineInfo.add(infoMachine);
                    }
                }
                else
                {
                    // Any other pack is a snapshot. Its entry is created first, so
                    // UpdateSpecifyMachineInfo always finds it and adds exactly one backup with
                    // this snapshot's time instead of rescanning pfs.
                    String strMachineName = Helper.GetMachineNameFromSnapshotName(infoPackInfo.strPackName);
                    if(GetIndexByName(strMachineName) < 0)
                    {
                        MachineInfo infoMachine = new MachineInfo();
                        infoMachine.nBackupCount = 0;
                        infoMachine.strMachineName = strMachineName;
                        infoMachine.timeFirstBackup.reset();
                        infoMachine.timeLastBackup.reset();
                        m_listMachineInfo.add(infoMachine);
                    }
                    // timeBackup is reused for every pack; UpdateSpecifyMachineInfo takes its
                    // value through copyFrom.
                    Helper.FillBackupTimeFromSnapshotName(infoPackInfo.strPackName, timeBackup);
                    UpdateSpecifyMachineInfo(strMachineName, timeBackup, pfs);
                }
            }
        }
    }

    public int GetIndexByName(String strMachineName)
    {
        for(int n=0; n<m_listMachineInfo.size(); n++)
        {
            if(m_listMachineInfo.get(n).strMachineName.equals(strMachineName))
            {
                return n;
            }
        }
        return -1;
    }

    public String GetNameByIndex(int nIndex)
    {
        // An index at or past the size gives null instead of an exception.
        if(nIndex >= m_listMachineInfo.size())
            return null;

        return m_listMachineInfo.get(nIndex).strMachineName;
    }
}
