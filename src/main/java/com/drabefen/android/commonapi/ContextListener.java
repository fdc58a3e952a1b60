/*
 * Defines a binder callback contract for context events and the plumbing that carries it between
 * processes. A caller holding a remote IBinder gets a Proxy from asInterface. Each Proxy method
 * writes the interface token and its arguments into a Parcel and sends a one-way transaction. On
 * the receiving side, the stub's onTransact checks that token, reads the arguments back in the
 * same order and calls the matching abstract method. Both sides must agree on the transaction
 * codes and field order; the nested parcel helper gives them a shared format for a Bundle that may
 * be null.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ContextListener extends IInterface {
    /**
     * Token written first in every outgoing call and checked on arrival; it is also the key under
     * which a stub registers itself, so asInterface can find a same-process object. Changing it on
     * only one side makes every call fail the token check.
     */
    String DESCRIPTOR = "com.drabefen.android.commonapi.IContextListener";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class ContextListenerStub extends Binder implements ContextListener {

        /**
         * Construct the stub at attach it to the interface.
         */
        public ContextListenerStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface on this binder
            // return it, so asInterface in the same process skips the proxy and calls methods
            // directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.drabefen.android.commonapi.IContextListener
         * interface, generating a proxy if needed.
         */
        public static ContextListener asInterface(IBinder obj) {
            // A null binder yields a null listener, not a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the attached object only for a binder living in this
            // process; the instanceof check falls back to a proxy if something else was registered
            // under the same token.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ContextListener))) {
                return ((ContextListener) iin);
            }
            // Remote binder: every call goes through the Proxy, which marshals it into a
            // transaction.
            return new ContextListener.ContextListenerStub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call transaction, known or not, must carry this interface's token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // INTERFACE_TRANSACTION lies outside the call range, so it skips the token check;
                // it answers with the descriptor so a peer can ask which interface this binder
                // serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onContextUpdate: {
                    int _arg0;
                    _arg0 = data.readInt();
                    Bundle _arg1;
                    // The Bundle is preceded by a presence int, so a null context sent by the
                    // proxy arrives here as null rather than as an empty Bundle.
                    _arg1 = (Bundle) ContextListenerParcelHelper.readParcelable(data, Bundle.CREATOR);
                    // No reply is written, matching the proxy, which sends every call one-way with
                    // a null reply parcel.
                    this.onContextUpdate(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onContextRemoved: {
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onContextRemoved(_arg0);
                    return true;
                }
                case TRANSACTION_onContextReset: {
                    this.onContextReset();
                    return true;
                }
                case TRANSACTION_onContextClosed: {
                    this.onContextClosed();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder, which handles its own system
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and the proxy and onTransact both look
         * them up through these names. A call therefore reaches the right method only if both
         * processes use the same values.
         */
        static final int TRANSACTION_onContextUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onContextRemoved = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onContextReset = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onContextClosed = (IBinder.FIRST_CALL_TRANSACTION + 3);

        private static class Proxy implements ContextListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onContextUpdate(int requestedDetainer, Bundle context) throws RemoteException {
                // Parcel layout: token, requestedDetainer, then either 1 followed by the Bundle's
                // fields or a lone 0 for null; onTransact reads these in exactly this order. The
                // finally block recycles the pooled parcel even when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestedDetainer);
                    ContextListenerParcelHelper.writeParcelable(_data, context, 0);
                    // FLAG_ONEWAY makes transact return without waiting for the listener to run,
                    // which is why no reply parcel is obtained.
                    mRemote.transact(TRANSACTION_onContextUpdate, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onContextRemoved(int requestedDetainer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestedDetainer);
                    mRemote.transact(TRANSACTION_onContextRemoved, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onContextReset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onContextReset, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onContextClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onContextClosed, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

    /**
     * Helper class to obtain instances of com.drabefen.android.commonapi.IContextListener with
     * empty implementations of the interface methods.
     */
    public static class ContextListenerNoOp implements ContextListener {
        @Override
        public IBinder asBinder() {
            // No binder backs this object, so it cannot be handed to another process; code that
            // needs asBinder must handle null.
            return null;
        }

        @Override
        public void onContextUpdate(int requestedDetainer, Bundle context) throws RemoteException {
            /* No-op */
        }

        @Override
        public void onContextRemoved(int requestedDetainer) throws RemoteException {
            /* No-op */
        }

        @Override
        public void onContextClosed() throws RemoteException {
            /* No-op */
        }

        @Override
        public void onContextReset() throws RemoteException {
            /* No-op */
        }

    }

    void onContextUpdate(int requestedDetainer, Bundle context) throws RemoteException;

    void onContextRemoved(int requestedDetainer) throws RemoteException;

    void onContextReset() throws RemoteException;

    void onContextClosed() throws RemoteException;

    /**
     * Shared encoding for a nullable Parcelable: an int marker 1 followed by the object's own
     * fields, or a single 0 for null.
     */
    class ContextListenerParcelHelper {

        static private <T> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            // Any nonzero marker counts as present; the creator then consumes exactly the fields
            // that writeToParcel produced.
            if (0 != in.readInt()) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        static private <T extends Parcelable> void writeNullableParcelable(Parcel out, T value, int flags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * The raw Creator lets callers pass Bundle.CREATOR and cast the Object result; that cast
         * must match the creator's type.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        static Object readParcelable(Parcel in, Parcelable.Creator creator) {
            return readNullableParcelable(in, creator);
        }

        static void writeParcelable(Parcel out, Parcelable value, int pcl) {
            writeNullableParcelable(out, value, pcl);
        }

    }
}
