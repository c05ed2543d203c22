/*
 * Declares the callbacks the recording service invokes on the client, with a Binder stub and proxy
 * that carry them across processes. The proxy writes the interface descriptor and arguments into a
 * Parcel and sends it with FLAG_ONEWAY, so every callback returns without waiting and no reply is
 * read. The stub's onTransact checks the descriptor, reads the arguments back in the same order
 * and calls the matching method. Both sides must agree on the descriptor, the transaction codes
 * and the argument order, or calls are rejected or misread.
 */
package app.screen;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 屏幕录制回调接口
 *
 */
public interface ScreenCallback extends IInterface {

    /**
     * 服务重新绑定时回调
     *
     * @param allShotSize    当前截屏次数
     * @param recordDuration 录制时长
     * @param recordName     格式化文本
     * @throws RemoteException 调用RMI异常
     */
    void onRebindService(int allShotSize, int recordDuration, String recordName) throws RemoteException;

    /**
     * 回调录制时间
     *
     * @param duration 录制时长
     * @throws RemoteException 调用RMI异常
     */
    void onDuration(int duration, String name) throws RemoteException;

    /**
     * 截屏成功
     *
     * @param allShotSize 所有截屏张数
     * @throws RemoteException 调用RMI异常
     */
    void onTakeShotOk(int allShotSize) throws RemoteException;

    /**
     * 开始录制
     *
     * @throws RemoteException 调用RMI异常
     */
    void onStartRecording(String transactionId) throws RemoteException;

    /**
     * 提示结束录屏
     *
     * @throws RemoteException 调用RMI异常
     */
    void onStopHint() throws RemoteException;


    /**
     * 向客户端返回录制结果
     *
     * @param picMaxResult  录制结果
     * @throws RemoteException 调用RMI异常
     */
    void onRecordResult(String transactionId, int picMaxResult) throws RemoteException;

    /**
     * 屏幕录制回调信息
     *
     * @param value 回调代码
     * @throws RemoteException 异常
     */
    void onCallback(int value) throws RemoteException;


    /**
     * Base for objects that receive these callbacks in this process; RecordServiceClient extends
     * it, so its own instance is the binder handed to registerCallback.
     */
    public abstract class ScreenCallbackStub extends android.os.Binder implements ScreenCallback {
        /**
         * Sent as the interface token by the proxy and checked by onTransact, so it must match the
         * string the remote side uses for this interface.
         */
        private static final String DESCRIPTOR = "com.enotary.mobile.screen.IFaXinScreenCallback";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. This numbering, not the method order in
         * the interface, defines the protocol, so renumbering one breaks calls with the remote
         * side.
         */
        private static final int TRANSACTION_onCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_onStartRecording = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_onRecordResult = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_onDuration = (IBinder.FIRST_CALL_TRANSACTION + 3);
        private static final int TRANSACTION_onTakeShotOk = (IBinder.FIRST_CALL_TRANSACTION + 4);
        private static final int TRANSACTION_onStopHint = (IBinder.FIRST_CALL_TRANSACTION + 5);
        private static final int TRANSACTION_onRebindService = (IBinder.FIRST_CALL_TRANSACTION + 6);

        /**
         * Construct the stub at attach it to the interface.
         */
        public ScreenCallbackStub() {
            // Registers this object as the local implementation for DESCRIPTOR, so
            // queryLocalInterface on this binder returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.enotary.mobile.screen.IFaXinScreenCallback
         * interface, generating a proxy if needed.
         */
        public static ScreenCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // For a binder in this process queryLocalInterface returns the stub itself and calls
            // skip parceling; for a remote binder it returns null and a proxy wraps it.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ScreenCallback))) {
                return ((ScreenCallback) iin);
            }
            return new ScreenCallbackProxy(obj);
        }


        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; answering it lets the
                // other side check which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCallback: {
                    // Each case calls enforceInterface first, which throws SecurityException when
                    // the token differs from DESCRIPTOR, and then reads arguments in exactly the
                    // order the proxy wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    // Nothing is written to reply because the proxy sends one-way; where the work
                    // then runs is up to the implementation.
                    this.onCallback(_arg0);
                    return true;
                }
                case TRANSACTION_onStartRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onStartRecording(_arg0);
                    return true;
                }
                case TRANSACTION_onRecordResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // String first, then int: the plain writeString and writeInt values carry no
                    // type tags, so reading them in another order would misread the parcel.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onRecordResult(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onDuration(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onTakeShotOk: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onTakeShotOk(_arg0);
                    return true;
                }
                case TRANSACTION_onStopHint: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStopHint();
                    return true;
                }
                case TRANSACTION_onRebindService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    this.onRebindService(_arg0, _arg1, _arg2);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not recognize.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }


        /**
         * Used when the callback binder lives in another process; asBinder returns the wrapped
         * remote binder rather than a local object.
         */
        public static class ScreenCallbackProxy implements ScreenCallback {
            public android.os.IBinder remote;

            public ScreenCallbackProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRebindService(int allShotSize, int recordDuration, String recordName) throws RemoteException {
                // Every proxy method obtains a pooled Parcel and recycles it in finally, so it is
                // returned even when transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(allShotSize);
                    _data.writeInt(recordDuration);
                    _data.writeString(recordName);
                    // A null reply with FLAG_ONEWAY queues the call and returns at once;
                    // exceptions thrown by the receiver never reach the caller.
                    remote.transact(TRANSACTION_onRebindService, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDuration(int duration, String name) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(duration);
                    _data.writeString(name);
                    remote.transact(TRANSACTION_onDuration, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onTakeShotOk(int allShotSize) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(allShotSize);
                    remote.transact(TRANSACTION_onTakeShotOk, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onStartRecording(String transactionId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(transactionId);
                    remote.transact(TRANSACTION_onStartRecording, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onStopHint() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onStopHint, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCallback(int value) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value);
                    remote.transact(TRANSACTION_onCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRecordResult(String transactionId, int picMaxResult) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(transactionId);
                    // picMaxResult travels as a plain int and the receiver interprets it;
                    // RecordServiceClient turns codes 3, 4, 11 and 12 into a dialog.
                    _data.writeInt(picMaxResult);
                    remote.transact(TRANSACTION_onRecordResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

    }
}
