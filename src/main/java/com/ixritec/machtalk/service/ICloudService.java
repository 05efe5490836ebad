/*
 * Binder interface of CloudService, which runs in the ":CloudService" process, written in the form
 * AIDL generates: CloudServiceStub is the service's side and asInterface hands a client either the
 * stub itself (same process) or a Proxy that marshals each call for the other process.
 */
package com.ixritec.machtalk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixritec.machtalk.bean.export.User;

/**
 * Twenty-two methods, each paired with one transaction code in the stub; arguments and results
 * travel as Parcel values.
 */
public interface ICloudService extends IInterface {
    void registerCallback(ICloudCallback cb) throws RemoteException;

    void unregisterCallback(ICloudCallback cb) throws RemoteException;

    void loginUser(User user, int loginReason) throws RemoteException;

    boolean takeUnsubscribeState() throws RemoteException;

    void setBackground(boolean background) throws RemoteException;

    void login(String userName, String password) throws RemoteException;

    User getUser() throws RemoteException;

    void enterBackground() throws RemoteException;

    void enterForeground() throws RemoteException;

    void disconnect() throws RemoteException;

    void shutdown() throws RemoteException;

    void requestServerClose() throws RemoteException;

    void setDevicePassword(String dsn, String pin) throws RemoteException;

    void sendMessage(String message) throws RemoteException;

    void removeDevicePassword(String dsn) throws RemoteException;

    boolean isConnecting() throws RemoteException;

    boolean isOnline() throws RemoteException;

    void updatePassword(String password) throws RemoteException;

    void setServerUrl(String loginAddr) throws RemoteException;

    void closeDevice(String dsn) throws RemoteException;

    void bindDevice(String dsn, String password, int throughputMode) throws RemoteException;

    int queryState(String dsn) throws RemoteException;

    /**
     * The service side of the binder: a subclass implements the methods and onTransact dispatches
     * each transaction to them.
     */
    abstract class CloudServiceStub extends Binder implements ICloudService {
        private static final String DESCRIPTOR = "com.ixritec.machtalk.service.ICloudService";
        /**
         * Codes run from +0 to +21 in declaration order; the range check in onTransact takes
         * TRANSACTION_queryState as the highest, so a new method needs a code after it and that
         * bound moved with it.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_loginUser = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_takeUnsubscribeState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setBackground = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getUser = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_enterBackground = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_enterForeground = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 10;
        /**
         * Carried by requestServerClose; the constant's name differs from the method it dispatches
         * to.
         */
        static final int TRANSACTION_requestStopNotice = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setDevicePassword = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_removeDevicePassword = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_isConnecting = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_isOnline = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_updatePassword = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setServerUrl = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_closeDevice = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_bindDevice = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_queryState = IBinder.FIRST_CALL_TRANSACTION + 21;

        public CloudServiceStub() {
            // Registers the stub under DESCRIPTOR so that asInterface, called in the same process,
            // finds it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; in the service's own process the stub is returned and calls are plain
         * Java calls, while from another process a Proxy marshals each of them.
         */
        public static ICloudService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICloudService) {
                return (ICloudService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Arguments and the result travel as Parcel values, in the order the method declares them.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the twenty-two go to Binder's own onTransact before any interface
            // check.
            if (code < IBinder.FIRST_CALL_TRANSACTION || code > TRANSACTION_queryState) {
                return super.onTransact(code, data, reply, flags);
            }
            // A single token check covers every method code.
            data.enforceInterface(DESCRIPTOR);
            // readValue needs a class loader to find User's CREATOR; the stub's own loader is
            // used.
            ClassLoader loader = getClass().getClassLoader();
            // Stays null for void methods; writeValue(null) still writes a null entry, which the
            // Proxy reads back and void callers drop.
            Object result = null;
            switch (code) {
                case TRANSACTION_registerCallback:
                    // The callback arrives as a bare IBinder, since Proxy.call writes asBinder()
                    // for IInterface arguments; asInterface wraps it again, giving the callback
                    // stub itself in the same process and a callback Proxy otherwise.
                    registerCallback(ICloudCallback.CloudCallbackStub.asInterface((IBinder) data.readValue(loader)));
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(ICloudCallback.CloudCallbackStub.asInterface((IBinder) data.readValue(loader)));
                    break;
                case TRANSACTION_loginUser:
                    // readValue returns boxed values; casting to Integer or Boolean unboxes them,
                    // and the Proxy's autoboxed primitives make them non-null.
                    loginUser((User) data.readValue(loader), (Integer) data.readValue(loader));
                    break;
                case TRANSACTION_takeUnsubscribeState:
                    // Boolean and Integer results are boxed into result and written by writeValue
                    // at the end.
                    result = takeUnsubscribeState();
                    break;
                case TRANSACTION_setBackground:
                    setBackground((Boolean) data.readValue(loader));
                    break;
                case TRANSACTION_login:
                    login((String) data.readValue(loader), (String) data.readValue(loader));
                    break;
                case TRANSACTION_getUser:
                    result = getUser();
                    break;
                case TRANSACTION_enterBackground:
                    enterBackground();
                    break;
                case TRANSACTION_enterForeground:
                    enterForeground();
                    break;
                case TRANSACTION_disconnect:
                    disconnect();
                    break;
                case TRANSACTION_shutdown:
                    shutdown();
                    break;
                case TRANSACTION_requestStopNotice:
                    requestServerClose();
                    break;
                case TRANSACTION_setDevicePassword:
                    // Arguments are read in the order the Proxy wrote them; swapping the two reads
                    // would swap dsn and pin.
                    setDevicePassword((String) data.readValue(loader), (String) data.readValue(loader));
                    break;
                case TRANSACTION_sendMessage:
                    sendMessage((String) data.readValue(loader));
                    break;
                case TRANSACTION_removeDevicePassword:
                    removeDevicePassword((String) data.readValue(loader));
                    break;
                case TRANSACTION_isConnecting:
                    result = isConnecting();
                    break;
                case TRANSACTION_isOnline:
                    result = isOnline();
                    break;
                case TRANSACTION_updatePassword:
                    updatePassword((String) data.readValue(loader));
                    break;
                case TRANSACTION_setServerUrl:
                    setServerUrl((String) data.readValue(loader));
                    break;
                case TRANSACTION_closeDevice:
                    closeDevice((String) data.readValue(loader));
                    break;
                case TRANSACTION_bindDevice:
                    // Example: bindDevice("d", "p", 2) arrives as "d", "p" and Integer 2, read in
                    // that order, and the last is unboxed to the int throughputMode.
                    bindDevice((String) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader));
                    break;
                case TRANSACTION_queryState:
                    result = queryState((String) data.readValue(loader));
                    break;
            }
            // The no-exception marker goes before the result, the order in which Proxy.call reads
            // them.
            reply.writeNoException();
            reply.writeValue(result);
            return true;
        }

        /**
         * Client side for a service binder in another process; every method funnels into call with
         * its code and arguments.
         */
        private static class Proxy implements ICloudService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ICloudCallback cb) throws RemoteException {
                // The ICloudCallback is turned into its binder inside call.
                call(TRANSACTION_registerCallback, cb);
            }

            @Override
            public void unregisterCallback(ICloudCallback cb) throws RemoteException {
                call(TRANSACTION_unregisterCallback, cb);
            }

            @Override
            public void loginUser(User user, int loginReason) throws RemoteException {
                call(TRANSACTION_loginUser, user, loginReason);
            }

            @Override
            public boolean takeUnsubscribeState() throws RemoteException {
                // The stub always writes a Boolean for this code, so the cast and unboxing have a
                // value; if the other side reported an exception, readException throws before this
                // cast is reached.
                return (Boolean) call(TRANSACTION_takeUnsubscribeState);
            }

            @Override
            public void setBackground(boolean background) throws RemoteException {
                call(TRANSACTION_setBackground, background);
            }

            @Override
            public void login(String userName, String password) throws RemoteException {
                call(TRANSACTION_login, userName, password);
            }

            @Override
            public User getUser() throws RemoteException {
                // The User comes back through its CREATOR, found with the loader that call passes
                // to readValue.
                return (User) call(TRANSACTION_getUser);
            }

            @Override
            public void enterBackground() throws RemoteException {
                call(TRANSACTION_enterBackground);
            }

            @Override
            public void enterForeground() throws RemoteException {
                call(TRANSACTION_enterForeground);
            }

            @Override
            public void disconnect() throws RemoteException {
                call(TRANSACTION_disconnect);
            }

            @Override
            public void shutdown() throws RemoteException {
                call(TRANSACTION_shutdown);
            }

            @Override
            public void requestServerClose() throws RemoteException {
                call(TRANSACTION_requestStopNotice);
            }

            @Override
            public void setDevicePassword(String dsn, String pin) throws RemoteException {
                call(TRANSACTION_setDevicePassword, dsn, pin);
            }

            @Override
            public void sendMessage(String message) throws RemoteException {
                call(TRANSACTION_sendMessage, message);
            }

            @Override
            public void removeDevicePassword(String dsn) throws RemoteException {
                call(TRANSACTION_removeDevicePassword, dsn);
            }

            @Override
            public boolean isConnecting() throws RemoteException {
                return (Boolean) call(TRANSACTION_isConnecting);
            }

            @Override
            public boolean isOnline() throws RemoteException {
                return (Boolean) call(TRANSACTION_isOnline);
            }

            @Override
            public void updatePassword(String password) throws RemoteException {
                call(TRANSACTION_updatePassword, password);
            }

            @Override
            public void setServerUrl(String loginAddr) throws RemoteException {
                call(TRANSACTION_setServerUrl, loginAddr);
            }

            @Override
            public void closeDevice(String dsn) throws RemoteException {
                call(TRANSACTION_closeDevice, dsn);
            }

            @Override
            public void bindDevice(String dsn, String password, int throughputMode) throws RemoteException {
                call(TRANSACTION_bindDevice, dsn, password, throughputMode);
            }

            @Override
            public int queryState(String dsn) throws RemoteException {
                // The Integer written by the stub for queryState is unboxed to int.
                return (Integer) call(TRANSACTION_queryState, dsn);
            }

            /**
             * Varargs box each primitive (int to Integer, boolean to Boolean), so writeValue tags
             * each with its type and the stub's readValue returns the same boxed type.
             */
            private Object call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first; the stub's enforceInterface checks it before reading
                    // any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        // An IInterface cannot be written as a value, so its binder is sent
                        // instead, and the stub reads an IBinder back.
                        data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                    }
                    // Flags 0 make this a synchronous call that waits for the reply.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    // Void methods read back the null result the stub wrote; the others get their
                    // boxed or Parcelable value, decoded with this class's loader.
                    return reply.readValue(getClass().getClassLoader());
                } finally {
                    // Both parcels are recycled on every path, including a thrown RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
