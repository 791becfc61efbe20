/*
 * Extends the platform UriMatcher with a fallback for the YouniStructs authority. When the
 * registered patterns find nothing, a two-segment path is matched by hand if its first segment is
 * yms or yms_thread and its second is a minus sign followed by digits. Such paths return 30 for
 * yms and 48 for yms_thread.
 */
package com.quararex.youni.providers;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.List;

/**
 * Also matches yms and yms_thread URIs whose id segment is a negative number.
 */
public final class YouniUriMatcher extends UriMatcher {

    /**
     * callback is ignored; the root node always gets NO_MATCH.
     */
    public YouniUriMatcher(int callback) {
        super(UriMatcher.NO_MATCH);
    }

    @Override
    public final int match(Uri uri) {
        int match = super.match(uri);
        // The fallback runs only after the base match fails, so any registered pattern takes
        // precedence.
        if (match == UriMatcher.NO_MATCH && "com.quararex.youni.providers.YouniStructs".equals(uri.getAuthority())) {
            // Try parsing the code manually
            final List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() == 2) {
                int datatype = -1;
                if ("yms".equals(pathSegments.get(0))) {
                    datatype = 1;
                } else if ("yms_thread".equals(pathSegments.get(0))) {
                    datatype = 2;
                }

                // Is there a table with this name ?
                if (datatype != -1) {
                    // Is the second segment a negative number ?
                    final String second = pathSegments.get(1);
                    int length = second.length();
                    // Only the first character is checked for the sign. A lone "-" passes the
                    // digit loop with no iterations and is matched, so yms/-12 and yms/- both give
                    // 30.
                    if (second.charAt(0) != '-') {
                        return match;
                    }
                    boolean allnumber = true;
                    for (int i = 1; i < length; i++) {
                        final char charAt = second.charAt(i);
                        if (charAt < '0' || charAt > '9') {
                            allnumber = false;
                        }
                    }
                    if (allnumber) {
                        switch (datatype) {
                            case 1:
                                return 30;
                            case 2:
                                return 48;
                            default:
                                break;
                        }
                    } else {
                        return match;
                    }
                }
            } else {
                return match;
            }
        }
        return match;
    }
}
