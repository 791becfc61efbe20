/*
 * Represents a system chat tip that asks the user to log in to the web client, and decides whether
 * that tip should be created at all. Instances carry a text and an address: toJson and fromJson
 * round-trip the text under message type 21, putValues supplies the address for the stored row,
 * and renderView shows the text in the presence layout with its arrow visible. A click starts
 * WebYouniLoginActivity. The static promptState cache is shared by shouldPromptLogin and
 * promptLogin, and both keep it in step with the "is_prompt_login_web" value in the UI
 * preferences.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.WebYouniLoginActivity;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.WebSyncManager;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginPromptTip implements ClickableItem, ChatItem
{
    private String text;
    private String address;
    /**
     * Caches the "is_prompt_login_web" preference: -1 means not read yet, 0 means still to prompt,
     * 1 means done. It is shared by every instance and thread.
     */
    private static volatile int promptState = -1;

    public LoginPromptTip()
    {
    }

    public LoginPromptTip(String text, String address)
    {
        this.text = text;
        this.address = address;
    }

    @Override
    public final String getText()
    {
        // The prefix is added only here, while toJson stores the bare text, so a round trip
        // through JSON does not add the prefix twice.
        return AppContext.getInstance().getString(R.string.youni_center_message_prefix) + this.text;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("mt", 21);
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
        // A missing "content" key gives an empty string, since optString returns "" when there is
        // no mapping.
        text = json.optString("content");
    }

    @Override
    public final void putValues(ContentValues values)
    {
        values.put("address", this.address);
    }

    @Override
    public final View renderView(MessageListItem listItem, MessageItem msgItem, AvatarLoader loader)
    {
        // The outer presence container is optional and is shown only when found; the inflated
        // presence view below is the one that is filled and returned.
        View viewById = listItem.findViewById(R.id.msg_list_item_presence);
        if (viewById != null)
        {
            viewById.setVisibility(View.VISIBLE);
        }

        viewById = listItem.findViewById(R.id.presence_inflated);
        viewById.setVisibility(View.VISIBLE);
        viewById.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        TextView youniInfoText = (TextView) viewById.findViewById(R.id.message_presence_text);
        // An empty text, such as one restored from JSON without content, falls back to the stored
        // message body.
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

    @Override
    public final void onClick(View view, Handler handler)
    {
        Intent intent = new Intent(view.getContext(), WebYouniLoginActivity.class);
        view.getContext().startActivity(intent);
    }

    public static boolean shouldPromptLogin(Context context)
    {
        // Only the first call, while the state is -1, reads the preference, and a missing key
        // counts as 0, meaning prompt; later calls use the cached value.
        if (promptState == -1)
        {
            SharedPreferences uiPrefs = PreferencesHelper.getUiPreferences(context);
            promptState = uiPrefs.getInt("is_prompt_login_web", 0);
        }

        return promptState == 0;
    }

    public static void promptLogin(final Context context)
    {
        // When the user is already logged in, no tip is inserted, and the state is marked done at
        // once on the calling thread, so shouldPromptLogin returns false from then on.
        if (WebSyncManager.isLoggedIn(context))
        {
            PreferencesHelper.getUiPreferences(context).edit().putInt("is_prompt_login_web", 1).commit();
            promptState = 1;
        }
        else
        {
            (new Thread()
            {

                @Override
                public final void run()
                {
                    // The insert and the preference write run off the calling thread, one thread
                    // at a time, and a thread that finds the state already done inserts nothing.
                    synchronized (LoginPromptTip.class)
                    {
                        if (promptState == 1)
                        {
                            return;
                        }
                        // The tip's address is the user's own phone number, which putValues later
                        // writes as the row's address.
                        LoginPromptTip loginTip = new LoginPromptTip(context.getString(R.string.webyouni_self_message_login_web_hint), AccountUtils.getSelfPhoneNumber());
                        NotificationHelper.insertMessage(context, loginTip);
                        // commit writes synchronously and comes before the cached state changes,
                        // so a restart after this point still reads 1 from the preferences.
                        PreferencesHelper.getUiPreferences(context).edit().putInt("is_prompt_login_web", 1).commit();
                        promptState = 1;
                    }
                }
            }).start();
        }
    }
}
