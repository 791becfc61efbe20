package com.quararex.sdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.quararex.sdw.woa.exception.WOAStateException;
import com.quararex.sdw.woa.sdcard.SdCardData;
import com.quararex.sdw.woa.secret.LicenseKeyLoader;
import com.quararex.sdw.woa.util.DataFileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
