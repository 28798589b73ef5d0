/*
 * Stores cloud-style objects on the local disk under a fixed root folder. A key ending in "/" is a
 * directory, and any other key names a numbered 256 KB block inside that directory's single "data"
 * file, located by its index. putObject and getObject read and write blocks, and directories can
 * carry a small property file that holds two sizes, which getMetadata and existObject read back.
 * Copy and delete work recursively on the directory tree, and deleting a block truncates the data
 * file. The *Signature methods do nothing here, so callers can use the same call order as with a
 * remote store.
 */
package com.lorsalix.backuphelper.Base.CloudStorage;

import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Common.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class ASLocalStorage {
    /**
     * User-metadata keys under which a folder's two sizes are stored as decimal strings; putObject
     * writes them to the property file and getMetadata reads them back under the same keys.
     */
    private final String CONTENT_LENGTH = "contentlength";
    private final String VALID_SIZE = "validsize";
    /**
     * Every key is resolved by appending it to this root, so "a/b/" becomes the directory
     * CSLocal/a/b/ under Common.FILE_ROOT.
     */
    private final String m_strRootPath = Common.FILE_ROOT + "CSLocal/";
    private final String m_strPropFileName = "property";
    /**
     * All blocks of one directory live back to back in this single file, at offsets that are
     * multiples of 256 KB.
     */
    private final String m_strDataFileName = "data";

    public ASLocalStorage() {

    }

    /**
     * Returns true and does nothing; there is no signing step for local storage.
     */
    public boolean beginSignature() {
        return true;
    }

    public boolean endSignature() {
        return true;
    }


    /**
     * Wraps the byte range in a stream and stores it as a block, so strFileName must end in a
     * numeric index such as "dir/7". It returns false when the buffer is null or putObject fails.
     */
    public boolean putFile(String strFileName, byte[] buffer, int nOffset, int nSize) {
        boolean bResult = false;
        if(buffer == null)
            return bResult;

        ByteArrayInputStream content = new ByteArrayInputStream(buffer, nOffset, nSize);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(nSize);
        if(putObject(strFileName,content,metadata)) {
            bResult = true;
        }

        return bResult;
    }

    public boolean putFile(String strFileName, byte[] buffer) {
        return putFile(strFileName,buffer,0,buffer.length);
    }

    public void putFileSignature(String strFileName) {

    }

    /**
     * Creates the folder with both stored sizes set to 0, as putFolderMetadata(name, 0, 0).
     */
    public boolean putFolder(String strFolderName) {
        return putFolderMetadata(strFolderName,0,0);
    }

    public boolean putFolderMetadata(String strFolderName, long lContentLength, long lValidSize) {
        // The valid size must not exceed the total content length; this is checked only when
        // assertions are enabled.
        assert lContentLength >= lValidSize;

        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        metadata.addUserMetadata(CONTENT_LENGTH,String.valueOf(lContentLength));
        metadata.addUserMetadata(VALID_SIZE,String.valueOf(lValidSize));

        return putFolderMetadata(strFolderName,metadata);
    }

    public boolean putFolderMetadata(String strFolderName, ObjectMetadata metadata) {
        return putObject(strFolderName,null,metadata);
    }

    public void putFolderSignature(String strFolderName) {
        putFolderSignature(strFolderName,0,0);
    }

    /**
     * Builds the same metadata as putFolderMetadata, but hands it to putObjectSignature, which is
     * a no-op, so nothing reaches the disk.
     */
    public void putFolderSignature(String strFolderName, long lContentLength, long lValidSize) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        metadata.addUserMetadata(CONTENT_LENGTH,String.valueOf(lContentLength));
        metadata.addUserMetadata(VALID_SIZE,String.valueOf(lValidSize));
        putFolderSignature(strFolderName,metadata);
    }

    public void putFolderSignature(String strFolderName, ObjectMetadata metadata) {
        putObjectSignature(strFolderName,metadata);
    }

    /**
     * Writes either a block or a folder, depending on whether the resolved path ends in "/". It
     * returns false on any exception, including a non-numeric block name.
     */
    private boolean putObject(String strObjectKey, InputStream content, ObjectMetadata metadata){
        boolean bResult;
        try {
            String strFilePath = m_strRootPath + strObjectKey;
            if(!strFilePath.endsWith("/")) {
                // 文件
                String strParentPath = strFilePath.substring(0,strFilePath.lastIndexOf("/") + 1);

                // 创建所在目录
                File tmpFile = new File(strParentPath);
                if(!tmpFile.exists())
                    tmpFile.mkdirs();

                // 写入数据文件中对应的块（每块 256KB）
                String strDataPath = strParentPath + m_strDataFileName;
                // The last path segment is the block index. For example, "dir/3" gives index 3 and
                // an offset of 3 * 262144 = 786432.
                int nIndex = Integer.parseInt(strFilePath.substring(strFilePath.lastIndexOf("/") + 1));
                // The 256L forces long arithmetic, so large indexes such as 10000 (offset
                // 2621440000) do not overflow an int.
                long lFP = nIndex * 256L * 1024;

                // Mode "rw" keeps the existing blocks. Seeking past the end and writing grows the
                // file, and any gap before the block is left unwritten.
                RandomAccessFile raf = new RandomAccessFile(strDataPath, "rw");
                raf.seek(lFP);

                int nOffset = 0;
                byte[] buffer = new byte[1024];
                int nReadLength;
                while((nReadLength=content.read(buffer))!=-1) {
                    raf.write(buffer,0,nReadLength);
                    nOffset+=nReadLength;
                }

                raf.close();

                // Reading zero bytes is treated as a failure, so an empty block makes putObject
                // return false even though the directory and data file may already exist.
                if(nOffset == 0)
                    throw new Exception();

            }else {
                // 目录
                if(content == null) {
                    File tmpFile = new File(strFilePath);
                    if(!tmpFile.exists()) {
                        tmpFile.mkdirs();
                    }

                    // Only keys ending in "LORSALIX/" get a property file; other folder keys just
                    // create the directory and ignore the metadata.
                    if(strFilePath.endsWith("LORSALIX/")) {
                        // 创建文件
                        String strPropPath = strFilePath + m_strPropFileName;
                        // The file is truncated first because "rw" does not shorten it. The two
                        // values are written in the same order that getMetadata reads them.
                        RandomAccessFile raf = new RandomAccessFile(strPropPath, "rw");
                        raf.setLength(0);
                        raf.writeUTF(metadata.getUserMetadata().get(CONTENT_LENGTH));
                        raf.writeUTF(metadata.getUserMetadata().get(VALID_SIZE));
                        raf.close();
                    }
                }
            }

            bResult = true;
        }catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    private void putObjectSignature(String strObjectKey, ObjectMetadata metadata) {

    }

    /**
     * Only folder keys are answered. A missing folder gets CONTENT_LENGTH "-1" and no VALID_SIZE.
     * An existing folder without a property file throws when the file is opened and so returns
     * null.
     */
    public ObjectMetadata getMetadata(String strObjectKey) {
        ObjectMetadata metadata;
        try {
            if(!strObjectKey.endsWith("/"))
                return null;
            metadata = new ObjectMetadata();
            String strFolderPath = m_strRootPath + strObjectKey;
            // 获取目录
            File tmpFile = new File(strFolderPath);
            if(!tmpFile.exists()) {
                // This "-1" is the marker that existObject checks to report a missing folder.
                metadata.addUserMetadata(CONTENT_LENGTH,String.valueOf(-1));
            }else {
                // 获取文件
                String strPropPath = strFolderPath + m_strPropFileName;
                RandomAccessFile raf = new RandomAccessFile(strPropPath, "r");
                metadata.addUserMetadata(CONTENT_LENGTH,raf.readUTF());
                metadata.addUserMetadata(VALID_SIZE,raf.readUTF());
                raf.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            metadata = null;
        }

        return metadata;
    }

    public void getMetadataSignature(String strObject) {

    }

    /**
     * Reads bytes from a block. lRangeStart and lRangeEnd are inclusive offsets inside the block,
     * and lRangeEnd == -1 means up to the end of the 256 KB block.
     */
    public CSObject getObject(String strObjectKey, long lRangeStart, long lRangeEnd) {
        CSObject object;
        try {
            String strFilePath = m_strRootPath + strObjectKey;
            int nIndex = Integer.parseInt(strFilePath.substring(strFilePath.lastIndexOf("/") + 1));
            // For example, block 2 with the range 100..199 seeks to 2 * 262144 + 100 = 524388 and
            // reads 100 bytes.
            long lFP = nIndex * 256L * 1024 + lRangeStart;
            byte[] buffer = null;
            if(lRangeEnd >= lRangeStart)
                buffer = new byte[(int)(lRangeEnd - lRangeStart + 1)];
            // With lRangeEnd -1 and a start of 0, the buffer is the full 262144 bytes, whatever
            // the data file actually holds.
            if(lRangeEnd == -1)
                buffer = new byte[(int)(262144L - lRangeStart)];

            String strFolderPath = strFilePath.substring(0,strFilePath.lastIndexOf("/") + 1);
            String strDataPath = strFolderPath + m_strDataFileName;
            RandomAccessFile raf = new RandomAccessFile(strDataPath, "r");

            raf.seek(lFP);
            // A single read call fills the buffer as far as it can; the content length below
            // reports the buffer size, not the number of bytes read.
            raf.read(buffer);
            raf.close();

            object = new CSObject();
            object.setObjectKey(strObjectKey);

            ByteArrayInputStream is = new ByteArrayInputStream(buffer);
            object.setContent(is);

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(buffer.length);
            object.setObjectMetadata(metadata);

        }catch (Exception e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

    public CSObject getObject(String strObjectKey) {
        // Reads the whole block, from offset 0 to the end of its 256 KB slot.
        return getObject(strObjectKey,0,-1);
    }

    public void getObjectSignature(String strObjectKey) {

    }

    /**
     * Copies a file or a whole directory tree within the root. It returns false when the source
     * path is missing or any copy step fails.
     */
    public boolean copyObject(String strSrcObjectKey, String strDstObjectKey) {
        boolean bResult = false;
        String strSrcPath = m_strRootPath + strSrcObjectKey;
        String strDstPath = m_strRootPath + strDstObjectKey;
        // 判断路径是否存在
        File tmpFile = new File(strSrcPath);
        if(!tmpFile.exists())
            return bResult;

        // 创建目标路径
        if(strDstPath.endsWith("/")) {
            File tmpDstFile = new File(strDstPath);
            if(!tmpDstFile.exists())
                tmpDstFile.mkdirs();
        }

        if(copyObjectInternal(strSrcPath,strDstPath)) {
            bResult = true;
        }

        return bResult;
    }

    public void copyObjectSignature(String strSrcObjectKey, String strDstObjectKey) {

    }

    /**
     * Recurses over the source tree: files are copied byte for byte, and directories are recreated
     * before their children. Any exception yields false.
     */
    private boolean copyObjectInternal(String oldPath, String newPath) {
        boolean bResult = false;

        try {
            File oldFile = new File(oldPath);
            if (!oldFile.isDirectory()) {
                String strFolderPath = newPath.substring(0,newPath.lastIndexOf("/") + 1);

                // 创建目录
                File tmpFile = new File(strFolderPath);
                if(!tmpFile.exists())
                    tmpFile.mkdirs();

                // 拷贝文件
                FileInputStream fis = new FileInputStream(oldFile);
                // Opening with "rw" does not truncate, so the destination is cut to zero length
                // before copying.
                RandomAccessFile raf = new RandomAccessFile(newPath, "rw");
                raf.setLength(0);
                byte[] buffer = new byte[5 * 1024];
                int nReadLength;
                while ((nReadLength = fis.read(buffer)) != -1) {
                    raf.write(buffer, 0, nReadLength);
                }
                raf.close();
                fis.close();

            } else {

                // 创建目录
                File tmpFile = new File(newPath);
                tmpFile.mkdirs();

                // 递归拷贝文件
                String[] children = oldFile.list();
                if(children != null)
                for (int i = 0; i < children.length; i++) {
                    // The first child that fails stops the copy and returns false, leaving the
                    // children already copied in place.
                    if (!copyObjectInternal(oldPath + "/" + children[i], newPath
                            + "/" + children[i])) {
                        return false;
                    }
                }

            }
            bResult = true;
        } catch (Exception e) {

        }

        return bResult;
    }

    /**
     * A folder key removes the directory tree. A numeric last segment cuts the data file at that
     * block's start offset, and any other name deletes that single file.
     */
    public boolean deleteObject(String strObjectKey) {
        boolean bResult = false;

        String strFilePath = m_strRootPath + strObjectKey;
        if(strFilePath.endsWith("/")) {

            bResult = deleteObjectInternal(new File(strFilePath));

        }else {

            try {

                String index = strFilePath.substring(strFilePath.lastIndexOf("/") + 1);
                if(isNumeric(index)) {
                    // 块文件：截断数据文件到该块的起始位置
                    int nIndex = Integer.parseInt(strFilePath.substring(strFilePath.lastIndexOf("/") + 1));
                    // Truncating to index * 262144 drops this block and every block after it; for
                    // example, deleting block 3 leaves only blocks 0 to 2.
                    long lLength = nIndex * 256L * 1024;

                    String strFolderPath = strFilePath.substring(0,strFilePath.lastIndexOf("/") + 1);
                    String strDataPath = strFolderPath + m_strDataFileName;

                    RandomAccessFile raf = new RandomAccessFile(strDataPath, "rw");
                    raf.setLength(lLength);

                    raf.close();
                }else {
                    File tmpFile = new File(strFilePath);
                    // The result of delete is ignored, so this branch reports true even when the
                    // file did not exist.
                    tmpFile.delete();
                }

                bResult = true;
            }catch (Exception e) {

            }
        }

        return bResult;
    }

    public void deleteObjectSignature(String strObjectKey) {

    }

    /**
     * matches() requires the whole string to be digits; because of the "*", the empty string also
     * counts as numeric.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Deletes the children depth-first, because File.delete only removes empty directories. It
     * stops at the first failure and returns false.
     */
    private boolean deleteObjectInternal(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            if(children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteObjectInternal(new File(file, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        boolean bResult = false;
        if(file.delete()) {
            bResult = true;
        }

        return bResult;
    }

    /**
     * Only an empty list gives false. The per-key results of deleteObject are not checked, so true
     * means only that every key was attempted.
     */
    public boolean deleteObjects(List<String> listKeys) {
        boolean bResult;
        if(listKeys.size() == 0)
            bResult = false;
        else {

            for(String key : listKeys)
                deleteObject(key);

            bResult = true;
        }

        return bResult;
    }

    public void deleteObjectsSignature(List<String> listKeys) {

    }

    /**
     * The return value says whether the check could be made, and bExist carries the answer. For
     * keys other than "LORSALIX/" folders, an existing path sets bExist, and a missing path
     * returns false.
     */
    public boolean existObject(String strObjectKey, AtomicBoolean bExist) {
        boolean bResult = false;

        // Folder keys ending in "LORSALIX/" are checked through their property metadata rather
        // than by path existence alone.
        if(strObjectKey.endsWith("LORSALIX/")) {

            ObjectMetadata metadata = getMetadata(strObjectKey);
            if(metadata == null)
                return bResult;

            // The "-1" set by getMetadata for a missing directory becomes bExist false while the
            // call itself succeeds.
            if(metadata.getUserMetadata().get(CONTENT_LENGTH).equals("-1")) {
                bExist.set(false);
            }
            else {
                bExist.set(true);
            }

        }else {
            String strFolderPath = m_strRootPath + strObjectKey;
            File tmpFile = new File(strFolderPath);
            if (!tmpFile.exists())
                return bResult;
            bExist.set(true);
        }

        bResult = true;

        return bResult;
    }

    public void existObjectSignature(String strObjectKey) {

    }

    /**
     * Collects absolute paths from the local tree and turns them back into keys by removing the
     * root path text. It returns null only if the walk reports failure.
     */
    public List<String> getObjectList(String strObjectKey, boolean isDelimiter) {
        List<String> listKeys = new ArrayList<String>();
        File tmpFile = new File(m_strRootPath + strObjectKey);
        List<String> list;
        if(!getObjectListInternal(tmpFile,isDelimiter,listKeys)) {
            list = null;
        }else {
            list = new ArrayList<String>();
            for(String key : listKeys) {
                list.add(key.replace(m_strRootPath,""));
            }
        }

        return list;
    }

    public void getObjectListSignature() {

    }

    /**
     * In recursive mode, every file and directory below the start is collected. In delimiter mode,
     * only the direct children are listed. In both modes the starting path itself is appended
     * last.
     */
    public boolean getObjectListInternal(File file, boolean isDelimiter, List<String> listKeys) {

        if (file.isDirectory()) {
            String[] children = file.list();
            if(children != null) {
                for (int i = 0; i < children.length; i++) {

                    File subFile = new File(file, children[i]);
                    if(!isDelimiter) {
                        if(!getObjectListInternal(subFile, isDelimiter, listKeys))
                            return false;
                    }else {
                        String strPath = subFile.getAbsolutePath();
                        // Directories get a trailing separator so they read like folder keys
                        // ending in "/".
                        if(subFile.isDirectory() && !(strPath.endsWith("/"))) {
                            strPath = strPath + File.separator;
                        }
                        listKeys.add(strPath);
                    }
                }
            }
        }

        // The starting path is added even when it does not exist, since isDirectory is false and
        // the absolute path is still built.
        String strPath = file.getAbsolutePath();
        if(file.isDirectory() && !(strPath.endsWith("/"))) {
            strPath = strPath + File.separator;
        }
        listKeys.add(strPath);

        return true;
    }
}
