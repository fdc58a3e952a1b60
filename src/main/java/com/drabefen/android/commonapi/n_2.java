/*
 * Binder stub and proxy for a handle with one void call and three boolean queries. r returns the
 * local object for an in-process binder, and otherwise the a_2 proxy. Proxy calls wait for the
 * reply: call writes the token, transacts with flags 0, rethrows any exception the service wrote,
 * and hands back the reply parcel. The caller must recycle that parcel, and flag reads one int
 * from it before doing so. On the service side onTransact checks the token, runs the method for
 * codes 1 to 4, and writes the no-exception marker before any result.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Capability handle returned by ICommonAPIService.Q2: the current projection (P), ready (W1) and
 * voice (Q) flags; b() releases it.
 */
public interface n_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.n_2";

    void b() throws RemoteException;

    boolean P() throws RemoteException;

    boolean W1() throws RemoteException;

    boolean Q() throws RemoteException;

    abstract class b_2 extends Binder implements n_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static n_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof n_2) {
                return (n_2) iin;
            }
            return new a_2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry the token; other codes go straight to super.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    b();
                    reply.writeNoException();
                    return true;
                case 2:
                case 3:
                case 4:
                    // Codes 2, 3 and 4 share one path; code 3, for example, calls W1 and writes 1
                    // or 0 after the marker.
                    boolean result = code == 2 ? P() : code == 3 ? W1() : Q();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class a_2 implements n_2 {
            private final IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return a;
            }

            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    a.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private boolean flag(int code) throws RemoteException {
                Parcel reply = call(code);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void b() throws RemoteException {
                // b reads nothing from the reply but still recycles it, because call leaves that
                // to its caller.
                call(1).recycle();
            }

            @Override
            public boolean P() throws RemoteException {
                return flag(2);
            }

            @Override
            public boolean W1() throws RemoteException {
                return flag(3);
            }

            @Override
            public boolean Q() throws RemoteException {
                return flag(4);
            }
        }
    }
}
