/*
 * Drives a contact picker that either returns the chosen recipients or sends content to them. The
 * constructor reads the launching Intent once and fixes the mode, the content to send
 * (`forwardResult`, `streamUri`, `imageUris`, `msgIds`) and the flags. Selection then changes
 * through `selectFromCursor`, `loadFromCursor`, `toggleContact` and the chip views bound in
 * `bindResultView`. On confirm, `finishWithRecipients` sends invites, returns a result, or calls
 * `prepareSendItem` (which fills `conversation` and `messageObject`) and then `openChat`;
 * `openChat` returns early until `prepareSendItem` has run. `chooseMucRoom` and `publishToFeed`
 * take the same stored content to a room or the feed instead.
 */
package com.quararex.youni.modules.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.model.MmsSession;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.SendSelectActivity;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.forward.MessageForwarder;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.modules.ContactManager;
import com.quararex.youni.modules.InviteHelper;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.newchat.RecipientList;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.modules.newchat.SelectedContactView;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.wine.activity.WineExchangeCard;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the list callbacks so it can act on each list event before passing it on to the
 * wrapped listener.
 */
public class ContactSelectPresenter
    implements ContactsListListener
{

    public static final String TAG = ContactSelectPresenter.class.getSimpleName();
    /**
     * Kept as a string so it can be used as a prefix test: a stream URI under the external images
     * collection counts as an image even when the Intent's MIME type does not start with "image/".
     */
    public static final String IMAGES_CONTENT_URI = MediaStore.Images.Media.getContentUri("external").toString();
    /**
     * Set from the answer to the multi-recipient dialog before `prepareAndSend` runs. When true,
     * `prepareSendItem` calls `normalizeSubject` on the built message and on every list entry.
     * `finishWithRecipients` resets it to false before asking.
     */
    boolean needsConversion;
    /**
     * Built by `prepareSendItem` only when the mode is not -1 and `forwardResult` exists.
     * `openChat` and the UI-thread check in `prepareAndSend` read it, and either may find it null.
     */
    private MessageObject messageObject;
    /**
     * Filled only in mode 2, with one copy of the template message per forwarded message id whose
     * content could be loaded.
     */
    private ArrayList<MessageObject> messageObjectList;
    /**
     * Replaced at the end of every `prepareSendItem` call. While it is null, `openChat` does
     * nothing and `prepareAndSend` cancels.
     */
    private ConversationInfo conversation;
    /**
     * The chip tapped last. A second tap on the same chip removes that recipient. A tap on another
     * chip moves the delete marker to it.
     */
    private View selectedView;
    /**
     * The remove tip shown in favourites mode. It is dismissed and set to null on any chip tap, a
     * tap on the tip itself, or `onOpen`.
     */
    PopupWindow tipPopup;
    boolean inviteForMoneyTree = false;
    /**
     * A non-null value forces batch invite mode in the constructor and later switches the invite
     * type passed to `InviteHelper`.
     */
    private String inviteForSpecial = null;
    // -1: new chat, 0: shared content, 1: forwarded message, 2: forwarded message list, 3: send select, 4: mms forward
    private int sendMode = 0;
    /**
     * Read by `isWineShareable`. Besides the "showWine" extra, it is forced true for a plain SEND,
     * and for a SEND_MULTIPLE that carries exactly one stream.
     */
    private boolean showWine = false;
    private boolean pendingAttachments = false;
    /**
     * -1 means no single stored message is being forwarded. `openMucChat` passes it on as "_id",
     * and only passes on bare text while it is -1.
     */
    private long forwardMessageId = -1L;
    /**
     * While true, plain text with no attachment and no message list goes to the chat as
     * "preview_text" instead of as a message object. It is cleared for send-select, for
     * wine-resource forwards, and in `openChat` whenever a wine resource is present.
     */
    private boolean usePreviewText = true;
    /**
     * Set in the constructor when favourites mode has preset numbers and the tip has been shown
     * fewer than three times.
     */
    private boolean showRemoveTip = false;
    Activity activity;
    private ContactsListListener listener;
    /**
     * Obtained once from the application context. It is used both to resolve a forwarded message
     * and to send a forwarded MMS.
     */
    private PduPersister mmsSender;
    String title;
    boolean isSingle;
    boolean isFilter;
    boolean hasMuc;
    boolean onlyMuc;
    boolean showMucPage;
    boolean isBatchInvite;
    boolean isExchangeCard;
    boolean isAddBlackList;
    boolean hasAddresses;
    boolean selectMucPage;
    String inviteContentForMoneyTree;
    private WineResource wineResource;
    /**
     * Holds "recipients_numbers" only when "has_addresses" is set. Exactly one of this,
     * `preselectedNumbers` and `presetRecipients` receives that array.
     */
    String addresses[];
    /**
     * Read from "max_count" with a default of 0. In `toggleContact`, 0 turns off the general cap.
     * In favourites mode the cap is still compared, with `size >= maxCount`.
     */
    int maxCount;
    boolean isNewChat;
    boolean isFav;
    boolean isFeed;
    boolean clickNewChat;
    boolean isSelectInputNumber;
    boolean fromQp;
    boolean fromRewardFeed;
    private MoneyMsgRecord moneyMsgRecord;
    /**
     * The shared file after media URIs are resolved and app-private files are rejected. It is null
     * when nothing usable was shared.
     */
    private Uri streamUri;
    /**
     * Collects the text, attachment, MMS and wine data to send. Several constructor paths and the
     * attach helpers create it on demand with empty text, then overwrite its fields.
     */
    MessageForwarder.ForwardResult forwardResult;
    /**
     * Kept only when send-select content is non-empty. A null value makes `openChat` and
     * `openMucChat` dispatch a task before logging.
     */
    private String packageName;
    private boolean forwardImage;
    /**
     * One of "image", "audio" or "file", or whatever the "data_type" extra supplied. It picks the
     * attachment builder in mode 3 and the event name in the logging.
     */
    private String dataType;
    private Uri forwardImageUri;
    private ContactPhotoLoader photoLoader;
    /**
     * Created last in the constructor, so it stays null if the constructor returned early on a
     * null activity.
     */
    private RecipientList selection;
    String presetRecipients[];
    /**
     * Used only when the list is neither filtered nor single-choice. `selectFromCursor` checks
     * these numbers against the loaded contacts.
     */
    private String preselectedNumbers[];
    private ArrayList<String> msgIds;
    private String forwardMessageName;
    /**
     * Several image streams, minus any app-private files. It stays null when none remain or when
     * the shared type is not an image type.
     */
    private ArrayList<Uri> imageUris;

    /**
     * The order of steps matters. Flags are read first, then the action-specific branch sets the
     * mode and content, and then the SEND/SEND_MULTIPLE pass can overwrite the mode and the text.
     * For example, a SEND Intent with text ends in mode 0 with `forwardResult.text` set to that
     * text, whatever the earlier branch chose.
     */
    public ContactSelectPresenter(Activity activity, ContactsListListener listener)
    {
        this.activity = activity;
        if (activity == null)
        {
            // With no activity, every field except `activity` keeps its default. `selection` and
            // `photoLoader` stay null, so later calls that use them would fail.
            return;
        }
        this.listener = listener;
        mmsSender = PduPersister.getPduPersister(activity.getApplicationContext());
        Intent intent = this.activity.getIntent();
        title = intent.getStringExtra("title");
        if (TextUtils.isEmpty(title))
        {
            title = this.activity.getString(R.string.contact_select_title);
        }
        isSingle = intent.getBooleanExtra("is_single", false);
        // The key is read as spelled, and it defaults to true when the extra is absent.
        isFilter = intent.getBooleanExtra("is_fitler", true);
        hasMuc = intent.getBooleanExtra("has_muc", false);
        onlyMuc = intent.getBooleanExtra("only_muc", false);
        showMucPage = intent.getBooleanExtra("show_muc_page", true);
        isBatchInvite = intent.getBooleanExtra("is_batch_invite", false);
        isExchangeCard = intent.getBooleanExtra("is_exchange_card", false);
        isAddBlackList = intent.getBooleanExtra("is_add_black_list", false);
        hasAddresses = intent.getBooleanExtra("has_addresses", false);
        selectMucPage = intent.getBooleanExtra("select_muc_page", false);
        inviteForMoneyTree = intent.getBooleanExtra("invite_for_money_tree", false);
        showWine = intent.getBooleanExtra("showWine", false);
        inviteForSpecial = intent.getStringExtra("invite_for_special");
        // A special invite is always handled as a batch invite, whatever "is_batch_invite" said.
        if (inviteForSpecial != null)
        {
            isBatchInvite = true;
        }
        if (inviteForMoneyTree)
        {
            inviteContentForMoneyTree = intent.getStringExtra("invite_content_for_money_tree");
        }
        wineResource = (WineResource)intent.getSerializableExtra("wine_resource");
        // The routing depends on the flags. For example, with `is_fitler` false and `is_single`
        // false, the numbers become `preselectedNumbers` to be matched later. With `is_single`
        // true they become `presetRecipients`.
        String recipientNumbers[] = intent.getStringArrayExtra("recipients_numbers");
        if (recipientNumbers != null)
        {
            if (hasAddresses)
            {
                addresses = recipientNumbers;
            } else
            if (!isFilter && !isSingle)
            {
                preselectedNumbers = recipientNumbers;
            } else
            {
                presetRecipients = recipientNumbers;
            }
        }
        maxCount = intent.getIntExtra("max_count", 0);
        isNewChat = intent.getBooleanExtra("is_newchat", false);
        isFav = intent.getBooleanExtra("is_fav", false);
        isFeed = intent.getBooleanExtra("is_feed", false);
        clickNewChat = intent.getBooleanExtra("click_new_chat", false);
        isSelectInputNumber = intent.getBooleanExtra("is_select_input_number", false);
        fromQp = intent.getBooleanExtra("from_qp", false);
        fromRewardFeed = intent.getBooleanExtra("from_reward_feed", false);
        if (intent.hasExtra("money_msg_record"))
        {
            moneyMsgRecord = (MoneyMsgRecord)intent.getParcelableExtra("money_msg_record");
        }
        // Mode -1 is only a starting value. The send-select, forward and SEND branches below may
        // replace it.
        if (isNewChat)
        {
            sendMode = -1;
        }
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            String action = intent.getAction();
            // For send-select, a shared stream must resolve, must not lie in the app's data
            // directory, and must exist on disk before it is accepted.
            if ("com.quararex.youni.send_select".equals(action))
            {
                Uri uri = (Uri)extras.getParcelable("android.intent.extra.STREAM");
                boolean streamUsable = true;
                if (uri != null)
                {
                    String authority = uri.getAuthority();
                    // Media-provider URIs are turned into file URIs first, because the
                    // private-file and existence checks work on the path.
                    if (authority != null && "media".equals(authority))
                    {
                        uri = FileUtils.resolveFileUri(this.activity, uri);
                    }
                    if (uri != null && !isAppPrivateFile(uri) && SendSelectActivity.fileExists(uri.getPath()))
                    {
                        streamUri = uri;
                        resolveDataType(uri, extras);
                    } else
                    {
                        // a stream that cannot be read leaves the shared content unset
                        streamUsable = false;
                    }
                }
                // When no stream was supplied at all, the flag stays true, so a text-only share
                // still enters mode 3.
                if (streamUsable)
                {
                    String text = extras.getString("android.intent.extra.TEXT");
                    forwardResult = new MessageForwarder.ForwardResult(text);
                    // `hasContent` reads the `streamUri` and `forwardResult` set just above, so
                    // the package name is kept only when there is something to share.
                    if (hasContent())
                    {
                        packageName = extras.getString("package_name");
                    }
                    sendMode = 3;
                    isNewChat = true;
                    usePreviewText = false;
                }
            } else
            if ("com.quararex.youni.send_select_forward".equals(action))
            {
                String body = extras.getString("sms_body");
                forwardResult = new MessageForwarder.ForwardResult(body);
                Object ids = extras.get("msg_ids");
                if (ids != null && (ids instanceof ArrayList))
                {
                    msgIds = (ArrayList<String>)ids;
                }
                boolean hasContent = hasContent();
                boolean hasForwardContent = (msgIds != null && !msgIds.isEmpty()) | hasContent;
                isNewChat = true;
                sendMode = 2;
                forwardMessageName = extras.getString("forward_message_name");
            } else
            {
                // For any other action, content comes from the first source found, in this order:
                // a conversation "item" (sent as card text or its phone number), "sms_body" text,
                // or a stored message looked up by "_id".
                boolean sendCard = extras.getBoolean("send_card", false);
                ConversationInfo conversationinfo = (ConversationInfo)extras.get("item");
                if (conversationinfo != null)
                {
                    if (sendCard)
                    {
                        String cardText = MiniPageContactHelper.buildCardText(conversationinfo.displayName, conversationinfo.groupId, conversationinfo.address);
                        forwardResult = new MessageForwarder.ForwardResult(cardText);
                        sendMode = 0;
                    } else
                    if (!TextUtils.isEmpty(conversationinfo.phoneNumber))
                    {
                        forwardResult = new MessageForwarder.ForwardResult(conversationinfo.phoneNumber);
                        sendMode = 0;
                    }
                } else
                {
                    String body = extras.getString("sms_body");
                    if (body != null)
                    {
                        forwardResult = new MessageForwarder.ForwardResult(body);
                        sendMode = 0;
                    } else
                    {
                        // A stored message is forwarded in mode 1, or in mode 4 when the resolved
                        // result carries an MMS. A wine resource found on it replaces any wine
                        // resource that came from the Intent.
                        long messageId = extras.getLong("_id", -1L);
                        if (messageId != -1L)
                        {
                            forwardResult = MessageForwarder.resolveForwardMessage(this.activity, intent, messageId, mmsSender);
                            if (forwardResult != null && forwardResult.wineResource != null)
                            {
                                wineResource = forwardResult.wineResource;
                            }
                            if (forwardResult != null && forwardResult.isWineResource)
                            {
                                usePreviewText = false;
                            }
                            sendMode = 1;
                            if (forwardResult != null && forwardResult.mmsMessage != null)
                            {
                                sendMode = 4;
                            }
                            forwardMessageId = extras.getLong("_id", -1L);
                            forwardMessageName = extras.getString("forward_message_name");
                            forwardImage = extras.getBoolean("forward_image", false);
                            // The image stream is taken only when "forward_image" is set and the
                            // extras actually carry a stream.
                            if (forwardImage && extras != null && extras.containsKey("android.intent.extra.STREAM"))
                            {
                                forwardImageUri = (Uri)extras.getParcelable("android.intent.extra.STREAM");
                            }
                        }
                    }
                }
            }
        }
        // This second pass runs for every Intent with extras. SEND and "newchat.send" take the
        // else branch. SEND_MULTIPLE and "newchat.send_multiple" take the inner branch. Any other
        // action falls through without change.
        Bundle sendExtras = intent.getExtras();
        if (sendExtras != null)
        {
            String action = intent.getAction();
            if (!"android.intent.action.SEND".equals(action) && !"com.quararex.youni.newchat.send".equals(action))
            {
                if ("android.intent.action.SEND_MULTIPLE".equals(action) || "com.quararex.youni.newchat.send_multiple".equals(action))
                {
                    ArrayList<Uri> streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    if (streams != null)
                    {
                        sendMode = 0;
                        isNewChat = true;
                        // A single stream is handled like a single SEND. `forwardImageUri` is
                        // copied here only if an earlier branch set `forwardImage`, because this
                        // branch never reads "forward_image".
                        if (streams.size() == 1)
                        {
                            showWine = true;
                            Uri uri = streams.get(0);
                            if (uri != null)
                            {
                                String authority = uri.getAuthority();
                                if (authority != null && "media".equals(authority))
                                {
                                    uri = FileUtils.resolveFileUri(this.activity, uri);
                                }
                                String type = intent.getType();
                                // A stream that cannot be resolved, or that is app-private, is
                                // dropped. `streamUri` then ends up null, while the text handling
                                // below still runs.
                                if (uri == null || isAppPrivateFile(uri))
                                {
                                    uri = null;
                                } else
                                if (type != null)
                                {
                                    // If type is non-null the URI is non-null here: the null and
                                    // private-file check above excludes a null URI.
                                    if (type.startsWith("image/") || uri.toString().startsWith(IMAGES_CONTENT_URI))
                                    {
                                        attachImage(uri);
                                        dataType = "image";
                                    } else
                                    {
                                        attachFile(uri);
                                        resolveDataType(uri, sendExtras);
                                    }
                                } else
                                {
                                    resolveDataType(uri, sendExtras);
                                }
                            }
                            if (forwardImage)
                            {
                                forwardImageUri = uri;
                            }
                            streamUri = uri;
                        } else
                        if (streams.size() > 1)
                        {
                            String type = intent.getType();
                            if (type != null && type.startsWith("image/"))
                            {
                                ArrayList<Uri> allowed = new ArrayList<Uri>();
                                for (Uri streamItem : streams)
                                {
                                    if (!isAppPrivateFile(streamItem))
                                    {
                                        allowed.add(streamItem);
                                    }
                                }
                                if (!allowed.isEmpty())
                                {
                                    imageUris = allowed;
                                }
                            }
                        }
                    }
                    // Text from EXTRA_TEXT always replaces any text set earlier, including card or
                    // message text. A result with empty text is created first when none exists.
                    if (sendExtras.containsKey("android.intent.extra.TEXT"))
                    {
                        String text = sendExtras.getString("android.intent.extra.TEXT");
                        if (forwardResult == null)
                        {
                            forwardResult = new MessageForwarder.ForwardResult("");
                        }
                        forwardResult.text = text;
                    }
                }
            } else
            {
                isNewChat = true;
                // `action` is non-null here, because reaching this branch means it matched SEND or
                // "newchat.send".
                if (action.equals("android.intent.action.SEND"))
                {
                    showWine = true;
                }
                sendMode = 0;
                // Unlike the multiple-stream path, a single SEND reads "forward_image" from its
                // own extras.
                forwardImage = sendExtras.getBoolean("forward_image", false);
                if (sendExtras.containsKey("android.intent.extra.STREAM"))
                {
                    Uri uri = (Uri)sendExtras.getParcelable("android.intent.extra.STREAM");
                    if (uri != null)
                    {
                        String authority = uri.getAuthority();
                        if (authority != null && "media".equals(authority))
                        {
                            uri = FileUtils.resolveFileUri(this.activity, uri);
                        }
                        String type = intent.getType();
                        if (uri == null || isAppPrivateFile(uri))
                        {
                            uri = null;
                        } else
                        if (type != null)
                        {
                            if (type.startsWith("image/") || uri.toString().startsWith(IMAGES_CONTENT_URI))
                            {
                                attachImage(uri);
                                dataType = "image";
                            } else
                            {
                                attachFile(uri);
                                resolveDataType(uri, sendExtras);
                            }
                        } else
                        {
                            resolveDataType(uri, sendExtras);
                        }
                    }
                    if (forwardImage)
                    {
                        forwardImageUri = uri;
                    }
                    streamUri = uri;
                }
                if (sendExtras.containsKey("android.intent.extra.TEXT"))
                {
                    String text = sendExtras.getString("android.intent.extra.TEXT");
                    if (forwardResult == null)
                    {
                        forwardResult = new MessageForwarder.ForwardResult("");
                    }
                    forwardResult.text = text;
                }
            }
        }
        // The tip counter is kept as a string preference, so the tip appears at most three times.
        // For example, a stored "2" shows the tip and stores "3", and the next visit shows
        // nothing.
        if (isFav && recipientNumbers != null && recipientNumbers.length > 0)
        {
            int shownCount = Integer.parseInt(AppContext.getPreference("tip_remove_for_contact_select", "0"));
            if (shownCount < 3)
            {
                showRemoveTip = true;
                shownCount++;
                AppContext.putPreference("tip_remove_for_contact_select", String.valueOf(shownCount));
            }
        }
        photoLoader = new ContactPhotoLoader(this.activity, R.drawable.default_portrait);
        selection = new RecipientList();
    }

    /**
     * Returns true only for "file" or scheme-less URIs whose canonical path is the app's data
     * directory or lies under it. Canonicalising resolves ".." segments and links before the
     * prefix test. Adding the separator stops a sibling directory whose name merely starts with
     * the data directory's name from matching. A path that cannot be canonicalised is treated as
     * private.
     */
    private boolean isAppPrivateFile(Uri uri)
    {
        if (uri == null)
        {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equals(scheme))
        {
            return false;
        }
        String path = uri.getPath();
        String dataDir = activity.getApplicationInfo().dataDir;
        if (path == null || dataDir == null)
        {
            return false;
        }
        try
        {
            String canonical = new File(path).getCanonicalPath();
            String base = new File(dataDir).getCanonicalPath();
            return canonical.equals(base) || canonical.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return true;
        }
    }

    /**
     * `&&` binds tighter than `||`. So any stream counts as content, and text counts only when it
     * is non-empty.
     */
    private boolean hasContent()
    {
        return streamUri != null || forwardResult != null && forwardResult.text != null && forwardResult.text.length() > 0;
    }

    /**
     * An explicit "data_type" extra wins. Otherwise the file category decides: category 3 gives
     * "image", category 1 gives "audio" only for an ".amr" path, and everything else gives "file".
     * For example, "voice.mp3" in category 1 becomes "file".
     */
    private void resolveDataType(Uri uri, Bundle bundle)
    {
        String type = bundle.getString("data_type");
        if (type == null)
        {
            int category = FileUtils.getFileCategory(new File(uri.getPath()));
            if (category == 3)
            {
                type = "image";
            } else
            if (category == 1 && uri.getPath().endsWith(".amr"))
            {
                type = "audio";
            } else
            {
                type = "file";
            }
        }
        dataType = type;
    }

    /**
     * A thrown exception and a null record are handled the same way. Both show the
     * unsupported-format toast and leave `forwardResult` untouched. On success the record replaces
     * any earlier attachment.
     */
    private void attachImage(Uri uri)
    {
        AttachmentRecord attachmentrecord;
        try
        {
            attachmentrecord = AttachmentHelper.createImageAttachmentFromUri(activity, uri);
        }
        catch (AttachmentException e)
        {
            e.printStackTrace();
            attachmentrecord = null;
        }
        if (attachmentrecord == null)
        {
            Toast.makeText(activity, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
        } else
        {
            if (forwardResult == null)
            {
                forwardResult = new MessageForwarder.ForwardResult("");
            }
            forwardResult.attachment = attachmentrecord;
        }
    }

    /**
     * The record is named ":<current millis>:<path>", and the file size is cut down to an int.
     * Media URIs are resolved again here, so a caller may pass either form.
     */
    private void attachFile(Uri uri)
    {
        if (uri == null)
        {
            return;
        }
        if ("media".equals(uri.getAuthority()))
        {
            uri = FileUtils.resolveFileUri(activity, uri);
        }
        if (uri != null)
        {
            String path = uri.getPath();
            int size = (int)FileUtils2.getFileSize(path);
            AttachmentRecord attachmentrecord;
            try
            {
                attachmentrecord = AttachmentHelper.createUnknownFileAttachmentByName(activity, size, ":" + System.currentTimeMillis() + ":" + path);
            }
            catch (AttachmentException e)
            {
                e.printStackTrace();
                attachmentrecord = null;
            }
            if (attachmentrecord == null)
            {
                Toast.makeText(activity, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
            } else
            {
                if (forwardResult == null)
                {
                    forwardResult = new MessageForwarder.ForwardResult("");
                }
                forwardResult.attachment = attachmentrecord;
            }
        }
    }

    /**
     * In single-choice mode the result bar is hidden, because each pick finishes at once in
     * `toggleContact`. Otherwise the bar gets the chip click handler, a confirm button that runs
     * `finishWithRecipients`, and the cap.
     */
    public final void bindResultView(final ContactSelectResultView resultView)
    {
        if (isSingle)
        {
            resultView.setVisibility(View.GONE);
        } else
        {
            resultView.bind(photoLoader, new SelectedContactView.OnContactClickListener() {

                @Override
                public final void onClick(View view, Recipients recipients)
                {
                    if (selectedView != null && selectedView == view)
                    {
                        // As in `toggleContact`, the list is refreshed only when `removeRecipient`
                        // returns 0. Other return values leave the list as it is.
                        if (selection.removeRecipient(recipients.getDisplayName(), recipients.getNumber()) == 0)
                        {
                            onRefresh();
                        }
                    } else
                    {
                        if (selectedView != null)
                        {
                            View deleteView = selectedView.findViewById(R.id.delete);
                            if (deleteView != null)
                            {
                                deleteView.setVisibility(View.GONE);
                            }
                        }
                        selectedView = view;
                        View deleteView = selectedView.findViewById(R.id.delete);
                        if (deleteView != null)
                        {
                            deleteView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (tipPopup != null && tipPopup.isShowing())
                    {
                        tipPopup.dismiss();
                        tipPopup = null;
                    }
                }
            }, new View.OnClickListener() {

                @Override
                public final void onClick(View view)
                {
                    finishWithRecipients();
                }
            }, maxCount);
        }
        // The tip is posted one second later so the bar has been laid out. The window-token check
        // skips it if the bar is no longer attached.
        if (showRemoveTip)
        {
            (new Handler()).postDelayed(new Runnable() {

                @Override
                public final void run()
                {
                    if (resultView != null && resultView.getWindowToken() != null)
                    {
                        TextView textview = (TextView)LayoutInflater.from(activity).inflate(R.layout.view_tab_inbox_tip, null);
                        textview.setBackgroundResource(R.drawable.bubble_bg_sw);
                        textview.setText(R.string.fav_contacts_remove_tip);
                        tipPopup = new PopupWindow(textview, -2, -2);
                        textview.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public final void onClick(View view)
                            {
                                if (tipPopup != null && tipPopup.isShowing())
                                {
                                    tipPopup.dismiss();
                                    tipPopup = null;
                                }
                            }
                        });
                        // The tip is placed with gravity 51 (`Gravity.TOP | Gravity.LEFT`) at the
                        // bar's left edge, a quarter of the bar's height below a point 51dp above
                        // its top. For example, a height of 200, a window y of 1000 and a density
                        // of 2 give 50 + (1000 − 102) = 948.
                        int offsetY = resultView.getHeight() * 1 / 4;
                        int tipHeight = (int)(51.0F * activity.getResources().getDisplayMetrics().density);
                        int location[] = new int[2];
                        resultView.getLocationInWindow(location);
                        tipPopup.showAtLocation(resultView, 51, location[0] + 0, offsetY + (location[1] - tipHeight));
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Releases the photo loader created in the constructor. Call it when the screen goes away.
     */
    protected final void recycleLoader()
    {
        if (photoLoader != null)
        {
            photoLoader.release();
        }
    }

    public final RecipientList getSelection()
    {
        return selection;
    }

    /**
     * Selects the preset numbers found in the cursor, using column 1 as the id, 2 as the name and
     * 3 as the number. It returns the position of the first match, -1 when none match, or 0 when
     * there is nothing to match. For example, preset [B, D] against rows A, B, C, D selects B and
     * D, stops after D, and returns 1.
     */
    public final int selectFromCursor(Cursor cursor)
    {
        int firstPosition = -1;
        int result = 0;
        if (preselectedNumbers != null && preselectedNumbers.length > 0 && cursor != null)
        {
            ArrayList<String> pending = new ArrayList<String>();
            for (String number : preselectedNumbers)
            {
                pending.add(number);
            }
            cursor.moveToPosition(-1);
            boolean found = false;
            while (true)
            {
                if (!cursor.moveToNext())
                {
                    result = firstPosition;
                    break;
                }
                String number = cursor.getString(3);
                int size = pending.size();
                for (int k = 0; k < size; k++)
                {
                    if (!number.equals(pending.get(k)))
                    {
                        continue;
                    }
                    if (!found)
                    {
                        firstPosition = cursor.getPosition();
                        found = true;
                    }
                    String name = cursor.getString(2);
                    long id = cursor.getLong(1);
                    selection.addRecipient(name, number, id);
                    // Each pending number is removed once it is matched. So a number repeated in
                    // the cursor is added once for each time it appears in the preset list, and no
                    // more.
                    pending.remove(k);
                    break;
                }
                if (pending.isEmpty())
                {
                    result = firstPosition;
                    break;
                }
            }
            if (found)
            {
                onRefresh();
            }
            return result;
        }
        return result;
    }

    /**
     * Adds every row as a recipient, using the same column layout as `selectFromCursor`, and then
     * refreshes once at the end. An empty or null cursor changes nothing.
     */
    public final void loadFromCursor(Cursor cursor)
    {
        if (cursor == null)
        {
            return;
        }
        if (cursor.getCount() == 0)
        {
            return;
        }
        for (cursor.moveToPosition(-1); cursor.moveToNext(); selection.addRecipient(cursor.getString(2), cursor.getString(3), cursor.getLong(1))) { }
        onRefresh();
    }

    public final void clearSelection()
    {
        selection.clear();
        onRefresh();
    }

    /**
     * `j` stays -1 when the cap blocks an addition, so no refresh happens. In favourites mode the
     * cap check returns before anything else. In single-choice mode the screen finishes even if
     * the addition was refused.
     */
    public final void toggleContact(String name, String number, long id, Rect rect)
    {
        int j = -1;
        boolean flag;
        if (!selection.containsRecipient(name, number))
        {
            if (isFav && selection.size() >= maxCount)
            {
                Toast.makeText(activity, R.string.contacts_fav_exceed_limit_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            // `size > maxCount - 1` is the same as `size >= maxCount`. For example, with a cap of
            // 5 and 5 already chosen, the toast shows and nothing is added.
            if (maxCount > 0 && selection.size() > maxCount - 1)
            {
                Toast.makeText(activity, R.string.muc_select_contact_fulled, Toast.LENGTH_SHORT).show();
                flag = false;
            } else
            {
                flag = true;
            }
            if (flag)
            {
                j = selection.addRecipientWithRect(name, number, id, rect);
            }
        } else
        {
            j = selection.removeRecipient(name, number);
        }
        if (isSingle)
        {
            finishWithRecipients();
            return;
        }
        if (j == 0)
        {
            onRefresh();
        }
    }

    /**
     * The branches are checked in this order: batch invite, then receiver validation when coming
     * from Qp, then sending to a new chat, and otherwise returning the selection to the caller as
     * RESULT_OK.
     */
    private void finishWithRecipients()
    {
        int index = 0;
        RecipientList recipientlist = selection;
        if (recipientlist == null)
        {
            return;
        }
        if (isBatchInvite)
        {
            // The display-name array is used as the number list, and each entry is split by
            // whether it appears in the runoff user list.
            String numbers[] = recipientlist.getDisplayNames();
            ArrayList<String> runoffNumbers = new ArrayList<String>();
            ArrayList<String> otherNumbers = new ArrayList<String>();
            ArrayList<String> runoffUsers = ContactManager.getRunoffUsers();
            for (int k = 0; k < numbers.length; k++)
            {
                String number = numbers[k];
                if (runoffUsers.contains(number))
                {
                    runoffNumbers.add(number);
                } else
                {
                    otherNumbers.add(number);
                }
            }

            int sim = DualSimManager.getInstance(activity).getDefaultSim();
            String inviteMessage = InviteHelper.getInviteMessage(activity);
            String otherArray[] = new String[otherNumbers.size()];
            otherNumbers.toArray(otherArray);
            // For the money-tree invite, runoff numbers come first, then the rest. Two or more
            // open a group chat whose main address comes from `indexOfAddress`. A single number
            // opens a one-to-one chat.
            if (inviteForMoneyTree)
            {
                ConversationInfo conversationinfo = new ConversationInfo();
                ArrayList<String> allNumbers = new ArrayList<String>();
                for (int k = 0; k < runoffNumbers.size(); k++)
                {
                    allNumbers.add(runoffNumbers.get(k));
                }

                for (int k = 0; k < otherNumbers.size(); k++)
                {
                    allNumbers.add(otherNumbers.get(k));
                }

                if (allNumbers.size() <= 0)
                {
                    // An empty selection returns here, before the delayed finish below, so the
                    // screen stays open.
                    return;
                }
                int size = allNumbers.size();
                if (size > 1)
                {
                    String allArray[] = listToArray(allNumbers);
                    if (allArray.length > 1)
                    {
                        conversationinfo.recipients = allArray;
                        int selected = MessageSender.getInstance().indexOfAddress(allArray);
                        conversationinfo.address = allArray[selected];
                        conversationinfo.resolveDisplayName(activity, allArray[selected]);
                        Intent intent = new Intent(activity, GroupChatActivity.class);
                        intent.putExtra("invite_for_money_tree", true);
                        intent.putExtra("invite_content_for_money_tree", inviteContentForMoneyTree);
                        intent.putExtra("item", conversationinfo);
                        intent.putExtra("entrance", 0);
                        activity.startActivity(intent);
                    }
                } else
                if (size == 1)
                {
                    conversationinfo.address = allNumbers.get(0);
                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.putExtra("item", conversationinfo);
                    intent.putExtra("invite_for_money_tree", true);
                    intent.putExtra("invite_content_for_money_tree", inviteContentForMoneyTree);
                    activity.startActivity(intent);
                }
            } else
            if (isExchangeCard)
            {
                // The exchange-card screen receives only the numbers that are not in the runoff
                // list.
                Intent intent = new Intent(activity, WineExchangeCard.class);
                intent.putExtra("mobile_list", otherArray);
                activity.startActivity(intent);
            } else
            if (isAddBlackList)
            {
                Bundle bundle = new Bundle();
                // getDisplayNames gives each recipient's label or number, so "recipients_numbers"
                // holds the numbers and "recipients_names" the names.
                bundle.putStringArray("recipients_numbers", recipientlist.getDisplayNames());
                bundle.putStringArray("recipients_names", recipientlist.getNames());
                bundle.putParcelableArrayList("recipients", recipientlist);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                activity.setResult(-1, intent);
            } else
            {
                // The invite type depends only on `inviteForSpecial`. The two groups are sent
                // separately, each with its own message and on the default SIM.
                String inviteType = "9";
                if (inviteForSpecial != null)
                {
                    inviteType = "10";
                }
                if (otherArray.length > 0)
                {
                    InviteHelper.sendInviteToNumbers(activity, otherArray, sim, inviteMessage, inviteType);
                }
                String runoffMessage = InviteHelper.getRunoffInviteMessage(activity);
                String runoffArray[] = new String[runoffNumbers.size()];
                runoffNumbers.toArray(runoffArray);
                if (runoffArray.length > 0)
                {
                    InviteHelper.sendInviteToNumbers(activity, runoffArray, sim, runoffMessage, inviteType);
                }
                ArchiveHelper.showToast(activity, R.string.invite_success_msg);
            }
            (new Handler()).postDelayed(new Runnable() {

                @Override
                public final void run()
                {
                    activity.finish();
                }
            }, 1000L);
            return;
        }
        // When the Qp receivers fail validation, a dialog shows one of two fixed messages, chosen
        // by whether more than one number was selected. The screen stays open so the selection can
        // be changed.
        if (fromQp && !SendMoneyHelper.areValidReceivers(recipientlist.getDisplayNames()))
        {
            String s5;
            if (recipientlist.getDisplayNames().length > 1)
            {
                s5 = "\u9009\u7684\u53f7\u7801\u6709\u4e0d\u80fd\u53d1\u949e\u7968\u7684";
            } else
            {
                s5 = "\u9009\u7684\u53f7\u7801\u4e0d\u80fd\u53d1\u949e\u7968";
            }
            (new WineAlertDialog.Builder(activity)).setTitleResId(R.string.qp_tip).setMessage(s5).setPositiveButton(R.string.qp_sure, null).create().show();
        } else
        if (isNewChat)
        {
            final String to[] = recipientlist.getDisplayNames();
            // A money note is shared directly and takes priority over every other content path.
            if (moneyMsgRecord != null)
            {
                SendMoneyHelper.shareMoneyNote(activity, moneyMsgRecord, to);
            } else
            if (sendMode == 4)
            {
                // Only the first recipient is checked against this address before an MMS is
                // allowed.
                if (to[0].contains("krobot_001"))
                {
                    Toast.makeText(activity, R.string.mms_send_to_secretary, Toast.LENGTH_SHORT).show();
                } else
                {
                    final PduPersister sender = mmsSender;
                    final MmsSession mms = forwardResult.mmsMessage;
                    final SendReq sendrequest = new SendReq();
                    MessageForwarder.addMmsRecipients(sendrequest, to, "");
                    // The message is prepared on the calling thread, and only the send itself runs
                    // on the new thread. The chat then opens on the address chosen by
                    // `indexOfAddress` for groups, or on the first address otherwise.
                    mms.prepareForSend();
                    (new Thread(new Runnable() {

                        @Override
                        public final void run()
                        {
                            MessageForwarder.sendMmsMessage(activity, to, null, sender, mms, sendrequest);
                        }
                    })).start();
                    Toast.makeText(activity, R.string.mms_sending_notification, Toast.LENGTH_SHORT).show();
                    ConversationInfo conversationinfo = new ConversationInfo();
                    if (to.length > 1)
                    {
                        conversationinfo.recipients = to;
                        index = MessageSender.getInstance().indexOfAddress(to);
                    }
                    conversationinfo.address = to[index];
                    conversationinfo.displayName = selection.get(index).getDisplayName();
                    conversationinfo.resolveDisplayName(activity, to[index]);
                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("item", conversationinfo);
                    activity.startActivity(intent);
                    activity.finish();
                }
            } else
            if (sendMode != -1
                    && (!(forwardResult != null && !TextUtils.isEmpty(forwardResult.text) && (msgIds == null || msgIds.isEmpty())) || !usePreviewText)
                    && wineResource == null)
            {
                needsConversion = false;
                // With several recipients, the dialog's answer decides `needsConversion` before
                // the send is built.
                if (to.length > 1)
                {
                    (new YNAlertDialog.Builder(activity)).setTitle(R.string.info).setMessage(R.string.group_take_recipients_dialog_message).setPositiveButton(R.string.group_take_recipients_dialog_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialoginterface, int which)
                        {
                            needsConversion = true;
                            prepareAndSend(to);
                        }
                    }).setNegativeButton(R.string.group_take_recipients_dialog_no, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialoginterface, int which)
                        {
                            needsConversion = false;
                            prepareAndSend(to);
                        }
                    }).show();
                } else
                {
                    prepareAndSend(to);
                }
            } else
            {
                // The message is built synchronously here, and the chat opens at once.
                prepareSendItem(to);
                openChat();
            }
        } else
        {
            Bundle bundle = new Bundle();
            bundle.putStringArray("recipients_numbers", recipientlist.getDisplayNames());
            bundle.putStringArray("recipients_names", recipientlist.getNames());
            bundle.putParcelableArrayList("recipients", recipientlist);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            activity.setResult(-1, intent);
            activity.finish();
        }
    }

    /**
     * Builds the message off the UI thread, since attachment records may be created there. It then
     * checks the result back on the UI thread. The screen is cancelled when there is no
     * conversation, when there is no message and no image list, or when a message has no
     * attachment, no body and no list.
     */
    private void prepareAndSend(final String to[])
    {
        (new Thread() {

            @Override
            public final void run()
            {
                prepareSendItem(to);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run()
                    {
                        pendingAttachments = false;
                        if (conversation == null)
                        {
                            finishCanceled();
                        } else
                        {
                            if (messageObject == null)
                            {
                                if (imageUris == null)
                                {
                                    finishCanceled();
                                    return;
                                }
                            } else
                            if (messageObject.getAttachment() == null)
                            {
                                // A stream that produced no attachment gets a toast, but a message
                                // with a body is still opened.
                                if (streamUri != null)
                                {
                                    Toast.makeText(activity, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
                                }
                                if (TextUtils.isEmpty(messageObject.getBody()))
                                {
                                    if (messageObjectList == null || messageObjectList.isEmpty())
                                    {
                                        finishCanceled();
                                        return;
                                    }
                                    pendingAttachments = true;
                                }
                            }
                            openChat();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Finishes with RESULT_CANCELED (0). The selected numbers and names go back with it when there
     * are any.
     */
    private void finishCanceled()
    {
        RecipientList recipientlist = selection;
        if (!recipientlist.isEmpty())
        {
            Bundle bundle = new Bundle();
            bundle.putStringArray("recipients_numbers", recipientlist.getDisplayNames());
            bundle.putStringArray("recipients_names", recipientlist.getNames());
            Intent intent = new Intent();
            intent.putExtras(bundle);
            activity.setResult(0, intent);
        } else
        {
            activity.setResult(0);
        }
        activity.finish();
    }

    /**
     * Opens a group chat when more than one recipient is selected, and a one-to-one chat
     * otherwise. The content goes along as extras. The picker then finishes.
     */
    private void openChat()
    {
        if (conversation == null)
        {
            return;
        }
        int size = selection.size();
        Intent intent;
        if (size > 1)
        {
            intent = new Intent(activity, GroupChatActivity.class);
        } else
        {
            intent = new Intent(activity, ChatActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("item", conversation);
        if (wineResource != null)
        {
            intent.putExtra("wine_resource", wineResource);
        }
        if (messageObject != null)
        {
            String body = messageObject.getBody();
            if (wineResource != null)
            {
                usePreviewText = false;
                Activity context = activity;
                WineResource resource = wineResource;
                MessageObject messageobject = messageObject;
                // Only type 3 wine resources become attachments. A cached video file is attached
                // with its server URL. If there is no cache, or the record fails, a new record
                // named under the downloads directory is stored with the fixed subject.
                if (resource.type != 2 && resource.type == 3)
                {
                    File file = MediaFileUtils.getVideoCacheFile(context, resource.contentUrl);
                    AttachmentRecord attachmentrecord;
                    if (file.exists())
                    {
                        String absolutePath = file.getAbsolutePath();
                        int fileSize = (int)FileUtils2.getFileSize(absolutePath);
                        try
                        {
                            attachmentrecord = AttachmentHelper.createUnknownFileAttachmentByName(context, fileSize, ":" + System.currentTimeMillis() + ":" + absolutePath);
                        }
                        catch (AttachmentException e)
                        {
                            e.printStackTrace();
                            attachmentrecord = null;
                        }
                    } else
                    {
                        attachmentrecord = null;
                    }
                    if (attachmentrecord == null)
                    {
                        attachmentrecord = new AttachmentRecord();
                        attachmentrecord.setMimeType("file/unknown");
                        attachmentrecord.setServerUrl(resource.contentUrl);
                        attachmentrecord.setFilename(":" + System.currentTimeMillis() + ":" + AttachmentPaths.downloadsDirAlt + "/" + MediaFileUtils.getFileNameFromUrl(resource.contentUrl));
                        AttachmentDao.insert(context, attachmentrecord);
                        messageobject.setSubject("111111");
                    } else
                    {
                        attachmentrecord.setServerUrl(resource.contentUrl);
                        AttachmentDao.update(context, attachmentrecord);
                        messageobject.setSubject(attachmentrecord.getFilename());
                    }
                    messageobject.setAttachment(attachmentrecord);
                }
            }
            // Preview text is used only for plain text with no attachment and no list. Feed
            // content is wrapped in the feed forward format with the conversation's display name.
            // Otherwise the message object is passed on when it has a body or an attachment.
            if (usePreviewText && !TextUtils.isEmpty(body) && messageObject.getAttachment() == null && (messageObjectList == null || messageObjectList.isEmpty()))
            {
                intent.putExtra("preview_text", isFeed ? activity.getString(R.string.feed_notify_forward_string, conversation.displayName, FeedMessage.formatFeedText(body)) : body);
            } else
            if (!TextUtils.isEmpty(body) || messageObject.getAttachment() != null)
            {
                intent.putExtra("messageobject", messageObject);
            }
        }
        if (messageObjectList != null && !messageObjectList.isEmpty())
        {
            intent.putExtra("message_object_list", messageObjectList);
        }
        if (imageUris != null && !imageUris.isEmpty())
        {
            intent.putParcelableArrayListExtra("uri_arraylist", imageUris);
        }
        activity.startActivity(intent);
        // `size` is the number of selected recipients, so each event records how many people
        // received the send-select content. The type-specific event is logged only when the
        // message carries an attachment.
        if (sendMode == 3)
        {
            if (packageName == null)
            {
                QidianTaskHelper.dispatchTask(activity.getApplicationContext(), "12", true);
            }
            EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_click_s", packageName, size);
            if (messageObject.getAttachment() != null)
            {
                if ("image".equals(dataType))
                {
                    EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_s_image", packageName, size);
                } else
                if ("audio".equals(dataType))
                {
                    EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_s_audio", packageName, size);
                } else
                if ("file".equals(dataType))
                {
                    EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_s_file", packageName, size);
                }
            }
            activity.setResult(-1);
        }
        activity.finish();
    }

    /**
     * Picks the main address (the first, or `indexOfAddress` for groups). A message is built only
     * when the mode is not -1 and `forwardResult` exists. Mode 2 fills the list, mode 3 builds an
     * attachment from the stream, and modes 0 and 1 reuse the attachment held by `forwardResult`.
     */
    private void prepareSendItem(String to[])
    {
        ConversationInfo conversationinfo = new ConversationInfo();
        int j;
        if (to.length > 1)
        {
            conversationinfo.recipients = to;
            conversationinfo.isGroup = true;
            j = MessageSender.getInstance().indexOfAddress(to);
        } else
        {
            j = 0;
        }
        conversationinfo.address = to[j];
        conversationinfo.displayName = selection.get(j).getDisplayName();
        conversationinfo.resolveDisplayName(activity, to[j]);
        if (sendMode != -1 && forwardResult != null)
        {
            String text = forwardResult.text;
            MessageObject messageobject = new MessageObject();
            messageobject.setAddress(to[j]);
            messageobject.setGroupAddresses(to);
            messageobject.setBody(text);
            messageobject.setRead(true);
            messageobject.setGroup(to.length > 1);
            messageobject.setDate(Long.valueOf(System.currentTimeMillis()));
            messageobject.setSecretary(false);
            switch (sendMode)
            {
            case 0:
            case 1:
                if (forwardResult.attachment != null)
                {
                    messageobject.setSubject(forwardResult.attachment.getFilename());
                    messageobject.setAttachment(forwardResult.attachment);
                }
                break;

            case 2:
                if (messageObjectList == null)
                {
                    messageObjectList = new ArrayList<MessageObject>();
                }
                // The list is rebuilt on each call. Messages whose content cannot be filled in are
                // skipped without notice. A null msgIds leaves the list empty.
                messageObjectList.clear();
                for (int k = 0; msgIds != null && k < msgIds.size(); k++)
                {
                    // Each forwarded message starts as a copy of the shared template, so all of
                    // them keep the same recipients, date and flags.
                    MessageObject messageobject1 = messageobject.copy();
                    if (MessageForwarder.fillForwardContent(activity, messageobject1, msgIds.get(k)))
                    {
                        if (messageobject1.getAttachment() != null)
                        {
                            messageobject1.setSubject(messageobject1.getAttachment().getFilename());
                            ChatHelper.bindAttachment(messageobject1.getAttachment(), messageobject1);
                        }
                        if (needsConversion)
                        {
                            messageobject1.normalizeSubject();
                        }
                        messageObjectList.add(messageobject1);
                    }
                }

                break;

            case 3:
                AttachmentRecord attachmentrecord = null;
                if (streamUri != null)
                {
                    if ("image".equals(dataType))
                    {
                        attachmentrecord = SendSelectActivity.createImageAttachment(activity, streamUri);
                    } else
                    if ("audio".equals(dataType))
                    {
                        // The audio duration comes from the launching Intent's "play_duration"
                        // extra, which defaults to 0 when it is absent.
                        int duration = activity.getIntent().getExtras().getInt("play_duration");
                        attachmentrecord = SendSelectActivity.createAudioAttachment(activity, duration, streamUri);
                    } else
                    {
                        attachmentrecord = SendSelectActivity.createFileAttachment(activity, streamUri);
                    }
                }
                if (attachmentrecord != null)
                {
                    messageobject.setSubject(attachmentrecord.getFilename());
                    messageobject.setAttachment(attachmentrecord);
                    // Any "attachment_sms_text" extra is stored as the attachment's tag.
                    String smsText = activity.getIntent().getExtras().getString("attachment_sms_text");
                    if (!TextUtils.isEmpty(smsText))
                    {
                        attachmentrecord.setTag(smsText);
                    }
                }
                break;

            default:
                break;
            }
            if (needsConversion)
            {
                messageobject.normalizeSubject();
            }
            messageObject = messageobject;
        }
        conversation = conversationinfo;
    }

    /**
     * Returns false in MMS forward mode so the caller can handle the room itself. Otherwise it
     * returns true at once. With contacts already chosen, the room opens only after confirmation.
     */
    public final boolean chooseMucRoom(final RoomItem room)
    {
        if (sendMode == 4)
        {
            return false;
        }
        if (selection.size() > 0)
        {
            (new YNAlertDialog.Builder(activity)).setTitle(R.string.operation_title).setMessage(activity.getString(R.string.contact_select_muc_dialog_message)).setPositiveButton(R.string.contact_select_muc_dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    openMucChat(room);
                }
            }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    dialoginterface.cancel();
                }
            }).create().show();
        } else
        {
            openMucChat(room);
        }
        return true;
    }

    /**
     * Always returns true. With contacts already chosen, the feed publish waits for confirmation.
     */
    public final boolean confirmWineSend()
    {
        if (selection.size() > 0)
        {
            (new YNAlertDialog.Builder(activity)).setTitle(R.string.operation_title).setMessage(activity.getString(R.string.contact_select_wine_dialog_message)).setPositiveButton(R.string.contact_select_muc_dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    publishToFeed();
                }
            }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    dialoginterface.cancel();
                }
            }).create().show();
        } else
        {
            publishToFeed();
        }
        return true;
    }

    /**
     * Passes the stored content on to the new room chat as extras. Text goes as "sms_body" only
     * when there is no stream or image with it. A forwarded image takes precedence over
     * `streamUri`. The send-select events are logged with a count of 1.
     */
    private void openMucChat(RoomItem roomitem)
    {
        if (moneyMsgRecord != null)
        {
            SendMoneyHelper.shareMoneyNoteToRoom(activity, moneyMsgRecord, roomitem);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("room", roomitem);
        Intent intent = new Intent(activity, NewMucChatActivity.class);
        intent.putExtra("_id", forwardMessageId);
        if (forwardMessageId == -1L && forwardResult != null && !TextUtils.isEmpty(forwardResult.text))
        {
            if (streamUri == null && forwardImageUri == null && imageUris == null)
            {
                intent.putExtra("sms_body", forwardResult.text);
            } else
            {
                intent.putExtra("android.intent.extra.TEXT", forwardResult.text);
            }
        }
        intent.putExtra("forward_message_name", forwardMessageName);
        if (msgIds != null && !msgIds.isEmpty())
        {
            intent.putExtra("msg_ids", msgIds);
        }
        if (forwardImage && forwardImageUri != null)
        {
            intent.putExtra("forward_image", forwardImage);
            intent.putExtra("android.intent.extra.STREAM", forwardImageUri);
        } else
        if (streamUri != null)
        {
            intent.putExtra("android.intent.extra.STREAM", streamUri);
            intent.putExtra("data_type", dataType);
        }
        if (imageUris != null && !imageUris.isEmpty())
        {
            intent.putParcelableArrayListExtra("uri_arraylist", imageUris);
        }
        intent.putExtras(bundle);
        if (wineResource != null)
        {
            intent.putExtra("wine_resource", wineResource);
        }
        activity.startActivity(intent);
        if (sendMode == 3)
        {
            if (packageName == null)
            {
                QidianTaskHelper.dispatchTask(activity.getApplicationContext(), "12", true);
            }
            EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_click_s", packageName, 1);
            if ("image".equals(dataType))
            {
                EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_s_image", packageName, 1);
            } else
            if ("audio".equals(dataType))
            {
                EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_s_audio", packageName, 1);
            } else
            if ("file".equals(dataType))
            {
                EventLogger.logEvent(activity.getApplicationContext(), "p_into_ss_s_file", packageName, 1);
            }
            activity.setResult(-1);
        }
        activity.finish();
    }

    /**
     * In favourites mode the save button is enabled after each refresh, but only when a listener
     * is present.
     */
    @Override
    public final void onRefresh()
    {
        if (listener != null)
        {
            listener.onRefresh();
            if (isFav)
            {
                activity.findViewById(R.id.saveBtn).setEnabled(true);
            }
        }
    }

    /**
     * Opening the list also dismisses the remove tip.
     */
    @Override
    public final void onOpen()
    {
        if (listener != null)
        {
            listener.onOpen();
        }
        if (tipPopup != null && tipPopup.isShowing())
        {
            tipPopup.dismiss();
            tipPopup = null;
        }
    }

    @Override
    public final void onClose()
    {
        if (listener != null)
        {
            listener.onClose();
        }
    }

    @Override
    public final void onScrollStart()
    {
        if (listener != null)
        {
            listener.onScrollStart();
        }
    }

    @Override
    public final void onScrollEnd()
    {
        if (listener != null)
        {
            listener.onScrollEnd();
        }
    }

    @Override
    public final void onLoadingChanged(boolean flag)
    {
        if (listener != null)
        {
            listener.onLoadingChanged(flag);
        }
    }

    /**
     * Returns null for a null or empty list, and otherwise an array in the list's iteration order.
     */
    private static String[] listToArray(ArrayList<String> arraylist)
    {
        if (arraylist != null && arraylist.size() > 0)
        {
            String as[] = new String[arraylist.size()];
            int j = 0;
            for (Iterator<String> iterator = arraylist.iterator(); iterator.hasNext();)
            {
                as[j] = iterator.next();
                j++;
            }

            return as;
        } else
        {
            return null;
        }
    }

    /**
     * True when wine sharing was enabled and there is either no stream or an image stream.
     */
    public final boolean isWineShareable()
    {
        return showWine && (streamUri == null || dataType.equals("image"));
    }

    /**
     * Only the text, which may be null, and an image stream are passed on to publishing. Other
     * stream types are dropped.
     */
    public final void publishToFeed()
    {
        String text = null;
        if (forwardResult != null && forwardResult.text != null)
        {
            text = forwardResult.text;
        }
        Intent intent = new Intent(activity, PublishActivity.class);
        if (streamUri != null && "image".equals(dataType))
        {
            intent.setType("image/*");
            intent.putExtra("android.intent.extra.STREAM", streamUri);
        }
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", text);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * True in favourites, reward-feed or batch-invite mode. A special invite counts through the
     * batch flag that the constructor set.
     */
    public final boolean isSpecialMode()
    {
        return isFav || fromRewardFeed || isBatchInvite;
    }
}
