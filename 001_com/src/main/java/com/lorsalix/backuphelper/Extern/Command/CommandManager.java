/*
 * Maps command names to Command handlers and dispatches text command lines to them. Initialize
 * must run first: it builds the name map, the parameter-list pool and the shared parse result,
 * then registers each handler with its parameter descriptions. OnCommand splits a line on spaces
 * through CmdContentAnalysis into m_Result and looks up the name with any leading "@" removed. It
 * calls OnCommandEx for "@"-prefixed input or OnCommand otherwise, reports failures through the
 * CommandSender, and then hands the parameter list back to the pool. Because m_Result and the pool
 * are single shared instances with no locking, calls must not overlap.
 */
package com.lorsalix.backuphelper.Extern.Command;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDAutoBackupDelete;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDAutoBackupGenerate;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDAutoBackupModify;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDAutoBackupShowCurrent;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDAutoUpdate;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDBackup;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDBackupRestoreGetWorkState;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDBackupSetWorkState;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDClearExterdFile;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDCombinBackupDetailInfo;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDCreateMachine;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDCreateUserBakMgr;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDDeleteMachine;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDDeleteUserBakMgr;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDDeviceCopyClient;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDDeviceCopyServer;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDEnableDebug;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDEnumMachine;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDEnumSnapshot;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDEnumSnapshotDetail;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDEnumUserBakMgr;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDHelp;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDPFSDownload;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDPFSDump;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDPFSEnumFile;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDPFSReset;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDRestore;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDRestoreSetWorkState;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDSelectMachine;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDShowAppInfo;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDShowIPInfo;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDShowMemInfo;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDTestCrashDump;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDTestCrypter;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDTestFileModifyTime;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDTestSetWorkUnderWifi;
import com.lorsalix.backuphelper.Extern.Command.Impl.CMDTestXML;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.TreeMap;

public class CommandManager
{
    /**
     * Only the space character separates the command name from the parameters, and the parameters
     * from each other; tabs or other whitespace stay inside a token.
     */
    private static final char SPLITER = ' ';                    // 分割符

    /**
     * Guards Initialize so registration happens once; a second call returns false and leaves the
     * existing map untouched.
     */
    private boolean                     m_bIsInitliazed         = false;
    /**
     * Passed unchanged to every command handler at dispatch.
     */
    private LogicControlCenter          m_LCC                   = null;
    private TreeMapEx<String,CMDInfo>   m_mapCmdMethod          = null;
    /**
     * Created in Initialize; OnCommand and CmdContentAnalysis dereference it, so neither works
     * before Initialize.
     */
    private IdelParamListManager        m_IdelParamListMgr      = null;
    /**
     * A single parse result reused for every command line; CmdContentAnalysis overwrites it and
     * OnCommand reads it right after, so overlapping calls would mix results.
     */
    private AnalysisResult              m_Result                = null;

    // 按参数个数缓存空闲的参数列表，避免重复创建
    private class IdelParamListManager
    {
        /**
         * The key is a list's size at recycle time, which equals the parameter count of the line
         * that filled it.
         */
        private TreeMap<Integer,ArrayListEx<ArrayListEx<String>>>   m_mapIdelParamList    = new TreeMap<>();

        public IdelParamListManager()
        {

        }

        /**
         * Pops the most recently recycled list for this size, or creates a new empty one when none
         * is idle; a reused list still holds its old contents, so the caller clears it.
         */
        public ArrayListEx<String> GetParamList(int nSize)
        {
            ArrayListEx<ArrayListEx<String>> listIdleParamList = m_mapIdelParamList.get(nSize);
            if(listIdleParamList != null && listIdleParamList.size() != 0)
            {
                int nIndex = listIdleParamList.size() - 1;
                return listIdleParamList.remove(nIndex);
            }

            return new ArrayListEx<>();
        }

        /**
         * Files the list under its current size without clearing it; for example, a list filled
         * with three parameters goes into bucket 3 and is handed out again for the next
         * three-parameter line.
         */
        public void RecycleParamList(ArrayListEx<String> paramList)
        {
            ArrayListEx<ArrayListEx<String>> listIdleParamList = m_mapIdelParamList.get(paramList.size());
            if(listIdleParamList != null)
                listIdleParamList.add(paramList);
            else
            {
                listIdleParamList = new ArrayListEx<>();
                listIdleParamList.add(paramList);
                m_mapIdelParamList.put(paramList.size(),listIdleParamList);
            }
        }
    }

    /**
     * Holds the output of CmdContentAnalysis: the command name as typed, with any "@", and the
     * parameter list, which is null when the line has no space.
     */
    private class AnalysisResult
    {
        public String                   strCmd              ;
        public ArrayListEx<String>      listParam           ;
    }

    /**
     * Returns the live map, not a copy; it is null before Initialize.
     */
    public TreeMapEx<String,CMDInfo> GetCMDMap()
    {
        return m_mapCmdMethod;
    }

    // 引用了LogicControlCenter逻辑指针
    public boolean Initialize(LogicControlCenter lcc)
    {
        if( !m_bIsInitliazed )
        {
            m_LCC = lcc;
            m_mapCmdMethod = new TreeMapEx<>();
            m_IdelParamListMgr = new IdelParamListManager();
            m_Result = new AnalysisResult();

            // 注册命令
            RegisterCMD(new CMDClearExterdFile(),                   "clear_exterd_file");

            // Names registered with a leading "@" are stored without it (see RegisterCMD), while
            // the show name keeps it; the strings after the name are descriptions stored in
            // CMDInfo.listParam and are not checked against what a user types.
            RegisterCMD(new CMDEnumUserBakMgr(),                    "@enum_userbakmgr"  );
            RegisterCMD(new CMDCreateUserBakMgr(),                  "@create_userbakmgr",          "BAK_METHOD",                       "ip_address",           "[root_path]"               );
            RegisterCMD(new CMDDeleteUserBakMgr(),                  "delete_userbakmgr",           "BAK_METHOD"    );

            RegisterCMD(new CMDEnumMachine(),                       "@enum_machine" ,              "BAK_METHOD");
            RegisterCMD(new CMDCreateMachine(),                     "@create_machine",             "BAK_METHOD",                       "machine_name"      );
            RegisterCMD(new CMDDeleteMachine(),                     "delete_machine",              "BAK_METHOD",                       "machine_index"     );
            RegisterCMD(new CMDSelectMachine(),                     "@select_machine",             "BAK_METHOD",                       "machine_name"      );

            RegisterCMD(new CMDBackup(),                            "@backup",                      "BAK_METHOD",                      "machine_name",         "BAK_TYPE(set)",                    "snapshot_name",        "[package_name]",                   "[skip_upload(true/false)]",    "[dump_file_name]");
            RegisterCMD(new CMDBackupSetWorkState(),                "@backup_set_state",           "BAK_METHOD",                       "machine_name",         "WORK_STATE");

            RegisterCMD(new CMDRestore(),                           "@restore",                     "BAK_METHOD",                      "machine_name",         "RESTORE_MODE",                     "snapshot_index",       "BAK_TYPE(set)",                    "[need_app_data(true/false)]");
            RegisterCMD(new CMDRestoreSetWorkState(),               "@restore_set_state",          "BAK_METHOD",                       "machine_name",         "WORK_STATE");

            RegisterCMD(new CMDBackupRestoreGetWorkState(),         "@backup_restore_get_state",   "BAK_METHOD",                       "machine_name");

            RegisterCMD(new CMDDeviceCopyServer(),                  "device_copy_server",           "BAK_TYPE(set)",                   "[need_app_data(true/false)]");
            RegisterCMD(new CMDDeviceCopyClient(),                  "device_copy_client",           "RESTORE_MODE",                   "BAK_TYPE(set)",                   "[need_app_data(true/false)]");

            RegisterCMD(new CMDEnumSnapshot(),                      "@enum_snapshot"                ,"BAK_METHOD",                      "machine_name"      );
            RegisterCMD(new CMDEnumSnapshotDetail(),                "@enum_snapshot_detail",        "BAK_METHOD",                       "machine_name",         "snapshot_index");

            RegisterCMD(new CMDEnableDebug(),                       "enable_debug",                 "LogicDebug/BackupDataInfoBinMode" ,"enable/disable(true/false)");

            RegisterCMD(new CMDPFSDump(),                           "pfs_dump",                     "BAK_METHOD",                      "dump_file_name");
            RegisterCMD(new CMDPFSDownload(),                       "pfs_download",                 "BAK_METHOD",                       "remote_file_or_path"   ,"local_path");
            RegisterCMD(new CMDPFSEnumFile(),                       "pfs_enum_file",               "BAK_METHOD",                       "remote_path"   );
            RegisterCMD(new CMDPFSReset(),                          "pfs_clear");

            RegisterCMD(new CMDAutoUpdate(),                        "auto_update"  );

            RegisterCMD(new CMDShowMemInfo(),                       "show_mem_info"  );

            RegisterCMD(new CMDShowIPInfo(),                        "show_ip_info"  );

            RegisterCMD(new CMDShowAppInfo(),                       "show_app_info" ,                "contain system app(true/false)"   ,"[package_name]");

            RegisterCMD(new CMDAutoBackupDelete(),                  "auto_backup_delete",            "UUID");

            RegisterCMD(new CMDAutoBackupGenerate(),                "auto_backup_gen",              "[preporty_string]");

            RegisterCMD(new CMDAutoBackupModify(),                  "auto_backup_modify",            "[UUID]",                      "[preporty_string]");

            RegisterCMD(new CMDAutoBackupShowCurrent(),             "auto_backup_show");

            RegisterCMD(new CMDCombinBackupDetailInfo(),            "combin_backup_detail_info",     "combin/interrupt(true/false)"   ,"BAK_METHOD",                      "machine_name"      ,"end_snapshot_index");

            RegisterCMD(new CMDHelp(),                              "help");

            RegisterCMD(new CMDTestCrypter(),                       "test_crypter",                 "key"   ,"src_file_path_name"   ,"dst_file_path_name");

            RegisterCMD(new CMDTestCrashDump(),                     "test_crash_dump"   ,            "main_thread/logic_thread(true/false)");

            RegisterCMD(new CMDTestXML(),                           "test_xml",                     "classic_xml/simple_xml(true/false)"   ,"write/read(true/false)"   ,"file_path_name");

            RegisterCMD(new CMDTestFileModifyTime(),                "test_file_moidfy_time",        "ShowModifyTime/CreateFile",            "path_file_name",          "test_count(only for CreateFile)"   );

            RegisterCMD(new CMDTestSetWorkUnderWifi(),              "test_set_work_under_wifi",     "true/false"   );

            m_bIsInitliazed = true;

            return true;
        }

        return false;
    }

    // 解析并执行命令
    // 假如收到的命令是
    // cmd_name param1 param2 param3 param4
    // 那么我们将截取出cmd_name，并把各个param放入一个容器内传递到下层
    // 其中args[0]    == param1
    //      args[1]    == param2
    //      ……
    //      args[n]    == paramn
    public boolean OnCommand(String strOrignalContent , CommandSender sender)
    {
        boolean bSuccess = true;

        // Fails only when AlgoString.isEmpty reports the input empty; the sender then gets an
        // error text.
        if( !CmdContentAnalysis(strOrignalContent) )
        {
            sender.Result("CommandManager::OnCommand(): Can not be analysis");
            bSuccess = false;
        }

        if(bSuccess)
        {
            // 检查第一个字符是否@，@开头的命令通过OnCommandEx处理
            boolean bEx = m_Result.strCmd.startsWith("@");
            if(bEx)
                m_Result.strCmd = m_Result.strCmd.substring(1);

            // 根据命令名查找对应的命令
            CMDInfo info = m_mapCmdMethod.get(m_Result.strCmd);
            // An unknown name is reported to the sender and makes the call return false.
            if( info != null )
            {
                if(bEx)
                    bSuccess = info.cmd.OnCommandEx(m_LCC, m_Result.listParam , sender);
                else
                    bSuccess = info.cmd.OnCommand(m_LCC, m_Result.listParam , sender);
            }
            else
            {
                sender.Result( String.format( "CommandManager::OnCommand(): Not exist this command : %s." , m_Result.strCmd ) );
                bSuccess = false;
            }
        }

        // A line with no parameters leaves listParam null, so nothing is recycled.
        if(m_Result.listParam != null )
            m_IdelParamListMgr.RecycleParamList(m_Result.listParam);

        return bSuccess;
    }

    // 按分割符拆分命令名和参数，参数中的"[blk]"还原为空格
    public boolean CmdContentAnalysis(String str)
    {
        // Empty input cannot be dispatched; OnCommand turns this false into an error message.
        if( AlgoString.isEmpty(str) )
            return false;

        int nIndex = str.indexOf(SPLITER);
        if( nIndex == -1 )
        {
            // A line with no space is a bare command name with no parameter list.
            m_Result.strCmd = str;
            m_Result.listParam = null;
            return true;
        }

        m_Result.strCmd = str.substring(0, nIndex);
        // The pool is asked for a list matching the number of spaces, which is also how many
        // parameters the loop below adds.
        m_Result.listParam = m_IdelParamListMgr.GetParamList(GetCommandParamCount(str));
        m_Result.listParam.clear();

        // Each pass takes the text from just after one space up to the next space or the end of
        // the line. Example: "pfs_download m a[blk]b c" gives the name "pfs_download" and the
        // parameters "m", "a b", "c". Two adjacent spaces yield an empty parameter and a trailing
        // space yields a trailing empty one, so the count always equals the number of spaces.
        while( nIndex != -1 )
        {
            int nStartIndex = nIndex + 1;
            nIndex = str.indexOf(SPLITER, nStartIndex);
            // "[blk]" lets a parameter carry spaces, since a literal space would split it.
            m_Result.listParam.add(str.substring(nStartIndex , nIndex == -1 ? str.length() : nIndex ).replace("[blk]"," "));
        }

        return true;
    }

    /**
     * Counts every space in the whole line, including the one after the command name; that equals
     * the number of parameters because each space starts exactly one new parameter.
     */
    private int GetCommandParamCount(String str)
    {
        int nParamCount = 0;
        int nLength = str.length();

        for(int n = 0; n < nLength; n++ )
        {
            if( str.charAt(n) == SPLITER )
                ++nParamCount;
        }

        return nParamCount;
    }

    /**
     * Registration record: the handler, the name as registered (with "@" if given) and the
     * parameter descriptions.
     */
    public class CMDInfo
    {
        public Command                   cmd                 = null;
        public String                    strCMDShowName      = null;
        public ArrayListEx<String>       listParam           = new ArrayListEx<>();
    }

    /**
     * Copies the description strings in order; with no descriptions the varargs array is empty and
     * the list stays empty.
     */
    private void RegisterCMD(Command cmd , String strCMD, String ... strParam )
    {
        CMDInfo info = new CMDInfo();
        info.strCMDShowName = strCMD;
        info.cmd = cmd;

        if( strParam != null && strParam.length > 0 )
        {
            for(int i = 0; i < strParam.length; i++ )
                info.listParam.add(strParam[i]);
        }

        // Stripping "@" here matches OnCommand, which strips it from the input before the lookup.
        m_mapCmdMethod.put( strCMD.startsWith("@") ? strCMD.substring(1) : strCMD , info);
    }

}
