package com.quararex.youni.modules.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing asked by another app: ShareEntryActivity hands the text on to the chosen service. */
@RunWith(RobolectricTestRunner.class)
public class ShareEntryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Intent fromAnotherApp(String target) {
		Intent intent = new Intent().setComponent(new ComponentName("com.quararex.youni", ShareEntryActivity.class.getName()));
		if (target != null) {
			intent.putExtra("share_target", target);
		}
		return intent.putExtra("share_type", "text").putExtra("share_text", "Shake%20for%20a%20reward");
	}

	@Test
	public void textGoesToWeiboWithItsPrefix() {
		ShareEntryActivity entry = Robolectric.buildActivity(ShareEntryActivity.class, fromAnotherApp("weibo")).setup().get();
		assertTrue(entry.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// the Weibo client is not installed: the web share helper offers the phone's share chooser
		assertEquals(Intent.ACTION_CHOOSER, next.getAction());
		Intent send = next.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(context.getString(R.string.share_to_weibo_prefix) + " Shake for a reward",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutTargetOrWeixinNothingIsShared() {
		ShareEntryActivity none = Robolectric.buildActivity(ShareEntryActivity.class, fromAnotherApp(null)).setup().get();
		assertTrue(none.isFinishing());
		ShareEntryActivity weixin = Robolectric.buildActivity(ShareEntryActivity.class, fromAnotherApp("weixin")).setup().get();
		assertTrue(weixin.isFinishing());
		assertEquals(context.getString(R.string.weixin_not_installed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void textWithAStrayPercentSignIsSharedAsTyped() {
		Intent intent = fromAnotherApp("weibo").putExtra("share_text", "Win 100% of the cellar");
		ShareEntryActivity entry = Robolectric.buildActivity(ShareEntryActivity.class, intent).setup().get();
		assertTrue(entry.isFinishing());
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(context.getString(R.string.share_to_weibo_prefix) + " Win 100% of the cellar",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
