/*
 * Decides, for each path the multi-threaded SD card walk hands over, whether it is junk and
 * records it. onPathPrepared wraps the path in a JSPath and asks the finder for a match as
 * external data, then as cache, then as an ad entry, stopping at the first hit. A hit is stored in
 * the junk table with flags set to 1 and stops descent into that path. A miss asks the scanner to
 * visit the path's children, and both outcomes return true so the worker keeps scanning.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSEncodePath;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSUtils;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkTable;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSSQLiteHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class JSPathTransverter extends SdcardPathIterator {

	private static final String TAG = JSPathTransverter.class.getSimpleName();

	public static final String SDCARD_PATH = "/mnt/sdcard/";

	/**
	 * Initialized once in the constructor and used by every scanning thread that calls
	 * onPathPrepared.
	 */
	private JSJunkFinder finder;
	private JSJunkTable table;


	public JSPathTransverter(Context context) {
		this.finder = new JSJunkFinder();
		this.finder.initialize(context);
		this.table = new JSJunkTable(JSSQLiteHelper.getSQLiteHelper(context));
	}


	/**
	 * <ul>
	 * <li>如果是一个AD或垃圾文件（夹），则返回“不需要深入”（通过{@link AtomicBoolean#set(boolean)}方法参数）；</li>
	 * <li>否则，返回“需要深入到所有子文件（夹）”</li>
	 * </ul>
	 */
	@Override
	public boolean onPathPrepared(File file, AtomicBoolean keepDeepIn) {
		final JSJunkFinder finder = this.finder;
		final String path = file.getPath();
		final JSPath jsPath = new JSPath(path);
		// The three lookups run in a fixed order, so a path matching several kinds is recorded as
		// the first kind found.
		JSJunkInfo junk = finder.findAsExtData(jsPath);
		if (null == junk) {
			junk = finder.findAsCache(jsPath);
			if (null == junk) {
				junk = finder.findAsAD(jsPath);
			}
		}
		if (null != junk) {
			junk.flags = 1;
			// The count grows only when the table reports a successful insert, so start returns
			// the number of rows created rather than the number of matches.
			if (table.create(junk)) {
				incrementAndGetCount();
			}
			keepDeepIn.set(false);

			Log.d(TAG, String.format("%s, %s", path, Thread.currentThread().getName()));
			return true;
		}
		keepDeepIn.set(true);
		return true;
	}


	public static class JSPath implements JSEncodePath {
		private String rawPath;
		private String dirs[];
		private boolean isCacheConvertAll;

		public JSPath(String path) {
			this.rawPath = path;
			String tmp = path;
			// Everything up to and including the SD card prefix is dropped before splitting, e.g.
			// "/mnt/sdcard/Android/data" is split from "Android/data"; a path without the prefix
			// is split whole.
			final int pos = rawPath.indexOf(SDCARD_PATH);
			if (-1 != pos) {
				tmp = rawPath.substring(pos + SDCARD_PATH.length(), rawPath.length());
			}
			this.dirs = JSUtils.PATTERN_FILE.split(tmp);
		}

		@Override
		public String getEncodePath() {
			return null;
		}

		@Override
		public boolean isCacheConvertAll() {
			return isCacheConvertAll;
		}

		@Override
		public void setCacheConvertAll(boolean value) {
			isCacheConvertAll = value;
		}

		@Override
		public String[] getDirectories() {
			return dirs;
		}

		@Override
		public void setEncodePath(String path) {
		}

		@Override
		public void setDirectories(String[] dirs) {
			this.dirs = dirs;
		}

		@Override
		public int getId() {
			return 0;
		}

		@Override
		public String getRawPath() {
			return rawPath;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Only rawPath and dirs are written, in the order the Parcel constructor reads them back;
		 * isCacheConvertAll is not written, so an unparcelled JSPath starts with it false.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.rawPath);
			dest.writeStringArray(this.dirs);
		}

		protected JSPath(Parcel in) {
			this.rawPath = in.readString();
			this.dirs = in.createStringArray();
		}

		public static final Parcelable.Creator<JSPath> CREATOR = new Parcelable.Creator<JSPath>() {
			@Override
			public JSPath createFromParcel(Parcel source) {
				return new JSPath(source);
			}

			@Override
			public JSPath[] newArray(int size) {
				return new JSPath[size];
			}
		};
	}
}
