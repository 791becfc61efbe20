package com.quararex.youni.services;

import android.os.RemoteException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 消息内容的缓存，消息内容远程访问接口的一个实现。
 * 继承IMsgInfo.MsgInfoStub存根抽象类，并实现了getMessage、putMessage、clearAll
 * 三个方法。
 * </p>
 */
public final class MsgInfoCache extends IMsgInfo.MsgInfoStub {

	/**
	 * 消息内容缓存池，可以在多线程并发操作的情况下使用。
	 */
	private static final ConcurrentHashMap<Long, String> cache = new ConcurrentHashMap<Long, String>();

	/**
	 * <p>通过消息的唯一值，从cache里面取出对应消息的内容。</p>
	 */
	@Override
	public final String getMessage(long uid) throws RemoteException {
		return cache.get(uid);
	}

	/**
	 * <p>将消息内容加入至cache缓存中。</p>
	 */
	@Override
	public final void putMessage(long uid, String message) throws RemoteException {
		cache.put(uid, message);
	}

	/**
	 * <p>清除cache缓存池。</p>
	 */
	@Override
	public final void clearAll() throws RemoteException {
		cache.clear();
	}

}
