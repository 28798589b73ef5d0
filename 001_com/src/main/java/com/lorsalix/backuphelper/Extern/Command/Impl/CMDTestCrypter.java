/*
 * Test command that RC4-processes a file under the SD card root into another file. Arguments are
 * the key text, the source path and the destination path, both relative to Common.SDCARD_PATH. The
 * crypter is keyed once and reset, then the source is streamed through a large buffer. Each chunk
 * is transformed in place with Update and written to the destination. Release is called on both
 * the key-failure path and the success path.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.RC4Crypter;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDTestCrypter extends Command {
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult;
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 3: {
                /************************ 加密明文文件，生成密文文件 ************************/
                RC4Crypter crypter = new RC4Crypter();
                try {
                    // The key is the platform-default byte encoding of the first argument. Any
                    // Throwable during key setup sends an error and returns false.
                    crypter.BuildKey(listParam.get(0).getBytes());
                } catch (Throwable e) {
                    e.printStackTrace();
                    sender.Result(  "Set key exception!");
                    crypter.Release();
                    return false;
                }

                // Reset comes after BuildKey and before the first Update, so the keystream starts
                // from the beginning of the file.
                crypter.Reset();

                // 源文件与目标文件路径
                String strSrcFilePathFileName = Common.SDCARD_PATH + listParam.get(1);
                // Plain string concatenation, so the arguments must be written to follow
                // SDCARD_PATH directly. For example, a value ending in "/" joined with "a/b.bin"
                // gives its path plus "a/b.bin".
                String strDstFilePathFileName = Common.SDCARD_PATH + listParam.get(2);

                // 开辟一个很大的内存空间，作为缓冲区，以加快读取速度
                byte[] buffer = new byte[1600 * 1024];

                // Runs before the destination is opened, so that the file is opened in a location
                // the helper has just prepared.
                Util.MakeSureExistPathAndNoExistFile(strDstFilePathFileName);

                // 打开源文件，目标文件
                RAFileLocal fileSrc = new RAFileLocal();
                fileSrc.open(strSrcFilePathFileName, "r");
                RAFileLocal fileDst = new RAFileLocal();
                fileDst.open(strDstFilePathFileName, "rw");
                // Truncating to zero ensures a longer, older destination leaves no trailing bytes
                // after the new output.
                fileDst.setSize(0);

                // 复制文件内容
                while (true) {
                    // Reads up to 1,638,400 bytes (1600 × 1024) per pass. A return of 0 or less
                    // ends the loop.
                    int nLength = fileSrc.read(buffer, 0, buffer.length);
                    if (nLength <= 0)
                        break;

                    // Source and destination buffers are the same array, so only the first nLength
                    // bytes are transformed and then written.
                    crypter.Update(buffer, buffer, nLength);
                    fileDst.write(buffer, 0, nLength);
                }

                // Both files are closed before the completion message is sent.
                fileDst.close();
                fileSrc.flush();
                fileSrc.close();

                sender.Result(String.format("Crypter file complete! %s --> %s",
                        strSrcFilePathFileName, strDstFilePathFileName));

                crypter.Release();
                bResult = true;
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                sender.Result(  "CMDCrypterTest::OnCommand(): UNCATCH PARAM");
                // Assigned here because bResult has no initial value.
                bResult = false;
        }
        //-------------------------------------------------------------------------------------
        return bResult;
    }
}
