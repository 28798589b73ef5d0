/*
 * Checks a remote update server for a newer build of the running app and reports the outcome to an
 * UpdateCallback from a background thread. Each pass of run reads the installed version code,
 * version name and signing-certificate MD5, fetches the JSON in topVersion.txt, and compares the
 * two in needCurrentVersionFromServer. When that comparison is not conclusive, run fetches the
 * server's brief JSON record for the installed version name and decides with fillResultMsg. Both
 * decision methods end in fillResult, which writes the verdict, tip text, MD5, version code and
 * download URL into one CheckUpdateMsg. A failed pass is retried every 3 seconds while bIsLoop
 * holds, and a conclusive pass stops the loop.
 */
package com.lorsalix.backuphelper.SelfUpdate;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateThread extends ThreadEx {
    /**
     * Outcome handed to onCheckUpdateComplete: run sets NO_NEETWORK when there is no connectivity
     * and EXCEPTION on any fetch or parse failure, while fillResult chooses between NO_UPDATE and
     * HAVE_UPDATE.
     */
    public enum CHECK_UPDATE_RESULT {
        TIMEOUT,
        EXCEPTION,
        NO_UPDATE,
        HAVE_UPDATE,
        NO_NEETWORK
    }

    /**
     * Result record filled during one pass of run; copyFrom copies all seven fields by reference
     * and returns false, leaving this object untouched, when the source is null or another type.
     */
    public static class CheckUpdateMsg implements Copyable {
        public CHECK_UPDATE_RESULT  eResult;
        public String               strDownloadUrl;
        public String strAppMd5;
        public UpdateController.UPDATE_MODE        update_mode;
        public String               strVerCode;
        public String               strUpdateContent;
        public UpdateController.UPDATE_WAY         update_way;
        @Override
        public boolean copyFrom(Copyable src) {
            if(src == null || !(src instanceof CheckUpdateMsg))
                return false;
            CheckUpdateMsg msgSrc   = (CheckUpdateMsg)src;
            strDownloadUrl  = msgSrc.strDownloadUrl;
            strAppMd5       = msgSrc.strAppMd5;
            update_mode     = msgSrc.update_mode;
            strVerCode      = msgSrc.strVerCode;
            strUpdateContent= msgSrc.strUpdateContent;
            update_way      = msgSrc.update_way;
            eResult         = msgSrc.eResult;
            return true;
        }
    };
    /**
     * Relative paths appended directly to the update server address with no separator added:
     * topVersion.txt at the root, brief/<versionName>brief.txt per installed version, and
     * apks/<versionName><originfilename> for the package.
     */
    private static final String  UPDATE_TOP_VERSION     = "topVersion.txt";
    private static final String  UPDATE_DETAIL		    = "update.txt?";
    private static final String  UPDATE_BRIEF_DIR       = "brief/";
    private static final String  UPDATE_DETAIL_DIR      = "detail/";
    private static final String  UPDATE_APKS_DIR        = "apks/";
    private static final String  UPDATE_BRIEF_SUFIX     = "brief.txt";
    private static final String  UPDATE_DETAIL_SUFIX    = "detail.txt";
    private static final String  UPDATE_APK_SUFIX       = "202CloudBackup.apk";

    private AppMain             m_AppMain;
    private UpdateCallback      m_UpdateListener;
    private int                 m_nTimeoutCount;
    private Context             m_Context;
    /**
     * Read by run after every pass; run clears it on a conclusive pass or when Sleep returns
     * false, so only a failed pass repeats.
     */
    public boolean             	bIsLoop             = false;
    private NetworkDriver networkDriver;
    private ShareDriver shareDriver;
    private LogicControlCenter logicControlCenter;

    public CheckUpdateThread(Context context, AppMain am, UpdateCallback listener
            , String strThreadName, boolean bIsLoop) {
        super(strThreadName);
        m_AppMain           = am;
        m_Context           = context;
        m_UpdateListener    = listener;
        this.bIsLoop        = bIsLoop;
        // The context must be an Activity or Service whose application is an AppMain; otherwise
        // logicControlCenter stays null and the dereference below throws NullPointerException.
        if (m_Context instanceof Activity) {
            logicControlCenter = ((AppMain)(((Activity) m_Context).getApplication())).getLCC();
        } else if (m_Context instanceof Service) {
            logicControlCenter = ((AppMain)(((Service) m_Context).getApplication())).getLCC();
        }
        networkDriver = logicControlCenter.GetNetworkDv();
        shareDriver = logicControlCenter.GetShareDv();
    }
    public void setTimeoutCount(int count){
        m_nTimeoutCount = count;
    }
    @Override
    public void run() {
        super.run();
        do {
            // Re-read on every pass so the comparison always uses the installed package's current
            // version code, version name and certificate MD5.
            VersionInfo infoLocal = getCurrentVersionInfoFromLocal(m_Context);
            boolean bHaveNetWork = Util.checkNetworkConnection(m_Context, Common.THREE_STATE_BOOL.INVALID);
            // The start callback fires on every retry, so a looping thread pairs each
            // onCheckUpdateStart with one onCheckUpdateComplete.
            m_UpdateListener.onCheckUpdateStart();
            CheckUpdateMsg resultMsg = new CheckUpdateMsg();
            resultMsg.strUpdateContent = null;
            boolean bException = false;
            NetworkDriver nwdv = m_AppMain.getLCC().GetNetworkDv();
            String strUrlTopVersion = nwdv.getUpdateSvrAddr()+UPDATE_TOP_VERSION;

            // Built from the installed version name before the network check; for version name
            // 2.1.0 this becomes <server>brief/2.1.0brief.txt.
            String strUrlCurrentInfoServer = nwdv.getUpdateSvrAddr() + UPDATE_BRIEF_DIR + infoLocal.strVersionName + UPDATE_BRIEF_SUFIX;
            if(!bHaveNetWork){
                resultMsg.eResult = CHECK_UPDATE_RESULT.NO_NEETWORK;
                bException = true;
            }else {
                String strUpdateInfo  = getTopVersionInfo(strUrlTopVersion);
                if (strUpdateInfo == null) {
                    resultMsg.eResult = CHECK_UPDATE_RESULT.EXCEPTION;
                    bException = true;
                } else {
                    VersionInfo infoTopVersion = analystTopVersionInfo(strUpdateInfo);
                    if (infoTopVersion == null) {
                        resultMsg.eResult = CHECK_UPDATE_RESULT.EXCEPTION;
                        bException = true;
                    } else {
                        // This call already fills resultMsg; the later branches either overwrite
                        // it through fillResult or only replace eResult with EXCEPTION, leaving
                        // earlier fields set.
                        boolean bNeedCurrentInfoFromServer = needCurrentVersionFromServer(infoTopVersion, infoLocal, resultMsg);
                        if (bNeedCurrentInfoFromServer) {//从服务器拿取详细版本信息

                            ResultGetInfo ret = getCurrentVersionInfoFromServer(strUrlCurrentInfoServer);
                            if (ret == null) {
                                resultMsg.eResult = CHECK_UPDATE_RESULT.EXCEPTION;
                                bException = true;
                            } else {
                                // The server has no brief record of the installed version, so the
                                // user is pushed to the top version as a forced update.
                                if(ret.ERRORCODE == HttpURLConnection.HTTP_NOT_FOUND){//服务器上不存在当前版本的简要信息
                                    fillResult(infoTopVersion, resultMsg, true, true);
                                }else {
                                    String strCurrentVerinfoFromServer = ret.strRet;
                                    if (strCurrentVerinfoFromServer == null) {
                                        resultMsg.eResult = CHECK_UPDATE_RESULT.EXCEPTION;
                                        bException = true;
                                    } else {
                                        VersionInfo infoCurrentServer = analystCurrentBriefInfo(strCurrentVerinfoFromServer);

                                        if (infoCurrentServer == null) {
                                            resultMsg.eResult = CHECK_UPDATE_RESULT.EXCEPTION;
                                            bException = true;
                                        } else {
                                            if (!fillResultMsg(infoTopVersion, infoLocal, infoCurrentServer, resultMsg)) {
                                                resultMsg.eResult = CHECK_UPDATE_RESULT.EXCEPTION;
                                                bException = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // NO_UPDATE and HAVE_UPDATE both count as conclusive and end the loop; the failure
            // results keep the loop running if it was started with bIsLoop true.
            if(!bException)
                this.bIsLoop = false;
            m_UpdateListener.onCheckUpdateComplete(resultMsg);

            // The 3-second pause also runs after the last pass, so the thread always ends at least
            // 3 seconds after its final callback.
            if(!Sleep(3000)){
                this.bIsLoop = false;
            }
        } while (this.bIsLoop);
    }
    /**
     * Returns the whole body of a 200 or 206 response, with the system line separator after every
     * line, or null for any other status or any exception; both timeouts are 5 seconds.
     */
    public String getTopVersionInfo(String strUrl){
        String strUpdateInfo    = null;
        InputStream inputStream     = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection urlConnection = null;

        int nResponseCode;
        try {

            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            urlConnection.connect();
            nResponseCode = urlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == nResponseCode|| HttpURLConnection.HTTP_PARTIAL == nResponseCode) {
                StringBuffer stringBuffer = new StringBuffer("");
                inputStream = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                String line = "";
                // Lines are rejoined with a trailing separator; the JSON parser ignores that
                // whitespace.
                String strSeparator = System.getProperty("line.separator");
                while((line = bufferedReader.readLine()) != null){
                    stringBuffer.append(line+strSeparator);
                }
                strUpdateInfo = stringBuffer.toString();
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or a timeout, collapses to null, which run
            // reports as EXCEPTION.
            strUpdateInfo = null;
        } finally {
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }
            if (null != inputStream){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }

            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return strUpdateInfo;
    }
    /**
     * ERRORCODE is set only for 200, 206 or 404; any other status leaves it at 0 with strRet null,
     * which run also treats as EXCEPTION.
     */
    public static class ResultGetInfo{
        public String strRet;
        public int ERRORCODE;
    }
    /**
     * Same GET as getTopVersionInfo, but it distinguishes a 404 from other failures so run can
     * tell a missing brief record from a broken request; it returns null only when an exception is
     * thrown.
     */
    public ResultGetInfo getCurrentVersionInfoFromServer(String strCurrentInfoUrl){
        String strCurrentVersionInfo    = null;
        InputStream inputStream     = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection urlConnection = null;
        ResultGetInfo resultGetInfo = new ResultGetInfo();
        int nResponseCode;
        try {

            URL url = new URL(strCurrentInfoUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            urlConnection.connect();
            nResponseCode = urlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == nResponseCode|| HttpURLConnection.HTTP_PARTIAL == nResponseCode) {
                StringBuffer stringBuffer = new StringBuffer("");
                inputStream = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                String line = "";
                String strSeparator = System.getProperty("line.separator");
                while((line = bufferedReader.readLine()) != null){
                    stringBuffer.append(line+strSeparator);
                }
                strCurrentVersionInfo = stringBuffer.toString();
                resultGetInfo.ERRORCODE = nResponseCode;
            }
            if(HttpURLConnection.HTTP_NOT_FOUND == nResponseCode){//找不到对应版本的信息
                resultGetInfo.ERRORCODE = HttpURLConnection.HTTP_NOT_FOUND;
            }
        } catch (Exception e) {
            strCurrentVersionInfo = null;
            resultGetInfo = null;
        } finally {
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }
            if (null != inputStream){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }

            if(urlConnection != null)
                urlConnection.disconnect();
        }
        // strRet stays null for every status except 200 and 206, including 404.
        if(resultGetInfo != null)
            resultGetInfo.strRet = strCurrentVersionInfo;
        return resultGetInfo;
    }
    /**
     * Holds string fields parsed from server JSON or read from the package manager; the codes are
     * converted to numbers only at comparison time.
     */
    public class VersionInfo{
        String strVersionCode;
        String strVersionName;
        String strMd5;
        String strCertificateMd5;
        String strUpdateMode;
        String strUpdateWay;
        String strUpdateInfo;
        String strAppSize;
        String strState;
        String strTime;
        String strOriginFileName;
        String strSpecialdownloadurl;
        String strLastForceVersionCode;
    }
    /**
     * Returns null if the installed package file is missing or any lookup throws; otherwise it
     * fills only the certificate MD5, version code and version name.
     */
    public VersionInfo getCurrentVersionInfoFromLocal(Context context){
        VersionInfo info	= new VersionInfo();
        PackageManager pm 	= context.getPackageManager();
        // 从包管理器中，依据包名，获取版本信息
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(pInfo.packageName, 0);
            String strSourceApkpath = applicationInfo.sourceDir;
            File file = new File(strSourceApkpath);

            if(!file.exists()){
                info = null;
            }else{
                byte[] btLocalCertificate = Util.getCertificateInfo(context);
                AlgoMD5 certificateMD5 = new AlgoMD5();
                certificateMD5.reset();
                certificateMD5.update(btLocalCertificate,0,btLocalCertificate.length);
                // The MD5 digest of the local signing certificate as a hex string, compared with
                // the server's certificateMd5 to detect a build signed with a different key.
                String strLocalCertificateMd5 = AlgoConv.bytes2HexString(certificateMD5.getResult());
                info.strCertificateMd5 = strLocalCertificateMd5;
                info.strVersionCode = String.valueOf(pInfo.versionCode);
                info.strVersionName = pInfo.versionName;
            }

        } catch (Exception e) {
            Lg.e(e);
            info = null;
        }
        return info;
    }
    /**
     * Every listed key is required: a missing key throws JSONException and the whole parse returns
     * null, as does a null input.
     */
    public VersionInfo analystCurrentBriefInfo(String strCurrentInfoServer){
        JSONObject obj  ;
        VersionInfo infoVersion = new VersionInfo();
        if(strCurrentInfoServer != null){
            try {
                obj = new JSONObject(strCurrentInfoServer);
                infoVersion.strMd5 = obj.getString("md5");
                infoVersion.strCertificateMd5 = obj.getString("certificateMd5");
                infoVersion.strVersionCode = obj.getString("verCode");
                infoVersion.strVersionName = obj.getString("verName");
                infoVersion.strState = obj.getString("state");
                infoVersion.strLastForceVersionCode = obj.getString("lastforcecode");
            } catch (JSONException e) {
                Lg.e(e);
                infoVersion = null;
            }
        }else{
            infoVersion = null;
        }
        return infoVersion;
    }
    /**
     * All thirteen keys must be present, even when a value is empty, or the result is null; an
     * empty lastforcecode is handled later as -1.
     */
    public VersionInfo analystTopVersionInfo(String strUpdateInfo){
        JSONObject obj  ;
        VersionInfo infoVersion = new VersionInfo();
        if(strUpdateInfo != null){
            try {
                obj = new JSONObject(strUpdateInfo);
                infoVersion.strMd5 = obj.getString("md5");
                infoVersion.strCertificateMd5 = obj.getString("certificateMd5");
                infoVersion.strVersionCode = obj.getString("verCode");
                infoVersion.strVersionName = obj.getString("verName");
                infoVersion.strUpdateMode = obj.getString("update_mode");
                infoVersion.strUpdateWay = obj.getString("update_way");
                infoVersion.strAppSize = obj.getString("appSize");
                infoVersion.strState = obj.getString("state");
                infoVersion.strTime = obj.getString("time");
                infoVersion.strOriginFileName = obj.getString("originfilename");
                infoVersion.strSpecialdownloadurl = obj.getString("specialdownloadurl");
                infoVersion.strUpdateInfo = obj.getString("updateInfo");
                infoVersion.strLastForceVersionCode = obj.getString("lastforcecode");
            } catch (JSONException e) {
                Lg.e(e);
                infoVersion = null;
            }
        }else{
            infoVersion = null;
        }
        return infoVersion;
    }
    public boolean checkCurrentValid(String strCurrentVersionInfoDst){
        return true;
    }
    /**
     * Reached only when needCurrentVersionFromServer returned true, that is when the local code
     * differs from the top code and is not below lastforcecode. Update starts as true and is
     * cleared only when the local build is newer than the top one. A mismatch with the server's
     * record for this version name, a different certificate MD5, or a server state equal to the
     * ERROR value then forces it back on.
     */
    public boolean fillResultMsg(VersionInfo infoTopVersion, VersionInfo currentInfoLocal, VersionInfo currentInfoServer, CheckUpdateMsg resultMsg){
        // Server codes go through Long.decode, which accepts hex such as 0x10 (16) and reads a
        // leading zero as octal, so 010 becomes 8; the local code is plain decimal.
        long lCurrentVersionServer = Long.decode(currentInfoServer.strVersionCode);
        long lCurrentVersionLocal  = Long.parseLong(currentInfoLocal.strVersionCode);
        long lTopVersion        = Long.decode(infoTopVersion.strVersionCode);
        boolean bNeedUpdate   = true;
        boolean bNeedForceUpdate = false;
        if(lCurrentVersionLocal > lTopVersion ){
            bNeedUpdate = false;
            bNeedForceUpdate = false;
        }
        // Example: local 5, top 7, server brief for this name says 5, same certificate, healthy
        // state gives a normal update; if the brief says 6 the update becomes forced.
        if( lCurrentVersionLocal !=lCurrentVersionServer ) {
            bNeedUpdate = true;
            bNeedForceUpdate = true;
        }
        if(!AlgoString.isEqual(currentInfoLocal.strCertificateMd5,currentInfoServer.strCertificateMd5)){
            bNeedUpdate = true;
            bNeedForceUpdate = true;
        }
        if(AlgoString.isEqual(currentInfoServer.strState,UpdateController.VERSION_STATE.ERROR.getValue())) {
            bNeedUpdate = true;
            bNeedForceUpdate = true;
        }
        fillResult(infoTopVersion,resultMsg,bNeedUpdate,bNeedForceUpdate);
        return true;
    }
    /***********************************
     * 比较本地版本与最新版本并填充检查结果
     * @return 是否还需要从服务器获取当前版本的信息
     */
    public boolean needCurrentVersionFromServer(VersionInfo infoTopVersion,
                                                VersionInfo infoLocal,
                                                CheckUpdateMsg resultMsg){
        //检查差异显示检查结果
        long lCurrentVersionCode = Long.parseLong(infoLocal.strVersionCode);
        long lTopVersion = Long.decode(infoTopVersion.strVersionCode);
        // An empty lastforcecode becomes -1, so the forced-minimum check below never fires for any
        // nonnegative local code.
        long lLastForceCode = AlgoString.isEmpty(infoTopVersion.strLastForceVersionCode)
                                ? -1
                                : Long.decode(infoTopVersion.strLastForceVersionCode);
        boolean bNeedUpdate = false;
        boolean bNeedForceUpdate = false;
        boolean bRet = false;
        if(lCurrentVersionCode == lTopVersion){
            // Same version code but a different signing certificate forces a reinstall of the top
            // version without asking the server further.
            if(!AlgoString.isEqual(infoLocal.strCertificateMd5,infoTopVersion.strCertificateMd5)){
                bNeedUpdate = true;
                bNeedForceUpdate = true;
                bRet = false;
            }
            else{
                bNeedUpdate = false;
                bNeedForceUpdate = false;
                bRet = false;
            }
        }else if(lCurrentVersionCode < lTopVersion){
            bNeedUpdate = true;
            bNeedForceUpdate = false;
            bRet = true;
        }else if(lCurrentVersionCode > lTopVersion){
            bNeedUpdate = false;
            bNeedForceUpdate = false;
            bRet = true;
        }
        // Applied last, so it overrides every branch above: with local 5, top 7 and lastforcecode
        // 6 the result is a forced update, and no further fetch is made.
        if(lCurrentVersionCode < lLastForceCode) {
            bNeedUpdate = true;
            bNeedForceUpdate = true;
            bRet = false;
        }
        // Written even when true is returned, so resultMsg holds a provisional verdict until
        // fillResultMsg overwrites it.
        fillResult(infoTopVersion,resultMsg,bNeedUpdate,bNeedForceUpdate);
        return bRet;
    }
    /**
     * When no update is needed only eResult is set and the other fields keep whatever they already
     * held; otherwise every field is taken from the top version, never from the installed one.
     */
    public void fillResult(VersionInfo infoTopVersion,  CheckUpdateMsg resultMsg, boolean bNeedUpdate, boolean bForceUpdate){
        if(!bNeedUpdate){//不需要升级的状态
            resultMsg.eResult = CHECK_UPDATE_RESULT.NO_UPDATE;
        }else {
            resultMsg.eResult = CHECK_UPDATE_RESULT.HAVE_UPDATE;
            resultMsg.update_way = UpdateController.UPDATE_WAY.getType(infoTopVersion.strUpdateWay);
            String updateVersion = m_Context.getResources().getString(R.string.selfupdate_info_version);
            String updateSize = m_Context.getResources().getString(R.string.selfupdate_info_size);
            String updateContent = m_Context.getResources().getString(R.string.selfupdate_info_content);
            // Tip text of three lines: version label plus top verCode, size label plus appSize,
            // and content label plus updateInfo.
            String strTipsContent = updateVersion +infoTopVersion.strVersionCode+"\n"
                                +updateSize+infoTopVersion.strAppSize+"\n"
                                +updateContent+infoTopVersion.strUpdateInfo;
            resultMsg.strUpdateContent = strTipsContent;
            resultMsg.strAppMd5 = infoTopVersion.strMd5;
            resultMsg.strVerCode = infoTopVersion.strVersionCode;

            if(bForceUpdate)
                resultMsg.update_mode = UpdateController.UPDATE_MODE.FORCE;
            else
                resultMsg.update_mode = UpdateController.UPDATE_MODE.NEED_UPDATE;
            // An empty specialdownloadurl falls back to <server>apks/<verName><originfilename>; a
            // non-empty one is used exactly as given.
            if(AlgoString.isEmpty(infoTopVersion.strSpecialdownloadurl)){
                resultMsg.strDownloadUrl = AppMain.GetApplication().getLCC().GetNetworkDv().getUpdateSvrAddr() +UPDATE_APKS_DIR + infoTopVersion.strVersionName + infoTopVersion.strOriginFileName;
            }else{
                resultMsg.strDownloadUrl = infoTopVersion.strSpecialdownloadurl;
            }
        }
    }
}
