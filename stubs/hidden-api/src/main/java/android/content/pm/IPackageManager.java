/*
 * Stand-in for the hidden platform interface as older Android releases declared it (the form
 * AppMgr calls): only the members AppMgr uses. Not shipped in the app.
 */
package android.content.pm;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageManager extends IInterface {
    void movePackage(String packageName, IPackageMoveObserver observer, int flags) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IPackageManager {
        public static IPackageManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface("android.content.pm.IPackageManager");
            return local instanceof IPackageManager ? (IPackageManager) local : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
