package com.quararex.youni.modules.backup;

import com.quararex.youni.utils.ViewTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.BackupServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.contacts.AddressBook;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.services.ContactsService;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The backup screen: the phone's messages go to the backup server, the screen tells how many; the restore list and restore; the address book's backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class SmsBackupTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private BackupServer server;
	private ServiceController<YouniService> service;
	private final List<ActivityController<YouniActivity>> starts = new ArrayList<ActivityController<YouniActivity>>();
	private RegisterManager earlier;

	@Before
	public void start() throws Exception {
		// the key the account server hands out at sign-in: the backup is encrypted with it
		String des = String.format("%016x", new SecureRandom().nextLong());
		server = new BackupServer(des);
		System.setProperty("youni.server", server.getUrl());
		AccountUtils.saveAccount(context, "13900005678", "pt", "1001", "1");
		AppContext.putPreference("key_sms_bs_status", "0");
		// the app's folder on the card, where the backup file is made
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "youni").mkdirs();
		// the backup screen's contacts tab binds the contacts service
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ContactsService.class),
				Robolectric.buildService(ContactsService.class).create().get().onBind(null));
		// a network as a device reports it (Robolectric's has no type name)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		service = Robolectric.buildService(YouniService.class).create();
		SecurityStorage.putPref(context, "server_des", des);
	}

	@After
	public void stop() {
		for (ActivityController<YouniActivity> main : starts) {
			main.pause().stop().destroy();
		}
		if (earlier != null) {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
		}
		service.destroy();
		server.stop();
		System.clearProperty("youni.server");
		AccountUtils.clearAccount(context, false);
	}

	@Test
	public void turningOnTheBackupUploadsTheMessages() throws Exception {
		PhoneStore.install();
		sms("10086", "balance 12.50", 1000);
		sms("13800001234", "see you", 2000);
		sms("13800001234", "ok", 3000);
		ContentValues sent = new ContentValues();
		sent.put("type", 2);
		context.getContentResolver().update(Uri.parse("content://sms"), sent, "body=?", new String[] { "ok" });
		BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
		screen.findViewById(R.id.tab_sms_backup).performClick();
		screen.findViewById(R.id.auto_backup_sms).performClick();
		assertEquals("1", AppContext.getPreference("key_sms_bs_auto_backup", null));
		// turning it on starts the automatic backup at once
		for (int i = 0; i < 1000 && server.backups.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, server.backups.values().iterator().next().size());
		// while the dialog asks whether to back up now
		Dialog ask = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 1000 && !"0".equals(AppContext.getPreference("key_sms_bs_status", null)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewTexts.find(ask.getWindow().getDecorView(), screen.getString(R.string.sms_bs_backup_btn_yes)).performClick();

		String done = screen.getString(R.string.sms_bs_backup_success, 3);
		for (int i = 0; i < 1000 && !shows(done); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the screen tells the count", shows(done));
		// both backups kept under the account's phone
		assertEquals(1, server.backups.size());
		Map<String, byte[]> kept = server.backups.values().iterator().next();
		assertEquals(2, kept.size());
		assertTrue(kept.values().iterator().next().length > 0);
		assertEquals("0", AppContext.getPreference("key_sms_bs_status", null));
		assertTrue(Long.parseLong(AppContext.getPreference("key_sms_bs_last_backup_time", "0")) > 0);

		// restoring lists the people of the backup
		screen.findViewById(R.id.restore_sms).performClick();
		BackUpContactSelectActivity list = openRestore(screen);
		ListView people = (ListView) list.findViewById(R.id.contactLv);
		for (int i = 0; i < 1000 && (people.getAdapter() == null || people.getAdapter().getCount() < 2); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(people).populateItems();
		// each with the number of its messages, as the server read them from the backup
		assertNotNull(ViewTexts.find(people, "10086 (1)"));
		assertNotNull(ViewTexts.find(people, "13800001234 (2)"));

		// the phone loses its messages; restoring one person's brings back that person's from the server
		context.getContentResolver().delete(Uri.parse("content://sms"), null, null);
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			if ("13800001234".equals(people.getAdapter().getItem(i))) {
				people.performItemClick(null, i, i);
			}
		}
		list.findViewById(R.id.btn_ok).performClick();
		for (int i = 0; i < 1000 && !list.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the list closes once restored", list.isFinishing());
		android.database.Cursor back = context.getContentResolver().query(Uri.parse("content://sms"),
				new String[] { "address", "body", "type" }, null, null, "date");
		assertEquals(2, back.getCount());
		back.moveToFirst();
		assertEquals("13800001234", back.getString(0));
		assertEquals("see you", back.getString(1));
		assertEquals("received comes back received", 1, back.getInt(2));
		back.moveToNext();
		assertEquals("ok", back.getString(1));
		assertEquals("sent comes back sent", 2, back.getInt(2));
		back.close();
	}

	private static BackUpContactSelectActivity openRestore(BackupActivity screen) {
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BackUpContactSelectActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(BackUpContactSelectActivity.class, open).setup().get();
	}

	@Test
	public void restoreWithoutABackupSaysSo() throws Exception {
		BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
		screen.findViewById(R.id.restore_sms).performClick();
		BackUpContactSelectActivity list = openRestore(screen);
		String none = list.getString(R.string.sms_no_backup_on_server);
		for (int i = 0; i < 1000 && !none.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(none, ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void contactsBackedUpComeBackToAnEmptyAddressBook() throws Exception {
		AddressBook book = AddressBook.install();
		book.add("Zhang San", "13800001111");
		book.add("Li Si", "13800002222");
		BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
		screen.findViewById(R.id.backup_body).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// the dialog asks once the server told its last backup (none yet)
		for (int i = 0; i < 1000 && ask.findViewById(R.id.fetching).getVisibility() != View.GONE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ask.findViewById(R.id.ok).performClick();
		for (int i = 0; i < 1000 && ContactBackupRestore.getBackupCount() != 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, ContactBackupRestore.getBackupCount());

		// the phone loses its address book; restoring brings both back from the server
		context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, null, null);
		screen.findViewById(R.id.restore_body).performClick();
		String restored = null;
		for (int i = 0; i < 1000 && restored == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			restored = numbersOf(context);
		}
		// the backup keeps names without their spaces
		assertEquals("LiSi 13800002222,ZhangSan 13800001111", restored);
		screen.finish();
	}

	@Test
	public void aPhoneWhoseBackupTheServerKeepsIsOfferedItsRestoreAtTheStart() throws Exception {
		PhoneStore.install();
		sms("10086", "balance 12.50", 1000);
		// the phone's messages backed up, as the backup screen asks the service
		context.sendBroadcast(new Intent("com.quararex.youni.action_sms_bs_uploading"));
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.getPreference("key_sms_bs_last_backup_time", null) != null;
			}
		});
		// a start asks the server for the phone's backups, the next offers the restore
		openTheApp();
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !"".equals(AppContext.getPreference("key_sms_bs_last_backup_info_in_server", ""));
			}
		});
		openTheApp();
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(context.getString(R.string.sms_bs_dlg_prompt_restore_msg));
			}
		});
	}

	@Test
	public void aNumberAuthorisedRestoresTheOwnersContactsIntoItsBook() throws Exception {
		// the number to authorise has the app: its backup screen asked the server for its own backup
		AccountUtils.saveAccount(context, "13800009999", "pt", "1002", "1");
		Robolectric.buildActivity(BackupActivity.class).setup();
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ContactBackupRestore.getSmState() == 99999;
			}
		});
		// the owner's book is backed up, and the owner authorises that number
		AccountUtils.saveAccount(context, "13900005678", "pt", "1001", "1");
		backUpTwoContacts();
		final BackupActivity owner = Robolectric.buildActivity(BackupActivity.class).setup().get();
		owner.findViewById(R.id.restore_auth_num_body).performClick();
		YNAlertDialog authorise = (YNAlertDialog) ShadowDialog.getLatestDialog();
		((EditText) authorise.findViewById(R.id.authorize_number_edit)).setText("13800009999");
		authorise.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "(13800009999)".equals(((TextView) owner.findViewById(R.id.restore_authorized_num)).getText().toString());
			}
		});

		// on its phone, with an empty book, that number restores from the owner's
		AccountUtils.saveAccount(context, "13800009999", "pt", "1002", "1");
		context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, null, null);
		restoreFromNumber("13900005678");
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return numbersOf(context) != null;
			}
		});
		assertEquals("LiSi 13800002222,ZhangSan 13800001111", numbersOf(context));
	}

	@Test
	public void aNumberNotAuthorisedIsToldSo() throws Exception {
		backUpTwoContacts();
		AccountUtils.saveAccount(context, "13800009999", "pt", "1002", "1");
		restoreFromNumber("13900005678");
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(context.getString(R.string.settings_contact_sync_restore_unauthorized_number, "13900005678"));
			}
		});
	}

	@Test
	public void theNumbersNewPhoneUpdatesItsBackupOnce() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		backUpTwoContacts();
		// the number's new phone starts: the backup's phone is its own from then on, and no later start posts it again
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000002");
		openTheApp();
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ContactBackupRestore.getSmState() == 99999;
			}
		});
		assertEquals("860000000000002", server.contactBackups.get("13900005678").getString("imei"));
	}

	/** The account's book of two, backed up as the start's weekly backup does it. */
	private void backUpTwoContacts() throws Exception {
		AddressBook book = AddressBook.install();
		book.add("Zhang San", "13800001111");
		book.add("Li Si", "13800002222");
		context.sendBroadcast(new Intent("com.quararex.youni.action.BACKUP_CONTACTS"));
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ContactBackupRestore.getBackupCount() == 2;
			}
		});
	}

	/** The backup screen's "Restore from another number", given that number. */
	private void restoreFromNumber(String number) {
		BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
		screen.findViewById(R.id.restore_from_sn_body).performClick();
		YNAlertDialog ask = (YNAlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.spec_num_edit)).setText(number);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The app opened by a signed-in user (its start routes nowhere else). */
	private void openTheApp() {
		AppContext.putPreference("first_open", "false");
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).putInt("wizard_version", 7).commit();
		// the start's route reads this app's wizard version, not an earlier test's app's
		earlier = earlier != null ? earlier : RegisterManager.getInstance();
		ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));
		starts.add(Robolectric.buildActivity(YouniActivity.class, new Intent(context, YouniActivity.class)).setup());
	}

	/** The address book's names with their numbers, null while it has none. */
	private static String numbersOf(Context context) {
		android.database.Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { "display_name", "data1" }, "mimetype='vnd.android.cursor.item/phone_v2'", null,
				"display_name");
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) {
			names.append(names.length() > 0 ? "," : "").append(c.getString(0)).append(' ').append(c.getString(1));
		}
		c.close();
		return names.length() > 0 ? names.toString() : null;
	}

	private void sms(String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("type", 1);
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	/** A screen an earlier test left open may show its own dialog later: any shown dialog counts. */
	private static boolean shows(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && ViewTexts.find(d.getWindow().getDecorView(), text) != null) {
				return true;
			}
		}
		return false;
	}
}
