/*
 * Keeps downloaded resource packages up to date against a remote description archive. initialize
 * queues a description-file task, starts the worker thread, and starts a timer that re-queues that
 * task on each tick. The worker waits until NetworkDriver returns an update address, then drains
 * its queue. A description task goes to LoadDescFile, which unzips and parses the version list and
 * offers each new or changed model to its registered callback through CheckUpdateModel. A model
 * task downloads one package, checks its MD5 and reports through OnDownloadComplete. Callbacks
 * (m_mapCB) and known models (m_mapModel) are each guarded by their own monitor, always taken
 * model-map first.
 */
package com.lorsalix.backuphelper.Driver.ResUpdateDriver;

import android.os.CountDownTimer;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.StackEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SimpleXML;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lifecycle: the constructor builds the worker without starting it, initialize starts it, and the
 * field m_thdDownload is cleared when the worker finishes so the next request builds a new one.
 */
public class ResUpdateDriver extends DriverBase {

    //************************************************************************************************
    // 下层公共类型定义
    //************************************************************************************************
	public class VersionInfo implements Comparable<VersionInfo>
    {
        /**
         * Orders two versions so callers can tell whether anything differs; only a zero result is
         * relied on in this file.
         */
        @Override
        public int compareTo(VersionInfo another) {
            // A version with no MD5 sorts after one that has an MD5. If neither has one, the next
            // line dereferences a null md5.
            if(md5==null && another.md5!=null)
                return 1;
            if(md5!=null && another.md5==null)
                return -1;

            // Ties on MD5 fall through size, force flag, minimum version code and remote path, in
            // that order. Example: equal MD5s with sizes 100 and 200 give -1.
            int nRet = md5.compareTo(another.md5);
            if(nRet==0)
            {
                if(lSize>another.lSize)
                    nRet=1;
                else if(lSize<another.lSize)
                    nRet=-1;
                else if(bForceUpdate!=another.bForceUpdate)
                    nRet=-1;
                else if(nMinVersionCode>another.nMinVersionCode)
                    nRet=1;
                else if(nMinVersionCode<another.nMinVersionCode)
                    nRet=-1;
                else if(strRemotePathFileName==null && another.strRemotePathFileName!=null)
                    nRet=1;
                else if(strRemotePathFileName!=null && another.strRemotePathFileName==null)
                    nRet=-1;
                else
                {
                    nRet = strRemotePathFileName.compareTo(another.strRemotePathFileName);
                    if(nRet==0)
                        nRet=0;
                }
            }
            return nRet;
        }

        /**
         * Size in bytes, taken from the XML Size attribute. It defaults to 0 when that attribute
         * is absent.
         */
        public long             lSize;
        /**
         * Expected checksum from the MD5 attribute. Downloaded files are compared against this
         * value.
         */
        public AlgoMD5          md5;
        public boolean          bForceUpdate;
        public int              nMinVersionCode;
        public String           strRemotePathFileName;
        /**
         * Free text from the CustomDesc attribute, passed through to the callback unchanged.
         */
        public String           strCustomDesc;
    }
    //
    // 更新回调函数
    public interface UpdateCallBack
    {
        /**
         * Receives every listed version of a model. The callback sets anDownloadIndex to the entry
         * to fetch, or leaves it at -1 to fetch nothing.
         */
        public void OnUpdateInfo(ArrayListEx<VersionInfo> listInfo, AtomicInteger anDownloadIndex);
        /**
         * On success, strPathFileName is the temporary file. Setting abKeepFile to true stops the
         * worker from deleting it, so the callback then owns the file.
         */
        public void OnDownloadComplete(boolean bSuccess, String strPathFileName, AtomicBoolean abKeepFile);
    }


    //************************************************************************************************
    // 常量定义
    //************************************************************************************************
    private static final String             DESC_FILE_NAME = "Desc.zip";
    private static final long               DOWNCOUNT_TIMER_INTEVAL     = 24L*1000L*3600L;    // 查询间隔为1天
    /**
     * Seven daily intervals, so the timer ticks for about a week and then stops scheduling checks.
     */
    private static final long               DOWNCOUNT_TIMER_FEATURE     = 7L*DOWNCOUNT_TIMER_INTEVAL;


    //************************************************************************************************
    // 数据结构类
    //************************************************************************************************
    private class UpdateModel implements Comparable<UpdateModel>
    {
        @Override
        public int compareTo(UpdateModel another) {
            int nRet;

            // A missing stored model (null) counts as a difference, so a model seen for the first
            // time is always offered to its callback.
            if(another==null)
                nRet = -1;
            else if(strName==null && another.strName!=null)
                nRet = 1;
            else if(strName!=null && another.strName==null)
                nRet = -1;
            else
            {
                nRet = strName.compareTo(another.strName);
                if(nRet==0)
                {
                    if(listInfo==null && another.listInfo!=null)
                        nRet = 1;
                    else if(listInfo!=null && another.listInfo==null)
                        nRet = -1;
                    else
                    {
                        // A longer list on either side makes the result non-zero before any
                        // entries are compared.
                        if(another.listInfo.size()<listInfo.size())
                            nRet=-1;
                        else if(another.listInfo.size()>listInfo.size())
                            nRet=1;
                        else
                        {
                            int nCount = listInfo.size();
                            for(int n=0; n<nCount; n++)
                            {
                                VersionInfo vinew = another.listInfo.get(n);
                                VersionInfo viold = listInfo.get(n);
                                // Entries are compared pairwise by position. The first non-zero
                                // VersionInfo result ends the loop, so reordering the same
                                // versions also counts as a change.
                                nRet = vinew.compareTo(viold);
                                if(nRet!=0)
                                    break;
                            }
                        }
                    }
                }
            }
            return nRet;
        }

        /**
         * Not read anywhere in this file.
         */
        public static final int VERSION_CODE = 1;

        /**
         * Key in both maps; taken from the MODEL node's Name attribute.
         */
        public String                       strName;
        public ArrayListEx<VersionInfo>     listInfo;

        public UpdateModel()
        {
            listInfo = new ArrayListEx<>();
        }
    }

    // 资源包下载任务
    private class ResDownloadTask implements Cloneable
    {
        /**
         * Selects the callback that receives the result. It is null for description-file tasks.
         */
        public String       strModelName;
        public String       strRemotePathFileName;
        public AlgoMD5      md5;
        /**
         * True routes the downloaded file to LoadDescFile instead of MD5 checking and a callback.
         */
        public boolean      bDescFile;

        @Override
        public ResDownloadTask clone() {
            ResDownloadTask temp     = new ResDownloadTask();
            temp.bDescFile          = this.bDescFile;
            temp.strModelName       = this.strModelName;
            temp.strRemotePathFileName = this.strRemotePathFileName;

            if(this.md5==null)
                temp.md5 = null;
            else
                temp.md5    = this.md5.clone();
            return temp;
        }
    }



    // 资源包下载任务专门的执行线程
    private class ResDownloadThread extends ThreadEx
    {
        /**
         * Shared between the worker and its producers. Every access to it goes through this
         * object's monitor.
         */
        private StackEx<ResDownloadTask>        m_listTask;

        public ResDownloadThread()
        {
            super("ResDownloadThread");
            m_listTask      = new StackEx<>();
        }

        public void run() {

            // Polls every 10000 until an update address is configured. Tasks queued meanwhile stay
            // in m_listTask.
            NetworkDriver nwdv = AppMain.GetApplication().getLCC().GetNetworkDv();
            String strUpdateURL;

            while(true)
            {
                strUpdateURL = nwdv.getResUpdateAddr();
                if(AlgoString.isEmpty(strUpdateURL))
                    Sleep(10000);
                else
                    break;
            }

            // 文件过多时删除下载目录
            File fileTemp = new File(Common.FILE_ROOT+"ResDownload/");
            // Only a download directory with more than 50 entries is targeted; smaller ones are
            // left as they are.
            if(fileTemp.exists())
            {
                File[] arrChild = fileTemp.listFiles();
                if(arrChild!=null && arrChild.length>50)
                    fileTemp.delete();
            }

            // Recreates the directory in case it is missing before any temporary file is written.
            Util.BuildPath(Common.FILE_ROOT+"ResDownload/");
            while(true)
            {
                // The emptiness check is made outside the lock. The thread ends as soon as the
                // queue is seen empty, and tasks added afterwards need a new thread.
                if(m_listTask.isEmpty())
                    break;

                ResDownloadTask task;
                synchronized (m_listTask)
                {
                    task         = m_listTask.pop();
                }

                AlgoUUID uuid = new AlgoUUID();
                uuid.generate();
                // A fresh UUID is appended so repeated downloads of the same remote file never
                // share a temporary name.
                String strTempPathFileName = Common.FILE_ROOT + "ResDownload/" + task.strRemotePathFileName + uuid.toString();
                boolean bRet = Util.downloadFileByURL(strUpdateURL+task.strRemotePathFileName, strTempPathFileName);
                boolean bKeepFile=false;

                if(task.bDescFile)
                {
                    // Description files are parsed whatever the download result was. No callback
                    // is called, and bKeepFile stays false, so the archive is always deleted
                    // below.
                    if(!LoadDescFile(strTempPathFileName))
                    {
                        Lg.e("ResDownloadThread::run(): Load desc file fail!");
                    }
                }
                else
                {
                    if(bRet)
                    {
                        bRet = false;
                        // A failed download, or an MD5 that cannot be computed, leaves bRet false,
                        // so the callback is told the download failed.
                        AlgoMD5 md5Local     = Util.GetFileMD5ByPath(strTempPathFileName, null, null, false, false);
                        if(md5Local!=null)
                        {
                            String strNewMD5     = AlgoConv.bytes2HexString(md5Local.getResult());
                            AlgoMD5 md5LocalInv  = new AlgoMD5();
                            // The local digest is turned into hex and parsed back, so it is
                            // compared in the same form as the MD5 parsed from the XML attribute.
                            md5LocalInv.fromString(strNewMD5);
                            if(md5LocalInv.compareTo(task.md5)==0)
                                bRet=true;
                            else
                                bRet=false;
                        }
                    }
                    // The callback runs while m_mapCB is locked, so registering or unregistering
                    // blocks until it returns.
                    synchronized (m_mapCB)
                    {
                        UpdateCallBack cb = m_mapCB.get(task.strModelName);
                        if(cb!=null)
                        {
                            AtomicBoolean abKeepFile = new AtomicBoolean(false);
                            cb.OnDownloadComplete(bRet, strTempPathFileName, abKeepFile);
                            bKeepFile = abKeepFile.get();
                        }
                    }
                }

                // Temporary files are removed unless a callback claimed them through abKeepFile.
                if(!bKeepFile)
                {
                    File fileDelete = new File(strTempPathFileName);
                    fileDelete.delete();
                }
            }
            // Clearing the field tells the timer and CheckUpdateModel to build and start a new
            // thread instead of queuing on this finished one.
            m_thdDownload = null;
        }

        public void AddDownloadDescFileTask()
        {
            // A description task carries no model name and no MD5.
            ResDownloadTask task = new ResDownloadTask();
            task.strRemotePathFileName     = DESC_FILE_NAME;
            task.strModelName              = null;
            task.bDescFile                 = true;

            AddTask(task);
        }
        public void AddTask(ResDownloadTask rdtask)
        {
            synchronized (m_listTask)
            {
                m_listTask.add(rdtask);
            }
        }
    }



    //************************************************************************************************
    // 变量
    //************************************************************************************************
    private boolean                                     m_bInitialized;
    /**
     * Maps a model name to its callback. RegisterCallBack replaces any earlier entry for the same
     * name.
     */
    private TreeMapEx<String, UpdateCallBack>           m_mapCB;
    /**
     * Last accepted version list for each model. Models missing from a newer description file keep
     * their old entry.
     */
    private TreeMapEx<String, UpdateModel>              m_mapModel;
    /**
     * Null while no worker is running; set to a fresh thread on demand.
     */
    private ResDownloadThread                           m_thdDownload;

    //************************************************************************************************
    // 层次关系接口
    //************************************************************************************************
    public ResUpdateDriver(LogicControlCenter logic)
    {
        super(logic);

        m_bInitialized                  = false;
        m_mapCB                         = new TreeMapEx<>();
        m_mapModel                      = new TreeMapEx<>();
        m_thdDownload                   = new ResDownloadThread();
    }

    @Override
    public boolean initialize() {
        boolean bResult;

        // A second call returns false and starts nothing, so only one worker and one timer are
        // created this way.
        if(m_bInitialized)
            bResult     = false;
        else
        {
            m_thdDownload.AddDownloadDescFileTask();
            m_thdDownload.start();

            // Each tick asks for the description file again, giving roughly one check per day for
            // seven days.
            new CountDownTimer(DOWNCOUNT_TIMER_FEATURE, DOWNCOUNT_TIMER_INTEVAL)
            {
                @Override
                public void onTick(long millisUntilFinished) {
                    boolean bNeedAdd=true;
                    boolean bNeedStart=false;
                    ResDownloadThread thd = m_thdDownload;
                    if(thd != null)
                    {
                        // Scans the pending queue under its lock so a second description task is
                        // not queued while one is still waiting.
                        synchronized (thd.m_listTask)
                        {
                            for (ResDownloadTask task : thd.m_listTask)
                            {
                                if(task.bDescFile)
                                {
                                    bNeedAdd=false;
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // A finished worker has cleared m_thdDownload, so a new thread is created,
                        // and it is started only after its first task is queued.
                        thd = new ResDownloadThread();
                        m_thdDownload = thd;
                        bNeedStart=true;
                    }
                    if(bNeedAdd)
                    {
                        thd.AddDownloadDescFileTask();
                        if(bNeedStart)
                            thd.start();
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();

            m_bInitialized      = true;
            bResult             = true;
        }
        return bResult;
    }

    @Override
    public boolean isInitialized() {
        return m_bInitialized;
    }

    @Override
    public boolean release() {
        // Only clears the flag. It returns true only when the driver was initialized.
        boolean bResult = false;

        if(m_bInitialized)
        {
            m_bInitialized      = false;
            bResult             = true;
        }

        return bResult;
    }


    //************************************************************************************************
    // 一般操作接口
    //************************************************************************************************
    public void RegisterCallBack(String strModelName, UpdateCallBack cb)
    {
        synchronized (m_mapCB)
        {
            // Any earlier callback for this name is replaced.
            m_mapCB.remove(strModelName);
            m_mapCB.put(strModelName, cb);
        }

        // A callback registered after the description file was loaded is offered the current
        // versions right away. Locking m_mapModel before CheckUpdateModel takes m_mapCB keeps the
        // same lock order as LoadDescFile.
        synchronized (m_mapModel)
        {
            UpdateModel model = m_mapModel.get(strModelName);
            if(model!=null)
                CheckUpdateModel(model);
        }
    }
    public void UnregisterCallBack(String strModelName)
    {
        synchronized (m_mapCB)
        {
            m_mapCB.remove(strModelName);
        }
    }


    //************************************************************************************************
    // 私有实现
    //************************************************************************************************
    private void CheckUpdateModel(UpdateModel model)
    {
        // A model with no VERSION entries is never offered to its callback.
        if(model.listInfo.isEmpty())
            return ;

        synchronized (m_mapCB)
        {
            UpdateCallBack cb = m_mapCB.get(model.strName);
            if(cb!=null)
            {
                AtomicInteger anDownloadIndex = new AtomicInteger(-1);
                cb.OnUpdateInfo(model.listInfo, anDownloadIndex);

                // The default -1 and indexes at or past the list size both mean nothing to
                // download. Example: with three versions, an index of 1 queues listInfo.get(1),
                // and 3 is ignored.
                if(anDownloadIndex.get()==-1 || anDownloadIndex.get()>=model.listInfo.size())
                    return ;

                VersionInfo vi = model.listInfo.get(anDownloadIndex.get());
                ResDownloadTask task      = new ResDownloadTask();
                task.strRemotePathFileName = vi.strRemotePathFileName;
                task.strModelName          = model.strName;
                task.bDescFile             = false;
                // The expected MD5 is shared by reference with the VersionInfo, not copied.
                task.md5                   = vi.md5;

                boolean bNeedStart    = false;
                // The null check and thread creation happen under m_mapCB, so two callers cannot
                // both start a worker here.
                if(m_thdDownload==null)
                {
                    m_thdDownload     = new ResDownloadThread();
                    bNeedStart        = true;
                }
                m_thdDownload.AddTask(task);

                if(bNeedStart)
                    m_thdDownload.start();
            }
        }
    }

    private boolean LoadDescFile(String strPathFileName)
    {
        FileInputStream     fileIn=null;
        ZipInputStream      zipIn=null;
        ZipEntry            entry=null;
        FileOutputStream    fileOut=null;

        // The first zip entry is extracted next to the archive with ".xml" appended. That file is
        // deleted on every path once parsing starts.
        String              strXMLPathFileName = strPathFileName+".xml";

        try
        {
            fileIn      = new FileInputStream(new File(strPathFileName));
            zipIn       = new ZipInputStream(fileIn);

            File fileOutFile    = new File(strXMLPathFileName);
            // Removes any leftover file of the same name so the extracted XML starts empty.
            fileOutFile.delete();
            fileOutFile.createNewFile();
            fileOut             = new FileOutputStream(fileOutFile);

            // Only the first entry of the archive is read. An empty archive makes entry null, the
            // next call throws, and the method returns false.
            entry = zipIn.getNextEntry();
            if(entry.isDirectory())
                return false;

            // The buffer holds 100*16384 = 1,638,400 bytes. read returns -1 at the end of the
            // entry, which ends the loop.
            byte[] data = new byte[100*16384];
            int nLength;
            while(true)
            {
                nLength = zipIn.read(data,0,100*16384);
                if(nLength<=0)
                    break;
                fileOut.write(data,0,nLength);
            }
        }
        catch (Exception ex)
        {
            Lg.e(ex);
            return false;
        }
        finally
        {
            // Each stream is closed on its own, and close errors are ignored, so one failure
            // cannot skip the others.
            if(fileIn!=null)
            {
                try
                {
                    fileIn.close();
                }
                catch(Exception ex){}
            }
            if(zipIn!=null)
            {
                if(entry!=null)
                {
                    try
                    {
                        zipIn.closeEntry();
                    }
                    catch (Exception ex){}
                }
                try
                {
                    zipIn.close();
                }
                catch (Exception ex){}
            }
            if(fileOut!=null)
            {
                try
                {
                    fileOut.close();
                }
                catch (Exception ex){}
            }
        }

        SimpleXML xml = new SimpleXML();
        try
        {
            // If Load returns false, the method exits before the finally below, so that path does
            // not delete the extracted XML.
            if(!xml.Load(strXMLPathFileName))
                return false;
        }
        catch (SimpleXML.SimpleXMLAnalysisExcpetion ex)
        {
            File delFile = new File(strXMLPathFileName);
            delFile.delete();
            Lg.e(ex);
            return false;
        }

        try
        {
            TreeMapEx<String, UpdateModel> mapModel = new TreeMapEx<>();
            // Expected layout: a root UPDATE_LIST holding MODEL nodes, each holding VERSION nodes.
            // Each BeginNodeRead that returns a name is matched by an EndNodeRead at the same
            // depth.
            String strNodeName = xml.BeginNodeRead();
            if(strNodeName!=null)
            {
                if(strNodeName.equals("UPDATE_LIST"))
                {
                    while(xml.ReadNextAttr())
                    {
                        String strAttrName = xml.GetAttrName();
                        if(strAttrName.equals("VersionCode"))
                        {
                            // The VersionCode value is parsed only to check that it is numeric. A
                            // non-numeric value throws, and the whole load returns false.
                            Integer.parseInt(xml.GetAttrValue());
                            break;
                        }
                    }
                    strNodeName = xml.BeginNodeRead();
                    if(strNodeName!=null)
                    {
                        do
                        {
                            // Nodes that are not MODEL are skipped, though reading still moves to
                            // the next sibling.
                            if(strNodeName.equals("MODEL"))
                            {
                                UpdateModel model = new UpdateModel();
                                while (xml.ReadNextAttr())
                                {
                                    String strAttrName = xml.GetAttrName();
                                    if(strAttrName.equals("Name"))
                                        model.strName = xml.GetAttrValue();
                                }
                                strNodeName = xml.BeginNodeRead();
                                if(strNodeName!=null)
                                {
                                    do
                                    {
                                        if(strNodeName.equals("VERSION"))
                                        {
                                            VersionInfo vi = new VersionInfo();
                                            while(xml.ReadNextAttr())
                                            {
                                                String strAttrName = xml.GetAttrName();
                                                if(strAttrName.equals("MD5"))
                                                {
                                                    vi.md5 = new AlgoMD5();
                                                    vi.md5.fromString(xml.GetAttrValue());
                                                }
                                                else if(strAttrName.equals("Size"))
                                                {
                                                    // A malformed Size or MinVersionCode throws, the
                                                    // catch below returns false, and m_mapModel is left
                                                    // unchanged.
                                                    vi.lSize = Long.parseLong(xml.GetAttrValue());
                                                }
                                                else if(strAttrName.equals("ForceUpdate"))
                                                {
                                                    vi.bForceUpdate = Boolean.parseBoolean(xml.GetAttrValue());
                                                }
                                                else if(strAttrName.equals("MinVersionCode"))
                                                {
                                                    vi.nMinVersionCode = Integer.parseInt(xml.GetAttrValue());
                                                }
                                                else if(strAttrName.equals("PathFileName"))
                                                {
                                                    vi.strRemotePathFileName = xml.GetAttrValue();
                                                }
                                                else if(strAttrName.equals("CustomDesc"))
                                                {
                                                    vi.strCustomDesc = xml.GetAttrValue();
                                                }
                                            }
                                            // VERSION entries keep their XML order.
                                            // CheckUpdateModel's index, and the pairwise
                                            // comparison in UpdateModel, depend on that order.
                                            model.listInfo.add(vi);
                                        }
                                        strNodeName = xml.ReadNextNode();
                                    }
                                    while (strNodeName!=null);
                                    xml.EndNodeRead();
                                }
                                // A later MODEL with the same Name replaces an earlier one in the
                                // parsed map.
                                mapModel.put(model.strName, model);
                            }
                            strNodeName = xml.ReadNextNode();
                        }
                        while(strNodeName!=null);
                        xml.EndNodeRead();
                    }
                }
                xml.EndNodeRead();
            }
            // Parsed models are merged under m_mapModel's lock. Only new or changed models are
            // offered to callbacks, so unchanged ones are not downloaded again.
            synchronized (m_mapModel)
            {
                Iterator<Map.Entry<String, UpdateModel>> it = mapModel.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, UpdateModel> entryModel = it.next();
                    String key                  = entryModel.getKey();
                    UpdateModel modelnew        = entryModel.getValue();
                    UpdateModel modelold        = m_mapModel.get(key);
                    if(modelnew.compareTo(modelold)!=0)
                    {
                        // The callback is asked before the new model is stored. A model with no
                        // registered callback is still stored and is offered later by
                        // RegisterCallBack.
                        CheckUpdateModel(modelnew);
                        m_mapModel.put(key,modelnew);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Lg.e(e);
            return false;
        }
        finally
        {
            // The extracted XML is always removed once parsing has started, whether the load
            // succeeded or not.
            File delFile = new File(strXMLPathFileName);
            delFile.delete();
        }
        return true;
    }
}
