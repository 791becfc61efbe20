/*
 * Provides a message search screen that runs a debounced full-text search over app messages and,
 * when enabled, device SMS, then shows the hits as snippets with the query highlighted. Each text
 * change bumps a shared version counter and schedules a timer task 600 ms later. A task only
 * proceeds if no newer input arrived since it was scheduled. The task builds SQL selections that
 * drop blacklisted conversations, then chains two asynchronous queries: app messages with token 0,
 * then SMS with token 2. The two result cursors are merged into one list whose rows open the
 * matching chat with the query passed along for highlighting.
 */
package com.quararex.youni.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.contact.ContactEntry;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.SingleLineFilter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewUtils;
import com.sd.android.mms.data.ContactNameResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the soft-keyboard listener for the root layout, so it can track whether the
 * keyboard is currently visible.
 */
public class SearchActivity extends ListActivity implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {
	
	EditText searchInputBox;
	
	  private ListView      resultList;
	  private View          emptyView;
	  private Timer         searchTimer;
	  /**
	   * Updated by onVisibilityChanged and read by onTouchEvent to decide whether the keyboard
	   * must be hidden before closing.
	   */
	  private boolean 		softKeyboardShown;
	  /**
	   * Created on the UI thread in onCreate, so onQueryComplete runs there even when startQuery
	   * is called from the timer thread.
	   */
	  private AsyncQueryHandler  queryHandler;
	  
	  /**
	   * Column order shared by the app-message and SMS queries. MergeCursor stacks rows from both
	   * sources, and the adapter reads these columns by name.
	   */
	  private static final String[] PROJECTION = {
	      "_id",
	      "thread_id",
	      "address",
	      "body",
	      "date"
	  };
	  
	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
		  // The row is the cursor positioned at the clicked item, which may be a MergeCursor
		  // spanning both sources.
		  Cursor cursor = (Cursor) l.getItemAtPosition(position);
	      int threadIdIndex = cursor.getColumnIndex("thread_id");
	      int msgId = cursor.getColumnIndex("_id");
	      long threadId = cursor.getLong(threadIdIndex);
	      long _id = cursor.getLong(msgId);
		List<RecipientUtils.Recipient> entries = MessageSender.getInstance().getContactsForThread(threadId);
		// A single recipient whose address has the MUC domain is a group room and opens the room
		// screen. Every other case falls through to the chat screens below.
		if (entries != null && entries.size() == 1) { //single chat
			String address = entries.get(0).number;
			if(MucHelper.hasMucDomain(address)){
				//for group chat
     		    Intent mucIntent = new Intent(this, NewMucChatActivity.class);
    			ConversationInfo item = new ConversationInfo();
    			// The room screen receives the thread id packed as a string in the status field.
    			item.status = "" + threadId;
    			item.address = address;
     		    mucIntent.putExtra("item", item );
     		    // The "highlight" and "_id" extras let the target screen mark the search text and
     		    // locate the tapped message.
     		    mucIntent.putExtra("highlight", lastQuery.toString());
     		    mucIntent.putExtra("_id", _id);
     		    startActivity(mucIntent);
     		    return;
			}

		} 
			Class activity = ChatActivity.class;
			// A thread with more than one recipient opens the group chat screen. A null result or
			// a single non-room recipient opens the plain chat screen.
			if (entries != null && entries.size() > 1) {
				activity = GroupChatActivity.class;
			}

			Intent intent = new Intent(this, activity);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("thread_id", threadId);
			intent.putExtra("highlight", lastQuery.toString());
			intent.putExtra("_id", _id);
			startActivity(intent);
	  }
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			emptyView.setVisibility(View.GONE);
			resultList.setVisibility(View.GONE);
			
			((CursorAdapter) getListAdapter()).changeCursor(null);
			
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}



	public final void hideKeyboard(Context context) {
		 InputMethodManager inputManager = null;
		try {
			// Any failure here, such as a missing window token, is only logged, so callers can
			// invoke this freely.
			inputManager = (InputMethodManager) context
			        .getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(searchInputBox.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
    /**
     * Map keyed by contact entries, declared here but not read by the methods shown.
     */
    private HashMap<ContactEntry, TextView> recipientViews = new HashMap<ContactEntry, TextView>();
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        setContentView(R.layout.search_activity);
        
        resultList = getListView();
        
        LinearLayoutThatDetectsSoftKeyboard main = (LinearLayoutThatDetectsSoftKeyboard)findViewById(R.id.root_layout);
        main.setListener(this);
        
        // A single timer thread runs every scheduled SearchQueryTask. It is cancelled in
        // onDestroy.
        searchTimer = new Timer();
        
        emptyView = findViewById(R.id.empty);
        

        searchInputBox = (EditText)findViewById(R.id.search_input_box);
        // Restricts the box to a single line of input before the watcher is attached, so queries
        // never contain line breaks.
        searchInputBox.setFilters(new InputFilter[] { new SingleLineFilter() });
        searchInputBox.addTextChangedListener(textWatcher);
        
        findViewById(R.id.search_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(SearchActivity.this);
				
				emptyView.setVisibility(View.GONE);
				resultList.setVisibility(View.GONE);
				
				((CursorAdapter) getListAdapter()).changeCursor(null);
				
				finish();
			}
		});

    // Fetch from extras
    String query = getIntent().getStringExtra("query");
    if (query == null)
      query = getIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY);

    ContentResolver cr = getContentResolver();
    
    // Starts with no cursor. Rows appear only after onQueryComplete swaps one in.
    setListAdapter(new SearchResultAdapter2(this, null){});
    
    queryHandler = new AsyncQueryHandler(cr) {
      @Override
      protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        Cursor yiqiCursor = null;
        
        switch (token) {
        // Token 0 is the app-message query. Its cookie is {smsSelection, selection}; slot 1 is
        // overwritten with this cursor so the SMS step can merge it later.
        case 0: { // yiqi message query complete, start sms query
        	Object[] yiqiCookie = (Object[]) cookie;
        	String selection = (String) yiqiCookie[0];
        	yiqiCookie[1] = cursor;

        	// When SMS is disabled, control breaks out and the app-message cursor alone is shown
        	// below.
        	if (SmsHelper.isSmsEnabled()) {
        		queryHandler.startQuery(2, cookie, Telephony.Sms.CONTENT_URI, PROJECTION,
        				selection, null, "thread_id ASC, date DESC");
        		return;
        	}
        	break;
        }

        // Token 2 is the SMS query. The app-message cursor comes back out of cookie slot 1.
        case 2: { // sms query complete
        	if (cookie != null) {
        		yiqiCursor = (Cursor) ((Object[]) cookie)[1];
        	}
        	if (cursor == null && yiqiCursor == null && TextUtils.isEmpty(cookie.toString())) {
        		return;
        	}

        	// merge yiqi cursor and sms cursor
        	if(cursor!=null&&yiqiCursor!=null){
        		// App-message rows come first, then SMS rows. If only the SMS cursor exists it is
        		// used as is, and if only the app cursor exists it replaces the null.
        		cursor = new MergeCursor(new Cursor[] { yiqiCursor, cursor });
        	}else{
        		if(cursor==null&&yiqiCursor!=null){
        			cursor = yiqiCursor;        			
        		}
        	}
        	
        	break;
        }

        default:
          break;
        }
        // Either the list or the empty view is visible, never both. A null or zero-row cursor
        // shows the empty view.
        if(cursor!=null&&cursor.getCount()>0){
      		resultList.setVisibility(View.VISIBLE);
      		emptyView.setVisibility(View.GONE);
      	}else{
      		resultList.setVisibility(View.GONE);
      		emptyView.setVisibility(View.VISIBLE);
      	}
        
        ((CursorAdapter) getListAdapter()).changeCursor(cursor);
        // Jumps back to the top so each new result set is shown from its first row.
        resultList.setSelection(0);
      }
    };
    resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Dragging or flinging the list dismisses the keyboard. Idle scroll state is
                // ignored.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    hideKeyboard(SearchActivity.this);
                }
            }
                 
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            }
        });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops any pending search tasks so none start queries after the activity is gone.
    searchTimer.cancel();
    CursorAdapter adapter = (CursorAdapter) getListAdapter();

    // Close the cursor
    if (adapter.getCursor() != null)
      adapter.getCursor().close();
  }
  
  /**
   * Binds rows from either source using only the address, body and date columns.
   */
  private class SearchResultAdapter2 extends CursorAdapter {
	  private String            selfAddress;

		  public SearchResultAdapter2(Context context, Cursor cursor) {
		      super(context, cursor, false);
		  	// Read once when the adapter is built and compared against each row's resolved title.
		  	selfAddress = AccountUtils.getSelfPhoneNumber();
		    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        TextView v = (TextView) view.findViewById(R.id.title);
	        TextViewSnippet s = (TextViewSnippet) view.findViewById(R.id.subtitle);
	        TextView timeText = (TextView) view.findViewById(R.id.time);
	        
	      int indexAddress = cursor.getColumnIndex("address");
	      int indexBody = cursor.getColumnIndex("body");
	      int indexTime = cursor.getColumnIndex("date");

	      String address = cursor.getString(indexAddress);
	      String title = "";
	      // Room addresses take the room's display name, or a default label when the room is not
	      // known locally. The robot and self-message renaming below applies only to non-room
	      // rows.
	      if(MucHelper.hasMucDomain(address)){
	    	  RoomItem roomItem = RoomManager.findRoom(address);
	    	  title =  roomItem != null ? roomItem.getDisplayNameOrNoName(context): context.getString(R.string.room_name_default);
			} else {

				ContactNameResolver.ContactInfo ci = null;
				if (address != null) {
					ci = ContactNameResolver.getInstance()
							.findContact(context,
									address,
									true);
				}
				// With no address or no matching contact the title stays empty. Otherwise the
				// contact name is used, falling back to its phone number when the name is empty.
				if (ci == null) {
					title = "";
				} else {
					title = ci.name;
					if (TextUtils.isEmpty(title)) {
						title = ci.phoneNumber;
					}
				}

				// Title: webyouni system
				if (title.startsWith("krobot")) {
					title = context.getString(R.string.youni_robot);
				} else if (AccountUtils.isSameNumber(title, selfAddress)) {
					title = context
							.getString(R.string.webyouni_self_message_name);
				}
			}
      	
	      // Uses the activity's latest query text, so rows bound after further typing highlight
	      // the newest input.
	      s.setSnippet(cursor.getString(indexBody), lastQuery.toString());
	      timeText.setText(TimeFormatter.formatTime(cursor.getLong(indexTime), context));
	      v.setText(title);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	      return LayoutInflater.from(context).inflate(R.layout.search_item, parent, false);
	    }
	  }

  /**
   * TextView that rebuilds its text on every layout, trimming the message to a window around the
   * first match that fits the current width.
   */
  public static class TextViewSnippet extends TextView {
    private static String ELLIPSIS    = "\u2026";

    private Pattern       queryPattern;
    private String        text;
    private String        query;

    public TextViewSnippet(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public TextViewSnippet(Context context) {
      super(context);
    }

    public TextViewSnippet(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // These lowercased copies are used only for their lengths. Matching uses the
      // case-insensitive pattern on the original text.
      String text = this.text.toLowerCase();
      String query = this.query.toLowerCase();

      // Show as much of the message as possible around the query as possible
      String sms = "";
      int len = query.length();
      int start = 0;
      int maxLen = text.length();

      Matcher matcher = queryPattern.matcher(this.text);
      // When there is no match, start stays 0 and the window grows from the beginning of the text.
      if (matcher.find(0)) {
        start = matcher.start();
      }
      TextPaint tp = getPaint();
      float queryLen = tp.measureText(this.query);
      // If the query itself is wider than the view, only the matched substring is shown, with no
      // ellipses.
      if (queryLen > getWidth()) { // no enough room to display query
        sms = this.text.substring(start, start + len);
      } else {
        // Widen the window around the match until it no longer fits
        int prevLo = -1;
        int prevHi = -1;
        // Room for two ellipses is reserved up front, because either end may get one.
        float width = getWidth() - tp.measureText(ELLIPSIS) * 2;
        // Each step widens the window by one character on each side, clamped to the text. For
        // "hello world" with query "wor", start is 6 and len is 3, so the windows are [6,9),
        // [5,10), [4,11), and so on. The loop stops when a window is too wide or stops changing,
        // and the last window that fit is kept.
        for (int i = 0;; i++) {
          int lo = Math.max(0, start - i);
          int hi = Math.min(maxLen, start + len + i);
          // Once both ends are clamped the window no longer changes, and this check ends the loop
          // for short texts.
          if ((lo == prevLo) && (hi == prevHi)) {
            break;
          }
          String s = this.text.substring(lo, hi);
          if (tp.measureText(s) > width) {
            break;
          }
          // An ellipsis marks each side where text was cut. An end that reaches the text boundary
          // gets none.
          sms = String.format("%s%s%s", (lo == 0 ? "" : ELLIPSIS), s, (hi == maxLen ? "" : ELLIPSIS));
          prevLo = lo;
          prevHi = hi;
        }
      }

      SpannableString sp = new SpannableString(sms);

      // Every occurrence in the shown snippet is colored, not only the first one.
      matcher = queryPattern.matcher(sms);
      int index = 0;
      int formerIndex = 0;
      while (matcher.find(index)) {
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.recipients_text_color)),
            matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        formerIndex = index;
        index = matcher.end();
        // Guards against looping forever when a match does not advance the search position.
        if (formerIndex == index){
          break;
        }
      }
      // The span text is rebuilt before the superclass lays out the view, so the final width
      // decides the snippet.
      setText(sp);
      super.onLayout(changed, left, top, right, bottom);
    }

    public final void setSnippet(String text, String query) {
      // The query is quoted so regex characters in the user's input match literally. The match
      // ignores case.
      queryPattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
      this.text = text;
      this.query = query;
      // Recomputation happens in onLayout, so requesting layout is what refreshes the displayed
      // snippet.
      requestLayout();
    }
  }

  private Editable lastQuery = null;
  /**
   * Guarded by the activity's monitor. It is incremented per text change and reset to 0 when a
   * task claims it.
   */
  private Integer queryVersion = 0;
  private TextWatcher textWatcher = new TextWatcher() {
      public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public final void onTextChanged(CharSequence s, int start, int before, int count) {}
      public final void afterTextChanged(Editable s) {
        // Clearing the box empties the screen immediately and schedules no query. lastQuery keeps
        // the previous text.
        if (TextUtils.isEmpty(s)) {
          emptyView.setVisibility(View.GONE);
          resultList.setVisibility(View.GONE);
          ((CursorAdapter) getListAdapter()).changeCursor(null);
          return;
        }
        lastQuery = s;
        synchronized (SearchActivity.this) {
          queryVersion += 1;
          // The 600 ms delay debounces typing. Only the task whose version still equals
          // queryVersion when it fires will search.
          searchTimer.schedule(new SearchQueryTask(s, queryVersion), 600);
        }
      }
    };

    /**
     * Runs the search for the given input unless newer input has arrived since it was scheduled.
     */
    private final class SearchQueryTask extends TimerTask {
      private int version;
      private Editable query;

      public SearchQueryTask(Editable query, int version) {
        this.version = version;
        this.query = query;
      }

      @Override
      public final void run() {
        // Unsynchronized early exit for stale tasks, repeated under the lock below before the
        // counter is reset.
        if (this.version != queryVersion) {
          return;
        }
        synchronized (SearchActivity.this) {
          if (this.version != queryVersion) {
            return;
          }
          // Resetting to 0 lets this task claim the search, so no other pending task with the same
          // version can run as well.
          queryVersion = 0;
        }
        String qValue = query.toString();
        // escape the LIKE wildcards with ']' and quotes for the SQL literal
    	if (qValue.contains("]")){
    		// Doubling ']' comes first, so the ']' characters added by the following replacements
    		// are not doubled again.
    		qValue = qValue.replaceAll("]",""+"]"+"]");
    	}
        if (qValue.contains("%")){
        	qValue = qValue.replaceAll("%",""+"]"+"%");
        }
        if (qValue.contains("'")){
        	qValue = qValue.replaceAll("'", "''");
        }
        if (qValue.contains("_")) {
          qValue = qValue.replaceAll("_", "]_");
        }
        // Empty text gets no query.
        if (TextUtils.isEmpty(qValue)) {
	          return;
        }
	      StringBuilder sb = new StringBuilder();
    	  Set<String> blackAddress = new HashSet<String>();
    	  Cursor cItems = null;
    	  try{
    		  // Blacklisted numbers feed two exclusions: normalized numbers for matching SMS
    		  // conversations, and a PHONE_NUMBERS_EQUAL OR-chain for matching app threads.
    		  cItems = getContentResolver().query(BlacklistContract.Blacklist.CONTENT_URI,  new String[]{"blacker_phone"}, null, null, null);
    		  if (cItems!=null) {
    			  while(cItems.moveToNext()){
    				  String phone = cItems.getString(0);
    				  if (!TextUtils.isEmpty(phone)) {
    					  String normalized = ViewUtils.normalizeNumber(phone);
    					  blackAddress.add(normalized);
    					  sb.append("PHONE_NUMBERS_EQUAL(recipient_ids,'");
    					  sb.append(phone.replace("'", "''"));
    					  sb.append("') OR ");
    				  }
    			  }
        	
    			  if (sb.length() > 0) {
    				  // Deletes the trailing " OR " (four characters) left after the last number.
    				  sb.delete(sb.length() - 4, sb.length());
    			  }
    		  }
    	  } finally {
    		  if (cItems != null) {
    			  cItems.close();
    		  }
    	  }
    	  
    	  String selection_yiqi = "(body LIKE '%" + qValue + "%' escape ']' ) AND (body NOT LIKE '%http://n.shortlink.example/%')";
    	  // selection filters app messages, and selectionSms starts as a copy of it at this point,
    	  // before any app-thread exclusion is added.
    	  String selection = selection_yiqi + "and (address != 'muc.chat.example')";
    	  // selection for the sms query, excluding blacklisted conversations
    	  String selectionSms = selection;
	    	  if(!blackAddress.isEmpty()){
    			  StringBuilder threadsBuilder = new StringBuilder();
    			  Cursor csThreadIdAndRecipientId = null;
    			  try {
    				  Uri uri = Uri.parse("content://mms-sms/conversations");
       			    uri = uri.buildUpon().appendQueryParameter("simple", "true").build();
    					// Only conversations whose recipient_ids contain no space, meaning a
    					// single recipient, are scanned.
    					csThreadIdAndRecipientId = getContentResolver().query(uri,new String[]{"_id", "recipient_ids"},"recipient_ids NOT LIKE '% %'", null, null);
    					if (csThreadIdAndRecipientId != null) {
   	    					  threadsBuilder.append('(');
    						  boolean first = true;
    						  while(csThreadIdAndRecipientId.moveToNext()){
    							  long thread_id = csThreadIdAndRecipientId.getLong(0);
    							  String[] recipientIds = RecipientUtils.getAddresses(csThreadIdAndRecipientId.getString(1));
    	    					  // A conversation is excluded when its first address, normalized,
    	    					  // is in the blacklist and its thread id is positive.
    	    					  if (recipientIds != null && recipientIds.length > 0 && blackAddress.contains(ViewUtils.normalizeNumber(recipientIds[0])) && thread_id > 0){
	    	    					  if (first){
	    	    						  first = false;
	    	    						  threadsBuilder.append('\'').append(thread_id).append('\'');
	    	    					  }else{
	    	    						  threadsBuilder.append(',').append('\'').append(thread_id).append('\'');
	    	    					  }
	    	    				  }
    	    				  }

    						  threadsBuilder.append(')');
    	    				}
    			  } finally{
    					  if (csThreadIdAndRecipientId != null){
    						  csThreadIdAndRecipientId.close();
    					  }
      			  }
      	    			  // The length is above 2 only when at least one id was added inside the
      	    			  // parentheses, so "()" alone adds no clause.
      	    			  if (threadsBuilder.length() > 2){
      	    				  // The SMS selection gets the excluded SMS thread ids. The
      	    				  // app-message selection is unaffected.
      	    				  selectionSms = selection + "AND (thread_id NOT IN " + threadsBuilder + ")";
      	    			  }	 
	      				}
	      			
	      			// App threads matching the blacklist chain are looked up only when at least
	      			// one non-empty blacklisted number exists.
	      			if (sb.length() > 0) {
	      				StringBuilder threadsBuilder = new StringBuilder();
	      				Cursor csUnReadSms = null;
	      				try {
	      					csUnReadSms = getContentResolver().query(Threads.ThreadColumns.CONTENT_URI,new String[]{"_id"},sb.toString(), null, null);
	      					if (csUnReadSms != null) {
    	    					  threadsBuilder.append('(');
	      						  boolean first = true;
	      						  while(csUnReadSms.moveToNext()){
	      							  long thread = csUnReadSms.getLong(0);
	      							  // Only negative thread ids from this query are collected for
	      							  // exclusion.
	      							  if (thread < 0){
	    	    					  if (first){
	    	    						  first = false;
	    	    						  threadsBuilder.append('\'').append(thread).append('\'');
	    	    					  }else{
	    	    						  threadsBuilder.append(',').append('\'').append(thread).append('\'');
	    	    					  }
	    	    				  }
					}
	    						  threadsBuilder.append(')');
	    	    				}
	     					} finally{
	    					  if (csUnReadSms != null){
	    						  csUnReadSms.close();
	    					  }
	      			  }
	      	    			  if (threadsBuilder.length() > 2){
	      	    				// This is appended after selectionSms was copied, so it narrows
	      	    				// the app-message query only.
	      	    				selection += "AND (thread_id NOT IN " + threadsBuilder + ")";
	      	    			  }	 	    		
	      				}

	      			// Kick off the new query
        Object[] cookie2 = new Object[] {selectionSms, selection};
        queryHandler.startQuery(0,
            cookie2,
            Threads.YmsColumns.CONTENT_URI,
            PROJECTION, selection,
            null, "thread_id DESC, date DESC");
      }
    }

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Called by the root layout when the keyboard appears or disappears.
		softKeyboardShown = visible;
	}

	/**
	 * Receives only touches that no view consumed, such as taps on empty space below the list.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
 		
 		if(event.getAction()==MotionEvent.ACTION_UP){
 			Rect r = new Rect();
 			Window window = getWindow();
 			window.getDecorView().getWindowVisibleDisplayFrame(r);
 			int titleTop = r.top ;
 			int y = (int) event.getY();
 			
 			// The band starts one search-box height below the top of the visible frame and spans
 			// the frame's height. For r.top 50 and a box 100 tall, releases with y strictly
 			// between 150 and 150 + frame height close the screen.
 			int searchTop = titleTop+searchInputBox.getHeight();
 			int searchBottom = searchTop+r.height();
 			
 			if (searchTop < y && y < searchBottom) {
 	 			// The keyboard is hidden first, and only if it is currently shown, before the
 	 			// activity finishes.
 	 			if(softKeyboardShown){
 	 				hideKeyboard(SearchActivity.this);
 	 			}
 	            finish();
			}
 		}
 		return super.onTouchEvent(event);
 	}
    

}
