/*
 * A lazily started single worker thread drains a shared static FIFO list of messages. For each
 * message it writes the row back with updateByCondition by message id and cleans up any pending
 * transaction for that id. The head is read under the lock, processed outside it and then removed,
 * so enqueue can keep adding meanwhile. The worker clears its reference when it finds the list
 * empty, so the next enqueue starts a fresh one. After an exception, the head is dropped and a
 * replacement worker starts if items remain.
 */
package com.quararex.youni.data;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.modules.contact3.MessageObject;

import java.util.ArrayList;

public final class SendQueue {
    private static final ArrayList<MessageObject> queue = new ArrayList<MessageObject>();
    /**
     * Created on the first getInstance call. The list and the worker are static, so every instance
     * shares them.
     */
    private static SendQueue instance;
    private static QueueWorker worker;

    static {
        worker = null;
    }

    public static SendQueue getInstance() {
        if (instance == null) {
            instance = new SendQueue();
        }
        return instance;
    }

    public final void enqueue(MessageObject message) {
        synchronized (queue) {
            queue.add(message);

            // The check and start happen under the same lock the worker holds when it sets worker
            // to null on finding the list empty. An added message therefore never waits without a
            // worker.
            if (worker == null) {
                worker = new QueueWorker();
                worker.start();
            }
        }
    }

    private final class QueueWorker extends Thread {
        public final void run() {
            try {
                while (true) {
                    MessageObject message;
                    // Throttles once before each item and once more before the worker notices the
                    // list is empty.
                    PreferencesHelper.throttle();
                    synchronized (queue) {
                        if (queue.size() > 0) {
                            MessageObject message1 = queue.get(0);
                            message = message1;
                        } else {
                            worker = null;
                            message = null;
                        }
                    }

                    if (message == null) {
                        break;
                    }
                    // The message stays at the head while it is processed and is removed only
                    // afterwards. The row is updated where "_id=<messageId>".
                    MessageSender.getInstance()
                            .updateByCondition(message,
                                    "_id=" + message.getMessageId());
                    if (AppContext.getInstance().getMsgTransactionClient()
                            .getTransactionId(message.getMessageId()) > 0L) {
                        AppContext.getInstance().getMsgTransactionClient()
                                .cleanup(message.getMessageId());
                    }

                    synchronized (queue) {
                        if (queue.size() > 0) {
                            queue.remove(0);
                        }
                    }
                }

                return;
            } catch (Exception exception) {
                exception.printStackTrace();

                // The failing head is removed so it is not retried. A new worker starts only if
                // items remain.
                synchronized (queue) {
                    worker = null;
                    if (queue.size() > 0) {
                        queue.remove(0);
                    }
                    if (queue.size() > 0) {
                        worker = new QueueWorker();
                        worker.start();
                    }
                }
            }
        }

        private QueueWorker() {
        }

    }
}
