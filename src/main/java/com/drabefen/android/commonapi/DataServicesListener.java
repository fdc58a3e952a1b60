/*
 * Defines a binder callback contract for data-service events and the machinery that carries it
 * between processes. asInterface gives callers either the local stub or a Proxy around a remote
 * binder. Each Proxy method serializes its arguments behind the interface token and sends them as
 * a one-way transaction. The stub's onTransact verifies the token, reads the fields back in the
 * same order and dispatches to the abstract method. Booleans travel as ints. Nullable Bundles and
 * Bundle lists use the nested helper's marker format, which must match what the stub reads.
 */
package com.drabefen.android.commonapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface DataServicesListener extends IInterface {
    /**
     * Token prefixed to every call and verified by onTransact; it is also the key that asInterface
     * uses to detect a same-process stub.
     */
    String DESCRIPTOR = "com.drabefen.android.commonapi.IDataServicesListener";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class DataServicesListenerStub extends Binder implements DataServicesListener {

        /**
         * Construct the stub at attach it to the interface.
         */
        public DataServicesListenerStub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface on this binder hand back the
            // object itself, avoiding marshalling for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.drabefen.android.commonapi.IDataServicesListener
         * interface, generating a proxy if needed.
         */
        public static DataServicesListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // The attached object is returned only for a local binder; the instanceof check sends
            // anything registered under the same token that is not this interface through the
            // proxy instead.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DataServicesListener))) {
                return ((DataServicesListener) iin);
            }
            // Remote binder: calls are wrapped by the Proxy and sent as transactions.
            return new DataServicesListener.DataServicesListenerStub.Proxy(obj);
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
                // This code is outside the call range and skips the token check; it lets a peer
                // ask which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDataList: {
                    List<Bundle> _arg0;
                    // createTypedArrayList reads the count written by writeNullableTypedList,
                    // returns null for -1, and checks each element's presence marker. For example,
                    // a list sent as [bundle, null] arrives as [bundle, null].
                    _arg0 = data.createTypedArrayList(Bundle.CREATOR);
                    this.onDataList(_arg0);
                    return true;
                }
                case TRANSACTION_onDataEnabled: {
                    int _arg0;
                    _arg0 = data.readInt();
                    boolean _arg1;
                    // Any nonzero int reads as true, while the proxy only ever writes 1 or 0.
                    _arg1 = (0 != data.readInt());
                    this.onDataEnabled(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onDataStatus: {
                    int _arg0;
                    // Fields are read in the proxy's write order: provider, then detainer, then
                    // the flag. The local names are numbered out of read order, but the call
                    // passes them in parameter order.
                    _arg0 = data.readInt();

                    int _arg2;
                    _arg2 = data.readInt();

                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    this.onDataStatus(_arg0, _arg2, _arg1);
                    return true;
                }
                // Five fields in the proxy's order: provider, detainer, availability flag, flags
                // and priority. Reading them in any other order would silently shift the values.
                case TRANSACTION_onDataChanged: {
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    this.onDataChanged(_arg0, _arg1, _arg2, _arg3, _arg4);
                    return true;
                }
                case TRANSACTION_onDataUpdate: {
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    Bundle _arg3;
                    // A presence marker precedes the Bundle, so a null data argument on the
                    // sending side arrives as null here.
                    _arg3 = (Bundle) DataServicesListenerParcelHelper.readParcelable(data, Bundle.CREATOR);
                    this.onDataUpdate(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
                default: {
                    // Unrecognised codes go to Binder, which serves its own system transactions
                    // and returns false otherwise.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The numbering is not in declaration order: onDataStatus is offset 3 and onDataChanged is
         * offset 2. Both sides resolve codes through these names, so the mapping holds only while
         * the two processes share these values. A mismatch would route a call to the wrong method
         * and misread its fields.
         */
        static final int TRANSACTION_onDataList = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDataEnabled = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDataStatus = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onDataChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onDataUpdate = (IBinder.FIRST_CALL_TRANSACTION + 4);

        private static class Proxy implements DataServicesListener {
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
            public void onDataList(List<Bundle> providerList) throws RemoteException {
                // A null list is sent as count -1; an empty list is sent as count 0 with nothing
                // after it. The finally block recycles the pooled parcel even if transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    DataServicesListenerParcelHelper.writeTypedList(_data, providerList, 0);
                    // One-way: transact returns without waiting for the listener, so no reply
                    // parcel is needed and no result comes back.
                    mRemote.transact(TRANSACTION_onDataList, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDataEnabled(int provider, boolean isEnabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(provider);
                    // Example: isEnabled true goes out as 1 and is read back as true by the
                    // nonzero test in onTransact.
                    _data.writeInt((isEnabled ? 1 : 0));
                    mRemote.transact(TRANSACTION_onDataEnabled, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDataStatus(int provider, int detainer, boolean isAvailable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(provider);
                    // Detainer goes between provider and the flag; the stub reads it second, so
                    // this order must not change on only one side.
                    _data.writeInt(detainer);

                    _data.writeInt((isAvailable ? 1 : 0));
                    mRemote.transact(TRANSACTION_onDataStatus, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDataChanged(int provider, int detainer, boolean isAvailable, int flags, int priority) throws RemoteException {
                // Layout after the token: provider, detainer, flag as 1 or 0, flags, priority,
                // which gives five ints that onTransact reads in this order.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(provider);
                    _data.writeInt(detainer);
                    _data.writeInt((isAvailable ? 1 : 0));
                    _data.writeInt(flags);
                    _data.writeInt(priority);
                    mRemote.transact(TRANSACTION_onDataChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDataUpdate(int provider, int detainer, boolean needsCurrentData, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(provider);
                    _data.writeInt(detainer);
                    _data.writeInt((needsCurrentData ? 1 : 0));
                    // Written as 1 plus the Bundle's fields, or a lone 0 for null, which
                    // readParcelable on the stub side decodes.
                    DataServicesListenerParcelHelper.writeParcelable(_data, data, 0);
                    mRemote.transact(TRANSACTION_onDataUpdate, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

    /**
     * Helper class to obtain instances of
     * com.drabefen.android.commonapi.IDataServicesListener with empty
     * implementations of the interface methods.
     */
    public static class DataServicesListenerNoOp implements DataServicesListener {
        /**
         * No binder backs this object, so asBinder yields null and it cannot be passed to another
         * process.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onDataList(List<Bundle> providerList) throws RemoteException {
            /* No-op */
        }

        @Override
        public void onDataEnabled(int provider, boolean isEnabled) throws RemoteException {
            /* No-op */
        }

        @Override
        public void onDataStatus(int provider, int detainer, boolean isAvailable) throws RemoteException {
            /* No-op */
        }

        @Override
        public void onDataChanged(int provider, int detainer, boolean isAvailable, int flags, int priority) throws RemoteException {
            /* No-op */
        }

        @Override
        public void onDataUpdate(int provider, int detainer, boolean needsCurrentData, Bundle data) throws RemoteException {
            /* No-op */
        }

    }

    void onDataList(List<Bundle> providerList) throws RemoteException;

    void onDataEnabled(int provider, boolean isEnabled) throws RemoteException;

    void onDataStatus(int provider, int detainer, boolean isAvailable) throws RemoteException;

    void onDataChanged(int provider, int detainer, boolean isAvailable, int flags, int priority) throws RemoteException;

    void onDataUpdate(int provider, int detainer, boolean needsCurrentData, Bundle data) throws RemoteException;

    /**
     * Marker-based encodings shared by the proxy's writes and the stub's reads for nullable
     * Parcelables and lists of them.
     */
    class DataServicesListenerParcelHelper {

        static private <T> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            // Any nonzero marker means an object follows; the creator then consumes exactly the
            // fields that writeToParcel wrote.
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
         * Example: the list [a, null] is written as 2, then 1 followed by a's fields, then 0. A
         * null list is written as just -1.
         */
        static private <T extends Parcelable> void writeNullableTypedList(Parcel out, List<T> value, int flags) {
            if (null == value) {
                out.writeInt(-1);
            } else {
                final int N = value.size();
                int i = 0;
                out.writeInt(N);
                while (i < N) {
                    // Each element carries its own presence marker, so null entries survive the
                    // trip in their position.
                    DataServicesListenerParcelHelper.writeNullableParcelable(out, value.get(i), flags);
                    i++;
                }
            }
        }

        /**
         * The raw Creator lets callers pass Bundle.CREATOR and cast the Object result; that cast
         * must agree with the creator's type.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        static Object readParcelable(Parcel in, Parcelable.Creator creator) {
            return readNullableParcelable(in, creator);
        }

        static void writeParcelable(Parcel out, Parcelable value, int pcl) {
            writeNullableParcelable(out, value, pcl);
        }

        /**
         * Entry point used by the proxy; its output is the count-and-marker layout that
         * createTypedArrayList on the stub side expects.
         */
        static <T extends Parcelable> void writeTypedList(Parcel out, List<T> value, int flags) {
            writeNullableTypedList(out, value, flags);
        }

    }
}
