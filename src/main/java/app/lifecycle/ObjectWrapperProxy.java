package app.lifecycle;

import android.os.IBinder;

/**
 * Wraps a binder from another process, using the same descriptor as ObjectWrapperStub.
 */
public final class ObjectWrapperProxy extends I1.a_2 implements ObjectWrapper {

  ObjectWrapperProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
  }

}
