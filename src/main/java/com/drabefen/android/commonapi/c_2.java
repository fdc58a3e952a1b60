package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Handle returned by one of the common API service (paired with b_2). This app makes no calls on it, so it carries no
 * methods of its own: only the binder plumbing that ICommonAPIService uses.
 */
public interface c_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.c_2";

    abstract class b_2 extends Binder implements c_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static c_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof c_2) {
                return (c_2) iin;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
