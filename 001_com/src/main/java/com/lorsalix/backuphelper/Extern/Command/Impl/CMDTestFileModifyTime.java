/*
 * Test command for file modification times, with two modes chosen by the first argument.
 * "ShowModifyTime" reports the given path's last-modified time in milliseconds, plus a time of day
 * derived from it. "CreateFile" rewrites a file under Common.FILE_ROOT a given number of times,
 * one second apart. After each rewrite it reports the system run time before and after, together
 * with the file's new modification time. Any other first argument does nothing but still returns
 * true.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;

public class CMDTestFileModifyTime extends Command{
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult;
        switch(listParam == null ? 0 : listParam.size()) {
            case 2:                     // 测试文件修改时间
            // Two or three arguments share this body. ShowModifyTime needs only the path, while
            // CreateFile also needs the count at index 2.
            case 3: {
                String strType = listParam.get(0);
                if (strType.equals("ShowModifyTime")) {
                    // File.lastModified returns 0 when the path does not exist, so a missing file
                    // reports 0 and 0:0:0 0.
                    long lLastModify = new File(listParam.get(1)).lastModified(); // 获取文件的最后修改时间
                    long lMillTime = lLastModify % 1000; // 毫秒
                    long lSecondTime = (lLastModify / 1000) % 60; // 秒
                    long lMinTime = (lLastModify / 1000 / 60) % 60; // 分
                    // These divisions split epoch milliseconds, so the hour is the UTC time of
                    // day. Example: 3723456 gives millis 456, seconds 3723 % 60 = 3, minutes 62 %
                    // 60 = 2 and hour 1.
                    long lHourTime = (lLastModify / 1000 / 60 / 60) % 24;
                    sender.Result(String.format("\t%s LAST-MODIFY %d, %d:%d:%d %d",
                            listParam.get(1), lLastModify, lHourTime, lMinTime, lSecondTime,
                            lMillTime));
                } else if (strType.equals("CreateFile")) {

                    // With only two arguments, CreateFile falls through silently and still returns
                    // true.
                    if (listParam.size() >= 3) { // 创建文件; 生成指定个数的测试文件
                        String strPathFileName = Common.FILE_ROOT + listParam.get(1); // 生成文件路径
                        // Integer.valueOf throws NumberFormatException on non-numeric text. A
                        // count of 0 or less runs no iterations.
                        int nTimes = Integer.valueOf(listParam.get(2));

                        for (int i = 0; i < nTimes; i++) {
                            // 根据系统运行时间生成写入的字节数组
                            long timeBegin = Util.GetSystemRunTime();
                            RAFileLocal file = new RAFileLocal();
                            file.open(strPathFileName, "rw");
                            // The content is chosen by the current run time: indexes are run time
                            // mod 16 for both BAK_TYPE arrays and mod 10 for BAK_EXTERD.STRING.
                            // Those arrays must therefore have at least 16, 16 and 10 entries.
                            byte[] bytes = (Common.BAK_TYPE.STRING[(int)(timeBegin % 16)] +
                                    Common.BAK_EXTERD.STRING[(int)(timeBegin %  10)] +
                                    Common.BAK_TYPE.PATH_STRING[(int)(timeBegin % 16)]).getBytes();
                            file.write(bytes, 0, bytes.length);
                            file.flush();
                            file.close();

                            // 暂停一下
                            try {
                                // The one-second pause makes successive writes land at clearly
                                // different modification times. An interrupt is only logged and
                                // the loop continues.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Lg.e(e);
                            }

                            // lastModified is read after the pause, and END is taken after that.
                            // BEGIN ≤ LAST-MODIFY ≤ END only holds if both clocks share a time
                            // base.
                            sender.Result(String.format("\tBEGIN %d, LAST-MODIFY %d, END %d", timeBegin,
                                    new File(strPathFileName).lastModified(), Util.GetSystemRunTime()));
                        }
                    }
                }
                bResult = true;
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                // Reply for any argument count other than 2 or 3.
                sender.Result(  "CMDTestWriteFile::OnCommand(): UNCATCH PARAM");
                bResult = false;
        }
        //-------------------------------------------------------------------------------------
        return bResult;
    }
}
