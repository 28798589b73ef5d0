/*
 * Acts as the client side of a storage session whose file and folder work is carried out by a
 * remote service over an AN link, one request and reply pair per call. Calls must run in order:
 * initialize gets a session ID, begin opens the session remotely, the file and path methods run
 * while it is begun, end closes it, and release tears the remote session and the link down. The
 * methods share m_nSessionID, which is -1 while no remote session exists, and the link with its
 * remote address. Most operations first pass checkWorkAble and isBegin, send a message that starts
 * with a type and the session ID, and read a boolean result; the changing ones then call the base
 * method. Enumeration streams many replies for one request, matched by a serial number from a
 * static counter.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import android.os.Build;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCreator;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMessage;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ASSessionServer extends ASSession {

    public static final int MAX_ENUM_FILE_NAME_SIZE = 1024;
    static int nInitCount = 0;

    /**
     * Static, so one counter serves every instance; enumFile takes its current value as the serial
     * number of a new enumeration and then increments it, so replies can be told apart, e.g. a
     * value of 5 gives serial 5 and leaves 6 for the next enumeration.
     */
    public static int CURRENT_ENUM_FILE_SERIALNO = 0;

    /**
     * Records whether begin requested permission, so that end gives permission back only in that
     * case.
     */
    private boolean m_bcheekPermission = false;

    /**
     * Address of the remote service, set in initialize; every request and the sign-out go to it.
     */
    ANAddress               m_addrRemote;

    AN                      m_an;
    /**
     * The single link all messages use; made in initialize and given back in release or
     * failInitialize.
     */
    ANLink                  m_anLink;
    /**
     * Set only when desc.userobj is an ANLinkCreator; when set, the link is created and released
     * through it instead of through m_an.
     */
    ANLinkCreator           m_mgrANLink;

    /**
     * Files opened by open; the index returned by push is stored in each file so close can pop it,
     * and end closes what is left.
     */
    private ObjRecorder     m_files         = new ObjRecorder();
    /**
     * -1 until session setup in initialize succeeds and again after release; begin, end and
     * release refuse to run while it is -1.
     */
    int                     m_nSessionID    = -1;


    // 构造
    // ************************************************************
    public ASSessionServer(AS parent) {
        super(parent);
    }

    //*************************************************************



    // 初始化与撤销
    // ************************************************************

    @Override
    public boolean initialize(ASSessionDesc desc) {
        // Runs three round trips in order: version and function check (54), sign-in with
        // Build.MODEL (52), then session setup (18), which returns the session ID. A failure at
        // any step after the AN is made releases the link and the AN again and returns false.
        if (desc==null || !desc.isValid())
            return false;

        // A second initialize on the same object is refused before any network object is made, so
        // the existing link is not replaced.
        if (isInitialized())
            return false;

        // Reset before the version exchange; any error code set during that exchange stays in this
        // shared static so callers can read why initialize failed.
        ASService.lastErrorCode = ASService.ERROR_CODE_INVALID;

        m_addrRemote = desc.serveraddr.clone();

        ANDesc descAN = new ANDesc();
        descAN.reset();

        m_an = new AN();
        // Nothing has been created yet, so a failure here returns without any cleanup.
        if (!m_an.initialize(descAN))
            return false;

        // ANLinkDesc关键成员赋值
        ANLinkDesc descANLink   = new ANLinkDesc();
        descANLink.reset();
        descANLink.m_selfAddr   = desc.selfaddr.clone();

        // Both directions run synchronously over UDP, with the send and receive cache times set to
        // zero.
        descANLink.m_nRecvDataCacheTime = 0;
        descANLink.m_nSendDataCacheTime = 0;
        descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
        descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
        descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
        descANLink.m_callback = new MyANLinkCallBack();

        if(desc.userobj instanceof ANLinkCreator )
            m_mgrANLink = (ANLinkCreator) desc.userobj;

        // With a creator the link comes from it; otherwise m_an makes it directly. The same choice
        // decides how the link is released later.
        m_anLink = (m_mgrANLink == null)? m_an.createLink(descANLink):m_mgrANLink.CreateANLink(m_an,descANLink);
        if (m_anLink == null)
            return failInitialize();

        ANMessage anMessageSend = ANMessage.obtainMessage();
        // The first request carries the message type, this side's version code and its function
        // code, in that order.
        anMessageSend.msg.push(ASService.MSGTYPE_COMMON_GET_VERSIONCODE);
        anMessageSend.msg.push(ASService.VERSION_CODE);
        anMessageSend.msg.push(ASService.FUNCTION_CODE);

        // No wait is passed here, so getResult uses its default; the reply is accepted only if
        // both check and checkContent pass.
        ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
        if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent()) {
            Lg.e("ASSessionServer::initialize vercode time out");
            return failInitialize();
        }

        try {
            // The reply holds service version, function code and a need-update flag; these pops
            // must stay in this order to match the reply layout.
            int nServiceVersionCode     = anMessageRecv.msg.popInt();
            int nServiceFunctionCode    = anMessageRecv.msg.popInt();
                boolean bNeedUpdate         = anMessageRecv.msg.popBoolean();

            // Function codes must match exactly; any difference ends initialization.
            if (nServiceFunctionCode != ASService.FUNCTION_CODE) {
                ASService.lastErrorCode = ASService.ERROR_CODE_FUNCTION_NOTMATCH;
                Lg.e("ASSessionServer::initialize vercode ERROR_CODE_FUNCTION_NOTMATCH");
                return failInitialize();
            }

            // Example: a service version above ours with the flag set marks the client as needing
            // an update; above ours with the flag clear sets nothing; equal or lower asks
            // codeConflict whether the server needs an update.
            if (nServiceVersionCode > ASService.VERSION_CODE) {
                if (bNeedUpdate)
                    ASService.lastErrorCode = ASService.ERROR_CODE_CONNLICT_CLIENT_NEEDUPDATE;
            } else {
                if (ASService.codeConflict(ASService.VERSION_CODE, nServiceVersionCode))
                    ASService.lastErrorCode = ASService.ERROR_CODE_CONNLICT_SERVER_NEEDUPDATE;
            }
        } catch (IllegalAccessException e) {
            ASService.lastErrorCode = 1;
        }

        // Any code set since the reset means the two sides may not talk, so the link and AN are
        // released and false is returned.
        if (ASService.lastErrorCode != ASService.ERROR_CODE_INVALID) {
            Lg.e(String.format("ASSessionServer::initialize vercode %d", ASService.lastErrorCode));
            return failInitialize();
        }

        try {
            anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_COMMON_SINGIN);
            // Sign-in sends the device model from Build.MODEL followed by two empty strings.
            anMessageSend.msg.push32_utf8(Build.MODEL);
            anMessageSend.msg.push32_utf8("");
            anMessageSend.msg.push32_utf8("");

            // Sign-in alone passes an explicit wait of 2*60*1000, that is 120000, instead of the
            // default used by the other calls.
            anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid, 2*60*1000);
            if (anMessageRecv==null ||  !anMessageRecv.check() || !anMessageRecv.checkContent()) {
                Lg.e("ASSessionServer::initialize sign time out");
                return failInitialize();
            }

            // The first int of the reply must equal CODE_SIGNIN_OK; any other value ends
            // initialization.
            if (anMessageRecv.msg.popInt() != ASService.CODE_SIGNIN_OK) {
                Lg.e("ASSessionServer::initialize sign failed");
                return failInitialize();
            }

            anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_SESSION_INITIALIZE);
            // Session setup sends the root path and the case flag from the description.
            anMessageSend.msg.push32_utf8(desc.strRootPath);
            anMessageSend.msg.push(desc.bIgnoreCase);

            anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent()) {
                Lg.e("ASSessionServer::initialize MSGTYPE_SESSION_INITIALIZE time out");
                return failInitialize();
            }

            boolean bRet = anMessageRecv.msg.popBoolean();
            if (!bRet) {
                Lg.e("ASSessionServer::initialize MSGTYPE_SESSION_INITIALIZE failed");
                return failInitialize();
            }

            // The session ID follows the success flag in the reply and is sent with every later
            // session request.
            m_nSessionID = anMessageRecv.msg.popInt();

            // The base initialize runs only after all three remote steps pass, so a failure
            // earlier leaves the base state as it was.
            return super.initialize(desc);

        } catch (Exception e) { }

        // Reached when sign-in or session setup throws; the exception is dropped and the link and
        // AN are released.
        return failInitialize();
    }

    // Gives back the link and the AN made by an initialize that failed, as release() does.
    private boolean failInitialize() {
        // The link is null when creation failed, so only the AN is released in that case;
        // otherwise the link goes back to whichever owner created it.
        if (m_anLink != null) {
            if(m_mgrANLink == null)
                m_an.releaseLink(m_anLink);
            else
                m_mgrANLink.ReleaseANLink(m_an,m_anLink);
        }
        m_an.release();
        return false;
    }

    @Override
    public boolean release() {
        // Fails when permission is refused or not granted, or when initialize never succeeded.
        if (!checkWorkAble() || !isInitialized())
            return false;

        // A session still begun is ended as successful first, which also closes its open files and
        // gives back permission.
        if (isBegin())
            end(true);

        // Without a remote session nothing is released and the link stays held.
        if (m_nSessionID==-1)
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_SESSION_RELEASE_SESSION);
            anMessageSend.msg.push(m_nSessionID);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            // If the service refuses the release, false is returned and the link, AN and session
            // ID are all kept.
            boolean bRet = anMessageRecv.msg.popBoolean();
            if (!bRet)
                return false;


            // 发送AN_LINK关闭信号

            anMessageSend = ANMessage.obtainMessage();
            // Sign-out carries three empty strings and is sent without waiting for a reply, so its
            // outcome does not affect the result.
            anMessageSend.msg.push(ASService.MSGTYPE_COMMON_SINGOUT);
            anMessageSend.msg.push32_utf8("");
            anMessageSend.msg.push32_utf8("");
            anMessageSend.msg.push32_utf8("");

            ServiceCommunicate.sendMsg(anMessageSend, m_anLink, m_addrRemote);

            // Cleared before the link goes away so begin, end and release refuse to run on this
            // object afterwards.
            m_nSessionID = -1;

            if(m_mgrANLink == null) {
                m_an.releaseLink(m_anLink);
            } else {
                m_mgrANLink.ReleaseANLink(m_an,m_anLink);
            }

            m_an.release();

            // The base release runs last, only after the remote release and the local teardown.
            return super.release();
        } catch(Exception e) {

        }

        return false;
    }

    //*************************************************************



    // 会话 开始与终止
    // ************************************************************

    @Override
    public boolean begin() {
        // The plain form always requests permission.
        return begin(true);
    }

    @Override
    public boolean begin(boolean cheekPermission) {

        // A session already begun cannot be begun again until end runs.
        if (isBegin())
            return false;

        if (m_nSessionID==-1)
            return false;

        try {
            // Stored before the request so end knows whether permission has to be given back.
            m_bcheekPermission = cheekPermission;

            // When permission is requested and refused, only a log entry is written and the method
            // falls through to return false.
            if(m_bcheekPermission &&  !ASPermissionControl.requestPermission(this))  {
                Lg.e("ASSession Server request permission error");
            }else {
                ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_BEGIN);
                anMessageSend.msg.push(m_nSessionID);

                ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid);
                // A remote begin that fails gives back the permission taken above, as end() would.
                if (anMessageRecv == null || !anMessageRecv.check() || !anMessageRecv.checkContent()) {
                    ASPermissionControl.releaseASPermission(this);
                    return false;
                }

                // The service answers with a boolean; false means it refused to begin the session.
                boolean bRet = anMessageRecv.msg.popBoolean();
                if (!bRet) {
                    ASPermissionControl.releaseASPermission(this);
                    return false;
                }
                // The base begin runs only after the service has begun the session, so isBegin
                // reflects the remote state.
                return super.begin();
            }

        } catch(Exception e) {

        }
        return false;
    }

    @Override
    public boolean end(boolean bSessionSuccess) {

        if (!isBegin())
            return false;

        if (m_nSessionID==-1)
            return false;

        // Permission is given back before anything else; if that fails, false is returned and the
        // session stays begun.
        if(m_bcheekPermission && !ASPermissionControl.releaseASPermission(this)){
            return false;
        }


        // Checked after permission is given back, so a refused or pending state stops the remote
        // end here.
        if (!checkWorkAble())
            return false;

        try {
            // 关闭所有尚未关闭的文件
            for (int i=0; i<m_files.size(); i++) {
                ASFile file = (ASFile) m_files.get(i);
                if (file != null)
                    file.close();
            }
            m_files.clear();


            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_SESSION_END);
            anMessageSend.msg.push(m_nSessionID);
            // The caller's success flag is sent so the service knows whether the session worked.
            anMessageSend.msg.push(bSessionSuccess);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            // A missing or bad reply returns false with the files already closed but the session
            // still begun locally.
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            boolean bRet = anMessageRecv.msg.popBoolean();
            if (!bRet) {
                return false;
            }
            // The base end runs only after the service accepts the end request.
            return super.end(bSessionSuccess);
        } catch(Exception e) {

        }
        return false;
    }

    //*************************************************************



    // 文件操作接口
    // ************************************************************

    @Override
    public ASFile open(ASFileDesc descFile) {

        if (!checkWorkAble())
            return null;

        if (descFile==null || !descFile.isValid())
            return null;

        if (!isBegin())
            return null;

        // The file object is set up locally first; if its initialize fails the reference becomes
        // null and it is not recorded.
        ASFile file = new ASFileServer(this);

        if (!file.initialize(descFile))
            file = null;

        // The index from push is kept in the file so close can remove exactly this entry.
        if (file != null)
            file.setIndex(m_files.push(file));

        // The base open runs before the remote request, and its result is not used.
        super.open(descFile);

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_OPEN);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(descFile.strFileName);
                // The request carries the name, the session flag, then read, write, shared read
                // and shared write, in that order.
                anMessageSend.msg.push(descFile.bSessionAble);

                anMessageSend.msg.push(descFile.fr.bRead);
                anMessageSend.msg.push(descFile.fr.bWrite);
                anMessageSend.msg.push(descFile.fr.bSharedRead);
                anMessageSend.msg.push(descFile.fr.bSharedWrite);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return null;

            boolean bRet = anMessageRecv.msg.popBoolean();
            // On success the reply also holds the file ID given by the service, which the file
            // uses for its own requests.
            if (bRet) {
                ((ASFileServer)file).nFileID = anMessageRecv.msg.popInt();
                // A size of -1 from the new file is treated as failure, so null is returned.
                if (file.getSize() != -1)
                    return file;
            }
        } catch (Exception e) {

        }

        // Any failed or missing reply or thrown exception ends here with null.
        return null;
    }

    @Override
    public boolean close(ASFile file) {

        if (!checkWorkAble())
            return false;

        if (file==null || !isBegin())
            return false;

        // Only files opened by this session may be closed through it.
        if (file.getSession()==null || file.getSession()!=this)
            return false;

        // The base close runs first; if it fails the file stays recorded and unreleased.
        if (!super.close(file))
            return false;

        // 删除文件对象
        // 若objIndex == -1则说明文件未绑定到会话
        if (file.getIndex() != -1)
            m_files.pop(file.getIndex());

        // The file object is released last; a failure there still leaves it removed from the list.
        if (!file.release())
            return false;

        return true;
    }

    @Override
    public boolean getFileInfo(String strFileName, ASFileInfo fi) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        // Only names accepted as valid files by AlgoPath are sent to the service.
        if (!AlgoPath.isValidFile(strFileName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_GET_FILE_INFO);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strFileName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            // fi is filled only when the service reports success: size first, then whether the
            // name is a folder.
            boolean bRet = anMessageRecv.msg.popBoolean();
            if (bRet) {
                fi.lSize = anMessageRecv.msg.popLong();
                fi.bIsPath = anMessageRecv.msg.popBoolean();
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean getFileSize(String strFileName, AtomicLong lFileSize) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidFile(strFileName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_GET_FILE_SIZE);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strFileName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            // The reply has no success flag, so the long read first is stored as the size whenever
            // the reply passes its checks.
            lFileSize.set( anMessageRecv.msg.popLong() );
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean existFile(String strFileName, AtomicBoolean bExist) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidFile(strFileName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_EXIST_FILE);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strFileName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            // A true result means the query worked; whether the file exists is given only through
            // bExist.
            bExist.set( anMessageRecv.msg.popBoolean() );
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean removeFile(String strFileName, boolean bCloudRecursion) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidFile(strFileName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_REMOVE_FILE);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strFileName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            // The base removeFile runs only after the service removed the file, so local state
            // follows the remote result.
            boolean bRet = anMessageRecv.msg.popBoolean();
            if (bRet)
                return super.removeFile(strFileName, bCloudRecursion);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean moveFile(String strFileName, String strDstFileName, boolean bCloudRecursion) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        // Both the source and the destination must be valid file names.
        if (!AlgoPath.isValidFile(strFileName) || !AlgoPath.isValidFile(strDstFileName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_MOVE_FILE);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strFileName);
                anMessageSend.msg.push32_utf8(strDstFileName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            boolean bRet = anMessageRecv.msg.popBoolean();
            // The base move runs only after the service moved the file.
            if (bRet)
                return super.moveFile(strFileName, strDstFileName, bCloudRecursion);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean copyFile(String strFileName, String strDstFileName, boolean bCloudRecursione) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidFile(strFileName) || !AlgoPath.isValidFile(strDstFileName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_COPY_FILE);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strFileName);
                anMessageSend.msg.push32_utf8(strDstFileName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            boolean bRet = anMessageRecv.msg.popBoolean();
            // The base copy runs only after the service copied the file.
            if (bRet)
                return super.copyFile(strFileName, strDstFileName, bCloudRecursione);
        } catch (Exception e) {

        }

        return false;
    }

    //*************************************************************



    // 文件夹操作接口
    // ************************************************************

    @Override
    public boolean createPath(String strPathName, boolean bOverlapped) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        // Folder methods check the name with isValidPath instead of isValidFile.
        if (!AlgoPath.isValidPath(strPathName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_CREATE_PATH);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strPathName);
                anMessageSend.msg.push(bOverlapped);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            boolean bRet = anMessageRecv.msg.popBoolean();
            // The base createPath runs only after the service created the folder.
            if (bRet)
                return super.createPath(strPathName, bOverlapped);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean removePath(String strPathName, boolean bOverlapped, boolean bCloudRecursion) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidPath(strPathName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_REMOVE_PATH);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strPathName);
                anMessageSend.msg.push(bOverlapped);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            boolean bRet = anMessageRecv.msg.popBoolean();
            // The base call is given true for recursion rather than bCloudRecursion, and runs only
            // after the service removed the folder.
            if (bRet)
                return super.removePath(strPathName, bOverlapped, true);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean movePath(String strPathName, String strDstPathName, boolean bCloudRecursion) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidPath(strPathName) || !AlgoPath.isValidPath(strDstPathName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_MOVE_PATH);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strPathName);
                anMessageSend.msg.push32_utf8(strDstPathName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            boolean bRet = anMessageRecv.msg.popBoolean();
            // As in removePath, the base call gets true for recursion once the service has moved
            // the folder.
            if (bRet)
                return super.movePath(strPathName, strDstPathName, true);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean copyPath(String strPathName, String strDstPathName, boolean bCloudRecursion) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidPath(strPathName) || !AlgoPath.isValidPath(strDstPathName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_COPY_PATH);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strPathName);
                anMessageSend.msg.push32_utf8(strDstPathName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            boolean bRet = anMessageRecv.msg.popBoolean();
            // The base copyPath gets true for recursion once the service has copied the folder.
            if (bRet)
                return super.copyPath(strPathName, strDstPathName, true);
        } catch (Exception e) {

        }

        return false;
    }

    //*************************************************************



    // 通用接口
    // ************************************************************

    @Override
    public boolean existPath(String strPathName, AtomicBoolean bExist) {

        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        if (!AlgoPath.isValidPath(strPathName))
            return false;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_EXIST_PATH);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push32_utf8(strPathName);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, m_anLink, m_addrRemote, anMessageSend.msgid );
            if (anMessageRecv==null || !anMessageRecv.check() || !anMessageRecv.checkContent())
                return false;

            // A true result means the query worked; whether the folder exists is given only
            // through bExist.
            bExist.set( anMessageRecv.msg.popBoolean() );
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean enumFile(String strPathName, boolean bOverlapped, ASEnumCallBack cb) {
        if (!checkWorkAble())
            return false;

        if (!isBegin())
            return false;

        // An empty path is sent as it is; a non-empty one must be a valid path.
        if (!AlgoString.isEmpty(strPathName))
            if (!AlgoPath.isValidPath(strPathName))
                return false;

        if (cb==null)
            return false;

        // 序号由客户端生成
        int nEnumSerialNo = CURRENT_ENUM_FILE_SERIALNO;
        // The serial is taken before the request is built, so each enumeration has its own number
        // even when an earlier one is still running.
        CURRENT_ENUM_FILE_SERIALNO++;

        try {
            ANMessage anMessageSend = ANMessage.obtainMessage();
                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_ENUM_FILE);
                anMessageSend.msg.push(m_nSessionID);
                anMessageSend.msg.push(nEnumSerialNo);
                anMessageSend.msg.push32_utf8(strPathName);
                anMessageSend.msg.push(bOverlapped);

            // 发送枚举请求
            if (ServiceCommunicate.sendMsg(anMessageSend, m_anLink, m_addrRemote)) {
                boolean bIsComplete = false;
                boolean bIsEnd = false;
                while (!bIsEnd) {
                    // Each reply is awaited with the same message id as the request; a missing
                    // reply ends the enumeration with false.
                    ANMessage anMessageRecv = ServiceCommunicate.recvMsg(m_anLink, m_addrRemote, anMessageSend.msgid);
                    if (anMessageRecv == null) return false;

                    // 回收序号
                    int nMsgSerialNoServer = anMessageRecv.msg.popInt();

                    // Replies that carry another enumeration's serial are skipped, e.g. serial 4
                    // while waiting for serial 5.
                    if (nEnumSerialNo == nMsgSerialNoServer) {

                        byte btState = anMessageRecv.msg.popByte();
                        // 结束, 返回服务端的结果
                        if (btState == ASService.MSG_ENUM_FILE_STATE_ENUM_END) {
                            // The end message's boolean is the service's own result for the whole
                            // enumeration.
                            return anMessageRecv.msg.popBoolean();
                        }
                        // state 为 正常 返回
                        if (btState == ASService.MSG_ENUM_FILE_STATE_ENUM && !bIsComplete) {
                            String strFileName = anMessageRecv.msg.popString32_utf8();
                            boolean bIsPath    = anMessageRecv.msg.popBoolean();
                            if (!cb.onEnum(this, strFileName, bIsPath)) {
                                // 设置 为结束状态
                                bIsComplete = true;
                                // 得到 服务端口的 回调ID
                                int nCallBackID = anMessageRecv.msg.popInt();

                                // The abort request reuses the enumeration request message and its
                                // id, but its contents are cleared first so only the abort is sent.
                                anMessageSend.msg.clear();
                                // 给服务端发 中断指令
                                anMessageSend.msg.push(ASService.MSGTYPE_SESSION_END_ENUM);
                                anMessageSend.msg.push(m_nSessionID);
                                anMessageSend.msg.push(nEnumSerialNo);
                                // 服务端口的 回调ID
                                anMessageSend.msg.push(nCallBackID);
                                // If the abort request cannot be sent, false is returned at once
                                // without waiting for the end message.
                                if (!ServiceCommunicate.sendMsg(anMessageSend, m_anLink, m_addrRemote))
                                    return false;
                            }
                        }
                    }
                }
                return true;
            }
            // The enumeration request itself could not be sent.
            return false;
        } catch (Exception e) {

        }

        return false;
    }

    //*************************************************************

    public boolean checkWorkAble()
    {
        // A refused permission state fails at once.
        if (getPermissionState()== STATE_PERMISSION.REFUSE)
            return false;

        // An unknown state blocks in waitPermissionState until it is decided, and only ALLOW lets
        // the call go on; any other current state passes.
        if (getPermissionState() == STATE_PERMISSION.UNKNOW
            && waitPermissionState() != STATE_PERMISSION.ALLOW)
            return false;

        return true;
    }
}
