/*
 * Polls the recorder's elapsed time on its own thread every 35 ms and reports progress in
 * milliseconds through the recorder, posting threshold callbacks to the given Handler's thread.
 * start launches the thread and may be called only once, as with any Thread. release clears the
 * run flag and interrupts a pending sleep so the loop ends. Progress comes from
 * WineRecorder.currentDuration and, while that value is unchanged, is extrapolated from mDownTime.
 */
package com.quararex.youni.wine.recorder;

import android.os.Handler;

public class ProgressTimer
{
    private final ProgressTimerRunnable mTask;
    private final Thread mTaskThread;

    private static final int INTERVAL = 35;

    public ProgressTimer (WineRecorder controller, Handler handler)
    {
        mTask = new ProgressTimerRunnable(controller, handler);
        mTaskThread = new Thread(mTask);
    }

    public void release() {
        mTask.run = false;
        mTaskThread.interrupt();
    }

    public void start() {
        mTaskThread.start();
    }

    public static class ProgressTimerRunnable implements Runnable {
        private final WineRecorder mController;
        private final Handler mHandler;
        private int mProgress = -1;

        private boolean hasNotifiedThreshold = false, hasNotifiedThreshold2 = false;
        public volatile boolean run = true;

        public ProgressTimerRunnable(WineRecorder controller, Handler handler)
        {
            mController = controller;
            mHandler = handler;
        }

        private void exec() throws InterruptedException {
            while(run) {
                int newProgress = (int) mController.currentDuration;
                // A negative duration means there is nothing to report yet; the loop only sleeps.
                if (mController.currentDuration >= 0) {
                    if (newProgress != mProgress) {
                        mProgress = newProgress;
                        mController.postProgressUpdate(mProgress);
                    } else {
                        // With mDownTime at -1, continue skips the sleep, so the loop polls again
                        // at once.
                        if (mController.mDownTime == -1 )
                            continue;
                        // E.g. a stored 1200 with mDownTime 350 ms ago reports 1550.
                        newProgress = mProgress + (int)( System.currentTimeMillis() - mController.mDownTime);
                        mController.postProgressUpdate(newProgress);
                    }
                    // Each threshold fires once. Because of the else-if, a jump past 4000 in one
                    // step fires the 2000 callback on that pass and the 4000 one on the next.
                    if (!hasNotifiedThreshold && newProgress >= 2000) {
                        hasNotifiedThreshold = true;
                        mHandler.post(new Runnable() {
                            public void run() {
                                mController.onProgressFirstThresholdReached();
                            }
                        });
                    } else if (!hasNotifiedThreshold2 && newProgress >= 4000) {
                        hasNotifiedThreshold2 = true;
                        mHandler.post(new Runnable() {
                            public void run() {
                                mController.onProgressSecondThresholdReached();
                            }
                        });
                    }
                    // At 30,000 ms the max callback is posted and the thread ends without waiting
                    // for release.
                    if (newProgress >= 30000) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                mController.onProgressMaxReached();
                            }
                        });
                        return;
                    }
                }
                Thread.sleep(INTERVAL);
            }
        }

        @Override
        public void run() {
            // An interrupt from release ends the thread without a report.
            try {
                exec();
            } catch (InterruptedException e) {
            }
        }
    }
}
