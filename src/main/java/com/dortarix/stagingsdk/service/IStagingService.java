/*
 * Defines the cross-process contract for the staging service and the Binder code that carries it.
 * Stub is the server side: a subclass supplies the methods, and onTransact decodes each incoming
 * Parcel by transaction code, checks the interface token, calls the method and writes the reply.
 * Proxy is the client side: each method writes the token and arguments, makes a synchronous
 * transact, then reads the status and the result in the same order Stub wrote them. asInterface
 * chooses between the local object and a Proxy, a process-wide default implementation can answer
 * when the remote does not handle a call, and Default supplies empty answers.
 */
package com.dortarix.stagingsdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IStagingService extends IInterface {
    /**
     * Server-side base class. The constructor registers this object under DESCRIPTOR, so
     * queryLocalInterface in the same process finds it and no proxy is needed.
     */
    abstract class Stub extends Binder implements IStagingService {
        /**
         * Wire codes are offsets from FIRST_CALL_TRANSACTION. Client and server must number
         * methods identically, so inserting or reordering an entry changes the protocol for any
         * peer built with the old numbering.
         */
        static final int TRANSACTION_getCurrent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getTotal = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getExceptions = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setFlags = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setCommands = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_execute = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_setActivityResult = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getServiceCapabilities = (IBinder.FIRST_CALL_TRANSACTION + 9);
        /**
         * Interface token. Every proxy call writes it first and every stub case checks it, so it
         * must match exactly on both sides.
         */
        private static final String DESCRIPTOR = "com.dortarix.stagingsdk.service.IStagingService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the Stub itself when it lives in this process, so
         * calls are direct with no parcelling. Any other binder is wrapped in a new Proxy.
         */
        public static IStagingService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStagingService))) {
                return ((IStagingService) iin);
            }
            return new IStagingService.Stub.Proxy(obj);
        }

        /**
         * Stores the fallback in a static field shared by every Proxy in the process. A second
         * call throws even if the earlier value was the same object, and a null argument returns
         * false and leaves the field unset.
         */
        public static boolean setDefaultImpl(IStagingService impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IStagingService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor before any token check, so a
            // peer can ask which interface this binder implements.
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_getCurrent: {
                    // enforceInterface throws SecurityException when the caller wrote a different
                    // interface token, so no method runs for a mismatched client.
                    data.enforceInterface(descriptor);
                    int _result = this.getCurrent();
                    // The no-exception header must come before the result, because the proxy's
                    // readException consumes it before reading the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTotal: {
                    data.enforceInterface(descriptor);
                    int _result = this.getTotal();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getExceptions: {
                    data.enforceInterface(descriptor);
                    List<NamedException> _result = this.getExceptions();
                    reply.writeNoException();
                    // NamedException must be Parcelable. The proxy rebuilds the list with
                    // createTypedArrayList using NamedException.CREATOR, matching this write.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_setCallback: {
                    data.enforceInterface(descriptor);
                    IStagingServiceCallback _arg0;
                    // The incoming binder is wrapped as a callback through that interface's
                    // asInterface, so a null binder becomes a null callback.
                    _arg0 = IStagingServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFlags: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.setFlags(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCommands: {
                    data.enforceInterface(descriptor);
                    String[] _arg0;
                    // createStringArray mirrors writeStringArray on the proxy side, so a null
                    // array arrives as null.
                    _arg0 = data.createStringArray();
                    this.setCommands(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_execute: {
                    data.enforceInterface(descriptor);
                    // The reply is written only after execute returns, so a remote caller waits
                    // for the whole run to finish.
                    this.execute();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(descriptor);
                    this.cancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setActivityResult: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.setActivityResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServiceCapabilities: {
                    data.enforceInterface(descriptor);
                    String[] _result = this.getServiceCapabilities();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which handles the system codes and
                    // otherwise returns false; that false makes the proxy's transact return false.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation that marshals each call into a Parcel and sends it to
         * mRemote.
         */
        private static class Proxy implements IStagingService {
            /**
             * Static fallback shared by all proxies in the process and set only through
             * Stub.setDefaultImpl. A proxy uses it only when transact returns false.
             */
            public static IStagingService sDefaultImpl;
            private IBinder mRemote;

            /**
             * Holds the remote binder that every transact call in this class goes through.
             */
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
            public int getCurrent() throws RemoteException {
                // Both parcels come from a pool through obtain. The finally block recycles them
                // even when transact or readException throws, returning them to that pool.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way synchronous call, so this thread blocks until
                    // the stub writes its reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrent,
                            _data, _reply, 0);
                    // transact returns false when the remote did not handle the code. If a default
                    // implementation is registered, the answer comes from it locally instead.
                    if (!_status
                            && (IStagingService.Stub.getDefaultImpl() != null)) {
                        return IStagingService.Stub.getDefaultImpl().getCurrent();
                    }
                    // readException reads the status header written by writeNoException, and
                    // rethrows if the remote reported an exception instead of a result.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getTotal() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getTotal,
                            _data, _reply, 0);
                    if (!_status
                            && (IStagingService.Stub.getDefaultImpl() != null)) {
                        return IStagingService.Stub.getDefaultImpl().getTotal();
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<NamedException> getExceptions() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<NamedException> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getExceptions,
                            _data, _reply, 0);
                    if (!_status
                            && (IStagingService.Stub.getDefaultImpl() != null)) {
                        return IStagingService.Stub.getDefaultImpl().getExceptions();
                    }
                    _reply.readException();
                    // Reads the list back with the same typed-list layout the stub used in
                    // writeTypedList.
                    _result = _reply.createTypedArrayList(NamedException.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setCallback(IStagingServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, and the stub turns that back into
                    // a null callback.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder())
                            : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setFlags(int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flags);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setFlags, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setFlags(flags);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCommands(String[] commands) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(commands);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCommands, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setCommands(commands);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void execute() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Because the stub replies only after the run ends, this call blocks the
                    // calling thread for every command in the batch.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().execute();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().cancel();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setActivityResult(int requestCode, int resultCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The two ints are written in the order the stub reads them, request code then
                    // result code.
                    _data.writeInt(requestCode);
                    _data.writeInt(resultCode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setActivityResult, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setActivityResult(requestCode, resultCode);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String[] getServiceCapabilities() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getServiceCapabilities,
                            _data, _reply, 0);
                    if (!_status
                            && (IStagingService.Stub.getDefaultImpl() != null)) {
                        return IStagingService.Stub.getDefaultImpl().getServiceCapabilities();
                    }
                    _reply.readException();
                    // Reads the array written by writeStringArray on the server side.
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Every method declares RemoteException because a proxy call can fail in the Binder transport
     * even when the server's own method cannot.
     */
    public int getCurrent() throws RemoteException;

    public int getTotal() throws RemoteException;

    public List<NamedException> getExceptions() throws RemoteException;

    public void setCallback(IStagingServiceCallback callback) throws RemoteException;

    public void setFlags(int flags) throws RemoteException;

    public void setCommands(String[] commands) throws RemoteException;

    public void execute() throws RemoteException;

    public void cancel() throws RemoteException;

    public void setActivityResult(int requestCode, int resultCode) throws RemoteException;

    String[] getServiceCapabilities() throws RemoteException;

    /**
     * Returns zero or null from each query and does nothing for each command. asBinder returns
     * null, so there is no binder to send across processes.
     */
    class Default implements IStagingService {
        @Override
        public int getCurrent() throws RemoteException {
            return 0;
        }

        @Override
        public int getTotal() throws RemoteException {
            return 0;
        }

        @Override
        public List<NamedException> getExceptions() throws RemoteException {
            return null;
        }

        @Override
        public void setCallback(IStagingServiceCallback callback) throws RemoteException {

        }

        @Override
        public void setFlags(int flags) throws RemoteException {

        }

        @Override
        public void setCommands(String[] commands) throws RemoteException {

        }

        @Override
        public void execute() throws RemoteException {

        }

        @Override
        public void cancel() throws RemoteException {

        }

        @Override
        public void setActivityResult(int requestCode, int resultCode) throws RemoteException {

        }

        @Override
        public String[] getServiceCapabilities() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
