package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quararex.qp.facepay.FacePayManager;
import com.quararex.qp.facepay.view.ResultItem;
import com.quararex.qp.modules.deposit.DepositAllSupportedBankListActivity;
import com.quararex.qp.modules.f2f.F2fDopayActivity;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.qp.modules.home.QpNopwdSettingActivity;
import com.quararex.qp.modules.withdraw.WithdrawBankListActivity;
import com.quararex.qp.modules.home.QpTaskActivity;
import com.quararex.qp.modules.sendmoney.CashView;
import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.qp.modules.sendmoney.QpPressInputMoneyView;
import com.quararex.qp.modules.sendmoney.QpSendMoneyActivity;
import com.quararex.qp.modules.sendmoney.QpTradeDetailActivity;
import com.quararex.qp.modules.sendmoney.QpTradeListActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.inbox.InboxDeleteTest;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.receiver.YouniMessageReceiver;
import com.quararex.youni.modules.sprite.setting.SpriteSettings;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.sdk.IBizCallback;
import com.quararex.youni.sdk.IconDialog;
import com.quararex.youni.sdk.PayActivity;
import com.quararex.youni.sdk.PayService;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The wallet tab of the main screen and the screens its buttons open. */
@RunWith(RobolectricTestRunner.class)
public class WalletTabTest extends WalletTestBase {

	/**
	 * Settings -> no-password pay: the switch turns it off after a confirmation, with no password,
	 * and on again with the password (a wrong one is refused and leaves it off).
	 */
	@Test
	public void noPasswordPaySwitch() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		FragmentActivity settings = (FragmentActivity) open(R.id.btn_setting_qp);
		settings.findViewById(R.id.nopwd_pay_item).performClick();
		ShadowLooper.idleMainLooper();
		View page = settings.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		CheckBox box = page.findViewById(R.id.qp_nopwd_switch);
		// Before the wallet had a password it paid without one.
		assertTrue(box.isChecked());
		page.findViewById(R.id.nopwd_pay_item).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(shows(dialog, settings.getString(R.string.qp_nopwd_close_tip_msg)));
		clickText(dialog, settings.getString(R.string.qp_sure));
		waitFor(() -> !box.isChecked());
		assertFalse(box.isChecked());
		assertTrue(server.isNeedPwdPay(MOBILE));
		page.findViewById(R.id.nopwd_pay_item).performClick();
		ShadowLooper.idleMainLooper();
		drawV3(settings, 6, 7, 8, 5, 2);
		waitFor(() -> shows(settings.getWindow().getDecorView(), "密码输入错误，还可以输入4次"));
		assertTrue(shows(settings.getWindow().getDecorView(), "密码输入错误，还可以输入4次"));
		assertFalse(box.isChecked());
		drawV3(settings, 0, 1, 2, 5, 8);
		waitFor(() -> box.isChecked());
		assertTrue(box.isChecked());
		assertFalse(server.isNeedPwdPay(MOBILE));
	}

	/**
	 * The no-password pay screen opens with its title and, as a wallet without a password pays
	 * without one, offers to turn that off; its back button closes it.
	 */
	@Test
	public void noPasswordPayScreenOpens() throws Exception {
		Activity screen = Robolectric.buildActivity(QpNopwdSettingActivity.class).setup().get();
		assertEquals(screen.getString(R.string.qp_nopwd_pay), ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("关闭小额免密支付", ((TextView) screen.findViewById(R.id.confirm_btn)).getText().toString());
		screen.findViewById(R.id.back).performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Settings: changing the payment password first checks the old one (a wrong one is counted),
	 * then takes the new one drawn twice.
	 */
	@Test
	public void changePassword() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		FragmentActivity settings = (FragmentActivity) open(R.id.btn_setting_qp);
		settings.findViewById(R.id.updatepwd_item).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("请输入当前账户的钱包密码", ((TextView) settings.findViewById(R.id.pwd_action_hints_line1)).getText().toString());
		View screen = settings.getWindow().getDecorView();
		drawV3(settings, 6, 7, 8, 5, 2);
		waitFor(() -> shows(screen, "密码输入错误，还可以输入4次"));
		assertTrue(shows(screen, "密码输入错误，还可以输入4次"));
		drawV3(settings, 0, 1, 2, 5, 8);
		waitFor(() -> shows(screen, "用手指画出您的新钱包密码"));
		drawV3(settings, 0, 3, 6, 7, 8);
		drawV3(settings, 0, 3, 6, 7, 8);
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sending money picks the receivers from the contacts, names them in the title, and pays on the
	 * password screen; more than the balance is refused before the password. The trade list then
	 * shows the payment. Money sent to a second contact in its turn: each one's conversation, in the
	 * inbox and in its chat, shows the money card with the amount sent to that one.
	 */
	@Test
	public void sendMoneyToAContact() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139000", "");
		server.setBalance(MOBILE, "12");
		Activity send = open(R.id.btn_sendmoney_layout);
		Intent pick = shadowOf(send).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("from_qp", false));
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000" }));
		ShadowLooper.idleMainLooper();
		assertEquals("给13900139000发钱", ((TextView) send.findViewById(R.id.title)).getText().toString());
		waitFor(() -> ((TextView) send.findViewById(R.id.balance_value)).getText().toString().startsWith("12"));
		send.findViewById(R.id.key_5).performClick();
		FragmentActivity auth = (FragmentActivity) open(send, send.findViewById(R.id.pay_btn));
		draw(auth, 0, 1, 2, 5, 8);
		waitFor(() -> server.getBalance(MOBILE).equals("7.00"));
		assertEquals("7.00", server.getBalance(MOBILE));
		assertEquals("5.00", server.getBalance("13900139000"));
		// The money message to the receiver carries the cash code the server gave for the trade.
		waitFor(() -> server.getCashCodes().size() == 1 && MoneyMsgStore.findRecord(send, server.getCashCodes().keySet().iterator().next(), true) != null);
		MoneyMsgRecord record = MoneyMsgStore.findRecord(send, server.getCashCodes().keySet().iterator().next(), true);
		assertEquals("13900139000", record.receiverNumber);
		assertEquals("5", record.amountText);
		send.findViewById(R.id.key_0).performClick();
		send.findViewById(R.id.pay_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), send.getString(R.string.qp_banlance_lack_msg)));
		// Settings: the trade list shows the payment.
		ShadowDialog.getLatestDialog().dismiss();
		Activity settings = open(R.id.btn_setting_qp);
		Activity list = open(settings, settings.findViewById(R.id.tradelist_item));
		assertTrue(list instanceof QpTradeListActivity);
		// The trades load when the list is pulled down.
		View pulled = list.findViewById(R.id.list_view);
		pulled.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 800; y += 50) {
			pulled.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pulled.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 100, 800, 0));
		waitFor(() -> shows(list.getWindow().getDecorView(), "-5.00"));
		assertTrue(shows(list.getWindow().getDecorView(), "付给139***000"));
		assertTrue(shows(list.getWindow().getDecorView(), "-5.00"));
		// The trade's detail: the order number the gateway gave and the amount.
		ListView trades = (ListView) pulled;
		trades.performItemClick(null, 1, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(QpTradeDetailActivity.class, detail).setup().get();
		assertEquals(record.serial, ((TextView) shown.findViewById(R.id.text_trade_no)).getText().toString());
		assertTrue(shows(shown.getWindow().getDecorView(), "-5.00"));
		// 3 to a second contact.
		server.addUser("13700137000", "");
		Activity again = open(R.id.btn_sendmoney_layout);
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13700137000" }));
		ShadowLooper.idleMainLooper();
		waitFor(() -> ((TextView) again.findViewById(R.id.balance_value)).getText().toString().startsWith("7"));
		again.findViewById(R.id.key_3).performClick();
		draw((FragmentActivity) open(again, again.findViewById(R.id.pay_btn)), 0, 1, 2, 5, 8);
		waitFor(() -> server.getBalance(MOBILE).equals("4.00"));
		assertEquals("3.00", server.getBalance("13700137000"));
		// Sent rows' text is white (the default colour is one of MessageListItem's hidden strings).
		activity.getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
		((RadioGroup) activity.findViewById(R.id.main_tab)).check(R.id.tab_message);
		// the newer conversation first: once the inbox lists it, it lists both
		assertMoneyCard("13700137000", "3");
		assertMoneyCard("13900139000", "5");
	}

	/**
	 * Turning the phone on the send screen keeps its one form and the receiver picked: the picker
	 * doesn't open again, and the money goes to that receiver.
	 */
	@Test
	public void sendMoneyScreenTurnedKeepsTheReceiver() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139000", "");
		server.setBalance(MOBILE, "12");
		ActivityController<QpSendMoneyActivity> controller = Robolectric.buildActivity(QpSendMoneyActivity.class,
				click(R.id.btn_sendmoney_layout)).setup();
		Intent pick = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000" }));
		ShadowLooper.idleMainLooper();
		controller.recreate();
		ShadowLooper.idleMainLooper();
		Activity send = controller.get();
		for (Intent next; (next = shadowOf(send).getNextStartedActivity()) != null;) {
			assertFalse(next.getComponent().getClassName().equals(ContactSelectActivity.class.getName()));
		}
		assertEquals(1, ((ViewGroup) send.findViewById(R.id.content)).getChildCount());
		assertEquals("给13900139000发钱", ((TextView) send.findViewById(R.id.title)).getText().toString());
		waitFor(() -> ((TextView) send.findViewById(R.id.balance_value)).getText().toString().startsWith("12"));
		send.findViewById(R.id.key_5).performClick();
		draw((FragmentActivity) open(send, send.findViewById(R.id.pay_btn)), 0, 1, 2, 5, 8);
		waitFor(() -> server.getBalance(MOBILE).equals("7.00"));
		assertEquals("7.00", server.getBalance(MOBILE));
		assertEquals("5.00", server.getBalance("13900139000"));
	}

	/**
	 * Money card styles: a style put on the server comes with the next day's sync at the main screen's start,
	 * the send screen offers it first, and the card sent with it draws its picture and the amount in its colour;
	 * a money SMS received later in a style put since shows that style, which the card asks for by its id.
	 */
	@Test
	public void moneyCardTakesAStyleFromTheServer() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139000", "");
		server.setBalance(MOBILE, "12");
		server.putStyle(new JSONObject("{id:9,status:1,ordering:1,style:{moneyX:80,moneyY:150,moneyGravity:0,moneyTextSize:40,"
				+ "moneyTextColor:'0x2255AA',avatarX:0,avatarY:0,avatarWidth:0,avatarHeight:0}}"), 600, 300);
		// the next day's start of a phone registered before, whose desktop guide was shown
		AppContext.putPreference("first_open", "false");
		activity.getSharedPreferences("ui", 0).edit().putInt("wizard_version", 7).commit();
		SpriteSettings.getSettingsPrefs(activity).edit().putInt(SpriteSettings.PREF_YOUNI_OPEN_TIMES, 3).commit();
		// the start's route reads this app's wizard version, not an earlier test's app's
		RegisterManager earlier = RegisterManager.getInstance();
		ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));
		try {
			Robolectric.buildActivity(YouniActivity.class).setup();
			waitFor(() -> activity.getSharedPreferences("ui", 0).contains("get_cash_date"));
		} finally {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
		}
		Activity send = open(R.id.btn_sendmoney_layout);
		shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000" }));
		ShadowLooper.idleMainLooper();
		waitFor(() -> ((TextView) send.findViewById(R.id.balance_value)).getText().toString().startsWith("12"));
		send.findViewById(R.id.key_5).performClick();
		draw((FragmentActivity) open(send, send.findViewById(R.id.pay_btn)), 0, 1, 2, 5, 8);
		waitFor(() -> server.getCashCodes().size() == 1);
		assertEquals(9, server.getCashCodes().values().iterator().next().getInt("cashId"));
		((RadioGroup) activity.findViewById(R.id.main_tab)).check(R.id.tab_message);
		ListView inbox = (ListView) activity.getSupportFragmentManager().findFragmentByTag(InboxListFragment.class.getName())
				.getView().findViewById(android.R.id.list);
		CashView card = assertShowsAmount(inbox, InboxDeleteTest.rowOf(inbox, "13900139000", true), "5");
		assertEquals(9, card.getItem().cashId);
		assertEquals(0xFF2255AA, (int) ReflectionHelpers.getField(card.getItem(), "moneyTextColor"));
		// its picture (600 by 300), not the error image a card shows in its place
		assertEquals(2f, (int) ReflectionHelpers.getField(card, "imageWidth") / (float) (int) ReflectionHelpers.getField(card, "imageHeight"), 0.01f);
		// and laid out for it: as high as the picture is at the card's width, not the placeholder's height
		ShadowLooper.idleMainLooper();
		float padX = ReflectionHelpers.getField(card, "paddingX"), padY = ReflectionHelpers.getField(card, "paddingY");
		assertEquals((int) ((card.getWidth() - 2 * padX) / 2 + 2 * padY), card.getHeight());
		// a card received in a style put since: its style is asked for by its id
		server.putStyle(new JSONObject("{id:11,status:1,ordering:2,style:{moneyX:80,moneyY:150,moneyGravity:0,moneyTextSize:40,"
				+ "moneyTextColor:'0x118833',avatarX:0,avatarY:0,avatarWidth:0,avatarHeight:0}}"), 500, 250);
		server.setBalance("13900139000", "5");
		String body = MoneyMsgStore.buildCashMessage(activity, server.sendCash("13900139000", MOBILE, "3", 11), "3");
		StringBuilder pdu = new StringBuilder("0004" + "0B81" + "3109109300F0" + "0008" + "20806291731408");
		pdu.append(String.format("%02X", body.length() * 2));
		for (char c : body.toCharArray()) {
			pdu.append(String.format("%04X", (int) c));
		}
		byte[] bytes = new java.math.BigInteger("1" + pdu, 16).toByteArray();
		YouniMessageReceiver.screenOn = false;
		ReflectionHelpers.setStaticField(YouniMessageReceiver.class, "lastAction", null);
		activity.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(activity.getPackageName())
				.putExtra("pdus", new Object[] { java.util.Arrays.copyOfRange(bytes, 1, bytes.length) }).putExtra("format", "3gpp"), null);
		int row = InboxDeleteTest.rowOf(inbox, "13900139000", true);
		waitFor(() -> inbox.getChildAt(row) != null && "3".equals(ReflectionHelpers.getField(inbox.getChildAt(row).findViewById(R.id.cash_view), "amount")));
		card = assertShowsAmount(inbox, row, "3");
		assertEquals(11, card.getItem().cashId);
		assertEquals(0xFF118833, (int) ReflectionHelpers.getField(card.getItem(), "moneyTextColor"));
	}

	/**
	 * Turning the phone on the send screen keeps the money card styles it offers: the style that
	 * came from the server stays first, and the card is sent in it.
	 */
	@Test
	public void sendMoneyScreenTurnedKeepsTheServersStyle() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139000", "");
		server.setBalance(MOBILE, "12");
		server.putStyle(new JSONObject("{id:9,status:1,ordering:1,style:{moneyX:80,moneyY:150,moneyGravity:0,moneyTextSize:40,"
				+ "moneyTextColor:'0x2255AA',avatarX:0,avatarY:0,avatarWidth:0,avatarHeight:0}}"), 600, 300);
		// the next day's start of a phone registered before, whose desktop guide was shown
		AppContext.putPreference("first_open", "false");
		activity.getSharedPreferences("ui", 0).edit().putInt("wizard_version", 7).commit();
		SpriteSettings.getSettingsPrefs(activity).edit().putInt(SpriteSettings.PREF_YOUNI_OPEN_TIMES, 3).commit();
		RegisterManager earlier = RegisterManager.getInstance();
		ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));
		try {
			Robolectric.buildActivity(YouniActivity.class).setup();
			waitFor(() -> activity.getSharedPreferences("ui", 0).contains("get_cash_date"));
		} finally {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
		}
		ActivityController<QpSendMoneyActivity> controller = Robolectric.buildActivity(QpSendMoneyActivity.class,
				click(R.id.btn_sendmoney_layout)).setup();
		shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000" }));
		ShadowLooper.idleMainLooper();
		controller.recreate();
		ShadowLooper.idleMainLooper();
		Activity send = controller.get();
		waitFor(() -> ((TextView) send.findViewById(R.id.balance_value)).getText().toString().startsWith("12"));
		send.findViewById(R.id.key_5).performClick();
		draw((FragmentActivity) open(send, send.findViewById(R.id.pay_btn)), 0, 1, 2, 5, 8);
		waitFor(() -> server.getCashCodes().size() == 1);
		assertEquals(9, server.getCashCodes().values().iterator().next().getInt("cashId"));
	}

	/** The number's conversation shows the money card with the amount, in the inbox and in its chat. */
	private void assertMoneyCard(String number, String amount) throws Exception {
		ListView inbox = (ListView) activity.getSupportFragmentManager().findFragmentByTag(InboxListFragment.class.getName())
				.getView().findViewById(android.R.id.list);
		int row = InboxDeleteTest.rowOf(inbox, number, true);
		assertShowsAmount(inbox, row, amount);
		inbox.performItemClick(inbox.getChildAt(row), row, inbox.getAdapter().getItemId(row));
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		assertShowsAmount(chat.get().getMessageList(), 0, amount);
		chat.pause().stop().destroy();
	}

	/** The list's row shows the money card drawing the amount (a card with a message draws that in its place). */
	private static CashView assertShowsAmount(ListView list, int row, String amount) throws InterruptedException {
		View[] card = new View[1];
		waitFor(() -> list.getChildAt(row) != null && (card[0] = list.getChildAt(row).findViewById(R.id.cash_view)) != null
				&& ReflectionHelpers.getField(card[0], "message") == null);
		assertNull(ReflectionHelpers.getField(card[0], "message"));
		assertEquals(amount, ReflectionHelpers.getField(card[0], "amount"));
		return (CashView) card[0];
	}

	/**
	 * Sending to two contacts pays each the amount in one batch, and each one's money message gets
	 * its own cash code.
	 */
	@Test
	public void sendMoneyToTwoContacts() throws Exception {
		// The group's messages go in one thread of the phone's message store.
		PhoneStore.install();
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139000", "");
		server.addUser("13700137000", "");
		server.setBalance(MOBILE, "12");
		Activity send = open(R.id.btn_sendmoney_layout);
		shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000", "13700137000" }));
		ShadowLooper.idleMainLooper();
		waitFor(() -> ((TextView) send.findViewById(R.id.balance_value)).getText().toString().startsWith("12"));
		send.findViewById(R.id.key_5).performClick();
		FragmentActivity auth = (FragmentActivity) open(send, send.findViewById(R.id.pay_btn));
		draw(auth, 0, 1, 2, 5, 8);
		waitFor(() -> server.getCashCodes().size() == 2);
		assertEquals("2.00", server.getBalance(MOBILE));
		assertEquals("5.00", server.getBalance("13900139000"));
		assertEquals("5.00", server.getBalance("13700137000"));
		assertEquals(2, server.getCashCodes().size());
	}

	/**
	 * Money pressed out to two contacts with no-password pay turned on in the settings pays each in
	 * one batch without the password screen; the screen says it paid and closes, and each one's
	 * money message is sent with its own cash code.
	 */
	@Test
	public void pressedMoneyToTwoContactsWithoutPassword() throws Exception {
		PhoneStore.install();
		setFirstPassword(0, 1, 2, 5, 8);
		FragmentActivity settings = (FragmentActivity) open(R.id.btn_setting_qp);
		settings.findViewById(R.id.nopwd_pay_item).performClick();
		ShadowLooper.idleMainLooper();
		View page = settings.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		CheckBox box = page.findViewById(R.id.qp_nopwd_switch);
		page.findViewById(R.id.nopwd_pay_item).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.qp_sure));
		waitFor(() -> !box.isChecked());
		page.findViewById(R.id.nopwd_pay_item).performClick();
		ShadowLooper.idleMainLooper();
		drawV3(settings, 0, 1, 2, 5, 8);
		waitFor(() -> box.isChecked());
		assertFalse(server.isNeedPwdPay(MOBILE));
		server.addUser("13900139000", "");
		server.addUser("13700137000", "");
		server.setBalance(MOBILE, "12");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0)); // the coin's sound
		FragmentActivity send = (FragmentActivity) open(R.id.btn_sendmoney_layout);
		shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000", "13700137000" }));
		ShadowLooper.idleMainLooper();
		waitFor(() -> ((TextView) send.findViewById(R.id.balance_value)).getText().toString().startsWith("12"));
		send.findViewById(R.id.switch_press_input_btn).performClick();
		ShadowLooper.idleMainLooper();
		send.findViewById(R.id.sureBtn).performClick();
		ShadowLooper.idleMainLooper();
		send.findViewById(R.id.press_input_btn).performLongClick();
		ShadowLooper.idleMainLooper();
		// the release, as CoinView's drop thread reports it: no coin has dropped yet, so 0.01 each
		((QpPressInputMoneyView) send.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitAmountAsync();
		ShadowLooper.idleMainLooper();
		waitFor(() -> send.isFinishing());
		assertEquals("11.98", server.getBalance(MOBILE));
		assertEquals("0.01", server.getBalance("13900139000"));
		assertEquals("0.01", server.getBalance("13700137000"));
		assertEquals(send.getString(R.string.qp_pay_success), ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		// each one's money message gets its own cash code, for the trade paid to that one
		waitFor(() -> server.getCashCodes().size() == 2);
		assertEquals(2, server.getCashCodes().size());
		for (JSONObject cash : server.getCashCodes().values()) {
			assertEquals("0.01", cash.getString("amount"));
		}
	}

	/**
	 * Face-to-face pay: a tap below the ring picks paying, which lists the wallet users the gateway
	 * knows near the phone; tapping one opens paying them. The payment opens the face-pay bill,
	 * asks for the password the gateway wants, moves the money, reports the bill and shows it.
	 */
	@Test
	public void faceToFacePaysANearbyPayee() throws Exception {
		server.addUser("13900139000", "", "100002");
		server.setPosition("13900139000", 39.9087, 116.3975);
		Activity pay = openFacePay();
		View ring = pay.findViewById(R.id.facePayView);
		float x = ring.getWidth() / 2f, y = ring.getHeight() - 5;
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(pay.getString(R.string.facepay_pay_title), ((TextView) pay.findViewById(R.id.title)).getText().toString());
		View[] payee = new View[1];
		waitFor(() -> (payee[0] = find(pay.getWindow().getDecorView(), ResultItem.class)) != null);
		Intent open = click(pay, payee[0]);
		assertEquals(F2fDopayActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("13900139000", ((ReceiptRecord) open.getSerializableExtra("f2f_param_key")).phone);
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "10");
		FragmentActivity dopay = Robolectric.buildActivity(F2fDopayActivity.class, open).setup().get();
		((TextView) dopay.findViewById(R.id.f2f_amount)).setText("3");
		dopay.findViewById(R.id.f2f_confirm_btn).performClick();
		waitFor(() -> { ShadowLooper.idleMainLooper(); return dopay.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PasswordFragment; });
		List<Point> pattern = new ArrayList<Point>();
		for (int cell : new int[] { 0, 1, 2, 5, 8 }) {
			pattern.add(new Point(cell % 3, cell / 3));
		}
		((PasswordFragment) dopay.getSupportFragmentManager().findFragmentById(android.R.id.content)).onPatternDetected(pattern);
		waitFor(() -> { ShadowLooper.idleMainLooper(); return dopay.findViewById(R.id.f2f_amout) != null; });
		assertEquals("7.00", server.getBalance(MOBILE));
		assertEquals("3.00", server.getBalance("13900139000"));
		String[] bill = server.getFaceBill(server.getFaceBillNos().iterator().next());
		assertEquals("2", bill[3]);
		assertEquals(bill[4], ((TextView) dopay.findViewById(R.id.pay_order)).getText().toString());
		assertEquals("3", ((TextView) dopay.findViewById(R.id.f2f_amout)).getText().toString());
	}

	/**
	 * Face-to-face pay more than the balance the tab showed: the balance prompt closed with back
	 * shows again on the next tap of pay.
	 */
	@Test
	public void faceToFaceBalancePromptShowsAgainAfterBack() throws Exception {
		server.addUser("13900139000", "", "100002");
		server.setPosition("13900139000", 39.9087, 116.3975);
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "2");
		activity.getSupportFragmentManager().findFragmentByTag(QpHomeFragment.class.getName()).onResume();
		TextView balance = home().findViewById(R.id.home_balance_value);
		waitFor(() -> balance.getText().toString().equals("2.00"));
		Activity pay = openFacePay();
		View ring = pay.findViewById(R.id.facePayView);
		float x = ring.getWidth() / 2f, y = ring.getHeight() - 5;
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		View[] payee = new View[1];
		waitFor(() -> (payee[0] = find(pay.getWindow().getDecorView(), ResultItem.class)) != null);
		FragmentActivity dopay = Robolectric.buildActivity(F2fDopayActivity.class, click(pay, payee[0])).setup().get();
		((TextView) dopay.findViewById(R.id.f2f_amount)).setText("3");
		for (int i = 0; i < 2; i++) {
			ShadowDialog.reset();
			dopay.findViewById(R.id.f2f_confirm_btn).performClick();
			WineAlertDialog[] shown = new WineAlertDialog[1];
			waitFor(() -> (shown[0] = (WineAlertDialog) ShadowDialog.getShownDialogs().stream()
					.filter(d -> d instanceof WineAlertDialog && d.isShowing()).findFirst().orElse(null)) != null);
			WineAlertDialog prompt = shown[0];
			assertTrue("prompt after tap " + (i + 1), prompt != null);
			assertEquals("余额不足", ((TextView) prompt.findViewById(R.id.text_area_content)).getText().toString());
			prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
			assertFalse(prompt.isShowing());
		}
		assertEquals("2.00", server.getBalance(MOBILE));
	}

	/**
	 * Face-to-face pay: a tap above the ring picks receiving, which puts the phone on the gateway's map
	 * and shows what face pay brought it today.
	 */
	@Test
	public void faceToFaceReceivingTellsWhereThePhoneIs() throws Exception {
		server.addUser("13900139000", "", "100002");
		server.setBalance("13900139000", "10");
		server.facePay("13900139000", MOBILE, "3");
		server.facePay("13900139000", MOBILE, "2.5");
		Activity receive = openFacePay();
		View ring = receive.findViewById(R.id.facePayView);
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ring.getWidth() / 2f, 5, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, ring.getWidth() / 2f, 5, 0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		waitFor(() -> server.getPosition(MOBILE) != null);
		assertEquals(39.9090, server.getPosition(MOBILE)[0], 1e-9);
		assertEquals(116.3980, server.getPosition(MOBILE)[1], 1e-9);
		TextView total = receive.findViewById(R.id.msg_bottomNoticeTv);
		waitFor(() -> total.getText().toString().contains("5.50"));
		assertEquals("今日已收款：5.50元", total.getText().toString());
	}

	/**
	 * Face-to-face pay: back while paying is picked leaves paying and shows the ring again under the
	 * face pay title; the screen stays open.
	 */
	@Test
	public void backFromPayingShowsTheRingAgain() throws Exception {
		Activity pay = openFacePay();
		View ring = pay.findViewById(R.id.facePayView);
		float x = ring.getWidth() / 2f, y = ring.getHeight() - 5;
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		TextView title = pay.findViewById(R.id.title);
		assertEquals(pay.getString(R.string.facepay_pay_title), title.getText().toString());
		pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(pay.isFinishing());
		assertEquals(pay.getString(R.string.facepay_title), title.getText().toString());
	}

	/**
	 * A shake on the wallet tab shows the coin shower; when it ends, the shake's task (which asks for an
	 * award with the shake's duration, an answer the app doesn't read) ends without an error.
	 */
	@Test
	public void shakeTaskEndsWithoutAnError() throws Exception {
		QpHomeFragment tab = (QpHomeFragment) activity.getSupportFragmentManager().findFragmentByTag(QpHomeFragment.class.getName());
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		for (float x : new float[] { 0, 25 }) {
			Thread.sleep(40);
			shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
					.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 0 }).build());
		}
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, home().findViewById(R.id.qp_fall_coin_view).getVisibility());
		// the shower's end, as FallCoinView's drawing thread reports it
		tab.onFinished();
		ShadowLooper.idleMainLooper();
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(tab, "balanceTask");
		assertNull(task.get(20, TimeUnit.SECONDS));
	}

	/**
	 * Another app's order (pay SDK): the app binds PayService, the billed order opens the pay screen and
	 * the password pays it from the balance; paying it again takes nothing and tells the app it was paid.
	 */
	@Test
	public void anotherAppsOrderIsPaidOnce() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "30");
		server.addBill("M1001", "shop1", "12.50");
		assertEquals("支付成功", payOrder("M1001"));
		assertEquals("17.50", server.getBalance(MOBILE));
		assertEquals("该订单已支付", payOrder("M1001"));
		assertEquals("17.50", server.getBalance(MOBILE));
	}

	/** Another app asks to pay its order; the user pays it on the pay screen with the password. What the app is told. */
	private String payOrder(String order) throws Exception {
		List<String> results = new ArrayList<String>();
		IBinder api = Robolectric.buildService(PayService.class).create().get().onBind(new Intent());
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.quararex.youni.sdk.IYouniPayApi");
		data.writeStrongBinder(new IBizCallback.BizCallbackStub() {
			@Override
			public void onResult(String resultJson) {
				results.add(resultJson);
			}

			@Override
			public IBinder asBinder() {
				return this;
			}
		});
		api.transact(2, data, Parcel.obtain(), 0);
		data = Parcel.obtain();
		data.writeInterfaceToken("com.quararex.youni.sdk.IYouniPayApi");
		data.writeString("{\"transNo\":\"" + order + "\",\"customerName\":\"Tea House\"}");
		data.writeString("com.example.shop");
		api.transact(1, data, Parcel.obtain(), 0);
		Intent[] open = new Intent[1];
		waitFor(() -> (open[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, open[0]).setup().get();
		assertEquals("12.50", ((TextView) pay.findViewById(R.id.amount_text)).getText().toString());
		waitFor(() -> ReflectionHelpers.getField(pay, "balance") != null);
		pay.findViewById(R.id.btn_go_pay).performClick();
		ShadowLooper.idleMainLooper();
		List<Point> pattern = new ArrayList<Point>();
		for (int cell : new int[] { 0, 1, 2, 5, 8 }) {
			pattern.add(new Point(cell % 3, cell / 3));
		}
		((PasswordFragment) pay.getSupportFragmentManager().findFragmentByTag(PasswordFragment.class.getName())).onPatternDetected(pattern);
		waitFor(() -> !results.isEmpty());
		IconDialog shown = (IconDialog) pay.getSupportFragmentManager().findFragmentByTag(IconDialog.class.getName());
		assertEquals(pay.getString(R.string.sdk_pay_success), ((TextView) shown.getDialog().findViewById(R.id.sdk_mention_text)).getText().toString());
		return new JSONObject(results.get(0)).getString("msg");
	}

	/** Opens face pay on a phone that knows where it is; its providers are off, so the location SDK answers. */
	private Activity openFacePay() throws Exception {
		ReflectionHelpers.setStaticField(FacePayManager.class, "instance", null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9090);
		here.setLongitude(116.3980);
		here.setTime(System.currentTimeMillis());
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.simulateLocation(here);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		return open(R.id.btn_face_to_face_layout);
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view) && view.getVisibility() != View.GONE) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Adding money starts from the banks the gateway supports; withdrawing, with no card bound yet,
	 * opens the card list and asks for one.
	 */
	@Test
	public void depositAndWithdrawStartFromTheBanks() throws Exception {
		assertEquals(DepositAllSupportedBankListActivity.class.getName(), click(R.id.btn_chongzhi_layout).getComponent().getClassName());
		assertEquals(WithdrawBankListActivity.class.getName(), click(R.id.btn_zhuancun_layout).getComponent().getClassName());
		assertEquals("您尚未添加转存银行卡，请先添加", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The first sign-in asks for a wallet password, drawn twice with at least five points, beside
	 * the wallet's agreement; once it is set, the tab shows the balance the gateway holds.
	 */
	@Test
	public void firstPasswordThenBalance() throws Exception {
		QpSetPasswordActivity set = Robolectric.buildActivity(QpSetPasswordActivity.class, setPassword).setup().get();
		// The agreement beside the box opens in a dialog.
		set.findViewById(R.id.qp_privacy_view_link).performClick();
		WebView agreement = ShadowDialog.getLatestDialog().findViewById(R.id.qp_privacy_dialog_webview);
		assertEquals("http://wallet.example/protocol/agreement.html", shadowOf(agreement).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().dismiss();
		set.agreementCheckBox.setChecked(true);
		draw(set, 0, 1, 2, 5);
		assertTrue(shows(set.getWindow().getDecorView(), set.getString(R.string.qp_pay_pwd_format_error)));
		WineAlertDialog done = setFirstPassword(0, 1, 2, 5, 8);
		assertEquals("钱包密码已设置，请务必牢记！", ((TextView) done.findViewById(R.id.text_area_content)).getText().toString());
		server.setBalance(MOBILE, "12.5");
		activity.getSupportFragmentManager().findFragmentByTag(QpHomeFragment.class.getName()).onResume();
		TextView balance = home().findViewById(R.id.home_balance_value);
		waitFor(() -> balance.getText().toString().equals("12.50"));
		assertEquals("12.50", balance.getText().toString());
	}

	/** The tasks button opens the task page with the phone and device signed, not in plain form. */
	@Test
	public void tasksPageSignsThePhone() throws Exception {
		Intent task = click(R.id.btn_rewards_layout);
		assertEquals(QpTaskActivity.class.getName(), task.getComponent().getClassName());
		String url = task.getStringExtra("url");
		assertTrue(url, url.startsWith("https://task.wallet.example/task?phone=") && url.contains("&v=1.0.0"));
		assertTrue(url, !url.contains(MOBILE));
	}
}
