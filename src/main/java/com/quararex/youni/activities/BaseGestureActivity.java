/*
 * Lets a finger slide a left and right panel pair between an open offset (maxOffset) and a closed
 * offset (minOffset, five sixths of the screen width to the left), while taps and vertical moves
 * still reach the normal views. dispatchTouchEvent picks a target for each event: super, the
 * content view, a GestureDetector whose onScroll and onFling callbacks move the panels, or, in
 * broadcast mode, a broadcast. Gestures that are still undecided are buffered and replayed once
 * their direction is known. Two static main-thread handlers apply message status, delete, resend
 * and download results through ChatHelper and MessageListAdapter.rowStates, and refresh the
 * current chat list when needed.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.archive.ArchiveChatActivity;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.utils.DebugLog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class BaseGestureActivity extends Activity implements
        GestureDetector.OnGestureListener, View.OnTouchListener, Animation.AnimationListener {


    /**
     * 处理消息对象的状态更新、删除和重发
     */
    public static final Handler messageHandler = new Handler(
            Looper.getMainLooper()) {
        // Every case reads the MessageObject from the bundle key "messageobject", and a message
        // without one does nothing. Group messages carry several ids from getGroupIds, so cases 0
        // and 1 act on all of those ids instead of on getMessageId.
        public final void handleMessage(Message msg) {
            final MessageObject messageObject = (MessageObject) msg.getData()
                    .getSerializable("messageobject");
            switch (msg.what) {
                case 0:
                    // what 0: arg1 carries the new status, which is written to one message or, for
                    // a group, to every id in the group.
                    int state = msg.arg1;
                    if (messageObject != null) {
                        if (!messageObject.isGroupMember()) {
                            ChatHelper.setMessageStatus(
                                    messageObject.getMessageId(),
                                    state);
                        } else {
                            ChatHelper.setMessagesStatus(
                                    messageObject.getGroupIds(),
                                    state);
                        }
                    }
                    break;

                // what 1: the cached row state of each affected id is dropped from
                // MessageListAdapter.rowStates before ChatHelper deletes the message, so the
                // adapter keeps no entry for a deleted id.
                case 1:
                    if (messageObject != null) {
                        if (!messageObject.isGroupMember()) {
                            MessageListAdapter.rowStates.remove(messageObject
                                    .getMessageId());
                        } else {
                            long[] groupIds = messageObject.getGroupIds();
                            for (int i = 0; i < groupIds.length; i++) {
                                MessageListAdapter.rowStates.remove(groupIds[i]);
                            }
                        }
                        ChatHelper
                                .deleteMessage(messageObject);
                    }
                    break;

                // what 2: the whole object goes to ChatHelper.resendMessage, with no split by
                // group id here.
                case 2:
                    if (messageObject != null) {
                        ChatHelper
                                .resendMessage(messageObject);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 用于下载完成处理数据的回调的Handler
     */
    public static final Handler downloadHandler = new Handler(
            Looper.getMainLooper()) {
        // Every case reads the message id from the "id" key and uses -1 when the key is absent.
        // Cases 5, 12 and 13 first drop that id's cached row state.
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    long id = msg.getData().getLong("id", -1);
                    MessageListAdapter.rowStates.remove(id);
                    int downloadType = msg.getData().getInt("download_type", -1);

                    // Download type 6 forces a redraw. Whichever of the three list screens is on
                    // top of ActivityStack has its adapter notified. Any other activity, or a null
                    // one, is left alone.
                    if (downloadType == 6) {
                        Activity activity = ActivityStack.getCurrentActivity();
                        if (activity != null) {
                            if (activity instanceof ChatActivity) {
                                // 强制刷新
                                ChatActivity ca = (ChatActivity) activity;
                                if (ca.getListAdapter() != null) {
                                    ((MessageListAdapter) ca
                                            .getListAdapter()).notifyDataSetChanged();
                                }
                            } else if (activity instanceof ArchiveChatActivity) {
                                // 强制刷新
                                ArchiveChatActivity ca = (ArchiveChatActivity) activity;
                                if (ca.getAdapter() != null) {
                                    ca.getAdapter().notifyDataSetChanged();
                                }
                            } else if (activity instanceof SettingsBlackListMessageActivity) {
                                // 强制刷新
                                SettingsBlackListMessageActivity ca = (SettingsBlackListMessageActivity) activity;
                                if (ca.getAdapter() != null) {
                                    ca.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Cases 12 and 13 differ only in the ChatHelper callback they run after the row
                // state is cleared.
                case 12:
                    id = msg.getData().getLong("id", -1);
                    MessageListAdapter.rowStates.remove(id);
                    ChatHelper.onThumbnailDownloaded(id);
                    break;

                case 13:
                    id = msg.getData().getLong("id", -1);
                    MessageListAdapter.rowStates.remove(id);
                    ChatHelper.onSendError(id);
                    break;

                case 3:
                    // download progress
                    ChatHelper.setMessageStatus(msg.getData().getLong("id", -1),
                            msg.getData().getInt("percentage", -1));
                    break;

                default:
                    break;
            }
        }
    };

    GestureDetector gestureDetector;
    int screenWidth, screenHeight;
    boolean gestureEnabled = true;
    protected boolean allowSwipe = true;
    public boolean dispatchLocked = false;
    /**
     * Only set at its declaration in this class. While it is true and the panels are open, events
     * take the ordinary super path.
     */
    boolean useSuperTouch = true;
    /**
     * Set by endBroadcastTouch while a finger is down. dispatchTouchEvent then turns each event
     * into a broadcast until the next up.
     */
    boolean broadcastTouch = false;
    /**
     * Static, so every instance sees the same value. It is set when a broadcast gesture ends on up
     * and cleared by endBroadcastTouch.
     */
    static boolean broadcastTouchEnded = false;
    private Vector<MotionEvent> touchQueue = new Vector<MotionEvent>();
    /**
     * Current horizontal panel offset in pixels. moveSlide keeps it between minOffset (closed) and
     * maxOffset (open).
     */
    float slideOffset = 0;
    /**
     * Replaced in onCreate and onConfigurationChanged by screenWidth / 6 - screenWidth.
     */
    float minOffset = -400;
    float maxOffset = 0;
    /**
     * The panels moved by animatePanels. When leftView or contentView is null, onScroll and
     * onFling move nothing.
     */
    View leftView = null;
    View contentView = null;
    View rightView = null;

    /**
     * Screen rectangle of the audio button wrapper. A down inside it puts the gesture in state 6,
     * so the button receives the whole sequence.
     */
    private Rect audioButtonBounds = new Rect();

    long touchDownTime = 0;
    float touchDownX = 0;
    float touchDownY = 0;
    long lastEventTime = 0;

    /**
     * Gesture states:
     * -2: idle
     * -1: touch on the visible strip while the panels are closed
     * 0: waiting (first 300ms) for the direction of the move
     * 1: swipe horizontal
     * 2: events go to super
     * 3: events go to the content view
     * 6: audio button pressed
     */
    int gestureState = -2;
    /**
     * True from a down on the visible strip of closed panels until the matching up. During that
     * time moves go to the GestureDetector.
     */
    boolean dragging = false;
    boolean pendingClick = false;
    /**
     * Tells whether the last down has had its up. endBroadcastTouch uses it to decide whether
     * broadcast mode can start.
     */
    boolean fingerUp = true;

    /**
     * Copy of the down that began an undecided gesture. dispatchToGesture or replayPendingToSuper
     * replays it first.
     */
    private MotionEvent downEvent = null;
    /**
     * Copies of the moves received while gestureState is 0. They are replayed in order after
     * downEvent once the direction is decided.
     */
    Queue<MotionEvent> deferredEvents = new LinkedList<MotionEvent>();

    /**
     * Non-null only while a gesture is undecided. Both replay methods cancel it and set it to
     * null, so the buffered events are replayed only once.
     */
    private CountDownTimer longPressTimer;

    /**
     * The pointer whose coordinates are read. It becomes -1 after an up, so later events of the
     * old gesture are swallowed until a new down picks a pointer.
     */
    int activePointerId = 0;

    /**
     * Recomputes every size-based value for the new display and snaps the panels open, so offsets
     * measured for the old width are not kept.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Example: a 720-pixel-wide screen gives 120 - 720 = -600, so closing moves the panels 600
        // pixels to the left.
        minOffset = screenWidth / 6 - screenWidth;
        snapPanels();

        // scrollTo with a negative x shifts the content right by the same one sixth, which is 120
        // pixels on that screen.
        if (contentView != null)
            contentView.scrollTo(-screenWidth / 6, 0);

        View arrow = findViewById(R.id.send_at_time_arrow);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
        // The send-at-time arrow keeps a right margin of one sixth of the width, the same as the
        // strip.
        mlp.rightMargin = screenWidth / 6;
        arrow.setLayoutParams(mlp);
        arrow.requestLayout();
        arrow.invalidate();

        // Positions change with the layout, so the audio hit rectangle is measured again.
        updateAudioButtonBounds();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * animatePanels sets this after each move to whether slideOffset reached minOffset. While it
     * is false and useSuperTouch is on, touches go straight to super.
     */
    boolean panelsClosed = false;

    /**
     * 手指未抬起时，开始把后续触摸事件作为广播发出并返回 true；手指已抬起时返回 false。
     */
    public final boolean endBroadcastTouch(boolean enabled) {
        // The shared ended flag is cleared first, so it reads true only for a broadcast gesture
        // that ends after this call.
        broadcastTouchEnded = false;
        boolean result;
        if (fingerUp) {
            DebugLog.log();
            result = false;
        } else {
            DebugLog.log();
            broadcastTouch = true;
            result = true;
        }

        return result;
    }

    protected void onResume() {
        super.onResume();
        updateAudioButtonBounds();
    }

    /**
     * Measures the audio button wrapper in screen coordinates. If there is no such view, the
     * previous rectangle stays, and it starts out empty.
     */
    private void updateAudioButtonBounds() {
        View view = findViewById(R.id.btn_audio_wrapper);
        if (view == null) {
            return;
        }

        int locv[] = new int[2];
        view.getLocationOnScreen(locv);
        int top = locv[1];
        int left = locv[0];
        int w = view.getWidth();
        int h = view.getHeight();

        audioButtonBounds.left = left;
        audioButtonBounds.top = top;
        // Right and bottom are the last covered pixels: left 100 with width 50 gives right 149.
        audioButtonBounds.right = left + w - 1;
        audioButtonBounds.bottom = h + top - 1;
        String logMessage = "recordaudioactivity disablerect is "
                + audioButtonBounds.toString();
        DebugLog.log();
    }

    /**
     * Adds the delta, then clamps. With minOffset -600 and slideOffset -550, a delta of -80 gives
     * -630, which is stored and returned as -600.
     */
    private float moveSlide(float offsetDelta) {
        slideOffset += offsetDelta;
        if (slideOffset < minOffset) {
            slideOffset = minOffset;
        } else if (slideOffset > maxOffset) {
            slideOffset = maxOffset;
        }

        return slideOffset;
    }

    /**
     * Moving by -(slideOffset - maxOffset) lands exactly on maxOffset, the open position. The
     * first argument is read before moveSlide changes the field, so the animation runs from the
     * old offset to the new one.
     */
    public final void snapPanels() {
        float offsetDelta = slideOffset - maxOffset;
        animatePanels(slideOffset, moveSlide(-offsetDelta));
    }

    /**
     * Same pattern toward minOffset. It closes the panels and leads animatePanels to set
     * panelsClosed.
     */
    private void snapToClosed() {
        float offsetDelta = slideOffset - minOffset;
        animatePanels(slideOffset, moveSlide(-offsetDelta));
    }

    /**
     * Forwards to the Activity's normal dispatch and ignores any ArrayIndexOutOfBoundsException
     * from it. It reports false whatever the views returned.
     */
    private boolean dispatchSuperTouchEvent(MotionEvent event) {
        String logMessage = "??????dispatchSuperTouchEvent: " + event.toString();
        DebugLog.log();
        try {
            super.dispatchTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return false;
    }

    /**
     * Priority order: broadcast mode, then the audio button (state 6), then the ordinary super
     * path while the panels are open, then the content view or the strip while the panels are
     * fully closed, and otherwise a state machine that detects direction. Only the tracked
     * pointer's coordinates are used.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        int idx;
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // A down picks the pointer to follow and marks the finger as down. An up marks it as
        // lifted for endBroadcastTouch.
        if (action == MotionEvent.ACTION_DOWN) {
            activePointerId = event.getPointerId(0);
            fingerUp = false;
        } else if (action == MotionEvent.ACTION_UP) {
            fingerUp = true;
        }

        // If the tracked pointer is not in the event, including after activePointerId became -1,
        // the event is consumed and dropped.
        idx = event.findPointerIndex(activePointerId);
        if (idx < 0) {
            return true;
        }
        float x = event.getX(idx);
        float y = event.getY(idx);

        if (broadcastTouch) {
            String logMessage = "recordaudioactivity dispatchTouchEvent to broadcast "
                    + event.toString();
            DebugLog.log();
            // Each event becomes a broadcast carrying x, y and the masked action, and it is still
            // passed on to super afterwards.
            Intent i = new Intent("com.quararex.youni.basegesture");
            i.putExtra("x", x);
            i.putExtra("y", y);
            i.putExtra("action", event.getAction() & MotionEvent.ACTION_MASK);

            // On the up, broadcast mode ends and the ended flag and the pointer are reset.
            if (action == MotionEvent.ACTION_UP) {
                broadcastTouch = false;
                broadcastTouchEnded = true;
                activePointerId = -1;
            }
            sendBroadcast(i);

            result = dispatchSuperTouchEvent(event);
        } else if (action == MotionEvent.ACTION_DOWN && audioButtonBounds.contains((int) x, (int) y)) {
            // The down coordinates are compared against the screen rectangle from
            // updateAudioButtonBounds.
            DebugLog.log();

            gestureState = 6;
            result = dispatchSuperTouchEvent(event);
        } else if (gestureState == 6) {
            // State 6 lasts until the up, so no panel swipe can start while the audio button is
            // held.
            if (action == MotionEvent.ACTION_UP) {
                gestureState = -2;
                activePointerId = -1;
            }
            result = dispatchSuperTouchEvent(event);
        } else {
            // With the panels open and useSuperTouch on, each event takes the ordinary path and no
            // gesture detection happens here.
            if (useSuperTouch && !panelsClosed) {
                try {
                    result = super.dispatchTouchEvent(event);
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            } else if (slideOffset == minOffset) {
                // Panels fully closed. On a 720-pixel screen, x above 120 goes to the content view
                // and x up to 120 goes to the strip.
                if (x > screenWidth / 6) {
                    int[] loc = new int[2];
                    contentView.getLocationOnScreen(loc);
                    // The event is shifted up by the content view's screen top and dispatched
                    // straight to contentView instead of through super.
                    event.setLocation(x, y - loc[1]);
                    if (action == MotionEvent.ACTION_DOWN) {
                        gestureState = 3;
                    } else if (action == MotionEvent.ACTION_UP) {
                        gestureState = -2; // reset state
                    }
                    try {
                        return contentView.dispatchTouchEvent(event);
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                } else {
                    // A down on the strip starts a drag in state -1, and onScroll moves the panels
                    // during it. At the up, a gesture still in state -1 opens the panels, whatever
                    // the finger did in between.
                    if (action == MotionEvent.ACTION_DOWN) {
                        touchDownTime = System.currentTimeMillis();
                        touchDownX = x;
                        dragging = true;
                        gestureState = -1; // waiting for finger to move
                    } else if (action == MotionEvent.ACTION_MOVE) {
                    } else if (action == MotionEvent.ACTION_UP) {
                        pendingClick = false;
                        if (gestureState == -1) {
                            dragging = false;
                            snapPanels();
                        }
                        gestureState = -2; // reset state
                        activePointerId = -1; // reset state
                        return true;
                    }
                    result = gestureDetector.onTouchEvent(event);
                }
            } else {
                // Any other case waits to learn whether the gesture is horizontal (panel swipe,
                // state 1) or not (super, state 2). Until then its events are held back.
                if (action == MotionEvent.ACTION_DOWN) {
                    // An idle down records where it started, keeps a copy and starts a 300 ms
                    // timer. If no direction is found before the timer finishes, the held events
                    // go to super as state 2.
                    if (gestureState == -2) {
                        touchDownTime = System.currentTimeMillis();
                        touchDownX = x;
                        touchDownY = y;
                        gestureState = 0;
                        final MotionEvent downEvent = MotionEvent
                                .obtain(event);
                        this.downEvent = downEvent;
                        longPressTimer = new CountDownTimer(300, 100) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                gestureState = 2;
                                replayPendingToSuper(null);
                            }
                        };
                        longPressTimer.start();
                    } else if (System.currentTimeMillis() - touchDownTime > 500) {
                        // a down long after the last one: hand the events to super
                        gestureState = 2;
                        return replayPendingToSuper(event);
                    }

                    result = true; // Grab the event
                } else if (action == MotionEvent.ACTION_UP) {
                    activePointerId = -1;
                    float dx = x - touchDownX;
                    long dt = System.currentTimeMillis() - touchDownTime;
                    // A strip drag ends open if it stayed in state -1, if the finger lifts right
                    // of a quarter of the width (180 on 720 pixels), or for a tap shorter than 300
                    // ms that moved less than 10 pixels. Otherwise it ends closed.
                    if (dragging) {
                        dragging = false;
                        if (gestureState == -1) {
                            snapPanels();
                        } else if (x > screenWidth / 4 || System.currentTimeMillis() - touchDownTime < 300 && Math.abs(dx) < 10) {
                            snapPanels();
                        } else {
                            snapToClosed();
                        }
                        gestureState = -2; // reset state
                        result = true;
                    } else if (gestureState == 0) {
                        // An up before any direction was found replays the buffered down and moves
                        // to super, then the up, so the views see a complete tap.
                        gestureState = -2;
                        result = replayPendingToSuper(event);
                    } else if (gestureState == 1) {
                        gestureState = -2;
                        // A swipe shorter than 500 ms follows its direction: leftward closes,
                        // anything else opens.
                        if (dt < 500) {
                            if (dx < 0) {
                                snapToClosed();
                            } else {
                                snapPanels();
                            }
                            result = true;
                        } else if (dx < -screenWidth / 4) {
                            // A slower swipe closes when it travelled more than a quarter of the
                            // width to the left, beyond -180 on 720 pixels.
                            snapToClosed();
                            result = true;
                        } else {
                            // Otherwise the panels snap to the nearer end, and open on a tie or
                            // when already closed. With minOffset -600, slideOffset -200 gives
                            // distances 400 and 200, so the panels open; -450 gives 150 and 450,
                            // so they close.
                            float offsetMin = slideOffset - minOffset;
                            float offsetMax = slideOffset - maxOffset;
                            if (slideOffset == minOffset
                                    || Math.abs(offsetMin) >= Math.abs(offsetMax)) {
                                animatePanels(slideOffset,
                                        moveSlide(-offsetMax));
                            } else {
                                animatePanels(slideOffset,
                                        moveSlide(-offsetMin));
                            }

                            result = true;
                        }
                    } else if (gestureState == 2) {
                        gestureState = -2;
                        result = replayPendingToSuper(event);
                    } else {
                        gestureState = -2;
                        result = replayPendingToSuper(event);
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // During a strip drag, moves go to the GestureDetector, and its onScroll moves
                    // the panels.
                    if (dragging) {
                        result = gestureDetector.onTouchEvent(event);
                    } else if (gestureState == 0) {
                        long dt = System.currentTimeMillis() - touchDownTime;
                        float dx = Math.abs(x - touchDownX);
                        float dxy = Math.abs(y - touchDownY);
                        // After 250 ms the choice is forced: a horizontal move still starts a
                        // swipe, and anything else goes to super.
                        if (dt > 250) {
                            // Horizontal means dx is over 20 and either dx is more than twice dy
                            // or dx exceeds dy by more than 20. dx 30 with dy 12 passes (30 > 24).
                            // dx 25 with dy 14 fails both tests (25 < 28, 11 < 20).
                            if (dx > 20 && (dx > (2 * dxy) || dx - dxy > 20)) {
                                gestureState = 1;
                                return dispatchToGesture(event);
                            }
                            gestureState = 2;
                            return replayPendingToSuper(event);
                        }
                        if (dx > 20 && (dx > (2 * dxy) || dx - dxy > 20)) {
                            gestureState = 1;
                            return dispatchToGesture(event);
                        } else if (dxy > 20 && (dxy > (2 * dx) || dxy - dx > 20)) {
                            // Within 250 ms, a clearly vertical move goes to super by the mirrored
                            // test.
                            gestureState = 2;
                            return replayPendingToSuper(event);
                        }
                        // A move that is still undecided is buffered as a copy and consumed, to be
                        // replayed once the direction is known.
                        deferredEvents.offer(MotionEvent.obtain(event));
                        return true;
                    } else if (gestureState == 1) {
                        // During a swipe, each move feeds the GestureDetector, and onScroll moves
                        // the panels by that step's distance.
                        result = gestureDetector.onTouchEvent(event);
                    } else if (gestureState == 2) {
                        return dispatchSuperTouchEvent(event);
                    } else if (gestureState == 6) {
                        return dispatchSuperTouchEvent(event);
                    } else {
                        return dispatchSuperTouchEvent(event);
                    }
                } else {
                    // Other actions, such as extra pointers, go to super unchanged in this branch.
                    result = super.dispatchTouchEvent(event);
                }

            }
        }
        return result;
    }


    /**
     * Starts the swipe path. If the gesture is still undecided, it stops the timer and feeds the
     * saved down and the buffered moves to the GestureDetector, so onScroll sees the gesture from
     * its start. The current event follows.
     */
    private boolean dispatchToGesture(MotionEvent event) {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
            if (downEvent != null) {
                gestureDetector.onTouchEvent(downEvent);
            }
            MotionEvent inEvent;
            while ((inEvent = deferredEvents.poll()) != null) {
                gestureDetector.onTouchEvent(inEvent);
            }
        }
        if (event != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Same replay as dispatchToGesture, but into the normal view path. The timer calls it with
     * null, which only flushes the buffer. It always returns false.
     */
    private boolean replayPendingToSuper(MotionEvent event) {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
            if (downEvent != null) {
                dispatchSuperTouchEvent(downEvent);
            }
            MotionEvent inEvent;
            while ((inEvent = deferredEvents.poll()) != null) {
                dispatchSuperTouchEvent(inEvent);
            }
        }
        if (event != null) {
            dispatchSuperTouchEvent(event);
        }
        return false;
    }

    /**
     * Events that reach the activity itself are always consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizes and minOffset are set the same way as in onConfigurationChanged. The activity is
        // the GestureDetector's own listener.
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        minOffset = screenWidth / 6 - screenWidth;

        gestureDetector = new GestureDetector(this);
    }

    private void animatePanels(float startX, float endX) {
        // Both panels get a 200 ms horizontal translation from startX to endX. The right panel's
        // translation is offset by its own width.
        TranslateAnimation anim = new TranslateAnimation(startX, endX, 0, 0);
        anim.setDuration(200);
        // fillAfter keeps each panel drawn at endX after the animation ends, because a view
        // animation does not move the view's layout position.
        anim.setFillAfter(true);
        anim.setAnimationListener(this);
        if (leftView != null) {
            leftView.startAnimation(anim);
        }

        // rightView may be null here; its width is then taken as zero.
        int offset = rightView != null ? rightView.getWidth() : 0;
        anim = new TranslateAnimation(offset + startX, offset + endX, 0, 0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setAnimationListener(this);
        if (rightView != null) {
            rightView.startAnimation(anim);
        }

        // This reads the field, not endX, so callers must update slideOffset before calling.
        if (slideOffset == minOffset) {
            panelsClosed = true;
        } else {
            panelsClosed = false;
        }
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // GestureDetector gives distanceX as the previous x minus the current x, so -distanceX
        // moves the panels with the finger, clamped by moveSlide.
        if (leftView != null && contentView != null) {
            animatePanels(slideOffset, moveSlide(-distanceX));
        }
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Snaps by direction: an end left of the start closes at minOffset, and anything else
        // opens at 0. slideOffset is set before animatePanels so that panelsClosed is right. It
        // returns true even when nothing moved.
        if (e1 != null && e2 != null && leftView != null && contentView != null) {
            if (e2.getX() - e1.getX() < 0) {
                float startX = slideOffset;
                slideOffset = minOffset;
                animatePanels(startX, minOffset);
            } else {
                float startX = slideOffset;
                slideOffset = 0;
                animatePanels(startX, 0);
            }
        }

        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch of any view this listener is set on.
        return true;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // The audio rectangle is measured here as well as in onResume and onConfigurationChanged,
        // because getLocationOnScreen reports only the current layout.
        super.onWindowFocusChanged(hasFocus);
        updateAudioButtonBounds();
    }

}
