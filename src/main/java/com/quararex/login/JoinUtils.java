package com.quararex.login;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class JoinUtils {
	 
    // 将集合按分隔符合并成字符串
    public static String joinList(final List list, final String unionKey) {
        // A null list yields an empty string, never null.
        final StringBuffer ret = new StringBuffer("");
        if (list == null) {
            return ret.toString();
        }
        int i = 0;
        final Iterator it = list.iterator();
        while (it.hasNext()) {
            final Object s = it.next();
            // Blank or whitespace-only elements are skipped, and so is their separator; a null
            // element throws when toString is called on it.
            if (s.toString() == null || "".equals(s.toString().trim())) {
                continue;
            }
            // The separator goes before every kept element except the first, e.g. ["a"," ","b"]
            // with "," gives "a,b".
            if (i > 0) {
                ret.append(unionKey);
            }
            ret.append(s.toString());
            i++;
        }
        return ret.toString();
    }
 
    // 将集合按分隔符合并成字符串
    public static String joinSet(final Set set, final String unionKey) {
        final StringBuffer ret = new StringBuffer("");
        if (set == null) {
            return ret.toString();
        }
        int i = 0;
        final Iterator it = set.iterator();
        while (it.hasNext()) {
            final Object s = it.next();
            // Same skipping rules as joinList; the output order follows the set's iterator.
            if (s.toString() == null || "".equals(s.toString().trim())) {
                continue;
            }
            if (i > 0) {
                ret.append(unionKey);
            }
            ret.append(s.toString());
            i++;
        }
        return ret.toString();
    }
}
