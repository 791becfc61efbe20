/*
 * Hosts a new-conversation screen: a chat fragment in the main content area and a right panel
 * fragment that slides in over it through a LeftSlideLayout. On creation it either hands off to
 * YouniActivity or builds the fragments and seeds the chat input from the launching intent. That
 * seed can be a forwarded item, an SMS body, a cached SMS or stored MMS picked by id, or content
 * shared with a send action. Results from picker and capture activities come back through
 * onActivityResult, which first offers them to the chat fragment and otherwise turns them into
 * attachments, captions, contact text or a scheduled time. The public helpers drive the input view
 * and the slide panel, so they rely on onCreate having taken its setup branch.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.sd.android.mms.model.Slideshow;
import com.sd.mms.lib.data.MmsException;
import com.sd.mms.lib.data.pdu.MultimediaPdu;
import com.sd.mms.lib.data.pdu.PduStore;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.util.AttachmentTypeUtils;
import com.quararex.youni.chat.ChatFragment;
import com.quararex.youni.chat.LeftSlideLayout;
import com.quararex.youni.chat.RightFixWidthFrameLayout;
import com.quararex.youni.chat.RightPanelFragment;
import com.quararex.youni.data.cache.MessageCache;
import com.quararex.youni.inbox.BaseActivity;
import com.quararex.youni.inbox.InboxUtils;
import com.quararex.youni.mms.ui.MmsUiUtils;
import com.quararex.youni.modules.NewInputView;
import com.quararex.youni.modules.dialog.AlertDialogWrapper;
import com.quararex.youni.modules.forward.ForwardItem;
import com.quararex.youni.modules.message.MessageItem;
import com.quararex.youni.modules.selectfile.SelectFileUtils;
import com.quararex.youni.utils.FileUtils;

import java.io.File;

public class NewRecipientsActivity extends BaseActivity {

    /**
     * Log tag used for the picked text and URI debug lines in onActivityResult.
     */
    private static final String TAG = NewRecipientsActivity.class.getSimpleName();

    /**
     * Set in onCreate, either found by tag after recreation or newly added; nearly every method
     * here reaches the input view through it.
     */
    private ChatFragment chatFragment;

    /**
     * Found by tag or created like the chat fragment, and placed in the R.id.right container whose
     * measured width sets the slide distance.
     */
    private RightPanelFragment rightFragment;

    /**
     * Looked up only after the intent extras are handled in onCreate, so it is still null while
     * they are processed; back, toggle, open and close all act on it.
     */
    private LeftSlideLayout slideLayout;

    /**
     * Cleared when a result for request code 14 comes back; nothing in this class sets it to true.
     */
    public boolean recordingAudio = false;

    /**
     * Back closes an open side panel first. Only when the panel is closed does the chat fragment
     * get a chance to consume the press, and the default behaviour runs only if it declines.
     */
    @Override
    public void onBackPressed() {
        if (slideLayout.isOpen()) {
            slideLayout.close();
        } else {
            if (!chatFragment.handleBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When shouldOpenMain is true the activity finishes at once, and none of the fragment,
        // intent or layout setup below runs.
        if (InboxUtils.shouldOpenMain()) {
            startActivity(new Intent(this, YouniActivity.class));
            finish();
            // Applied right after finish so the exit uses these animations instead of the default
            // transition.
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        } else {
            setContentView(R.layout.activity_new_recipients);

            final FragmentManager fManager = getSupportFragmentManager();
            final FragmentTransaction ft = fManager.beginTransaction();
            // After a configuration change the fragment manager restores fragments itself, so
            // looking them up by class-name tag first avoids adding a second copy over the
            // restored one; a detached instance is reattached rather than replaced.
            chatFragment = (ChatFragment) fManager.findFragmentByTag(ChatFragment.class.getSimpleName());
            if (chatFragment == null) {
                chatFragment = ChatFragment.newInstance();
                ft.add(R.id.content, chatFragment, ChatFragment.class.getSimpleName());
            } else {
                if (chatFragment.isDetached()) {
                    ft.attach(chatFragment);
                }
            }
            rightFragment = (RightPanelFragment) fManager.findFragmentByTag(RightPanelFragment.class.getSimpleName());
            if (rightFragment == null) {
                rightFragment = RightPanelFragment.newInstance();
                ft.add(R.id.right, rightFragment, RightPanelFragment.class.getSimpleName());
            } else {
                if (rightFragment.isDetached()) {
                    ft.attach(rightFragment);
                }
            }
            // Both adds or attaches go in one transaction, committed before any extras are read.
            ft.commit();

            final Intent intent = getIntent();
            // Extras are checked in a fixed priority: a ForwardItem under "item", then "sms_body",
            // then a message id under "_id", then a share action. The first one present wins and
            // the rest are ignored.
            if (intent != null && intent.getExtras() != null) {
                final Bundle bundle = intent.getExtras();
                final ForwardItem forwardItem = (ForwardItem) bundle.get("item");
                if (forwardItem != null) {
                    // A ForwardItem with empty text leaves the input blank and does not fall
                    // through to the other extras.
                    if (!TextUtils.isEmpty(forwardItem.text)) {
                        chatFragment.getInputView().setInputText(forwardItem.text);
                    }
                } else {
                    final String text = bundle.getString("sms_body");
                    if (text != null) {
                        chatFragment.getInputView().setInputText(text);
                    } else {
                        // -1 is the default when "_id" is absent, so only a real id leads to a
                        // lookup; the "mms" flag picks the message cache or the PDU store.
                        final long id = bundle.getLong("_id", -1);
                        if (id != -1) {
                            if (!intent.getExtras().getBoolean("mms", false)) {
                                // The cache is keyed by the id as a decimal string; a miss leaves
                                // the input untouched.
                                final MessageItem message = MessageCache.getInstance().getMessage(Long
                                        .toString(id));
                                if (message != null) {
                                    String body = message.getBody();
                                    // Two copies are kept. displayText becomes the caption for
                                    // forwarded media, while body is what goes into the input for
                                    // text or unrecognised messages, and each branch below edits
                                    // only one of them.
                                    String displayText = message.getBody();

                                    if (!TextUtils.isEmpty(body)) {
                                        int pos1 = -1;
                                        int pos2 = -1;
                                        // pos1 and pos2 mark the span to cut; bExistYNUrl records
                                        // that the span is a leading bracketed link rather than a
                                        // NUL-delimited section.
                                        boolean bExistYNUrl = false;
                                        // Find a bracketed short link at the start of the text
                                        if (body.startsWith("[http://n.shortlink.example/")) {
                                            // Each prefix is matched at index 0, so pos1 is always
                                            // 1, and pos2 lands on the first closing bracket,
                                            // found directly or as one past a space-and-bracket
                                            // pair. Example: with "]" at index 29, pos1 is 1 and
                                            // pos2 is 29.
                                            pos1 = body.indexOf("[http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf("]");
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("[ http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("[ http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(" ]") + 1;
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("<http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("<http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(">");
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("< http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("< http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(" >") + 1;
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("{http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("{http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf("}");
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("{ http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("{ http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(" }") + 1;
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("(http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("(http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(")");
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("( http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("( http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(" )") + 1;
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("|http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("|http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(" |") + 1;
                                            bExistYNUrl = true;
                                        } else if (body.startsWith("| http://n.shortlink.example/")) {
                                            pos1 = body.indexOf("| http://n.shortlink.example/") + 1;
                                            pos2 = body.indexOf(" |") + 1;
                                            bExistYNUrl = true;
                                        } else {
                                            // Otherwise look for a section enclosed in NUL characters
                                            pos1 = body.indexOf(0);
                                            // indexOf(0) searches for the character with value 0;
                                            // if the text has none, both searches return -1 and
                                            // the check below rejects the span.
                                            pos2 = body.indexOf(0, pos1 + 1);
                                        }

                                        // Both ends must be found and in order; otherwise the body
                                        // stays whole and only the sender-name prefix may be
                                        // added.
                                        if (-1 != pos1 && -1 != pos2 && pos2 > pos1) {
                                            if (bExistYNUrl) {
                                                // Drops everything from the opening bracket through
                                                // the closing one. Example: for a body ending
                                                // "]Hi(1)" with "]" at 29, pos1 is 1, so
                                                // substring(0, 0) is empty and substring(30) gives
                                                // "Hi(1)".
                                                displayText = new StringBuilder(String.valueOf(body
                                                        .substring(0, pos1 - 1)))
                                                        .append(body.substring(pos2 + 1)).toString();
                                                // Text from the last "(" onward is trimmed: in
                                                // "Hi(1)" pos3 is 2, leaving "Hi". If "(" is the
                                                // first character the caption becomes empty, and
                                                // with no "(" it stays as it is.
                                                int pos3 = displayText.lastIndexOf("(");
                                                if (pos3 > 0) {
                                                    displayText = displayText.substring(0, pos3);
                                                } else {
                                                    if (-1 != pos3) {
                                                        displayText = "";
                                                    }
                                                }
                                            } else {
                                                // Removes the NUL-delimited section including both
                                                // NULs: "ab\0xy\0cd" has pos1 2 and pos2 5, giving
                                                // "ab" plus "cd". displayText keeps the unedited
                                                // text in this case.
                                                body = new StringBuilder(String.valueOf(body
                                                        .substring(0, pos1)))
                                                        .append(body.substring(pos2 + 1,
                                                                body.length())).toString();

                                                // When the intent names the original sender, the
                                                // body is tagged as "[name]" followed by the text.
                                                // This happens in the NUL case and the no-match
                                                // case, but not in the link case.
                                                final String forwardMessageName = intent
                                                        .getStringExtra("forward_message_name");
                                                if (!TextUtils.isEmpty(forwardMessageName)) {
                                                    body = "[" + forwardMessageName + "]" + body;
                                                }
                                            }
                                        } else {
                                            final String forwardMessageName = intent
                                                    .getStringExtra("forward_message_name");
                                            if (!TextUtils.isEmpty(forwardMessageName)) {
                                                body = "[" + forwardMessageName + "]" + body;
                                            }
                                        }
                                    }

                                    // The attachment type picks the forward method. Images, audio,
                                    // video and files get displayText as caption, while text
                                    // attachments, unrecognised types and messages with no
                                    // attachment put text into the input.
                                    final String path = message.getAttachmentPath();
                                    if (path != null) {
                                        if (AttachmentTypeUtils.isImage(path)) {
                                            chatFragment.forwardImage(path, displayText);
                                        } else if (AttachmentTypeUtils.isAudio(path)) {
                                            chatFragment.forwardAudio(path, displayText);
                                        } else if (AttachmentTypeUtils.isVideo(path)) {
                                            chatFragment.forwardVideo(path, displayText);
                                        } else if (AttachmentTypeUtils.isText(path)) {
                                            // Text attachments stored under the app's text
                                            // directory are read from disk and their content goes
                                            // into the input; text files elsewhere fall back to
                                            // the edited body.
                                            if (FileUtils.isInDir(path, AttachmentPaths.textDir)) {
                                                final String text2 = AttachmentTypeUtils
                                                        .readText(path);
                                                chatFragment.getInputView().setInputText(text2);
                                            } else {
                                                chatFragment.getInputView().setInputText(body);
                                            }
                                        } else if (AttachmentTypeUtils.isFile(path)) {
                                            chatFragment.forwardFile(path, displayText);
                                        } else {
                                            chatFragment.getInputView().setInputText(body);
                                        }
                                    } else {
                                        chatFragment.getInputView().setInputText(body);
                                    }
                                }
                            } else {
                                try {
                                    // The MMS is loaded from the PDU store using the id appended
                                    // to the content URI android.b.a_2.c.a.
                                    final Uri uri = ContentUris.withAppendedId(
                                            android.b.a_2.c.a, id);
                                    final MultimediaPdu mms = (MultimediaPdu) PduStore.getInstance(getApplicationContext())
                                            .load(uri);
                                    // A subject, when present, becomes the input text; the slides
                                    // are added separately below.
                                    if (mms.getSubject() != null) {
                                        chatFragment.getInputView().setInputText(mms.getSubject().getString());
                                    }
                                    Slideshow SdMmsMessage = Slideshow.fromBody(
                                            this,
                                            Slideshow.fromBody(this,
                                                    mms.getBody()).toBody(this));
                                    int firstVisiblePosition = MmsUiUtils
                                            .getFirstVisiblePosition(SdMmsMessage);
                                    // When the helper reports -1, the position becomes 0 so the
                                    // slideshow opens on its first slide.
                                    if (firstVisiblePosition == -1) {
                                        firstVisiblePosition = 0;
                                    }
                                    chatFragment.addSlideshow(firstVisiblePosition, SdMmsMessage);
                                } catch (final MmsException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            final Bundle extras = intent.getExtras();
                            if (extras != null) {
                                final String action = intent.getAction();
                                // The platform share action and the app's own "newchat.send"
                                // action are handled the same way.
                                if (Intent.ACTION_SEND.equals(action)
                                        || "com.quararex.youni.newchat.send".equals(action)) {
                                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                                        final Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                                        if (uri != null) {
                                            final String mimeType = intent.getType();
                                            // Without a MIME type the stream is ignored even when
                                            // the URI is present.
                                            if (mimeType != null) {
                                                // A stream counts as an image if its MIME type
                                                // starts with "image/" or its URI lies under the
                                                // external MediaStore images URI, so a gallery item
                                                // with a generic type still goes to addImage.
                                                // Everything else goes to addFile, both with an
                                                // empty caption.
                                                if (mimeType.startsWith("image/")
                                                        || uri
                                                                .toString()
                                                                .startsWith(
                                                                        MediaStore.Images.Media
                                                                                .getContentUri(
                                                                                        "external")
                                                                                .toString())) {
                                                    chatFragment.addImage(uri, "");
                                                } else {
                                                    chatFragment.addFile(uri, "");
                                                }
                                            }
                                        }
                                    }
                                    // Shared text is set after any attachment and replaces
                                    // whatever the input held.
                                    if (extras.containsKey(Intent.EXTRA_TEXT)) {
                                        final String text2 = extras.getString(Intent.EXTRA_TEXT);
                                        chatFragment.getInputView().setInputText(text2);
                                    }
                                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                                    // Sharing several items at once is not handled
                                }
                            }
                        }
                    }
                }
            }

            // The slide width is unknown until the right panel is measured, so it is computed in a
            // layout listener rather than here.
            slideLayout = (LeftSlideLayout) findViewById(R.id.slide_layout);
            final RightFixWidthFrameLayout rightLayout = (RightFixWidthFrameLayout) findViewById(R.id.right);
            // This Boolean tag is the run-once flag read by the listener; it must be set before
            // the first layout pass, or the cast there would fail.
            rightLayout.setTag(false);

            rightLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public final void onGlobalLayout() {
                            // The slide width is set only once, after the first layout pass
                            final boolean executed = (Boolean) rightLayout.getTag();
                            // Global layout fires on every layout pass, and flipping the tag on
                            // the first pass keeps later passes from changing the width. The slide
                            // distance is five sixths of the measured right panel: a width of 600
                            // px gives 500.
                            if (!executed) {
                                rightLayout.setTag(true);
                                slideLayout.setSlideWidth(rightLayout
                                        .getMeasuredWidth() * 5 / 6);
                            }
                        }
                    });
        }
    }

    /**
     * The lifecycle overrides from here to onDestroy add nothing beyond the superclass;
     * onNewIntent in particular does not rerun the extras handling from onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toggling calls open and close directly, whereas openSlideLayout and closeSlideLayout go
     * through setOpen.
     */
    public final void toggleSlideLayout() {
        if (slideLayout.isOpen()) {
            slideLayout.close();
        } else {
            slideLayout.open();
        }
    }

    /**
     * Results pass through four stages in order: the chat fragment, code-specific resets, panel
     * closing, and then either the bundle path for codes of 100 and above or the switch for lower
     * codes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        Uri uri;

        // The chat fragment sees every result first. When it reports the result handled, nothing
        // below runs, including the input reset and the panel closing.
        if (!chatFragment.handleActivityResult(requestCode, resultCode, data)) {
            // Code 14 clears recordingAudio, and codes 14 and 15 reset the input view after the
            // pick, whatever the result code, so a cancelled pick still restores the input.
            if (requestCode == 14) {
                recordingAudio = false;
            }
            if (requestCode == 15 || requestCode == 14) {
                chatFragment.getInputView().resetAfterPick();
            }
            // Any non-OK result stops here except for code 53, which goes on so its case can run
            // even when cancelled.
            if (requestCode != 53 && resultCode != Activity.RESULT_OK) {
                return;
            }

            // Given the return above, this closes an open panel for every result except a non-OK
            // one for code 53.
            if (resultCode == Activity.RESULT_OK
                    || requestCode != 53) {
                if (slideLayout.isOpen()) {
                    toggleSlideLayout();
                }
            }

            // The caption is cleared before each result is processed, so an earlier caption never
            // carries over to a new attachment.
            chatFragment.setCaption((String) null);

            // Codes of 100 and above come back with a Bundle describing the pick; lower codes are
            // matched one by one in the switch.
            if (requestCode >= 100) {
                // A null intent returns without calling onAttachmentPicked, while a null bundle
                // still calls it.
                if (data == null) {
                    return;
                }
                final Bundle extras = data.getExtras();
                if (extras == null) {
                    chatFragment.onAttachmentPicked();
                    return;
                }
                final String text = extras.getString(Intent.EXTRA_TEXT);
                uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                final String dataType = extras.getString("data_type");
                // getInt and getBoolean give 0 and false when the keys are missing, so the
                // duration and the text flag have defaults.
                final int duration = extras.getInt("play_duration");
                final boolean hasText = extras.getBoolean("is_used_text");

                Log.d(TAG, "text: " + text);
                Log.d(TAG, "uri: " + uri);

                // URIs whose authority is "media" are run through SelectFileUtils.resolveMediaUri
                // before use; other URIs pass through unchanged.
                if (uri != null) {
                    final String authority = uri.getAuthority();
                    if (authority != null && "media".equals(authority)) {
                        uri = SelectFileUtils.resolveMediaUri(this, uri);
                    }
                }

                chatFragment.setCaption(text);
                // The "is_used_text" flag means the picker used the typed text, so the input is
                // emptied; the same flag suppresses the separate-send alert below.
                if (hasText) {
                    chatFragment.getInputView().setInputText("");
                }
                if (dataType != null) {
                    // With a data type but no URI, any text goes back into the input and the
                    // method returns before onAttachmentPicked.
                    if (uri == null) {
                        if (!TextUtils.isEmpty(text)) {
                            chatFragment.getInputView().setInputText(text);
                        }
                        return;
                    }
                    // "file", "audio" and "image" are matched case-insensitively, and any other
                    // type is handled as a file. Each branch shows the separate-send alert only if
                    // text remains in the input and the picker did not use it.
                    if (dataType.equalsIgnoreCase("file")) {
                        chatFragment.addFile(uri, text);
                        if (!hasText
                                && !TextUtils.isEmpty(chatFragment.getInputView()
                                        .getText()
                                        .toString())) {
                            showAttachmentSeparateAlert();
                        }
                    } else if (dataType.equalsIgnoreCase("audio")) {
                        chatFragment.addAudio(uri, duration, text);
                        if (!hasText
                                && !TextUtils.isEmpty(chatFragment.getInputView()
                                        .getText()
                                        .toString())) {
                            showAttachmentSeparateAlert();
                        }
                    } else if (dataType.equalsIgnoreCase("image")) {
                        chatFragment.addImage(uri, text);
                        if (!hasText
                                && !TextUtils.isEmpty(chatFragment.getInputView()
                                        .getText()
                                        .toString())) {
                            showAttachmentSeparateAlert();
                        }
                    } else {
                        chatFragment.addFile(uri, text);
                        if (!hasText
                                && !TextUtils.isEmpty(chatFragment.getInputView()
                                        .getText()
                                        .toString())) {
                            showAttachmentSeparateAlert();
                        }
                    }
                } else {
                    // Without a data type, a URI is treated as an image; with no URI, non-empty
                    // text goes into the input.
                    if (uri != null) {
                        chatFragment.addImage(uri, text);
                    } else if (!TextUtils.isEmpty(text)) {
                        chatFragment.getInputView().setInputText(text);
                    }
                }
                chatFragment.onAttachmentPicked();
            } else {
                File cameraFile = null;
                switch (requestCode) {
                    case 20: {
                        // Only the first name and first number are used, appended to the input as
                        // "name: number".
                        final String[] recipients_numbers = data
                                .getStringArrayExtra("recipients_numbers");
                        final String[] recipients_names = data
                                .getStringArrayExtra("recipients_names");
                        final String name = recipients_names[0];
                        final String number = recipients_numbers[0];
                        chatFragment.getInputView().appendText(new StringBuilder(String.valueOf(name)).append(": ")
                                .append(number).toString());
                    }
                        break;
                    case 53:
                        if (data != null) {
                            // -1 is the default when the extra is missing, so no scheduled time is
                            // set then; data is checked because this code also arrives here with
                            // non-OK results.
                            final long aTime = data.getLongExtra("set_at_time_data", -1);
                            if (aTime != -1) {
                                chatFragment.getInputView().setScheduledTime(aTime);
                            }
                        }
                        break;
                    case 11:
                        // The fixed camera output file is checked first; the returned data URI is
                        // used only if that file does not exist.
                        cameraFile = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
                        uri = null;

                        if (cameraFile.exists()) {
                            uri = Uri.fromFile(cameraFile);
                        } else if (data != null && data.getData() != null) {
                            uri = data.getData();
                        }
                        if (uri != null) {
                            chatFragment.addImage(uri, "");
                        }
                        if (!TextUtils.isEmpty(chatFragment.getInputView().getText()
                                .toString())) {
                            showAttachmentSeparateAlert();
                        }
                        break;
                    case 10:
                        if (data != null && data.getData() != null) {
                            chatFragment.addImage(data.getData(), "");
                        }

                        if (!TextUtils.isEmpty(chatFragment.getInputView().getText()
                                .toString())) {
                            showAttachmentSeparateAlert();
                        }
                        break;
                    case 15:
                        // Here the order is reversed: the returned data URI is preferred and the
                        // camera file is the fallback.
                        if (data != null && data.getData() != null) {
                            chatFragment.addImage(data.getData(), "");
                        } else {
                            cameraFile = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
                            uri = null;

                            if (cameraFile.exists()) {
                                uri = Uri.fromFile(cameraFile);
                            } else if (data != null && data.getData() != null) {
                                uri = data.getData();
                            }
                            if (uri != null) {
                                chatFragment.addImage(uri, "");
                            }
                        }
                        if (!TextUtils.isEmpty(chatFragment.getInputView().getText()
                                .toString())) {
                            showAttachmentSeparateAlert();
                        }
                        break;
                    case 60:
                        chatFragment.addFile(data.getData(), "");
                        if (!TextUtils.isEmpty(chatFragment.getInputView().getText()
                                .toString())) {
                            showAttachmentSeparateAlert();
                        }
                        break;
                    case 14:
                        // The duration defaults to 0 when the extra is missing; addRecordedAudio
                        // receives only the duration, with no URI.
                        final int audioDuration = data.getIntExtra(
                                "record_audio_duration", 0);
                        chatFragment.addRecordedAudio(audioDuration);
                        if (!TextUtils.isEmpty(chatFragment.getInputView().getText()
                                .toString())) {
                            showAttachmentSeparateAlert();
                        }
                        break;
                }

                // Runs after every case of the switch, including unmatched codes below 100, but
                // not after the early returns above.
                chatFragment.onActivityResultHandled();
            }
        }
    }

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int SEND_ATTACHMENT_TEXT_SEPERATE_ALERT_DIALOG = 1;

    /**
     * Uses the managed-dialog API, so the Activity builds this dialog once per id and reuses it.
     * Only the separate-send alert id is handled; every other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialogWrapper dialog;
        switch (id) {
            case SEND_ATTACHMENT_TEXT_SEPERATE_ALERT_DIALOG:
                dialog = new AlertDialogWrapper.Builder(this)
                        .setTitle(R.string.send_attachment_text_seperate_alert_title)
                        .setMessage(R.string.send_attachment_text_seperate_alert)
                        .setPositiveButton(R.string.alert_dialog_i_known, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                // The single button only dismisses; acknowledging changes no
                                // state.
                                arg0.dismiss();
                            }
                        })
                        .create();
                return dialog;
            default:
                break;
        }
        return null;
    }

    /**
     * Shows the alert at most once per preferences store: the flag is written before the dialog
     * appears, so later attachments with pending text stay silent.
     */
    private void showAttachmentSeparateAlert() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("SEND_ATTACHMENT_TEXT_SEPERATE_ALERT",
                false)) {
            final SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("SEND_ATTACHMENT_TEXT_SEPERATE_ALERT", true);
            // commit writes synchronously, so the flag is stored before showDialog runs.
            ed.commit();
            showDialog(SEND_ATTACHMENT_TEXT_SEPERATE_ALERT_DIALOG);
        }
    }

    /**
     * Reads straight from the chat fragment's input view, like the helpers below, so it needs
     * onCreate's setup branch to have run.
     */
    public final String getInputText() {
        return chatFragment.getInputView().getText().toString();
    }

    /**
     * Search requests go to the chat fragment, and because the superclass is not called, no system
     * search UI is started.
     */
    @Override
    public void startSearch(final String query, final boolean selectInitialQuery,
            final Bundle appSearchData, final boolean globalSearch) {
        chatFragment.onSearchKey();
    }

    public final void clearInput() {
        chatFragment.getInputView().clearText();
    }

    public final void setNormalInputMode() {
        chatFragment.getInputView().setMode(NewInputView.InputMode.NORMAL_MODE);
    }

    public final void showInput() {
        chatFragment.getInputView().setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the input from layout entirely instead of leaving blank space.
     */
    public final void hideInput() {
        chatFragment.getInputView().setVisibility(View.GONE);
    }

    public final void openSlideLayout() {
        slideLayout.setOpen(true);
    }

    public final void closeSlideLayout() {
        slideLayout.setOpen(false);
    }
}
