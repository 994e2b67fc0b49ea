/*
 * Defines a Binder callback through which one process reports command progress, overall progress,
 * added commands, an error and completion to another, and asks it to start an activity for a
 * result. A holder of an IBinder calls Stub.asInterface. That returns the implementing object
 * itself when it lives in the same process, and otherwise a Proxy. Each Proxy method writes the
 * interface token and its arguments into a Parcel and makes a blocking transact with a numbered
 * code. Stub.onTransact on the receiving side checks the token, reads the arguments back in the
 * same order and calls the matching method.
 */
package com.dortarix.stagingsdk.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStagingServiceCallback extends IInterface {
    /**
     * Receiving-side base class: an implementation extends Stub, supplies the six methods and
     * hands itself out as an IBinder, and onTransact routes each incoming code to one of those
     * methods.
     */
    abstract class Stub extends Binder implements IStagingServiceCallback {
        /**
         * Proxy and onTransact must agree on these numbers, so changing or reordering them breaks
         * calls between two sides built with different values.
         */
        static final int TRANSACTION_onCommandProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onGlobalProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onCommandsAdded = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startActivityForResult = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onCompleted = (IBinder.FIRST_CALL_TRANSACTION + 5);
        /**
         * Every Proxy call writes this string as the interface token, and onTransact checks it;
         * attachInterface also registers the Stub under it so queryLocalInterface can find it.
         */
        private static final String DESCRIPTOR = "com.dortarix.stagingsdk.service.IStagingServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null rather than a Proxy around nothing.
         */
        public static IStagingServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder is a Stub in this process, so calls go straight
            // to it without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStagingServiceCallback))) {
                return ((IStagingServiceCallback) iin);
            }
            return new IStagingServiceCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the system's descriptor query; answering with the
            // descriptor lets a caller check which interface this binder serves.
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_onCommandProgress: {
                    // enforceInterface rejects a parcel whose leading token is not this
                    // descriptor, so data meant for another interface is never read as these
                    // arguments.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // Arguments must be read in exactly the order Proxy wrote them: progress, then
                    // message, then subTitle; a different order would misread the strings.
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.onCommandProgress(_arg0, _arg1, _arg2);
                    // writeNoException marks the reply as successful, so the caller's
                    // readException returns instead of throwing.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGlobalProgress: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.onGlobalProgress(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCommandsAdded: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // Read order is index, then total, matching Proxy.onCommandsAdded.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onCommandsAdded(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startActivityForResult: {
                    data.enforceInterface(descriptor);
                    Intent _arg0;
                    // A leading int says whether an Intent follows: 0 means the caller passed
                    // null, and any other value means the Intent's fields come next, mirroring the
                    // 1 or 0 that Proxy writes.
                    if ((0 != data.readInt())) {
                        _arg0 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    // requestCode follows the Intent's data, so it can only be read after the
                    // Intent, if present, has been consumed.
                    _arg1 = data.readInt();
                    this.startActivityForResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(descriptor);
                    this.onError();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCompleted: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onCompleted(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side used when the callback lives in another process; each method becomes one
         * synchronous round trip through mRemote.
         */
        private static class Proxy implements IStagingServiceCallback {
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
            public void onCommandProgress(int progress, String message, String subTitle) throws RemoteException {
                // Both parcels come from a shared pool and are recycled in finally, so they go
                // back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    _data.writeString(message);
                    _data.writeString(subTitle);
                    // Flag 0 makes the call blocking: it returns only after the remote onTransact
                    // has run and written its reply.
                    mRemote.transact(Stub.TRANSACTION_onCommandProgress, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply; after
                    // writeNoException it does nothing.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGlobalProgress(int progress, String message, String subTitle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    _data.writeString(message);
                    _data.writeString(subTitle);
                    mRemote.transact(Stub.TRANSACTION_onGlobalProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCommandsAdded(int index, int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    _data.writeInt(total);
                    mRemote.transact(Stub.TRANSACTION_onCommandsAdded, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null Intent is sent as a lone 0 with no Intent data, and a non-null one as
                    // 1 followed by the Intent.
                    if ((intent != null)) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(requestCode);
                    mRemote.transact(Stub.TRANSACTION_startActivityForResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent, since onError takes no arguments.
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCompleted(int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(total);
                    mRemote.transact(Stub.TRANSACTION_onCompleted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Called through a Proxy, each of these can throw RemoteException, for example when the other
     * process has died.
     */
    public void onCommandProgress(int progress, String message, String subTitle) throws RemoteException;

    public void onGlobalProgress(int progress, String message, String subTitle) throws RemoteException;

    public void onCommandsAdded(int index, int total) throws RemoteException;

    /**
     * intent may be null; it travels with a presence flag, so the receiver gets null back.
     */
    public void startActivityForResult(Intent intent, int requestCode) throws RemoteException;

    public void onError() throws RemoteException;

    public void onCompleted(int total) throws RemoteException;
}
