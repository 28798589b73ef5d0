/*
 * Stand-in for the device's hidden android.os.ServiceManager (stubs/bin/app_process): "package" is
 * the package service stand-in; no other system service runs on this machine.
 */
package android.os;

import com.lorsalix.stubs.device.PackageService;

public final class ServiceManager {
    public static IBinder getService(String name) {
        return "package".equals(name) ? new PackageService() : null;
    }
}
