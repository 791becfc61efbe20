/*
 * Sends one popup-window message and keeps the stored chat switch in step with the conversation.
 * updateChatSwitch writes a boolean preference from the address type, the lock flag and the peer
 * status. sendMessage checks the text, normalises the address, builds a MessageObject stamped with
 * the current time and default SIM, and hands it to the shared instance of the data-layer sender.
 */
package com.quararex.youni.modules.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;

/**
 * 消息发送类 点击发送窗口，根据开关的状态，发送短信或者自由信
 * 
 */
public final class MessageSender {

    private final Context context;

    private final com.quararex.youni.data.MessageSender messageStore;

    private ServiceProxy connection = null;

    public MessageSender(Context context) {
        this.context = context;
        messageStore = com.quararex.youni.data.MessageSender.getInstance();
        connection = AppContext.getInstance().getNetworkApi();
    }

    /**
     * The switch is on for non-phone addresses and locked conversations. For other numbers it
     * follows the peer status: a status of 0 or below turns it off and anything higher turns it
     * on.
     */
    public final void updateChatSwitch(ConversationInfo conv) {
        if (NumberFormatUtils.isNonPhoneNumber(conv.address)) {
            setChatSwitch(true);
        } else {
            if (conv.locked) {
                setChatSwitch(true);
            } else if (UserStatusUtils.getUserStatus(null, conv.address, false) <= 0) {
                setChatSwitch(false);
            } else {
                setChatSwitch(true);
            }
        }
    }

    /**
     * 确认发送消息
     */
    public final boolean sendMessage(String number, String content,
            int spinnerSelection) {
        // Whitespace-only text counts as empty, so the user sees a toast and false is returned
        // without building a message.
        if (TextUtils.isEmpty(content.trim())) {
            Toast.makeText(this.context, R.string.empty_message_warning,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        String address;
        MessageObject message = new MessageObject();
        // Group addresses and other non-phone addresses are kept verbatim; only phone numbers go
        // through PhoneNumberUtils2.stripSeparators.
        if (MucHelper.hasMucDomain(number)) {
            address = number;
            message.setGroupFlag(true);
        } else if (NumberFormatUtils.isNonPhoneNumber(number)) {
            address = number;
        }else {
            address = PhoneNumberUtils2.stripSeparators(number);

        }
        message.setAddress(address);
        message.setBody(content);
        message.setDate(Long.valueOf(System.currentTimeMillis()));
        // Spinner index 1 selects the "youni" type; every other index, including 0, sends as SMS.
        message
                .setMessageType(spinnerSelection == 1 ? "youni"
                        : "sms");
        message.setSimId(DualSimManager.getInstance(AppContext.getInstance())
                .getDefaultSim());
         // True is returned once the message is handed over; the outcome of the send is not
         // reported back here.
         messageStore.sendWithFallback(message);

        return true;
    }

    @SuppressWarnings("deprecation")
    private void setChatSwitch(boolean on) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preference.edit();
        // commit() writes synchronously, so the value is stored before the caller continues.
        editor.putBoolean("chat_switch_youni", on);
        editor.commit();
    }
}
