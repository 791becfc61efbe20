package com.quararex.youni.modules.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.DesktopYouniDialogActivity;
import com.quararex.youni.services.MessageNotifier;
import com.quararex.youni.services.YouniService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An incoming message with the popup on opens the desktop popup, whose bubble shows the sender. */
@RunWith(RobolectricTestRunner.class)
public class DesktopPopupTest {
	@Test
	public void incomingMessagePopsUpItsBubble() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Robolectric binds no service by itself: the popup's network service is handed in
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, YouniService.class),
				Robolectric.buildService(YouniService.class).create().get().onBind(new Intent(context, YouniService.class)));
		AppContext.putPreference("popup_name", "0");
		new MessageNotifier().scheduleNotification("3", "see you at noon", "13800001234", "youni", 5L, 1000L, null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DesktopYouniDialogActivity.class.getName(), next.getComponent().getClassName());

		DesktopYouniDialogActivity popup = Robolectric.buildActivity(DesktopYouniDialogActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800001234:", ((TextView) popup.findViewById(R.id.text_name)).getText().toString());
	}

	/** A tap on send with nothing typed sends nothing: the popup stays on the message. */
	@Test
	public void sendWithAnEmptyReplySendsNothing() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, YouniService.class),
				Robolectric.buildService(YouniService.class).create().get().onBind(new Intent(context, YouniService.class)));
		AppContext.putPreference("popup_name", "0");
		new MessageNotifier().scheduleNotification("3", "see you at noon", "13800001234", "youni", 5L, 1000L, null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		DesktopYouniDialogActivity popup = Robolectric.buildActivity(DesktopYouniDialogActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		popup.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());
		assertEquals("13800001234:", ((TextView) popup.findViewById(R.id.text_name)).getText().toString());
	}
}
