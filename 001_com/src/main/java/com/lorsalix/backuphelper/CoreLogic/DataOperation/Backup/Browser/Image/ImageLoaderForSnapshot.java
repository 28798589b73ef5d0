/*
 * Serves pictures from one backup snapshot to the image browser, reading them through a single
 * pack-file session opened for that snapshot. Initialize must succeed before images are handed
 * out, and Release closes every stream still open and ends the session. The picture list supplied
 * from outside gives the count, the descriptions and the path for each index, and for every stream
 * request the loader picks the original or one of two thumbnail levels, whichever size lies
 * closest to the expected size. Open streams are tracked by file location, so one file is never
 * open twice at once. Initialize, Release and the stream methods all run under the loader's lock.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;

import java.util.Map;
import java.util.Set;

public class ImageLoaderForSnapshot extends ImageLoader
{
    /**
     * The picture list is not owned here: SetPictureInfoList stores the caller's list, and once
     * initialized, the count, description and stream methods index straight into it, so it must be
     * set before they are used.
     */
    private ArrayListEx<PictureDetailInfo>    m_listDetailInfo        = null;
    private boolean                           m_bInitialized          = false;
    private PFS                               m_PFS                   = null;
    private PFSSession                        m_PFSSession            = null;
    private PathTransformer                   m_PathTransformer;
    private BakRC4Crypter                     m_Crypter               = null;
    /**
     * Maps each open file location to its stream. Entries are added only by createImageStream and
     * removed by releaseImageStream or Release, and a location already present blocks a second
     * open.
     */
    private TreeMapEx<PFSFileLocation,ImageStreamForSnapshot>  m_mapOpenFile;

    public ImageLoaderForSnapshot()
    {
        m_mapOpenFile           = new TreeMapEx<PFSFileLocation, ImageStreamForSnapshot>(PFSFileLocation.cmpor);
    }

    /**
     * Works only on the first call, or the first call after Release; a call on a loader that is
     * already initialized returns false and leaves the existing session untouched.
     */
    public synchronized boolean Initialize(PFS pfs, String strMachineName,int nSnapshotIndex, BakRC4Crypter crypter)
    {
        boolean bResult = false;

        if( !m_bInitialized )
        {
            m_PFS = pfs;

            PFSSessionDesc descSession = new PFSSessionDesc();
            descSession.reset();
            descSession.nPackIndex = nSnapshotIndex;
            m_PFSSession = m_PFS.createSession(descSession);

            // If the session cannot be created or begun, no path transformer or crypter is stored
            // and the loader stays uninitialized.
            if( m_PFSSession != null && m_PFSSession.begin() )
            {
                m_PathTransformer = new PathTransformer(strMachineName);
                m_PathTransformer.SetType(Common.BAK_TYPE.PICTURE);
                m_Crypter = crypter;

                m_bInitialized = true;
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Returns true whenever the loader was initialized, even if ending the session failed; that
     * failure is only logged, and the session is still released and the loader reset.
     */
    public synchronized boolean Release()
    {
        boolean bResult = false;

        if( m_bInitialized )
        {
            ImageStreamForSnapshot stream;

            // Only initialized streams are closed in the session and released; the map is cleared
            // afterwards in any case, so stale entries cannot survive into a later Initialize.
            if( !m_mapOpenFile.isEmpty() )
            {
                Set<Map.Entry<PFSFileLocation,ImageStreamForSnapshot>> set = m_mapOpenFile.entrySet();

                for(Map.Entry<PFSFileLocation,ImageStreamForSnapshot> temp : set)
                {
                    stream = temp.getValue();
                    if( stream.IsInitialized() )
                    {
                        m_PFSSession.close(stream.GetFile());
                        stream.Release();
                    }
                }
            }
            m_mapOpenFile.clear();

            if( !m_PFSSession.end(false) )
                Lg.e("ImageLoaderForSnapshot::Release(): PFS session end fail! perhaps occur null-pointer exception.");
            m_PFS.releaseSession(m_PFSSession);

            m_bInitialized = false;

            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    public void SetPictureInfoList(ArrayListEx<PictureDetailInfo> listDetailInfo)
    {
        m_listDetailInfo = listDetailInfo;
    }

    // ImageLoader interface
    @Override
    public int getImageCount()
    {
        // Reports zero before initialization rather than the list size, so the browser sees an
        // empty gallery.
        return !m_bInitialized ? 0 : m_listDetailInfo.size();
    }

    @Override
    public ImageDesc getImageDesc(int nIndex)
    {
        ImageDesc desc = null;

        if( m_bInitialized && nIndex < m_listDetailInfo.size() )
        {
            PictureDetailInfo   info = m_listDetailInfo.get(nIndex);
            desc = new ImageDesc();
            desc.strName    = info.strRemotePathFileName;
            // Missing GPS values are written as the text "null", so the location string always has
            // both parts.
            desc.strLocation = String.format("Latitude:%s Longitude:%s",
                    info.strGPSLatitude==null?"null":info.strGPSLatitude,
                    info.strGPSLongitude==null?"null":info.strGPSLongitude);
            desc.lTime      = info.lTime;
            desc.nSize      = (int)info.lFileSize;
            desc.nWidth     = info.nWidth;
            desc.nHeight    = info.nHeight;
        }

        return desc;
    }

    /**
     * Chooses the same image variant that createImageStream would open and returns its path and
     * size without opening anything; returns null when uninitialized, for an index out of range,
     * or for a missing or failing request.
     */
    @Override
    public synchronized ImageDesc getDescByImageStream(int nIndex, ImageStreamDesc desc)
    {
        String strRemotePathFileName;
        int nWidth;
        int nHeight;
        ImageDesc descImage = new ImageDesc();

        if( !m_bInitialized )
        {
            descImage = null;
        }
        else if( nIndex < 0 || nIndex >= m_listDetailInfo.size() || desc == null || !desc.check() )
        {
            descImage = null;
        }
        else
        {
            PictureDetailInfo   info = m_listDetailInfo.get(nIndex);
            // Each score sums the relative height and width differences from the expected size.
            // For example, expecting 100x100 from a 4000x3000 original gives fReal = 2900/100 +
            // 3900/100 = 68, so the original wins only if neither thumbnail scores lower.
            float fReal = Math.abs(desc.nExpectHeight - info.nHeight) / (float)desc.nExpectHeight +
                          Math.abs(desc.nExpectWidth - info.nWidth) / (float)desc.nExpectWidth;
            float fNormal = Math.abs(desc.nExpectHeight - PictureCommon.THUMBNAIL_BORDER_LENGTH[2])
                        / desc.nExpectHeight +
                            Math.abs(desc.nExpectWidth - PictureCommon.THUMBNAIL_BORDER_LENGTH[2])
                        / desc.nExpectWidth;
            float fMini = Math.abs(desc.nExpectHeight - PictureCommon.THUMBNAIL_BORDER_LENGTH[1])
                        / desc.nExpectHeight +
                            Math.abs(desc.nExpectWidth - PictureCommon.THUMBNAIL_BORDER_LENGTH[1])
                        / desc.nExpectWidth;
            // The picture's stored path is taken to start with the untyped structured path; the
            // remaining suffix is reattached under the chosen thumbnail level's path.
            String strOrgStructuredPath = m_PathTransformer.GetStructuredPath(null);
            String strTempRemotePath = info.strRemotePathFileName.substring(strOrgStructuredPath.length());


            // Comparisons are strict, so if the mini and normal scores tie each other, or either
            // ties the original, the original is chosen.
            if( fMini < fNormal && fMini < fReal )
            {
                strRemotePathFileName = m_PathTransformer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.MINI) + strTempRemotePath;
                nWidth = (int)PictureCommon.THUMBNAIL_BORDER_LENGTH[1];
                nHeight = nWidth;
            }
            else if( fNormal < fMini && fNormal < fReal )
            {
                strRemotePathFileName = m_PathTransformer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.NORMAL) + strTempRemotePath;
                nWidth = (int)PictureCommon.THUMBNAIL_BORDER_LENGTH[2];
                nHeight = nWidth;
            }
            else
            {
                strRemotePathFileName = info.strRemotePathFileName;
                nWidth = info.nWidth;
                nHeight = info.nHeight;
            }

            descImage.strName = strRemotePathFileName;
            descImage.nHeight = nHeight;
            descImage.nWidth = nWidth;
        }

        return descImage;
    }

    /**
     * Returns null when uninitialized, for an invalid index or request, for share-storage
     * pictures, when the chosen path has no location in the session, when that location already
     * has an open stream, or when the stream cannot be set up.
     */
    @Override
    public synchronized ImageStream createImageStream(int nIndex, ImageStreamDesc desc)
    {
        String strRemotePathFileName;
        int nWidth;
        int nHeight;
        ImageStreamForSnapshot stm;

        if( !m_bInitialized )
        {
            stm = null;
        }
        else if( nIndex < 0 || nIndex >= m_listDetailInfo.size() || desc == null || !desc.check() )
        {
            stm = null;
        }
        else
        {
            PictureDetailInfo   infoDetail = m_listDetailInfo.get(nIndex);

            // Share-storage pictures are not read through this session; getTransferFileInfo
            // handles them by their MD5 name instead.
            if( infoDetail.bShareStorage )
            {
                Assert.AST(false);
                stm = null;
            }
            else
            {
                // Same scoring and thumbnail choice as getDescByImageStream; the two must stay in
                // step so the reported size matches the opened file.
                float fReal = Math.abs(desc.nExpectHeight - infoDetail.nHeight) / (float)desc.nExpectHeight +
                        Math.abs(desc.nExpectWidth - infoDetail.nWidth) / (float)desc.nExpectWidth;
                float fNormal = Math.abs(desc.nExpectHeight - PictureCommon.THUMBNAIL_BORDER_LENGTH[2])
                        / desc.nExpectHeight +
                        Math.abs(desc.nExpectWidth - PictureCommon.THUMBNAIL_BORDER_LENGTH[2])
                        / desc.nExpectWidth;
                float fMini = Math.abs(desc.nExpectHeight - PictureCommon.THUMBNAIL_BORDER_LENGTH[1])
                        / desc.nExpectHeight +
                        Math.abs(desc.nExpectWidth - PictureCommon.THUMBNAIL_BORDER_LENGTH[1])
                        / desc.nExpectWidth;
                String strOrgStructuredPath = m_PathTransformer.GetStructuredPath(null);
                String strTempRemotePath = infoDetail.strRemotePathFileName.substring(strOrgStructuredPath.length());


                if( fMini < fNormal && fMini < fReal )
                {
                    strRemotePathFileName = m_PathTransformer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.MINI) + strTempRemotePath;
                    nWidth = (int)PictureCommon.THUMBNAIL_BORDER_LENGTH[1];
                    nHeight = nWidth;
                }
                else if( fNormal < fMini && fNormal < fReal )
                {
                    strRemotePathFileName = m_PathTransformer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.NORMAL) + strTempRemotePath;
                    nWidth = (int)PictureCommon.THUMBNAIL_BORDER_LENGTH[2];
                    nHeight = nWidth;
                }
                else
                {
                    strRemotePathFileName = infoDetail.strRemotePathFileName;
                    nWidth = infoDetail.nWidth;
                    nHeight = infoDetail.nHeight;
                }

                PFSFileLocation loc = m_PFSSession.getLocation(strRemotePathFileName);

                if( loc == null )
                {
                    stm = null;
                }
                else
                {
                    // A cloned location is used both for the lookup and as the map key.
                    PFSFileLocation locnew = loc.clone();
                    stm = m_mapOpenFile.get(locnew);

                    // A second request for a file that is already open yields null rather than
                    // sharing the existing stream.
                    if( stm != null )
                    {
                        stm = null;
                    }
                    else
                    {
                        PFSFileDesc descFile = new PFSFileDesc();
                        descFile.reset();
                        descFile.fr.bRead = true;
                        descFile.fr.bWrite = false;
                        descFile.strFileName = strRemotePathFileName;

                        // The file is opened read-only; if opening fails, stm keeps the null found
                        // in the map.
                        PFSFile file = m_PFSSession.open(descFile);

                        if( file != null )
                        {
                            stm = new ImageStreamForSnapshot();

                            // Only a stream that initializes is recorded in the map and given the
                            // chosen width and height.
                            if( stm.Initialize(file, m_Crypter, false) )
                            {
                                m_mapOpenFile.put(locnew, stm);
                                stm.setWidth(nWidth);
                                stm.setHeight(nHeight);
                            }
                            else
                            {
                                stm = null;
                            }
                        }
                    }
                }
            }
        }

        return stm;
    }

    /**
     * Returns true only if the stream is the one recorded for its file location, in which case it
     * is removed from the map, closed and released; otherwise the map is left unchanged and false
     * is returned.
     */
    @Override
    public synchronized boolean releaseImageStream(ImageStream stm)
    {
        boolean bResult = false;

        if( m_bInitialized )
        {
            // The cast requires a stream produced by this loader.
            ImageStreamForSnapshot stream = (ImageStreamForSnapshot)stm;
            PFSFile file = stream.GetFile();
            if( file == null )
            {
                Lg.e("ImageLoaderForSnapshot::releaseImageStream() file is null");
            }
            else
            {
                PFSFileLocation loc = file.getLocation();

                // Without a location the stream cannot be matched to a map entry, so only its file
                // is closed and the result stays false.
                if( loc == null )
                {
                    Lg.e("ImageLoaderForSnapshot::releaseImageStream() file loc is null");
                    file.close();
                }
                else
                {
                    ImageStreamForSnapshot streamTemp = m_mapOpenFile.get(loc);

                    // The entry must be this very stream, so an unrelated stream that happens to
                    // share the location is not released.
                    if( streamTemp != null && streamTemp.equals(stream) )
                    {
                        m_mapOpenFile.remove(stream.GetFile().getLocation());

                        if( stream.IsInitialized() )
                        {
                            m_PFSSession.close(stream.GetFile());
                            stream.Release();
                        }

                        bResult = true;
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * Describes where the chosen image's bytes sit in backup storage so a transfer can copy them
     * directly. Returns null when no description or storage location can be found.
     */
    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex, ImageStreamDesc descStream) {
        PictureDetailInfo infoBak = m_listDetailInfo.get(nIndex);
        TransferTaskCommon.TransferFileInfo transferFileInfo = new TransferTaskCommon.TransferFileInfo();
        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.IMAGE;

        // Share-storage pictures are whole files named from their MD5, so the offset is zero and
        // the size is the picture's full size.
        if (infoBak.bShareStorage) {
            transferFileInfo.strRootPath = PathTransformer.GetShareStoragePath(Common.BAK_TYPE.PICTURE);
            transferFileInfo.strFileName = PathTransformer.GetShareStorageFileName(Common.BAK_TYPE.PICTURE, null, infoBak.md5.toString(), 0);
            transferFileInfo.lOffset = 0;
            transferFileInfo.lSize = infoBak.lFileSize;
            transferFileInfo.md5 = infoBak.md5;
        } else {
            // 先获取要传输的缩略图文件解压后在备份文件系统中的位置
            ImageDesc desc;
            // Without a stream request the original picture is used; with one, the same thumbnail
            // choice as createImageStream applies.
            if (descStream == null) {
                desc = getImageDesc(nIndex);
            } else {
                // desc is null when getDescByImageStream rejects the request.
                desc = getDescByImageStream(nIndex, descStream);
            }
            if (desc == null) return null;
            // If the chosen thumbnail has no storage location, the original picture's path is
            // tried before giving up.
            Util.PFSFileInASInfo pfsFileInASInfo = Util.getPFSFileInASInfo(desc.strName, m_PFSSession);
            if (pfsFileInASInfo == null) {
                pfsFileInASInfo = Util.getPFSFileInASInfo(getImageDesc(nIndex).strName, m_PFSSession);
            }
            if (pfsFileInASInfo == null) transferFileInfo = null;
            else {
                // The root path and the key both come from the share driver's current backup
                // method, so they match the storage the file was found in.
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                transferFileInfo.strRootPath = sd.getRootPath(sd.getBRMethod());
                transferFileInfo.strFileName = pfsFileInASInfo.strFileName;
                transferFileInfo.lOffset = pfsFileInASInfo.lOffset;
                transferFileInfo.lSize = pfsFileInASInfo.lSize;
                transferFileInfo.md5 = pfsFileInASInfo.md5;
                transferFileInfo.btCrypt = Util.GetCrypterKey(sd.getBRMethod());
            }
        }

        return transferFileInfo;
    }
}
