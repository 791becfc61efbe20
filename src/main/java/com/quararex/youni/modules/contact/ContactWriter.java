package com.quararex.youni.modules.contact;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Adds one restored contact to a batch: a new raw contact, then its name, phones and e-mails as
 * data rows pointing back at the raw contact's insert by its index in the batch.
 */
public final class ContactWriter {
    private final ContactBatchOperation batch;
    // Index of the raw contact insert in the batch, the back reference of every data row.
    private final int rawContactIndex;

    private ContactWriter(ContactBatchOperation batch) {
        this.batch = batch;
        this.rawContactIndex = batch.operations.size();
        batch.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
    }

    public static ContactWriter create(Context context, ContactBatchOperation batch) {
        return new ContactWriter(batch);
    }

    public final void setDisplayName(String name) {
        batch.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
    }

    public final void addPhone(String number, Integer type) {
        batch.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, type)
                .build());
    }

    public final void addEmail(String address, Integer type) {
        batch.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.ADDRESS, address)
                .withValue(Email.TYPE, type)
                .build());
    }
}
