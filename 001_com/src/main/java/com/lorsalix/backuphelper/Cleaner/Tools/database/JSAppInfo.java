/*
 * Plain mutable record of one stored app version that can travel in a Parcel. equals and hashCode
 * use only the package name and version code, ignoring id and the text fields, which matches how
 * JSAppDao.create treats an existing package version as the same record. writeToParcel and the
 * Parcel constructor must handle the eight fields in the same order.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.os.Parcel;
import android.os.Parcelable;

public class JSAppInfo implements Parcelable {
    /**
     * Shared zero-length array for callers that need an empty result without allocating.
     */
    public static final JSAppInfo[] EMPTY_ARRAY   = new JSAppInfo[0];
    public static final Creator<JSAppInfo> CREATOR = new Creator<JSAppInfo>() {
        @Override
        public JSAppInfo createFromParcel(Parcel source) {
            return new JSAppInfo(source);
        }

        @Override
        public JSAppInfo[] newArray(int size) {
            return new JSAppInfo[size];
        }
    };

    /**
     * Row id in the apps table; the no-argument constructor leaves it 0 until create assigns the
     * inserted id.
     */
    public long id;
    public String packageName;
    public int versionCode;
    public String versionName;
    public String name;
    public String description;
    public String comment;
    public int flags;
    
    public JSAppInfo() {
        this(0);
    }

    public JSAppInfo(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        boolean b = true;
        if(o != this){
            if(!(o instanceof JSAppInfo)){
                b = false;
            } else {
                JSAppInfo in = (JSAppInfo)o;
                if(!this.packageName.equals(in.packageName)
                        || this.versionCode != in.versionCode){
                    b = false;
                }
            }
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, e.g. a package hash of 10 and version code
        // 5 give 31*10+5 = 315; a null package name hashes as 0.
        int h = this.packageName == null ? 0 : this.packageName.hashCode();
        return 31 * h + this.versionCode;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
    
    public String toJsonString() {
        // Field values are appended as they stand, without escaping quotes inside them.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"id\":").append(this.id).append(", ");
        builder.append("\"packageName\":\"").append(this.packageName).append("\", ");
        builder.append("\"versionCode\":").append(this.versionCode).append(", ");
        builder.append("\"versionName\":\"").append(this.versionName).append("\", ");
        builder.append("\"name\":\"").append(this.name).append("\", ");
        builder.append("\"description\":\"").append(this.description).append("\", ");
        builder.append("\"comment\":\"").append(this.comment).append("\", ");
        builder.append("\"flags\":").append(this.flags);
        builder.append("}");

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor; changing one requires
        // changing the other.
        dest.writeLong(this.id);
        dest.writeString(this.packageName);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.comment);
        dest.writeInt(this.flags);
    }

    protected JSAppInfo(Parcel in) {
        this.id           = in.readLong();
        this.packageName  = in.readString();
        this.versionCode  = in.readInt();
        this.versionName  = in.readString();
        this.name         = in.readString();
        this.description  = in.readString();
        this.comment      = in.readString();
        this.flags        = in.readInt();
    }
}
