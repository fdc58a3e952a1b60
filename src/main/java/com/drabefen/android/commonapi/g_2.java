/*
 * Carries the four calls of g_2 across a binder in both directions. b_2 is the receiving side: a
 * subclass implements the four methods, and onTransact unpacks each incoming transaction code into
 * a call. a_2 is the sending side, used when r is given a binder from another process: each method
 * writes the interface token and its arguments into a parcel and sends it under the same code. The
 * writes in a_2 and the reads in onTransact must stay in the same order.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Audio callback handed to ICommonAPIService.S1: the service reports when it blocks and unblocks
 * the app's audio. Every call is one-way.
 */
public interface g_2 extends IInterface {
    String DESCRIPTOR = "com.drabefen.android.commonapi.g_2";

    void P3() throws RemoteException;

    void x1(int reason) throws RemoteException;

    void R0(int value, Bundle bundle) throws RemoteException;

    void s4() throws RemoteException;

    abstract class b_2 extends Binder implements g_2 {
        public b_2() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a binder in this process yields its own object with no parcelling; any
         * other binder is wrapped in a_2.
         */
        public static g_2 r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof g_2) {
                return (g_2) iin;
            }
            return new a_2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 are the user call range, where the caller's interface token is
            // checked; other codes go to Binder's own handling.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    P3();
                    // Nothing is written to reply, matching the one-way calls.
                    return true;
                case 2:
                    x1(data.readInt());
                    return true;
                case 3:
                    int value = data.readInt();
                    // A leading 1 marks a bundle that follows; 0 means null.
                    R0(value, data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                case 4:
                    s4();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class a_2 implements g_2 {
            private final IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return a;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    // The call is one-way, so there is no reply parcel and it returns without
                    // waiting for the receiver.
                    a.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled even when transact throws.
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void P3() throws RemoteException {
                send(1, start());
            }

            @Override
            public void x1(int reason) throws RemoteException {
                Parcel data = start();
                data.writeInt(reason);
                send(2, data);
            }

            @Override
            public void R0(int value, Bundle bundle) throws RemoteException {
                Parcel data = start();
                data.writeInt(value);
                if (bundle != null) {
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(3, data);
            }

            @Override
            public void s4() throws RemoteException {
                send(4, start());
            }
        }
    }
}
