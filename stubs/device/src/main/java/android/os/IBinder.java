/*
 * Stand-in for the device runtime's android.os.IBinder (stubs/bin/app_process): services live in
 * the same process here, so a binder is its local interface.
 */
package android.os;

public interface IBinder {
    IInterface queryLocalInterface(String descriptor);
}
