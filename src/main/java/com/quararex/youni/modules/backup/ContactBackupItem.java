/*
 * Immutable pairing of a backed-up address with the count the contact picker stores per entry.
 */
package com.quararex.youni.modules.backup;

public final class ContactBackupItem {
    private String phone;
    private int count;
    public ContactBackupItem(String phone, int count) {
        this.phone = phone;
        this.count = count;
    }

    public final String getPhone() {
        return phone;
    }

    public final int getCount() {
        return count;
    }
}
