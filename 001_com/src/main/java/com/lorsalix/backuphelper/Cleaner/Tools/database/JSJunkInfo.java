/*
 * Holds one junk rule: a path, which may be a regex, with its type codes, validity, linked apps
 * and verification entries, as JSJunkDao stores it in the junks table. It can also be passed as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.os.Parcel;
import android.os.Parcelable;

public class JSJunkInfo implements Parcelable{



    /**
     * Values written to the is_valid and is_regex columns for false and true.
     */
    public static final int INT_BOOLEAN_FALSE = 0;
    public static final int INT_BOOLEAN_TRUE = 1;

    public static final int JUNK_NONE = 0x00;  // 类型为无
    public static final int JUNK_AD = 0x01;    // 类型为广告残留
    public static final int JUNK_CACHE = 0x02; // 类型为系统缓存
    public static final int JUNK_EXT_DATA = 0x03; // 类型为其他数据

    public static final int FROM_JS = 0x01;
    public static final int FROM_MANUAL = 0x02; // 表示数据来自用户手动

    /**
     * Builds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<JSJunkInfo> CREATOR = new Creator<JSJunkInfo>() {
        @Override
        public JSJunkInfo createFromParcel(Parcel source) {
            return new JSJunkInfo(source);
        }

        @Override
        public JSJunkInfo[] newArray(int size) {
            return new JSJunkInfo[size];
        }
    };

    /**
     * 0 marks an object that has not been stored: the default constructor uses it, and equals
     * ignores ids of 0.
     */
    public long id;
    public int junkType;
    public int fileType;
    public int dataType;
    public int cleanType;
    public String path;              // 和match_path共同起作用的字段  path为js中包含的原始路径正则表达式  match_path是准确匹配到的路径
    public String matchPath;         // 匹配到的路径  可能为null
    public String jsPath;            // js中定义的路径  可能为null
    public String name;
    public String description;
    public String comment;
    public boolean isValid;
    public int flags;
    public int correctJunkType;      // jstype为广告  但实际是系统缓存
    public boolean isRegex;          // 是否认为path为正则表达式处理
    public int from;
    public long createAt;            // 创建的时间
    public long updateAt;            // 上一次(更新/创建)的时间
    /**
     * Saved as cleaner-id:junk-type pairs in the verified column. After list, each entry's
     * cleanerInfo carries only its id.
     */
    public JSVerifiedInfo[] verified;
    /**
     * Saved as comma-joined app ids in app_ids. list fills it only when that column is non-empty.
     */
    public JSAppInfo[] apps;

    public JSJunkInfo(){
        this(0);
    }

    public JSJunkInfo(long id){
        this.id = id;
    }


    /**
     * Two objects with the same non-zero id are equal. Otherwise, including when the ids differ,
     * they are equal only if the paths match and apps are either both null or equal element by
     * element. Example: ids 3 and 4 with the same path and null apps are equal. An object with
     * null apps and one with an empty array are not.
     */
    @Override
    public boolean equals(Object obj) {

        if(this == obj) return true;

        if(!(obj instanceof JSJunkInfo)) return false;

        JSJunkInfo in = (JSJunkInfo) obj;

        boolean sameId = false;

        if(0 != in.id && 0 != id){
            sameId = in.id == id;
        }

        if(sameId) return true;

        if(null == path ? null != in.path : !path.equals(in.path)) return false;

        if(null == apps || null == in.apps) return apps == in.apps;

        if(apps.length != in.apps.length) return false;

        for(int i = 0; i < apps.length; ++i){
            if(!apps[i].equals(in.apps[i])) return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    /**
     * Serves as toString, so this text appears in the exception messages JSJunkDao builds. String
     * fields are placed inside quotes unchanged, and a null one becomes the text null.
     */
    public String toJsonString(){
        StringBuilder builder = new StringBuilder(64);
        builder.append("{");
        builder.append("\"id\":").append(id).append(", ");
        builder.append("\"junkType\":").append(junkType).append(", ");
        builder.append("\"fileType\":").append(fileType).append(", ");
        builder.append("\"dataType\":").append(dataType).append(", ");
        builder.append("\"cleanType\":").append(cleanType).append(", ");
        builder.append("\"path\":\"").append(path).append("\", ");
        builder.append("\"name\":\"").append(name).append("\", ");
        builder.append("\"description\":\"").append(description).append("\", ");
        builder.append("\"comment\":\"").append(comment).append("\", ");
        builder.append("\"isValid\":\"").append(Boolean.toString(isValid)).append("\", ");
        builder.append("\"flags\":").append(flags).append(", ");
        builder.append("\"correctJunkType\":").append(correctJunkType).append(", ");
        builder.append("\"apps\":");
        if(null == apps){
            builder.append("null");
        }else{
            builder.append("[");
            for(JSAppInfo appInfo : apps){
                builder.append(appInfo.toString()).append(", ");
            }

            builder.append("]");
        }

        builder.append(", ");

        builder.append("\"createAt\":").append(createAt).append(", ");
        builder.append("\"updateAt\":").append(updateAt);

        builder.append("}");

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.junkType);
        dest.writeInt(this.fileType);
        dest.writeInt(this.dataType);
        dest.writeInt(this.cleanType);
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.comment);
        dest.writeByte(this.isValid ? (byte) 1 : (byte) 0);
        dest.writeInt(this.flags);
        dest.writeInt(this.correctJunkType);
        dest.writeLong(this.createAt);
        dest.writeLong(this.updateAt);

        // Apps are written last; the constructor reads them with JSAppInfo's class loader.
        dest.writeParcelableArray(this.apps, flags);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so a change to one must be
     * mirrored in the other.
     */
    protected JSJunkInfo(Parcel in) {
        this.id = in.readLong();
        this.junkType = in.readInt();
        this.fileType = in.readInt();
        this.dataType = in.readInt();
        this.cleanType = in.readInt();
        this.path = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.comment = in.readString();
        this.isValid = in.readByte() != 0;
        this.flags = in.readInt();
        this.correctJunkType = in.readInt();
        this.createAt = in.readLong();
        this.updateAt = in.readLong();


        Parcelable[] parcelArray = in.readParcelableArray(JSAppInfo.class.getClassLoader());

        // A null or empty array leaves apps null, so an object sent with an empty apps array
        // arrives with null.
        int len = null == parcelArray ? 0 : parcelArray.length;

        if(0 < len){
            this.apps = new JSAppInfo[len];
            for(int i = 0; i < len; ++i){
                this.apps[i] = (JSAppInfo)parcelArray[i];
            }
        }
    }

}
