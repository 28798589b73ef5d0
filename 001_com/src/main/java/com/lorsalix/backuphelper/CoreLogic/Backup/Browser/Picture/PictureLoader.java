/*
 * Supplies the image browser with pictures from one backup snapshot. Initialize opens a pack
 * session that stays open until Release, and the picture list must be supplied separately through
 * SetPicureInfoList before counts, descriptions or streams are requested. createImageStream picks
 * the original file or a thumbnail whose size best fits the requested display size, opens it
 * through the session and records the resulting PictureStream by file location. releaseImageStream
 * and Release close those files through the same session, so every stream must go back through
 * this loader before the session ends.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Picture;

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
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;

import java.util.Map;
import java.util.Set;

public class PictureLoader extends ImageLoader
{
    /**
     * Set only after the session has begun. Release clears it, and then Initialize may run again.
     */
    private boolean                                 m_bInitialized = false;

    private PFS                                     m_PFS;
    /**
     * Owned by this loader from Initialize until Release. Every open PictureStream's file belongs
     * to it.
     */
    private PFSSession                              m_PFSSession;
    private BakRC4Crypter                           m_Crypter;

    private ArrayListEx<PictureDetailInfo> m_listPictureDetailInfo;
    /**
     * At most one stream per location. createImageStream refuses a second one while the first is
     * still recorded.
     */
    private TreeMapEx<PFSFileLocation,PictureStream> m_mapOpenFile;                   // 当前已打开的文件流，按文件位置索引

    private PathTransfromer                         m_PathTransfromer;

    public PictureLoader()
    {
        super();
        m_listPictureDetailInfo = null;
        m_mapOpenFile = new TreeMapEx<PFSFileLocation, PictureStream>(PFSFileLocation.cmpor);
    }

    /**
     * Returns false when already initialized, and also when the session cannot be created or
     * begun, in which case the flag stays false.
     */
    public synchronized boolean Initialize(PFS pfs, String strMachineName, int nSnapshotIndex, BakRC4Crypter crypter)
    {
        boolean bResult = false;
        if(m_bInitialized == false)
        {
            m_PFS = pfs;
            PFSSessionDesc descSession = new PFSSessionDesc();
            descSession.reset();
            descSession.nPackIndex = nSnapshotIndex;
            m_PFSSession = m_PFS.createSession(descSession);
            if(m_PFSSession == null || m_PFSSession.begin() == false)
                return bResult;

            m_PathTransfromer = new PathTransfromer(strMachineName);
            m_PathTransfromer.SetType(Common.BAK_TYPE.PICTURE);

            m_Crypter = crypter;

            m_bInitialized = true;
            bResult = true;
        }
        return bResult;
    }

    public synchronized boolean Release()
    {
        boolean bResult = false;
        if (m_bInitialized == true)
        {
            // Only streams still initialized get their file closed, because releaseImageStream has
            // already closed and released the others.
            if (m_mapOpenFile.isEmpty() == false)
            {
                Set<Map.Entry<PFSFileLocation, PictureStream>> set = m_mapOpenFile.entrySet();
                for (Map.Entry<PFSFileLocation, PictureStream> temp : set)
                {
                    PictureStream stream = temp.getValue();
                    if (stream.IsInitialized())
                    {
                        m_PFSSession.close(stream.GetFile());
                        stream.Release();
                    }
                }
            }
            m_mapOpenFile.clear();

            // Files are closed before the session ends, and the session is ended before it is
            // released back to the PFS.
            if(m_PFSSession.end(false) == false)
                Lg.e("PictureLoader::Release(): PFS session end fail! perhaps occur null-pointer exception.");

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

    @Override
    public int getImageCount() {

        // Once initialized, the picture list must already be set.
        return m_bInitialized==false ? 0 : m_listPictureDetailInfo.size();
    }

    @Override
    public ImageDesc getImageDesc(int nIndex)
    {
        ImageDesc desc = null;
        if (m_bInitialized && nIndex < m_listPictureDetailInfo.size())
        {
            PictureDetailInfo info = m_listPictureDetailInfo.get(nIndex);
            desc = new ImageDesc();
            desc.strName = info.strFileName;
            // Missing GPS values appear as the literal text "null" in the location string.
            desc.strLocation = String.format("Latitude:%s Longitude:%s",
                    info.strGPSLatitude == null ? "null" : info.strGPSLatitude,
                    info.strGPSLongitude == null ? "null" : info.strGPSLongitude);
            desc.lTime = info.lTime;
            desc.nSize = (int) info.lFileSize;
            desc.nWidth = info.nWidth;
            desc.nHeight = info.nHeight;
        }
        return desc;
    }

    public void SetPicureInfoList(ArrayListEx<PictureDetailInfo> listPictureInfo)
    {
        m_listPictureDetailInfo = listPictureInfo;
    }

    @Override
    public synchronized ImageStream createImageStream(int nIndex, ImageStreamDesc desc)
    {
        PictureStream stm = null;

        if(m_bInitialized == false)
            return stm;
        // The desc check runs before the scoring below divides by the expected width and height.
        if(nIndex < 0 || nIndex >= m_listPictureDetailInfo.size() || desc ==null || desc.check()==false)
            return stm;

        // Each candidate gets a score: the absolute difference from the expected height divided by
        // that height, plus the same for width. For example, with an expected 400x300 and an
        // original of 4000x3000, fReal = 2700/300 + 3600/400 = 18. A thumbnail whose border length
        // equaled both expected dimensions would score 0.
        PictureDetailInfo info = m_listPictureDetailInfo.get(nIndex);

        //寻找合适的缩略图来优化查看速度
        float fReal=Math.abs((float)(desc.nExpectHeight-info.nHeight))/desc.nExpectHeight
                    +Math.abs((float)(desc.nExpectWidth-info.nWidth))/desc.nExpectWidth;
        float fNormal=Math.abs(desc.nExpectHeight-PictureCommon.THUMBNAIL_BORDER_LENGTH[2])/desc.nExpectHeight
                +Math.abs(desc.nExpectWidth-PictureCommon.THUMBNAIL_BORDER_LENGTH[2])/desc.nExpectWidth;
        float fMini=Math.abs(desc.nExpectHeight-PictureCommon.THUMBNAIL_BORDER_LENGTH[1])/desc.nExpectHeight
                +Math.abs(desc.nExpectWidth-PictureCommon.THUMBNAIL_BORDER_LENGTH[1])/desc.nExpectWidth;

        String strOrgStructuredPath = m_PathTransfromer.GetStructuredPath(null);
        String strRemotePathFileName;
        // Assumes the stored remote path starts with the original structured path. The remainder
        // is grafted onto the chosen thumbnail level's structured path.
        String strTempRemotePath = info.strRemotePathFileName.substring(strOrgStructuredPath.length());
        int nWidth , nHeight;
        // The comparisons are strict, so a tie between scores falls through to the original
        // picture.
        if(fMini<fNormal && fMini<fReal)
        {
            strRemotePathFileName = m_PathTransfromer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.MINI) + strTempRemotePath;
            // Thumbnails are treated as square, using the border length for both dimensions.
            nWidth = nHeight = (int) PictureCommon.THUMBNAIL_BORDER_LENGTH[1];
        }
        else if(fNormal<fMini && fNormal<fReal)
        {
            strRemotePathFileName = m_PathTransfromer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.NORMAL) + strTempRemotePath;
            nWidth = nHeight = (int)PictureCommon.THUMBNAIL_BORDER_LENGTH[2];
        }
        else
        {
            strRemotePathFileName = info.strRemotePathFileName;
            nWidth = info.nWidth;
            nHeight = info.nHeight;
        }


        // Returns null if the chosen file has no location in this snapshot, for example a missing
        // thumbnail.
        PFSFileLocation loc = m_PFSSession.getLocation(strRemotePathFileName);
        if (loc == null)
            return null;

        // A cloned location is used as the map key.
        PFSFileLocation locnew = loc.clone();
        stm = m_mapOpenFile.get(locnew);
        // A location that already has an open stream yields null rather than a second stream on
        // the same file.
        if (stm != null)
            return null;

        PFSFileDesc descFile = new PFSFileDesc();
        descFile.reset();
        descFile.fr.bRead  = true;
        descFile.fr.bWrite = false;
        descFile.strFileName = strRemotePathFileName;
        PFSFile file = m_PFSSession.open(descFile);

        if (file != null)
        {
            stm = new PictureStream();
            // On success the stream is recorded under its location and given the dimensions of the
            // chosen variant, not those of the original.
            if (stm.Initialize(file, m_Crypter))
            {
                m_mapOpenFile.put(locnew, stm);
                stm.setWidth(nWidth);
                stm.setHeight(nHeight);

                return stm;
            }
            else
                stm = null;
        }

        return null;
    }

    @Override
    public synchronized boolean releaseImageStream(ImageStream stm)
    {
        boolean bResult = false;
        if (m_bInitialized == true)
        {
            // The cast requires a stream created by this loader.
            PictureStream stream = (PictureStream)stm;
            PFSFile file = stream.GetFile();
            if (file == null)
                Lg.e("PictureLoader::releaseImageStream() file is null");
            else
            {
                PFSFileLocation loc = file.getLocation();
                if ( loc == null)
                {
                    Lg.e("PictureLoader::releaseImageStream() file loc is null");
                    // Without a location the stream cannot be found in the map, so only the file
                    // is closed and false is returned.
                    file.close();
                }
                else
                {
                    PictureStream streamTemp = m_mapOpenFile.get(loc);
                    // Removal needs the very same object recorded for that location. Another
                    // stream on an equal location leaves the map untouched.
                    if( streamTemp != null && streamTemp.equals(stream))
                    {
                        m_mapOpenFile.remove(stream.GetFile().getLocation());

                        if (stream.IsInitialized() == true)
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
}
