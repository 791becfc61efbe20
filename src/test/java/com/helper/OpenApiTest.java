package com.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.helper.callback.ResultCallback;
import com.helper.open.OpenApi;
import com.helper.util.Rating;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.quararex.stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class OpenApiTest {
	private SdkServer server;
	private Activity activity;
	private final StringBuilder calls = new StringBuilder();
	private final ResultCallback callback = new ResultCallback() {
		@Override
		public void onSuccess(String dataJson) {
			calls.append("success:").append(dataJson);
		}

		@Override
		public void onFailure() {
			calls.append("failure");
		}

		@Override
		public void onTimeout() {
			calls.append("timeout");
		}

		@Override
		public void onUnknownError() {
			calls.append("error");
		}
	};

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The chat's question to the helper gets its answer. */
	@Test
	public void searchAnswerReturnsTheAnswer() throws Exception {
		server.put("/Mobile/SearchHelper.ashx", "{\"return_code\":0,\"return_message\":\"ok\","
				+ "\"data\":{\"answer\":\"reset it in settings\",\"logGuid\":\"g1\"}}");
		OpenApi.searchAnswerWithIp(activity, 200927800, 1, "13800138000", "androidmobile", "how to reset", callback);

		SdkServer.Request request = server.requests("/Mobile/SearchHelper.ashx").get(0);
		assertEquals("rainbow.sendquestionforstatist", request.params.get("method"));
		assertEquals("how to reset", request.params.get("question"));
		assertEquals("13800138000", request.params.get("sdid"));
		assertTrue(calls.toString().startsWith("success:"));
		JSONObject data = new JSONObject(calls.substring("success:".length()));
		assertEquals("reset it in settings", data.getJSONObject("data").getString("answer"));
	}

	/** Return code 2 still brings the answer; -1 and an HTTP error are failures. */
	@Test
	public void returnCodesMapToCallbacks() throws Exception {
		server.put("/Mobile/SearchHelper.ashx", "{\"return_code\":2,\"return_message\":\"m\",\"data\":{}}");
		OpenApi.searchAnswerWithIp(activity, 1, 1, "a", "b", "q", callback);
		assertTrue(calls.toString().startsWith("success:"));

		calls.setLength(0);
		server.put("/Mobile/SearchHelper.ashx", "{\"return_code\":-1,\"return_message\":\"m\"}");
		OpenApi.searchAnswerWithIp(activity, 1, 1, "a", "b", "q", callback);
		assertEquals("failure", calls.toString());

		calls.setLength(0);
		OpenApi.judgeAnswer(activity, 1, 1, "g1", Rating.Dissatisfied, callback);
		assertEquals("failure", calls.toString());
	}

	/** A rating goes to the server with its point. */
	@Test
	public void judgeAnswerSendsTheRating() throws Exception {
		server.put("/Search/SearchHelper.ashx", "{\"return_code\":0}");
		OpenApi.judgeAnswer(activity, 200927800, 1, "g1", Rating.Dissatisfied, callback);
		SdkServer.Request request = server.requests("/Search/SearchHelper.ashx").get(0);
		assertEquals("g1", request.params.get("logGuid"));
		assertEquals(String.valueOf(Rating.Dissatisfied.getValue()), request.params.get("point"));
		assertTrue(calls.toString().startsWith("success:"));
	}
}
