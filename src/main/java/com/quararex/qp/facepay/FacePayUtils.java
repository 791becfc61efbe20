/*
 * Helpers for the face-to-face payment screens: choosing a display name for a payee, and opening
 * the payment screen with a receipt record.
 */
package com.quararex.qp.facepay;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quararex.qp.modules.f2f.F2fDopayActivity;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.youni.modules.contact2.ContactFinder;

public final class FacePayUtils {
    public static String resolveDisplayName(String name, String phone) {
        // A missing name is looked up in contacts by phone, with nickName preferred over
        // fallbackName.
        if (TextUtils.isEmpty(name)) {
            ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(phone);
            if (contactInfo != null) {
                if (!TextUtils.isEmpty(contactInfo.nickName)) {
                    name = contactInfo.nickName;
                } else if (!TextUtils.isEmpty(contactInfo.fallbackName)) {
                    name = contactInfo.fallbackName;
                }
            }
        }

        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(phone)) {
                name = "";
            } else {
                // A leading '+' is dropped before masking, so "+8613812345678" becomes
                // "86****678"; phones under five characters are shown whole.
                if (phone.startsWith("+")) {
                    phone = phone.substring(1);
                }
                if (phone.length() >= 5) {
                    name = phone.substring(0, 2) + "****" + phone.substring(phone.length() - 3);
                } else {
                    name = phone;
                }
            }
        }
        return name;
    }

    public static void openF2fPay(Context context, ReceiptRecord record) {
        Intent intent = new Intent();
        intent.setClass(context, F2fDopayActivity.class);
        // The record is passed under the extra key "f2f_param_key", and the receiving activity
        // must read it with the same key.
        intent.putExtra("f2f_param_key", record);
        context.startActivity(intent);
    }
}
