package com.quararex.youni.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>消息内容接口，用于消息内容的存储。</p>
 * <p>
 * 以唯一值存储消息内容；<br />
 * 通过给出的唯一值进行消息内容的查询。<br />
 */
public interface IMsgInfo extends IInterface {

	/**
	 * <p>通过消息的唯一值，获取到该消息对应的内容字符串。</p>
	 * @param uid
	 * @return 消息内容。
	 */
	public String getMessage(long uid) throws RemoteException;

	/**
	 * <p>将消息的内容放入缓存中，等待接口调用者获取。</p>
	 * @param uid
	 * @param message
	 */
	public void putMessage(long uid, String message) throws RemoteException;

	/**
	 * <p>清除消息缓存池的所有消息。</p>
	 */
	public void clearAll() throws RemoteException;

	/**
	 * <p>
	 * aidl接口的存根，服务端继承该类；远程调用通过MsgInfoProxy执行。
	 * </p>
	 */
	static abstract class MsgInfoStub extends Binder implements IMsgInfo {
		
		public MsgInfoStub() {
			super();
			attachInterface(this, "com.quararex.youni.services.IMsgInfo");
		}
		
		/**
		 * 将binder转换为IMsgInfo：本地对象直接返回，否则返回代理。
		 * @param binder 服务返回的binder
		 * @return IMsgInfo实体
		 */
		public static IMsgInfo asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface("com.quararex.youni.services.IMsgInfo");
			if (iface != null && iface instanceof IMsgInfo) {
				// 已有本地实例，直接返回
				return (IMsgInfo) iface;
			}
			// 返回代理实现，MsgInfoProxy
			return new MsgInfoProxy(binder);
		}
		
		/**
		 * <p>返回本地Binder对象。</p>
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean flag = true;
			switch (code) {
				case 1598968902 :
					reply.writeString("com.quararex.youni.services.IMsgInfo");
					break;
				// getMessage
				case 1 :
					data.enforceInterface("com.quararex.youni.services.IMsgInfo");
					String message = getMessage(data.readLong());
					reply.writeNoException();
					reply.writeString(message);
					break;
				// putMessage
				case 2 :
					data.enforceInterface("com.quararex.youni.services.IMsgInfo");
					putMessage(data.readLong(), data.readString());
					reply.writeNoException();
					break;
				// clearAll
				case 3 :
					data.enforceInterface("com.quararex.youni.services.IMsgInfo");
					clearAll();
					reply.writeNoException();
					break;
				default :
					flag = super.onTransact(code, data, reply, flags);
			}
			return flag;
		}
		
		private static final class MsgInfoProxy implements IMsgInfo {
			
			private IBinder mRemote;
			
			MsgInfoProxy(IBinder remote) {
				mRemote = remote;
			}
			
			/**
			 * <p>返回当前持有的远程binder对象</p>
			 * @return binder对象
			 */
			@Override
			public final IBinder asBinder() {
				return mRemote;
			}
			
			/**
			 * <p>根据指定的消息uid，从对方的缓冲池中取出消息内容</p>
			 * @param uid 消息的唯一标识
			 * @return 消息的内容
			 */
			@Override
			public final String getMessage(long uid) throws RemoteException {
				Parcel dataParcel = Parcel.obtain();
				Parcel replyParcel = Parcel.obtain();
				try {
					dataParcel.writeInterfaceToken("com.quararex.youni.services.IMsgInfo");
					dataParcel.writeLong(uid);
					// 通过mRemote请求执行方法，参数id=1
					mRemote.transact(1, dataParcel, replyParcel, 0);
					replyParcel.readException();
					return replyParcel.readString();
				} finally {
					replyParcel.recycle();
					dataParcel.recycle();
				}
			}
			
			/**
			 * <p>将给定的消息uid和消息内容上传给服务端进程。</p>
			 * @param uid 消息的唯一标识
			 * @param info 消息内容
			 */
			@Override
			public final void putMessage(long uid, String info) throws RemoteException {
				Parcel dataParcel = Parcel.obtain();
				Parcel replyParcel = Parcel.obtain();
				try {
					dataParcel.writeInterfaceToken("com.quararex.youni.services.IMsgInfo");
					dataParcel.writeLong(uid);
					dataParcel.writeString(info);
					mRemote.transact(2, dataParcel, replyParcel, 0);
					replyParcel.readException();
				} finally {
					replyParcel.recycle();
					dataParcel.recycle();
				}
			}
			
			/**
			 * <p>调用mRemote对象上的transact方法，引发服务端执行clearAll方法。</p>
			 */
			@Override
			public final void clearAll() throws RemoteException {
				Parcel dataParcel = Parcel.obtain();
				Parcel replyParcel = Parcel.obtain();
				try {
					dataParcel.writeInterfaceToken("com.quararex.youni.services.IMsgInfo");
					mRemote.transact(3, dataParcel, replyParcel, 0);
					replyParcel.readException();
				} finally {
					replyParcel.recycle();
					dataParcel.recycle();
				}
			}
		}
	}
	
}
