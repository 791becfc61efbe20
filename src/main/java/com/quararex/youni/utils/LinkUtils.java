/*
 * Finds every match of a regular expression in spannable text and attaches a URL span to it.
 * Before linking, the matched text is rewritten so that it begins with one of the given schemes,
 * spelled exactly as the caller gave it.
 */
package com.quararex.youni.utils;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkUtils extends Linkify {

        public static final boolean addLinks(Spannable spannable, Pattern pattern, String[] schemes) {
            boolean linked = false;
            Matcher matcher = pattern.matcher(spannable);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                String url = matcher.group(0);
                TransformFilter transformFilter = null; 
                if (transformFilter != null) {
                    url = transformFilter.transformUrl(matcher, url);
                }
                boolean hasScheme = false;
                for (int k = 0; k < schemes.length; k++) {
                    // A case-insensitive prefix test picks the first listed scheme that the URL
                    // already starts with, so the order of schemes decides ties.
                    if (!url.regionMatches(true, 0, schemes[k], 0, schemes[k].length())) {
                        continue;
                    }
                    // 统一scheme的大小写
                    if (!url.regionMatches(false, 0, schemes[k], 0, schemes[k].length())) {
                        url = schemes[k] + url.substring(schemes[k].length());
                    }
                    hasScheme = true;
                    break;
                }
                // With no matching scheme the first listed scheme is prepended, so schemes must
                // hold at least one entry.
                if (!hasScheme) {
                    url = schemes[0] + url;
                }
                spannable.setSpan(new URLSpan(url), start, end, 33);
                linked = true;
            }
            return linked;
        }
    }
