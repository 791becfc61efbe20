/*
 * Feeds a BSReceiver hand-built broadcasts of the kind the backup service sends and checks their
 * effect on a plain activity: progress moves the bar inside the given dialog to a percentage, the
 * done broadcast swaps the progress dialog for a result dialog, and failure and busy become
 * toasts. The receiver gets its context, and for progress its dialog, before the first onReceive
 * call. shows searches a dialog's view tree for an exact text.
 */
package com.quararex.youni.modules.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the SMS backup screen shows while the backup service reports its progress. */
@RunWith(RobolectricTestRunner.class)
public class BackupStatusReceiverTest {

	@Test
	public void progressThenResultDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BSReceiver receiver = new BSReceiver();
		receiver.setContext(activity);
		// A horizontal bar given R.id.progress and placed in the dialog; it is the bar the updates
		// are expected to move.
		ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		bar.setId(R.id.progress);
		YNAlertDialog progress = new YNAlertDialog.Builder(activity).setView(bar).show();
		receiver.setProgressDialog(progress);

		receiver.onReceive(activity, new Intent("com.quararex.youni.action_sms_bs_progress")
				.putExtra("count", 37).putExtra("total", 120));
		// 37 of 120 is 30.8 percent; the expected 30 is that share as a whole number with the
		// fraction dropped.
		assertEquals(30, bar.getProgress());
		// No total: the bar stays where it is.
		receiver.onReceive(activity, new Intent("com.quararex.youni.action_sms_bs_progress")
				.putExtra("count", 50).putExtra("total", 0));
		assertEquals(30, bar.getProgress());

		receiver.onReceive(activity, new Intent("com.quararex.youni.action_sms_bs_backing_up_done")
				.putExtra("count", 120));
		assertFalse(progress.isShowing());
		// The latest shown dialog must be a new one, not the dismissed progress dialog.
		Dialog result = ShadowDialog.getLatestDialog();
		assertNotSame(progress, result);
		assertTrue(result.isShowing());
		// The success text is formatted with the done broadcast's count, 120.
		assertTrue(shows(result.getWindow().getDecorView(), activity.getString(R.string.sms_bs_backup_success, 120)));
		assertTrue(shows(result.getWindow().getDecorView(), activity.getString(R.string.sms_bs_dlg_title)));
	}

	/**
	 * Depth-first search for a TextView, buttons included, whose text equals the given one
	 * exactly; views that are neither a TextView nor a ViewGroup never match.
	 */
	private static boolean shows(android.view.View view, String text) {
		if (view instanceof android.widget.TextView) {
			return text.equals(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void failureAndBusyAreToasts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BSReceiver receiver = new BSReceiver();
		receiver.setContext(activity);
		receiver.onReceive(activity, new Intent("com.quararex.youni.action_sms_bs_fail").putExtra("fail_msg", "disk full"));
		// The failure toast is the error string with fail_msg appended directly, with no
		// separator.
		assertEquals(activity.getString(R.string.sms_bs_error_msg) + "disk full", ShadowToast.getTextOfLatestToast());
		receiver.onReceive(activity, new Intent("com.quararex.youni.action_sms_bs_busy"));
		assertEquals(activity.getString(R.string.sms_bs_busy_tip), ShadowToast.getTextOfLatestToast());
	}
}
