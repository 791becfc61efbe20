package com.quararex.youni.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>
 * 联系人数据接口，其他进程通过aidl调用该接口获取联系人的相关数据。
 * </p>
 */
public interface IContactsService extends IInterface {

	/**
	 * <p>
	 * 获取当前用户的联系人总数目。
	 * </p>
	 * 
	 * @return 联系人总数。
	 */
	int getContactCount() throws RemoteException;

	/**
	 * <p>
	 * aidl接口默认的ContactsService交互存根，服务端继承该存根以通信。
	 * </p>
	 */
	static abstract class ContactsServiceStub extends Binder implements IContactsService {

		public ContactsServiceStub() {
			super();
			attachInterface(this, "com.quararex.youni.services.IContactsService");
		}

		/**
		 * <p>
		 * 将IBinder转换为IContactsService：本地对象直接返回，否则返回远程代理。
		 * </p>
		 */
		public static IContactsService asInterface(IBinder obj) {
			IContactsService sub = null;
			if (obj == null) {
				sub = null;
			} else {
				IInterface ii = obj.queryLocalInterface("com.quararex.youni.services.IContactsService");
				if (ii == null || !(ii instanceof IContactsService)) {
					sub = new ContactsServiceProxy(obj);
				} else {
					sub = (IContactsService) ii;
				}
			}
			return sub;
		}

		/**
		 * @return 传输接口的本地存根对象。
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * 传输方法的内部实现，并封闭了getContactCount的aidl接口实现。
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result = true;
			switch (code) {
			case 1598968902:
				reply.writeString("com.quararex.youni.services.IContactsService");
				break;
			case 1:
				data.enforceInterface("com.quararex.youni.services.IContactsService");
				int res = getContactCount();
				reply.writeNoException();
				reply.writeInt(res);
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
		return result;
		}

		/**
		 * <p>
		 * getContactCount()的代理对象实现，传输数据并调用远程方法。
		 * </p>
		 */
		private static final class ContactsServiceProxy implements IContactsService {

			private IBinder mRemote;

			ContactsServiceProxy(IBinder obj) {
				mRemote = obj;
			}

			@Override
			public final IBinder asBinder() {
				return mRemote;
			}

			/**
			 * 服务端实现本方法时调用的代理。
			 */
			@Override
			public final int getContactCount() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res = 0;
				try {
					data.writeInterfaceToken("com.quararex.youni.services.IContactsService");
					mRemote.transact(1, data, reply, 0);
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
		}

	}

}
