/*
 * Implements a chat input bar as a custom LinearLayout: a text row with send, voice and emotion
 * controls, plus several panels. The panels are an emotion panel of tabbed, paged grids, a paged
 * "more" grid of built-in actions and plugins, an attachment or contact-card preview, and a
 * location lookup that writes coordinates into the chat text. The AttributeSet constructor
 * inflates the layout, wires the click and touch listeners and builds the basic smiley tab. It
 * also starts a background plugin load that ends in uiHandler message 3, and registers three
 * broadcast receivers that release() must later unregister. The mode field records which panel is
 * open: clicks move it between NORMAL, PRE_KEYBOARD, KEYBOARD, EMOTIONS and MORE and flip the two
 * ViewSwitchers to match, and onKeyboardShown and onKeyboardHidden finish each switch. User
 * actions leave through InputListener, while pluginList, moreItems and morePages are shared by the
 * grid adapters, the receivers and the package handler.
 */
package com.quararex.youni.modules;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.EmotionPackageManagerActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.location.LocationHelper;
import com.quararex.youni.modules.plugin.BitmapLoader;
import com.quararex.youni.modules.plugin.PluginDownloadManager;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.plugin.PluginUtils;
import com.quararex.youni.modules.popup.MyGallery;
import com.quararex.youni.modules.tip.InboxTipManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.views.InputText;
import com.quararex.youni.widget.EmotionGridAdapter;
import com.quararex.youni.widget.PhotoGridAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own click and long-click listener, so most buttons share onClick and
 * onLongClick, which dispatch by view id.
 */
public class NewInputViewWithOneRow extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * PRE_KEYBOARD_MODE is the step between asking for the soft keyboard and onKeyboardShown
	 * turning the request into KEYBOARD_MODE; onKeyboardHidden turns KEYBOARD_MODE back into
	 * NORMAL_MODE.
	 */
	public static enum InputMode {
		GONE_MODE,
		// TextEdit lost focus and not hidden
		TEXT_MODE,
		// In default mode
		NORMAL_MODE,
		// Emotions pane
		EMOTIONS_MODE,
		// Text edit lost focus and prepare to focus
		PRE_KEYBOARD_MODE,
		// Text edit has focus
		KEYBOARD_MODE,
		// 语音模式
		AUDIO_MODE,
		// 更多
		MORE_MODE
	}

	/**
	 * Several callbacks read this to decide which panel to restore, so the paths that open or
	 * close a panel also set it.
	 */
	private InputMode mode = InputMode.NORMAL_MODE;
	/**
	 * Set by hideInputView and cleared by the two hint setters; while it is true,
	 * setInputHidden(false) leaves the whole bar hidden.
	 */
	private boolean gone = false;
	private boolean inputHidden = false;
	/**
	 * If any of these three flags is set, onKeyboardShown and onKeyboardHidden hide the function
	 * row and the emotion tab strip; setSecretaryHint and setRainbowHint keep the first two
	 * mutually exclusive.
	 */
	private boolean rainbowMode = false;
	private boolean secretaryMode = false;
	private boolean exclusiveHint = false;
	/**
	 * Passed unchanged to ChatHelper.startRecordAudio and ChatHelper.openPhotoSourcePicker; it
	 * changes only through setAudioFlag.
	 */
	private boolean audioFlag = false;
	/**
	 * While true, onClick ignores every click; it changes only through setInputEnabled, which
	 * stores the inverse of its argument.
	 */
	private boolean inputDisabled;

	/**
	 * Counts the answers LocationHandler has handled for the current request; handleMoreItemClick
	 * resets it to 0 before each new location request.
	 */
	int locationRetries = 0;
	LocationHelper locationHelper = null;
	/**
	 * Created on the first location request and reused for later ones.
	 */
	private Handler locationHandler = null;
	ProgressDialog locationDialog;
	Context context;
	/**
	 * Receives tip updates keyed by 513 from hideEmotions and by 516 from hideMoreFunctions; it is
	 * built from the context cast to Activity.
	 */
	InboxTipManager panelController;

	/**
	 * onSendRequested gets 0 from the send button and from the keyboard send action, and 1 from
	 * the attachment preview's send button.
	 */
	public interface InputListener {
		void onSendRequested(int attachmentStatus);
		void onSendLongPress();
		void onPhotoRequested();
		void onEditTouched();
		void onEditClicked();
		void onTextEditStarted();
		void onTextChanged();
		void onEmotionsOpened();
		void onMoreOpened();
		void onAudioReady(int duration);
		void onVoiceStarted();
		void onAttachmentCleared();
		void onAttachmentImageClick();
		void onEmotionItemSelected(EmotionPackageInfo emotion, View emotionView);
		void onPluginsChanged();
		void onAttachmentAdded(String description, String mimetype, int infoType, String token);
	}

	/**
	 * View Holders
	 */
	InputText editText;
	/**
	 * onKeyboardShown arms this flag, so the first beforeTextChanged after the keyboard appears
	 * fires onTextEditStarted once; onKeyboardHidden, setMode and that first callback clear it.
	 */
	private boolean textChanging = false;
	private Button sendButton;
	private View sendLayout;
	private ViewSwitcher emotionSwitcher;
	private ImageView emotionButton;
	private Button keyboardButton;
	private RadioGroup emotionTabs;
	private FrameLayout emotionTabContent;
	private ViewSwitcher moreSwitcher;
	private Button moreLeftButton;
	private View keyboardSwitchButton;
	private Button moreInAudioButton;
	private ImageButton moreButton;
	private View audioWrapper;
	private TextView audioText;
	private View attachmentContainer;
	private ImageView attachmentImage;
	private TextView attachmentText;
	private Button attachmentDeleteButton;
	private Button attachmentDeleteButton2;
	private Button attachmentSendButton;
	private Button attachmentSendAtTimeButton;
	private RelativeLayout attachmentPreview;
	private ImageView badgeImage;
	private View vcardPreviewLayout;
	private ImageView vcardHeadView;
	private TextView vcardNameView;
	private TextView attachmentCountText;
	private View tabEmotionsLayout;
	private View moreLayout;
	private TextView textCountView;
	private View emotionTabHost;
	private HorizontalScrollView emotionTabScroll;
	private LinearLayout functionsLayout;
	private LinearLayout inputTextLayout;
	private ImageView newEmotionTip;
	private View emotionView;
	private Gallery emotionGallery;
	private View loadingEmotionView;
	private ImageView voiceShortcut;
	private ImageButton photoButton;
	private ImageButton keyboardRightButton;
	private Button emotionsInAudioButton;
	private Button moreFoldButton;
	private RelativeLayout switcherLayout;
	/**
	 * Listener
	 */
	InputListener listener;

	private ViewPager morePager;
	ArrayList<View> moreDots;
	/**
	 * morePages holds moreItems cut into pages of six. moreDots and moreGrids hold one dot and one
	 * GridView per page, in the same order, and uiHandler message 3 builds them.
	 */
	ArrayList<ArrayList<InputItem>> morePages;
	private ArrayList<GridView> moreGrids;

	private ArrayList<InputItem> moreItems;
	/**
	 * Result of EmotionCache.paginate(8): indexed by tab, then by page inside the tab, then by
	 * item; createEmotionPage reads one tab's pages from it.
	 */
	ArrayList<ArrayList<ArrayList<EmotionPackageInfo>>> emotionPages;

	/**
	 * Gate for initEmotionTabs. It starts true so the constructor's call builds the tabs, it is
	 * cleared on entry, and openEmotionManager and the install receiver set it again so the next
	 * call rebuilds.
	 */
	private boolean tabsStale = true;
	/**
	 * Filled on the loader thread in the constructor and reordered in place by setPluginList; the
	 * pluginIndex values built by rebuildMorePanelItems index into this list's current order.
	 */
	private ArrayList<PluginInfo> pluginList;
	/**
	 * The four page indicator views of the basic smiley tab; the gallery listener in the
	 * constructor selects among them.
	 */
	private ArrayList<View> emotionPageViews = new ArrayList<View>();

	/**
	 * Bound to the thread that built the view. release() sets the field to null, and the plugin
	 * loader checks for that before posting message 3.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public final void handleMessage(Message message) {
			// Message 1 carries either text to insert under smiletext or a recording duration
			// under audio. Message 2 removes the temporary recording file, and message 3 builds
			// the more panel once plugins are loaded.
			switch (message.what) {
				case 1:
					String text = (String) message.getData().getCharSequence("smiletext");
					if(text != null) {
						int i = editText.getSelectionStart();
						int j = editText.getSelectionEnd();
						// Orders the selection so i is the start: the three XORs swap the two ints
						// without a temporary, e.g. i=5 and j=2 give j=7, then i=2, then j=5.
						if (i > j) {
							j ^= i;
							i ^= j;
							j ^= i;
						}
						// Rebuilds the whole text with emotion spans and puts the cursor after the
						// inserted text. For example, inserting "[x]" into "abcd" with the cursor
						// at 2 gives "ab[x]cd" with the cursor at 5.
						StringBuilder sb = new StringBuilder(editText.getText());
						sb.replace(i, j, text);
						CharSequence sb2 = EmotionManager.addEmotionSpans(sb, false);
						editText.setText(sb2);
						editText.setSelection(i + text.length());
					}
					else{
						// Without smiletext the message counts as an audio result; a duration of 0
						// or less is dropped without a callback.
						int duration = message.getData().getInt("audio");
						if(duration > 0 && listener != null) {
							listener.onAudioReady(duration);
						}
					}
					// After either kind of message the emotion button is enabled again, unless
					// setInputEnabled has disabled the input.
					if (!inputDisabled) {
						emotionButton.setEnabled(true);
					}
					break;
				case 2:
					FileUtils2.deleteFile("youni_audio.amr", AttachmentPaths.externalRoot);
					break;
				case 3:
					// Rebuilds the pages again here on the UI thread, so morePages matches the
					// reordered pluginList before the grids are made. There are always seven or
					// eight fixed items, so there are at least two pages and moreDots.get(0) below
					// exists.
					rebuildMorePanelItems();
					// Draw page dots
					final LinearLayout pageLayout = (LinearLayout)findViewById(R.id.more_page);

					final LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					if (moreDots == null) {
						moreDots = new ArrayList<View>();
					}
					pageLayout.removeAllViews();
					moreDots.clear();

					// The margin is in raw pixels; it is not scaled by screen density.
					dotLayoutParams.setMargins(0, 0, 8, 0);
					for (int idx = 0; idx < morePages.size(); ++idx) {
						final ImageView dot = new ImageView(context);
						dot.setLayoutParams(dotLayoutParams);
						dot.setImageResource(R.drawable.emotion_dot);
						moreDots.add(dot);
						pageLayout.addView(dot);
					}

					if (moreGrids == null) {
						moreGrids = new ArrayList<GridView>();
					}
					moreGrids.clear();
					// Each page gets its own GridView and MoreGridAdapter over that page's list,
					// and the click listener captures the same list, so a clicked position maps
					// straight to the InputItem shown.
					for (int idx = 0; idx < morePages.size(); ++idx) {
						final GridView grid = (GridView) View.inflate(context,
								R.layout.model_input_more_panel_gridview, null);
						final ArrayList<InputItem> current = morePages.get(idx);
						MoreGridAdapter adapter = new MoreGridAdapter(context, current);
						grid.setAdapter(adapter);
						// The grid is registered for a context menu only when the context is an
						// Activity.
						if (context instanceof Activity) {
							((Activity)context).registerForContextMenu(grid);
						}

						grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// click item
								InputItem item = current.get(position);

								handleMoreItemClick(item);
							}

						});

						moreGrids.add(grid);
					}

					// The pager and its adapter are set up only the first time this message is
					// handled; MorePagerAdapter reads moreGrids directly.
					if (morePager == null) {
						morePager = (ViewPager) findViewById(R.id.more_viewPager);
						morePager.setAdapter(new MorePagerAdapter());
						morePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageScrollStateChanged(int state) {
							}

							@Override
							public void onPageScrolled(int position, float positionOffset,
									int positionOffsetPixels) {
							}

							@Override
							public void onPageSelected(int position) {
								// Clears every dot and then selects the dot for the new page, so
								// exactly one dot stays selected.
								for (View dot : moreDots) {
									dot.setSelected(false);
								}
								moreDots.get(position).setSelected(true);
							}
						});
					}

					// The panel always opens on its first page; the emotion button icon is then
					// refreshed from the stored latest-used item.
					morePager.setCurrentItem(0);
					moreDots.get(0).setSelected(true);
					refreshLatestUsed();

					break;
				default:
					break;
			}
		}
	};

	/**
	 * Looked up, sized and given its click listener on the first initEmotionTabs run that reaches
	 * it.
	 */
	private ImageButton addEmotionsButton = null;

	/**
	 * Maps each tab button to its content view. The value is null for tabs restored from saved
	 * covers before emotion data has loaded, and selectTab shows the loading view for those.
	 */
	private final HashMap<View, View> tabToContent = new HashMap<View, View>();
	/**
	 * Maps the first emotionId of a package to its tab. The basic smiley tab has no key, so
	 * removeTabs never removes it.
	 */
	private final HashMap<String, View> tabByKey = new HashMap<String, View>();

	private BroadcastReceiver installReceiver;

	private BroadcastReceiver pluginReceiver;
	private BroadcastReceiver packageReceiver;

	/**
	 * While true, newly added tabs do not become the selected tab.
	 */
	private boolean tabsInitializing = true;

	/**
	 * The tab whose content is shown; initEmotionTabs falls back to the first tab when this one
	 * has been removed.
	 */
	private View selectedTab;

	public final void setAudioFlag(boolean flag) {
		NewInputViewWithOneRow.this.audioFlag = flag;
	}

	/**
	 * Focuses the edit text first, then toggles and force-shows the soft input. Callers set
	 * PRE_KEYBOARD_MODE before calling it, so onKeyboardShown can finish the switch.
	 */
	public final void showKeyboard() {
		editText.requestFocus();
		final Context context = editText.getContext();
		final InputMethodManager methodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		methodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
				InputMethodManager.SHOW_IMPLICIT);
		methodManager.showSoftInput(editText,
				InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Hides the soft input using the edit text's window token; mode is not changed.
	 */
	public final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Hides the emotion panel and reports tip 513 as not visible. Mode and emotionSwitcher are
	 * left as they are, so callers reset them.
	 */
	public final void hideEmotions() {
		emotionTabHost.setVisibility(GONE);
		panelController.updateTipsForVisibility(false, 513);
	}

	public final View getEditText() {
		return editText;
	}

	/**
	 * Hides the more panel, reports tip 516 as not visible, and flips moreSwitcher back to its
	 * first child if it shows the second.
	 */
	private void hideMoreFunctions() {
		moreLayout.setVisibility(View.GONE);
		panelController.updateTipsForVisibility(false, 516);
		if (moreSwitcher.getDisplayedChild() == 1) {
			moreSwitcher.showPrevious();
		}
	}

	public final Editable getInputText() {
		return editText.getText();
	}

	/**
	 * This constructor does no inflation and leaves the view fields null, so the methods below
	 * work only on an instance built with the AttributeSet constructor.
	 */
	public NewInputViewWithOneRow(Context context) {
		super(context);
	}

	/**
	 * Needs an Activity context: the context is cast to Activity here, in getTabWidth and in
	 * initEmotionTabs.
	 */
	public NewInputViewWithOneRow(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// 初始化推送提示
		panelController = new InboxTipManager((Activity) context);
		this.context = context;

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.model_input_new_with_one_row, this);

		editText = (InputText) layout.findViewById(R.id.edit_text);

		sendButton = (Button) layout.findViewById(R.id.btn_send);
		// Send starts disabled. Within this class, only setSendEnabled, and setInputEnabled when
		// text is present, enable it.
		sendButton.setEnabled(false);

		sendLayout = layout.findViewById(R.id.send_layout);

		emotionSwitcher = (ViewSwitcher) findViewById(R.id.switcher_emotions_or_keyboard);

		emotionButton = (ImageView) findViewById(R.id.btn_emotions);
		emotionButton.setOnClickListener(this);
		keyboardButton = (Button) findViewById(R.id.btn_keyboard);
		keyboardButton.setOnClickListener(this);

		 moreSwitcher = (ViewSwitcher) findViewById(R.id.switcher_more_or_keyboard);

		moreLeftButton = (Button) findViewById(R.id.btn_more_left);
		moreLeftButton.setOnClickListener(this);

		voiceShortcut = (ImageView) findViewById(R.id.chat_voice_shortcut);
		voiceShortcut.setOnClickListener(this);

		switcherLayout = (RelativeLayout) findViewById(R.id.switcher_layout);

		// Load the plugin list in the background, then build the more panel
		new Thread(new Runnable() {
			@Override
			public void run() {
				pluginList = PluginUtils.getAllPlugins(AppContext.getInstance());
				setPluginList(pluginList);
				// load pluginList,update UI
				if (uiHandler != null) {
					uiHandler.sendEmptyMessage(3);
				}
			}
		}).start();
		moreFoldButton = (Button)findViewById(R.id.btn_more_fold);
		moreFoldButton.setOnClickListener(this);
		photoButton = (ImageButton) findViewById(R.id.btn_photo);
		photoButton.setOnClickListener(this);
		keyboardSwitchButton = findViewById(R.id.btn_keyboard_switch_mode);
		keyboardSwitchButton.setOnClickListener(this);
		keyboardRightButton = (ImageButton)findViewById(R.id.btn_keyboard_right);
		keyboardRightButton.setOnClickListener(this);
		audioText = (TextView) findViewById(R.id.btn_audio);
		audioWrapper = findViewById(R.id.btn_audio_wrapper);
		emotionsInAudioButton = (Button)findViewById(R.id.btn_emotions_in_audio);
		emotionsInAudioButton.setOnClickListener(this);
		moreInAudioButton = (Button)findViewById(R.id.btn_more_in_audio);
		moreInAudioButton.setOnClickListener(this);

		// The record-way preference is read as an integer. 0, the default, records while the audio
		// area is held; any other number records on click. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		final boolean recordByLongPress = Integer.valueOf(AppContext.getPreference("pref_record_way", String.valueOf(0))) == 0;
		if (recordByLongPress) {
			audioText.setText(R.string.record_audio_by_long_press);
			audioWrapper.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				// On press, the audio area is disabled until enableAttachButtons runs and the chat
				// position is saved; the touch is consumed only when startRecordAudio returns
				// true.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 显示语音录制界面
				audioWrapper.setEnabled(false);
				ChatHelper.saveChatListPosition();
				if (listener != null) {
					listener.onVoiceStarted();
				}
				return ChatHelper.startRecordAudio(context, audioFlag, true);
			}
			return false;
			}
			});
		} else {
			audioWrapper.setOnClickListener(this);
			audioText.setText(R.string.record_audio_by_click);
		}

		moreButton = (ImageButton) findViewById(R.id.btn_more);
		moreButton.setOnClickListener(this);



		attachmentContainer = findViewById(R.id.attachment_preview_container);
		attachmentImage = (ImageView) findViewById(R.id.attachment_preview_image);
		attachmentText = (TextView) findViewById(R.id.attachment_preview_text);
		attachmentDeleteButton = (Button) findViewById(R.id.attachment_preview_delete);
		attachmentDeleteButton2 = (Button) findViewById(R.id.attachment_preview_delete2);
		attachmentSendButton = (Button) findViewById(R.id.attachment_preview_send);
		attachmentSendAtTimeButton = (Button) findViewById(R.id.attachment_preview_send_at_time);
		attachmentPreview = (RelativeLayout) findViewById(R.id.attachment_preview);
		badgeImage = (ImageView) findViewById(R.id.biezhen);
		vcardPreviewLayout = findViewById(R.id.vcard_preview_layout);
		vcardHeadView = (ImageView) findViewById(R.id.vcard_head_view);
		vcardNameView = (TextView) findViewById(R.id.vcard_name_view);
		attachmentCountText = (TextView) findViewById(R.id.attachment_image_count);

		attachmentSendButton.setOnClickListener(this);
		attachmentDeleteButton.setOnClickListener(this);
		attachmentDeleteButton2.setOnClickListener(this);
		attachmentSendAtTimeButton.setOnClickListener(this);

		moreLayout = findViewById(R.id.more_layout);

		// Only gaining focus matters here: onEditTextFocused closes an open emotion or more panel
		// and returns the mode to NORMAL.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View v, boolean focused) {
				if (focused) {
					onEditTextFocused();
				}
			}
		});
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (listener != null) {
					listener.onEditClicked();
				}

				// Tapping the text while a panel is open switches to PRE_KEYBOARD_MODE, flips the
				// switchers back to their first child and asks for the keyboard; onKeyboardShown
				// later completes the switch.
				if (mode == InputMode.EMOTIONS_MODE) {
					mode = InputMode.PRE_KEYBOARD_MODE;
					if (emotionSwitcher.getDisplayedChild() == 1) {
						emotionSwitcher.showPrevious();
					}
					showKeyboard();
				}

				if (mode == InputMode.MORE_MODE) {
					mode = InputMode.PRE_KEYBOARD_MODE;
					if (emotionSwitcher.getDisplayedChild() == 1) {
						emotionSwitcher.showPrevious();
					}

					if (moreSwitcher.getDisplayedChild() == 1) {
						moreSwitcher.showPrevious();
					}

					showKeyboard();
				}
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's send action sends with code 0, like the send button, and then
				// hides the keyboard. Returning false leaves the action to the default handling as
				// well.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (NewInputViewWithOneRow.this.listener != null) {
						NewInputViewWithOneRow.this.listener.onSendRequested(0);
					}
					hideKeyboard();
				}

				return false;
			}
		});

		// A hidden send button marks a pending delete confirmation; pressing anywhere on the
		// preview then restores delete and send and consumes the press.
		attachmentPreview.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (NewInputViewWithOneRow.this.attachmentSendButton.getVisibility() == View.GONE) {
						NewInputViewWithOneRow.this.attachmentDeleteButton.setVisibility(View.VISIBLE);
						NewInputViewWithOneRow.this.attachmentDeleteButton2.setVisibility(View.GONE);
						NewInputViewWithOneRow.this.attachmentSendButton.setVisibility(View.VISIBLE);
						return true;
					}
				}
				return false;
			}
		});
		textCountView = (TextView) layout.findViewById(R.id.txt_mcount);
		emotionTabHost = findViewById(R.id.emotion_tabhost);
		functionsLayout = (LinearLayout) layout.findViewById(R.id.model_input_layout_functions);
		inputTextLayout = (LinearLayout) layout.findViewById(R.id.layout_input_text);
		newEmotionTip = (ImageView)findViewById(R.id.has_new_emotion_tip_on_btn_emotion);


			// Send takes both a click and a long click, handled by onClick and onLongClick.
			sendButton.setOnClickListener(this);
			sendButton.setOnLongClickListener(this);
			emotionButton.setOnClickListener(this);
			keyboardButton.setOnClickListener(this);

		// Every touch is reported first. When a send time is set, a touch inside the intrinsic
		// size of e_send_at_time, measured from the first line's top-left corner plus scroll,
		// opens the date-time picker on press and is consumed for the whole gesture. Example: a 48
		// by 48 icon, line bounds at left 10 and top 8, and a touch at 40,20 with no scroll give
		// 30,12, which is inside the icon.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null) {
					listener.onEditTouched();
				}

				final long sendAtTimeMillis = editText.getSendAtTimeMillis();
				if (sendAtTimeMillis != -1) {
					final int eventX = (int) event.getX();
					final int eventY = (int) event.getY();
					final int x = eventX + editText.getScrollX();
					final int y = eventY + editText.getScrollY();
					final Rect lineBounds = new Rect();
					editText.getLineBounds(0, lineBounds);
					final int rx = x - lineBounds.left;
					final int ry = y - lineBounds.top;
					final Resources resources = context.getResources();
					final Drawable drawable = resources.getDrawable(R.drawable.e_send_at_time);
					final int drawableWidth = drawable.getIntrinsicWidth();
					final int drawableHeight = drawable.getIntrinsicHeight();
					if (rx < drawableWidth && ry < drawableHeight) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							ChatHelper.openDateTimePicker(context, editText.getSendAtTimeMillis());
						}
						return true;
					}
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Fires onTextEditStarted only for the first change after the keyboard is shown,
				// then disarms the flag.
				if (textChanging && listener != null) {
					// 用户刚刚进行编辑文字操作
					listener.onTextEditStarted();
					textChanging = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (listener != null) {
					listener.onTextChanged();
				}

				// The character count appears only once the text wraps past two lines; for
				// example, three lines holding 120 characters show 120.
				if (editText.getLineCount() > 2) {
					textCountView.setText("" + s.length());
					textCountView.setVisibility(View.VISIBLE);
				} else {
					textCountView.setVisibility(View.GONE);
				}

				// Non-empty text shows the send layout. Empty text brings back the voice shortcut
				// only in NORMAL_MODE, so an open panel keeps the send layout.
				if (editText.length() > 0) {
					showSendLayout();
				} else if (mode == InputMode.NORMAL_MODE){
					showVoiceShortcut();
				}
			}
		});

		// The basic smileys come from a resource array in rows of 20, one gallery page per row.
		// There are exactly four page indicator views, and the listener below ignores positions
		// outside them.
		final ArrayList<ArrayList<Integer>> emotions = loadEmotionIcons();
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		emotionView = inflate.inflate(R.layout.model_input_view_normal_emotion, null);
		emotionPageViews.add(emotionView.findViewById(R.id.page1));
		emotionPageViews.add(emotionView.findViewById(R.id.page2));
		emotionPageViews.add(emotionView.findViewById(R.id.page3));
		emotionPageViews.add(emotionView.findViewById(R.id.page4));
		MyGallery gallery = (MyGallery) emotionView.findViewById(R.id.emotion_gallery);
		final SmileEmotionAdapter adapter = new SmileEmotionAdapter(emotions);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Selects the current indicator and clears only its two neighbours.
				if (position >= 0 && position < emotionPageViews.size()) {
					emotionPageViews.get(position).setSelected(true);
					if (position - 1 >= 0)
						emotionPageViews.get(position - 1).setSelected(false);
					if (position + 1 < emotionPageViews.size())
						emotionPageViews.get(position + 1).setSelected(false);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		emotionGallery = gallery;
		loadingEmotionView = inflate.inflate(R.layout.model_input_view_loading_emotion, null);

		// Emotion data loads asynchronously, so the first initEmotionTabs may find no package
		// pages and fall back to the covers saved in preferences.
		EmotionCache.initEmotionListAsync();
		initEmotionTabs(context);

		// After an emotion package install, the tabs are marked stale and rebuilt.
		// tabsInitializing is set first so the rebuild keeps the selected tab instead of moving to
		// each tab as it is added.
		installReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				tabsStale = true;
				tabsInitializing = true;
				initEmotionTabs(context);
			}
		};
		context.registerReceiver(installReceiver, new IntentFilter(
				"com.quararex.youni.INSTALLED_EMOTION_FINISHED"));

		pluginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every branch redraws the grids. Start and finish first set the matching
				// PluginInfo's downloadState, 1 while downloading and 2 when done, which
				// MoreGridAdapter reads when it redraws.
				final String action = intent.getAction();

				if ("com.quararex.youni.ACTION_PLUGIN_INFO_CHANGED".equals(action)) {
					// 更新UI
					refreshPluginViews();

				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START".equals(action)) {
					// 更新UI，表示开始下载
					String fileUrl = intent.getStringExtra("download_url");
					PluginInfo info = NewInputViewWithOneRow.findPluginByUrl(pluginList, fileUrl);
					if(info != null) {
						info.downloadState = 1;
						refreshPluginViews();
					}
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED".equals(action)) {
					// 下载完成，更新UI
					Bundle b = intent.getExtras();
					if(b != null) {
						// On finish the plugin's download count goes up by one and its APK install
						// is started through PluginUtils.
						final String fileUrl = b.getString("download_url");
						PluginInfo info = NewInputViewWithOneRow.findPluginByUrl(pluginList, fileUrl);
						if(info != null) {
							info.downloadState = 2;
							info.downloadCount ++;
							refreshPluginViews();
							// 安装APK
							PluginUtils.installPluginApk(context, info.downloadUrl);
						}
						int pluginId = b.getInt("plugin_id");

					}

				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL".equals(action)) {
					// 下载失败，更新UI
					refreshPluginViews();
					// A failed download shows a toast naming the plugin from the extras.
					Bundle b2 = intent.getExtras();
					if(b2 != null) {
						String name = b2.getString("name");
						String url = b2.getString("download_url");
						Toast.makeText(context, context.getString(R.string.plugin_notify_download_fail, name), Toast.LENGTH_SHORT).show();
					}

				} else if ("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS".equals(action)) {
					// 更新UI，显示下载进度
					refreshPluginViews();

				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_PAUSE".equals(action)) {
					// 更新UI，处于等待状态
					refreshPluginViews();

				} else if ("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE".equals(action)) {
					// 更新UI，标示插件已读
					String packageName = intent.getStringExtra("plugin_pkg_name");
					PluginInfo info = null;
					// Matches by package name, and the match gets extraData1 reset to 0; a missing
					// or empty name matches nothing.
					if (packageName != null && packageName.length() != 0) {
						ArrayList<PluginInfo> list = pluginList;
						int size = list.size();
						PluginInfo pf = null;
						for (int i = 0; i < size; i++) {
							pf = list.get(i);
							if (pf != null && pf.packageName.equals(packageName)) {
								info = pf;
								break;
							}
						}
					}
					if(info != null) {
						info.extraData1 = 0;
						refreshPluginViews();
					}
				}

			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quararex.youni.ACTION_PLUGIN_INFO_CHANGED");
		intentFilter.addAction("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS");
		intentFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START");
		intentFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED");
		intentFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL");
		intentFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_PAUSE");
		intentFilter.addAction("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE");
		// download notices come only from the app's own PluginDownloadManager
		if (Build.VERSION.SDK_INT >= 33) {
			// RECEIVER_NOT_EXPORTED exists from API 33 on, so older versions use the two-argument
			// registration.
			context.registerReceiver(pluginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(pluginReceiver, intentFilter);
		}

		// Package installs, removals and replacements go to onPackageChanged; these system
		// broadcasts carry package: data, so the filter needs that data scheme to match them.
		packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NewInputViewWithOneRow.this.onPackageChanged(context, intent);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		context.registerReceiver(packageReceiver, filter);
	}

	/**
	 * Restores whatever the mode calls for once the keyboard is gone. Non-empty text or
	 * PRE_KEYBOARD_MODE keeps the send layout, EMOTIONS_MODE reopens the emotion panel and
	 * MORE_MODE the more panel. KEYBOARD_MODE falls back to NORMAL_MODE, and PRE_KEYBOARD_MODE is
	 * kept.
	 */
	public final void onKeyboardHidden() {
		textChanging = false;
		if (!TextUtils.isEmpty(editText.getText())
				|| (mode==InputMode.PRE_KEYBOARD_MODE)) {
			showSendLayout();
		} else {
			showVoiceShortcut();
		}
		// Any of the three hint modes hides the function row and the emotion tab strip.
		if (rainbowMode) {
			hideFunctionsLayout();
			tabEmotionsLayout.setVisibility(GONE);
		} else if (secretaryMode) {
			hideFunctionsLayout();
			tabEmotionsLayout.setVisibility(GONE);
		} else if (exclusiveHint) {
			hideFunctionsLayout();
			tabEmotionsLayout.setVisibility(GONE);
		}
		if (mode == InputMode.EMOTIONS_MODE) {
			emotionTabHost.setVisibility(View.VISIBLE);
			showSendLayout();
		} else if(mode == InputMode.MORE_MODE){
			moreLayout.setVisibility(VISIBLE);
		}

		if ((mode == InputMode.KEYBOARD_MODE) || (mode == InputMode.NORMAL_MODE)) {
			mode = InputMode.NORMAL_MODE;
		}
	}

	/**
	 * Re-reads the record-way preference and swaps the audio area's listener. recordByClick is
	 * true when the preference is 0, and that case installs the long-press touch listener; any
	 * other value clears the touch listener and uses onClick.
	 */
	public final void refreshRecordWay() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean recordByClick = Integer.valueOf(AppContext
				.getPreference("pref_record_way", String.valueOf(0))) == 0;
		if (!recordByClick) {
			audioWrapper.setOnTouchListener(null);
			audioWrapper.setOnClickListener(this);
			audioText.setText(R.string.record_audio_by_click);
		} else {
			audioText.setText(R.string.record_audio_by_long_press);
			audioWrapper.setOnClickListener(null);
			audioWrapper.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// This touch listener consumes the press whatever startRecordAudio returns.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
							audioWrapper.setEnabled(false);
							ChatHelper.saveChatListPosition();
							if (listener != null) {
								listener.onVoiceStarted();
							}
							ChatHelper.startRecordAudio(context, audioFlag, true);
						return true;
					}

					return false;
				}
			});
		}
	}

	/**
	 * Swaps the text row for the preview, closes the function row and the more panel, and returns
	 * to NORMAL_MODE; the send-at-time button shows only when a send time is set. type sets the
	 * look: 1 and 9 show the image from uri (9 with desc as a count), 2 the audio background, 3, 4
	 * and 5 the file background, 8 the location background. Other values set no background, image
	 * or text.
	 */
	public final void showAttachmentPreview(int type, Uri uri, String desc) {
		attachmentPreview.setVisibility(View.VISIBLE);
		badgeImage.setVisibility(View.VISIBLE);
		attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		attachmentCountText.setVisibility(View.GONE);
		float density = context.getResources().getDisplayMetrics().density;
		if (hasDraftAttachment()) {
			attachmentSendAtTimeButton.setVisibility(View.VISIBLE);
		} else {
			attachmentSendAtTimeButton.setVisibility(View.GONE);
		}
		vcardPreviewLayout.setVisibility(View.GONE);
		attachmentImage.setVisibility(View.VISIBLE);

		if ((context instanceof RecipientsActivity)) {
			attachmentPreview.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		hideFunctionsLayout();
		inputTextLayout.setVisibility(View.GONE);
		mode = InputMode.NORMAL_MODE;
		hideMoreFunctions();
		// Clears any image click listener left by an earlier call; only the image types set a new
		// one below.
		attachmentContainer.setOnClickListener(null);

		if (type == 1
				|| type == 9) {
			if (uri != null) {
				// Rotates the decoded bitmap by the angle from getExifRotation. The original is
				// recycled only when createBitmap returned a different bitmap, so the bitmap on
				// screen is not recycled.
				int rotation = AttachmentHelper.getExifRotation(uri.getPath());
				Bitmap bitmap = BitmapUtils2.decodeSampledBitmap(context, 16384, uri);
				if(rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					attachmentImage.setImageBitmap(rotatedBitmap);
					if(!rotatedBitmap.equals(bitmap)) {
						bitmap.recycle();
					}
				} else {
					attachmentImage.setImageBitmap(bitmap);
				}
			}
			if (type == 9) {
				attachmentCountText.setVisibility(View.VISIBLE);
				attachmentCountText.setText(desc);
				attachmentText.setText("");
			} else {
				attachmentText.setText(desc);
			}
			attachmentContainer.setBackgroundResource(R.drawable.bg_attachment_icon_image);

			attachmentContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (listener != null) {
						listener.onAttachmentImageClick();
					}
				}
			});
		} else if (type == 2) {
			attachmentContainer.setBackgroundResource(R.drawable.bg_attachment_icon_audio);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(desc);
		} else if (type == 3) {
			attachmentContainer.setBackgroundResource(R.drawable.bg_attachment_icon_file);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(desc);
		} else if (type == 5) {
			attachmentContainer.setBackgroundResource(R.drawable.bg_attachment_icon_file);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(desc);
		} else if (type == 4) {
			attachmentContainer.setBackgroundResource(R.drawable.bg_attachment_icon_file);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(desc);
		} else if (type == 8) {
			attachmentContainer.setBackgroundResource(R.drawable.bg_attachment_icon_location);
			attachmentImage.setImageDrawable(null);
			attachmentText.setText(desc);
		}
	}

	/**
	 * Shows a contact card instead of an image. The default photo is set first and replaced
	 * through photoManager only when the number resolves to a contact with a nonzero id. Unlike
	 * showAttachmentPreview, it does not hide the function row.
	 */
	public final void showVcardPreview(ContactPhotoLoader photoManager, String name, String phoneNo) {
		attachmentPreview.setVisibility(View.VISIBLE);
		badgeImage.setVisibility(View.VISIBLE);
		attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		float density = context.getResources().getDisplayMetrics().density;
		if (hasDraftAttachment()) {
			attachmentSendAtTimeButton.setVisibility(View.VISIBLE);
		} else {
			attachmentSendAtTimeButton.setVisibility(View.GONE);
		}

		if ((context instanceof RecipientsActivity)) {
			attachmentPreview.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		inputTextLayout.setVisibility(View.GONE);
		mode = InputMode.NORMAL_MODE;
		hideMoreFunctions();
		attachmentImage.setVisibility(View.GONE);
		attachmentContainer.setBackgroundDrawable(null);


		ContactFinder.ContactInfo2 contact = ContactFinder.findContact(phoneNo);
		vcardPreviewLayout.setVisibility(View.VISIBLE);
		vcardHeadView.setImageResource(R.drawable.minipage_default_photo);
		if (contact != null && contact.id != 0) {
			photoManager.setPhotoWithDefault(vcardHeadView, contact.id, 0, R.drawable.minipage_default_photo);
		}

		vcardNameView.setText(name);
	}

	/**
	 * Brings back the text row and keeps the function row hidden.
	 */
	public final void hideAttachmentPreview() {
		attachmentPreview.setVisibility(View.GONE);
		inputTextLayout.setVisibility(View.VISIBLE);
		hideFunctionsLayout();
	}

	public final int getTextLength() {
		return editText.length();
	}

	public final void setCursorPosition(int position) {
		editText.setSelection(position);
	}

	/**
	 * Picks the send label and hint. When useYouniText is false, secretary mode is turned into
	 * rainbow mode, so later hints and keyboard handling follow the rainbow flag.
	 */
	public final void setSendLabel(boolean useYouniText) {
		if (useYouniText) {
			sendButton.setText(context
					.getString(R.string.chat_youni_send));
		} else {
			sendButton.setText(context.getString(R.string.chat_send));
		}

		if (useYouniText) {
			if (secretaryMode) {
				editText.setHint(R.string.edit_hint_for_secretary);
			} else if (rainbowMode) {
				editText.setHint(R.string.edit_hint_for_rainbow);
			} else {
				editText.setHint(R.string.hint_input_youni_bar);
			}
		} else {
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

	}

	/**
	 * Arms textChanging and closes each panel the mode does not keep open. A PRE_KEYBOARD_MODE
	 * request is completed by switching to KEYBOARD_MODE, and the send layout is always shown.
	 */
	public final void onKeyboardShown() {
		textChanging = true;
		if (rainbowMode) {
			hideFunctionsLayout();
			tabEmotionsLayout.setVisibility(GONE);
		} else if (secretaryMode) {
			hideFunctionsLayout();
			tabEmotionsLayout.setVisibility(GONE);
		} else if (exclusiveHint) {
			hideFunctionsLayout();
			tabEmotionsLayout.setVisibility(GONE);
		}
		if (mode != InputMode.EMOTIONS_MODE) {
			hideEmotions();
		}
		if (mode != InputMode.MORE_MODE) {
			hideMoreFunctions();
		}
		if (mode != InputMode.KEYBOARD_MODE) {
			InputMode nextMode = InputMode.NORMAL_MODE;
		}
		if (mode == InputMode.PRE_KEYBOARD_MODE) {
			hideFunctionsLayout();
			mode = InputMode.KEYBOARD_MODE;
		}
		showSendLayout();
	}

	/**
	 * Stores the mode and disarms textChanging. Only NORMAL_MODE also resets the emotion switcher
	 * and closes the keyboard and both panels; other modes leave the views to the caller.
	 */
	public final void setMode(InputMode mode) {
		this.mode = mode;
		textChanging = false;
		if (this.mode == InputMode.NORMAL_MODE) {
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			hideKeyboard();
			hideEmotions();
			hideMoreFunctions();
		}
	}

	/**
	 * Undoes the disabling done when the photo picker or a recording starts.
	 */
	public final void enableAttachButtons() {
		photoButton.setEnabled(true);
		audioWrapper.setEnabled(true);
	}

	/**
	 * A send time of -1 means none is set; any other value makes the preview show its send-at-time
	 * button.
	 */
	private boolean hasDraftAttachment() {
		return editText.getSendAtTimeMillis() != -1;
	}

	public final long getSendAtTime() {
		return editText.getSendAtTimeMillis();
	}

	/**
	 * Stores the value as the edit text's send time and, if the preview is already visible, shows
	 * the send-at-time button at once.
	 */
	public final void setDraftId(long draftId) {
		editText.setSendAtTimeMillis(draftId);
		if (attachmentPreview.getVisibility() == View.VISIBLE) {
			attachmentSendAtTimeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same insertion as uiHandler message 1, used by the smiley long press; it leaves the emotion
	 * button alone, and null text does nothing.
	 */
	private void insertText(String text) {
		if (text != null) {
			int i = editText.getSelectionStart();
			int j = editText.getSelectionEnd();
			if (i > j) {
				j ^= i;
				i ^= j;
				j ^= i;
			}
			StringBuilder sb = new StringBuilder(editText.getText());
			sb.replace(i, j, text);
			CharSequence sb2 = EmotionManager.addEmotionSpans(sb, false);
			editText.setText(sb2);
			editText.setSelection(i + text.length());
		}
	}

	public final boolean isAttachmentPreviewVisible() {
		return attachmentPreview.getVisibility() == View.VISIBLE;
	}

	/**
	 * Only makes the preview visible; it neither fills the preview nor hides the text row the way
	 * showAttachmentPreview does.
	 */
	public final void showAttachmentLayer(int type) {
		attachmentPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Receives answers from LocationHelper for the request started in handleMoreItemClick. It
	 * holds the view through a WeakReference, so a message that arrives after the view is gone
	 * returns at once.
	 */
	final static class LocationHandler extends Handler {
		private WeakReference<NewInputViewWithOneRow> owner;

		public LocationHandler(NewInputViewWithOneRow view) {
			owner = new WeakReference<NewInputViewWithOneRow>(view);
		}

		@Override
		public final void handleMessage(Message msg) {
			if (owner == null || owner.get() == null) return;
			final NewInputViewWithOneRow o = owner.get();
			final Context context = o.context;
			final LocationHelper locationHelper = o.locationHelper;
			// Each answer counts one try: the first three failures (0, 1, 2) ask again, the fourth
			// gives up.
			int locationRetries = o.locationRetries++;
			final ProgressDialog locationDialog = o.locationDialog;
			com.baidu.location.a_2 location = locationHelper.getLocation();
			if (location != null) {
				// Both values are rounded to six decimals half up (4 is BigDecimal.ROUND_HALF_UP).
				// If both then equal zero the answer counts as a failure; for example, 0.0000004
				// rounds to 0.
				BigDecimal lat = new BigDecimal(location.b()).setScale(6, 4);
				BigDecimal lon = new BigDecimal(location.c()).setScale(6, 4);
				if (lat.doubleValue() == 0. && lon.doubleValue() == 0.) {
					if (locationRetries <= 2) {
						locationHelper.requestLocation();
					} else {
						if (locationDialog != null) {
							locationDialog.dismiss();
						}
						Toast.makeText(context,
								R.string.emotion_location_failed,
								Toast.LENGTH_SHORT).show();
						locationHelper.stop();
					}
				} else {
					// On success the text is a bracketed map query built from the two six-decimal
					// values, the default emotion text and one of two suffixes, the second being
					// the no-address string. The text goes to whichever of the three chat
					// activities the context is, and then the dialog closes and the helper stops.
					String locationText = "[http://maps.google.com/maps?q="
							+ lat.toString() + "," + lon.toString() + "]"
							+ EmotionManager.getDefaultEmotionText();
					if (location.h()) {
						locationText += location.b.g;
					} else {
						locationText += context.getString(R.string.emotion_location_noaddr);
					}

					if (context instanceof ChatActivity) {
						((ChatActivity)context).setInputText(locationText);
					} else if(context instanceof GroupChatActivity) {
						((GroupChatActivity)context).setFragmentText(locationText);
					} else if (context instanceof NewMucChatActivity) {
						((NewMucChatActivity)context).setInputText(locationText);
					}
					if (locationDialog != null) {
						locationDialog.dismiss();
					}
					locationHelper.stop();
				}
			} else {
				// An answer with no location at all is handled the same way as a zero result.
				if (locationRetries <= 2) {
					locationHelper.requestLocation();
				} else {
					if (locationDialog != null) {
						locationDialog.dismiss();
					}
					Toast.makeText(context, R.string.emotion_location_failed, Toast.LENGTH_SHORT).show();
					locationHelper.stop();
				}
			}
		}
	}

	/**
	 * Long press on send reports onSendLongPress and returns false, so the press is not consumed.
	 * On the audio area, recording starts after the storage check and the press is always
	 * consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();

		switch (id) {
			case R.id.btn_send:
				if (listener != null) {
					listener.onSendLongPress();
				}
				return false;

			case R.id.btn_audio_wrapper:
				if (SdCardUtil.checkSpaceAvailable(context, 1) ) {
					photoButton.setEnabled(false);
					ChatHelper.saveChatListPosition();
					if (listener != null) {
						listener.onVoiceStarted();
					}
					ChatHelper.startRecordAudio(context, audioFlag, true);
				}
				return true;
		}
		return false;
	}

	/**
	 * The send layout and the voice shortcut are shown one at a time, and these two methods are
	 * the only places that swap them.
	 */
	public final void showSendLayout() {
		sendLayout.setVisibility(View.VISIBLE);
		voiceShortcut.setVisibility(View.GONE);
	}

	public final void showVoiceShortcut() {
		sendLayout.setVisibility(View.GONE);
		voiceShortcut.setVisibility(View.VISIBLE);
	}


	/**
	 * All clicks are ignored while input is disabled. The edit text is focused first; if it had no
	 * focus, its listener runs onEditTextFocused now, before the chosen branch sets the new mode.
	 */
	@Override
	public void onClick(View v) {
		if (inputDisabled) {
			return;
		}
		editText.requestFocus();
		int id = v.getId();
		boolean hasClick = false;
		boolean hasFunc = false;

		switch (id) {
		case R.id.btn_send:
			if (listener != null) {
				listener.onSendRequested(0);
			}
			break;

		// The more button closes everything through setMode(NORMAL_MODE); the more panel itself is
		// opened by btn_more_left and btn_more_in_audio.
		case R.id.btn_more:
			setMode(InputMode.NORMAL_MODE);
			break;

		// Opens the more panel. The keyboard and emotions close, the text row comes back,
		// moreSwitcher shows its second child, and hasFunc asks for tip 516 after the delay.
		case R.id.btn_more_left:
		case R.id.btn_more_in_audio:
			hideKeyboard();
			hideEmotions();
			inputTextLayout.setVisibility(View.VISIBLE);
			functionsLayout.setVisibility(View.GONE);
			hasFunc = true;
			listener.onMoreOpened();
			mode = InputMode.MORE_MODE;
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			if (moreSwitcher.getDisplayedChild() == 0) {
				moreSwitcher.showNext();
			}
			break;

		case R.id.btn_more_fold:
			if (moreSwitcher.getDisplayedChild() == 1) {
				moreSwitcher.showPrevious();
			}
			mode = InputMode.NORMAL_MODE;
			hideMoreFunctions();
			break;

		// Both keyboard buttons bring back the text row, reset the switchers and request the
		// keyboard through PRE_KEYBOARD_MODE.
		case R.id.btn_keyboard_switch_mode:
		case R.id.btn_keyboard_right:
			inputTextLayout.setVisibility(View.VISIBLE);
			functionsLayout.setVisibility(View.GONE);
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			if (moreSwitcher.getDisplayedChild() == 1) {
				moreSwitcher.showPrevious();
			}
			mode = InputMode.PRE_KEYBOARD_MODE;
			showKeyboard();
			break;
		// Click-to-record: after the storage check, onPhotoRequested and onVoiceStarted are both
		// reported and recording starts with false as the last argument, where the hold-to-record
		// paths pass true.
		case R.id.btn_audio_wrapper:
			if (SdCardUtil.checkSpaceAvailable(context, 1)) {
				photoButton.setEnabled(false);
				ChatHelper.saveChatListPosition();
				if (listener != null) {
					listener.onPhotoRequested();
					listener.onVoiceStarted();
				}
				ChatHelper.startRecordAudio(context, audioFlag, false);
			}
			break;

		// Without mounted storage the click does nothing.
		case R.id.add_emotions:
				if (!SdCardUtil.checkSdCardMounted(context)) {
					break;
				}
				openEmotionManager();

			break;
		// The photo button stays disabled until enableAttachButtons is called.
		case R.id.btn_photo:
			photoButton.setEnabled(false);
			ChatHelper.saveChatListPosition();
			if (listener != null) {
				listener.onPhotoRequested();
			}
			ChatHelper.openPhotoSourcePicker(context, audioFlag);
			break;

			// Both branches run the same steps: any mode moves to PRE_KEYBOARD_MODE with both
			// switchers reset.
			case R.id.btn_keyboard:
				if(mode == InputMode.EMOTIONS_MODE) {
					mode = InputMode.PRE_KEYBOARD_MODE;
					if (emotionSwitcher.getDisplayedChild() == 1) {
						emotionSwitcher.showPrevious();
					}

					if (moreSwitcher.getDisplayedChild() == 1) {
						moreSwitcher.showPrevious();
					}
					showKeyboard();
					break;
				} else {
					mode = InputMode.PRE_KEYBOARD_MODE;
					if (emotionSwitcher.getDisplayedChild() == 1) {
						emotionSwitcher.showPrevious();
					}

					if (moreSwitcher.getDisplayedChild() == 1) {
						moreSwitcher.showPrevious();
					}

					showKeyboard();
				}
				break;

			// Opens the emotion panel from the audio row. While the new-emotion tip is showing,
			// opening it dismisses the tip for good by storing btn_emotion_clicked. hasClick,
			// which asks for tip 513, stays false in the three hint modes.
			case R.id.btn_emotions_in_audio:
				mode = InputMode.EMOTIONS_MODE;
				if (newEmotionTip.getVisibility() == View.VISIBLE) {
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putBoolean("btn_emotion_clicked", true).commit();
					newEmotionTip.setVisibility(View.GONE);
				}
				inputTextLayout.setVisibility(View.VISIBLE);
				hideFunctionsLayout();
				emotionTabHost.getVisibility();
				if (emotionSwitcher.getDisplayedChild() == 0) {
					emotionSwitcher.showNext();
				}
				if (moreSwitcher.getDisplayedChild() == 1) {
					moreSwitcher.showPrevious();
				}
				hideKeyboard();
				hideMoreFunctions();
				if (!(rainbowMode || secretaryMode || exclusiveHint)) {
					hasClick = true;
				}
				if (listener != null) {
					listener.onEmotionsOpened();
				}
				SdCardUtil.checkSdCardMounted(context);
				break;

			// First step of a two-step delete: delete and send are hidden and the confirm button
			// appears. delete2 finishes the delete, while a tap on the preview or a back press
			// cancels it.
			case R.id.attachment_preview_delete:
				NewInputViewWithOneRow.this.attachmentDeleteButton.setVisibility(View.GONE);
				NewInputViewWithOneRow.this.attachmentDeleteButton2.setVisibility(View.VISIBLE);
				NewInputViewWithOneRow.this.attachmentSendButton.setVisibility(View.GONE);
				break;

			// Replays the latest-used more item, stored as JSON under input_view_latest_used. A
			// stored money or reward item is dropped when it can no longer be used, and the
			// fallback order is money, then reward, then the emotion panel. Example: a stored 8 in
			// a chat where canSendMoney is false and there is no public room falls to the emotion
			// item 9.
			case R.id.btn_emotions:
			{
				String latestUsed = ActivityStack.getUiPreferences(context).getString("input_view_latest_used", "");
				InputItem item = null;

				if (!TextUtils.isEmpty(latestUsed)) {
					try {
						item = InputItem.fromJson(new JSONObject(latestUsed));
						if (item != null) {
							if (item.itemId == 8 && !canSendMoney()) {
								item = null;
							} else if (item.itemId == 10 && !canSendReward()) {
								item = null;
							}
						}
					} catch (JSONException e) {
						// Unparseable JSON leaves item null, so the fallback below applies.
						e.printStackTrace();
					}
				}

					if (item == null) {
						if (canSendMoney()) {
							item = new InputItem();
							item.title = context.getString(R.string.qp_send_money);
							item.iconResId = R.drawable.qp_icon_send_money;
							item.itemId = 8;
						} else if (canSendReward()) {
							item = new InputItem();
							item.title = context.getString(R.string.message_send_reward);
							item.iconResId = R.drawable.icon_shang;
							item.itemId = 10;
						} else {
							item = new InputItem();
							item.title = context.getString(R.string.model_input_more_panel_emotion);
							item.iconResId = R.drawable.chat_function_emotion;
							item.itemId = 9;
						}
					}

					// handleMoreItemClick stores the chosen item again as the latest used one.
					handleMoreItemClick(item);
				}

				break;

			// Confirms the delete. The buttons go back to their normal state for the next preview,
			// the preview and the emotion panel close, and onAttachmentCleared is reported.
			case R.id.attachment_preview_delete2:
				NewInputViewWithOneRow.this.attachmentDeleteButton.setVisibility(View.VISIBLE);
				NewInputViewWithOneRow.this.attachmentDeleteButton2.setVisibility(View.GONE);
				NewInputViewWithOneRow.this.attachmentSendButton.setVisibility(View.VISIBLE);

				NewInputViewWithOneRow.this.attachmentPreview.setVisibility(View.GONE);
				hideEmotions();
				if (emotionSwitcher.getDisplayedChild() == 1) {
					emotionSwitcher.showPrevious();
				}
				inputTextLayout.setVisibility(View.VISIBLE);
				if (listener != null) {
					listener.onAttachmentCleared();
				}
				break;

			case R.id.attachment_preview_send:
				if (listener != null) {
					listener.onSendRequested(1);
				}
				break;

			// Opens the picker with the current send time, which is -1 when none is set.
			case R.id.attachment_preview_send_at_time:
				ChatHelper.openDateTimePicker(context, editText.getSendAtTimeMillis());
				break;

			case R.id.chat_voice_shortcut:
				startAudioRecord();
				break;

		default:
			break;
		}
		// The tip updates run 200 ms later on emotionTabHost. hasFunc and hasClick are never both
		// true, so at most one tip is reported visible, and its update is always the second call.
		final boolean hasFunc1 = hasFunc;
		final boolean hasClick1 = hasClick;
		emotionTabHost.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (hasFunc1) {
					panelController.updateTipsForVisibility(hasClick1, 513);
					panelController.updateTipsForVisibility(hasFunc1, 516);
				} else {
					panelController.updateTipsForVisibility(hasFunc1, 516);
					panelController.updateTipsForVisibility(hasClick1, 513);
				}
			}
		}, 200);


	}

	/**
	 * Grid adapter for one page of the more panel. getCount always returns 6, so a page with fewer
	 * items gets blank cells: getItem returns null past the list, and getView hides those cells'
	 * contents and gives them the normal background.
	 */
	public final class MoreGridAdapter extends BaseAdapter {
		private final List<InputItem> items;
		private LayoutInflater inflater;

		public MoreGridAdapter(Context context, List<InputItem> data) {
			items = data;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private final class GridItemHolder {
			ImageView iconView;
			TextView nameView;
			RelativeLayout downloadLayout;
			TextView downloadText;
			ProgressBar downloadBar;
			ImageView newBadge;
			ImageView iconNetAdd;

			GridItemHolder(View layout) {
				iconView = (ImageView) layout.findViewById(R.id.iconIv);
				nameView = (TextView) layout.findViewById(R.id.nameTv);

				downloadLayout = (RelativeLayout) layout.findViewById(R.id.downloadLayout);
				downloadBar = (ProgressBar) downloadLayout.findViewById(R.id.downloadPb);
				downloadText = (TextView) downloadLayout.findViewById(R.id.downloadTv);

				newBadge = (ImageView) layout.findViewById(R.id.newIv);

				iconNetAdd = (ImageView) layout.findViewById(R.id.statusIv);
			}

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position < items.size() ? items.get(position) : null;
		}

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			GridItemHolder holder;

			// A recycled view without a holder tag is inflated again rather than reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(
						R.layout.item_grid_more, null);
				holder = new GridItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}

			final ImageView iconView = holder.iconView;
			final TextView nameView = holder.nameView;
			final RelativeLayout downloadLayout = holder.downloadLayout;
			final ImageView newBadgeView = holder.newBadge;
			final ImageView iconNetAdd = holder.iconNetAdd;
			// Progress is reset on every bind, so a recycled cell starts from zero progress.
			holder.downloadBar.setProgress(0);

			final InputItem current = (InputItem) getItem(position);

			if (current == null) {
				iconView.setVisibility(View.INVISIBLE);
				nameView.setVisibility(View.INVISIBLE);
				downloadLayout.setVisibility(View.GONE);
				newBadgeView.setVisibility(View.GONE);
				iconNetAdd.setVisibility(View.GONE);
			} else {
				iconView.setVisibility(View.VISIBLE);
				nameView.setText(current.title);

				// Three kinds of item: a resource icon for built-in actions; itemId 7, a plugin
				// read from pluginList at pluginIndex; and otherwise an icon decoded from
				// iconPath.
				if (current.iconResId != 0) {
					nameView.setVisibility(View.VISIBLE);
					iconView.setImageResource(current.iconResId);
				} else if(current.itemId == 7){
					PluginInfo info = pluginList.get(current.pluginIndex);

						nameView.setText(info.title);
					// An installSource other than 0 and 2 shows just the name. For 0 and 2 the
					// cell follows downloadState: 2 shows the finished text, 1 shows progress from
					// PluginDownloadManager labelled as downloading or paused, and 0 shows the
					// name. A negative progress resets the state to 0.
					if (info.installSource != 0 &&
					    info.installSource != 2) {
						nameView.setVisibility(View.VISIBLE);
						downloadLayout.setVisibility(View.GONE);
					} else {
						TextView downloadTv = holder.downloadText;
						TextView nameTv = holder.nameView;
						RelativeLayout downloadLayout1 = holder.downloadLayout;
						ProgressBar downloadPb = holder.downloadBar;
						String downloadUrl = info.downloadUrl;
						// 处于下载状态
						if (info.downloadState == 2) {
							downloadLayout1.setVisibility(GONE);
							downloadPb.setProgress(100);
							downloadTv.setText(R.string.plugin_download_finished);
							nameTv.setText(R.string.plugin_download_finished);
							nameTv.setVisibility(View.VISIBLE);
							
						} else if (info.downloadState == 1) {

							int progress = PluginDownloadManager.getProgress(NewInputViewWithOneRow.this.context,
									downloadUrl, info.fileSize);
							if (progress < 0) {
								downloadLayout1.setVisibility(GONE);
								info.downloadState = 0;
								nameTv.setVisibility(View.VISIBLE);
							} else {
								// 如果正在下载，设置下载进度
								downloadLayout1.setVisibility(View.VISIBLE);
								downloadPb.setProgress(progress);
								nameTv.setVisibility(View.INVISIBLE);

								if (PluginDownloadManager.getInstance().isDownloading(downloadUrl)) {
									downloadTv.setText(R.string.plugin_downloading);
								}
								else {
									downloadTv.setText(R.string.plugin_download_pause);
								}
								
							}

						} else if (info.downloadState == 0) {
							// 默认状态(未下载)
							downloadLayout1.setVisibility(GONE);
							nameTv.setVisibility(View.VISIBLE);
						}
					}
					newBadgeView.setVisibility(View.GONE);

					// The update badge shows only for installSource 2 while downloadState is 0.
					if (info.installSource != 0 && 
                        info.installSource == 2) {
						if (info.downloadState == 0) {
							iconNetAdd.setImageResource(R.drawable.plugin_status_has_update_in_chat);
							iconNetAdd.setVisibility(View.VISIBLE);
						} else {
							iconNetAdd.setVisibility(View.GONE);
						}
					} else {
						iconNetAdd.setVisibility(View.GONE);
					}

					// 更新插件ICON
					final String expandData4 = info.extraData4;
					iconView.setVisibility(View.VISIBLE);
					// The icon view is tagged with the icon URL, so the async callback finds,
					// through the parent, the cell that still shows that URL; if none does, the
					// bitmap is not set anywhere.
					iconView.setTag(expandData4);
					if (expandData4 != null &&  !("").equals(expandData4)) {
						final Bitmap iconBitmap = BitmapLoader.loadBitmap(
								context, expandData4, false,
								new BitmapLoader.BitmapCallback() {
									@Override
									public void onBitmapLoaded(String url, Bitmap bitmap) {
										// 实现异步绑定图片
										ImageView iv = (ImageView) parent.findViewWithTag(expandData4);
										if (iv != null && bitmap != null) {
											if (!bitmap.isRecycled()) {
												iv.setImageBitmap(bitmap);
											} 
										}
									}
							}, true);
						// A bitmap returned by loadBitmap is shown now; when it returns null the
						// default icon is shown, and the callback may replace it later.
						if (iconBitmap != null) {
							iconView.setImageBitmap(iconBitmap);
						} else {
							iconView.setImageResource(R.drawable.plugin_default);
						}
					} else {
						iconView.setImageResource(R.drawable.plugin_default);
					}
				} else {
					nameView.setVisibility(View.VISIBLE);
					iconView.setImageDrawable(new BitmapDrawable(current.iconPath));
				}
			}


			if (position >= this.items.size())
			{
				convertView.setBackgroundResource(R.drawable.bg_chat_function_tab_normal);
			}else{
				convertView.setBackgroundResource(R.drawable.bg_chat_function_tab);
			}
			return convertView;
		}

	}

	/**
	 * One cell of the more panel, also stored as JSON for the latest-used button. itemId selects
	 * the action in handleMoreItemClick, and pluginIndex is used only with itemId 7.
	 */
	static final class InputItem {
		String title;
		String iconPath;
		int iconResId;
		int itemId;
		int pluginIndex;

		public final JSONObject toJson() {
			final JSONObject json = new JSONObject();
			try {
				json.put("title", title);
				json.put("iconPath", iconPath);
				json.put("iconResId", iconResId);
				json.put("itemId", itemId);
				json.put("pluginIndex", pluginIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		/**
		 * Missing fields fall back to empty text, 0 for iconResId and -1 for itemId and
		 * pluginIndex. An itemId of -1 matches no action in handleMoreItemClick and shows the
		 * plain emotion icon in refreshLatestUsed.
		 */
		public static InputItem fromJson(JSONObject json) {
			final InputItem item = new InputItem();
			item.title = json.optString("title");
			item.iconPath = json.optString("iconPath");
			item.iconResId = json.optInt("iconResId", 0);
			item.itemId = json.optInt("itemId", -1);
			item.pluginIndex = json.optInt("pluginIndex", -1);
			return item;
		}
	}

	/**
	 * Switches to the audio row in NORMAL_MODE. With click recording, it starts at once after the
	 * storage check and returns false only when that check fails. With the long-press setting, it
	 * only shows the row and returns true, leaving the press on the audio area to start recording.
	 */
	private boolean startAudioRecord() {
		mode = NewInputViewWithOneRow.InputMode.NORMAL_MODE;
		inputTextLayout.setVisibility(View.GONE);
		functionsLayout.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		final boolean byLongPress = Integer.valueOf(AppContext.getPreference("pref_record_way", String.valueOf(0))) == 0;
		// 跳转到语音界面
		if (!byLongPress) {
			if (SdCardUtil.checkSpaceAvailable(context, 1)) {
				ChatHelper.saveChatListPosition();
				if (listener != null) {
					listener.onPhotoRequested();
				}
				ChatHelper.startRecordAudio(context, audioFlag, false);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pager pages are the GridViews in moreGrids, added to the container on demand and removed by
	 * position; each view serves as its own key object.
	 */
	final class MorePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return moreGrids == null ? 0 : moreGrids.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View pageLayout = moreGrids.get(position);
			container.addView(pageLayout);
			return pageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(moreGrids.get(position));
		}
	}

	/**
	 * Opens password setup with the calling activity's class name as the referer;
	 * FLAG_ACTIVITY_NO_HISTORY keeps that screen off the back stack once the user leaves it.
	 */
	private void openSetPasswordPage(String referer) {
		Intent intent = new Intent();
		intent.setClass(getContext(), QpSetPasswordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("title", "设置钱包密码");
		intent.putExtra("QP_INTENT_REFERER", referer);
		this.getContext().startActivity(intent);
	}


	/**
	 * Gallery adapter for one package tab. Each position is one page of EmotionPackageInfo shown
	 * through a new PhotoGridAdapter, and a failed inflate returns null for that page.
	 */
	public final class EnhanceEmotionAdapter extends BaseAdapter {
		private ArrayList<ArrayList<EmotionPackageInfo>> pages;
		private LayoutInflater inflater;

		public EnhanceEmotionAdapter(
				ArrayList<ArrayList<EmotionPackageInfo>> data) {
			pages = data;
			inflater = (LayoutInflater) AppContext.getInstance()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return pages.get(position);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public View getView(int position, View convertView,
				final ViewGroup parent) {
			View currentView = null;

			if (convertView == null) {
				try {
					currentView = inflater.inflate(
							R.layout.dialog_enhance_emotion_gridview, null);
				} catch (Exception e) {
					return currentView;
				}
			} else {
				currentView = convertView;
			}

			final ArrayList<EmotionPackageInfo> current = pages.get(position);
			final GridView gridview = (GridView) currentView;

			final PhotoGridAdapter gridAdapter = new PhotoGridAdapter(
					AppContext.getInstance(), current);
			gridview.setAdapter(gridAdapter);

			// Lifting the finger clears the pressed highlight; returning false lets the grid's own
			// click and long-click handling run.
			gridview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						gridAdapter.selected = -1;
						gridAdapter.invalidate();
						break;
					default:
						break;
					}
					return false;
				}
			});

			// Hands the item and its view to the listener, and consumes the press only when the
			// adapter has an item at that position.
			gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		        @Override
		        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		        	final EmotionPackageInfo info = (EmotionPackageInfo)gridAdapter.getItem(pos);
					if(info == null) {
						return false;
					}

					if (listener != null) {
						listener.onEmotionItemSelected(info, view);
					}

					return true;

		        }

		    });

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int idx, long id) {
					// Clicking hands the emotion to the screen: the activity that listens, as the
					// context, or the listener a chat fragment set.
					final EmotionPackageInfo one = current.get(idx);
					// The clicked cell stays highlighted until the finger lifts, and
					// EmotionManager is given uiHandler along with the item.
					gridAdapter.selected = idx;
					gridAdapter.invalidate();
					EmotionManager.handleEmotionClicked(one, true, context, uiHandler,
							false, "input: more");
					if (listener != null && listener != context) {
						listener.onAttachmentAdded(one.emotionId, one.emotionName, one.type, one.packageName);
					}
				}
			});

			return currentView;
		}

	}

	/**
	 * Gallery adapter for the basic smiley tab: each position is one row of up to 20 resource ids
	 * from loadEmotionIcons, shown through an EmotionGridAdapter.
	 */
	public final class SmileEmotionAdapter extends BaseAdapter {
		private ArrayList<ArrayList<Integer>> rows;
		private LayoutInflater inflater;

		public SmileEmotionAdapter(ArrayList<ArrayList<Integer>> data) {
			rows = data;
			inflater = (LayoutInflater) AppContext.getInstance()
					.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public View getView(final int pos, View convertView,
				final ViewGroup parent) {
			View currentView = convertView;

			if (currentView == null) {
				currentView = inflater.inflate(
						R.layout.dialog_smile_gridview, null);
			}
			final GridView dialog = (GridView) currentView;
			final ArrayList<Integer> current = rows.get(pos);

			final EmotionGridAdapter gridAdapter = new EmotionGridAdapter(
					AppContext.getInstance(), current);
			dialog.setAdapter(gridAdapter);

			dialog.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						gridAdapter.selected = -1;
						gridAdapter.invalidate();
						break;
					default:
						break;
					}
					return false;
				}
			});

			// Inserts the smiley's text id straight into the edit text. An id EmotionCache does
			// not know leaves the text unchanged and the press unconsumed.
			dialog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int idx, long id) {
					final Integer resId = current.get(idx);
					if (resId == null)
						return false;
					final String emotionId = EmotionCache
							.getSmileEmotionId(resId);
					if (emotionId == null) {
						return false;
					}
					insertText(emotionId);
					return true;
				}

			});

			dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int idx, long id) {
					gridAdapter.selected = idx;
					gridAdapter.invalidate();
					final Integer resId = current.get(idx);
					if (resId == null)
						return;
					// Logs the click as page and cell, e.g. "basic - 1_4" for the fifth smiley on
					// the second page, then passes the smiley to EmotionManager with uiHandler.
					EmotionCache.logDefaultEmotionClicked(resId, "input", "basic - " + pos + "_" + idx);
					EmotionManager.handleSmileEmotionClicked(resId, uiHandler,
							false);
				}
			});
			return currentView;
		}

	}

	/**
	 * Radio button that draws its tab bitmap itself, scaled down to the button height and centred.
	 * It owns the bitmap and recycles it when detached, so a re-attached button draws no bitmap.
	 */
	static final class TabRadioButton extends RadioButton {
		int offsetX;
		float scale = 0;

		Paint paint;
		Matrix matrix;
		Bitmap bitmap;

		public TabRadioButton(Context context, Bitmap bitmap) {
			super(context);

			paint = new Paint();
			paint.setARGB(0xff, 0x42, 0x42, 0x42);
			paint.setAntiAlias(true);
			matrix = new Matrix();

			this.bitmap = bitmap;
		}

		@Override
		protected final void onDetachedFromWindow() {
			super.onDetachedFromWindow();

			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

		@Override
		protected final void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (bitmap == null || bitmap.isRecycled()) {
				return;
			}

			// The scale fits the bitmap to the button height but never enlarges it, and the matrix
			// is rebuilt only when the scale changes. Example: a 270 by 90 button and a 120 by 120
			// bitmap give scale 0.75 and offsetX round((270 - 90) / 2) = 90.
			float scale = (float) getHeight() / bitmap.getHeight();
			if (scale > 1) {
				scale = 1;
			}
			if (scale != this.scale) {
				this.scale = scale;
				offsetX = Math.round((getWidth() - bitmap.getWidth() * scale) / 2);
				matrix.setScale(scale, scale);
				matrix.postTranslate(offsetX, 0);
			}
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}

	/**
	 * When the text gains focus, an open emotion or more panel is closed, and KEYBOARD and
	 * PRE_KEYBOARD drop back to NORMAL_MODE.
	 */
	public final void onEditTextFocused() {
		if (mode == InputMode.EMOTIONS_MODE) {
			hideEmotions();
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			mode = InputMode.NORMAL_MODE;
		} else if (mode == InputMode.KEYBOARD_MODE || mode == InputMode.PRE_KEYBOARD_MODE) {
			mode = InputMode.NORMAL_MODE;
		} else if(mode == InputMode.MORE_MODE){
			hideMoreFunctions();
			mode = InputMode.NORMAL_MODE;
		}
	}

	/**
	 * Marks the tabs stale so the next initEmotionTabs call rebuilds them.
	 */
	public final void openEmotionManager() {
		Intent intent = new Intent(context, EmotionPackageManagerActivity.class);
		context.startActivity(intent);
		tabsStale = true;
	}

	public final InputMode getMode() {
		return mode;
	}

	public final void setInputText(CharSequence text) {
		editText.setText(text);
	}

	/**
	 * Acts only when the state changes: inputDisabled equal to b means the current state is the
	 * opposite of the request. Example: with input enabled, b=false flips inputDisabled to true; a
	 * second false call compares true with false and does nothing. Re-enabling turns send back on
	 * only when there is text.
	 */
	public final void setInputEnabled(boolean b) {
		if (inputDisabled == b) {
			inputDisabled = !b;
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

	/**
	 * Hiding always applies; showing again is refused while hideInputView's gone flag is set.
	 */
	public final void setInputHidden(boolean b) {
		inputHidden = b;
		if (inputHidden) {
			emotionButton.setVisibility(View.GONE);
			setVisibility(View.GONE);
		} else if (!gone) {
			emotionButton.setVisibility(View.VISIBLE);
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Undoes one layer per back press, in this order: emotion panel, more panel, then a pending
	 * delete confirmation. It returns false when none applies, so the caller can handle back
	 * itself.
	 */
	public final boolean handleBackPressed() {
		if (this.emotionTabHost.getVisibility() == View.VISIBLE) {
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			mode = InputMode.NORMAL_MODE;
			hideEmotions();
		} else if (this.moreLayout.getVisibility() == View.VISIBLE){
			if (moreSwitcher.getDisplayedChild() == 1) {
				moreSwitcher.showPrevious();
			}
			mode = InputMode.NORMAL_MODE;
			hideMoreFunctions();
		} else if (NewInputViewWithOneRow.this.attachmentSendButton.getVisibility() == View.GONE) {
			NewInputViewWithOneRow.this.attachmentDeleteButton.setVisibility(View.VISIBLE);
			NewInputViewWithOneRow.this.attachmentDeleteButton2.setVisibility(View.GONE);
			NewInputViewWithOneRow.this.attachmentSendButton.setVisibility(View.VISIBLE);

		} else {
			return false;
		}
		return true;
	}

	public final void setSendEnabled(boolean b) {
		sendButton.setEnabled(b);
	}


	/**
	 * Clears all three hint modes and sets gone, so setInputHidden(false) cannot show the bar
	 * until a hint setter clears the flag.
	 */
	public final void hideInputView() {
		exclusiveHint = false;
		gone = true;
		rainbowMode = false;
		secretaryMode = false;
		exclusiveHint = false;
		hideFunctionsLayout();
		setVisibility(View.GONE);
	}

	/**
	 * Turns on secretary hints and clears rainbow and exclusive; it clears gone but does not make
	 * the bar visible.
	 */
	public final void setSecretaryHint() {
		gone = false;
		exclusiveHint = false;
		secretaryMode = true;
		rainbowMode = false;
		emotionButton.setVisibility(View.VISIBLE);
		editText.setHint(R.string.edit_hint_for_secretary);
		hideFunctionsLayout();
	}

	public final void setRainbowHint() {
		gone = false;
		exclusiveHint = false;
		rainbowMode = true;
		secretaryMode = false;
		editText.setHint(R.string.edit_hint_for_rainbow);
		hideFunctionsLayout();
	}

	private void hideFunctionsLayout() {
		functionsLayout.setVisibility(View.GONE);
	}

	public final void setListener(InputListener l) {
		listener = l;
	}

	/**
	 * Call once when the host is done: it drops the handler and listener and unregisters the three
	 * receivers. A second call makes unregisterReceiver throw IllegalArgumentException.
	 */
	public final void release() {

		uiHandler = null;
		listener = null;


		context.unregisterReceiver(installReceiver);
		context.unregisterReceiver(pluginReceiver);
		context.unregisterReceiver(packageReceiver);
	}

	/**
	 * Builds or rebuilds the emotion tab strip. The first run wires the RadioGroup and adds the
	 * keyless basic smiley tab. Each run removes all keyed tabs and adds up to ten package tabs,
	 * each keyed by the package's first emotionId and showing its cover. With no package pages
	 * loaded yet, tabs come from the covers saved under emotion_tab_key with no content, so
	 * selecting them shows the loading view.
	 */
	public final void initEmotionTabs(final Context context) {
		if (!tabsStale) return;
		tabsStale = false;
		final int tabWidth = getTabWidth(context);
		final ArrayList<ArrayList<Integer>> emotions = loadEmotionIcons();
		// The first basic smiley's bitmap becomes the basic tab's icon.
		final int resId = emotions.get(0).get(0);
		final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		final LinearLayout.LayoutParams param =
			new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;

		if (emotionTabs == null) {
			emotionTabs = (RadioGroup)findViewById(R.id.emotion_tabs);
			emotionTabHost = findViewById(R.id.emotion_tabhost);
			emotionTabContent = (FrameLayout)findViewById(R.id.emotion_tabcontent);
			tabEmotionsLayout = findViewById(R.id.tab_emotion_tabs_layout);
			emotionTabScroll = (HorizontalScrollView)findViewById(R.id.emotion_tab_scrollview);
			emotionTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int buttonId) {
					selectTab(buttonId);
				}
			});

			// First tab is the "basic smiles".
			emotionTabContent.addView(loadingEmotionView);
			addTab(null, param, bitmap, emotionView);
		}

		emotionPages = EmotionCache.paginate(8);
		final HashMap<String, View> tabs = new HashMap<String, View>();
		// removeTabs loops over the keys of the map it is given while it removes from tabByKey, so
		// it gets a copy rather than tabByKey itself.
		tabs.putAll(tabByKey);
		if (!tabs.isEmpty()) {
			removeTabs(tabs);
		}

		final int count = emotionPages.size();
		final SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);

		if (count == 0) {
			// Saved entries whose cover file no longer decodes are dropped, and the smaller map is
			// written back.
			final String f = prefs.getString("emotion_tab_key", "");
			if (!TextUtils.isEmpty(f)) {
				try {
					final JSONObject fs = new JSONObject(f);
					final JSONObject fs2 = new JSONObject();
					if (fs.length() > 0) {
						Iterator<String> keys = fs.keys();
						while (keys.hasNext()) {
							final String key = keys.next();
							final String val = fs.optString(key, "");
							if (!TextUtils.isEmpty(val)) {
								final BitmapDrawable d = new BitmapDrawable(context.getResources(), val);
								if (d.getBitmap() != null) {
									fs2.put(key, val);
									addTab(key, param, d.getBitmap(), null);
								}
							}
						}
						if (fs2.length() != fs.length()) {
							prefs.edit().putString("emotion_tab_key", fs2.toString()).commit();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			JSONObject fs = new JSONObject();

			for (int i = 0; i < count; ++i) {
				// At most ten package tabs are shown; packages past index 9 get no tab.
				if (i >= 10) {
					break;
				}

				final String key = emotionPages.get(i).get(0).get(0).emotionId;
				final String val = emotionPages.get(i).get(0).get(0).coverPath;
				final BitmapDrawable d = new BitmapDrawable(context.getResources(), val);

				// A package whose cover cannot be decoded gets no tab and is left out of the saved
				// map.
				if (d.getBitmap() != null) {
					try { fs.put(key, val); } catch (JSONException e) { e.printStackTrace(); }
					View content = createEmotionPage(i);
					addTab(key, param, d.getBitmap(), content);
				}
			}

			// The saved map is overwritten only when at least one tab was added.
			if (fs.length() > 0) {
				prefs.edit().putString("emotion_tab_key", fs.toString()).commit();
			}
		}

		// Falls back to the first tab, the basic smileys, when the remembered tab was removed.
		// selectTab is also called directly, because setChecked fires no change event when the
		// button is already checked.
		if (selectedTab == null || !tabToContent.containsKey(selectedTab)) {
			selectedTab = emotionTabs.getChildAt(0);
		}
		((RadioButton) selectedTab).setChecked(true);
		selectTab(selectedTab.getId());
		scrollTabIntoView(context);

		if (addEmotionsButton == null) {
			addEmotionsButton = (ImageButton) findViewById(R.id.add_emotions);
			RelativeLayout.LayoutParams addLayoutParam = (RelativeLayout.LayoutParams) addEmotionsButton.getLayoutParams();
			addLayoutParam.width = tabWidth/2;
			addEmotionsButton.setLayoutParams(addLayoutParam);
			addEmotionsButton.setOnClickListener(this);
		}
		final ImageView tipView = (ImageView)findViewById(R.id.has_new_emotion_tip);
		tipView.setVisibility(View.GONE);
		// Checks for pending package states off the UI thread and, only when there are some, shows
		// the tip on the Activity's UI thread.
		new Thread() {
			@Override
			public void run() {
				super.run();
				final boolean hasPending = EmotionCache.hasPendingStatus();
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (hasPending) {
							tipView.setVisibility(VISIBLE);
							tipView.bringToFront();
						}
					}
				});
			}
		}.start();

		// From here on, each tab added by addTab becomes the selected tab.
		tabsInitializing = false;
	}

	/**
	 * Scrolls the strip so the selected tab has one tab visible to its left. For example, with tab
	 * width 270 the fourth tab, index 3, scrolls to (3 - 1) * 270 = 540, and index 0 scrolls to 0.
	 * The scroll is posted so it runs after pending layout.
	 */
	private void scrollTabIntoView(Context context) {
		int idx = 0;
		for (int i = 0; i < emotionTabs.getChildCount(); ++i) {
			if (emotionTabs.getChildAt(i) == selectedTab) {
				idx = i;
				break;
			}
		}

		int l;
		if (idx > 0) {
			l = (idx - 1) * getTabWidth(context);
		} else {
			l = idx * getTabWidth(context);
		}

		final int toLeft = l;
		emotionTabScroll.post(new Runnable() {
			@Override
			public void run() {
				emotionTabScroll.smoothScrollTo(toLeft, 0);
			}
		});
	}

	/**
	 * A tab is a quarter of the display width, e.g. a 1080-pixel display gives 270; the
	 * add-emotions button gets half of that.
	 */
	private static int getTabWidth(Context context) {
		Display defaultDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
		int displayWidth = defaultDisplay.getWidth();
		return (int) (displayWidth/ 4f);
	}

	/**
	 * For each key, removes the tab from tabByKey and its content from tabToContent, and takes
	 * both views out of their containers.
	 */
	private void removeTabs(HashMap<String, View> tabs) {
		Set<String> keys = tabs.keySet();
		for (String key : keys) {
			View tab = tabByKey.remove(key);
			View content = tabToContent.remove(tab);
			emotionTabs.removeView(tab);
			emotionTabContent.removeView(content);
		}
	}

	/**
	 * Creates the tab button with the bitmap, adds the content to the frame unless it is already a
	 * child there, and records the mappings. A null emotionId keeps the tab out of tabByKey; null
	 * content means the loading view shows when the tab is selected.
	 */
	private void addTab(String emotionId, LinearLayout.LayoutParams params, Bitmap bitmap, View contentView) {
		TabRadioButton button = new TabRadioButton(context, bitmap);
		button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tab_background));
		button.setButtonDrawable(new BitmapDrawable());
		emotionTabs.addView(button, params);
		if (contentView != null && contentView.getParent() != emotionTabContent) {
			emotionTabContent.addView(contentView);
		}
		tabToContent.put(button, contentView);
		if (!tabsInitializing) {
			selectedTab = button;
		}
		if (emotionId != null) {
			tabByKey.put(emotionId, button);
		}
	}

	/**
	 * Hides every child of the content frame, then shows the content mapped to the button with
	 * tabId, or the loading view when nothing is mapped. It brings that view to the front and
	 * scrolls the strip to the tab.
	 */
	protected final void selectTab(int tabId) {
		for (int i = 0; i < emotionTabContent.getChildCount(); ++i) {
			View view = emotionTabContent.getChildAt(i);
			if (view != null) {
				view.setVisibility(GONE);
			}
		}

		selectedTab = findViewById(tabId);
		View view = tabToContent.get(selectedTab);
		if (view == null) {
			view = loadingEmotionView;
		}

		view.setVisibility(VISIBLE);
		emotionTabContent.bringChildToFront(view);
		emotionTabContent.invalidate();
		scrollTabIntoView(context);
	}

	/**
	 * Builds the content of one package tab: a gallery of the package's pages with one dot per
	 * page. Dots are spaced 6 dp apart, e.g. 12 pixels at density 2, and the last dot has no
	 * margin.
	 */
	private View createEmotionPage(final int idx) {
		final LayoutInflater inflaterWithContext = ((LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(context);
		final View emotionView = inflaterWithContext.inflate(R.layout.model_input_view_enhance_emotion,
				null);

		final ArrayList<View> pageDots = new ArrayList<View>();
		final MyGallery gallery = (MyGallery) emotionView
				.findViewById(R.id.emotion_gallery);
		ArrayList<ArrayList<EmotionPackageInfo>> data = emotionPages.get(idx);

		// draw page dots
		final LinearLayout pageLayout = (LinearLayout) emotionView.findViewById(R.id.page);
		final LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final float f = context.getResources().getDisplayMetrics().density;
		final int retina = (int)(f * 6.0f);

		dotLayoutParams.setMargins(0, 0, retina, 0);
		for (int i = 0; i < data.size(); ++i) {
			final ImageView dot = new ImageView(context);
			if (i != data.size() - 1) {
				dot.setLayoutParams(dotLayoutParams);
			}
			dot.setImageResource(R.drawable.emotion_dot);
			pageDots.add(dot);
			pageLayout.addView(dot);
		}
		pageLayout.setVisibility(View.VISIBLE);

		gallery.setAdapter(new EnhanceEmotionAdapter(data));
		// Same neighbour-only dot update as the basic tab; out-of-range positions are ignored.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int selectedPage, long id) {
				if (selectedPage < 0 || selectedPage >= pageDots.size())
					return;
				pageDots.get(selectedPage).setSelected(true);
				if (selectedPage - 1 >= 0) {
					pageDots.get(selectedPage - 1).setSelected(false);
				}
				if (selectedPage + 1 < pageDots.size()) {
					pageDots.get(selectedPage + 1).setSelected(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return emotionView;

	}

	/**
	 * Splits the emotion_icons_1 resource array into rows of 20 resource ids, so 45 entries give
	 * rows of 20, 20 and 5; the TypedArray is recycled before returning.
	 */
	private static ArrayList<ArrayList<Integer>> loadEmotionIcons() {
		int size = 20;
		ArrayList<ArrayList<Integer>> icons = new ArrayList<ArrayList<Integer>>();
		TypedArray typedArr = AppContext.getInstance().getResources().obtainTypedArray(R.array.emotion_icons_1);
		final TypedValue value = new TypedValue();
		int total = 0;
		while (total < typedArr.length()) {
			ArrayList<Integer> current = new ArrayList<Integer>();
			int count = Math.min(typedArr.length() - total, size);
			int i = total;
			while (count -- > 0) {
				typedArr.getValue(i, value);
				current.add(value.resourceId);
				i ++;
			}
			icons.add(current);
			total += size;
		}
		typedArr.recycle();
		return icons;
	}

	/**
	 * Sets the emotion button icon from the latest-used item. A stored money item falls to reward,
	 * or a stored reward item to money, when only the other is allowed, and to no item when
	 * neither is. Without a stored item, money and then reward are tried. No item, the emotion
	 * item and unknown ids all show the plain emotion icon, plus the new-emotion tip until
	 * btn_emotion_clicked is stored.
	 */
	private void refreshLatestUsed() {
		String latestUsed = ActivityStack.getUiPreferences(context).getString("input_view_latest_used", "");
		newEmotionTip.setVisibility(View.GONE);
		InputItem item = null;
		if (!TextUtils.isEmpty(latestUsed)) {
			try {
				item = InputItem.fromJson(new JSONObject(latestUsed));
			} catch (JSONException e) {
			}
		}
		if (item == null) {
			if (canSendMoney()) {
				item = new InputItem();
				item.title = context.getString(R.string.qp_send_money);
				item.iconResId = R.drawable.qp_icon_send_money;
				item.itemId = 8;
			} else if (canSendReward()) {
				item = new InputItem();
				item.title = context.getString(R.string.message_send_reward);
				item.iconResId = R.drawable.icon_shang;
				item.itemId = 10;
			}
		} else if (item != null && item.itemId == 8) {
			if (!canSendMoney()) {
				if (canSendReward()) {
					item = new InputItem();
					item.title = context.getString(R.string.message_send_reward);
					item.iconResId = R.drawable.icon_shang;
					item.itemId = 10;
				} else {
					item = null;
				}
			}
		} else if (item.itemId == 10 && !canSendReward()) {
			if (canSendMoney()) {
				item = new InputItem();
				item.title = context.getString(R.string.qp_send_money);
				item.iconResId = R.drawable.qp_icon_send_money;
				item.itemId = 8;
			} else {
				item = null;
			}
		}

		final boolean hasClicked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("btn_emotion_clicked", false);
		if (item == null) {
			emotionButton.setImageResource(R.drawable.btn_emotion);
			if (!hasClicked) {
				newEmotionTip.setVisibility(View.VISIBLE);
			}
		} else {
			switch (item.itemId) {
				case 1:
					emotionButton.setImageResource(R.drawable.btn_latest_camera);
					break;
				case 2:
					emotionButton.setImageResource(R.drawable.btn_latest_photo);
					break;
				case 8:
					emotionButton.setImageResource(R.drawable.btn_latest_qb);
					break;
				case 10:
					emotionButton.setImageResource(R.drawable.btn_latest_reward);
					break;
				case 9:
					emotionButton.setImageResource(R.drawable.btn_emotion);
					if (!hasClicked) {
						newEmotionTip.setVisibility(View.VISIBLE);
					}
					break;
				default:
					emotionButton.setImageResource(R.drawable.btn_emotion);
					if (!hasClicked) {
						newEmotionTip.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	}

	/**
	 * Reward is offered only inside a NewMucChatActivity whose room is public.
	 */
	private boolean canSendReward() {
		if (!(context instanceof NewMucChatActivity)) {
			return false;
		}
		return ((NewMucChatActivity)context).isPublicRoom();
	}

	/**
	 * Needs the user's own phone number, then valid receivers from the chat or group chat
	 * activity; any other context gets false.
	 */
	private boolean canSendMoney() {
		final String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
		if (TextUtils.isEmpty(selfPhoneNumber)) {
			return false;
		}

		if (context instanceof ChatActivity) {
			if (SendMoneyHelper.areValidReceivers(((ChatActivity)context).getRecipients())) {
				return true;
			}
		}

		if (context instanceof GroupChatActivity) {
			return SendMoneyHelper.areValidReceivers(((GroupChatActivity)context).getValues());
		}

		return false;
	}

	/**
	 * Runs the action for a more item by its itemId. Ids 1, 2, 8, 9 and 10 are first stored as the
	 * latest-used item, which also refreshes the emotion button icon.
	 */
	private void handleMoreItemClick(InputItem current) {
		int itemId = current.itemId;
		int pluginIdx = current.pluginIndex;

		boolean recordLatest = false;
		switch (itemId) {
			case 8:
			case 1:
			case 2:
			case 10:
			case 9:
				recordLatest = true;
				break;
		}

		if (recordLatest) {
			SharedPreferences prefs = ActivityStack.getUiPreferences(context);
			JSONObject fs = current.toJson();
			prefs.edit().putString("input_view_latest_used", fs.toString()).commit();
			refreshLatestUsed();
		}

		// Item 9 opens the emotion panel with the same steps as the emotion button in the audio
		// row, except for the tip flag.
		if (itemId == 9) {
			mode = InputMode.EMOTIONS_MODE;
			if (newEmotionTip.getVisibility() == View.VISIBLE) {
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				pref.edit().putBoolean("btn_emotion_clicked", true).commit();
				newEmotionTip.setVisibility(View.GONE);
			}
			inputTextLayout.setVisibility(View.VISIBLE);
			hideFunctionsLayout();
			final boolean visible = emotionTabHost.getVisibility() == View.VISIBLE;
			if (emotionSwitcher.getDisplayedChild() == 0) {
				emotionSwitcher.showNext();
			}

			if (moreSwitcher.getDisplayedChild() == 1) {
				moreSwitcher.showPrevious();
			}

			hideKeyboard();
			hideMoreFunctions();
			if (listener != null) {
				listener.onEmotionsOpened();
			}

			SdCardUtil.checkSdCardMounted(context);
		} else if (itemId == 0) {
				startAudioRecord();
		} else if (itemId == 1) {
			// Camera and gallery need free storage and the file picker needs mounted storage; a
			// failed check returns without opening anything.
			if (!SdCardUtil.checkSpaceAvailable(context, 1)) {
				return;
			}
			ChatHelper.openCameraCapture(context);
		} else if (itemId == 2) {
			if (!SdCardUtil.checkSpaceAvailable(context, 1)) {
				return;
			}
			ChatHelper.openMultiImagePicker(context, 0);
		} else if (itemId == 3) {
			if (!SdCardUtil.checkSdCardMounted(context)) {
				return;
			}
			ChatHelper.openFilePicker(context);
		} else if (itemId == 4) {
			ChatHelper.openContactSelect(context);
		}
		else if (itemId == 6) {
			// Passing -1 opens the picker with no send time preset.
			ChatHelper.openDateTimePicker(context, -1);
		} else if (itemId == 8) {
			// When the qp_need_pattern_lock flag is set, the user goes to password setup instead
			// of sending money; other contexts do nothing.
			boolean lockSet = QpPrefs.getBoolean("qp_need_pattern_lock", false, this.getContext());
			if (context instanceof ChatActivity) {
				if (lockSet) {
					openSetPasswordPage("com.quararex.youni.activities.ChatActivity");
				} else {
					SendMoneyHelper.startSendMoneyTo((ChatActivity) context,
							((ChatActivity) context).getRecipients());
				}
			} else if (context instanceof GroupChatActivity) {
				if (lockSet) {
					openSetPasswordPage("com.quararex.youni.activities.GroupChatActivity");
				} else {
					SendMoneyHelper.startSendMoneyTo((GroupChatActivity) context,
							((GroupChatActivity) context).getValues());
				}
			}
		} else if (itemId == 10) {
			if (context instanceof NewMucChatActivity) {
				((NewMucChatActivity)context).openPayeeSelection();
			}
		} else if (itemId == 7) {
			// 插件跳转
			if (pluginList != null && pluginIdx < pluginList.size()) {
				// Only an index inside the current pluginList is used. The request code is the
				// index plus 100, e.g. plugin 3 gives 103, and the current edit text is passed
				// along.
				PluginInfo pluginInfo = pluginList.get(pluginIdx);
				Activity fa = (Activity) context;
				PluginUtils.onPluginClick(fa, pluginInfo, true, pluginIdx + 100, editText.getText().toString(), false);
			}
		} else if (itemId == 5) {
			// 位置
			if (!ViewUtils.isNetworkAvailable(context)) {
					// When the network is unavailable, only the activity's own no-network dialog
					// is shown.
					if (context instanceof ChatActivity) {
						((ChatActivity)context).showNetworkUnavailableDialog();
					} else if (context instanceof GroupChatActivity) {
						((GroupChatActivity)context).showNoNetworkDialog();
					}
			} else {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				boolean networkOk = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				// With neither the GPS nor the network provider enabled, the broadcast built here
				// is sent to the system settings widget provider; the lookup below starts anyway.
				if (!networkOk) {
					final Intent intent = new Intent();
					intent.setClassName("com.android.settings",
							"com.android.settings.widget.SettingsAppWidgetProvider");
					intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
					intent.setData(Uri.parse("custom:3"));
					context.sendBroadcast(intent);
				}

				if (locationHelper == null) {
					locationHelper = new LocationHelper(context);
				}
				if (locationHandler == null) {
					locationHandler = new LocationHandler(this);
				}
				// Each request starts from a zero retry count and a fresh dialog, after dismissing
				// the old one. Cancelling the dialog stops the helper, and the handler is attached
				// before start so every answer reaches LocationHandler.
				locationRetries = 0;
				if (locationDialog != null) {
					locationDialog.dismiss();
				}
				locationDialog = new ProgressDialog(context);
				locationDialog.setTitle(context.getString(R.string.emotion_location_waiting));
				locationDialog.setMessage("");
				locationDialog.setIndeterminate(true);
				locationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						locationHelper.stop();
					}

				});
				locationDialog.show();

				locationHelper.setHandler(locationHandler);
				locationHelper.start();
			}
		}
	}

	/**
	 * Reorders the given list in place, so pluginList sees the change: installSource 1 or 2 first,
	 * then 0, each group in its old order, dropping duplicates by equals and any other
	 * installSource value. Example: A(0), B(1), C(2), D(0) becomes B, C, A, D. The pages are then
	 * rebuilt, because pluginIndex values follow this order; a null list does nothing.
	 */
	public final void setPluginList(ArrayList<PluginInfo> infoList) {
		if (infoList == null) {
			return;
		}

		ArrayList<PluginInfo> list = new ArrayList<PluginInfo>();

		list.addAll(infoList);
		infoList.clear();

		for (PluginInfo item : list) {
			if (item.installSource == 1 ||
				item.installSource == 2) {
				if (!infoList.contains(item)) {
					infoList.add(item);
				}
			}
		}

		for (PluginInfo item : list) {
			if (item.installSource == 0) {
				if (!infoList.contains(item)) {
					infoList.add(item);
				}
			}
		}

		rebuildMorePanelItems();
	}

	/**
	 * Lists the fixed items: emotion 9, camera 1, gallery 2, money 8 (or else reward 10 when
	 * allowed), file 3, card 4, location 5 and timed message 6. It then adds one itemId 7 item per
	 * plugin with its index and cuts the list into pages of six. Example: eight fixed items and
	 * three plugins make 11 items, in pages of 6 and 5.
	 */
	private void rebuildMorePanelItems() {

		if (moreItems == null) {
			moreItems = new ArrayList<InputItem>();
		}

		moreItems.clear();

		InputItem emotion = new InputItem();
		emotion.title = context.getString(R.string.model_input_more_panel_emotion);
		emotion.iconResId = R.drawable.chat_function_emotion;
		emotion.itemId = 9;
		moreItems.add(emotion);

		InputItem camera = new InputItem();
		camera.title = context.getString(R.string.model_input_more_panel_camera);
		camera.iconResId = R.drawable.chat_function_camera_normal;
		camera.itemId = 1;
		moreItems.add(camera);

		InputItem gallery = new InputItem();
		gallery.title = context.getString(R.string.model_input_more_panel_gallery);
		gallery.iconResId = R.drawable.chat_function_gallery_normal;
		gallery.itemId = 2;
		moreItems.add(gallery);

		if (canSendMoney()) {
			InputItem money = new InputItem();
			money.title = context.getString(R.string.qp_send_money);
			money.iconResId = R.drawable.qp_icon_send_money;
			money.itemId = 8;
			moreItems.add(money);
		} else if (canSendReward()) {
			InputItem reward = new InputItem();
			reward.title = context.getString(R.string.message_send_reward);
			reward.iconResId = R.drawable.icon_shang;
			reward.itemId = 10;
			moreItems.add(reward);
		}

		InputItem file = new InputItem();
		file.title = context.getString(R.string.model_input_more_panel_file);
		file.iconResId = R.drawable.chat_function_file_normal;
		file.itemId = 3;
		moreItems.add(file);

		InputItem card = new InputItem();
		card.title = context.getString(R.string.model_input_more_panel_vcard);
		card.iconResId = R.drawable.chat_function_namecard_normal;
		card.itemId = 4;
		moreItems.add(card);

		InputItem location = new InputItem();
		location.title = context.getString(R.string.model_input_more_panel_location);
		location.iconResId = R.drawable.chat_function_location_normal;
		location.itemId = 5;
		moreItems.add(location);

		InputItem timelyMsg = new InputItem();
		timelyMsg.title = context.getString(R.string.model_input_more_panel_timing_message);
		timelyMsg.iconResId = R.drawable.chat_function_timelymsg_normal;
		timelyMsg.itemId = 6;
		moreItems.add(timelyMsg);


		if (pluginList != null) {
			int size = pluginList.size();
			for (int i=0; i < size; i++) {
				PluginInfo info = pluginList.get(i);
				InputItem plugin = new InputItem();
				plugin.title = info.title;
				plugin.iconPath = info.extraData4;
				plugin.itemId = 7;
				plugin.pluginIndex = i;
				moreItems.add(plugin);
			}
		}

		if (morePages == null) {
			morePages = new ArrayList<ArrayList<InputItem>>();
		}
		morePages.clear();

		ArrayList<InputItem> page = null;
		for (int i = 0; i < moreItems.size(); ++i) {
			// A new page starts at every sixth item.
			if (i % 6 == 0 || morePages == null) {
				page = new ArrayList<InputItem>();
				morePages.add(page);
			}
			page.add(moreItems.get(i));
		}
	}


	/**
	 * Redraws every more grid from its adapter; the item pages themselves are not rebuilt here.
	 */
	private void refreshPluginViews() {
		if (moreGrids != null) {
			for (GridView grid : moreGrids) {
				((MoreGridAdapter) grid.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the first plugin whose downloadUrl equals fileUrl; a null or empty URL finds
	 * nothing.
	 */
	private static PluginInfo findPluginByUrl(ArrayList<PluginInfo> pluginList, String fileUrl) {
		if (fileUrl == null || fileUrl.length() == 0)
			return null;

		int size = pluginList.size();
		PluginInfo item = null;
		for (int i=0; i<size; i++) {
			item = pluginList.get(i);
			if (item != null && item.downloadUrl.equals(fileUrl)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Rechecks install status after a package broadcast. On removal, each plugin not at
	 * installSource 0 whose status is now 0 is reset and its downloaded APK deleted, and
	 * performAction runs for the first one whose file was deleted or absent. On add or replace,
	 * plugins not at 1 that now report 1 are marked installed and logged as installed if they were
	 * at 0, or as updated otherwise. Both paths then reorder the list and redraw the grids, the
	 * second only when something changed.
	 */
	public final void onPackageChanged(Context context, Intent intent) {
		final String action = intent.getAction();

		if (!Intent.ACTION_PACKAGE_ADDED.equals(action) && !Intent.ACTION_PACKAGE_REMOVED.equals(action) &&
		    	!Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			return;
		}

		final ArrayList<PluginInfo> pluginList = this.pluginList;
		if (pluginList == null || pluginList.size() == 0) {
			return;
		}

		final PackageManager pm = context.getPackageManager();
		final int size = pluginList.size();

		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			boolean pluginRemoved = false;
			final ArrayList<File> filesToRemove = new ArrayList<File>();
			for (int i=0; i<size; i++) {
				final PluginInfo item = pluginList.get(i);
				if (item.installSource == 0) {
					continue;
				}
				int installSource = PluginUtils.getInstallStatus(context, pm, item.packageName, item.versionCode);
				if (installSource == 0) {
					item.installSource = installSource;
					final File apkFile = new File(PluginDownloadManager.pluginDir,
							PluginDownloadManager.getFileName(item.downloadUrl));
					boolean deleteResult = true;
					if (apkFile.exists()) {
						deleteResult = apkFile.delete();
					}
					if (deleteResult && !pluginRemoved) {
						item.performAction(context);
						pluginRemoved = true;
					}
				}
			}
			setPluginList(this.pluginList);
			refreshPluginViews();
			return;
		}

		boolean pluginChanged = false;
		for (int i = 0; i < size; i++) {
			final PluginInfo item = pluginList.get(i);
			final int oldInstallSource = item.installSource;
			if (oldInstallSource == 1) {
				continue;
			}
			int installSource = PluginUtils.getInstallStatus(context, pm, item.packageName, item.versionCode);
			if (installSource == 1) {
				item.installSource = installSource;
				if (!pluginChanged) {
					pluginChanged = true;
				}
				if (oldInstallSource == 0) {
					EventLogger.logEvent(context, "p_installed", new StringBuilder(String.valueOf(item.appId)).toString());
				} else {
					EventLogger.logEvent(context, "p_updated", new StringBuilder(String.valueOf(item.appId)).toString());
				}
			}
		}

		if (pluginChanged) {
			setPluginList(this.pluginList);
			refreshPluginViews();
		}
	}

	/**
	 * Each visibility change first hides the soft keyboard if the edit text holds the input
	 * method; GONE also closes the more panel.
	 */
	@Override
	public void setVisibility(int visibility) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(editText)) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
		if (visibility == View.GONE) {
			hideMoreFunctions();
		}
		super.setVisibility(visibility);
	}

}
