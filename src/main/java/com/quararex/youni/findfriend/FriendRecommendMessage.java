/*
 * Turns a friend-recommendation network message into a chat item. The constructor copies the
 * message's string fields and picks a localized body text from recommendType and validateStatus.
 * getText returns that text, and toJson packs the fields into a JSON object with short keys. When
 * validateStatus is "1", toJson also decrypts the friend's phone number and, through
 * saveContactIfAbsent, adds the friend to the device contacts if no contact already has that
 * number. So building the JSON can write to the contacts store.
 */
package com.quararex.youni.findfriend;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.contact.ContactBatchOperation;
import com.quararex.youni.modules.contact.ContactWriter;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.utils.CryptoUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRecommendMessage
  implements RecommendableItem
{
  static final String[] contactColumns = { "contact_id", "phone_number", "display_name" };
  private String bodyText;
  private String content;
  private String friendName;
  private String friendPhone;
  private String friendSdid;
  private String friendType;
  private String headUrl;
  private String mutualCount;
  private String recommendType;
  private String validateStatus;

  /**
   * Only "user" and "server" set bodyText. Any other type, such as "feedback", leaves getText
   * returning null.
   */
  public FriendRecommendMessage(XMessage message)
  {
    this.recommendType = message.getValue("recommendType");
    this.friendType = message.getValue("friendType");
    this.friendPhone = message.getValue("friendPhone");
    this.friendName = message.getValue("friendName");
    this.friendSdid = message.getValue("friendSdid");
    this.content = message.getValue("content");
    this.headUrl = message.getValue("headUrl");
    this.mutualCount = message.getValue("mutualCount");
    this.validateStatus = message.getValue("validateStatus");
    if ("user".equals(this.recommendType))
    {
      // An auto-agreed request (validateStatus "1") also replaces content with the body text, so
      // toJson writes the localized sentence under "ct" instead of the received content.
      if ((!TextUtils.isEmpty(this.validateStatus)) && ("1".equals(this.validateStatus)))
      {
        this.bodyText = AppContext.getInstance().getString(R.string.user_request_auto_agree, this.friendName);
        this.content = this.bodyText;
      }
      else
      {
        this.bodyText = AppContext.getInstance().getString(R.string.user_request_body, this.friendName);
      }
    }
    else if ("server".equals(this.recommendType))
    {
      this.bodyText = AppContext.getInstance().getString(R.string.server_recommend_body, this.friendName);
    }
  }

  @Override
  public final boolean isSendable()
  {
    return true;
  }

  @Override
  public final void putValues(ContentValues values)
  {
  }

  @Override
  public final View renderView(MessageListItem listItem, MessageItem messageItem, AvatarLoader photoLoader)
  {
    return null;
  }

  @Override
  public final void fromJson(JSONObject json)
  {
  }

  @Override
  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      // Maps recommendType to the numeric "mt" value. An unrecognised type writes no "mt" key at
      // all.
      if ("user".equals(this.recommendType))
        json.put("mt", 10);
      else if ("server".equals(this.recommendType))
        json.put("mt", 20);
      else if ("feedback".equals(this.recommendType))
        json.put("mt", 30);
      if (!TextUtils.isEmpty(this.friendType))
        json.put("ft", this.friendType);
      // "pn", "dn" and "hu" are put without an emptiness check. For a null value, org.json's put
      // removes the key instead of storing it.
      json.put("pn", this.friendPhone);
      json.put("dn", this.friendName);
      if (!TextUtils.isEmpty(this.friendSdid))
        json.put("sd", this.friendSdid);
      if (!TextUtils.isEmpty(this.content))
        json.put("ct", this.content);
      json.put("hu", this.headUrl);
      // Status defaults to 0. For an auto-agreed request it is overwritten with 300 below, because
      // a later put on the same key replaces the earlier value.
      json.put("st", 0);
      if (!TextUtils.isEmpty(this.mutualCount))
        json.put("mc", this.mutualCount);
      if ((!TextUtils.isEmpty(this.validateStatus)) && ("1".equals(this.validateStatus)))
      {
        json.put("st", 300);
        json.put("vs", "1");
        // an auto-accepted request carries the encrypted phone number; store the friend as a contact
        String phone;
        try
        {
          // Here friendPhone holds encoded ciphertext. It is decoded, then decrypted with the app
          // label as key, and only a non-null result becomes the phone number. On failure phone
          // stays null, so the contact save is skipped while the JSON is still returned.
          byte[] plain = CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils.decode(this.friendPhone));
          phone = (plain == null) ? null : new String(plain);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          phone = null;
        }
        if (!TextUtils.isEmpty(phone))
          saveContactIfAbsent(AppContext.getInstance(), phone, this.friendName);
      }
    }
    catch (JSONException e)
    {
      // A JSON error is only logged, and the partly filled object is still returned.
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public String getText()
  {
    return this.bodyText;
  }

  public static String getUserRequestTitle()
  {
    return AppContext.getInstance().getString(R.string.user_request_title);
  }

  public String getFriendPhone()
  {
    return this.friendPhone;
  }

  public String getHeadUrl()
  {
    return this.headUrl;
  }

  /**
   * Looks up phone rows in the contacts Data table whose number matches under the loose
   * PHONE_NUMBERS_EQUAL comparison, so differently formatted forms of one number count as equal.
   * Only when nothing matches does it write a new contact with the given name and a mobile-type
   * (2) number. Every exception is logged and swallowed, and the cursor is closed in all cases.
   */
  public static void saveContactIfAbsent(Context context, String phone, String name)
  {
    Cursor cursor = null;
    try
    {
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "_id" }, "mimetype='vnd.android.cursor.item/phone_v2' AND PHONE_NUMBERS_EQUAL(data1,?)", new String[] { phone }, null);
      // A null cursor is treated like no match, so a failed query still leads to an insert
      // attempt.
      if ((cursor == null) || (cursor.getCount() <= 0))
      {
        ContactBatchOperation batchOperation = new ContactBatchOperation(resolver);
        ContactWriter contactData = ContactWriter.create(context, batchOperation);
        contactData.setDisplayName(name);
        contactData.addPhone(phone, 2);
        try
        {
          // Nothing is written until execute applies the batched operations. A failure here is
          // logged and the method returns normally.
          batchOperation.execute();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }
}
