/*
 * Binds SimpleClnService once per process and hands out the ClnMgr that the service returns as its
 * binder. initialize starts the asynchronous bind, and onServiceConnected stores the proxy,
 * initializes it with the application Context and then tells the registered listeners. The static
 * connector and the initializing flag are shared state: isInitialized and getClnMgr read the
 * connector, and the flag blocks a second bind while one is pending.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SimpleClnService;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.util.LinkedHashSet;
import java.util.Set;

/*
 * 辅助类，用于代理类实例的生命周期，同时防止代理类被重复初始化
 */
public final class ClnMgrAssistant {
    private static final String TAG = ClnMgrAssistant.class.getSimpleName();
    private static ServiceConnector connector;
    private static volatile boolean initializing;
    /**
     * LinkedHashSet: a listener registered twice is stored once, and callbacks run in registration
     * order.
     */
    private static Set<OnInitializeListener> listenerSet = new LinkedHashSet<>();

    private ClnMgrAssistant(){}

    /**
     * <p>绑定服务并初始化ClnMgrProxy实例，只有{@link #isEnable()}为真，
     * {@link #isInitialized()}与{@link #initializing}都为false才会初始化</p>
     * @param context 上下文，不能为空
     */
    public static void initialize(Context context) {
        // A call while a bind is pending or after it has finished does nothing, so repeated calls
        // don't open a second connection.
        if (isEnable() && !initializing && !isInitialized()){
            initializing = true;

            // Binding through the application Context keeps the connection independent of the
            // caller's Activity lifetime.
            Context appContext = context.getApplicationContext();
            connector = new ServiceConnector(appContext);
            Intent intent = new Intent(appContext,SimpleClnService.class);
            appContext.bindService(intent, connector, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * 模块是否生效
     * @return
     */
    public static boolean isEnable() {
        return Debug.bEnableCleaner;
    }

    /**
     * <p>只有当ClnMgr初始化后才能获取其实例，否则会抛出IllegalStateException</p>
     * @return 获取ClnMgr实例
     */
    public static ClnMgr getClnMgr() {
        // Throws until onServiceConnected has set initialized, so callers should wait for
        // onClnMgrAssistantInitializeCompleted.
        if (!isInitialized()){
            throw new IllegalStateException("The ClnMgr did not be initialized");
        }
        return connector.getClnMgr();
    }

    /**
     * 判断是否被初始化
     * <p>{@link #connector}为空时返回假，否则返回connector的状态</p>
     * @return
     */
    public static boolean isInitialized() {
        return connector != null && connector.initialized;
    }

    /**
     * 注册监听
     * @param listener
     */
    public static void registerListener(OnInitializeListener listener) {
        listenerSet.add(listener);
    }

    public static void unregisterListener(OnInitializeListener listener) {
        listenerSet.remove(listener);
    }

    private static class ServiceConnector implements ServiceConnection {

        private Context context;
        private SimpleClnService.ClnMgrProxy mClnMgr;
        private volatile boolean initialized;

        ServiceConnector(Context context) {
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Lg.d(TAG + String.format("#onServiceConnected ComponentName:%1$s", name.toShortString()));
            // Only a binder of the local proxy type is accepted, which works only when the service
            // runs in the same process.
            if (service instanceof SimpleClnService.ClnMgrProxy) {
                mClnMgr = (SimpleClnService.ClnMgrProxy) service;
                mClnMgr.initialize(context);
                initialized = true;
                if (!listenerSet.isEmpty()){
                    // Iterates over an array copy so a listener may unregister itself inside its
                    // callback without breaking the loop.
                    OnInitializeListener[] array = listenerSet.toArray(new OnInitializeListener[listenerSet.size()]);
                    for (OnInitializeListener listener : array) {
                        listener.onClnMgrAssistantInitializeCompleted();
                    }
                }
                initializing = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the proxy so isInitialized turns false; initializing is already false, so a
            // later initialize call binds again with a new connector.
            mClnMgr = null;
            initialized = false;
        }

        public ClnMgr getClnMgr(){
            return mClnMgr;
        }
    }
    //--------------------------------------------------//

    public interface OnInitializeListener {
        void onClnMgrAssistantInitializeCompleted();
    }
}
