/*
 * Holds totals for all found junk and moves them across Parcel: file count, size in bytes,
 * megabytes and gigabytes, plus a createAt value. The three size fields are stored as given; none
 * is computed from another here.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 垃圾文件全局元信息
 *
 */
public class JunkGlobalMetaInfo implements Parcelable {

    public long   fileCount;             //文件数量
    public long   totalSizeInByte ;         //文件总大小，以Byte为单位
    public double totalSizeInMB   ;        //文件总大小，以MB为单位
    public double totalSizeInGB   ;        //文件总大小，以GB为单位

    public long createAt;

    public JunkGlobalMetaInfo() {

    }

    protected JunkGlobalMetaInfo(Parcel in) {
        this.fileCount = in.readLong();
        this.totalSizeInByte = in.readLong();
        this.totalSizeInMB = in.readDouble();
        this.totalSizeInGB = in.readDouble();
        this.createAt = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order fileCount, totalSizeInByte, totalSizeInMB, totalSizeInGB, createAt must match
        // the reads in the Parcel constructor.
        dest.writeLong(this.fileCount);
        dest.writeLong(this.totalSizeInByte);
        dest.writeDouble(this.totalSizeInMB);
        dest.writeDouble(this.totalSizeInGB);
        dest.writeLong(this.createAt);
    }

    public static final Parcelable.Creator<JunkGlobalMetaInfo> CREATOR = new Parcelable.Creator<JunkGlobalMetaInfo>() {
        @Override
        public JunkGlobalMetaInfo createFromParcel(Parcel source) {
            return new JunkGlobalMetaInfo(source);
        }

        @Override
        public JunkGlobalMetaInfo[] newArray(int size) {
            return new JunkGlobalMetaInfo[size];
        }
    };
}
