package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Handle returned by one of the common API service (paired with s_2). This app makes no calls on it, so it carries no
 * methods of its own: only the binder plumbing that ICommonAPIService uses.
 */
public interface t_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.t_2";

    abstract class b_2 extends Binder implements t_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static t_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof t_2) {
                return (t_2) iin;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
