/*
 * Runs a SimpleClnMgr inside an Android Service and returns a Binder, ClnMgrProxy, that stands in
 * for it. State-changing calls (initialize, configuration change, scan, clean, pause, resume,
 * cancel, destroy) become Messages with Bundle extras posted to one HandlerThread. There
 * BackgroundThreadHandler.dispatchMessage passes them to ClnMgrProxy.onHandleCmd, so the real
 * manager handles them one at a time in posting order. Read-only calls such as getStatus or
 * isScanning reach the real objects directly on the caller's thread. ScannerProxy and CleanerProxy
 * share that handler and exist only after the queued initialize has run. onCreate starts the
 * thread; onDestroy queues destroy, then quits the looper.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lorsalix.backuphelper.Cleaner.Framework.Cleaner;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.Scanner;
import com.lorsalix.backuphelper.Extern.Log.Lg;

/**
 * Simple Implementation of general-purpose clean manager Service :
 * <ul>
 *     <li>Use BackgroundThread To Operate ClnMgr</li>
 *     <li>It will process actions one by one on the background thread</li>
 * </ul>
 */
public class SimpleClnService extends Service{
    /**
     * Clean Manager's Proxy Class, Implement the Manager, but forwards operations to the "real" Clean Manager
     * which is maintained by this Service.
     */
    public static class ClnMgrProxy extends Binder implements ClnMgr{

        /**
         * Application context from onCreate, handed to the real manager by the initialize command;
         * the context argument of this proxy's own initialize methods is not forwarded.
         */
        private Context mContext;

        /**
         * The real manager: commands reach it only on the background thread, while the getters
         * below read it from whatever thread calls them.
         */
        private ClnMgr mClnMgr;

        /**
         * Assigned only by the CMD_PROXY_INITIALIZE case on the background thread, so getCleaner
         * and getScanner return null until that command has been processed.
         */
        private CleanerProxy mCleanerProxy;
        private ScannerProxy mScannerProxy;

        /**
         * Bound to the "Cleaner-Service" HandlerThread started in the constructor; the service's
         * onDestroy stops its looper.
         */
        private BackgroundThreadHandler mProxyHandler;

        private ClnMgrProxy(Context context) {
            mContext = context;
            mClnMgr = new SimpleClnMgr();
            // The thread is started before getLooper is called, because HandlerThread hands out a
            // looper only for a started thread.
            HandlerThread thread = new HandlerThread("Cleaner-Service");
            thread.start();
            mProxyHandler = new BackgroundThreadHandler(this, thread.getLooper());
        }

        @Override
        public void initialize(Context context, InitializeConfiguration cfg){
            // A null cfg leaves the Bundle empty, so on the background thread getParcelable yields
            // null and the no-configuration initialize is chosen. The call returns before
            // initialization has happened.
            Bundle bundle = new Bundle();
            if(cfg != null){
                bundle.putParcelable(BackgroundThreadHandler.EXTRA_EXTRAS, cfg);
            }
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_INITIALIZE, bundle);
        }

        @Override
        public void initialize(Context context){
            initialize(context, null);
        }

        @Override
        public boolean isInitialized() {
            return mClnMgr.isInitialized();
        }

        @Override
        public void notifyEnvConfigurationChanged(Configuration newEnvConfig) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(BackgroundThreadHandler.EXTRA_EXTRAS, newEnvConfig);
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_CONFIG_CHANGED, bundle);
        }

        @Override
        public void notifyClearScanFiles() {

        }

        @Override
        public Scanner getScanner() {
            return mScannerProxy;
        }

        @Override
        public Cleaner getCleaner() {
            return mCleanerProxy;
        }

        @Override
        public int getTaskType(){
            // Reads the real manager directly without queuing, so the value need not reflect
            // commands still waiting in the handler's queue; the other getters behave the same
            // way.
            return mClnMgr.getTaskType();
        }

        @Override
        public int getStatus(){
            return mClnMgr.getStatus();
        }

        @Override
        public int getTaskId() {
            return mClnMgr.getTaskId();
        }

        @Override
        public boolean hasActiveTask(){
            return mClnMgr.hasActiveTask();
        }

        @Override
        public Querier getQuerier() {
            return mClnMgr.getQuerier();
        }

        @Override
        public void destroy(){
            // Queued like every other command, so it runs after everything posted before it, and
            // isDestroyed keeps returning false until then.
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_DESTROY);
        }

        @Override
        public boolean isDestroyed(){
            return mClnMgr.isDestroyed();
        }

        //this will call in BackgroundThread
        boolean onHandleCmd(int what, Bundle data){
            boolean ret = true;
            switch(what){
                case BackgroundThreadHandler.CMD_PROXY_INITIALIZE :
                    InitializeConfiguration cfg = data.getParcelable(BackgroundThreadHandler.EXTRA_EXTRAS);
                    if(cfg == null){
                        mClnMgr.initialize(mContext);
                    }else{
                        mClnMgr.initialize(mContext, cfg);
                    }
                    // Both proxies wrap whatever the real manager returns right after initialize;
                    // a second initialize command replaces both proxy objects.
                    mCleanerProxy = new CleanerProxy(mClnMgr.getCleaner(), mProxyHandler);
                    mScannerProxy = new ScannerProxy(mClnMgr.getScanner(), mProxyHandler);
                    break;
                case BackgroundThreadHandler.CMD_PROXY_CONFIG_CHANGED :
                    Configuration environmentConfig
                            = (Configuration)data.getParcelable(BackgroundThreadHandler.EXTRA_EXTRAS);
                    mClnMgr.notifyEnvConfigurationChanged(environmentConfig);
                    break;

                case BackgroundThreadHandler.CMD_PROXY_SCAN :
                    int flags = data.getInt(BackgroundThreadHandler.EXTRA_FLAGS);
                    // Calls the real scanner, not mScannerProxy, whose scan would only post this
                    // same command again.
                    mClnMgr.getScanner().scan(flags);
                    break;
                case BackgroundThreadHandler.CMD_PROXY_PAUSE_SCAN :
                    mClnMgr.getScanner().pause();
                    break;
                case BackgroundThreadHandler.CMD_PROXY_RESUME_SCAN :
                    mClnMgr.getScanner().resume();
                    break;
                case BackgroundThreadHandler.CMD_PROXY_CANCEL_SCAN :
                    mClnMgr.getScanner().cancel();
                    break;

                case BackgroundThreadHandler.CMD_PROXY_CLEAN :
                    // flags was declared in the scan case; all cases of a switch share one scope,
                    // so it is reassigned here rather than redeclared.
                    flags = data.getInt(BackgroundThreadHandler.EXTRA_FLAGS);
                    // Both values are read under the keys CleanerProxy.clean used to write them.
                    int taskID= data.getInt(BackgroundThreadHandler.EXTRA_TASK_ID);
                    mClnMgr.getCleaner().clean(taskID, flags);
                    break;
                case BackgroundThreadHandler.CMD_PROXY_PAUSE_CLEAN :
                    mClnMgr.getCleaner().pause();
                    break;
                case BackgroundThreadHandler.CMD_PROXY_RESUME_CLEAN :
                    mClnMgr.getCleaner().resume();
                    break;
                case BackgroundThreadHandler.CMD_PROXY_CANCEL_CLEAN :
                    mClnMgr.getCleaner().cancel();
                    break;
                case BackgroundThreadHandler.CMD_PROXY_DESTROY :
                    mClnMgr.destroy();
                    break;
                default:
                    ret = false;
                    break;
            }
            return  ret;
        }

    }

    /**
     * Queues scan, pause, resume and cancel for the background thread, while isScanning and
     * getScanType read the wrapped scanner on the caller's thread.
     */
    private static class ScannerProxy implements Scanner{

        private Scanner mScannerImpl;
        private BackgroundThreadHandler mProxyHandler;

        /**
         * moreScannerImpl is the real scanner from the manager; service is the handler shared with
         * ClnMgrProxy.
         */
        ScannerProxy(Scanner moreScannerImpl, BackgroundThreadHandler service){
            mProxyHandler = service;
            mScannerImpl = moreScannerImpl;
        }

        @Override
        public void scan(int flags) {
            Bundle bundle = new Bundle();
            bundle.putInt(BackgroundThreadHandler.EXTRA_FLAGS, flags);
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_SCAN, bundle);
        }

        @Override
        public boolean isScanning() {
            return mScannerImpl.isScanning();
        }

        @Override
        public int getScanType() {
            return mScannerImpl.getScanType();
        }

        @Override
        public void pause() {
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_PAUSE_SCAN);
        }

        @Override
        public void resume() {
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_RESUME_SCAN);
        }

        @Override
        public void cancel() {
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_CANCEL_SCAN);
        }

    }

    /**
     * Same split as ScannerProxy: clean, pause, resume and cancel are queued; isCleaning and
     * isCleanable read the wrapped cleaner directly.
     */
    private static class CleanerProxy implements Cleaner{

        private Cleaner mCleanerImpl;
        private BackgroundThreadHandler mProxyHandler;

        CleanerProxy(Cleaner moreCleanerImpl, BackgroundThreadHandler service){
            mCleanerImpl = moreCleanerImpl;
            mProxyHandler = service;
        }


        @Override
        public void clean(int taskID, int flags) {
            Bundle bundle = new Bundle();
            bundle.putInt(BackgroundThreadHandler.EXTRA_FLAGS, flags);
            bundle.putInt(BackgroundThreadHandler.EXTRA_TASK_ID, taskID);
            // Task id and flags travel in one Bundle; for example clean(7, flags) makes
            // onHandleCmd call the real clean(7, flags) later on the background thread.
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_CLEAN, bundle);
        }

        @Override
        public boolean isCleaning() {
            return mCleanerImpl.isCleaning();
        }

        @Override
        public boolean isCleanable() {
            return mCleanerImpl.isCleanable();
        }

        @Override
        public void pause() {
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_PAUSE_CLEAN);
        }

        @Override
        public void resume() {
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_RESUME_CLEAN);
        }

        @Override
        public void cancel() {
            mProxyHandler.sendMessage(BackgroundThreadHandler.CMD_PROXY_CANCEL_CLEAN);
        }

    }

    /**
     * Background thread message handler.<br>
     *
     */
    private static class BackgroundThreadHandler extends Handler{
        /**
         * Command codes matched by onHandleCmd's switch; each must be distinct, and any other what
         * goes to the default Handler dispatch.
         */
        private static final int  CMD_PROXY_INITIALIZE = 1;
        private static final int  CMD_PROXY_DESTROY = 2;

        private static final int  CMD_PROXY_PAUSE_SCAN = 3;
        private static final int  CMD_PROXY_RESUME_SCAN = 4;
        private static final int  CMD_PROXY_CANCEL_SCAN = 5;

        private static final int  CMD_PROXY_PAUSE_CLEAN = 6;
        private static final int  CMD_PROXY_RESUME_CLEAN = 7;
        private static final int  CMD_PROXY_CANCEL_CLEAN = 8;

        private static final int  CMD_PROXY_SCAN = 9;

        private static final int  CMD_PROXY_CLEAN = 16;
        private static final int  CMD_PROXY_CONFIG_CHANGED = 17;


        private static final String EXTRA_EXTRAS
                = "_extras";//for CMD_PROXY_INITIALIZE CMD_PROXY_CONFIG_CHANGED(see Configuration)
        private static final String EXTRA_FLAGS
                = "_flags";//for CMD_PROXY_SCAN CMD_PROXY_CLEAN
        private static final String EXTRA_TASK_ID
                = "_task_id";//for CMD_PROXY_CLEAN

        /**
         * The proxy whose onHandleCmd receives every message from this handler.
         */
        private ClnMgrProxy proxy;

        BackgroundThreadHandler(ClnMgrProxy proxy, Looper looper){
            super(looper);
            this.proxy = proxy;
        }

        /**
         * Overriding dispatchMessage rather than handleMessage means recognised commands skip any
         * Message callback or Handler callback. msg.obj is cast to Bundle, so only Bundles or null
         * may be posted here.
         */
        @Override
        public void dispatchMessage(Message msg){
            boolean ret = proxy.onHandleCmd(msg.what, (Bundle)msg.obj);
            if(!ret){
                super.dispatchMessage(msg);
            }
        }

        public  void sendMessage(int what, Bundle extras){
            // obtainMessage takes a Message from the pool with the Bundle as obj; sendToTarget
            // appends it to this handler's queue.
            Message msg = this.obtainMessage(what, extras);
            msg.sendToTarget();
        }

        public void sendMessage(int what){
            this.obtainMessage(what).sendToTarget();
        }

        @TargetApi(18)
        public void destroy(){
            Looper looper = this.getLooper();
            if(18 <= Build.VERSION.SDK_INT){
                looper.quitSafely();
            }else{
                looper.quit();
            }
        }
    }

    private ClnMgrProxy proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        proxy = new ClnMgrProxy(this.getApplicationContext());
        Lg.d(TAG + String.format("The Service[%1$s] has created !",SimpleClnService.class.getName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same proxy created in onCreate.
        return proxy;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The real manager is destroyed on the background thread, which then ends.
        proxy.destroy();
        // Comes after proxy.destroy() so the destroy command is already in the queue when the
        // looper is told to quit.
        proxy.mProxyHandler.destroy();
        proxy = null;
    }

    /**
     * Prefix for the creation message logged in onCreate.
     */
    private static final String TAG = SimpleClnService.class.getSimpleName();

}
