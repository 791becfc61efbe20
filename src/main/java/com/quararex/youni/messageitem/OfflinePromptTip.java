/*
 * Represents a system chat tip about being offline and makes sure it is inserted into the message
 * store at most once, a limit kept across restarts in the "is_prompt_offline" services preference.
 * The tip round-trips its text under JSON message type 20, supplies its address for the stored row
 * and renders in the presence layout with no arrow and no click listener. promptOffline loads that
 * preference into the static promptState and starts a background thread that inserts the tip and
 * records completion. Every read and write of promptState happens while holding the class lock.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflinePromptTip implements ChatItem
{
    private String text;
    private String address;
    /**
     * Caches "is_prompt_offline" in the services preferences: -1 means not read yet, 0 means
     * prompt, 1 means done, 2 means the background thread is running.
     */
    private static int promptState = -1;

    public OfflinePromptTip()
    {
    }

    public OfflinePromptTip(String text, String address)
    {
        this.text = text;
        this.address = address;
    }

    @Override
    public final String getText()
    {
        // The center-message prefix is added only when the text is read, not when it is stored in
        // JSON.
        return AppContext.getInstance().getString(R.string.youni_center_message_prefix) + text;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("mt", 20);
            json.put("content", text);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public final boolean isSendable()
    {
        return false;
    }

    @Override
    public final void fromJson(JSONObject json)
    {
        text = json.optString("content");
    }

    @Override
    public final void putValues(ContentValues values)
    {
        values.put("address", address);
    }

    @Override
    public final View renderView(MessageListItem listItem, MessageItem msgItem, AvatarLoader loader)
    {
        View viewById = listItem.findViewById(R.id.msg_list_item_presence);
        if (viewById != null)
        {
            viewById.setVisibility(View.VISIBLE);
        }

        viewById = listItem.findViewById(R.id.presence_inflated);
        viewById.setVisibility(View.VISIBLE);
        // The listener is cleared and the arrow hidden because this tip has no click action, while
        // the clickable tips show an arrow in the same presence layout.
        viewById.setOnClickListener(null);
        viewById.findViewById(R.id.arrow).setVisibility(View.GONE);
        TextView youniInfoText = (TextView) viewById.findViewById(R.id.message_presence_text);
        // An empty text falls back to the stored message body.
        if (TextUtils.isEmpty(this.text))
        {
            youniInfoText.setText(msgItem.getBody());
        }
        else
        {
            youniInfoText.setText(this.text);
        }

        return viewById;
    }

    /**
     * The method is synchronized on the class, the same lock the worker takes in its finally
     * block, so promptState is never read and written at the same time.
     */
    public static synchronized void promptOffline(final Context context)
    {
        boolean shouldPrompt = false;
        if (promptState == -1)
        {
            SharedPreferences servicesPrefs = PreferencesHelper.getServicesPreferences(context);
            // A missing key counts as 0, meaning the tip is still pending.
            promptState = servicesPrefs.getInt("is_prompt_offline", 0);
        }

        // State 2 is set before the background thread starts, so calls made while it runs do not
        // insert the notice again.
        shouldPrompt = promptState == 0;
        if (shouldPrompt)
        {
            promptState = 2;
            (new Thread()
            {

                @Override
                public final void run()
                {
                    boolean done = false;
                    try
                    {
                        OfflinePromptTip loginTip = new OfflinePromptTip(context.getString(R.string.webyouni_self_message_offline_hint), AccountUtils.getSelfPhoneNumber());
                        NotificationHelper.insertMessage(context, loginTip);
                        // The preference is committed only after the insert returns, so if the
                        // insert throws, the stored value also stays at 0.
                        PreferencesHelper.getServicesPreferences(context).edit().putInt("is_prompt_offline", 1).commit();
                        done = true;
                    }
                    finally
                    {
                        // If the insert throws, the state goes back to 0, so the notice stays
                        // pending for the next call.
                        synchronized (OfflinePromptTip.class)
                        {
                            promptState = done ? 1 : 0;
                        }
                    }
                }
            }).start();
        }
    }
}
