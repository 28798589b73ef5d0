/*
 * Stand-in for the device runtime's android.os.IInterface (stubs/bin/app_process): what a binder
 * client calls.
 */
package android.os;

public interface IInterface {
    IBinder asBinder();
}
