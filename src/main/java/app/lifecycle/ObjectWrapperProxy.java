/*
 * Client-side ObjectWrapper for a binder that asInterface could not resolve locally.
 */
package app.lifecycle;

import android.os.IBinder;

public final class ObjectWrapperProxy extends com.google.android.gms.internal.common.zzb implements ObjectWrapper {

  ObjectWrapperProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
  }

}
