/*
 * Stand-in for the device runtime's android.os.Binder (stubs/bin/app_process): a local binder whose
 * interface is itself.
 */
package android.os;

public class Binder implements IBinder {
    public IInterface queryLocalInterface(String descriptor) {
        return this instanceof IInterface ? (IInterface) this : null;
    }
}
