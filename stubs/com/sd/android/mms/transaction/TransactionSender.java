// Stand-in for the MMS library's message sender interface (com.sd.android.mms.transaction): sends
// a stored message of a thread.
package com.sd.android.mms.transaction;

public interface TransactionSender {
    boolean sendMessage(long threadId) throws Exception;
}
