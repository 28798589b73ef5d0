package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The base class for a storage session. It holds the init and begin flags, a parent/child tree and
 * a permission state. Most file operations are no-op defaults that report success.
 */
public abstract class ASSession
{
    public enum STATE_PERMISSION
    {
        ALLOW,
        REFUSE,
        UNKNOW,
    }
    private AS                  m_as;

    private boolean             m_bInitialized;
    private boolean             m_bBegin;
    private ASSessionDesc       m_desc;

    private ASSession           m_parent;
    private ObjRecorder         m_childs;
    int                         m_nIndex;
    int                         m_nLinkIndex;
    private STATE_PERMISSION    m_statePermission;

    /**
     * The permission state starts as ALLOW, so waitPermissionState returns at once until something
     * sets it to UNKNOW.
     */
    public ASSession(AS as)
    {
        Assert.AST(as != null);
        m_as                        = as;

        m_nIndex                    = -1;
        m_nLinkIndex                = -1;
        m_parent                    = null;
        m_childs                    = new ObjRecorder();
        m_bBegin                    = false;
        m_statePermission = STATE_PERMISSION.ALLOW;
    }

    public final AS             getAS()         { return m_as; }
    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   setIndex
    // 参数     :   int nIndex，索引
    // 返回值   :   void
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final void          setIndex(int nIndex)                            { m_nIndex = nIndex; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getIndex
    // 参数     :   无
    // 返回值   :   int 返回索引值
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final int           getIndex()                                      { return m_nIndex; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   initialize
    // 参数     :   ASSessionDesc desc
    // 返回值   :   boolean
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public boolean              initialize(ASSessionDesc desc)
    {
        // A second initialize without a release in between fails. The desc is cloned so later
        // changes by the caller do not affect this session.
        if(desc == null || desc.isValid() == false || isInitialized())
        {
            return false;
        }

        m_desc          = desc.clone();
        m_bInitialized  = true;

        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   release
    // 参数     :   无
    // 返回值   :   boolean
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public boolean              release()
    {
        if(isInitialized() == false)
            return false;

        // An open transaction is ended as successful before the desc is dropped.
        if(isBegin())
        {
            end(true);
        }

        m_desc          = null;
        m_bInitialized  = false;

        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   isInitialized
    // 参数     :   无
    // 返回值   :   boolean
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final boolean       isInitialized()                                 { return m_bInitialized; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getDesc
    // 参数     :   无
    // 返回值   :   ASSessionDesc ASSession 参数描述
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final ASSessionDesc  getDesc()                                       { return m_desc; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   begin
    // 参数     :   无
    // 返回值   :   boolean
    // 功能     :   事务开始，已开始时返回false
    //-----------------------------------------------------------------------------------------------------
    public boolean begin()
    {
        if(isBegin())
        {
            return false;
        }
        m_bBegin = true;
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   begin
    // 参数     :   boolean bCheckPermission
    // 返回值   :   boolean
    // 功能     :   事务开始，已开始时返回false
    //-----------------------------------------------------------------------------------------------------
    public boolean begin(boolean bCheckPermission)
    {
        // bCheckPermission is ignored, so this behaves the same as begin().
        if(isBegin())
        {
            return false;
        }
        m_bBegin = true;
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   end
    // 参数     :   boolean bSessionSuccess
    // 返回值   :   boolean
    // 功能     :   事务结束，未开始时返回false
    //-----------------------------------------------------------------------------------------------------
    public boolean end(boolean bSessionSuccess)
    {
        if(isBegin() == false)
            return false;

        m_bBegin = false;
        return true;
    }
    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   isBegin
    // 参数     :   无
    // 返回值   :   boolean
    // 功能     :   查询事务是否开始
    //-----------------------------------------------------------------------------------------------------
    public final boolean isBegin()                                              { return m_bBegin; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   waitAsync
    // 参数     :   无
    // 返回值   :   boolean
    // 功能     :   等待异步操作完成，总是返回true
    //-----------------------------------------------------------------------------------------------------
    public final boolean waitAsync()                                            { return true; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   open
    // 参数     :   ASFileDesc descFile
    // 返回值   :   ASFile
    // 功能     :   文件打开并获取ASFile对象，默认返回null
    //-----------------------------------------------------------------------------------------------------
    public ASFile open(ASFileDesc descFile)
    {
        return null;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   close
    // 参数     :   ASFile file
    // 返回值   :   boolean
    // 功能     :   关闭该文件，默认返回true
    //-----------------------------------------------------------------------------------------------------
    public boolean close(ASFile file)
    {
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   existFile
    // 参数     :   String strFileName。  待查看文件名
    //              AtomicBoolean bExist。 返回结果保存在其中
    // 返回值   :   boolean
    // 功能     :   判断文件是否存在
    //-----------------------------------------------------------------------------------------------------
    public abstract boolean existFile(String strFileName, AtomicBoolean bExist);

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   removeFile
    // 参数     :   String strFileName 待删除文件名
    //              boolean bCloudRecursion 是否递归删除
    // 返回值   :   boolean
    // 功能     :   删除文件
    //-----------------------------------------------------------------------------------------------------
    public boolean removeFile(String strFileName, boolean bCloudRecursion)
    {
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   moveFile
    // 参数     :   String strFileName          待移动的文件名
    //              String strDstFileName       目的地址
    //              boolean bCloudRecursion     是否递归移动
    // 返回值   :   boolean                     是否成功
    // 功能     :   文件移动
    //-----------------------------------------------------------------------------------------------------
    public boolean moveFile(String strFileName, String strDstFileName, boolean bCloudRecursion)
    {
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   copyFile
    // 参数     :   String strFileName          待拷贝的文件名
    //              String strDstFileName       目的地址
    //              boolean bCloudRecursion     是否递归拷贝
    // 返回值   :   boolean                     是否成功
    // 功能     :   文件拷贝
    //-----------------------------------------------------------------------------------------------------
    public boolean copyFile(String strFileName, String strDstFileName, boolean bCloudRecursion)
    {
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   createPath
    // 参数     :   String strPathName
    //              boolean bOverlapped
    // 返回值   :   boolean
    // 功能     :   创建目录
    //-----------------------------------------------------------------------------------------------------
    public boolean createPath(String strPathName, boolean bOverlapped)
    {
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   removePath
    // 参数     :   String strPathName。         目录名
    //              boolean bOverlapped
    //              boolean bCloudRecursion      是否递归删除云端备份
    // 返回值   :   boolean
    // 功能     :   删除目录
    //-----------------------------------------------------------------------------------------------------
    public boolean removePath(String strPathName, boolean bOverlapped, boolean bCloudRecursion)
    {
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   movePath
    // 参数     :   String strPathName。         原始地址
    //              String strDstPathName。      目的地址
    //              boolean bCloudRecursion。    是否递归移动
    // 返回值   :   boolean
    // 功能     :   目录移动
    //-----------------------------------------------------------------------------------------------------
    public boolean movePath(String strPathName, String strDstPathName, boolean bCloudRecursion)
    {
        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   copyPath
    // 参数     :   String strPathName。         原始地址
    //              String strDstPathName。      目的地址
    //              boolean bCloudRecursion。    是否递归拷贝
    // 返回值   :   boolean
    // 功能     :   目录拷贝
    //-----------------------------------------------------------------------------------------------------
    public boolean copyPath(String strPathName, String strDstPathName, boolean bCloudRecursion)
    {
        return true;
    }

    //------------------------------------------------------------------------------------------------------
    // 函数名称 :   enumFile
    // 参数     :   String strFilter              路径名
    //              boolean bCloudRecursion       是否递归枚举
    //              ASEnumCallBack pCallBack      文件枚举回调
    //-----------------------------------------------------------------------------------------------------
    public abstract boolean enumFile(String strFilter, boolean bCloudRecursion, ASEnumCallBack pCallBack);

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   existPath
    // 参数     :   String strPathName          路径名称
    //              AtomicBoolean bExist        返回结果保存在其中
    // 返回值   :   boolean
    // 功能     :   判断路径是否存在
    //-----------------------------------------------------------------------------------------------------
    public abstract boolean existPath(String strPathName, AtomicBoolean bExist);

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getFileInfo
    // 参数     :   String strFileName   文件名
    //              ASFileInfo info      返回文件信息
    //-----------------------------------------------------------------------------------------------------
    public abstract boolean getFileInfo(String strFileName, ASFileInfo info);

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getFileSize
    // 参数     :   String strFileName          文件名称
    //              AtomicLong lSize            返回文件大小
    // 返回值   :   boolean                     true代表成功，否则false
    // 功能     :   获取文件大小
    //-----------------------------------------------------------------------------------------------------
    public abstract boolean getFileSize(String strFileName, AtomicLong lSize);

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   setLinkIndex
    // 参数     :   int nIndex
    // 返回值   :   void
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final void           setLinkIndex(int nIndex)                        { m_nLinkIndex = nIndex; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getLinkIndex
    // 参数     :   无
    // 返回值   :   int
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final int            getLinkIndex()                                  { return m_nLinkIndex; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   setParent
    // 参数     :   ASSession s
    // 返回值   :   boolean
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final boolean        setParent(ASSession s)
    {
        // Setting the same parent again, including null to null, returns false and changes
        // nothing.
        if(s == m_parent)
        {
            return false;
        }

        if(m_parent != null)
        {
            // The link index is the slot in the old parent's child recorder and must be popped
            // before it is reset to -1.
            m_parent.m_childs.pop(getLinkIndex());
            m_nLinkIndex    = -1;
            m_parent        = null;
        }

        if(s != null)
        {
            m_parent        = s;
            // The push result is stored so a later setParent can remove exactly this entry.
            m_nLinkIndex    = m_parent.m_childs.push(this);
        }

        return true;
    }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getParent
    // 参数     :   无
    // 返回值   :   ASSession
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final ASSession      getParent()                                     { return m_parent; }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getChildCount
    // 参数     :   无
    // 返回值   :   int
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final int            getChildCount()                                 { return m_childs.size(); }

    //-----------------------------------------------------------------------------------------------------
    // 函数名称 :   getChild
    // 参数     :   int nIndex
    // 返回值   :   ASSession
    // 功能     :   该函数已封装，请无必要勿动
    //-----------------------------------------------------------------------------------------------------
    public final ASSession      getChild(int nIndex)                            { return nIndex >= m_childs.size() ? null : (ASSession)m_childs.get(nIndex); }



    /**
     * Polls once per second while the state is UNKNOW. With nDelayTime 15000 the limit is
     * (15000-5000)/1000 + 30 = 40 tries. A timeout or an interrupted sleep sets REFUSE.
     */
    public STATE_PERMISSION waitPermissionState()
    {
        // These fields are static and not final, so changing nDelayTime at run time changes this
        // limit.
        long lMostWaiteTimeSecond = (ASPermissionData.nDelayTime - 5000) / 1000 + 30;
        for (int i = 0; i < lMostWaiteTimeSecond; i++)
        {
            // m_statePermission is not volatile, so a change made by another thread might not be
            // seen inside this loop.
            if(m_statePermission != STATE_PERMISSION.UNKNOW)
            {
                return m_statePermission;
            }
            if(ThreadEx.Sleep(1000)== false)
            {
                break;
            }
        }
        m_statePermission = STATE_PERMISSION.REFUSE;
        return m_statePermission;
    }

    public void setPermissionState(STATE_PERMISSION state_permission)
    {
        m_statePermission = state_permission;
    }

    public STATE_PERMISSION getPermissionState()
    {
        return m_statePermission;
    }
};
