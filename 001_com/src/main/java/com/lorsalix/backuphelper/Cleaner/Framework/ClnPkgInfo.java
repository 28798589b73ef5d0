/*
 * Describes one application package (names, version, installed flag and an attached ClnAppInfo),
 * lets it cross processes through Parcel and lets it be copied through clone. writeToParcel and
 * the Parcel constructor must keep the same field order. CREATOR is the entry Android uses to
 * rebuild instances from that stream. Equality rests only on package name and version code.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 包信息
 * 描述应用程序的配置文件信息。
 */
public class ClnPkgInfo implements Parcelable, Cloneable {

    public String   appName     ;   //应用名称
    public String   description ;   //描述
    public String   packageName ;   //包名
    public int      versionCode ;   //版本号
    public String   versionName ;   //版本名
    public boolean  isInstalled ;   //是否安装

    public ClnAppInfo   appInfo;    //应用信息

    /**
     * 默认构造函数。
     */
    public ClnPkgInfo() {

    }

    /**
     * 指定包名的构造函数。
     * 只记录包名。
     *
     * @param packageName       包名
     */
    public ClnPkgInfo(String packageName) {
        // Only the package name is set; every other field keeps its Java default (null, 0 or
        // false) until filled in.
        this.packageName = packageName;
    }

    /**
     * Makes a shallow copy: the primitive and String fields are copied by Object.clone, but
     * appInfo is the same object as in the original, so changes to it show through both copies.
     * The catch branch copies the same fields by hand and gives the same result.
     */
    @Override
    public ClnPkgInfo clone() {
        ClnPkgInfo pkgInfo;
        try {
            pkgInfo = (ClnPkgInfo) super.clone();
            pkgInfo.appInfo = appInfo;
        } catch (CloneNotSupportedException e) {
            pkgInfo = new ClnPkgInfo(packageName);
            pkgInfo.appName     = appName;
            pkgInfo.description = description;
            pkgInfo.versionCode = versionCode;
            pkgInfo.versionName = versionName;
            pkgInfo.isInstalled = isInstalled;
            pkgInfo.appInfo     = appInfo;
        }
        return pkgInfo;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("{");
        builder.append("\"appName\":\"").append(appName).append("\",");
        builder.append("\"description\":\"").append(description).append("\",");
        builder.append("\"packageName\":\"").append(packageName).append("\",");
        builder.append("\"versionCode\":").append(versionCode).append(",");
        builder.append("\"versionName\":\"").append(versionName).append("\",");
        builder.append("\"isInstalled\":\"").append(isInstalled).append("\",");
        builder.append("\"isInstalled\":\"").append(isInstalled).append("\",");
        // appInfo is printed as a nested object through its own toString, or as a bare null when
        // absent.
        builder.append("\"appInfo\":").append(appInfo == null ? "null" : appInfo.toString());
        builder.append("}");
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClnPkgInfo) {
            if (this == obj) {
                return true;
            }
            ClnPkgInfo pkgInfo = (ClnPkgInfo) obj;
            // appName, isInstalled and appInfo play no part; for example, records for the same
            // package at versionCode 5 and 6 are not equal, but two at 5 are.
            if (packageName.equals(pkgInfo.packageName) && versionCode == pkgInfo.versionCode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order appName, description, packageName, versionCode, versionName,
        // isInstalled, appInfo must match the reads in the Parcel constructor exactly; the boolean
        // goes out as a single byte, 1 or 0.
        dest.writeString(this.appName);
        dest.writeString(this.description);
        dest.writeString(this.packageName);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeByte(this.isInstalled ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.appInfo, 0);
    }

    protected ClnPkgInfo(Parcel in) {
        this.appName = in.readString();
        this.description = in.readString();
        this.packageName = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        // Any nonzero byte reads back as true.
        this.isInstalled = in.readByte() != 0;
        // ClnAppInfo's class loader is passed so the nested Parcelable can be rebuilt.
        this.appInfo = in.readParcelable(ClnAppInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<ClnPkgInfo> CREATOR = new Parcelable.Creator<ClnPkgInfo>() {
        @Override
        public ClnPkgInfo createFromParcel(Parcel source) {
            return new ClnPkgInfo(source);
        }

        @Override
        public ClnPkgInfo[] newArray(int size) {
            return new ClnPkgInfo[size];
        }
    };
}
