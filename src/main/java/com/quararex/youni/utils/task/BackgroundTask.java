package com.quararex.youni.utils.task;

/**
 * The same background task as utils.async.BackgroundTask, under the name some callers use.
 */
public abstract class BackgroundTask extends com.quararex.youni.utils.async.BackgroundTask {
}
