/*
 * Declares the UI hook that gets a list of app indexes, the loader those indexes refer to, and a
 * result object for counting outcomes.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.UICallBack;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;

public abstract class AppUiCallBack
{
	//AddDownLoad 返回的统计信息
	public static class ResultAddDownLoad
	{
		public int nSucceedCount;
		public int nExistCount;
		public int nFailedCount;
		/**
		 * All three counters start at zero before the object is passed to addDownload.
		 */
		public ResultAddDownLoad()
		{
			nSucceedCount = 0;
			nExistCount = 0;
			nFailedCount = 0;
		}
	}

	/* 添加下载索引 */
	public abstract boolean addDownload(ArrayListEx<Integer> vDownload, AppLoader loader, ResultAddDownLoad pResult);
}
