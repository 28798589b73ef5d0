/*
 * Plain row holder for the histories table that can be passed through an Android Parcel.
 * writeToParcel and the Parcel constructor use the same field order, and both must change together
 * when fields are added.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.os.Parcel;
import android.os.Parcelable;

public class JSHistoryInfo implements Parcelable{

    /**
     * Zero until JSHistoryDao.create stores the SQLite row id, and also zero in entries returned
     * by listOptima.
     */
    public long     id;
    public String   path;
    public int      flag;
    public long     junkId;
    public long     cleanerId;
    public long     createAt;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.path);
        dest.writeInt(this.flag);
        dest.writeLong(this.junkId);
        dest.writeLong(this.cleanerId);
        dest.writeLong(this.createAt);
    }

    public JSHistoryInfo() {
    }

    /**
     * Reads id, path, flag, junkId, cleanerId and createAt in the order writeToParcel writes them.
     */
    protected JSHistoryInfo(Parcel in) {
        this.id = in.readLong();
        this.path = in.readString();
        this.flag = in.readInt();
        this.junkId = in.readLong();
        this.cleanerId = in.readLong();
        this.createAt = in.readLong();
    }

    public static final Parcelable.Creator<JSHistoryInfo> CREATOR = new Parcelable.Creator<JSHistoryInfo>() {
        @Override
        public JSHistoryInfo createFromParcel(Parcel source) {
            return new JSHistoryInfo(source);
        }

        @Override
        public JSHistoryInfo[] newArray(int size) {
            return new JSHistoryInfo[size];
        }
    };
}
