package com.lorsalix.backuphelper.Midware.AppBrowser.Loader;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDataDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppIconDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Stream.AppIconStream;

/* AppLoader类，靠它获取应用的各种信息，方便UI显示应用的信息。 */
public abstract class AppLoader
{
	//
	// 对外的信息获取接口
	//
	/* 获取app数量 */
	public abstract int getAppCount();

	/* 获取app图标描述信息 */
	public abstract AppIconDesc getAppIconDesc(int index);

	/* 获取app描述信息 */
	public abstract AppDesc getAppDesc(int index);

	/* 获取app数据信息 */
	public abstract AppDataDesc getAppDataDesc(int index);

	/* 建立app图标信息数据流 */
	public abstract AppIconStream createAppIconStream(int index);

	/* 删除app图标信息数据流 */
	public abstract boolean releaseAppIconStream(AppIconStream stream);

	/* 获取app文件信息 */
	public abstract TransferTaskCommon.TransferFileInfo getTransferAppFileInfo(int index);

	/* 获取app图标文件信息 */
	public abstract TransferTaskCommon.TransferFileInfo getTransferIconFileInfo(int index);

	/* 获取app数据文件信息 */
	public abstract TransferTaskCommon.TransferFileInfo getTransferDataFileInfo(int index);

	//
	// 关于基础数据
	//
	/* 设置AppDescList*/
	public abstract void setAppDescList(ArrayListEx<AppDesc> list);

}
