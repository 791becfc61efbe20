/*
 * Builds a RobotMessage from the cleaned answer text and its JSON on a background thread, then
 * inserts it through NotificationHelper using the application context.
 */
package com.quararex.youni.modules.chat;

import com.quararex.youni.AppContext;
import com.quararex.youni.messageitem.NotificationHelper;

import org.json.JSONObject;

final class RainbowAnswerThread extends Thread {

	private final String text;

	private final JSONObject json;

	RainbowAnswerThread(String text, JSONObject json) {
		super();
		this.text = text;
		this.json = json;
	}

	@Override
	public void run() {
		RobotMessage rainbow = new RobotMessage(text, json);
		NotificationHelper.insertMessage(AppContext.getInstance(), rainbow);
	}

}
