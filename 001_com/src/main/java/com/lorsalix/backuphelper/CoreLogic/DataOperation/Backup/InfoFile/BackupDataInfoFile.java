/*
 * Keeps one record per backed-up file, keyed by its PFSFileLocation, holding modification time,
 * size and MD5 hashes of the whole content and of 64-byte head and tail samples, plus a single
 * wallpaper hash. RegFile and RecordFileByName compute and add records, Find and UnregFile look
 * them up and drop them. DumpFile saves the whole map, in a binary or an XML layout, to a file
 * under Private/ named by GetFileBigName. FromFile finds that file again, clears the map and
 * refills it. The map and the sample buffer are instance state shared by all methods.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile;

import android.util.Xml;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BackupDataInfo;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class BackupDataInfoFile {
    /**
     * Written first in both dump formats; FromFile reports success only when the stored value
     * equals this one, so changing it makes every existing dump load as failed.
     */
    private static final int VERSION_CODE = 1;

    /**
     * Holds at most one record per location, because RegFile ignores a location already present
     * and loading puts entries by key.
     */
    private TreeMapEx<PFSFileLocation, BackupDataInfo>  m_mapBackupDataInfo = new TreeMapEx<>();
    private AlgoMD5                                     m_md5WallPaperBitmap = new AlgoMD5();

    /**
     * Reused by every RegFile call. Its length, 64, is also the size limit at or below which the
     * head and tail hashes are copies of the whole-file hash.
     */
    private byte[]          m_arrBuffer;                                            // head/tail sample buffer

    public BackupDataInfoFile() {
        // Starts the wallpaper hash reset, so a dump made before SetWallPaperBitmap still has a
        // value to write.
        m_md5WallPaperBitmap.reset();
        m_arrBuffer = new byte[64];
    }

    public void SetWallPaperBitmap(AlgoMD5 md5) {
        m_md5WallPaperBitmap.copyFrom(md5);
    }

    /**
     * Returns the stored object itself, not a copy, so changing it changes what DumpFile writes.
     */
    public AlgoMD5 GetWallPaperBitmapMD5() {
        return m_md5WallPaperBitmap;
    }

    /**
     * Plain map lookup; null means no record exists for this location.
     */
    public final BackupDataInfo Find(PFSFileLocation location) {
        return m_mapBackupDataInfo.get(location);
    }

    public void UnregFile(PFSFileLocation location) {
        if(location != null) {
            m_mapBackupDataInfo.remove(location);
        }
    }

    /**
     * strPathFileName and file must name the same file: time and size come from file, but the
     * samples are read through the path. The first registration wins, and a later call for the
     * same location is ignored even if the file changed, so a refresh needs UnregFile first.
     */
    public void RegFile(String strPathFileName, PFSFileLocation location, File file, AlgoMD5 md5Whole,
                        BakRC4Crypter crypter, KeepWorkCallBack kwcb, boolean bBlockCrypte, boolean bShareStorage) {
        if(location == null) return;

        final BackupDataInfo existing = m_mapBackupDataInfo.get(location);
        if (existing != null) return;

        BackupDataInfo info = new BackupDataInfo();

        info.m_lLastModifyTime = file.lastModified();
        info.m_lSize = file.length();

        // A caller-supplied whole hash is stored as that same object. Otherwise the hash is
        // computed over the file with the same crypter and flags.
        if (md5Whole != null)
            info.m_md5Whole = md5Whole;
        else
            info.m_md5Whole = Util.GetFileMD5(file, crypter, kwcb, bBlockCrypte, bShareStorage);

        // If hashing fails, nothing is registered, so Find keeps returning null for this location.
        if(info.m_md5Whole == null)
            return;

        // Example: a 40-byte file gets head = tail = whole. A 64-byte file also takes this branch,
        // because the test is <=.
        if (info.m_lSize <= m_arrBuffer.length) {
            info.m_md5Head = info.m_md5Whole.clone();
            info.m_md5Tail = info.m_md5Whole.clone();
        } else {
            RAFileLocal fileRA = new RAFileLocal();
            fileRA.open(strPathFileName, "r");

            info.m_md5Head = new AlgoMD5();
            fileRA.seek(0);
            // When the read returns fewer than 64 bytes, no data is fed to the head hash at all;
            // it is not hashed over a partial block.
            int nLength = fileRA.read(m_arrBuffer, 0, m_arrBuffer.length);
            if (nLength == m_arrBuffer.length) {
                // Only non-shared storage encrypts the sampled block before hashing
                if (!bShareStorage && crypter != null && crypter.Reset()) {
                    crypter.Update(m_arrBuffer, m_arrBuffer, nLength);
                }
                info.m_md5Head.update(m_arrBuffer, 0, nLength);
            }

            info.m_md5Tail = new AlgoMD5();
            // The tail window is always the last 64 bytes. For a 100-byte file it starts at offset
            // 36, so the head (0–63) and the tail (36–99) overlap.
            fileRA.seek(fileRA.getSize() - m_arrBuffer.length);
            nLength = fileRA.read(m_arrBuffer, 0, m_arrBuffer.length);
            if (nLength == m_arrBuffer.length) {
                if (!bShareStorage && crypter != null && crypter.Reset()) {
                    crypter.Update(m_arrBuffer, m_arrBuffer, nLength);
                }
                info.m_md5Tail.update(m_arrBuffer, 0, nLength);
            }

            fileRA.close();
        }

        // Stored only after all three hashes are set, so each entry DumpFile serializes has
        // non-null head, tail and whole hashes.
        m_mapBackupDataInfo.put(location, info);
    }

    /**
     * Builds the File from the same path it passes on, so RegFile's path and File always refer to
     * the same file.
     */
    public void RecordFileByName(String strPathFileName, PFSFileLocation location, AlgoMD5 md5Whole,
                                 BakRC4Crypter crypeter, KeepWorkCallBack kwcb, boolean bBlockCrypte, boolean bShareStorage) {
        if(location == null) return;

        File file = new File(strPathFileName);
        RegFile(strPathFileName, location, file, md5Whole, crypeter, kwcb, bBlockCrypte, bShareStorage);
    }

    /**
     * Example: with a method string M, machine Phone and user a@b, the result is MPhone#a@b-BDI.
     * DumpFile and FromFile both pass a null user, so for CLOUD backups the name follows the
     * account held at the time of the call.
     */
    public static String GetFileBigName(Common.BAK_METHOD eMethod, String strMachineName, String strUserName) {
        // Without an explicit user, use the cloud account or the local guest account
        if(strUserName == null) {
            if(eMethod == Common.BAK_METHOD.CLOUD)
                strUserName = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            else
                strUserName = "Guest@202.com";
        }

        // Name format: <method><machine>#<user>-BDI
        return Common.BAK_METHOD.STRING[eMethod.toInteger()] +
                strMachineName + "#" +
                strUserName + "-BDI";
    }

    /**
     * Writes to a UUID-named temp file and moves it into place only after a complete write, so a
     * failed write leaves the previous dump alone. Returns false on any write exception or when
     * the final rename fails.
     */
    public boolean DumpFile(Common.BAK_METHOD eMethod, String strMachineName, boolean bBinMode) {
        AlgoUUID uuid = new AlgoUUID();
        uuid.generate();
        String strTempPathFileName = Common.FILE_ROOT + "Private/" + uuid.toString();
        Util.MakeSureExistPathAndNoExistFile(strTempPathFileName);
        boolean boolException = false;

        if (bBinMode) {
            File fileDump = new File(strTempPathFileName);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileDump);

                // Binary layout: version int, wallpaper hash string, entry count int, then for
                // each entry location long, data file index int, modify time long, size long, and
                // head, tail and whole hash strings. FromFile reads fields back in exactly this
                // order.
                BinFileHelper.WriteInt(fos, VERSION_CODE);
                BinFileHelper.WriteString(fos, m_md5WallPaperBitmap.toString());

                Set<Map.Entry<PFSFileLocation, BackupDataInfo>> set = m_mapBackupDataInfo.entrySet();

                // The count is written before the entries and is all that tells the reader how
                // many to read.
                BinFileHelper.WriteInt(fos, set.size());

                for (Map.Entry<PFSFileLocation, BackupDataInfo> entry : set) {
                    PFSFileLocation loc = entry.getKey();
                    BackupDataInfo info = entry.getValue();

                    BinFileHelper.WriteLong(fos, loc.lLocation);
                    BinFileHelper.WriteInt(fos, loc.nDataFileIndex);
                    BinFileHelper.WriteLong(fos, info.m_lLastModifyTime);
                    BinFileHelper.WriteLong(fos, info.m_lSize);
                    BinFileHelper.WriteString(fos, info.m_md5Head.toString());
                    BinFileHelper.WriteString(fos, info.m_md5Tail.toString());
                    BinFileHelper.WriteString(fos, info.m_md5Whole.toString());
                }

                fos.flush();

            } catch (Exception ex) {
                Lg.e(ex);
                fileDump.delete();
                boolException = true;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        Lg.e(ex);
                    }
                }
            }
        } else {
            File fileDump = null;
            FileOutputStream outStream = null;

            try {
                fileDump = new File(strTempPathFileName);
                outStream = new FileOutputStream(fileDump);

                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(outStream, "UTF-8");
                // XML layout: one BACKUP element with version and wallpaper attributes, and one
                // Info element per entry. DFI comes before L here, unlike the binary order, but
                // the reader takes attributes by name.
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "BACKUP");
                serializer.attribute(null, "Ver", String.valueOf(VERSION_CODE));
                serializer.attribute(null, "WallPaper", m_md5WallPaperBitmap.toString());

                for (Map.Entry<PFSFileLocation, BackupDataInfo> entry : m_mapBackupDataInfo.entrySet()) {
                    serializer.startTag(null, "Info");

                    PFSFileLocation loc = entry.getKey();
                    serializer.attribute(null, "DFI", String.valueOf(loc.nDataFileIndex));
                    serializer.attribute(null, "L", String.valueOf(loc.lLocation));

                    BackupDataInfo info = entry.getValue();
                    serializer.attribute(null, "LMT", String.valueOf(info.m_lLastModifyTime));
                    serializer.attribute(null, "S", String.valueOf(info.m_lSize));
                    serializer.attribute(null, "MH", info.m_md5Head.toString());
                    serializer.attribute(null, "MT", info.m_md5Tail.toString());
                    serializer.attribute(null, "MW", info.m_md5Whole.toString());

                    serializer.endTag(null, "Info");
                }

                serializer.endTag(null, "BACKUP");
                serializer.endDocument();

                outStream.flush();
            } catch (Exception ex) {
                Lg.e(ex);
                boolException = true;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException ex) {
                        Lg.e(ex);
                    }
                }

                // Any partial XML output is deleted here, after the stream has been closed.
                if (boolException && fileDump != null) fileDump.delete();
            }
        }

        // Before the new dump is installed, every file in Private/ whose name without extension
        // starts with the base name is deleted. This also removes an older dump in the other
        // format, so a .bin and an .xml for the same method and machine do not coexist.
        if (!boolException) {
            File folder = new File(Common.FILE_ROOT + "Private/");
            String[] arrFileName;
            String strFileName;
            if (folder.exists()) {
                arrFileName = folder.list();
                strFileName = GetFileBigName(eMethod, strMachineName, null);
                for (int i = 0; i < arrFileName.length; i++) {
                    if (AlgoPath.getBigFileName(arrFileName[i]).startsWith(strFileName)) {
                        new File(folder, arrFileName[i]).delete();
                    }
                }
            }

            // The extension records the format; FromFile picks its parser by checking for .bin.
            String strRealPathFileName = Common.FILE_ROOT + "Private/" + GetFileBigName(eMethod, strMachineName, null);
            if (bBinMode)
                strRealPathFileName += ".bin";
            else
                strRealPathFileName += ".xml";

            File fileSrc = new File(strTempPathFileName);
            File fileDst = new File(strRealPathFileName);
            return fileSrc.renameTo(fileDst);
        } else
            return false;
    }

    /**
     * Clears the map first, so after a failure it is empty or holds only the entries read before
     * the error. Returns true only when the file was read without exception and its version equals
     * VERSION_CODE.
     */
    public boolean FromFile(Common.BAK_METHOD eMethod, String strMachineName) {
        m_mapBackupDataInfo.clear();

        String strPathFileName = null;
        File folder = new File(Common.FILE_ROOT + "Private/");
        String[] arrFileName = folder.list();
        if (arrFileName != null) {
            String strFileName = GetFileBigName(eMethod, strMachineName, null);
            for (int i = 0; i < arrFileName.length; i++) {
                // If more than one name matches, the listing order decides which file is loaded.
                if (AlgoPath.getRight(arrFileName[i]).startsWith(strFileName)) {
                    strPathFileName = Common.FILE_ROOT + "Private/" + arrFileName[i];
                    break;
                }
            }
        }

        if (strPathFileName == null) return false;

        int nVersionCode = -1;
        boolean boolException = false;

        // Any matching name that does not end in .bin is parsed as XML.
        if (strPathFileName.endsWith(".bin")) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(strPathFileName);

                nVersionCode = BinFileHelper.ReadInt(fis);

                // A different version reads nothing further. The map stays empty, the wallpaper
                // hash keeps its previous value, and the method returns false without taking the
                // error path.
                if(nVersionCode == VERSION_CODE) {
                    m_md5WallPaperBitmap.fromString(BinFileHelper.ReadString(fis));

                    int nSize = BinFileHelper.ReadInt(fis);

                    for (int i = 0; i < nSize; i++) {
                        PFSFileLocation loc = new PFSFileLocation();
                        BackupDataInfo info = new BackupDataInfo();

                        loc.lLocation = BinFileHelper.ReadLong(fis);
                        loc.nDataFileIndex = BinFileHelper.ReadInt(fis);
                        info.m_lLastModifyTime = BinFileHelper.ReadLong(fis);
                        info.m_lSize = BinFileHelper.ReadLong(fis);

                        info.m_md5Head = new AlgoMD5();

                        info.m_md5Head.fromString(BinFileHelper.ReadString(fis));

                        info.m_md5Tail = new AlgoMD5();
                        info.m_md5Tail.fromString(BinFileHelper.ReadString(fis));

                        info.m_md5Whole = new AlgoMD5();
                        info.m_md5Whole.fromString(BinFileHelper.ReadString(fis));

                        // Entries are put by key, so if the file repeats a location, the last
                        // record wins.
                        m_mapBackupDataInfo.put(loc, info);
                    }
                }
            } catch (Exception ex) {
                Lg.e(ex);

                boolException = true;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        Lg.e(ex);
                    }
                }
            }
        } else {
            XmlPullParser parser = Xml.newPullParser();
            FileInputStream inStream = null;

            try {
                inStream = new FileInputStream(strPathFileName);

                parser.setInput(inStream, "UTF-8");

                PFSFileLocation loc = null;
                BackupDataInfo info = null;

                // Each Info record is built at its start tag and stored at its end tag. Attributes
                // missing from it make valueOf throw, which ends the parse on the error path.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("BACKUP")) {
                                // A missing or non-numeric Ver attribute throws. A document with
                                // no BACKUP element leaves the version at -1, and the load returns
                                // false.
                                nVersionCode = Integer.valueOf(parser.getAttributeValue("", "Ver"));
                                if (nVersionCode == VERSION_CODE) {
                                    m_md5WallPaperBitmap.fromString(parser.getAttributeValue("", "WallPaper"));
                                }
                            } else if (parser.getName().equals("Info")) {
                                loc = new PFSFileLocation();
                                info = new BackupDataInfo();

                                loc.nDataFileIndex = Integer.valueOf(parser.getAttributeValue("", "DFI"));
                                loc.lLocation = Long.valueOf(parser.getAttributeValue("", "L"));

                                info.m_lLastModifyTime = Long.valueOf(parser.getAttributeValue("", "LMT"));
                                info.m_lSize = Long.valueOf(parser.getAttributeValue("", "S"));

                                info.m_md5Head = new AlgoMD5();
                                info.m_md5Head.fromString(parser.getAttributeValue("", "MH"));

                                info.m_md5Tail = new AlgoMD5();
                                info.m_md5Tail.fromString(parser.getAttributeValue("", "MT"));

                                info.m_md5Whole = new AlgoMD5();
                                info.m_md5Whole.fromString(parser.getAttributeValue("", "MW"));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("Info")) {
                                m_mapBackupDataInfo.put(loc, info);
                            }
                            break;
                    }

                    // Stop once the version has been read and does not match
                    if (nVersionCode != -1 && nVersionCode != VERSION_CODE) {
                        break;
                    }
                }
            } catch (Exception ex) {
                Lg.e(ex);

                boolException = true;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ex) {
                        Lg.e(ex);
                    }
                }
            }
        }

        // A read or parse failure in either format passes the file path to
        // BrokenXMLCollector.RemoveFileToErrorFolderByName, whatever the file's extension.
        if(boolException) {
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
        }

        // Example: a clean parse of a file whose version is 2 returns false, and so does a file
        // with no version, which is still -1.
        return !boolException && nVersionCode == VERSION_CODE;
    }
}
