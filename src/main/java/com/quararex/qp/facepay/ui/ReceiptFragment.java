/*
 * Shows the receiving side of a face-to-face payment. A waiting panel with a bubble animation is
 * swapped for a list of received pay records read from the PayRecords provider. Loader 1 feeds the
 * host's records, newest first, into the list and also refreshes the day's amount. Loader 3 counts
 * unread records for the bottom notice. A pay-record broadcast restarts loader 1 with
 * payRecordPending set, and that result marks records read and slides the panels. Network
 * broadcasts start or stop nearby discovery and the bubble. waitDone records which panel is up and
 * decides how each loader 1 result is applied.
 */
package com.quararex.qp.facepay.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.transfer.F2fTransferApi;
import com.quararex.qp.facepay.FacePayDialogs;
import com.quararex.qp.facepay.FacePayManager;
import com.quararex.qp.facepay.provider.PayContract.PayRecords;
import com.quararex.qp.facepay.view.BubbleView;
import com.quararex.qp.facepay.view.DashLineStyler;
import com.quararex.qp.facepay.view.DragDeleteListView;
import com.quararex.qp.facepay.view.InsertionListView;
import com.quararex.qp.facepay.view.InsertionListener;
import com.quararex.qp.facepay.view.SwipeTouchListener;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.qp.modules.sendmoney.QpTradeListActivity;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;

import java.util.Calendar;

/**
 * Every field below is read and written from UI-thread callbacks: lifecycle methods, loader
 * results, broadcasts, animation listeners and the delete handler. Only the worker threads in
 * markMessagesRead and the delete listener run elsewhere, and they touch no fields.
 */
public class ReceiptFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, InsertionListener {
    private BubbleView bubbleView;
    private InsertionListView messageListView;
    private TextView label;
    private TextView bottomNotice;
    private ReceiptAdapter adapter;
    /**
     * Set only by a broadcast-triggered load. While it is true and waitDone is false, the pre-draw
     * listener keeps every row except the first invisible during the slide.
     */
    private boolean animateOnDraw = false;
    private View bottomLayout;
    private View bottomNoticeLayout;
    private View waitLayout;
    private TextView amountText;
    RelativeLayout contentLayout;
    /**
     * Set by payRecordReceiver and cleared by the next loader 1 result that arrives while waitDone
     * is false. A result that arrives while the content panel is up leaves the flag set.
     */
    private boolean payRecordPending;
    /**
     * Shown until loader 1 first finishes. It is then replaced by the cached day amount and, if
     * the query returns a non-empty value, by that value.
     */
    String amount = "-.--";
    private int itemCount;
    /**
     * Set by the delete handler so the restarted loader 1 result replaces the adapter cursor
     * directly instead of going through the list view's swapCursor.
     */
    private boolean needsRefresh;
    private TranslateAnimation waitAnimation;
    private TranslateAnimation contentAnimation;
    /**
     * True once the waiting panel has slid away and the content panel is showing. It goes back to
     * false when the label reverses the slide.
     */
    boolean waitDone;

    /**
     * -1 means unknown, 0 disconnected, 1 connected. Starting at -1 guarantees the first
     * connectivity broadcast calls updateNetworkState, because the computed state is always 0 or
     * 1.
     */
    int networkState = -1;
    private Dialog dialog;
    private BroadcastReceiver connectivityReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qp_fragment_facepay_receipt, null, false);

        View facepayDashLine = rootView.findViewById(R.id.dash_line);
        DashLineStyler.style(facepayDashLine);
        
        View dashLineBottom = rootView.findViewById(R.id.dash_line_bottom);
        DashLineStyler.style(dashLineBottom);

        ImageView avatar = ((ImageView) rootView.findViewById(R.id.avatarIv));
        avatar.setImageBitmap(PersonInfoManager.getSpritePhoto(true));
        ((TextView) rootView.findViewById(R.id.nameTv)).setText(PersonInfoManager.getNickName(true));
        bubbleView = (BubbleView) rootView.findViewById(R.id.bubbleView);
        bubbleView.setColorAlpha(0xffdedee0, 1.0f);
        label = (TextView) rootView.findViewById(R.id.labelTv);
        messageListView = (InsertionListView) rootView.findViewById(R.id.receiptMsgLv);
        bottomNotice = (TextView) rootView.findViewById(R.id.bottomNoticeTv);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomNoticeLayout = rootView.findViewById(R.id.msg_bottomNotice_layout);
        amountText = (TextView) rootView.findViewById(R.id.msg_bottomNoticeTv);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.msg_content_layout);
        waitLayout = rootView.findViewById(R.id.waitLayout);

        // The adapter starts with no cursor; loader 1 supplies one in onLoadFinished.
        adapter = new ReceiptAdapter(getActivity(), null, false);
        messageListView.setAdapter(adapter);
        messageListView.setInsertionListener(this);
        // Listeners are bound here once, then bound again after each slide animation ends. Each
        // call builds a new SwipeTouchListener and a new delete Handler.
        bindListeners();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered on the activity, not the fragment; onDestroyView unregisters it.
        getActivity().registerReceiver(payRecordReceiver, new IntentFilter("com.quararex.youni.ACTION_RECEIVE_PAY_RECORD"));
        // Loader 1 returns the host's records for the list, ordered by pay_time descending. Loader
        // 3 returns the unread records and drives the notice text.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(3, null, this);
    }

    /**
     * Slides waitLayout up by its own height while contentLayout rises from that offset into
     * place, both over 1000 ms. For example, with a height of 400, waitLayout moves from 0 to -400
     * and contentLayout from 400 to 0. This relies on waitLayout having been laid out, because a
     * height of 0 produces no movement.
     */
    private void playReceiptAnimation() {
        int height = waitLayout.getHeight();
        waitAnimation = new TranslateAnimation(0, 0, 0, -height);
        waitAnimation.setDuration(1000);
        // With fillAfter false both views return to their layout positions afterwards, so the
        // final state comes from the GONE and VISIBLE changes made in the listeners.
        waitAnimation.setFillAfter(false);
        waitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                waitLayout.setVisibility(View.GONE);
                // waitDone is set before rebinding, so later loader 1 results take the waitDone
                // branch in onLoadFinished.
                waitDone = true;
                bindListeners();
            }
        });
        waitLayout.startAnimation(waitAnimation);
        contentAnimation = new TranslateAnimation(0, 0, height, 0);
        contentAnimation.setDuration(1000);
        contentAnimation.setFillAfter(false);
        // The content panel is made visible before its animation starts so it is drawn while it
        // slides.
        contentLayout.setVisibility(View.VISIBLE);
        contentAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The listener runs before every draw of the list. It removes itself only on the
                // first draw after waitDone becomes true.
                ViewTreeObserver observer = messageListView.getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Hide every row but the first while the content slides in
                        if (!waitDone && animateOnDraw) {
                            // Starting at index 1 keeps row 0 visible. With the pay_time desc
                            // order, row 0 holds the newest record.
                            for (int i = 1; i < messageListView.getChildCount(); i++) {
                                messageListView.getChildAt(i).setVisibility(View.INVISIBLE);
                            }
                        } else if (waitDone) {
                            messageListView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Makes the rows that the pre-draw listener hid visible again once the content
                // panel is in place.
                for (int i = 1; i < messageListView.getChildCount(); i++) {
                    messageListView.getChildAt(i).setVisibility(View.VISIBLE);
                }

                bindListeners();
            }
        });
        contentLayout.startAnimation(contentAnimation);
        
        // Uses whatever amount holds at this moment, which may still be the cached value if
        // queryTransfer has not finished.
        updateAmountText();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        CursorLoader dataLoader = null;
        if (id == 3) {
            // Builds the selection "(read is null OR read is NULL OR read=0)", which matches
            // records whose read column was never set or was set to 0.
            String where = new StringBuilder("(read").append(" is null OR ").append("read")
                    .append(" is NULL OR ").append("read").append("=").append(0).append(")").toString();
            // The phone number is appended as a bare literal. With a number of 5551234 the clause
            // gains " and host_phone=5551234". When the number is empty, no host filter is added.
            if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                where += " and " + "host_phone" + "=" + AccountUtils.getSelfPhoneNumber(); 
            }
            dataLoader = new CursorLoader(getActivity(), PayRecords.CONTENT_URI, ReceiptRecord.PROJECTION, where, null, null);
        } else if (id == 1) {
            // A null selection returns every record when the host phone is unknown.
            String where = null;
            if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                where = "host_phone" + "=" + AccountUtils.getSelfPhoneNumber();
            }        
            dataLoader = new CursorLoader(getActivity(), PayRecords.CONTENT_URI, ReceiptRecord.PROJECTION, where, null, "pay_time desc");
        }
        // Any id other than 1 or 3 returns null.
        return dataLoader;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 1) {
            final F2fTransferApi transferApi =  new F2fTransferApi();
            final SharedPreferences preferences = ActivityStack.getUiPreferences(QpSdk.getContext());
            // The cached day amount is shown first so the label has a value before the network
            // answer arrives.
            amount = preferences.getString("F2f_KEY_DAY_AMOUNT", "0.00");
            transferApi.queryTransfer(new ApiListener() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    // A null or empty amount from the API keeps the cached value, and in that case
                    // preferences are not rewritten.
                    if (!TextUtils.isEmpty(transferApi.amount)) {
                        amount = transferApi.amount;
                        preferences.edit().putString("F2f_KEY_DAY_AMOUNT", amount).commit();
                    }
                }
                @Override
                public void onFailure() {
                    super.onFailure();
                }
                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish runs after either outcome. Any exception from updating the text,
                    // for example when the callback arrives after the fragment is gone, is
                    // dropped.
                    try {
                        updateAmountText();
                    } catch (Exception e) {
                    }
                }
            });
            if (waitDone) {
                // A load that follows a deletion replaces the cursor outright, then clears the
                // flag.
                if (needsRefresh) {
                    adapter.swapCursor(cursor);
                    adapter.notifyDataSetChanged();
                    itemCount = cursor.getCount();
                    needsRefresh = false;
                } else {
                    // Otherwise the new cursor goes through the list view's own swapCursor. The
                    // records are on screen, so they are marked read.
                    messageListView.swapCursor(cursor);
                    markMessagesRead();
                }
            } else {
                // While the waiting panel is up, the adapter is updated silently. Only a
                // broadcast-triggered load, with payRecordPending set, marks records read and
                // plays the slide.
                adapter.swapCursor(cursor);
                adapter.notifyDataSetChanged();
                itemCount = cursor.getCount();
                if (payRecordPending) {
                    animateOnDraw = true;
                    markMessagesRead();
                    playReceiptAnimation();
                    payRecordPending = false;
                }
            }
        } else if (loader.getId() == 3) {
            // With 3 unread records, result is "3" and the colour span covers characters 2 to 3.
            int count = cursor.getCount();
            if (count > 0) {
                String result = new StringBuilder().append(count).toString();
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder(String.format(getString(R.string.receipt_notice_msg), result));
                // The span starts at character 2 and spans the count's length. It lines up with
                // the count only if the formatted resource places the value at that offset.
                ssBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wine_timeline_base_color_orange)), 2, 2 + result.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bottomNotice.setText(ssBuilder);
            } else {
                // With no unread records the notice falls back to the fixed prompt text, the same
                // text markMessagesRead sets.
                bottomNotice.setText("点击查看历史消息");
            }
        }
    }

    /**
     * Updates the notice at once on the UI thread, then marks records read on a worker thread. The
     * update has a null selection, so it sets read to 1 on every record, not only the host's.
     */
    private void markMessagesRead() {
        bottomNotice.setText("点击查看历史消息");
        new Thread() {
            public void run() {
                Context context = getActivity();
                ContentValues values = new ContentValues();
                values.put("read", 1);
                context.getContentResolver().update(PayRecords.CONTENT_URI, values, null, null);
            };
        }.start();
    }

    final void bindListeners() {
        // The swipe listener is installed both as the list's swipe listener and as its touch
        // listener, so touches on the list reach it.
        SwipeTouchListener swipeListener = new SwipeTouchListener(messageListView, 0);
        messageListView.setSwipeListener(swipeListener);
        messageListView.setOnTouchListener(swipeListener);
        // The Handler is created on the thread that calls bindListeners. This lets the delete
        // thread's message restart loader 1 on that thread.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                needsRefresh = true;
                getLoaderManager().restartLoader(1, null, ReceiptFragment.this);
            }
        };
        messageListView.setOnItemDeleteListener(new DragDeleteListView.OnItemDeleteListener() {

            @Override
            public void onItemDelete(final int position) {
                // The id is read from the adapter on the calling thread before the delete thread
                // starts.
                final long id = adapter.getItemId(position);
                new Thread() {
                    public void run() {
                        // Deletes by _id. The handler is signalled only when at least one row was
                        // removed, so a failed delete leaves the list unchanged.
                        boolean notify_cp = getActivity().getContentResolver().delete(PayRecords.CONTENT_URI, "_id" + "=" + id, null) > 0;
                        if (notify_cp) {
                            handler.sendEmptyMessage(0);
                        }
                    };
                }.start();
            }
        });
        // Tapping the bottom layout does what a broadcast-triggered load does, without waiting for
        // a new record.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                markMessagesRead();
                playReceiptAnimation();
            }
        };
        bottomLayout.setOnClickListener(listener);
        
        View.OnClickListener label_listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reverses playReceiptAnimation. With a height of 400, contentLayout moves from 0
                // to 400 and waitLayout from -400 to 0. Here waitAnimation drives contentLayout
                // and contentAnimation drives waitLayout.
                int height = waitLayout.getHeight();
                waitAnimation = new TranslateAnimation(0, 0, 0, height);
                waitAnimation.setDuration(1000);
                waitAnimation.setFillAfter(false);
                waitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bindListeners();
                    }
                });
                contentLayout.startAnimation(waitAnimation);
                
                contentAnimation = new TranslateAnimation(0, 0, -height, 0);
                contentAnimation.setDuration(1000);
                contentAnimation.setFillAfter(false);
                contentAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        contentLayout.setVisibility(View.GONE);
                        bindListeners();
                        // Clearing waitDone sends the next loader 1 result down the silent update
                        // path again.
                        waitDone = false;
                    }
                });
                waitLayout.setVisibility(View.VISIBLE);
                waitLayout.startAnimation(contentAnimation);
            }
        };
        label.setOnClickListener(label_listener);
        View.OnClickListener listener2 = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the notice opens the full trade list screen.
                Intent intent = new Intent(getActivity(), QpTradeListActivity.class);
                startActivity(intent);
            }
        };
        bottomNoticeLayout.setOnClickListener(listener2);
    }

    /**
     * Colours the amount inside the formatted amount message. The span starts at character 6, so
     * with an amount of "12.50" it covers characters 6 to 11.
     */
    final void updateAmountText() {
        String result = amount;
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(String.format(getString(R.string.receipt_amount_msg), result));
        ssBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wine_timeline_base_color_orange)), 6, 6 + result.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountText.setText(ssBuilder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Both loaders share the one adapter, so a reset of either clears its cursor.
        if (loader.getId() == 1 || loader.getId() == 3) {
            adapter.swapCursor(null);
        }
    }

    private BroadcastReceiver payRecordReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.quararex.youni.ACTION_RECEIVE_PAY_RECORD")) {
                DebugLog.trace();
                payRecordPending = true;
                // Restarting forces a new query. The resulting onLoadFinished consumes
                // payRecordPending.
                getLoaderManager().restartLoader(1, null, ReceiptFragment.this);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The null check stops a second registration when a previous onStop kept the receiver
        // registered.
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(getActivity());
                        // Collapsing the check to 0 or 1 means repeated broadcasts with an
                        // unchanged state are ignored.
                        int state = isNetworkConnected ? 1 : 0;
                        if (state != networkState) {
                            networkState = state;
                            updateNetworkState(isNetworkConnected);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(connectivityReceiver, filter);
        }
        // Applies the current network state right away instead of waiting for a broadcast.
        // networkState is not changed here, so the first broadcast after registering calls
        // updateNetworkState again.
        updateNetworkState(NetworkUtils.isNetworkConnected(getActivity()));
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // The receiver and nearby discovery are torn down only when this activity is no longer on
        // top. Otherwise both keep running while the fragment is stopped.
        if (!AccountUtils.isTopActivity(getActivity().getApplicationContext(), getActivity().getClass().getName())){
            if (connectivityReceiver != null) {
                getActivity().unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
                // Resetting to -1 makes the next registration's first broadcast apply its state.
                networkState = -1;
            }
            onDisconnected();
        }
    }
    
    /**
     * Connectivity loss stops discovery and the bubble, and creates the error dialog only if none
     * is showing, so dialogs do not pile up. Reconnecting dismisses that dialog and restarts both.
     */
    final void updateNetworkState(boolean isNetworkConnected) {
        if (!isNetworkConnected) {
            onDisconnected();
            if (dialog == null || !dialog.isShowing()) {
                dialog = FacePayDialogs.createNetworkErrorDialog(getActivity());
            }
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            FacePayManager.getInstance().startNearby();
            bubbleView.start();
        }
    }
    
    /**
     * Shared by updateNetworkState, onStop and onDestroyView to stop nearby discovery and the
     * bubble together.
     */
    private void onDisconnected() {
        FacePayManager.getInstance().stopNearby();
        bubbleView.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Detaches whatever cursor the adapter still holds once the fragment itself is
            // destroyed.
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes onActivityCreated and onStart. It unregisters both receivers, stops discovery,
        // destroys both loaders and closes any cursor the adapter still references.
        super.onDestroyView();
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
            networkState = -1;
        }
        onDisconnected();
        if (payRecordReceiver != null) {
            getActivity().unregisterReceiver(payRecordReceiver);
        }
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(3);
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
