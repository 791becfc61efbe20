/*
 * Starts the rewards screen from a host activity in one of four ways: a plain reward, a reward
 * with post text, a reward attached to a comment, or a read-only query. Each public method first
 * checks needPatternLock, which is read from preferences once at construction, and opens the
 * set-password screen instead when it is true. The three paying modes start the screen for a
 * result with request code 300. The query mode starts it without expecting a result.
 */
package com.quararex.qp.modules.reward.v2;

import android.app.Activity;
import android.content.Intent;

import com.quararex.qp.api3.PasswordNavigator;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.reward.model.CommentRewardParams;
import com.quararex.youni.wine.model.WineResource;

public final class RewardLauncher {
    /** 默认为评论后打赏 */
    private boolean toComment = true;
    private Activity activity;
    /**
     * Public, and read from preferences only in the constructor, so a caller can override it
     * afterwards; later calls never re-read the preference.
     */
    public boolean needPatternLock = false;
    
    public RewardLauncher(Activity activity) {
        this.activity = activity;
        needPatternLock = QpPrefs.getBoolean("qp_need_pattern_lock", false, activity);
    }

    public final void openRewards(WineResource rewardsFeed) {
        if (needPatternLock) {
            PasswordNavigator.openSetPassword(activity);
        } else {
            toComment = false;
            openRewardsPost(null, rewardsFeed);
        }
    }
    
    public final void openRewardsWithText(String text, WineResource rewardsFeed) {
        if (needPatternLock) {
            PasswordNavigator.openSetPassword(activity);
        } else {
            toComment = false;
            openRewardsPost(text, rewardsFeed);
        }
    }
    
    /**
     * commentTarget must be non-null, since its getters are called to copy the comment's node,
     * name, content, id and photo into the extras.
     */
    public final void openRewardsToComment(CommentRewardParams commentTarget, WineResource rewardsFeed) {
        if (needPatternLock) {
            PasswordNavigator.openSetPassword(activity);
        } else {
            toComment = true;
            Intent intent = new Intent();
            intent.putExtra("PARAM_REWARDS_FEED", rewardsFeed);
            intent.putExtra("REWARDS_TO_COMMENT", toComment);
            intent.putExtra("toNode", commentTarget.getToNode());
            intent.putExtra("toName", commentTarget.getToName());
            intent.putExtra("content", commentTarget.getContent());
            intent.putExtra("commentId", commentTarget.getCommentId());
            intent.putExtra("toPhoto", commentTarget.getToPhoto());
            intent.setClass(activity, RewardsActivity.class);
            activity.startActivityForResult(intent, 300);
        }
    }
    
    /**
     * Shared by openRewards and openRewardsWithText. It sends whatever toComment the caller just
     * set, so that assignment must come before this call; content is null for a plain reward.
     */
    private void openRewardsPost(String content, WineResource rewardsFeed) {
        Intent intent = new Intent();
        intent.putExtra("PARAM_REWARDS_FEED", rewardsFeed);
        intent.putExtra("POST_CONTENT", content);
        intent.putExtra("REWARDS_TO_COMMENT", toComment);
        intent.setClass(activity, RewardsActivity.class);
        activity.startActivityForResult(intent, 300);
    }

    public final void queryRewards(WineResource rewardsFeed) {
        if (needPatternLock) {
            PasswordNavigator.openSetPassword(activity);
        } else {
            toComment = false;
            Intent intent = new Intent();
            intent.putExtra("PARAM_REWARDS_FEED", rewardsFeed);
            intent.putExtra("REWARDS_TO_COMMENT", toComment);
            // IS_QUERY_ONLY marks a view-only visit, which is why this path uses startActivity and
            // expects no result.
            intent.putExtra("IS_QUERY_ONLY", true);
            intent.setClass(activity, RewardsActivity.class);
            activity.startActivity(intent);
        }
    }


}
