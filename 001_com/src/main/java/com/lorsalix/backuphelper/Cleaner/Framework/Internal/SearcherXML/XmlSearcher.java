/*
 * Decides whether a scanned file counts as junk by testing it against the file-meta rules loaded
 * through the shared XmlManager. initialize must run first: it sets up the manager once with the
 * configured root directory, loads the scan config and records whether any rules exist.
 * findBigFile then passes each regular file to isJunkWithFileMeta, which walks the rules in array
 * order and returns true at the first rule whose requested checks all pass. Media duration and
 * image bounds are read from the file only when a rule asks for them.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common.PathFactories;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.HeavySearcher;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.Path;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathDepthScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Searcher;

public class XmlSearcher implements HeavySearcher {
    private XmlSearcherConfig   searcherConfig;
    /**
     * Caches whether bigFileMetas is non-empty, so findBigFile can return false without walking
     * the rules.
     */
    private boolean             hasConfigData;
    private Context             context;

    private boolean             isInitialized;

    @Override
    public void initialize(Context context, Searcher.SearcherConfig config) {

        this.context = context;

        XmlManager manager = XmlManager.instance();

        // The manager is a process-wide singleton, so only the first searcher to initialize
        // supplies its root directory.
        if(!manager.isInitialized())
            manager.initialize(config.rootDirectoryPath);

        searcherConfig = manager.loadScanConfig(context);
        hasConfigData = searcherConfig.bigFileMetas.length > 0;

        isInitialized = true;

    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void notifyEnvChanged(Configuration newConfig) {}

    @Override
    public PathDepthScanner.DepthPath newDepthPath(int reserved, String path) {
        return PathFactories.newDepthPath(reserved, path);
    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean findBigFile(ClnFileInfo info, Path file) {

        if(!info.isFile()) return false;

        if (hasConfigData) {
            return isJunkWithFileMeta(context, info, searcherConfig.bigFileMetas);
        } else {
            return false;
        }

    }

    /**
     * 根据文件元数据,检测文件是不是一个垃圾文件
     */
    private boolean isJunkWithFileMeta(Context context, final ClnFileInfo fileInfo, XmlSearcherConfig.XmlFileMetaInfo[] fileMetasSorted) {

        long fileSize = fileInfo.getSizeInByte();
        String filePath = fileInfo.getPath();

        // A rule's checksum is a bit mask of the checks it wants, and the local checksum collects
        // the bits that passed. Example: a rule with mask 0x03, size 1000 and minDuration 5000
        // matches a 1000-byte file of type 256 lasting 6000 ms, giving 0x03.
        for (XmlSearcherConfig.XmlFileMetaInfo fileMetaInfo : fileMetasSorted) {

            // 查看数据类型是否匹配, 0 表示不限类型
            if(fileMetaInfo.dataType != 0 && fileMetaInfo.dataType != fileInfo.getDataType())
                continue;

            int checksum = 0x00;

            // An exact value takes precedence over a minimum, which takes precedence over a
            // maximum; when all three are zero the rule is skipped rather than failed.
            if((fileMetaInfo.checksum & 0x01) != 0) {
                if(0L != fileMetaInfo.size) {
                    if(fileSize == fileMetaInfo.size) checksum |= 0x01;
                }
                else if(0L != fileMetaInfo.minSize) {
                    if(fileSize >= fileMetaInfo.minSize) checksum |= 0x01;
                }
                else if(0L != fileMetaInfo.maxSize) {
                    if(fileSize <= fileMetaInfo.maxSize) checksum |= 0x01;
                }
                else {
                    continue;
                }
            }
            if((fileMetaInfo.checksum & 0x02) != 0) {

                int dataType = fileInfo.getDataType();

                // 仅音视频适用
                if(256 != dataType & 512 != dataType) continue;
                // A duration of -1 from getDuration means it could not be read, and it can still
                // pass a positive maxDuration test.
                Uri uri = new Uri.Builder().scheme("file").encodedPath(filePath).build();
                long duration = this.getDuration(context, uri);
                if(0L != fileMetaInfo.duration) {
                    if(duration == fileMetaInfo.duration) checksum |= 0x02;
                }
                else if(0L != fileMetaInfo.minDuration) {
                    if(duration >= fileMetaInfo.minDuration) checksum |= 0x02;
                }
                else if(0L != fileMetaInfo.maxDuration) {
                    if(duration <= fileMetaInfo.maxDuration) checksum |= 0x02;
                }
                else {
                    continue;
                }
            }
            // Width and height are checked only for data type 128, so for any other type a rule
            // requesting 0x04 or 0x08 can never reach an equal mask.
            if(128 == fileInfo.getDataType()) {
                int width[] = null;
                if((fileMetaInfo.checksum & 0x04)!=0){
                    width = this.getImageWidthAndHeight(filePath);
                    // An empty array means decoding threw, and the whole search then ends with
                    // false without trying the remaining rules.
                    if(width.length == 0) return false;
                    if(fileMetaInfo.width != 0){
                        if(width[0] == fileMetaInfo.width)  checksum |= 0x04;
                    }else if(fileMetaInfo.minWidth != 0){
                        if(width[0] >= fileMetaInfo.minWidth) checksum |= 0x04;
                    }else if (fileMetaInfo.maxWidth != 0) {
                        if(width[0] <= fileMetaInfo.maxWidth) checksum |= 0x04;
                    }else{
                        continue;
                    }
                }
                if((fileMetaInfo.checksum & 0x08)!=0){
                    // The image bounds are decoded at most once per rule, because the height check
                    // reuses the array filled by the width check.
                    if(width == null){
                        width = this.getImageWidthAndHeight(filePath);
                        if(width.length == 0) return false;
                    }
                    if(fileMetaInfo.height != 0){
                        if(width[1] == fileMetaInfo.height)  checksum |= 0x08;
                    }else if(fileMetaInfo.minHeight != 0){
                        if(width[1] >= fileMetaInfo.minHeight) checksum |= 0x08;
                    }else if(fileMetaInfo.maxHeight != 0){
                        if(width[1] <= fileMetaInfo.maxHeight) checksum |= 0x08;
                    }else {
                        continue;
                    }
                }
            }
            if((fileMetaInfo.checksum & 0x10)!=0){
                // Age is measured in milliseconds since the last modification, so a
                // minLastModified of 86400000 matches files untouched for at least a day.
                long interval = System.currentTimeMillis() - fileInfo.getLastModifiedInMillis();

                if(0L != fileMetaInfo.lastModified){
                    if(interval == fileMetaInfo.lastModified) checksum |= 0x10;
                }else if(0L != fileMetaInfo.minLastModified){
                    if(interval >= fileMetaInfo.minLastModified) checksum |= 0x10;
                }else if(0L != fileMetaInfo.maxLastModified){
                    if(interval <= fileMetaInfo.maxLastModified) checksum |= 0x10;
                }else{
                    continue;
                }
            }
            if(checksum == fileMetaInfo.checksum) return true;

        }

        return false;

    }

    /**
     * Reads only the image header and returns {width, height}. A file that BitmapFactory cannot
     * decode leaves both values at -1; the array is empty only when a Throwable escapes.
     */
    private int[] getImageWidthAndHeight(String path){
        int[] result = {};
        BitmapFactory.Options options = null;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // 只解码不加载到内存
            BitmapFactory.decodeFile(path, options);
            result = new int[]{options.outWidth, options.outHeight};
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Returns the length in milliseconds, or -1 when MediaPlayer.create yields null and the
     * resulting exception is swallowed. Any player that was created is released.
     */
    private long getDuration(Context context, Uri uri) {
        MediaPlayer mediaPlayer = null;
        long duration = -1;
        try {
            mediaPlayer = MediaPlayer.create(context, uri);
            duration = mediaPlayer.getDuration();
        } catch (Throwable e) {
        }
        if(mediaPlayer != null)
            mediaPlayer.release();
        return duration;
    }

}
