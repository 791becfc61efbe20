package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quararex.youni.main.YouniActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The new-message screen that the image viewer's "forward" opens. */
@RunWith(RobolectricTestRunner.class)
public class RecipientsScreenTest {

	/** With the inbox on (as the app keeps it), the screen hands over to the inbox tab and closes. */
	@Test
	public void forwardOpensTheInboxTab() {
		Intent intent = new Intent("com.quararex.youni.newchat.send").setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.jpg"));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(RecipientsActivity.class.getName(), target.activityInfo.name);

		RecipientsActivity activity = Robolectric.buildActivity(RecipientsActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(YouniActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("param_youni_index", -1));
	}
}
