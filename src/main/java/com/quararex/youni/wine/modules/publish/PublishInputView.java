/*
 * Drives a publish screen's input area, switching an externally bound text field between normal,
 * keyboard and emotion-panel modes. bindViewSwitcher and bindInputText must run before any click
 * or mode method, because only they set the switcher, its two buttons and the text field. The
 * switcher shows child 1 in emotions mode and child 0 otherwise. The two-argument constructor
 * splits an icon resource array into pages of 20 and shows them in a gallery inside the panel. It
 * keeps four page indicators in step with the selected page, and tapping an icon inserts its text
 * at the cursor.
 */
package com.quararex.youni.wine.modules.publish;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.NewInputViewWithOneRow.InputMode;
import com.quararex.youni.modules.popup.MyGallery;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.views.InputText;
import com.quararex.youni.widget.EmotionGridAdapter;

import java.util.ArrayList;

/**
 * 输入模块
 */
public class PublishInputView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = PublishInputView.class.getSimpleName();
	InputText inputText;
	private int maxInputLength = 200;
	private LinearLayout emotionTabHost;

	private ImageView emotionsButton;
	private ImageView keyboardButton;
	protected InputActionListener listener;
	private ArrayList<View> emotionPageViews;
	private InputMode inputMode;
	private View emotionPage;
	private MyGallery emotionGallery;
	private ViewSwitcher viewSwitcher;
	private Context context;

	private boolean pendingSend = false;
	/**
	 * Shows a toast whose text is the message's obj and whose duration is its arg1, only when what
	 * equals 2.
	 */
	private Handler handler = new Handler() {
		public final void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case 2:
				int arg1 = message.arg1;
				String obj = (String) message.obj;
				Toast.makeText(context, obj, arg1).show();
				return;
			}
		}
	};

	public interface InputActionListener {
	}

	public PublishInputView(Context context) {
		super(context);
		emotionPageViews = new ArrayList<View>();
	}

	public PublishInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		emotionPageViews = new ArrayList<View>();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.wine_publish_model_input_new, this);
		emotionTabHost = (LinearLayout) findViewById(R.id.emotion_tabhost);
		ArrayList<ArrayList<Integer>> emotionIconIds = loadEmotionIcons();
		emotionPage = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.model_input_view_normal_emotion, null);
		emotionPageViews.add(emotionPage.findViewById(R.id.page1));
		emotionPageViews.add(emotionPage.findViewById(R.id.page2));
		emotionPageViews.add(emotionPage.findViewById(R.id.page3));
		emotionPageViews.add(emotionPage.findViewById(R.id.page4));
		MyGallery gallery = (MyGallery) emotionPage.findViewById(R.id.emotion_gallery);
		gallery.setAdapter(new EmotionPagerAdapter(emotionIconIds));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions beyond the four indicators are ignored. Only the selected indicator
				// and its immediate neighbours are updated.
				if (position >= 0 && position < emotionPageViews.size()) {
					emotionPageViews.get(position).setSelected(true);
					if (position - 1 >= 0) {
						emotionPageViews.get(position - 1).setSelected(false);
					}
					if (position + 1 < emotionPageViews.size()) {
						emotionPageViews.get(position + 1).setSelected(false);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		this.emotionGallery = gallery;

		// The page sits inside the panel container, whose visibility the mode methods toggle.
		emotionTabHost.addView(emotionPage);
	}

	public final void bindViewSwitcher(ViewSwitcher viewSwitcher) {
		this.viewSwitcher = viewSwitcher;
		this.emotionsButton = ((ImageView) this.viewSwitcher.findViewById(R.id.btn_emotions));
		this.keyboardButton = ((ImageView) this.viewSwitcher.findViewById(R.id.btn_keyboard));
		this.emotionsButton.setOnClickListener(this);
		this.keyboardButton.setOnClickListener(this);
	}

	public final void bindInputText(InputText inputText) {
		this.inputText = inputText;
		this.inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public final void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Gaining focus returns the view to normal mode, closing the panel if it was
					// open.
					resetInputMode();
				}
			}
		});
		this.inputText.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				if (listener != null) {
				}
				// A tap while the panel is open switches to keyboard mode; in other modes the tap
				// changes nothing.
				if (inputMode == InputMode.EMOTIONS_MODE) {
					inputMode = InputMode.KEYBOARD_MODE;
					if (viewSwitcher.getDisplayedChild() == 1) {
						viewSwitcher.showPrevious();
					}
					showSoftKeyboard();
				}
			}
		});
		this.inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// On the IME send action the keyboard is hidden; returning false lets default
				// handling run as well.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (listener != null) {
					}
					hideSoftKeyboard();
				}
				return false;
			}
		});
	}

	/**
	 * Emotions mode hides the panel and returns the switcher to child 0. Keyboard mode just drops
	 * to normal, and normal mode is left as is.
	 */
	public final void resetInputMode() {
		if (this.inputMode == InputMode.EMOTIONS_MODE) {
			this.emotionTabHost.setVisibility(View.GONE);
			if (this.viewSwitcher.getDisplayedChild() == 1) {
				this.viewSwitcher.showPrevious();
			}
			this.inputMode = InputMode.NORMAL_MODE;
			return;
		}
		if (this.inputMode == InputMode.KEYBOARD_MODE) {
			this.inputMode = InputMode.NORMAL_MODE;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send: {
			if (this.listener != null) {
			}
			return false;
		}

		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// Needs bindViewSwitcher first, since emotionsButton is unset until then. The keyboard is
		// hidden before the panel is shown and the switcher moves to child 1.
		if (view.getId() == emotionsButton.getId()) {
			showInputText();
			this.inputMode = InputMode.EMOTIONS_MODE;
			hideSoftKeyboard();
			showEmotionPanel();
			if (this.viewSwitcher.getDisplayedChild() == 0) {
				this.viewSwitcher.showNext();
			}
			if (this.listener != null) {
			}
			return;
		}
		if (view.getId() == keyboardButton.getId()) {
			showKeyboardMode();
		}
	}

	public final void showKeyboardMode() {
		showInputText();
		this.inputMode = InputMode.KEYBOARD_MODE;
		if (this.viewSwitcher.getDisplayedChild() == 1) {
			this.viewSwitcher.showPrevious();
		}
		hideEmotionPanel();
		showSoftKeyboard();
	}

	private void showEmotionPanel() {
		this.emotionTabHost.setVisibility(View.VISIBLE);
	}

	public final void hideEmotionPanel() {
		this.emotionTabHost.setVisibility(View.GONE);
	}

	/**
	 * Focus is requested first so that the forced show targets the text field.
	 */
	public final void showSoftKeyboard() {
		this.inputText.requestFocus();
		InputMethodManager imm = (InputMethodManager) this.inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.showSoftInput(this.inputText, InputMethodManager.SHOW_FORCED);
	}

	public final void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the text field's window token, so bindInputText must have run.
		imm.hideSoftInputFromWindow(this.inputText.getWindowToken(), 0);
	}

	/**
	 * Splits the resource array into pages of at most 20 resource ids. For example, 45 entries
	 * give pages holding entries 0-19, 20-39 and 40-44, after which the counter reaches 60 and the
	 * loop stops. The typed array is recycled after all values are read.
	 */
	private static ArrayList<ArrayList<Integer>> loadEmotionIcons() {
		int numberOfEmotions = 0;
		ArrayList<ArrayList<Integer>> iconIds = new ArrayList<ArrayList<Integer>>();
		TypedArray typedArray = AppContext.getInstance().getResources().obtainTypedArray(R.array.emotion_icons_1);
		TypedValue typedValue = new TypedValue();
		while (numberOfEmotions < typedArray.length()) {
			ArrayList<Integer> itemList = new ArrayList<Integer>();
			int i = Math.min(typedArray.length() - numberOfEmotions, 20);
			int mNormalEmotionIndex = numberOfEmotions;
			// Counts i down from the page size, copying one resource id per pass.
			while (true) {
				int i2 = i - 1;
				if (i <= 0) {
					break;
				}

				typedArray.getValue(mNormalEmotionIndex, typedValue);
				itemList.add(Integer.valueOf(typedValue.resourceId));
				mNormalEmotionIndex++;
				i = i2;
			}
			iconIds.add(itemList);
			numberOfEmotions += 20;
		}
		typedArray.recycle();
		return iconIds;
	}

	public final void showEmotionPanelIfEmotionsMode() {
		if (inputMode == InputMode.EMOTIONS_MODE)
			showEmotionPanel();
	}

	public final void hideEmotionPanelIfNotEmotionsMode() {
		if (inputMode != InputMode.EMOTIONS_MODE)
			hideEmotionPanel();
	}

	/**
	 * Closes the panel and resets to normal mode only when the panel is visible. The return value
	 * tells the caller whether anything was closed.
	 */
	public final boolean dismissEmotionPanel() {
		if (this.emotionTabHost.getVisibility() == View.VISIBLE) {
			if (this.viewSwitcher.getDisplayedChild() == 1) {
				this.viewSwitcher.showPrevious();
			}
			this.inputMode = InputMode.NORMAL_MODE;
			hideEmotionPanel();
			return true;
		}
		return false;
	}

	private void showInputText() {
		inputText.setVisibility(View.VISIBLE);
	}

	public final class EmotionPagerAdapter extends BaseAdapter {
		private ArrayList<ArrayList<Integer>> emotionPages;
		private LayoutInflater inflater;

		public EmotionPagerAdapter(ArrayList<ArrayList<Integer>> iconIds) {
			this.emotionPages = iconIds;
			inflater = (LayoutInflater) AppContext.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public final int getCount() {
			return emotionPages.size();
		}

		public final Object getItem(int position) {
			return emotionPages.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Each call rebinds the grid's adapter and listeners to this position's page, so a
		 * recycled grid shows the right icons.
		 */
		public final View getView(final int position, View convertView, ViewGroup parent) {
			GridView gridView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_smile_gridview, null);
				gridView = (GridView) convertView;
			} else {
				gridView = (GridView) convertView;
			}
			final ArrayList<Integer> emotionIcons = emotionPages.get(position);
			gridView.setAdapter(new EmotionGridAdapter(AppContext.getInstance(), emotionIcons));
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
					boolean ret = false;
					// The last cell of a page, and any cell whose index is 19 mod 20, is the
					// delete key. A long press on it clears all text.
					if (index == emotionIcons.size() - 1 || (index + 1) % 20 == 0) {
						inputText.setText("");
						ret = true;
					}
					return ret;
				}
			});
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
					// Out-of-range indices are ignored.
					if (index >= emotionIcons.size() || index < 0) {
						return;
					}
					if (index == emotionIcons.size() - 1 || (index + 1) % 20 == 0) {
						long currentTimeMillis = System.currentTimeMillis();
						// A click on the delete key sends one DEL key-down to the field.
						inputText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(currentTimeMillis, currentTimeMillis, 0,
								KeyEvent.KEYCODE_DEL, 0));
						return;
					}
					// Transparent cells insert nothing.
					if (emotionIcons.get(index).intValue() != android.R.color.transparent) {
						int pageIndex = position;
						// The text index is global across pages; for example, index 3 on page 1
						// gives 23.
						int index2 = index + (pageIndex * 20);
						String text = EmotionManager.getEmotionText(index2);
						if (text != null) {
							int start = inputText.getSelectionStart();
							int end = inputText.getSelectionEnd();
							// A selection made backwards has start after end, so the two are
							// swapped before replacing.
							if (start > end) {
								int t = start;
								start = end;
								end = t;
							}
							StringBuilder builder = new StringBuilder(inputText.getText());
							builder.replace(start, end, text);
							// The whole text goes through addEmotionSpans again. The cursor then
							// lands right after the inserted text, at start plus its length.
							CharSequence charSequence = EmotionManager.addEmotionSpans(builder, false);
							inputText.setText(charSequence);
							inputText.setSelection(start + text.length());
						}
					}
				}
			});
			return convertView;
		}
	}
}
