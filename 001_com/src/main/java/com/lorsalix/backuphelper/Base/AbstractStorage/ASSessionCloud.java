/*
 * Maps a backup session's files and folders onto cloud object storage and runs each session
 * operation as object-store calls. A session is driven as initialize, begin, operations, end,
 * release. Each operation checks that the session has begun, turns session-relative names into
 * object keys, does the object work through the ASCloudStorage client created in initialize, and
 * calls the matching superclass method only after that work succeeds. Share sessions address a
 * file with the root prefix alone. Other sessions address a file's transfer folder, which open
 * creates. Files handed out by open are recorded in m_files, and end closes them all.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Session over cloud object storage. A non-share file is stored as a folder object named root +
 * name + ".LORSALIX/", and its logical size is kept in the "contentlength" user metadata rather than
 * in the object length.
 */
public class ASSessionCloud extends ASSession {

    /**
     * Object-store client used by every operation. It is created in initialize, so no operation
     * can reach storage before that.
     */
    private ASCloudStorage      m_asCloudStorage;
    /**
     * Remembers whether begin requested a permission, so end releases one only in that case.
     */
    private boolean             m_bCheekPermission;
    /**
     * Marks a folder object that stands for a file. Listings in removePathInternal,
     * copyPathInternal and enumPathInternal treat keys ending in it as files rather than as
     * subfolders.
     */
    private final String        FILE_SUFFIX_TRANSFER = ".LORSALIX/";

    /**
     * User metadata key holding a file's logical size as a decimal string, where "-1" marks an
     * unknown size. VALID_SIZE is only copied along with it.
     */
    private final String        CONTENT_LENGTH = "contentlength";
    private final String        VALID_SIZE = "validsize";

    /**
     * Holds every ASFile returned by open, at the slot index that push returns, until close pops
     * it or end closes and clears all of them.
     */
    private ObjRecorder         m_files;

    /**
     * m_files is created here rather than in initialize, so the recorder exists for the whole life
     * of the object.
     */
    public ASSessionCloud(AS as) {
        super(as);
        m_files = new ObjRecorder();
    }

    @Override
    public boolean initialize(ASSessionDesc desc) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::initialize()");

        boolean bResult = false;
        if(desc!=null && desc.isValid() && !isInitialized()) {
            m_asCloudStorage    = new ASCloudStorage();
            bResult             = super.initialize(desc);
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::initialize()");
        return bResult;
    }

    @Override
    public boolean release() {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::release()");

        boolean bResult = false;
        if(isInitialized()) {
            if(isBegin())
                end(true);
            bResult = super.release();
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::release()");
        return bResult;
    }

    @Override
    public boolean begin() {
        // Takes the permission choice from the session descriptor.
        return begin(getDesc().bCheekPermission);
    }

    @Override
    public boolean begin(boolean cheekPermission) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::begin()");

        boolean bResult = false;
        if(!isBegin()) {
            m_bCheekPermission = cheekPermission;
            if (m_bCheekPermission && !ASPermissionControl.requestPermission(this))
                Lg.e("ASSession cloud request permission error");
            else
                bResult = super.begin();
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::begin()");
        return bResult;
    }

    @Override
    public boolean end(boolean bSessionSuccess) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::end()");

        boolean bResult = false;
        if(isBegin() && (!m_bCheekPermission || ASPermissionControl.releaseASPermission(this))) {
            // Each recorded file is closed, and empty slots are skipped. The recorder is cleared
            // only after every file has been closed.
            for(int i = 0; i < m_files.size(); ++i) {
                ASFile file = (ASFile)m_files.get(i);
                if(file!=null)
                    file.close();
            }
            m_files.clear();
            bResult = super.end(bSessionSuccess);
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::end()");
        return bResult;
    }

    @Override
    public ASFile open(ASFileDesc descFile) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::open()");

        ASFile file = null;
        if(descFile!=null && descFile.isValid() && isBegin()) {

            boolean bPrepared = true;
            if(!descFile.bShare && AlgoPath.isValidFile(descFile.strFileName)) {
                AtomicBoolean bExist = new AtomicBoolean(false);
                // With root "r/" and name "a/b", the folder checked here is "r/a/b.LORSALIX/".
                if (!m_asCloudStorage.existObject(getDesc().strRootPath + descFile.strFileName + FILE_SUFFIX_TRANSFER, bExist))
                    bPrepared = false;
                else if (!bExist.get()) {
                    if (!m_asCloudStorage.putFolder(getDesc().strRootPath + descFile.strFileName + FILE_SUFFIX_TRANSFER))
                        bPrepared = false;
                }
            }

            if(bPrepared) {
                file = new ASFileCloud(this);
                // The session's strict mode is copied onto the descriptor, so the file follows the
                // same checking rules as its session.
                descFile.bStrickMode = getDesc().bStrictMode;
                if(!file.initialize(descFile))
                    file = null;
                //file指针如果不为空，则由session来保存并最后释放
                if(file!=null)
                    file.setIndex(m_files.push(file));
                super.open(descFile);
            }
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::open()");
        return file;
    }

    @Override
    public boolean close(ASFile file) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::close()");

        boolean bResult = false;
        if(file!=null && isBegin() && file.getSession()!=null && file.getSession()==this && super.close(file)) {
            if(file.getIndex()!=-1)
                m_files.pop(file.getIndex());
            if(file.release())
                bResult = true;
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::close()");
        return bResult;
    }

    @Override
    public boolean getFileInfo(String strFileName, ASFileInfo fi) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::getFileInfo()");

        boolean bResult = false;
        if(isBegin() && AlgoPath.isValidFile(strFileName) && fi!=null) {
            String tmpFileName;
            // Share sessions address the object with the root prefix only. Other sessions also add
            // the transfer suffix, so "a/b" becomes root + "a/b.LORSALIX/".
            if (getDesc().bShare)
                tmpFileName = addPathPrefix(strFileName);
            else
                tmpFileName = addPathFully(strFileName);

            ObjectMetadata metadata = m_asCloudStorage.getMetadata(tmpFileName);
            if (metadata != null) {
                bResult = true;
                // Whether the entry is a folder is judged from the caller's name, not from the
                // object key, which always ends in the transfer suffix for non-share files.
                fi.bIsPath = AlgoPath.isValidPath(strFileName);

                long lContentLength = 0;
                // A missing contentlength counts as 0. A non-numeric value makes parseLong throw
                // NumberFormatException.
                if (metadata.getUserMetadata().containsKey(CONTENT_LENGTH))
                    lContentLength = Long.parseLong(metadata.getUserMetadata().get(CONTENT_LENGTH));
                // A stored negative value is reported as -1 for any key. Otherwise, a key that
                // AlgoPath accepts as a path reports the stored value, and any other key reports
                // the object's own length. For example, "1024" stored on "r/a/b.LORSALIX/" gives
                // 1024.
                if (lContentLength < 0)
                    fi.lSize = -1;
                else {
                    if (AlgoPath.isValidPath(tmpFileName)) {
                        fi.lSize = lContentLength;
                    }
                    else {
                        fi.lSize = metadata.getContentLength();
                    }
                }
            }
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::getFileInfo()");
        return bResult;
    }

    @Override
    public boolean getFileSize(String strFileName, AtomicLong lFileSize) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::getFileSize()");

        boolean bResult = false;
        if(isBegin()) {
            String tmpFileName;
            if (getDesc().bShare)
                tmpFileName = addPathPrefix(strFileName);
            else
                tmpFileName = addPathFully(strFileName);

            ObjectMetadata metadata = m_asCloudStorage.getMetadata(tmpFileName);
            if (metadata != null) {
                bResult = true;

                long lContentLength = 0;
                if (metadata.getUserMetadata().containsKey(CONTENT_LENGTH))
                    lContentLength = Long.parseLong(metadata.getUserMetadata().get(CONTENT_LENGTH));
                if (lContentLength < 0)
                    lFileSize.set(-1);
                else {
                    if (AlgoPath.isValidPath(tmpFileName))
                        lFileSize.set(lContentLength);
                    else
                        lFileSize.set(metadata.getContentLength());
                }
            }
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::getFileSize()");
        return bResult;
    }

    @Override
    public boolean existFile(String strFileName, AtomicBoolean bExist) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::existFile()");
        boolean bRet = false;

        if(isBegin() && AlgoPath.isValidFile(strFileName)) {
            String tmpFileName;
            if (getDesc().bShare)
                tmpFileName = addPathPrefix(strFileName);
            else
                tmpFileName = addPathFully(strFileName);

            bRet = m_asCloudStorage.existObject(tmpFileName, bExist);
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::existFile()");
        return bRet;
    }

    @Override
    public boolean removeFile(String strFileName, boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::removeFile()");

        boolean bResult = false;
        if(isBegin() && AlgoPath.isValidFile(strFileName)) {
            String tmpFileName;
            if (getDesc().bShare)
                tmpFileName = addPathPrefix(strFileName);
            else
                tmpFileName = addPathFully(strFileName);

            if(removeFileInternal(tmpFileName, bCloudRecursion))
                bResult = super.removeFile(strFileName,bCloudRecursion);
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::removeFile()");
        return bResult;
    }

    /**
     * For a path-like key with recursion, everything listed under the key is deleted in one batch
     * call. An empty or failed listing returns false. Without recursion, or for a plain key, only
     * the key itself is deleted.
     */
    private boolean removeFileInternal(String strFileName, boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::copyFileInternal()");

        boolean bResult = false;
        Assert.AST(strFileName!=null);

        if(AlgoPath.isValidPath(strFileName)) {

            if(bCloudRecursion) {
                List<String> listFiles = m_asCloudStorage.getObjectList(strFileName, false);
                if(listFiles!=null && !listFiles.isEmpty()) {
                    if(m_asCloudStorage.deleteObjects(listFiles))
                        bResult = true;
                }
            }
            else {
                if(m_asCloudStorage.deleteObject(strFileName)) {
                    bResult = true;
                }
            }
        }
        else {
            if(m_asCloudStorage.deleteObject(strFileName))
                bResult = true;
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::copyFileInternal()");
        return bResult;
    }

    @Override
    public boolean copyFile(String strSrcFileName, String strDstFileName, boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::copyFile()");

        boolean bResult = false;
        if(isBegin() && AlgoPath.isValidFile(strSrcFileName) && AlgoPath.isValidFile(strDstFileName)) {
            String strSrcFullName;
            String strDstFullName;

            if(getDesc().bShare) {
                strSrcFullName = addPathPrefix(strSrcFileName);
                strDstFullName = addPathPrefix(strDstFileName);
            }
            else {
                strSrcFullName = addPathFully(strSrcFileName);
                strDstFullName = addPathFully(strDstFileName);
            }

            boolean bChecked = true;
            if(getDesc().bStrictMode) {
                AtomicBoolean bExist = new AtomicBoolean(false);
                if (!m_asCloudStorage.existObject(strSrcFullName, bExist))
                    bChecked = false;
                else if (!bExist.get())
                    bChecked = false;

                if (bChecked) {
                    // Two cuts are made because full names end in "/". With root "r/" and
                    // destination "r/a/b.LORSALIX/", the first cut gives "r/a/b.LORSALIX" and the
                    // second gives "r/a/".
                    String strDstParentPath = strDstFullName.substring(0, strDstFullName.lastIndexOf("/"));
                    strDstParentPath = strDstParentPath.substring(0, strDstParentPath.lastIndexOf("/") + 1);
                    // A parent no longer than the root is the root itself. For example,
                    // destination "r/b.LORSALIX/" gives parent "r/", which is the same length as
                    // root "r/", so no lookup is made.
                    if (strDstParentPath.length() > getDesc().strRootPath.length()) {
                        bExist.set(false);
                        if (!m_asCloudStorage.existObject(strDstParentPath, bExist))
                            bChecked = false;
                        else if (!bExist.get())
                            bChecked = false;
                    }
                }
            }

            if(bChecked && copyFileInternal(strSrcFullName, strDstFullName, bCloudRecursion)) {
                bResult = super.copyFile(strSrcFullName,strDstFullName,bCloudRecursion);
            }

        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::copyFile()");
        return bResult;
    }

    /**
     * For a path-like source, recursion first copies every listed object under it, mapping each
     * key to the destination. The folder itself is then rebuilt from its metadata. A plain source
     * key is copied as a single object. Any failed copy, empty listing or missing metadata returns
     * false.
     */
    private boolean copyFileInternal(String strSrcFileName, String strDstFileName,boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::copyFileInternal()");

        boolean bResult = false;
        Assert.AST(strSrcFileName!=null);
        Assert.AST(strDstFileName!=null);

        if(AlgoPath.isValidPath(strSrcFileName)) {

            boolean bError = false;
            if(bCloudRecursion) {
                List<String> listFiles = m_asCloudStorage.getObjectList(strSrcFileName, false);
                if(listFiles==null || listFiles.isEmpty())
                    bError = true;
                else {
                    // The source folder's own key comes back in its listing. It is dropped here so
                    // that it is not copied as a child, because it is recreated from metadata
                    // below.
                    listFiles.remove(strSrcFileName);

                    Iterator<String> itFiles = listFiles.iterator();
                    while(itFiles.hasNext()) {
                        String strSrcSubFile       = itFiles.next();
                        // String.replace rewrites every occurrence of the source name. For
                        // example, "r/a.LORSALIX/x" copied to "r/c.LORSALIX/" becomes
                        // "r/c.LORSALIX/x".
                        String strDstSubFile       = strSrcSubFile.replace(strSrcFileName,strDstFileName);
                        if(!m_asCloudStorage.copyObject(strSrcSubFile,strDstSubFile)) {
                            bError = true;
                            break;
                        }
                    }
                }
            }

            // A transfer folder is recreated by copying its two metadata values onto a new folder
            // object, and the folder's content is not copied. A missing value is left out of the
            // new folder's metadata.
            if(!bError) {
                ObjectMetadata metadata = m_asCloudStorage.getMetadata(strSrcFileName);
                // A source whose contentlength is "-1" is not recreated, so the result is false. A
                // source with no contentlength gets null here, not "-1", so it still goes ahead
                // with that value left out.
                if(metadata!=null && !"-1".equals(metadata.getUserMetadata().get(CONTENT_LENGTH))) {
                    String strContentLength = metadata.getUserMetadata().get(CONTENT_LENGTH);
                    String strValidSize = metadata.getUserMetadata().get(VALID_SIZE);

                    ObjectMetadata metadata1 = new ObjectMetadata();
                    if (strContentLength != null)
                        metadata1.addUserMetadata(CONTENT_LENGTH, strContentLength);
                    if (strValidSize != null)
                        metadata1.addUserMetadata(VALID_SIZE, strValidSize);

                    if (m_asCloudStorage.putFolderMetadata(strDstFileName,metadata1))
                        bResult=true;
                }
            }
        }
        else if(m_asCloudStorage.copyObject(strSrcFileName,strDstFileName)) {
            bResult = true;
        }

        if(bTPRet) tp.end(3, "AS::ASSessionCloud::copyFileInternal()");
        return bResult;
    }

    @Override
    public boolean moveFile(String strFileName, String strDstFileName, boolean bCloudRecursion) {
        return copyFile(strFileName,strDstFileName,bCloudRecursion)
                && removeFile(strFileName,bCloudRecursion)
                && super.moveFile(strFileName,strDstFileName,bCloudRecursion);
    }

    @Override
    public boolean createPath(String strPathName, boolean bOverlapped) {
        return isBegin()
                && AlgoPath.isValidPath(strPathName)
                && createPathInternal(strPathName, bOverlapped)
                && super.createPath(strPathName,bOverlapped);
    }

    /**
     * In strict mode the parent folders must exist first. With the overlapped flag they are
     * created one level at a time. Without it, the direct parent must already exist. Non-strict
     * mode only writes the final folder. In every case the result depends on the final putFolder
     * alone.
     */
    private boolean createPathInternal(String strPathName, boolean bOverlapped) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::createPathInternal()");

        boolean bResult = false;
        boolean bParentReady = true;

        if(getDesc().bStrictMode) {
            if(bOverlapped) {
                // For "a/b/" the split gives ["a","b"] and the trailing empty piece is dropped.
                // With root "r/" the loop visits "r/a/" and then "r/a/b/", and the last of these
                // is written again below.
                String[] arrayFolders = strPathName.split("/");
                String strCurrPathName = addPathPrefix("");
                for(String strFolderName : arrayFolders) {
                    strCurrPathName += (strFolderName + "/");
                    AtomicBoolean bExist;
                    bExist = new AtomicBoolean();
                    boolean bHandle = m_asCloudStorage.existObject(strCurrPathName, bExist);
                    // stop creating intermediate folders at the first one that cannot be checked or created
                    if (!bHandle || (!bExist.get() && !m_asCloudStorage.putFolder(strCurrPathName)))
                        break;
                }
            }
            else {
                // For "a/b/" the first cut gives "a/b" and the second gives "a/". The folder
                // "r/a/" must then already exist. A top-level name such as "a/" has no "/" left
                // after the first cut, so no parent is checked.
                if(strPathName.lastIndexOf("/")>0) {
                    String strParentPath = strPathName.substring(0,strPathName.lastIndexOf("/"));
                    if (strParentPath.lastIndexOf("/")>0) {
                        strParentPath = strParentPath.substring(0, strParentPath.lastIndexOf("/") + 1);
                        if (!strParentPath.equals("")) {
                            strParentPath = addPathPrefix(strParentPath);
                            AtomicBoolean bExist;
                            bExist = new AtomicBoolean();
                            boolean bHandle = m_asCloudStorage.existObject(strParentPath, bExist);
                            if (!bHandle || !bExist.get())
                                bParentReady = false;
                        }
                    }
                }
            }
        }

        if(bParentReady && m_asCloudStorage.putFolder(addPathPrefix(strPathName)))
            bResult = true;

        if(bTPRet) tp.end(3, "AS::ASSessionCloud::createPathInternal()");
        return bResult;
    }

    @Override
    public boolean removePath(String strPathName, boolean bOverlapped, boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::removePath()");

        boolean bResult = false;
        if(isBegin()&&AlgoPath.isValidPath(strPathName)) {
            String tmpPathName = addPathPrefix(strPathName);

            if(removePathInternal(tmpPathName, bOverlapped, bCloudRecursion))
                bResult = super.removePath(strPathName,bOverlapped,true);
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::removePath()");
        return bResult;
    }

    /**
     * A listing that is null or empty returns false. Without the overlapped flag, only a folder
     * whose listing holds nothing besides itself is deleted. With the flag, each child is removed
     * first and the folder's own key is deleted last, so a failure partway leaves the folder key
     * in place.
     */
    private boolean removePathInternal(String strPathName, boolean bOverlapped, boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::removePathInternal()");

        boolean bResult = false;
        Assert.AST(strPathName!=null);

        if(AlgoPath.isValidPath(strPathName)) {
            List<String> listFiles = m_asCloudStorage.getObjectList(strPathName, true);
            if(listFiles!=null && !listFiles.isEmpty()) {
                listFiles.remove(strPathName);

                if(bOverlapped) {
                    boolean bError = false;
                    for (String strSubPath : listFiles) {
                        // Transfer folders are removed as files, subfolders by recursion, and
                        // anything else by a single delete. The loop stops at the first failure.
                        if(strSubPath.endsWith(FILE_SUFFIX_TRANSFER)) {
                            if(!removeFileInternal(strSubPath,bCloudRecursion))
                                bError = true;
                        }
                        else if(AlgoPath.isValidPath(strSubPath)) {
                            if(!removePathInternal(strSubPath,bOverlapped,bCloudRecursion))
                                bError = true;
                        }
                        else {
                            if(!m_asCloudStorage.deleteObject(strSubPath)){
                                bError = true;
                            }
                        }

                        if(bError)
                            break;
                    }
                    if(!bError) {
                        if(m_asCloudStorage.deleteObject(strPathName))
                            bResult = true;
                    }
                }
                else {
                    if(listFiles.isEmpty()) {
                        if(m_asCloudStorage.deleteObject(strPathName))
                            bResult = true;
                    }
                }
            }
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::removePathInternal()");
        return bResult;
    }

    @Override
    public boolean copyPath(String strSrcPathName, String strDstPathName, boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::copyPath()");

        boolean bResult = false;
        if(isBegin() && AlgoPath.isValidPath(strSrcPathName) && AlgoPath.isValidPath(strDstPathName)) {
            if(strSrcPathName.equals("/"))
                strSrcPathName = "";
            if(strDstPathName.equals("/"))
                strDstPathName = "";
            strSrcPathName = addPathPrefix(strSrcPathName);
            strDstPathName = addPathPrefix(strDstPathName);

            boolean bChecked = true;
            if(getDesc().bStrictMode) {
                AtomicBoolean bExist = new AtomicBoolean(false);
                if(!m_asCloudStorage.existObject(strSrcPathName,bExist))
                    bChecked = false;
                else if(!bExist.get())
                    bChecked = false;

                if(bChecked) {
                    String strDstParentPath = strDstPathName.substring(0,strDstPathName.lastIndexOf("/"));
                    strDstParentPath = strDstParentPath.substring(0,strDstParentPath.lastIndexOf("/") + 1);
                    if(strDstParentPath.length()>getDesc().strRootPath.length()) {
                        bExist.set(false);
                        if(!m_asCloudStorage.existObject(strDstParentPath,bExist))
                            bChecked = false;
                        else if(!bExist.get())
                            bChecked = false;
                    }
                }

                if(bChecked && !m_asCloudStorage.putFolder(strDstPathName))
                    bChecked = false;
            }

            if(bChecked && copyPathInternal(strSrcPathName, strDstPathName, bCloudRecursion))
                bResult = super.copyPath(strSrcPathName, strDstPathName, true);
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::copyPath()");
        return bResult;
    }

    /**
     * The destination folder is written before the source is listed. A null or empty listing
     * therefore returns false even though the destination folder now exists.
     */
    private boolean copyPathInternal(String strSrcPathName, String strDstPathName, boolean bCloudRecursion) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::copyPathInternal()");

        boolean bResult = false;
        Assert.AST(strSrcPathName!=null);
        Assert.AST(strDstPathName!=null);

        if(AlgoPath.isValidPath(strSrcPathName) && m_asCloudStorage.putFolder(strDstPathName)) {

            List<String> listFiles = m_asCloudStorage.getObjectList(strSrcPathName, true);
            if(listFiles!=null && !listFiles.isEmpty()) {
                listFiles.remove(strSrcPathName);

                boolean bError = false;
                for(String strSrcSubPath : listFiles) {
                    // Each child key is mapped by replacing the source folder key with the
                    // destination key. It is then copied as a transfer folder, by recursion as a
                    // subfolder, or as a single object. The loop stops at the first failure.
                    String strDstSubPath    = strSrcSubPath.replace(strSrcPathName,strDstPathName);

                    if(strSrcSubPath.endsWith(FILE_SUFFIX_TRANSFER)) {
                        if(!copyFileInternal(strSrcSubPath, strDstSubPath, bCloudRecursion))
                            bError = true;
                    }
                    else if(AlgoPath.isValidPath(strSrcSubPath)) {
                        if(!copyPathInternal(strSrcSubPath,strDstSubPath,bCloudRecursion))
                            bError = true;
                    }
                    else {
                        if(!m_asCloudStorage.copyObject(strSrcSubPath,strDstSubPath))
                            bError = true;
                    }

                    if(bError)
                        break;
                }

                if(!bError) {
                    bResult = true;
                }
            }
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::copyPathInternal()");
        return bResult;
    }

    @Override
    public boolean movePath(String strPathName, String strDstPathName, boolean bCloudRecursion) {
        return copyPath(strPathName, strDstPathName,bCloudRecursion)
            && removePath(strPathName,true,bCloudRecursion)
            && super.movePath(strPathName,strDstPathName,true);
    }

    @Override
    public boolean existPath(String strPathName, AtomicBoolean bExist) {
        boolean bResult = false;
        if(isBegin()&& AlgoPath.isValidPath(strPathName)) {
            String tmpPathName = addPathPrefix(strPathName);
            bResult = m_asCloudStorage.existObject(tmpPathName,bExist);
        }
        return bResult;
    }

    @Override
    public boolean enumFile(String strPathName, boolean bOverlapped, ASEnumCallBack cb) {
        boolean bResult = false;
        if(isBegin() && (AlgoString.isEmpty(strPathName) || AlgoPath.isValidPath(strPathName)) && cb!=null) {
            String tmpPathName = addPathPrefix(strPathName.equals("/")?"":strPathName);
            if(enumPathInternal(tmpPathName, tmpPathName, bOverlapped, cb))
                bResult = true;
        }
        return bResult;
    }

    /**
     * Entries are reported in listing order. A callback returning false, or a failed nested
     * enumeration, stops everything and returns false. An empty or null listing also returns
     * false, so enumerating a folder with nothing listed fails.
     */
    private boolean enumPathInternal(String strEnumPath, String strPathName, boolean bOverlapped, ASEnumCallBack cb) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3, "AS::ASSessionCloud::enumPathInternal()");

        boolean bResult = false;
        List<String> listFiles = m_asCloudStorage.getObjectList(strPathName, true);
        if (listFiles!=null && !listFiles.isEmpty()) {

            if(listFiles.contains(strPathName))
                listFiles.remove(strPathName);

            boolean bFailed = false;
            for(String strFileName:listFiles) {
                boolean bIsPath         = AlgoPath.isValidPath(strFileName);
                if(bIsPath) {
                    // A transfer folder is reported as a file with its suffix removed. For
                    // example, with base "r/", the key "r/a/b.LORSALIX/" is reported as "a/b" and
                    // marked as a file.
                    if(strFileName.endsWith(FILE_SUFFIX_TRANSFER)) {
                        bIsPath = false;
                        strFileName = strFileName.substring(0,strFileName.lastIndexOf(FILE_SUFFIX_TRANSFER));
                    }

                    String strCallBackPath = strFileName.substring(strEnumPath.length());
                    if(!cb.onEnum(this, strCallBackPath,bIsPath)) {
                        bFailed = true;
                        break;
                    }

                    // Only real subfolders are descended into, and only with the overlapped flag.
                    // Transfer folders are never entered.
                    if(bIsPath && bOverlapped) {
                        if(!enumPathInternal(strEnumPath,strFileName,bOverlapped,cb)) {
                            bFailed = true;
                            break;
                        }
                    }
                }
                else {
                    String strCallBackPath = strFileName.substring(strEnumPath.length());
                    if(!cb.onEnum(this,strCallBackPath,false)) {
                        bFailed = true;
                        break;
                    }
                }
            }
            if(!bFailed)
                bResult = true;
        }
        if(bTPRet) tp.end(3, "AS::ASSessionCloud::enumPathInternal()");
        return bResult;
    }

    /**
     * Appends only the transfer suffix. addPathFully uses it under a "./" root, where no root
     * prefix is added.
     */
    private String addPathPostfix(String strPathName) {
        StringBuffer sb = new StringBuffer(strPathName.length() + FILE_SUFFIX_TRANSFER.length());
        sb.append(strPathName);
        sb.append(FILE_SUFFIX_TRANSFER);
        return sb.toString();
    }

    /**
     * A root starting with "./" leaves the name unchanged. Any other root is prepended, so "a/"
     * under root "r/" becomes "r/a/".
     */
    private String addPathPrefix(String strPathName) {
        if(!getDesc().strRootPath.startsWith("./")) {
            StringBuffer sb = new StringBuffer(getDesc().strRootPath.length() + strPathName.length());
            sb.append(getDesc().strRootPath);
            sb.append(strPathName);
            strPathName = sb.toString();
        }
        return strPathName;
    }

    /**
     * Builds the same transfer-folder key that open creates for a non-share file, so the file
     * operations of non-share sessions reach that folder.
     */
    private String addPathFully(String strPathName) {
        String strFullName;
        // Under a "./" root, only the suffix is added. Otherwise the result is root + name +
        // ".LORSALIX/".
        if(getDesc().strRootPath.startsWith("./")) {
            strFullName = addPathPostfix(strPathName);
        }
        else {
            StringBuffer sb = new StringBuffer(getDesc().strRootPath.length() + strPathName.length() + FILE_SUFFIX_TRANSFER.length());
            sb.append(getDesc().strRootPath);
            sb.append(strPathName);
            sb.append(FILE_SUFFIX_TRANSFER);
            strFullName = sb.toString();
        }
        return strFullName;
    }
}
