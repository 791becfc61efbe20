// Stand-in for the wallet's payment gateway (the qpgw.example host; the wallet's clients send to
// the host of the system property "youni.server", see getUrl). It listens on 127.0.0.1 and answers, by path, the
// calls the wallet's jobs make, in the gateway's JSON: {"status":200,"result":...} or
// {"status":"<code>","code":"<code>","msg":...}. It keeps its accounts in memory and does the
// gateway's work on what it is sent: it unwraps the keys sent under its certificate, reads the
// triple-DES fields, checks tickets, tokens and the payment password, and keeps each account's
// balance and trades. Unless a test opens the bank, no money comes in or goes out. A new account holds nothing,
// so every payment is refused for want of balance; only a test's own call (setBalance) gives one.
// It also answers the pay SDK's bill query (auth/youniMas/youniMasBill) for the orders a test puts
// on it (addBill), and pays such an order once (auth/youniMas/youniMasPay) from the payer's balance.
// It opens and settles the bills of rewards (billing.example/bill/batchCreateBill, batchUpdateBill),
// lists a sale's buyers to its seller (feeds.example/feed/list_commodity), ranks a post's rewarders by its settled
// reward batches (feed.example/feed/list_resource_top_reward_user), gives the reward screen's gift package built
// from the gifts a test put on it (gift-server.example/mgift/),
// and hands the calls it doesn't serve to the stand-in a test names (passOthersTo: the feed server).
// It also gives the cash codes that money messages carry (the cash.example host, /mcode/), opens
// and settles the bills of posts bought (billing.example/bill/createBill, updateBill) and lists
// them as the buyer's purchases (feeds.example/feed/list_user_purchase), and
// finds face pay's payees near a phone (api.example/pay_lbs/), and totals the face-pay bills settled to a payee
// today (queryFacePayTotalAmount). It serves the money card styles a test puts on it (api.example/mstyle/: those
// changed since a timestamp, or one by id), each with a plain picture of its size. It holds posts' rewards: the gateway's
// frozenBalance holds an amount from the balance under an order the billing host opened
// (unfrozenVoucherAmounts, createVoucher), and createVoucher makes it the payer's reward of a post in
// place of the one before, which is given back, as unFrozenWholeVoucher gives it back; either tells the
// feed server what is now held for the post, its reward's total (update_forward_reward). A deposit
// through a mobile bank gets an order and a page (/ebank/pay) that, while the bank is closed, pays nothing.
// Only once a test opens the bank (openBank) does that page pay its order, credited once, a card's
// check find its bank from the card's first digits (with the wallet's room, unless a test leaves it
// out: leaveOutRoom; a debit card, unless a test names another type: answerCardType, which the banks
// listed for adding money carry too), and a withdrawal to a bound card take money out.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayServer {
	/** The gateway's certificate (Base64 DER), as it hands it out at authentication. */
	public static final String CERT = "MIICDjCCAXegAwIBAgIUcxVHHq+WazB9tMw0ZI+WHSSKKE4wDQYJKoZIhvcNAQELBQAwGDEWMBQGA1UEAwwNcXBndyBzdGFuZC1pbjAgFw0yNjEyMTQxMTAzMzVaGA8yMTI2MTEyMDExMDMzNVowGDEWMBQGA1UEAwwNcXBndyBzdGFuZC1pbjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEArcd2xU6qLEWTLq2V8/ZDI8vmXDtchVMtpMXO6oY0Wq18Jee9fWg72Q/Hr1HCMiYtwjtawsfxNB/vaYVcrnGN6bdMrfgywNeiG46jw6WKMen3SZQ+WpA0UFUd+6qbHEhhs6y50XTChfUppX0B807orL0gB+UsCtJox5VyyDFxH5cCAwEAAaNTMFEwHQYDVR0OBBYEFGwOED9ZVqiL5Ob2DjZsVsPaMuZAMB8GA1UdIwQYMBaAFGwOED9ZVqiL5Ob2DjZsVsPaMuZAMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADgYEATfbcWWJtSx+nfSS1IhhqroTEambyK1piQmXUb6AhXy1brnpZ1ZthY30B7ybYag22KmtT0wTJXb+2ebk/H/ER/0Mry1fJjn1zWw2p2eW3U42ruFdKBjbh79+J0UUm7pjcdVE3p1tU9/BvSakmye0CrB8a9ZEIQszHx1D3M9TCWM4=";
	/** The certificate's private key (PKCS#8), made for this stand-in only. */
	private static final String KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAK3HdsVOqixFky6tlfP2QyPL5lw7XIVTLaTFzuqGNFqtfCXnvX1oO9kPx69RwjImLcI7WsLH8TQf72mFXK5xjem3TK34MsDXohuOo8OlijHp90mUPlqQNFBVHfuqmxxIYbOsudF0woX1KaV9AfNO6Ky9IAflLArSaMeVcsgxcR+XAgMBAAECgYAvDOJLaZEJi4zeBoGjG/nxpzMnparXLj4dbrEnLk7efjouyR+05JPPoUYfYbOCgHPDMu7P7fKQelUH7OO7F2OkgXJbmeWBHCaqXoC1yIeVrXBv7jb24hFBlY8hzHwrnJq1vhPFYBJyrU76wsDe7PK48QBhsu6Ojvr9Sr1bJxrpgQJBAN2IF8TfRp/+4MhopDUGjFGOVzasfQMsKwcOPvqoBMaOHnThL1Tsx/0Y6GhcHhAW7RlI2Q+ntH+hIg1QJoUa9cMCQQDI0VNPtAo8mpgwfNmXy3aponanzOL18inSyIhZpS6x+wW9mGkNQUXvuzY+9Es8QZ7OpFwH1ghV37UlaeAqhI2dAkAV9Gneof4e1ySx1+UGOErpvkCYc4nEKblt7pSBROuMPgN4s+R79yduxuwpg4+bKpp+2gBhE87Io1B7n0jiAiT/AkEAk7DXi8vGp5GvEiIQScI60EGK8JgP54AlYD9ZgEyqzfzm2OypfjUeQVS3bY9vca51JFbe1GiGEtoHOK/oTHzWRQJBALaNP/YeIQNP3tcAx3rSIIHyd5s4LSao/EEY8dhzQ04Dud1CXaNgMnJn2ZLnb/o4C8PLf4resvjRLBx6w4+Ulx8=";
	/** Wrong payment passwords in a row before the password locks, and the lock's minutes. */
	static final int MAX_WRONG = 5;
	static final int LOCK_MINUTES = 180;
	/** The wait of a request to reset the password of a wallet that holds money. */
	static final int APPEAL_HOURS = 72;
	/** The banks the gateway names (code, name). */
	static final String[][] BANKS = { { "ICBC", "工商银行" }, { "CCB", "建设银行" }, { "CMB", "招商银行" } };
	/** The bank whose deposits go through its mobile bank (payment type PT001), and a wallet's capacity. */
	static final String EBANK = "CMB";
	/** The first digits of each bank's debit cards (code, prefix). */
	static final String[][] CARD_PREFIXES = { { "ICBC", "622202" }, { "CCB", "622700" }, { "CMB", "622588" } };
	static final BigDecimal CAPACITY = new BigDecimal(5000);
	/** Withdrawals a day. */
	static final int WITHDRAW_TIMES = 3;
	/** The billing host's calls that this gateway serves. */
	static final List<String> BILLING = java.util.Arrays.asList("createBill.json", "updateBill.json", "batchCreateBill.json",
			"batchUpdateBill.json", "createFacePay.json", "updateFacePay.json", "unfrozenVoucherAmounts.json",
			"createVoucher.json", "unFrozenWholeVoucher.json", "queryFacePayTotalAmount.json");

	static final class Account {
		final String mobile;
		final String des;
		/** The account's number in the app (its sdid), and where it was last seen. */
		String sdid;
		double[] position;
		String ticket;
		String token;
		String payPassword;
		boolean needPwdPay = true;
		int wrongCount;
		long lockedUntil;
		BigDecimal balance = BigDecimal.ZERO;
		String smsCode;
		/** The end of a reset request's waiting time, 0 when none is filed. */
		long appealUntil;
		final List<JSONObject> trades = new ArrayList<JSONObject>();
		final List<JSONObject> withdrawCards = new ArrayList<JSONObject>();
		/** The mobile-bank deposit orders, by id, with their amounts, and those the bank paid. */
		final Map<String, BigDecimal> deposits = new HashMap<String, BigDecimal>();
		final java.util.Set<String> paidDeposits = new java.util.HashSet<String>();
		/** The ID number and the card numbers given when binding cards, which finding the password asks for again. */
		String certNo;
		final List<String> cardNos = new ArrayList<String>();

		Account(String mobile, String des) {
			this.mobile = mobile;
			this.des = des;
		}
	}

	/** A refusal: the gateway's error code and its message. */
	static final class Refusal extends Exception {
		final String code;
		JSONObject result;

		Refusal(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final HttpServer server;
	private final PrivateKey privateKey;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, JSONObject> cashCodes = new HashMap<String, JSONObject>();
	/** Whether the bank behind the gateway takes cards, pays orders and withdrawals; only a test opens it. */
	private boolean bankOpen;
	/** Whether a card's check leaves the wallet's room out of its answer; only a test asks it to. */
	private boolean roomLeftOut;
	/** The card type a card's check and the banks listed for adding money answer; a debit card unless a test names another. */
	private String checkedCardType = "DEBIT_CARD";
	private int serial;
	/** The orders merchants bill through the app's pay SDK, by order id: { merchantId, amount, billNo, payer once paid }. */
	private final Map<String, String[]> bills = new HashMap<String, String[]>();
	/** Face-to-face bills, by order number: { payer, payee, price, billState, billNo, settled (ms) }. */
	private final Map<String, String[]> faceBills = new HashMap<String, String[]>();
	/**
	 * Bills of posts bought (or rewarded), by order number: { buyer, seller, price, billState (1 unpaid, 2
	 * paid), billNo, goodId, createTime, updateTime (ms), payTime (s), type (1 an item, 2 a post or
	 * 3 a comment rewarded) }.
	 */
	private final Map<String, String[]> purchases = new HashMap<String, String[]>();
	/** Rewards paid to several payees at once, by batch id: { payer, payees (comma-joined), amount each, billState, carrierId }. */
	private final Map<String, String[]> batches = new HashMap<String, String[]>();
	/** Orders of posts' rewards, by order number: { payer, goodId (null for a post still to be published) }. */
	private final Map<String, String[]> rewardOrders = new HashMap<String, String[]>();
	/** Money held from a payer's balance under a reward's order, by voucher: { payer, orderNo, amount, goodId once it rewards that post }. */
	private final Map<String, String[]> vouchers = new LinkedHashMap<String, String[]>();

	public PayServer() throws Exception {
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mgift/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveGifts(exchange);
			}
		});
		server.createContext("/feed/list_resource_top_reward_user", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveTopRewards(exchange);
			}
		});
		server.createContext("/qpgw-web/json/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.createContext("/pay_lbs/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				servePayees(exchange);
			}
		});
		server.createContext("/bill/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveFaceBill(exchange);
			}
		});
		server.createContext("/ebank/pay", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// the bank's page that a deposit order opens: it pays the order once the bank is open
				String depositId = form(String.valueOf(exchange.getRequestURI().getRawQuery())).get("depositId");
				boolean paid = false;
				synchronized (PayServer.this) {
					for (Account a : accounts.values()) {
						if (bankOpen && a.deposits.containsKey(depositId) && a.paidDeposits.add(depositId)) {
							a.balance = a.balance.add(a.deposits.get(depositId));
						}
						paid |= a.paidDeposits.contains(depositId);
					}
				}
				byte[] page = ("<html><body>" + (paid ? "Paid." : "No bank here: nothing is paid.") + "</body></html>").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		server.createContext("/feed/list_user_purchase", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				servePurchases(exchange);
			}
		});
		server.createContext("/feed/list_commodity", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveBuyers(exchange);
			}
		});
		server.createContext("/mstyle/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveStyle(exchange);
			}
		});
		server.createContext("/mcode/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveCashCode(exchange);
			}
		});
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				passOn(exchange, body(exchange));
			}
		});
		server.start();
	}

	/** Where the calls this gateway doesn't serve go (the feed server's stand-in, when a job needs both), or null. */
	private volatile String others;

	public void passOthersTo(String url) {
		others = url;
	}

	/** Hands a call for another host (sent is its body) to the stand-in that serves it, and its answer back. */
	private void passOn(HttpExchange exchange, byte[] sent) throws IOException {
		passOn(exchange, sent, others);
	}

	/** Hands a call (sent is its body) to the stand-in at others, and its answer back; 404 when others is null. */
	public static void passOn(HttpExchange exchange, byte[] sent, String others) throws IOException {
		if (others == null) {
			reply(exchange, 404, "{}");
			return;
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(others + exchange.getRequestURI()).openConnection();
		c.setRequestMethod(exchange.getRequestMethod());
		if (exchange.getRequestHeaders().getFirst("Content-Type") != null) {
			c.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
		}
		if (sent.length > 0) {
			c.setDoOutput(true);
			c.getOutputStream().write(sent);
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] got = in == null ? new byte[0] : in.readAllBytes();
		exchange.getResponseHeaders().set("Content-Type", String.valueOf(c.getContentType()));
		exchange.sendResponseHeaders(status, got.length == 0 ? -1 : got.length);
		exchange.getResponseBody().write(got);
		exchange.close();
	}

	/** The gateway's address; its scheme, host and port go in the system property "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/qpgw-web";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A wallet user as the app's account server knows them: the mobile number and the key the app
	 * was given at sign-in (SecurityManager's stored key), which the two servers share.
	 */
	public synchronized void addUser(String mobile, String des) {
		accounts.put(mobile, new Account(mobile, des));
	}

	/** A wallet user with the app's own number (sdid), as face pay finds them. */
	public synchronized void addUser(String mobile, String des, String sdid) {
		addUser(mobile, des);
		accounts.get(mobile).sdid = sdid;
	}

	/** Where the account's phone was last seen, as its upload_position call tells it. */
	public synchronized void setPosition(String mobile, double latitude, double longitude) {
		accounts.get(mobile).position = new double[] { latitude, longitude };
	}

	public synchronized double[] getPosition(String mobile) {
		return accounts.get(mobile).position;
	}

	/** Puts money on an account; only a test does this. */
	public synchronized void setBalance(String mobile, String amount) {
		accounts.get(mobile).balance = new BigDecimal(amount);
	}

	/** Opens the bank behind the gateway to cards, mobile-bank payments and withdrawals; only a test does this. */
	public synchronized void openBank() {
		bankOpen = true;
	}

	/** Leaves the wallet's room out of the answers to a card's check, as the gateway may; only a test does this. */
	public synchronized void leaveOutRoom() {
		roomLeftOut = true;
	}

	/** Answers a card's check and the banks listed for adding money with this card type, as the gateway may name one the app doesn't list; only a test does this. */
	public synchronized void answerCardType(String type) {
		checkedCardType = type;
	}

	/** A merchant's order that the pay SDK's bill query finds; only a test does this. */
	public synchronized void addBill(String masOrderId, String merchantId, String amount) {
		bills.put(masOrderId, new String[] { merchantId, amount, String.valueOf(System.currentTimeMillis()) + (++serial), null });
	}

	public synchronized String getBalance(String mobile) {
		return accounts.get(mobile).balance.setScale(2).toPlainString();
	}

	public synchronized boolean isNeedPwdPay(String mobile) {
		return accounts.get(mobile).needPwdPay;
	}

	/** The cards bound for withdrawing, as the gateway lists them. */
	public synchronized List<JSONObject> getWithdrawCards(String mobile) {
		return new ArrayList<JSONObject>(accounts.get(mobile).withdrawCards);
	}

	/** The code the last SMS to the account carried. */
	public synchronized String getSmsCode(String mobile) {
		return accounts.get(mobile).smsCode;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/qpgw-web/json/".length());
		Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
		JSONObject reply = new JSONObject();
		try {
			synchronized (this) {
				Object result = answer(path, form);
				if (result == null) {
					reply(exchange, 404, "{}");
					return;
				}
				reply.put("status", 200);
				reply.put("msg", "处理成功");
				reply.put("result", result);
				if (path.equals("auth/youniMas/youniMasBill/v1_0")) {
					// the bill's reply also says whether the payer's wallet can pay: 10001, no password yet
					reply.put("code", accountOf(form).payPassword == null ? "10001" : "0");
				}
			}
		} catch (Refusal r) {
			try {
				reply.put("status", r.code);
				reply.put("code", r.code);
				reply.put("msg", r.getMessage());
				if (r.result != null) {
					reply.put("result", r.result);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, reply.toString());
	}

	/**
	 * Face-to-face bills (billing.example/bill/): the payer, named by the query's phone and its
	 * token (DES under its key), opens a bill for a payee; after paying it through transfers, it
	 * reports the bill's state and the trade's billNo, which must be its payment of that price to
	 * that payee.
	 */
	private void serveFaceBill(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/bill/".length());
		String query = exchange.getRequestURI().getQuery();
		byte[] sent = body(exchange);
		if (!BILLING.contains(path)) {
			// the billing host's other calls (a download reward's applyReward) go to the stand-in that serves them
			passOn(exchange, sent);
			return;
		}
		Map<String, String> form = form(new String(sent, StandardCharsets.UTF_8));
		JSONObject reply = new JSONObject();
		try {
			synchronized (this) {
				Account payer = accounts.get(query == null ? null : form(query).get("phone"));
				String token = payer == null || form.get("token") == null ? null : desDecrypt(form.get("token"), payer.des);
				reply.put("resultCode", "1");
				if (token == null || !(token.startsWith(payer.mobile + "_") || token.equals(payer.mobile))) {
					reply.put("message", "请重新登录");
				} else if (path.equals("createBill.json")) {
					// a purchase of a post (goodId) of the seller named by sdid, at its price, or a reward of it
					Account seller = null;
					for (Account a : accounts.values()) {
						seller = form.get("sdid") != null && form.get("sdid").equals(a.sdid) ? a : seller;
					}
					if (seller == null || seller == payer) {
						reply.put("message", "账户不存在");
					} else {
						String price = amount(form.get("price")).setScale(2).toPlainString();
						String orderNo = "B" + System.currentTimeMillis() + (++serial);
						String now = String.valueOf(System.currentTimeMillis());
						purchases.put(orderNo, new String[] { payer.mobile, seller.mobile, price, "1", null,
								form.get("goodId"), now, now, "0", form.get("type") });
						reply.put("resultCode", "0").put("orderNo", orderNo).put("phone", desEncrypt(seller.mobile, payer.des));
					}
				} else if (path.equals("updateBill.json")) {
					String[] bill = purchases.get(form.get("orderNo"));
					if (bill == null || !bill[0].equals(payer.mobile)) {
						reply.put("message", "订单不存在");
					} else if (!paid(payer, bill, form.get("billNo"))) {
						reply.put("message", "交易不存在");
					} else {
						bill[3] = form.get("billState");
						bill[4] = form.get("billNo");
						bill[7] = String.valueOf(System.currentTimeMillis());
						bill[8] = String.valueOf(System.currentTimeMillis() / 1000);
						reply.put("resultCode", "0");
					}
				} else if (path.equals("batchCreateBill.json")) {
					// a reward of a post or comment (type 2, 3) to its authors named by sdid, or of a group's members by phone
					List<String> payees = new ArrayList<String>();
					boolean bySdid = "2".equals(form.get("type")) || "3".equals(form.get("type"));
					for (String name : String.valueOf(form.get(bySdid ? "toSdids" : "toPhones")).split(",")) {
						for (Account a : accounts.values()) {
							if (a != payer && name.equals(bySdid ? a.sdid : a.mobile)) {
								payees.add(a.mobile);
							}
						}
					}
					if (payees.isEmpty()) {
						reply.put("message", "账户不存在");
					} else {
						String each = amount(form.get("price")).multiply(new BigDecimal(String.valueOf(form.get("qty"))))
								.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
						String batchId = "R" + System.currentTimeMillis() + (++serial);
						batches.put(batchId, new String[] { payer.mobile, String.join(",", payees), each, "1", form.get("carrierId") });
						reply.put("resultCode", "0").put("batchId", batchId).put("phones", desEncrypt(String.join(",", payees), payer.des));
					}
				} else if (path.equals("batchUpdateBill.json")) {
					// settled once the payer's transfers of that order paid its amount to a payee of it
					String[] batch = batches.get(form.get("batchId"));
					boolean paid = false;
					for (JSONObject trade : batch == null ? new ArrayList<JSONObject>() : payer.trades) {
						paid |= form.get("batchId").equals(trade.optString("merchantOrderId")) && trade.getString("amount").equals(batch[2])
								&& ("," + batch[1] + ",").contains("," + trade.getJSONObject("tradeIdentity").getString("mobile") + ",");
					}
					if (batch == null || !batch[0].equals(payer.mobile)) {
						reply.put("message", "订单不存在");
					} else if (!paid) {
						reply.put("message", "交易不存在");
					} else {
						batch[3] = form.get("billState");
						reply.put("resultCode", "0");
					}
				} else if (path.equals("unfrozenVoucherAmounts.json") || (path.equals("createVoucher.json") && form.get("voucherId") == null)) {
					// a reward's order: what the payer holds for the post so far is held again with what is added
					String orderNo = "V" + System.currentTimeMillis() + (++serial);
					rewardOrders.put(orderNo, new String[] { payer.mobile, form.get("goodId") });
					reply.put("resultCode", "0").put("orderNo", orderNo).put("unFrozenAmount", held(payer.mobile, form.get("goodId")))
							.put("totalAmount", held(null, form.get("goodId")));
				} else if (path.equals("createVoucher.json")) {
					// the money held under the order rewards the post, in place of what the payer held for it before
					String[] voucher = vouchers.get(form.get("voucherId"));
					String[] order = rewardOrders.get(form.get("orderNo"));
					String goodId = form.get("goodId");
					if (voucher == null || order == null || goodId == null || !voucher[0].equals(payer.mobile)
							|| !voucher[1].equals(form.get("orderNo")) || voucher[3] != null || (order[1] != null && !order[1].equals(goodId))) {
						reply.put("message", "订单不存在");
					} else {
						release(payer, goodId);
						voucher[3] = goodId;
						tellFeed(goodId);
						reply.put("resultCode", "0").put("orderNo", form.get("orderNo")).put("unFrozenAmount", held(payer.mobile, goodId))
								.put("totalAmount", held(null, goodId));
					}
				} else if (path.equals("unFrozenWholeVoucher.json")) {
					// the payer's reward of the post is given back; what others hold for it stays
					if (!release(payer, form.get("goodId"))) {
						reply.put("message", "订单不存在");
					} else {
						tellFeed(form.get("goodId"));
						reply.put("resultCode", "0").put("unFrozenAmount", held(null, form.get("goodId")))
								.put("totalAmount", held(null, form.get("goodId")));
					}
				} else if (path.equals("createFacePay.json")) {
					Account payee = accounts.get(form.get("toPhone"));
					if (payee == null || payee == payer) {
						reply.put("message", "账户不存在");
					} else {
						String price = amount(form.get("price")).setScale(2).toPlainString();
						String orderNo = "F" + System.currentTimeMillis() + (++serial);
						faceBills.put(orderNo, new String[] { payer.mobile, payee.mobile, price, "0", null, null });
						reply.put("resultCode", "0").put("orderNo", orderNo);
					}
				} else if (path.equals("updateFacePay.json")) {
					String[] bill = faceBills.get(form.get("orderNo"));
					if (bill == null || !bill[0].equals(payer.mobile)) {
						reply.put("message", "订单不存在");
					} else if (!paid(payer, bill, form.get("billNo"))) {
						reply.put("message", "交易不存在");
					} else {
						bill[3] = form.get("billState");
						bill[4] = form.get("billNo");
						bill[5] = String.valueOf(System.currentTimeMillis());
						reply.put("resultCode", "0");
					}
				} else if (path.equals("queryFacePayTotalAmount.json")) {
					// what face pay's bills settled (state 2) to the asking phone since midnight come to
					java.util.Calendar midnight = java.util.Calendar.getInstance();
					midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
					midnight.set(java.util.Calendar.MINUTE, 0);
					midnight.set(java.util.Calendar.SECOND, 0);
					midnight.set(java.util.Calendar.MILLISECOND, 0);
					BigDecimal total = BigDecimal.ZERO;
					for (String[] bill : faceBills.values()) {
						if (bill[1].equals(payer.mobile) && "2".equals(bill[3]) && Long.parseLong(bill[5]) >= midnight.getTimeInMillis()) {
							total = total.add(new BigDecimal(bill[2]));
						}
					}
					reply.put("resultCode", "0").put("amount", total.setScale(2).toPlainString());
				} else {
					reply(exchange, 404, "{}");
					return;
				}
			}
		} catch (Refusal r) {
			try {
				reply.put("message", r.getMessage());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, reply.toString());
	}

	/**
	 * The purchases feed (feeds.example/feed/list_user_purchase): the bills for items that the
	 * account of toSdid opened, newest first; a next page (direction 1) holds those updated before timestamp.
	 */
	private void servePurchases(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			synchronized (this) {
				String buyer = null;
				for (Account a : accounts.values()) {
					buyer = a.sdid != null && a.sdid.equals(request.optString("toSdid")) ? a.mobile : buyer;
				}
				List<String[]> chosen = new ArrayList<String[]>();
				for (Map.Entry<String, String[]> e : purchases.entrySet()) {
					String[] bill = e.getValue();
					long updated = Long.parseLong(bill[7]);
					if (bill[0].equals(buyer) && "1".equals(bill[9]) && (request.optInt("direction") != 1 || request.optLong("timestamp") == 0
							|| updated < request.optLong("timestamp"))) {
						chosen.add(new String[] { e.getKey(), bill[1], bill[2], bill[3], bill[5], bill[6], bill[7], bill[8] });
					}
				}
				chosen.sort((a, b) -> Long.compare(Long.parseLong(b[6]), Long.parseLong(a[6])));
				JSONArray texts = new JSONArray();
				for (String[] o : chosen.subList(0, Math.min(chosen.size(), request.optInt("size", 30)))) {
					texts.put(new JSONObject().put("orderNo", o[0]).put("sellerPhone", o[1]).put("sellerName", "")
							.put("price", o[2]).put("payState", o[3]).put("resourceId", o[4]).put("content", "")
							.put("createTime", o[5]).put("updateTime", o[6]).put("payTime", o[7]));
				}
				reply.put("resultCode", buyer == null ? 1 : 0).put("totalResourceCount", chosen.size())
						.put("purchaseWithTexts", texts);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, reply.toString());
	}

	/**
	 * A sale's buyers (feeds.example/feed/list_commodity): the paid bills for the first of
	 * resourceIds, asked by its seller (sdid), newest paid first; a next page (direction 1) holds
	 * those paid before timestamp.
	 */
	private void serveBuyers(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			String goodId = request.optJSONArray("resourceIds") == null ? null : request.getJSONArray("resourceIds").optString(0, null);
			synchronized (this) {
				List<String[]> paid = new ArrayList<String[]>();
				for (String[] bill : purchases.values()) {
					if ("1".equals(bill[9]) && "2".equals(bill[3]) && bill[5] != null && bill[5].equals(goodId)
							&& request.optString("sdid").equals(accounts.get(bill[1]).sdid)
							&& (request.optInt("direction") != 1 || Long.parseLong(bill[8]) < request.optLong("timestamp"))) {
						paid.add(bill);
					}
				}
				paid.sort((a, b) -> Long.compare(Long.parseLong(b[8]), Long.parseLong(a[8])));
				JSONArray records = new JSONArray();
				for (String[] bill : paid.subList(0, Math.min(paid.size(), request.optInt("size", 30)))) {
					records.put(new JSONObject().put("name", bill[0]).put("phone", bill[0]).put("payTime", Long.parseLong(bill[8])));
				}
				reply.put("resultCode", 0).put("commodityPurchaseRecords",
						new JSONArray().put(new JSONObject().put("resourceId", goodId).put("purchaseRecords", records)));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, reply.toString());
	}

	/**
	 * A post's top rewarders (feed.example/feed/list_resource_top_reward_user): for each of resourceIds, a record
	 * of each payee paid by the settled reward batches of that post, the highest amounts first (topCount of them),
	 * and the total of them all.
	 */
	private void serveTopRewards(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			JSONArray ids = request.optJSONArray("resourceIds");
			JSONArray resources = new JSONArray();
			synchronized (this) {
				for (int i = 0; ids != null && i < ids.length(); i++) {
					List<String[]> paid = new ArrayList<String[]>();
					BigDecimal total = BigDecimal.ZERO;
					for (String[] batch : batches.values()) {
						for (String payee : "2".equals(batch[3]) && ids.getString(i).equals(batch[4]) ? batch[1].split(",") : new String[0]) {
							paid.add(new String[] { batch[0], payee, batch[2] });
							total = total.add(new BigDecimal(batch[2]));
						}
					}
					paid.sort((a, b) -> new BigDecimal(b[2]).compareTo(new BigDecimal(a[2])));
					JSONArray records = new JSONArray();
					for (String[] r : paid.subList(0, Math.min(paid.size(), request.optInt("topCount", 3)))) {
						records.put(new JSONObject().put("name", r[0]).put("sdid", accounts.get(r[0]).sdid)
								.put("price", new BigDecimal(r[2]).doubleValue()).put("toSdid", accounts.get(r[1]).sdid));
					}
					resources.put(new JSONObject().put("resourceId", ids.getString(i)).put("rewardTotalPrice", total.doubleValue())
							.put("rewardRecords", records));
				}
			}
			reply.put("resultCode", 0).put("resourceRecords", resources);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, reply.toString());
	}

	/** A reward another phone paid: the payer's transfer of the amount to the payee for the post (carrierId), settled; only a test does this. */
	public synchronized void reward(String payer, String payee, String carrierId, String amount) throws Exception {
		transfer(accounts.get(payer), payee, amount, "打赏");
		batches.put("R" + System.currentTimeMillis() + (++serial),
				new String[] { payer, payee, amount(amount).setScale(2).toPlainString(), "2", carrierId });
	}

	/** The gift server's gifts, by id: { name, price }; and the version of the package they make. */
	private final Map<Integer, String[]> gifts = new java.util.TreeMap<Integer, String[]>();
	private int giftVersion;

	/** Puts a gift in the gift server's package of that version (the package's is the highest put); only a test does this. */
	public synchronized void putGift(int version, int id, String name, String price) {
		gifts.put(id, new String[] { name, price });
		giftVersion = Math.max(giftVersion, version);
	}

	/**
	 * The reward screen's gifts (gift-server.example/mgift/): get-package.json, asked with the phone and the
	 * account, answers the package's version and where to get it; the package is a zip of the config.json that
	 * the app reads and each gift's icon and thumb, squares of one colour.
	 */
	private void serveGifts(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/mgift/".length());
		Map<String, String> query = form(String.valueOf(exchange.getRequestURI().getRawQuery()));
		try {
			synchronized (this) {
				if (path.equals("get-package.json")) {
					boolean asked = query.get("phone") != null && query.get("sdid") != null;
					reply(exchange, 200, new JSONObject().put("errorCode", asked ? 0 : 1).put("version", giftVersion)
							.put("packageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/mgift/package-" + giftVersion + ".zip")
							.toString());
				} else if (path.equals("package-" + giftVersion + ".zip") && !gifts.isEmpty()) {
					ByteArrayOutputStream zip = new ByteArrayOutputStream();
					java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
					JSONArray list = new JSONArray();
					for (Map.Entry<Integer, String[]> gift : gifts.entrySet()) {
						int id = gift.getKey();
						list.put(new JSONObject().put("id", id).put("giftName", gift.getValue()[0]).put("giftPrice", gift.getValue()[1])
								.put("iconFile", "gift" + id + "_icon.png").put("thumbFile", "gift" + id + "_thumb.png")
								.put("ordering", id).put("prefix", "送出").put("suffix", "份" + gift.getValue()[0]));
						// a colour of its own for each gift
						java.awt.Color colour = java.awt.Color.getHSBColor(id * 0.17f, 0.6f, 0.8f);
						for (String[] image : new String[][] { { "_icon.png", "64" }, { "_thumb.png", "32" } }) {
							int size = Integer.parseInt(image[1]);
							java.awt.image.BufferedImage square = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
							java.awt.Graphics2D g = square.createGraphics();
							g.setColor(colour);
							g.fillRect(0, 0, size, size);
							g.dispose();
							out.putNextEntry(new java.util.zip.ZipEntry("gift" + id + image[0]));
							javax.imageio.ImageIO.write(square, "png", out);
						}
					}
					out.putNextEntry(new java.util.zip.ZipEntry("config.json"));
					out.write(new JSONObject().put("version", giftVersion).put("gifts", list).toString().getBytes(StandardCharsets.UTF_8));
					out.close();
					exchange.getResponseHeaders().set("Content-Type", "application/zip");
					exchange.sendResponseHeaders(200, zip.size());
					exchange.getResponseBody().write(zip.toByteArray());
					exchange.close();
				} else {
					reply(exchange, 404, "{}");
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A purchase another phone made: the buyer pays the seller the price of the post (goodId); only a test does this. */
	public synchronized void buy(String buyer, String seller, String goodId, String price) throws Exception {
		String billNo = transfer(accounts.get(buyer), seller, price, "购买");
		String now = String.valueOf(System.currentTimeMillis());
		purchases.put("B" + now + (++serial), new String[] { buyer, seller, amount(price).setScale(2).toPlainString(), "2",
				billNo, goodId, now, now, String.valueOf(System.currentTimeMillis() / 1000), "1" });
	}

	/** A face-to-face payment another phone made: the payer pays the payee the price and the bill is settled; only a test does this. */
	public synchronized void facePay(String payer, String payee, String price) throws Exception {
		String billNo = transfer(accounts.get(payer), payee, price, "当面付");
		faceBills.put("F" + System.currentTimeMillis() + (++serial), new String[] { payer, payee, amount(price).setScale(2).toPlainString(), "2",
				billNo, String.valueOf(System.currentTimeMillis()) });
	}

	/** Whether billNo is the payer's trade paying the bill's price to its payee. */
	private boolean paid(Account payer, String[] bill, String billNo) throws JSONException {
		for (JSONObject trade : payer.trades) {
			if (trade.getString("bizOrderNo").equals(billNo) && trade.getString("direction").equals("OUT")
					&& trade.getString("amount").equals(bill[2])
					&& trade.getJSONObject("tradeIdentity").getString("mobile").equals(bill[1])) {
				return true;
			}
		}
		return false;
	}

	/** Tells the feed server (the stand-in passOthersTo names) the post's reward: what everyone now holds for it. */
	private void tellFeed(String goodId) throws IOException, JSONException {
		if (others != null) {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(others + "/feed/update_forward_reward").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(new JSONObject().put("resourceId", goodId).put("totalPrice", held(null, goodId))
					.toString().getBytes(StandardCharsets.UTF_8));
			c.getResponseCode();
		}
	}

	/** What the payer (or, for null, everyone) holds for the post's reward. */
	private String held(String payer, String goodId) {
		BigDecimal sum = BigDecimal.ZERO;
		for (String[] voucher : vouchers.values()) {
			if (voucher[3] != null && voucher[3].equals(goodId) && (payer == null || payer.equals(voucher[0]))) {
				sum = sum.add(new BigDecimal(voucher[2]));
			}
		}
		return sum.setScale(2).toPlainString();
	}

	/** Gives back to the payer the money it holds for the post's reward; false when it holds none. */
	private boolean release(Account payer, String goodId) {
		for (Map.Entry<String, String[]> e : vouchers.entrySet()) {
			String[] voucher = e.getValue();
			if (voucher[3] != null && voucher[3].equals(goodId) && voucher[0].equals(payer.mobile)) {
				payer.balance = payer.balance.add(new BigDecimal(voucher[2]));
				vouchers.remove(e.getKey());
				return true;
			}
		}
		return false;
	}

	/** A reward's bill: { payer, payees, amount each, billState, carrierId }, or null. */
	public synchronized String[] getBatch(String batchId) {
		return batches.get(batchId);
	}

	/** A face-to-face bill: { payer, payee, price, billState, billNo, settled }, or null. */
	public synchronized String[] getFaceBill(String orderNo) {
		return faceBills.get(orderNo);
	}

	public synchronized java.util.Set<String> getFaceBillNos() {
		return faceBills.keySet();
	}

	/** Distance in metres within which face pay finds a payee. */
	static final double NEAR_METRES = 500;

	/**
	 * Face pay's positions (api.example/pay_lbs/): a phone uploads where it is; a payer asks for
	 * the payees near it, which come back under the payer's key (DES, Base64).
	 */
	private void servePayees(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/pay_lbs/".length());
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			synchronized (this) {
				Account account = null;
				for (Account a : accounts.values()) {
					if (a.sdid != null && a.sdid.equals(request.optString("sdid"))) {
						account = a;
					}
				}
				double[] here = { request.getDouble("latitude"), request.getDouble("longitude") };
				reply.put("resultCode", "1");
				if (account == null) {
					reply(exchange, 200, reply.toString());
					return;
				}
				if (path.equals("upload_position")) {
					account.position = here;
					reply.put("resultCode", "0");
				} else if (path.equals("query_payee")) {
					JSONArray payees = new JSONArray();
					for (Account a : accounts.values()) {
						double distance = a.position == null ? -1 : metres(here, a.position);
						if (a != account && distance >= 0 && distance <= NEAR_METRES) {
							payees.put(new JSONObject().put("sdid", a.sdid).put("phone", a.mobile)
									.put("nickname", a.mobile).put("distance", distance)
									.put("latitude", a.position[0]).put("longitude", a.position[1]));
						}
					}
					reply.put("resultCode", "0").put("nearPayee", desEncrypt(payees.toString(), account.des));
				} else {
					reply(exchange, 404, "{}");
					return;
				}
			}
		} catch (JSONException e) {
			reply.remove("resultCode");
		}
		reply(exchange, 200, reply.toString());
	}

	private static double metres(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
		double dLat = lat2 - lat1, dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/**
	 * The cash codes that a money message carries (cash.example/mcode/): the body comes under the
	 * sender's key (DES, Base64). A code is given for a trade the sender paid to the receiver, with
	 * its amount; the sender or the receiver expands it again, under their own key.
	 */
	private void serveCashCode(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/mcode/".length());
		String sent = new String(body(exchange), StandardCharsets.UTF_8);
		JSONObject reply = new JSONObject();
		try {
			synchronized (this) {
				Account account = null;
				JSONObject request = null;
				for (Account a : accounts.values()) {
					String text = desDecrypt(sent, a.des);
					if (text != null && text.startsWith("{")) {
						account = a;
						request = new JSONObject(text);
					}
				}
				reply.put("errorCode", 1);
				if (account == null) {
					reply(exchange, 200, reply.toString());
					return;
				}
				if (path.equals("get.json")) {
					String code = cashCode(account, request, request.optString("receiver"), request.optString("tradeSerial"));
					if (code != null) {
						reply.put("errorCode", 0).put("cashCode", code);
					}
				} else if (path.equals("batch-get.json")) {
					JSONArray codes = new JSONArray();
					JSONArray data = request.optJSONArray("data");
					for (int i = 0; data != null && i < data.length(); i++) {
						String receiver = data.getJSONObject(i).optString("receiver");
						String code = cashCode(account, request, receiver, data.getJSONObject(i).optString("tradeSerial"));
						if (code != null) {
							codes.put(new JSONObject().put("phone", receiver).put("cashCode", code));
						}
					}
					reply.put("errorCode", 0).put("cashCodes", codes);
				} else if (path.equals("expand.json")) {
					JSONObject cash = cashCodes.get(request.optString("cashCode"));
					if (cash != null && (cash.getString("sender").equals(account.mobile)
							|| cash.getString("receiver").equals(account.mobile))) {
						reply.put("errorCode", 0).put("cashInfo", desEncrypt(cash.toString(), account.des));
					}
				} else {
					reply(exchange, 404, "{}");
					return;
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, reply.toString());
	}

	/** A new code for a trade the account paid to the receiver, with the amount sent; else null. */
	private String cashCode(Account sender, JSONObject request, String receiver, String tradeSerial)
			throws JSONException {
		for (JSONObject trade : sender.trades) {
			if ("OUT".equals(trade.getString("direction")) && trade.getString("bizOrderNo").equals(tradeSerial)
					&& trade.getJSONObject("tradeIdentity").getString("mobile").equals(receiver)
					&& new BigDecimal(trade.getString("amount")).compareTo(new BigDecimal(request.optString("amount", "0"))) == 0) {
				String code = randomString(11);
				JSONObject cash = new JSONObject(request.toString());
				cash.remove("data");
				cash.put("sender", sender.mobile).put("receiver", receiver).put("tradeSerial", tradeSerial);
				cashCodes.put(code, cash);
				return code;
			}
		}
		return null;
	}

	/** The money card styles put on it, by id: { the style as CashManager reads it, its picture's width and height, its stamp }; the last stamp. */
	private final Map<Integer, Object[]> styles = new HashMap<Integer, Object[]>();
	private long styleClock;

	/**
	 * A money card style (id, status, ordering and the style's layout, as CashManager.saveCash reads them),
	 * with a picture of the size given, which this server draws at the imageUrl it names; a style put again
	 * changes it.
	 */
	public synchronized void putStyle(JSONObject cash, int width, int height) throws JSONException {
		JSONObject copy = new JSONObject(cash.toString());
		copy.getJSONObject("style").put("imageUrl", getUrl().replace("/qpgw-web", "/mstyle/image/") + copy.getInt("id") + ".png");
		styleClock = Math.max(styleClock + 1, System.currentTimeMillis());
		styles.put(copy.getInt("id"), new Object[] { copy, width, height, styleClock });
	}

	/**
	 * The money card styles (api.example/mstyle/): get.json those changed after the timestamp the phone
	 * sends, with the timestamp to send next; get-by-id.json the style of an id; image/<id>.png its picture.
	 */
	private void serveStyle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/mstyle/".length());
		Map<String, String> query = form(String.valueOf(exchange.getRequestURI().getRawQuery()));
		JSONObject reply = new JSONObject();
		try {
			synchronized (this) {
				reply.put("errorCode", 1);
				if (path.equals("get.json")) {
					long since = Long.parseLong(String.valueOf(query.get("timestamp")));
					JSONArray data = new JSONArray();
					for (Object[] style : styles.values()) {
						if ((Long) style[3] > since) {
							data.put(style[0]);
						}
					}
					reply.put("errorCode", 0).put("timestamp", Math.max(since, styleClock)).put("data", data);
				} else if (path.equals("get-by-id.json")) {
					Object[] style = styles.get(Integer.valueOf(String.valueOf(query.get("id"))));
					if (style != null) {
						reply.put("errorCode", 0).put("data", style[0]);
					}
				} else if (path.startsWith("image/") && styles.containsKey(Integer.valueOf(path.replaceAll("\\D", "")))) {
					Object[] style = styles.get(Integer.valueOf(path.replaceAll("\\D", "")));
					android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap((Integer) style[1], (Integer) style[2],
							android.graphics.Bitmap.Config.ARGB_8888);
					picture.eraseColor(0xFFE8C070);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
					exchange.sendResponseHeaders(200, png.size());
					exchange.getResponseBody().write(png.toByteArray());
					exchange.close();
					return;
				} else {
					reply(exchange, 404, "{}");
					return;
				}
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, "{}");
			return;
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, reply.toString());
	}

	/** Money another phone sent with its app: the sender pays the receiver and gets the code its message carries; only a test does this. */
	public synchronized String sendCash(String sender, String receiver, String amount, int cashId) throws Exception {
		transfer(accounts.get(sender), receiver, amount, "发钱");
		return cashCode(accounts.get(sender), new JSONObject().put("amount", amount).put("cashId", cashId).put("cashType", 0),
				receiver, accounts.get(sender).trades.get(accounts.get(sender).trades.size() - 1).getString("bizOrderNo"));
	}

	/** The cash codes given, and what each stands for. */
	public synchronized Map<String, JSONObject> getCashCodes() {
		return new HashMap<String, JSONObject>(cashCodes);
	}

	/** DES (ECB, PKCS5 padding) under the key's first 8 bytes, in Base64: as the app's DesCipher. */
	static String desEncrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	static String desDecrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The result of a call, null for a path the gateway doesn't serve. */
	private Object answer(String path, Map<String, String> form) throws Refusal, JSONException {
		if (path.equals("woa/authveri")) {
			return authenticate(form);
		} else if (path.equals("woa/login")) {
			return login(form);
		}
		if (!path.startsWith("auth/")) {
			return null;
		}
		Account account = accountOf(form);
		if (account == null) {
			throw new Refusal("1002", "请重新登录");
		}
		String key = form.containsKey("encryptKey") ? unwrapKey(form.get("encryptKey")) : null;
		JSONObject result = new JSONObject();
		if (path.equals("auth/ma/getInfo/v1_0")) {
			JSONObject member = new JSONObject();
			member.put("status", account.payPassword != null ? 1 : 0);
			member.put("needPwdPay", account.needPwdPay);
			member.put("mobile", account.mobile);
			result.put("memberInfo", member);
		} else if (path.equals("auth/ma/getVerifyInfo/v1_0")) {
			result.put("idCardStatus", "IDENTITY_INFO_UNVERIFIED");
		} else if (path.equals("auth/ma/queryBalance/v1_0")) {
			JSONObject amount = new JSONObject();
			amount.put("amount", account.balance.setScale(2).toPlainString());
			result.put("availableBalance", amount);
		} else if (path.equals("auth/ma/active/v1_0")) {
			if (account.payPassword != null) {
				throw new Refusal("01011", "会员已经开过账户");
			}
			account.payPassword = field(form, "password", key);
		} else if (path.equals("auth/ma/checkPayPwd/v1_0")) {
			checkPassword(account, field(form, "password", key));
		} else if (path.equals("auth/ma/modifyPayPwd/v1_0")) {
			checkPassword(account, field(form, "oldPassword", key));
			account.payPassword = field(form, "password", key);
		} else if (path.equals("auth/ma/setNeedPwdPay/v1_0")) {
			// Paying without the password is turned on with the password; asking for it again needs none.
			if ("N".equals(form.get("needPwdPay"))) {
				checkPassword(account, field(form, "payPwd", key));
			}
			account.needPwdPay = !"N".equals(form.get("needPwdPay"));
		} else if (path.equals("auth/ma/resetPayPwd0/v1_0")) {
			boolean locked = account.lockedUntil > System.currentTimeMillis();
			boolean appealed = account.appealUntil > System.currentTimeMillis();
			result.put("code", locked ? 10026 : appealed ? 10027 : 0);
			result.put("expireTime", appealed ? String.valueOf(account.appealUntil) : "");
			result.put("unFrozenTime", locked ? String.valueOf(account.lockedUntil) : "");
			// A wallet that holds money is not reset on an SMS code alone: the request waits.
			result.put("needAppeal", account.balance.signum() > 0);
			result.put("needVerifyBankCardNo", !account.cardNos.isEmpty());
			result.put("needVerifyCertNo", account.certNo != null);
			result.put("needVerifyMobile", true);
		} else if (path.equals("auth/ma/sendValidCode/v1_0")) {
			account.smsCode = String.valueOf(100000 + random.nextInt(900000));
		} else if (path.equals("auth/ma/checkValidCode/v1_0")) {
			if (account.smsCode == null || !account.smsCode.equals(form.get("validCode"))) {
				throw new Refusal("10054", "验证码错误");
			}
		} else if (path.equals("auth/ma/checkIdOrCard/v1_0")) {
			if (account.certNo != null && !account.certNo.equalsIgnoreCase(String.valueOf(form.get("certNo")))) {
				throw new Refusal("10023", "证件号码不正确");
			} else if (!account.cardNos.isEmpty() && !account.cardNos.contains(field(form, "cardNo", key))) {
				throw new Refusal("10024", "银行卡号不正确");
			}
		} else if (path.equals("auth/ma/resetPayPwd/v1_0")) {
			if (account.smsCode == null || !account.smsCode.equals(form.get("vaildCode"))
					|| !account.mobile.equals(form.get("mobile"))) {
				throw new Refusal("10054", "验证码错误");
			}
			String password = key == null ? null : decrypt(form.get("password"), key);
			account.smsCode = null;
			if (password == null && account.balance.signum() > 0) {
				// No new password: the request to reset it, which waits APPEAL_HOURS.
				account.appealUntil = System.currentTimeMillis() + APPEAL_HOURS * 3600 * 1000L;
				return result;
			} else if (password == null) {
				throw new Refusal("19990", "输入参数错误");
			}
			account.payPassword = password;
			account.wrongCount = 0;
			account.lockedUntil = 0;
		} else if (path.equals("auth/payment/transfer/v1_0")
				|| path.equals("auth/payment/transferwm/v1_0")) {
			if (path.equals("auth/payment/transfer/v1_0")) {
				checkPassword(account, field(form, "password", key));
			} else if (account.needPwdPay) {
				throw new Refusal("19989", "今日无密支付额度已满");
			}
			result.put("billNo", transfer(account, form.get("payeeMobile"), form.get("amount"), form.get("memo")));
		} else if (path.equals("auth/payment/transfers/v1_0")) {
			// No password (face-to-face pay tries without one first): paid only where the wallet needs none.
			String password = key == null || form.get("password") == null ? null : decrypt(form.get("password"), key);
			if (password != null && !password.isEmpty()) {
				checkPassword(account, password);
			} else if (account.needPwdPay) {
				throw new Refusal("19988", "请输入钱包密码");
			}
			String[] payees = String.valueOf(form.get("payeeMobile")).split(",");
			BigDecimal amount = amount(form.get("amount"));
			if (account.balance.compareTo(amount.multiply(new BigDecimal(payees.length))) < 0) {
				throw new Refusal("01005", "余额不足");
			}
			// One entry per payee, each naming its payee, as TransferService reads them.
			JSONArray items = new JSONArray();
			for (String payee : payees) {
				JSONObject item = new JSONObject();
				try {
					item.put("billNo", transfer(account, payee, form.get("amount"), form.get("memo")));
					// the trade remembers the order it pays (a reward's batch)
					account.trades.get(account.trades.size() - 1).put("merchantOrderId", form.get("merchantOrderId"));
					item.put("returnCode", "0");
					item.put("state", true);
					item.put("sucess", true);
					item.put("payTime", System.currentTimeMillis());
				} catch (Refusal r) {
					item.put("returnCode", r.code);
					item.put("returnMsg", r.getMessage());
					item.put("message", r.getMessage());
					item.put("state", false);
					item.put("sucess", false);
				}
				items.put(new JSONObject().put(payee, item));
			}
			return items;
		} else if (path.equals("auth/trade/getList/v1_0")) {
			JSONArray list = new JSONArray();
			for (int i = account.trades.size() - 1; i >= 0; i--) {
				list.put(account.trades.get(i));
			}
			result.put("tradeList", list);
		} else if (path.equals("auth/withdraw/getBindBankList/v1_0")) {
			JSONArray cards = new JSONArray();
			for (JSONObject card : account.withdrawCards) {
				cards.put(card);
			}
			result.put("bankAccounts", cards);
			JSONObject extention = new JSONObject();
			extention.put("QP_BALANCE", new JSONObject().put("amount", account.balance.setScale(2).toPlainString()));
			extention.put("QP_BALANCE_WITHDRAW", new JSONObject().put("amount", account.balance.setScale(2).toPlainString()));
			// the day's limits, which this stand-in does not count down
			extention.put("QP_WITHDRAW_LIMIT", new JSONObject().put("dailyCount", WITHDRAW_TIMES).put("availableCount", WITHDRAW_TIMES)
					.put("dailyAmount", CAPACITY.doubleValue()).put("availableAmount", CAPACITY.doubleValue()));
			result.put("extention", extention);
		} else if (path.equals("auth/withdraw/getSupportBankList/v1_0")) {
			JSONArray banks = new JSONArray();
			for (String[] bank : BANKS) {
				banks.put(new JSONObject().put("bankCode", bank[0]).put("bankName", bank[1]).put("supportDirect", false));
			}
			result.put("bankList", banks);
		} else if (path.equals("auth/withdraw/queryProvince/v1_0")) {
			result.put("provinces", new JSONArray().put(new JSONObject().put("provName", "北京")));
		} else if (path.equals("auth/withdraw/queryCity/v1_0")) {
			result.put("citys", new JSONArray().put(new JSONObject().put("cityName", "北京")));
		} else if (path.equals("auth/withdraw/queryBranch/v1_0")) {
			result.put("branchs", new JSONArray().put(new JSONObject().put("branchName", bankName(form.get("bankCode")) + "北京分行")));
		} else if (path.equals("auth/withdraw/queryLimitTips/v1_0")
				|| path.equals("auth/withdraw/queryArrivalTips/v1_0")) {
			result.put("QP_TIPS", new JSONObject());
		} else if (path.equals("auth/withdraw/bind/v1_0")) {
			String cardNo = field(form, "cardNo", key);
			String bankName = bankName(form.get("bankCode"));
			if (bankName == null || !cardNo.matches("[0-9]{12,19}")) {
				throw new Refusal("19990", "输入参数错误");
			}
			JSONObject card = new JSONObject();
			card.put("bankaccountid", "BA" + (++serial));
			card.put("bankaccount", cardNo.substring(0, 4) + "********" + cardNo.substring(cardNo.length() - 4));
			card.put("truename", String.valueOf(form.get("trueName")));
			card.put("bankname", bankName);
			card.put("bankcode", form.get("bankCode"));
			card.put("bankAccountTicket", "T" + serial);
			card.put("bankofcity", String.valueOf(form.get("bankCity")));
			card.put("bankofprovince", String.valueOf(form.get("bankProvince")));
			card.put("isdefault", account.withdrawCards.isEmpty());
			card.put("subbankname", String.valueOf(form.get("subBankName")));
			account.withdrawCards.add(card);
			account.cardNos.add(cardNo);
			if (form.get("certNo") != null && !form.get("certNo").isEmpty()) {
				account.certNo = form.get("certNo");
			}
			result.put("bankAccountId", card.getString("bankaccountid"));
			result.put("cardNoTicket", card.getString("bankAccountTicket"));
		} else if (path.equals("auth/withdraw/unBind/v1_0")) {
			for (int i = 0; i < account.withdrawCards.size(); i++) {
				if (account.withdrawCards.get(i).getString("bankaccountid").equals(form.get("bankAccountId"))) {
					account.withdrawCards.remove(i);
					return result;
				}
			}
			throw new Refusal("19990", "输入参数错误");
		} else if (path.equals("auth/withdraw/withdraw/v1_0")) {
			checkPassword(account, field(form, "password", key));
			BigDecimal amount = amount(form.get("amount"));
			if (account.balance.compareTo(amount) < 0) {
				throw new Refusal("01005", "余额不足");
			} else if (!bankOpen) {
				throw new Refusal("40001", "暂不支持转存到银行卡");
			}
			// to a card of that bank bound for withdrawing
			boolean bound = false;
			for (JSONObject card : account.withdrawCards) {
				bound |= card.getString("bankcode").equals(form.get("bankCode"));
			}
			if (!bound) {
				throw new Refusal("19990", "输入参数错误");
			}
			account.balance = account.balance.subtract(amount);
		} else if (path.equals("auth/deposit/getBindBankList/v1_0")) {
			result.put("cardList", new JSONArray());
		} else if (path.equals("auth/deposit/getAllBankList/v1_0")) {
			JSONArray debit = new JSONArray();
			for (String[] bank : BANKS) {
				debit.put(new JSONObject().put("bankCode", bank[0]).put("bankName", bank[1])
						.put("cardType", checkedCardType).put("supportMobile", true).put("supportPc", true)
						.put("paymentType", bank[0].equals(EBANK) ? "PT001" : null));
			}
			result.put("debitList", debit);
			result.put("creditList", new JSONArray());
		} else if (path.equals("auth/youniMas/youniMasBill/v1_0")) {
			String[] bill = bills.get(form.get("masOrderId"));
			if (bill == null) {
				throw new Refusal("19990", "订单不存在");
			}
			result.put("merchantId", bill[0]).put("masOrderId", form.get("masOrderId")).put("amount", bill[1])
					.put("billNo", bill[2]).put("needPayPwd", account.needPwdPay).put("payerMobile", account.mobile);
			if (bill[3] != null) {
				result.put("returnCode", "20011").put("returnMsg", "该订单已支付");
			}
		} else if (path.equals("auth/youniMas/youniMasPay/v1_0")) {
			// the order as the bill query gave it, paid once from the balance, under the password where the wallet wants one
			String[] bill = bills.get(form.get("masOrderId"));
			if (bill == null || !bill[0].equals(form.get("merchantId")) || !bill[2].equals(form.get("billNo"))) {
				throw new Refusal("19990", "订单不存在");
			} else if (amount(form.get("amount")).compareTo(new BigDecimal(bill[1])) != 0) {
				throw new Refusal("19990", "订单金额不符");
			} else if (bill[3] != null) {
				// the app reads an order paid before as paid, with the result's message
				Refusal paid = new Refusal("20011", "该订单已支付");
				paid.result = new JSONObject().put("returnCode", "20011").put("returnMessage", "该订单已支付");
				throw paid;
			}
			String password = key == null || form.get("password") == null ? null : decrypt(form.get("password"), key);
			if (password != null) {
				checkPassword(account, password);
			} else if (account.needPwdPay) {
				throw new Refusal("19988", "请输入钱包密码");
			}
			BigDecimal amount = amount(bill[1]);
			if (account.balance.compareTo(amount) < 0) {
				throw new Refusal("01005", "余额不足");
			}
			account.balance = account.balance.subtract(amount);
			String billNo = String.valueOf(System.currentTimeMillis()) + (++serial);
			account.trades.add(trade(billNo, "OUT", amount, new Account(bill[0], null), "订单" + form.get("masOrderId")));
			bill[3] = account.mobile;
			result.put("returnCode", "0").put("returnMessage", "支付成功").put("billNo", billNo);
		} else if (path.equals("auth/deposit/ebankLimit/v1_0")) {
			result.put("balance", account.balance.doubleValue()).put("maxAccountBalance", CAPACITY.doubleValue());
		} else if (path.equals("auth/deposit/gotobank/v1_0")) {
			BigDecimal amount = amount(form.get("amount"));
			if (!EBANK.equals(form.get("bankCode")) || !"PT001".equals(form.get("paymentType"))) {
				throw new Refusal("19990", "输入参数错误");
			} else if (account.balance.add(amount).compareTo(CAPACITY) > 0) {
				throw new Refusal("40003", "充值后将超出您的账户容量");
			}
			String depositId = "D" + System.currentTimeMillis() + (++serial);
			account.deposits.put(depositId, amount);
			result.put("depositId", depositId).put("url", getUrl().replace("/qpgw-web", "/ebank/pay?depositId=" + depositId));
		} else if (path.equals("auth/deposit/queryEbankResult/v1_0")) {
			if (!account.deposits.containsKey(form.get("depositId"))) {
				throw new Refusal("19990", "订单不存在");
			}
			// only the bank pays an order, on its page
			if (!account.paidDeposits.contains(form.get("depositId"))) {
				throw new Refusal("40004", "充值未完成");
			}
			result.put("amount", account.deposits.get(form.get("depositId")).setScale(2).toPlainString());
		} else if (path.equals("auth/youmoni/frozenBalance/v1_0")) {
			// a reward's money held from the balance under the order (bizNo) the billing host opened for the account
			checkPassword(account, field(form, "password", key));
			String[] order = rewardOrders.get(form.get("bizNo"));
			BigDecimal amount = amount(form.get("amount"));
			if (order == null || !order[0].equals(account.mobile)) {
				throw new Refusal("19990", "订单不存在");
			} else if (account.balance.compareTo(amount) < 0) {
				throw new Refusal("01005", "余额不足");
			}
			account.balance = account.balance.subtract(amount);
			String voucherId = "H" + System.currentTimeMillis() + (++serial);
			vouchers.put(voucherId, new String[] { account.mobile, form.get("bizNo"), amount.setScale(2).toPlainString(), null });
			result.put("voucher", voucherId);
		} else if (path.equals("auth/deposit/checkCardNo/v1_0")) {
			if (!bankOpen) {
				throw new Refusal("40001", "暂不支持从银行卡充值");
			}
			// the card's bank, known from its first digits; the wallet's room and capacity go under the
			// name the app reads them by (its source hides it: an empty one)
			String cardNo = field(form, "cardNo", key);
			String bank = null;
			for (String[] prefix : CARD_PREFIXES) {
				bank = cardNo.matches(prefix[1] + "[0-9]{10,13}") ? prefix[0] : bank;
			}
			result.put("support", bank != null);
			if (!roomLeftOut) {
				result.put("", new JSONObject().put("QP_BALANCE", account.balance.doubleValue())
						.put("QP_BALANCE_LIMIT", CAPACITY.subtract(account.balance).doubleValue()).put("QP_BALANCE_REMAIN", CAPACITY.doubleValue()));
			}
			if (bank != null) {
				result.put("bankCardInfo", new JSONObject().put("bankCode", bank).put("bankName", bankName(bank)).put("cardType", checkedCardType));
			}
		} else {
			return null;
		}
		return result;
	}

	/** The account whose token the call carries. */
	private Account accountOf(Map<String, String> form) {
		Account account = null;
		String token = form.get("tokenId");
		for (Account a : accounts.values()) {
			if (a.token != null && a.token.equals(token)) {
				account = a;
			}
		}
		return account;
	}

	/**
	 * The session: the phone information comes under the key the account servers share; the
	 * ticket goes back under the device's key (its IMSI, padded to 24 characters).
	 */
	private JSONObject authenticate(Map<String, String> form) throws Refusal, JSONException {
		String mobile = form.get("mobile");
		Account account = mobile == null ? null : accounts.get(mobile);
		if (account == null) {
			throw new Refusal("90200002", "你的手机需要重新认证，请回到首页重新认证");
		}
		String info = decrypt(form.get("phoneInfo"), fit(account.des));
		String[] parts = info == null ? new String[0] : info.split(",");
		if (parts.length != 5 || !mobile.equals(parts[4])) {
			throw new Refusal("90200002", "你的手机需要重新认证，请回到首页重新认证");
		}
		account.ticket = randomString(32);
		account.token = null;
		JSONObject result = new JSONObject();
		result.put("cert", CERT);
		result.put("phoneNum", mobile);
		result.put("sdid", mobile);
		result.put("encryptTicket", encrypt(account.ticket, fit(parts[1])));
		result.put("time", String.valueOf(System.currentTimeMillis()));
		return result;
	}

	/**
	 * The token: the sign is made under the ticket's first 24 characters and names the account.
	 */
	private JSONObject login(Map<String, String> form) throws Refusal, JSONException {
		String params = decrypt(form.get("encryptParams"), unwrapKey(form.get("encryptKey")));
		String[] parts = params == null ? new String[0] : params.split(",");
		Account account = parts.length == 3 ? accounts.get(parts[1]) : null;
		String sign = account == null || account.ticket == null ? null
				: decrypt(parts[0], account.ticket.substring(0, 24));
		if (sign == null || !sign.startsWith(account.mobile + ",")) {
			throw new Refusal("90200002", "你的手机需要重新认证，请回到首页重新认证");
		}
		account.token = randomString(32);
		JSONObject result = new JSONObject();
		result.put("tokenId", account.token);
		return result;
	}

	/** Wrong passwords count up to the lock; the right one clears the count. */
	private void checkPassword(Account account, String password) throws Refusal, JSONException {
		JSONObject extention = new JSONObject();
		extention.put("pwd_max_wrong_count", MAX_WRONG);
		extention.put("pwd_locked_time", LOCK_MINUTES);
		if (account.lockedUntil > System.currentTimeMillis()) {
			extention.put("un_lock_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(account.lockedUntil)));
			throw refusal("10021", "钱包密码锁定", extention);
		}
		if (account.payPassword == null) {
			throw new Refusal("10001", "未设置钱包密码");
		}
		if (!account.payPassword.equals(password)) {
			account.wrongCount++;
			if (account.wrongCount >= MAX_WRONG) {
				account.lockedUntil = System.currentTimeMillis() + LOCK_MINUTES * 60 * 1000L;
				account.wrongCount = 0;
			}
			extention.put("pwd_wrong_count", account.wrongCount == 0 ? MAX_WRONG : account.wrongCount);
			extention.put("un_lock_time", new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date(account.lockedUntil)));
			throw refusal("10020", "密码输入错误", extention);
		}
		account.wrongCount = 0;
		// Whoever knows the password withdraws the request to reset it.
		account.appealUntil = 0;
	}

	/** Moves the amount between two accounts of this gateway and records the trade on both. */
	private String transfer(Account from, String payeeMobile, String amountText, String memo)
			throws Refusal, JSONException {
		BigDecimal amount = amount(amountText);
		Account to = payeeMobile == null ? null : accounts.get(payeeMobile);
		if (to == null) {
			throw new Refusal("01002", "账户不存在");
		}
		if (from.balance.compareTo(amount) < 0) {
			throw new Refusal("01005", "余额不足");
		}
		from.balance = from.balance.subtract(amount);
		to.balance = to.balance.add(amount);
		String billNo = String.valueOf(System.currentTimeMillis()) + (++serial);
		from.trades.add(trade(billNo, "OUT", amount, to, memo));
		to.trades.add(trade(billNo, "IN", amount, from, memo));
		return billNo;
	}

	private JSONObject trade(String billNo, String direction, BigDecimal amount, Account other, String memo)
			throws JSONException {
		JSONObject trade = new JSONObject();
		trade.put("tradeId", billNo + direction);
		trade.put("bizOrderNo", billNo);
		trade.put("payNo", billNo);
		trade.put("direction", direction);
		trade.put("amount", amount.setScale(2).toPlainString());
		trade.put("operateType", 3);
		trade.put("operateTypeDesc", "转账");
		trade.put("orderStatus", "SUCCESS");
		trade.put("orderStatusDesc", "成功");
		trade.put("tradeStatus", "SUCCESS");
		trade.put("payType", "BALANCE");
		trade.put("memo", memo == null ? "" : memo);
		Date now = new Date();
		trade.put("transTime", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
		trade.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
		JSONObject identity = new JSONObject();
		identity.put("mobile", other.mobile);
		identity.put("name", other.mobile);
		trade.put("tradeIdentity", identity);
		return trade;
	}

	private static String bankName(String code) {
		for (String[] bank : BANKS) {
			if (bank[0].equals(code)) {
				return bank[1];
			}
		}
		return null;
	}

	private static Refusal refusal(String code, String msg, JSONObject extention) throws JSONException {
		Refusal r = new Refusal(code, msg);
		r.result = new JSONObject().put("extention", extention);
		return r;
	}

	private static BigDecimal amount(String text) throws Refusal {
		try {
			BigDecimal amount = new BigDecimal(text);
			if (amount.signum() > 0 && amount.scale() <= 2) {
				return amount;
			}
		} catch (RuntimeException e) {
		}
		throw new Refusal("19990", "输入参数错误");
	}

	/** A field sent under the request's key; a missing or unreadable one is refused. */
	private String field(Map<String, String> form, String name, String key) throws Refusal {
		String value = key == null ? null : decrypt(form.get(name), key);
		if (value == null) {
			throw new Refusal("19990", "输入参数错误");
		}
		return value;
	}

	/** The request's key, sent as UTF-16LE under the certificate's public key. */
	private String unwrapKey(String wrapped) throws Refusal {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(wrapped)), StandardCharsets.UTF_16LE);
		} catch (Exception e) {
			throw new Refusal("19990", "输入参数错误");
		}
	}

	/** Triple DES, ECB, PKCS5 padding, under a 24-character key, in Base64: as the wallet does. */
	static String encrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	static String decrypt(String text, String key) {
		if (text == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** A key fitted to 24 characters, as the wallet fits its keys: padded with spaces or cut. */
	static String fit(String key) {
		if (key == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(key);
		while (sb.length() < 24) {
			sb.append(' ');
		}
		return sb.substring(0, 24);
	}

	private String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	static Map<String, String> form(String raw) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (raw.length() == 0) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
