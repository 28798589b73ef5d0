/*
 * Implementations report the icon's total and remaining byte counts and its pixel width and
 * height, and fill a caller's buffer through read.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.Stream;

/* 应用图标的图片数据流，支持分批次读取 */
public interface AppIconStream
{
	public long		getTotalSize();

	public long		getRemainSize();

	public int		getWidth();

	public int		getHeight();

	public int		read(byte[] lpBuffer, int size, int pos);

}
