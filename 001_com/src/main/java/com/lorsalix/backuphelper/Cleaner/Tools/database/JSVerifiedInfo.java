/*
 * Pairs a junk type with a cleaner record and passes both across processes as a Parcelable. Two
 * instances are equal when their junk types and cleaner ids match.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.os.Parcel;
import android.os.Parcelable;

public class JSVerifiedInfo implements Parcelable
{
	public static final Creator<JSVerifiedInfo> CREATOR = new Creator<JSVerifiedInfo>()
	{
		@Override
		public JSVerifiedInfo createFromParcel(Parcel source)
		{
			return new JSVerifiedInfo(source);
		}

		@Override
		public JSVerifiedInfo[] newArray(int size)
		{
			return new JSVerifiedInfo[size];
		}
	};

	public static final JSVerifiedInfo[] EMPTY_ARRAY = new JSVerifiedInfo[0];
	public int junkType;
	public JSCleanerInfo cleanerInfo;
	
	@Override
	public boolean equals(Object obj)
	{
		// Both objects must have a non-null cleanerInfo, since equality compares cleanerInfo.id on
		// each.
		boolean re = this == obj;
		if (!re && obj instanceof JSVerifiedInfo)
		{
			JSVerifiedInfo who = (JSVerifiedInfo) obj;
			re = (this.junkType == who.junkType) && (this.cleanerInfo.id == who.cleanerInfo.id);
		}
		return re;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order, junk type then cleaner, must match the read order in the Parcel
		// constructor.
		dest.writeInt(this.junkType);
		dest.writeParcelable(this.cleanerInfo, 0);
	}

	public JSVerifiedInfo()
	{
	}

	protected JSVerifiedInfo(Parcel in)
	{
		this.junkType = in.readInt();
		// The class loader of JSCleanerInfo is passed so the nested Parcelable can be recreated.
		this.cleanerInfo = in.readParcelable(JSCleanerInfo.class.getClassLoader());
	}

}
