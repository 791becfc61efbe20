// Stand-in for the obfuscated MMS library's contact cache (com.sd.android.mms.f.b_2): the same
// cache as com.sd.android.mms.data.ContactNameResolver, under the obfuscated member names.
package com.sd.android.mms.f;

import android.content.Context;

import com.sd.android.mms.data.ContactNameResolver;

public class b_2 {
    private static final b_2 instance = new b_2();

    /** getInstance() */
    public static b_2 c() {
        return instance;
    }

    /** getDisplayName(context, number) */
    public String b(Context context, String number) {
        return ContactNameResolver.getInstance().getDisplayName(context, number);
    }
}
