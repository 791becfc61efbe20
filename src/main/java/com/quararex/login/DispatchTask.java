package com.quararex.login;

import org.json.JSONObject;

final class DispatchTask implements Runnable {
	private final String name;
	private final String opName;
	private final boolean needUI;
	private final JSONObject params;

	DispatchTask(String name, String opName, boolean needUI, JSONObject params) {
		this.name = name;
		this.opName = opName;
		this.needUI = needUI;
		this.params = params;
	}

	@Override
	public final void run() {
		AutoTestReporter.sendReport(name, opName, needUI, params);
	}
}
