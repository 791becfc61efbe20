/*
 * Drives the emotion shop from listing to detail page. It writes a package config into the
 * downloaded folder beside EmotionCache.downloadDir and waits for the shop's grid adapter to list
 * it. It then selects the first cell, clicks the detail button, and builds the detail activity
 * from the intent the shop started, checking that the package's name is shown.
 */
package com.quararex.youni.emotion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.EmotionPackageDetailActivity;
import com.quararex.youni.activities.EmotionPackageManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The emotion shop lists the installed packages; a package's detail button opens its page. */
@RunWith(RobolectricTestRunner.class)
public class EmotionShopTest {
	@Test
	public void installedPackageOpensItsDetailPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package goes into ".downloaded/cats", a sibling of the download directory, so the
		// shop finds it already installed.
		File pack = new File(new File(EmotionCache.downloadDir).getParentFile(), ".downloaded/cats");
		pack.mkdirs();
		FileWriter w = new FileWriter(new File(pack, "config.ini"));
		w.write("name=Cats\nuid=p42\ncount=3\nupdateTime=1000\nsmallThumbnailDir=small\nicon=icon.png\n");
		w.close();

		EmotionPackageManagerActivity shop = Robolectric.buildActivity(EmotionPackageManagerActivity.class,
				new Intent(context, EmotionPackageManagerActivity.class)).setup().get();
		GridView grid = (GridView) shop.findViewById(R.id.emotion_grid);
		// The grid fills asynchronously, so this polls up to 1000 × 20 ms, idling the main looper
		// so its posted work runs.
		for (int i = 0; i < 1000 && grid.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only one package is installed, so position 0 is it; the cell is built from the adapter
		// because performItemClick takes a view.
		View cell = grid.getAdapter().getView(0, null, grid);
		grid.performItemClick(cell, 0, grid.getAdapter().getItemId(0));
		shop.findViewById(R.id.emotion_detail).performClick();
		// Robolectric records the intent rather than starting the activity, so the test takes it
		// and launches it by hand below.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EmotionPackageDetailActivity.class.getName(), next.getComponent().getClassName());

		// The detail screen is built from that same intent, so it reads the extras the shop put
		// there.
		EmotionPackageDetailActivity detail = Robolectric.buildActivity(EmotionPackageDetailActivity.class, next)
				.setup().get();
		assertEquals("Cats", ((TextView) detail.findViewById(R.id.emotion_name)).getText().toString());
	}
}
