/*
 * Implements the service side of IMsgTransaction, keeping message ids grouped in in-memory
 * transactions and reporting failures through MessageNotifier. begin creates a transaction,
 * addMessage adds ids to it, and complete marks it done. cleanup then queries the message provider
 * for those ids and drops the transaction once every row is sent, is sent or failed, or carries
 * the special service center. Two maps hold the state: transactions by id, and a
 * message-to-transaction index read by getTransactionId. All public methods are synchronized on
 * the manager, so calls from several Binder threads do not interleave on these maps.
 */
package com.quararex.youni.services;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quararex.youni.sms.util.SmsHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class MsgTransactionManager extends IMsgTransaction.Stub {
    /**
     * Group of message ids; state 0 means open, and 1 means complete, which only complete sets.
     */
    static final class Transaction {

        final boolean isComplete() {
            boolean flag;
            if (state == 1) {
                flag = true;
            } else {
                flag = false;
            }
            return flag;
        }

        /**
         * Joins ids with commas and no spaces for the SQL IN clause: ids 4 and 9 give "4,9" or
         * "9,4", because order follows HashSet iteration, not insertion.
         */
        final String idsAsString() {
            StringBuilder stringbuilder = new StringBuilder();
            boolean flag = true;
            Iterator<Long> iterator = messageIds.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                Long long1 = iterator.next();
                if (flag) {
                    flag = false;
                } else {
                    stringbuilder.append(",");
                }
                stringbuilder.append(long1);
            } while (true);
            return stringbuilder.toString();
        }

        HashSet<Long> messageIds;
        int state;
        long id;

        Transaction() {
            messageIds = new HashSet<>();
            state = 0;
            // The nanoTime at creation serves as the id and as the key in transactions.
            id = System.nanoTime();
        }
    }

    public MsgTransactionManager(Context context1, MessageNotifier messageNotifier) {
        callback = messageNotifier;
        transactions = new HashMap<>();
        transactionIds = new HashMap<>();
        context = context1;
    }

    /**
     * Passes the message id given to cleanup and the number of affected messages to the notifier.
     */
    private void notifyCount(long l, int i) throws RemoteException {
        callback.notifyGroupSendFailed(l, i);
    }

    @Override
    public final synchronized void addMessage(long l, long l1) throws RemoteException {
        Transaction transaction;

        // Unknown transaction ids are ignored entirely.
        transaction = transactions.get(Long.valueOf(l));
        if (transaction != null) {
            // Once complete, a transaction takes no new ids, but the message is still indexed to
            // it below so getTransactionId can find it.
            if (!transaction.isComplete()) {
                transaction.messageIds.add(Long.valueOf(l1));
            }
            transactionIds.put(Long.valueOf(l1), Long.valueOf(transaction.id));
        }

    }

    /**
     * Once the transaction of the given message is complete, checks the types of all its
     * messages and reports failed ones through the callback.
     */
    @Override
    public final synchronized void cleanup(long l) throws RemoteException {
        // cleanup takes a message id, not a transaction id, and goes on only if the message
        // belongs to a known and completed transaction.
        long l1 = getTransactionId(l);
        if (l1 <= 0L) {
            return;
        }
        Transaction transaction = transactions.get(Long.valueOf(l1));
        if (transaction == null || !transaction.isComplete()) {
            return;
        }
        Cursor cursor;
        ContentResolver contentresolver;
        String as[];
        String s = (new StringBuilder("_id in (")).append(transaction.idsAsString()).append(")").toString();

        contentresolver = context.getContentResolver();
        as = PROJECTION;
        int count;
        int serviceCenterCount = 0, failedCount = 0, sentCount = 0;
        // Selects only the rows whose _id is in the transaction; l also picks the base URI through
        // SmsHelper.
        cursor = contentresolver.query(SmsHelper.getSmsBaseUri(l), as, s, null, null);
        // With no cursor the transaction is kept, so a later cleanup call can retry.
        if (cursor == null) {
            return;
        }
        try {
            count = cursor.getCount();
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String call = cursor.getString(cursor.getColumnIndex("service_center"));
                // Rows with this service center count only toward serviceCenterCount, never as
                // sent or failed.
                if (!TextUtils.isEmpty(call) && call.equalsIgnoreCase("+7777777")) {
                    serviceCenterCount++;
                } else {
                    if (type == 5) {
                        failedCount++; // msg failed
                    } else if (type == 2) {
                        sentCount++; // msg sent
                    }
                }
            }
            // For 3 rows with 2 sent and 1 failed, the second branch reports 1. If some rows are
            // neither sent nor failed, no branch matches and the transaction stays for a later
            // cleanup. Zero rows match this first branch, so the transaction is dropped without
            // notifying.
            if (sentCount == count) {
                // all msgs sent, just drop the transaction
                transactions.remove(Long.valueOf(l1));
                transaction.messageIds.clear();
            } else if (sentCount + failedCount == count) {
                // sent/failed combination: notify the failed ones
                notifyCount(l, failedCount);
                transactions.remove(Long.valueOf(l1));
                transaction.messageIds.clear();
            } else if (serviceCenterCount == count) {
                // all msgs have the special service center: notify all
                notifyCount(l, serviceCenterCount);
                transactions.remove(Long.valueOf(l1));
                transaction.messageIds.clear();
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public final synchronized void complete(long l) throws RemoteException {
        // Unknown ids are ignored; marking complete does not run cleanup itself.
        Transaction transaction = transactions.get(Long.valueOf(l));
        if (transaction != null) {
            transaction.state = 1;
        }
    }

    @Override
    public final synchronized long begin() throws RemoteException {
        Transaction transaction = new Transaction();
        // Registered before its id is returned, so an addMessage with that id finds it.
        transactions.put(Long.valueOf(transaction.id), transaction);
        return transaction.id;
    }

    @Override
    public final synchronized long getTransactionId(long l) throws RemoteException {
        Long long1 = Long.valueOf((-1L));

        // An unknown message gives null, which is never a key in transactions, so -1 is returned.
        // A message whose transaction cleanup has removed also gives -1, even though its index
        // entry is still here.
        Long long2 = transactionIds.get(Long.valueOf(l));
        if (transactions.containsKey(long2)) {
            long1 = long2;
        }
        return long1.longValue();
    }


    /**
     * Columns cleanup reads by name.
     */
    private static final String[] PROJECTION = {
            "_id", "type", "service_center"
    };
    private MessageNotifier callback;
    /**
     * Message id to transaction id, filled by addMessage; cleanup removes only from transactions,
     * which is why getTransactionId checks both maps.
     */
    private HashMap<Long, Long> transactionIds;
    private HashMap<Long, Transaction> transactions;
    private static final String TAG = com.quararex.youni.services.MsgTransactionManager.class.getSimpleName();
    private Context context;


}
