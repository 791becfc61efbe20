/*
 * Binds rows of a contact cursor into list items, where each row is either a group chat room (its
 * address has the MUC domain) or a person. Room rows take their avatar, display name, owner and
 * online marker from RoomManager. Person rows read name, address, signature, talk flag and status
 * from fixed cursor columns, then set photo, search highlighting, presence icons and invite
 * controls. With a ContactsActivity host the adapter also draws section letter headers and, as the
 * list's scroll listener, pauses photo loading during flings and flashes the top row's first
 * letter in a toast that a Handler hides 300 ms after the last change.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 联系人列表的适配器
public final class ContactListAdapter extends CursorAdapter implements Handler.Callback, AbsListView.OnScrollListener {
    /**
     * Host context. RoomSettingClickListener reads it to start the settings screen. When it is a
     * ContactsActivity, search keywords, section headers and the scroll toast are turned on.
     */
    Context context;

    /**
     * Created on the first room row and reused for all later room rows.
     */
    private AvatarLoader avatarLoader;
    /**
     * Loads person photos. bindView cancels its pending load on room rows, and
     * onScrollStateChanged pauses it during flings.
     */
    private ContactPhotoLoader contactDataSource;
    private MessageSender contactManager;
    private List<ContactsAdapter.SelectedContact> selectedContacts;

    /**
     * Chooses the detail line for person rows: the signature when true, the address when false.
     */
    private boolean showSignature = false;
    private boolean scrollEnabledFlag = false;
    /**
     * Gate for the scroll letter toast in onScroll; only enableScrollLetter sets it.
     */
    private boolean scrollLetterEnabled = false;
    /**
     * The handler and the three toast views below are set only when the context is a
     * ContactsActivity, and onScroll needs all of them.
     */
    private Handler handler;
    private ViewGroup toastContainer;
    private TextView toastText;
    private ImageView toastImage;

    /**
     * Last first-visible row and letter handled by onScroll, so repeated callbacks for the same
     * row or letter do nothing. -1 and the empty string mean none yet, which is what
     * resetScrollState restores.
     */
    private int lastScrollPosition = -1;
    private String lastScrollLetter = "";
    /**
     * True only while the list is flinging, as set by onScrollStateChanged.
     */
    private boolean isScrolling = false;

    /**
     * Header style. 1 puts a letter title on the first row of each section, 8 puts "#" on row 0
     * only, and any other value leaves the letter view untouched.
     */
    private int listMode = -1;
    /**
     * Passed unchanged to InviteHelper.sendInvite; stays -1 until setInvitePosition is called.
     */
    private int invitePosition = -1;
    /**
     * Token for the toast hide message. Each letter change sends a message whose what is the
     * incremented count, and handleMessage hides the toast only for the newest one.
     */
    private int scrollMessageCount = 0;
    
    /**
     * Groups the row views for one bind. A new holder is built on every bindView call and is not
     * stored on the view.
     */
    private static final class ContactViewHolder {
        private ImageView photo;
        private TextView name;
        private View signatureIcon;
        private TextView detail;
        private View invite;
    }

    /**
     * Delegates with a null cursor and list mode -1, so no letter headers are drawn and a cursor
     * must be supplied later.
     */
    public ContactListAdapter(Context context, Cursor c, ContactPhotoLoader dataSource) {
        this(context, null, dataSource, -1);
    }

    public ContactListAdapter(Context context, Cursor c, ContactPhotoLoader dataSource, int listMode) {
        // autoRequery is false, so the adapter does not requery the cursor by itself when the
        // content changes.
        super(context, c, false);
        this.context = context;
        this.contactDataSource = dataSource;
        this.contactManager = MessageSender.getInstance();
        this.selectedContacts = new ArrayList<ContactsAdapter.SelectedContact>();
        
        if (this.context instanceof ContactsActivity) {
            handler = new Handler(this);
            toastContainer = (ViewGroup) ((ContactsActivity) this.context).findViewById(R.id.toast_container);
            toastText = (TextView) toastContainer.findViewById(R.id.toast_text);
            toastImage = (ImageView) toastContainer.findViewById(R.id.toast_image);
        }
        
        this.listMode = listMode;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.item_list_contacts, parent, false);
        return v;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
    	
    	// Column 3 is the address: a room JID or a person's number. Person rows also read column 1
    	// (passed to the photo loader), 2 name, 4 talk flag, 5 signature and 6 status type.
    	final String address = cursor.getString(3);
        
        String keyword = null;
        if (this.context instanceof ContactsActivity) {
        	
        	keyword = ((ContactsActivity) this.context).getSearchKeyword();
        
            TextView letter = (TextView) view.findViewById(R.id.letter);
            
            // The cursor position is the list row index, which is compared with the section start
            // indexes below.
            int position = cursor.getPosition();
            
        	DebugLog.trace();
        	if (listMode == 1) {
        		// 按首字母分组时，在每组的第一项显示字母标题
	            boolean isFirstLetter = false;
	            int firstTypeId = -1;
	            ContactsActivity c = (ContactsActivity) this.context;
	            
	            // Title views
	            final int[] sections = c.getSectionIndexes();
	            
	            final int section_length = sections.length;
	            DebugLog.trace();
	            // No titles are drawn while searching: isFirstLetter stays false, so the letter
	            // view is hidden.
	            if (!c.isSearching()) {
	                // sections[i] is the first row of section i, and the scan starts at 1, so
	                // section 0 gets no title. If several sections start at the same row, the last
	                // one wins, e.g. sections {0,0,3,3,5} at row 3 ends with firstTypeId 3. The
	                // scan stops at the first section that starts after this row.
	                for (int i = 1; i < section_length; i++) {
	
	                    if (position == sections[i]) {
	                        
	                    	isFirstLetter = true;
	                        firstTypeId = i;
	                        if (i == (section_length - 1)
	                                || position != sections[i + 1]) {
	                            break;
	                        }
	                    }
	
	                    if (position < sections[i]) {
	                        // if it is outflow of the list, end
	                        break;
	                    }
	                }
	            }
	            
	            DebugLog.trace();
	            if (isFirstLetter == true) {
	
	                letter.setVisibility(View.VISIBLE);
	                
	                if (firstTypeId != 0) {
	                    
	                	// Section 27 shows "#". Sections 1 to 26 map to 'A' to 'Z' by adding 64,
	                	// e.g. section 3 becomes char 67, 'C'.
	                	if(firstTypeId == 27) {
	                    
	                		letter.setText("#");
	                    } else {
	                        
	                    	firstTypeId +=65;
	                        letter.setText("" + (char)(firstTypeId - 1));
	                    }
	                }
	            } else {
	            	
	                letter.setVisibility(View.GONE);
	            }
            
        	} else if (listMode == 8) {
        		// 只在第一项显示#
        		if (position == 0) {
        			letter.setVisibility(View.VISIBLE);
        			letter.setText("#");
        		} else {
        			letter.setVisibility(View.GONE);
        		}
        	}

        	DebugLog.trace();
        }

        // Hidden first so a recycled row does not keep the invite area from an earlier binding.
        view.findViewById(R.id.contact_invite).setVisibility(View.GONE);
        
        // 群聊房间不走以下流程
        if (MucHelper.hasMucDomain(address)) {
            
        	final String muc_jid = address;
            final RoomItem info = RoomManager.getRoom(muc_jid);
            // If the room is unknown, the recycled row's photo, name, detail and click handler are
            // cleared and binding stops here.
            if (info == null) {
                final ImageView emptyPhoto = (ImageView) view.findViewById(R.id.contact_photo);
                contactDataSource.cancelLoad(emptyPhoto);
                AvatarLoader.cancelLoad(emptyPhoto);
                emptyPhoto.setImageDrawable(null);
                emptyPhoto.setOnClickListener(null);
                ((TextView) view.findViewById(R.id.contact_name)).setText("");
                ((TextView) view.findViewById(R.id.contact_detail)).setText("");
                return;
            }

            // This branch sets every view it uses, because the same row view may have shown a
            // person before.
            final ContactViewHolder holder = new ContactViewHolder();
            holder.photo = (ImageView) view.findViewById(R.id.contact_photo);
            holder.name = (TextView) view.findViewById(R.id.contact_name);
            holder.signatureIcon = view.findViewById(R.id.contact_sig_icn);
            holder.detail = (TextView) view.findViewById(R.id.contact_detail);
            holder.invite = (View) view.findViewById(R.id.contact_invite);
            
            holder.invite.setVisibility(View.GONE);
            
            // Cancels any person photo load still aimed at this recycled ImageView, so it cannot
            // overwrite the room avatar.
            contactDataSource.cancelLoad(holder.photo);
            if (avatarLoader == null) {
            	avatarLoader = new AvatarLoader(context);
            }
            avatarLoader.loadAvatarWithFallback(info.roomJid, info.extraData, holder.photo);
            holder.photo.setOnClickListener(new RoomSettingClickListener(this, info));
            
            final String roomName = info.getDisplayName(this.context);
            holder.name.setText(roomName);

            String keystr = null;
            if (this.context instanceof ContactsActivity) {
            	keystr = ((ContactsActivity) this.context).getSearchKeyword();
            }

            // Search highlighting. If the cursor has a pinyin_array column, the pinyin syllables
            // and their matched lengths come from the cursor extras. Otherwise the keyword is
            // matched directly in the name.
            if (!TextUtils.isEmpty(keystr)) {
            	
            	List<String> cols = Arrays.asList(cursor.getColumnNames()); 
            	if(cols.contains("pinyin_array")) {
                
            		Bundle extras = cursor.getExtras();
	                ArrayList<String> pinyinArray = extras.getStringArrayList("pinyin_array");
	                ArrayList<Integer> matchedLenArray = extras.getIntegerArrayList("matched_len");
	
	                // The pinyin form is used only when both extras lists exist and the first
	                // pinyin entry differs from the shown name; otherwise the keyword is
	                // highlighted in the name.
	                if (pinyinArray != null && matchedLenArray != null
	                		&& !pinyinArray.get(0).equals(roomName)) {
	                    highlightPinyinMatch(holder.name, roomName, pinyinArray, matchedLenArray);
	                } else {
	                    highlightMatch(holder.name, roomName, keystr);
	                }
            	} else {
                	
            		highlightMatch(holder.name, roomName, keystr);
                }
            }

            // 显示群房间owner
            if (info.owner == null || info.owner.length() == 0) {
                holder.detail.setText("");
            } else {
                String nick = "";
                // If the owner is the own account number the detail shows the localized self
                // label; otherwise it shows the member's nickname from RoomManager.
                if (info.owner.equals(AccountUtils.getSelfPhoneNumber())) {
                    // 自己
                	nick = this.context.getString(R.string.user_info_self);
                } else {
                	nick = RoomManager.getMember(info.owner).getNickname();
                }
                holder.detail.setText(this.context.getString(R.string.muc_rooms_owner, nick));
            }
            holder.signatureIcon.setVisibility(View.GONE); // never show this icon

            // For rooms the online marker only shows whether the network API is ready.
            ServiceProxy np = ((AppContext) (context.getApplicationContext())).getNetworkApi();
            if (np != null && np.isReady()) {
                view.findViewById(R.id.contact_online_btn).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.contact_online_btn))
                        .setImageResource(R.drawable.youni_online);
            } else { 
                view.findViewById(R.id.contact_online_btn).setVisibility(View.GONE);
            }
            
            // webyouni online icon
            view.findViewById(R.id.webyouni_online_iv).setVisibility(View.GONE);
        } else {
            final String name;
            // Addresses starting with "krobot" get a fixed localized robot name instead of column
            // 2, and further down a fixed service text in the detail line.
            if (address != null && address.startsWith("krobot")) {
            	name = context.getString(R.string.youni_robot);
            } else {
            	name = cursor.getString(2);
            }
    
            // Put the name in the list item view
            final ContactViewHolder holder = new ContactViewHolder();
            holder.photo = (ImageView) view.findViewById(R.id.contact_photo);
            holder.name = (TextView) view.findViewById(R.id.contact_name);
            holder.signatureIcon = view.findViewById(R.id.contact_sig_icn);
            holder.detail = (TextView) view.findViewById(R.id.contact_detail);
            holder.invite = (View) view.findViewById(R.id.contact_invite);
    
            // Cancels any room avatar load on this recycled view so it cannot overwrite the person
            // photo.
            AvatarLoader.cancelLoad(holder.photo);
    
            contactDataSource.setPhoto(holder.photo, cursor.getInt(1), 0);
            holder.name.setText(name);
    
            // Same highlighting choice as the room branch: pinyin form from the cursor extras,
            // else a direct keyword match in the name.
            if (!TextUtils.isEmpty(keyword)) {
            	List<String> cols = Arrays.asList(cursor.getColumnNames()); 
            	if(cols.contains("pinyin_array")) {
	                Bundle extras = cursor.getExtras();
	                ArrayList<String> pinyinArray = extras.getStringArrayList("pinyin_array");
	                ArrayList<Integer> matchedLenArray = extras.getIntegerArrayList("matched_len");
	                if (pinyinArray != null && matchedLenArray != null && !pinyinArray.get(0).equals(name)) {
	                    highlightPinyinMatch(holder.name, name, pinyinArray, matchedLenArray);
	                } else {
	                	highlightMatch(holder.name, name, keyword);
	                }
            	} else {
            		highlightMatch(holder.name, name, keyword);
            	}
            }
    
            if (showSignature) {
            	// 显示个签
                holder.signatureIcon.setVisibility(View.VISIBLE);
    
                // Column 5 is the signature. Robot rows replace it with the service text, and the
                // keyword is highlighted only in a non-null signature.
                String signature = cursor.getString(5);
                holder.detail.setText(signature);
    
                if (address.startsWith("krobot")) {
                	holder.detail.setText(this.context.getString(R.string.youni_online_service));
                } else if (!TextUtils.isEmpty(keyword) && signature != null) {
                    highlightMatch(holder.detail, signature, keyword);
                }
                
            } else {
            	// 不显示个签
                holder.signatureIcon.setVisibility(View.GONE);
                
                if (address.startsWith("krobot")) {
                	holder.detail.setText(this.context.getString(R.string.youni_online_service));
                } else {
                	// Without signatures the detail shows the address, highlighted by the search
                	// keyword.
                	holder.detail.setText(address);
                    if (!TextUtils.isEmpty(keyword)) {
                        highlightMatch(holder.detail, address, keyword);
                    }
                }
            }
    
            // A nonzero column 4 marks a talk contact. A column 6 status above 0 counts as online
            // for the icons and the invite logic below.
            int isTalkContact = cursor.getInt(4);
            boolean isTalkFlag = (isTalkContact != 0);
            
            final int status_type = cursor.getInt(6);
            
            // Both presence icons start hidden on each bind so recycled rows lose stale icons.
            // They are shown again only when the network API is ready.
            view.findViewById(R.id.webyouni_online_iv).setVisibility(View.GONE);
            view.findViewById(R.id.contact_online_btn).setVisibility(View.GONE);
            
            ServiceProxy np = ((AppContext) AppContext.getInstance()).getNetworkApi();
            if (np != null && np.isReady()) {
            	
                if (status_type > 0) {
                	
                	// Web presence adds its own icon next to the normal online marker.
                	if (StatusManager.isWebOnline(status_type)) {      // webyouni online
                		view.findViewById(R.id.webyouni_online_iv).setVisibility(View.VISIBLE);
                	}
                	
                    view.findViewById(R.id.contact_online_btn).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.contact_online_btn))
                            .setImageResource(R.drawable.youni_online);
                } else if (isTalkFlag && UserStatusUtils.isNonContact(np, address, false)) {
                	// Yellow offline marker: a talk contact with status 0 for whom
                	// UserStatusUtils.isNonContact returns true.
                	view.findViewById(R.id.contact_online_btn).setVisibility(View.VISIBLE);
                	((ImageView) view.findViewById(R.id.contact_online_btn))
                    	.setImageResource(R.drawable.youni_offline_yellow);
                }
            }
    
            final View inviteView = holder.invite;
    
            // Invite controls are set only for non-talk or runoff users with status 0. An existing
            // invite record of type "1" shows the invited label instead of the button.
            if ((!isTalkFlag || ContactManager.isRunoffUser(address)) && status_type == 0) {
            	
            	if (InviteHelper.hasInviteRecord(this.context, address, "1")) {
                    inviteView.findViewById(R.id.contact_invite_btn).setVisibility(View.GONE);
                    inviteView.findViewById(R.id.contact_invited).setVisibility(View.VISIBLE);
                } else {
                	
                	inviteView.findViewById(R.id.contact_invited).setVisibility(View.GONE);
                    final View inviteBtn = inviteView.findViewById(R.id.contact_invite_btn);
                    inviteBtn.setVisibility(View.VISIBLE);
                    // The listener captures this bind's address and invite view; a later rebind of
                    // the row replaces it.
                    inviteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            inviteContact(address, inviteView);
                        }
                    });
                }
            }
            
            inviteView.setVisibility(View.GONE);
            
            // The photo opens UserInfoWallActivity with "name" and "mobile" extras; for krobot
            // addresses the name is the robot label.
            holder.photo.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public final void onClick(View v) {
            		final Intent intent = new Intent(ContactListAdapter.this.context, UserInfoWallActivity.class);
            		intent.putExtra("name", name);
            		intent.putExtra("mobile", address);
            		
            		ContactListAdapter.this.context.startActivity(intent);
            	}
            });
        }
    }

    /**
     * Switches person rows to show signatures; rows bound later use the signature layout.
     */
    public final void enableSignature(boolean b) {
        showSignature = true;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Photo loading pauses only while flinging. Touch scrolling and idle both resume it, so
        // photos still load during a slow drag.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
        	contactDataSource.pause();
            isScrolling = true;
        } else {
        	contactDataSource.resume();
            isScrolling = false;
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        // Runs only when enabled, rows are visible, the list is flinging and the first visible row
        // has changed since the last call.
        if (!scrollLetterEnabled)
            return;

        if (visibleItemCount == 0) {
            return;
        }

        if (!isScrolling) {
            return;
        }

        if (lastScrollPosition == firstVisibleItem)
            return;

        lastScrollPosition = firstVisibleItem;

        // For a CursorAdapter the item is the shared cursor moved to that row, so column 2 gives
        // the name of the top row.
        Object item = view.getItemAtPosition(firstVisibleItem);
        if (item != null && item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            String sortName = cursor.getString(2);
            if (TextUtils.isEmpty(sortName)) {
                return;
            }

            // The letter is the whole first code point: two chars for a supplementary character (a
            // surrogate pair), one otherwise, e.g. "Bob" gives "B".
            int firstCodePoint = sortName.codePointAt(0);

            String firstLetter = null;
            if (Character.isSupplementaryCodePoint(firstCodePoint)) {
                firstLetter = sortName.substring(0, 2);
            } else {
                firstLetter = sortName.substring(0, 1);
            }
            if (TextUtils.isEmpty(firstLetter) || firstLetter.equals(lastScrollLetter))
                return;

            lastScrollLetter = firstLetter;

            // The text shows the letter and the image is hidden, in case the toast last showed an
            // image.
            toastContainer.setVisibility(View.VISIBLE);
            toastText.setText(lastScrollLetter);
            toastText.setVisibility(View.VISIBLE);
            toastImage.setVisibility(View.GONE);

            // Example: letters A then B within 300 ms send what=1 and what=2. When message 1
            // arrives the count is 2, so it is ignored, and message 2 hides the toast.
            handler.sendEmptyMessageDelayed(++scrollMessageCount, 300L);
        }
    }

    private void highlightMatch(TextView tv, String name, String keyword) {
        // Pattern.quote makes the keyword literal, so "." or "+" in a search is matched as text,
        // and case is ignored. Every match is coloured, e.g. "an" in "Banana" colours 1–3 and 3–5.
        Pattern p = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(name);
        if (m != null) {
            SpannableStringBuilder s = new SpannableStringBuilder(name);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                s.setSpan(new ForegroundColorSpan(
                        this.context.getResources().getColor(R.color.recipients_text_color)),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(s);
        } else {
            tv.setText(name);
        }
    }

    private void highlightPinyinMatch(TextView tv, String name,
            ArrayList<String> pinyinArray, ArrayList<Integer> matchedLenArray) {

        // Both lists must be present and the same size; otherwise it returns and leaves the text
        // set earlier.
        if (pinyinArray == null || matchedLenArray == null
                || pinyinArray.size() != matchedLenArray.size()) {
            return;
        }
        // The text becomes the name, a space, then each syllable capitalized and joined, with its
        // first matchedLen chars coloured. E.g. "张三" with ["zhang","san"] and [2,0] gives "张三
        // ZhangSan" with "Zh" coloured.
        SpannableStringBuilder namesb = new SpannableStringBuilder(name + " ");
        for (int i = 0; i < pinyinArray.size(); i++) {
            String pinyin = pinyinArray.get(i).toLowerCase();
            int matchedLen = matchedLenArray.get(i);
            String first = pinyin.substring(0, 1).toUpperCase();
            pinyin = first + pinyin.substring(1);
            if (matchedLen > 0) {
                SpannableStringBuilder s = new SpannableStringBuilder(pinyin);
                s.setSpan(new ForegroundColorSpan(
                        this.context.getResources().getColor(R.color.recipients_text_color)),
                        0, matchedLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                namesb.append(s);

            } else {
                namesb.append(pinyin);
            }
        }
        tv.setText(namesb);
    }

    /**
     * Turns on the fling letter toast. onScroll also needs the toast views, which exist only with
     * a ContactsActivity host.
     */
    public final void enableScrollLetter(boolean b) {
        scrollLetterEnabled = true;
    }

    public static void onStart() {

    }

    public static void onStop() {

    }

    /**
     * Forgets the last row and letter, so the next qualifying onScroll shows the toast again even
     * for the same row or letter.
     */
    public final void resetScrollState() {
        lastScrollPosition = -1;
        lastScrollLetter = "";
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Messages from older letter changes carry a smaller count and are ignored, so the toast
        // stays up while letters keep changing.
        if (msg.what == scrollMessageCount) {
            if (toastContainer != null) {
                toastContainer.setVisibility(View.GONE);
            }
        }
        // Returns true for every message, so the Handler does no further handling of it.
        return true;
    }

    /**
     * The button turns into the invited label and notifyInviteSent runs only when sendInvite
     * returns true. The "invite_click" stats event is reported on every click, whether or not the
     * invite went out.
     */
    public final void inviteContact(final String address, final View v) {
        if (InviteHelper.sendInvite(this.context, address, this.invitePosition, null, "1")) {
            v.findViewById(R.id.contact_invite_btn).setVisibility(View.GONE);
            v.findViewById(R.id.contact_invited).setVisibility(View.VISIBLE);
            InviteHelper.notifyInviteSent(this.context);
        }
        InviteHelper.reportInviteStats(this.context, "invite_click", "1", address);
    }

    public final void setInvitePosition(int invitePosition2) {
        this.invitePosition = invitePosition2;
    }
}
