/*
 * Declares the service-side interface the client uses to register for callbacks, start a
 * recording, unregister and ask whether a package is allowed, with a Binder stub and proxy that
 * marshal those calls. startRecord and isAllowed are synchronous: the proxy waits for a reply
 * parcel, rethrows any exception the service wrote and then reads the result. registerCallback and
 * unregisterCallback are one-way, so the proxy returns at once and sees no service error. Booleans
 * cross as the ints 1 and 0, and the callback crosses as a binder that the receiving stub turns
 * back into a ScreenCallback.
 */
package app.screen;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 屏幕观察者
 *
 */
public interface ScreenObserver extends IInterface {

    /**
     * 注册回调
     *
     * @param packageName    客户端的包名，用于识别客户端，方便回调
     * @param screenCallback 客户端的回调接口，供服务端回调客户端
     * @throws RemoteException 调用RMI异常
     */
    public void registerCallback(String packageName, ScreenCallback screenCallback) throws RemoteException;


    /**
     * 开始录制
     *
     * @param dir              目录
     * @param recordDuration   录制时长
     * @return 录制结果代码
     * @throws RemoteException 调用RMI异常
     */
    public int startRecord(String recordTaskId, String dir, int recordDuration, long startRecordTime, boolean isNeedCorrection,
                           boolean isLocal, int continueShotType, String hashAlgorithm) throws RemoteException;

    /**
     * 取消注册
     *
     * @param packageName 客户端的包名，用于识别客户端，方便回调
     * @throws RemoteException 调用RMI异常
     */
    public void unregisterCallback(String packageName) throws RemoteException;

    /**
     * @param packageName 客户端的包名
     * @throws RemoteException 调用RMI异常
     */
    public boolean isAllowed(String packageName) throws RemoteException;

    /**
     * ScreenObserverStub
     */
    public abstract class ScreenObserverStub extends android.os.Binder implements ScreenObserver {
        /**
         * Must match the descriptor of the service binder obtained by the bind; proxies send it
         * and the stub enforces it.
         */
        private static final String DESCRIPTOR = "com.enotary.mobile.screen.IFaXinScreenObserver";
        /**
         * startRecord is offset 0 and isAllowed offset 3; these offsets are the protocol and must
         * match the service's numbering.
         */
        private static final int TRANSACTION_startRecord = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_isAllowed = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub at attach it to the interface.
         */
        public ScreenObserverStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.enotary.mobile.screen.IFaXinScreenObserver
         * interface, generating a proxy if needed.
         */
        public static ScreenObserver asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder in this process yields the stub itself; otherwise calls go through a proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ScreenObserver))) {
                return ((ScreenObserver) iin);
            }
            return new ScreenObserverProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startRecord: {
                    // Reads eight values in the proxy's write order: two strings, an int, a long,
                    // two ints turned into booleans where any non-zero is true, an int and a
                    // string.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    long _arg3;
                    _arg3 = data.readLong();
                    boolean _arg4;
                    _arg4 = (0 != data.readInt());
                    boolean _arg5;
                    _arg5 = (0 != data.readInt());
                    int _arg6 = data.readInt();
                    String _arg7 = data.readString();
                    int _result = this.startRecord(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    // writeNoException comes before the result, so the proxy's readException finds
                    // no error and then reads the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ScreenCallback _arg1;
                    // readStrongBinder yields the client's binder, and asInterface wraps it in a
                    // ScreenCallbackProxy when it comes from another process, so the service can
                    // call the client back.
                    _arg1 = ScreenCallback.ScreenCallbackStub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0, _arg1);
                    // No reply is written, matching the proxy's one-way send.
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.unregisterCallback(_arg0);
                    return true;
                }
                case TRANSACTION_isAllowed: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.isAllowed(_arg0);
                    reply.writeNoException();
                    // The boolean result is sent as 1 or 0, and the proxy treats any non-zero as
                    // true.
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation that RecordServiceClient gets from asInterface on the
         * connected service binder; each method packs its arguments into a pooled Parcel and
         * recycles it in finally.
         */
        public static class ScreenObserverProxy implements ScreenObserver {
            public android.os.IBinder remote;

            public ScreenObserverProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public int startRecord(String recordTaskId, String dir, int recordDuration, long startRecordTime, boolean isNeedCorrection,
                                   boolean isLocal, int continueShotType, String hashAlgorithm) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(recordTaskId);
                    _data.writeString(dir);
                    _data.writeInt(recordDuration);
                    _data.writeLong(startRecordTime);
                    // Booleans are written as 1 or 0 to match the stub's non-zero check.
                    _data.writeInt(((isNeedCorrection) ? (1) : (0)));
                    _data.writeInt(((isLocal) ? (1) : (0)));
                    _data.writeInt(continueShotType);
                    _data.writeString(hashAlgorithm);
                    // Flag 0 makes this a blocking call: the calling thread waits until the
                    // service has replied.
                    remote.transact(TRANSACTION_startRecord, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply before the result
                    // int is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels are recycled even when transact or readException throws;
                    // _result is assigned only on success.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallback(String packageName, ScreenCallback screenCallback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // A null callback is sent as a null binder; otherwise the callback's own
                    // binder, which for a stub is the object itself.
                    _data.writeStrongBinder((((screenCallback != null)) ? (screenCallback.asBinder()) : (null)));
                    // One-way: returns as soon as the call is queued, so a failure on the service
                    // side is not reported here.
                    remote.transact(TRANSACTION_registerCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(String packageName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    remote.transact(TRANSACTION_unregisterCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean isAllowed(String packageName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Blocks like startRecord and reads the service's 1 or 0 reply after checking
                    // for an exception.
                    remote.transact(TRANSACTION_isAllowed, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

}
