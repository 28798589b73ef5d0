/*
 * Listener through which update work reports its stages. DownloadUpdateThread calls
 * onDownloadUpdateStart, then onDownloadUpdateProgress as whole percentages rise, and at the end
 * onDownloadUpdateSuccess or onDownloadUpdateFail.
 */
package com.lorsalix.backuphelper.SelfUpdate;

import com.lorsalix.backuphelper.SelfUpdate.CheckUpdateThread.CheckUpdateMsg;

public interface UpdateCallback {
	public void onCheckUpdateStart();                       //开始检查升级时
	public void onCheckUpdateComplete(CheckUpdateMsg msg);  //检查结束后
	public void onDownloadUpdateStart();                    //开始下载升级
	public void onDownloadUpdatePause();                    //暂停下载过程
	public void onDownloadUpdateResume();                   //恢复下载过程
	public void onDownloadUpdateCancel();                   //取消下载
	public void onDownloadUpdateSuccess();                  //下载成功
	public void onDownloadUpdateFail();                     //下载失败
	public void onDownloadUpdateProgress(int nProgress);    //下载进度实时更新
}
