package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback handed to one of the common API service (paired with c_2). This app makes no calls on it, so it carries no
 * methods of its own: only the binder plumbing that ICommonAPIService uses.
 */
public interface b_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.b_2";

    abstract class b_3 extends Binder implements b_2 {
        public b_3() {
            attachInterface(this, DESCRIPTOR);
        }

        public static b_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof b_2) {
                return (b_2) iin;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
