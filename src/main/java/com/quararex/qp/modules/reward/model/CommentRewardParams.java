package com.quararex.qp.modules.reward.model;

/**
 * The comment a reward answers: the user replied to, the reply text and the comment's id.
 */
public final class CommentRewardParams {
    private final String toNode;
    private final String toName;
    private final String content;
    private final String commentId;
    private final String toPhoto;

    public CommentRewardParams(String toNode, String toName, String content, String commentId, String toPhoto) {
        this.toNode = toNode;
        this.toName = toName;
        this.content = content;
        this.commentId = commentId;
        this.toPhoto = toPhoto;
    }

    public final String getToNode() {
        return toNode;
    }

    public final String getToName() {
        return toName;
    }

    public final String getContent() {
        return content;
    }

    public final String getCommentId() {
        return commentId;
    }

    public final String getToPhoto() {
        return toPhoto;
    }
}
