/*
 * Builds the chat input bar: a text editor, an emotion picker, an attachment or vcard preview, and
 * buttons for record, photo, more and send. The constructor inflates the layout, routes every
 * button to this view's onClick/onLongClick, and adds a 5000-character limit to the editor. It
 * also builds the built-in emotion gallery, loads package tabs through loadEmotions and registers
 * a broadcast receiver that reloads them. The mode field records whether the emotion panel, the
 * keyboard or neither is showing. The host drives mode changes through
 * onKeyboardOpened/onKeyboardClosed, receives user actions through the InputListener set by
 * setInputListener, and must call release() to unregister the receiver.
 */
package com.quararex.youni.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.EmotionPackageManagerActivity;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.util.AttachmentTypeUtils;
import com.quararex.youni.emotion.EmotionItem;
import com.quararex.youni.emotion.EmotionManager;
import com.quararex.youni.modules.minipage.MiniPageLoader;
import com.quararex.youni.modules.chat.ChatActions;
import com.quararex.youni.modules.panel.InputPanelController;
import com.quararex.youni.modules.popup.MyGallery;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.TouchHelper;
import com.quararex.youni.views.InputText;
import com.quararex.youni.widget.EmotionGridAdapter;
import com.quararex.youni.widget.IconGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compound input widget that listens to its own child buttons for clicks and long clicks; the
 * secretary, rainbow and section flags further down hide the functions row and stop the emotions
 * button from forcing the panel open.
 */
public class NewInputView extends LinearLayout implements
		View.OnClickListener, View.OnLongClickListener {
	/**
	 * Context passed to the constructor; several methods cast it to Activity, so it must be one.
	 */
	private Context context;
	private Button sendButton;
	InputText editText;
	/**
	 * Child 1 is shown while the emotion picker is active and child 0 otherwise; every path checks
	 * getDisplayedChild before calling showNext/showPrevious so it never flips past the intended
	 * child.
	 */
	private ViewSwitcher emotionSwitcher;
	private Button emotionButton;
	private Button keyboardButton;
	private ImageButton photoButton;
	private TextView audioText;
	// the wrapper of audioText
	private View audioWrapper;
	private ImageButton moreButton;
	// attachment preview layout
	private View attachmentPreviewContainer;
	private ImageView attachmentImage;
	private TextView attachmentText;
	private Button attachmentDeleteButton;
	/**
	 * Confirmation button for the two-step delete: the first delete press swaps this in and hides
	 * send, and only a press on this one removes the attachment.
	 */
	private Button attachmentDeleteButton2;
	private Button attachmentSendButton;
	private Button attachmentSendAtTimeButton;
	private RelativeLayout attachmentPreview;
	/**
	 * Badge looked up by the id biezhen; both preview methods make it visible.
	 */
	private ImageView attachmentBadge;

	// extension: business card (vcard)
	private View vcardPreviewLayout;
	private ImageView vcardHeadView;
	private TextView vcardNameView;

	// count of character which has input
	private TextView charCountView;

	private View emotionTabHost;
	private LinearLayout functionsLayout;
	private RelativeLayout emotionsAndAttachmentLayout;
	private LinearLayout inputTextLayout;
	private ImageView newEmotionTip;
	/**
	 * Left margin of the editor as laid out by the inflated XML, captured once in the constructor.
	 */
	private int editMarginLeft;

	/**
	 * Ignores every click while input is disabled. Otherwise it focuses the editor, dismisses chat
	 * popups, handles the button by id, and then always posts a panel-visibility update 200 ms
	 * later. That update opens the panel only for the emotions button outside secretary, rainbow
	 * and section modes; every other click closes it.
	 */
	@Override
	public void onClick(View v) {
		if (inputDisabled)
			return;

		// If the editor was not already focused, this fires the focus listener and
		// resetModeOnFocus, which can drop EMOTIONS_MODE to NORMAL_MODE before the switch below
		// sets the mode again.
		editText.requestFocus();
		if (context instanceof ChatActivity) {
			((ChatActivity) context).dismissPopups();
		}

		boolean forcePanelForTabEmotion = false;
		
		switch (v.getId()) {
		case R.id.btn_emotions:
			mode = InputMode.EMOTIONS_MODE;
			// The red tip shows until the emotions button is first pressed; the stored flag keeps
			// the constructor from showing it again on later launches.
			if (newEmotionTip.getVisibility() == View.VISIBLE) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				sp.edit().putBoolean("btn_emotion_clicked", true).commit();
				newEmotionTip.setVisibility(View.GONE);
			}
			emotionsAndAttachmentLayout.setVisibility(View.GONE);
			emotionTabHost.getVisibility();
			// Switches to child 1 only when child 0 is displayed, so a repeated press does not
			// flip the switcher back.
			if (emotionSwitcher.getDisplayedChild() == 0) {
				emotionSwitcher.showNext();
			}
			hideKeyboard();

			// The panel is forced open only when none of the three special modes is active; this
			// value is read by the delayed runnable below.
			forcePanelForTabEmotion = !secretaryMode && !rainbowMode && !sectionMode;
			
			if (inputListener != null)
				inputListener.onEmotionsOpened();

			SdCardUtil.checkSdCardMounted(context);
			break;
		// Both branches move to PRE_KEYBOARD_MODE, restore child 0 and raise the keyboard;
		// onKeyboardOpened later promotes PRE_KEYBOARD_MODE to KEYBOARD_MODE.
		case R.id.btn_keyboard:
			if (mode == InputMode.EMOTIONS_MODE) {
				mode = InputMode.PRE_KEYBOARD_MODE;
				if (emotionSwitcher.getDisplayedChild() == 1) {
					emotionSwitcher.showPrevious();
				}
				showKeyboard();
			} else {
				mode = InputMode.PRE_KEYBOARD_MODE;
				if (emotionSwitcher.getDisplayedChild() == 1) {
					emotionSwitcher.showPrevious();
				}
				showKeyboard();
			}
			break;

		// Reached only when the recording preference selects click mode, because only then does
		// the constructor or updateAudioMode attach a click listener to the wrapper. Recording
		// starts with false as the last argument, while the press-and-hold paths pass true.
		case R.id.btn_audio_wrapper:
			if (SdCardUtil.checkSpaceAvailable(context, 1L)) {
				photoButton.setEnabled(false);
				ChatActions.prepareInput();
				if (inputListener != null) {
					inputListener.onPhotoRequested();
				}

				inputListener.onAudioStarted();
				ChatActions.startRecording(context, youniMode, false);
			}

			break;
		// The photo button stays disabled until the host calls enableAttachmentButtons.
		case R.id.btn_photo:
			photoButton.setEnabled(false);
			ChatActions.prepareInput();
			if (inputListener != null) {
				inputListener.onPhotoRequested();
			}
			ChatActions.pickPhoto(context, youniMode);

			break;
		// The send type is 0 here and for the IME send action, and 1 for the attachment preview's
		// send button.
		case R.id.btn_send:
			if (inputListener != null) {
				inputListener.onSendRequested(0);
			}
			break;
		case R.id.attachment_preview_send_at_time:
			ChatActions.sendAtTime(context, editText.getAttachmentId());
			break;
		// First step of deleting: the confirm button replaces delete and send is hidden. A touch
		// on the preview, handleBack or showAttachmentSend restores the original buttons.
		case R.id.attachment_preview_delete:
			attachmentDeleteButton.setVisibility(View.GONE);
			attachmentDeleteButton2.setVisibility(View.VISIBLE);
			attachmentSendButton.setVisibility(View.GONE);
			break;
		// Confirmed delete: the buttons go back to their first state, the preview is hidden, the
		// emotion panel and toolbar close, and both the text row and the emotions/attachment row
		// are shown again before the listener is told.
		case R.id.attachment_preview_delete2:

			attachmentDeleteButton.setVisibility(View.VISIBLE);
			attachmentDeleteButton2.setVisibility(View.GONE);
			attachmentSendButton.setVisibility(View.VISIBLE);
			attachmentPreview.setVisibility(View.GONE);
			hideEmotionPanel();
			ChatActions.hideToolbar(context);
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}

			inputTextLayout.setVisibility(View.VISIBLE);
			emotionsAndAttachmentLayout.setVisibility(View.VISIBLE);

			if (inputListener != null) {
				inputListener.onAttachmentDeleted();
			}
			break;
		case R.id.attachment_preview_send:
			if (inputListener != null) {
				inputListener.onSendRequested(1);
			}
			break;
		// setMode(NORMAL_MODE) hides the keyboard and the emotion panel before the menu opens.
		case R.id.btn_more:
			// dialog for more menu
			setMode(InputMode.NORMAL_MODE);

			ChatActions.showMoreMenu(context);
			break;
		// This button gets its listener in loadEmotions; the package manager opens only when the
		// SD card check passes.
		case R.id.add_emotions:
			if (SdCardUtil.checkSdCardMounted(context)) {
				openEmotionPackageManager();
			}
			break;
		default:
			break;
		}
		
		// Copied into a final local so the anonymous Runnable can capture it; the runnable runs
		// after the keyboard calls made in the switch.
		final boolean forcePanel = forcePanelForTabEmotion;
		emotionTabHost.postDelayed(new Runnable() {

			@Override
			public void run() {
				panelController.setPanelVisible(forcePanel, 513);
				
			}
		}, 200);
	}

	
	/**
	 * Hides both the tab host and the panel controller's panel. Delete confirmation,
	 * showNormalMode, onKeyboardOpened and resetModeOnFocus all go through here.
	 */
	private void hideEmotionPanel() {
		emotionTabHost.setVisibility(View.GONE);
		panelController.setPanelVisible(false, 513);
	}

	/**
	 * Returning false for the send button leaves the press unconsumed, so the framework still
	 * calls onClick when the finger lifts and onSendRequested(0) follows the long-press callback.
	 * The audio case consumes the press and records with true as the last argument.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			if (inputListener != null) {
				inputListener.onSendLongPress();
			}
			return false;
		case R.id.btn_audio_wrapper:
			if (SdCardUtil.checkSpaceAvailable(context, 1L)) {
				photoButton.setEnabled(false);
				ChatActions.prepareInput();

				inputListener.onAudioStarted();
				ChatActions.startRecording(context, youniMode, true);
			}

			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Callbacks to the host screen. onAudioRecorded receives the positive audio value from handler
	 * message 1, onSendRequested receives 0 or 1 as described in onClick, and onBeforeTextChange
	 * fires once for the first edit after each keyboard opening.
	 */
	public interface InputListener {
		void onPhotoRequested();

		void onAudioStarted();

		void onAudioRecorded(int keySec);

		void onSendRequested(int type);

		void onSendLongPress();

		void onTextClicked();

		void onTextTouched();

		void onTextChanged();

		void onBeforeTextChange();

		void onEmotionSelected(String packageKey, String emotionName,
				int indexInPackage, String enChar);

		void onEmotionLongClick(EmotionItem item, View anchor);

		void onEmotionsOpened();

		void onAttachmentDeleted();

		void onEmotionTouchUp();
	}

	/**
	 * Sets the flag that onClick and the recording listeners pass to ChatActions.pickPhoto and
	 * startRecording; nothing in this class clears it.
	 */
	public void enableYouniMode() {
		youniMode = true;
	}

	/**
	 * Focuses the editor first so the soft keyboard attaches to it, then asks the input method
	 * manager both to toggle and to show the keyboard with SHOW_FORCED.
	 */
	public void showKeyboard() {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Uses the editor's window token, so it only has an effect while the editor is attached to a
	 * window.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	public void showNormalMode() {
		hideEmotionPanel();
		ChatActions.hideToolbar(context);
	}
	
	/**
	 * True after setInputEnabled(false). onClick then returns at once, and handler message 1
	 * leaves the emotions button alone.
	 */
	private boolean inputDisabled;
	/**
	 * Selection dots for the built-in gallery, one per page for up to three pages; the selection
	 * listener range-checks positions against this list.
	 */
	private ArrayList<View> pageIndicators = new ArrayList<View>();

	/**
	 * Needs an Activity context because it is cast for the panel controller and getTabWidth. The
	 * layout must be inflated before any findViewById. emotionPageView and loadingEmotionView must
	 * exist, and EmotionManager.init must run, before loadEmotions. The receiver registered at the
	 * end stays registered until release().
	 */
	public NewInputView(final Context c, AttributeSet attrs) {
		super(c, attrs);

		panelController = new InputPanelController((Activity) c);

		context = c;
		LayoutInflater li = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's children directly, so later
		// findViewById calls on this view find them.
		View rootView = li.inflate(R.layout.model_input_new, this);
		editText = (InputText) rootView.findViewById(R.id.edit_text);

		sendButton = (Button) rootView.findViewById(R.id.btn_send);
		// Send starts disabled; setSendEnabled or setInputEnabled(true) turns it on.
		sendButton.setEnabled(false);

		emotionSwitcher = (ViewSwitcher) findViewById(R.id.switcher_emotions_or_keyboard);
		emotionButton = (Button) findViewById(R.id.btn_emotions);
		emotionButton.setOnClickListener(this);

		keyboardButton = (Button) findViewById(R.id.btn_keyboard);
		keyboardButton.setOnClickListener(this);

		photoButton = (ImageButton) findViewById(R.id.btn_photo);
		photoButton.setOnClickListener(this);

		audioText = (TextView) findViewById(R.id.btn_audio);
		audioWrapper = findViewById(R.id.btn_audio_wrapper);
		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference is parsed with Integer.valueOf, so a non-numeric stored value throws
		// NumberFormatException here. "0" selects press-and-hold, and anything else selects click.
		int selectedRecordWay = Integer.valueOf(AppContext.getSetting(
				"pref_record_way", "0")).intValue();
		// any value other than 0 records by click, 0 by long press
		final boolean isRecordWayClick = (selectedRecordWay != 0);
		if (isRecordWayClick) {
			audioWrapper.setOnClickListener(this);
			audioText.setText(R.string.record_audio_by_click);
		} else {
			audioText.setText(R.string.record_audio_by_long_press);
			// Press-and-hold mode: ACTION_DOWN disables the wrapper and starts recording at once.
			// The result of startRecording decides whether later events of the same gesture come
			// back here, and every other action returns false. The wrapper is enabled again only
			// by enableAttachmentButtons.
			audioWrapper.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					int action = arg1.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						audioWrapper.setEnabled(false);
						ChatActions.prepareInput();
						if (inputListener != null) {
							inputListener.onAudioStarted();
						}

						return ChatActions.startRecording(context, youniMode,
								true);
					} else {
						return false;
					}

				}
			});
		}

		moreButton = (ImageButton) findViewById(R.id.btn_more);
		moreButton.setOnClickListener(this);

		attachmentPreviewContainer = findViewById(R.id.attachment_preview_container);
		attachmentImage = (ImageView) findViewById(R.id.attachment_preview_image);
		attachmentText = (TextView) findViewById(R.id.attachment_preview_text);
		attachmentDeleteButton = (Button) findViewById(R.id.attachment_preview_delete);
		attachmentDeleteButton2 = (Button) findViewById(R.id.attachment_preview_delete2);
		attachmentSendButton = (Button) findViewById(R.id.attachment_preview_send);
		attachmentSendAtTimeButton = (Button) findViewById(R.id.attachment_preview_send_at_time);
		attachmentPreview = (RelativeLayout) findViewById(R.id.attachment_preview);
		attachmentBadge = (ImageView) findViewById(R.id.biezhen);

		vcardPreviewLayout = findViewById(R.id.vcard_preview_layout);
		vcardHeadView = (ImageView) findViewById(R.id.vcard_head_view);
		vcardNameView = (TextView) findViewById(R.id.vcard_name_view);

		attachmentSendButton.setOnClickListener(this);
		attachmentDeleteButton.setOnClickListener(this);
		attachmentDeleteButton2.setOnClickListener(this);
		attachmentSendAtTimeButton.setOnClickListener(this);

		// edit text
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus matters; resetModeOnFocus closes an open emotion panel and
				// returns keyboard modes to NORMAL_MODE.
				if (hasFocus) {
					resetModeOnFocus();
				}
			}
		});

		// A tap on the editor while emotions are shown does what the keyboard button does. In
		// other modes it only notifies the listener and dismisses popups.
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputListener != null) {
					inputListener.onTextClicked();
				}
				if (mode == InputMode.EMOTIONS_MODE) {
					mode = InputMode.PRE_KEYBOARD_MODE;
					if (emotionSwitcher.getDisplayedChild() == 1) {
						emotionSwitcher.showPrevious();
					}
					showKeyboard();
				}
				if (context instanceof ChatActivity)
					((ChatActivity) context).dismissPopups();
			}
		});

		// Returning false leaves the action unconsumed, so the TextView still runs its default
		// handling after the send request and keyboard hide.
		editText
				.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							if (inputListener != null) {
								inputListener.onSendRequested(0);
							}
							hideKeyboard();
						}
						return false;
					}
				});

		// Cancels a pending delete confirmation: while send is hidden, a touch-down on the preview
		// restores the three buttons and consumes the event. Other touches fall through.
		attachmentPreview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				int action = arg1.getAction();
				if ((action == MotionEvent.ACTION_DOWN)
						&& (attachmentSendButton.getVisibility() == View.GONE)) {
					attachmentDeleteButton.setVisibility(View.VISIBLE);
					attachmentDeleteButton2.setVisibility(View.GONE);
					attachmentSendButton.setVisibility(View.VISIBLE);

					return true;
				}
				return false;
			}
		});

		// Counter label that the text watcher shows once the editor wraps past two lines.
		charCountView = (TextView) rootView.findViewById(R.id.txt_mcount);

		emotionTabHost = findViewById(R.id.emotion_tabhost);
		functionsLayout = (LinearLayout) rootView
				.findViewById(R.id.model_input_layout_functions);
		emotionsAndAttachmentLayout = (RelativeLayout) rootView
				.findViewById(R.id.layout_input_emotions_and_attachment);
		inputTextLayout = (LinearLayout) rootView
				.findViewById(R.id.layout_input_text);
		newEmotionTip = (ImageView) findViewById(R.id.has_new_emotion_tip_on_btn_emotion);
		if (!shared.getBoolean("btn_emotion_clicked", false)) {
			newEmotionTip.setVisibility(View.VISIBLE);
		}
		sendButton.setOnClickListener(this);
		sendButton.setOnLongClickListener(this);

		emotionButton.setOnClickListener(this);

		keyboardButton.setOnClickListener(this);

		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (inputListener != null) {
					inputListener.onTextTouched();
				}
				// touch the send at time button
				if (editText.getAttachmentId() != -1L) {
					// Touch coordinates are shifted by the editor's scroll so they share a
					// coordinate space with getLineBounds.
					int x = (int) event.getX();
					int y = (int) event.getY();
					x += editText.getScrollX();
					y += editText.getScrollY();
					// 预输入文本区域 Rect
					Rect rect = new Rect();
					editText.getLineBounds(0, rect);
					// 定时回复图标预输入区域 Rect
					rect.left = x - rect.left;
					rect.top = y - rect.top;
					Drawable atTimeIcon = context.getResources().getDrawable(
							R.drawable.e_send_at_time);
					int atTimeIconWidth = atTimeIcon.getIntrinsicWidth();
					int atTimeIconHeight = atTimeIcon.getIntrinsicHeight();
					// The intrinsic size of the send-at-time drawable sets the hit box, so the box
					// follows whichever density variant is loaded.
					if ((rect.left < atTimeIconWidth)
							&& (rect.top < atTimeIconHeight)) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {// 执行定时发送逻辑
							ChatActions.sendAtTime(context,
									editText.getAttachmentId());

						}
						return true;
					}
				}

				return false;
			}
		});

		// Enforces a 5000-character limit in two steps: beforeTextChanged snapshots the text and
		// change start whenever the result would exceed the limit, and afterTextChanged puts the
		// snapshot back. The three fields carry that state between the two calls.
		editText.addTextChangedListener(new TextWatcher() {
			boolean tooLong = false;
			CharSequence savedText;
			int savedSelection;

			@Override
			public void afterTextChanged(Editable s) {
				if (inputListener != null) {
					inputListener.onTextChanged();
				}
				// The character count appears only when the editor shows three or more lines and
				// is hidden again below that.
				if (editText.getLineCount() > 2) {
					charCountView.setText(s.length() + "");
					charCountView.setVisibility(View.VISIBLE);
				} else {
					charCountView.setVisibility(View.GONE);
				}
				// The warning toast is throttled through lastToastTime to at most one every 3000
				// ms, but the text is reverted on every oversized change.
				if (tooLong) {
					if (System.currentTimeMillis() - lastToastTime > 3000) {
						Toast.makeText(context,
								R.string.max_char_warning, Toast.LENGTH_SHORT)
								.show();
						lastToastTime = System.currentTimeMillis();
					}
					// This replace re-enters the watcher. The nested beforeTextChanged sees length
					// + after - count equal to the saved length, for example 5010 + 4990 - 5010 =
					// 4990, so tooLong resets and the revert does not repeat.
					s.replace(0, s.length(), savedText);
					editText.setSelection(savedSelection);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				int MAX_LEN = 5000;
				// Predicts the length after the change. Example: 4990 characters with 20 pasted
				// over an empty selection gives 4990 + 20 - 0 = 5010 > 5000, so the text is saved
				// and the cursor is restored to the paste start.
				if (s.length() + after - count > MAX_LEN) {
					savedText = s.toString();
					savedSelection = start;
					tooLong = true;
				} else {
					tooLong = false;
				}
				// keyboardPending is set by onKeyboardOpened, so onBeforeTextChange fires for the
				// first edit after each keyboard opening and is then cleared.
				if (keyboardPending && inputListener != null) {
					inputListener.onBeforeTextChange();
					keyboardPending = false;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) editText
				.getLayoutParams();
		editMarginLeft = lp.leftMargin;

		// Init emotion UI.
		// 初始化普通表情的列表。
		ArrayList<ArrayList<Integer>> list = buildEmotionIconList();

		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		emotionPageView = li.inflate(R.layout.model_input_view_normal_emotion,
				null);
		pageIndicators.add(emotionPageView.findViewById(R.id.page1));
		pageIndicators.add(emotionPageView.findViewById(R.id.page2));
		pageIndicators.add(emotionPageView.findViewById(R.id.page3));
		MyGallery emotionGallery = (MyGallery) emotionPageView
				.findViewById(R.id.emotion_gallery);
		// The gallery gets one page per 20-icon group from buildEmotionIconList; each page is a
		// grid built by EmotionIconAdapter.
		emotionGallery.setAdapter(new EmotionIconAdapter(list));
		emotionGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view,
							int position, long id) {
						// Only the new page and its direct neighbours change selection, which
						// clears the old dot when the gallery moves one page at a time. Positions
						// beyond the three dots are ignored.
						if (position >= 0
								&& position < pageIndicators.size()) {
							pageIndicators.get(position).setSelected(true);
							if (position - 1 >= 0) {
								pageIndicators.get(position - 1)
										.setSelected(false);
							}
							if (position + 1 < pageIndicators.size()) {
								pageIndicators.get(position + 1)
										.setSelected(false);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		this.emotionGallery = emotionGallery;

		// shown for tabs that have no page yet
		loadingEmotionView = li.inflate(
				R.layout.model_input_view_loading_emotion, null);

		// The manager is initialised before loadEmotions reads its tabs.
		EmotionManager.init();
		loadEmotions(c);

		// When a package install finishes, the tabs are rebuilt. initialized is set first so that
		// addTab does not change the selected tab during the reload.
		installReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctx, Intent intent) {
				needsReload = true;
				initialized = true;
				loadEmotions(c);
			}

		};
		// Registered against the constructor's context; release() unregisters it from the same
		// context.
		context.registerReceiver(installReceiver, new IntentFilter(
				"com.quararex.youni.INSTALLED_EMOTION_FINISHED"));
	}

	public View getEditText() {
		return editText;
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}

	/**
	 * Replaces the current selection with s. min/max normalise a selection whose start lies after
	 * its end, and an empty selection simply inserts at the cursor.
	 */
	public void insertText(CharSequence s) {
		String text;
		int selStart, selEnd;
		
		selStart = editText.getSelectionStart();
		selEnd = editText.getSelectionEnd();
		text = editText.getText().toString();
		
		editText.getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), s, 0, s.length());
		
		text = editText.getText().toString();
	}

	public void setInputEnabled(boolean enabled) {
		// The argument is compared with inputDisabled, which has the opposite meaning, so the body
		// runs only when the requested state differs from the current one.
		if (inputDisabled == enabled) {
			// Disabling also makes the editor unfocusable. Enabling turns on touch focus, enables
			// the text send button only if text is present, and always enables the attachment send
			// button.
			inputDisabled = !enabled;
			if (inputDisabled) {
				hideKeyboard();
				sendButton.setEnabled(false);
				attachmentSendButton.setEnabled(false);
				editText.setEnabled(false);
				editText.setFocusable(false);
			} else {
				editText.setEnabled(true);
				editText.setFocusableInTouchMode(true);
				if (editText.getText().length() > 0) {
					sendButton.setEnabled(true);
				}
				attachmentSendButton.setEnabled(true);
			}
		}
	}

	private boolean hidden;

	private boolean secretaryHidden;

	/**
	 * Stores the flag. Hiding always works, but showing is refused while secretaryHidden is true;
	 * that flag is set by hideInput and cleared by showSecretaryHint, showRainbowHint and
	 * setSectionMode.
	 */
	public void setViewHidden(boolean hidden) {
		this.hidden = hidden;
		if (hidden) {
			emotionButton.setVisibility(View.GONE);
			setVisibility(View.GONE);
		} else if (!secretaryHidden) {
			emotionButton.setVisibility(View.VISIBLE);
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Back is handled in priority order: first an open emotion panel is closed, then a pending
	 * delete confirmation is cancelled. A false return tells the host it should handle back
	 * itself.
	 */
	public boolean handleBack() {
		if (emotionTabHost.getVisibility() == View.VISIBLE) {
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			mode = InputMode.NORMAL_MODE;
			showNormalMode();
			return true;
		} else if (attachmentSendButton.getVisibility() == View.GONE) {
			attachmentDeleteButton.setVisibility(View.VISIBLE);
			attachmentDeleteButton2.setVisibility(View.GONE);
			attachmentSendButton.setVisibility(View.VISIBLE);
			return true;
		}

		return false;

	}

	public void setSendEnabled(boolean b) {
		sendButton.setEnabled(b);
		attachmentSendButton.setEnabled(b);
	}

	/**
	 * Clears all three special modes and sets secretaryHidden, so setViewHidden(false) cannot
	 * bring the bar back until one of the hint or section setters runs.
	 */
	public void hideInput() {

		secretaryHidden = true;
		secretaryMode = false;
		rainbowMode = false;
		sectionMode = false;

		functionsLayout.setVisibility(View.GONE);
		setVisibility(View.GONE);
	}

	/**
	 * The secretary, rainbow and section setters each switch on one mode and clear the other two,
	 * so at most one is set at a time. Each hides the functions row; the keyboard callbacks keep
	 * it hidden later.
	 */
	public void showSecretaryHint() {
		secretaryMode = true;
		rainbowMode = false;
		secretaryHidden = false;
		sectionMode = false;
		emotionButton.setVisibility(View.VISIBLE);
		editText.setHint(R.string.edit_hint_for_secretary);

		functionsLayout.setVisibility(View.GONE);
	}

	public void showRainbowHint() {
		secretaryMode = false;
		rainbowMode = true;
		secretaryHidden = false;
		sectionMode = false;
		editText.setHint(R.string.edit_hint_for_rainbow);

		functionsLayout.setVisibility(View.GONE);
	}

	/**
	 * Unlike the two hint setters, this does not change the editor's hint.
	 */
	public void setSectionMode() {
		sectionMode = true;
		secretaryMode = false;
		rainbowMode = false;
		secretaryHidden = false;
		functionsLayout.setVisibility(View.GONE);
	}

	public void setInputListener(InputListener listener) {
		inputListener = listener;
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
	 * must run exactly once for each constructed view.
	 */
	public void release() {
		handler = null;
		inputListener = null;
		context.unregisterReceiver(installReceiver);
	}

	public NewInputView(Context context) {
		super(context);

	}

	// START: emotion
	public final class EmotionIconAdapter extends BaseAdapter {
		/**
		 * One grid page per list entry. A page index combined with a cell index gives the global
		 * emotion index position * 20 + position2; for example, page 1, cell 3 is emotion 23.
		 */
		public EmotionIconAdapter(ArrayList<ArrayList<Integer>> list) {
			items = list;

			inflater = (LayoutInflater) AppContext.getInstance().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View usedView = convertView;
			// A recycled page view is reused, but its grid adapter and listeners are replaced on
			// every call.
			if (convertView == null) {
				usedView = inflater.inflate(R.layout.dialog_smile_gridview,
						null);
			}
			GridView gv = (GridView) usedView;

			final ArrayList<Integer> list = items.get(position);
			gv.setAdapter(new IconGridAdapter(AppContext.getInstance(), list));
			gv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int eventAction;
					// getActionMasked exists only from API 8, so older platforms read the raw
					// action instead.
					if (Build.VERSION.SDK_INT < 8) {
						eventAction = event.getAction();
					} else {
						eventAction = event.getActionMasked();
					}
					if (eventAction == MotionEvent.ACTION_UP) {
						TouchHelper.reset();
						if (inputListener != null) {
							inputListener.onEmotionTouchUp();
						}

					}

					return false;
				}
			});

			gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position2, long id) {
					// The last cell of a page, or any cell whose index + 1 is a multiple of 20
					// (such as 19), acts as delete. A long press there clears the whole editor
					// instead of deleting one character.
					if (position2 == list.size() - 1
							|| (position2 + 1) % 20 == 0) {
						editText.setText("");
						return true;
					} else {
						int resId = list.get(position2);
						// Transparent cells are blank fillers and get no preview.
						if (resId == android.R.color.transparent) {
							return false;
						}
						EmotionItem item = new EmotionItem();
						item.resourceId = list.get(position2);
						// The grid is treated as five columns: column 0 gets a left-aligned
						// preview bubble, column 4 a right-aligned one, and the rest a centred
						// one.
						int position3 = position2 % 5;
						if (position3 == 0) {
							item.backgroundRes = R.drawable.bg_emotion_preview_left;
						} else if (position3 == 4) {
							item.backgroundRes = R.drawable.bg_emotion_preview_right;
						} else {
							item.backgroundRes = R.drawable.bg_emotion_preview_middle;
						}
						// The emotion's text is looked up by its global index and has its square
						// brackets removed before it is shown in the preview.
						item.emotionText = com.quararex.youni.utils.EmotionManager.getEmotionText(position
								* 20 + position2).replaceAll("\\[|\\]", "");
						if (inputListener != null) {
							inputListener.onEmotionLongClick(item, view);
						}
						return true;
					}
				}
			});

			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v,
						int position2, long id) {
					// Guards against positions outside this page's list before the delete test
					// indexes it.
					if (position2 >= list.size() || position2 < 0) {
						return;
					}

					if (position2 == list.size() - 1
							|| (position2 + 1) % 20 == 0) {
						// simulate a delete
						long now = System.currentTimeMillis();
						// A synthetic DEL key-down is sent so the editor deletes exactly as the
						// hardware key would, including removing a whole emotion span.
						KeyEvent ke = new KeyEvent(now, now,
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);
						editText.onKeyDown(KeyEvent.KEYCODE_DEL, ke);
					} else {
						// Blank filler cells do nothing and do not close the panel.
						if (list.get(position2).intValue() == android.R.color.transparent) {
							return;
						}
						String emotion = com.quararex.youni.utils.EmotionManager
								.getEmotionText(position * 20 + position2);
						if (emotion != null) {
							int sel1, sel2;
							sel1 = editText.getSelectionStart();
							sel2 = editText.getSelectionEnd();
							if (sel1 > sel2) {
								int temp = sel1;
								sel1 = sel2;
								sel2 = temp;
							}

							// if content is too long, do not allow to insert
							// text.
							StringBuilder stringBuilder = new StringBuilder();

							stringBuilder.append(editText.getText());
							stringBuilder.replace(sel1, sel2, emotion);
							// The emotion text replaces the selection in a copy of the editor
							// text, and insertion is silently dropped if the result exceeds 5000
							// characters. Example: "ab" with the cursor at 1 and emotion "[x]"
							// becomes "a[x]b", with the cursor at 1 + 3 = 4.
							if (stringBuilder.length() <= 5000) {
								CharSequence str = com.quararex.youni.utils.EmotionManager
										.addEmotionSpans(stringBuilder, false);
								editText.setText(str);
								editText.setSelection(sel1 + emotion.length());
							}
						}
						// Closes the panel after any non-blank, non-delete cell, including when no
						// text was found for it.
						panelController.setPanelVisible(false, 513);
					}
				}
			});

			return gv;
		}

		private ArrayList<ArrayList<Integer>> items;
		private LayoutInflater inflater;
	}

	/**
	 * Splits the icon array into pages of 20, with the remainder on the last page; 45 icons give
	 * pages of 20, 20 and 5, and an empty array gives an empty list. Each entry stores the
	 * referenced resource id, not the array's value.
	 */
	private static ArrayList<ArrayList<Integer>> buildEmotionIconList() {
		ArrayList<ArrayList<Integer>> list = new ArrayList<ArrayList<Integer>>();

		TypedArray resIds = AppContext.getInstance().getResources().obtainTypedArray(R.array.emotion_icons_1);
		final int pageSize = 20;

		TypedValue tv = new TypedValue();
		for (int i = 0; i < resIds.length();) {
			ArrayList<Integer> iconList = new ArrayList<Integer>();
			int count = Math.min(resIds.length() - i, pageSize);
			for (int j = count; j > 0; --j) {
				resIds.getValue(i, tv);
				iconList.add(tv.resourceId);
				++i;
			}
			list.add(iconList);
		}
		// TypedArray instances are pooled and must be recycled once read.
		resIds.recycle();

		return list;
	}

	/**
	 * change the send state
	 * 
	 * @param youni
	 *            true if this recipient is use youni to send, otherwise false
	 */
	public void setSendMode(boolean youni) {
		//set the send state
		if (youni) {
			// The send label and, below, the mic icon depend only on the flag. The hint also
			// depends on the secretary and rainbow modes.
			sendButton.setText(context.getString(R.string.chat_youni_send));
		} else {
			sendButton.setText(context.getString(R.string.chat_send));
		}
		
		//set edit hint
		if (youni) {
			if (secretaryMode) {
				editText.setHint(R.string.edit_hint_for_secretary);
			} else if (rainbowMode) {
				editText.setHint(R.string.edit_hint_for_rainbow);
			} else {
				editText.setHint(R.string.hint_input_youni_bar);
			}
		} else {
			// With the flag false, secretary mode is converted into rainbow mode; showRainbowHint
			// is the only other place that makes this switch.
			if (secretaryMode) {
				secretaryMode = false;
				rainbowMode = true;
				editText.setHint(R.string.edit_hint_for_rainbow);
			} else if (rainbowMode) {
				editText.setHint(R.string.edit_hint_for_rainbow);
			} else {
				editText.setHint(R.string.hint_input_youni_bar);
			}
		}
        
		Drawable d;
		if (youni) {
			d = context.getResources().getDrawable(R.drawable.icn_mic_online);
		} else {
			d = context.getResources().getDrawable(R.drawable.icn_mic);
		}
		
        audioText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

	/**
	 * Set by onKeyboardOpened and cleared by onKeyboardClosed, setMode and the text watcher's
	 * first change.
	 */
	private boolean keyboardPending;

	/**
	 * Message 1 carries either a "smiletext" string, which is inserted in place of the selection
	 * with emotion spans, or an "audio" int that is reported only when it is positive. Either way
	 * the emotions button is enabled again unless input is disabled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message m) {
			switch (m.what) {
			case 1:
				final String s = (String) m.getData().getCharSequence(
						"smiletext");
				if (s == null) {
					int audio = m.getData().getInt("audio");
					if (audio > 0 && inputListener != null) {
						inputListener.onAudioRecorded(audio);
					}
				} else {
					int sel1, sel2;
					sel1 = editText.getSelectionStart();
					sel2 = editText.getSelectionEnd();
					if (sel1 > sel2) {
						int temp = sel1;
						sel1 = sel2;
						sel2 = temp;
					}

					// if content is too long, do not allow to insert text.
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(editText.getText());
					stringBuilder.replace(sel1, sel2, s);
					// 临时输入内容不能超过5000
					if (stringBuilder.length() > 5000) {
						// The early break skips the shared re-enable below, so the emotions button
						// is enabled here before an oversized insertion is dropped.
						if (!inputDisabled) {
							emotionButton.setEnabled(true);
						}
						break;
					}

					CharSequence str = com.quararex.youni.utils.EmotionManager.addEmotionSpans(stringBuilder, false);

					editText.setText(str);
					editText.setSelection(sel1 + s.length());

				}
				if (!inputDisabled) {
					emotionButton.setEnabled(true);
				}
				break;
			case 2:
				FileUtils.getFile("youni_audio.amr",
						AttachmentPaths.externalRoot);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Re-reads the recording preference and swaps listeners, clearing the other listener so only
	 * one path can start a recording. In this version the touch listener always consumes
	 * ACTION_DOWN.
	 */
	public void updateAudioMode() {
		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(context);
		int selectedRecordWay = Integer.valueOf(AppContext.getSetting(
				"pref_record_way", "0")).intValue();
		final boolean isRecordWayClick = (selectedRecordWay != 0);
		if (isRecordWayClick) {
			audioWrapper.setOnTouchListener(null);
			audioWrapper.setOnClickListener(this);
			audioText.setText(R.string.record_audio_by_click);
		} else {
			audioText.setText(R.string.record_audio_by_long_press);
			audioWrapper.setOnClickListener(null);
			audioWrapper.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					int action = arg1.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						audioWrapper.setEnabled(false);
						ChatActions.prepareInput();

						inputListener.onAudioStarted();
						ChatActions.startRecording(context, youniMode, true);
						return true;
					}
					return false;
				}

			});
		}
	}

	/**
	 * Swaps the text row for the preview. The send-at-time button shows only when an attachment id
	 * is set, and any earlier vcard layout is hidden.
	 */
	public void showAttachmentPreview(final int typeAudio, final Uri uri,
			String text) {
		// don't display text editor
		attachmentPreview.setVisibility(View.VISIBLE);
		attachmentBadge.setVisibility(View.VISIBLE);
		// set image scale type
		attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		float scale = context.getResources().getDisplayMetrics().density;
		if (hasAttachmentId()) {
			attachmentSendAtTimeButton.setVisibility(View.VISIBLE);
		} else {
			attachmentSendAtTimeButton.setVisibility(View.GONE);
		}
		vcardPreviewLayout.setVisibility(View.GONE);
		attachmentImage.setVisibility(View.VISIBLE);
		if (context instanceof RecipientsActivity) {
			attachmentPreview.setBackgroundColor(context.getResources()
					.getColor(R.color.white));
		}
		inputTextLayout.setVisibility(View.GONE);
		emotionsAndAttachmentLayout.setVisibility(View.GONE);
		// The type value picks the look: 1 decodes the image from uri, 2 uses the audio
		// background, 3, 4 and 5 the file background, and 8 the location background. Any other
		// value leaves the previous image, background and text in place.
		if (typeAudio == 1) {
			if (uri != null) {
				int orientation = AttachmentTypeUtils
						.getExifRotation(uri.getPath());
				Bitmap tempBM = BitmapUtils2.decodeSampledBitmap(context,
						16384, uri);
				// A non-zero EXIF rotation is applied through a matrix; 90 or 270 degrees swap the
				// bitmap's width and height.
				if (orientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					Bitmap newTempBM = Bitmap.createBitmap(tempBM, 0, 0,
							tempBM.getWidth(), tempBM.getHeight(), matrix, true);
					attachmentImage.setImageBitmap(newTempBM);
					// createBitmap can return the source bitmap itself, so the source is recycled
					// only when a separate rotated copy was made.
					if (!newTempBM.equals(tempBM)) {
						tempBM.recycle();
					}
				} else {
					attachmentImage.setImageBitmap(tempBM);
				}
			}
			attachmentPreviewContainer
					.setBackgroundResource(R.drawable.bg_attachment_icon_image);
			attachmentText.setText(text);

		} else if (typeAudio == 2) {
			attachmentPreviewContainer
					.setBackgroundResource(R.drawable.bg_attachment_icon_audio);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(text);
		} else if (typeAudio == 3) {
			attachmentPreviewContainer
					.setBackgroundResource(R.drawable.bg_attachment_icon_file);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(text);
		} else if (typeAudio == 5) {
			attachmentPreviewContainer
					.setBackgroundResource(R.drawable.bg_attachment_icon_file);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(text);
		} else if (typeAudio == 4) {
			attachmentPreviewContainer
					.setBackgroundResource(R.drawable.bg_attachment_icon_file);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(text);
		} else if (typeAudio == 8) {
			attachmentPreviewContainer
					.setBackgroundResource(R.drawable.bg_attachment_icon_location);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(text);
		}
	}

	/**
	 * Same preview setup as showAttachmentPreview, except the image and background are cleared and
	 * the vcard layout is shown in their place.
	 */
	public void showVcardPreview(AvatarLoader avatarLoader, String name,
			String vcardString) {
		// clear screen
		{
			// don't display text editor
			attachmentPreview.setVisibility(View.VISIBLE);
			attachmentBadge.setVisibility(View.VISIBLE);
			// set image scale type
			attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			float scale = context.getResources().getDisplayMetrics().density;
			if (hasAttachmentId()) {
				attachmentSendAtTimeButton.setVisibility(View.VISIBLE);
			} else {
				attachmentSendAtTimeButton.setVisibility(View.GONE);
			}
			if (context instanceof RecipientsActivity) {
				attachmentPreview.setBackgroundColor(context.getResources()
						.getColor(R.color.white));
			}
			inputTextLayout.setVisibility(View.GONE);
			emotionsAndAttachmentLayout.setVisibility(View.GONE);
			attachmentImage.setVisibility(View.GONE);
			attachmentPreviewContainer.setBackgroundDrawable(null);
		}

		// vcard layout
		{
			MiniPageLoader.Info vcardInfo = MiniPageLoader.load(vcardString);

			vcardPreviewLayout.setVisibility(View.VISIBLE);
			vcardHeadView.setImageResource(R.drawable.minipage_default_photo);

			// The avatar is loaded only when the vcard parses and carries a non-zero id; otherwise
			// the default photo set above stays.
			if (vcardInfo != null && vcardInfo.id != 0) {
				avatarLoader.load(vcardHeadView, vcardInfo.id);
			}

			vcardNameView.setText(name);
		}
	}

	/**
	 * Brings the text row back but leaves the emotions/attachment row hidden; onKeyboardClosed
	 * shows that row again once no preview is visible.
	 */
	public void hideAttachmentPreview() {
		attachmentPreview.setVisibility(View.GONE);
		inputTextLayout.setVisibility(View.VISIBLE);
		emotionsAndAttachmentLayout.setVisibility(View.GONE);
	}

	public int getTextLength() {
		return editText.length();
	}

	public void setCursorPosition(int position) {
		editText.setSelection(position);
	}

	/**
	 * Called by the host when the soft keyboard appears. From NORMAL_MODE it closes the panel,
	 * hides the toolbar, then shows the toolbar and hides the emotions row. PRE_KEYBOARD_MODE also
	 * hides the functions row and becomes KEYBOARD_MODE, while EMOTIONS_MODE only sets
	 * keyboardPending.
	 */
	public void onKeyboardOpened() {
		keyboardPending = true;
		// tabLayout is assigned by the first loadEmotions call in the constructor, so it exists
		// before the keyboard callbacks run.
		if (rainbowMode || secretaryMode || sectionMode) {
			functionsLayout.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
		}
		if (mode != InputMode.EMOTIONS_MODE) {
			hideEmotionPanel();
			ChatActions.hideToolbar(context);
		}
		if (mode == InputMode.KEYBOARD_MODE || mode == InputMode.NORMAL_MODE) {
			ChatActions.showToolbar(context);
			emotionsAndAttachmentLayout.setVisibility(View.GONE);
		}
		if (mode == InputMode.PRE_KEYBOARD_MODE) {
			functionsLayout.setVisibility(View.GONE);
			mode = InputMode.KEYBOARD_MODE;
		}
	}

	/**
	 * Called by the host when the soft keyboard goes away. EMOTIONS_MODE reopens the tab host and
	 * toolbar. KEYBOARD_MODE and NORMAL_MODE end in NORMAL_MODE with the emotions row restored
	 * unless a preview is visible, and PRE_KEYBOARD_MODE is left as it is.
	 */
	public void onKeyboardClosed() {
		keyboardPending = false;
		functionsLayout.setVisibility(View.VISIBLE);
		if (rainbowMode || secretaryMode || sectionMode) {
			functionsLayout.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
		}
		if (mode == InputMode.EMOTIONS_MODE) {
			emotionTabHost.setVisibility(View.VISIBLE);
			ChatActions.showToolbar(context);
		}
		if (mode == InputMode.KEYBOARD_MODE || mode == InputMode.NORMAL_MODE) {
			ChatActions.hideToolbar(context);
			if (attachmentPreview.getVisibility() != View.VISIBLE) {
				emotionsAndAttachmentLayout.setVisibility(View.VISIBLE);
			}
			mode = InputMode.NORMAL_MODE;
		}

	}

	/**
	 * This class moves between NORMAL_MODE, EMOTIONS_MODE, PRE_KEYBOARD_MODE and KEYBOARD_MODE;
	 * any value can also be set from outside through setMode.
	 */
	public enum InputMode {
		GONE_MODE, TEXT_MODE, NORMAL_MODE, EMOTIONS_MODE, PRE_KEYBOARD_MODE, KEYBOARD_MODE, AUDIO_MODE
	}

	private InputMode mode = InputMode.NORMAL_MODE;
	private boolean sectionMode = false;
	private long lastToastTime;
	private boolean youniMode = false;
	/**
	 * Gates loadEmotions; the receiver and openEmotionPackageManager set it, and loadEmotions
	 * clears it on entry.
	 */
	private boolean needsReload = true;

	/**
	 * Always clears keyboardPending. Only NORMAL_MODE changes the UI: it restores the switcher,
	 * hides the keyboard and closes the panel.
	 */
	public void setMode(InputMode newMode) {
		mode = newMode;
		keyboardPending = false;
		if (mode == InputMode.NORMAL_MODE) {
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			hideKeyboard();
	
			showNormalMode();
		}
	}

	public void enableAttachmentButtons() {
		photoButton.setEnabled(true);
		audioWrapper.setEnabled(true);
	}

	private boolean hasAttachmentId() {
		return editText.getAttachmentId() != -1L;
	}

	public long getAttachmentId() {
		return editText.getAttachmentId();
	}

	/**
	 * Shows the send-at-time button for an already visible preview but never hides it;
	 * showAttachmentPreview applies the current id the next time it runs.
	 */
	public void setAttachmentId(long id) {
		editText.setAttachmentId(id);
		if (attachmentPreview.getVisibility() == View.VISIBLE) {
			attachmentSendAtTimeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same restore as cancelling the two-step delete, applied only while a confirmation is
	 * pending.
	 */
	public void showAttachmentSend() {
		if (attachmentSendButton.getVisibility() == View.GONE) {
			attachmentDeleteButton.setVisibility(View.VISIBLE);
			attachmentDeleteButton2.setVisibility(View.GONE);
			attachmentSendButton.setVisibility(View.VISIBLE);
		}
	}

	public boolean isAttachmentPreviewShown() {
		return attachmentPreview.getVisibility() == View.VISIBLE;
	}

	public void showPreviewAreaVisible() {
		attachmentPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Focus on the editor ends emotion mode by closing its panel and restoring the switcher.
	 * Keyboard modes simply return to NORMAL_MODE.
	 */
	public void resetModeOnFocus() {
		if (mode == InputMode.EMOTIONS_MODE) {
			hideEmotionPanel();
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			mode = InputMode.NORMAL_MODE;
		} else if (mode == InputMode.KEYBOARD_MODE
				|| mode == InputMode.PRE_KEYBOARD_MODE) {
			mode = InputMode.NORMAL_MODE;
		}
	}

	private InputListener inputListener;

	/**
	 * While true, addTab leaves selectedTab alone; loadEmotions sets it to false when it finishes.
	 */
	private boolean initialized = true;
	/**
	 * Placeholder page that selectTab shows for a tab whose page is null, as with tabs rebuilt
	 * from the icon cache.
	 */
	private View loadingEmotionView;
	private FrameLayout tabContent;
	private BroadcastReceiver installReceiver;
	public void openEmotionPackageManager() {
		Intent intent = new Intent(context, EmotionPackageManagerActivity.class);
		context.startActivity(intent);
		// Only marks the tabs stale; the actual rebuild happens when the install broadcast reaches
		// the receiver.
		needsReload = true;
	}

	private View emotionPageView;

	private Gallery emotionGallery;

	private InputPanelController panelController;

	private boolean secretaryMode ;

	private boolean rainbowMode ;

	private View tabLayout;

	public InputMode getMode() {
		return mode;
	}

	// Start: emotions

	public void loadEmotions(final Context context) {
		// Runs only when a reload is pending. The first call looks up the tab views and adds the
		// built-in tab, which has no key and is never removed. Every package tab is then rebuilt
		// from EmotionManager, or from the cached icon paths when it reports none. The
		// emotion_icons_1 array must be non-empty because its first icon becomes the built-in
		// tab's icon.
		if (!needsReload) return;
		needsReload = false;

		int tabWidth = getTabWidth(context);
		ArrayList<ArrayList<Integer>> list = buildEmotionIconList();

		int id = list.get(0).get(0);

		Bitmap tabIcon = BitmapFactory.decodeResource(getResources(), id);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(tabWidth,
				LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;

		// tabGroup is null only on the first call, so listeners, the loading page and the built-in
		// tab are set up exactly once.
		if (tabGroup == null) {
			tabGroup = (RadioGroup) findViewById(R.id.emotion_tabs);
			emotionTabHost = findViewById(R.id.emotion_tabhost);
			tabContent = (FrameLayout) findViewById(R.id.emotion_tabcontent);
			tabLayout = findViewById(R.id.tab_emotion_tabs_layout);
			emotionTabScroll = (HorizontalScrollView) 
					findViewById(R.id.emotion_tab_scrollview); 
			tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int id) {
					selectTab(id);
				}
			});
			tabContent.addView(loadingEmotionView);

			addTab(null, p, tabIcon, emotionPageView);
		}
		tabEmotionLists = EmotionManager.getTabs();
		// remove removed package emotions
		HashMap<String, View> removedTabs = new HashMap<String, View>();
		// Every keyed tab is copied and removed, so all package tabs are rebuilt from scratch on
		// each reload.
		removedTabs.putAll(tabViewsByKey);
		if (!removedTabs.isEmpty()) {
			removeTabs(removedTabs);
		}

		int size = tabEmotionLists.size();
		// The "ui" preferences file holds a JSON object that maps a package key to the file path
		// of its tab icon.
		String cachedTabIcons = "ui";
		SharedPreferences sharedPreferences = context.getSharedPreferences(cachedTabIcons,
				Context.MODE_PRIVATE);

		// With no packages loaded, the tabs come from the cache with null pages, so selecting one
		// shows the loading view.
		if (size == 0) {
			// show tab packages cache
			String cacheString = sharedPreferences.getString(
					"emotion_tab_key", "");
			if (!TextUtils.isEmpty(cacheString)) {

				try {
					JSONObject jsonObject = new JSONObject(cacheString);
					JSONObject stillUseJsonObject = new JSONObject();
					if (jsonObject.length() > 0) {
						Iterator<String> keys = jsonObject.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							String tabIconPath = jsonObject.optString(key, "");
							if (!TextUtils.isEmpty(tabIconPath)) {
								// BitmapDrawable decodes the file at the path; a null bitmap means
								// the file is gone or unreadable, so that entry gets no tab and is
								// dropped from the cache.
								BitmapDrawable tabIconDrawable = new BitmapDrawable(
										context.getResources(), tabIconPath);
								if (tabIconDrawable.getBitmap() != null) {
									stillUseJsonObject.put(key, tabIconPath);
									addTab(key, p, tabIconDrawable.getBitmap(),
											null);
								}
							}
						}
						// The cache is rewritten only when entries were pruned.
						if (stillUseJsonObject.length() != jsonObject.length()) {
							sharedPreferences
									.edit()
									.putString("emotion_tab_key",
											stillUseJsonObject.toString())
									.commit();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else {
			// cache tab packages
			JSONObject jsonObject = new JSONObject();
			// At most the first 10 packages become tabs; each tab's key and icon come from the
			// first item of the package's first page. With 12 packages, indices 10 and 11 are
			// skipped.
			for (int i = 0; i < size && i < 10; i++) {
				String key = tabEmotionLists.get(i).get(0).get(0).packageKey;
				String tabIconPath = tabEmotionLists.get(i).get(0).get(0).path;

				BitmapDrawable tabIconDrawable = new BitmapDrawable(
						context.getResources(), tabIconPath);
				// A package whose icon cannot be decoded gets neither a tab nor a cache entry.
				if (tabIconDrawable.getBitmap() != null) {

					try {
						jsonObject.put(key, tabIconPath);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					View pageView = createEmotionPage(i);
					addTab(key, p, tabIconDrawable.getBitmap(), pageView);
				}
			}
			// If no icon decoded, the previous cache is kept rather than replaced with an empty
			// object.
			if (jsonObject.length() > 0) {
				sharedPreferences.edit()
						.putString("emotion_tab_key", jsonObject.toString())
						.commit();
			}
		}

		// Falls back to the first child, the built-in tab, when nothing is selected or the
		// selected tab was removed.
		if (selectedTab == null || !tabContentMap.containsKey(selectedTab)) {
			selectedTab = tabGroup.getChildAt(0);
		}
		((RadioButton) selectedTab).setChecked(true);
		// setChecked fires onCheckedChanged only when the check state changes, so selectTab is
		// also called directly for a tab that was already checked.
		selectTab(selectedTab.getId());
		scrollToSelectedTab(context);

        // The add-emotions button is configured once, at half a tab's width.
        if (addEmotionsButton == null) {
            RelativeLayout.LayoutParams params;

            addEmotionsButton = (ImageButton) findViewById(R.id.add_emotions);
            params = (RelativeLayout.LayoutParams) addEmotionsButton.getLayoutParams();
            params.width = tabWidth / 2;
            addEmotionsButton.setLayoutParams(params);
            addEmotionsButton.setOnClickListener(this);
        }

		final ImageView newTipView = (ImageView) findViewById(R.id.has_new_emotion_tip);
		newTipView.setVisibility(View.GONE);
		// hasNewEmotion runs off the UI thread, and its result is posted back through
		// runOnUiThread. The tip is hidden first and shown again only if new emotions exist.
		new Thread() {
			@Override
			public void run() {
				super.run();
				final boolean hasNew = EmotionManager.hasNewEmotion();
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (hasNew) {
							newTipView.setVisibility(View.VISIBLE);
							newTipView.bringToFront();
						}
					}
				});
			}
		}.start();
        initialized = false;

	}

	private ImageButton addEmotionsButton;
	private HorizontalScrollView emotionTabScroll;

	/**
	 * Scrolls so the tab before the selected one sits at the left edge. Example: selected index 3
	 * with 270-pixel tabs scrolls to 2 × 270 = 540. The first tab scrolls to 0.
	 */
	private void scrollToSelectedTab(Context context) {
		// scroll to selected tab
		int index = 0;
		for (int i = 0; i < tabGroup.getChildCount(); i++) {
			if (tabGroup.getChildAt(i) == selectedTab) {
				index = i;
				break;
			}
		}
		if (index > 0) {
			index--;
		}
		// scroll to the left of previous tab's left (selected has scrolled)
		final int iPX = index * getTabWidth(context);
		// Posted so the scroll runs after the pending layout pass has given the tabs their
		// positions.
		emotionTabScroll.post(new Runnable() {
			@Override
			public void run() {
				emotionTabScroll.smoothScrollTo(iPX, 0);
			}
		});
	}

	/**
	 * A quarter of the display width, truncated; a 1080-pixel display gives 270-pixel tabs, so
	 * four tabs fit on screen.
	 */
	private static int getTabWidth(Context context) {
		int tabWidth = (int) ((((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth()) / 4.0F);
		return tabWidth;
	}

	/**
	 * Keeps the four structures in step: the key map, the content map, the radio group and the
	 * content frame each lose their entry for every key.
	 */
	private void removeTabs(HashMap<String, View> removedTabs) {
		for (String key : removedTabs.keySet()) {
			View tab = tabViewsByKey.remove(key);
			View pageContent = tabContentMap.remove(tab);
			tabGroup.removeView(tab);
			tabContent.removeView(pageContent);
		}
	}

	/**
	 * pageContent may be null, in which case selectTab shows the loading view. A page already
	 * inside the frame is not added twice.
	 */
	private void addTab(String key, final LinearLayout.LayoutParams p,
			Bitmap icon, View pageContent) {
		EmotionTabButton tab = new EmotionTabButton(context, icon);
		tab.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.tab_background));
		// An empty BitmapDrawable replaces the radio indicator, so only the tab background and the
		// icon drawn by EmotionTabButton are visible.
		tab.setButtonDrawable(new BitmapDrawable());
		tabGroup.addView(tab, p);
		if (pageContent != null && pageContent.getParent() != tabContent) {
			tabContent.addView(pageContent);
		}
		tabContentMap.put(tab, pageContent);
		// Only when initialized is false does the newly added tab become the selection.
		if (!initialized) {
			selectedTab = tab;
		}
		if (key != null) {
			tabViewsByKey.put(key, tab);
		}
	}

	private RadioGroup tabGroup;

	/**
	 * Maps each tab button to its page view; the value is null for tabs restored from the icon
	 * cache.
	 */
	private final HashMap<View, View> tabContentMap = new HashMap<View, View>();

	/**
	 * Holds package tabs by key; the built-in tab has no key, so removeTabs never touches it.
	 */
	private final HashMap<String, View> tabViewsByKey = new HashMap<String, View>();

	/**
	 * Indexed as package, then page, then item.
	 */
	private ArrayList<ArrayList<ArrayList<EmotionItem>>> tabEmotionLists;

	/**
	 * Hides every page in the content frame and then shows only the selected tab's page, or the
	 * loading view when the tab has none.
	 */
	protected void selectTab(int id) {
		for (int i = 0; i < tabContent.getChildCount(); i++) {
			View child = tabContent.getChildAt(i);
			if (child != null) {
				child.setVisibility(View.GONE);
			}
		}
		selectedTab = findViewById(id);
		View pageView = (View) tabContentMap.get(selectedTab);
		if (pageView == null) {
			pageView = loadingEmotionView;
		}
		pageView.setVisibility(View.VISIBLE);
		tabContent.bringChildToFront(pageView);
		tabContent.invalidate();
		scrollToSelectedTab(context);
	}

	private View selectedTab;

	/**
	 * Creates the page view of one emotion package tab.
	 */
	@SuppressWarnings("static-access")
	private View createEmotionPage(int index) {
		// Builds the page for the package at index: one dot per grid page, spaced 6 dp apart
		// except after the last dot (12 px at density 2), and a gallery backed by
		// EnhancedEmotionAdapter.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.cloneInContext(context).inflate(
				R.layout.model_input_view_enhance_emotion, null);
		final ArrayList<View> dots = new ArrayList<View>();
		MyGallery gallery = (MyGallery) v.findViewById(R.id.emotion_gallery);

		final ArrayList<ArrayList<EmotionItem>> pageItems = tabEmotionLists
				.get(index);
		LinearLayout container = (LinearLayout) v.findViewById(R.id.page);

		LayoutParams lp = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		float scale = context.getResources().getDisplayMetrics().density;
		lp.setMargins(0, 0, (int) (scale * 6.0F), 0);

		for (int i = 0; i < pageItems.size(); i++) {
			ImageView imageView = new ImageView(context);
			if (i != pageItems.size() - 1) {
				imageView.setLayoutParams(lp);
			}

			imageView.setImageResource(R.drawable.emotion_dot);
			dots.add(imageView);

			container.addView(imageView);
		}

		container.setVisibility(LinearLayout.VISIBLE);
		gallery.setAdapter(new EnhancedEmotionAdapter(pageItems));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same neighbour-only dot update as the built-in gallery, bounded by this
				// package's page count.
				if (position >= 0 && position < dots.size()) {
					dots.get(position).setSelected(true);
					if (position - 1 >= 0) {
						dots.get(position - 1).setSelected(false);
					}
					if (position + 1 < dots.size()) {
						dots.get(position + 1).setSelected(false);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return v;
	}

	/**
	 * One grid page per entry of a package's item lists. Clicks report the item to the listener
	 * instead of inserting text into the editor.
	 */
	public final class EnhancedEmotionAdapter extends BaseAdapter {
		public EnhancedEmotionAdapter(ArrayList<ArrayList<EmotionItem>> pageItems2) {
			items = pageItems2;

			inflater = (LayoutInflater) AppContext.getInstance().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View usedView = convertView;
			if (convertView == null) {
				try {
					usedView = inflater.inflate(
							R.layout.dialog_enhance_emotion_gridview, null);
				} catch (Exception e) {
					return usedView;
				}
			}
			GridView gv = (GridView) usedView;

			final ArrayList<EmotionItem> list = items.get(position);
			gv.setAdapter(new EmotionGridAdapter(AppContext.getInstance(), list));
			gv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int eventAction;
					if (Build.VERSION.SDK_INT < 8) {
						eventAction = event.getAction();
					} else {
						eventAction = event.getActionMasked();
					}
					if (eventAction == MotionEvent.ACTION_UP) {
						TouchHelper.reset();
						if (inputListener != null) {
							inputListener.onEmotionTouchUp();
						}
					}

					return false;
				}
			});
			gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position2, long id) {
					if (position2 >= list.size() || position2 < 0) {
						return false;
					}
					EmotionItem item = list.get(position2);
					// The grid is treated as four columns to choose the preview bubble's
					// alignment. The chosen background is written onto the shared EmotionItem
					// itself.
					int position3 = position2 % 4;
					if (position3 == 0) {
						item.backgroundRes = R.drawable.bg_emotion_preview_left;
					} else if (position3 == 3) {
						item.backgroundRes = R.drawable.bg_emotion_preview_right;
					} else {
						item.backgroundRes = R.drawable.bg_emotion_preview_middle;
					}
					// Both long press and click close the panel only when a listener is set, right
					// before notifying it.
					if (inputListener != null) {
						NewInputView.this.panelController
								.setPanelVisible(false, 513);
						inputListener.onEmotionLongClick(item, view);
					}

					return true;

				}
			});

			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position2, long id) {
					if (position2 >= list.size() || position2 < 0) {
						return;
					}
					// Selecting a package emotion returns the input to NORMAL_MODE before it is
					// reported by package key, name, index and code.
					EmotionItem item = (EmotionItem) list.get(position2);
					if (inputListener != null) {
						setMode(InputMode.NORMAL_MODE);
						NewInputView.this.panelController
								.setPanelVisible(false, 513);
						inputListener.onEmotionSelected(item.packageKey,
								item.name, item.index, item.emotionCode);
					}
				}
			});

			return gv;
		}

		private LayoutInflater inflater;
		private ArrayList<ArrayList<EmotionItem>> items;
	}

	// End: emotions

	/**
	 * Tab button that draws the package icon scaled to its height.
	 */
	static final class EmotionTabButton extends RadioButton {
		/**
		 * Radio tab that draws its icon scaled down to fit its height, never enlarged, and centred
		 * horizontally. The bitmap is recycled on detach, after which nothing more is drawn.
		 */
		Paint paint = new Paint();
		float lastScale = 0;
		Bitmap bm;
		Matrix mx;
		int offset;

		public EmotionTabButton(Context context, Bitmap bitmap) {
			super(context);
			paint.setARGB(255, 66, 66, 66);
			paint.setAntiAlias(true);
			mx = new Matrix();
			bm = bitmap;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Removing a tab in removeTabs detaches it, so its icon bitmap is freed here; onDraw
			// checks isRecycled before drawing.
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bm != null && !bm.isRecycled()) {
				// Example: a 60-pixel-tall button and a 120×120 icon give a scale of 0.5. With a
				// width of 270 the offset is round((270 − 60) / 2) = 105.
				float scale = ((float) getHeight()) / bm.getHeight();
				if (scale > 1) {
					scale = 1;
				}
				// The matrix is rebuilt only when the scale changes, so an unchanged scale reuses
				// the previous offset.
				if (scale != lastScale) {
					lastScale = scale;
					offset = Math
							.round((getWidth() - bm.getWidth() * scale) / 2.0f);
					mx.setScale(scale, scale);
					mx.postTranslate(offset, 0);
				}
				canvas.drawBitmap(bm, mx, paint);
			}
		}
	}
}
