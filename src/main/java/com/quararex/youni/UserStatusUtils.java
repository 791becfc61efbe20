package com.quararex.youni;

import android.content.Context;

import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.UserStatusInfo;
import com.quararex.youni.utils.AccountUtils;

/**
 * The online status of users as the network service knows it: bit 1 online on the phone, bit 2
 * online on the web, 0 a user of the service who is offline, no status for others. A null proxy
 * stands for the application's own (AppContext.getNetworkApi).
 */
public final class UserStatusUtils {
	private UserStatusUtils() {
	}

	private static ServiceProxy proxy(ServiceProxy proxy) {
		return proxy != null ? proxy : AppContext.getInstance().getNetworkApi();
	}

	/** The status of address, 0 when unknown; loadImmediately asks the server. */
	public static int getUserStatus(ServiceProxy proxy, String address, boolean loadImmediately) {
		proxy = proxy(proxy);
		UserStatusInfo info = proxy == null ? null : proxy.getUserStatus(address, loadImmediately);
		return info == null ? 0 : info.status;
	}

	/** True for a user of the service who is offline now. */
	public static boolean isNonContact(ServiceProxy proxy, String address, boolean loadImmediately) {
		proxy = proxy(proxy);
		UserStatusInfo info = proxy == null ? null : proxy.getUserStatus(address, loadImmediately);
		return info != null && info.status == 0;
	}

	/** The own number's status. */
	public static int getCurrentUserStatus(Context context, boolean loadImmediately) {
		return getUserStatus(null, AccountUtils.getSelfPhoneNumber(), loadImmediately);
	}

	/** Has the service fetch the statuses of the contacts (now, or when the last fetch is old). */
	public static void setAvailable(ServiceProxy proxy, boolean loadImmediately) {
		proxy = proxy(proxy);
		if (proxy != null) {
			proxy.setEnabled(loadImmediately);
		}
	}

	/** Has the service fetch the statuses of a group room's members. */
	public static void setUserStatus(ServiceProxy proxy, String roomJid, boolean loadImmediately) {
		proxy = proxy(proxy);
		if (proxy != null) {
			proxy.setAutoReply(roomJid, loadImmediately);
		}
	}
}
