/*
 * Represents an app-update notice in the chat list. It is built from an UpdateInfo, written as
 * JSON message type 1 with a short key for each field, and rebuilt through parseUpdate. renderView
 * fills the update layout with the version title, the description, an optional
 * incremental-download size line and an "update now" button, and a click hands the UpdateInfo to
 * the caller's Handler as message 10. The summary that getText returns is built only by the
 * two-argument constructor.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.update.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateTip implements ClickableItem, ChatItem
{
    private UpdateInfo update;
    private String summary;
    private boolean detailsShown;
    private Context context;

    public UpdateTip()
    {
    }

    public UpdateTip(UpdateInfo update, Context context)
    {
        this.update = update;
        // The summary joins the SMS heading string with the update text formatted with the version
        // name.
        this.summary = context.getString(R.string.yncm_youni_sms) + context.getString(R.string.yncm_update_sms, update.versionName);
        this.context = context;
    }

    @Override
    public final String getText()
    {
        return summary;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("mt", 1);
            json.put("vn", update.versionName);
            json.put("vc", update.versionCode);
            json.put("vd", update.versionDesc);
            json.put("uu", update.downloadUrl);
            json.put("mi", update.moreInfo);
            json.put("pu", update.patchUrl);
            json.put("md5", update.md5);
            json.put("so", update.sizeOriginal);
            json.put("sp", update.sizePatch);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The first four keys are required: if one is missing, getString or getInt throws, the
     * exception is logged, and the UpdateInfo comes back with that field and all later ones left
     * at their defaults.
     */
    public static UpdateInfo parseUpdate(JSONObject json)
    {
        UpdateInfo u = new UpdateInfo();
        try
        {
            u.versionName = json.getString("vn");
            u.versionCode = json.getInt("vc");
            u.versionDesc = json.getString("vd");
            u.downloadUrl = json.getString("uu");
            // moreInfo is read only when the value is present and not null, since isNull also
            // returns true for a missing key.
            if (!json.isNull("mi"))
            {
                u.moreInfo = json.getString("mi");
            }
            if (json.has("pu") && !json.isNull("pu"))
            {
                u.patchUrl = json.optString("pu");
            }
            if (json.has("md5") && !json.isNull("md5"))
            {
                u.md5 = json.optString("md5");
            }
            if (json.has("so") && !json.isNull("so"))
            {
                u.sizeOriginal = json.optLong("so");
            }
            if (json.has("sp") && !json.isNull("sp"))
            {
                u.sizePatch = json.optLong("sp");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return u;
    }

    @Override
    public final void fromJson(JSONObject json)
    {
        update = parseUpdate(json);
    }

    @Override
    public final boolean isSendable()
    {
        // Update notices are always sendable, unlike the tip classes, which return false.
        return true;
    }

    /**
     * No address or thread values are added for update notices.
     */
    @Override
    public final void putValues(ContentValues values)
    {
    }

    @Override
    public final View renderView(MessageListItem listItem, MessageItem msgItem, AvatarLoader loader)
    {
        View view = listItem.findViewById(R.id.msg_list_item_update);
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
        }
        view = listItem.findViewById(R.id.update_inflated);
        view.setVisibility(View.VISIBLE);
        view.setLongClickable(true);
        ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(msgItem.address);
        // The photo id is 0 when no contact is found, or when its id is not positive and it is not
        // a robot; otherwise the contact id is used.
        long photoId = contactInfo == null || contactInfo.id <= 0 && !contactInfo.isRobot ? 0L : contactInfo.id;
        view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
        loader.setPhoto((ImageView) view.findViewById(R.id.avatar), photoId, 0);
        ((TextView) view.findViewById(R.id.youni_information_title)).setText(listItem.getContext().getString(R.string.yncm_update_title) + " " + update.versionName);
        TextView youniInfoText = (TextView) view.findViewById(R.id.youni_information_text);
        int widthPixels = AppContext.getInstance().getResources().getDisplayMetrics().widthPixels;
        youniInfoText.setMaxWidth(widthPixels * 60 / 100);
        youniInfoText.setText(update.versionDesc);

        TextView incrementUpdateTip = (TextView) view.findViewById(R.id.increment_update_tip);
        SpannableStringBuilder tip = new SpannableStringBuilder();
        // The size line appears only when a patch URL is present.
        if (!TextUtils.isEmpty(update.patchUrl))
        {
            float source = update.sizeOriginal;
            float patch = update.sizePatch;
            String s, p;
            // Each size is scaled at most twice, from bytes to K and then to M, with strict
            // greater-than checks: 5,242,880 bytes becomes 5120 K and then 5.0M, while 512,000
            // bytes becomes 500.0K.
            if (source > 1024)
            {
                source = source / 1024;
                s = "K";
            }
            else
            {
                s = "B";
            }

            if (source > 1024)
            {
                source = source / 1024;
                s = "M";
            }

            if (patch > 1024)
            {
                patch = patch / 1024;
                p = "K";
            }
            else
            {
                p = "B";
            }

            if (patch > 1024)
            {
                patch = patch / 1024;
                p = "M";
            }

            // One decimal place is kept, and the number is formatted with the default locale.
            String sourceString = String.format("%.1f%s", source, s);
            String patchString = String.format("%.1f%s", patch, p);
            String tipString = view.getResources().getString(R.string.update_incremental_update_tip, patchString, sourceString);
            tip.append(tipString);
            // The two formatted sizes are found by searching the localized string, so their spans
            // follow wherever the translation places them: the patch size in red and the original
            // size struck through.
            int patchStart = tipString.indexOf(patchString);
            int sourceStart = tipString.indexOf(sourceString);
            tip.setSpan(new ForegroundColorSpan(Color.RED), patchStart, patchStart + patchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip.setSpan(new StrikethroughSpan(), sourceStart, sourceStart + sourceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            incrementUpdateTip.setMaxWidth(widthPixels * 60 / 100);
            incrementUpdateTip.setText(tip);
            incrementUpdateTip.setVisibility(View.VISIBLE);
        }
        else
        {
            incrementUpdateTip.setVisibility(View.GONE);
        }

        // Worked example: with installed version code 40 and saved code 42, an update with code 41
        // shows no button because it is below the saved code, while code 42 or higher shows it.
        int updateVer = Integer.valueOf(update.versionCode);
        int savedVer = PreferenceManager.getDefaultSharedPreferences(listItem.getContext()).getInt("update_versioncode", 0);
        if(updateVer > DeviceInfo.getVersionCode(listItem.getContext())
                && updateVer >= savedVer)
        {
            TextView yncmDetailButton = (TextView) view.findViewById(R.id.yncm_detail_button);
            yncmDetailButton.setVisibility(View.VISIBLE);
            yncmDetailButton.setText(R.string.update_now);
            
        }else{
            view.findViewById(R.id.yncm_detail_button).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public final void onClick(View view, Handler handler)
    {
        // The tip passes its UpdateInfo as the message object, and the handler decides what
        // message 10 leads to.
        Message msg = handler.obtainMessage();
        msg.what = 10;
        msg.obj = update;
        msg.sendToTarget();
    }

    public final boolean isDetailsShown()
    {
        return detailsShown;
    }

}
