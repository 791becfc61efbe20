package com.quararex.youni.wine.modules.trialaward;

import static com.quararex.youni.wine.WineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.quararex.stubserver.WineServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.modules.publish.PublishActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The trial award: a task link starts a trial, and the task done is reported once for its award. */
@RunWith(RobolectricTestRunner.class)
public class WineTrialAwardTest {
	private WineServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = WineTestSupport.start();
		app = RuntimeEnvironment.getApplication();
		AppContext.putPreference("trialReward", "[]");
	}

	@After
	public void tearDown() {
		WineTestSupport.stop(server);
	}

	private ServiceController<TrialAwardService> service;

	/** Hands the service intents started so far to the one running service, as the system would. */
	private void runServices() throws Exception {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (TrialAwardService.class.getName().equals(next.getComponent().getClassName())) {
				if (service == null) {
					service = Robolectric.buildService(TrialAwardService.class, next).create();
				}
				service.withIntent(next).startCommand(0, 1);
			}
		}
		for (int i = 0; i < 3; i++) {
			settle();
		}
	}

	private List<JSONObject> reports() throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (WineServer.Request r : server.requests()) {
			if (r.path.equals("/task/post")) {
				out.add(new JSONObject(r.text()));
			}
		}
		return out;
	}

	@Test
	public void topicTaskLinkOpensPublishingAndTheTopicPostedIsReported() throws Exception {
		Activity intro = Robolectric.buildActivity(TrialIntroductionActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("youni://1001"))).create().get();
		assertTrue(intro.isFinishing());
		assertEquals(PublishActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		runServices();
		// as PublishManager reports a post with a location
		TrialAwardService.endTopicTrial(app, "r7");
		runServices();
		List<JSONObject> sent = reports();
		assertEquals(1, sent.size());
		assertEquals("1001", sent.get(0).getString("taskId"));
		assertEquals("r7", new JSONObject(sent.get(0).getString("content")).getString("topicId"));
		JSONObject entry = new JSONArray(AppContext.getPreference("trialReward", "")).getJSONObject(0);
		assertTrue(entry.getBoolean("isReportSuccess"));
	}

	@Test
	public void taskIsReportedOnlyOnceAndOnlyWhenBegun() throws Exception {
		// a group made with no trial begun earns nothing
		TrialAwardService.endGroupTrial(app, "g1");
		runServices();
		assertEquals(0, reports().size());

		TrialAwardService.beginTrial(app, "1002");
		TrialAwardService.endGroupTrial(app, "g1");
		TrialAwardService.endGroupTrial(app, "g2");
		TrialAwardService.beginTrial(app, "1002");
		TrialAwardService.endGroupTrial(app, "g3");
		runServices();
		assertEquals(1, reports().size());
		assertEquals("g1", new JSONObject(reports().get(0).getString("content")).getString("groupId"));
	}
}
