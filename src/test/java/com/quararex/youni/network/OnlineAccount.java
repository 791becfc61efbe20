package com.quararex.youni.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quararex.stubserver.ApiServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.Connection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * An account online on the chat server stand-in, as the app's start leaves it: its number registered
 * with the API server (which reads numbers with the app's key), the sign-in's chat token, and
 * YouniService, started as at boot or after registration, connected. Pushes to it take the app's
 * own receive path.
 */
public final class OnlineAccount {
	public final String phone;
	public final ChatServer chat;
	public final ApiServer api;
	private final ServiceController<YouniService> service;

	public OnlineAccount(final String phone, String numAccount) throws Exception {
		this.phone = phone;
		final Context app = RuntimeEnvironment.getApplication();
		chat = new ChatServer("im.test");
		api = new ApiServer(chat, AppInfo.getAppLabel(app));
		System.setProperty("youni.server", api.getUrl());
		// a network as a device reports it (Robolectric's has no type name)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ReflectionHelpers.setStaticField(SecurityManager.class, "instance", null);
		// earlier tests' network managers left their listeners on new connections (a static list of the XMPP library):
		// each would log its own manager in, a second apiece, before this connection's
		((List<?>) ReflectionHelpers.getStaticField(Connection.class, "creationListeners")).clear();
		// the app's screens reach the network service through YouniService's binder
		service = Robolectric.buildService(YouniService.class, new Intent(app, YouniService.class));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, YouniService.class), service.get().onBind(new Intent(app, YouniService.class)));
		HttpURLConnection lookup = (HttpURLConnection) new URL(api.getUrl() + "/ur.do?phone=" + phone).openConnection();
		lookup.getResponseCode();
		AccountUtils.saveAccount(app, phone, "pt" + numAccount + "@youni", numAccount, "p1");
		AppContext.putPreference("woa_version", "woa1.0");
		SecurityManager.getInstance().login(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.hasAccount(phone);
			}
		});
		service.create().startCommand(0, 1);
		// a failed connect attempt is made again 10 s later (NetworkManager's ConnectThread)
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.isOnline(phone) && ((AppContext) app).getNetworkApi() != null
						&& ((AppContext) app).getNetworkApi().isReady();
			}
		}, 25);
	}

	/** Hands an intent the app started the service with to the running service, as Android does. */
	public void startService(Intent intent) {
		service.withIntent(intent).startCommand(0, 2);
	}

	/**
	 * Closes the connection as the app resets it, so no reconnect outlives the test, takes the manager's listener
	 * off new connections, and stops the servers.
	 */
	public void close() {
		NetworkManager manager = ReflectionHelpers.getField(service.get(), "networkManager");
		manager.reset();
		Connection.b(ReflectionHelpers.<org.jivesoftware.smack.h>getField(manager, "connectionListener"));
		service.destroy();
		api.stop();
		chat.stop();
		ReflectionHelpers.setStaticField(SecurityManager.class, "instance", null);
		System.clearProperty("youni.server");
		AccountUtils.clearCache();
	}

	/** Runs the main looper until the condition holds (ten seconds at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10);
	}

	/** Runs the main looper until the condition holds (the seconds given at most). */
	public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
