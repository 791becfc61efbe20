package com.quararex.youni.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * UI服务接口
 */
public interface IUi extends IInterface
{
    /**
     * 显示消息
     * @param receivedTime 接收时间
     */
    void showMessage(String receivedTime) throws RemoteException;

    /**
     * 隐藏消息
     * @param receivedTime 接收时间
     */
    void hideMessage(String receivedTime) throws RemoteException;

    /**
     * 设置等级
     * @param level 等级
     */
    void setLevel(int level) throws RemoteException;

    /**
     * 重置
     */
    void reset() throws RemoteException;

    /**
     * 更新数量
     * @param personId 人员Id
     * @param count 数量
     */
    void updateCount(long personId, int count) throws RemoteException;

    /**
     * 更新条目
     * @param personId 人员Id
     * @param isNeedUpdate 更新状态
     * @param title 标题
     * @param time 时间
     */
    void updateEntry(long personId, boolean isNeedUpdate, String title,
            long time) throws RemoteException;

    /**
     * 显示两项内容
     * @param title 标题
     * @param text 内容
     */
    void showPair(String title, String text) throws RemoteException;

    /**
     * 显示详细内容
     * @param number 手机号码
     * @param sms 短信内容
     * @param name 姓名
     * @param count 消息数量
     * @param date 时间
     */
    void showDetails(String number, String sms, String name, int count,
            String date) throws RemoteException;

    /**
     * 应用配置
     * @param context 配置映射
     * @param filters 过滤器
     */
    void applyConfig(Map context, List<String> filters) throws RemoteException;

    /**
     * 全部关闭
     */
    void dismissAll() throws RemoteException;

    /**
     * IUi桩（stub）
     */
    abstract class UiStub extends Binder implements IUi
    {
        /**
         * The proxy writes this as the interface token and the stub enforces it. Both ends must
         * use the same string, or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.quararex.youni.services.IUi";

        /**
         * These codes are the wire contract between processes. Numbering follows these constants,
         * not declaration order: dismissAll is 7 and showPair is 8. Renumbering one side alone
         * sends calls to the wrong method.
         */
        static final int TRANSACTION_showMessage = 1;

        static final int TRANSACTION_hideMessage = 2;

        static final int TRANSACTION_setLevel = 3;

        static final int TRANSACTION_reset = 4;

        static final int TRANSACTION_updateCount = 5;

        static final int TRANSACTION_updateEntry = 6;

        static final int TRANSACTION_dismissAll = 7;

        static final int TRANSACTION_showPair = 8;

        static final int TRANSACTION_showDetails = 9;

        static final int TRANSACTION_applyConfig = 10;

        public UiStub()
        {
            // Registering this object under the descriptor lets queryLocalInterface hand it back
            // to callers in the same process. Those calls then skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException
        {
            boolean result;
            // Every case except INTERFACE_TRANSACTION checks the token before reading any
            // argument. A caller with a different descriptor fails before any method runs.
            switch (code)
            {
                case TRANSACTION_showMessage:
                    data.enforceInterface(DESCRIPTOR);
                    showMessage(data.readString());
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_hideMessage:
                    data.enforceInterface(DESCRIPTOR);
                    hideMessage(data.readString());
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_setLevel:
                    data.enforceInterface(DESCRIPTOR);
                    setLevel(data.readInt());
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_reset:
                    data.enforceInterface(DESCRIPTOR);
                    reset();
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_updateCount:
                    data.enforceInterface(DESCRIPTOR);
                    updateCount(data.readLong(), data.readInt());
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_updateEntry:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, where any nonzero value means true. The
                    // fields must be read in the order the proxy writes them: long, int, string,
                    // long.
                    updateEntry(data.readLong(), data.readInt() != 0, data
                            .readString(), data.readLong());
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_dismissAll:
                    data.enforceInterface(DESCRIPTOR);
                    dismissAll();
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_showPair:
                    data.enforceInterface(DESCRIPTOR);
                    showPair(data.readString(), data.readString());
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_showDetails:
                    data.enforceInterface(DESCRIPTOR);
                    showDetails(data.readString(), data.readString(), data
                            .readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_applyConfig:
                    data.enforceInterface(DESCRIPTOR);
                    // Map values are unmarshalled with this class's loader, so only types that
                    // loader can resolve may be put in the map. createStringArrayList gives null
                    // when the proxy wrote a null list.
                    applyConfig(data.readHashMap(getClass().getClassLoader()),
                            data.createStringArrayList());
                    reply.writeNoException();
                    result = true;
                    break;
                // Answers a descriptor query with no token check, since the caller is asking which
                // interface this is.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                default:
                    // Unknown codes fall through to Binder's default handling instead of being
                    // treated as handled.
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        /**
         * IUi代理（proxy）
         */
        private static final class UiProxy implements IUi
        {
            /**
             * The binder of the other side. asBinder returns it, so the proxy compares equal to
             * that remote object rather than to itself.
             */
            private IBinder remote;

            UiProxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                return remote;
            }

            @Override
            public final void showMessage(String receivedTime)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(receivedTime);
                    // Flag 0 makes this a two-way call that blocks until the stub has written its
                    // reply.
                    remote.transact(UiStub.TRANSACTION_showMessage, data, reply,
                            0);
                    // Rethrows any exception the stub recorded in the reply. After
                    // writeNoException on the stub side, this returns normally.
                    reply.readException();
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void hideMessage(String receivedTime)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(receivedTime);
                    remote.transact(UiStub.TRANSACTION_hideMessage, data, reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setLevel(int level) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    remote.transact(UiStub.TRANSACTION_setLevel, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void reset() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(UiStub.TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public final void updateCount(long personId, int count)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(personId);
                    data.writeInt(count);
                    remote.transact(UiStub.TRANSACTION_updateCount, data, reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public final void updateEntry(long personId, boolean isNeedUpdate,
                    String title, long time) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(personId);
                    // Encoded as 1 or 0 because the stub reads an int and treats any nonzero value
                    // as true.
                    if (isNeedUpdate)
                    {
                        data.writeInt(1);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    data.writeString(title);
                    data.writeLong(time);
                    remote.transact(UiStub.TRANSACTION_updateEntry, data, reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void dismissAll() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(UiStub.TRANSACTION_dismissAll, data, reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Only argument position matters across the wire. These map onto title and text in the
             * declared interface, in that order.
             */
            @Override
            public final void showPair(String number, String name)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(number);
                    data.writeString(name);
                    remote.transact(UiStub.TRANSACTION_showPair, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void showDetails(String number, String sms,
                    String name, int count, String date) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(number);
                    data.writeString(sms);
                    data.writeString(name);
                    // The count sits between the name and the date, matching the stub's read
                    // order: string, string, string, int, string.
                    data.writeInt(count);
                    data.writeString(date);
                    remote.transact(UiStub.TRANSACTION_showDetails, data, reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public final void applyConfig(Map context, List<String> filters)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The map must be written before the list, because the stub reads readHashMap
                    // and then createStringArrayList in that order.
                    data.writeMap(context);
                    data.writeStringList(filters);
                    remote.transact(UiStub.TRANSACTION_applyConfig, data, reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
