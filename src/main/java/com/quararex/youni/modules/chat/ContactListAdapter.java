/*
 * Binds contact cursor rows into list items with photo, name and number, and highlights the search
 * term read from the hosting SelectContactActivity. bindView reads id, name and number from fixed
 * cursor columns and asks the ContactPhotoLoader to fill the photo. It then highlights the name
 * either from pinyin data in the cursor extras or by a case-insensitive literal match. The adapter
 * also handles scroll-state changes: it pauses the photo loader during flings, resumes it
 * otherwise, and notifies the activity on flings and drags. The context must be a
 * SelectContactActivity for bindView's cast to succeed.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.SelectContactActivity;
import com.quararex.youni.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 联系人列表 adapter
 * 
 * 
 */
public final class ContactListAdapter extends CursorAdapter implements OnScrollListener {

	/** ContactPhotoLoader */
	private ContactPhotoLoader callback;

	/** Context */
	private Context context;

	/** LayoutInflater */
	private LayoutInflater inflater;

	/**
	 * Constructor
	 * 
	 * @param context  Context
	 * @param cursor   Cursor
	 * @param callback ContactPhotoLoader
	 */
	public ContactListAdapter(Context context, Cursor cursor,
	                          ContactPhotoLoader callback) {
		// Starts with no cursor and autoRequery off, so the list stays empty until a cursor is set
		// through CursorAdapter.
		super(context, null, false);
		this.context = context;
		this.callback = callback;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Uses the parent for layout params without attaching the view; CursorAdapter adds it to
		// the list.
		return this.inflater.inflate(R.layout.contact_list_item, parent, false);
	}

	@SuppressWarnings("null")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// 绑定id，名字，电话
		final int contactId = cursor.getInt(1);
		// Relies on a projection with the id at index 1, the name at 2 and the number at 3.
		final String contactName = cursor.getString(2);
		final String number = cursor.getString(3);

		ContactViewHolder contactViewHolder;

		// When the view carries no tag, the three child views are looked up by id for this bind.
		if (view.getTag() == null) {
			contactViewHolder = new ContactViewHolder();

			contactViewHolder.photo = (ImageView) view
			                          .findViewById(R.id.contact_photo);
			contactViewHolder.name = (TextView) view
			                         .findViewById(R.id.contact_name);
			contactViewHolder.number = (TextView) view
			                           .findViewById(R.id.contact_number);

		} else {
			contactViewHolder = (ContactViewHolder) view.getTag();
		}

		/* 填充头像 */
		this.callback.setPhotoResource(contactViewHolder.photo, contactId, 0);
		
		// Casts the adapter's context, so binding needs the hosting activity to be a
		// SelectContactActivity; its search text drives all highlighting.
		SelectContactActivity sca = (SelectContactActivity) this.context;
		String term = sca.getSearchText();
		
		
		// Plain text is set first, so an empty term leaves the name and number unhighlighted.
		contactViewHolder.name.setText(contactName);
		
		contactViewHolder.number.setText(number);
		
		if (!TextUtils.isEmpty(term)) {
			this.highlightContactName(contactViewHolder.name, contactName, cursor, term);
		}
		
        // Numbers starting with krobot show the online-service label and are never highlighted;
        // any other number gets the term highlighted inside it.
        if(number.startsWith("krobot")){
            contactViewHolder.number.setText(this.context.getString(R.string.youni_online_service));
        }else{
            contactViewHolder.number.setText(number);
            if (!TextUtils.isEmpty(term)) {
                this.highlightMatch(contactViewHolder.number, number, term);
            }
        }	

	}

	/**
	 * Picks the highlight source. If the cursor has a pinyin_array column, the pinyin pieces and
	 * matched lengths come from the cursor's extras Bundle. The name is re-rendered only when both
	 * lists are present; otherwise the plain name stays.
	 */
	private void highlightContactName (TextView nameTextView, String contactName, Cursor aCursor, String term){
	    if(!TextUtils.isEmpty(term)){
            nameTextView.setText(contactName);
            
            if (!TextUtils.isEmpty(term)) {
                boolean matchedPinyin = Arrays.asList(aCursor.getColumnNames()).contains("pinyin_array");
                if(matchedPinyin){
                    Bundle b = aCursor.getExtras();
                    ArrayList<String> pinyinlist = b.getStringArrayList("pinyin_array");
                    ArrayList<Integer> matchedlenlist = b.getIntegerArrayList("matched_len");
                    
                    if(pinyinlist!=null&&matchedlenlist!=null)
                        highlightMatch(nameTextView, contactName, pinyinlist, matchedlenlist);
                    
                }else{
                    highlightMatch(nameTextView, contactName, term);
                }
                
            }
	    }
	}
	
	/**
	 * Colors every case-insensitive match of the term, quoted so regex characters match literally;
	 * for example, the term an in "Anna Dan" colors "An" at 0 and "an" in Dan.
	 */
	private void highlightMatch(TextView nameTextView, String contactName, String term) {
		// 查找match索引位置
		String patternString = Pattern.quote(term);
		Pattern pattern = Pattern.compile(patternString,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(contactName);

		if (matcher != null) {
			SpannableStringBuilder sb = new SpannableStringBuilder(contactName);

			int start = -1,
			end = -1;
			while (matcher.find()) {

				start = matcher.start();
				end = matcher.end();
				// Each match gets its own span in the recipients text color.
				sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.recipients_text_color)),start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			nameTextView.setText(sb);
		} else {
			nameTextView.setText(contactName);
		}
	}
	
    /**
     * Rebuilds the text as the name, a space, then each pinyin syllable capitalised, coloring its
     * first matchedlen letters. For example, 北京 with [bei, jing] and [2, 1] gives "北京 BeiJing"
     * with "Be" and "J" colored. Lists of different sizes leave the text unchanged.
     */
    private void highlightMatch(TextView nameTextView, String contactName, ArrayList<String> pinyinlist, ArrayList<Integer> matchedlenlist) {
        
        if(pinyinlist!=null && matchedlenlist!=null && (pinyinlist.size() == matchedlenlist.size())){
            SpannableStringBuilder sb = new SpannableStringBuilder(contactName+" ");

            for(int i=0;i<pinyinlist.size();i++){
                String pinyin = pinyinlist.get(i).toLowerCase();
                int matchedlen = matchedlenlist.get(i);
                
                String upper = pinyin.substring(0,1).toUpperCase()+pinyin.substring(1);
                
                if(matchedlen > 0){
                    SpannableStringBuilder tmp = new SpannableStringBuilder(upper);
                    // setSpan throws if matchedlen exceeds the syllable's length.
                    tmp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.recipients_text_color)), 0,matchedlen,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(tmp);
                }else{
                    sb.append(upper);
                }
                
            }
            
            nameTextView.setText(sb);
        }
    }

    /**
     * Does nothing; only scroll-state changes matter here.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * A fling pauses photo loading and a touch drag resumes it, and both notify the activity; idle
     * also resumes, so loading is paused only while flinging.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            this.callback.pause();
            if (context instanceof SelectContactActivity) {
                ((SelectContactActivity) context).onContactListScrolled();
            }
        }else if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
            this.callback.resume();
            if (context instanceof SelectContactActivity) {
                ((SelectContactActivity) context).onContactListScrolled();
            }
        }else {
            this.callback.resume();
        }
    }

	/**
	 * Holds the row's photo, name and number views.
	 */
	private final class ContactViewHolder {
		ImageView photo;
		TextView name;
		TextView number;
	}
}
