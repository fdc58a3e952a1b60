/*
 * Defines a Binder IPC contract for a service with twelve calls, along with the two sides that
 * carry those calls across processes. A caller turns an IBinder into this interface through b_2.r.
 * When the binder lives in the same process, r hands back the local object; otherwise it wraps the
 * binder in the proxy b_2.a_2. Each proxy method writes the interface token and its arguments into
 * a Parcel, sends them under a fixed transaction code and reads the reply. On the service side,
 * b_2.onTransact reads the same fields in the same order, calls the matching abstract method and
 * writes the result back. The a_2 class at the bottom is an implementation that does nothing.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICommonAPIService extends IInterface {
    /**
     * Descriptor text: the same string is written as the interface token by each proxy call and
     * checked in onTransact, so both ends must agree on it exactly.
     */
    String k = "com.drabefen.android.commonapi.ICommonAPIService";

    /**
     * The eight calls that take a string and a listener share one shape: the listener travels as a
     * strong binder so the service can call back into this process, and the result comes back as a
     * binder that the caller wraps in the matching interface.
     */
    c_2 M2(String value, com.drabefen.android.commonapi.b_2 listener) throws RemoteException;

    h_2 S1(String value, g_2 listener) throws RemoteException;

    l_2 e1(String value, k_2 listener) throws RemoteException;

    j_2 i0(String value, i_2 listener) throws RemoteException;

    t_2 k4(String value, s_2 listener) throws RemoteException;

    n_2 Q2(String value, m_2 listener) throws RemoteException;

    p_2 p3(String value, o_2 listener) throws RemoteException;

    r_2 J3(String value, q_2 listener) throws RemoteException;

    /**
     * n4 follows the same shape on code 5, pairing an IConnectionListener with an
     * IConnectionManager, both declared in this package.
     */
    IConnectionManager n4(String value, IConnectionListener listener) throws RemoteException;

    /**
     * C3 (code 3) and I0 (code 2) return nothing, yet the proxy still waits for a reply, so any
     * exception the service writes is rethrown at the caller.
     */
    void C3(String value) throws RemoteException;

    void I0(String value, int number) throws RemoteException;

    /**
     * X uses code 1 and returns a single int read from the reply.
     */
    int X() throws RemoteException;

    /**
     * Service-side base: a subclass implements the twelve methods and is handed out as the binder.
     * The constants are the transaction codes shared with the proxy, so both sides must use the
     * same numbers; swapping two of them would route calls to the wrong method.
     */
    abstract class b_2 extends Binder implements ICommonAPIService {
        static final int F = 6;
        static final int J = 10;
        static final int I = 9;
        static final int a = 1;
        static final int H = 8;
        static final int K = 11;
        static final int G = 7;
        static final int D = 4;
        static final int E = 5;
        static final int C = 3;
        static final int L = 12;
        static final int B = 2;

        public b_2() {
            // Registers this object under the descriptor so that queryLocalInterface on it returns
            // the object itself, which is what lets r skip the proxy within one process.
            attachInterface(this, "com.drabefen.android.commonapi.ICommonAPIService");
        }

        /**
         * Returns null for a null binder. If the local interface found under the descriptor is not
         * an ICommonAPIService, the instanceof check makes r build a proxy instead of casting it
         * wrongly.
         */
        public static ICommonAPIService r(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.drabefen.android.commonapi.ICommonAPIService");
            if (iin == null || !(iin instanceof ICommonAPIService)) {
                return new b_2.a_2(obj);
            }
            return (ICommonAPIService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the range Binder sets aside for user calls. For those
            // codes the token written by writeInterfaceToken is checked first, and a mismatch
            // throws SecurityException before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.drabefen.android.commonapi.ICommonAPIService");
            }
            // Each case reads arguments in the order the proxy wrote them; the first three cases
            // use literal codes equal to the constants a, B and C.
            switch (code) {
                case 1:
                    int _result = X();
                    // writeNoException goes first so the proxy's readException finds the no-error
                    // marker before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case 2:
                    I0(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    C3(data.readString());
                    reply.writeNoException();
                    return true;
                case D:
                    // The listener arrives as a strong binder and is turned back into its
                    // interface by that type's own r before M2 runs.
                    c_2 _result2 = M2(data.readString(), com.drabefen.android.commonapi.b_2.b_3.r(data.readStrongBinder()));
                    reply.writeNoException();
                    // The returned object is written as a binder, so the caller receives a handle
                    // to it that it can make further calls on.
                    reply.writeStrongInterface(_result2);
                    return true;
                case E:
                    IConnectionManager _result3 = n4(data.readString(), IConnectionListener.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result3);
                    return true;
                case F:
                    h_2 _result4 = S1(data.readString(), g_2.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result4);
                    return true;
                case G:
                    j_2 _result5 = i0(data.readString(), i_2.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result5);
                    return true;
                case H:
                    l_2 _result6 = e1(data.readString(), k_2.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result6);
                    return true;
                case I:
                    n_2 _result7 = Q2(data.readString(), m_2.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result7);
                    return true;
                case J:
                    p_2 _result8 = p3(data.readString(), o_2.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result8);
                    return true;
                case K:
                    r_2 _result9 = J3(data.readString(), q_2.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result9);
                    return true;
                case L:
                    t_2 _result10 = k4(data.readString(), s_2.b_2.r(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongInterface(_result10);
                    return true;
                // This code lies outside the checked range, so no token is required before the
                // descriptor is written back.
                case 1598968902:
                    // descriptor query
                    reply.writeString("com.drabefen.android.commonapi.ICommonAPIService");
                    return true;
                default:
                    // Unknown codes go to Binder's own onTransact, which handles its system
                    // transactions and returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side proxy: it holds the remote binder and turns each interface call into one
         * transact on it.
         */
        private static class a_2 implements ICommonAPIService {
            private IBinder a;

            a_2(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.a;
            }

            public String r() {
                return "com.drabefen.android.commonapi.ICommonAPIService";
            }

            @Override
            public int X() throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so they
                // return to the pool even when transact or readException throws; the int is read
                // inside the try because the reply must not be read after recycling.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    // Flag 0 makes the call block until the service has written its reply.
                    this.a.transact(1, _data, _reply, 0);
                    // Rethrows any exception the service marshalled into the reply; on success it
                    // only consumes the no-error marker.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void I0(String value, int number) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    // Argument order must match the readString then readInt in onTransact case 2,
                    // or the service reads the wrong bytes.
                    _data.writeString(value);
                    _data.writeInt(number);
                    this.a.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void C3(String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    // The named constant C is 3, the same code onTransact handles as case 3.
                    a.transact(b_2.C, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public c_2 M2(String value, com.drabefen.android.commonapi.b_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    // The listener is sent as a strong binder so the service can call back into
                    // it.
                    _data.writeStrongInterface(listener);
                    this.a.transact(b_2.D, _data, _reply, 0);
                    _reply.readException();
                    // The reply carries only a binder, which is wrapped in c_2's interface before
                    // it is returned.
                    c_2 _result = c_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IConnectionManager n4(String value, IConnectionListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    // Code 5 (E). The reply binder becomes an IConnectionManager through
                    // IConnectionManager.b_2.r, which yields a proxy when the manager lives in
                    // another process.
                    a.transact(b_2.E, _data, _reply, 0);
                    _reply.readException();
                    IConnectionManager _result = IConnectionManager.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public l_2 e1(String value, k_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    // Code 8 (H), matching case H on the service side.
                    a.transact(b_2.H, _data, _reply, 0);
                    _reply.readException();
                    l_2 _result = l_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public j_2 i0(String value, i_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    a.transact(b_2.G, _data, _reply, 0);
                    _reply.readException();
                    j_2 _result = j_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public t_2 k4(String value, s_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    // Code 12 (L) is the highest code this interface uses.
                    a.transact(b_2.L, _data, _reply, 0);
                    _reply.readException();
                    t_2 _result = t_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public n_2 Q2(String value, m_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    a.transact(b_2.I, _data, _reply, 0);
                    _reply.readException();
                    n_2 _result = n_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public p_2 p3(String value, o_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    a.transact(b_2.J, _data, _reply, 0);
                    _reply.readException();
                    p_2 _result = p_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public h_2 S1(String value, g_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    a.transact(b_2.F, _data, _reply, 0);
                    _reply.readException();
                    h_2 _result = h_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public r_2 J3(String value, q_2 listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.drabefen.android.commonapi.ICommonAPIService");
                    _data.writeString(value);
                    _data.writeStrongInterface(listener);
                    a.transact(b_2.K, _data, _reply, 0);
                    _reply.readException();
                    r_2 _result = r_2.b_2.r(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every method returns null, 0 or nothing, and asBinder returns null, so
     * writing it with writeStrongInterface would send a null binder.
     */
    public static class a_2 implements ICommonAPIService {
        @Override
        public c_2 M2(String value, com.drabefen.android.commonapi.b_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public h_2 S1(String value, g_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public l_2 e1(String value, k_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public j_2 i0(String value, i_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public t_2 k4(String value, s_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public n_2 Q2(String value, m_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public p_2 p3(String value, o_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public r_2 J3(String value, q_2 listener) throws RemoteException {
            return null;
        }

        @Override
        public IConnectionManager n4(String value, IConnectionListener listener) throws RemoteException {
            return null;
        }

        @Override
        public void C3(String value) throws RemoteException {
        }

        @Override
        public int X() throws RemoteException {
            // Returns a fixed 0 for X.
            return 0;
        }

        @Override
        public void I0(String value, int number) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
