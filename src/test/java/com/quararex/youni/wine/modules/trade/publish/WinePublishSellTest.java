package com.quararex.youni.wine.modules.trade.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The sale price and the reward of a post, as PublishActivity asks for them. */
@RunWith(RobolectricTestRunner.class)
public class WinePublishSellTest {

	private static ActivityController<WinePublishSellAcitivity> start(String price, boolean limit) {
		Intent intent = new Intent().putExtra("extra_price", price).putExtra("extra_quantity_limit", limit);
		return Robolectric.buildActivity(WinePublishSellAcitivity.class, intent).setup();
	}

	@Test
	public void confirmedPriceGoesBackToThePost() {
		Activity activity = start("12.5", false).get();
		EditText price = (EditText) activity.findViewById(R.id.wine_publish_reward_price);
		assertEquals("12.5", price.getText().toString());
		activity.findViewById(R.id.wine_publish_sell_quantity_checkbox).performClick();
		price.setText("30");
		activity.findViewById(R.id.wine_publish_confirm_btn).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("30", shadow.getResultIntent().getStringExtra("extra_price"));
		assertTrue(shadow.getResultIntent().getBooleanExtra("extra_quantity_limit", false));
	}

	@Test
	public void priceOutsideTheRangeIsRefused() {
		Activity activity = start("0", true).get();
		EditText price = (EditText) activity.findViewById(R.id.wine_publish_reward_price);
		// "0" counts as no price, and the stored limit is shown
		assertEquals("", price.getText().toString());
		assertTrue(((CheckedTextView) activity.findViewById(R.id.wine_publish_sell_quantity_checkbox)).isChecked());

		activity.findViewById(R.id.wine_publish_confirm_btn).performClick();
		assertEquals(activity.getString(R.string.wine_publish_sell_price_empty), ShadowToast.getTextOfLatestToast());
		price.setText("0.0");
		activity.findViewById(R.id.wine_publish_confirm_btn).performClick();
		assertEquals(activity.getString(R.string.wine_publish_sell_price_error), ShadowToast.getTextOfLatestToast());
		price.setText("10000");
		activity.findViewById(R.id.wine_publish_confirm_btn).performClick();
		assertEquals(activity.getString(R.string.wine_publish_sell_price_overflow, "9999.99"),
				ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void typedPriceKeepsTheMoneyForm() {
		Activity activity = start(null, false).get();
		EditText price = (EditText) activity.findViewById(R.id.wine_publish_reward_price);
		price.setText("05");
		assertEquals("5", price.getText().toString());
		price.setText(".5");
		assertEquals("0.5", price.getText().toString());
		price.setText("1.234");
		assertEquals("1.23", price.getText().toString());
		price.setText("00.5");
		assertEquals("0.5", price.getText().toString());
	}

	private static Activity startReward(Intent intent) {
		return Robolectric.buildActivity(PublishRewardActivity.class, intent).setup().get();
	}

	@Test
	public void confirmedRewardGoesBackToThePost() {
		Intent intent = new Intent().putExtra("extra_price", "0.5").putExtra("extra_total", "10")
				.putExtra("extra_plus", true).putExtra("extra_near_visible_range", 30L);
		Activity activity = startReward(intent);
		assertEquals("10", ((EditText) activity.findViewById(R.id.wine_publish_reward_add)).getText().toString());
		activity.findViewById(R.id.checkbox_reward_random).performClick();
		activity.findViewById(R.id.reward_only_near).performClick();
		((EditText) activity.findViewById(R.id.wine_publish_reward_add)).setText("12.5");
		activity.findViewById(R.id.wine_publish_confirm_btn).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent data = shadow.getResultIntent();
		assertEquals("0.5", data.getStringExtra("extra_price"));
		assertEquals("12.5", data.getStringExtra("extra_total"));
		assertTrue(data.getBooleanExtra("extra_plus", false));
		assertTrue(data.getBooleanExtra("extra_random", false));
		assertTrue(data.getBooleanExtra("extra_is_only_near", false));
		assertEquals(30L, data.getLongExtra("extra_near_visible_range", 0));
	}

	@Test
	public void rewardOutsideTheRulesIsRefused() {
		Activity activity = startReward(new Intent());
		EditText price = (EditText) activity.findViewById(R.id.wine_publish_reward_price);
		EditText total = (EditText) activity.findViewById(R.id.wine_publish_reward_add);
		String[][] cases = {
				{ "", "10", activity.getString(R.string.wine_publish_sell_price_empty) },
				{ "1", "", activity.getString(R.string.wine_publish_rewards_help_amout_empty) },
				{ "0.125", "10", activity.getString(R.string.wine_publish_reward_decimal_over_limit) },
				{ "0", "10", activity.getString(R.string.wine_publish_sell_price_error) },
				{ "2", "1", activity.getString(R.string.wine_publish_resward_total_bigthan_price) },
				{ "0.3", "1", activity.getString(R.string.wine_publish_not_divide_exact) },
				{ "1", "10000", activity.getString(R.string.wine_publish_rewards_total_overflow) },
		};
		for (String[] c : cases) {
			price.setText(c[0]);
			total.setText(c[1]);
			activity.findViewById(R.id.wine_publish_confirm_btn).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(activity.isFinishing());
		// random shares need not divide the total
		activity.findViewById(R.id.checkbox_reward_random).performClick();
		price.setText("0.3");
		total.setText("1");
		activity.findViewById(R.id.wine_publish_confirm_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
