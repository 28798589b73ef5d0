/*
 * Maps a path's extension to a data type through the scan config's suffix table, returning -1 when
 * no type applies.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig;

import java.util.Map;

public class FileDetector {

    /**
     * 检测文件数据类型,根据后缀; 无法识别时返回 -1
     *
     * @param relativePath
     */
    public static int detectDataTypeInSuffix(String relativePath, XmlSearcherConfig searcherConfig){

        int lastDotIdx = relativePath.lastIndexOf(".");

        if(-1 == lastDotIdx) return -1;

        // A path whose only dot is its first character, such as ".nomedia", has no extension.
        if(0 == lastDotIdx) return -1;

        String suffix = relativePath.substring(lastDotIdx + 1, relativePath.length());
        Map<String, XmlSearcherConfig.FileDefineInfo> suffixMap =searcherConfig.suffixMap;
        // The extension is lowercased before the lookup, so "clip.MP4" and "clip.mp4" reach the
        // same entry.
        XmlSearcherConfig.FileDefineInfo defineInfo = suffixMap.get(suffix.toLowerCase());
        if(null == defineInfo) return -1;
        if(null == defineInfo.dataTypeInfo) return -1;

        return defineInfo.dataTypeInfo.dataType;

    }

}
