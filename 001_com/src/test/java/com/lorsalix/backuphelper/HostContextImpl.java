package com.lorsalix.backuphelper;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host runs the app's services as Android does: starting or binding one creates it once,
 * a start delivers onStartCommand on the main thread, and a bind hands the service's own onBind
 * binder to the connection (Robolectric alone creates no service and hands a null binder).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    private static final Map<String, Service> s_services = new HashMap<>();
    private static final Map<String, IBinder> s_binders = new HashMap<>();
    private static final Map<ServiceConnection, ServiceConnection> s_connections = new HashMap<>();
    private static int s_startId = 0;

    /** The running instance of one of the app's services, created on first use. */
    static Service service(Intent intent) {
        ComponentName cn = intent.getComponent();
        Service service = s_services.get(cn.getClassName());
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(cn.getClassName());
                System.out.println("[service] " + c.getSimpleName());
                ServiceController<? extends Service> sc = Robolectric.buildService(c, intent);
                service = sc.get();
                s_services.put(cn.getClassName(), service);
                sc.create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        if (isApps(intent)) {
            final Intent i = new Intent(intent);
            final int id = ++s_startId;
            // As on Android, the service is created and started after the caller's work is done.
            new Handler(Looper.getMainLooper()).post(() -> service(i).onStartCommand(i, 0, id));
        }
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        if (intent.getComponent() != null) {
            Service service = s_services.remove(intent.getComponent().getClassName());
            s_binders.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
        return super.stopService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        if (!isApps(intent)) {
            return super.bindService(intent, connection, flags);
        }
        // The service is created, and its binder handed over, when the connection is made.
        ServiceConnection host = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder ignored) {
                String cls = intent.getComponent().getClassName();
                Service service = service(intent);
                if (!s_binders.containsKey(cls)) {
                    s_binders.put(cls, service.onBind(intent));
                }
                connection.onServiceConnected(intent.getComponent(), s_binders.get(cls));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android tells of a lost service, never of the app's own unbindService (which
                // has already dropped the connection here).
                if (s_connections.containsKey(connection)) {
                    connection.onServiceDisconnected(intent.getComponent());
                }
            }
        };
        s_connections.put(connection, host);
        return super.bindService(intent, host, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        ServiceConnection host = s_connections.remove(connection);
        super.unbindService(host != null ? host : connection);
    }

    private static boolean isApps(Intent intent) {
        ComponentName cn = intent.getComponent();
        return cn != null && cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Resetter
    public static void resetHost() {
        s_services.clear();
        s_binders.clear();
        s_connections.clear();
        s_startId = 0;
        ShadowContextImpl.reset();
    }
}
