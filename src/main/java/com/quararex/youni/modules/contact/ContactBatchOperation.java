/*
 * Callers queue content provider operations with add, then execute applies them in one applyBatch
 * call on the contacts authority and empties the queue.
 */
package com.quararex.youni.modules.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Collects contact provider operations and applies them as one batch.
 */
public final class ContactBatchOperation {
    private final String tag = "BatchOperation";
    private final ContentResolver resolver;
    // Pending operations, applied and cleared by execute().
    ArrayList<ContentProviderOperation> operations;

    public ContactBatchOperation(ContentResolver contentResolver) {
        resolver = contentResolver;
        operations = new ArrayList<ContentProviderOperation>();
    }

    public final void add(ContentProviderOperation cpo) {
        operations.add(cpo);
    }

    public final void execute() throws Exception {
        // An empty queue returns without calling the resolver.
        if (operations.size() == 0) {
            return;
        }
        
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch(OperationApplicationException oae) {
            throw oae;
        } catch (RemoteException ex) {
            throw ex;
        }
        
        // The queue is cleared only after a successful apply; if applyBatch throws, the operations
        // stay queued and a later execute sends them again.
        operations.clear();
    }

}
