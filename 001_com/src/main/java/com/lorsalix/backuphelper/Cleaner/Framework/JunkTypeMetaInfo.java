/*
 * Totals (count and size in three units) for the files sharing one types value, passed across
 * processes through Parcel and copied through clone. All fields are primitives, so a clone is
 * fully independent of the original.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件类型元信息
 * 对类型相同的一系列文件进行统计
 */
public class JunkTypeMetaInfo implements Parcelable, Cloneable {

    public int types;               //文件类型
    public long   junkSizeInByte ;  //文件总大小，以Byte为单位
    public double junkSizeInMb   ;  //文件总大小，以MB为单位
    public double junkSizeInGb   ;  //文件总大小，以GB为单位
    public long   junkNumber  ;  //文件数量

    public JunkTypeMetaInfo() {

    }

    @Override
    public Object clone() {
        JunkTypeMetaInfo info;
        try {
            info = (JunkTypeMetaInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            info = new JunkTypeMetaInfo();
            info.types = types;
            info.junkNumber = this.junkNumber;
            info.junkSizeInByte = this.junkSizeInByte;
            info.junkSizeInMb = this.junkSizeInMb;
            info.junkSizeInGb = this.junkSizeInGb;
        }
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order types, bytes, MB, GB, count, which differs from the declaration
        // order (count goes last); the Parcel constructor must read in this same order.
        dest.writeInt(this.types);
        dest.writeLong(this.junkSizeInByte);
        dest.writeDouble(this.junkSizeInMb);
        dest.writeDouble(this.junkSizeInGb);
        dest.writeLong(this.junkNumber);
    }

    protected JunkTypeMetaInfo(Parcel in) {
        this.types = in.readInt();
        this.junkSizeInByte = in.readLong();
        this.junkSizeInMb = in.readDouble();
        this.junkSizeInGb = in.readDouble();
        this.junkNumber = in.readLong();
    }

    public static final Parcelable.Creator<JunkTypeMetaInfo> CREATOR = new Parcelable.Creator<JunkTypeMetaInfo>() {
        @Override
        public JunkTypeMetaInfo createFromParcel(Parcel source) {
            return new JunkTypeMetaInfo(source);
        }

        @Override
        public JunkTypeMetaInfo[] newArray(int size) {
            return new JunkTypeMetaInfo[size];
        }
    };
}
