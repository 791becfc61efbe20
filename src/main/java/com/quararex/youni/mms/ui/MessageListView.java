/*
 * List view whose pull-to-refresh header loads more messages and reports the refresh to a
 * registered MmsActionListener. A refresh runs autoRefreshTask, which announces the start through
 * onAttachClicked and then waits on this view's monitor for up to delayMillis. The wait ends early
 * when checkBottom signals, and the task then announces the end through onSendClicked, or through
 * onDiscardClicked if interrupted. All three callbacks post their work, so the spinner, header and
 * listener are updated on the UI thread. The view also copies the selected SMS body to the
 * clipboard on the C key shortcut.
 */
package com.quararex.youni.mms.ui;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.wine.modules.timeline.widget.ColorProgressView;
import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;

public final class MessageListView extends RefreshableListView implements MmsActionListener {

    /**
     * May be null, in which case only the spinner and header react to refresh events.
     */
    private MmsActionListener listener;
    /**
     * Header spinner: it starts on attach and stops on send or discard.
     */
    private ColorProgressView progressView;
    private TextView loadMoreText;
    /**
     * 0 while a refresh waits and 1 once checkBottom has signalled. It is read and written only
     * inside blocks synchronized on this view.
     */
    private volatile int state2 = 0;

    /**
     * Longest wait, in milliseconds, before a refresh finishes without a checkBottom signal.
     */
    private long delayMillis;

    /**
     * The same instance is handed to the header by both startRefresh and checkTop for every
     * refresh.
     */
    private Runnable autoRefreshTask;

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The header is inflated with this list as parent but not attached, then installed through
        // setHeaderView before its views are looked up.
        View header = LayoutInflater.from(context).inflate(R.layout.header_image, this, false);
        setHeaderView(header);
        progressView = (ColorProgressView) header.findViewById(R.id.progress);
        loadMoreText = (TextView) header.findViewById(R.id.text);
        loadMoreText.setText(R.string.load_more);
        setVerticalScrollBarEnabled(false);
        setFastScrollEnabled(false);

        // With 3000, a refresh that never gets checkBottom ends about three seconds after it
        // starts.
        delayMillis = 3000;

        autoRefreshTask = new Runnable() {

            @Override
            public void run() {
                synchronized (MessageListView.this) {
                    // Reset first, so a signal left over from an earlier refresh cannot skip this
                    // refresh's wait.
                    state2 = 0;
                }
                // onAttachClicked only posts work, so it returns at once and the wait below starts
                // right away.
                onAttachClicked();
                synchronized (MessageListView.this) {
                    // This is checked under the same lock checkBottom uses. If checkBottom ran
                    // after the reset, state2 is 1 and the wait is skipped, so the notify is not
                    // lost.
                    if (state2 == 0) {
                        try {
                            // Woken early by checkBottom(), otherwise times out.
                            MessageListView.this.wait(delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt ends the refresh as discarded, and onSendClicked is not
                            // called.
                            onDiscardClicked();
                            return;
                        }
                    }
                }
                // Reached after a signal, a timeout or a skipped wait, which the listener cannot
                // tell apart.
                onSendClicked();
            }
        };
    }

    public void setListener(MmsActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void startRefresh() {
        // A header that cannot refresh is collapsed to height 0, and the state stays unchanged.
        if (headerView.canRefresh()) {
            headerView.startRefreshing(autoRefreshTask);
            // State 3 is set when a refresh starts, and checkTop will not start another while it
            // holds.
            setState(3);
        } else {
            headerView.setVisibleHeight(0);
        }
    }

    /**
     * Returns the header's current height, or 0 when headerView is null.
     */
    public int initView() {
        int height = 0;
        if (headerView != null) {
            height = headerView.getHeight();
        }
        return height;
    }

    @Override
    public void onAttachClicked() {
        // Posting keeps the spinner and listener on the UI thread even when this is called from
        // the refresh task.
        post(new Runnable() {

            @Override
            public void run() {
                progressView.startSpin();
                if (listener != null) {
                    listener.onAttachClicked();
                }
            }
        });
    }

    @Override
    public void onSendClicked() {
        post(new Runnable() {

            @Override
            public void run() {
                progressView.stopSpin();
                // Collapsing the header to height 0 hides it once loading ends, the same as on
                // discard.
                headerView.setVisibleHeight(0);
                if (listener != null) {
                    listener.onSendClicked();
                }
            }
        });
    }

    /**
     * Signals that loading is done and wakes a refresh waiting in autoRefreshTask. If none is
     * waiting, the flag is set anyway, but the next refresh clears it before it waits.
     */
    public void checkBottom() {
        synchronized (this) {
            state2 = 1;
            // notify wakes a single waiter, and the flag covers a call made before the wait
            // begins.
            this.notify();
        }
    }

    @Override
    public void onDiscardClicked() {
        post(new Runnable() {

            @Override
            public void run() {
                progressView.stopSpin();
                headerView.setVisibleHeight(0);
                if (listener != null) {
                    listener.onDiscardClicked();
                }
            }
        });
    }

    public void checkTop() {
        // Starts the same refresh as pulling the header, unless the state is already 3. Unlike
        // startRefresh, it does not ask the header whether it can refresh.
        if (getState() != 3) {
            headerView.startRefreshing(autoRefreshTask);
            setState(3);
        }
    }


    @Override
    @SuppressWarnings("deprecation")
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Only C is handled here, and only when the selected row holds an SMS. Any other
            // outcome falls through to the default branch.
            case KeyEvent.KEYCODE_C: {
                MessageListItem item = (MessageListItem) getSelectedView();
                if (item != null) {
                    // Get the message
                    MessageItem msgItem = item.getMessage();
                    if (msgItem != null && msgItem.isSms()) {
                        // It's a plain-text message. Copy the text to the
                        // clip-board.
                        ClipboardManager cm = (ClipboardManager)getContext()
                                                 .getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the plain body text through the older text-only ClipboardManager,
                        // which is the reason for the deprecation suppression.
                        cm.setText(msgItem.body);
                        handled = true;
                        break;
                    }
                }
            }
            // Not handled here: fall through to the default handling.
            default:
                // Also reached from the C case when nothing was copied, so the superclass still
                // sees the key.
                handled = super.onKeyShortcut(keyCode, event);
                break;
        }
        return handled;
    }

}
