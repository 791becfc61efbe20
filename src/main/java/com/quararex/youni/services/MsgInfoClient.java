package com.quararex.youni.services;

import android.os.RemoteException;

/**
 * <p>
 * 消息内容访问接口的客户端封装类：
 * 持有IMsgInfo服务实体，调用失败时只打印异常。
 * </p>
 */
public final class MsgInfoClient {

	private IMsgInfo service;

	/**
	 * @param s 持有的IMsgInfo服务
	 */
	public MsgInfoClient(IMsgInfo s) {
		service = s;
	}

	/**
	 * 从IMsgInfo的缓存之中，获取指定uid的消息内容，并返回出来。 只是调用了IMsgInfo的getMessage方法
	 */
	public final String getMessage(long uid) {
		String msg = null;
		try {
			if (service != null) {
				msg = service.getMessage(uid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * 利用远程接口，将给定的消息内容加入到远程服务中。
	 */
	public final void putMessage(long uid, String data) {
		try {
			if (service != null) {
				service.putMessage(uid, data);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 调用远程接口服务的clearAll方法。
	 */
	public final void clearAll() {
		try {
			if (service != null) {
				service.clearAll();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
