package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback handed to one of the common API service (paired with l_2). This app makes no calls on it, so it carries no
 * methods of its own: only the binder plumbing that ICommonAPIService uses.
 */
public interface k_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.k_2";

    abstract class b_2 extends Binder implements k_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static k_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof k_2) {
                return (k_2) iin;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
