package com.quararex.youni.services;

import android.os.RemoteException;

import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.contact3.MessageObject;

/**
 * <p>
 * 消息发送器接口的服务端实现。
 * </p>
 * <p>该类是接口IMsgSender的实现类。</p>
 */
public final class MsgSenderImpl extends IMsgSender.MsgSenderStub {

	@Override
	public final boolean sendMessage(String message) throws RemoteException {
		MessageObject msg = new MessageObject();
		// 由传入的字符串填充消息对象
		msg.fromJson(message);
		// 将消息交给发送器
		MessageSender.getInstance().sendOrQueue(msg);
		return true;
	}

}
