/*
 * Describes one app for the cleaner and carries it between components as a Parcelable. An app is
 * identified by its package name plus version code: COMPARATOR sorts on that pair and equals
 * matches on it, while id, names and flags are extra data. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ClnAppInfo implements Parcelable,Cloneable {

    /**
     * Sorts by packageName first and breaks ties by versionCode; for example ("com.a", 3) against
     * ("com.a", 5) gives -1, while ("com.a", 9) against ("com.b", 1) is decided by the strings
     * alone. Both packageName values must be non-null, since String.compareTo is called on them.
     */
    public static final Comparator<ClnAppInfo> COMPARATOR = new Comparator<ClnAppInfo>() {
        @Override
        public int compare(ClnAppInfo lhs, ClnAppInfo rhs) {
            int handle = lhs.packageName.compareTo(rhs.packageName);
            if (handle == 0){
                // Compares with < and > rather than subtracting, so versionCodes far apart can't
                // overflow into the wrong sign.
                if (lhs.versionCode < rhs.versionCode){
                    handle = -1;
                } else if (lhs.versionCode > rhs.versionCode){
                    handle = 1;
                }
            }
            return handle;
        }
    };

    public int id;
    public String appName;
    public String description;
    public String packageName;
    public int versionCode;
    public String versionName;
    public int systemFlags;
    public boolean isSystemApp;

    @Override
    public ClnAppInfo clone() throws CloneNotSupportedException {
        ClnAppInfo info;
        try {
            info = (ClnAppInfo) super.clone();
        } catch (CloneNotSupportedException e){
            info = new ClnAppInfo();
            info.id = this.id;
            info.appName = this.appName;
            info.description = this.description;
            info.packageName = this.packageName;
            info.versionCode = this.versionCode;
            info.versionName = this.versionName;
            info.systemFlags = this.systemFlags;
            info.isSystemApp = this.isSystemApp;
        }
        return info;
    }

    @Override
    public String toString() {
        // Builds a JSON-like string for logging; string values are inserted as they are, and null
        // fields print as null.
        StringBuilder sb = new StringBuilder(128);
        sb.append("{");
        sb.append("\"id\":").append(id).append(",");
        sb.append("\"appName\":\"").append(appName).append("\",");
        sb.append("\"description\":\"").append(description).append("\",");
        sb.append("\"packageName\":\"").append(packageName).append("\",");
        sb.append("\"versionCode\":").append(versionCode).append(",");
        sb.append("\"versionName\":\"").append(versionName).append("\",");
        sb.append("\"systemFlags\":").append(systemFlags).append(",");
        sb.append("\"isSystemApp\":\"").append(isSystemApp).append("\"");
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        boolean handle = false;
        // Only another ClnAppInfo can match. Identity is checked first, then package name and
        // version code as in COMPARATOR, so two objects differing only in id or appName are equal.
        if (o instanceof ClnAppInfo){
            handle = this == o;
            if (!handle){
                ClnAppInfo temp = (ClnAppInfo) o;
                handle = this.packageName.equals(temp.packageName) && this.versionCode == temp.versionCode;
            }
        }
        return handle;
    }

    public ClnAppInfo() {}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; isSystemApp comes back from one
     * byte, and any non-zero value means true.
     */
    protected ClnAppInfo(Parcel in) {
        this.id = in.readInt();
        this.appName = in.readString();
        this.description = in.readString();
        this.packageName = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.systemFlags = in.readInt();
        this.isSystemApp = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.appName);
        dest.writeString(this.description);
        dest.writeString(this.packageName);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeInt(this.systemFlags);
        dest.writeByte(this.isSystemApp ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<ClnAppInfo> CREATOR = new Parcelable.Creator<ClnAppInfo>() {
        @Override
        public ClnAppInfo createFromParcel(Parcel source) {
            return new ClnAppInfo(source);
        }

        @Override
        public ClnAppInfo[] newArray(int size) {
            return new ClnAppInfo[size];
        }
    };
}
