/*
 * Declares a callback interface with three one-way calls, together with its Binder stub and proxy.
 * The proxy b_2.a_2 sends each call with flag 1 (FLAG_ONEWAY) and no reply parcel, so the caller
 * does not wait for the receiver and never sees its exceptions. b_2.onTransact reads the arguments
 * and calls b1, i3 or Z without writing a reply. The nested c_2 encodes a possibly null Bundle as
 * a presence int followed by the Bundle's own fields, and both sides use it so their formats line
 * up.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IConnectionListener extends IInterface {
    String l = "com.drabefen.android.commonapi.IConnectionListener";

    void b1(boolean flag) throws RemoteException;

    void i3(Bundle bundle) throws RemoteException;

    void Z(int value) throws RemoteException;

    abstract class b_2 extends Binder implements IConnectionListener {
        static final int a = 1;
        static final int B = 2;
        static final int C = 3;

        public b_2() {
            attachInterface(this, "com.drabefen.android.commonapi.IConnectionListener");
        }

        public static IConnectionListener r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.drabefen.android.commonapi.IConnectionListener");
            if (iin == null || !(iin instanceof IConnectionListener)) {
                return new b_2.a_2(obj);
            }
            return (IConnectionListener) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.drabefen.android.commonapi.IConnectionListener");
            }
            switch (code) {
                case 1:
                    // The boolean travels as an int, 1 for true and 0 for false; any nonzero value
                    // reads as true.
                    b1(data.readInt() != 0);
                    // There is no writeNoException here because one-way calls have no reply to
                    // write into.
                    return true;
                case 2:
                    // The Bundle is read through c_2.a, so a leading 0 gives null and i3 receives
                    // null.
                    i3((Bundle) IConnectionListener.c_2.a(data, Bundle.CREATOR));
                    return true;
                case 3:
                    Z(data.readInt());
                    return true;
                case 1598968902:
                    // descriptor query
                    reply.writeString("com.drabefen.android.commonapi.IConnectionListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class a_2 implements IConnectionListener {
            private IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.a;
            }

            public String r() {
                return "com.drabefen.android.commonapi.IConnectionListener";
            }

            @Override
            public void b1(boolean flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.IConnectionListener");
                    // Converts the flag by hand: true becomes 1 and false becomes 0, matching the
                    // read in case 1.
                    int i = 1;
                    if (!flag) {
                        i = 0;
                    }
                    _data.writeInt(i);
                    // Passing null as the reply with flag 1 makes this a one-way call, so _data is
                    // the only parcel to recycle.
                    this.a.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void i3(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.IConnectionListener");
                    // Writes the presence int and then the bundle with writeToParcel flag 0; a
                    // null bundle writes only the 0 marker.
                    IConnectionListener.c_2.b(_data, bundle, 0);
                    this.a.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void Z(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.IConnectionListener");
                    _data.writeInt(value);
                    this.a.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    // Nullable Parcelable, preceded by a presence flag
    class c_2 {
        /**
         * Reads the marker int first, and only a nonzero marker means the object follows, so the
         * marker is consumed even when the value is null.
         */
        private static <T> T c(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        /**
         * Writes 1 followed by the object, or just 0 for null; the reader must use c to stay in
         * step with this layout.
         */
        private static <T extends Parcelable> void d(Parcel out, T val, int parcelableFlags) {
            if (val != null) {
                out.writeInt(1);
                val.writeToParcel(out, parcelableFlags);
                return;
            }
            out.writeInt(0);
        }

        /**
         * Raw-typed entry points that forward to the generic helpers; callers cast the result to
         * the type they expect.
         */
        static Object a(Parcel in, Parcelable.Creator creator) {
            return c(in, creator);
        }

        static void b(Parcel out, Parcelable val, int parcelableFlags) {
            d(out, val, parcelableFlags);
        }
    }

    /**
     * Empty implementation: all three callbacks ignore their input, and asBinder returns null.
     */
    public static class a_2 implements IConnectionListener {
        @Override
        public void b1(boolean flag) throws RemoteException {
        }

        @Override
        public void i3(Bundle bundle) throws RemoteException {
        }

        @Override
        public void Z(int value) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
