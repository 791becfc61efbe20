/*
 * Shows conversations passed in by intent as a draggable message bubble in a dialog-style
 * activity. The user can drag the bubble onto trash, read or reply targets, tap it to open the
 * conversation, or type a reply in an inline editor. Items are kept in a stack in items, and the
 * last element is the one on screen. Items that arrive while the editor is open go into
 * deferredItems, and advanceQueue merges them in. The bubble container reports drags through the
 * listener callbacks, each handler updates operationContainer's lights, and advanceQueue then pops
 * the shown item and refreshDisplay binds the next one, or finishes when none remain. A first-run
 * guide animation and an arrow hint are driven by shared preferences.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.popup.MessageSender;
import com.quararex.youni.modules.settings.SoundPlayerController;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.modules.sprite.desktop.SpriteBitmaps;
import com.quararex.youni.modules.sprite.dialog.PopupDialog;
import com.quararex.youni.modules.sprite.dialog.ReplyDialog;
import com.quararex.youni.modules.sprite.dialog.ReplyDialogAdvanced;
import com.quararex.youni.modules.sprite.dialog.ReplyDialogSimple;
import com.quararex.youni.modules.sprite.setting.SpriteSettings;
import com.quararex.youni.modules.sprite.widget.MessageBubbleContainer;
import com.quararex.youni.modules.sprite.widget.MessageBubbleOperationContainer;
import com.quararex.youni.modules.sprite.widget.OperationRelativeLayout;
import com.quararex.youni.network.IXNetwork;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.news.paper.NewsPaperMsgsActivity;
import com.quararex.youni.providers.SpecialContactsQuery;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.services.IYouniService;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ClipboardUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.SpanFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is registered as the bubble container's horizontal, vertical, bottom and drag
 * listener, as the popup and reply dialog listener, as the global-layout observer and as the click
 * and long-click handler for the portrait and send button.
 */
public class DesktopYouniDialogActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, PopupDialog.Listener, ReplyDialog.Listener,
		MessageBubbleContainer.VerticalListener, MessageBubbleContainer.BottomListener,
		MessageBubbleContainer.DragListener, MessageBubbleContainer.HorizontalListener {
	
	private TextView nameView;
	private TextView unreadView;
	private ImageView portraitView;
	private TextView contentView;
	private EditText editText;
	private View editRoot;
	private Button sendButton;
	
	private ImageView trashIcon;
	private ImageView readIcon;
	private ImageView replyIcon;
	
	/**
	 * Each target layout is enlarged when the bubble enters its zone and shrunk when the bubble
	 * leaves it.
	 */
	private OperationRelativeLayout replyLayout;
	private OperationRelativeLayout trashLayout;
	private OperationRelativeLayout readLayout;

	private MessageBubbleContainer bubbleContainer;
	MessageBubbleOperationContainer operationContainer;
	PopupDialog popupDialog;
	ReplyDialog replyDialog;
	private View rootView;
	
	private MessageSender messageSender;
	/**
	 * This is a stack: the last element is the bubble on screen, and every drop, send or reply
	 * removes it from the end.
	 */
	List<ConversationInfo> items = new ArrayList<ConversationInfo>();
	/**
	 * Holds items that arrived while the reply editor was visible, so the item being answered
	 * stays on top. The dismiss broadcast changes it inside a synchronized block.
	 */
	List<ConversationInfo> deferredItems = new ArrayList<ConversationInfo>();
	/**
	 * onStop fills these two lists and onRestart moves them back. The status-loaded broadcast
	 * skips its refresh while savedItems is non-empty.
	 */
	private List<ConversationInfo> savedItems = new ArrayList<ConversationInfo>();
	private List<ConversationInfo> savedDeferredItems = new ArrayList<ConversationInfo>();
	
	Handler handler = new Handler();
	/**
	 * Read from NEED_SHOW_DESKTOPYOUNI_GUIDE. While it is true, portrait clicks are ignored and
	 * back only dismisses the guide.
	 */
	private boolean guideShowing = false;
	
	/**
	 * Mirrors the SHOW_ARROW_TIMES preference. It is incremented and saved each time the arrow
	 * hint is dismissed.
	 */
	int arrowShowTimes = 0;
	View guideView;
	
	/**
	 * Set when the service connects and cleared when it disconnects. handleIntent and
	 * isYouniTarget fall back to AppContext.getNetworkApi while it is null.
	 */
	ServiceProxy serviceProxy = null;
	/**
	 * Tracked by the screen receiver so that onResume and onServiceConnected only announce
	 * availability while the screen is on.
	 */
	boolean screenOn = true;
	
	ContactPhotoLoader photoLoader;
	AvatarLoader avatarLoader;

	private AvatarLoadTask avatarTask;

	/**
	 * At most one status lookup runs at a time. A new item that arrives while a lookup is still
	 * running starts none of its own.
	 */
	private AsyncTask<String, Integer, Integer> lookupTask;
	/**
	 * This is the item bound while the suspicious-content popup was shown. onReplyRequested reads
	 * its thread, target and avatar.
	 */
	private ConversationInfo pendingItem;
	
	/**
	 * This is a listener whose callbacks do nothing, so the guide chain can override only
	 * onAnimationEnd.
	 */
	static abstract class AnimationEndAdapter implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	/**
	 * These guide views and animations stay null until the guide stub has been inflated and its
	 * delayed runnable has loaded them. For that reason playAnimation checks for null.
	 */
	View bubbleView;
	View fingerView;
	View doneView;
	
	Animation bubbleShakeAnim;
	Animation fingerInAnim;
	Animation fingerUpAnim;
	Animation bubbleUpAnim;
	Animation fingerRightAnim;
	Animation bubbleRightAnim;
	Animation fingerDownAnim;
	Animation bubbleDownAnim;
	Animation bubbleOutAnim;
	Animation fadeInAnim;
	
	/**
	 * Plays the bubble-out animation and, 600 ms after it ends, starts the next guide pair: step 1
	 * moves bubble and finger right, step 2 moves them down, and any other value stops there. The
	 * listener is replaced on each call, so only the latest step runs.
	 */
	private void bubbleOutAnimStep(final int i) {
		bubbleOutAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						switch (i) {
						case 1:
							playAnimation(bubbleRightAnim);
							bubbleView.setAnimation(bubbleRightAnim);
							bubbleView.setVisibility(View.INVISIBLE);
							playAnimation(fingerRightAnim);
							fingerView.setAnimation(fingerRightAnim);
							fingerView.setVisibility(View.INVISIBLE);
							break;
						case 2:
							playAnimation(bubbleDownAnim);
							bubbleView.setAnimation(bubbleDownAnim);
							bubbleView.setVisibility(View.INVISIBLE);
							playAnimation(fingerDownAnim);
							fingerView.setAnimation(fingerDownAnim);
							fingerView.setVisibility(View.INVISIBLE);
							break;
						default:
							break;
						}
					}
				}, 600);
			}
		});
		// Clearing the old animation and then calling reset and start restarts bubbleOutAnim from
		// the beginning, even after it has already played in an earlier loop.
		bubbleView.clearAnimation();
		bubbleView.setAnimation(bubbleOutAnim);
		bubbleOutAnim.reset();
		bubbleOutAnim.start();
		bubbleView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Starts the guide loop. The shake's end listener starts the finger-in, which leads to up,
	 * right and down through bubbleOutAnimStep.
	 */
	final void startBubbleAnimation() {
		playAnimation(bubbleShakeAnim);
		bubbleView.startAnimation(bubbleShakeAnim);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog_youni);

		bubbleContainer = (MessageBubbleContainer) findViewById(R.id.message_container);
		operationContainer = (MessageBubbleOperationContainer) findViewById(R.id.operation_container);
		bubbleContainer.setHorizontalListener(this);
		bubbleContainer.setVerticalListener(this);
		bubbleContainer.setBottomListener(this);
		bubbleContainer.setDragListener(this);
		// A tap first dismisses the arrow hint, if it is showing, and saves the bumped count. It
		// then opens the top item, and openConversation finishes this activity.
		bubbleContainer.setContentClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventLogger.logEvent(getApplicationContext(), "popup_youni_click_on_bubble", null);
				if (guideView != null) {
					SharedPreferences pref = SpriteSettings.getSettingsPrefs(getApplicationContext());
					operationContainer.clearDim();
					guideView.setVisibility(View.GONE);
					guideView = null;
					pref.edit().putInt("SHOW_ARROW_TIMES", ++arrowShowTimes).commit();
				}
				if (items.size() != 0) {
					ConversationInfo item = items.get(items.size() - 1);
					openConversation(item, false);
				}
			}
		});
		// Every layout pass copies the bubble's current bounds into the operation container
		// through onGlobalLayout.
		bubbleContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
		editRoot = findViewById(R.id.root_edit);
		editText = (EditText) findViewById(R.id.edit);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		contentView = (TextView) bubbleContainer
				.findViewById(R.id.text_content);
		nameView = (TextView) bubbleContainer
				.findViewById(R.id.text_name);
		portraitView = operationContainer.getPortraitImage();
		portraitView.setOnLongClickListener(this);
		portraitView.setOnClickListener(this);
		unreadView = operationContainer.getUnreadText();
		readIcon = (ImageView) operationContainer.getReadView().findViewById(
				R.id.image_read);
		replyIcon = (ImageView) operationContainer.getReplyView().findViewById(
				R.id.image_reply);
		trashIcon = (ImageView) operationContainer.getTrashView().findViewById(
				R.id.image_delete);
		rootView = findViewById(R.id.root);
		trashLayout = (OperationRelativeLayout) findViewById(R.id.trash_image_root);
		replyLayout = (OperationRelativeLayout) findViewById(R.id.root_reply);
		readLayout = (OperationRelativeLayout) findViewById(R.id.root_read);
		
		// The binding is asynchronous, so serviceProxy stays null until onServiceConnected runs.
		// Code that needs it earlier falls back to the application's network API.
		bindService(new Intent(this, YouniService.class), serviceConnection, BIND_AUTO_CREATE);
		
		messageSender = new MessageSender(this);
		photoLoader = new ContactPhotoLoader(getApplicationContext(), R.drawable.default_portrait, true);
		avatarLoader = new AvatarLoader(this, true);
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("com.quararex.youni.ACTION_STATUS_LOADED".equals(action)) {
					// When statuses load, the display is refreshed only if the items have not been
					// parked by onStop. A refresh with an empty stack would finish the activity.
					if (savedItems.isEmpty()) {
						refreshDisplay();
					}
				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
					// Availability is re-announced on screen on only while activityState is 0.
					if (AccountUtils.activityState == 0) {
						UserStatusUtils.setAvailable(serviceProxy, false);
					}
					screenOn = true;
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					screenOn = false;
				} else if ("web_op_message_dismiss_dialog".equals(action)) {
					// Drops from both lists every item whose alias, parsed as a long, appears in
					// message_ids. refreshDisplay then finishes the activity if nothing is left,
					// or shows the new top item.
					@SuppressWarnings("unchecked")
					List<Serializable> messageIds = (List<Serializable>) intent
							.getSerializableExtra("message_ids");
					synchronized (deferredItems) {
						for (Iterator<ConversationInfo> iterator = deferredItems.iterator(); iterator.hasNext();) {
							ConversationInfo item = iterator.next();
							if (messageIds.contains(Long.valueOf(item.alias)))
								iterator.remove();
						}
					}
					synchronized (items) {
						for (Iterator<ConversationInfo> iterator = items.iterator(); iterator.hasNext();) {
							ConversationInfo item = iterator.next();
							if (messageIds.contains(Long.valueOf(item.alias)))
								iterator.remove();
						}
					}
					refreshDisplay();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quararex.youni.ACTION_STATUS_LOADED");
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("web_op_message_dismiss_dialog");
		registerReceiver(screenReceiver, intentFilter);
		
		IntentFilter closeFilter = new IntentFilter();
		closeFilter.addAction("action_close_popup");
		registerReceiver(closeReceiver, closeFilter);

		// The intent is handled before the first refresh so its item is already on the stack. An
		// intent without an item leaves the stack empty, and refreshDisplay then finishes at once.
		handleIntent(getIntent());
		refreshDisplay();
		
		SharedPreferences pref = SpriteSettings.getSettingsPrefs(getApplicationContext());
		// The default of true shows the guide on first launch until dismissGuide saves false.
		guideShowing = pref.getBoolean("NEED_SHOW_DESKTOPYOUNI_GUIDE", true);
		arrowShowTimes = pref.getInt("SHOW_ARROW_TIMES", 0);
		if (guideShowing) {
			// Passes two runnables to setConsumeTouch. The first inflates the guide stub. The
			// second waits 600 ms and then loads the guide animations and wires them into a chain.
			bubbleContainer.setConsumeTouch(true, new Runnable() {
				@Override
				public void run() {
					ViewStub viewStub = (ViewStub) findViewById(R.id.guide);
					viewStub.inflate();
				}
			}, new Runnable() {
				@Override
				public void run() {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The delayed runnable may run after the activity has begun finishing,
							// and the guide views may not be inflated yet. In either case it
							// returns without starting anything.
							if (!isFinishing()) {
								bubbleView = findViewById(R.id.image_bubble);
								if (bubbleView == null)
									return;
								fingerView = findViewById(R.id.image_finger);
								bubbleShakeAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.bubble_shake);
								bubbleShakeAnim.setAnimationListener(new AnimationEndAdapter() {
									@Override
									public void onAnimationEnd(Animation animation) {
										playAnimation(fingerInAnim);
										fingerView.setAnimation(fingerInAnim);
										fingerView.setVisibility(View.VISIBLE);
									}
								});
								// The listeners refer to animation fields that are assigned
								// further down. They only run once the shake has started, and by
								// then every field is loaded.
								fingerInAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.finger_in);
								fingerInAnim.setAnimationListener(new AnimationEndAdapter() {
									@Override
									public void onAnimationEnd(Animation animation) {
										playAnimation(bubbleUpAnim);
										bubbleView.setAnimation(bubbleUpAnim);
										bubbleView.setVisibility(View.INVISIBLE);
										
										playAnimation(fingerUpAnim);
										fingerView.setAnimation(fingerUpAnim);
										fingerView.setVisibility(View.INVISIBLE);
									}
								});
								fingerUpAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.finger_up);
								fingerUpAnim.setAnimationListener(new AnimationEndAdapter() {
									@Override
									public void onAnimationEnd(Animation animation) {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												bubbleOutAnimStep(1);
											}
										}, 300);
									}
								});
								bubbleUpAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.bubble_up);
								fingerRightAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.finger_right);
								fingerRightAnim.setAnimationListener(new AnimationEndAdapter() {
									@Override
									public void onAnimationEnd(Animation animation) {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												bubbleOutAnimStep(2);
											}
										}, 300);
									}
								});
								bubbleRightAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.bubble_right);
								fingerDownAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.finger_down);
								fingerDownAnim.setAnimationListener(new AnimationEndAdapter() {
									@Override
									public void onAnimationEnd(Animation animation) {
										// The Done button fades in only on the first pass. Later
										// loops find it already visible.
										if (doneView.getVisibility() != View.VISIBLE) {
											playAnimation(fadeInAnim);
											doneView.setAnimation(fadeInAnim);
											doneView.setVisibility(View.VISIBLE);
										}

										// Step 0 plays the bubble-out animation without a
										// follow-up. Two seconds later the shake restarts, so the
										// guide loops until it is dismissed.
										bubbleOutAnimStep(0);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												startBubbleAnimation();
											}
										}, 2000);
									}
								});
								bubbleDownAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, R.anim.bubble_down);
								bubbleOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bubble_out);
								fadeInAnim = AnimationUtils.loadAnimation(DesktopYouniDialogActivity.this, android.R.anim.fade_in);
								fadeInAnim.setDuration(300);
								
								Button button = (Button) findViewById(R.id.btn_done);
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dismissGuide();
									}
								});
								doneView = button;
								
								startBubbleAnimation();
							}
						}
					}, 600);
				}
			});
		}
		// The stored count defaults to 0, so the arrow hint is inflated only when a negative count
		// has been saved.
		if (arrowShowTimes < 0) {
			ViewStub viewStub = (ViewStub) findViewById(R.id.user_guide);
			viewStub.inflate();
			guideView = findViewById(R.id.user_guide_infalte_id);
			// A touch anywhere on the bubble dismisses the hint in the same way as a tap on its
			// content.
			bubbleContainer.setTouchListener(new MessageBubbleContainer.TouchListener() {
				@Override
				public void onTouch() {
					if (guideView != null) {
						SharedPreferences pref = SpriteSettings.getSettingsPrefs(getApplicationContext());
						operationContainer.clearDim();
						guideView.setVisibility(View.GONE);
						guideView = null;
						pref.edit().putInt("SHOW_ARROW_TIMES", ++arrowShowTimes).commit();
					}
				}
			});
		}
	}

	/**
	 * setIntent runs first because handleIntent reads the item through getIntent().
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
		// Clearing the parked lists means that items kept by onStop are not brought back by a
		// later onRestart.
		savedItems.clear();
		savedDeferredItems.clear();

		// With the editor hidden the new item is on top, so the whole display is refreshed. With
		// the editor open the item went to deferredItems, and only the unread count changes.
		if (editRoot.getVisibility() == View.INVISIBLE) {
			refreshDisplay();
		} else {
			updateCount();
		}
	}

	@Override
	public void onGlobalLayout() {
		// The collapse offset comes from the operation container's top area. The gaps follow the
		// bubble's current edges, so the targets track the bubble as it moves.
		bubbleContainer.setCollapseOffset(operationContainer.getTopAreaHeight());
		operationContainer.setState(bubbleContainer.getBubbleOffset());
		operationContainer.setTopGap(bubbleContainer.getBubbleBottom());
		operationContainer.setLeftGap(bubbleContainer.getBubbleRight());
		operationContainer.setBottomGap(bubbleContainer.getBubbleTop());
	}

	@Override
	public final void onDropToTrash() {
		operationContainer.playDeleteAnimation();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final ConversationInfo item = currentItem();
				if (item != null) {
					EventLogger.logEvent(getApplicationContext(), "popup_youni_delete", null);
					// The alias must parse as a long. An id of -1 skips the row update, which
					// otherwise runs on its own thread so the UI thread never waits for the data
					// layer.
					final long id = Long.parseLong(item.alias);
					if (id != -1) {
						new Thread() {
							@Override
							public void run() {
								com.quararex.youni.data.MessageSender.getInstance().updateMessageRow(item.alias);
							}
						}.start();
					}
				}
				advanceQueue();
			}
		}, 1150);
	}

	@Override
	public final void onEnterTrash() {
		// Each show or hide light call returns whether the state changed. Repeated enter or leave
		// events therefore do not enlarge or shrink the layout twice.
		if (operationContainer.showTrashLight()) {
			operationContainer.dimRead();
			operationContainer.dimReply();
			trashIcon.setImageResource(R.drawable.trash_01);
			trashLayout.enlarge();
		}
	}

	@Override
	public final void onLeaveTrash() {
		if (operationContainer.hideTrashLight()) {
			trashIcon.setImageResource(R.drawable.trash_normal);
			operationContainer.highlightOperations();
			trashLayout.shrink();
		}
	}

	@Override
	public final void onEnterRead() {
		if (operationContainer.showReadLight()) {
			readIcon.setImageResource(R.drawable.read_highlight);
			operationContainer.dimReply();
			operationContainer.dimTrash();
			readLayout.enlarge();
		}
	}

	@Override
	public final void onLeaveRead() {
		if (operationContainer.hideReadLight()) {
			readIcon.setImageResource(R.drawable.read_normal);
			operationContainer.highlightOperations();
			readLayout.shrink();
		}
	}

	@Override
	public final void onDropToRead() {
		operationContainer.hideReadLight();
		markCurrentRead();
		EventLogger.logEvent(getApplicationContext(), "popup_youni_read", null);
		advanceQueue();
	}

	/**
	 * Pops the shown item and then appends the deferred ones. For example, with items [A,B] and
	 * deferred [C], dropping B leaves [A,C], so C is shown next. An empty result finishes the
	 * activity. Otherwise the editor, bubble and lights are reset before the refresh.
	 */
	private void advanceQueue() {
		if (items.size() != 0) {
			items.remove(items.size() - 1);
		}
		items.addAll(deferredItems);
		deferredItems.clear();
		if (items.size() == 0) {
			finish();
		} else {
			operationContainer.resetOperations();
			if (editRoot.getVisibility() == View.VISIBLE) {
				editRoot.setVisibility(View.INVISIBLE);
				editText.setEnabled(false);
				editText.clearFocus();

				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_IMPLICIT_ONLY matches the SHOW_IMPLICIT request in onDropToReply.
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
			bubbleContainer.reset();
			bubbleContainer.setTouchEnabled(true);
			operationContainer.resetLights();
			refreshDisplay();
		}
	}

	/**
	 * Returns the top of the stack, or null when it is empty.
	 */
	final ConversationInfo currentItem() {
		return items.size() == 0 ? null : items.get(items.size() - 1);
	}

	private void markCurrentRead() {
		ConversationInfo item = currentItem();
		markRead(item);
	}

	/**
	 * item.status holds the thread id as a string and item.alias holds the message id, and both
	 * are parsed as longs. An alias of -1 skips both the thread clear and the service start.
	 */
	private void markRead(ConversationInfo item) {
		if (item != null) {
			String thread_id_str = item.status;
			final long thread_id = Long.valueOf(item.alias);
			if (thread_id != -1) {
				AppContext app = (AppContext) getApplicationContext();
				com.quararex.youni.data.MessageSender.getInstance().clearThread(Long.parseLong(thread_id_str));
				com.quararex.youni.data.MessageSender.getInstance();
				com.quararex.youni.data.MessageSender.startYouniService(thread_id_str, thread_id);
			}
		}
	}

	@Override
	public final void onEnterReply() {
		if (operationContainer.showReplyLight()) {
			replyIcon.setImageResource(R.drawable.reply_highlight);
			operationContainer.dimRead();
			operationContainer.dimTrash();
			replyLayout.enlarge();
		}
	}

	@Override
	public final void onLeaveReply() {
		if (operationContainer.hideReplyLight()) {
			operationContainer.highlightOperations();
			replyIcon.setImageResource(R.drawable.reply_normal);
			replyLayout.shrink();
		}
	}

	/**
	 * Dragging is disabled while the editor is open. advanceQueue, or the back key through
	 * handleKeyPreIme, turns it back on.
	 */
	@Override
	public final void onDropToReply() {
		bubbleContainer.setTouchEnabled(false);
		editRoot.setVisibility(View.VISIBLE);
		editText.setEnabled(true);
		editText.requestFocus();

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		bubbleContainer.reset();
		operationContainer.hideOperations();
		operationContainer.hideReplyLight();
	}

	@Override
	public final void onBubbleReleased() {
		operationContainer.highlightOperations();
		if (replyDialog != null) {
			replyDialog.startAnimation();
		}
	}

	@Override
	public final void onBubbleReset() {
		operationContainer.resetLights();
	}

	/**
	 * Resolves the network interface through the service's binder. A RemoteException leaves a
	 * ServiceProxy that wraps null rather than leaving the field null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			IYouniService service = IYouniService.Stub.asInterface(binder);
			IXNetwork proxy;
			try {
				proxy = IXNetwork.Stub.asInterface(service.getServiceBinder());
			} catch (RemoteException e) {
				proxy = null;
				e.printStackTrace();
			}
			serviceProxy = new ServiceProxy(proxy);
			if (screenOn) {
				UserStatusUtils.setAvailable(serviceProxy, false);
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceProxy = null;
		}
		
	};
	
	private BroadcastReceiver screenReceiver;
	/**
	 * Any component can close this popup by broadcasting action_close_popup.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent != null && "action_close_popup".equals(intent.getAction())) {
				finish();
			}
		}
	};
	
	/**
	 * When a close extra is present, no item is read from the intent. The activity finishes only
	 * when that extra is true.
	 */
	private void handleIntent(Intent intent) {
		if (intent.hasExtra("close")) {
			if (intent.getBooleanExtra("close", false)) {
				finish();
			}
		} else {
			ConversationInfo item = (ConversationInfo) getIntent().getSerializableExtra("item");
			if (item == null) {
				item = null;
			}
			if (item != null) {
				final String address = item.address;
				if (serviceProxy == null) {
					serviceProxy = ((AppContext)getApplication()).getNetworkApi();
				}
				// The lookup runs in the background with true as its last argument. Its result
				// rebinds the bubble only if the current top item still has the looked-up address,
				// so a late result for an item already dismissed is ignored.
				if (lookupTask == null || lookupTask.getStatus() == AsyncTask.Status.FINISHED) {
					lookupTask = new AsyncTask<String, Integer, Integer>() {
						
						String lookupAddress;
						
						@Override
						protected final void onPostExecute(Integer result) {
							ConversationInfo item = currentItem();
							if (item != null && item.address.equals(lookupAddress)) {
								bindConversation(item, photoLoader, avatarLoader);
								updateSendLabel();
							}
						}
						
						@Override
						protected final Integer doInBackground(String... params) {
							lookupAddress = params[0];
							return UserStatusUtils.getUserStatus(serviceProxy, lookupAddress, true);
						}
					};
					lookupTask.execute(address);
				}
				UserStatusUtils.getUserStatus(serviceProxy, address, false);

				// An open editor means the user is replying to the top item, so the new item is
				// deferred rather than being pushed over it.
				if (editRoot.getVisibility() == View.VISIBLE) {
					deferredItems.add(item);
				} else {
					items.add(item);
				}
			}
		}
	}

	private ConversationInfo lastShown = null;
	private int lastUnreadCount = 0;

	/**
	 * Rebinds only when the top item is a different object from lastShown. This keeps a redundant
	 * call from replaying the bubble-out animation or resetting the count animation.
	 */
	final void refreshDisplay() {
		if (items.size() == 0) {
			finish();
		} else {
			ConversationInfo item = items.get(items.size() - 1);
			if (lastShown != item) {
				bindConversation(item, photoLoader, avatarLoader);
				lastShown = item;
				bubbleContainer.invalidate();
				bubbleContainer.playBubbleOutAnimation();
				updateCount();
				updateSendLabel();
			}
		}
	}

	/**
	 * Counts both visible and deferred items. The badge is hidden at exactly one, and it animates
	 * only when the count rose. For example, going from 2 to 3 animates, while going from 3 to 2
	 * only changes the text.
	 */
	private void updateCount() {
		final int currentUnreadCount = items.size() + deferredItems.size();
		if (currentUnreadCount == 1) {
			unreadView.setVisibility(View.INVISIBLE);
		} else {
			if (currentUnreadCount > lastUnreadCount) {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_unread_count);
				unreadView.setAnimation(animation);
			}
			if (unreadView.getVisibility() != View.VISIBLE) {
				unreadView.setVisibility(View.VISIBLE);
			}
			unreadView.setText(String.valueOf(currentUnreadCount));
		}
		lastUnreadCount = currentUnreadCount;
	}

	/**
	 * The stack must be non-empty. A group item (extra is non-null) always counts, and so does any
	 * address whose status is greater than 0.
	 */
	private boolean isYouniTarget() {
		ConversationInfo item = items.get(items.size() - 1);

		if (serviceProxy == null) {
			serviceProxy = ((AppContext)getApplication()).getNetworkApi();
		}
		final int status = UserStatusUtils.getUserStatus(serviceProxy, item.address, false);
		return (item.extra != null) || (status > 0);
	}

	final void updateSendLabel() {
		if (isYouniTarget()) {
			sendButton.setText(R.string.chat_youni_send);
		} else {
			sendButton.setText(R.string.chat_send);
		}
	}

	private static void playAnimation(Animation animation) {
		if (animation != null) {
			animation.reset();
			animation.start();
		}
	}

	public final void bindConversation(ConversationInfo item, ContactPhotoLoader mPhotoLoader, AvatarLoader avatarLoader) {
		int smsSafe = Integer.valueOf(AppContext.getPreference("sms_safe", String.valueOf(1)));
		String phoneNumber = item.phoneNumber;
		boolean unsafe = phoneNumber.contains("http://") && phoneNumber.charAt(0) == '<';
		if (unsafe && smsSafe == 1) {
			if (popupDialog == null) {
				popupDialog = new PopupDialog(this);
				popupDialog.setListener(this);
			}
			popupDialog.show();
			contentView.setVisibility(View.GONE);
			popupDialog.bind(item);
			pendingItem = item;
		} else {
			if (popupDialog != null) {
				popupDialog.hide();
			}
			contentView.setVisibility(View.VISIBLE);
		}
		// Group items take their title from the room, or fall back to the address when RoomManager
		// has no such room. Other items use displayName.
		final boolean group = item.extra != null;
		final TextView contentView = this.contentView;
		final TextView nameView = this.nameView;
		final ImageView portraitView = this.portraitView;
		final String name;
		if (group) {
			RoomItem room = RoomManager.getRoom(item.extra);
			name = room != null ? room.getDisplayName(this) : item.address;
		} else {
			name = item.displayName;
		}
		
		loadAvatar(item, avatarLoader, portraitView);

		nameView.setText(new StringBuilder(String.valueOf(name)).append(":").toString());
		// With preview_name at 0 the text is shown, subject to sms_safe. Any other value always
		// shows the underlined hidden-message notice.
		if (Integer.valueOf(AppContext.getPreference("preview_name", String.valueOf(0))) == 0) {
			if (smsSafe == 0) {
				// When sms_safe is 0 and sms_safe_range is 1, the special-contacts table is
				// searched for a type-1 entry whose phone number matches the address. A match
				// returns early, which skips the time suffix and the status badge.
				if (Integer.valueOf(AppContext.getPreference("sms_safe_range", String.valueOf(1))) == 1) {
					Cursor cursor = null;
					try {
						cursor = getContentResolver().query(SpecialContactsQuery.SpecialContactsTable.uri, null,
								"scontact_type=1 AND PHONE_NUMBERS_EQUAL(scontact_phone,?)",
								new String[] { item.address }, null);
						if (cursor != null && cursor.getCount() > 0) {
							// Whitelisted sender: show only the hidden-message notice.
							contentView.setText(Html.fromHtml("<u>" + getString(R.string.notifi_hide_message) + "</u>"));
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					
					CharSequence snippet = SpanFormatter.buildSnippet(contentView.getContext(), item.phoneNumber, 2);
					if (group) {
						contentView.setText(new SpannableStringBuilder(new StringBuilder(
								String.valueOf(item.displayName)).append(" : ").toString()).append(snippet));
					} else {
						contentView.setText(snippet);
					}
				} else {
					contentView.setText(Html.fromHtml("<u>" + getString(R.string.notifi_hide_message) + "</u>"));
				}
			} else {
				// With any non-zero sms_safe the snippet is shown. Group snippets are prefixed
				// with the sender's display name.
				CharSequence snippet = SpanFormatter.buildSnippet(contentView.getContext(), item.phoneNumber, 2);
				if (group) {
					contentView.setText(new SpannableStringBuilder(new StringBuilder(
							String.valueOf(item.displayName)).append(" : ").toString()).append(snippet));
				} else {
					contentView.setText(snippet);
				}
			}
		} else {
			contentView.setText(Html.fromHtml("<u>" + getString(R.string.notifi_hide_message) + "</u>"));
		}
		
		// Short text keeps its full length and gets the first five characters of item.avatarUrl in
		// parentheses, styled as TimeText. Longer text is cut: a 120-character body becomes its
		// first 100 characters plus "...   " and the show-more label, styled as SeeMoreText.
		final int contentLength = contentView.getText().length();
		SpannableStringBuilder uncollapseable = new SpannableStringBuilder();
		if (contentLength <= 100) {
			String text = item.avatarUrl;
			String time = String.valueOf(text.substring(0, 5));
			time = String.format("  (%s)", time);
			uncollapseable.append(contentView.getText());
			TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(this, R.style.TimeText);
			int start = uncollapseable.length();
			uncollapseable.append(time);
			int end = uncollapseable.length();
			uncollapseable.setSpan(textAppearanceSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			uncollapseable.append(contentView.getText().subSequence(0, 100));
			uncollapseable.append("...   ");
			TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(this, R.style.SeeMoreText);
			final int start = uncollapseable.length();
			uncollapseable.append(getString(R.string.show_more));
			final int end = uncollapseable.length();
			uncollapseable.setSpan(textAppearanceSpan, start, end, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		contentView.setText(uncollapseable);
		
		// The badge is green for an online target and yellow for a non-group robot that
		// UserStatusUtils reports as a non-contact. Otherwise it is cleared and its padding reset
		// to zero.
		if (isYouniTarget()) {
			nameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
					R.drawable.youni_online_green), null, null, null);
			nameView.setCompoundDrawablePadding(DisplayUtils.dpToPx(this, 6f));
		} else if (!group && item.isRobot && UserStatusUtils.isNonContact(serviceProxy, item.address, false)) {
			nameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
					R.drawable.youni_offline_yellow), null, null, null);
			nameView.setCompoundDrawablePadding(DisplayUtils.dpToPx(this, 6f));
		} else {
			nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			nameView.setCompoundDrawablePadding(0);
		}
	}

	/**
	 * Rooms open the group chat with the room parcel and the thread id taken from status. Muted
	 * items open the paper view with {0, robot id}. All other items open the chat screen, marked
	 * with from_popup when asked. This activity finishes after the launch.
	 */
	private void openConversation(ConversationInfo item, boolean fromPopup) {
		Intent intent;
		final boolean isRoom = item.extra != null;
		if (isRoom) {
			intent = new Intent(this, NewMucChatActivity.class);
			RoomItem room = RoomManager.getRoom(item.extra);
			Bundle bundle = new Bundle();
			bundle.putParcelable("room", room);
			bundle.putLong("threadId", Long.parseLong(item.status));
			intent.putExtras(bundle);
		} else if (item.muted) {
			intent = new Intent(this, NewsPaperMsgsActivity.class);
			int[] id = { 0 , NewsUtils.parseRobotId(item.address) };
			intent.putExtra("paper", id);
		} else {
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("item", item);
			if (fromPopup) {
				intent.putExtra("from_popup", 1);
			}
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_portrait:
			// The portrait does nothing while the first-run guide is showing.
			if (!guideShowing) {
				EventLogger.logEvent(getApplicationContext(), "popup_youni_click_portrait", null);
				if (items.size() != 0) {
					ConversationInfo item = items.get(items.size() - 1);
					openConversation(item, false);
				}
			}
			break;
		case R.id.btn_send:
			String text = editText.getText().toString();
			// Empty input is ignored, so the editor stays open.
			if (TextUtils.isEmpty(text)) {
				break;
			}
			ConversationInfo item = currentItem();
			if (item != null) {
				String address;
				boolean isRobot;
				// Group items are sent to the room id in extra and always with the robot flag set.
				// Other items use their own address and isRobot value.
				if (item.extra != null) {
					isRobot = true;
					address = item.extra;
				} else {
					address = item.address;
					isRobot = item.isRobot;
				}
				messageSender.updateChatSwitch(item);
				messageSender.sendMessage(address, text, isRobot ? 1 : 0);
			}
			// The item is marked read before advanceQueue removes it. If this was the last item,
			// the toast still appears while the activity finishes.
			markCurrentRead();
			editText.setText("");
			hideKeyboard();
			advanceQueue();
			EventLogger.logEvent(getApplicationContext(), "popup_youni_reply", null);
			Toast.makeText(this, R.string.message_sent, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Only the back key is handled. It closes the editor, brings back the drag targets and enables
	 * dragging again, then returns true so the key is consumed before the input method sees it.
	 */
	public final boolean handleKeyPreIme(int code) {
		boolean handled = false;
		switch (code) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			editRoot.setVisibility(View.INVISIBLE);
			editText.setEnabled(false);
			editText.clearFocus();
			operationContainer.resetOperations();
			operationContainer.showOperations();
			bubbleContainer.setTouchEnabled(true);
			hideKeyboard();
			break;
		default:
			break;
		}
		return handled;
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			EventLogger.logEvent(getApplicationContext(), "popup_youni_long_click_portrait", null);
			ConversationInfo item = currentItem();
			String address = item.address;
			if (TextUtils.isEmpty(address)) {
				return true;
			}
			if (NumberFormatUtils.isServiceNumber(address)) {
				address = getString(R.string.snda_services_phone_number);
			} else {
				ContactFinder.ContactInfo2 ci = ContactFinder.findContact(address);
				if (ci != null && ci.id != 0) {
					address = ci.phoneNumber;
				}
				if (PhoneUtils.isChineseMobile(address)
						&& PhoneUtils.isSingaporeNumber(AppContext.getSimPhoneNumber())) {
					address = "+86" + address;
				} else if (PhoneUtils.isSingaporeNumber(AccountUtils.getSelfPhoneNumber())
						&& PhoneUtils.isChineseMobile(address)) {
					address = "+86" + address;
				}
			}
			ClipboardUtils.copyToClipboard(this, address);
		} catch (Exception e) {}
		return true;
	}

	@Override
	public void onBackPressed() {
		// While the guide is up, the first back press only dismisses it.
		if (guideShowing) {
			dismissGuide();
		} else {
			super.onBackPressed();
			EventLogger.logEvent(getApplicationContext(), "popup_youni_back", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Availability is announced again on each resume, but only while the screen is on.
		if (screenOn) {
			UserStatusUtils.setAvailable(serviceProxy, false);
		}
		if (photoLoader != null) {
			photoLoader.resume();
		}
		EventLogger.onPageResume(getApplicationContext());
		EventLogger.onSessionResume(getApplicationContext());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Brings back the items that onStop parked, so refreshDisplay can show them again.
		if (!savedItems.isEmpty()) {
			items.addAll(savedItems);
			savedItems.clear();
		}
		if (!savedDeferredItems.isEmpty()) {
			deferredItems.addAll(savedDeferredItems);
			savedDeferredItems.clear();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Moves both lists into the saved copies and leaves the live lists empty. A dismiss
		// broadcast received while stopped therefore finds no items and finishes the activity
		// through refreshDisplay.
		savedDeferredItems.addAll(deferredItems);
		savedItems.addAll(items);
		deferredItems.clear();
		items.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (photoLoader != null) {
			photoLoader.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (photoLoader != null) {
			photoLoader.release();
		}
		if (photoLoader != null) {
			photoLoader.clearCache();
			photoLoader = null;
		}
		
		// cancel(true) on the lookup task keeps its onPostExecute from binding views after
		// destroy.
		if (lookupTask != null) {
			lookupTask.cancel(true);
		}
		
		if (popupDialog != null) {
			popupDialog.destroy();
		}
		if (replyDialog != null) {
			replyDialog.destroyView();
		}
		
		// Both receivers and the service binding were registered in onCreate and must be released
		// here.
		unregisterReceiver(screenReceiver);
		unregisterReceiver(closeReceiver);
		unbindService(serviceConnection);
		
		// Detaches the drawable callbacks and child views so that the destroyed view tree does not
		// keep drawables tied to this activity.
		recycleView(rootView);
		rootView.setBackgroundDrawable(null);
		bubbleContainer.setBackgroundDrawable(null);
		operationContainer.setBackgroundDrawable(null);
		operationContainer.clearLightImages();
	}

	/**
	 * Recurses depth-first and clears each background's callback. AdapterView children are removed
	 * with removeViews, because AdapterView rejects removeAllViews with an
	 * UnsupportedOperationException. Any exception from other groups is swallowed.
	 */
	private static void recycleView(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					recycleView(((ViewGroup) view).getChildAt(i));
				}
				if (view instanceof AdapterView<?>) {
					AdapterView<?> adapterView = ((AdapterView<?>) view);
					adapterView.removeViews(0, adapterView.getChildCount());
				} else {
					try {
						((ViewGroup) view).removeAllViews();
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Hides the inflated guide and releases the bubble's touch consumption. It then saves false so
	 * the guide is not shown on later launches. A second call does nothing.
	 */
	final void dismissGuide() {
		if (guideShowing) {
			guideShowing = false;
			View guide = findViewById(R.id.guide_inflate_id);
			if (guide != null) {
				guide.setVisibility(View.GONE);
			}
			bubbleContainer.setConsumeTouch(false, null, null);
			SharedPreferences pref = SpriteSettings.getSettingsPrefs(getApplicationContext());
			pref.edit().putBoolean("NEED_SHOW_DESKTOPYOUNI_GUIDE", false).commit();
		}
	}

	@Override
	public final void onReplyRequested() {
		markRead(pendingItem);
		if (replyDialog == null) {
			if (Integer.valueOf(AppContext.getPreference("pref_record_way", String.valueOf(0))) == 0) {
				replyDialog = new ReplyDialogAdvanced(this);
			} else {
				replyDialog = new ReplyDialogSimple(this);
			}
			replyDialog.init();
			replyDialog.setListener(this);
		}
		replyDialog.prepare();
		replyDialog.start();
		replyDialog.setThreadId(Long.valueOf(pendingItem.status));
		if (pendingItem.extra != null) {
			replyDialog.setTarget(pendingItem.extra);
		} else {
			replyDialog.setTarget(pendingItem.address);
		}
		loadAvatar(pendingItem, avatarLoader, replyDialog.getPhotoView());
		operationContainer.hideOperations();
	}

	@Override
	public final void onReplyDialogShown() {
		// The bubble and targets are hidden while the reply dialog covers them, and the popup is
		// cancelled.
		bubbleContainer.setVisibility(View.INVISIBLE);
		operationContainer.setVisibility(View.INVISIBLE);
		replyDialog.stopAnimation();
		popupDialog.cancel();
	}

	@Override
	public final void onReplyDialogDismissed(boolean animate) {
		AlphaAnimation bubbleAnimation = new AlphaAnimation(0, 1);
		bubbleAnimation.setDuration(200);
		AlphaAnimation operationAnimation = new AlphaAnimation(0, 1);
		operationAnimation.setDuration(200);

		bubbleContainer.setAnimation(bubbleAnimation);
		operationContainer.setAnimation(operationAnimation);
		bubbleContainer.setVisibility(View.VISIBLE);
		operationContainer.setVisibility(View.VISIBLE);
		replyDialog.prepare();

		if (animate) {
			replyDialog.startAnimation();

			operationContainer.showOperations();
			advanceQueue();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any new touch stops a playing sound, and the event is still dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			SoundPlayerController.stopSoundPlayer(this);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Builds a round avatar off the UI thread and sets it on target. The target is fixed at
	 * construction, so each ImageView load needs its own task.
	 */
	private final class AvatarLoadTask extends AsyncTask<ConversationInfo, Integer, Bitmap> {
		public ImageView target;

		@Override
		protected final Bitmap doInBackground(ConversationInfo... items) {
			
			ConversationInfo item = items[0];
			long contactId = item.contactId;
			final Bitmap bitmap = com.quararex.youni.modules.sprite.setting.ContactPhotoLoader.loadPhoto(getApplicationContext(), contactId);
			Bitmap rounded;
			// A stored photo is rounded. A contact with no photo gets a bitmap of its name's
			// initials, and anything else gets the default drawable rounded. Each source bitmap is
			// recycled once its rounded copy exists.
			if (bitmap != null) {
				rounded = SpriteBitmaps.roundBitmap(bitmap);
				bitmap.recycle();
			} else if (item.hasContact) {
				String initials = DisplayUtils.initialsOf(item.displayName);
				rounded = SpriteBitmaps.createSmallTextBitmap(getApplicationContext(), initials);
			} else {
				Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.default_youni);
				rounded = SpriteBitmaps.roundBitmap(source);
				source.recycle();
			}
			
			return rounded;
		}
		
		@Override
		protected final void onPostExecute(Bitmap bitmap) {
			// The avatar fades from 30% to full opacity over 200 ms.
			final Animation animation = new AlphaAnimation(0.3f, 1f);
			animation.setDuration(200);
			animation.setInterpolator(getApplicationContext(), android.R.anim.decelerate_interpolator);
			target.setImageBitmap(bitmap);
			target.startAnimation(animation);
		}
		
		public AvatarLoadTask(ImageView target) {
			super();
			this.target = target;
		}
	}

	/**
	 * Group items use the shared AvatarLoader with the room's jid and extra data. Other items
	 * cancel any AvatarLoader request on the view and start a new task. The earlier task is
	 * cancelled with cancel(true) in both branches, so an older result never reaches onPostExecute
	 * to overwrite the newer avatar.
	 */
	private void loadAvatar(ConversationInfo item, AvatarLoader avatarLoader, ImageView imageView) {
		if (item.extra != null) {
			final RoomItem room = RoomManager.getRoom(item.extra);
			if (avatarTask != null) {
				avatarTask.cancel(true);
			}
			// room comes from RoomManager.getRoom and may be null, as in the name lookup in
			// bindConversation.
			if (room != null) {
				avatarLoader.loadAvatarWithFallback(room.roomJid, room.extraData, imageView);
			}
		} else {
			AvatarLoader.cancelLoad(imageView);
			if (avatarTask != null) {
				avatarTask.cancel(true);
			}
			avatarTask = new AvatarLoadTask(imageView);
			avatarTask.execute(item);
		}
	}
}
