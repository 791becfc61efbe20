package com.quararex.youni.modules.muc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRoomCache extends IInterface {

    public abstract RoomItem getRoom(String roomJid) throws RemoteException;

    public abstract void setRoomFlag(String roomJid, boolean flag)
            throws RemoteException;

    public abstract void setRoomTime(String roomJid, long time)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IRoomCache {
        /**
         * Written first in every request and checked by enforceInterface on arrival, so both sides
         * must use the same string or the call is refused.
         */
        private static final String DESCRIPTOR = "com.quararex.youni.modules.muc.IRoomCache";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; queryLocalInterface finds the Stub itself in the same process,
         * which skips parceling entirely.
         */
        public static IRoomCache asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && ((iin instanceof IRoomCache))) {
                return ((IRoomCache) iin);
            }
            return new IRoomCache.Stub.Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * 在服务端处理proxy的处理事务
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getRoom: {
                data.enforceInterface(DESCRIPTOR);
                // 读取参数
                String roomJid = data.readString();
                // 执行方法
                RoomItem result = getRoom(roomJid);
                // 填充结果
                reply.writeNoException();
                // A leading int of 1 or 0 tells Proxy2.getRoom whether a RoomItem follows, so a
                // null room crosses the process boundary as a bare 0.
                if ((result != null)) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_setRoomFlag: {
                data.enforceInterface(DESCRIPTOR);
                // 参数
                String roomJid = data.readString();
                // The boolean travels as an int; any nonzero value counts as true, matching the 1
                // or 0 that Proxy2 writes.
                boolean enabled = data.readInt() != 0;
                // 方法
                this.setRoomFlag(roomJid, enabled);
                // 含空结果
                reply.writeNoException();
                return true;
            }
            case TRANSICTION_setRoomTime: {
                data.enforceInterface(DESCRIPTOR);
                // 参数
                String roomJid = data.readString();
                long uiUpdateTime = data.readLong();
                // 方法
                this.setRoomTime(roomJid, uiUpdateTime);
                reply.writeNoException();
                return true;
            }
            default: {
                // Codes not listed here, including ones this interface never defines, go to
                // Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }

            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one per method; Proxy2 and onTransact
         * both read these constants, so the numbering stays shared.
         */
        private static final int TRANSACTION_getRoom = IBinder.FIRST_CALL_TRANSACTION,
                TRANSACTION_setRoomFlag = IBinder.FIRST_CALL_TRANSACTION + 1,
                TRANSICTION_setRoomTime = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static final class Proxy2 implements IRoomCache {

            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final RoomItem getRoom(String roomJid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                RoomItem result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(roomJid);
                    // 执行方法
                    remote.transact(TRANSACTION_getRoom, data, reply, 0);
                    // 取出基本返回值或空返回值
                    reply.readException();

                    // Reached only after readException found no remote error; a 0 marker means the
                    // service returned null and result stays null.
                    if (reply.readInt() != 0) {
                        result = RoomItem.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    // Both Parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public final void setRoomFlag(String roomJid, boolean enabled)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(roomJid);
                    data.writeInt(enabled ? 1 : 0);

                    remote.transact(TRANSACTION_setRoomFlag, data, reply, 0);

                    // 空返回值
                    reply.readException();
                } finally {
                    reply.recycle(); // 回收利用
                    data.recycle(); // 操作结束
                }

            }

            @Override
            public final void setRoomTime(String roomJid, long uiUpdateTime)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(roomJid);
                    data.writeLong(uiUpdateTime);

                    remote.transact(TRANSICTION_setRoomTime, data, reply, 0);

                    // 含空结果
                    reply.readException();
                } finally {
                    reply.recycle(); // 回收利用
                    data.recycle(); // 操作结束
                }

            }

        }
    }
}
