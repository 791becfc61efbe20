package com.quararex.youni.modules.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.InviteHelper;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.update.UpdateManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/** The first-run slides and the invite page that follows them. */
@RunWith(RobolectricTestRunner.class)
public class WizardInviteTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
	}

	@Test
	public void lastSlideLeadsToTheInvitePageWhichTextsTheChosenFriends() throws Exception {
		add(51, "Chu Yi", "13800005151", 9);
		add(52, "Chu Er", "13800005252", 4);
		// as RegisterManager opens the wizard: the update check waits
		UpdateManager2.getInstance().setPaused(true);
		ActivityController<WizardSlidesActivity> wizard = Robolectric.buildActivity(WizardSlidesActivity.class).setup();
		ViewPager pager = (ViewPager) wizard.get().findViewById(R.id.viewpager);
		// a swipe before the last slide goes nowhere
		swipeLeft(pager);
		assertFalse(wizard.get().isFinishing());
		pager.setCurrentItem(2);
		swipeLeft(pager);
		assertTrue(wizard.get().isFinishing());
		wizard.pause();
		assertEquals(7, ActivityStack.getUiPreferences(context).getInt("wizard_version", 0));
		assertEquals("true", AppContext.getPreference("wizard_finished", null));
		Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InvitePageActivity.class.getName(), invite.getComponent().getClassName());

		InvitePageActivity page = Robolectric.buildActivity(InvitePageActivity.class, invite).setup().get();
		TextView first = (TextView) page.findViewById(R.id.name1);
		for (int i = 0; i < 2000 && first.getText().length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the most contacted first, each one chosen
		assertEquals("Chu Yi", first.getText().toString());
		assertEquals("Chu Er", ((TextView) page.findViewById(R.id.name2)).getText().toString());
		assertTrue(page.findViewById(R.id.character2).isSelected());
		page.findViewById(R.id.name2).performClick();
		assertFalse(page.findViewById(R.id.character2).isSelected());

		// a phone that sends texts
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		page.findViewById(R.id.btn_invite).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("13800005151", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(InviteHelper.hasInviteRecord(context, "13800005151", "5"));
		assertFalse(InviteHelper.hasInviteRecord(context, "13800005252", "5"));
		// from the wizard, the main screen follows
		assertEquals(YouniActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void aSwipeGoingOnPastTheLastSlideOpensTheNextPageOnce() {
		UpdateManager2.getInstance().setPaused(true);
		ActivityController<WizardSlidesActivity> wizard = Robolectric.buildActivity(WizardSlidesActivity.class).setup();
		ViewPager pager = (ViewPager) wizard.get().findViewById(R.id.viewpager);
		pager.setCurrentItem(2);
		swipeLeft(pager);
		// the finger keeps moving left
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 150, 100, 0));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private void add(long id, String name, String number, int times) {
		ContentValues v = new ContentValues();
		v.put("contact_id", id);
		v.put("display_name", name);
		v.put("phone_number", number);
		v.put("contact_type", 0);
		v.put("times_contacted", times);
		context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, v);
	}
}
