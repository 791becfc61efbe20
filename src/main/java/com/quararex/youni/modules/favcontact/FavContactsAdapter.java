/*
 * Binds favorite-contact list rows from a cursor, showing name and number, highlighting the
 * activity's filter query, and ticking the checkbox of rows whose number is in the selection kept
 * through addSelected and removeSelected. Rows whose number starts with "krobot" show fixed
 * resource strings instead of cursor values. As a scroll listener it shows the first letter of the
 * top visible name in the activity's toast container. As a Handler callback it hides that toast
 * 300 ms after the last letter change, using a counter so earlier delayed messages are ignored.
 */
package com.quararex.youni.modules.favcontact;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavContactsAdapter extends CursorAdapter implements Handler.Callback, AbsListView.OnScrollListener {

	private static final String TAG = FavContactsAdapter.class.getSimpleName();

	private Context context;

	private List<SelectedContact> selectedItems;

	private Handler handler;

	private boolean scrollIndexEnabled = false;

	private int lastFirstVisible = -1;

	private String currentLetter = "";

	private boolean scrolling = false;

	private int hideToken = 0;

	private ViewGroup toastContainer;

	private TextView toastText;

	private ImageView toastImage;

	/**
	 * The cursor argument is not used, so the adapter starts with no cursor. The context must be a
	 * FavoriteContactsActivity whose layout already holds the toast container, because the cast
	 * and the view lookups happen here and throw otherwise.
	 */
	public FavContactsAdapter(Context context, Cursor cursor) {
		super(context, null, false);
		this.context = context;
		selectedItems = new ArrayList<SelectedContact>();
		handler = new Handler(this);

		toastContainer = (ViewGroup) ((FavoriteContactsActivity) this.context)
				.findViewById(R.id.toast_container);
		toastText = (TextView) toastContainer.findViewById(R.id.toast_text);
		toastImage = (ImageView) toastContainer.findViewById(R.id.toast_image);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_list_favorite_contacts, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Column 3 holds the phone number and column 2 the display name; both are read by
		// position, so the cursor's projection order must match.
		String phoneNumber = cursor.getString(3);

		String display_name;
		if (phoneNumber != null && phoneNumber.startsWith("krobot")) {
			display_name = context.getString(R.string.youni_robot);
		} else {
			display_name = cursor.getString(2);
		}

		FavContactViewHolder holder = (FavContactViewHolder) view.getTag();
		if (holder == null) {
			holder = new FavContactViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.contact_name);
			holder.detailView = (TextView) view.findViewById(R.id.contact_detail);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			view.setTag(holder);
		}

		// Plain text is set first so a recycled view drops the spans of its previous row when no
		// filter is active.
		holder.nameView.setText(display_name);

		String filterQuery = null;
		if (this.context instanceof FavoriteContactsActivity) {
			filterQuery = ((FavoriteContactsActivity) this.context).getFilterQuery();
		}

		if (!TextUtils.isEmpty(filterQuery)) {
			// Pinyin data comes from the cursor's extras bundle and is looked for only when the
			// cursor reports a "pinyin_array" column.
			if (Arrays.asList(cursor.getColumnNames()).contains("pinyin_array")) {
				Bundle extraBundle = cursor.getExtras();

				ArrayList<String> pinyinArray = extraBundle.getStringArrayList("pinyin_array");
				ArrayList<Integer> matchedLen = extraBundle.getIntegerArrayList("matched_len");
				// When either list is missing, or the first pinyin entry equals the name itself,
				// the name is highlighted by plain substring matching instead.
				if (pinyinArray == null || matchedLen == null
						|| (pinyinArray != null && pinyinArray.get(0).equals(display_name))) {
					highlightMatch(holder.nameView, display_name, filterQuery);
				} else {
					TextView nameTextView = holder.nameView;

					// Example: name 张三 with pinyin [ZHANG, SAN] and matched lengths [1, 0] gives
					// "张三 ZhangSan" with only the Z colored, since syllables are appended with no
					// space between them. If the two lists differ in size, the name stays as plain
					// text.
					if (pinyinArray != null && matchedLen != null
							&& pinyinArray.size() == matchedLen.size()) {
						// Show the name followed by its capitalized pinyin, highlighting the matched prefix of each syllable
						SpannableStringBuilder ssb = new SpannableStringBuilder(display_name + " ");

						for (int i = 0; i < pinyinArray.size(); i++) {
							String pinyin = pinyinArray.get(i).toLowerCase();
							int matchLen = matchedLen.get(i);
							// Each syllable is lowercased and then its first letter is
							// capitalised; matchLen counts characters from the start of that
							// syllable.
							pinyin = pinyin.substring(0, 1).toUpperCase() + pinyin.substring(1);
							if (matchLen > 0) {
								SpannableStringBuilder ssb2 = new SpannableStringBuilder(pinyin);
								ssb2.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(
										R.color.recipients_text_color)), 0, matchLen,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.append(ssb2);
							} else {
								ssb.append(pinyin);
							}
						}
						nameTextView.setText(ssb);
					}
				}
			} else {
				highlightMatch(holder.nameView, display_name, filterQuery);
			}
		}

		// phoneNumber may be null here, as in the check above.
		if (phoneNumber != null && phoneNumber.startsWith("krobot")) {
			holder.detailView.setText(this.context.getString(R.string.youni_online_service));
		} else {
			holder.detailView.setText(phoneNumber);
			if (phoneNumber != null && !TextUtils.isEmpty(filterQuery)) {
				highlightMatch(holder.detailView, phoneNumber, filterQuery);
			}
		}

		// The selected numbers are rebuilt on every bind and compared with String equality, so a
		// number written differently from the one passed to addSelected stays unchecked.
		ArrayList<String> selectedPhoneNumbers = getSelectedNumbers();
		if (selectedPhoneNumbers.contains(phoneNumber)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		// Letter toasts appear only while both flags are set and rows are visible; repeated
		// callbacks with the same first row are dropped.
		if (!scrollIndexEnabled || visibleItemCount == 0 || !scrolling) {
			return;
		}

		if (lastFirstVisible == firstVisibleItem) {
			return;
		}
		lastFirstVisible = firstVisibleItem;

		// Returning to the top row clears the last letter so that letter is shown again.
		if (firstVisibleItem == 0) {
			currentLetter = "";
		}

		Object item = view.getItemAtPosition(firstVisibleItem);
		if (item == null || !(item instanceof Cursor)) {
			return;
		}

		Cursor cursor = (Cursor) item;
		String name = cursor.getString(2);
		// The letter is the first code point, taking two chars for a supplementary character so a
		// surrogate pair is not split; for "Zhang" it is "Z".
		String letter = name.substring(0,
				Character.isSupplementaryCodePoint(name.codePointAt(0)) ? 2 : 1);

		if (TextUtils.isEmpty(letter) || letter.equals(currentLetter)) {
			return;
		}
		currentLetter = letter;

		toastContainer.setVisibility(View.VISIBLE);

		toastText.setText(currentLetter);
		toastText.setVisibility(View.VISIBLE);
		toastImage.setVisibility(View.GONE);

		// Only the latest token hides the toast, so quick scrolling keeps it visible
		hideToken += 1;
		// Example: two letter changes within 300 ms send messages 1 and 2. When message 1 arrives,
		// hideToken is already 2, so only message 2 hides the toast.
		handler.sendEmptyMessageDelayed(hideToken, 300);

	}

	private final class FavContactViewHolder {
		private TextView nameView;

		private TextView detailView;

		private CheckBox checkBox;
	}

	/**
	 * Colors every case-insensitive occurrence of the query, quoted so characters such as + or (
	 * match literally. For "Anna" and "an", only characters 0 to 2 are colored, since matches do
	 * not overlap.
	 */
	private void highlightMatch(TextView view, String text, String pattern) {
		Pattern p = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);
		if (m != null) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			while (m.find()) {
				int start = m.start();
				int end = m.end();

				ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
						R.color.recipients_text_color)), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			view.setText(ssb);
		} else {
			view.setText(text);
		}
	}

	/**
	 * Duplicates are not checked, so adding the same contact twice keeps two entries.
	 */
	public final void addSelected(String name, String number, int status) {
		SelectedContact selectedContact = new SelectedContact(name, number, status);
		selectedItems.add(selectedContact);
	}

	/**
	 * Removes the first entry equal by name and number; the status argument plays no part in
	 * matching.
	 */
	public final void removeSelected(String name, String number, int status) {
		SelectedContact selectedContact = new SelectedContact(name, number, status);
		selectedItems.remove(selectedContact);
	}

	private ArrayList<String> getSelectedNumbers() {
		ArrayList<String> selectedNumbers = new ArrayList<String>();
		int totalSelected = selectedItems.size();
		for (int i = 0; i < totalSelected; i++) {
			selectedNumbers.add(selectedItems.get(i).number);
		}
		return selectedNumbers;
	}

	/**
	 * Clears the remembered first row and letter so the next scroll step shows a letter toast even
	 * at the same position.
	 */
	public final void resetScrollIndex() {
		lastFirstVisible = -1;
		currentLetter = "";
	}

	/**
	 * Equality uses name and number only, so entries that differ just in type count as the same
	 * contact for removal.
	 */
	public static final class SelectedContact {
		private String name;
		private String number;
		private int type;

		public SelectedContact(String name, String number, int type) {
			this.name = name;
			this.number = number;
			this.type = type;
		}

		@Override
		public final boolean equals(Object o) {
			boolean result = false;
			if (o instanceof SelectedContact) {
				SelectedContact other = (SelectedContact) o;
				result = name.equals(other.name) && number.equals(other.number);
			}

			return result;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages whose what no longer matches the latest token are ignored, and every message is
		// reported as handled.
		if (msg.what == hideToken && toastContainer != null) {
			toastContainer.setVisibility(View.GONE);
		}
		return true;
	}

}
