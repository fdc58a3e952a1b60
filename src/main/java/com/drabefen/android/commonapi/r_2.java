package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Handle returned by one of the common API service (paired with q_2). This app makes no calls on it, so it carries no
 * methods of its own: only the binder plumbing that ICommonAPIService uses.
 */
public interface r_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.r_2";

    abstract class b_2 extends Binder implements r_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static r_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof r_2) {
                return (r_2) iin;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
