/*
 * Persists this user's settings in the private SharedPreferences file "sp_user" and reads them
 * back, with a built-in fallback for each key. Each setter opens a fresh editor, writes a single
 * key and commits synchronously. Most setters return the commit result; the void ones drop it.
 * Each getter passes a default, so an absent key still yields a value. The filter defaults are
 * bitwise ORs of Common.BAK_TYPE.MASK entries. reset, doSignout, doSignoutByBadNet and
 * clearUserInfo chain the single-key setters to clear or restore groups of keys. Every method
 * except the constructor and reset is synchronized on the instance, so calls on one object never
 * overlap on the shared editor field.
 */
package com.lorsalix.backuphelper.Extern.SharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Utils.Util;

 /**
  * Holds one SharedPreferences handle plus a scratch editor. All state lives in the preferences
  * file, so two instances built from the same Context see the same values.
  */
 public class UserSharedPrefs {
     /**
      * ORs ten MASK entries (indices 1, 2, 3, 5, 7 and 10 to 14) into one int. The trailing 0 lets
      * every line end with "|" without changing the value. reset writes this value, and
      * getLastBackupLocalFilter returns it while its key is absent.
      */
     private static final int DEFAULT_BACKUP_LOCAL_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             Common.BAK_TYPE.MASK[5]   |
             Common.BAK_TYPE.MASK[7]   |
             Common.BAK_TYPE.MASK[10]  |
             Common.BAK_TYPE.MASK[11]  |
             Common.BAK_TYPE.MASK[12]  |
             Common.BAK_TYPE.MASK[13]  |
             Common.BAK_TYPE.MASK[14]  |
             0);

     /**
      * Uses only MASK indices 1 to 3, a subset of the local default, so a cloud backup starts with
      * fewer types selected.
      */
     private static final int DEFAULT_BACKUP_CLOUD_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             0);

     /**
      * Same ten MASK entries as the local backup default, but a separate constant. Editing it
      * changes only the PC backup default and the PC backup reset value.
      */
     private static final int DEFAULT_BACKUP_PC_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             Common.BAK_TYPE.MASK[5]   |
             Common.BAK_TYPE.MASK[7]   |
             Common.BAK_TYPE.MASK[10]  |
             Common.BAK_TYPE.MASK[11]  |
             Common.BAK_TYPE.MASK[12]  |
             Common.BAK_TYPE.MASK[13]  |
             Common.BAK_TYPE.MASK[14]  |
             0);

     /**
      * Restore-side twin of the local backup default, with the same ten entries. It feeds reset
      * and getLastRestoreLocalFilter.
      */
     private static final int DEFAULT_RESTORE_LOCAL_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             Common.BAK_TYPE.MASK[5]   |
             Common.BAK_TYPE.MASK[7]   |
             Common.BAK_TYPE.MASK[10]  |
             Common.BAK_TYPE.MASK[11]  |
             Common.BAK_TYPE.MASK[12]  |
             Common.BAK_TYPE.MASK[13]  |
             Common.BAK_TYPE.MASK[14]  |
             0);

     /**
      * Cloud restore starts with the same three entries as cloud backup.
      */
     private static final int DEFAULT_RESTORE_CLOUD_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             0);

     /**
      * PC restore default with the same ten entries as local restore. It is used only by reset and
      * getLastRestorePCFilter.
      */
     private static final int DEFAULT_RESTORE_PC_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             Common.BAK_TYPE.MASK[5]   |
             Common.BAK_TYPE.MASK[7]   |
             Common.BAK_TYPE.MASK[10]  |
             Common.BAK_TYPE.MASK[11]  |
             Common.BAK_TYPE.MASK[12]  |
             Common.BAK_TYPE.MASK[13]  |
             Common.BAK_TYPE.MASK[14]  |
             0);

     /**
      * Device-copy server default with the ten-entry set. It is kept apart from the client default
      * below.
      */
     private static final int DEFAULT_DEVICECOPY_SERVER_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             Common.BAK_TYPE.MASK[5]   |
             Common.BAK_TYPE.MASK[7]   |
             Common.BAK_TYPE.MASK[10]  |
             Common.BAK_TYPE.MASK[11]  |
             Common.BAK_TYPE.MASK[12]  |
             Common.BAK_TYPE.MASK[13]  |
             Common.BAK_TYPE.MASK[14]  |
             0);

     /**
      * Device-copy client default. It currently equals the server default, but each is read
      * through its own key.
      */
     private static final int DEFAULT_DEVICECOPY_CLIENT_FILTER = (
             Common.BAK_TYPE.MASK[1]   |
             Common.BAK_TYPE.MASK[2]   |
             Common.BAK_TYPE.MASK[3]   |
             Common.BAK_TYPE.MASK[5]   |
             Common.BAK_TYPE.MASK[7]   |
             Common.BAK_TYPE.MASK[10]  |
             Common.BAK_TYPE.MASK[11]  |
             Common.BAK_TYPE.MASK[12]  |
             Common.BAK_TYPE.MASK[13]  |
             Common.BAK_TYPE.MASK[14]  |
             0);



     /**
      * Opened once in the constructor. Every getter reads from it directly, and every setter
      * derives a new editor from it.
      */
     private SharedPreferences      sp;
     /**
      * Each setter overwrites this with a fresh sp.edit() and uses it only inside the same
      * synchronized call. No edit carries over from one setter to the next.
      */
     private SharedPreferences.Editor     editor;

     /**
      * MODE_PRIVATE restricts the file to this app. Within a process, Android hands back the same
      * SharedPreferences object for the same name, so separate instances share cached values.
      */
     public UserSharedPrefs(Context c) { sp = c.getSharedPreferences("sp_user", Context.MODE_PRIVATE); }

     /**
      * Not synchronized itself; each setter it calls takes the lock and commits separately. If the
      * process stops partway, keys already written stay reset and later ones keep their old
      * values. Keys it never writes include email, blurred contacts, invite data, gesture retries,
      * the interval settings, lock-screen data and cleanup history. The boolean results of the
      * setters are ignored.
      */
     public void reset() {
         // A null value passed to putString removes the key. The matching getter then falls back
         // to its built-in default address instead of returning null.
         setListSvrAddr(null);
         setAccSvrAddr(null);
         setUBSSvrAddr(null);
         setStatSvrAddr(null);
         // setSignIn(false) also clears the gesture password to an empty string as a side effect.
         setSignIn(false);
         setAccount(null);
         setPassword(null);
         setPhoneNumber(null);
         // Writes key "bFirstSignin", the key getFirstLaunch reads, so a fresh install and a reset
         // both report first launch.
         setFirstLaunch(true);
         setFirstScan(true);
         setDefaultSmsAppPkgName(null);
         setDeepCheckInBackup(false);
         setBackgroundInBackup(true);
         setAutoSelfUpdate(true);
         setInheritBrowse(false);
         setOnlyWiFiBackupRestore(true);
         setLanguage(null);
         // Writes the default constants explicitly rather than removing the keys. The getters
         // return the same numbers either way.
         setLastBackupLocalFilter(DEFAULT_BACKUP_LOCAL_FILTER);
         setLastBackupCloudFilter(DEFAULT_BACKUP_CLOUD_FILTER);
         setLastBackupPCFilter(DEFAULT_BACKUP_PC_FILTER);
         setLastRestoreLocalFilter(DEFAULT_RESTORE_LOCAL_FILTER);
         setLastRestoreCloudFilter(DEFAULT_RESTORE_CLOUD_FILTER);
         setLastRestorePCFilter(DEFAULT_RESTORE_PC_FILTER);
         setLastDeviceCopyServerFilter(DEFAULT_DEVICECOPY_SERVER_FILTER);
         setLastDeviceCopyClientFilter(DEFAULT_DEVICECOPY_CLIENT_FILTER);
         setPFSDataCheck(false);
         setPublicKey(null);
         setPrivateKey(null);
         setScreenOn(true);
         setTrackEnable(false);
         setTrafficQuota(false);
         setTrafficHyperAlert(false);
         setTrafficAutoSendAdjSMS(false);
         setTrafficAutoDeleteAdjSMS(false);

         // Runs after all keys are written. setTrackEnable(false) above only persists the flag, so
         // the live track driver is switched off separately here.
         AppMain.GetApplication().getLCC().getTrackDriver().setTrackEnabled(false);
     }

     /**
      * Pattern shared by every boolean setter: a new editor, one put, then commit. commit blocks
      * until the write finishes and returns false if it fails. A null string removes the key.
      */
     public synchronized boolean setListSvrAddr(String strIPAddress) {
         editor = sp.edit();
         editor.putString("strListSvrAddr", strIPAddress);
         return editor.commit();
     }

    public synchronized String getListSvrAddr() {
         // While "strListSvrAddr" is absent, including after reset stores null, this built-in
         // host:port string is returned.
         return sp.getString("strListSvrAddr", "203.0.113.10:8000");
    }

    /**
     * Same null-removes behaviour as the other address setters; getAccSvrAddr then returns its own
     * fixed default.
     */
    public synchronized boolean setAccSvrAddr(String strIPAddress) {
        editor = sp.edit();
        editor.putString("strAccSvrAddr", strIPAddress);
        return editor.commit();
    }

    /**
     * Stores under the key "setLogicAddr", the same literal getLogicAddr reads. Renaming either
     * string breaks the round trip and orphans stored values.
     */
    public synchronized boolean setLogicAddr(String strIPAddress) {
         editor = sp.edit();
         editor.putString("setLogicAddr", strIPAddress);
         return editor.commit();
     }

     public synchronized String getLogicAddr() {
         // reset never writes this key, so a stored logic address survives reset.
         return sp.getString("setLogicAddr", "203.0.113.10:8007");
     }

    public synchronized String getAccSvrAddr() {
        return sp.getString("strAccSvrAddr", "203.0.113.10:8001");
    }

    public synchronized boolean setUBSSvrAddr(String strIPAddress) {
        editor = sp.edit();
        editor.putString("strUBSSvrAddr", strIPAddress);
        return editor.commit();
    }

    public synchronized String getUBSSvrAddr() {
        return sp.getString("strUBSSvrAddr", "203.0.113.10:8002");
    }

    /**
     * 云存储地址，未设置时为ASCloudStorage自带的strDefault
     */
    public synchronized String getCloudEndpoint(String strDefault) {
        // Any stored value wins; otherwise the caller's strDefault comes back unchanged, even when
        // it is null.
        return sp.getString("strCloudEndpoint", strDefault);
    }

    public synchronized boolean setStatSvrAddr(String strIPAddress) {
        editor = sp.edit();
        editor.putString("strStatSvrAddr", strIPAddress);
        return editor.commit();
    }

    public synchronized String getStatSvrAddr() {
        // Default returned after reset removes "strStatSvrAddr" by storing null.
        return sp.getString("strStatSvrAddr", "203.0.113.10:8005");
    }

     /**
      * reset leaves the time server key untouched, unlike the other server addresses.
      */
     public synchronized boolean setTimeSvrAddr(String strIPAddress) {
         editor = sp.edit();
         editor.putString("strTimeSvrAddr", strIPAddress);
         return editor.commit();
     }

     public synchronized String getTimeSvrAddr() {
         return sp.getString("strTimeSvrAddr", "203.0.113.10:8006");
     }

    /**
     * 设置升级服务器地址
     */
    public synchronized boolean setUpdateSvrAddr(String strIPAddress) {
        editor = sp.edit();
        editor.putString("strUpdateSvrAddr", strIPAddress);
        return editor.commit();
    }

    /**
     * 获取文件下载升级服务器地址
     */
    public synchronized String getUpdateSvrAddr() {
        // 测试版本文件
        if (Util.checkUpdateTestFileInfo()) {
            // When Util.checkUpdateTestFileInfo() returns true, the stored "strUpdateSvrAddr" is
            // not consulted at all. Values written by setUpdateSvrAddr take effect only while the
            // check returns false.
            return "http://update-bucket.example/202CloudBackup/Debug/";
        } else {
            // Otherwise the stored update address, or this release default when the key is absent.
            return sp.getString("strUpdateSvrAddr", "http://update-bucket.example/202CloudBackup/Release/");
        }
    }

     /**
      * 设置资源更新服务器地址
      */
     public synchronized boolean setResUpdateAddr(String strHttpAddr) {
         editor = sp.edit();
         editor.putString("ResUpdateAddr", strHttpAddr);
         return editor.commit();
     }

     /**
      * 获取资源下载升级服务器地址
      */
     public synchronized String getResUpdateAddr() {
         // Reads key "ResUpdateAddr" with no "str" prefix; it must match the key setResUpdateAddr
         // writes.
         return sp.getString("ResUpdateAddr", "http://update-bucket.example/202CloudBackup/Android/Release/resource/");
     }
    
     public synchronized boolean setSignIn(boolean bSignin) {
         // Runs for both true and false, before the flag is written. Any sign-in state change
         // wipes the gesture password. It stores "", which keeps the key present, and its own
         // commit result is not part of the return value.
         setGesturePwd("");
         editor = sp.edit();
         editor.putBoolean("bSignin", bSignin);
         return editor.commit();
     }
    
     public synchronized boolean getSignin() {
         return sp.getBoolean("bSignin", false);
     }

     /**
      * Removes account, password and both keys, then the contact fields, and only then clears the
      * signed-in flag. Until the final step, getSignin still reports true.
      */
     public synchronized void doSignout() {
         setAccount(null);
         setPassword(null);
         setPublicKey(null);
         setPrivateKey(null);
         clearUserInfo();
         setSignIn(false);
     }
    
     /**
      * Keeps account, password and the key pair, and removes only the contact fields and the
      * signed-in flag.
      */
     public synchronized void doSignoutByBadNet() {
         clearUserInfo();
         setSignIn(false);
     }
    
     /**
      * Removes both the raw and the blurred phone and email entries. Each removal is its own
      * commit.
      */
     public synchronized void clearUserInfo() {
         setPhoneNumber(null);
         setEmailAddress(null);
         setBlurPhoneNumber(null);
         setBlurEmailAddress(null);
     }
    
	public synchronized boolean setUserKeyChecked(boolean bIsChecked) {
        editor = sp.edit();
        editor.putBoolean("hasUserKeyChecked", bIsChecked);
        return editor.commit();
	}
	
	/**
	 * Returns false when the key is absent. reset and sign-out leave this key unchanged.
	 */
	public synchronized boolean hasUserKeyChecked() {
	    return sp.getBoolean("hasUserKeyChecked", false);
	}
	    
    public synchronized boolean setAccount(String strAccount) {
        editor = sp.edit();
        editor.putString("strAccount", strAccount);
        return editor.commit();
    }

    public synchronized String getAccount() {
        // Returns null when no account is stored, for example after doSignout or reset.
        return sp.getString("strAccount", null);
    }

    /**
     * Stores the string exactly as given. null removes the key, so getPassword returns null again.
     */
    public synchronized boolean setPassword(String strPassword) {
        editor = sp.edit();
        editor.putString("strPassword", strPassword);
        return editor.commit();
    }

    public synchronized String getPassword() {
        return sp.getString("strPassword", null);
    }

     /**
      * The blurred phone number is a separate key from strPhoneNumber. reset clears only the raw
      * number, while clearUserInfo clears both.
      */
     public synchronized boolean setBlurPhoneNumber(String strPhoneNumber) {
         editor = sp.edit();
         editor.putString("strBlurPhoneNumber", strPhoneNumber);
         return editor.commit();
     }
    
     public synchronized String getBlurPhoneNumber() {
         return sp.getString("strBlurPhoneNumber", null);
     }

    public synchronized boolean setPhoneNumber(String strPhoneNumber) {
        editor = sp.edit();
        editor.putString("strPhoneNumber", strPhoneNumber);
        return editor.commit();
    }

    public synchronized String getPhoneNumber() {
        return sp.getString("strPhoneNumber", null);
    }
    
     public synchronized boolean setEmailAddress(String strEmailAddress) {
         editor = sp.edit();
         editor.putString("strEmailAddress", strEmailAddress);
         return editor.commit();
     }
    
     public synchronized String getEmailAddress() {
         return sp.getString("strEmailAddress", null);
     }
    
     public synchronized boolean setBlurEmailAddress(String strEmailAddress) {
         editor = sp.edit();
         editor.putString("strBlurEmailAddress", strEmailAddress);
         return editor.commit();
     }
    
     public synchronized String getBlurEmailAddress() {
         return sp.getString("strBlurEmailAddress", null);
     }
    
     /**
      * Key "InviteCode". Neither reset nor sign-out touch it.
      */
     public synchronized boolean setInviteCode(String InviteCoe){
         editor = sp.edit();
         editor.putString("InviteCode",InviteCoe);
         return editor.commit();
     }
    
     public synchronized String getInviteCode(){
         return sp.getString("InviteCode",null);
     }

     public synchronized boolean setUseInviteNumber(int InviteNumber){
         editor = sp.edit();
         editor.putInt("UseInviteNumber",InviteNumber);
         return editor.commit();
     }
    
     public synchronized  int  getUseInviteNumber(){
         // Returns 0 when no count has been stored.
         return sp.getInt("UseInviteNumber",0);
     }

     public synchronized boolean setReceiveTraffic(boolean WhetherTraffic) {
         editor = sp.edit();
         editor.putBoolean("WhetherTraffic",WhetherTraffic);
         return editor.commit();
     }

     public synchronized boolean getReceiveTraffic(){
         // Defaults to true, unlike most boolean flags here.
         return sp.getBoolean("WhetherTraffic",true);
     }

     public synchronized boolean setFirstAutoBackupSetting(boolean bFirst) {
         editor = sp.edit();
         editor.putBoolean("bFirstAutoBackupSetting", bFirst);
         return editor.commit();
     }

     public synchronized boolean getFirstAutoBackupSetting() {
         // Defaults to true until something writes false.
         return sp.getBoolean("bFirstAutoBackupSetting", true);
     }

     public synchronized boolean setFirstScan(boolean bFirstScan) {
         editor = sp.edit();
         editor.putBoolean("bFirstScan", bFirstScan);
         return editor.commit();
     }

     public synchronized boolean getFirstScan() {
         return sp.getBoolean("bFirstScan", true);
     }

     /**
      * Writes key "bFirstSignin" even though the method names a launch. getFirstLaunch reads the
      * same key.
      */
     public synchronized boolean setFirstLaunch(boolean bFirst) {
         editor = sp.edit();
         editor.putBoolean("bFirstSignin", bFirst);
         return editor.commit();
     }

     public synchronized boolean getFirstLaunch() {
         return sp.getBoolean("bFirstSignin", true);
     }

     public synchronized boolean setPermissionRequest(boolean bRequest) {
         editor = sp.edit();
         editor.putBoolean("bPermissionRequest", bRequest);
         return editor.commit();
     }

     public synchronized boolean getPermissionRequest() {
         // Defaults to false, unlike the other first-time flags in this class.
         return sp.getBoolean("bPermissionRequest", false);
     }

     public synchronized boolean setMsgPush_AppLauncherFirst(boolean b) {
         editor = sp.edit();
         editor.putBoolean("bMsgPushAppLauncherFirst", b);
         return editor.commit();
     }

     public synchronized boolean getMsgPush_AppLauncherFirst() {
         return sp.getBoolean("bMsgPushAppLauncherFirst", true);
     }

     /**
      * Raw long stored as given; getMsgPush_WatchAutoBakStartTime returns 0 while it is unset.
      */
     public synchronized boolean setMsgPush_WatchAutoBakStartTime(long l) {
         editor = sp.edit();
         editor.putLong("lMsgPushWatchAutoBakStartTime", l);
         return editor.commit();
     }

     public synchronized long getMsgPush_WatchAutoBakStartTime() {
         return sp.getLong("lMsgPushWatchAutoBakStartTime", 0);
     }

     public synchronized boolean setMsgPush_HaveAutoBackup(boolean b) {
         editor = sp.edit();
         editor.putBoolean("bMsgPushHaveAutoBackup", b);
         return editor.commit();
     }

     public synchronized boolean getMsgPush_HaveAutoBackup() {
         return sp.getBoolean("bMsgPushHaveAutoBackup", false);
     }

     public synchronized boolean setDefaultSmsAppPkgName(String strPkgName) {
         editor = sp.edit();
         editor.putString("strDefaultSmsAppPkgName", strPkgName);
         return editor.commit();
     }

     public synchronized String getDefaultSmsAppPkgName() {
         // Default is "" rather than null. After reset removes the key, callers get an empty
         // string.
         return sp.getString("strDefaultSmsAppPkgName", "");
     }

     public synchronized boolean setDeepCheckInBackup(boolean bDeepCheck) {
         editor = sp.edit();
         editor.putBoolean("bDeepCheck", bDeepCheck);
         return editor.commit();
     }

     public synchronized boolean getDeepCheckInBackup() {
         return sp.getBoolean("bDeepCheck", false);
     }

     public synchronized boolean setBackgroundInBackup(boolean bBackgroundBackup) {
         editor = sp.edit();
         editor.putBoolean("bBackgroundBackup", bBackgroundBackup);
         return editor.commit();
     }

     public synchronized boolean getBackgroundInBackup() {
         // Defaults to true, and reset writes true explicitly as well.
         return sp.getBoolean("bBackgroundBackup", true);
     }

     public synchronized boolean setTrafficQuota(boolean bTraQuota) {
         editor = sp.edit();
         editor.putBoolean("bTraQuota", bTraQuota);
         return editor.commit();
     }

     public synchronized boolean getTrafficQuota() {
         return sp.getBoolean("bTraQuota", false);
     }

     public synchronized boolean setTrafficHyperAlert(boolean bTraHyperAlert) {
         editor = sp.edit();
         editor.putBoolean("bTraHyperAlert", bTraHyperAlert);
         return editor.commit();
     }

     /**
      * Reads "bTraHyperAlert", the key setTrafficHyperAlert writes, despite the extra "b" in the
      * method name.
      */
     public synchronized boolean getTrafficbHyperAlert() {
         return sp.getBoolean("bTraHyperAlert", false);
     }

     public synchronized boolean setTrafficAutoSendAdjSMS(boolean bTraAutoSendAdjSMS) {
         editor = sp.edit();
         editor.putBoolean("bTraAutoSendAdjSMS", bTraAutoSendAdjSMS);
         return editor.commit();
     }

     /**
      * Reads "bTraAutoSendAdjSMS", the key setTrafficAutoSendAdjSMS writes.
      */
     public synchronized boolean getTrafficbAutoSendAdjSMS() {
         return sp.getBoolean("bTraAutoSendAdjSMS", false);
     }

     public synchronized boolean setTrafficAutoDeleteAdjSMS(boolean bTraAutoDeleteAdjSMS) {
         editor = sp.edit();
         editor.putBoolean("bTraAutoDeleteAdjSMS", bTraAutoDeleteAdjSMS);
         return editor.commit();
     }

     public synchronized boolean getTrafficAutoDeleteAdjSMS() {
         return sp.getBoolean("bTraAutoDeleteAdjSMS", false);
     }

     public synchronized boolean setAutoSelfUpdate(boolean bSelfUpdate) {
         editor = sp.edit();
         editor.putBoolean("bSelfUpdate", bSelfUpdate);
         return editor.commit();
     }

     public synchronized boolean getAutoSelfUpdate() {
         return sp.getBoolean("bSelfUpdate", true);
     }

     public synchronized boolean setInheritBrowse(boolean bInheritBrowse) {
         editor = sp.edit();
         editor.putBoolean("bInheritBrowse", bInheritBrowse);
         return editor.commit();
     }

     public synchronized boolean getInheritBrowse() {
         return sp.getBoolean("bInheritBrowse", false);
     }

     public synchronized boolean setOnlyWiFiBackupRestore(boolean bOnlyWiFiBackupRestore) {
         editor = sp.edit();
         editor.putBoolean("bOnlyWiFiBackupRestore", bOnlyWiFiBackupRestore);
         return editor.commit();
     }

     public synchronized boolean getOnlyWiFiBackupRestore() {
         // Defaults to true, matching the value reset writes.
         return sp.getBoolean("bOnlyWiFiBackupRestore", true);
     }

    public synchronized boolean setLanguage(String strLanguage) {
        editor = sp.edit();
        editor.putString("strLanguage", strLanguage);
        return editor.commit();
    }

    public synchronized String getLanguage() {
        // Returns "system" when no language is stored; reset restores this by storing null.
        return sp.getString("strLanguage", "system");
    }

     /**
      * The bitmask is stored exactly as passed, with no check against the MASK entries. Any int,
      * including 0, round-trips.
      */
     public synchronized boolean setLastBackupLocalFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastBackupLocalFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastBackupLocalFilter() {
         // Falls back to the class default, so a never-set key and a reset key read the same.
         return sp.getInt("nLastBackupLocalFilter", DEFAULT_BACKUP_LOCAL_FILTER);
     }

     public synchronized boolean setLastBackupCloudFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastBackupCloudFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastBackupCloudFilter() {
         // Falls back to the three-entry cloud default.
         return sp.getInt("nLastBackupCloudFilter", DEFAULT_BACKUP_CLOUD_FILTER);
     }

     public synchronized boolean setLastBackupPCFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastBackupPCFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastBackupPCFilter() {
         return sp.getInt("nLastBackupPCFilter", DEFAULT_BACKUP_PC_FILTER);
     }

     public synchronized boolean setLastRestoreLocalFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastRestoreLocalFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastRestoreLocalFilter() {
         return sp.getInt("nLastRestoreLocalFilter", DEFAULT_RESTORE_LOCAL_FILTER);
     }

     public synchronized boolean setLastRestoreCloudFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastRestoreCloudFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastRestoreCloudFilter() {
         // Falls back to the three-entry cloud restore default.
         return sp.getInt("nLastRestoreCloudFilter", DEFAULT_RESTORE_CLOUD_FILTER);
     }

     public synchronized boolean setLastRestorePCFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastRestorePCFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastRestorePCFilter() {
         return sp.getInt("nLastRestorePCFilter", DEFAULT_RESTORE_PC_FILTER);
     }

     public synchronized boolean setLastDeviceCopyServerFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastDeviceCopyServerFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastDeviceCopyServerFilter() {
         // Each device-copy side keeps its own key, so server and client selections are remembered
         // independently.
         return sp.getInt("nLastDeviceCopyServerFilter", DEFAULT_DEVICECOPY_SERVER_FILTER);
     }

     public synchronized boolean setLastDeviceCopyClientFilter(int nFilter) {
         editor = sp.edit();
         editor.putInt("nLastDeviceCopyClientFilter", nFilter);
         return editor.commit();
     }

     public synchronized int getLastDeviceCopyClientFilter() {
         return sp.getInt("nLastDeviceCopyClientFilter", DEFAULT_DEVICECOPY_CLIENT_FILTER);
     }

     public synchronized boolean setPFSDataCheck(boolean bEnable) {
         editor = sp.edit();
         editor.putBoolean("bPFSDataCheck", bEnable);
         return editor.commit();
     }

     public synchronized boolean getPFSDataCheck() {
         return sp.getBoolean("bPFSDataCheck", false);
     }

     /**
      * null removes the key. Otherwise the whole array, offset 0 through arr.length, goes through
      * AlgoConv.bytes2string and is stored as a string.
      */
     public synchronized boolean setPublicKey(byte[] arrPublicKey) {
         editor = sp.edit();

         if(arrPublicKey == null)
             editor.putString("strUserDataPublicKey", null);
         else
             editor.putString("strUserDataPublicKey", AlgoConv.bytes2string(arrPublicKey, 0, arrPublicKey.length));
         return editor.commit();
     }

     public synchronized String getPublicKeyInStr() {
         String strPubKey = sp.getString("strUserDataPublicKey", null);
         // Yields the stored string, or null when the key is absent.
         return (strPubKey == null) ? null : strPubKey;
     }

     public synchronized byte[] getPublicKeyInBytes() {
         String strPubKey = getPublicKeyInStr();
         // Calls getPublicKeyInStr while already holding the monitor; Java intrinsic locks are
         // reentrant, so this does not block. The string is turned back into bytes with
         // AlgoConv.string2bytes, and null passes through.
         return (strPubKey == null) ? null : AlgoConv.string2bytes(strPubKey);
     }

     /**
      * Same storage scheme as setPublicKey under its own key. Sign-out and reset remove it by
      * passing null.
      */
     public synchronized boolean setPrivateKey(byte[] arrPrivateKey) {
         editor = sp.edit();

         if(arrPrivateKey == null)
             editor.putString("strUserDataPrivateKey", null);
         else
             editor.putString("strUserDataPrivateKey", AlgoConv.bytes2string(arrPrivateKey, 0, arrPrivateKey.length));
         return editor.commit();
     }

     public synchronized String getPrivateKeyInStr() {
         String strPriKey = sp.getString( "strUserDataPrivateKey", null);
         return (strPriKey == null) ? null : strPriKey;
     }

     public synchronized byte[] getPrivateKeyInBytes() {
         String strPriKey = getPrivateKeyInStr();
         // Reuses getPrivateKeyInStr under the same reentrant lock and converts only a non-null
         // string.
         return (strPriKey == null) ? null : AlgoConv.string2bytes(strPriKey);
     }

     public synchronized boolean setScreenOn(boolean bScreenOn) {
         editor = sp.edit();
         editor.putBoolean("bScreenOn", bScreenOn);
         return editor.commit();
     }

     public synchronized boolean getScreenOn() {
         // Defaults to true when unset.
         return sp.getBoolean("bScreenOn", true);
     }

     public synchronized boolean setAutoBackuTypeMask(int nAutoBackupTypeMask) {
         editor = sp.edit();
         editor.putInt("nAutoBackupTypeMask", nAutoBackupTypeMask);
         return editor.commit();
     }

     public synchronized int getAutoBackuTypeMask() {
         // Returns 0, meaning no mask bits set, until a mask is stored.
         return sp.getInt("nAutoBackupTypeMask", 0);
     }

     public synchronized boolean setGesturePwd(String strPwd) {
         editor = sp.edit();
         editor.putString("GesturePwd", strPwd);
         return editor.commit();
     }

     public synchronized String getGesturePwd() {
         // Returns "" both when unset and after setSignIn clears the key. Callers cannot tell the
         // two cases apart.
         return sp.getString("GesturePwd", "");
     }

     public synchronized boolean setGesturePwdRemain(int nGesturePwdRemain) {
         editor = sp.edit();
         editor.putInt("GesturePwdRemain", nGesturePwdRemain);
         return editor.commit();
     }

     public synchronized int getGesturePwdRemain() {
         // Returns 5 until a count is stored. Neither reset nor sign-out restore it.
         return sp.getInt("GesturePwdRemain", 5);
     }

     /**
      * Void setter that discards commit's result, so a failed write is invisible to the caller.
      */
     public synchronized void setIPv4UpdateInterval(long millis) {
         editor = sp.edit();
         editor.putLong("IPv4UpdateInterval", millis);
         editor.commit();
     }

     public synchronized long getIPv4UpdateInterval() {
         // The default evaluates in int arithmetic to 1000*60*2 = 120000 ms, two minutes, and is
         // widened to long.
         return sp.getLong("IPv4UpdateInterval", 1000*60*2);
     }

     public synchronized void setLocationUpdateInterval(long millis) {
         editor = sp.edit();
         editor.putLong("LocationUpdateInterval", millis);
         editor.commit();
     }

     public synchronized long getLocationUpdateInterval() {
         // Default 1000*60*1 = 60000 ms, one minute.
         return sp.getLong("LocationUpdateInterval", 1000*60*1);
     }

     public synchronized void setPhoneNumberUpdateInterval(long millis) {
         editor = sp.edit();
         editor.putLong("PhoneNumberUpdateInterval", millis);
         editor.commit();
     }

     public synchronized long getPhoneNumberUpdateInterval() {
         // 1000*60*60*4 = 14,400,000 ms, four hours. This still fits in an int before widening to
         // long.
         return sp.getLong("PhoneNumberUpdateInterval", 1000*60*60*4);
     }

     public synchronized long getRetrievingCommandInterval() {
         // Default 1000*3 = 3000 ms, three seconds.
         return sp.getLong("RetrievingCommandInterval", 1000*3);
     }

     public synchronized void setRetrievingCommandInterval(long millis) {
         editor = sp.edit();
         editor.putLong("RetrievingCommandInterval", millis);
         editor.commit();
     }

     public synchronized long getUpdateOnlineStatusInterval(){
         // Stored under "OnlineStatusInterval", without "Update" in the key. Default 3000 ms.
         return sp.getLong("OnlineStatusInterval", 1000*3);
     }

     public synchronized void setUpdateOnlineStatusInterval(long millis){
         editor = sp.edit();
         editor.putLong("OnlineStatusInterval", millis);
         editor.commit();
     }

     public synchronized long getRetrievingMachineInfoInterval() {
         // Default 1000 ms, one second.
         return sp.getLong("RetrievingMachineInfoInterval", 1000);
     }

     public synchronized void setRetrievingMachineInfoInterval(long millis) {
         editor = sp.edit();
         editor.putLong("RetrievingMachineInfoInterval", millis);
         editor.commit();
     }

     public synchronized boolean isFirstAccessSearchPhone() {
         // Reads true until setNotFirstAccessSearchPhone runs. No method in this class sets it
         // back to true.
         return sp.getBoolean("FirstAccessSearchPhone", true);
     }

     public synchronized void setNotFirstAccessSearchPhone() {
         editor = sp.edit();
         editor.putBoolean("FirstAccessSearchPhone", false);
         editor.commit();
     }

     /**
      * Persists only the flag; changing live tracking is done elsewhere, as reset does through the
      * track driver.
      */
     public synchronized void setTrackEnable(boolean enable) {
         editor = sp.edit();
         editor.putBoolean("PhoneTrackEnabled", enable);
         editor.commit();
     }

     public synchronized boolean isTrackEnabled() {
         return sp.getBoolean("PhoneTrackEnabled", false);
     }

     /**
      * Flag only; isPhoneLocked returns false while the key is absent.
      */
     public synchronized void setLockPhone(boolean enable) {
         editor = sp.edit();
         editor.putBoolean("LockPhone", enable);
         editor.commit();
     }

     public synchronized boolean isPhoneLocked() {
         return sp.getBoolean("LockPhone", false);
     }

     public synchronized void setLockScreenMessage(String msg) {
         // A null message becomes "", so the key is written rather than removed.
         // getLockScreenMessage then returns "" in both cases.
         if (null == msg)
             msg = "";
         editor = sp.edit();
         editor.putString("LockScreenMessage", msg);
         editor.commit();
     }

     public synchronized String getLockScreenMessage() {
         return sp.getString("LockScreenMessage", "");
     }

     public synchronized void setLockScreenPhoneNumber(String number) {
         // Same null-to-empty rule as the lock-screen message.
         if (null == number)
             number = "";
         editor = sp.edit();
         editor.putString("LockScreenPhoneNumber", number);
         editor.commit();
     }

     public synchronized String getLockScreenPhoneNumber() {
         return sp.getString("LockScreenPhoneNumber", "");
     }

     public synchronized void setChannelID(String channelId) {
         editor = sp.edit();
         editor.putString("channelId", channelId);
         editor.commit();
     }

     public synchronized String getChannelID() {
         // Returns null while no channel ID has been stored; a null passed to setChannelID removes
         // the key.
         return sp.getString("channelId", null);
     }

     public synchronized void setFileGarbageHistoryWorkTime(int nTime) {
         editor = sp.edit();
         editor.putInt("FileGarbageHistoryWorkTime", nTime);
         editor.commit();
     }

     public synchronized int getFileGarbageHistoryWorkTime() {
         // Returns 0 until a value is stored. These cleanup history keys are not touched by reset.
         return sp.getInt("FileGarbageHistoryWorkTime",0);
     }

     public synchronized void setFileGarbageHistoryCleanupFileCount(int nCleanupFileCount) {
         editor = sp.edit();
         editor.putInt("FileGarbageHistoryCleanupFileCount", nCleanupFileCount);
         editor.commit();
     }

     public synchronized int getFileGarbageHistoryCleanupFileCount() {
         return sp.getInt("FileGarbageHistoryCleanupFileCount",0);
     }

     public synchronized void setFileGarbageHistoryCleanupFileSize(long lCleanupFileSize) {
         editor = sp.edit();
         editor.putLong("FileGarbageHistoryCleanupFileSize", lCleanupFileSize);
         editor.commit();
     }

     public synchronized long getFileGarbageHistoryCleanupFileSize() {
         // A long, so large cumulative sizes are kept without int overflow. Default 0.
         return sp.getLong("FileGarbageHistoryCleanupFileSize",0);
     }

     public synchronized void setFirstUseAppManager(boolean b) {
         editor = sp.edit();
         editor.putBoolean("FirstUseAppManager", b);
         editor.commit();
     }

     public synchronized boolean getFirstUseAppManager () {
         // Defaults to true until setFirstUseAppManager(false) is called.
         return sp.getBoolean("FirstUseAppManager",true);
     }

     /**
      * Deep and quick cleanups keep separate start times. For example, sTime with bDeepClean true
      * lands in "StartDeepCollectTime" and leaves "StartQuickCollectTime" as it was.
      */
     public synchronized void setStartCollectTime(String sTime,boolean bDeepClean) {
         editor = sp.edit();
         if(bDeepClean) {
             editor.putString("StartDeepCollectTime",sTime);
         } else {
             editor.putString("StartQuickCollectTime",sTime);
         }
         editor.commit();
     }

     public synchronized String getStartCollectTime (boolean bDeepClean) {
         // Must be called with the same bDeepClean flag used when storing. Each key returns null
         // when unset.
         return bDeepClean ? sp.getString("StartDeepCollectTime",null) : sp.getString("StartQuickCollectTime",null);
     }

     public synchronized void setCompleteCleanupTime(String sTime) {
         editor = sp.edit();
         editor.putString("CompleteCleanupTime",sTime);
         editor.commit();
     }

     public synchronized String getCompleteCleanupTime () {
         // Returns null until setCompleteCleanupTime has stored a value.
         return sp.getString("CompleteCleanupTime",null);
     }
}
