/*
 * Abstract, serializable entry point whose implementations supply the AppLoader that the app
 * browser reads from.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.Interface;

import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;

import java.io.Serializable;

public abstract class AppInterface implements Serializable
{

	//
	// 获取AppLoader
	//
	/* 获取AppLoader */
	public abstract AppLoader getAppLoader();

}
