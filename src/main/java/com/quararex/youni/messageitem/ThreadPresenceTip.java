/*
 * Represents a clickable system chat tip shown in the presence layout with an arrow, whose click
 * opens the wallet tab through YouNiLauncher. Its text round-trips under JSON message type 28, and
 * putValues writes the address plus a thread id when one is set.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThreadPresenceTip implements ClickableItem, ChatItem
{
    private String text;
    private String address;
    private long threadId;

    /**
     * This is the only constructor, so fromJson is what fills text, while address and threadId
     * keep their default values in this class.
     */
    public ThreadPresenceTip()
    {
    }

    @Override
    public final void onClick(View view, Handler handler)
    {
        YouNiLauncher.openWalletTab(view.getContext());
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
            json.put("mt", 28);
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
        // A threadId of 0 leaves "thread_id" out of the values, so only a non-zero id is written.
        if (threadId != 0)
            values.put("thread_id", threadId);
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
}
