/*
 * Handles four broadcast actions in onReceive: platform SMS arrivals, in-app Youni messages
 * carried as a serialized MessageItem, and send and delivery reports for outgoing SMS. Both
 * incoming kinds end in processMessage. It tags attachments, drops senders found in the blacklist
 * provider, stores the message through MessageStore, clears its pending preference entry, and then
 * either marks the thread read or raises a notification. The two reports only build a MessageItem
 * with an id and status and pass it to OutboxManager. A static wake lock shared by all instances
 * can be taken through acquireWakeLock and is freed after a Youni message has been processed.
 */
package com.quararex.youni.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.quararex.youni.AppContext;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.attachment.model.Attachment;
import com.quararex.youni.util.PhoneNumberNormalizer;
import com.quararex.youni.data.store.MessageStore;
import com.quararex.youni.data.store.ThreadStore;
import com.quararex.youni.data.store.OutboxManager;
import com.quararex.youni.stats.StatsRecorder;
import com.quararex.youni.modules.message.MessageItem;
import com.quararex.youni.providers.BlacklistContract;

import java.util.Set;

/**
 * Receives incoming SMS, Youni messages and SMS send/delivery reports.
 */
public class MessageReceiver extends BroadcastReceiver {
  /**
   * Created lazily on the first onReceive call and reused by later broadcasts delivered to the
   * same instance.
   */
  private MessageStore messageStore;
  private ThreadStore threadStore;
  /**
   * Static so that the acquire and release helpers and every receiver instance share one lock.
   */
  private static PowerManager.WakeLock wakeLock;

  public static void releaseWakeLock() {
    if(wakeLock != null) {
      // The lock is not reference counted, so one release frees it no matter how many times
      // acquireWakeLock ran. Before any lock has been created, this does nothing.
      wakeLock.release();
    }
  }
  
  public static void acquireWakeLock(Context context) {
    // The lock is created only once, as a partial wake lock, which keeps the CPU running but not
    // the screen.
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
      wakeLock.setReferenceCounted(false);
    }
    // Runs on every call; because the lock is not counted, repeated acquires do not stack.
    wakeLock.acquire();
  }
  
  private void processMessage(Context context, MessageItem message) {
    String msg_str = "doInBackground receive youni:" + message.getBody();
    AppContext appContext = (AppContext) context.getApplicationContext();
    // Runs before anything is stored, using the normalized sender address.
    appContext.setListToBottom(PhoneNumberNormalizer.normalize(message.getAddress()));
    msg_str = "doInBackground setListToBottom:" + PhoneNumberNormalizer.normalize(message.getAddress());

    String id = null;
    if (message != null) {
      // A positive id means the message is already stored, so it is updated in place and the
      // attachment, blacklist and insert steps are skipped. The reload below still runs with this
      // id.
      if (message.getId() > 0) {
        id = Long.toString(message.getId());
        messageStore.updateMessage(message, id + "");
      } else {
        Attachment attachment = message.getAttachment();
        if (attachment != null) {
          // A null body becomes empty, so the startsWith and contains tests below cannot throw.
          if (message.getBody() == null) {
            message.setBody("");
          }
          // Each of the four recognized MIME types sets flag 111111 and may prefix the body with
          // the attachment name in its own brackets: [ ] for image/jpeg, < > for audio/amr, { }
          // for text/txt and ( ) for video/3gp. For example, name a.jpg with body hi gives
          // [a.jpg]hi. Other MIME types leave the body and flag alone.
          if (attachment.getMimeType().equals("image/jpeg")) {
            message.setFlag("111111");
            if ((!(message.getBody().startsWith("")) || !(message.getBody()
                .contains(" ]")))
                && (!(message.getBody().startsWith("")) || !(message
                    .getBody().contains("]")))) {
              if (attachment.getName() != null) {
                message.setBody("[" + attachment.getName() + "]"
                    + message.getBody());
              }
            }
          } else if (attachment.getMimeType().equals("audio/amr")) {
            message.setFlag("111111");
            if ((!(message.getBody().startsWith("")) || !(message.getBody()
                .contains(" >")))
                && (!(message.getBody().startsWith("")) || !(message.getBody()
                    .contains(">")))) {
              if (attachment.getName() != null) {
                message.setBody("<" + attachment.getName() + ">"
                    + message.getBody());
              }
            }
          } else if (attachment.getMimeType().equals("text/txt")) {
            message.setFlag("111111");
            if ((!(message.getBody().startsWith("")) || !(message.getBody()
                .contains(" }")))
                && (!(message.getBody().startsWith("")) || !(message.getBody()
                    .contains("}")))) {
              if (attachment.getName() != null) {
                message.setBody("{" + attachment.getName() + "}"
                    + message.getBody());
              }
            }
          } else if (attachment.getMimeType().equals("video/3gp")) {
            message.setFlag("111111");
            if ((!(message.getBody().startsWith("")) || !(message.getBody()
                .contains(" )")))
                && (!(message.getBody().startsWith("")) || !(message.getBody()
                    .contains(")")))) {
              if (attachment.getName() != null) {
                message.setBody("(" + attachment.getName() + ")"
                    + message.getBody());
              }
            }
          }
        }
        // check the blacklist
        String address = message.getAddress();
        // PHONE_NUMBERS_EQUAL compares numbers leniently, so a stored number and the sender's
        // address can match despite formatting differences. Only the row count is used.
        Cursor cursor = context.getContentResolver().query(
                BlacklistContract.Blacklist.CONTENT_URI,
                new String[]{"blacker_name"}, "PHONE_NUMBERS_EQUAL(blacker_phone,?)",
                new String[]{address}, null);
        int cursor_count = cursor.getCount();
        cursor.close();
        // A blacklisted sender's message is removed and its pending entry cleared, and the method
        // returns before inserting, broadcasting or notifying.
        if (cursor_count != 0) {
          messageStore.removeMessage(message);
          clearPendingMessage(message.getYouniId(), context);
          return;// sender is blacklisted: drop the message
        } 
        // id now holds the store's key for the new row and is used for the reload below.
        id = messageStore.insertMessage(message);

        // The pending entry is cleared only after the insert, so a throw before this point leaves
        // it in preferences.
        clearPendingMessage(message.getYouniId(), context);

        String logStr = context.toString() + "" + message.getBoxType() + ",mobile="
            + message.getAddress() + ",resource="
            + message.getResource() + ",body=" + message.getBody();
        // The last-time preference and the RECEIVEWAP broadcast happen only when box type is 1 and
        // resource is empty.
        if (message.getBoxType().equals("1")
            && "".equals(message.getResource())) {
          Intent mIntent = new Intent();
          String saveMsg = "begin save prefenence.....................lasttime_"
              + message.getAddress();
          SharedPreferences settings = PreferenceManager
              .getDefaultSharedPreferences(context);
          SharedPreferences.Editor editor = settings.edit();
          // Keyed per address, for example lasttime_5551000, holding the message time.
          editor.putLong("lasttime_" + message.getAddress(),
              message.getTime());
          editor.commit();

          mIntent.setAction("com.quararex.youni.receive.RECEIVEWAP");
          Bundle bundle = new Bundle();
          // The whole MessageItem travels as a Serializable extra under msg.
          bundle.putSerializable("msg", message);
          mIntent.putExtras(bundle);
          context.sendBroadcast(mIntent);
        }
      }

      // Reloads the stored copy so that thread id, seq and id reflect what the store holds, not
      // the incoming object.
      MessageItem msgItem = messageStore.getMessage(id);
  
      if (msgItem != null) {

        StringBuilder debugMsg = new StringBuilder();
        debugMsg.append("receive and insert id:");
        debugMsg.append(id);
        debugMsg.append("");
        debugMsg.append(msgItem.getSeq());
        debugMsg.append(" youni_id:");
        debugMsg.append(msgItem.getYouniId());
        debugMsg.append(" threadId:");
        debugMsg.append(msgItem.getThreadId());

        SharedPreferences pref = PreferenceManager
            .getDefaultSharedPreferences(context);

        // global_thread_id holds the thread compared against, 0 by default; a match with the
        // stored item's thread skips the notification.
        String nowThreadId = pref.getString("global_thread_id", "0");
        if (nowThreadId.equalsIgnoreCase("" + msgItem.getThreadId())) {
          // Marks the thread and the reloaded message read and writes the read flag back instead
          // of notifying.
          appContext.markThreadRead(msgItem.getThreadId());
          msgItem.setRead(true);
          messageStore.updateMessage(msgItem, msgItem.getId() + "");
          // conversation is open: don't show a notification
          debugMsg.append("SMS showNotification --getGlobalThreadId=");
          debugMsg.append(msgItem.getThreadId());
          debugMsg.append(" ,no showNotification");
        } else {
          // Otherwise a notification is raised with the stored thread id, body, sender, seq and
          // id, stamped with the current time.
          appContext.showNotification(
              msgItem == null ? "" : (msgItem.getThreadId() + ""),
              msgItem.getBody(), msgItem.getAddress(),
              msgItem.getSeq(), msgItem.getId(),
              System.currentTimeMillis());
        }

      }
    }
  }

  /**
   * Deletes the preference whose key is the Youni id; commit writes the change synchronously
   * before returning.
   */
  private static void clearPendingMessage(String youniId, Context context) {
    String debugMsg = "removeReceiveMessageAfterDB:" + youniId;
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove(youniId);
    editor.commit();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Stores are created on demand from the broadcast's context.
    if(messageStore == null) {
      messageStore = new MessageStore(context);
    }
    if(threadStore == null) {
      threadStore = new ThreadStore(context);
    }

    if (intent.getAction() != null
        && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
      // Every SMS_RECEIVED broadcast is counted before its extras are checked.
      StatsRecorder.record(context.getApplicationContext(), "youni_rec_sms", null);
      StringBuilder body = new StringBuilder();
      Bundle bundle = intent.getExtras();
      if (bundle == null)
        return;

      // pdus holds one byte array per part of a possibly multipart SMS.
      Object[] pdus = (Object[]) bundle.get("pdus");
      if (pdus == null)
        return;

      SmsMessage[] messages = new SmsMessage[pdus.length];

      try {
        // An OutOfMemoryError while decoding any part abandons the whole broadcast.
        for (int i = 0; i < pdus.length; i++) {

          byte[] _pdu = (byte[]) pdus[i];
          messages[i] = SmsMessage.createFromPdu(_pdu);
        }
      } catch (java.lang.OutOfMemoryError e) {
        String debugString = "createFromPdu error:" + e.getMessage();
        return;
      }

      String address = "";
      // Bodies of all parts are joined in order. The address is read from each part, so the last
      // part's sender wins, and a part that throws NullPointerException resets it to empty.
      for (SmsMessage message : messages) {
        try {
          address = message.getDisplayOriginatingAddress();
          body.append(message.getDisplayMessageBody());
        } catch (NullPointerException e) {
          address = "";
        }
      }

      if (!("".endsWith(address))) {
        // abortBroadcast stops an ordered broadcast from reaching lower-priority receivers.
        this.abortBroadcast();

        SharedPreferences settings = PreferenceManager
            .getDefaultSharedPreferences(context.getApplicationContext());

        // youni_special_number is a comma-separated list. With list 100,200 and address 5551000
        // the address contains 100, so it is replaced by krobot_001.
        String specialNumber = settings.getString(
            "youni_special_number", null);
        String debugSt = "abort msg:" + body.toString() + " address:" + address;
        if (specialNumber != null) {
          String[] specs = specialNumber.split(",");
          for (String str : specs) {
            if (address.contains(str)) {
              address = "krobot_001";
              break;
            }
          }
        }

        String msg = body.toString();

        // The SMS is wrapped as an unread MessageItem with protocol sms, status 1, and null box
        // type and subject. Its timestamp is the time of handling here, not the SMS's own time.
        MessageItem messageItem = new MessageItem();
        messageItem.setAddress(address);
        messageItem.setBody(msg);
        Long timestamp = System.currentTimeMillis();
        messageItem.setTimestamp(timestamp);
        messageItem.setProtocol("sms");
        messageItem.setRead(false);
        messageItem.setBoxType(null);
        messageItem.setSubject(null);
        messageItem.setStatus("1");

        Attachment attachment = null;
        String imgNamePath = null;
        String imgContentType = "image/jpeg";
        String resImgName = messageItem.getBody();
        if (resImgName != null) {
          int sx = -1;
          int ex = 0;
          if (resImgName.startsWith("")
              && resImgName.contains(" ]")) {
            sx = resImgName.indexOf("") + 1;
            ex = resImgName.indexOf("]");
            imgContentType = "image/jpeg";
          } else if (resImgName.startsWith("")
              && resImgName.contains("]")) {
            sx = resImgName.indexOf("") + 1;
            ex = resImgName.indexOf("]");
            imgContentType = "image/jpeg";
          } else if (resImgName.startsWith("")
              && resImgName.contains(" >")) {
            sx = resImgName.indexOf("") + 1;
            ex = resImgName.indexOf(">");
            imgContentType = "audio/amr";
          } else if (resImgName.startsWith("")
              && resImgName.contains(">")) {
            sx = resImgName.indexOf("") + 1;
            ex = resImgName.indexOf(">");
            imgContentType = "audio/amr";
          }
          // A name is taken only when the end marker lies after the start index; for example, sx 2
          // and ex 7 take the five characters between them. Otherwise imgNamePath stays null and
          // no attachment is set.
          if (sx != -1 && ex > sx) {
            imgNamePath = resImgName.substring(sx, ex);
          }
        }
        // The content type is image/jpeg for ] markers and audio/amr for > markers, with fixed
        // type 3 and state 4 written to the attachment.
        if (imgNamePath != null) {
          if (messageItem.getAttachment() == null) {
            attachment = new Attachment();
            messageItem.setAttachment(attachment);
          }
          messageItem.getAttachment().setPath(imgNamePath);
          messageItem.getAttachment().setType(3);
          messageItem.getAttachment().setState(4);
          messageItem.getAttachment().setContentType(
              imgContentType);
        }

        processMessage(context, messageItem);
      }
    } else if (intent.getAction().equalsIgnoreCase(
        "com.quararex.youni.receiver.YOU_NI")) {
      // Youni messages arrive as a serialized MessageItem under the youni extra; a missing bundle
      // or item is ignored.
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        MessageItem message = (MessageItem) (bundle
            .get("youni"));
        if (message != null) {
          AppContext appContext = (AppContext) context.getApplicationContext();
          // The sender is reported as received before processing, with its address normalized.
          appContext.notifyYouniReceived(PhoneNumberNormalizer.normalize(message.getAddress()), true);

          String msg_str = "receive youni:" + message.getBody();

          processMessage(context, message);
          // Released only after processMessage returns, so the lock covers storage and
          // notification.
          releaseWakeLock();
        }
      }
    } else if (intent.getAction().equalsIgnoreCase(
        "com.quararex.youni.receiver.SMS.RECEIPT")) {
      Bundle bundle = intent.getExtras();
      String ic = "sms";

      String sms_id = "";
      // Reads the id and protocol from the extras; protocol stays sms when no protocol key is
      // found.
      Set<String> keys = bundle.keySet();
      for (String key : keys) {
        if (key.startsWith("")) {
          sms_id = bundle.getString(key);
        } else if (key.startsWith("protocol")) {
          ic = bundle.getString(key);
        }
      }
      String debugString = "" + this.getResultCode() + " sms_id:"
          + sms_id;
      // A null or empty id ends handling, because the outbox update needs an id; a non-numeric id
      // would make parseLong throw.
      if (sms_id == null || sms_id.equalsIgnoreCase("")) {
        return;
      }
      MessageItem message = new MessageItem();
      switch (this.getResultCode()) {
      // On success the outbox row gets status 2 and is marked read. ChatActivity's handler then
      // receives a message with obj set to the id and arg1 set to 2, delayed by 2000 ms.
      case(Activity.RESULT_OK): {
        debugString = "sms on success id:" + sms_id;
        debugString = "send sms " + sms_id + " success and save to sent!";
        message.setId(Long.parseLong(sms_id));
        message.setStatus("2");
        message.setProtocol(ic);
        message.setRead(true);
        OutboxManager.getInstance().updateStatus(message);
        Message smsMessse = new Message();
        smsMessse.obj = new Long(sms_id);
        smsMessse.arg1 = 2;
        ChatActivity.messageHandler
            .sendMessageDelayed(smsMessse, 2000L);
        break;
    }
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
      case SmsManager.RESULT_ERROR_RADIO_OFF:
      case SmsManager.RESULT_ERROR_NULL_PDU:
      // Every non-OK code, listed or not, lands here and sets status 5.
      default: {
        debugString = "sms on failed mid:" + sms_id;
        debugString = "send sms " + sms_id + " failed and save to fail!";
        message.setId(Long.parseLong(sms_id));
        message.setStatus("5");
        message.setProtocol(ic);
        message.setRead(true);
        OutboxManager.getInstance().updateStatus(message);
        break;
      }
      }

    } else if (intent.getAction().equalsIgnoreCase(
        "com.quararex.youni.receiver.SMS.DELIVERED")) {
      Bundle bundle = intent.getExtras();
      String ic = "sms";

      String sms_id = "";
      Set<String> keys = bundle.keySet();
      for (String key : keys) {
        if (key.startsWith("")) {
          sms_id = bundle.getString(key);
        } else if (key.startsWith("protocol")) {
          ic = bundle.getString(key);
        }
      }
      String debugString = "" + this.getResultCode() + " sms_id:"
          + sms_id;
      if (sms_id == null || sms_id.equalsIgnoreCase("")) {
        return;
      }
      MessageItem message = new MessageItem();
      switch (this.getResultCode()) {
      // A successful delivery writes status 2 again and adds delivery status 0.
      case(Activity.RESULT_OK): {
        debugString = "sms delived on success id:" + sms_id;
        debugString = "send sms " + sms_id + " success and delived!";
        message.setId(Long.parseLong(sms_id));
        message.setStatus("2");
        message.setProtocol(ic);
        message.setRead(true);
        message.setDeliveryStatus("0");
        OutboxManager.getInstance().updateStatus(message);
        break;
    }
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
      case SmsManager.RESULT_ERROR_RADIO_OFF:
      case SmsManager.RESULT_ERROR_NULL_PDU:
      // A failed delivery report changes nothing in the outbox.
      default: {
        debugString = "sms delived failed mid:" + sms_id;
        break;
      }
      }
    }
  }
}
