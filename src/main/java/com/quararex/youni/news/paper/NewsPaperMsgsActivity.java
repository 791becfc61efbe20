/*
 * Shows the articles of one news channel as a list and lets the user open, reply to, delete and
 * toggle the subscription of entries. onCreate reads a string array extra, resolves the channel
 * through the PaperManager and builds the list adapter. It then starts a MessageLoaderThread whose
 * results return through ResultHandler on the main looper. Taps open a details screen or a routed
 * link, and the context menu replies to or deletes entries. The settings popup and a confirmation
 * dialog both end in toggleSubscription, which posts a form request and updates the pinned flag
 * when the server reports success. The store is acquired in onCreate and released in onDestroy,
 * which also stops the loader thread.
 */
package com.quararex.youni.news.paper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.main.MainActivityState;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.flexmenu.FlexInputView;
import com.quararex.youni.modules.flexmenu.FlexMenuView;
import com.quararex.youni.news.NewsMessage;
import com.quararex.youni.news.NewsMessages;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.news.channel.ChannelConstants;
import com.quararex.youni.news.channel.ResultResponse;
import com.quararex.youni.news.channel.SubscribeRequest;
import com.quararex.youni.news.link.LinkRouter;
import com.quararex.youni.news.paper.cache.ChannelInfo;
import com.quararex.youni.news.paper.cache.DiaryFiles;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.loader.LoadRequest;
import com.quararex.youni.news.paper.loader.MessageLoaderThread;
import com.quararex.youni.news.paper.view.ActionItemHolder;
import com.quararex.youni.news.paper.view.NewsItemHolder;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.Md5Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Acts as its own click, item-click and flex-menu URL listener, so every button and row of this
 * screen is dispatched back into the methods below.
 */
public class NewsPaperMsgsActivity extends Activity implements //
        View.OnClickListener, AdapterView.OnItemClickListener, FlexMenuView.UrlListener {

    private Button settingButton;
    /**
     * The request handed to the loader thread; ResultHandler flips its type from 0 to 1 and clears
     * this field after a type-1 result.
     */
    private LoadRequest loadRequest;

    private TextView titleView;
    private ListView listView;
    private NewsListAdapter adapter;

    /**
     * Background loader; quit and set to null both in onDestroy and after a type-1 result, and
     * ResultHandler checks it for null before resending.
     */
    private MessageLoaderThread messageThread;

    // global vars
    private PaperManager store = null;
    NewsMessages newsService = null;
    ChannelInfo paper = null;
    private String paperIdText;
    /**
     * Articles fetched by the channel's source type; the same list object is given to the loader
     * and read again by the delete task.
     */
    ArrayList<Page> entries;

    /**
     * Numeric channel id parsed from index 1 of the extra, while paperIdText keeps index 2 as a
     * string; the two are separate values.
     */
    private int paperId;

    /**
     * Created lazily on the first settings tap and reused afterwards; it is dismissed in onDestroy
     * so no window outlives the activity.
     */
    PopupWindow popupWindow;

    /**
     * Present only while the channel is locked; updateInputView adds or removes it to match.
     */
    private FlexInputView inputView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_paper_msgs_activity);

        // acquire(true) here is paired with release(true) at the end of onDestroy.
        this.store = PaperManager.getInstance(this.getBaseContext());
        this.store.acquire(true);

        // The "paper" extra must hold at least three strings. Index 0 is a fallback lookup key,
        // index 1 the numeric id and index 2 the id text; index 3 is read only when the channel
        // already exists.
        Bundle bundle = getIntent().getExtras();
        String[] subscribed = bundle.getStringArray("paper");
        paperIdText = subscribed[2];
        // Runs before paperId is parsed and uses only paperIdText, so it must stay after the
        // assignment above.
        refreshPaper();

        // A non-numeric index 1 throws NumberFormatException and the screen fails to open.
        paperId = Integer.parseInt(subscribed[1]);

        paper = store.getChannel(paperId);
        // When the channel is not cached, a second lookup also uses index 0. Otherwise the cached
        // entry is renamed to index 3.
        if (paper == null) {
            paper = store.getChannelById(paperId, subscribed[0]);
        } else {
            store.updateChannelName(paper, subscribed[3]);
        }

        // laod articles
        entries = store.getArticles(paper.getSourceType());
        final String typeTable = String.valueOf(paper.getSourceType());

        this.newsService = new NewsMessages();
        adapter = new NewsListAdapter(this, newsService);

        listView = (ListView) findViewById(R.id.newsitem_list);

        listView.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(this);
        settingButton = (Button)findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);

        listView.setOnCreateContextMenuListener(this);

        listView.setOnItemClickListener(this);
        // The adapter also receives scroll events, so it can react to the list's scroll state.
        listView.setOnScrollListener(adapter);

        titleView = (TextView) findViewById(R.id.news_paper_msgs_list_title);
        titleView.setText(paper.getTitle());

        // Locked channels get an input bar appended under the list; FlexInputView.create may
        // return null, in which case nothing is added.
        if(paper.isLocked()) {
            inputView = FlexInputView.create(this, paper);
            if(inputView != null) {
                inputView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout)findViewById(R.id.newspaper_list_root)).addView(inputView);
            }
        }
        
        FlexMenuView menuView = FlexMenuView.create(this, paperId, this);
        if(menuView != null) {
            menuView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout)findViewById(R.id.newspaper_list_root)).addView(menuView);
            // A flex menu replaces the top-bar separator, and the settings button is hidden when
            // the menu has ordering turned off.
            if(!menuView.isOrderEnabled()) {
                settingButton.setVisibility(View.GONE);
            }
            ImageView serperLine = (ImageView)findViewById(R.id.topbar_seperateline);
            if(serperLine != null) {
                serperLine.setVisibility(View.GONE);
            }
        }

        // Create a background message loader
        final Looper looper = Looper.getMainLooper();
        // The handler is bound to the main looper, so loader results are handled on the UI thread
        // even though they are produced on messageThread.
        final Handler handler = new ResultHandler(looper);

        messageThread = new MessageLoaderThread(handler);
        messageThread.start();

        // Start message loading
        loadRequest = new LoadRequest();
        // Type 0 is the first load stage; ResultHandler moves it to stage 1 when pages arrive.
        loadRequest.setType(0);
        loadRequest.setId(paper.getSourceType());
        loadRequest.setPages(entries);
        messageThread.sendRequest(loadRequest);

        // Runs before any loader result can be handled, because the main looper cannot process the
        // handler's messages until onCreate returns; the selection therefore reflects only what
        // the adapter held at construction.
        listView.setSelection(adapter.getCount() - 1);
        // The event text has the form "c:<paperId> d:<current time in ms>", for example "c:42
        // d:..." for channel 42.
        EventLogger.logEvent(this, "news_open", new StringBuilder("c:")
                .append(String.valueOf(paperId)).append(" d:")
                .append(System.currentTimeMillis()).toString());

    }

    protected void onDestroy() {
        // Store work comes first, while the adapter and views are still intact. The popup is
        // dismissed before super.onDestroy so its window does not leak.
        store.refreshAll();
        store.cancelTasks(0, 0L);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onDestroy();

        unregisterForContextMenu(listView);
        // Bitmaps are freed after the list is detached from the context menu and before the store
        // is released.
        adapter. releaseBitmaps();

        store.release(true);

        // Setting the field to null also stops ResultHandler from resending a request to a thread
        // that has quit.
        if (messageThread != null) {
            messageThread.quit();
            messageThread = null;
        }

    }

    /**
     * Sends the id text to the settings API, but only when that API exists and reports itself
     * attached; otherwise nothing happens.
     */
    public final void refreshPaper() {
        if (((AppContext) getApplicationContext()).getSettingsApi() != null && ((AppContext) getApplicationContext()).getSettingsApi().isAttached()) {
            ((AppContext) getApplicationContext()).getSettingsApi().sendText(paperIdText);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        // The order item sits inside the popup. Pinned value 1 sends flag 0 at once, and any other
        // value first asks for confirmation through dialog 11.
        case R.id.newspaper_menu_item_order:
            if (paper != null) {
                String key = AccountUtils.getNumAccount();
                String phone = AccountUtils.getSelfPhoneNumber();

                if(paper.getPinned() == 1) {
                    toggleSubscription(NewsPaperMsgsActivity.this, 
                            0, phone, key);
                } else {
                    // removeDialog forces onCreateDialog to run again, so the dialog title shows
                    // the current channel title.
                    removeDialog(11);
                    showDialog(11);
                }
                // The dismissal is delayed 200 ms through the settings button's message queue, so
                // the popup closes after the click has been handled.
                if (popupWindow != null && popupWindow.isShowing()) {
                    settingButton.postDelayed(new Runnable() {
                        public final void run() {
                            popupWindow.dismiss();
                        }
                    }, 200);
                }
            }
            break;
        case R.id.btn_setting:
            // The popup width is three fifths of the shorter screen side. For example, 720x1280
            // gives 720*3/5 = 432 px.
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            if (w >= h) {
                w = h;
            }
            w = w * 3 / 5;
            if (popupWindow == null) {
                LayoutInflater mInflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v1 = mInflater.inflate(
                        R.layout.newspaper_menu_order, null);
                popupWindow = new PopupWindow(v1, w,
                        LinearLayout.LayoutParams.WRAP_CONTENT, true);
                // A background drawable is set on the popup so it can be dismissed by touching
                // outside it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                View newSub = v1
                        .findViewById(R.id.newspaper_menu_item_order);
                newSub.setOnClickListener(this);
            }
            TextView orderView = (TextView) popupWindow.getContentView().findViewById(R.id.newspaper_menu_item_order);
            // The label is refreshed on each opening, because the pinned value can change between
            // openings.
            orderView.setText(paper.getPinned() == 0 ? R.string.news_subscribe_cancel : R.string.news_subscribe_ok);

            // The popup is shown only while the button is attached to a window. The x offset
            // width-w-dX lines the popup's right edge up with the button's right edge, shifted by
            // dX. For example, a 100 px button, w 432 and dX 10 give an offset of -342.
            if (settingButton.getWindowToken() != null) {
                int dY = (int) getResources().getDimension(R.dimen.y_offset_chat_more_menu_popup);
                int dX = (int) getResources().getDimension(R.dimen.x_offset_chat_more_menu_popup);
                popupWindow.showAsDropDown(settingButton, settingButton.getWidth() - w - dX, dY);
            }
            break;
        }
    }

    // context menu
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        final MenuInflater inflater = getMenuInflater();
        menu.setHeaderTitle(R.string.newspaper_mainlist_menu_title);
        inflater.inflate(R.menu.newspaper_mainlist_context_menu, menu);

        // The first menu item is made visible only for action rows whose entry has level 2; other
        // rows keep whatever visibility the menu resource gives it.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null && info.targetView != null
                && info.targetView.getTag() != null) {
            if (info.targetView.getTag() instanceof ActionItemHolder) {
                ActionItemHolder holder = (ActionItemHolder) info.targetView
                        .getTag();
                if (holder.getItem().getEntry().getLevel() == 2) {
                    menu.getItem(0).setVisible(true);
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Transcript mode is turned off first, so the list does not jump to the bottom when the
        // data changes below.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        final int position = info.position;
        boolean done = false;
        final PaperItemState state = (PaperItemState) adapter.getItem(position);
        // A null row returns false, which lets the framework keep dispatching the menu event.
        if (state == null) {
            done = false;
        } else
            switch (item.getItemId()) {

            case R.id.newspaper_menu_item_replay:
                // Level 1 is set before the send, and notifyDataSetChanged then redraws the row
                // with the new level.
                state.getEntry().setLevel(1);
                final String number = NewsUtils
                        .toRobotAddress(String.valueOf(paperId));
                final String body = NewsMessage.buildDisplayText(this, state
                        .getEntry().getDescription(), paper.getTitle());
                // paperIdText must parse as an int here; the message goes to the robot address
                // built from the numeric paperId.
                LinkRouter.sendPaperMessage(this, number, DiaryFiles
                        .diaryToJson(state.getEntry()), body, state.getEntry()
                        .getDataId(), Integer.parseInt(paperIdText), state
                        .getEntry().getDate());
                adapter.notifyDataSetChanged();
                done = true;
                break;

            case R.id.newspaper_menu_item_delete:
                // Only a store result of 1 tells the adapter to remove the row (event 7); the
                // background SMS deletion below runs in either case.
                if (store.addArticle(state.getEntry()) == 1) {
                    adapter.handleEvent(7,
                            paper.getSourceType(), state, null);
                }
                // The id is copied into a final local so the background task can use it after the
                // row state changes.
                final long dataId = state.getEntry().getDataId();
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        NewsMessages.deleteNewsSms(String.valueOf(paper.getSourceType()), String.valueOf(dataId));
                        // The size check runs on the background thread against the shared entries
                        // list. When it is empty, a delete is issued on the telephony threads URI
                        // with no selection, and any failure is only printed.
                        if(entries.size() == 0) {
                            try{
                                AppContext.getInstance().getContentResolver().delete(Telephony.Threads.CONTENT_URI, null, null);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                }.execute();

                EventLogger.logEvent(this, "news_del", new StringBuilder("d:")
                        .append(String.valueOf(state.getEntry().getDate()))
                        .append(" c:")
                        .append(String.valueOf(state.getEntry().getPaperId()))
                        .toString());

                done = true;
                break;
            }
        return done;
    }

    // Returns list of articles
    public final ArrayList<Page> getEntries() {
        return entries;
    }

    // Returns id of paper being shown
    public final int getPaperId() {
        // Returns the channel's source type, not the paperId field parsed from the intent.
        return paper.getSourceType();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        PaperItemState state = (PaperItemState) adapter.getItem(position);
        // Entry id 0 opens the details screen; any other id sends the entry's URL through
        // LinkRouter.
        if(state.getEntryId() == 0) {
            Page entry = state.getEntry();
            // warn if no SD card is available
            if (store.getRootDir() == null) {
                Toast.makeText(
                        this,
                        getResources().getString(
                                R.string.sdcard_exception_toast),
                        Toast.LENGTH_SHORT).show();
            }

            // isNew() == 0 causes flag 1 to be added and the entry to be passed to
            // store.removeArticle; this runs once per entry, because the flag changes isNew's
            // result for later taps.
            if (entry.isNew() == 0) {
                entry.addFlags(1);
                store.removeArticle(entry);
            }
            // The unread icon is hidden only on rows with a holder tag and entry type 0, so the
            // row updates without redrawing the whole list.
            if (view.getTag() != null && entry.getType() == 0) {
                NewsItemHolder holder = (NewsItemHolder) view.getTag();
                if (holder.unreadIcon.getVisibility() == View.VISIBLE) {
                    holder.unreadIcon.setVisibility(View.GONE);
                }
            }

            entry.setPaper(paper);
            Bundle bundle = new Bundle();
            // The details screen receives the same row id twice in the "key" array.
            bundle.putLongArray("key", new long[] {
                    entry.getRowId(), entry.getRowId() });
            Intent intent = new Intent(this, NewsPagerDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            startActivity(intent);

            // The details intent is also set as this activity's result, with RESULT_OK.
            this.setResult(RESULT_OK, intent);
        } else {
            Page entry = state.getEntry();
            // In this branch, marking as read depends on the row having a NewsItemHolder tag; rows
            // without one are still logged and routed.
            if (view.getTag() != null
                    && view.getTag() instanceof NewsItemHolder) {
                if (entry.isNew() == 0) {
                    entry.addFlags(1);
                    store.removeArticle(entry);
                }
                NewsItemHolder holder = (NewsItemHolder) view
                        .getTag();
                if (holder.unreadIcon.getVisibility() == View.VISIBLE) {
                    holder.unreadIcon.setVisibility(View.GONE);
                }
            }

            EventLogger.logEvent(this, "news_click", new StringBuilder()
                .append("c:").append(String.valueOf(state.getEntry().getPaperId()))
                .append(" d:").append(entry.getDate()).toString());

            LinkRouter.routeFromPaper(this, entry.getUrl(), entry.getState(),
                    entry, adapter);
        }
    }

    public final void refreshTitle() {
        if (paper != null) {
            titleView.setText(paper.getTitle());
        }
    }
    
    public final ChannelInfo getPaper() {
        return paper;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        YNAlertDialog dialog = null;
        switch (id) {
        // Id 11 is the unsubscribe confirmation. It cannot be cancelled with back, and the
        // negative button only closes it.
        case 11:
            dialog = new YNAlertDialog.Builder(this).setMessage(R.string.news_paper_unsubscribe_alert_title).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle((getString(R.string.news_paper_unsubscribe_alert_info, paper.getTitle())))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.sure,new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    String key = AccountUtils.getNumAccount();
                    String phone = AccountUtils.getSelfPhoneNumber();
                    // Confirming sends flag -1, which toggleSubscription maps to the unsubscribe
                    // endpoint, and logs "c:<source type> o:0".
                    toggleSubscription(NewsPaperMsgsActivity.this, 
                            -1, phone, key);
                    EventLogger.logEvent(NewsPaperMsgsActivity.this, "news_no",
                            "c:" + new StringBuilder(String.valueOf(paper.getSourceType()))
                            .append(" o:0").toString());
                }
            }).setCancelable(false).create();
            break;
        }
        return dialog;
    }

    /**
     * Builds a SubscribeRequest from flag, phone, channel id and two values derived from the app
     * label and key, then posts it asynchronously. Flag 0 goes to subscribe.do and any other flag
     * to unsubscribe.do.
     */
    private void toggleSubscription(Context context, int flag, String phone, String key) {
        String aTns = "";
        // aTns is the encoded encryption of the app label with the key bytes; if any step throws,
        // it stays an empty string and the request is still sent.
        byte[] r = AppInfo.getAppLabel(AppContext.getInstance());
        try {
            aTns = CryptoUtils.encode(CryptoUtils.encrypt(r, key.getBytes("utf-8")));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        String appLabel = "";
        try {
            appLabel = new String(r, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // aAts hashes the key followed by the UTF-8 text of the same label bytes.
        String aAts = Md5Util.md5(key + appLabel);
        SubscribeRequest request = new SubscribeRequest(flag, phone, String.valueOf(paperId), aTns, aAts);

        HttpCallback<SubscribeRequest, ResultResponse> handler = new HttpCallback<SubscribeRequest, ResultResponse>() {

            public void onError(Exception e, String message) {
                Toast.makeText(NewsPaperMsgsActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
            }

            public void onResponse(HttpRequest<SubscribeRequest> request,
                HttpResponse<ResultResponse> response) {
                // Code 0 means success. Pinned is set from the flag that was sent.
                if(response.getMessage().getResultCode() == 0) {
                    // A successful nonzero flag sets pinned to 1 and a successful flag 0 sets it
                    // to 0, so pinned follows the request that was sent, not a value from the
                    // response.
                    if(request.getMessage().getFlag() != 0) {
                        paper.setPinned(1);
                    } else {
                        paper.setPinned(0);
                        EventLogger.logEvent(NewsPaperMsgsActivity.this, "news_no", "c:"
                                + String.valueOf(paper.getSourceType()) + " o:1");
                    }
                    if(request.getMessage().getFlag() == 0) {
                        Toast.makeText(NewsPaperMsgsActivity.this, R.string.news_subscribe_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewsPaperMsgsActivity.this, R.string.news_unsubscribe_success, Toast.LENGTH_SHORT).show();
                    }
                    // The pinned state is written back to the store only on success.
                    store.updateChannel(paper);
                } else {
                    if(request.getMessage().getFlag() == 0) {
                        Toast.makeText(NewsPaperMsgsActivity.this, R.string.news_subscribe_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewsPaperMsgsActivity.this, R.string.news_unsubscribe_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        String sUrl = request.getFlag() == 0 ? ChannelConstants.CHANNEL_BASE_URL + "/channel/subscribe.do" : ChannelConstants.CHANNEL_BASE_URL + "/channel/unsubscribe.do";
        HttpRequest<SubscribeRequest> httpRequest = new HttpRequest<SubscribeRequest>(sUrl);
        // The cast passes null as the varargs array itself rather than as an array holding one
        // null element.
        httpRequest.setParams((Object[])null);
        httpRequest.setContentType("application/x-www-form-urlencoded");
        httpRequest.setMessage(request);
        // An empty query sends nothing: no request, no callback and no toast.
        String str = request.buildQuery();
        if(!TextUtils.isEmpty(str)) {
            try {
                httpRequest.setBody(str.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The task is created with the caller's context, and its results come back through the
            // handler above.
            HttpAsyncTask<SubscribeRequest, ResultResponse> task = new HttpAsyncTask<SubscribeRequest, ResultResponse>(context);
            task.setListener(handler);
            task.execute(new HttpRequest[]{httpRequest});
        }
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When another app activity is active, back simply finishes. Otherwise the main
            // activity is brought forward at index 0 before finishing, so back does not leave the
            // app.
            if (MainActivityState.hasActiveActivity()) {
                finish();
            } else {
                Intent it = new Intent(this, YouniActivity.class);
                it.putExtra(
                        "param_youni_index",
                        0);
                it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
                finish();
            }
        }
        // The key still goes to the default handling after either branch.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @return the listView
     */
    public final ListView getListView() {
        return listView;
    }

    /**
     * @return the store
     */
    public final PaperManager getStore() {
        return store;
    }

    /**
     * @return the adapter
     */
    public final NewsListAdapter getAdapter() {
        return adapter;
    }

    /**
     * @return the paperIdText as a long
     */
    public final long getPaperIdLong() {
        // Parses the same text as index 2 of the extra; non-numeric text throws
        // NumberFormatException.
        return Long.parseLong(paperIdText);
    }

    /**
     * Brings the input bar in line with the current locked state. A locked channel gets one bar,
     * added only if none is present, and an unlocked channel has any existing bar removed and the
     * field cleared.
     */
    public final void updateInputView() {
        if(paper.isLocked()) {
            if(inputView == null) {
                inputView = FlexInputView.create(this, paper);
                if(inputView != null) {
                    inputView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout)findViewById(R.id.newspaper_list_root)).addView(inputView);
                }
            }
        } else {
            if(inputView != null) {
                LinearLayout rootView = (LinearLayout)findViewById(R.id.newspaper_list_root);                   
                if(rootView != null) {
                    rootView.removeView(inputView);
                }
                inputView = null;
            }
        }
    }

    @Override
    public final void onUrlSelected(String url) {
        // Menu URLs are routed with state 0 and no entry or adapter, unlike row taps.
        LinkRouter.routeFromPaper(this, url, 0, null, null);        
    }

    /**
     * Runs loader results on the looper given to it, which is the main looper here. The method is
     * synchronized on the handler instance.
     */
    public final class ResultHandler extends Handler {

        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final synchronized void handleMessage(Message msg) {
            LoadRequest request;

            request = (LoadRequest) msg.obj;
            if (request != null) {
                switch (request.getType()) {

                // Stage 0 fills the adapter with the loaded pages. If there are any, the same
                // request object moves to type 1 and goes back to the thread; an empty result ends
                // the load there.
                case 0: {
                    if (adapter != null) {
                        adapter.setItems(request.getPages());
                        if (request.getPages().size() > 0) {
                            request.setType(1);
                            if (messageThread != null) {
                                messageThread.sendRequest(request);
                            }
                        }
                    }
                }
                    break;

                // Stage 1 stops the thread and reports the request to the adapter's onLoadError.
                // Clearing loadRequest marks that no load is in progress.
                case 1:
                    if (messageThread != null) {
                        messageThread.quit();
                        messageThread = null;
                    }
                    if (adapter != null) {
                        adapter.onLoadError(request);
                    }
                    loadRequest = null;
                    break;
                }
            }
        }
    };
}
