package com.quararex.youni.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>
 * 消息发送接口，通过aidl调用可以实现消息的发送操作；<br />
 * 该方式是跨进程远程调用，通过binder实现消息的传递。
 * </p>
 */
public interface IMsgSender extends IInterface {

	/**
	 * <p>
	 * 消息发送接口，需要一个描述消息的字符串作为接口参数。
	 * </p>
	 * @param message 消息字符串。
	 * @return 是否成功。
	 */
	public boolean sendMessage(String message) throws RemoteException;
	
	/**
	 * <p>
	 * 服务端存根，继承自Binder；服务端的IMsgSender实现需要继承该类。
	 * </p>
	 */
	abstract static class MsgSenderStub extends Binder implements IMsgSender {

		public MsgSenderStub() {
			super();
			attachInterface(this, "com.quararex.youni.services.IMsgSender");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * <p>
		 * 客户端调用transact会调用onTransact，从而执行服务端接口的实现。<br />
		 * 无论sendMessage的返回值如何，都回写1。
		 * </p>
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case 1598968902: {
				reply.writeString("com.quararex.youni.services.IMsgSender");
				return true;
			}
			case 1: {
				data.enforceInterface("com.quararex.youni.services.IMsgSender");
				String message = data.readString();
				this.sendMessage(message);
				reply.writeNoException();
				reply.writeInt(1);
				return true;
			}
			default: {
				return super.onTransact(code, data, reply, flags);
			}
			}
		}
	}
}
