package com.quararex.youni.wine.modules.exchange;

import static com.quararex.youni.wine.WineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quararex.stubserver.WineServer;
import com.quararex.youni.R;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.activity.WineExchangeCard;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Exchanging cards with a wine user who is no friend yet. */
@RunWith(RobolectricTestRunner.class)
public class WineExchangeCardTest {
	private WineServer server;

	@Before
	public void setUp() throws Exception {
		server = WineTestSupport.start();
		server.putUser("1005", "Stranger Lu", "13900000005");
	}

	@After
	public void tearDown() {
		WineTestSupport.stop(server);
	}

	/** The card screen as a stranger's page opens it with its friend button. */
	private Activity openCard() throws Exception {
		Intent intent = new Intent().putExtra("user_sdid", "1005").putExtra("name", "Stranger Lu");
		Activity page = Robolectric.buildActivity(WineUserInfoPageActivity.class, intent).setup().get();
		for (int i = 0; i < 50 && !sent("/groupchat/queryPublicRoom"); i++) {
			settle();
		}
		settle();
		page.findViewById(R.id.friend_status).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("exchange_wine_friend", 0));
		return Robolectric.buildActivity(WineExchangeCard.class, next).setup().get();
	}

	private boolean sent(String path) {
		for (WineServer.Request r : server.requests()) {
			if (r.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/** Picks the first item of the menu that the row opens. */
	private static void choose(Activity card, int row, Intent answer) {
		card.findViewById(row).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(card).getNextStartedActivityForResult();
		shadowOf(card).receiveResult(asked.intent, Activity.RESULT_OK, answer);
	}

	/** Fills every field of the card screen, as one who sends a card does. */
	public static void fill(Activity card) {
		((EditText) card.findViewById(R.id.edit_name)).setText("wine_fan");
		choose(card, R.id.layout_sex, new Intent().putExtra("menu_id", 0));
		choose(card, R.id.layout_city, new Intent().putExtra("text", "Lyon"));
		((EditText) card.findViewById(R.id.edit_company)).setText("Cave Co");
		((EditText) card.findViewById(R.id.edit_school)).setText("Wine School");
		((EditText) card.findViewById(R.id.edit)).setText("Shall we taste together?");
	}

	@Test
	public void cardSentToAStrangerAsksThemToBeFriends() throws Exception {
		Activity card = openCard();
		fill(card);
		card.findViewById(R.id.ok).performClick();
		for (int i = 0; i < 50 && !card.isFinishing(); i++) {
			settle();
		}
		JSONObject sentCard = new JSONObject(lastTo(server, "/uic/v2/friendships/add_friend.json").text());
		assertEquals("1005", sentCard.getString("uid"));
		assertTrue(sentCard.toString().contains("Shall we taste together?"));
		assertTrue(card.isFinishing());
		assertEquals(card.getString(R.string.wine_exchange_request_send_ok), ShadowToast.getTextOfLatestToast());
	}

	/** A card the server turns down is not reported as sent: the screen stays open with what was typed. */
	@Test
	public void cardTheServerRefusesIsNotShownAsSent() throws Exception {
		server.refuseFriendRequests(1);
		Activity card = openCard();
		fill(card);
		card.findViewById(R.id.ok).performClick();
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() == 0; i++) {
			settle();
		}
		assertTrue(sent("/uic/v2/friendships/add_friend.json"));
		assertEquals(card.getString(R.string.send_status_send_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(card.isFinishing());
	}

	@Test
	public void cardWithAFieldLeftEmptyIsNotSent() throws Exception {
		Activity card = openCard();
		fill(card);
		((EditText) card.findViewById(R.id.edit_school)).setText(" ");
		card.findViewById(R.id.ok).performClick();
		assertEquals(card.getString(R.string.wine_exchange_card_null_tips) + card.getString(R.string.minipage_school),
				ShadowToast.getTextOfLatestToast());
		((EditText) card.findViewById(R.id.edit_school)).setText("Wine School");
		((EditText) card.findViewById(R.id.edit)).setText("");
		card.findViewById(R.id.ok).performClick();
		assertEquals(card.getString(R.string.wine_exchange_card_null_tips)
				+ card.getString(R.string.wine_exchange_card_exchange_words), ShadowToast.getTextOfLatestToast());
		settle();
		assertFalse(sent("/uic/v2/friendships/add_friend.json"));
		assertFalse(card.isFinishing());
	}
}
