package com.quararex.sdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.sdw.woa.area.AreaCodeHelper;
import com.quararex.sdw.woa.exception.WOAStateException;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.sdw.woa.recommend.PublicSoftWareListActivity;
import com.quararex.sdw.woa.recommend.SoftWareDetailActivity;
import com.quararex.sdw.woa.sdcard.SdCardData;
import com.quararex.sdw.woa.secret.LicenseKeyLoader;
import com.quararex.sdw.woa.util.DataFileUtil;
import com.quararex.stubserver.SdkServer;
import com.quararex.youni.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SdwTest {

	/** The app carries no licence file, so the licence check refuses. */
	@Test
	public void licenceIsRefused() {
		try {
			LicenseKeyLoader.loadLicense(RuntimeEnvironment.getApplication());
			fail();
		} catch (WOAStateException e) {
			assertNull(LicenseKeyLoader.productId);
		}
	}

	/** The carrier id kept in the sdcard data file, which only a card with room is read for. */
	@Test
	public void sdcardDataKeepsCarrierId() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(root + "/snda/sdw/woa/youni/sndawoa.dat");
		DataFileUtil.saveToFile("{\"carriersId\":\"2\",\"USER\":\"u\"}", file);
		ShadowStatFs.registerStats(root, 1000, 10, 10);
		assertNull(DataFileUtil.readCarrierId(RuntimeEnvironment.getApplication()));

		ShadowStatFs.registerStats(root, 1000, 500, 500);
		assertEquals("2", DataFileUtil.readCarrierId(RuntimeEnvironment.getApplication()));
		SdCardData.backupSdCardData();
		assertEquals("2", DataFileUtil.readCarrierId(RuntimeEnvironment.getApplication()));
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The recommended software list loads from the server and a tap on each app opens that app's detail. */
	@Test
	public void softwareListAndDetail() throws Exception {
		SdkServer server = SdkServer.start();
		try {
			server.put("/recommend/softlist.shtm", "{\"apps\":[{\"id\":\"7\",\"name\":\"Reader\",\"packageName\":\"com.example.reader\",\"author\":\"Ann\"},"
					+ "{\"id\":\"8\",\"name\":\"Maps\",\"packageName\":\"com.example.maps\",\"author\":\"Bo\"}]}");
			PublicSoftWareListActivity list = Robolectric.buildActivity(PublicSoftWareListActivity.class,
					new Intent().putExtra("appID", "youni")).setup().get();
			final ListView listView = (ListView) list.findViewById(R.id.softlist);
			waitFor(() -> listView.getAdapter() != null);
			assertEquals(2, listView.getAdapter().getCount());

			String[][] apps = { { "7", "Reader" }, { "8", "Maps" } };
			for (int i = 0; i < apps.length; i++) {
				listView.performItemClick(null, i, 0);
				Intent open = shadowOf(list).getNextStartedActivity();
				assertEquals(apps[i][0], open.getStringExtra("appid"));
				final SoftWareDetailActivity detail = Robolectric.buildActivity(SoftWareDetailActivity.class, open).setup().get();
				final TextView name = (TextView) detail.findViewById(R.id.appNameTextView);
				waitFor(() -> name.getText().length() > 0);
				assertEquals(apps[i][1], name.getText().toString());
			}
		} finally {
			server.stop();
		}
	}

	/** The phone's state is read anew: the singleton outlives each test's application. */
	@org.junit.Before
	public void freshDualSimManager() throws Exception {
		java.lang.reflect.Field f = com.quararex.sdw.woa.dualsim.DualSimManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Roaming is judged by a Chinese operator's name on the network. */
	@Test
	public void outsideChinaByOperator() {
		Context app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setNetworkOperatorName("CMCC");
		assertFalse(NetworkHelper.isOutsideChina(app));
		phone.setNetworkOperatorName("Vodafone");
		assertTrue(NetworkHelper.isOutsideChina(app));
	}

	/** A Chinese SIM (IMSI country 460) gets China's calling code, even abroad; others none here. */
	@Test
	public void areaCodeFromTheSim() {
		Context app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSubscriberId("460001234567890");
		assertEquals(86, AreaCodeHelper.getAreaNum(app));
		phone.setSubscriberId("310150123456789");
		assertEquals(0, AreaCodeHelper.getAreaNum(app));
	}
}
