/*
 * Binder interface identified by the descriptor string passed to its stub and proxy. asInterface
 * returns null for a null binder. It returns the local object itself when the binder is in this
 * process and implements this interface, and otherwise wraps the binder in ObjectWrapperProxy.
 */
package app.lifecycle;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

  public static abstract class ObjectWrapperStub extends com.google.android.gms.internal.common.zza implements ObjectWrapper {

    public static ObjectWrapper asInterface(IBinder iBinder){
      if (iBinder == null) {
        return null;
      } else {
        IInterface queryLocalInterface =
                iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
        if (queryLocalInterface instanceof ObjectWrapper) {
          return (ObjectWrapper) queryLocalInterface;
        } else {
          return new ObjectWrapperProxy(iBinder);
        }
      }
    }

    public ObjectWrapperStub() {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }

  }


}
