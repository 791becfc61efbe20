package com.galtanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galtanex.controls.SMAppRecView;
import com.galtanex.download.SMDownloadService;
import com.galtanex.model.DownloadRecord;
import com.galtanex.receiver.CommonReceiver;
import com.galtanex.util.DownloadHistoryDb;
import com.galtanex.util.SdkConfig;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.quararex.stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AppRecViewTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The recommendation view downloads an app on request, tells its progress, and its install. */
	@Test
	public void downloadFromTheViewAndInstall() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Robolectric.buildService(SMDownloadService.class).create();
		final SMAppRecView view = new SMAppRecView(activity, null);
		assertEquals(SMDownloadService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		server.put("/galtanex/notes.apk", new byte[] { 'P', 'K', 3, 4, 5 }, "application/vnd.android.package-archive");
		new File(SdkConfig.baseDir + "notes.apk").delete();
		view.new SMViewOnlineMethods().onDownloadClick("7", "Notes", "notes.apk",
				server.url("/galtanex/notes.apk"), "com.example.notes");
		final ShadowWebView web = (ShadowWebView) shadowOf(view);
		waitFor(() -> "javascript:progress('7','100')".equals(web.getLastLoadedUrl()));
		assertEquals("javascript:progress('7','100')", web.getLastLoadedUrl());
		assertEquals(5, new File(SdkConfig.baseDir + "notes.apk").length());

		DownloadHistoryDb db = new DownloadHistoryDb(activity);
		assertNotNull(db.getValidRecord("com.example.notes"));
		new CommonReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_ADDED,
				Uri.parse("package:com.example.notes")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:showOpen('com_example_notes')", web.getLastLoadedUrl());
		assertNotNull(db.queryByPkgName("com.example.notes").get(0).installTime);
	}

	/** A download record counts for ten minutes after it finished. */
	@Test
	public void downloadRecordIsValidForTenMinutes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadHistoryDb db = new DownloadHistoryDb(activity);
		DownloadRecord rec = new DownloadRecord();
		rec.pkgName = "com.example.old";
		rec.apkFileName = "old.apk";
		rec.downloadStartTime = new Date();
		rec.id = (int) db.insert(rec);
		assertNull(db.getValidRecord("com.example.old"));

		rec.downloadFinishTime = new Date(System.currentTimeMillis() - 9 * 60 * 1000);
		db.update(rec);
		assertNotNull(db.getValidRecord("com.example.old"));

		rec.downloadFinishTime = new Date(System.currentTimeMillis() - 11 * 60 * 1000);
		db.update(rec);
		assertNull(db.getValidRecord("com.example.old"));
		assertTrue(db.renewRecord("com.example.old") != null && db.getValidRecord("com.example.old") != null);
	}
}
