/*
 * Runs a mobile client's chat session over a Smack XMPP-style connection. It fetches server
 * details, connects and logs in, answers incoming packets with receipts, and moves traffic through
 * bounded queues, each served by its own thread. Outgoing messages go from sendMessage into
 * receiveQueue, SendThread writes them, and WaitSendHandler checks each one 30 seconds later
 * against statusMap; the check re-queues it once, hands it to WaitArriveThread through
 * retryCounts, or reports a failure status. Incoming messages and receipt IQs go through
 * dispatchQueue to XMessageListener objects, and delivery codes go through eventQueue to
 * StringPairOperation listeners. updateState lets only one connect attempt run at a time, and
 * handleDisconnect is the shared entry for network changes, send errors and failed pings.
 */
package com.quararex.youni.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.quararex.youni.AppContext;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.messageitem.OfflinePromptTip;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.WebSyncManager;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.network.web.GetRecentChatCommand;
import com.quararex.youni.network.web.MessageActionCommand;
import com.quararex.youni.network.web.NetworkSender;
import com.quararex.youni.network.packet.ForwardedExtension;
import com.quararex.youni.network.packet.PingIQ;
import com.quararex.youni.network.packet.ReceiptIQ;
import com.quararex.youni.network.packet.StatusExtension;
import com.quararex.youni.network.packet.UserListIQ;
import com.quararex.youni.network.provider.DelayProvider;
import com.quararex.youni.network.provider.MessageProvider;
import com.quararex.youni.network.provider.PayProvider;
import com.quararex.youni.network.provider.PushProvider;
import com.quararex.youni.network.provider.ReceiptIQProvider;
import com.quararex.youni.network.provider.ResourceProvider;
import com.quararex.youni.network.provider.SpecProvider;
import com.quararex.youni.network.provider.StatusProvider;
import com.quararex.youni.network.provider.TimestampProvider;
import com.quararex.youni.network.provider.UserListIQProvider;
import com.quararex.youni.receiver.YouniMessageReceiver;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.a.d_2;
import org.jivesoftware.smack.AvaterConnection;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.SmackConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.w;

public class NetworkManager {
	
	/**
	 * Held only while a connect attempt or a ping check runs; acquireWakeLock creates it on first
	 * use.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Maps each listener to itself so the key set works as a thread-safe set; registering the same
	 * listener twice keeps one entry.
	 */
	private ConcurrentHashMap<XMessageListener, XMessageListener> messageListeners = null;
	private ConcurrentHashMap<StringPairOperation, StringPairOperation> eventListeners = null;
	/**
	 * Holds outgoing messages: sendMessage and the resend checks put into it and SendThread takes
	 * from it. Each ArrayBlockingQueue here holds 100 items, and put blocks the caller while the
	 * queue is full.
	 */
	private BlockingQueue<XMessage> receiveQueue = null;
	private BlockingQueue<XMessage> sendQueue = null;
	/**
	 * Incoming XMessage and XIQ items waiting for DispatchThread.
	 */
	BlockingQueue<NetworkStub> dispatchQueue = null;
	/**
	 * Delivery codes waiting for EventThread; isFromServer chooses between applyPair and
	 * revokePair.
	 */
	BlockingQueue<StatusEvent> eventQueue = null;
	/**
	 * Maps a packet id to a millisecond count that each WaitArriveThread pass raises by 30000; an
	 * entry that has reached 60000 gets local status 5 on its next pass.
	 */
	private Map<String,Integer> retryCounts = null;
	/**
	 * Maps a peer number to the resource last seen for it. Incoming chats and receipt IQs fill it,
	 * and sendQuery reads it.
	 */
	ListResourceCache jidCache = null;
	/**
	 * Maps a packet id to the latest ReceiptIQ code. The send checks treat "0", any code starting
	 * with "2", and "10" as final.
	 */
	Map<String,String> statusMap = null;
	/**
	 * Ids of pings sent by ping that have no answer yet; ping starts a new check only while this
	 * set is empty.
	 */
	Set<String> pendingPings = null;
	private org.jivesoftware.smack.g connectionConfig = null;
	SmackConnection connection = null;
	/**
	 * Own number without a "+86" prefix. While it is null, the connectivity receiver returns early
	 * and sendMessage does not request a reconnect.
	 */
	String phoneNumber = null;
	private String password = null;
	private String host = null;
	private int port = 5222;
	private String serverName = null;
	Context context = null;
	/**
	 * Last seen network identity, used by NetworkReceiver to skip reconnects: the Wi-Fi MAC
	 * address here, and "WIFI" or the mobile APN name in networkType.
	 */
	private String macAddress = null;
	private String networkType = null;
	private DelayedSendThread delayedSendThread = null;
	private WaitArriveThread waitArriveThread = null;
	private SendThread sendThread = null;
	private DispatchThread dispatchThread = null;
	private EventThread eventThread = null;
	private ConnectThread connectThread = null;
	private WaitSendHandler waitSendHandler = null;
	private InviteUploader reconnectHelper = null;
	private org.jivesoftware.smack.h connectionListener = null;
	private NetworkReceiver networkReceiver = null;
	RoomManager roomManager;
	    
	/**
	 * Read from the package manager in the constructor; stays 0 if the package lookup fails.
	 */
	public static int appVersionCode=0;
	
	private org.jivesoftware.a.a.b_2 commandManager;
	
	StatusManager userStatusManager;
	
	/**
	 * Starts DispatchThread and EventThread at once, so listeners registered before any connection
	 * still get events; the send-side threads start only inside ConnectThread. updateNetworkInfo
	 * runs before NetworkReceiver registers, so the first connectivity broadcast is compared with
	 * the current network.
	 */
	public NetworkManager(Context context) {
		messageListeners = new ConcurrentHashMap<XMessageListener, XMessageListener>();
		eventListeners = new ConcurrentHashMap<StringPairOperation, StringPairOperation>();
		receiveQueue = new ArrayBlockingQueue<XMessage>(100);
		sendQueue = new ArrayBlockingQueue<XMessage>(100);
		dispatchQueue = new ArrayBlockingQueue<NetworkStub>(100);
		eventQueue =  new ArrayBlockingQueue<StatusEvent>(100);
		retryCounts = new ConcurrentHashMap<String, Integer>();
		jidCache = new ListResourceCache();
		// Keeps at most 20 peer resources.
		jidCache.resetCapacity(20);
		statusMap = Collections.synchronizedMap(new HashMap<String, String>());
		pendingPings = Collections.synchronizedSet(new HashSet<String>());
		this.context = context;
		updateNetworkInfo();
		networkReceiver = new NetworkReceiver();
		if (dispatchThread == null) {
			dispatchThread = new DispatchThread();
			dispatchThread.start();
		}
		if (eventThread == null) {
			eventThread = new EventThread();
			eventThread.start();
		}
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			appVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		userStatusManager = new StatusManager(context, this);
		
	}
	
	/**
	 * Calls connection.w() whenever connection.j() is false, and returns false only when that call
	 * throws w; ConnectThread treats false as a failed attempt.
	 */
	private boolean connectIfNeeded() {
		boolean ret = true;
		if (connection == null || !connection.j()) {
			try {
				connection.w();
			} catch (w e) {
				ret = false;
			}
		}
		return ret;
	}
	
	public final void login() {
		// String literals are interned, so every block in the process that synchronizes on "login"
		// uses this same lock, and concurrent callers run one at a time.
		synchronized ("login") {
			// Waits one second on each call, then returns without logging in when connection.r()
			// is already true.
			sleepQuietly(1000);
			if (connection.r()) {
				return;
			}
			try {
				// A null or empty password is only reported; the login call is still made with it.
				if (password == null || "".equalsIgnoreCase(password)) {
					DebugLog.reportMissingPassword();
				}
				connection.a(phoneNumber, password, "android");
			} catch(org.jivesoftware.smack.v e) {
				// The code from exception v picks the recovery. 1 and 1000 are ignored, 1001, 1004
				// and 1005 ask SecurityManager for a new token, and 1002, 1003 and any other code
				// go to handleWoaVersion(true). Exceptions of type w and IllegalStateException are
				// swallowed.
				if (e.a() == 1 || e.a() == 1000) {
				} else if (e.a() == 1003) {
					SecurityManager.getInstance().handleWoaVersion(true);
				} else if (e.a() == 1001) {
					SecurityManager.getInstance().getToken(false);
				} else if (e.a() == 1004) {
					SecurityManager.getInstance().getToken(false);
				} else if (e.a() == 1005) {
					SecurityManager.getInstance().getToken(false);
				} else if (e.a() == 1002) {
					SecurityManager.getInstance().handleWoaVersion(true);
				} else {
					SecurityManager.getInstance().handleWoaVersion(true);
				}
			} catch (w e) {
			} catch (IllegalStateException e) {
			}
		}
	}
	
	/**
	 * Returns at once when already connected or when updateState(1) refuses because an attempt is
	 * running. Otherwise it records the number and starts ConnectThread under a wake lock. A null
	 * phone undoes the state change with updateState(0), so a later call can start.
	 */
	public final void createConnection(String phone) {
		synchronized ("createConnection") {
			if (isConnected()) {
				return;
			}
			if (!updateState(1)) {
				return;
			}
			phoneNumber = phone;
			if (phoneNumber == null) {
				updateState(0);
				return;
			} else {
				acquireWakeLock();
				connectThread = new ConnectThread();
				connectThread.setName("createconnectionthread");
				connectThread.start();
			}
		}
	}
	
	static {
		// Runs once per class load, before any connection exists. Each provider is passed to
		// org.jivesoftware.smack.d.c.a() under an element name and namespace pair; three
		// namespaces share UserListIQProvider under the element "query".
		org.jivesoftware.smack.d.c.a().a("reply", "reply.iccs.sdo", new ReceiptIQProvider());
		org.jivesoftware.smack.d.c.a().b("n", "sd:push:n", new PushProvider());
		org.jivesoftware.smack.d.c.a().b("m", "sd:iccs:m", new MessageProvider());
		org.jivesoftware.smack.d.c.a().b("s", "sd:push:s", new StatusProvider());
		org.jivesoftware.smack.d.c.a().b("w", "sd:push:w", new ResourceProvider());
		org.jivesoftware.smack.d.c.a().a("query", "sd:iccs:u:s3", new UserListIQProvider());
		org.jivesoftware.smack.d.c.a().a("query", "sd:iccs:u:ss3", new UserListIQProvider());
		org.jivesoftware.smack.d.c.a().a("query", "sd:iccs:u:ss4", new UserListIQProvider());
		org.jivesoftware.smack.d.c.a().a("command", "http://jabber.org/protocol/commands", new org.jivesoftware.a.d.a_2());
		org.jivesoftware.smack.d.c.a().b("t", "s", new TimestampProvider());
		org.jivesoftware.smack.d.c.a().b("spec", "urn:xmpp:spec", new SpecProvider());
		org.jivesoftware.smack.d.c.a().b("pay", "sd:push:pay", new PayProvider());
		org.jivesoftware.smack.d.c.a().b("delay", "urn:xmpp:delay", new DelayProvider());
		try {
			// Class.forName(String) initializes the named class, so the static initializers of d_2
			// and b_2 run here rather than on first use.
			Class.forName(d_2.class.getName());
			Class.forName(org.jivesoftware.a.a.b_2.class.getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a code-88 ReceiptIQ to the peer's cached resource. Nothing is sent when not connected
	 * or when jidCache has no resource for the number. For example, state 3 sets status "3", while
	 * state 0 leaves status unset. An incoming code-88 receipt is turned into an XIQ for
	 * DispatchThread by the packet listener.
	 */
	public final void sendQuery(String toPhoneNumber, int state) {
		if (phoneNumber == null || toPhoneNumber == null || connection == null || !connection.j()) return;
		String resource = jidCache .get(toPhoneNumber);
		if (resource == null) return;
		ReceiptIQ iq = new ReceiptIQ();
		iq.a(org.jivesoftware.smack.c.d.a_2.b);
		iq.code = "88";
		iq.h(phoneNumber + "@mim.snda/android");
		iq.replyTo = toPhoneNumber + "@mim.snda/" + resource;
		iq.messageId = "0";
		if (state != 0) {
			iq.status = "" + state;
		}
		connection.a(iq);
	}
	
	/**
	 * Stamps the send start time used by the 180-second limit, then queues the message for
	 * SendThread, blocking while 100 messages wait. If eventThread is null it instead posts local
	 * status 0 and, when a number is set, requests a reconnect.
	 */
	public final void sendMessage(XMessage message) {
		if (eventThread == null) {
			postStatus(message.getPacketId(), 0);
			if (phoneNumber != null) handleDisconnect(1);
		} else {
			try {
				message.markSendStart();
				receiveQueue.put(message);
				YouniMessageReceiver.countSmsAndNotify(context);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Makes up to three attempts, 10 seconds apart. Each attempt fetches server details from
	 * DispatchClient, builds a new connection with its listeners, connects and checks the login.
	 * Once the loop has started, each exit releases the wake lock taken in createConnection and
	 * calls updateState(0) so a later attempt is allowed. The early return when already connected
	 * only calls updateState(0).
	 */
	private class ConnectThread extends Thread {

		public final void run() {
			if (isConnected()) {
				updateState(0);
				return;
			}
			for (int i = 0; i < 3; ++i) {
				DispatchClient.DispatchResult result = DispatchClient.fetchDispatch(context, phoneNumber);
				if (result == null) {
					// The third failed fetch ends the run; earlier failures sleep 10 seconds and
					// try again.
					if (i == 2) {
						releaseWakeLock();
						updateState(0);
						return;
					} else {
						sleepQuietly(10000);
						continue;
					}
				}
				host = result.host;
				port = result.port;
				serverName = result.domain;
				password = result.clientId;
				// The three helper threads are created once and kept across reconnects, because
				// each null check skips a thread that already exists.
				if (NetworkManager.this.waitArriveThread == null) {
					NetworkManager.this.waitArriveThread = new WaitArriveThread();
					NetworkManager.this.waitArriveThread.setName("WaitArriveThread");
					NetworkManager.this.waitArriveThread.start();
				}
				if (NetworkManager.this.waitSendHandler == null) {
					NetworkManager.this.waitSendHandler = new WaitSendHandler("WaitSendHandlerThread");
					NetworkManager.this.waitSendHandler.start();
				}
				if (NetworkManager.this.sendThread == null) {
					NetworkManager.this.sendThread = new SendThread();
					NetworkManager.this.sendThread.start();
				}
				connectionConfig = new org.jivesoftware.smack.g(host, port, serverName);
				connectionConfig.c(false);
				connectionConfig.d(false);
				connectionConfig.a(org.jivesoftware.smack.g.a_2.enabled);
				connectionConfig.b(true);
				if (connectionListener != null) {
					Connection.b(connectionListener);
				}
				// When the connection reports j() true and r() false, this listener calls login.
				connectionListener = new org.jivesoftware.smack.h() {

					@Override
					public final void a(Connection connection) {
						SmackConnection smackConnection = (SmackConnection) connection;
						if (smackConnection.j() && !smackConnection.r()){
							login();
						}
					}};
				Connection.a(connectionListener);
				// The dispatch result's version string picks the connection class; "private_2.0.0"
				// selects AvaterConnection.
				if ("private_2.0.0".equals(result.version)) {
					connection = new AvaterConnection(connectionConfig);
				} else {
					connection = new XMPPConnection(connectionConfig);
				}
				connection.a(new org.jivesoftware.smack.m() {

					@Override
					public final void a(org.jivesoftware.smack.c.f packet) {
						// packets handled by the room manager are not processed here
						if (roomManager != null && roomManager.acceptPacket(packet)) {
							return;
						}
						if (packet instanceof org.jivesoftware.smack.c.e) {
							packet.a();
							XMessage message = XMessage.fromEnvelope((org.jivesoftware.smack.c.e) packet, context);
							String type = message.getType();
							// Chat and headline messages first get a code-200 ReceiptIQ that
							// echoes the message id, type and sender, plus the code of any
							// StatusExtension child.
							if ("Chat".equalsIgnoreCase(type)) {
								if (packet instanceof org.jivesoftware.smack.c.e) {
									org.jivesoftware.smack.c.e originPacket = (org.jivesoftware.smack.c.e) packet;
									org.jivesoftware.smack.c.e.b_2 type2 = originPacket.b();
									ReceiptIQ iq = new ReceiptIQ();
									iq.a(org.jivesoftware.smack.c.d.a_2.b);
									iq.code = "200";
									iq.h(phoneNumber + "@mim.snda/android");
									iq.messageType = type2.name();
									iq.replyTo = originPacket.i();
									iq.messageId = originPacket.g();
									org.jivesoftware.smack.c.g childElement = originPacket.b("s", "sd:push:s");
									if (childElement != null && (childElement instanceof StatusExtension)) {
										iq.status = ((StatusExtension)childElement).code;
									}
									connection.a(iq);
								}
								String from = message.getFrom();
								String resource = message.getResource();
								if (from != null && resource != null) {
									// Strips the fixed domain suffix so the cache key is the bare
									// number; a sender without that suffix is cached as given.
									int ind = from.indexOf("@mim.snda");
									if (ind != -1) {
										from = from.substring(0, ind);
										jidCache.put(from, resource);
									} else {
										jidCache.put(from, resource);
									}
								}
								dispatchMessage(message);
							} else if ("Headline".equalsIgnoreCase(type)) {
								if (packet instanceof org.jivesoftware.smack.c.e) {
									org.jivesoftware.smack.c.e originPacket = (org.jivesoftware.smack.c.e) packet;
									org.jivesoftware.smack.c.e.b_2 type2 = originPacket.b();
									ReceiptIQ iq = new ReceiptIQ();
									iq.a(org.jivesoftware.smack.c.d.a_2.b);
									iq.code = "200";
									iq.h(phoneNumber + "@mim.snda/android");
									iq.messageType = type2.name();
									iq.replyTo = originPacket.i();
									iq.messageId = originPacket.g();
									org.jivesoftware.smack.c.g childElement = originPacket.b("s", "sd:push:s");
									if (childElement != null && (childElement instanceof StatusExtension)) {
										iq.status = ((StatusExtension)childElement).code;
									}
									connection.a(iq);
								}
								// Headlines for web sign-in or web sync go to WebSyncManager,
								// internal ones are dropped, and the rest reach the listeners.
								if (message.isWebAuth) {
									WebSyncManager.startWebAuth(context, message.getTicket(), message.getVcode());
								} else if (message.isWebSync) {
									WebSyncManager.syncInBackground(context, message.getSyncMessageType());
								} else if (!message.isInternal()) {
									dispatchMessage(message);
								}
							}
						} else if (packet instanceof org.jivesoftware.smack.c.d) {
							if (packet instanceof ReceiptIQ) {
								// Every ReceiptIQ code is stored here so the 30-second send checks
								// can read it, whichever branch follows.
								statusMap.put(((ReceiptIQ)packet).messageId, ((ReceiptIQ)packet).code);
								// Code "0" also posts local status 2 to the event listeners.
								if (((ReceiptIQ)packet).code.equals("0")) {
									postStatus(((ReceiptIQ)packet).messageId, 2);
								} else if (((ReceiptIQ)packet).code.equals("88")) {
									// Code "88" becomes an XIQ carrying the status as extra, and
									// the sender's resource is cached before the XIQ is queued for
									// DispatchThread.
									String packetId = ((ReceiptIQ)packet).messageId;
									String from = ((ReceiptIQ)packet).replyTo;
									XIQ xiq = new XIQ(packetId);
									xiq.setExtra(((ReceiptIQ)packet).status);
									xiq.setCode(((ReceiptIQ)packet).code);
									xiq.setFrom(((ReceiptIQ)packet).i());
									String callee = xiq.getFromAccount();
									String clientId = xiq.getFromResource();
									if (callee != null && clientId != null) {
										jidCache.put(callee, clientId);
									}
									try {
										dispatchQueue.put(xiq);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									// Any other code is queued with isFromServer true, so
									// EventThread reports it through applyPair.
									String packetId = ((ReceiptIQ)packet).messageId;
									String from = ((ReceiptIQ)packet).replyTo;
									XIQ xiq = new XIQ(packetId);
									xiq.setExtra(((ReceiptIQ)packet).code);
									xiq.setFrom(((ReceiptIQ)packet).i());
									String callee = xiq.getFromAccount();
									String clientId = xiq.getFromResource();
									if (callee != null && clientId != null) {
										jidCache.put(callee, clientId);
									}
									try {
										eventQueue.put(new StatusEvent(((ReceiptIQ)packet).messageId, ((ReceiptIQ)packet).code, true));
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							} else if (packet instanceof UserListIQ) {
								userStatusManager.onStatusPacket((UserListIQ) packet);
							} else {
								// An IQ whose e() equals d.a_2.c and whose id is pending clears
								// that one ping. An unmatched PingIQ of that kind clears every
								// pending ping.
								if (((org.jivesoftware.smack.c.d)packet).e().equals(org.jivesoftware.smack.c.d.a_2.c)) {
									String id = packet.g();
									if (pendingPings.contains(id)) {
										pendingPings.remove(id);
									} else {
										if (packet instanceof PingIQ)
											pendingPings.clear();
									}
								}
							}
						} else if (packet instanceof org.jivesoftware.smack.c.h) {
							// Only a presence whose sender gives "web" from g.c and the own number
							// from g.a updates StatusManager; any other presence is ignored.
							String from = packet.i();
							if (from != null && "web".equals(org.jivesoftware.smack.f.g.c(from))) {
								String number = org.jivesoftware.smack.f.g.a(from);
								if (number.equals(phoneNumber)) {
									if (userStatusManager != null) {
										userStatusManager.onPresenceChanged(phoneNumber, (org.jivesoftware.smack.c.h) packet);
									}
								}
							}
						}
						
					}
				}, null);
				// A new RoomManager is made for each connection, and it gets the first look at
				// every packet in the listener above.
				roomManager = new RoomManager(connection, context, phoneNumber, NetworkManager.this);
				// A failed connect on the third attempt ends the run. On earlier attempts
				// connection.t() is called when j() holds, the thread sleeps 10 seconds, and the
				// next pass fetches fresh dispatch data.
				if (!connectIfNeeded()) {
					if (i == 2) {
						if (connection.j()) {
							connection.t();
						}
						releaseWakeLock();
						updateState(0);
						return;
					} else {
						if (connection.j()) {
							connection.t();
						}
						sleepQuietly(10000);
						continue;
					}
				}
				// Connecting is not enough: r() and j() must both be true by now, or the same
				// retry or give-up path runs.
				if (connection == null || !(connection.r()) || !connection.j()) {
					if (i == 2) {
						if (connection.j()) {
							connection.t();
						}
						releaseWakeLock();
						updateState(0);
						return;
					} else {
						if (connection.j()) {
							connection.t();
						}
						sleepQuietly(10000);
						continue;
					}
				}

				// Connection errors reported here call handleDisconnect(1), which can start a new
				// attempt.
				connection.a(new org.jivesoftware.smack.i() {

					@Override
					public final void a(Exception e) {
						handleDisconnect(1);
					}

					@Override
					public final void b() {
					}

					@Override
					public final void a() {
					}
				});
				
				roomManager.syncRooms(connection);
				
				// Each command factory returns a new handler per call, bound to the context and
				// the own number.
				commandManager = org.jivesoftware.a.a.b_2.a(connection);
				if (commandManager != null) {
					commandManager.a("send-sms", "send-sms", new org.jivesoftware.a.a.e() {
						
						@Override
						public final org.jivesoftware.a.a.d a() throws InstantiationException, IllegalAccessException {
							return new NetworkSender(context, phoneNumber);
						}
					});
					commandManager.a("get-recent-chat", "get-recent-chat", new org.jivesoftware.a.a.e() {

						@Override
						public final org.jivesoftware.a.a.d a() throws InstantiationException, IllegalAccessException {
							return new GetRecentChatCommand(context, phoneNumber);
						}
					});
					commandManager.a("read-message", "read-message", new org.jivesoftware.a.a.e() {

						@Override
						public final org.jivesoftware.a.a.d a() throws InstantiationException, IllegalAccessException {
							return new MessageActionCommand(context, phoneNumber, "read-message");
						}
						
					});
					commandManager.a("delete-message", "delete-message", new org.jivesoftware.a.a.e() {

						@Override
						public final org.jivesoftware.a.a.d a() throws InstantiationException, IllegalAccessException {
							return new MessageActionCommand(context, phoneNumber, "delete-message");
						}
						
					});
				}
				
				// Refreshing the network identity here lets NetworkReceiver compare later
				// broadcasts with the network this connection used.
				updateNetworkInfo();
				userStatusManager.onConnected(connection);
					
				broadcastConnected();
				// Pings from an earlier connection cannot be answered on this one, so the set is
				// emptied before ping is next used.
				pendingPings.clear();
				releaseWakeLock();
				updateState(0);
				return;
			}
		}
	}
	
	/**
	 * Level 1 is PowerManager.PARTIAL_WAKE_LOCK. Wake locks are reference counted by default, so a
	 * held lock is released before acquire; that keeps a single hold, which one releaseWakeLock
	 * call ends.
	 */
	private synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(1, getClass()
					.getCanonicalName());
		} else if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock.acquire();
	}

	private synchronized void releaseWakeLock() {
		if ((wakeLock != null) && (wakeLock.isHeld())) {
			wakeLock.release();
		}
	}
	
	/**
	 * Starts a check thread only when connection.j() holds and no earlier ping is pending. The
	 * thread waits 5 seconds and then up to nine more 5-second rounds, giving a reply about 50
	 * seconds. An exception while sending, or no reply after the ninth round, calls
	 * handleDisconnect(2), which changes state without starting a new connection.
	 */
	public final void ping() {
		synchronized ("ping") {
			if (connection.j()) {
				if (pendingPings.isEmpty()) {
					acquireWakeLock();
					new Thread(new Runnable() {
						@Override
						public final void run() {
							PingIQ pingIQ = new PingIQ();
							pingIQ.a(org.jivesoftware.smack.c.d.a_2.a);
							pingIQ.g("mim.snda");
							// The id is recorded before sending, so a fast reply found by the
							// packet listener can remove it.
							pendingPings.add(pingIQ.g());
							try {
								connection.a(pingIQ);
							} catch (Exception e) {
								pendingPings.remove(pingIQ.g());
								handleDisconnect(2);
								releaseWakeLock();
								return;
							}
							sleepQuietly(5000);
							int retry = 0;
							while (retry < 9 && pendingPings.contains(pingIQ.g())) {
								sleepQuietly(5000);
								retry = retry + 1;
							}
							if (retry == 9 && pendingPings.contains(pingIQ.g())) {
								pendingPings.remove(pingIQ.g());
								handleDisconnect(2);
							}
							releaseWakeLock();
						}
					}, "pingthread").start();
				}
			}
		}
	}
	
	/**
	 * Takes one message at a time, converts it to an envelope and writes it. The 30-second
	 * delivery check is scheduled even when the connection is down or the write fails, so that
	 * check can resend or report the message.
	 */
	private class SendThread extends Thread {
		private org.jivesoftware.smack.c.e envelope = null;
		
		public final void run() {
			while (true) {
				XMessage message = takeMessage();
				String number = org.jivesoftware.smack.f.g.a(message.getTo());
				// A message to the own number gets the own web address through envelope.g, and the
				// offline prompt shows when the web status is not online.
				if (phoneNumber.equals(number)) {
					envelope.g(phoneNumber + "@mim.snda/web");
					if (!StatusManager.isWebOnline(getMyStatus(false))) {
						OfflinePromptTip.promptOffline(context);
					}
				}
				if (!isConnected()) {
					handleDisconnect(1);
					scheduleCheck(message);
					continue;
				} else {
					try {
						connection.a(envelope);
					} catch (Exception e) {
						handleDisconnect(1);
					}
					scheduleCheck(message);
					continue;
				}
			}
		}
		
		private void scheduleCheck(XMessage message) {
			waitSendHandler.scheduleCheck(message);
		}
		
		private XMessage takeMessage() {
			XMessage message = null;
			try {
				message = receiveQueue.take();
				// envelope is shared with run, which reads it right after takeMessage returns.
				envelope = XMessage.toEnvelope(message);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return message;
		}
	}
	
	/**
	 * Waits up to 10 seconds on a collector with a null filter. A message packet is acknowledged
	 * with a ReceiptIQ carrying only its id; a null collector, a timeout or any other packet type
	 * returns null.
	 */
	public final XMessage pollMessage() {
		org.jivesoftware.smack.k collector = connection.a((org.jivesoftware.smack.b.e) null);
		if (collector == null) {
			return null;
		}
		org.jivesoftware.smack.c.f packet = collector.a(10000L);
		if (packet == null) {
			return null;
		}
		if (packet instanceof org.jivesoftware.smack.c.e) {
			ReceiptIQ iq = new ReceiptIQ();
			iq.a(org.jivesoftware.smack.c.d.a_2.b);
			iq.messageId = packet.g();
			connection.a(iq);
			XMessage message = XMessage.fromEnvelope((org.jivesoftware.smack.c.e) packet, context);
			return message;
		}
		return null;
	}
	
	/**
	 * Hands each queued item to every registered XMessageListener: XMessage goes to handleXMessage
	 * and XIQ to handleXIQ. lastCount counts the messages delivered in the current 10-second
	 * window and resets when the window passes.
	 */
	private class DispatchThread extends Thread {
		private XMessage currentMessage = null;
		private XIQ currentIq = null;
		private NetworkStub currentItem = null;
		private Set<XMessageListener> listeners = null; 
		private Iterator<XMessageListener> listenerIterator = null;
		
		public DispatchThread() {
		}

		public final void run() {
			int lastCount = 0;
			long lastTime = System.currentTimeMillis();
			while (true) {
				if (System.currentTimeMillis() - lastTime > 10000l) {
					lastTime = System.currentTimeMillis();
					lastCount = 0;
				}
				try {
					currentItem = dispatchQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (currentItem instanceof XMessage) {
					currentMessage = (XMessage) currentItem;
					// under heavy group chat traffic, mark queued messages of the same room
					if (lastCount > 10) {
						try {
							// Only after more than 10 messages in the window, and only for a group
							// chat message with apt flag 0, does the thread wait one second and
							// scan the queue for other flag-0 messages from the same room.
							if (currentMessage.getAptFlag() == 0) {
							if ("Groupchat".equals(currentMessage.getType())) {
								Thread.sleep(1000);
								String roomid = currentMessage.getFrom(); 
								if (roomid != null) {
									roomid = MucHelper.getRoomId(roomid);
								}
								if (roomid != null) {
									Iterator<NetworkStub> it = dispatchQueue.iterator();
									int counter = 0;
									// temp is the previous message in the same-room chain and gets
									// its flag when the next match is found; counter cycles from 0
									// to 7. With the current message and nine queued ones, the
									// current one and the first six queued get 2, the seventh gets
									// 1, the eighth gets 2, and the ninth, being last, keeps 0.
									XMessage temp = currentMessage;
									while (it.hasNext()) {
										NetworkStub stub = it.next();
										if (stub instanceof XMessage) {
											XMessage message = (XMessage) stub;
											if (message.getAptFlag() == 0) {
												if ("Groupchat".equals(message.getType())) {
													String roomid1 = MucHelper.getRoomId(message.getFrom());
													if (roomid1 != null && roomid1.equals(roomid)) {
														if (temp != null) {
															if (counter < 7) {
																temp.setAptFlag(2);
															} else {
																temp.setAptFlag(1);
															}
														}
														
														counter = (counter + 1) & 7;
														temp = message;
													}
												}
											}
										}
										// Every queued item visited resets lastCount, so the count
										// starts fresh after a scan.
										lastCount = 0;
									}
								}
							}
							}
						} catch (Exception e) {
						}
					}
					// Iterating a ConcurrentHashMap key set does not throw when a listener is
					// added during the pass; a listener added then may or may not be called.
					listeners = ((AbstractMap<XMessageListener, XMessageListener>) messageListeners).keySet();
					listenerIterator = listeners.iterator();
					while (listenerIterator.hasNext()) {
						listenerIterator.next().handleXMessage(currentMessage);
					}
					++lastCount;
				} else if (currentItem instanceof XIQ) {
					currentIq = (XIQ) currentItem;
					listeners = ((AbstractMap<XMessageListener, XMessageListener>) messageListeners).keySet();
					listenerIterator = listeners.iterator();
					while (listenerIterator.hasNext()) {
						listenerIterator.next().handleXIQ(currentIq);
					}
				}
			}
		}
	}
	
	/**
	 * Tracks messages whose send check saw code "11". Every 30 seconds it drops entries whose
	 * status became final or left statusMap, and adds 30000 to the rest. An entry starting at 0
	 * holds 30000 after the first pass and 60000 after the second; on the third pass it is removed
	 * with local status 5. With nothing tracked it sleeps a minute between looks.
	 */
	private class WaitArriveThread extends Thread {
		public final void run() {
			while (true) {
				if (!retryCounts.isEmpty()) {
					while (!retryCounts.isEmpty()) {
						Iterator<String> iterator = retryCounts.keySet().iterator();
						while (iterator.hasNext()) {
							String id = iterator.next();
							if (statusMap.containsKey(id)) {
								String status = statusMap.get(id);
								if (status.equals("0") || status.startsWith("2") || status.equals("10")) {
									statusMap.remove(id);
									iterator.remove();
									continue;
								}
							} else {
								// An id missing from statusMap is dropped without any status
								// report.
								iterator.remove();
								continue;
							}
							int cnt = retryCounts.get(id);
							if (cnt == 60*1000) {
								statusMap.remove(id);
								iterator.remove();
								postStatus(id, 5);
							} else {
								cnt = cnt + 30*1000;
								retryCounts.put(id, cnt);
							}
						}
						sleepQuietly(30 * 1000);
					}
					continue;
				} else {
					sleepQuietly(1 * 60 * 1000);
					continue;
				}
			}
		}
	}
	
	/**
	 * Runs delivery checks on its own looper thread, each 30 seconds after SendThread wrote a
	 * message. scheduleCheck posts only after onLooperPrepared has set ready.
	 */
	private class WaitSendHandler extends HandlerThread implements Handler.Callback {
		private boolean ready = false;
		public WaitSendHandler(String name) {
			super(name);
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			ready = true;
		}
		
		Handler handler;
		
		public void scheduleCheck(XMessage message) {
			if (ready) {
				// The Handler is made on the first posted check and bound to this thread's looper,
				// with this object as its callback.
				if (handler == null) {
					handler = new Handler(getLooper(), this);
				}
				Message msg1 = handler.obtainMessage(0);
				msg1.obj = message;
				handler.sendMessageDelayed(msg1, 30 * 1000);
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0 && msg.obj != null && msg.obj instanceof XMessage) {
				XMessage message = (XMessage) msg.obj;
				// A stored receipt decides the outcome. A final code ends tracking. Code "11" ends
				// it for recipients matching the prefix test or MucHelper.hasMucDomain, and
				// otherwise hands the id to WaitArriveThread with a count of 0.
				if (statusMap.containsKey(message.getPacketId())) {
					String status = statusMap.get(message.getPacketId());
					if (status.equals("0") || status.startsWith("2") || status.equals("10")) {
						statusMap.remove(message.getPacketId());
						return false;
					}
					if (status.equals("11")) {
				          if ((message.getTo().startsWith("krobot")) || (MucHelper.hasMucDomain(message.getTo()))) {
				            statusMap.remove(message.getPacketId());
				          }
				          else
				          {
				            retryCounts.put(message.getPacketId(), Integer.valueOf(0));
				          }
				        }
					return false;
				} else {
					// With no receipt, more than 180000 ms since markSendStart reports local
					// status 4. Otherwise the first miss re-queues the message, and SendThread
					// schedules a new check; a second miss reports status 4. Example: no receipt
					// at 30 s, resent; still none 30 s after the resend, status 4.
					if (SystemClock.elapsedRealtime() - message.getSendStartTime() > 180000l) {
						postStatus(message.getPacketId(), 4);
						return false;
					}
					if (message.getAndIncrementTimes() < 1) {
						try {
							receiveQueue.put(message);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						postStatus(message.getPacketId(), 4);
					}
				}
			}
			// Returning true tells the Handler that this callback handled the message.
			return true;
		}
	}

	/**
	 * Blocks while 100 items wait; an interrupt prints the trace and the message is not queued.
	 */
	protected final void dispatchMessage(XMessage message) {
		try {
			dispatchQueue.put(message);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Local codes go out with isFromServer false, so EventThread reports them through revokePair.
	 * This class posts 0 when eventThread is missing, 2 for receipt code "0", 4 for a send
	 * timeout, and 5 when WaitArriveThread gives up.
	 */
	private void postStatus(String id, int status) {
		try {
			eventQueue.put(new StatusEvent(id, "" + status, false));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public final void addEventListener(StringPairOperation listener) {
		eventListeners.put(listener, listener);
	}
	
	private class EventThread extends Thread {
		private StatusEvent currentEvent = null;
		private Set<StringPairOperation> listeners = null; 
		private Iterator<StringPairOperation> iterator = null;
		
		/**
		 * Blocks for each event and calls every registered listener in turn: server codes go to
		 * applyPair, local ones to revokePair.
		 */
		public final void run() {
			while (true) {
				try {
					currentEvent = eventQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				listeners = ((AbstractMap<StringPairOperation, StringPairOperation>) eventListeners).keySet();
				iterator = listeners.iterator();
				if (currentEvent.isFromServer()) {
					while (iterator.hasNext()) {
						iterator.next().applyPair(currentEvent.getId(), currentEvent.getCode());
					}
				} else {
					while (iterator.hasNext()) {
						iterator.next().revokePair(currentEvent.getId(), currentEvent.getCode());
					}
				}
			}
		}
	}
	
	/**
	 * Returns 1 on every call.
	 */
	public final int addMessageListener(XMessageListener listener) {
		messageListeners.put(listener, listener);
		return 1;
	}
	
	/**
	 * 0 means no attempt is running and 1 means one is; stateTime is the time of the last start or
	 * finish and feeds the one-hour expiry.
	 */
	private int connState = 0;
	private long stateTime = 0;
	
	/**
	 * setPackage limits the broadcast to this app.
	 */
	public final int broadcastConnected() {
		Intent intent = new Intent("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
		intent.setPackage(AppContext.getInstance().getPackageName());
		context.sendBroadcast(intent);
		return 0;
	}

	/**
	 * Broadcasts the disconnected intent first on every call. With no own number it loads one from
	 * AccountUtils, trims it and drops a leading "+86", so " +8612345" becomes "12345"; it returns
	 * early if none is stored. Action 1 asks updateState(2) and, if allowed, calls
	 * createConnection. Actions 0 and 2 only call updateState(2), and any other action changes no
	 * state.
	 */
	public final int handleDisconnect(int action) {
		Intent intent = new Intent("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED");
		intent.setPackage(AppContext.getInstance().getPackageName());
		context.sendBroadcast(intent);
		if (phoneNumber == null) {
			String number = AccountUtils.getSelfPhoneNumber();
			if (number == null || number.equals("")) return 0;
			else {
				number = number.trim();
				if (number.startsWith("+86")) {
					number = number.substring(3);
				}
				phoneNumber = number;
			}
		}
		// StatusManager is reset only while isConnected is false, so a broadcast sent while fully
		// connected keeps the cached statuses.
		if (userStatusManager != null && !isConnected()) {
			userStatusManager.reset();
		}
		if (action == 1) {
			synchronized (this) {
				// updateState is synchronized on this as well, and the lock is reentrant. With no
				// attempt running, updateState(2) calls connection.t() and keeps state 0, and then
				// createConnection's updateState(1) marks the new attempt.
				if (updateState(2)) {
					createConnection(phoneNumber);
				}
			}
		} else if (action == 0) {
			updateState(2);
		} else if (action == 2) {
			updateState(2);
		}
		return 0;
	}
	
	/**
	 * 0 marks the connect attempt as finished, 1 starts a connect attempt and
	 * 2 requests a reconnect. Returns false while an attempt started less than
	 * an hour ago is still running.
	 */
	private synchronized boolean updateState(int newState) {
		boolean ret = true;
		if (newState == 0) {
			connState = 0;
			stateTime = System.currentTimeMillis();
		} else if (newState == 2) {
			// A reconnect request during a running attempt is refused unless that attempt began
			// over an hour ago. In that case isStateExpired sets connState to 0 and the call
			// returns true.
			if (connState == 1) {
				if (!isStateExpired(stateTime)) {
					ret = false;
				}
			} else if (connection != null) {
				connection.t();
			}
		} else if (connState == 0) {
			// From idle, newState 1 records the start time for the expiry and calls connection.t()
			// on any existing connection.
			connState = 1;
			stateTime = System.currentTimeMillis();
			if (connection != null) {
				connection.t();
			}
		} else if (!isStateExpired(stateTime)) {
			// A second newState 1 while running is refused. If the running attempt is over an hour
			// old, true is returned, but connState is left at 0 by isStateExpired rather than set
			// to 1.
			ret = false;
		}
		return ret;
	}
	
	// a connect attempt older than one hour is treated as abandoned
	private boolean isStateExpired(long time) {
		boolean expired = false;
		// A stateTime of 0 never expires. The check also writes connState = 0 as a side effect,
		// for example 3600001 ms after stateTime.
		if (time != 0L && System.currentTimeMillis() - time > 3600000L) {
			connState = 0;
			expired = true;
		}
		return expired;
	}
	
	/**
	 * Blocking form of WaitSendHandler's check, working through owner on sendQueue. It sleeps 30
	 * seconds only when no receipt has arrived yet, then applies the same final-code, code "11",
	 * three-minute and single-resend rules; resends go to receiveQueue for SendThread.
	 */
	private class DelayedSendThread extends Thread {
		NetworkManager owner;
		
		public final void run() {
			while (true) {
				XMessage message = null;
				try {
					message = owner.sendQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!owner.statusMap.containsKey(message.getPacketId())) {
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (owner.statusMap.containsKey(message.getPacketId())) {
					String status = owner.statusMap.get(message.getPacketId());
					if (status.equals("0") || status.startsWith("2") || status.equals("10")) {
						owner.statusMap.remove(message.getPacketId());
						continue;
					}
					if (status.equals("11")) {
						if ((message.getTo().startsWith("krobot")) || (MucHelper.hasMucDomain(message.getTo()))) {
							owner.statusMap.remove(message.getPacketId());
						} else {
							owner.retryCounts.put(message.getPacketId(), 0);
						}
					}
				} else {
					if (SystemClock.elapsedRealtime() - message.getSendStartTime() > 180000l) {
						owner.postStatus(message.getPacketId(), 4);
						continue;
					}
					if (message.getAndIncrementTimes() < 1) {
						try {
							owner.receiveQueue.put(message);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						owner.postStatus(message.getPacketId(), 4);
					}
					
				}
			}
		}
	}
	
	private class NetworkReceiver extends BroadcastReceiver {
		private NetworkReceiver receiver = null;
		
		/**
		 * Registers itself at construction for connectivity changes and the app's
		 * disconnect-request action.
		 */
		public NetworkReceiver() {
			if (receiver != null) {
				unregister();
				receiver = null;
			}
			receiver = this;

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction("com.quararex.youni.ACTION_XNETWORK_DISCONNECT_REQUEST");
			context.registerReceiver(this.receiver, intentFilter);

		}
		
		public final void unregister() {
			context.unregisterReceiver(this.receiver);
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				EventLogger.logEvent(NetworkManager.this.context, "network_switch", null);
				if (phoneNumber == null) return;
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// Losing the network calls handleDisconnect(0) only when a network was recorded,
				// so repeated loss broadcasts do nothing more.
				if (networkInfo == null || !networkInfo.isConnected()) {
					if (networkType != null) {
						networkType = null;
						macAddress = null;
						handleDisconnect(0);
					}
					return;
				}
				QidianTaskHelper.checkPendingTask(NetworkManager.this.context);
				String type = networkInfo.getTypeName();
				if (type.equalsIgnoreCase("WIFI")) {
					networkType = "WIFI";
					WifiManager wifi = (WifiManager) NetworkManager.this.context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = null;
					String mac = null;
					try {
						wifiInfo = wifi.getConnectionInfo();
						if (wifiInfo != null) {
							mac = wifiInfo.getMacAddress();
						} else {
							mac = null;
						}
					} catch (Exception ex) {
						mac = null;
					}
					// On Wi-Fi the thread moves on to reconnect only when the MAC differs from the
					// stored one or cannot be read; a broadcast with the same MAC returns early.
					if (mac == null || !mac.equalsIgnoreCase(macAddress)) {
						macAddress = mac;
					} else {
						return;
					}
				} else {
					macAddress = null;
					// On mobile data the identity is the APN name from getExtraInfo, or the type
					// name when that is null; a case-insensitive match with the stored one returns
					// early.
					String apnName = networkInfo.getExtraInfo();
					if (apnName == null) apnName = type;
					if (networkType == null || apnName == null
							|| !networkType.equalsIgnoreCase(apnName)) {
						networkType = apnName;
					} else {
						return;
					}
				}
				// A changed network queues an InviteUploader upload and then requests a reconnect
				// through handleDisconnect(1).
				if (reconnectHelper == null) {
					reconnectHelper = new InviteUploader();
				}
				reconnectHelper.queueInvite(NetworkManager.this.context, null, true);
				handleDisconnect(1);
			} else if ("com.quararex.youni.ACTION_XNETWORK_DISCONNECT_REQUEST".equals(action)) {
				// SmackConnection.n() is called when a connection exists, then the number is
				// cleared. handleDisconnect(0) follows, and it reloads the number from
				// AccountUtils when one is stored.
				if (connection != null) {
					SmackConnection.n();
				}
				phoneNumber = null;
				handleDisconnect(0);
			}
		}
	}

	/**
	 * An interrupt ends the sleep early and is only printed, so callers go on as if the full time
	 * had passed.
	 */
	private static void sleepQuietly(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forces connState to 0, so the updateState(2) inside handleDisconnect(0) cannot be refused by
	 * a running attempt; no new connection is started.
	 */
	public final void reset() {
		synchronized (this) {
			if (connection != null) {
				if (connection.j())
					connection.t();
			}
			connState = 0;
			handleDisconnect(0);
		}
	}
	
	public final void unregisterReceiver() {
		if (networkReceiver != null) networkReceiver.unregister();
	}
	/**
	 * Requires a non-null connection with both j() and r() true; the public room, status and send
	 * helpers below check it first.
	 */
	public final boolean isConnected() {
		return connection != null && connection.j() && connection.r();
	}
	
	/**
	 * Each room helper returns null, -1 or false when not connected or before ConnectThread has
	 * created roomManager.
	 */
	public final RoomItem createRoom(String roomSubject, String description, String invite, boolean allowInvite, boolean allowKickUser, Bitmap avatar) {
		if (!isConnected()) return null;
		if (roomManager == null) return null;
		return roomManager.createRoom(connection, roomSubject, description, invite, allowInvite, allowKickUser, avatar);
	}
	
	public final RoomItem createRoomWithTitle(String title, String roomSubject, String description, String invite, boolean allowInvite, boolean allowKickUser, Bitmap avatar) {
		if (!isConnected()) return null;
		if (roomManager == null) return null;
		return roomManager.createRoomAndJoin(connection, title, roomSubject, description, invite, allowInvite, allowKickUser, avatar);
	}
	
	public final RoomItem createRoomWithMembers(String roomSubject, String[] username, String description, String invite, boolean allowInvite, boolean allowKickUser, Bitmap avatar) {
		if (!isConnected()) return null;
		if (roomManager == null) return null;
		// One name goes to createRoomAndJoin; any other count, zero included, goes to
		// createRoomWithMembers. A null array throws NullPointerException.
		return (username.length == 1)?roomManager.createRoomAndJoin(connection, roomSubject, username[0], description, invite, allowInvite, allowKickUser, avatar):roomManager.createRoomWithMembers(connection, roomSubject, username, description, invite, allowInvite, allowKickUser, avatar);
	}
	
	public final int addRoomMember(String roomId, String username) {
		if (!isConnected()) return -1;
		if (roomManager == null) return -1;
		return roomManager.addMember(connection, roomId, username);
	}
	
	public final int addRoomMembers(String roomId, String[] username) {
		if (!isConnected()) return -1;
		if (roomManager == null) return -1;
		return (username.length == 1)?roomManager.addMember(connection, roomId, username[0]):roomManager.addMembers(connection, roomId, username);
	}
	
	/**
	 * Calls roomManager.destroyRoom and returns true whenever both checks pass, whatever that call
	 * does.
	 */
	public final boolean quitRoom(String roomId) {
		if (!isConnected()) return false;
		if (roomManager == null) return false;
		roomManager.destroyRoom(connection, roomId);
		return true;
	}
	
	/**
	 * Calls roomManager.leaveRoom and returns true on the same terms as quitRoom.
	 */
	public final boolean deleteRoom(String roomId) {
		if (!isConnected()) return false;
		if (roomManager == null) return false;
		roomManager.leaveRoom(connection, roomId);
		return true;
	}
	
	/**
	 * Delegates to roomManager.refreshRoom; unmuteRoom delegates to syncRoomState.
	 */
	public final void muteRoom(String roomId) {
		if (!isConnected()) return;
		if (roomManager == null) return;
		roomManager.refreshRoom(connection, roomId);
	}
	
	public final void unmuteRoom(String roomId) {
		if (!isConnected()) return;
		if (roomManager == null) return;
		roomManager.syncRoomState(connection, roomId);
	}
	
	public final boolean updateRoom(String roomId, String roomSubject, String roomDesc, String roomCreator, boolean allowInvite, boolean allowKickUser, Bitmap avatar) {
		if (!isConnected()) return false;
		if (roomManager == null) return false;
		return roomManager.updateRoom(connection, roomId, roomSubject, roomDesc, roomCreator, allowInvite, allowKickUser, avatar);
	}
	
	public final boolean isRoomMember(String roomId, String username) {
		if (!isConnected()) return false;
		if (roomManager == null) return false;
		// The result comes from RoomManager.kickUser; isRoomAdmin likewise returns
		// RoomManager.clearMemberRole.
		return RoomManager.kickUser(connection, roomId, username);
	}
	
	public final boolean isRoomAdmin(String roomId, String username) {
		if (!isConnected())
			return false;
		if (roomManager == null)
			return false;
		return RoomManager.clearMemberRole(connection, roomId, username);
	}
	
	/**
	 * Applies the same identity rules as NetworkReceiver, but stores the values unconditionally
	 * and triggers no reconnect.
	 */
	private void updateNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			networkType = null;
			macAddress = null;
			return;
		}
		String type = networkInfo.getTypeName();
		if (type.equalsIgnoreCase("WIFI")) {
			networkType = type;
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = null;
			try {
				wifiInfo = wifi.getConnectionInfo();
				if (wifiInfo != null) {
					macAddress = wifiInfo.getMacAddress();
				} else {
					macAddress = null;
				}
			} catch (Exception ex) {
				macAddress = null;
			}
		} else {
			macAddress = null;
			String apnName = networkInfo.getExtraInfo();
			if (apnName == null)
				apnName = type;
			networkType = apnName;
		}
	}
	
	public final void syncStatus(boolean immediately) {
		if (!isConnected()) return;
		userStatusManager.syncContacts(connection, immediately);
	}
	
	public final void syncRoomStatus(String roomId, boolean immediately) {
		if (!isConnected()) return;
		RoomItem room = RoomCache.getInstance().getRoom(roomId);
		if (room == null) return;
		// Only non-public rooms (publicRoom 0) with at least two occupants are queried.
		if (room.publicRoom != 0) return;
		String[] members = room.getOccupantList();
		if (members == null || members.length < 2) return;
		userStatusManager.fetchRoomStatus(connection, roomId, immediately);	
	}
	
	/**
	 * fromServer asks the server over the connection; otherwise the cached StatusManager entry is
	 * returned. Returns null when not connected.
	 */
	public final UserStatusInfo getUserStatus(String phoneNumber, boolean fromServer) {
		if (!isConnected()) return null;
		if (fromServer) {
			return userStatusManager.queryStatus(connection, phoneNumber);
		} else {
			return userStatusManager.getStatus(phoneNumber);
		}
	}
	
	public final int getMyStatus(boolean showOffline) {
		UserStatusInfo info = getUserStatus(phoneNumber, false);
		// Returns 0 when not connected or when no cached entry exists.
		return info != null ? info.status : 0;
	}
	
	public final boolean logoutWeb() {
		if (!isConnected()) return false;
		if (commandManager == null) return false;
		// Sends the "web-logout" command to the own web address; returns true when command.b()
		// does not throw w.
		org.jivesoftware.a.a.f command = commandManager.a(phoneNumber + "@mim.snda/web", "web-logout");
		try {
			command.b();
			return true;
		} catch (w e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public final org.jivesoftware.a.a.b_2 getCommandManager() {
		return commandManager;
	}

	/**
	 * Drops the packet without notice when not connected.
	 */
	public final void sendPacket(org.jivesoftware.smack.c.f packet) {
		if (isConnected()) {
			connection.a(packet);
		}
	}
	
	/**
	 * Forwards only while the own web status is online. The inner envelope is wrapped in a
	 * ForwardedExtension inside a message between the own android and web addresses.
	 */
	public final void sendSms(String number, String text, String extInfo, boolean load, String msgId) {
		if ((!isConnected()))
			return;
		UserStatusInfo info = userStatusManager.getStatus(phoneNumber);
		int status = info == null?0:info.status;
		if (!StatusManager.isWebOnline(status)) {
			return;
		}
		org.jivesoftware.smack.c.e envelope = new org.jivesoftware.smack.c.e();
		if (load) {
			// The load path reads the stored message by msgId and returns if it is missing or of
			// type "1". Its body and getYouniId replace text and extInfo. It passes the other
			// number's sms address to g and the own android address to h; the text path does the
			// reverse.
			MessageObject message = MessageSender.getInstance().loadCleanMessage(msgId);
			if (message == null) return;
			String type = message.getType();
			if ("1".equals(type)) return;
			envelope.g(number + "@mim.snda/sms");
			envelope.h(phoneNumber + "@mim.snda/android");
			envelope.c(message.getBody());
			extInfo = message.getYouniId();
		} else {
			envelope.g(phoneNumber + "@mim.snda/android");
			envelope.h(number + "@mim.snda/sms");
			envelope.c(text);
		}
		// A null or empty extInfo skips envelope.f.
		if (extInfo != null && extInfo.length() > 0) {
			envelope.f(extInfo);
		}
		org.jivesoftware.smack.c.e reply = new org.jivesoftware.smack.c.e();
		reply.h(phoneNumber + "@mim.snda/android");
		reply.g(phoneNumber + "@mim.snda/web");
		ForwardedExtension extension = new ForwardedExtension();
		extension.setPayload(envelope);
		reply.a(extension);
		// isConnected is checked again just before sending.
		if (isConnected())
			connection.a(reply);
	}
	
}
