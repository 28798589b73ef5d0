/*
 * Keeps an in-memory list of per-machine backup statistics (backup count, first and last backup
 * time), with at most one entry per machine name. Entries come either from AddMachineInfo or from
 * a pack file system. UpdateAllMachineInfo rebuilds the whole list from every pack. It registers
 * machines named by CM@ packs and feeds each other pack's snapshot time through
 * UpdateSpecifyMachineInfo. Lookups are linear scans by name, and GetInfoDuplicate hands out
 * clones rather than the live entries.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSPackInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;

import java.util.Iterator;

//机器信息索引文件，记录机器备份信息
public class MachineIndexFile
{
    /**
     * Kept in insertion order, so indexes returned by AddMachineInfo or GetIndexByName shift down
     * after any delete.
     */
    private ArrayListEx<MachineInfo>    m_listMachineInfo       = new ArrayListEx<MachineInfo>();

    /**
     * Returns the new entry's index, or -1 when info is null or a machine with the same name is
     * already stored; an existing entry is never overwritten here.
     */
    public int AddMachineInfo(MachineInfo info)
    {
        if(info == null)
        {
            Assert.AST(false);
            return -1;
        }

        for (MachineInfo temp: m_listMachineInfo)
        {
            if (temp.strMachineName.equals(info.strMachineName))
                return -1;
        }

        m_listMachineInfo.add(info);

        return m_listMachineInfo.size() - 1;
    }

    public MachineInfo DeleteMachineInfo(String strMachineName)
    {
        int nIndex = GetIndexByName(strMachineName);
        if (nIndex >= 0 && nIndex < m_listMachineInfo.size())
        {
            return m_listMachineInfo.remove(nIndex);
        }

        return null;
    }

    /**
     * Appends clones to the caller's list without clearing it first, so anything already in list
     * stays in front.
     */
    public void GetInfoDuplicate(ArrayListEx<MachineInfo> list)
    {
        for (MachineInfo temp: m_listMachineInfo)
        {
            MachineInfo info = temp.Clone();
            list.add(info);
        }
    }

    /**
     * Counts one more backup at the given time and widens the entry's first/last range; an invalid
     * time field counts as unset and is simply replaced. If the machine has no entry yet, one is
     * built from all of its backup packs in pfs, and the given time is then counted on top. For
     * example, packs at 3:00 and 5:00 plus a time of 4:00 give count 3, first 3:00 and last 5:00.
     */
    public void UpdateSpecifyMachineInfo(String strMachineName, Time time, PFS pfs)
    {
        for (MachineInfo temp: m_listMachineInfo)
        {
            if (temp.strMachineName.equals(strMachineName))
            {
                temp.nBackupCount++;
                // The first time only moves earlier and the last only moves later. With a first of
                // 10:00 and a time of 9:00, the first becomes 9:00 and the last is left alone.
                if (!temp.timeFirstBackup.isValid() || temp.timeFirstBackup.compareTo(time) > 0)
                    temp.timeFirstBackup.copyFrom(time);

                if (!temp.timeLastBackup.isValid() || temp.timeLastBackup.compareTo(time) < 0)
                    temp.timeLastBackup.copyFrom(time);

                return;
            }
        }

        MachineInfo infoMachine = new MachineInfo();
        infoMachine.strMachineName = strMachineName;
        Time timeTemp = new Time();
        // pfs is only read on this path; packs whose names yield no time are skipped and not
        // counted.
        ArrayListEx<PFSPackInfo> listInfo = Helper.GetBackupPackInfoList(pfs, strMachineName);
        for (PFSPackInfo infoPackInfo: listInfo)
        {
            if (Helper.GetTimeFromSnapshotName(timeTemp, infoPackInfo.strPackName))
            {
                infoMachine.nBackupCount++;
                if (!infoMachine.timeFirstBackup.isValid() || infoMachine.timeFirstBackup.compareTo(timeTemp) > 0)
                    infoMachine.timeFirstBackup.copyFrom(timeTemp);

                if (!infoMachine.timeLastBackup.isValid() || infoMachine.timeLastBackup.compareTo(timeTemp) < 0)
                    infoMachine.timeLastBackup.copyFrom(timeTemp);
            }
        }

        // The backup being recorded now is added after the ones already found in pfs.
        infoMachine.nBackupCount++;
        if (!infoMachine.timeFirstBackup.isValid() || infoMachine.timeFirstBackup.compareTo(time) > 0)
            infoMachine.timeFirstBackup.copyFrom(time);

        if (!infoMachine.timeLastBackup.isValid() || infoMachine.timeLastBackup.compareTo(time) < 0)
            infoMachine.timeLastBackup.copyFrom(time);

        m_listMachineInfo.add(infoMachine);
    }

    /**
     * Rebuilds from scratch in pack index order; nothing from the previous list survives the
     * clear.
     */
    public void UpdateAllMachineInfo(PFS pfs)
    {
        m_listMachineInfo.clear();

        Time timeBackup = new Time();
        int nPackCount = pfs.getPackCount();
        for (int i = 0; i < nPackCount; i++)
        {
            PFSPackInfo infoPackInfo = pfs.getPackInfo(i);
            if(infoPackInfo != null)
            {
                if(infoPackInfo.strPackName.startsWith("CM@"))
                {
                    // Drops the three-character prefix, so a pack named CM@PC1 registers machine
                    // PC1 with a zero count and reset times; such packs never add to a count.
                    String strMachineName = infoPackInfo.strPackName.substring(3);
                    boolean bExist = false;
                    for (int j = 0; j < m_listMachineInfo.size(); j++)
                    {
                        MachineInfo infoMachine = m_listMachineInfo.get(j);
                        if (infoMachine.strMachineName.equals(strMachineName))
                        {
                            bExist = true;
                            break;
                        }
                    }

                    if (!bExist)    //加入此机器信息
                    {
                        MachineInfo infoMachine = new MachineInfo();
                        infoMachine.nBackupCount = 0;
                        infoMachine.strMachineName = strMachineName;
                        infoMachine.timeFirstBackup.reset();
                        infoMachine.timeLastBackup.reset();
                        m_listMachineInfo.add(infoMachine);
                    }

                    continue;
                }

                // Every other non-null pack is read as a snapshot. An unknown machine first gets
                // an empty entry, so each snapshot adds one.
                String strMachineName = Helper.GetMachineNameFromSnapshotName(infoPackInfo.strPackName);
                Helper.FillBackupTimeFromSnapshotName(infoPackInfo.strPackName, timeBackup);
                // Pre-adding the entry makes UpdateSpecifyMachineInfo take its found branch, so it
                // does not rescan pfs for each snapshot.
                if (GetIndexByName(strMachineName) < 0)
                {
                    MachineInfo infoMachine = new MachineInfo();
                    infoMachine.strMachineName = strMachineName;
                    m_listMachineInfo.add(infoMachine);
                }
                UpdateSpecifyMachineInfo(strMachineName, timeBackup, pfs);
            }
        }
    }

    /**
     * Returns the first entry whose name matches, or -1 when none does.
     */
    public int GetIndexByName(String strMachineName)
    {
        int n;
        for(n = 0; n < m_listMachineInfo.size(); n++)
        {
            if(m_listMachineInfo.get(n).strMachineName.equals(strMachineName))
                return n;
        }

        return (-1);
    }

    /**
     * Indexes at or past the end give null.
     */
    public String GetNameByIndex(int nIndex)
    {
        return (nIndex >= m_listMachineInfo.size() ? null : m_listMachineInfo.get(nIndex).strMachineName);
    }
}
