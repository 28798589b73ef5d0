/*
 * Declares the cleaner manager's contract: initialization, access to the Scanner, Cleaner and
 * Querier, task and status reporting, and teardown. Task types and status values are plain int
 * constants, each status a separate bit from 0x100 to 0x1000, and getStatus and getTaskType report
 * them. Querier reads scan results as ClnFileInfo lists and as type or global metadata. The two
 * nested Parcelable classes carry startup settings and scan root paths.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public interface ClnMgr {
    /**
     * 扫描类任务
     */
    int TASK_SCAN = 0x1;
    /**
     * 清理类任务
     */
    int TASK_CLEAN = 0x2;
    /**
     * 空闲状态
     */
    int STATUS_IDLE = 0x100;
    /**
     * 运行中状态
     */
    int STATUS_RUNNING = 0x200;
    /**
     * 暂停中状态
     */
    int STATUS_PAUSING = 0x400;
    /**
     * 暂停后状态
     */
    int STATUS_PAUSED = 0x800;
    /**
     * 取消中状态
     */
    int STATUS_CANCELLING = 0x1000;
    /**
     * SD卡路径
     */
    String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
    //-----------------------------------------------------//

    void initialize(Context context);

    /**
     * Takes an InitializeConfiguration in addition to the Context; the javadoc below requires
     * initialization before the getters and hasActiveTask are used.
     */
    void initialize(Context context,InitializeConfiguration configuration);

    /**
     * Reports whether initialize has completed, which the methods below name as their
     * precondition.
     */
    boolean isInitialized();

    /**
     * <p>是否有活动任务，必须先初始化</p>
     * @return 有活动任务返回真，否则返回假
     */
    boolean hasActiveTask();

    /**
     * 获取扫描者，必须先初始化
     */
    Scanner getScanner();

    /**
     * 获取清理者，必须先初始化
     */
    Cleaner getCleaner();

    /**
     * 获取查询者，必须先初始化
     */
    Querier getQuerier();

    /**
     * 清理扫描数据
     */
    void notifyClearScanFiles();

    /**
     * 环境配置改变
     */
    void notifyEnvConfigurationChanged(Configuration newConfig);

    /**
     * 获取当前状态
     * @see #STATUS_CANCELLING
     * @see #STATUS_IDLE
     * @see #STATUS_PAUSED
     * @see #STATUS_PAUSING
     * @see #STATUS_RUNNING
     * @return 当前状态
     */
    int getStatus();

    /**
     * 获取当前任务类型
     * @see #TASK_SCAN
     * @see #TASK_CLEAN
     * @return
     */
    int getTaskType();

    /**
     * 获取当前任务ID
     * @return
     */
    int getTaskId();

    void destroy();

    boolean isDestroyed();

    /**
     * Read side of the scan results. A typeFilter of 0 turns filtering off, and orderBy sets the
     * order of the returned list.
     */
    interface Querier {

        /**
         * 首选before状态的查询
         * @param typeFilter {@link JunkTypeFilter} 0-不过滤
         * @param orderBy
         * @return
         */
        ArrayList<ClnFileInfo> query(int typeFilter, ClnFileInfo.OrderBy orderBy);

        /**
         * @param orderBy
         * @return 返回全部的有扫描信息的实例对象
         * @see JunkTypeMetaInfo
         */
        ArrayList<ClnFileInfo> queryAll(ClnFileInfo.OrderBy orderBy);
        /**
         * 查询单个类型的元数据，首选before状态查询
         * @param typeFilter {@link JunkTypeFilter}
         * @return null表示没有扫描到，否则返回对象实例
         */
        JunkTypeMetaInfo queryTypeMeta(int typeFilter);
        /**
         * 查询所有类型的元数据，首选before状态查询
         * @return
         */
        List<JunkTypeMetaInfo> queryAllTypeMeta();
        /**
         * 查询全局数据元数据，首选before状态查询
         * @return 返回null标识没有扫描到
         */
        JunkGlobalMetaInfo queryGlobalMeta();
    }

    /**
     * Startup settings handed to initialize. writeToParcel and the Parcel constructor move the
     * three fields in the same order, with the boolean packed as a byte of 1 or 0.
     */
    class InitializeConfiguration implements Parcelable {
        public int maxWorkThreadCount;
        public String dataRootDirectoryPath;
        public boolean isRetainDataAfterQueryData;

        public InitializeConfiguration() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.maxWorkThreadCount);
            dest.writeString(this.dataRootDirectoryPath);
            dest.writeByte(this.isRetainDataAfterQueryData ? (byte) 1 : (byte) 0);
        }

        protected InitializeConfiguration(Parcel in) {
            this.maxWorkThreadCount = in.readInt();
            this.dataRootDirectoryPath = in.readString();
            this.isRetainDataAfterQueryData = in.readByte() != 0;
        }

        public static final Parcelable.Creator<InitializeConfiguration> CREATOR = new Parcelable.Creator<InitializeConfiguration>() {
            @Override
            public InitializeConfiguration createFromParcel(Parcel source) {
                return new InitializeConfiguration(source);
            }

            @Override
            public InitializeConfiguration[] newArray(int size) {
                return new InitializeConfiguration[size];
            }
        };
    }

    /**
     * Holds the root paths for scanning and parcels only that one array.
     */
    class XmlConfiguration implements Parcelable {
        public String[] scanRootPaths;

        public XmlConfiguration() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The array is written with its length and read back by createStringArray as a new
            // array, so the receiver does not share the sender's instance.
            dest.writeStringArray(this.scanRootPaths);
        }

        protected XmlConfiguration(Parcel in) {
            this.scanRootPaths = in.createStringArray();
        }

        public static final Parcelable.Creator<XmlConfiguration> CREATOR = new Parcelable.Creator<XmlConfiguration>() {
            @Override
            public XmlConfiguration createFromParcel(Parcel source) {
                return new XmlConfiguration(source);
            }

            @Override
            public XmlConfiguration[] newArray(int size) {
                return new XmlConfiguration[size];
            }
        };
    }
}
