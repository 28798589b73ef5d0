/*
 * Holds the cleaner's state machine for scan and clean tasks and owns the components they use.
 * initialize builds the executor, searchers, parsers, deleter, file manager and XML configuration,
 * then enters the idle status. scan and clean each start from idle, create a pipeline and register
 * this object as its listener. The pipeline's completion or cancel callback returns the status to
 * idle, while pause, resume and cancel move between running, paused and cancelling. Each
 * transition sends a command message bundle that carries the status, task id and task type. The
 * class also serves as the PathFactory: it numbers paths and hands their creation to the
 * searchers.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Framework.Cleaner;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMsgMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common.ParserFactory;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common.SearcherFactory;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common.XmlConfigurations;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.BarrierExecutor;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser.Parser;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.PathFactory;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline.CleanPipeline;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline.Pipeline;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline.ScanHeavyPipeline;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline.ScanLightPipeline;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline.ScanPipeline;
import com.lorsalix.backuphelper.Cleaner.Framework.Scanner;

import java.util.concurrent.atomic.AtomicInteger;

final class SimpleClnMgr extends StatusContext implements PathFactory, Pipeline.OnPipelineListener {

    private static final String         TAG             = SimpleClnMgr.class.getSimpleName();

    private Context                     context;
    private ClnMgr.InitializeConfiguration      initConfig;
    private ClnMgr.XmlConfiguration     xmlConfig;

    /**
     * Id of the current scan's results. scan sets it, and a completed scan keeps it so a matching
     * clean can follow. It goes back to 0 when a clean is paused, resumed, cancelled or completed,
     * and after any cancel completes, which keeps isCleanable false until the next scan.
     */
    private volatile int                taskId;
    private LightSearcher               lightSearcher;
    private HeavySearcher               heavySearcher;
    private BarrierExecutor             executor;
    private MessageSender               messager;
    /**
     * Path ids start over at 1 on every scan, because scan sets this back to 0 and generatePathId
     * increments before returning.
     */
    private final AtomicInteger         pathIdGenerator = new AtomicInteger(0);
    private Deleter                     deleter;
    private Parser<JobTask>             lightParser;
    private Parser<JobTask>             heavyParser;
    private Pipeline                    pipeline;
    private SimpleFileManager           filer;

    private volatile boolean            isInitialized;
    private volatile boolean            isInitializing;
    private volatile boolean            isDestroyed;

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ClnMgr.InitializeConfiguration getInitializeConfiguration() {
        return initConfig;
    }

    @Override
    public ClnMgr.XmlConfiguration getXmlConfiguration() {
        return xmlConfig;
    }

    @Override
    public LightSearcher getLightSearcher() {
        return lightSearcher;
    }

    @Override
    public HeavySearcher getHeavySearcher() {
        return heavySearcher;
    }

    @Override
    public Parser<JobTask> getLightParser() {
        return lightParser;
    }

    @Override
    public Parser<JobTask> getHeavyParser() {
        return heavyParser;
    }

    @Override
    public Deleter getDeleter() {
        return deleter;
    }

    @Override
    public BarrierExecutor getExecutor() {
        return executor;
    }

    @Override
    public PathScanner getPathScanner() {
        // Returns null before any pipeline has been created; otherwise it casts the current
        // pipeline to ScanPipeline to reach its scanner.
        return pipeline == null ? null : ((ScanPipeline)pipeline).getPathScanner();
    }

    @Override
    public MessageSender getMessageSender() {
        return messager;
    }

    @Override
    public SimpleFileManager getFileManager() {
        return filer;
    }

    @Override
    public PathFactory getPathFactory() {
        return this;
    }

    /**
     * Hierarchy paths are built by the light searcher and depth paths by the heavy one, so both
     * calls need initialize to have run.
     */
    @Override
    public PathHierarchyScanner.HierarchyPath newHierarchyPath(int id, String rawPath, short level) {
        return this.lightSearcher.newHierarchyPath(id, rawPath, level);
    }

    @Override
    public PathDepthScanner.DepthPath newDepthPath(int id, String rawPath) {
        return this.heavySearcher.newDepthPath(id, rawPath);
    }

    @Override
    public int generatePathId() {
        return pathIdGenerator.incrementAndGet();
    }

    @Override
    public void initialize(Context context, ClnMgr.InitializeConfiguration config) {
        // A second call returns at once, whether initialization has finished or is still under
        // way, so the components are not rebuilt.
        if (isInitialized() || isInitializing) {
            return ;
        }
        Log.d(TAG, "#initialize -- begin --");

        isDestroyed = false;
        isInitializing = true;

        this.context = context;
        this.initConfig = config;
        // The executor is created first, with the configured thread count; PathScanner.start later
        // submits scanners to it through getExecutor.
        this.executor = new BarrierExecutor(config.maxWorkThreadCount);

        // Both searchers get the same configuration, whose only field is the data root directory
        // from the initialize configuration.
        Searcher.SearcherConfig.Builder searcherConfigBuilder = new Searcher.SearcherConfig.Builder();
        searcherConfigBuilder.rootDirectoryPath = config.dataRootDirectoryPath;
        Searcher.SearcherConfig searcherConfig = searcherConfigBuilder.build();

        LightSearcher lightSearcher = SearcherFactory.newLightSearcher();
        lightSearcher.initialize(context, searcherConfig);
        this.lightSearcher = lightSearcher;

        HeavySearcher heavySearcher = SearcherFactory.newHeavySearcher();
        heavySearcher.initialize(context, searcherConfig);
        this.heavySearcher = heavySearcher;

        this.lightParser = ParserFactory.newLightParser(this);
        this.heavyParser = ParserFactory.newHeavyParser(this);
        this.deleter = new Deleter(this);
        this.messager = ClnMsgMgr.getSender();
        this.filer = new SimpleFileManager();
        this.xmlConfig = XmlConfigurations.load(context);

        // Task ids restart after initialization, so the first scan gets id 1 and 0 can stand for
        // no task.
        TaskIDGenerator.reset();

        isInitializing = false;
        isInitialized = true;

        setStatus(STATUS_IDLE);
        setTaskType(0);
        setScanType(0);

        Log.d(TAG, "#initialize -- end --");
        // Sent after the status is set, so the message carries STATUS_IDLE.
        sendCommandMessage(ClnMsgMgr.MESSAGE_INITIALIZED);
    }

    @Override
    public void initialize(Context context) {
        initialize(context, DefaultConfigSingleton.INITIALIZE_CONFIG);
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void notifyEnvConfigurationChanged(Configuration newEnvConfig) {
        // After destroy, the searchers are no longer told about configuration changes.
        if (isDestroyed()) {
            return ;
        }
        this.lightSearcher.notifyEnvChanged(newEnvConfig);
        this.heavySearcher.notifyEnvChanged(newEnvConfig);
    }

    @Override
    public void notifyClearScanFiles() {
    }

    private void verifyInitialize() {
        if (!isInitialized()) {
            throw new IllegalStateException("The ClnMgr should be initialized.");
        }
    }

    @Override
    public void clean(int taskId, int flags) {
        // A clean runs only from idle, for a nonzero task id equal to the one the last scan
        // produced, and only when the flags give the current scan type. Any other call is ignored
        // and sends no message.
        if ((STATUS_IDLE == getStatus()) && (taskId != 0) && (this.taskId == taskId)) {
            int inScanType = getScanTypeFromFlags(flags);
            int curScanType = getScanType();
            if (inScanType == curScanType) {
                setStatus(STATUS_RUNNING);
                setTaskType(TASK_CLEAN);

                // send start message.
                sendCommandMessage(ClnMsgMgr.MESSAGE_CLEAN_START);

                // The pipeline is created after the start message has been sent and is given this
                // object as its listener before it starts, so its callbacks reach
                // onPipelineExecuteCompleted and onPipelineCancelCompleted.
                this.pipeline = new CleanPipeline(this);
                this.pipeline.setOnPipelineListener(this);
                this.pipeline.start(TASK_CLEAN, flags);
            }
        }
    }

    @Override
    public boolean isCleaning() {
        return ((TASK_CLEAN == getTaskType()) && STATUS_RUNNING == getStatus());
    }

    @Override
    public boolean hasActiveTask() {
        int status = getStatus();
        // A task counts as active while it runs or is paused, but not while it is cancelling or
        // idle.
        return ((STATUS_RUNNING == status) || (STATUS_PAUSED == status)) && (getTaskType() != 0);
    }

    @Override
    public Scanner getScanner() {
        verifyInitialize();
        return this;
    }

    @Override
    public Cleaner getCleaner() {
        verifyInitialize();
        return this;
    }

    @Override
    public ClnMgr.Querier getQuerier() {
        verifyInitialize();
        return this.filer;
    }

    @Override
    public void pause() {
        // STATUS_PAUSING lasts only while pipeline.pause runs, and after that the status becomes
        // paused.
        if (STATUS_RUNNING == getStatus()) {
            setStatus(STATUS_PAUSING);
            pipeline.pause();
            setStatus(STATUS_PAUSED);

            // Pausing leaves the task type unchanged, so the message names the task that was
            // paused; a paused clean also loses its task id.
            int taskType = getTaskType();
            int commandMessage;
            if (TASK_SCAN == taskType) {
                commandMessage = ClnMsgMgr.MESSAGE_SCAN_PAUSE;
            } else {
                commandMessage = ClnMsgMgr.MESSAGE_CLEAN_PAUSE;
                this.taskId = 0;
            }
            sendCommandMessage(commandMessage);
        }
    }

    @Override
    public void resume() {
        if (STATUS_PAUSED == getStatus()) {
            pipeline.resume();
            setStatus(STATUS_RUNNING);

            int taskType = getTaskType();
            int commandMessage;
            if (TASK_SCAN == taskType) {
                commandMessage = ClnMsgMgr.MESSAGE_SCAN_RESUME;
            } else {
                commandMessage = ClnMsgMgr.MESSAGE_CLEAN_RESUME;
                this.taskId = 0;
            }
            sendCommandMessage(commandMessage);
        }
    }

    @Override
    public void cancel() {
        int status = getStatus();
        if ((STATUS_RUNNING == status) || (STATUS_PAUSED == status)) {
            // The status changes to cancelling and the start message goes out before
            // pipeline.cancel is called. The return to idle happens later, in
            // onPipelineCancelCompleted.
            setStatus(STATUS_CANCELLING);

            int taskType = getTaskType();
            int commandMessage;
            if (TASK_SCAN == taskType) {
                commandMessage = ClnMsgMgr.MESSAGE_SCAN_CANCEL_START;
            } else {
                commandMessage = ClnMsgMgr.MESSAGE_CLEAN_CANCEL_START;
                this.taskId = 0;
            }
            sendCommandMessage(commandMessage);

            pipeline.cancel();
        }
    }

    @Override
    public void onPipelineExecuteCompleted(int type, int flags) {
        // The task type is read first because it is cleared to 0 below, after the message has been
        // sent with it.
        final int taskType = getTaskType();

        // 设置系统状态
        setStatus(STATUS_IDLE);

        // 向界面发送消息
        int commandMessage;
        // A finished scan keeps its task id so that clean can be called with it; a finished clean
        // clears the id.
        if (TASK_SCAN == taskType) {
            commandMessage = ClnMsgMgr.MESSAGE_SCAN_COMPLETED;
        } else {
            commandMessage = ClnMsgMgr.MESSAGE_CLEAN_COMPLETED;
            this.taskId = 0;
        }
        sendCommandMessage(commandMessage);

        //reset uncritical information.
        setTaskType(0);
        setScanType(0);

        Log.d(TAG, String.format("#onBarrierExecuteCompleted, taskType:%d, status:%d", taskType, getStatus()));
    }

    @Override
    public void onPipelineCancelCompleted(int type, int flags) {
        final int taskType = getTaskType();

        // 设置系统状态
        setStatus(STATUS_IDLE);

        // 通知界面
        final int commandMessage;
        if (TASK_SCAN == taskType) {
            commandMessage = ClnMsgMgr.MESSAGE_SCAN_CANCEL_COMPLETED;
        } else {
            commandMessage = ClnMsgMgr.MESSAGE_CLEAN_CANCEL_COMPLETED;
        }
        sendCommandMessage(commandMessage);

        //reset uncritical information.
        setTaskType(0);
        setScanType(0);

        // 重置文件管理器
        this.filer.reset();

        // 清空任务ID
        this.taskId = 0;
        Log.d(TAG, String.format("#onPipelineCancelCompleted, taskType:%d, flags:%d, status:%d", type, flags, getStatus()));
    }

    @Override
    public void scan(int flags) {
        // Only an idle manager can start a scan, and flags that give anything other than a normal
        // or deep scan are ignored.
        if (STATUS_IDLE != getStatus()) {
            return ;
        }

        int scanType = getScanTypeFromFlags(flags);
        if (SCAN_NORMAL == scanType || SCAN_DEEP == scanType) {
            setStatus(STATUS_RUNNING);
            // Each scan gets a new task id, which a later clean must pass back.
            this.taskId = TaskIDGenerator.generateId();
            setScanType(scanType);
            setTaskType(TASK_SCAN);
            // reset the information of files.
            this.filer.reset();
            // reset the generator of path id.
            this.pathIdGenerator.set(0);

            // send the command message.
            sendCommandMessage(ClnMsgMgr.MESSAGE_SCAN_START);

            // A deep scan uses the heavy pipeline; a normal scan uses the light one.
            if (SCAN_DEEP == scanType) {
                this.pipeline = new ScanHeavyPipeline(this);
            } else {
                this.pipeline = new ScanLightPipeline(this);
            }
            this.pipeline.setOnPipelineListener(this);
            this.pipeline.start(TASK_SCAN, flags);
        }
    }

    @Override
    public boolean isScanning() {
        return ((TASK_SCAN == getTaskType()) && STATUS_RUNNING == getStatus());
    }

    @Override
    public boolean isCleanable() {
        // Cleanable means a scan left a task id, nothing is running, and the file manager is not
        // empty.
        return (getTaskId() != 0)
                && (STATUS_IDLE == getStatus())
                && !this.filer.isEmpty();
    }

    private void sendCommandMessage(int commandMessage) {
        Bundle commandEnvelope = new Bundle();
        // Status, task id and types are read when the message is sent, which is why callers order
        // their setStatus and setTaskType calls around sendCommandMessage.
        commandEnvelope.putInt("_level", 1);

        commandEnvelope.putInt("_message_type", commandMessage);
        commandEnvelope.putInt("_status", getStatus());
        commandEnvelope.putInt("_task_id", taskId);

        final int taskType = getTaskType();
        commandEnvelope.putInt("_task_type", taskType);
        // The task type is tested as a bit mask, so the scan type is attached only when the
        // TASK_SCAN bit is set.
        if ((taskType & TASK_SCAN) != 0) {
            final int scanType = getScanType();
            commandEnvelope.putInt("_scan_type", scanType);
        }

        messager.sendMessage((short) 1, commandEnvelope);
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public void destroy() {
        // Only the flag is set and the components are kept; a later initialize clears the flag
        // again.
        if (isDestroyed()) {
            return ;
        }
        isDestroyed = true;
    }

    /**
     * 生成任务Id
     */
    private static final class TaskIDGenerator {

        /**
         * Static, so one sequence serves all managers and lasts until the next initialize resets
         * it; incrementAndGet makes the first id 1.
         */
        private static final AtomicInteger idGenerator = new AtomicInteger(0);

        public static int generateId() {
            return idGenerator.incrementAndGet();
        }

        public static void reset() {
            idGenerator.set(0);
        }

    }


    /**
     * Holder class: the default configuration is built when initialize(Context) first reads
     * INITIALIZE_CONFIG.
     */
    private static class DefaultConfigSingleton {

        private static final ClnMgr.InitializeConfiguration INITIALIZE_CONFIG;
        static {
            INITIALIZE_CONFIG = new ClnMgr.InitializeConfiguration();
            INITIALIZE_CONFIG.dataRootDirectoryPath = "/mnt/sdcard/acmesoft/clean";
            INITIALIZE_CONFIG.isRetainDataAfterQueryData = true;
            // Twice the processor count, so for example 8 worker threads on a device reporting 4
            // processors.
            INITIALIZE_CONFIG.maxWorkThreadCount = Runtime.getRuntime().availableProcessors() * 2;
        }
    }

}
