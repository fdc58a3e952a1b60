/*
 * Binder stub and proxy for a callback whose three methods each carry one boolean. r returns the
 * local object when queryLocalInterface finds one for this descriptor, and otherwise wraps the
 * binder in the a_2 proxy. The proxy writes the interface token, then the flag as int 1 or 0, and
 * sends transaction code 1, 2 or 3 with a null reply parcel. The stub's onTransact checks the
 * token and maps the same three codes back to a1, O and d3.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Capability callback handed to ICommonAPIService.Q2: the service reports changes of the flags
 * that n_2 answers (voice, projection, ready). Every call is one-way.
 */
public interface m_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.m_2";

    void a1(boolean flag) throws RemoteException;

    void O(boolean flag) throws RemoteException;

    void d3(boolean flag) throws RemoteException;

    abstract class b_2 extends Binder implements m_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static m_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof m_2) {
                return (m_2) iin;
            }
            return new a_2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the user transaction range; system codes such as
            // interface queries skip the token check and fall through to super.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    // Any nonzero int reads as true, which matches the 1 or 0 the proxy writes.
                    a1(data.readInt() != 0);
                    return true;
                case 2:
                    O(data.readInt() != 0);
                    return true;
                case 3:
                    d3(data.readInt() != 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class a_2 implements m_2 {
            private final IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return a;
            }

            private void send(int code, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag ? 1 : 0);
                    // One-way calls return no data, hence the null reply, and the finally block
                    // recycles the parcel even when transact throws.
                    a.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void a1(boolean flag) throws RemoteException {
                send(1, flag);
            }

            @Override
            public void O(boolean flag) throws RemoteException {
                send(2, flag);
            }

            @Override
            public void d3(boolean flag) throws RemoteException {
                send(3, flag);
            }
        }
    }
}
