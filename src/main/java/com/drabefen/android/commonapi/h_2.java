/*
 * Carries the two calls of h_2 across a binder; unlike g_2, they are ordinary two-way calls. b_2
 * receives: onTransact unpacks the code into b or d4 and writes a no-exception reply. a_2 sends
 * from another process: it writes the token and arguments, waits on transact for the reply and
 * rethrows any exception the receiver reported. The argument order in a_2 and in onTransact must
 * match.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Audio handle returned by ICommonAPIService.S1. b() releases it; d4 tells the service that the
 * app's audio of the given types starts (true) or ends (false).
 */
public interface h_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.h_2";

    void b() throws RemoteException;

    void d4(boolean playing, int[] types, boolean flag) throws RemoteException;

    abstract class b_2 extends Binder implements h_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same lookup as in g_2: null gives null, a local binder gives its own object, and a
         * remote one gives an a_2 proxy.
         */
        public static h_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof h_2) {
                return (h_2) iin;
            }
            return new a_2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    b();
                    // The caller's readException expects this header before anything else in the
                    // reply.
                    reply.writeNoException();
                    return true;
                case 2:
                    boolean playing = data.readInt() != 0;
                    // Booleans travel as the ints 1 or 0; a null array written by the sender comes
                    // back as null here.
                    int[] types = data.createIntArray();
                    d4(playing, types, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class a_2 implements h_2 {
            private final IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return a;
            }

            @Override
            public void b() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call block until the receiver's reply arrives.
                    a.transact(1, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when the transaction fails.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void d4(boolean playing, int[] types, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(playing ? 1 : 0);
                    // Written with a length prefix, so the receiver rebuilds the array with
                    // createIntArray.
                    data.writeIntArray(types);
                    data.writeInt(flag ? 1 : 0);
                    a.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
