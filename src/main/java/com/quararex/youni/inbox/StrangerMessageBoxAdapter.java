/*
 * Turns rows of a conversation cursor into list rows for the stranger message box screen. For each
 * row, getItemViewType parses the row into a Conversation through readInboxItem and sorts its
 * snippet into a view-type number: money pattern, wrapped attachment markers, location or plain
 * text. newView inflates the layout for that number. bindView fills the row's name, avatar, online
 * status, unread count, time, snippet, check box and click target. It also stores an
 * ItemBoundCallback on the row view before handing the view to ConversationBinder.bind, and that
 * callback rebinds name, avatar and status from a ConversationInfo. A set of selected cursor
 * positions is shared by bindView, the selection methods and the id getters.
 */
package com.quararex.youni.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.MucSettingActivity;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.inbox.ConversationAdapter.ViewHolder;
import com.quararex.youni.main.imageloader.ContactImageView;
import com.quararex.youni.messageitem.CommentMessageItem;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.contact.ContactEntry;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as both the list adapter and the list's scroll listener, so the same object that binds
 * avatars also pauses and resumes MessageCountManager while the list flings.
 */
public class StrangerMessageBoxAdapter extends CursorAdapter implements OnScrollListener {
    private final String logTag = getClass().getSimpleName();
    private StrangerMessageBoxActivity activity;

    private LayoutInflater inflater;

    /**
     * Binds rows whose view type is not 0, 5 or 7.
     */
    private MessageItemBinder bubbleHelper;
    /**
     * Fills the unread counter, tag icon and flag icon in bindView, and is paused or resumed by
     * scroll state.
     */
    public MessageCountManager avatarLoader;
    /**
     * Maps a Conversation to its ConversationInfo, and is given each row view to bind once the row
     * is set up.
     */
    public ConversationBinder inboxFetcher;

    public boolean selectionMode;
    /**
     * Holds cursor positions, not message ids, so entries refer to rows of whatever cursor is
     * current when they are read.
     */
    public Set<Integer> selectedPositions;
    boolean selectAll;
    int lastPosition = -1;

    public StrangerMessageBoxAdapter(StrangerMessageBoxActivity activity) {
        // Starts with no cursor; one has to be supplied through the CursorAdapter API before rows
        // appear. FLAG_REGISTER_CONTENT_OBSERVER makes the base class watch the cursor for content
        // changes.
        super(activity, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        selectedPositions = new HashSet<Integer>();
        bubbleHelper = new MessageItemBinder(this.activity);
        avatarLoader = new MessageCountManager(this.activity);
        inboxFetcher = new ConversationBinder(this.activity);
    }

    // DebugLog.log() takes no arguments; the message is not forwarded
    private void addLog(String message) {
        DebugLog.log();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	long t = System.currentTimeMillis();
        // The base getView decides whether to call newView, then calls bindView; the elapsed
        // milliseconds around it are only passed to addLog.
        View view = super.getView(position, convertView, parent);
        
    	addLog("getView pos:" + position + " " + (System.currentTimeMillis() - t));
        return view;
    }

    /**
     * Returns a ConversationInfo rather than the raw cursor, so list callers get the resolved
     * entry or null.
     */
    public Object getItem(int position) {
        return getInboxEntry(position);
    }

    public final ConversationInfo getInboxEntry(int position) {
    	
        ConversationInfo entry = null;
        // The base getItem moves the cursor to the position and returns it, or null when there is
        // no cursor.
        Cursor cursor = (Cursor)super.getItem(position);
        if (cursor != null) {
            Conversation cs = Conversation.fromCursor(activity.getApplicationContext(), cursor, -1);
            entry = inboxFetcher.getItem(cs);
        }

        return entry;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached as the tag by newView, and its viewType decides which snippet
        // branch runs below.
        final ConversationAdapter.ViewHolder holder = (ViewHolder) view.getTag();
        int viewType = holder.viewType;

        // get message item from cursor
        final Conversation session = readInboxItem(cursor);

        // bind contact and portrait
        bindAvatar(holder, session, null);
        TextView nameView = holder.nameText;
        
        // The first contact, or null when the conversation has none.
        ContactEntry primary = getPrimaryContact(session);
        // Self and robot rows take fixed names. Other rows try the cached name map, then the
        // contact's display name, then the raw number.
        if (session.isSelf()) {
            nameView.setText(R.string.webyouni_self_message_name);
        } else if (session.isRobot()) {
            nameView.setText(R.string.wine_robot_name);
        } else {
            String name = null;
            if (InboxListFragment.contactNames != null && primary != null) {
            	String phone = primary.getNumber();
            	
				name = InboxListFragment.contactNames.get(phone);
                if (!TextUtils.isEmpty(name)) {
                	if(name.equals("krobot_001")){
                		name = activity.getString(R.string.youni_robot);
                	}
                }else{
                	name = primary.getDisplayName();
                	if(name.endsWith("conference.example")){
                		name = activity.getString(R.string.room_name_default);
                	}
                }
            } else if (primary == null) {
                // With no contact at all the row is anonymous. With a contact but no name map, the
                // raw number is shown.
                name = activity.getString(R.string.anonymous_recipient);
            } else {
                name = primary.getNumber();
            }

            nameView.setText(name);
        }
               
        // bind online status
        bindOnlineStatus(holder, null);
        
        // bind message failed counter        
        avatarLoader.bind(holder.unreadCountText, holder.tagIcon, holder.flagIcon,
        		session);

        // bind timestamp
        long time = session.getDate();
        holder.timeText.setText(TimeFormatter.format(time, activity));
        
        // bind snippet
        String bodyText = session.getSnippet();

        Boolean standard = Boolean.valueOf(false);
        Boolean isFeedMessage = Boolean.valueOf(false);
        
        Resources res = activity.getResources();
        
        String text = session.getSnippet();
        
		boolean multiAddress = false;
		// Recipient ids are space separated, so "12 34" splits into two parts and marks the row as
		// multi-address.
		if (session.getRecipientIds() != null) {
			String address = session.getRecipientIds();
			if (address != null && address.split(" ").length > 1) {
				multiAddress = true;
			}
		}

		if (!multiAddress) {
			String address = "";
			// For a single address, the first non-empty contact number decides whether the snippet
			// is a robot JSON action that needs converting to plain text.
			for (ContactEntry contact : session.getContacts()) {
				if (!TextUtils.isEmpty(contact.getNumber())) {
					address = contact.getNumber();
					break;
				}
			}
			if (address != null && address.contains("krobot")) {
				text = SpanFormatter.applyJsonAction(activity, text, null, false).toString();
			}
		}

        // Only the first matching prefix is stripped. "[FEED]" is six characters, hence
        // substring(6): "[FEED]Hello" becomes "Hello".
        if (text != null) {
        	 if (text.startsWith("[FEED]")) {
        		 text = text.substring(6);
        		 isFeedMessage = true;
        	 } else if (text.startsWith(FeedMessage.SignaturePrefixEn)) {
        		 text = text.substring(FeedMessage.SignaturePrefixEn.length());
        		 isFeedMessage = true;
        	 } else if (text.startsWith(FeedMessage.SignaturePrefixZh)) {
        		 text = text.substring(FeedMessage.SignaturePrefixZh.length());
        		 isFeedMessage = true;
        	 } else if (text.startsWith(NotificationHelper.messagePrefixEn)) {
        		 text = text.substring(NotificationHelper.messagePrefixEn.length());
        		 isFeedMessage = true;
        	 } else if (text.startsWith(NotificationHelper.messagePrefixZh)) {
        		 text = text.substring(NotificationHelper.messagePrefixZh.length());
        		 isFeedMessage = true;
        	 }
        }
        
        // The two parsed values fill the comment format and the like format. For example {2,0}
        // gives the comment-only text with 2. If both are zero the text stays as it is, including
        // its "[COMMENT]" marker.
        if(text != null && text.startsWith("[COMMENT]")) {
            int[] positions = CommentMessageItem.parseCommentPosition(text);
            if(positions[0] != 0 && positions[1] != 0) {
                text = activity.getResources().getString(R.string.feed_comment_and_like_body_format, positions[0], positions[1]);
            } else if (positions[0] != 0) {
                text = activity.getResources().getString(R.string.feed_comment_only_body_format, positions[0]);
            } else if(positions[1] != 0) {
                text = activity.getResources().getString(R.string.feed_like_only_body_format, positions[1]);
            }
            isFeedMessage = true;
        }
        
        // This trims a trailing "(...)" from the snippet, cutting at the first "(". A null text
        // is left as it is.
        if (session.isService() && text != null && text.endsWith(")")) {
        	int pos = text.indexOf("(");
        	if(pos!=-1)
        		text = text.substring(0, pos);
        }
        CharSequence snippet = SpanFormatter.buildSnippet(activity, text, 3);
        
        // Type 0 shows the snippet directly, 7 binds the money view, 5 fills the location
        // attachment fields, and every other type goes through MessageItemBinder.
        if (viewType == 0) {
            holder.contentText.setText(snippet);
        } else if (viewType == 7) {
        	// money message
        	long messageId = 0;
        	// The message id stays 0 when the conversation has no adapter object, and is passed on
        	// to the money parser that way.
        	if(session.adapter != null)
        		messageId = session.adapter.getMessageId();
        	MoneyMsgRecord record = MoneyMsgStore.parseMoneyMessage(activity, bodyText, messageId);
        	if(record != null) {
        		holder.moneyView.setTag(record);
        		holder.moneyView.bind(record);
        	}
        } else if (viewType == 5) {
            // location message
            holder.attachIcon.setImageResource(R.drawable.icon_sort_location);
            holder.attachLabel.setText("[位置]");
            // Drops the first four characters of the formatted snippet. This assumes the snippet
            // has at least four characters; a shorter one would throw IndexOutOfBoundsException.
            holder.attachContent.setText(snippet.subSequence(4, snippet.length()));
        } else {
            bubbleHelper.bind(view, session);
        }
 
        
        // bind tag for item clicked 
        view.setTag(R.drawable.icn_youni, new ConversationAdapter.ItemBoundCallback() {

            @Override
            public void onRecordBound(ConversationInfo entry) {
            	
                TextView nameView = holder.nameText;

                if(entry != null) {

                    if(entry.isGroup) {
                        if(InboxListFragment.contactNames != null) {
                            String name = InboxListFragment.contactNames.get(entry.address);
                            if(name != null) {
                                if(TextUtils.isEmpty(name))
                                    nameView.setText(entry.subject);
                                else
                                    nameView.setText(name);
                                
                                // bind portrait
                                bindAvatar(holder, session, entry);
                                // bind online status
                                bindOnlineStatus(holder, entry);
                                return;
                            }
                        }
                    }
                    
                    if (entry.starred) { // virtual contact
                        nameView.setText(R.string.webyouni_self_message_name);
                    } else if (entry.draft) { // virtual contact
                        nameView.setText(R.string.wine_robot_name);
                    } else if (TextUtils.isEmpty(entry.displayName) && TextUtils.isEmpty(entry.address)) {
                        nameView.setText(entry.subject);
                    } else {
                        if(TextUtils.isEmpty(entry.displayName)) {
                            nameView.setText(entry.subject);
                        } else {
                            nameView.setText(entry.displayName);
                        }
                    }
                }

                // bind portrait
                bindAvatar(holder, session, entry);

                // bind online status
                bindOnlineStatus(holder, entry);
            }
        });

        // fetch inbox item if needed
        if (ConversationBinder.isCached(session)) {
            inboxFetcher.bind(session, view);
        } else if (getPrimaryContact(session) != null) {
            inboxFetcher.bind(session, view);
        } else {
            addLog("bindView no to fetchInboxItem " + session);
        }
        

        // show failed icon if need
        if (session.isFailed()) {
        	addLog("bindView show failed icon");
        	holder.tagIcon.setVisibility(View.VISIBLE);
            holder.tagIcon.getDrawable().setLevel(1);
            holder.tagIcon.invalidate();
        } else {
            holder.tagIcon.setVisibility(View.GONE);
        }
        
        // bind check box
        if (selectionMode) {
            if (session.isRobot()) {
                holder.checkbox.setVisibility(View.INVISIBLE);
            } else {
                holder.checkbox.setVisibility(View.VISIBLE);
            
                holder.checkbox.getDrawable()
                        .setLevel(selectedPositions.contains(cursor.getPosition()) ? 1 : 0);
            }
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
        
        // The click listener reads this Conversation back from the tag, so the tag must be set
        // before any click.
        holder.leftLayout.setTag(session);
        holder.leftLayout.setOnClickListener(clickListener);
    }

    /**
     * Assumes getItem returns a non-null info for the tagged conversation. Groups open room
     * settings with the subject as room_jid. Muted or starred entries only update the selection.
     * Unread entries or contactId -3 open the profile screen. Single-member entries open the user
     * wall when a contact exists, or the add menu when the contact id is invalid. Multi-member
     * entries do nothing further.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Conversation cs = (Conversation)v.getTag();
            if(cs != null) {
            	ConversationInfo info = inboxFetcher.getItem(cs);

            	activity.setSelectedItem(info);
            	
            	if(info.isGroup){
                    Intent intent = new Intent(activity, MucSettingActivity.class);
                    Bundle mBundle=new Bundle();
                    mBundle.putString("room_jid", info.subject);
                    intent.putExtras(mBundle);
                    activity.startActivity(intent);
            	}else if(!info.muted && !info.starred){
            		if(info.unread || info.contactId == -3){
                        Intent intent = new Intent(activity, MyProfileActivity.class);
                        activity.startActivity(intent);
                    }else{
                    	if(info.memberNames == null || info.memberNames.split(" ").length <= 1){
                    		if(info.hasContact){
                    			Intent intent = new Intent(activity, UserInfoWallActivity.class); 
                    			intent.putExtra("name", info.displayName);
                                intent.putExtra("mobile", info.address);
                                activity.startActivity(intent);
                    		}else if(!ViewUtils.isContactIdValid(info.contactId)){
                    			activity.showAddMenu();
                    		}
                    	}
                    }
                }
            }
        }
    };

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// The view type is recomputed from the cursor position. Types 0 and 8 share the text
    	// layout, and 2, 3, 5 and 6 share the attachment layout. Any type outside 0 to 8 would
    	// leave view null and fail at setTag.
    	int viewType = getItemViewType(cursor.getPosition());
    	addLog("newView viewType:" + viewType);
        View view = null;
        switch (viewType) {
        case 0:
        case 8:
            view = inflater.inflate(R.layout.listitem_main_conversation_text, null, false);
            break;
        case 1:
            view = inflater.inflate(R.layout.listitem_main_conversation_image, null, false);
            break;
        case 2:
        case 3:
        case 5:
        case 6:
            view = inflater.inflate(R.layout.listitem_main_conversation_attach, null, false);
            break;
        case 4:
            view = inflater.inflate(R.layout.listitem_main_conversation_emotion, null, false);
            break;
        case 7:
            view = inflater.inflate(R.layout.listitem_main_conversation_cash, null, false);
            break;
        }

        // The holder is built for this view type and stored as the tag that bindView casts back.
        ConversationAdapter.ViewHolder holder = ConversationAdapter.ViewHolder.createHolder(view, viewType);
        view.setTag(holder);

        return view;
    }

    /**
     * Built once at class load from the application instance, so AppContext must exist before this
     * class is first used. The resource string is formatted with a 12-character alphanumeric
     * capture group as its argument. A match needs that text followed by a parenthesised tail at
     * the very end. The resource text is not quoted, so any regex metacharacters in it act as
     * pattern syntax.
     */
    private static Pattern moneyMsgPattern = 
    		Pattern.compile(".*?" + 
    				AppContext.getInstance().getString(R.string.qp_money_msg_code_text, "([0-9a-zA-Z]{12})") + "\\(.*?\\)$");

    static CharSequence snippetPicture = AppContext.getInstance().getText(R.string.conversation_snippet_picture);
    static CharSequence snippetAudio = AppContext.getInstance().getText(R.string.conversation_snippet_audio);
    static CharSequence snippetVideo = AppContext.getInstance().getText(R.string.conversation_snippet_video);
    static CharSequence snippetFile = AppContext.getInstance().getText(R.string.conversation_snippet_file);
    static CharSequence snippetEmotion = AppContext.getInstance().getText(R.string.conversation_snippet_emotion);
    static CharSequence snippetLocation = AppContext.getInstance().getText(R.string.conversation_snippet_location);
    static CharSequence snippetWine = AppContext.getInstance().getText(R.string.conversation_snippet_wine);

    /**
     * Each call parses the row afresh, so a row is read once for its view type and again in
     * bindView.
     */
    private Conversation readInboxItem(Cursor cursor) {
        Conversation session = Conversation.fromCursor(activity.getApplicationContext(), cursor, -1);
        
        // analyze address type
        String address = session.getRecipientIds();
        // Two or more space-separated recipient ids mark a group, for example "3 7".
        session.isGroup = address != null && address.split(" ").length > 1;

        // get primary contact
        String number = "";
        // number starts as "" and is only replaced by a non-empty number, so it is never null and
        // name is the first non-empty contact number or "".
        for (ContactEntry contact : session.getContacts()) {
            if (!TextUtils.isEmpty(contact.getNumber())) {
                number = contact.getNumber();
                break;
            }
        }

        if (number != null) {
            session.name = number;
        } else {
            session.name = "";
        }

        // caches
        if (session.isGroup() || session.name.contains("robot")) {
            session.label = session.name;
        } else {
            session.label = PhoneNumberUtils.stripSeparators(session.name);
        }
        
        session.label = PhoneNumberUtils2.normalize(session.label);
        
        // A row is a stranger only in the static self mode, and only when its thread id equals
        // MessageCountManager.lastUpdateTime.
        session.isStranger = InboxListFragment.isSelfMode && (session.getThreadId() == MessageCountManager.lastUpdateTime);

        return session;        
    }

    public void notifyDataSetChanged() {
    	addLog("notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
    	long t = System.currentTimeMillis();
    	
        int viewType = 0;
        
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            // get message item from cursor
            Conversation session = readInboxItem(cursor);
            if (!session.isRobot()) {
                int match = -1;
                String bodyText = session.getSnippet();

                // A null body is matched as empty text. Money detection runs before attachment
                // detection, so a money body never gets an attachment layout.
                Matcher matcher = moneyMsgPattern.matcher(bodyText == null ? "" : bodyText);
                if (matcher.find()) {
                	// money message
                	viewType = 7;
                } else {
                    String bodyCache = session.getSnippet();

                    if (!TextUtils.isEmpty(bodyCache)) {
                        int start, end;
                        char ch1, ch2;
                        // Takes the first match of the primary pattern, or else of the alternate
                        // pattern. start and end are the first and last characters of that match,
                        // and the opening character is kept only when AttachmentHelper accepts the
                        // pair.
                        Matcher m = AttachmentPaths.blankPattern.matcher(bodyCache);
                        if (m.find()) {
                            start = m.start();
                            end = m.end() - 1;
                        } else {
                            m = AttachmentPaths.blankPatternAlt.matcher(bodyCache);
                            if (m.find()) {
                                start = m.start();
                                end = m.end() - 1;
                            } else {
                                start = end = -1;
                            }
                        }

                        if ((start != -1) && (end != -1)) {
                            ch1 = bodyCache.charAt(start);
                            ch2 = bodyCache.charAt(end);
                            if (AttachmentHelper.isWrapperPair(ch1, ch2)) {
                                match = ch1;
                            }
                        }
                    }
                    // match holds the opening character as an int. For a snippet whose match runs
                    // from '[' to a closing character accepted as its pair, the row becomes type
                    // 1. This method never returns type 3.
                    if (match == '[') {
                        viewType = 1;
                    } else if (match == '|') {
                        viewType = 2;
                    } else if (match == '(' || match == '<') {
                        viewType = 6;
                    } else if (match == '&') {
                        viewType = 4;
                    } else if (match == '{') {
                        viewType = 8;
                    } else {
                    	bodyCache = session.getSnippet();
                    	// A location needs both the default emotion text and the fixed map-URL
                    	// prefix; anything else is plain text.
                    	if (bodyCache != null && bodyCache.contains(EmotionManager.getDefaultEmotionText()) && bodyCache.contains("[http://maps.google.com/maps")) {
                            // location message
                            viewType = 5;
                        } else
                            viewType = 0;
                    }
                }
            }
        } 
        
        addLog("getItemViewType viewType:" + viewType + " speedTime:" + (System.currentTimeMillis()-t));
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Has to be larger than the highest type returned, 8, because list views use types as
        // indices from 0 to count minus 1.
        return 10;
    }
    
    /**
     * Groups load by label through setPhone. Other rows cancel any pending load on the recycled
     * view, then take the first matching fixed image.
     */
    private static void bindAvatar(ViewHolder holder, Conversation session, ConversationInfo entry) {
        long t1 = System.currentTimeMillis();

        ContactImageView icon = holder.portrait;
        if (session.isGroup()) {
            icon.setPhone(session.label);
        } else {
            AvatarLoader.cancelLoad(icon);
            
            if (session.isRobot()) {
                icon.setPortraitResource(R.drawable.icn_avatar_wine);
            } else if (session.isGroup) {
                // group chat
                icon.setPortraitResource(R.drawable.icon_group_chat);
            } else if (TextUtils.isEmpty(session.label)) {
            	icon.setPortraitResource(R.drawable.default_portrait);
            } else if (session.isSelf()) {
                //个人文字
                icon.setPortraitResource(R.drawable.webyouni_self_message_icon);
            } else if ("520007".equals(session.label)) {
                // wallet robot
                icon.setPortraitResource(R.drawable.photo_qianbao_robot);
            } else if ("5208890".equals(session.label)) {
                // youni feedback robot
                icon.setPortraitResource(R.drawable.photo_feedback_robot);
            } else if ("grobot".equals(session.label)) {
                // group robot
                icon.setPortraitResource(R.drawable.grobot_icon);
            } else {
                // A photo is loaded only for entries with a contact, a contactId below -10^12 that
                // is not a robot, contactId -2 or -3, or a muted entry. With the null entry passed
                // from bindView, ordinary numbers show the add-portrait image until onRecordBound
                // passes an entry.
                if(entry != null && (entry.hasContact
                        || (entry.contactId < -1000000000000l && !entry.isRobot)
                        || entry.contactId == -2 || entry.muted || entry.contactId == -3)) {
                    icon.loadPhoto(entry.contactId, R.drawable.default_portrait);
                } else {
                    icon.setPortraitResource(R.drawable.add_portrait);
                }
            }
        }
    }
        
    /**
     * Null or multi entries hide the status and make the web icon invisible. Otherwise a group
     * shows status when its room exists with status other than 1, and a person shows it when the
     * proxy reports a type above 0. An unready proxy leaves the type at 0.
     */
    private void bindOnlineStatus(ViewHolder holder, ConversationInfo entry) {
    	boolean visibleView = false;
    	boolean visibleWebYouni = false;
    	if(entry != null && !entry.isMulti){
	        ServiceProxy proxy = ((AppContext) activity.getApplication()).getNetworkApi();
	        int onlineType = 0;
	        if (proxy != null && proxy.isReady() && !TextUtils.isEmpty(entry.address)) {
	            onlineType = UserStatusUtils.getUserStatus(proxy, entry.address, false);
	            addLog("bindOnlineStatusView " + onlineType + " " + entry.address);

			if (entry.isGroup) {
				RoomItem room = RoomManager.getRoom(entry.address);
				visibleView = null != room
						&& room.status != 1;
			} else if (onlineType > 0) {
					visibleView = true;
					visibleWebYouni = StatusManager
							.isWebOnline(onlineType);
				}
			}

            if (visibleView) {
            	holder.onlineStatus.setVisibility(View.VISIBLE);
            	holder.onlineStatus.setImageResource(R.drawable.youni_online);
            } else {
            	if (!entry.isGroup
					&& !entry.isMulti
                        && entry.isRobot) {
                    UserStatusUtils.isNonContact(null, entry.address, false);
                }
                holder.onlineStatus.setVisibility(View.GONE);
            } 
            
            // Returning here skips the final INVISIBLE, so the web icon stays visible only for a
            // web-online person.
            if(visibleWebYouni){
            	holder.onlineIcon.setVisibility(View.VISIBLE);
            	return;
            }
    	}else{
    		holder.onlineStatus.setVisibility(View.GONE);
    	}
    	holder.onlineIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs getContacts to return a list. An empty list gives null.
     */
    private static ContactEntry getPrimaryContact(Conversation session) {
        List<ContactEntry> contacts = session.getContacts();
        
        return contacts.size() > 0 ? contacts.get(0) : null;
    }

    public final void resumeImageLoading() {
    	avatarLoader.pause();
    }

    public final void pauseImageLoading() {
    	avatarLoader.resume();
    }

    /**
     * changeCursor closes the old cursor, and an empty list is shown until a new one is set.
     */
    public final void clearAdapter() {
        changeCursor(null);
        if(avatarLoader != null)
        	avatarLoader.release();
    }

    /**
     * Set/reset selection mode
     */
    public final void setSelectionMode(boolean selectionMode) {
        // Does nothing when the mode is unchanged. Entering the mode clears earlier selections;
        // leaving it keeps the set.
        if (this.selectionMode != selectionMode) {
            if (selectionMode) {
                selectedPositions.clear();
            }
            this.selectionMode = selectionMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Select/Deselect an item
     */
    public final void toggleSelection(int position) {
        // The int is boxed to Integer for the set lookup. Every toggle refreshes the whole list.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }

        notifyDataSetChanged();
    }

    /**
     * Set all items selection
     */
    public final void setSelectAll(boolean selectAll) {
        // Selecting all fills every current row position, so a cursor of 3 rows gives {0, 1, 2}.
        // With no cursor the set stays empty. Either way the list is redrawn.
        this.selectAll = selectAll;
        if (selectAll) {
            selectedPositions.clear();
            int count = mCursor != null ? mCursor.getCount() : 0;
            for (int i = 0; i < count; i++) {
            	selectedPositions.add(i);
            }
        } else if (!selectAll) {
        	selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    public final boolean isSelectAll() {
        return selectAll;
    }

    /**
     * Get all messages IDs' selected
     */
    public final long[] getSelectedMessageIds() {
        // Each selected row can give two ids, from column 20 and column 0, so the buffer is twice
        // the selection size. Zeros are skipped and the result is trimmed: rows (0, 5) and (9, 4)
        // give three ids. The order follows HashSet iteration. Needs a non-null cursor.
        long[] temp = new long[selectedPositions.size() * 2];
        int count = 0;
        
        for (Integer position : selectedPositions) {
            mCursor.moveToPosition(position);

            long id = mCursor.getLong(20);
            if(id != 0) {
                temp[count++] = id;
            }

            id = mCursor.getLong(0);
            if(id != 0) {
                temp[count++] = id;
            }
        }

        long[] ids = new long[count];
        System.arraycopy(temp, 0, ids, 0, count);

        return ids;
    }

    /**
     * Get all message positions' selected
     */
    public final int[] getSelectedPositions() {
        // Positions come out in HashSet iteration order, not sorted.
        int[] temp = new int[selectedPositions.size()];
        int count = 0;
        for (Integer position : selectedPositions) {
            temp[count++] = position;
        }
        return temp;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Flinging pauses MessageCountManager; idle and touch scrolling resume it.
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_FLING:
        	avatarLoader.pause();
            break;
        case OnScrollListener.SCROLL_STATE_IDLE:
	    	avatarLoader.resume();
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        	avatarLoader.resume();
        	break;
        }
    }

    /**
     * Per-item scroll positions are not used.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    public final MessageItemBinder getBubbleHelper() {
        return bubbleHelper;
    }
}
