/*
 * Represents a clickable system chat tip that points the user to online help. Its text comes from
 * a string resource and round-trips under JSON message type 19, it supplies its address for the
 * stored row, it renders in the presence layout with the arrow shown, and a click opens
 * ShowGuideActivity.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ShowGuideActivity;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineHelpTip implements ClickableItem, ChatItem
{
    private String text;
    private String address;

    public OnlineHelpTip()
    {
    }

    public OnlineHelpTip(Context context, String address)
    {
        // Only this constructor fills text from resources; an instance made with the no-argument
        // constructor gets its text from fromJson.
        text = context.getString(R.string.yncm_online_help_tip);
        this.address = address;
    }

    @Override
    public final String getText()
    {
        // The prefix is added only when the text is read, so toJson stores the bare text.
        return AppContext.getInstance().getString(R.string.youni_center_message_prefix) + text;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("mt", 19);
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
        viewById.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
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

    @Override
    public final void onClick(View view, Handler handler)
    {
        // The activity is started from the clicked view's context, so the tip does not need to
        // hold a Context.
        Intent intent = new Intent(view.getContext(), ShowGuideActivity.class);
        intent.putExtra("top_guide_select", 2);
        view.getContext().startActivity(intent);
    }
}
