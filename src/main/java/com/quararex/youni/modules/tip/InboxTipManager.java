/*
 * Shows one-time guide bubbles as PopupWindows anchored to views, and remembers which ones have
 * already been shown. An instance is tied weakly to one Activity: updateTipsForVisibility calls
 * recordTipShown, which checks a persisted config key on a background thread and, when the key is
 * absent, calls showTipOnUiThread to build and place the bubble on the UI thread, then writes the
 * key. Each instance tip keeps its own popup field, and tapping a bubble routes its integer tag
 * through tagClickListener to the matching dismiss method. The static shouldShow/show pairs keep a
 * cached flag backed by UI preferences, show a popup that dismisses itself, and add it to a weakly
 * held list that dismissAllTrackedTips clears.
 */
package com.quararex.youni.modules.tip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InboxTipManager {
    private static final String TAG = InboxTipManager.class.getSimpleName();

    /**
     * Static and shared by every instance. Created lazily by trackPopup and set back to null by
     * dismissAllTrackedTips. The weak references do not keep a popup alive.
     */
    private static ArrayList<WeakReference<PopupWindow>> sActiveTipPopups;

	/**
	 * Process-wide caches of the static tips' preference flags: -1 means not loaded yet, 0 means
	 * the tip is still due, and 1 means it has been shown. Once loaded, a cache is not re-read
	 * from preferences; only this class's own writes update it.
	 */
	private static int sInboxNewEditTipState = -1;
	private static int sPublishMoneyTipState = -1;
	private static int sCommentPayTipState = -1;
	private static int sPublishLocationTipState = -1;

	/**
	 * Held weakly so that pending background threads and UI runnables do not keep a finished
	 * Activity in memory; each use must check get() for null.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * Starts true; the first visible call to updateTipsForVisibility clears it, and after that
	 * only tip 259 is requested again.
	 */
	private boolean autoShowPending = true;

	private PopupWindow baibaoxiangPopup = null;
	private PopupWindow dragDownPopup = null;
	private PopupWindow moreMenuPopup = null;
	private PopupWindow slideBackPopup = null;
	private PopupWindow emotionAddPopup = null;
	private PopupWindow messageAlarmPopup = null;
	private PopupWindow morePanelPopup = null;
	private PopupWindow newsViewPagerPopup = null;
	private PopupWindow contactsMorePopup = null;
	private PopupWindow newsCanSlidePopup = null;
	private PopupWindow strangerMergerPopup = null;
	private PopupWindow frSettingsPopup = null;
	private PopupWindow createRoomPopup = null;

	public InboxTipManager(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Runs the config lookups on a new thread, one per call. A tip is requested only when its key
	 * is still null, and the key is set to "1" only when showTipOnUiThread returns true.
	 */
	private void recordTipShown(int tipId) {
		new Thread() {
			public final void run() {
				// Shows nothing itself; when the default shared preference "inbox_list_third_open"
				// is false, it makes sure a first timestamp is stored.
				if (tipId == 256) {
					Activity activity = activityRef.get();
					if (activity != null) {
						boolean isa = PreferenceManager
								.getDefaultSharedPreferences(activity)
								.getBoolean("inbox_list_third_open", true);
						if (!isa) {
							AppContext.getConfig("pref_popuptip_slide_down", null);
							AppContext.getConfig("pref_popuptip_slide_left", null);

							String tAString = AppContext.getConfig(
									"pref_popuptip_slide_left_timestamp", "0");
							// Long.parseLong expects a decimal long. The default "0" means no
							// timestamp is stored yet, so the current time is written only on the
							// first such run and later runs keep it.
							long t = Long.parseLong(tAString);
							long current = System.currentTimeMillis();
							if (t == 0) {
								AppContext
										.setConfig("pref_popuptip_slide_left_timestamp",
												String.valueOf(current));
							}
						}
					}
				} else if (tipId == 259) {
					String val = AppContext.getConfig("pref_popuptip_slide_back", null);
					if (val == null) {
						if (showTipOnUiThread(259)) {
							AppContext.setConfig("pref_popuptip_slide_back", "1");
						}
					}
				} else if (tipId == 512) {
					String val = AppContext.getConfig(
							"pref_popuptip_group_chat_v88", null);
					// Because && short-circuits, a group-chat key that is already set, or a failed
					// request, falls through to the message-alarm tip (514). So one call can lead
					// to at most one of the two tips being requested.
					if (val == null && showTipOnUiThread(512)) {
						AppContext.setConfig("pref_popuptip_group_chat_v88", "1");
					} else {
						val = AppContext.getConfig(
                                "pref_popuptip_message_alarm", null);
						if (val == null) {
							if (showTipOnUiThread(514)) {
								AppContext.setConfig("pref_popuptip_message_alarm", "1");
							}
						}
					}
				} else if (tipId == 513) {
					String val = AppContext.getConfig(
							"pref_popuptip_emotion_add", null);
					if (val == null) {
						if (showTipOnUiThread(513)) {
							AppContext.setConfig("pref_popuptip_emotion_add", "1");
						}
					}
				} else if (tipId == 514) {
					String val = AppContext.getConfig(
                            "pref_popuptip_message_alarm", null);
					if (val == null) {
						if (showTipOnUiThread(514)) {
							AppContext.setConfig("pref_popuptip_message_alarm", "1");
						}
					}
				} else if (tipId == 515) {
					String val = AppContext.getConfig(
                            "pref_popuptip_contacts_more", null);
					if (val == null) {
						if (showTipOnUiThread(515)) {
							AppContext.setConfig("pref_popuptip_contacts_more", "1");
						}
					}
				} else if (tipId == 516) {
				    String val = AppContext.getConfig(
                            "pref_popuptip_more_panel", null);
                    if (val == null) {
                        if (showTipOnUiThread(516)) {
                            AppContext.setConfig("pref_popuptip_more_panel", "1");
                        }
                    }
                }else if(769==tipId){
				    String val = AppContext.getConfig(
                            "pref_popuptip_news_can_slipe", null);
				    if (val == null) {
                        if (showTipOnUiThread(769)) {
                            AppContext.setConfig("pref_popuptip_news_can_slipe", "1");
                        }
                    }
				}else if(770==tipId){
				    String val = AppContext.getConfig(
                            "pref_popuptip_news_can_slide", null);
				    if (val == null) {
                        if (showTipOnUiThread(770)) {
                            AppContext.setConfig("pref_popuptip_news_can_slide", "1");
                        }
                    }
				}else if(771==tipId){
                    
                }else if(772==tipId){
                    String val = AppContext.getConfig("pref_popuptip_frsettings_first_in", null);
                    if (val == null) {
                        if (showTipOnUiThread(772)) {
                            AppContext.setConfig("pref_popuptip_frsettings_first_in", "1");
                        }
                    }
                }else if(1024==tipId){
                    //创建群聊的引导提示
                    String val = AppContext.getConfig("pref_popuptip_muc_create_room_guide", null);
                    if (val == null) {
                        if (showTipOnUiThread(1024)) {
                            AppContext.setConfig("pref_popuptip_muc_create_room_guide", "1");
                        }
                    }
                }
			}
		}.start();
	}

    /**
     * Returns false only if the Activity has already been collected; otherwise it posts the work
     * and returns true at once. True therefore means the work was posted, not that a popup ended
     * up on screen, and the caller writes its config key on that basis.
     */
    private boolean showTipOnUiThread(final int tipId) {
		Activity activity = activityRef.get();
		if (activity == null)
			return false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// The Activity is looked up again here because the runnable may run after the
				// Activity was collected or began finishing. Showing a popup then would attach it
				// to a window that is going away.
				if (activityRef == null)
					return;
				Activity activity = activityRef.get();
				if (activity == null || activity.isFinishing())
					return;
				if (tipId == 258) {
					// A popup that is already visible for this tip stops a second bubble from
					// being stacked on top of it.
					if (dragDownPopup != null && dragDownPopup.isShowing())
						return;
					View tipView = InboxTipManager.createTipView(activity,
							InboxTipManager.BUBBLE_NW,
                                       activity.getString(R.string.popup_tip_msg_drag_down));
					// tagClickListener reads this Integer tag to pick the dismiss method, so the
					// tag must match the case label below.
					tipView.setTag(258);
					tipView.setOnClickListener(tagClickListener);
					dragDownPopup = new PopupWindow(tipView,
                               		LayoutParams.WRAP_CONTENT,
                            		LayoutParams.WRAP_CONTENT);
					View tabTitle = activity.findViewById(R.id.tab_title);
					// A null window token means the anchor is not attached to a window yet; the
					// popup stays in its field without being shown.
					if (tabTitle.getWindowToken() == null)
						return;
					float density = activity.getResources()
							.getDisplayMetrics().density;
					int xOffset = (int) (15 * density);
					// Centres the bubble's left edge near the middle of the title, 15dp to the
					// left. For example, at density 2 and width 200 this gives 100 - 30 = 70px to
					// the right of the anchor's left edge.
					xOffset = tabTitle.getWidth() / 2 - xOffset;

					tabTitle.getHeight();
					dragDownPopup.showAsDropDown(tabTitle, xOffset, 0);
	            } else if (tipId == 257) {
	                if (baibaoxiangPopup != null && baibaoxiangPopup.isShowing())
	                    return;
	                View tipView = InboxTipManager.createTipView(activity, InboxTipManager.BUBBLE_NW,
	                		activity.getString(R.string.popup_tip_msg_baibaoxiang));
	                tipView.setTag(257);
	                tipView.setOnClickListener(tagClickListener);
	                baibaoxiangPopup = new PopupWindow(tipView,
	                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                View btnLeft = activity.findViewById(R.id.btn_left);
	                // Unlike most branches, this one also covers a layout that has no btn_left
	                // view.
	                if (null == btnLeft || btnLeft.getWindowToken() == null) return;

	                float density = activity.getResources().getDisplayMetrics().density;
	                int xOffset = (int) (15 * density);
	                xOffset = btnLeft.getWidth() / 2 - xOffset;

	                // A negative quarter of the button height lifts the drop-down so it overlaps
	                // the button's bottom edge; a height of 96px gives -24.
	                int yOffset = -btnLeft.getHeight() / 4 ;
	                baibaoxiangPopup.showAsDropDown(btnLeft, xOffset, yOffset);
                } else if (tipId == 259) {
					if (slideBackPopup != null && slideBackPopup.isShowing())
						return;
					View tipView = InboxTipManager.createTipView(activity,
							InboxTipManager.BUBBLE_NE,
                            activity.getString(R.string.popup_tip_msg_slide_back));
					tipView.setTag(259);
					tipView.setOnClickListener(tagClickListener);
	                // The view is measured with UNSPECIFIED specs to get its natural width before
	                // it is attached, because the right-aligned offset below needs that width.
	                tipView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
	                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	                int contentWidth = tipView.getMeasuredWidth();

					slideBackPopup = new PopupWindow(tipView,
                    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					View btnLeft = activity.findViewById(R.id.btn_left);
					if (btnLeft.getWindowToken() == null)
                    	return;

					float density = activity.getResources()
                            .getDisplayMetrics().density;
					int xOffset = (int) (15 * density);
		            xOffset = (btnLeft.getWidth()) / 2 + xOffset;
		            int yOffset = -btnLeft.getHeight() / 4 ;
		            // Places the bubble's right edge at about five sixths of the screen width,
		            // plus half the button and 15dp. For example, with a button width of 100,
		            // density 2, widthPixels 1080 and content width 400: 50 + 30 + 900 - 400 =
		            // 580px from the anchor's left edge.
		            xOffset += activity.getResources().getDisplayMetrics().widthPixels * 5 / 6 - contentWidth;
		            slideBackPopup.showAsDropDown(btnLeft, xOffset, yOffset);
				} else if (tipId == 512) {
					if (moreMenuPopup != null && moreMenuPopup.isShowing())
						return;
					View tipView = InboxTipManager.createTipView(activity,
							InboxTipManager.BUBBLE_NE,
                            activity.getString(R.string.popup_tip_msg_more_menu_hint));
					tipView.setTag(512);
					tipView.setOnClickListener(tagClickListener);

					moreMenuPopup = new PopupWindow(tipView,
                    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					View buttonMoreMenu = activity
							.findViewById(R.id.btn_more_menu);
					// Also skips the tip when the more-menu button is not VISIBLE, because a
					// bubble pointing at a hidden button would float over nothing.
					if (buttonMoreMenu.getWindowToken() == null
							|| buttonMoreMenu.getVisibility() != View.VISIBLE)
                    	return;

					float density = activity.getResources()
							.getDisplayMetrics().density;
					int xOffset = (int) (7 * density);
					xOffset = buttonMoreMenu.getWidth() - xOffset;
					density = activity.getResources().getDisplayMetrics().density;
					int yOffset =  buttonMoreMenu.getHeight() * 1 / 4;

					final int[] location = new int[2];
					buttonMoreMenu.getLocationInWindow(location);
					// measure(0, 0) is the same as measuring with UNSPECIFIED specs of size 0; it
					// is needed so that getMeasuredWidth is valid in the call below.
					tipView.measure(0, 0);
					// With LEFT|TOP gravity, showAtLocation takes window coordinates. Subtracting
					// the bubble width puts its right edge 7dp inside the button's right edge, and
					// the y value places it a quarter of the button height below the button.
					moreMenuPopup.showAtLocation(buttonMoreMenu, Gravity.LEFT
							| Gravity.TOP, location[0] + xOffset
							- tipView.getMeasuredWidth(), location[1]
							+ buttonMoreMenu.getHeight() + yOffset);
				} else if (tipId == 515) {
					if (contactsMorePopup != null && contactsMorePopup.isShowing())
						return;
					View tipView = InboxTipManager.createTipView(activity,
							InboxTipManager.BUBBLE_NE,
                            activity.getString(R.string.popup_tip_msg_more_menu_hint));
					tipView.setTag(515);
					tipView.setOnClickListener(tagClickListener);

					contactsMorePopup = new PopupWindow(tipView,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					View buttonMoreMenu = activity
							.findViewById(R.id.btn_more_menu);
					if (buttonMoreMenu.getWindowToken() == null)
                    return;

					float density = activity.getResources()
							.getDisplayMetrics().density;
					int xOffset = (int) (23 * density);
					xOffset = buttonMoreMenu.getWidth() / 2 - xOffset;
					density = activity.getResources().getDisplayMetrics().density;
					int yOffset = buttonMoreMenu.getHeight() * 1 / 4;

					final int[] location = new int[2];
					buttonMoreMenu.getLocationInWindow(location);
					// The left edge is set 23dp to the left of the button's centre, and the bubble
					// hangs a quarter of the button height below the button.
					contactsMorePopup.showAtLocation(buttonMoreMenu, Gravity.LEFT
							| Gravity.TOP, location[0] + xOffset, location[1]
							+ buttonMoreMenu.getHeight() + yOffset);
				} else if (tipId == 514) {
					if (messageAlarmPopup != null && messageAlarmPopup.isShowing())
						return;
					View tipView = InboxTipManager.createTipView(activity,
							InboxTipManager.BUBBLE_SW,
                            activity.getString(R.string.popup_tip_msg_message_alarm));
					tipView.setTag(514);
					tipView.setOnClickListener(tagClickListener);

					messageAlarmPopup = new PopupWindow(tipView,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					View buttonMoreMenu = activity
							.findViewById(R.id.btn_more_left);
					if (buttonMoreMenu == null || buttonMoreMenu.getWindowToken() == null)
                    return;

					float density = activity.getResources()
							.getDisplayMetrics().density;
					int yOffset = buttonMoreMenu.getHeight() * 1 / 4;

					final int[] location = new int[2];
					buttonMoreMenu.getLocationInWindow(location);
					float paddingW = 51 * activity.getResources().getDisplayMetrics().density;
					messageAlarmPopup.showAtLocation(buttonMoreMenu, Gravity.LEFT
							| Gravity.TOP, location[0] + 0,  yOffset + (location[1] - (int)paddingW));
				}else if(769==tipId){
				    if (newsViewPagerPopup != null && newsViewPagerPopup.isShowing())
				        return;
                    // Index 4 is BUBBLE_E in bubbleResources.
                    View tipView = InboxTipManager.createTipView(activity,4,
                            activity.getString(R.string.popup_tip_msg_news_details_viewpager));
                    tipView.setTag(769);
                    tipView.setOnClickListener(tagClickListener);

                    newsViewPagerPopup = new PopupWindow(tipView,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    View viewPager = activity
                            .findViewById(R.id.news_details_viewpager);
                    if (viewPager.getWindowToken() == null)
                    return;

                    float density = activity.getResources()
                            .getDisplayMetrics().density;
                    int xOffset = (int) (2 * density);
                    xOffset = viewPager.getWidth() / 2 - xOffset;
                    density = activity.getResources().getDisplayMetrics().density;
                    int yOffset = viewPager.getHeight() * 1 / 2;

                    final int[] location = new int[2];
                    viewPager.getLocationInWindow(location);
                    float paddingW = 51 * activity.getResources().getDisplayMetrics().density;
                    newsViewPagerPopup.showAtLocation(viewPager, Gravity.LEFT
                            | Gravity.TOP, location[0] + xOffset,  yOffset + (location[1] - (int)paddingW));
				}else if (513 == tipId) {
                    // Index 3 is BUBBLE_SE in bubbleResources.
                    View tipView = InboxTipManager.createTipView(activity, 3,
                            activity.getString(R.string.popup_tip_msg_enhance_emotion));
                    tipView.setTag(513);
                    tipView.setOnClickListener(tagClickListener);

                    emotionAddPopup = new PopupWindow(tipView,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    View emotionAddView = activity.findViewById(R.id.add_emotions);
                    if (emotionAddView.getWindowToken() == null)
                    return;

                    float density = activity.getResources().getDisplayMetrics().density;
                    int xOffset = (int) (23 * density);
                    xOffset = emotionAddView.getWidth() / 2 - xOffset;
                    int yOffset = emotionAddView.getHeight() * 1 / 4;

                    final int[] location = new int[2];
                    emotionAddView.getLocationInWindow(location);
                    float paddingW = 51 * activity.getResources().getDisplayMetrics().density;
                    // Offsets here follow the same pattern as the message-alarm tip: 23dp left of
                    // the view's centre, and 51dp above its top plus a quarter of its height.
                    emotionAddPopup.showAtLocation(emotionAddView, Gravity.LEFT
                            | Gravity.TOP, location[0] + xOffset,  yOffset + (location[1] - (int)paddingW));
				} else if (516 == tipId) {
                } else if(771==tipId){
                    View tipView = InboxTipManager.createTipView(activity,
                            InboxTipManager.BUBBLE_NE,
                            activity.getString(R.string.stranger_merger_tip));
                    tipView.setTag(771);
                    tipView.setOnClickListener(tagClickListener);

                    if(null==strangerMergerPopup){
                        strangerMergerPopup = new PopupWindow(tipView,
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    }
                } else if (tipId == 772) {
                    if (frSettingsPopup != null && frSettingsPopup.isShowing())
                        return;
                    View tipView = InboxTipManager.createTipView(activity, InboxTipManager.BUBBLE_NE,
                            activity.getString(R.string.popup_tip_msg_frsettings_first_in));
                    tipView.setTag(772);
                    tipView.setOnClickListener(tagClickListener);
                    frSettingsPopup = new PopupWindow(tipView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                    View btnLeft = activity.findViewById(R.id.btn_fr_setting);
                    if(btnLeft.getWindowToken() != null){
                        float density = activity.getResources().getDisplayMetrics().density;
                        int xOffset = (int) (23 * density);
                        xOffset = btnLeft.getWidth() / 2 - xOffset;
                        // The offset is negated here. At density 2 and a button width of 100,
                        // xOffset is 50 - 46 = 4, so the drop-down starts 4px to the left of the
                        // button.
                        frSettingsPopup.showAsDropDown(btnLeft, -xOffset, 0);
                    }
                } else if (tipId == 1024) {
                    if (createRoomPopup != null && createRoomPopup.isShowing())
                        return;
                    // The cast holds because createTipView inflates view_tab_inbox_tip as a
                    // TextView. The gravity is overridden so this longer guide text is
                    // left-aligned.
                    TextView tipView = (TextView) InboxTipManager.createTipView(activity, InboxTipManager.BUBBLE_NE,
                            activity.getString(R.string.muc_create_room_guide));
                    tipView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    tipView.setTag(1024);
                    tipView.setOnClickListener(tagClickListener);
                    createRoomPopup = new PopupWindow(tipView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                    View btnLeft = activity.findViewById(R.id.createTv);
                    if(btnLeft.getWindowToken() != null){
                        float density = activity.getResources().getDisplayMetrics().density;
                        int xOffset = (int) (23 * density);
                        xOffset = btnLeft.getWidth() / 2 - xOffset;
                        // The y offset of 10 is in raw pixels, not scaled by density.
                        createRoomPopup.showAsDropDown(btnLeft, xOffset, 10);
                    }
                }
			}
		});
		return true;
	}

	/**
	 * Shared by every tip view built in showTipOnUiThread. Any view that uses it must carry an
	 * Integer tag, or the cast below throws ClassCastException; views with no tag, or a tag
	 * outside the cases, are ignored.
	 */
	private OnClickListener tagClickListener = new OnClickListener() {
		@Override
		public final void onClick(View v) {
			Object tag = v.getTag();
			if (tag == null)
				return;

			Integer tipId = (Integer) tag;
			if (tipId == null)
				return;

			switch (tipId) {
			case 257:
				dismissBaibaoxiangTip();
				break;
			case 258:
				dismissDragDownTip();
				break;
			case 259:
				dismissSlideBackTip();
				break;
			case 512:
				dismissMoreMenuTip();
				break;
			case 513:
				dismissEmotionAddTip();
				break;
			case 514:
				dismissMessageAlarmTip();
				break;
			case 515:
				dismissContactsMoreTip();
				break;
			case 516:
				dismissMorePanelTip();
				break;
			case 769:
				dismissNewsViewPagerTip();
				break;
			case 770:
				// Tip 770 has no dismiss method of its own, so its popup is closed and cleared
				// inline.
				if (newsCanSlidePopup != null && newsCanSlidePopup.isShowing()) {
					newsCanSlidePopup.dismiss();
					newsCanSlidePopup = null;
				}
				break;
			case 771:
				dismissStrangerMergerTip();
				break;
            case 772:
                dismissFrSettingsTip();
                break;
            case 1024:
                dismissCreateRoomTip();
                break;
			default:
				break;
			}
		}
	};



    /**
     * When the list is visible, tip 259 is requested on every call, while any other type is
     * requested only once per instance while autoShowPending is still true. When the list is
     * hidden, the listed tips are dismissed only after at least one request has been made.
     */
    public final void updateTipsForVisibility(boolean isInboxListVisible,
                                              int type) {
        if (isInboxListVisible) {
            if (type == 259) {
                recordTipShown(type);
                autoShowPending = false;
            } else if (autoShowPending) {
                autoShowPending = false;
                recordTipShown(type);
            }
        } else {
            // autoShowPending still being true means nothing has been requested yet, so the
            // dismiss calls below are skipped.
            if (!autoShowPending) {
                dismissBaibaoxiangTip();
                dismissDragDownTip();
                dismissMoreMenuTip();
                dismissContactsMoreTip();
                dismissEmotionAddTip();
                dismissMessageAlarmTip();
                dismissMorePanelTip();
                dismissSlideBackTip();
                dismissNewsViewPagerTip();
                dismissStrangerMergerTip();
                dismissFrSettingsTip();
                dismissCreateRoomTip();
            }
        }
    }



    /**
     * Indexes into bubbleResources, so the order of these values must match the order of that
     * array.
     */
    private static final int BUBBLE_NW = 0;
    private static final int BUBBLE_NE = 1;
    private static final int BUBBLE_SW = 2;
    private static final int BUBBLE_SE = 3;
    private static final int BUBBLE_E = 4;

    private static final int[] bubbleResources = new int[] {
            R.drawable.bubble_bg_nw, R.drawable.bubble_bg_ne,
            R.drawable.bubble_bg_sw, R.drawable.bubble_bg_se,
            R.drawable.bubble_bg_e
           };

    /**
     * bubbleIndex must be from 0 to 4; any other value throws ArrayIndexOutOfBoundsException. The
     * view is inflated with a null parent, because it becomes the content view of a PopupWindow.
     */
    private static View createTipView(Context context,
            int bubbleIndex, CharSequence msgText) {
        int bubbleResId = bubbleResources[bubbleIndex];

        LayoutInflater inflater = LayoutInflater.from(context);
        TextView tipView = (TextView) inflater.inflate(
                R.layout.view_tab_inbox_tip, null);
        tipView.setBackgroundResource(bubbleResId);
        tipView.setText(msgText);
        return tipView;
    }

    /**
     * The field is cleared only when the popup was showing; a created but unshown popup stays in
     * the field. Every other instance dismiss method below follows the same rule.
     */
    private void dismissBaibaoxiangTip() {
        if (baibaoxiangPopup != null) {
            if (baibaoxiangPopup.isShowing()) {
                baibaoxiangPopup.dismiss();
                baibaoxiangPopup = null;
            }
        }
    }

	private void dismissSlideBackTip() {
		if (slideBackPopup != null) {
			if (slideBackPopup.isShowing()) {
				slideBackPopup.dismiss();
				slideBackPopup = null;
			}
		}
	}

	private void dismissDragDownTip() {
		if (dragDownPopup != null) {
			if (dragDownPopup.isShowing()) {
				dragDownPopup.dismiss();
				dragDownPopup = null;
			}
		}
	}

	private void dismissMoreMenuTip() {
		if (moreMenuPopup != null) {
			if (moreMenuPopup.isShowing()) {
				moreMenuPopup.dismiss();
				moreMenuPopup = null;
			}
		}
	}

	private void dismissContactsMoreTip() {
		if (contactsMorePopup != null) {
			if (contactsMorePopup.isShowing()) {
				contactsMorePopup.dismiss();
				contactsMorePopup = null;
			}
		}
	}

	private void dismissMessageAlarmTip() {
		if (messageAlarmPopup != null) {
			if (messageAlarmPopup.isShowing()) {
				messageAlarmPopup.dismiss();
				messageAlarmPopup = null;
			}
		}
	}

	private void dismissNewsViewPagerTip() {
		if (newsViewPagerPopup != null) {
			if (newsViewPagerPopup.isShowing()) {
				newsViewPagerPopup.dismiss();
				newsViewPagerPopup = null;
			}
		}
	}

	private void dismissEmotionAddTip() {
		if (emotionAddPopup != null) {
			if (emotionAddPopup.isShowing()) {
				emotionAddPopup.dismiss();
				emotionAddPopup = null;
			}
		}
	}

	private void dismissMorePanelTip() {
        if (morePanelPopup != null) {
            if (morePanelPopup.isShowing()) {
                morePanelPopup.dismiss();
                morePanelPopup = null;
            }
        }
    }

	private void dismissStrangerMergerTip() {
	     if (strangerMergerPopup != null) {
	            if (strangerMergerPopup.isShowing()) {
	                strangerMergerPopup.dismiss();
	                strangerMergerPopup = null;
	            }
	     }
	}
	
	private void dismissFrSettingsTip() {
        if (frSettingsPopup != null) {
            if (frSettingsPopup.isShowing()) {
                frSettingsPopup.dismiss();
                frSettingsPopup = null;
            }
        }
    }
	
	private void dismissCreateRoomTip() {
        if (createRoomPopup != null) {
            if (createRoomPopup.isShowing()) {
                createRoomPopup.dismiss();
                createRoomPopup = null;
            }
        }
    }

	/**
	 * Builds a popup for the static tips that closes when the bubble is tapped. The tap listener
	 * refers to the popup it belongs to.
	 */
	private static PopupWindow createTipPopup(final Context context, int resId, CharSequence msgText) {
		LayoutInflater inflater = LayoutInflater.from(context);
		TextView tipView = (TextView) inflater.inflate(R.layout.view_tab_inbox_tip, null);
		tipView.setBackgroundResource(resId);
		tipView.setText(msgText);
		PopupWindow popup = new PopupWindow(tipView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tipView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// Outside-touchable together with a background drawable lets a touch outside the bubble
		// dismiss it; the transparent drawable keeps the bubble's own background looking
		// unchanged.
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return popup;
	}

	/**
	 * Tracking is static, so popups from any Activity go into one list until dismissAllTrackedTips
	 * runs.
	 */
	private static void trackPopup(PopupWindow popup) {
		if (sActiveTipPopups == null)
			sActiveTipPopups = new ArrayList<WeakReference<PopupWindow>>();
		sActiveTipPopups.add(new WeakReference<PopupWindow>(popup));
	}

	public static void dismissAllTrackedTips() {
		if (sActiveTipPopups != null) {
			final int count = sActiveTipPopups.size();
			for (int i = 0; i < count; i++) {
				final PopupWindow popup = sActiveTipPopups.get(i).get();
				if (popup != null && popup.isShowing()) {
					// Each dismiss is wrapped on its own, so an exception from one popup does not
					// stop the loop from reaching the rest.
					try {
						popup.dismiss();
					} catch (Exception e) {
						// ignore
					}
				}
			}
			// The list is dropped rather than emptied; the next trackPopup creates a new one.
			sActiveTipPopups = null;
		}
	}

	/**
	 * Reads "prompt_inbox_new_edit" only on the first call, with a default of 0, which means the
	 * tip has not been shown. A null context returns false without touching the cache.
	 */
	public static boolean shouldShowInboxNewEditTip(Context context) {
		if (context == null)
			return false;
		if (sInboxNewEditTipState == -1)
			sInboxNewEditTipState = PreferencesHelper.getUiPreferences(context)
					.getInt("prompt_inbox_new_edit", 0);
		return sInboxNewEditTipState == 0;
	}

	public static void showInboxNewEditTip(Context context, View editTextView) {
		if (context == null)
			return;

		String msg = context.getString(R.string.inbox_new_edit_tips);
		PopupWindow tipPopup = createTipPopup(context, R.drawable.bubble_bg_ne,
				msg);
		if (editTextView == null)
			return;

		if (editTextView.getWindowToken() == null)
			return;

		float density = context.getResources().getDisplayMetrics().density;
		int xOffset = (int) (14 * density);
		int yOffset = (int) (67 * density);
		try {
			// With TOP|RIGHT gravity, xOffset counts from the right edge and yOffset from the top:
			// 14dp in and 67dp down. If showing throws, the method returns before anything is
			// stored, so the tip stays due.
			tipPopup.showAtLocation(editTextView, Gravity.TOP | Gravity.RIGHT,
					xOffset, yOffset);
		} catch (Exception e) {
			return;
		}

		// The popup is tracked and the flag is persisted and cached only after a successful show,
		// which keeps the preference and the cache the same.
		trackPopup(tipPopup);
		PreferencesHelper.getUiPreferences(context).edit()
				.putInt("prompt_inbox_new_edit", 1).commit();
		sInboxNewEditTipState = 1;
	}

	public static boolean shouldShowPublishMoneyTip(Context context) {
		if (context == null)
			return false;
		if (sPublishMoneyTipState == -1)
			sPublishMoneyTipState = PreferencesHelper.getUiPreferences(context)
					.getInt("prompt_publish_money_btn", 0);
		return sPublishMoneyTipState == 0;
	}

	public static void showPublishMoneyTip(Context context, View btnView) {
		if (context == null)
			return;
		if (btnView == null)
			return;
		if (btnView.getWindowToken() == null)
			return;

		String msg = "可以发有赏帖也可以卖东西哦~";
		PopupWindow tipPopup = createTipPopup(context,
				R.drawable.bubble_bg_se_new, msg);
		float density = context.getResources().getDisplayMetrics().density;
		// The message width is measured at a 16dp text size to line the bubble up with the button.
		TextPaint p = new TextPaint();
		p.setTextSize(16 * density);
		// The bubble is shifted left by the text width less half the button, plus 2dp. For
		// example, at density 2 with a text width of 400px and a measured button width of 100: 400
		// - 50 + 4 = 354, so xOffset is -354. getMeasuredWidth must be valid, so the button needs
		// to have been measured already.
		float baseOffset = p.measureText(msg) - btnView.getMeasuredWidth() / 2
				+ 2 * density;
		int xOffset = (int) -(baseOffset);
		// The y value lifts the drop-down above the button by twice its height plus 8dp; a button
		// height of 100 at density 2 gives -(16 + 200) = -216.
		int yOffset = (int) (-(density * 8 + btnView.getMeasuredHeight() * 2));
		try {
			tipPopup.showAsDropDown(btnView, xOffset, yOffset);
		} catch (Exception e) {
			return;
		}

		trackPopup(tipPopup);
		PreferencesHelper.getUiPreferences(context).edit()
				.putInt("prompt_publish_money_btn", 1).commit();
		sPublishMoneyTipState = 1;
	}

	public static boolean shouldShowCommentPayTip(Context context) {
		if (context == null)
			return false;
		if (sCommentPayTipState == -1)
			sCommentPayTipState = PreferencesHelper.getUiPreferences(context)
					.getInt("prompt_comment_pay_btn", 0);
		return sCommentPayTipState == 0;
	}

	public static void showCommentPayTip(Context context, View commentPayView) {
		if (context == null)
			return;
		if (commentPayView == null)
			return;
		if (commentPayView.getWindowToken() == null)
			return;

		String msg = "除了评论，还可以打赏TA哦~";
		PopupWindow tipPopup = createTipPopup(context,
				R.drawable.bubble_bg_ne_new, msg);
		float density = context.getResources().getDisplayMetrics().density;

		TextPaint p = new TextPaint();
		p.setTextSize(16 * density);
		// Shifts left by the text width less half the button; the 5dp yOffset leaves a small gap
		// below the view.
		float baseOffset = p.measureText(msg) - commentPayView.getMeasuredWidth() / 2;
		int xOffset = (int) -(baseOffset);
		int yOffset = (int) (density * 5);
		try {
			tipPopup.showAsDropDown(commentPayView, xOffset, yOffset);
		} catch (Exception e) {
			return;
		}

		trackPopup(tipPopup);
		PreferencesHelper.getUiPreferences(context).edit()
				.putInt("prompt_comment_pay_btn", 1).commit();
		sCommentPayTipState = 1;
	}

	public static boolean shouldShowPublishLocationTip(Context context) {
		if (context == null)
			return false;
		if (sPublishLocationTipState == -1)
			sPublishLocationTipState = PreferencesHelper.getUiPreferences(context)
					.getInt("prompt_publish_location_btn", 0);
		return sPublishLocationTipState == 0;
	}

	public static void showPublishLocationTip(Context context, View locationView, OnDismissListener listener) {
		if (context == null)
			return;
		if (locationView == null)
			return;
		if (locationView.getWindowToken() == null)
			return;

		String msg = "点击这里和朋友分享自己的位置";
		PopupWindow tipPopup = createTipPopup(context,
				R.drawable.bubble_bg_sw, msg);
		// The optional listener runs whenever the popup closes, including when it is closed by an
		// outside touch or a tap on the bubble.
		if (listener != null)
			tipPopup.setOnDismissListener(listener);
		float density = context.getResources().getDisplayMetrics().density;

		TextPaint p = new TextPaint();
		p.setTextSize(16 * density);
		int xOffset = 0;
		// The bubble is raised by twice the view's measured height plus 25dp, so it sits above the
		// location view, and its left edge lines up with the view (xOffset 0).
		int yOffset = (int) (-(density * 25 + locationView.getMeasuredHeight() * 2));
		try {
			tipPopup.showAsDropDown(locationView, xOffset, yOffset);
		} catch (Exception e) {
			return;
		}

		trackPopup(tipPopup);
        PreferencesHelper.getUiPreferences(context).edit()
                .putInt("prompt_publish_location_btn", 1).commit();
		sPublishLocationTipState = 1;
	}

    /**
     * Marks the tip as shown, in the preferences and in the cache, without displaying anything, so
     * later shouldShowPublishLocationTip calls return false.
     */
    public static void markPublishLocationTipShown(Context context) {
        PreferencesHelper.getUiPreferences(context).edit()
                .putInt("prompt_publish_location_btn", 1).commit();
        sPublishLocationTipState = 1;
    }
}
