/*
 * Robolectric tests of how DialogActivity reacts to its "extra_dialog_id" extra. Id 0 shows the
 * hotspot tip, 5 finishes the activity and -1 shows nothing while keeping it open. Each activity
 * is built with setup(), so its lifecycle up to resume has run before the dialog checks.
 */
package com.elbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.elbebex.wifilocating.sdk.ui.DialogActivity;
import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	/** The hotspot tip: confirming asks for the key app's download and closes. */
	@Test
	public void hotspotTipConfirmRequestsDownload() {
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("extra_dialog_id", 0))
				.setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.manage_hotspot_tip_content),
				shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks posted to the main looper, so the click handler's finish and broadcast
		// can be seen before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The first broadcast recorded for the activity is expected to be the download request.
		assertEquals("wifi.sdk.download.ap", shadowOf(activity).getBroadcastIntents().get(0).getAction());
	}

	/** An unknown dialog id closes the screen; -1 shows nothing. */
	@Test
	public void otherIdsShowNoDialog() {
		DialogActivity other = Robolectric.buildActivity(DialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("extra_dialog_id", 5))
				.setup().get();
		assertTrue(other.isFinishing());

		// Clears the dialog record left by the previous activity, so getLatestDialog reflects only
		// the next one.
		ShadowDialog.reset();
		DialogActivity none = Robolectric.buildActivity(DialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("extra_dialog_id", -1))
				.setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		// With -1 the activity stays open.
		assertTrue(!none.isFinishing());
	}
}
