/*
 * Stand-in for the device runtime's android.os.RemoteException (stubs/bin/app_process).
 */
package android.os;

public class RemoteException extends Exception {
}
