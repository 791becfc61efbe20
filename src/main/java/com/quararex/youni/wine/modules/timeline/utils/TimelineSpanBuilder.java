/*
 * Appends "who forwarded" and "who liked" summaries to a SpannableStringBuilder for a feed item,
 * naming at most the first two users through SdidNameCache. When the count is above 2, a localized
 * count phrase follows the names. Nothing is appended when the count is zero or the user list is
 * empty or null, and the same builder is returned.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.SdidNameCache;

public final class TimelineSpanBuilder {
	/**
	 * Example: forwardCount 5 with two users appends "A,B", then two spaces, then the localized
	 * "etc." word, the count phrase for 5, and the share label. The first setSpan starts at 0, so
	 * text already in ssb is included.
	 */
	public static SpannableStringBuilder appendShareSummary(WineResource resource,
			SpannableStringBuilder ssb, ForegroundColorSpan nameSpan,
			Context context) {
        if (resource.forwardCount > 0 && resource.forwardUsers != null
                && resource.forwardUsers.size() > 0) {
            WineUser user0 = resource.forwardUsers.get(0);
            ssb.append(SdidNameCache.getName(user0.sdid, user0.nickname));

            if (resource.forwardCount > 1 && resource.forwardUsers.size() > 1) {
                ssb.append(",");
                WineUser user1 = resource.forwardUsers.get(1);
                ssb.append(SdidNameCache.getName(user1.sdid, user1.nickname));
            }

            int end = ssb.length();
            ssb.setSpan(nameSpan, 0, ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Setting the same span object again moves it, so after the setSpan below only the
            // text added from end onward keeps nameSpan.
            if (resource.forwardCount > 2) {
                ssb.append("  " + context.getString(R.string.wine_like_deng));
                ssb.append(context.getString(R.string.wine_like_count,
                        String.valueOf(resource.forwardCount)));
            } else {
                ssb.append("  ");
            }
            ssb.append(context.getString(R.string.statsShareWeiboButtonText));
            ssb.setSpan(nameSpan, end, ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }
	
	/**
	 * Same layout as appendShareSummary but driven by likeCount and likers. Here the names stay
	 * unstyled and only the count and label suffix gets nameSpan.
	 */
	public static SpannableStringBuilder appendLikeSummary(WineResource resource,
            SpannableStringBuilder ssb, ForegroundColorSpan nameSpan,
			Context context) {
		if (resource.likeCount > 0 && resource.likers != null
				&& resource.likers.size() > 0) {
			WineUser user0 = resource.likers.get(0);
			ssb.append(SdidNameCache.getName(user0.sdid, user0.nickname));

			// A second name appears only when both the count and the list show at least two users.
			// Example: likeCount 2 gives "A,B", then two spaces, then the "like" label.
			if (resource.likeCount > 1 && resource.likers.size() > 1) {
				ssb.append(",");
				WineUser user1 = resource.likers.get(1);
				ssb.append(SdidNameCache.getName(user1.sdid, user1.nickname));
			}

			int end = ssb.length();
			if (resource.likeCount > 2) {
				ssb.append("  " + context.getString(R.string.wine_like_deng));
				ssb.append(context.getString(R.string.wine_like_count,
						String.valueOf(resource.likeCount)));
			} else {
				ssb.append("  ");
			}
			ssb.append(context.getString(R.string.wine_like_like));
			ssb.setSpan(nameSpan, end, ssb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return ssb;
	}
}
