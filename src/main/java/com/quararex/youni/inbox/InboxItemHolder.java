/*
 * Fills one inbox conversation row from a ConversationInfo and the holder's current message.
 * bindItem picks the row name and avatar, then rewrites item.phoneNumber into a snippet. It
 * compares that snippet with the static attachment texts to choose a picture, audio, video,
 * emotion, file, wine or plain layout, lets a money message override the result, and finally sets
 * the name status icon and online marker. setContent writes the chosen icon and text into
 * contentView, and updateNameDrawables decides the icon beside the name. The message and
 * isStranger fields are read during binding, so they must be set before bindItem is called.
 */
package com.quararex.youni.inbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.qp.modules.sendmoney.MsgInboxView;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.AttachmentThumbnailLoader.ThumbnailCallback;
import com.quararex.youni.attachment.AudioPlayer;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.messageitem.CommentMessageItem;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.UserProgressBar;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.SpanFormatter;

/**
 * bindItem reads the view and loader fields but never assigns them, so they must already hold the
 * row's views and loaders when it runs.
 */
@Deprecated
public final class InboxItemHolder {
    /**
     * Snippet texts, one for each attachment kind; bindItem compares the built snippet to them
     * with equals to pick a row style, and a null value never matches.
     */
    static CharSequence pictureText;
    static CharSequence audioText;
    static CharSequence videoText;
    static CharSequence fileText;
    static CharSequence emotionText; //表情
    static CharSequence wineMsgText;
    /**
     * Gap in pixels between nameView and its status icon; it is applied only when an icon is set,
     * and otherwise the padding is reset to 0.
     */
    static int drawablePadding;

    /**
     * Some views serve only one snippet kind, e.g. thumbnailView for picture, video and file
     * previews, audioProgressBar for a playing audio message and moneyMsgView for money messages.
     */
    public View itemView;
    public ImageView avatarView;
    public TextView nameView;
    public TextView contentView;
    public ImageView statusView;
    public TextView dateView;
    public ImageView iconView;
    public RelativeLayout rootLayout;
    public TextView timeView;
    public ImageView badgeView;
    public ImageView playIconView;
    public ProgressBar progressBar;
    public UserProgressBar audioProgressBar;
    public ImageView thumbnailView;
    public MsgInboxView moneyMsgView;

    /**
     * Supplies attachment status, data, subject and id to bindItem; when it is null, attachment
     * rows keep only their basic look and the money lookup uses id 0.
     */
    public MessageItem message;
    /**
     * A stranger row shows the merged stranger box name and portrait, and gets no name icon and no
     * online marker.
     */
    public boolean isStranger;
    public boolean isChecked;
    public boolean isEditing;
    boolean isSelectedInList;
    /**
     * Wall-clock milliseconds of the latest bindItem call, stamped even when the item is null.
     */
    long lastUpdateTime;
    /**
     * Used for resources, snippet formatting, the inline ImageSpan and the money message lookup.
     */
    Context context;
    /**
     * Status lookups run only when this is non-null and ready; otherwise non-multi rows show no
     * status icon.
     */
    private ServiceProxy connectionManager;
    /**
     * Loads room avatars for group rows.
     */
    private AvatarLoader contactAvatarLoader;
    /**
     * Sets contact photos or fixed drawables for non-group rows, and has its pending request
     * cancelled for group rows.
     */
    private ContactPhotoLoader avatarLoader;
    /**
     * Passed to setContent as r; setContent draws a lone icon from it as a compound drawable.
     */
    private Resources resources;

    /**
     * Cleared at the start of every bind.
     */
    public Object tag;


    /**
     * Records the bind time and clears tag before the null check, so even a null item leaves the
     * holder marked as freshly bound with no stale tag.
     */
    public final void bindItem(ConversationInfo item) {
        lastUpdateTime = System.currentTimeMillis();
        tag = null;
        if (item == null) {
            return;
        }
        String name;
        // A group name found in InboxListFragment.contactNames wins over every other rule; an empty
        // entry there falls back to the subject rather than showing a blank name.
        if (item.isGroup && InboxListFragment.contactNames != null
                && (name = InboxListFragment.contactNames.get(item.address)) != null) {
            if (TextUtils.isEmpty(name)) {
                nameView.setText(item.subject);
            } else {
                nameView.setText(name);
            }
        } else if (item.starred) {
            nameView.setText(R.string.webyouni_self_message_name);
        } else if (item.draft) {
            nameView.setText(R.string.wine_robot_name);
        } else if (isStranger) {
            nameView.setText(R.string.stranger_merger_msg_box);
        } else if (!TextUtils.isEmpty(item.displayName) || !TextUtils.isEmpty(item.address)) {
            if (TextUtils.isEmpty(item.displayName)) {
                nameView.setText(item.subject);
            } else {
                nameView.setText(item.displayName);
            }
        } else {
            nameView.setText(item.subject);
        }
        // Groups cancel any pending contact photo request before loading a room avatar, and
        // non-group rows cancel any room avatar load, so a recycled view never receives an image
        // for its previous conversation.
        if (item.isGroup) {
            avatarLoader.cancelRequest(avatarView);
            contactAvatarLoader.loadRoomAvatar(item.address, avatarView);
        } else {
            AvatarLoader.cancelLoad(avatarView);
            // Order matters: the first matching case picks the fixed drawable, so draft beats
            // multi, stranger, starred and the fixed robot addresses.
            if (item.draft) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.icn_avatar_wine);
            } else if (item.isMulti) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.icon_group_chat);
            } else if (isStranger) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.stranger_box_portrait);
            } else if (TextUtils.isEmpty(item.displayName) && TextUtils.isEmpty(item.address)) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.default_portrait);
            } else if (item.starred) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.webyouni_self_message_icon);
            } else if ("520007".equals(item.address)) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.photo_qianbao_robot);
            } else if ("5208890".equals(item.address)) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.photo_feedback_robot);
            } else if ("grobot".equals(item.address)) {
                avatarLoader.setPhoto(avatarView, 0, R.drawable.grobot_icon);
            } else if (!item.hasContact && (item.contactId >= -1000000000000L || item.isRobot)
                    && item.contactId != -2L && !item.muted && item.contactId != -3L) {
                // For example, a non-contact that is not muted, with contactId 5, gets
                // add_portrait; the excluded ids -2 and -3 and muted items fall through to the
                // contact photo.
                avatarLoader.setPhoto(avatarView, 0, R.drawable.add_portrait);
            } else {
                avatarLoader.setPhoto(avatarView, item.contactId, 0);
            }
        }
        
        // Captured for setContent, including the call inside the file thumbnail callback, which
        // may run after bindItem returns.
        Resources r = resources;
        // The snippet is built from item.phoneNumber rather than from the message; the steps below
        // may strip prefixes, rewrite or replace it.
        String showText = item.phoneNumber;
        // For multi-recipient items with member names the phone number is shown as is; otherwise
        // krobot subjects have their JSON action markup rendered to plain text.
        if (item.memberNames != null && item.isMulti) {
        } else {
            if (showText != null && item.subject != null && item.subject.contains("krobot")) {
                showText = SpanFormatter.applyJsonAction(context, showText, null, false).toString();
            }
        }

        //会话消息增加特殊显示
        boolean isFeedMessage = false;
        boolean isTipsMessage = false;
        // Only one prefix is stripped, checked in this order; "[FEED]" is 6 characters, hence
        // substring(6).
        if (showText != null) {
            if (showText.startsWith("[FEED]")) {
                showText = showText.substring(6);
                isFeedMessage = true;
            } else if (showText.startsWith(FeedMessage.SignaturePrefixEn)) {
                showText = showText.substring(FeedMessage.SignaturePrefixEn.length());
                isFeedMessage = true;
            } else if (showText.startsWith(FeedMessage.SignaturePrefixZh)) {
                showText = showText.substring(FeedMessage.SignaturePrefixZh.length());
                isFeedMessage = true;
            } else if (showText.startsWith(NotificationHelper.messagePrefixEn)) {
                showText = showText.substring(NotificationHelper.messagePrefixEn.length());
                isTipsMessage = true;
            } else if (showText.startsWith(NotificationHelper.messagePrefixZh)) {
                showText = showText.substring(NotificationHelper.messagePrefixZh.length());
                isTipsMessage = true;
            }
        }
        
        // Comment notices are rewritten from two counts: comments only, likes only, or both; when
        // both are 0 the raw text stays.
        if (showText != null && showText.startsWith("[COMMENT]")) {
            int[] countInfo = CommentMessageItem.parseCommentPosition(showText);
            // Index 0 holds the comment count and index 1 the like count; e.g. 0 comments and 4
            // likes give the like-only format with 4.
            if (countInfo[0] == 0 || countInfo[1] == 0) {
                if (countInfo[0] != 0) {
                    showText = context.getResources().getString(R.string.feed_comment_only_body_format, countInfo[0]);
                } else if (countInfo[1] != 0) {
                    showText = context.getResources().getString(R.string.feed_like_only_body_format, countInfo[1]);
                }
            } else {
                showText = context.getResources().getString(R.string.feed_comment_and_like_body_format, countInfo[0], countInfo[1]);
            }
            
            // threadId is overwritten with the total of comments and likes, e.g. 3 comments and 2
            // likes give 5.
            item.threadId = countInfo[0] + countInfo[1];
            isFeedMessage = true;
        }

        // For muted items a trailing "(...)" is cut from the first "(" onward, e.g. "Alice(3)"
        // becomes "Alice". A null showText is left as it is.
        if (item.muted && showText != null && showText.endsWith(")")) {
            int index = showText.indexOf("(");
            if (index != -1) {
                showText = showText.substring(0, index);
            }
        }
        
        // A text-file attachment stored under the text directory is shown by its short display
        // text instead of the snippet.
        if (message != null) {
            // A null result skips this step; otherwise element 1 is treated as a file path.
            String[] subjectParts = MessageExtension.splitPrefix(message.getSubject());
            if (subjectParts != null) {
                String fileName = subjectParts[1];
                if (AttachmentHelper.isTextFile(fileName) &&
                        FileUtils2.isInDirectory(fileName, AttachmentPaths.textDir)) {
                    showText = AttachmentHelper.getShortDisplayText(fileName);
                }
            }
        }
        // A null showText becomes an empty string here, so content is never null and the equals
        // calls below always run on a value.
        final CharSequence content = SpanFormatter.buildSnippet(context, showText == null ? "" : showText, 0);
        // An icon of 0 means no icon and a null text means empty text; the branches below set
        // these for the single setContent call.
        int icon = 0;
        CharSequence text = null;
      //特殊消息显示
        if (isFeedMessage) {
          // The kinds are tested in this order: feed, tips, picture, audio, video, emotion, file,
          // wine, blocked. The first match wins, so a feed snippet never reaches the attachment
          // styles.
          icon = R.drawable.icn_feed;
          text = content;
        } else if (isTipsMessage) {
          icon = R.drawable.icn_tip;
          text = content;
        } else if (content.equals(pictureText)) {
            Resources rs = context.getResources();
            DisplayMetrics metrics = rs.getDisplayMetrics();
            // Picture rows need at least 79dp; adding 0.5 rounds to the nearest pixel, e.g. 79 at
            // density 1.5 gives 119.
            rootLayout.setMinimumHeight((int)(79 * metrics.density + 0.5f));
            
            int id = 0;
            
            if (message != null) {
                // Status groups: 0, 1, 2, 16 and 20 show the loaded content; 4, 6 and 7 show the
                // failed look; 3 and 21 show the progress bar.
                switch (message.getAttachmentStatus()) {
                case 0:
                case 1:
                case 2:
                case 16:
                case 20:
                    if (message.getAttachmentData() != null) {
                        // The thumbnail may be returned at once or delivered later through the
                        // callback; both paths show it, so an immediate null is replaced when
                        // loading finishes.
                        Bitmap thumbnail = message.getAttachmentData().display(thumbnailView, new ThumbnailCallback() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                thumbnailView.setImageBitmap(bitmap);
                                thumbnailView.setVisibility(View.VISIBLE);
                            }
                        });
                        thumbnailView.setImageBitmap(thumbnail);
                        thumbnailView.setVisibility(View.VISIBLE);
                        rootLayout.setBackgroundResource(R.drawable.bg_list_item_inbox_pic);
                        // White name and date text sit on the picture background; contentView gets
                        // no text because text stays null in this branch.
                        nameView.setTextColor(Color.WHITE);
                        dateView.setTextColor(Color.WHITE);
                    } else {
                        // Data is not loaded yet, so the plain picture icon stands alone as a
                        // compound drawable.
                        id = R.drawable.ic_inbox_item_picture;
                    }
                    break;
                case 4:
                case 6:
                case 7:
                    id = R.drawable.ic_inbox_item_picture_failed;
                    rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_failed_pic);
                    break;
                case 3:
                case 21:
                    progressBar.setVisibility(View.VISIBLE);
                    rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_failed_pic);
                    break;
                default:
                    break;
                }
            }
            // text is still null, so setContent shows only this icon, or nothing when id stays 0
            // as in the loaded-thumbnail case.
            icon = id;
        } else if (content.equals(audioText)) {
            String time = null;
            Resources rs = context.getResources();
            DisplayMetrics metrics = rs.getDisplayMetrics();
            // Audio rows need at least 70dp, e.g. 140 px at density 2.
            rootLayout.setMinimumHeight((int)(70 * metrics.density + 0.5f));
            
            int id = 0;
            if (message != null) {
                switch (message.getAttachmentStatus()) {
                case 0:
                case 1:
                case 2:
                case 16:
                case 20:
                    rootLayout.setBackgroundResource(R.drawable.bg_list_item_inbox_audio);
                    // Loaded audio uses one blue for date and content text; the name colour is
                    // left as it was.
                    dateView.setTextColor(0xff396c98);
                    contentView.setTextColor(0xff396c98);
                    // The attachment progress holds the length in seconds here, shown as minutes
                    // then seconds, e.g. 75 gives 1'15"; 0 gives an empty string.
                    int secs = message.getAttachmentProgress();
                    StringBuffer sb = new StringBuffer();
                    int minute = secs/60;
                    if (minute > 0) {
                        sb.append(minute).append('\'');
                    }
                    int second = secs%60;
                    if (second > 0) {
                        sb.append(second).append('"');
                    }
                    time = sb.toString();
                    // A message still flagged as playing but not the one the player holds is
                    // reset, so a recycled row does not show a stale progress bar.
                    if (message.isMediaPlaying()) {
                        if (AudioPlayer.isPlayingMessage(message.getMsgId())) {
                            audioProgressBar.setVisibility(View.VISIBLE);
                            AudioPlayer.bindPlayer(itemView, audioProgressBar);
                        } else {
                            message.stopMediaPlaying();
                        }
                    }
                    // The duration replaces the snippet, e.g. 60 seconds gives 1'. In failed or
                    // loading states text stays null, so only their icon or the progress bar
                    // shows.
                    text = time;
                    break;
                    
                case 4:
                case 6:
                case 7:
                    id = R.drawable.ic_inbox_item_audio_failed;
                    rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_failed_pic);
                    break;
                case 3:
                case 21:
                    progressBar.setVisibility(View.VISIBLE);
                    rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_failed_pic);
                    break;
                default:
                    break;
                }
            }
            icon = id;
        } else if (content.equals(videoText)) {
            Resources rs = context.getResources();
            DisplayMetrics metrics = rs.getDisplayMetrics();
            rootLayout.setMinimumHeight((int)(79 * metrics.density + 0.5f));
            
            // The play icon shows for every video row, but the thumbnail and white text appear
            // only with attachment data. Icon and text stay 0 and null, so contentView is emptied.
            playIconView.setImageResource(R.drawable.ic_inbox_item_video);
            playIconView.setVisibility(View.VISIBLE);
            
            if (message != null && message.getAttachmentData() != null) {
                Bitmap thumbnail = message.getAttachmentData().display(thumbnailView, new ThumbnailCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        thumbnailView.setImageBitmap(bitmap);
                        thumbnailView.setVisibility(View.VISIBLE);
                    }
                });
                thumbnailView.setImageBitmap(thumbnail);
                thumbnailView.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundResource(R.drawable.bg_list_item_inbox_pic);
                nameView.setTextColor(Color.WHITE);
                dateView.setTextColor(Color.WHITE);
            }
        } else if (content.equals(emotionText)) {
            int id = 0;
            if (message != null) {
                switch (message.getAttachmentStatus()) {
                case 0:
                case 1:
                case 2:
                case 16:
                case 20:
                    if (message.getAttachmentData() != null) {
                        // Emotions load into playIconView instead of thumbnailView, and on success
                        // there is no minimum height or background change.
                        Bitmap thumbnail = message.getAttachmentData().display(playIconView, new ThumbnailCallback() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                playIconView.setImageBitmap(bitmap);
                                playIconView.setVisibility(View.VISIBLE);
                            }
                        });
                        playIconView.setImageBitmap(thumbnail);
                        playIconView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                case 6:
                case 7:
                    id = R.drawable.attachment_emotion_download_failed;
                    rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_failed_pic);
                    break;
                case 3:
                case 21:
                    progressBar.setVisibility(View.VISIBLE);
                    rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_failed_pic);
                    break;
                default:
                    break;
                }
            }
            icon = id;
        } else if (content.equals(fileText)) {
            // With no message only the file styling applies; text stays null, so no file name is
            // shown.
            if (message == null) {
                contentView.setSingleLine(true);
                // TruncateAt.valueOf("END") resolves to TruncateAt.END, which ellipsizes the
                // single line at its end.
                contentView.setEllipsize(TruncateAt.valueOf("END"));
                rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_file);
                dateView.setTextColor(0xff667236);
                contentView.setTextColor(0xff667236);
            } else if (message.getAttachmentData() != null) {
                Bitmap thumbnail = message.getAttachmentData().display(thumbnailView, new ThumbnailCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
						// A missing or recycled bitmap means no preview, so the row falls back to
						// the file style and shows the name taken from the subject.
						if (bitmap == null || bitmap.isRecycled()) {
							contentView.setSingleLine(true);
							contentView.setEllipsize(TruncateAt
									.valueOf("END"));
							rootLayout
									.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_file);
							dateView.setTextColor(0xff667236);
							contentView.setTextColor(0xff667236);
							String subject = message.getSubject();
							// idx is one past the last "/"; 0 means no slash, and then the name is
							// left unchanged.
							int idx = subject.lastIndexOf("/") + 1;
							if (idx > 0) {
								// Strips the transfer-state suffix before taking the file name,
								// e.g. "a/b.zip-ready" gives "b.zip".
								if (subject.endsWith("-ready")) {
									subject = subject.substring(0,
											subject.length() - 6);
								} else if (subject
										.endsWith("-downloading")) {
									subject = subject.substring(0,
											subject.length() - 12);
								} else if (subject.endsWith("-pause")) {
									subject = subject.substring(0,
											subject.length() - 6);
								} else if (subject.endsWith("-fail")) {
									subject = subject.substring(0,
											subject.length() - 5);
								}
								subject = subject.substring(idx);
								// This setContent call runs after bindItem has finished and
								// replaces the empty content it wrote, with no icon.
								setContent(r, 0, subject);
							}
						} else {
							Resources rs = context.getResources();
							DisplayMetrics metrics = rs.getDisplayMetrics();
							rootLayout
									.setMinimumHeight((int) (79 * metrics.density + 0.5f));

							playIconView
									.setImageResource(R.drawable.ic_inbox_item_video);
							playIconView.setVisibility(View.VISIBLE);

							// A real bitmap switches the row to the preview look, with the video
							// play icon and a white name and date, the same as an immediate
							// result.
							thumbnailView.setImageBitmap(bitmap);
							thumbnailView.setVisibility(View.VISIBLE);
							rootLayout
									.setBackgroundResource(R.drawable.bg_list_item_inbox_pic);
							nameView.setTextColor(Color.WHITE);
							dateView.setTextColor(Color.WHITE);
						}
                    }
                });
                // A bitmap returned at once shows the preview straight away. When it is null, the
                // callback later chooses between the preview and the file style. text stays null
                // in this branch either way.
                if (thumbnail != null) {
                    Resources rs = context.getResources();
                    DisplayMetrics metrics = rs.getDisplayMetrics();
                    rootLayout.setMinimumHeight((int)(79 * metrics.density + 0.5f));
                    
                    playIconView.setImageResource(R.drawable.ic_inbox_item_video);
                    playIconView.setVisibility(View.VISIBLE);
                    
                    thumbnailView.setImageBitmap(thumbnail);
                    thumbnailView.setVisibility(View.VISIBLE);
                    rootLayout.setBackgroundResource(R.drawable.bg_list_item_inbox_pic);
                    nameView.setTextColor(Color.WHITE);
                    dateView.setTextColor(Color.WHITE);
                }
            } else if (message.getSubject() != null) {
                contentView.setSingleLine(true);
                contentView.setEllipsize(TruncateAt.valueOf("END"));
                rootLayout.setBackgroundResource(R.drawable.selector_bg_list_item_inbox_file);
                dateView.setTextColor(0xff667236);
                contentView.setTextColor(0xff667236);
                
                String subject = message.getSubject();
                int idx = subject.lastIndexOf("/")+1;
                if (idx > 0) {
                    if (subject.endsWith("-ready")) {
                        subject = subject.substring(0, subject.length()-6);
                    } else if (subject.endsWith("-downloading")) {
                        subject = subject.substring(0, subject.length()-12);
                    } else if (subject.endsWith("-pause")) {
                        subject = subject.substring(0, subject.length()-6);
                    } else if (subject.endsWith("-fail")) {
                        subject = subject.substring(0, subject.length()-5);
                    }
                    text = subject.substring(idx);
                }
            }
        } else if (content.equals(wineMsgText)) {
            // Wine messages keep their snippet text with the wine icon placed inline before it.
            icon = R.drawable.icn_wine_msg;
            text = content;
        } else if (item.blocked
                && Integer.valueOf(AppContext.getConfigValue("sms_safe", String.valueOf(1))).intValue() == 0
                && Integer.valueOf(AppContext.getConfigValue("sms_safe_range", String.valueOf(1))).intValue() == 1) {
            icon = R.drawable.selector_ic_sms_safe;
            text = null;
        } else {
            // Plain messages show the formatted snippet with no icon.
            text = content;
        }

        String number = item.phoneNumber;
        // The money lookup is keyed by item.phoneNumber and this id, which is 0 when no message is
        // set.
        long messageId = message == null ? 0 : message.getMsgId();
        // A money message overrides whatever content and icon were chosen above, and the row takes
        // the money layout height from resources.
        MoneyMsgRecord moneyRecord = MoneyMsgStore.parseMoneyMessage(context, number, messageId);
        boolean isMoneyMessage = false;
        if (moneyRecord != null) {
            isMoneyMessage = true;
            moneyMsgView.setVisibility(View.VISIBLE);
            moneyMsgView.setTag(moneyRecord);
            moneyMsgView.bind(moneyRecord);
            rootLayout.setBackgroundResource(R.drawable.bg_list_item_inbox_pic);
            nameView.setTextColor(Color.WHITE);
            dateView.setTextColor(Color.WHITE);
            rootLayout.setMinimumHeight((int)context.getResources().getDimension(R.dimen.inbox_item_qp_money_msg_height));
        }

        if (isMoneyMessage) {
          // An empty text with icon 0 makes setContent clear contentView, so only the money view
          // carries the content.
          text = "";
          icon = 0;
        }

        // Runs once for every non-null item, before the status work below. For file rows the
        // thumbnail callback may later call setContent again and overwrite this text.
        setContent(r, icon, text);

        // Every non-multi path below assigns useDrawable, and multi rows pass false directly, so
        // this initial true is never used as is.
        boolean useDrawable = true;
        boolean isOnLine = false;
        if (item.isMulti) {
            // With useDrawable false, the robot rule in updateNameDrawables needs a non-multi
            // item, so multi rows always end up with no name icon; they also fall through to hide
            // statusView.
            updateNameDrawables(isStranger, nameView, false, item);
        } else {
            // Without a live connection or an address no status icon is shown; groups use the room
            // status, where a missing room or status 1 hides the icon.
            if (connectionManager != null && connectionManager.isReady() && !TextUtils.isEmpty(item.address)) {
                // The status is fetched for groups too, but only single contacts use it. There a
                // value of 0 or below hides the icon, and only a web-online status also sets the
                // online marker.
                int status = UserStatusUtils.getUserStatus(
                          connectionManager, item.address, false);
                if (item.isGroup) {
                    RoomItem room = RoomManager.getRoom(item.address);
                    if (room != null && room.status != 1) {
                        useDrawable = true;
                    } else {
                        useDrawable = false;
                    }
                } else {
                    if (status <= 0) {
                        useDrawable = false;
                    } else {
                        useDrawable = true;
                        if (StatusManager.isWebOnline(status)) {
                            isOnLine = true;
                        }
                    }
                }
            } else {
                useDrawable = false;
            }
            updateNameDrawables(isStranger, nameView, useDrawable, item);
            // The online marker shows only for web-online non-strangers; every other path hides
            // it.
            if (isOnLine && !isStranger) {
                statusView.setVisibility(View.VISIBLE);
                return;
            }
        }
        statusView.setVisibility(View.GONE);
    }

    /**
     * Strangers never get a name icon; otherwise the online icon wins, then the yellow offline
     * icon for a robot that is not a contact.
     */
    private static void updateNameDrawables(boolean isStranger, TextView nameView, boolean useDrawable, ConversationInfo item) {
        // The robot rule below receives null as its first argument and item.address as the user to
        // check.
        if (isStranger) {
            nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            nameView.setCompoundDrawablePadding(0);
        } else if (useDrawable) {
            nameView.setCompoundDrawablesWithIntrinsicBounds(
                            nameView.getContext().getResources().getDrawable(R.drawable.youni_online), null, null, null);
            nameView.setCompoundDrawablePadding(drawablePadding);
        } else if (item != null && !item.isGroup && !item.isMulti && item.isRobot && UserStatusUtils.isNonContact(null, item.address, false)) {
            nameView.setCompoundDrawablesWithIntrinsicBounds(
                            nameView.getContext().getResources().getDrawable(R.drawable.youni_offline_yellow), null, null, null);
            nameView.setCompoundDrawablePadding(drawablePadding);
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            nameView.setCompoundDrawablePadding(0);
        }
    }
    
  /**
   * With both an icon and text the icon is put inline in place of the "d" placeholder, so it wraps
   * with the text; an icon alone becomes a compound drawable.
   */
  public final void setContent(Resources resources, int iconId, CharSequence content) {
    if (iconId != 0 && !TextUtils.isEmpty(content)) {
      SpannableStringBuilder sb = new SpannableStringBuilder();
      // The first character is covered by the ImageSpan set on range 0 to 1, e.g. content "hi"
      // gives "d  hi" with the icon drawn over index 0 and two spaces before the text.
      sb.append("d  ");
      sb.append(content);
      // ALIGN_BASELINE puts the bottom of the icon on the text baseline.
      ImageSpan span = new ImageSpan(context, iconId, ImageSpan.ALIGN_BASELINE);
      sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      contentView.setText(sb);
    } else {
      // When iconId is 0, no compound drawable is set here, so one set by an earlier call stays on
      // contentView.
      if (iconId != 0) {
        Drawable icon = resources.getDrawable(iconId);
        contentView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      }
      contentView.setText(content);
    }
  }
  
    @Override
    public final int hashCode() {
        // Hashing follows timeView, matching equals, so holders whose timeView objects are equal
        // hash alike; without a timeView it falls back to identity.
        if (timeView != null) {
            return timeView.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        // Object equality decides when o is null, when this holder has no timeView, or when o is
        // not a holder. Otherwise two holders are equal when their timeView objects are equal, and
        // a null timeView on o gives false.
        if (o == null || timeView == null || !(o instanceof InboxItemHolder)) {
            return super.equals(o);
        }
        return timeView.equals(((InboxItemHolder) o).timeView);
    }
}
