/*
 * Plain row holder for the cleaners table that can be sent through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, or reading
 * back shifts values into the wrong fields.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.os.Parcel;
import android.os.Parcelable;

public class JSCleanerInfo implements Parcelable {

    /**
     * Zero until JSCleanerDao.create stores the SQLite row id. update and remove match rows by
     * this value.
     */
    public long     id;
    public String   packageName;
    public int      versionCode;
    public String   versionName;
    public String   name;
    public String   description;
    public int      flags;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.packageName);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeInt(this.flags);
    }

    public JSCleanerInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: id, packageName,
     * versionCode, versionName, name, description, flags.
     */
    protected JSCleanerInfo(Parcel in) {
        this.id = in.readLong();
        this.packageName = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.flags = in.readInt();
    }

    /**
     * Required by Parcelable so the platform can rebuild single instances and typed arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<JSCleanerInfo> CREATOR = new Parcelable.Creator<JSCleanerInfo>() {
        @Override
        public JSCleanerInfo createFromParcel(Parcel source) {
            return new JSCleanerInfo(source);
        }

        @Override
        public JSCleanerInfo[] newArray(int size) {
            return new JSCleanerInfo[size];
        }
    };
}
