package com.quararex.youni.dualsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class DualSimTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void singleSimPhoneGetsTheStandardImplementationAndSendsThroughIt() {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		DualSimJar jar = new DualSimJar(context);

		assertFalse(jar.isSupportedDualSim());
		assertFalse(jar.isSuspectDualSim());
		assertEquals("sim_id", jar.getSimFieldName());
		assertEquals(0, jar.getFirstSlotId());
		assertEquals(1, jar.getSecondSlotId());
		// Without a dual implementation every slot reports the single card.
		assertEquals(TelephonyManager.SIM_STATE_READY, jar.getSimState(1));

		jar.sendTextMessage("10086", null, "balance", null, null, 1);
		assertEquals("10086", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("balance", sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void selectorWithoutDualSimSendsThroughTheSinglePath() {
		DualSimSelector selector = new DualSimSelector(context);

		assertFalse(selector.isAvailable());
		selector.sendTextMessage("95555", null, "code", null, null, 1);
		assertEquals("95555", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("code", sms().getLastSentTextMessageParams().getText());
	}
}
