package com.quararex.common.task;

import java.util.Map;

/**
 * Receives a task's result on the main thread: "tasktype" says which task, "errcode" 1 is success.
 */
public interface ResponseListener {
	void handleResult(Map result);
}
