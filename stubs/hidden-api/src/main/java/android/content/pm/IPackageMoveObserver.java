/*
 * Stand-in for the hidden move-observer callback as older Android releases declared it (the form
 * AppMgr implements). Not shipped in the app.
 */
package android.content.pm;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageMoveObserver extends IInterface {
    void packageMoved(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IPackageMoveObserver {
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
