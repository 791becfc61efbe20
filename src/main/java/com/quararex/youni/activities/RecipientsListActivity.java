/*
 * Shows the recipients passed in the launching intent as a list, filling in contact names, photos
 * and online status lazily. The adapter draws each number at once, using the number itself as the
 * name. For numbers it has not seen, it asks a background HandlerThread to look up the contact.
 * That thread stores each result in the shared contactCache and asks the UI thread to redraw, and
 * the next getView reads the cached entry. The reply-all button returns the original recipient
 * array with RESULT_OK, while OK and cancel close with RESULT_CANCELED.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 收件人详细列表
 */
public class RecipientsListActivity extends Activity implements View.OnClickListener {
    /**
     * Loads contact photos by contact id into row image views; it is paused and resumed together
     * with the activity.
     */
    private AvatarLoader portraitLoader;

    Button cancelButton;
    Button okButton;
    Button replyAllButton;
    ListView recipientListView;
    RecipientsAdapter adapter;
    LayoutInflater inflater;

    /**
     * recipients is what reply-all sends back, recipientNumbers is the per-row data the adapter
     * reads, and canReply picks the button set.
     */
    String[] recipients;
    String[] recipientNumbers;
    boolean canReply;

    // 加载 name 的后端线程
    NameLoaderThread nameLoader;
    /**
     * This cache is written on the loader thread and read on the UI thread. A null value records a
     * lookup that found nothing, which stops it from being repeated.
     */
    final HashMap<String, ContactFinder.ContactInfo2> contactCache = new HashMap<String, ContactFinder.ContactInfo2>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipients_list);
        
        inflater = getLayoutInflater();
        // The loader thread starts before the adapter exists. Its handler becomes ready
        // asynchronously, and requests made before that are dropped.
        nameLoader = new NameLoaderThread("nameLoader");
        nameLoader.start();
        
        // Rows without a loaded photo fall back to the same default_portrait drawable that getView
        // sets first.
        portraitLoader = new AvatarLoader(this, R.drawable.default_portrait);

        // This must run before the adapter is attached, because getCount reads
        // recipientNumbers.length.
        readIntentExtras();

        recipientListView = (ListView) this.findViewById(R.id.recipient_list);
        replyAllButton = (Button)this.findViewById(R.id.reply_all);
        cancelButton = (Button)this.findViewById(R.id.cancel);
        okButton = (Button)this.findViewById(R.id.ok);
        
        replyAllButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        
        // Reply-all and cancel are shown together, or OK is shown alone, so exactly one way to
        // close is visible in each mode.
        if (canReply) {
            replyAllButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
        } else {
            replyAllButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
        }

        // The adapter is created last, so both recipientNumbers and the loader thread exist before
        // the first getView.
        adapter = new RecipientsAdapter();
        recipientListView.setAdapter(adapter);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        portraitLoader.resume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        portraitLoader.pause();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // An early return here or below leaves canReply false, so the OK button is the one shown.
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // This throws if recipients_array is missing. With no extras at all, recipientNumbers
        // stays null and getCount fails.
        recipients = extras.getStringArray("recipients_array");

        ArrayList<String> list = new ArrayList<String>();
        // recipientNumbers is a copy, so the reply-all result uses the original recipients array.
        for (int i = 0; i < recipients.length; i++) {
            list.add(recipients[i]);
        }
        recipientNumbers = list.toArray(new String[0]);

        AccountUtils.getSelfPhoneNumber();
        // canReply picks which buttons are shown. OK and cancel both return RESULT_CANCELED.
        canReply = extras.getBoolean("can_reply");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the loader looper. Lookups still queued are discarded.
        nameLoader.quit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel: // 关闭退出
            case R.id.ok:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.reply_all: // 全部回复
                Intent intent = new Intent();
                // The result uses the same "recipients_array" key the activity was started with.
                intent.putExtra("recipients_array", recipients);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }


    /**
     * Holds a row's child views, stored as the row's tag, so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView onlineView;
        ImageView photoView;
    }
    
    private final class RecipientsAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return recipientNumbers.length;
        }

        @Override
        public Object getItem(int position) {
            // A position out of range yields null, which getView turns into an empty number and
            // leaves the row's views as they were.
            if (position >= 0 && position < recipientNumbers.length) {
                return recipientNumbers[position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            ViewHolder h;
            // A new row is inflated only when the list has no recycled view to reuse.
            if (ret == null) {
                ret = inflater.inflate(R.layout.item_recipients_list, parent, false);
                
                h = new ViewHolder();
                h.nameView = (TextView) ret.findViewById(R.id.recipients_name);
                h.numberView = (TextView) ret.findViewById(R.id.recipients_number);
                h.photoView = (ImageView) ret.findViewById(R.id.recipients_photo);
                h.onlineView = (ImageView) ret.findViewById(R.id.recipients_online_btn);
                ret.setTag(h);
            }

            Object tag = ret.getTag();
            // If the recycled view has no ViewHolder tag, it is returned unfilled.
            if (tag == null || !(tag instanceof ViewHolder)) {
                return ret;
            } else {
                h = (ViewHolder) tag;
            }

            String phone = (String) getItem(position);
            if (phone == null)
                phone = "";

            if (!TextUtils.isEmpty(phone)) {
                // Until a lookup succeeds, the name shows the raw number and the online icon stays
                // hidden.
                String name = phone;

                h.nameView.setText(name);
                h.numberView.setText(phone);
                h.onlineView.setVisibility(View.GONE);
    
                // The photo is reset first so a recycled row never keeps the previous contact's
                // picture while this one loads.
                h.photoView.setImageResource(R.drawable.default_portrait);
                
                String self = AccountUtils.getSelfPhoneNumber();
                // Your own number shows your cached photo and online status, never a contact
                // lookup.
                if (PhoneNumberUtils2.compare(self, phone)) {
                    // 特殊处理自己的头像
                    Bitmap bitmap = PersonInfoManager.getCachedPhoto(true);
                    if (bitmap != null) {
                        h.photoView.setImageBitmap(bitmap);
                    }
                    h.nameView.setText(R.string.recipients_name_me);
                    int status = UserStatusUtils.getCurrentUserStatus(getApplicationContext(),false);
                    h.onlineView.setVisibility(status > 0 ? View.VISIBLE : View.GONE);
                } else if (contactCache.containsKey(phone)) {
                    ContactFinder.ContactInfo2 info = contactCache.get(phone);
                    if (info != null) {
                        portraitLoader.setPhoto(h.photoView, info.id, 0);
                        // Any status above zero shows the online icon; zero or below hides it.
                        int status = UserStatusUtils.getUserStatus(null,info.phoneNumber, false);
                        h.onlineView.setVisibility(status > 0 ? View.VISIBLE : View.GONE);
                        
                        if (!TextUtils.isEmpty(info.displayName)) {
                            h.nameView.setText(info.displayName);
                        }
                    }
                } else {
                    // Uncached numbers are queued for lookup. The row refreshes when the result
                    // arrives.
                    nameLoader.requestName(phone);
                }
            }

            return ret;
        }
    }
    
    /**
     * Runs contact lookups one at a time on its own looper, away from the UI thread.
     */
    private final class NameLoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * This stays null until onLooperPrepared runs on the loader thread, and requestName reads
         * it from the UI thread.
         */
        Handler handler;

        public NameLoaderThread(String name) {
            super(name);
        }

        @Override
        protected final void onLooperPrepared() {
            super.onLooperPrepared();
            // Once the handler exists, the list is redrawn so rows that asked too early can
            // request again.
            handler = new Handler(getLooper(),this);

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The looper may become ready before onCreate has created the adapter, hence
                    // the null check.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // 立即重绘
                    }
                }
            });
        }
        
        /**
         * Each call queues one message, even for a number already queued; await drops repeats once
         * the first result is cached.
         */
        public final void requestName(String phone) {
            if (handler != null) {
                // What-code 0 is the only code handleMessage routes to await.
                Message msg = handler.obtainMessage(0);
                msg.obj = phone;
                handler.sendMessage(msg);
            }
        }
        
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: await(msg); break;
            }
            
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
        
        /**
         * This runs on the loader thread, so the blocking findContact call never stalls the UI.
         */
        final void await(Message msg) {
            if (msg.obj == null || !(msg.obj instanceof String))
                return;
            final String phone = (String) msg.obj;

            // Duplicate requests for the same number are skipped once a result, even null, is
            // cached.
            if (contactCache.containsKey(phone))
                return;
            // A null result is stored as well, so a number with no contact is not looked up again.
            ContactFinder.ContactInfo2 info = ContactFinder.findContact(phone); // 注意，这是耗时操作
            contactCache.put(phone, info);
            // The whole list is redrawn after each lookup. Cached numbers are not requested again,
            // so the redraw does not start new lookups for them.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Requests come only from the adapter's getView, so the adapter already exists
                    // when this runs.
                    adapter.notifyDataSetChanged(); // 立即重绘
                }
            });
        }
    }
}
