/*
 * Declares a four-call interface together with the Binder stub and proxy that move those calls
 * between processes. A client gets an instance through b_2.r, for example from the binder in the
 * reply of ICommonAPIService.n4. Each proxy method performs one blocking transaction with a code
 * from 1 to 4, and b_2.onTransact answers with the result after a no-exception marker. x0 returns
 * a boolean carried as an int, e0 returns a Bundle that may be null, Q3 returns an int and b
 * returns nothing. The nested c_2 encodes the nullable Bundle with a presence int, and a_2 is a
 * default that does nothing.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IConnectionManager extends IInterface {
    String m = "com.drabefen.android.commonapi.IConnectionManager";

    void b() throws RemoteException;

    int Q3() throws RemoteException;

    Bundle e0() throws RemoteException;

    boolean x0() throws RemoteException;

    abstract class b_2 extends Binder implements IConnectionManager {
        static final int D = 4;
        static final int C = 3;
        static final int B = 2;
        static final int a = 1;

        public b_2() {
            attachInterface(this, "com.drabefen.android.commonapi.IConnectionManager");
        }

        public static IConnectionManager r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.drabefen.android.commonapi.IConnectionManager");
            if (iin == null || !(iin instanceof IConnectionManager)) {
                return new b_2.a_2(obj);
            }
            return (IConnectionManager) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This is the same token check as in the other stubs; the descriptor query code falls
            // outside this range, so it skips the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.drabefen.android.commonapi.IConnectionManager");
            }
            // The descriptor query is handled in the else branch, and every other code goes
            // through the switch.
            if (code != 1598968902) {
                boolean _result;
                switch (code) {
                    case 1:
                        _result = x0();
                        reply.writeNoException();
                        // The boolean is sent as 1 or 0, and the proxy treats any nonzero int as
                        // true.
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 2:
                        Bundle _result2 = e0();
                        reply.writeNoException();
                        // Writes the Bundle with flag 1, Parcelable's return-value flag, behind a
                        // presence int, so a null Bundle reaches the proxy as null.
                        IConnectionManager.c_2.b(reply, _result2, 1);
                        return true;
                    case 3:
                        int _result3 = Q3();
                        reply.writeNoException();
                        reply.writeInt(_result3);
                        return true;
                    case 4:
                        b();
                        reply.writeNoException();
                        return true;
                    default:
                        // Codes other than 1 to 4 fall through to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // descriptor query
                reply.writeString("com.drabefen.android.commonapi.IConnectionManager");
                return true;
            }
        }

        private static class a_2 implements IConnectionManager {
            private IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.a;
            }

            public String r() {
                return "com.drabefen.android.commonapi.IConnectionManager";
            }

            @Override
            public boolean x0() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Starts as false so a 0 in the reply needs no branch; only a nonzero int sets it
                // to true.
                boolean value = false;
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.IConnectionManager");
                    this.a.transact(1, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        value = true;
                    }
                    boolean _result = value;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle e0() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.IConnectionManager");
                    this.a.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence int and builds the Bundle with Bundle.CREATOR only when
                    // that int was nonzero; otherwise it returns null.
                    Bundle bundle = (Bundle) IConnectionManager.c_2.a(_reply, Bundle.CREATOR);
                    return bundle;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int Q3() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.IConnectionManager");
                    this.a.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // The int is read after readException, so a failure on the service side
                    // surfaces as an exception instead of a bogus value.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void b() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.IConnectionManager");
                    // Blocks until the service finishes b, so a failure there surfaces as an
                    // exception from readException.
                    this.a.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    // Nullable Parcelable, preceded by a presence flag
    class c_2 {
        /**
         * Works the same way as the helper in IConnectionListener: 0 means null, and a nonzero
         * value means the object's fields follow.
         */
        private static <T> T c(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        /**
         * The order of writing 1 and then the object must match c; writing the object without the
         * marker would shift every later read.
         */
        private static <T extends Parcelable> void d(Parcel out, T val, int parcelableFlags) {
            if (val != null) {
                out.writeInt(1);
                val.writeToParcel(out, parcelableFlags);
                return;
            }
            out.writeInt(0);
        }

        static Object a(Parcel in, Parcelable.Creator creator) {
            return c(in, creator);
        }

        static void b(Parcel out, Parcelable val, int parcelableFlags) {
            d(out, val, parcelableFlags);
        }
    }

    /**
     * Default with fixed answers: x0 gives false, e0 gives null, Q3 gives 0, b does nothing, and
     * asBinder returns null.
     */
    public static class a_2 implements IConnectionManager {
        @Override
        public boolean x0() throws RemoteException {
            return false;
        }

        @Override
        public Bundle e0() throws RemoteException {
            return null;
        }

        @Override
        public int Q3() throws RemoteException {
            return 0;
        }

        @Override
        public void b() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
