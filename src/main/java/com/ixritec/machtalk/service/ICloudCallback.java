/*
 * Binder interface the ":CloudService" process calls back on in the app process, written in the
 * form AIDL generates: CloudCallbackStub is the local side, its Proxy the remote one.
 */
package com.ixritec.machtalk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service process reaches the app through these three calls; each maps to one transaction code
 * in the stub.
 */
public interface ICloudCallback extends IInterface {
    void onNotify(String message) throws RemoteException;

    void onMessage(Message msg) throws RemoteException;

    void onError(int errorCode, String errorMessage) throws RemoteException;

    /**
     * Subclasses implement the three methods; onTransact turns each incoming transaction into one
     * of those calls.
     */
    abstract class CloudCallbackStub extends Binder implements ICloudCallback {
        private static final String DESCRIPTOR = "com.ixritec.machtalk.service.ICloudCallback";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; Proxy sends and onTransact
         * expects the same three numbers, so both must change together.
         */
        static final int TRANSACTION_onNotify = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;

        public CloudCallbackStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it when the
            // binder is used in its own process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a binder from this process yields the stub itself with no marshalling,
         * and any other binder is wrapped in a Proxy.
         */
        public static ICloudCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICloudCallback) {
                return (ICloudCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface the binder implements; it is answered
            // with the descriptor and needs no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onNotify:
                    // enforceInterface checks the token the Proxy wrote first, so a parcel meant
                    // for another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onNotify(data.readString());
                    break;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int flags presence: 0 means null and anything else means a Message
                    // follows, the same layout Proxy.onMessage writes.
                    onMessage(data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt(), data.readString());
                    break;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // An empty reply without an exception lets the Proxy's readException return normally.
            reply.writeNoException();
            return true;
        }

        /**
         * Used when the callback lives in another process: each method writes the token and its
         * arguments and sends them as one transaction.
         */
        private static class Proxy implements ICloudCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onNotify(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(message);
                call(TRANSACTION_onNotify, data);
            }

            @Override
            public void onMessage(Message msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Writes 1 followed by the Message's own fields, or just 0 for null, matching what
                // the stub reads.
                if (msg != null) {
                    data.writeInt(1);
                    msg.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_onMessage, data);
            }

            @Override
            public void onError(int errorCode, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(errorCode);
                data.writeString(errorMessage);
                call(TRANSACTION_onError, data);
            }

            /**
             * Flags 0 make the call synchronous, so it returns only after the other side has
             * handled it, and readException rethrows an exception that side reported; the finally
             * block recycles both parcels even when transact fails, so the data parcel belongs to
             * this method once passed in.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
