/*
 * Binds a conversation's SMS and MMS rows from a cursor into MessageListItem views, building each
 * row's MessageItem once and keeping it in a small access-ordered cache keyed by transport and id.
 * MessageObjects not yet in the cursor can be added with addItem. getCount then drops those that
 * now match a cursor row and recomputes the list positions of the rest, and getView reads those
 * positions to decide whether a position shows a cursor row or an extra item. Selection has two
 * modes: an explicit selectedItems list, or a batch mode where every row counts as chosen except
 * those in excludedItems. The forward-text and id helpers read whichever mode is active. Transfer
 * percentages live in the static rowStates map, shared by every adapter instance.
 */
package com.quararex.youni.mms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.mms.MmsException;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ChatHistoryActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.attachment.AudioPlayer;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.chat.MergedCursor;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.settings.NotificationSoundDefaults;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MessageListAdapter extends CursorAdapter {
    /**
     * Column order for queries read with the default ColumnIndices. The no-argument ColumnIndices
     * constructor hard-codes positions into this array, so reordering or inserting a name here
     * shifts every default index. "date" and "read" appear twice, at positions 5/14 and 6/15, and
     * "thread_id" at position 2 has no index field.
     */
    public static final String[] PROJECTION = { 
        "transport_type",
        "_id",
        "thread_id",
        "address",
        "body",
        "date",
        "read",
        "type",
        "status",
        "subject",
        "service_center",
        "protocol",
        "sub",
        "sub_cs",
        "date",
        "read",
        "m_type",
        "msg_box",
        "d_rpt",
        "rr",
        "err_type",
    };
    
    /**
     * Holds the cursor column positions that MessageItem and this adapter read from. They are
     * either fixed to the PROJECTION layout or looked up by name from a live cursor.
     */
    public static final class ColumnIndices {
        public int transportTypeIndex;
        public int idIndex;
        public int addressIndex;
        public int bodyIndex;
        public int dateIndex;
        public int readIndex;
        public int typeIndex;
        public int statusIndex;
        
        public int subjectIndex;
        public int serviceCenterIndex;
        public int protocolIndex;
        
        public int subIndex;
        public int subCsIndex;
        
        public int smsDateIndex;
        public int smsReadIndex;
        public int mmsTypeIndex;
        public int msgBoxIndex;
        public int deliveryReportIndex;
        public int readReportIndex;
        
        public int errorTypeIndex;
        
        //双卡的key值
        public int primaryKeyIndex;
        public int secondaryKeyIndex;
        
        /**
         * Positions mirror PROJECTION: for example bodyIndex 4 is "body" and smsDateIndex 14 is
         * the second "date" entry. The two SIM key indices stay -1 because PROJECTION has no SIM
         * column.
         */
        public ColumnIndices() {
            transportTypeIndex = 0;
            idIndex = 1;
            addressIndex = 3;
            bodyIndex = 4;
            dateIndex = 5;
            readIndex = 6;
            typeIndex = 7;
            statusIndex = 8;
            subjectIndex = 9;
            serviceCenterIndex = 10;
            protocolIndex = 11;
            subIndex = 12;
            subCsIndex = 13;
            smsDateIndex = 14;
            smsReadIndex = 15;
            mmsTypeIndex = 16;
            msgBoxIndex = 17;
            deliveryReportIndex = 18;
            readReportIndex = 19;
            errorTypeIndex = 20;
            primaryKeyIndex = -1;
            secondaryKeyIndex = -1;
        }

        /**
         * Each column is looked up separately, so one missing column does not stop the others from
         * resolving. A missing transport_type is marked -1, which this adapter treats as SMS. A
         * missing SIM column is also marked -1. Any other missing column leaves its field at the
         * int default 0, which points at the cursor's first column.
         */
        public ColumnIndices(Cursor cursor) {
            try {
                transportTypeIndex = cursor.getColumnIndexOrThrow("transport_type");
            } catch (IllegalArgumentException e) {
                transportTypeIndex = -1;
            }
            try {
                idIndex = cursor.getColumnIndexOrThrow("_id");
            } catch (IllegalArgumentException e) {
            }
            try {
                addressIndex = cursor.getColumnIndexOrThrow("address");
            } catch (IllegalArgumentException e) {
            }
            try {
                bodyIndex = cursor.getColumnIndexOrThrow("body");
            } catch (IllegalArgumentException e) {
            }
            try {
                dateIndex = cursor.getColumnIndexOrThrow("date");
            } catch (IllegalArgumentException e) {
            }
            try {
                readIndex = cursor.getColumnIndexOrThrow("read");
            } catch (IllegalArgumentException e) {
            }
            try {
                typeIndex = cursor.getColumnIndexOrThrow("type");
            } catch (IllegalArgumentException e) {
            }
            try {
                statusIndex = cursor.getColumnIndexOrThrow("status");
            } catch (IllegalArgumentException e) {
            }
            
            
            try {
                subjectIndex = cursor.getColumnIndexOrThrow("subject");
            } catch (IllegalArgumentException e) {
            }
            try {
                serviceCenterIndex = cursor.getColumnIndexOrThrow("service_center");
            } catch (IllegalArgumentException e) {
            }
            try {
                protocolIndex = cursor.getColumnIndexOrThrow("protocol");
            } catch (IllegalArgumentException e) {
            }
            
            try {
                subIndex = cursor.getColumnIndexOrThrow("sub");
            } catch (IllegalArgumentException e) {
            }
            try {
                subCsIndex = cursor.getColumnIndexOrThrow("sub_cs");
            } catch (IllegalArgumentException e) {
            }
            
            try {
                // Looks up the same name as dateIndex, so on a name lookup both fields resolve to
                // the same column; smsReadIndex likewise matches readIndex.
                smsDateIndex = cursor.getColumnIndexOrThrow("date");
            } catch (IllegalArgumentException e) {
            }
            try {
                smsReadIndex = cursor.getColumnIndexOrThrow("read");
            } catch (IllegalArgumentException e) {
            }
            try {
                mmsTypeIndex = cursor.getColumnIndexOrThrow("m_type");
            } catch (IllegalArgumentException e) {
            }
            try {
                msgBoxIndex = cursor.getColumnIndexOrThrow("msg_box");
            } catch (IllegalArgumentException e) {
            }
            try {
                deliveryReportIndex = cursor.getColumnIndexOrThrow("d_rpt");
            } catch (IllegalArgumentException e) {
            }
            try {
                readReportIndex = cursor.getColumnIndexOrThrow("rr");
            } catch (IllegalArgumentException e) {
            }
            
            try {
                errorTypeIndex = cursor.getColumnIndexOrThrow("err_type");
            } catch (IllegalArgumentException e) {
            }
            
            try
            {
                // The SIM column name comes from DualSimManager at runtime; an empty name leaves
                // the index at -1 without touching the cursor.
                if(!TextUtils.isEmpty(DualSimManager.getInstance(AppContext.getInstance()).getSimFieldName())){
                    primaryKeyIndex = cursor.getColumnIndexOrThrow(DualSimManager.getInstance(AppContext.getInstance()).getSimFieldName());
                }
                else{
                    primaryKeyIndex = -1;
                }
            }
            catch (IllegalArgumentException e) {
                primaryKeyIndex = -1;
                e.getMessage();
                DebugLog.trace();
            }
            
            try
            {
                if(!TextUtils.isEmpty(DualSimManager.getInstance(AppContext.getInstance()).getSimFieldName())){
                    // Runs the same lookup as primaryKeyIndex, so both indices end up holding the
                    // same column.
                    secondaryKeyIndex = cursor.getColumnIndexOrThrow(DualSimManager.getInstance(AppContext.getInstance()).getSimFieldName());
                }
                else{
                    secondaryKeyIndex = -1;
                }
            }
            catch (IllegalArgumentException e) {
                secondaryKeyIndex = -1;
                e.getMessage();
                DebugLog.trace();
            }
        }
    }
    
    public interface AdapterCallback {
    }
    

    /**
     * MessageItems built from cursor rows, keyed by cacheKey and limited to 30 entries. It is
     * emptied by notifyDataSetChanged and clearCaches, so rows rebuilt after a data change read
     * fresh cursor values.
     */
    private final LinkedHashMap<Long, MessageItem> itemCache;
    private final int maxCount;
    
    /**
     * When true, incoming rows resolve the sender's name and avatar as a member of mucRoom through
     * RoomManager instead of through ContactFinder.
     */
    protected boolean mucMode;

    protected LayoutInflater inflater;
    protected ColumnIndices columnIndices;

    /**
     * Handed to every bound MessageListItem; it has to be set with setItemHandler before rows
     * bind, or items receive null.
     */
    protected Handler itemHandler;
    private AdapterCallback callback;
    
    public  Context context;
    private String myAddress;
    private String forwardLabel;

    public  AvatarLoader avatarCache;
    public  ContactPhotoLoader avatarLoader; //检查contacts对应的avatar
    /**
     * Copied onto each MessageItem as groupAddresses at bind time; set with setNames.
     */
    public  String[] names;

    /**
     * True when tailCount is above 1. In that case, outside mucMode, bound rows hide both the
     * avatar and the sender name.
     */
    private boolean multiRecipient;
    boolean showAll = false;

    private boolean locked;

    /**
     * With batchMode false, selectedItems lists the chosen rows. With batchMode true, every row
     * counts as chosen except those in excludedItems, and selectedItems is not consulted.
     */
    List<SelectedMessage> excludedItems;
    List<SelectedMessage> selectedItems;
    boolean batchMode;

    /**
     * In-memory messages shown before the cursor contains them, kept sorted by ascending date.
     * positions is a parallel list holding each one's list position, as computed by getCount.
     */
    private List<MessageObject> extraItems;
    private List<Long> positions;
    
    /**
     * The row whose message id equals this value runs the flash sequence in bindView; -1 is the
     * default.
     */
    private long highlightId = -1L;
    Handler timerHandler; 
    /**
     * Flash states driven by timers in bindView. State 1 shows the highlight and moves to 2 after
     * two seconds; state 2 clears it; state 0 waits two seconds and moves to 1. Each timed change
     * posts an empty message to timerHandler.
     */
    int flashState = 1;
    
    /**
     * Text size applied to every view that newView inflates. It is read only in the constructor,
     * so a later preference change takes effect only in a new adapter.
     */
    private int fontSize;
    
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
    private Calendar calendarNow = Calendar.getInstance();
    private Calendar calendarOther = Calendar.getInstance();
    /**
     * Number of trailing cursor rows marked isLastSend; for example, 3 flags the last three rows.
     */
    private int tailCount = 1;
    
    public int avatarSize = 0;
    
    public long threadId = 0;
    
    /**
     * Transfer percentage per message id. The map is static, so it is shared by every adapter
     * instance, and clearCaches empties it for all of them.
     */
    public static ConcurrentHashMap<Long, Integer> rowStates = new ConcurrentHashMap<Long, Integer>();
    private RoomItem mucRoom;
    
    /**
     * The user's own cached photo, shown on rows drawn as the user's own; when null, the
     * default_portrait drawable is used instead.
     */
    public Drawable defaultAvatar = null;
    
    /**
     * Snapshot of one message for selection and forwarding. Equality compares only messageId and
     * transport, which the contains and remove calls on the selection lists rely on.
     */
    public final class SelectedMessage {
        public long messageId;
        public String transport;
        public String body = "";
        public long date;
        /**
         * threadType holds the item's boxId, subject its msgIds, msgType its attachment status and
         * errorCode its attachment type. buildForwardText and collectSelectedIds read them under
         * these field names.
         */
        public int threadType;
        public String subject;
        public boolean starred;
        public boolean flagged;// 含有位置信息
        public int msgType = 0;
        public int errorCode = -1;
        public MessageItem item;

        /**
         * Reads the row the cursor is on. The MessageItem comes from getItem, so it is taken from
         * itemCache or added to it.
         */
        public SelectedMessage(Cursor cursor) {
            // A cursor that is off its rows gives an empty snapshot with messageId 0 and a null
            // transport.
            if (cursor.isAfterLast() || cursor.isBeforeFirst())
                return;
            messageId = cursor.getLong(columnIndices.idIndex);
            if (columnIndices.transportTypeIndex == -1) {
                transport = "sms";
            } else {
                transport = cursor.getString(columnIndices.transportTypeIndex);
            }
            MessageItem item = getItem(transport, messageId, cursor);
            if (item == null)
                return;
            // body is filled only for plain SMS text: non-empty, attachment type -1, not a feed or
            // comment item, and not protocol youni_center. Every other message keeps body "",
            // which makes buildForwardText skip it and clear its flag, and makes
            // collectSelectedIds list its id.
            if (!TextUtils.isEmpty(item.body)
                    && "sms".equals(transport) && item.getAttachmentType() == -1
                    && !item.isYouniFeed() && !item.isYouniComment()
                    && !(!TextUtils.isEmpty(item.protocol)
                            && "youni_center".equals(item.protocol))
                    ) {
                // Each occurrence of the default emotion text is kept but gets the item's location
                // address in brackets placed in front of it, "[" + address + "]" + emotion text.
                body = item.body.replace(EmotionManager
                        .getDefaultEmotionText(), "["
                        + item.getLocationAddress() + "]"
                        + EmotionManager.getDefaultEmotionText());
            }

            date = item.date;
            threadType = item.boxId;
            subject = item.msgIds;
            flagged = item.hasLocation;
            msgType = item.getAttachmentStatus();
            errorCode = item.getAttachmentType();

            this.item = item;
        }

        /**
         * Builds the snapshot straight from an already-bound MessageItem, as the checkbox
         * listeners do; item must be non-null. Unlike the cursor form, it also sets starred from
         * isYouniFeed.
         */
        public SelectedMessage(long messageId, String transport, MessageItem item) {
            this.messageId = messageId;
            this.transport = transport;
            if ("sms".equals(transport) && item.getAttachmentType() == -1
                    && !item.isYouniFeed() && !item.isYouniComment() 
                    && !(!TextUtils.isEmpty(item.protocol)
                            && "youni_center".equals(item.protocol))
                    && !TextUtils.isEmpty(item.body)) {
                body = item.body.replace(EmotionManager
                        .getDefaultEmotionText(), "["
                        + item.getLocationAddress() + "]"
                        + EmotionManager.getDefaultEmotionText());
            }

            date = item.date;
            threadType = item.boxId;
            starred = item.isYouniFeed();
            subject = item.msgIds;
            flagged = item.hasLocation;
            msgType = item.getAttachmentStatus();
            errorCode = item.getAttachmentType();

            this.item = item;
        }

        /**
         * Two snapshots match when id and transport match, whatever their body or date; transport
         * must be non-null on the receiver.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof SelectedMessage) {
                SelectedMessage rhs = (SelectedMessage) o;
                return messageId == rhs.messageId
                        && transport.equals(rhs.transport);
            }
            return false;
        }
    }

    /**
     * count is stored as maxCount, and addr is passed to every row's bind as myAddress. If
     * useDefaultIndices is false and the cursor is null or empty, columnIndices stays null until
     * swapCursor receives a non-empty cursor. Binding before that point has no indices to read.
     */
    public MessageListAdapter(Context context, Cursor c, boolean useDefaultIndices, 
            int count, int tailCount, ContactPhotoLoader loader, long threadId, String addr, 
            boolean muc) {
        // Passing false for autoRequery means the base adapter does not requery the cursor itself
        // when its content changes.
        super(context, c, false);
        this.context = context;
        maxCount = count;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myAddress = addr;
        avatarSize = 0;
        this.threadId = threadId;
        mucMode = muc;
        
        // Label used in forwarded text for the user's own messages. It is the formatted nickname
        // string when a nickname exists, otherwise the user's own phone number.
        String nickname = PersonInfoManager.getNickName(true);
        if (!TextUtils.isEmpty(nickname)) {
            forwardLabel = this.context.getString(R.string.batch_forwarding_me, nickname);
        } else {
            forwardLabel = AccountUtils.getSelfPhoneNumber();
        }
        
        // The local chat size preference is the default, and a numeric server_fontsize overrides
        // it. Example: a preference of 16 with server "18" gives 18; server "abc" fails to parse
        // and keeps 16; an empty server value keeps 16.
        SharedPreferences pref = ActivityStack.getUiPreferences(this.context);
        int defaultFont = pref
                .getInt("chat_size_name", NotificationSoundDefaults.DEFAULT_CHAT_SIZE);
        String serverFont = AppContext.getPreference("server_fontsize", "");
        int fontInt = defaultFont;
        if(!TextUtils.isEmpty(serverFont)){
            try{
                int fontInt_tmp = Integer.parseInt(serverFont);
                // Both arms yield the parsed value, so any server size that parses wins.
                fontInt = fontInt_tmp == defaultFont    ? defaultFont   : fontInt_tmp;
            }catch(Exception e){
                e.printStackTrace();
                fontInt = defaultFont;
            }
        }
        
        fontSize = fontInt;
        
        Bitmap photo = PersonInfoManager.getCachedPhoto(true);
        if (photo != null) {
            defaultAvatar = new BitmapDrawable(photo);
        }
        
        // accessOrder true makes each get move its entry to the end. removeEldestEntry therefore
        // drops the least recently used item once a put pushes the size past 30, so the 31st
        // distinct message evicts the one untouched longest.
        itemCache = new LinkedHashMap<Long, MessageItem>(10, 1.0f, true) {
            private static final int MAX_CACHE_SIZE = 30;
            @Override
            protected final boolean removeEldestEntry(Map.Entry eldest) {
                return size() > MAX_CACHE_SIZE ? true : false;
            }
        };

        avatarLoader = loader;
        this.tailCount = tailCount;
        multiRecipient = tailCount > 1;
        selectedItems = new ArrayList<SelectedMessage>();
        excludedItems = new ArrayList<SelectedMessage>();
        extraItems = new ArrayList<MessageObject>();

        // Fixed indices assume the cursor was queried with PROJECTION. Otherwise they are resolved
        // by name, and only from a cursor with at least one row.
        if (useDefaultIndices) {
            columnIndices = new ColumnIndices();
        } else if (null != c && c.getCount() > 0) {
            columnIndices = new ColumnIndices(c);
        }
    }
    
    /**
     * Also clears the static rowStates, which drops transfer progress for every adapter instance.
     * positions may still be null here if addItem never ran.
     */
    public final void clearCaches() {
        if (rowStates != null)
            rowStates.clear();
        if (itemCache != null)
            itemCache.clear();
        if (extraItems != null)
            extraItems.clear();
        if (positions != null)
            positions.clear();
    }
    
    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

    public final void setLocked(boolean flag) {
        locked = flag;
    }

    /**
     * Adds an in-memory message that is shown until the cursor holds a matching row. A message
     * whose date equals one already added is ignored. The stored entry is a copy whose messageId
     * is its insertion index at that moment, and the list is re-sorted by date, then by that id.
     */
    public final void addItem(MessageObject item) {
        if (extraItems == null)
            extraItems = new ArrayList<MessageObject>();
        if (positions == null)
            positions = new ArrayList<Long>();

        int size = extraItems.size();
        for (int i = 0; i < size; i++) {
            if (extraItems.get(i).getDate() == item.getDate()) {
                return;
            }
        }

        // For items with a positive sortKey, the caller's own item gets its subject rewritten
        // through MessageExtension.addRecipient before copying, so the caller's object carries the
        // change too.
        if (item.sortKey > 0) {
            String subject = item.getSubject();
            subject = MessageExtension.addRecipient(subject, 1);
            item.setSubject(subject);
        }

        MessageObject tmp = item.copy();
        tmp.setMessageId(extraItems.size());
        extraItems.add(tmp);
        // Placeholder only. positions is not reordered by the sort below, and getCount overwrites
        // every entry before getView reads them.
        positions.add(new Long(-1));

        if (extraItems != null && extraItems.size() > 1) {
            Collections.sort(extraItems, new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    MessageObject left = (MessageObject) arg0;
                    MessageObject right = (MessageObject) arg1;
                    long t0 = left.getDate();
                    long t1 = right.getDate();
                    if (t0 < t1) {
                        return -1;
                    } else if (t0 > t1) {
                        return 1;
                    } else {
                        return left.getMessageId() <= right.getMessageId() ? -1
                                : 1;
                    }
                }
            });
        }
    }

    /**
     * True when some extra item currently sits at list position id, using the positions from the
     * last getCount call.
     */
    public final boolean containsId(int id) {
        if (positions != null) {
            int size = positions.size();
            for (int i = 0; i < size; i++) {
                if (positions.get(i).longValue() == id) {
                    return true;
                }
            }
            return false;
        } else
            return false;
    }
    
    public final List<SelectedMessage> getSelectedItems() {
        return selectedItems;
    }
    
    public final List<SelectedMessage> getExcludedItems() {
        return excludedItems;
    }
    
    /**
     * Returns the selected message only when exactly one is chosen, otherwise null.
     */
    public final SelectedMessage getSingleSelectedItem() {
        SelectedMessage ret = null;
        
        if(batchMode) {
            // In batch mode one row is chosen when all but one are excluded. getCount includes
            // extra items, while the scan below walks only cursor rows.
            if(excludedItems.size() == (getCount() - 1)) {
             // Search the single visible item
                Cursor cursor = getCursor();
                if(null != cursor) {
                    // Rewinds to before the first row so moveToNext visits every row. The cursor
                    // is left past the end; the base adapter repositions it before each bind.
                    cursor.moveToPosition(-1);
                    
                    while(cursor.moveToNext()) {
                        SelectedMessage tmp = new SelectedMessage(cursor);
                        if(!excludedItems.contains(tmp)) {
                            ret = tmp;
                            break;
                        }
                    }
                }
            }
        } else {
            if(selectedItems.size() == 1) {
                ret =  selectedItems.get(0);
            }
        }
        
        return ret;
    }
    
    /**
     * Builds forward text from the chosen messages. Consecutive messages with the same boxId are
     * joined under one sender label, and the result starts with a flag telling whether every
     * chosen message contributed text. content labels boxId 1, and forwardLabel labels any other
     * boxId. Batch mode walks cursor order; otherwise the selection is first sorted by date.
     */
    public final String buildForwardText(String content) {
        boolean flag = true;
        String s = "";
        final String prefix = "youni名片";

        int type = 0;

        if(batchMode) {
            Cursor cursor = getCursor();
            if(null != cursor) {
                cursor.moveToPosition(-1);
                
                while(cursor.moveToNext()) {
                    SelectedMessage tmp = new SelectedMessage(cursor);
                    if(!excludedItems.contains(tmp)) {
                        if (!TextUtils.isEmpty(tmp.body) && !tmp.body.startsWith(prefix) && !tmp.flagged) {
                            if (tmp.threadType == type ) {
                                s = s + tmp.body + "\n";
                            } else {
                                // Batch mode writes the label followed by a full-width colon,
                                // instead of the bracket form used for explicit selections.
                                s = "1".equals(tmp.threadType + "") ? s + content + "："
                                        + tmp.body + "\n" : s + forwardLabel + "："
                                        + tmp.body + "\n";
                                type = tmp.threadType;
                            }
                        } else {
                            // Any chosen message with an empty body, the card prefix or a location
                            // marks the whole result as not fully textual; it is also left out of
                            // the text.
                            flag = false;
                        }
                    }
                }
            }
        } else {
            // Sorted by ascending date so the text reads oldest first, whatever order the boxes
            // were checked in.
            SelectedMessage[] selected = new SelectedMessage[selectedItems
                    .size()];
            selectedItems.toArray(selected);
            int selectedLen = selected.length;// 选中短信的数量
            sortItems(selected, 0, selectedLen);
    
            for (int i = 0; i < selectedLen; ++i) {
                SelectedMessage tmp = selected[i];
                if (!TextUtils.isEmpty(tmp.body) && !tmp.body.startsWith(prefix) && !tmp.flagged) {
                    // type starts at 0, so the first message gets a label unless its boxId is 0.
                    // Example with boxIds 1, 1, 2 and bodies a, b, c: the text is "[content] a\n",
                    // then "b\n" with no label, then "[" + forwardLabel + "] c\n".
                    if (tmp.threadType == type)
                        s = s + tmp.body + "\n";
                    else {
                        s = "1".equals(tmp.threadType + "") ? s + "[" + content
                                + "] " + tmp.body + "\n" : s + "[" + forwardLabel
                                + "] " + tmp.body + "\n";
                        type = tmp.threadType;
                    }
                } else {
                    flag = false;
                }
            }
        }
        // Both markers are five characters, "true " and "false", so the message text always starts
        // at index 5.
        if (flag) {
            s = "true " + s;
        } else
            s = "false" + s;
        return s;
    }

    /**
     * Ids of the chosen messages, in selection order outside batch mode and in cursor order inside
     * it. In batch mode only cursor rows are walked, so no extra item is returned there, and a
     * null cursor yields null.
     */
    public final long[] getSelectedIds() {
        long[] ids = null;
        
        if(!batchMode) {
            int size = selectedItems.size();
            ids = new long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = selectedItems.get(i).messageId;
            }
        } else {
            Cursor cursor = getCursor();
            if(null != cursor) {
                cursor.moveToPosition(-1);
                
                List<Long> list = new ArrayList<Long>();
                
                while(cursor.moveToNext()) {
                    SelectedMessage tmp = new SelectedMessage(cursor);
                    
                    if(!excludedItems.contains(tmp)) {
                        list.add(tmp.messageId);
                    }
                }
                
                int size = list.size();
                ids = new long[size];
                for (int i = 0; i < size; i++) {
                    ids[i] = list.get(i).longValue();
                }
            }
        }
        
        return ids;
    }

    // Quicksort by date over the range [lowerIdx, upperIdx)
    private void sortItems(SelectedMessage[] items, int lowerIdx, int upperIdx) {
        // Sorts in place by ascending date, partitioning around the first element. Example: dates
        // 3, 1, 2 partition to 2, 1, 3 with the pivot at index 2, and the left part then sorts to
        // 1, 2.
        if (lowerIdx >= upperIdx)
            return;
        int i = lowerIdx;
        int j = upperIdx;
        SelectedMessage pivot = items[lowerIdx];
        while (true) {
            do {
                ++i;
            } while (i < upperIdx - 1 && items[i].date < pivot.date);
            do {
                --j;
            } while (j > lowerIdx && items[j].date > pivot.date);
            if (i >= j)
                break;
            SelectedMessage temp = items[i];
            items[i] = items[j];
            items[j] = temp;
        }
        items[lowerIdx] = items[j];
        items[j] = pivot;
        if (lowerIdx < j)
            sortItems(items, lowerIdx, j);
        if (upperIdx <= i)
            return;
        sortItems(items, i, upperIdx);
    }

    public final boolean isBatchMode() {
        return batchMode;
    }

    /**
     * Leaves both lists empty and returns to explicit-selection mode.
     */
    public final void clearSelection() {
        selectedItems.clear();
        excludedItems.clear();
        batchMode = false;
    }

    /**
     * There are three outcomes. In batch mode with exclusions, clearing them selects everything
     * and stays in batch mode. Outside batch mode with every row selected, clearing the list
     * selects nothing. Otherwise batchMode flips; for example, with 2 of 5 rows chosen it turns on
     * with no exclusions, so all 5 count as chosen. button must be a Button.
     */
    public final void toggleSelectAll(View button) {
        if(batchMode) {
            if(!excludedItems.isEmpty()) {
                excludedItems.clear();
                ((Button)button).setText(context.getString(R.string.tab_select_cancel));
                return;
            }
        } else if (selectedItems.size() == getCount()) {
            selectedItems.clear();
            ((Button)button).setText(context.getString(R.string.tab_select_all));
            return;
        }
        
        // Turning batch mode on leaves selectedItems as it was, but the list is not consulted
        // until batch mode ends, which clears it.
        batchMode = !batchMode;
        if(batchMode) {
            excludedItems.clear();      //Ensure no items in excluded set in deselect all mode
            ((Button)button).setText(context.getString(R.string.tab_select_cancel));
        } else {
            selectedItems.clear();      //Ensure no items in selected set in cancel select all mode
            ((Button)button).setText(context.getString(R.string.tab_select_all));
        }
    }
    
    /**
     * Built fresh on each call and not cached, unlike cursor rows.
     */
    private MessageItem createItem(MessageObject item) {
        return new MessageItem(context, item, false);
    }

    /**
     * Binds one cursor row. It resolves the row's MessageItem and decides the time divider,
     * checkbox, avatar and sender label. It then hands the item to MessageListItem.bind and
     * applies the flash state. columnIndices must be set, and the cursor must be on the row being
     * bound.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        boolean showTimeStamp = false;
        MessageListItem listItem;
        long threadId;
        String transportType;
        MessageItem msgItem = null;
        
        System.currentTimeMillis();
        
        if(!(view instanceof MessageListItem))
            return;
        
        listItem = (MessageListItem) view;
        
        // 设置处理事件
        listItem.setHandler(itemHandler);
        // Views are recycled, so the previous row's avatar listener is removed before this row
        // sets its own, or none.
        view.findViewById(R.id.avatar).setOnClickListener(null);

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.message_checkbox);

        if (cursor != null) {
            if (columnIndices.transportTypeIndex == -1) {
                transportType = "sms";
            } else {
                transportType = cursor.getString(columnIndices.transportTypeIndex);
            }
            
            // This local holds the row's message id, not a thread id; the audio check and the
            // flash match compare against it.
            threadId = cursor.getLong(columnIndices.idIndex);
            msgItem = getItem(cursor);
            
            // A MergedCursor decides the divider itself through isHeader; for other cursors, the
            // time gap to the previous row decides.
            if (cursor instanceof MergedCursor) {
                MergedCursor _cursor = (MergedCursor) cursor;
                showTimeStamp = _cursor.isHeader();
            } else if (msgItem != null) {
                // The divider shows when more than 180000 ms (three minutes) separate this row
                // from the previous one, and on the first row. Example: previous 1,000,000 and
                // current 1,200,000 differ by 200,000, so the divider shows.
                if (cursor.moveToPrevious()) {
                    MessageItem previousItem = getItem(cursor);
                    showTimeStamp = previousItem == null ? false : (msgItem.date
                            - previousItem.date) > 180000L;
                } else {
                    showTimeStamp = true;
                }
                
                // Returns to the row being bound, whether or not moveToPrevious succeeded. Later
                // code reads getPosition and the current row, so without this step the flags would
                // be computed for the previous row.
                cursor.moveToNext();
            }
        } else if (extraItems != null && extraItems.size() != 0) {
            // With no cursor, the first extra item is bound with message id -1 and no divider.
            transportType = "sms";
            threadId = -1;
            msgItem = createItem(extraItems.get(0));
            showTimeStamp = false;
        } else {
            return;
        }
        
        if (msgItem != null) {
            boolean showCheckbox = false;

            // The checkbox appears only while the context reports selection mode. It never appears
            // for youni_center, youni_feed or money rows, so those rows cannot be selected from
            // this view.
            if (context instanceof ChatListCallback) {
                showCheckbox = ((ChatListCallback) context).isSelectionMode();
            }
            if (!showCheckbox || "youni_center".equals(msgItem.protocol)
                    || "youni_feed".equals(msgItem.protocol) || null != msgItem.moneyMsgRecord) {
                checkbox.setVisibility(View.GONE);
            } else {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setButtonDrawable(R.drawable.checkbox);
                final MessageItem item = msgItem;
                
                final long id = threadId;
                final String threadType = transportType;
                
                // The listener captures this row's id, transport and item, so a recycled view's
                // checkbox edits the message it currently shows.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SelectedMessage selected = new SelectedMessage(id, threadType, item);
                        // Assumes the adapter's context is an Activity; the select-all button is
                        // looked up there and may be absent.
                        Button selectAllButton = (Button) ((Activity) MessageListAdapter.this.context)
                                .findViewById(R.id.message_batch_check);
                        
                        // In batch mode, checking removes the row from excludedItems and
                        // unchecking adds it once; the label switches to cancel when nothing is
                        // excluded. Outside batch mode, the label switches to cancel when the
                        // selected count equals getCount, which includes extra items.
                        if(batchMode) {
                            if (isChecked) {
                                excludedItems.remove(selected);
                            } else {
                                if(!excludedItems.contains(selected)) {
                                    excludedItems.add(selected);
                                }
                            }
                            
                            if(null != selectAllButton) {
                                if(excludedItems.isEmpty()) {
                                    selectAllButton.setText(R.string.tab_select_cancel);
                                } else {
                                    selectAllButton.setText(R.string.tab_select_all);
                                }
                            }
                        } else {
                            if (isChecked) {
                                if (!selectedItems.contains(selected)) {
                                    selectedItems.add(selected);
                                }
                            } else {
                                selectedItems.remove(selected);
                            }
                            
                            if(null != selectAllButton) {
                                if(selectedItems.size() == getCount()) {
                                    selectAllButton.setText(R.string.tab_select_cancel);
                                } else {
                                    selectAllButton.setText(R.string.tab_select_all);
                                }
                            }
                        }
                    }
                    
                });
                
                // The new listener is installed before the checked state is restored, so
                // setChecked fires this row's listener rather than the previous row's. Its
                // contains-guarded add and remove leave the lists unchanged.
                updateCheckBox(cursor, checkbox);
            }

            // The group flag and names are written onto the cached item on each bind, so they
            // follow the latest setNames call and tailCount.
            msgItem.isGroup = multiRecipient;
            msgItem.groupAddresses = names;
            
            // Rows with attachment type 12 whose id AudioPlayer reports as playing are put back
            // into the playing state when rebound.
            if ((msgItem.getAttachmentType() == 12)
                    && (AudioPlayer.isPlayingMessage(threadId))) {
                msgItem.startMediaPlaying();
            }

            // Progress stored in rowStates is copied onto the item on every bind.
            Integer percentage = rowStates.get(msgItem.msgId);

            if (percentage != null) {
                msgItem.setTransferPercentage(percentage);
            }

            if(cursor != null) {
                // Example: with 10 rows and tailCount 3, positions 7, 8 and 9 are marked
                // isLastSend, and only position 9 gets isLastMessage.
                if(cursor.getPosition() >= (cursor.getCount() - tailCount)) {
                    msgItem.isLastSend = true;
                } else {
                    msgItem.isLastSend = false;
                }
                
                if (cursor.getPosition() == (cursor.getCount() - 1)) {
                    msgItem.isLastMessage = true;
                } else {
                    msgItem.isLastMessage = false;
                }
            }
            
            boolean multi = false;
            
            // boxId 1 rows get the avatar of msgItem.address; all other rows take the self branch
            // below. multi records whether the avatar column is shown and is passed to bind.
            if (msgItem.boxId == 1) {
                multi = true;
                view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                if (mucMode) {
                    view.findViewById(R.id.message_item_address).setVisibility(View.VISIBLE);
                    RoomItem.MemberInfo info = RoomManager.findMember(mucRoom, msgItem.address);
                    long id = 0;
                    if (info != null) {
                        // A member with no positive id who is not an admin falls back to id 0.
                        // Example: memberId 0 and not admin gives 0; memberId 42 gives 42.
                        id = (info.memberId <= 0 && !info.admin) ? 0 : info.memberId;
                        String short_name = info.getShortDisplay();
                        if (!TextUtils.isEmpty(short_name)) {
                            ((TextView) view.findViewById(R.id.message_item_address)).setText(short_name);
                        } else {
                            view.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                        }
                    } else {                        
                        view.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                    }
                    
                    avatarLoader.setPhoto((ImageView) view.findViewById(R.id.avatar), id, avatarSize);
                    final RoomItem.MemberInfo _info = info;
                    // Tapping the avatar opens the member menu in NewMucChatActivity or
                    // ChatHistoryActivity; in other contexts the tap does nothing.
                    view.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (MessageListAdapter.this.context instanceof NewMucChatActivity) {
                                ((NewMucChatActivity) MessageListAdapter.this.context).showAvatarMenu(_info);
                            } else if (MessageListAdapter.this.context instanceof ChatHistoryActivity) {
                                ((ChatHistoryActivity) MessageListAdapter.this.context).showAvatarMenu(_info);
                            }
                        }
                    });
                } else if (!multiRecipient) {
                    
                    view.findViewById(R.id.message_item_address).setVisibility(View.GONE);        
                    // Without mucMode or multiRecipient, the sender is looked up as a contact. Its
                    // id is used when it is positive or when the contact is a robot, otherwise 0.
                    ContactFinder.ContactInfo2 info = ContactFinder.findContact(msgItem.address);
                    
                    long id = 0;
                    if (info != null) {
                        id = (info.id > 0 || info.isRobot) ? info.id : 0;
                    }
                    
                    avatarLoader.setPhoto((ImageView) view.findViewById(R.id.avatar), id, avatarSize);
                    view.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (MessageListAdapter.this.context instanceof ChatActivity) {
                                ((ChatActivity) MessageListAdapter.this.context).onAvatarClicked();
                            }
                        }
                    });
                } else {
                    // With several recipients outside a room, these rows show neither avatar nor
                    // sender label.
                    multi = false;
                    view.findViewById(R.id.avatar).setVisibility(View.GONE);
                    view.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                }
                
            } else {            // Draw Self avatar
                
                // Own rows hide the avatar in the same multi-recipient case; otherwise they show
                // defaultAvatar or the default portrait.
                if (!mucMode && multiRecipient) {
                    multi = false;
                    view.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                    
                    view.findViewById(R.id.avatar).setVisibility(View.GONE);
                } else {
                    multi = true;
                    view.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                    ImageView avatarIv = (ImageView) view.findViewById(R.id.avatar);
                    avatarIv.setVisibility(View.VISIBLE);
                    avatarLoader.cancelLoad(avatarIv);
                    if (defaultAvatar != null) {
                        avatarIv.setImageDrawable(defaultAvatar);
                    } else {
                        avatarIv.setImageResource(R.drawable.default_portrait);
                    }
                }
                
            }
            
            // Show message body
            listItem.bind(msgItem, avatarLoader, avatarCache, myAddress, multi);
            listItem.setHandler(itemHandler);

        }
        // 日期分隔线
        if(showTimeStamp) {
            view.findViewById(R.id.message_list_divider).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.message_list_divider).setVisibility(View.GONE);
        }
        
        // 闪烁效果
        if (highlightId == threadId) {
            // Only the row whose message id equals highlightId takes part in the flash sequence;
            // every other row is unhighlighted.
            switch (flashState) {
            case 1:
                listItem.setSelectedState(true);
                if (timerHandler != null) {
                    // The TimerTask runs on the Timer's own thread, so flashState changes there
                    // and the change is announced with an empty message on timerHandler. When
                    // timerHandler is null no timer is scheduled, so the state stays as it is.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            flashState = 2;
                            timerHandler.sendEmptyMessage(0);
                        }
                    }, 2000);
                }
                break;
            case 2:
                listItem.setSelectedState(false);
                break;
            case 0:
                if (timerHandler != null) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            flashState = 1;
                            timerHandler.sendEmptyMessage(0);
                        }
                    }, 2000);
                }

                break;
            default:
                break;
            }
        } else {
            listItem.setSelectedState(false);
        }
    }
    
    /**
     * Restores the checkbox from the active selection mode. A null cursor, as passed for extra
     * rows, leaves the box unchanged.
     */
    private void updateCheckBox(Cursor cursor, CheckBox checkbox) {
        if (cursor != null) {
            boolean selected = false;
            
            if(batchMode) {
                if(!excludedItems.contains(new SelectedMessage(cursor))) {
                    selected = true;
                }
            } else {
                if (selectedItems.contains(new SelectedMessage(cursor))) {
                    selected = true;
                }
            }
            
            if(selected) {
                checkbox.setChecked(true);
            } else
                checkbox.setChecked(false);
        }
    }

    public final void setItemHandler(Handler handler) {
        itemHandler = handler;
    }

    /**
     * Clears itemCache after notifying, so MessageItems are rebuilt from the cursor on the next
     * bind instead of keeping old values.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        itemCache.clear();
        
        if (null != callback) {
            AdapterCallback current = callback;
        }
    }

    /**
     * Returns cursor rows plus extra items, and reconciles the two on the way. Extra items that
     * now match a cursor row are removed, and the list positions of the rest are recomputed.
     * getView reads the state left by the latest call. The cursor's position moves as a side
     * effect.
     */
    @Override
    public int getCount() {
        int nCursorCount = super.getCount();
        // Walks back from the newest extra item and the last cursor row, both in ascending date
        // order. An extra item newer than the cursor row steps the extra index back; an older one
        // steps the cursor back; equal dates are compared by content.
        if (extraItems.size() != 0) {
            try {
                Cursor c = getCursor();
                if (c != null && c.moveToLast()) {
                    int i = extraItems.size() - 1;
                    while (true) {
                        long t0 = extraItems.get(i).getDate();
                        long t1 = c.getLong(columnIndices.dateIndex);
                        if (t0 == t1) {
                            String body_m = extraItems.get(i).getBody();
                            String body_c = c.getString(columnIndices.bodyIndex);
                            String url_m = extraItems.get(i).getSubject();
                            String url_c = c.getString(columnIndices.subjectIndex);
                            // Equal dates count as a match when the bodies are equal, or when both
                            // carry the same subject and the cursor's subject contains "." or
                            // "resource_id". Example: extras at 100 and 200 with the last cursor
                            // row at 200 and equal bodies removes the 200 extra; the 100 extra
                            // then walks the cursor back.
                            if (body_c.equals(body_m)
                                    || url_c != null && (url_c.contains(".")||url_c.contains("resource_id"))
                                    && url_c.equals(url_m)) {
                                extraItems.remove(i);
                                positions.remove(i);
                            }

                            i--;
                            if (i == -1) {
                                break;
                            }
                        } else if (t0 > t1) {
                            i--;
                            if (i == -1) {
                                break;
                            }
                        } else if (!c.moveToPrevious()) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reconciling is logged, and the remaining extra items stay in
                // place.
                e.printStackTrace();
            }
        }

        if (extraItems != null) {
            int size = extraItems.size();
            if (size != 0) {
                Cursor cursor = getCursor();
                int size1 = 0;
                if (cursor != null) {
                    size1 = cursor.getCount();
                    if (size1 != 0) {
                        cursor.moveToLast();
                    }
                }

                // For each extra item from newest to oldest, the cursor keeps moving back until it
                // reaches a row no newer than the item. The item goes right after that row,
                // shifted by the i older extra items that come before it.
                for (int i = size - 1; i >= 0; i--) {
                    boolean insert = false;
                    if (size1 != 0) {
                        do {
                            if (extraItems.get(i).getDate() >= cursor
                                    .getLong(columnIndices.dateIndex)) {
                                // Example: cursor dates 10, 20, 30 and extras 15, 35. The 35 extra
                                // stops at row 2 and gets 2 + 1 + 1 = 4; the 15 extra walks back
                                // to row 0 and gets 0 + 1 + 0 = 1. The combined list is 10, 15,
                                // 20, 30, 35 with extras at 1 and 4.
                                positions.set(i, new Long(cursor.getPosition() + 1 + i));
                                insert = true;
                                break;
                            }
                        } while (cursor.moveToPrevious());
                    }
                    // Extra items older than every cursor row take list positions 0 to i in order;
                    // with an empty cursor, that applies to all of them.
                    if (!insert) {
                        for (int j = 0; j <= i; j++) {
                            positions.set(j, new Long(j));
                        }
                        break;
                    }
                }
            }
        }

        // In the example above this returns 3 + 2 = 5.
        return extraItems != null ? nCursorCount + extraItems.size()
                : nCursorCount;

    }

    /**
     * A position taken by an extra item gets a freshly inflated, fully bound row. Every other
     * position is mapped back to its cursor row and handed to the base adapter, which reuses views
     * and calls bindView.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int size;
        boolean insert = false;
        int j = -1;
        
        if (positions != null && (size = positions.size()) > 0) {
            int id;
            int i = 0;
            
            for (; i < size; i++) {
                if (positions.get(i).longValue() == position) {
                    insert = true;
                    break;
                }
            }
            j = i;
            
            // Subtracts one for each extra item placed before this position. The loop stops at the
            // first later one because positions ascend with date. Example: with extras at 1 and 4,
            // list position 3 maps to cursor row 2.
            if (!insert) {
                id = position;
                for (i = 0; i < size
                        && positions.get(i).longValue() < id; i++) {
                    position--;
                }
            }
            
        }

        View v = null;
        
        if (!insert) {
            v = super.getView(position, view, parent);
        } else {
            // Extra rows never reuse convertView and bind with no cursor, so the divider logic and
            // cursor-based flags such as isLastSend do not apply to them.
            v = newView(context, null, parent);
            Context context = this.context;
            System.currentTimeMillis();
            if(!(v instanceof MessageListItem))
                return v;
            MessageListItem listItem = (MessageListItem) v;
            
            // 设置处理事件
            listItem.setHandler(itemHandler);
            v.findViewById(R.id.avatar).setOnClickListener(null);

            MessageItem msgItem = null; 
            // j is the matching index into extraItems, which runs parallel to positions.
            if (extraItems != null && extraItems.size() > j) {
                msgItem = createItem(extraItems.get(j));
            } else {
                return v;
            }

            CheckBox checkbox = (CheckBox) v.findViewById(R.id.message_checkbox);

            if (msgItem != null) {
                boolean showCheckbox = false;

                if (context instanceof ChatListCallback) {
                    showCheckbox = ((ChatListCallback) context).isSelectionMode();
                }
                if (!showCheckbox) {
                    checkbox.setVisibility(View.GONE);
                } else {
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setButtonDrawable(R.drawable.checkbox);
                    final MessageItem item = msgItem;
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // Every extra row is recorded as id -1 with transport sms, so under
                            // equals all extra rows count as the same selected message.
                            SelectedMessage selected = new SelectedMessage(-1, "sms", item);
                            Button selectAllButton = (Button) ((Activity) context).findViewById(R.id.message_batch_check);
                            if(batchMode) {
                                if (isChecked) {
                                    excludedItems.remove(selected);
                                } else {
                                    if(!excludedItems.contains(selected)) {
                                        excludedItems.add(selected);
                                    }
                                }
                                
                                if(null != selectAllButton) {
                                    if(excludedItems.isEmpty()) {
                                        selectAllButton.setText(R.string.tab_select_cancel);
                                    } else {
                                        selectAllButton.setText(R.string.tab_select_all);
                                    }
                                }
                            } else {
                                if (isChecked) {
                                    if (!selectedItems.contains(selected)) {
                                        selectedItems.add(selected);
                                    }
                                } else {
                                    selectedItems.remove(selected);
                                }
                                
                                if(null != selectAllButton) {
                                    if(selectedItems.size() == getCount()) {
                                        selectAllButton.setText(R.string.tab_select_cancel);
                                    } else {
                                        selectAllButton.setText(R.string.tab_select_all);
                                    }
                                }
                            }
                        }
                    });
                    updateCheckBox(null, checkbox);
                }

                msgItem.isGroup = multiRecipient;
                msgItem.groupAddresses = names;
                
                // Extra rows are checked against AudioPlayer with id -1.
                if ((msgItem.getAttachmentType() == 12)
                        && (AudioPlayer.isPlayingMessage(-1L))) {
                    msgItem.startMediaPlaying();
                }

                Integer percentage = rowStates.get(msgItem.msgId);

                if (percentage != null) {
                    msgItem.setTransferPercentage(percentage);
                }

                // Show message body
                boolean multi = false;
                if (msgItem.boxId == 1) {
                    if (mucMode) {
                        multi = true;
                        ImageView avatarIv = (ImageView) v.findViewById(R.id.avatar);
                        avatarIv.setVisibility(View.VISIBLE);
                        
                        RoomItem.MemberInfo info = RoomManager.findMember(mucRoom, msgItem.address);
                        long id = 0;
                        if (info != null) {  // A member or owner ?           
                            id = (info.memberId <= 0 && !info.admin) ? 0 : info.memberId;
                            String short_name = info.getShortDisplay();
                            if (!TextUtils.isEmpty(short_name)) {
                                ((TextView) v.findViewById(R.id.message_item_address)).setText(short_name);
                            } else {
                                v.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                            }
                        } else {                        
                            v.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                        }
                        
                        avatarLoader.setPhoto(avatarIv, id, avatarSize);
                        final RoomItem.MemberInfo _info = info;
                        v.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (context instanceof NewMucChatActivity) {
                                    ((NewMucChatActivity)context).showAvatarMenu(_info);
                                } else if (context instanceof ChatHistoryActivity) {
                                    ((ChatHistoryActivity)context).showAvatarMenu(_info);
                                }
                            }
                        });
                    } else if (!multiRecipient) {
                        v.findViewById(R.id.message_item_address).setVisibility(View.GONE);        
                        ContactFinder.ContactInfo2 info = ContactFinder.findContact(msgItem.address);
                        long id = 0;
                        if (info != null) {
                            id = (info.id > 0 || info.isRobot) ? info.id : 0;
                        }
                        avatarLoader.setPhoto((ImageView) v.findViewById(R.id.avatar), id, avatarSize);
                        v.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (context instanceof ChatActivity) {
                                    ((ChatActivity) context).onAvatarClicked();
                                }
                            }
                        });
                    } else {
                        multi = false;
                        v.findViewById(R.id.avatar).setVisibility(View.GONE);
                        v.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                    }
                } else {
                    if (!mucMode && multiRecipient) {
                        multi = false;
                        
                        v.findViewById(R.id.avatar).setVisibility(View.GONE);
                        v.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                    } else {
                            multi = true;
                            v.findViewById(R.id.message_item_address).setVisibility(View.GONE);
                            v.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                            if (defaultAvatar != null) {
                               ((ImageView) v.findViewById(R.id.avatar)).setImageDrawable(defaultAvatar);
                            } else {
                               ((ImageView) v.findViewById(R.id.avatar)).setImageResource(R.drawable.default_portrait);
                            }
                    }
                }
                listItem.bind(msgItem, avatarLoader, avatarCache, myAddress, multi);
                listItem.setHandler(itemHandler);
                
                v.findViewById(R.id.message_list_divider).setVisibility(View.GONE);
            }
            // 闪烁效果
            if (highlightId != -1) {
                if (highlightId == -1) {
                    switch (flashState) {
                    case 1:
                        listItem.setSelectedState(true);
                        if (timerHandler != null) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    flashState = 2;
                                    timerHandler.sendEmptyMessage(0);
                                }
                            }, 2000);
                        }
                        break;
                    case 2:
                        listItem.setSelectedState(false);
                        break;
                    case 0:
                        if (timerHandler != null) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    flashState = 1;
                                    timerHandler.sendEmptyMessage(0);
                                }
                            }, 2000);
                        }

                        break;
                    default:
                        break;
                    }
                } else {
                    listItem.setSelectedState(false);
                }
            } else {
                listItem.setSelectedState(false);
            }
        }
        return v;
    }

    /**
     * Every row view comes from the message_list_item layout, whose root must be a
     * MessageListItem, and is sized with the font chosen in the constructor. The cursor argument
     * is not read, so getView can pass null.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View newItem = inflater.inflate(R.layout.message_list_item, parent, false);
        {
            ((MessageListItem)newItem).setTextSize(fontSize);
        }
        return newItem;
    }

    /**
     * Returns null instead of throwing when the row's type or id cannot be read.
     */
    public final MessageItem getItem(Cursor cursor) {
        String type;
        long msgId;
        try {
            type = columnIndices.transportTypeIndex == -1 ? "sms" : 
                cursor.getString(columnIndices.transportTypeIndex);
            msgId = cursor.getLong(columnIndices.idIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return getItem(type, msgId, cursor);
    }
    
    /**
     * Checks the cache first. On a miss it builds a MessageItem from the cursor's current row, so
     * the cursor must already be on the row for type and msgId. A miss with no cursor, or an
     * MmsException while building, returns null and caches nothing.
     */
    public final MessageItem getItem(String type, long msgId,
            Cursor cursor) {
        MessageItem item = null;
        long key = cacheKey(type, msgId);
        item = itemCache.get(key);
        if (item == null) {
            if (cursor == null)
                return null;
            try {
                item = new MessageItem(context, type, cursor,
                        columnIndices);
                // The key comes from the built item's own type and id, so later lookups hit only
                // when those match what callers pass in.
                itemCache.put(cacheKey(item.type, item.msgId), item);
            } catch (MmsException e) {
                e.getMessage();
                return null;
            }
        }

        return item;
    }

    /**
     * Keeps the two id spaces apart: SMS ids keep their sign and MMS ids are negated, so SMS 7 and
     * MMS 7 map to 7 and -7.
     */
    private static long cacheKey(String type, long msgId) {
        long key = msgId;
        if (type != null && type.equals("mms")) {
            key = -msgId;
        }
        return key;
    }

    /**
     * A closed cursor is replaced with null, leaving the list empty, rather than being installed.
     * Column indices are resolved once, from the first non-empty cursor, and reused for every
     * later cursor.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null && cursor.isClosed()) {
            return super.swapCursor(null);
        }
        if (columnIndices == null && cursor != null && cursor.getCount() > 0) {
            columnIndices = new ColumnIndices(cursor);
        }
        return super.swapCursor(cursor);
    }

    /**
     * Classifies the chosen messages and returns 0, 1, 2 or 3. Value 1 is added for any non-SMS
     * message, value 2 for SMS rows rejected by the attachment checks below, and 3 means both.
     * Example: an MMS then an SMS with attachment status 5 moves the code 0 → 1 → 3. SMS rows that
     * pass the checks and have an empty body, the card prefix or a location add their id to ids.
     */
    public final int collectSelectedIds(ArrayList<String> ids) {
        SelectedMessage[] arraydata = null;
        int size = 0;
        int type = 0;
        
        if(batchMode) {
            Cursor cursor = getCursor();
            if(null != cursor) {
                cursor.moveToPosition(-1);
                
                while(cursor.moveToNext()) {
                    SelectedMessage tmp = new SelectedMessage(cursor);
                    
                    if(!excludedItems.contains(tmp)) {
                        if (!tmp.transport.equals("sms")) {
                            if (type == 0) {
                                type = 1;
                            } else if (type == 2) {
                                type = 3;
                            }
                        } else {
                            // Batch mode: status 0 with attachment type 15 adds value 2 and is
                            // skipped. Status 0 with any other type falls through to the -1, 11
                            // and 15 cases, which go on to the id check. Any other status adds
                            // value 2 and is skipped.
                            switch (tmp.msgType) {
                            case 0:
                                if (tmp.errorCode == 15) {
                                    if (type == 0) {
                                        type = 2;
                                    } else if (type == 1) {
                                        type = 3;
                                    }
                                    
                                    continue;
                                }
        
                            case -1:
                            case 11:
                            case 15:
                                break;
                            default:
                                if (type == 0) {
                                    type = 2;
                                } else if (type == 1) {
                                    type = 3;
                                }
        
                                continue;
                            }
        
                            if (TextUtils.isEmpty(tmp.body)
                                    || tmp.body.startsWith("youni名片")
                                    || tmp.flagged) {
                                ids.add(String.valueOf(tmp.messageId));
                            }
                        }
                    }
                }
            }
        }
        else {
            arraydata = new SelectedMessage[selectedItems.size()];
            selectedItems.toArray(arraydata);
            size = arraydata.length;
            // Sorted by date, so ids are added oldest first.
            sortItems(arraydata, 0, size);
            
            for (int i = 0; i < size; i++) {
                SelectedMessage tmp = arraydata[i];
                
                if (!tmp.transport.equals("sms"))
                {
                    if (type == 0) {
                        type = 1;
                    } else if (type == 2) {
                        type = 3;
                    }
                    
                    continue;
                }
                
                // Here status -1 or 0 with attachment type 15 adds value 2 and is skipped.
                // Statuses 11 and 15, and -1 or 0 with any other type, go on to the id check. Any
                // other status adds value 2 and is skipped.
                switch (tmp.msgType) {
                case -1:
                case 0:
                    if (tmp.errorCode == 15) {
                        if (type == 0) {
                            type = 2;
                        } else if (type == 1) {
                            type = 3;
                        }
                        
                        continue;
                    }
                    break;

                case 11:
                case 15:
                    break;
                default:
                    if (type == 0) {
                        type = 2;
                    } else if (type == 1) {
                        type = 3;
                    }

                    continue;
                }

                if (TextUtils.isEmpty(tmp.body)
                        || tmp.body.startsWith("youni名片") || tmp.flagged) {
                    ids.add(String.valueOf(tmp.messageId));
                }
            }
        }
        
        // Any non-zero code refreshes the list, which also empties itemCache.
        if (type != 0)
            notifyDataSetChanged();

        return type;
    }

    public final void setNames(String[] groups) {
        names = groups;
    }

    /**
     * Passed unchanged to every MessageListItem.bind call.
     */
    public final void setAvatarCache(AvatarLoader cache) {
        avatarCache = cache;
    }

    /**
     * Room whose members supply sender names and avatars for incoming rows in mucMode; while it is
     * unset, RoomManager.findMember receives null.
     */
    public final void setMucRoom(RoomItem item){
        mucRoom = item;
    }
}
