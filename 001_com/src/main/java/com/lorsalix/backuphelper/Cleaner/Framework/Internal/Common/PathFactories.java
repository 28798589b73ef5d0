/*
 * Creates the path objects used by the hierarchy and depth scanners and exposes them only through
 * the scanners' base types. The JavaScript hierarchy path strips any "/mnt/sdcard/" prefix from
 * its raw path and splits the rest into segments once, when it is constructed. It also carries an
 * encode path and a cache flag that callers can change. The depth path uses its raw path as its
 * encode path. Both types compare by raw path and can be copied with clone, or written to a Parcel
 * and rebuilt through their CREATOR fields.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.EncodePath;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathDepthScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathHierarchyScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSEncodePath;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSUtils;

public class PathFactories
{
    /**
     * The trailing slash is part of the match, so neither "/mnt/sdcard" alone nor "/mnt/sdcard2/x"
     * is stripped.
     */
    private static final String SDCARD_HEAD = "/mnt/sdcard/";

    private PathFactories() {}

    /** 新建JavaScript扫描路径 **/
    public static PathHierarchyScanner.HierarchyPath newJSHierarchyPath(int id, String rawPath, short level)
    {
        // The returned object also implements JSEncodePath, which the declared return type hides.
        return new HierarchyJsPath(id, rawPath, level);
    }

    /** 新建深度扫描路径 **/
    public static PathDepthScanner.DepthPath newDepthPath(int id, String rawPath)
    {
        return new DepthFilePath(id, rawPath);
    }

    /** JavaScript检索路径对象 **/
    private static class HierarchyJsPath extends PathHierarchyScanner.HierarchyPath implements JSEncodePath
    {
        /**
         * Filled in the constructor and replaceable through setDirectories; encodePath and
         * isCacheConvertAll stay null and false until they are set.
         */
        private String[] directories;
        private String encodePath;
        private boolean isCacheConvertAll;

        HierarchyJsPath(int id, String rawPath, short level)
        {
            super(id, rawPath, level);

            // 过滤掉路径中的“/mnt/sdcard/”，只截取相对于SD卡的路径
            String parsePath = rawPath;
            // Everything up to and including the first "/mnt/sdcard/" is dropped. For
            // "/mnt/sdcard/Android/data" the index is 0, and skipping the 12-character head leaves
            // "Android/data". A path without the head is split whole.
            int jcIndex = rawPath.indexOf(SDCARD_HEAD);
            if(-1 != jcIndex)
                parsePath = rawPath.substring(jcIndex + SDCARD_HEAD.length(), rawPath.length());

            Log.d("PathFactories", String.format("%s", parsePath));
            // The relative path is split by JSUtils.PATTERN_FILE, and the pieces are kept as the
            // directories array.
            directories = JSUtils.PATTERN_FILE.split(parsePath);
        }

        @Override
        public HierarchyJsPath clone()
        {
            HierarchyJsPath clone;

            // If cloning is refused, the copy is rebuilt from id, raw path and level, which reruns
            // the split. It then takes this object's directories array and encode path in place of
            // the ones it computed.
            try { clone = (HierarchyJsPath) super.clone(); }
            catch(CloneNotSupportedException e)
            {
                clone = new HierarchyJsPath(getId(), getRawPath(), getLevel());
                clone.setDirectories(this.getDirectories());
                clone.setEncodePath(this.getEncodePath());
            }
            return clone;
        }

        @Override
        public boolean equals(Object o)
        {
            boolean equals = false;

            // Any EncodePath with the same raw path counts as equal, not only another
            // HierarchyJsPath. A null argument fails the instanceof test and gives false.
            if(o instanceof EncodePath)
            {
                if(this == o) equals = true;
                if(!equals) equals = getRawPath().equals(((EncodePath) o).getRawPath());
            }

            return equals;
        }

        @Override
        public String toString()
        {
            // Emits JSON-like text of the id, raw path, every directory and the encode path. A
            // null encodePath is appended as the word null inside quotes.
            StringBuilder stringBuilder = new StringBuilder(128);
            stringBuilder.append("{");
            stringBuilder.append("\"id\":").append(getId()).append(",");
            stringBuilder.append("\"rawPath\":\"").append(getRawPath()).append("\",");
            if(null == directories) stringBuilder.append("\"directories\":null,");
            else
            {
                stringBuilder.append("\"directories\":[");
                for (String directory : directories)
                    stringBuilder.append("\"").append(directory).append("\",");
                stringBuilder.append("],");
            }
            stringBuilder.append("\"encodePath\":\"").append(encodePath).append("\",");
            stringBuilder.append("}");
            return stringBuilder.toString();
        }

        @Override
        public boolean isCacheConvertAll()
        {
            return isCacheConvertAll;
        }

        @Override
        public void setCacheConvertAll(boolean isCacheConvertAll)
        {
            this.isCacheConvertAll = isCacheConvertAll;
        }

        @Override
        public String[] getDirectories()
        {
            return this.directories;
        }

        @Override
        public void setDirectories(String[] directories)
        {
            this.directories = directories;
        }

        @Override
        public String getEncodePath()
        {
            return encodePath;
        }

        @Override
        public void setEncodePath(String encodePath)
        {
            this.encodePath = encodePath;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Superclass fields are written first, then directories and encodePath. The Parcel
            // constructor below reads them in the same order, so the two must change together.
            super.writeToParcel(dest, flags);
            dest.writeStringArray(this.directories);
            dest.writeString(this.encodePath);
        }

        protected HierarchyJsPath(Parcel in)
        {
            super(in);
            this.directories = in.createStringArray();
            this.encodePath = in.readString();
        }

        /**
         * Android looks up this static CREATOR field to rebuild objects from a Parcel. It defers
         * to the Parcel constructor, or to a plain array for newArray.
         */
        public static final Parcelable.Creator<HierarchyJsPath> CREATOR = new Parcelable.Creator<HierarchyJsPath>()
        {
            @Override
            public HierarchyJsPath createFromParcel(Parcel source)
            {
                return new HierarchyJsPath(source);
            }

            @Override
            public HierarchyJsPath[] newArray(int size)
            {
                return new HierarchyJsPath[size];
            }
        };
    }

    /** 深度检索路径对象 **/
    private static class DepthFilePath extends PathDepthScanner.DepthPath
    {
        public DepthFilePath(int id, String rawPath)
        {
            super(id, rawPath);
        }

        /**
         * A depth path has no separate encoding: the encode path is the raw path, so the setter
         * below stores nothing.
         */
        @Override
        public String getEncodePath()
        {
            return getRawPath();
        }

        @Override
        public void setEncodePath(String encodePath) { }

        @Override
        public DepthFilePath clone()
        {
            DepthFilePath clone;

            try { clone = (DepthFilePath) super.clone(); }
            catch(CloneNotSupportedException e)
            {
                clone = new DepthFilePath(getId(), getRawPath());
            }
            return clone;
        }

        @Override
        public boolean equals(Object o)
        {
            boolean equals = false;

            // Unlike the JavaScript path, only another DepthFilePath can be equal, and then by raw
            // path alone.
            if(o instanceof DepthFilePath)
            {
                if(this == o) equals = true;
                if(!equals) equals = getRawPath().equals(((DepthFilePath) o).getRawPath());
            }

            return equals;
        }

        @Override
        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder(64);
            stringBuilder.append("{");
            stringBuilder.append("\"id\":").append(getId()).append(",");
            stringBuilder.append("\"rawPath\":\"").append(getRawPath()).append("\"");
            stringBuilder.append("}");
            return stringBuilder.toString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Only the id and raw path are written, in the order the Parcel constructor reads them
            // back; super.writeToParcel is not called.
            dest.writeInt(getId());
            dest.writeString(getRawPath());
        }

        protected DepthFilePath(Parcel in)
        {
            this(in.readInt(), in.readString());
        }

        public static final Parcelable.Creator<DepthFilePath> CREATOR = new Parcelable.Creator<DepthFilePath>()
        {
            @Override
            public DepthFilePath createFromParcel(Parcel source)
            {
                return new DepthFilePath(source);
            }

            @Override
            public DepthFilePath[] newArray(int size)
            {
                return new DepthFilePath[size];
            }
        };
    }
}
