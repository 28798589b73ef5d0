/*
 * Describes one file or directory found by a scan, keyed by its path, and carries it across
 * processes as a Parcelable. The type bits live in the FileTypes base and are reached through
 * getTypes and setTypes; isFile and isDirectory read single bits of the file type from there. App
 * and package details are attached as ClnAppInfo and ClnPkgInfo, and isCleanable marks whether the
 * entry may be removed. Identity rests on the path alone, which is set once in the constructor
 * together with id.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.FileTypes;

/**
 * 文件信息类
 */

public class ClnFileInfo extends FileTypes implements Parcelable,Cloneable {

    /**
     * Sorting hook for the Querier methods; it returns negative, zero or positive like a
     * Comparator.
     */
    public interface OrderBy {
        /**
         * @param lhs 左边参数，左小于右时返回负数
         * @param rhs 右边参数，左等于右时返回0
         * @return 左大于右时返回正数
         */
        int orderBy(ClnFileInfo lhs, ClnFileInfo rhs);
    }
    //-------------------------------------------------------//

    private final int id;
    /**
     * Final and the only field used by equals, so two entries with the same path but different ids
     * count as the same file.
     */
    private final String path;
    //文件名字
    private String name;
    //垃圾详细动态描述
    private String description;
    //垃圾静态备注
    private String comment;
    private long sizeInByte;
    //垃圾所属应用
    private ClnAppInfo appInfo;
    private ClnPkgInfo pkgInfo;
    //是否允许清理
    private volatile boolean isCleanable;
    private long lastModifiedInMillis;

    public ClnFileInfo(int id,String path) {
        this.id = id;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        boolean handle = false;
        // Matches only another ClnFileInfo with an equal path; name, size, types and id are not
        // compared.
        if (o instanceof ClnFileInfo){
            handle = this == o;
            if (!handle){
                handle = this.path.equals(((ClnFileInfo) o).path);
            }
        }
        return handle;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("{");
        sb.append("\"id\":").append(id).append(",");
        sb.append("\"path\":\"").append(path).append("\",");
        sb.append("\"name\":\"").append(name).append("\",");
        sb.append("\"description\":\"").append(description).append("\",");
        sb.append("\"comment\":\"").append(comment).append("\",");
        sb.append("\"sizeInByte\":").append(sizeInByte).append(",");
        sb.append("\"junkType\":").append(getJunkType()).append(",");
        sb.append("\"dataType\":").append(getDataType()).append(",");
        sb.append("\"fileType\":").append(getFileType()).append(",");
        sb.append("\"isCleanable\":\"").append(isCleanable).append("\",");
        // Nested app and package info print through their own toString, or as the word null when
        // absent.
        sb.append("\"appInfo\":").append(appInfo == null ? "null" : appInfo .toString()).append(",");
        sb.append("\"pkgInfo\":").append(pkgInfo == null ? "null" : pkgInfo .toString());
        sb.append("}");
        return sb.toString();
    }

    @Override
    public ClnFileInfo clone() {
        ClnFileInfo junk;
        try {
            junk = (ClnFileInfo) super.clone();
        } catch (CloneNotSupportedException e){
            junk = new ClnFileInfo(this.id,this.path);
            // Copies the packed type bits from the FileTypes base, since id and path are the only
            // values the constructor takes.
            junk.setTypes(getTypes());
            junk.name = this.name;
            junk.description = this.description;
            junk.comment = this.comment;
            junk.sizeInByte = this.sizeInByte;
            junk.appInfo = this.appInfo;
            junk.pkgInfo = this.pkgInfo;
            junk.isCleanable = this.isCleanable;
        }
        return junk;
    }

    /**
     * The 0x2 bit of the file type marks a directory and the 0x1 bit a file. They are tested
     * separately, so a file type of 3 makes both methods return true and 0 makes both return
     * false.
     */
    public boolean isDirectory() {
        return (getFileType() & 2) != 0;
    }

    public boolean isFile() {
        return (getFileType() & 1) != 0;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getSizeInByte() {
        return sizeInByte;
    }

    public void setSizeInByte(long sizeInByte) {
        this.sizeInByte = sizeInByte;
    }

    public ClnAppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(ClnAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public ClnPkgInfo getPkgInfo() {
        return pkgInfo;
    }

    public void setPkgInfo(ClnPkgInfo pkgInfo) {
        this.pkgInfo = pkgInfo;
    }

    public boolean isCleanable() {
        return isCleanable;
    }

    public void setCleanable(boolean cleanable) {
        isCleanable = cleanable;
    }

    public long getLastModifiedInMillis() {
        return lastModifiedInMillis;
    }

    public void setLastModifiedInMillis(long lastModifiedInMillis) {
        this.lastModifiedInMillis = lastModifiedInMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.comment);
        dest.writeLong(this.sizeInByte);
        // writeParcelable stores the class name along with the object, so either reference may be
        // null; it is read back with the matching class loader.
        dest.writeParcelable(this.appInfo, 0);
        dest.writeParcelable(this.pkgInfo, 0);
        dest.writeByte(this.isCleanable ? (byte) 1 : (byte) 0);
        dest.writeLong(this.lastModifiedInMillis);
        // The type bits are written last, and the Parcel constructor reads them last; every field
        // must keep this order on both sides.
        dest.writeInt(getTypes());
    }

    /**
     * Rebuilds an entry from a Parcel; CREATOR calls it when the object is read back from a
     * Parcel.
     */
    protected ClnFileInfo(Parcel in) {
        this.id = in.readInt();
        this.path = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.comment = in.readString();
        this.sizeInByte = in.readLong();
        this.appInfo = in.readParcelable(ClnAppInfo.class.getClassLoader());
        this.pkgInfo = in.readParcelable(ClnPkgInfo.class.getClassLoader());
        this.isCleanable = in.readByte() != 0;
        this.lastModifiedInMillis = in.readLong();
        setTypes(in.readInt());
    }

    public static final Parcelable.Creator<ClnFileInfo> CREATOR = new Parcelable.Creator<ClnFileInfo>() {
        @Override
        public ClnFileInfo createFromParcel(Parcel source) {
            return new ClnFileInfo(source);
        }

        @Override
        public ClnFileInfo[] newArray(int size) {
            return new ClnFileInfo[size];
        }
    };
}
