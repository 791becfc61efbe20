package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.common.task.ErrorMessages;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.ui.TestActivity;
import com.quararex.recommend.util.ResourceUtil;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quararex.stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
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

	/** The list loads from the server, a tap shows the app, and its button downloads and installs it. */
	@Test
	public void listDetailAndDownload() throws Exception {
		final AppListActivity failed = Robolectric.buildActivity(AppListActivity.class).setup().get();
		final TextView loadingText = (TextView) failed.findViewById(ResourceUtil.id(failed, "loadingTextView"));
		waitFor(() -> ErrorMessages.getMessage(-1).equals(loadingText.getText().toString()));
		assertEquals(ErrorMessages.getMessage(-1), loadingText.getText().toString());

		server.put("/recommend/applist", "{\"apps\":[{\"id\":\"1\",\"name\":\"Reader\",\"packageName\":\"com.example.reader\","
				+ "\"versionCode\":3,\"description\":\"a\\nb\",\"screenshots\":\"/s1.png;/s2.png\","
				+ "\"downloadUrl\":\"" + server.url("/recommend/reader.apk") + "\"},"
				+ "{\"id\":\"2\",\"name\":\"Maps\",\"packageName\":\"com.example.maps\",\"versionCode\":1}]}");
		server.put("/recommend/reader.apk", new byte[] { 'P', 'K', 3, 4 }, "application/vnd.android.package-archive");
		final AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(ResourceUtil.id(list, "app_list"));
		waitFor(() -> listView.getVisibility() == View.VISIBLE);
		assertEquals(2, listView.getAdapter().getCount());

		list.onItemClick(listView, null, 0, 0);
		Intent detailIntent = shadowOf(list).getNextStartedActivity();
		assertEquals("1", detailIntent.getStringExtra("appid"));
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, detailIntent).setup().get();
		assertEquals("Reader", ((TextView) detail.findViewById(ResourceUtil.id(detail, "appNameTextView"))).getText().toString());
		assertEquals("ab", ((TextView) detail.findViewById(ResourceUtil.id(detail, "appDescTextView"))).getText().toString());
		Button download = (Button) detail.findViewById(ResourceUtil.id(detail, "downloadButton"));
		assertEquals(detail.getString(com.quararex.youni.R.string.rc_download), download.getText().toString());

		download.performClick();
		final AppDetailActivity screen = detail;
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent install = shadowOf(detail).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(4, apk.length());

		// Once the app is installed, the package broadcast shows it as installed.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.reader";
		installed.versionCode = 3;
		shadowOf(detail.getPackageManager()).installPackage(installed);
		detail.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.reader")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(detail.getString(com.quararex.youni.R.string.rc_installed), download.getText().toString());

		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		ListView records = (ListView) downloads.findViewById(ResourceUtil.id(downloads, "download_list"));
		assertEquals(1, records.getAdapter().getCount());
		downloads.onItemClick(records, null, 0, 0);
		assertEquals(apk.getPath(), shadowOf(downloads).getNextStartedActivity().getData().getPath());

		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertTrue(((TextView) test.findViewById(ResourceUtil.id(test, "updateCountText"))).getText().toString().endsWith("0"));
	}
}
