/*
 * Backs the inbox list by turning each row of a conversation cursor into a list item.
 * getItemViewType chooses one of several row layouts from the snippet text, newView inflates that
 * layout and caches its child views in a ViewHolder, and bindView fills in name, avatar, online
 * state, time, snippet, unread badge and checkbox. bindView also stores an ItemBoundCallback on
 * the row that redraws the name, avatar and online state from a ConversationInfo record. The
 * selection methods share selectedPositions, inSelectionMode and allSelected with bindView and
 * redraw through notifyDataSetChanged. Scroll state pauses and resumes MessageCountManager, and a
 * click on a row's left part is handled by the listener built in the constructor.
 */
package com.quararex.youni.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.qp.modules.sendmoney.MsgInboxView;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.MucSettingActivity;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.messageitem.CommentMessageItem;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.main.imageloader.ContactImageView;
import com.quararex.youni.mms.ui.UserProgressBar;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.modules.contact.ContactEntry;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
    /**
     * These labels are read once from string resources through AppContext when the class loads, so
     * that instance must exist before the adapter is first used.
     */
    static CharSequence audioSnippet;
    static CharSequence emotionSnippet;
    static CharSequence fileSnippet;
    static CharSequence locationSnippet;

    /**
     * The string resource is formatted with a capturing group of exactly 12 letters or digits in
     * its placeholder. The body must contain that formatted text and end with a parenthesised part
     * "(...)". The resource text goes into the regex as it is, so any regex metacharacters in it
     * act as pattern syntax.
     */
    private static Pattern moneyMsgPattern = Pattern.compile(".*?" + AppContext.getInstance().getString(R.string.qp_money_msg_code_text, "([0-9a-zA-Z]{12})") + "\\(.*?\\)$");

    static CharSequence pictureSnippet = AppContext.getInstance().getText(
            R.string.conversation_snippet_picture);
    static CharSequence videoSnippet;
    static CharSequence wineSnippet;
    /**
     * Set only by setSelectAll and read by isSelectAll.
     */
    boolean allSelected;
    private Context context;
    private InboxListFragment fragment;
    public MessageCountManager badgeHelper;
    public ConversationBinder recordLoader;
    public boolean inSelectionMode; // 是否是选择状态
    int checkedPosition = -1;
    /**
     * Holds cursor positions, not thread ids; getSelectedIds turns them into ids by moving mCursor
     * to each one.
     */
    public Set<Integer> selectedPositions;

    /**
     * The onlineStatus dot shows only when the contact or room counts as online. The onlineIcon
     * shows only when the user is web-online. Called once with a null record from bindView and
     * again with the real record from the ItemBoundCallback. A null record, a stranger or a
     * blocked record hides the dot and falls through to the INVISIBLE icon at the end.
     */
    private void bindOnlineStatus(Conversation it, ViewHolder holder, ConversationInfo record) {
        boolean isOnline = true;
        boolean isWebOnline = false;
        if (it.isStranger || record == null || record.blocked) {
            holder.onlineStatus.setVisibility(View.GONE);
        } else {
            ServiceProxy mService = this.fragment.getServiceProxy();
            if (mService != null && mService.isReady() && !TextUtils.isEmpty(record.address)) {
                int status = UserStatusUtils.getUserStatus(mService, record.address, false);
                String logText = "bindOnlineStatusView " + status + " " + record.address;
                DebugLog.print();
                // For a group only the room matters: it is offline when RoomManager has no room
                // for the address or the room's status is 1, and the web icon is never shown.
                if (record.isGroup) {
                	RoomItem room=RoomManager.getRoom(record.address);
                	if (room==null||room.status==1){
                		isOnline=false;
                	}
                	isWebOnline=false;
                } else {
                    // A non-positive status means offline. A positive status counts as online, and
                    // StatusManager decides from the same value whether the web icon shows.
                    if (status > 0) {
                        isWebOnline = StatusManager.isWebOnline(status);
                    } else {
                        isWebOnline = false;
                        isOnline = false;
                    }
                }
            } else {
                String logText = "bindOnlineStatusView fail cause xnetwork error!" + record.address + " " + mService;
                DebugLog.print();
                isOnline = false;
                isWebOnline = false;
            }
            // Any failure above, such as a missing or unready service or an empty address, leaves
            // isOnline false, so the dot is hidden.
            if (isOnline) {
                holder.onlineStatus.setVisibility(View.VISIBLE);
                holder.onlineStatus
                        .setImageResource(R.drawable.youni_online_green);
            } else {
                if (!record.isGroup && !record.blocked && record.isRobot) {
                    UserStatusUtils.isNonContact(null, record.address, false);
                }
                holder.onlineStatus.setVisibility(View.GONE);
            }
            // The early return keeps onlineIcon visible. Every other path reaches the INVISIBLE
            // call below, which keeps the icon's space in the layout.
            if (isWebOnline) {
                holder.onlineIcon.setVisibility(View.VISIBLE);
                return;
            }
        }
        holder.onlineIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the portrait in a fixed order of checks. bindView first calls it with a null record,
     * so the placeholder branches decide the first image. The callback then calls it again with
     * the record, which can switch to add_portrait, frobot or a loaded photo.
     */
    private static void bindAvatar(ViewHolder holder,
            Conversation it, ConversationInfo record) {
        long t0 = System.currentTimeMillis();
        ContactImageView portrait = holder.portrait;
        // The isGroup() method is checked here and takes its own path. The isGroup field set in
        // toInboxItem is checked later in the chain, after cancelling any pending avatar load.
        if(it.isGroup()){
              portrait.loadByNumber(it.label, R.drawable.grobot_icon);
        }else{
        // Cancels any load still pending on this recycled ImageView, so a late result for an
        // earlier row cannot replace the image chosen below.
        AvatarLoader.cancelLoad(portrait);
        if (it.isRobot()) {
            portrait.setPortraitResource(R.drawable.icn_avatar_wine);
        }else if (it.isGroup) {
            portrait.setPortraitResource(R.drawable.icon_group_chat);
        }else if (it.isStranger) {
            portrait.setPortraitResource(R.drawable.stranger_box_portrait);
        }else if (TextUtils.isEmpty(it.label)) {
            portrait.setPortraitResource(R.drawable.default_portrait);
        }else if (it.isSelf()) {
            portrait.setPortraitResource(R.drawable.webyouni_self_message_icon);
        }else if ("520007".equals(it.label)) {
            portrait.setPortraitResource(R.drawable.photo_qianbao_robot);
        }else if ("5208890".equals(it.label)) {
            portrait.setPortraitResource(R.drawable.photo_feedback_robot);
        }else if ("grobot".equals(it.label)) {
            portrait.setPortraitResource(R.drawable.grobot_icon);
        }else {
        	 // Example: a record with hasContact false, contactId 5, not a robot and not muted
        	 // gets add_portrait. The same record with hasContact true skips to loadPhoto(5). A
        	 // contactId of -2 always gets frobot. A contactId of -3 or a muted record never gets
        	 // add_portrait.
        	 if (record == null) {
                 portrait.setPortraitResource(R.drawable.default_portrait);
             }else if (!record.hasContact && (record.contactId >= (-1000000000000L) || record.isRobot)
            		 && record.contactId!= -2
            		 && !record.muted
            		 && record.contactId!=-3){
        		 portrait.setPortraitResource(R.drawable.add_portrait);
        		}else {
        			 if (record.contactId==-2){
        				 portrait.setPortraitResource(R.drawable.frobot);
        			}else {
        				 portrait.loadPhoto(record.contactId, R.drawable.default_portrait);
        			}
        		}
        }
        	
        }
    }

    /**
     * bindView stores one of these on each row view under the tag key R.drawable.icn_youni. Its
     * single method redraws the parts of the row that depend on a ConversationInfo.
     */
    public static interface ItemBoundCallback {
        public void onRecordBound(ConversationInfo info);
    }

    /**
     * Caches the child views of one row. Views that a given view type does not look up stay null,
     * so callers must allow for null, as setSnippetWithIcon does.
     */
    static final class ViewHolder {
        /**
         * The case groups match the layouts newView inflates for the same type, and every type
         * starts from the common base views. viewType is stored so bindView can tell which
         * optional views exist.
         */
        public static ViewHolder createHolder(View view, int viewType) {
            ViewHolder holder = null;
            switch (viewType) {
                case 1:
                case 4:
                    holder = createBaseHolder(view);
                    holder.contentImage = (ImageView) view
                            .findViewById(R.id.image_content);
                    holder.progressBar = (ProgressBar) view
                            .findViewById(R.id.inbox_list_item_progress);
                    holder.attachStatus = (ImageView) view
                            .findViewById(R.id.attach_status);
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                    holder = createBaseHolder(view);
                    holder.attachIcon = (ImageView) view
                            .findViewById(R.id.image_attach_icon);
                    holder.attachLabel = (TextView) view
                            .findViewById(R.id.text_attach_label);
                    holder.attachContent = (TextView) view
                            .findViewById(R.id.text_attach_content);
                    holder.attachProgress = (UserProgressBar) view
                            .findViewById(R.id.background_progress);
                    holder.attachStatus = (ImageView) view
                            .findViewById(R.id.attach_status);
                    break;
                case 0:
                case 8:
                    holder = createBaseHolder(view);
                    holder.contentText = (TextView) view
                            .findViewById(R.id.text_content);
                    
                    break;
                case 7:
                    holder = createBaseHolder(view);
                    holder.moneyView = (MsgInboxView)view.findViewById(R.id.msginbox_view);
                    break;
            }
            holder.viewType = viewType;
            return holder;
        }

        /**
         * Looks up the views shared by every row layout: checkbox, portrait, online dot and web
         * icon, tag and flag icons, name, time and unread count.
         */
        private static ViewHolder createBaseHolder(View view) {
            ViewHolder holder = new ViewHolder();
            holder.leftLayout = view.findViewById(R.id.left_rl);
            holder.checkbox = (ImageView) view
                    .findViewById(R.id.checkbox_inbox);
            holder.portrait = (ContactImageView) view
                    .findViewById(R.id.image_portrait);
            holder.onlineStatus = (ImageView) view
                    .findViewById(R.id.image_online);
            holder.onlineIcon = (ImageView) view
                    .findViewById(R.id.webyouni_online_iv);
            holder.tagIcon = (ImageView) view.findViewById(R.id.image_tag);
            holder.flagIcon = (ImageView) view.findViewById(R.id.image_flag);
            holder.nameText = (TextView) view.findViewById(R.id.text_name);
            holder.timeText = (TextView) view
                    .findViewById(R.id.text_inbox_time);
            holder.unreadCountText = (TextView) view
                    .findViewById(R.id.text_unread_count);
            return holder;
        }

        private ViewHolder() {
        }

        UserProgressBar attachProgress;

        TextView attachContent;
        ImageView attachIcon;
        ImageView attachStatus;
        TextView attachLabel;
        ImageView checkbox;
        TextView contentText;
        ImageView contentImage;
        
        MsgInboxView moneyView;
        TextView nameText;
        ImageView onlineStatus;
        TextView timeText;
        TextView unreadCountText;
        ImageView onlineIcon;
        ImageView flagIcon;
        ImageView tagIcon;
        ContactImageView portrait;
        
        ProgressBar progressBar;
        View leftLayout;
        int viewType;
    }

    static {
        // Runs after the static field initialisers above it, in textual order, and uses the same
        // AppContext instance.
        audioSnippet = AppContext.getInstance().getText(R.string.conversation_snippet_audio);
        videoSnippet = AppContext.getInstance().getText(R.string.conversation_snippet_video);
        fileSnippet = AppContext.getInstance().getText(R.string.conversation_snippet_file);
        emotionSnippet = AppContext.getInstance().getText(R.string.conversation_snippet_emotion);
        locationSnippet = AppContext.getInstance().getText(R.string.conversation_snippet_location);
        wineSnippet = AppContext.getInstance().getText(R.string.conversation_snippet_wine);
    }

    /**
     * Returns a ConversationInfo rather than the Cursor that CursorAdapter would return. Code that
     * needs the cursor goes through super.getItem, as getRecordAt does.
     */
    @Override
    public Object getItem(int position) {
        return getRecordAt(position);
    }

    private LayoutInflater inflater;
    private final String logTag;
    private MessageItemBinder itemHelper;

    private View.OnClickListener itemClickListener;
    
    /**
     * Passes a null cursor to the superclass, so the list is empty until a cursor is supplied
     * through the CursorAdapter methods.
     */
    public ConversationAdapter(InboxListFragment f) {
        super(f.getActivity(), null, 2);
        this.logTag = getClass().getSimpleName();
        // The listener is built before fragment, context and recordLoader are assigned. It reads
        // them only when a click happens, after the constructor has finished.
        this.itemClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The tag on the left layout is the Conversation set at the end of
                // bindView.
                Conversation inboxitem = (Conversation) v.getTag();
                // rows bound by bindView always carry a Conversation, so a null tag means a view
                // that bindView never filled.
                if (inboxitem != null) {
                    ConversationInfo record = recordLoader
                            .getItem(inboxitem);
                    fragment.onRecordClicked(record);
                    // When strangers are merged, a conversation whose subject normalises to a
                    // number in InboxListFragment.specialPhones is treated as a normal entry.
                    boolean isInstranger = InboxListFragment.strangerMerged;
                    if (isInstranger) {
                        String nameNumber = PhoneNumberNormalizer.normalize(record.subject, AccountUtils.getSelfPhoneNumber());
                        if (nameNumber != null && InboxListFragment.specialPhones.contains(nameNumber)) {
                            isInstranger = false;
                        }
                    }
                    // A stranger entry here is one with no display name, or a display name equal
                    // to its address or subject, and a subject other than "WAPPush". For such
                    // entries only fragment.onRecordClicked runs.
                    if ((TextUtils.isEmpty(record.displayName) && isInstranger && !record.subject.equals("WAPPush"))
                                || (!TextUtils.isEmpty(record.displayName)
                                        && isInstranger && (record.displayName.equals(record.address) || record.displayName.equals(record.subject))
                                        && !record.subject.equals("WAPPush"))) {
                        // stranger entries are not opened from here
                    } else {
                        // These fixed addresses stop here after onRecordClicked, before any group
                        // or profile screen is opened.
                        if ("520007".equals(record.address)
                    	|| "5208890".equals(record.address)
                    	|| record.address.equals("frobot")
                    	|| record.address.equals("grobot")) {
                            	
                            return;
                        }
                        // A group record opens MucSettingActivity, with the record's subject
                        // passed as "room_jid".
                        if(record.isGroup){
                    		Intent i=new Intent(context,MucSettingActivity.class);
                    		Bundle b=new Bundle();
                    		b.putString("room_jid", record.subject);
                    		i.putExtras(b);
                    		context.startActivity(i);
                    		return;
                        }
						// Muted or starred records open nothing further.
						if (!record.muted && !record.starred) {
                            // Unread records, and records whose contactId is -3, open
                            // MyProfileActivity instead of the contact's screen.
                            if (record.unread || record.contactId == -3) {
                                Intent i = new Intent(context, MyProfileActivity.class);
                                context.startActivity(i);
                                return;
                            } else if (!record.address.equals("frobot") && !record.address.equals("grobot")
                                    && (record.memberNames == null || record.memberNames.split(" ").length <= 1)) {
                                // Reached only when memberNames is null or splits on spaces into
                                // at most one name. A known contact opens UserInfoWallActivity
                                // with its name and address; otherwise the fragment is told an
                                // unknown contact was tapped, unless ViewUtils.isContact accepts
                                // the contactId.
                                if (record.hasContact) {
                                    	Intent i = new Intent(context,UserInfoWallActivity.class);
                                    	i.putExtra("name", record.displayName);
                                    	i.putExtra("mobile", record.address);
                                    	context.startActivity(i);
                                } else {
                               	  if(!ViewUtils.isContact(record.contactId)){
                               		fragment.onUnknownContactClicked();
                               	  }
                                }
                            }
                        }
                    }
                }
            }
        };
       
        // Everything below must be set before bindView runs, because bindView uses itemHelper,
        // badgeHelper, recordLoader and inflater-built holders.
        this.fragment = f;
        context = f.getActivity();
        this.inflater = LayoutInflater.from(context);
        selectedPositions = new HashSet<Integer>();
        itemHelper = new MessageItemBinder(context);
        badgeHelper = new MessageCountManager(context);
        recordLoader = new ConversationBinder(context);
    }

    /**
     * Draws a first version of the row from the cursor alone, then sets up the callback that
     * redraws the name, avatar and online state from a record. The holder comes from the view's
     * tag set in newView, and its viewType decides which content views exist.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String snippet1;
        ViewHolder itemHolder = (ViewHolder) view.getTag();
        int viewType = itemHolder.viewType;
        Conversation inboxItem = toInboxItem(cursor);
        // With a null record only the placeholder branches of bindAvatar apply until the callback
        // supplies the record.
        bindAvatar(itemHolder, inboxItem, null);
        TextView nameTv = itemHolder.nameText;
        // The first contact of the conversation, or null when it has none. Its number is the key
        // into InboxListFragment.contactNames.
        ContactEntry mainPeople = getPrimaryContact(inboxItem);
        if (inboxItem.isSelf()) {
            nameTv.setText(R.string.webyouni_self_message_name);
        } else if (inboxItem.isRobot()) {
            nameTv.setText(R.string.wine_robot_name);
        } else {
            // Name order: a non-empty name from contactNames, with "krobot_001" replaced by the
            // robot label; else the contact's display name, with names ending in
            // "groupchat.example" replaced by the default room name; with no contactNames map the
            // raw number; with no contact the anonymous label.
            if (InboxListFragment.contactNames != null && mainPeople != null) {
                snippet1 = InboxListFragment.contactNames.get(mainPeople
                        .getNumber());
                if (!TextUtils.isEmpty(snippet1)) {
                    if (snippet1.equals("krobot_001")) {
                        snippet1 = this.context.getString(R.string.youni_robot);
                    }
                } else {
                    snippet1 = mainPeople.getDisplayName();
                    if (snippet1.endsWith("groupchat.example")){
                    	 snippet1 = this.context.getString(R.string.room_name_default);
                    }
                }
            } else if (mainPeople == null) {
                snippet1 = this.context.getString(R.string.anonymous_recipient);
            } else {
                snippet1 = mainPeople.getNumber();
            }
            nameTv.setText(snippet1);
        }
        // A null record always hides the online dot and makes the web icon INVISIBLE. The callback
        // shows them once a record is known.
        bindOnlineStatus(inboxItem, itemHolder, null);
        // Robot rows report their thread id to the fragment on every bind.
        if (inboxItem.isRobot()) {
                this.fragment.onWineRobotThread(inboxItem.getThreadId());
        }
        itemHolder.timeText.setText(TimeFormatter.formatTime(inboxItem.getDate(), this.context));
        
        // body keeps the unmodified snippet for the money message parser. snippet below is trimmed
        // and rewritten for display.
        String body = inboxItem.getSnippet();
        Boolean hasTips = Boolean.valueOf(false);
        Boolean hasAlarm = Boolean.valueOf(false);
        Boolean isNotifyMessage = Boolean.valueOf(false);
        Resources res = this.context.getResources();

        String snippet = inboxItem.getSnippet();
        
        // Only single-recipient conversations are checked. If the first non-empty contact number
        // contains "krobot", the snippet is rewritten by SpanFormatter.applyJsonAction before
        // display.
        String address = inboxItem.getRecipientIds();
        if (address == null || address.split(" ").length <= 1) {
            String firstNumber = "";
            for (ContactEntry people : inboxItem.getContacts()) {
                if (!TextUtils.isEmpty(people.getNumber())) {
                    firstNumber = people.getNumber();
                    break;
                }
            }
            if (firstNumber.contains("krobot")) {
                snippet = SpanFormatter.applyJsonAction(this.context, snippet, null, false).toString();
            }
        }
        // Only the first matching prefix is removed. For example, "[FEED]Hello" becomes "Hello",
        // the 6 being the length of "[FEED]".
        if (snippet != null) {
            if (snippet.startsWith("[FEED]")) {
                snippet = snippet.substring(6);
                isNotifyMessage = Boolean.valueOf(true);
            } else if (snippet.startsWith(FeedMessage.SignaturePrefixEn)) {
                snippet = snippet.substring(FeedMessage.SignaturePrefixEn.length());
                isNotifyMessage = Boolean.valueOf(true);
            } else if (snippet.startsWith(FeedMessage.SignaturePrefixZh)) {
                snippet = snippet.substring(FeedMessage.SignaturePrefixZh.length());
                isNotifyMessage = Boolean.valueOf(true);
            } else if (snippet.startsWith(NotificationHelper.messagePrefixEn)) {
                snippet = snippet.substring(NotificationHelper.messagePrefixEn.length());
                isNotifyMessage = Boolean.valueOf(true);
            } else if (snippet.startsWith(NotificationHelper.messagePrefixZh)) {
                snippet = snippet.substring(NotificationHelper.messagePrefixZh.length());
                isNotifyMessage = Boolean.valueOf(true);
            }
        }
        // counts[0] and counts[1] fill the comment and like formats. Example: {2,0} gives the
        // comment-only text with 2, {0,3} the like-only text with 3, {2,3} the combined text.
        // {0,0} leaves the raw "[COMMENT]" snippet unchanged.
        if (snippet != null && snippet.startsWith("[COMMENT]")) {
            int[] counts = CommentMessageItem.parseCommentPosition(snippet);
            if (counts[0] == 0
                    || counts[1] == 0) {
                if (counts[0] != 0) {
                    snippet = this.context.getResources().getString(R.string.feed_comment_only_body_format, counts[0]);
                } else if (counts[1] != 0) {
                    snippet = this.context.getResources().getString(R.string.feed_like_only_body_format, counts[1]);
                }
            } else {
                snippet = this.context.getResources().getString(R.string.feed_comment_and_like_body_format, counts[0], counts[1]);
            }
            isNotifyMessage = Boolean.valueOf(true);
        }
        // A trailing parenthesised part is cut from the first "(" on. For example, "hi (x)"
        // becomes "hi ". A null snippet is left as it is.
        if (inboxItem.isService()) {
            if (snippet != null && snippet.endsWith(")")) {
                int idx = snippet.indexOf("(");
                if (idx != -1) {
                    snippet = snippet.substring(0, idx);
                }
            }
        }
        // The formatted text is used by text rows (type 0) and location rows (type 5); other types
        // ignore it here.
        CharSequence contentText = SpanFormatter.buildSnippet(this.context, snippet, 3);
        // Text rows get an icon in front of the snippet when it equals the wine snippet label.
        // Otherwise the icon is cleared, which also removes any icon left on a recycled view.
        if (viewType == 0) {
            if (hasTips.booleanValue()) {
                setSnippetWithIcon(itemHolder.contentText, R.drawable.icon_sort_tips, contentText);
            } else if (hasAlarm.booleanValue()) {
                setSnippetWithIcon(itemHolder.contentText, R.drawable.icon_sort_alarm, contentText);
            } else if (contentText.equals(wineSnippet)) {
                setSnippetWithIcon(itemHolder.contentText, R.drawable.icon_sort_social, contentText);
            } else {
                setSnippetWithIcon(itemHolder.contentText, 0, contentText);
            }
        } else if (viewType == 7) {
     
        	// The conversation's adapter date, or 0 when there is none, goes with the raw body to
        	// MoneyMsgStore. The parsed record is also kept as the money view's tag.
        	long time = (inboxItem.adapter == null) ? 0 : inboxItem.adapter.getDate();
            MoneyMsgRecord moneyrecord = MoneyMsgStore.parseMoneyMessage(this.context, body, time);
            if (null != moneyrecord) {
                itemHolder.moneyView.setTag(moneyrecord);
                itemHolder.moneyView.bind(moneyrecord);
            }
        
        } else if (viewType == 5) {
            itemHolder.attachIcon.setImageResource(R.drawable.icon_sort_location);
            itemHolder.attachLabel.setText(R.string.inbox_attachment_location);
            // Drops the first four characters of the formatted snippet. For example, "abcdXYZ"
            // shows as "XYZ". A snippet shorter than four characters would make subSequence throw.
            itemHolder.attachContent.setText(contentText.subSequence(4, contentText.length()));
        }
        // MessageItemBinder receives the whole row view and the conversation after the
        // type-specific content is set.
        itemHelper.bind(view, inboxItem);
        final Conversation item = inboxItem;
        final ViewHolder holder = itemHolder;
        final TextView tv = nameTv;
        // Stored under a drawable id used as a tag key, separate from the ViewHolder kept in the
        // plain tag. The final copies let the anonymous class reach this bind's item, holder and
        // name view.
        view.setTag(R.drawable.icn_youni,new ItemBoundCallback() {
                    @Override
                    public final void onRecordBound(ConversationInfo record) {
                        // Both preferences default to "1". Only "sms_safe" of 0 together with
                        // "sms_safe_range" of 1 hides a locked record's snippet behind the safe
                        // icon with empty text. Rows without a contentText view are skipped inside
                        // setSnippetWithIcon.
                        if (record != null && record.locked
                                && Integer.valueOf(AppContext.getPreference("sms_safe", String.valueOf(1))).intValue() == 0
                                && Integer.valueOf(AppContext.getPreference("sms_safe_range", String.valueOf(1))).intValue() == 1) {
                            setSnippetWithIcon(holder.contentText, R.drawable.selector_ic_sms_safe, "");
                        }
                        if (record != null) {
                            String headtitle = null;
                            // A group name from contactNames wins over every later rule. A present
                            // but empty name falls back to the subject.
                            if (record.isGroup && InboxListFragment.contactNames != null) {
                                headtitle = InboxListFragment.contactNames.get(record.address);
                            }
                            // After the group name, the order is: starred shows the self label,
                            // robot the robot name, stranger the merged stranger box label, then
                            // the display name, or the subject when the display name is empty.
                            if (headtitle != null) {
                                if (TextUtils.isEmpty(headtitle))
                                	tv.setText(record.subject);
                                else
                                	tv.setText(headtitle);
                            } else if (record.starred) {
                            	tv.setText(R.string.webyouni_self_message_name);
                            } else if (item.isRobot()) {
                            	tv.setText(R.string.wine_robot_name);
                            } else if (item.isStranger) {
                            	tv.setText(R.string.stranger_merger_msg_box);
                            } else if (TextUtils.isEmpty(record.displayName) && TextUtils.isEmpty(record.address)) {
                            	tv.setText(record.subject);
                            } else if (TextUtils.isEmpty(record.displayName)) {
                            	tv.setText(record.subject);
                            } else {
                            	tv.setText(record.displayName);
                            }
                        }
                        
                        // With the real record these can now pick add_portrait, frobot or a loaded
                        // photo, and show the online dot and web icon.
                        bindAvatar(holder, item, record);
                        bindOnlineStatus(item, holder, record);
                    }
                });
        // Records are requested for cached conversations or ones with a primary contact. Others
        // keep only the first drawing from the cursor.
        if (ConversationBinder.isCached(inboxItem)) {
            recordLoader.bind(inboxItem, view);
        } else if (getPrimaryContact(inboxItem) != null) {
            recordLoader.bind(inboxItem, view);
        } else {
            String logText = "bindView no to fetchInboxItem " + inboxItem;
            DebugLog.print();
        }
        // Sets a first unread marker with level 1 on the tag icon's drawable. badgeHelper.bind
        // below receives the same tagIcon and flagIcon along with the unread count text.
        if (inboxItem.hasUnread()) {
            DebugLog.print();
            itemHolder.tagIcon.setVisibility(View.VISIBLE);
            itemHolder.tagIcon.getDrawable().setLevel(1);
            itemHolder.tagIcon.invalidate();
        } else {
            itemHolder.tagIcon.setVisibility(View.GONE);
        }
        badgeHelper.bind(itemHolder.unreadCountText, itemHolder.tagIcon, itemHolder.flagIcon, inboxItem);
        // In selection mode robot rows keep the checkbox's space but hide it, so they cannot show
        // a checked state.
        if (inSelectionMode) {
        	
        	if(inboxItem.isRobot()){
        		itemHolder.checkbox.
        		setVisibility(View.INVISIBLE);
        		}else {
        			 // Drawable level 1 shows a checked box and 0 an unchecked one, keyed by this
        			 // row's cursor position in selectedPositions.
        			 itemHolder.checkbox.setVisibility(View.VISIBLE);
        	            itemHolder.checkbox.getDrawable().setLevel(
        	                    selectedPositions.contains(cursor.getPosition()) ? 1 : 0);
        		}
           
        } else {
            itemHolder.checkbox.setVisibility(View.GONE);
        }
        // The click listener reads this tag, so it must be the same Conversation that was just
        // bound.
        itemHolder.leftLayout.setTag(inboxItem);
        itemHolder.leftLayout.setOnClickListener(itemClickListener);
    }

    /**
     * changeCursor closes the previous cursor. badgeHelper is then released, so the adapter needs
     * a new cursor before it can show rows again.
     */
    public final void clearData() {
        changeCursor(null);
        if (badgeHelper != null) {
            badgeHelper.release();
        }
    }

    /**
     * Entering selection mode always starts with no positions selected. Leaving it keeps the set,
     * and the checkboxes hide because bindView checks inSelectionMode.
     */
    public final void setSelectionMode(boolean selectionMode) {
        if (this.inSelectionMode == selectionMode) {
            notifyDataSetChanged();
        } else {
            if (selectionMode) {
                this.selectedPositions.clear();
            }
            this.inSelectionMode = selectionMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Each selected position can give up to two ids, from cursor columns 20 and 0, so the scratch
     * array is twice the selection size. Zero ids are skipped and the result is cut to the filled
     * length. Example: two positions with column values (0, 7) and (9, 4) give [7, 9, 4]. The
     * cursor is left at the last position visited.
     */
    public final long[] getSelectedIds() {
        int count = selectedPositions.size();
        long[] tmpids = new long[(count * 2)];
        int i = 0;
        for (Integer position : this.selectedPositions) {
            mCursor.moveToPosition(position.intValue());
            long id= mCursor.getLong(20);
            if (id!=0){
            	tmpids[i] = id;
                i++;
            }
            id= mCursor.getLong(0);
            if (id!=0){
            	tmpids[i] = id;
                i++;
            }
        }
        long[] ids = new long[i];
        System.arraycopy(tmpids, 0, ids, 0, i);
        return ids;
    }

    /**
     * Positions come out in HashSet iteration order, not sorted.
     */
    public final int[] getSelectedPositions() {
        int[] posList = new int[this.selectedPositions.size()];
        int i = 0;
        for (Integer position : this.selectedPositions) {
            posList[i] = position.intValue();
            i++;
        }
        return posList;
    }

    /**
     * Delegates to CursorAdapter, which calls newView for a fresh view and bindView every time;
     * the extra code only logs the time taken.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long start = System.currentTimeMillis();
        View view = super.getView(position, convertView, parent);
        String logText = "getView pos:" + position + " " + (System.currentTimeMillis() - start);
        DebugLog.print();
        return view;
    }

    /**
     * Uses super.getItem so it gets the raw Cursor rather than the ConversationInfo this class's
     * getItem returns. The record comes from recordLoader, so it may differ from what the cursor
     * row alone holds.
     */
    public final ConversationInfo getRecordAt(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        if (cursor != null) {
            Conversation inboxItem = Conversation.fromCursor(context.getApplicationContext(), cursor, -1);
            return recordLoader.getItem(inboxItem);
        }
        return null;
    }

    /**
     * Robot rows and rows the cursor cannot reach are type 0. A snippet matching moneyMsgPattern
     * is type 7. Otherwise the first match of an attachment pattern decides the type, and a
     * location check is the fallback.
     */
    @Override
    public int getItemViewType(int position) {
    	 long start = System.currentTimeMillis();
        int viewType = 0;
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            Conversation inboxItem = toInboxItem(cursor);
            if (!inboxItem.isRobot()) {
            	String body = inboxItem.getSnippet();
                if (body != null && moneyMsgPattern.matcher(body).find()) {
                    viewType = 7;
                } else {
                	int c = -1;
                    String message = inboxItem.getSnippet();
                    if (!TextUtils.isEmpty(message)) {
                    	int start2;
                    	int end;
                        // The first char of the match and the char just before its end must form a
                        // wrapper pair. Without a match of either pattern, start2 of -1 skips the
                        // check below.
                        Matcher m =AttachmentPaths.blankPattern.matcher(message);
                        if (m.find( )) {
                        	start2=m.start();
                        	end=m.end( )-1;
                        } else {
                        	m =AttachmentPaths.blankPatternAlt.matcher(message);
                            if (m.find( )) {
                            	start2=m.start();
                            	end=m.end( )-1;
                            } else {
                                end=0;
                                start2=-1;
                            }
                        }
                        // An empty match at index 0 makes end -1, which is also skipped.
                        if (start2!=-1&&end!=-1){
                                char S=message.charAt(start2);
                            	char E=message.charAt(end);
                                // Opening chars map to codes: '[' 11, '<' 12, '{' 13, '(' 14, '|'
                                // 15, '&' 16, 'T' 17. Any other char leaves c at -1.
                                if (AttachmentHelper.isWrapperPair(S,E)) {
                                    switch (S) {
                                        case 'T':
                                           c = 17;
                                            break;
                                        case '[':
                                        	c = 11;
                                            break;
                                        case '&':
                                            c = 16;
                                            break;
                                        case '{':
                                        	c = 13;
                                            break;
                                        case '|':
                                           c = 15;
                                            break;
                                        case '(':
                                        	c = 14;
                                            break;
                                        case '<':
                                        	c = 12;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                        }
                    }
                    // Code 11 gives type 1 (image layout), 12 and 14 give 6, 15 gives 2 (both
                    // attach layout), 16 gives 4 (emotion layout), 13 gives 8 (text layout). Code
                    // 17 and -1 fall through to the location check.
                    if (c == 11) {
                        viewType = 1;
                    } else if (c == 12) {
                        viewType = 6;
                    } else if (c == 14) {
                        viewType = 6;
                    } else if (c == 15) {
                        viewType = 2;
                    } else if (c == 16) {
                        viewType = 4;
                    } else if (c == 13) {
                        viewType = 8;
                    } else {
                        String text = inboxItem.getSnippet();
                        boolean isLocation = false;
                        if (text != null) {
                            isLocation = text.contains(EmotionManager.getDefaultEmotionText())&&text.contains("[http://maps.google.com/maps");
                        }
                        if (isLocation) {
                            viewType = 5;
                        }
                    }
                }
            }
        }
        String logText = "getItemViewType viewType:" + viewType+" speedTime:"+(System.currentTimeMillis()-start);
        DebugLog.print();
        return viewType;
    }

    /**
     * Returns null when the conversation has no contacts, which bindView and the name lookup treat
     * as an anonymous recipient.
     */
    private static ContactEntry getPrimaryContact(Conversation session) {
        return session.getContacts().size() > 0?session.getContacts().get(0):null;
    }

    /**
     * The list view recycles views per type, so every value getItemViewType returns must be below
     * this count; those values run from 0 to 8.
     */
    @Override
    public int getViewTypeCount() {
        return 10;
    }

    public final boolean isSelectAll() {
        return this.allSelected;
    }

    /**
     * Asks getItemViewType for the cursor's own position so the layout inflated here matches the
     * holder built for it and the type the list uses when recycling.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View newView = null;
        ViewHolder holder = null;
        int viewType = getItemViewType(cursor.getPosition());
        String logText = "newView viewType:" + viewType;
        DebugLog.print();
        switch (viewType) {
            case 0:
            case 8:
                newView = this.inflater.inflate(R.layout.listitem_main_conversation_text, null, false);
                break;
            case 1:
                newView = this.inflater.inflate(R.layout.listitem_main_conversation_image, null, false);
                break;
            case 4:
                newView = this.inflater.inflate(R.layout.listitem_main_conversation_emotion, null, false);
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                newView = this.inflater.inflate(R.layout.listitem_main_conversation_attach, null, false);
                break;
            case 7:
                newView = this.inflater.inflate(R.layout.listitem_main_conversation_cash, null, false);
                break;
        }
        
        // The holder goes in the plain view tag, where bindView reads it back; the callback uses a
        // keyed tag instead.
        holder = ViewHolder.createHolder(newView, viewType);
        newView.setTag(holder);
        return newView;
    }

    /**
     * Also called by the selection methods to redraw checkboxes.
     */
    @Override
    public void notifyDataSetChanged() {
        DebugLog.print();
        super.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int i, int j, int k) {
    }

    /**
     * With the scroll states of OnScrollListener, idle (0) and touch scrolling (1) resume
     * badgeHelper, and a fling (2) pauses it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        switch (state) {
            case 0:
                badgeHelper.resume();

                break;
            case 1:
                badgeHelper.resume();

                break;
            case 2:
                badgeHelper.pause();
                break;
        }
    }

    /**
     * With an icon and non-empty text the icon is drawn inline as the first character. Example:
     * text "Hi" becomes "d  Hi", and the "d" is replaced by an ImageSpan. Otherwise the icon goes
     * to the left compound drawable, or is removed when drawableIconId is 0. A null view does
     * nothing, and any exception is caught and printed.
     */
    private static void setSnippetWithIcon(TextView txtView,
            int drawableIconId, CharSequence text) {
        if (txtView != null) {
            try {
                if (drawableIconId != 0 && !TextUtils.isEmpty(text)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append("d").append("  ").append(text);
                    ImageSpan span = new ImageSpan(AppContext.getInstance(), drawableIconId, 1);
                    sb.setSpan(span, 0, 1, 33);
                    txtView.setText(sb);
                } else {
                    if (drawableIconId != 0) {
                        Drawable indicator = AppContext.getInstance().getResources().getDrawable(drawableIconId);
                        txtView.setCompoundDrawablesWithIntrinsicBounds(indicator, null, null, null);
                    } else {
                        txtView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    txtView.setText(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selecting all skips only the first row whose column 0 equals the fragment's excluded thread
     * id; after that row every position is added without checking. Example: 4 rows with the
     * excluded id at position 1 give {0, 2, 3}. The cursor is moved back to where it was so other
     * readers see no change.
     */
    public final void setSelectAll(boolean checked) {
        this.allSelected = checked;
        if (checked) {
        	 this.selectedPositions.clear();
            // A null cursor gives a count of zero, and no position is read from it.
            int count = this.mCursor != null ? this.mCursor.getCount() : 0;
            int orginPosi = this.mCursor != null ? this.mCursor.getPosition() : -1;
        	boolean foundSelf=false;
            for (int i = 0; i < count; i++) {
            	if (!foundSelf){
            		this.mCursor.moveToPosition(i);
                    long threadId = this.mCursor.getLong(0);
                    if (threadId!= fragment.getExcludedThreadId()) {
                    	 this.selectedPositions.add(Integer.valueOf(i));
                    }else {
                    	foundSelf=true;
                    }
            	}else {
            		 this.selectedPositions.add(Integer.valueOf(i));
            	}
                
            }
            if (this.mCursor != null) {
                this.mCursor.moveToPosition(orginPosi);
            }
        } else if (!checked) {
            this.selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Switches one cursor position in or out of the selection and redraws. allSelected is not
     * changed here.
     */
    public final void toggleSelection(int position) {
        if (this.selectedPositions.contains(Integer.valueOf(position))) {
            this.selectedPositions.remove(Integer.valueOf(position));
        } else {
            this.selectedPositions.add(Integer.valueOf(position));
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a Conversation from the current cursor row and fills the fields that bindView,
     * bindAvatar and the click listener read. isGroup is true only when the recipient id string
     * splits on spaces into more than one part.
     */
    private Conversation toInboxItem(Cursor inputCursor) {
        Conversation item = Conversation.fromCursor(this.context.getApplicationContext(), inputCursor, -1);
        String address = item.getRecipientIds();
        boolean found = false;
        String address2="";
        if (address != null&&address.split(" ").length>1) {
            found = true;
        }
        item.isGroup = found;
        // name is the first non-empty contact number, or "" when every contact lacks one.
        Iterator<ContactEntry> iterator = item.getContacts().iterator();
        while (iterator.hasNext()) {
           ContactEntry next = iterator.next();
            if (!TextUtils.isEmpty(next.getNumber())) {
            	address2=next.getNumber();
            	break;
            }
        }
        if (address2==null){
        	address2="";
        }
         item.name = address2;
        // Group and robot names keep their text. Other names lose separators before normalising;
        // for example "12-34 5" becomes "12345" before PhoneNumberUtils2.normalize.
        if (item.isGroup() || item.name.contains("robot")) {
            item.label = item.name;
        } else {
            item.label = PhoneNumberUtils.stripSeparators(item.name);
        }
        item.label = PhoneNumberUtils2.normalize(item.label);
        // The stranger flag needs strangers to be merged and the thread id to equal
        // MessageCountManager.lastUpdateTime.
        item.isStranger = InboxListFragment.strangerMerged && item.getThreadId() == MessageCountManager.lastUpdateTime;
        return item;
    }

    public final MessageItemBinder getItemHelper() {
        return this.itemHelper;
    }
}
