/*
 * Renders one row of the conversation list. bind() takes a MessageItem, hides the optional
 * sub-layouts left from the row's previous use, then either lets handleSpecialMessage draw a card
 * from the JSON in the item's subject or draws a regular bubble, through bindMessageContent or
 * through the MMS-notification branch. Optional parts sit in ViewStubs that are inflated on first
 * need and then kept in fields, so a recycled row carries views and listeners from earlier
 * messages and each bind has to reset what it may show. Taps are handled partly by listeners set
 * while binding and partly by onClick. Actions that belong to the screen are posted as Message
 * codes to the Handler given through setHandler. phoneNumber and contactName are filled while a
 * friend card is bound and read later by archiveMessage and showWineExchangeMenu, so those only
 * work after the matching bind.
 */
package com.quararex.youni.mms.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.sd.android.mms.util.DownloadManager;
import com.quararex.qp.modules.reward.RewardMsgView;
import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.qp.modules.sendmoney.MsgCashView;
import com.quararex.qp.modules.sendmoney.MsgNoteView;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.LargeTextScanActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.SettingsBlackListMessageActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.AttachmentThumbnailLoader;
import com.quararex.youni.attachment.AudioPlayer;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.transfer.download.FileDownloader;
import com.quararex.youni.attachment.upload.AttachmentDownloader;
import com.quararex.youni.attachment.upload.DownloadManager2;
import com.quararex.youni.chat.RoundCornerImageView;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.friendrequest.WineExchangeRequestMessage;
import com.quararex.youni.friendrequest.WineFriendRecommendMessage;
import com.quararex.youni.findfriend.FriendRecommendMessage;
import com.quararex.youni.findfriend.ServerRecommendMessage;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.messageitem.ClickableItem;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.RainbowHelper;
import com.quararex.youni.modules.chat.WineMsgView;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.minipage.MenuActivity;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.minipage.MinipageMutualFriendsActivity;
import com.quararex.youni.modules.minipage.MutualFriendsLoader;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.playimage.PlayImageDownloader;
import com.quararex.youni.modules.settings.NotificationSoundDefaults;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.providers.AttachmentContract;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.LinkUtils;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List row view that also acts as the SlideView target for the MMS thumbnail presenter. Most
 * SlideView callbacks do nothing here; only setThumbnail, bindImage, hideImage and relayout change
 * the view.
 */
public class MessageListItem extends LinearLayout implements View.OnClickListener, SlideView {

    private static final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

    /**
     * Display density, taken from the resources in both constructors. It converts dp-like
     * constants into pixels throughout: span text sizes, the 4 dp icon margins in alignLeftParams
     * and alignRightParams, and the robot ask-line sizes.
     */
    private float density = 1.5f;
    /**
     * The item passed to the most recent bind(). onClick, playAudio, retryDownload,
     * cancelDownload, setThumbnail and the card handlers read this field rather than a view tag,
     * so they always act on the content currently shown in the row.
     */
    MessageItem message;

    /**
     * Screen-level Handler installed by setHandler. The row posts these codes to it: 1 before
     * audio starts (arg1 = list position), 2 when playing audio is stopped, 14 from the
     * robot-answer link, 16 to play an emotion, 17 from the emotion-package tip, 27 from
     * handleLongPress, 28 from the recipients line and 30 from showWineExchangeMenu. Most senders
     * check for null, but handleLongPress and showWineExchangeMenu use it directly, so it must be
     * set before those run.
     */
    Handler handler;
    private FileDownloader downloadTracker;
    private ImageView sendIndicator;
    private TextView sendStatusView;

    private View itemLayout;

    private TextView largeTextView;
    private TextView textView;

    private TextView addressView;
    private TextView timeView;
    private TextView dividerView;
    TextView sendTipView;
    private ImageView avatarView;

    private FrameLayout progressLayout;
    private FrameLayout infoLayout;

    private ProgressBar progressBar;
    private ImageView youniIcon;
    private ImageView simIcon;

    /**
     * Both track the progress dialog started by archiveMessage. The MutualFriendsLoader listener
     * clears the flag and dismisses the dialog once the mutual-friend data is ready.
     */
    private boolean archiving;
    private ProgressDialog archiveDialog;

    /**
     * Screen width in pixels. It is read again at the start of each bind, so the text width limits
     * set there follow the current orientation rather than the width at construction.
     */
    private int screenWidth = 480;

    private View mmsLayout;
    private TextView mmsInfoText;
    private WineMsgView wineView;
    private LinearLayout addressParent;
    private LinearLayout statusParent;
    private MsgNoteView moneyNoteView;
    private RewardMsgView rewardView;
    public MsgCashView moneyCashView;
    private RoundCornerImageView imageView;
    private GifView gifView;
    private TextView durationText;
    /**
     * Set to true at the start of buildStatusText, and set to false when that method shows a
     * transfer percentage instead. bindMessageContent reads it afterwards to decide whether
     * progressBar appears, so the status text has to be built before that check runs.
     */
    private boolean showProgressBar;
    private FrameLayout audioPlayLayout;
    private ImageButton playButton;
    private UserProgressBar audioProgress = null;
    Button downloadButton;
    private LinearLayout recipientsLayout;
    private TextView recipientsText;
    TextView downloadLabel;
    /**
     * The recipients ViewStub, looked up and made visible the first time a message needs a
     * recipients line. Later binds only toggle its visibility. It stays null for rows that have
     * never shown recipients.
     */
    private View recipientsStub;
    private View vcardLayout;
    private ImageView vcardAvatar;
    private TextView vcardName;
    private TextView vcardCompany;
    private TextView vcardPhone;
    private TextView emotionPackageTip;
    private ImageView readFlag;

    private LinearLayout bodyLayout;

    /**
     * Chat text size before scaling. Span sizes are computed as textSize * density + 0.5, so 16 at
     * density 2.0 gives 32 px. Status and ask lines are 4 * density smaller. It is changed through
     * setTextSize.
     */
    int textSize = NotificationSoundDefaults.DEFAULT_CHAT_SIZE;

    Context context;

    /**
     * Peer number and display name captured while a friend-request or recommendation card is
     * bound. archiveMessage needs phoneNumber to be non-empty and sends both with the
     * mutual-friends request. showWineExchangeMenu forwards both to the handler. Values from an
     * earlier bind stay here until another card overwrites them.
     */
    String phoneNumber;
    String contactName;

    private SharedPreferences prefs;
    /**
     * UI preferences. shape_name (default 1) and color_name (default 0) are the indexes that pick
     * bubble backgrounds, audio button colors and outgoing text colors.
     */
    private SharedPreferences colorPrefs;

    /**
     * Created only by the two-argument constructor. With the one-argument constructor it stays
     * null, and bindMessageContent then skips the '-> sender:' prefix for group messages.
     */
    private ContactFinder contactFinder;

    /**
     * Programmatic constructor. It reads preferences and display metrics but creates no
     * ContactFinder, so group sender prefixes are not added for rows built this way.
     */
    public MessageListItem(Context context) {
        super(context);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        colorPrefs = PreferencesHelper.getUiPreferences(context);
        density = this.context.getResources().getDisplayMetrics().density;
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Constructor used when the row is inflated from XML. It does the same work as the other
     * constructor and also creates the ContactFinder used to name group senders.
     */
    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        colorPrefs = PreferencesHelper.getUiPreferences(context);
        contactFinder = new ContactFinder(this.context);
        density = this.context.getResources().getDisplayMetrics().density;
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Caches the child views that exist in the inflated layout, so bind() reuses them on each
     * recycle. Parts that live in ViewStubs are looked up lazily by the show* helpers once they
     * are inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        addressParent = (LinearLayout) findViewById(R.id.mms_layout_view_parent_with_address);
        bodyLayout = (LinearLayout) findViewById(R.id.mms_layout_view_parent);
        statusParent = (LinearLayout) findViewById(R.id.mms_status_layout_view_parent);

        itemLayout = findViewById(R.id.msg_list_item);
        addressView = (TextView) findViewById(R.id.message_item_address);
        textView = (TextView) findViewById(R.id.text_view);
        largeTextView = (TextView) findViewById(R.id.read_large_text);
        avatarView = (ImageView) findViewById(R.id.avatar);
        timeView = (TextView) findViewById(R.id.time_view);
        infoLayout = (FrameLayout) findViewById(R.id.info_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_view);
        dividerView = (TextView) findViewById(R.id.message_list_divider);
        youniIcon = (ImageView) findViewById(R.id.youni_extension_icon);
        simIcon = (ImageView) findViewById(R.id.mss_dualsim_icon);
        progressLayout = (FrameLayout) findViewById(R.id.mms_layout_with_progressbar);
        sendTipView = (TextView) findViewById(R.id.send_tip);
        emotionPackageTip = (TextView) findViewById(R.id.emotion_package_tip);
        readFlag = (ImageView) findViewById(R.id.read_flag);
        audioProgress = (UserProgressBar) findViewById(R.id.audio_play_progress);
        recipientsLayout = (LinearLayout) findViewById(R.id.recipients_list_layout);
        sendStatusView = (TextView) findViewById(R.id.send_status_image);
        // The status text style is applied once here, not on each bind.
        sendStatusView.setTextAppearance(context, R.style.Chat_Status);
        sendIndicator = (ImageView) findViewById(R.id.mms_status_indicator_image);
    }

    /**
     * Binding happens in two stages. First the row is reset: stub layouts, the read flag, send
     * indicators, money and reward views, click flags, padding and text width. Then
     * handleSpecialMessage gets the first chance to draw a card. If it declines, a group default
     * address is shown as a presence line, message type 130 gets the download-notification layout,
     * and any other type goes to bindMessageContent. highlightString marks search hits in the
     * text, compact narrows text to 60% of the screen, and both avatar loaders are passed down to
     * the card and contact-card code.
     */
    public final void bind(final MessageItem msgItem, ContactPhotoLoader avatarLoader, AvatarLoader msgAvatarLoader, String highlightString, boolean compact) {
        this.message = msgItem;

        // The width is read again here, so the max-width math further down follows a rotation that
        // happened since the constructor ran.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // The regular bubble starts hidden. Only the presence branch and the regular branches turn
        // it back on; special cards draw into their own stub layouts instead.
        itemLayout.setVisibility(View.GONE);
        // Each optional layout is a ViewStub until first shown. While the stub id still resolves,
        // the layout was never inflated; after inflation only the inflated id resolves. Each pair
        // below hides whichever of the two exists and drops its click listener, so a recycled row
        // shows nothing left from its previous message.
        View tmp = findViewById(R.id.msg_list_item_update);
        if (tmp != null) {
            tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        } else {
            findViewById(R.id.update_inflated).setVisibility(View.GONE);
            findViewById(R.id.update_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_mutil_new_contacts);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        		findViewById(R.id.mutil_new_contacts_inflated).setVisibility(View.GONE);
        		findViewById(R.id.mutil_new_contacts_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_new_contact);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        		findViewById(R.id.new_contact_inflated).setVisibility(View.GONE);
        		findViewById(R.id.new_contact_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_friend_message);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        		findViewById(R.id.friend_message_inflated).setVisibility(View.GONE);
        		findViewById(R.id.friend_message_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_friend_card_message);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.friend_card_message_inflated).setVisibility(View.GONE);
        	findViewById(R.id.friend_card_message_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_wine_exchange_message);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.wine_exchange_message_inflated).setVisibility(View.GONE);
        	findViewById(R.id.wine_exchange_message_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_feed_and_new_contact_yncm);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.feed_and_new_contact_yncm_inflated).setVisibility(View.GONE);
            findViewById(R.id.feed_and_new_contact_yncm_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_feed_yncm);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else {
        	findViewById(R.id.feed_yncm_inflated).setVisibility(View.GONE);
            findViewById(R.id.feed_yncm_inflated).setOnClickListener(null);
        }
        tmp = findViewById(R.id.msg_list_item_presence);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.presence_inflated).setVisibility(View.GONE);
        	findViewById(R.id.presence_inflated).setOnClickListener(null);
        }

        tmp = findViewById(R.id.msg_list_item_news);
        if (tmp != null) {
            tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else {
        	findViewById(R.id.news_inflated).setVisibility(View.GONE);
        	findViewById(R.id.news_inflated).setOnClickListener(null);
        }

        tmp = findViewById(R.id.msg_list_item_rainbow_answer);
        if (tmp != null) {
            tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else {
        	findViewById(R.id.rainbow_answer_inflated).setVisibility(View.GONE);
        	findViewById(R.id.rainbow_answer_inflated).setOnClickListener(null);
        }
        
        tmp = findViewById(R.id.msg_list_item_vcard);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.vcard_inflated).setVisibility(View.GONE);
            findViewById(R.id.vcard_inflated).setOnClickListener(null);
        }
        
        tmp = findViewById(R.id.msg_list_item_location);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.location_inflated).setVisibility(View.GONE);
            findViewById(R.id.location_inflated).setOnClickListener(null);
        }
        
        tmp = findViewById(R.id.msg_list_item_audio);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.mss_audio_inflated).setVisibility(View.GONE);
            findViewById(R.id.mss_audio_inflated).setOnClickListener(null);
        }
        
        tmp = findViewById(R.id.msg_list_item_wine);
        if (tmp != null){
        	tmp.setVisibility(View.GONE);
            tmp.setOnClickListener(null);
        }
        else{
        	findViewById(R.id.wine_inflated).setVisibility(View.GONE);
            findViewById(R.id.wine_inflated).setOnClickListener(null);
        }
        // Only the audio branch turns the read flag back on for unread incoming audio.
        readFlag.setVisibility(View.GONE);

        // Audio rows attach click and long-click listeners to bodyLayout. Turning both flags off
        // keeps those listeners from responding on rows that are not audio.
        bodyLayout.setClickable(false);
        bodyLayout.setLongClickable(false);
        // to clear layout params
        FrameLayout.LayoutParams mmsLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bodyLayout.setLayoutParams(mmsLayoutParams);

        // audioProgress may be missing from the layout, so it is checked before being hidden.
        if (audioProgress != null) {
            audioProgress.setVisibility(View.GONE);
        }
        sendIndicator.setVisibility(View.GONE);
        sendIndicator.setImageBitmap(null);
        sendStatusView.setVisibility(View.GONE);
        sendStatusView.setText("");

        // These views exist only if their stubs were inflated for an earlier money or reward
        // message. Clearing the tag drops the record that the earlier message stored on the view.
        if(moneyCashView != null) {
            moneyCashView.setTag(null);
            moneyCashView.setVisibility(View.GONE);
        }
        if(moneyNoteView != null) {
            moneyNoteView.setTag(null);
            moneyNoteView.setVisibility(View.GONE);
        }
        if(rewardView != null) {
            rewardView.setTag(null);
            rewardView.setVisibility(View.GONE);
        }

        // The MMS-notification branch turns long click back on when a download can be started, so
        // the row offers its context menu in that state.
        setLongClickable(false);
        // dividerDate is non-null only when the item wants a date divider above it. The divider
        // shows the date and the item's timestamp separated by a space.
        if (message.dividerDate != null) {
            dividerView.setVisibility(View.VISIBLE);
            dividerView.setText(message.dividerDate + " " + message.timestamp);
        } else {
            dividerView.setVisibility(View.GONE);
        }

        emotionPackageTip.setVisibility(View.GONE);
        emotionPackageTip.setOnClickListener(null);
        progressBar.setVisibility(View.GONE);

        // A long text is cut to three lines with an ellipsis. A separate link then opens
        // LargeTextScanActivity with the message id and a display name: the chat's name inside
        // ChatActivity, otherwise the raw address. Other texts may use up to 100 lines.
        if (message.isLargeText()) {
            largeTextView.setVisibility(View.VISIBLE);
            largeTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, LargeTextScanActivity.class).putExtra("msg_id", msgItem.msgId)
                            .putExtra("name", context instanceof ChatActivity ? ((ChatActivity) context).getDisplayName() : msgItem.address));
                }
            });
            textView.setMaxLines(3);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            largeTextView.setVisibility(View.GONE);
            textView.setMaxLines(100);
        }
        // Horizontal text padding of 2 dp converted to pixels, for example 6 px at density 3.0.
        final int p = (int) (getResources().getDisplayMetrics().density * 2.0F);
        textView.setPadding(p, 0, p, 0);

        // Text is capped at 60% of the screen width in compact mode and at 70% otherwise. On a
        // 1080 px wide screen that is 648 or 756 px.
        if (compact) {
            textView.setMaxWidth(this.screenWidth * 60 / 100);
        } else {
        	textView.setMaxWidth(this.screenWidth * 70 / 100);
        }

        // The recipients line, download controls and emotion view are hidden here. Only the
        // branches that need them show them again.
        recipientsLayout.setVisibility(View.GONE);
        if (recipientsStub != null) {
            recipientsStub.setVisibility(View.GONE);
        }
        if (downloadButton != null) {
            downloadButton.setVisibility(View.GONE);
            downloadLabel.setVisibility(View.GONE);
        }
        if (gifView != null) {
            gifView.setVisibility(View.GONE);
        }

        // handleSpecialMessage returns true when it drew the row itself. The regular rendering
        // below runs only when it returns false, which includes the case where its JSON parsing
        // failed.
        if (!handleSpecialMessage(msgItem, highlightString, avatarLoader, msgAvatarLoader)) {
        	// A message whose address passes MucHelper.isMucDefault is shown as a single presence
        	// line, with the body as its text and no arrow, and without the bubble.
        	if(!TextUtils.isEmpty(msgItem.address) && MucHelper.isMucDefault(msgItem.address)) {
        		final String presence = msgItem.body;

        		// Setting a ViewStub visible inflates it. The inflated layout is then found by its
        		// own id, which is why the inflated id is looked up right after.
        		View presenceView = findViewById(R.id.msg_list_item_presence);
                if (presenceView  != null) {
                    presenceView.setVisibility(View.VISIBLE);
                }
                presenceView  = findViewById(R.id.presence_inflated);
                presenceView.setVisibility(View.VISIBLE);
                presenceView.setOnClickListener(null);
                presenceView.setClickable(false);
                TextView content = (TextView) presenceView.findViewById(R.id.message_presence_text);
                content.setText(presence);
                presenceView.findViewById(R.id.arrow).setVisibility(View.GONE);
        	}
        	else {
        	
        	// From here on the regular bubble is used.
        	itemLayout.setVisibility(View.VISIBLE);
            // Only type 130 has its own branch; it carries the existing note about undownloaded
            // MMS notifications. Every other type goes to bindMessageContent.
            switch (msgItem.messageType) {
                // MMS notification that has not been downloaded yet
                case 130:
                	{
                		hideMmsLayout();
                		textView.setVisibility(View.VISIBLE);
                		bodyLayout.setOrientation(LinearLayout.VERTICAL);
                		
                		// content is null here, so for SMS the text ends up empty, because
                		// buildBodyText drops the source prefix for type 0. For other messages the
                		// subject alone becomes the text.
                		CharSequence text = null;
                		if (msgItem.type.equals("sms")) {
                			text = buildBodyText(0, null, "", msgItem.hasLocation, highlightString, msgItem.boxId, msgItem.address, msgItem.isArchived);
                        } else {
                        	text = buildBodyText(1, null, msgItem.subject, msgItem.hasLocation, highlightString, msgItem.boxId, msgItem.address, msgItem.isArchived);
                        }
                		textView.setText(text);
                		// Links, focus and long click are turned off so that a tap or long press
                		// reaches the row and not the TextView.
                		textView.setLinksClickable(false);
                        textView.setMovementMethod(null);
                        textView.setFocusable(false);
                        textView.setLongClickable(false);
                		timeView.setText(buildStatusText(msgItem, "mms"));
	                    if (msgItem.dividerDate != null) {
	                        dividerView.setVisibility(View.VISIBLE);
	                        dividerView.setText(msgItem.dividerDate + " " + msgItem.timestamp);
	                    } else {
	                        dividerView.setVisibility(View.GONE);
	                    }
                        
	                    // When DownloadManager reports the task as downloading, only the progress
	                    // label shows. In any other state the download button appears and queues
	                    // the transaction with this row's handler, and long click is enabled for
	                    // the row's context menu.
	                    switch (DownloadManager.getInstance().getTaskStatus(msgItem.messageUri)) {
	                        case DownloadManager.STATE_DOWNLOADING:
	                        	// showDownloadingView has to run first so that downloadLabel and
	                        	// downloadButton exist before their visibility is set.
	                        	showDownloadingView();
	                        	downloadLabel.setVisibility(View.VISIBLE);
	                        	downloadButton.setVisibility(View.GONE);
	                            break;
	                        default:
	                        	setLongClickable(true);
	                        	showDownloadingView();
	                        	downloadLabel.setVisibility(View.GONE);
	                        	downloadButton.setVisibility(View.VISIBLE);
	                        	downloadButton.setOnClickListener(new OnClickListener() {
	        							@Override
	        							public void onClick(View arg0) {
	        								DownloadManager.getInstance().enqueueTransaction(msgItem, handler);
	        							}
	                            });
	                            break;
	                    }

                        // boxId 1 is laid out as an incoming bubble on the left; any other box
                        // value gets the outgoing layout on the right. Each rule pair first clears
                        // the opposite anchors (passing 0 removes a rule) before adding the new
                        // ones, because recycled layout params still carry the previous row's
                        // rules.
                        if (msgItem.boxId == 1) {// in box
                            TypedArray a = context.getResources().obtainTypedArray(R.array.bg_in_details);
                            // Incoming backgrounds are indexed by shape_name alone, which defaults
                            // to 1.
                            bodyLayout.setBackgroundDrawable(a.getDrawable(colorPrefs.getInt("shape_name", 1)));
                            a.recycle();
                            if (avatarView.getVisibility() == View.VISIBLE) {
                                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                                        RelativeLayout.LEFT_OF, 0);
                                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_LEFT);

                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.LEFT_OF, 0);
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.RIGHT_OF, R.id.avatar);
                            } else {
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.LEFT_OF, 0);
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_LEFT);
                            }

                            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                                    RelativeLayout.LEFT_OF, 0);
                            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                                    RelativeLayout.RIGHT_OF, R.id.mms_layout_view_parent_with_address);

                            // Copies the current params into new FrameLayout params so the gravity
                            // can change while the size is kept.
                            FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(bodyLayout.getLayoutParams());
                            bubbleParams.gravity = Gravity.LEFT;
                            bodyLayout.setLayoutParams(bubbleParams);

                            LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            progressLayoutParams.gravity = Gravity.LEFT;
                            progressLayoutParams.leftMargin =  6;
                            infoLayout.setLayoutParams(progressLayoutParams);
                        } else {// out box
                            // Outgoing branch: mirrors the incoming rules, with the avatar and
                            // bubble on the right and the status to the left of the bubble.
                            TypedArray a = context.getResources().obtainTypedArray(R.array.bg_out_details);
                            TypedArray colors = context.getResources().obtainTypedArray(R.array.color_details);
                            // Outgoing backgrounds form a grid indexed as shape_name * (number of
                            // colors) + color_name. For example, with three entries in
                            // color_details, shape 1 and color 2 select index 5.
                            bodyLayout.setBackgroundDrawable(a.getDrawable(colorPrefs.getInt("shape_name", 1)
                                    * (colors.length())
                                    + colorPrefs.getInt("color_name", 0)));
                            // Both TypedArrays are recycled once the drawable has been taken from
                            // them.
                            a.recycle();
                            colors.recycle();
                            if (avatarView.getVisibility() == View.VISIBLE) {
                                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0);
                                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                                        RelativeLayout.RIGHT_OF, 0);
                                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_RIGHT);

                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.RIGHT_OF, 0);
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.LEFT_OF, R.id.avatar);
                            } else {
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_LEFT, 0);
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.RIGHT_OF, 0);
                                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                                        RelativeLayout.ALIGN_PARENT_RIGHT);
                            }

                            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                                    RelativeLayout.RIGHT_OF, 0);
                            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                                    RelativeLayout.LEFT_OF, R.id.mms_layout_view_parent_with_address);

                            FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(bodyLayout.getLayoutParams());
                            bubbleParams.gravity = Gravity.RIGHT;
                            bodyLayout.setLayoutParams(bubbleParams);

                            LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            progressLayoutParams.gravity = Gravity.RIGHT;
                            progressLayoutParams.rightMargin = 6;
                            infoLayout.setLayoutParams(progressLayoutParams);
                        }
                        textView.setLongClickable(false);
                        // The retry or scheduled-send indicator is shown for a notification the
                        // same way as for a regular message.
                        bindSendState(msgItem);
	                    break;
            	}
            	default:
            		// Any type other than 130 goes through the full regular path: text,
            		// attachments, alignment, icons and send state.
            		bindMessageContent(msgItem, highlightString, avatarLoader);
            		break;
        	}
        }
        
        }

    }

    /**
     * Draws messages whose protocol carries a JSON payload in the subject: center notifications,
     * feed items, group-robot requests, and friend or card-exchange requests. It returns true when
     * it drew the row and false when the regular path should render it. Any exception, malformed
     * JSON included, is printed and leads to false, so a bad payload falls back to an ordinary
     * bubble. On that fallback a stub that was already made visible stays visible, since bind does
     * not reset it again.
     */
    private boolean handleSpecialMessage(final MessageItem item, String highlightString, ContactPhotoLoader avatarLoader, AvatarLoader msgAvatarLoader){
        // An empty protocol skips every branch and returns false.
        boolean empty = TextUtils.isEmpty(item.protocol);
        try {
          if (!empty) {
            if ("youni_center".equals(item.protocol)) {
                // Center notifications: the subject is a JSON object, and a numeric type read from
                // one of its fields selects the renderer.
                JSONObject jsonObject = new JSONObject(item.subject);
                int type = jsonObject.getInt("");
                // Type 26 carries a money message. Its content is parsed once and cached on the
                // item as moneyMsgRecord, then bindMessageContent draws it through its money
                // branch. If parsing yields nothing, the type falls through to the generic
                // handling below.
                if(type == 26) {
                	String content = jsonObject.getString("content");
                	if(item.moneyMsgRecord == null) {
                		MoneyMsgRecord msgRecord = MoneyMsgStore.parseMoneyMessage(context, content, item.getMsgId());
                		if(msgRecord != null) {
                			item.moneyMsgRecord = msgRecord;
                		}
                	}
                	
                	if(item.moneyMsgRecord != null) {
                		itemLayout.setVisibility(View.VISIBLE);
                		bindMessageContent(item, highlightString, avatarLoader);
                		return true;
                	}
                }
                // NotificationHelper supplies a ChatItem for the types it knows. The item fills
                // itself from the JSON and renders into this row. A known type returns true even
                // when renderView returns null.
                final ChatItem chatItem = NotificationHelper.createMessageByType(type);
                if (chatItem != null) {
                    chatItem.fromJson(jsonObject);
                    View view = chatItem.renderView(MessageListItem.this, item, (com.quararex.youni.AvatarLoader) avatarLoader);
                    if (view != null) {
                        // Clickable items get a listener that passes the handler to their own
                        // onClick. Other items have any listener left from a recycled view
                        // removed.
                        if (chatItem instanceof ClickableItem) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((ClickableItem) chatItem).onClick(v, handler);
                                }
                            });
                        } else {
                            view.setOnClickListener(null);
                        }
                    }
                    return true;
                }
                
                // Types without a ChatItem: 14 draws a robot answer with up to three images, and
                // any other value shows the body as a presence line.
                switch (type) {
                case 14:
                {
                    View tmp = findViewById(R.id.msg_list_item_rainbow_answer);
                    if (tmp != null) {
                        tmp.setVisibility(View.VISIBLE);
                    }
                    tmp = findViewById(R.id.rainbow_answer_inflated);
                    tmp.setVisibility(View.VISIBLE);
                    ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(item.address);
                    
                    // contactId stays 0 unless a contact was found with a positive id or with a
                    // non-empty sdid. In the sdid-only case the found id is passed on unchanged.
                    long contactId = contactInfo != null && (contactInfo.id > 0 || !TextUtils.isEmpty(contactInfo.sdid)) ? contactInfo.id : 0;

                    tmp.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                    avatarLoader.setPhoto((ImageView) tmp.findViewById(R.id.avatar), contactId, 0);
                    TextView tvRainbowAnswerText = (TextView) tmp.findViewById(R.id.rainbow_answer_text);
                    // The answer text is capped at 60% of the screen width, which is read from the
                    // application's resources rather than this view's.
                    tvRainbowAnswerText.setMaxWidth(AppContext.getInstance().getResources().getDisplayMetrics().widthPixels * 60 / 100);
                    TextView tvRainbowAnswerDate = (TextView) tmp.findViewById(R.id.rainbow_answer_date);
                    LinearLayout rainbowAnswerImagesLayout = (LinearLayout) tmp.findViewById(R.id.rainbow_answer_images);
                    String content = message.subject;
                    JSONObject json_Obj = new JSONObject(content);
                    String text = json_Obj.getString("");
                    
                    // The Images array decides how many of the three thumbnail views show. A
                    // missing or empty array hides the image strip. Arrays with one, two or three
                    // entries each have their own branch.
                    if(json_Obj.has("Images")){
                        JSONArray imagearray = json_Obj.getJSONArray("Images");
                        if (null != imagearray && imagearray.length() > 0) {
                            rainbowAnswerImagesLayout.setVisibility(View.VISIBLE);
                            ImageView iv1 = (ImageView) rainbowAnswerImagesLayout.findViewById(R.id.rainbow_answer_image_first);
                            ImageView iv2 = (ImageView) rainbowAnswerImagesLayout.findViewById(R.id.rainbow_answer_image_second);
                            ImageView iv3 = (ImageView) rainbowAnswerImagesLayout.findViewById(R.id.rainbow_answer_image_third);
                            
                            // Each URL passes through this slash pattern and is then MD5-hashed.
                            // The hash is the file name of its cached thumbnail in
                            // rainbowThumbnailDir.
                            Pattern pattern = Pattern.compile("\\/");
                            if(imagearray.length() == 3){
                                iv1.setVisibility(View.VISIBLE);
                                iv2.setVisibility(View.VISIBLE);
                                iv3.setVisibility(View.VISIBLE);
                                String url1 = imagearray.getJSONObject(0).getString("url");
                                String url2 = imagearray.getJSONObject(1).getString("url"); 
                                String url3 = imagearray.getJSONObject(2).getString("url");
                                
                                url1 = pattern.matcher(url1).replaceAll("/");
                                url2 = pattern.matcher(url2).replaceAll("/");
                                url3 = pattern.matcher(url3).replaceAll("/");
                                String md5_name1 = Md5Util.md5(url1);
                                String md5_name2 = Md5Util.md5(url2);
                                String md5_name3 = Md5Util.md5(url3);

                                File f1 = new File(AttachmentPaths.rainbowThumbnailDir, md5_name1);
                                // A cached thumbnail is shown straight from the file. A missing
                                // one is requested from PlayImageDownloader with the handler and
                                // code 24, and this bind leaves that image view unchanged.
                                if (f1.exists()) {
                                    iv1.setImageURI(Uri.fromFile(new File(AttachmentPaths.rainbowThumbnailDir, md5_name1)));
                                } else {
                                    DebugLog.log();
                                    PlayImageDownloader.getInstance(handler).downloadImage(f1.getAbsolutePath(), url1, handler, 24);
                                }

                                f1 = new File(AttachmentPaths.rainbowThumbnailDir, md5_name2);
                                if (f1.exists()) {
                                    iv2.setImageURI(Uri.fromFile(new File(AttachmentPaths.rainbowThumbnailDir, md5_name2)));
                                } else {
                                    PlayImageDownloader.getInstance(handler).downloadImage(f1.getAbsolutePath(), url2, handler, 24);
                                }
                                
                                f1 = new File(AttachmentPaths.rainbowThumbnailDir, md5_name3);
                                if (f1.exists()) {
                                    iv3.setImageURI(Uri.fromFile(new File(AttachmentPaths.rainbowThumbnailDir, md5_name3)));
                                } else {
                                    PlayImageDownloader.getInstance(handler).downloadImage(f1.getAbsolutePath(), url3, handler, 24);
                                }
                                
                            }
                            else if(imagearray.length() == 2){
                                iv1.setVisibility(View.VISIBLE);
                                iv2.setVisibility(View.VISIBLE);
                                iv3.setVisibility(View.GONE);
                                iv1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                                String url1 = imagearray.getJSONObject(0).getString("url");
                                String url2 = imagearray.getJSONObject(1).getString("url");
                                url1 = pattern.matcher(url1).replaceAll("/");
                                url2 = pattern.matcher(url2).replaceAll("/");
                                String md5_name1 = Md5Util.md5(url1);
                                String md5_name2 = Md5Util.md5(url2);
                                
                                File f1 = new File(AttachmentPaths.rainbowThumbnailDir, md5_name1);
                                if (f1.exists()) {
                                    iv1.setImageURI(Uri.fromFile(new File(AttachmentPaths.rainbowThumbnailDir, md5_name1)));
                                } else {
                                    PlayImageDownloader.getInstance(handler).downloadImage(f1.getAbsolutePath(), url1, handler, 24);
                                }
                                
                                f1 = new File(AttachmentPaths.rainbowThumbnailDir, md5_name2);
                                if (f1.exists()) {
                                    iv2.setImageURI(Uri.fromFile(new File(AttachmentPaths.rainbowThumbnailDir, md5_name2)));
                                } else {
                                    PlayImageDownloader.getInstance(handler).downloadImage(f1.getAbsolutePath(), url2, handler, 24);
                                }

                            }else if(imagearray.length() == 1){
                                iv1.setVisibility(View.VISIBLE);
                                iv2.setVisibility(View.GONE);
                                iv3.setVisibility(View.GONE);
                                
                                String url1 = imagearray.getJSONObject(0).getString("url");
                                url1 = pattern.matcher(url1).replaceAll("/");
                                String md5_name1 = Md5Util.md5(url1);
                                
                                File f1 = new File(AttachmentPaths.rainbowThumbnailDir, md5_name1);
                                if (f1.exists()) {
                                    iv1.setImageURI(Uri.fromFile(new File(AttachmentPaths.rainbowThumbnailDir, md5_name1)));
                                } else {
                                    PlayImageDownloader.getInstance(handler).downloadImage(f1.getAbsolutePath(), url1, handler, 24);
                                }
                            }
                        } else {
                            rainbowAnswerImagesLayout.setVisibility(View.GONE);
                        }
                    } else {
                        rainbowAnswerImagesLayout.setVisibility(View.GONE);
                    }

                    String answer = text.replaceAll("", "").replaceAll("", "");
                    
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append(answer.replaceAll("", ""));
                    // An archived message gets only the answer text. A live one also gets the
                    // appended ask line with its clickable part.
                    if (!message.isArchived) {
                        int start = ssb.length();
                        String askside = "" + context.getString(R.string.click_to_secretary_ask);
                        CharSequence askside_ssb = SpanFormatter.applyJsonAction(context, askside, tvRainbowAnswerText, true);
                        ssb.append(askside_ssb);
                        String asksideText = askside_ssb.toString();
                        // The clickable part is the text between the first '(' and the first ')'
                        // of the appended line, offset by start. For example, with a 10-char
                        // answer and the line 'xx(ask)': '(' is at 2, so yes_start = 10 + 2 + 1 =
                        // 13; ')' is at 6, so yes_end = 16.
                        int yes_start = asksideText.indexOf("(") + start + 1;
                        int yes_end = start + asksideText.indexOf(")");
                        float scale = density;
                        // Body size is textSize * density rounded, and the ask line uses size - 4
                        // * density. With 16 at density 2.0 that is 32 px for the body and 24 px
                        // for the ask line.
                        int size = (int) (textSize * scale + 0.5f);
                        ColorStateList gray = ColorStateList.valueOf(getResources().getColor(R.color.gray));
                        
                        // Three ranges are styled: from ')' to the end in gray, from the line
                        // start to just after '(' in gray, and the part inside the parentheses at
                        // the smaller size in the default color. The inner part also gets a
                        // ClickableSpan that posts code 14 when a handler is set.
                        ssb.setSpan(
                            new TextAppearanceSpan(null, Typeface.NORMAL, (int) (size - 4.0f * scale), gray, null),
                            yes_end, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                        ssb.setSpan(
                            new TextAppearanceSpan(null, Typeface.NORMAL, (int) (size - 4.0f * scale), gray, null),
                            start, yes_start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    
                        ssb.setSpan(
                            new TextAppearanceSpan(null, Typeface.NORMAL, (int) (size - 4.0f * scale), null, null), yes_start, yes_end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (null != handler) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 14;
                                    msg.sendToTarget();
                                }
                            }
                        }, yes_start, yes_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Neither the movement method nor link handling is set on tvRainbowAnswerText
                    // in this method; the ClickableSpan only responds if the layout's TextView
                    // already handles links.
                    tvRainbowAnswerText.setText(ssb);
                    
                    // The date line reuses buildStatusText, so it can show a percentage, a
                    // scheduled time or an SMS label just as a regular bubble would.
                    tvRainbowAnswerDate.setText(buildStatusText(message, "youni"));
                    return true;
                }
                // Any other center type shows its body as plain presence text. Returning true
                // keeps the regular bubble hidden.
                default:
                {
                    View tmp = findViewById(R.id.msg_list_item_presence);
                    if (tmp != null) {
                        tmp.setVisibility(View.VISIBLE);
                    }
                    tmp = findViewById(R.id.presence_inflated);
                    tmp.setVisibility(View.VISIBLE);
                    tmp.setOnClickListener(null);

                    TextView content = (TextView) tmp.findViewById(R.id.message_presence_text);
                    content.setText(message.body);
                    return true;
                }
                }
            }
            // Apart from the center protocol, the friend-recommendation and card-exchange
            // protocols go to the switch at the end. The feed and group-robot protocols are
            // handled here, and any other protocol returns false.
            if (!"find_friend".equals(item.protocol) && !"card_exchange".equals(item.protocol)) {
                if ("youni_feed".equals(item.protocol)) {
                    // The object is built only to check the subject. Invalid JSON throws, the
                    // method returns false, and the message then renders as an ordinary bubble.
                    new JSONObject(item.subject);
                    View tmp = findViewById(R.id.msg_list_item_feed_yncm);
                    if (tmp != null) {
                        tmp.setVisibility(View.VISIBLE);
                    }
                    tmp = findViewById(R.id.feed_yncm_inflated);
                    tmp.setVisibility(View.VISIBLE);
                    tmp.setBackgroundResource(R.drawable.bg_tip_yncm_unabled);
                    tmp.setOnClickListener(null);
                    // The feed card has no tap action, but a long press opens the context menu of
                    // the card view.
                    tmp.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            v.showContextMenu();
                            return true;
                        }
                    });
                    // FeedMessage.formatFeedText turns the stored body into the card text.
                    TextView feedContent = (TextView) tmp
                            .findViewById(R.id.message_feed_content);
                    feedContent.setText(FeedMessage.formatFeedText(message.body));
                    return true;
                }
                // Group-robot payloads. Type 1 uses the apply title and type 2 the invite title;
                // both use the same card layout. Other types fall out of this block and the method
                // returns false.
                if ("youni_group_robot".equals(item.protocol)) {
                    textView.setVisibility(View.GONE);
                    final JSONObject jobj = new JSONObject(item.subject);
                    // optInt returns 0 for a missing field, so a payload without status is shown
                    // with the 'agreed' result.
                    int type = jobj.optInt("type");
                    final int status = jobj.optInt("status");

                    // The bubble text was hidden above, before the type check, so it stays hidden
                    // on this path.
                    if (type == 1) {
                        View tmp = findViewById(R.id.msg_list_item_group_robot_message);
                        if (tmp != null) {
                            tmp.setVisibility(View.VISIBLE);
                        }
                        tmp = findViewById(R.id.group_robot_message_inflated);
                        tmp.setVisibility(View.VISIBLE);
                        tmp.setLongClickable(true);
                        tmp.setOnClickListener(null);

                        Button agree = (Button) tmp.findViewById(R.id.agree);
                        TextView result = (TextView) tmp.findViewById(R.id.result);
                        ImageView avatar = (ImageView) tmp.findViewById(R.id.head_photo);
                        TextView name = (TextView) tmp.findViewById(R.id.name);
                        TextView msg = (TextView) tmp.findViewById(R.id.msg);
                        TextView title = (TextView) tmp.findViewById(R.id.title);
                        TextView time = (TextView) tmp.findViewById(R.id.time);
                        agree.setVisibility(View.VISIBLE);
                        result.setVisibility(View.GONE);
                        
                        // optString turns missing fields into empty strings, so an incomplete
                        // payload still draws a card instead of throwing.
                        final String userPhone = jobj.optString("userPhone");
                        String userAvatar = jobj.optString("userAvatar");
                        final String username = jobj.optString("username");
                        final String remindContent = jobj.optString("");
                        String applyText = jobj.optString("applyText");
                        final String userSdid = jobj.optString("userSdid");
                        String roomName = jobj.optString("roomName");
                        String roomAvatar = jobj.optString("roomAvatar");
                        
                        name.setText(roomName);
                        msg.setText(applyText);
                        title.setText(R.string.group_robot_msg_title_apply);
                        time.setText(message.timestamp);
                        
                        // msgAvatarLoader may be null. In that case the recycled ImageView keeps
                        // whatever image it showed before.
                        if (msgAvatarLoader != null) {
                        	msgAvatarLoader.loadAvatar(roomAvatar, avatar);
                        }
                        
                        // A tap on the card opens the applicant's profile page by sdid and user
                        // name.
                        tmp.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MessageListItem.this.getContext(), WineUserInfoPageActivity.class);
                                intent.putExtra("user_sdid", userSdid);
                                intent.putExtra("name", username);
                                MessageListItem.this.getContext().startActivity(intent);
                            }
                        });

                        // Status 0 shows the 'agreed' result and 2 shows 'refused'. Any other
                        // value shows the agree button, which passes the stored payload and the
                        // item to RoomManager.activeGroupMember.
                        if (status == 0) {
                            agree.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            result.setText(R.string.group_agreed);
                        } else if (status == 2) {
                            agree.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            result.setText(R.string.group_refused);
                        } else {
                            agree.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RoomManager.activeGroupMember(remindContent, userPhone, item, jobj);
                                }
                            });
                        }
                        return true;
                    }
                    // Invitation card: the same layout, but a tap opens a chat with the member's
                    // number. The agree button hides itself and shows the result view at once,
                    // before calling RoomManager.
                    if (type == 2) {
                    	View tmp = findViewById(R.id.msg_list_item_group_robot_message);
                        if (tmp != null) {
                            tmp.setVisibility(View.VISIBLE);
                        }
                        tmp = findViewById(R.id.group_robot_message_inflated);
                        tmp.setVisibility(View.VISIBLE);
                        tmp.setLongClickable(true);
                        tmp.setOnClickListener(null);

                        final Button agree = (Button) tmp.findViewById(R.id.agree);
                        final TextView result = (TextView) tmp.findViewById(R.id.result);
                        ImageView avatar = (ImageView) tmp.findViewById(R.id.head_photo);
                        TextView name = (TextView) tmp.findViewById(R.id.name);
                        TextView msg = (TextView) tmp.findViewById(R.id.msg);
                        TextView title = (TextView) tmp.findViewById(R.id.title);
                        TextView time = (TextView) tmp.findViewById(R.id.time);
                        agree.setVisibility(View.VISIBLE);
                        result.setVisibility(View.GONE);

                        final String userPhone = jobj.optString("memberPhone");
                        jobj.optString("memberAvatar");
                        jobj.optString("memberName");
                        final String remindContent = jobj.optString("");
                        String roomName = jobj.optString("roomName");
                        String roomAvatar = jobj.optString("roomAvatar");
                        name.setText(roomName);
                        msg.setText(item.body);
    					title.setText(R.string.group_robot_msg_title_invite);
                        time.setText(message.timestamp);
                        
                        if (msgAvatarLoader != null) {
                        	msgAvatarLoader.loadAvatar(roomAvatar, avatar);
                        }
                        
                        // The chat is opened with a ConversationInfo carrying only the phone
                        // number.
                        tmp.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConversationInfo info = new ConversationInfo();
                                info.phoneNumber = userPhone;
                                Intent intent = new Intent(MessageListItem.this.getContext(), ChatActivity.class);
                                intent.putExtra("item", info);
                                MessageListItem.this.getContext().startActivity(intent);
                            }
                        });
                        if (status == 0) {
                            agree.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            result.setText(R.string.group_agreed);
                        } else if (status == 2) {
                            agree.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            result.setText(R.string.group_refused);
                        } else {
                            // The button and result views are captured as final, so the click can
                            // swap their visibility directly.
                            agree.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    agree.setVisibility(View.GONE);
                                    result.setVisibility(View.VISIBLE);
                                    RoomManager.activeGroupMember(remindContent, userPhone, item, jobj);
                                }
                            });
                        }
                        return true;
                    }
                }
            } else {
                // Friend-recommendation and card-exchange payloads: a type field picks one of four
                // card kinds. An unknown type breaks out of the switch, and the method returns
                // false.
                JSONObject jsonObject = new JSONObject(item.subject);
                switch (jsonObject.getInt("")) {
                    case ContactInfo.MSG_YAYA_REQUEST_SENT:
                    {
                    	// A request is treated as carrying a friend card when one field is present
                    	// and non-null. An error while checking counts as no card.
                    	boolean hasFriendCard;
                    	try {
	                        if (!jsonObject.isNull("")) {
	            				hasFriendCard = true;
	            			} else {
	            				hasFriendCard = false;
	            			}
                    	} catch (Exception e) {
                			e.printStackTrace();
                			hasFriendCard = false;
                		}
                    	
                        // With a card, bindFriendCard draws the richer layout. Without one, the
                        // plain friend-message card below is filled in.
                        if (hasFriendCard) {
                        	bindFriendCard(jsonObject, avatarLoader);
                        } else {
                            View tmp = findViewById(R.id.msg_list_item_friend_message);
                            if (tmp != null) {
                                tmp.setVisibility(View.VISIBLE);
                            }
                            tmp = findViewById(R.id.friend_message_inflated);
                            tmp.setVisibility(View.VISIBLE);
                            tmp.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleCardClick(message);
                                }
                            });
                            tmp.setLongClickable(true);

                            // The defaults keep the card drawable when fields are missing. The try
                            // block stops at the first missing required field, which leaves the
                            // later values at their defaults and pass empty.
                            String name = "";
                            String imgUrl = "";
                            String content = "";
                            String recommendKind = "";
                            String sex = "?";
                            String singleUserSdid = "";
                            String pass;
                            try {
                                name = jsonObject.getString("");
                                singleUserSdid = jsonObject.getString("");
                                content = jsonObject.getString("");
                                if (!jsonObject.isNull("")) {
                                    recommendKind = jsonObject.getString("");
                                }
                                if (!jsonObject.isNull("")) {
                                    imgUrl = jsonObject.getString("");
                                }
                                if (!jsonObject.isNull("")) {
                                    sex = jsonObject.getString("");
                                }
                                if (!jsonObject.isNull("")) {
                                	pass = jsonObject.getString("");
                                } else {
                                	pass = "";
                                }
                            } catch (Exception e) {
                    			e.printStackTrace();
                    			pass = "";
                    		}
                            TextView title = (TextView) tmp.findViewById(R.id.title);
                            TextView msg = (TextView) tmp.findViewById(R.id.content);
                            // Content '10' takes the user-request title; its body is the
                            // auto-agree line when pass is '1', otherwise the text read into
                            // imgUrl. Content '20' takes the server-recommendation title, with a
                            // body chosen by recommendKind '1' or '2'. Any other value leaves both
                            // text views as they were.
                            if (content.equals("10")) {
                            	title.setText(FriendRecommendMessage.getUserRequestTitle());
                                if(!TextUtils.isEmpty(pass) && "1".equals(pass)) {
                                    msg.setText(AppContext.getInstance().getString(R.string.user_request_auto_agree, name));
                                } else {
                                    msg.setText(imgUrl);
                                }
                            } else if (content.equals("20")) {
                                title.setText(ServerRecommendMessage.getServerRecommendTitle());
                                if (recommendKind.equals("1")) {
                                    msg.setText(R.string.server_recommend_message_1);
                                } else if (recommendKind.equals("2")) {
                                    msg.setText(context.getString(R.string.server_recommend_message_2, sex));
                                }
                            }
                            ImageView layoutDefaultPhoto = (ImageView) tmp
                                    .findViewById(R.id.yncm_new_contact_portrait);
                            // The sdid is decoded and decrypted with the app label as the key, and
                            // separators are stripped to get a phone number. That number is kept
                            // in phoneNumber for later card actions and then looked up among
                            // contacts. Any failure gives id 0.
                            long id;
                            try {
                                String number = this.phoneNumber = PhoneNumberUtils.stripSeparators(new String(CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils.decode(singleUserSdid))));
                                id = MinipageMutualFriendsActivity.findContactIdByPhone(context, number);
                            } catch (Exception e) {
                    			e.printStackTrace();
                    			id = 0;
                    		}
                            // A lookup result of -1 shows the default portrait. Any other id,
                            // including 0 after a failure, goes to the avatar loader.
                            if (id == -1) {
                            	avatarLoader.setPhoto(layoutDefaultPhoto, 0, R.drawable.default_portrait);
                            } else {
                            	avatarLoader.setPhoto(layoutDefaultPhoto, id, 0);
                            }

                            TextView tv2 = (TextView) tmp.findViewById(R.id.yncm_contact_name);
                            tv2.setText(name);
                            contactName = name;
                            
                            // The status badge shows only when the status field is present and
                            // equals CONTACT_NOT_ADDED (0).
                            if (!jsonObject.isNull("")) {
	                            if (jsonObject.getInt("") == ContactInfo.CONTACT_NOT_ADDED) {
	                            	tmp.findViewById(R.id.status).setVisibility(View.VISIBLE);
	                            }
	                            else {
	                            	tmp.findViewById(R.id.status).setVisibility(View.GONE);
	                            }
                            }
                            else {
                            	tmp.findViewById(R.id.status).setVisibility(View.GONE);
                            }
                        }
                        return true;
                    }
                    
                // Server recommendation: a tap goes to handleCardClick, and a long press reaches
                // the card's context menu.
                case ContactInfo.MSG_YAYA_RECOMMEND:
                {
                    View tmp = findViewById(R.id.msg_list_item_friend_message);
                    if (tmp != null) {
                        tmp.setVisibility(View.VISIBLE);
                    }
                    tmp = findViewById(R.id.friend_message_inflated);
                    tmp.setVisibility(View.VISIBLE);
                    tmp.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	handleCardClick(message);
                        }
                    });
                    tmp.setLongClickable(true);

                    String encodedNumber = "";
                    String name = "";
                    String recommendKind = "";
                    // mutualCount defaults to '?' so that the kind-2 text still has a value when
                    // the count is missing.
                    String mutualCount = "?";
                    try {
                        encodedNumber = jsonObject.getString("");
                        name = jsonObject.getString("");
                        if (!jsonObject.isNull("")) {
                            recommendKind = jsonObject.getString("");
                        }
                        if (!jsonObject.isNull("")) {
                            mutualCount = jsonObject.getString("");
                        }
                        if(!jsonObject.isNull("")) {
                            if (jsonObject.getInt("") == ContactInfo.CONTACT_NOT_ADDED) {
                                tmp.findViewById(R.id.status).setVisibility(View.VISIBLE);
                            } else {
                                tmp.findViewById(R.id.status).setVisibility(View.GONE);
                            }
                        } else {
                        	tmp.findViewById(R.id.status).setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
            			e.printStackTrace();
            		}
                    TextView title = (TextView) tmp.findViewById(R.id.title);
                    TextView msg = (TextView) tmp.findViewById(R.id.content);
                    title.setText(ServerRecommendMessage.getServerRecommendTitle());
                    if (recommendKind.equals("1")) {
                        msg.setText(R.string.server_recommend_message_1);
                    } else if (recommendKind.equals("2")) {
                        msg.setText(context.getString(R.string.server_recommend_message_2, mutualCount));
                    }
                    // The timestamp is set only on this card kind.
                    TextView tv0 = (TextView) tmp.findViewById(R.id.youni_information_time);
                    tv0.setText(message.timestamp);
                    ImageView layoutDefaultPhoto = (ImageView) tmp
                            .findViewById(R.id.yncm_new_contact_portrait);
                    long id;
                    try {
                        // Avatars here are keyed by a negative number built from the decrypted
                        // phone digits, with '+' removed: '+15550100' becomes -15550100. A decrypt
                        // or parse failure leaves id 0. The decrypted number is also kept in
                        // phoneNumber.
                        id = -Long.parseLong((this.phoneNumber = PhoneNumberUtils.stripSeparators(new String(CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils.decode(encodedNumber))))).replace("+", ""));
                    } catch (Exception e) {
            			e.printStackTrace();
            			id = 0;
                    }
                    avatarLoader.setPhoto(layoutDefaultPhoto, id, 0);

                    TextView tv2 = (TextView) tmp.findViewById(R.id.yncm_contact_name);
                    tv2.setText(name);
                    contactName = name;
                    return true;
                }
                    
                // Wine exchange request: a tap opens showWineExchangeMenu, and ContactInfo parses
                // the payload into fields.
                case ContactInfo.MSG_WINE_REQUEST_SENT:
                {
                    View tmp = findViewById(R.id.msg_list_item_wine_exchange_message);
                    if (tmp != null) {
                        tmp.setVisibility(View.VISIBLE);
                    }
                    tmp = findViewById(R.id.wine_exchange_message_inflated);
                    tmp.setVisibility(View.VISIBLE);
                    tmp.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	showWineExchangeMenu(message);
                        }
                    });
                    tmp.setLongClickable(true);

                    ContactInfo contactInfo = new ContactInfo(jsonObject);

                    // Only content type '40' sets the title and body. The auto-agree line replaces
                    // the content when autoPass is '1'.
                    if(contactInfo.contentType.equals("40")) {
                        TextView title = (TextView) tmp.findViewById(R.id.title);
                        TextView msg = (TextView) tmp.findViewById(R.id.content);
                        title.setText(WineExchangeRequestMessage.getDefaultTitle());
                        if(!TextUtils.isEmpty(contactInfo.autoPass) && "1".equals(contactInfo.autoPass)) {
                            msg.setText(AppContext.getInstance().getString(R.string.user_request_auto_agree, contactInfo.name));
                        } else {
                            msg.setText(contactInfo.content);
                        }
                    }
                    
                    ImageView avatar = (ImageView) tmp.findViewById(R.id.yncm_new_contact_portrait);
                    if (msgAvatarLoader != null) {
						msgAvatarLoader.loadAvatar(contactInfo.avatarUrl, avatar);
					}
                    
                    TextView name = (TextView) tmp.findViewById(R.id.yncm_contact_name);
                    name.setText(contactInfo.name);
                    contactName = contactInfo.name;
                    TextView status = (TextView) tmp.findViewById(R.id.status);
					// Status badge: not-added shows 'unhandled' in blue, agreed and ignored show
					// their texts in gray, and any other value hides the badge, as does a missing
					// status.
					if (!jsonObject.isNull("")) {
						int statusCode = jsonObject.getInt("");
						status.setVisibility(View.VISIBLE);
						status.setTextColor(getResources().getColor(
								R.color.wine_timeline_base_color_normal_gray));
						if (statusCode == ContactInfo.CONTACT_NOT_ADDED) {
							status.setTextColor(getResources().getColor(
									R.color.wine_timeline_base_color_blue));
							status.setText(R.string.unhandled);
						} else if (statusCode == ContactInfo.CONTACT_AGREED) {
							status.setText(R.string.fr_msg_agree_success);
						} else if (statusCode == ContactInfo.CONTACT_IGNORED) {
							status.setText(R.string.fr_msg_ignored);
						} else {
							status.setVisibility(View.GONE);
						}
					} else {
						status.setVisibility(View.GONE);
					}

					// Each profile line shows 'label:value', or is hidden when the value is empty;
					// see setInfoField.
					setInfoField(tmp, contactInfo.sex, R.id.text_sex,
							R.string.minipage_sex);
					setInfoField(tmp, contactInfo.city, R.id.text_city,
							R.string.minipage_location_city);
					setInfoField(tmp, contactInfo.company, R.id.text_company,
							R.string.minipage_company);
					setInfoField(tmp, contactInfo.school, R.id.text_school,
							R.string.minipage_school);
                	return true;
                }
                	
                // Wine friend recommendation: a tap opens the recommended user's profile, and only
                // content type '50' sets the title. The status badge is hidden unconditionally on
                // this card.
                case ContactInfo.MSG_WINE_FRIEND_RECOMMEND:
                {
                    View tmp = findViewById(R.id.msg_list_item_wine_friend_recommend);
                    if (tmp != null) {
                        tmp.setVisibility(View.VISIBLE);
                    }
                    tmp = findViewById(R.id.wine_friend_recommend_message_inflated);
                    tmp.setVisibility(View.VISIBLE);
                    // The bubble text is hidden explicitly here, since this card is drawn beside
                    // the regular layout.
                    textView.setVisibility(View.GONE);
                    tmp.setLongClickable(true);

                    ContactInfo contactInfo = new ContactInfo(jsonObject);
                	final String userId = contactInfo.userId;
                	final String name = contactInfo.name;
                	tmp.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WineUserInfoPageActivity.class);
                            intent.putExtra("user_sdid", userId);
                            intent.putExtra("name", name);
                            context.startActivity(intent);
                        }
                    });

                    TextView title = (TextView) tmp.findViewById(R.id.title);
                    if(contactInfo.contentType.equals("50")) {
                        title.setText(WineFriendRecommendMessage.getDefaultTitle());
                    }
                    
                    ImageView avatar = (ImageView) tmp.findViewById(R.id.yncm_new_contact_portrait);
                    if (msgAvatarLoader != null) { 
						msgAvatarLoader.loadAvatar(contactInfo.avatarUrl, avatar);
					}
                    
                    TextView nameView = (TextView) tmp.findViewById(R.id.yncm_contact_name);
                    nameView.setText(contactInfo.name);
					tmp.findViewById(R.id.status).setVisibility(View.GONE);
                    return true;
                }
                default:
                    break;
                }
            }
          }
        } catch (JSONException e){
            // Both catch blocks only print the exception. Control then reaches return false, which
            // lets bind render the message as an ordinary bubble.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Fills the friend-card layout for a request that carries a card. It shows the same header
     * fields as the plain request, plus sex, city, company and school rows taken from the card
     * JSON. Only the final status check can throw, because the earlier reads sit inside their own
     * try block.
     */
    private void bindFriendCard(JSONObject jsonObject, ContactPhotoLoader avatarLoader) throws JSONException {
		View tmp = findViewById(R.id.msg_list_item_friend_card_message);
		if (tmp != null) {
			tmp.setVisibility(View.VISIBLE);
		}
		tmp = findViewById(R.id.friend_card_message_inflated);
		tmp.setVisibility(View.VISIBLE);
		tmp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCardClick(message);
			}
		});
		tmp.setLongClickable(true);

		String name = "";
		String imgUrl = "";
		String content = "";
		String recommendKind = "";
		String sex = "?";
		String singleUserSdid = "";
		String pass = "";

		String cardSex = "";
		String cardCity = "";
		String cardCompany = "";
		String cardSchool = "";

		// As in the plain card, the reads stop at the first missing required field and keep the
		// defaults for the rest.
		try {
			name = jsonObject.getString("");
			singleUserSdid = jsonObject.getString("");
			content = jsonObject.getString("");
			if (!jsonObject.isNull("")) {
				recommendKind = jsonObject.getString("");
			}
			if (!jsonObject.isNull("")) {
				imgUrl = jsonObject.getString("");
			}
			if (!jsonObject.isNull("")) {
				sex = jsonObject.getString("");
			}
			if (!jsonObject.isNull("")) {
				pass = jsonObject.getString("");
			} else {
				pass = "";
			}
			// The card field holds a JSON array as a string. Each entry overwrites name and the
			// four profile values, so the last entry wins. The description text in imgUrl is then
			// cut down by extractDisplayName.
			if (!jsonObject.isNull("")) {
				String cardContent = jsonObject.getString("");
				JSONArray contactArray = new JSONArray(cardContent);
				int contactNum = contactArray.length();
				for (int i = 0; i < contactNum; i++) {
					JSONObject contactObj = contactArray.getJSONObject(i);
					name = contactObj.getString("name");
					cardSex = contactObj.getString("");
					cardCity = contactObj.getString("city");
					cardCompany = contactObj.getString("company");
					cardSchool = contactObj.getString("school");
				}
				imgUrl = extractDisplayName(imgUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Title and body follow the same content '10' / '20' rules as the plain request card.
		TextView title = (TextView) tmp.findViewById(R.id.title);
		TextView msg = (TextView) tmp.findViewById(R.id.content);
		if (content.equals("10")) {
			title.setText(FriendRecommendMessage.getUserRequestTitle());
			if (!TextUtils.isEmpty(pass) && "1".equals(pass)) {
				msg.setText(AppContext.getInstance().getString(
						R.string.user_request_auto_agree, name));
			} else {
				msg.setText(imgUrl);
			}
		} else if (content.equals("20")) {
			title.setText(ServerRecommendMessage.getServerRecommendTitle());
			if (recommendKind.equals("1")) {
				msg.setText(R.string.server_recommend_message_1);
			} else if (recommendKind.equals("2")) {
				msg.setText(context.getString(
						R.string.server_recommend_message_2, sex));
			}
		}
		// The number is decrypted and looked up the same way as in the plain request card, and
		// stored in phoneNumber for handleCardClick and archiveMessage.
		ImageView layoutDefaultPhoto = (ImageView) tmp.findViewById(R.id.yncm_new_contact_portrait);
		long id;
		try {
			String number = this.phoneNumber = PhoneNumberUtils.stripSeparators(new String(
					CryptoUtils.decrypt(
							AppInfo.getAppLabel(AppContext.getInstance()),
							CryptoUtils.decode(singleUserSdid))));
			id = MinipageMutualFriendsActivity.findContactIdByPhone(context,
					number);
		} catch (Exception e) {
			e.printStackTrace();
			id = 0;
		}

		// -1 from the contact lookup means no match, so the default portrait is shown. Any other
		// id, including 0 after a decryption failure, is passed to the loader.
		if (id == -1) {
			avatarLoader.setPhoto(layoutDefaultPhoto, 0, R.drawable.default_portrait);
		} else {
			avatarLoader.setPhoto(layoutDefaultPhoto, id, 0);
		}

		TextView tv2 = (TextView) tmp.findViewById(R.id.yncm_contact_name);
		tv2.setText(name);
		contactName = name;
		// display contact info
		LinearLayout layout_sex = (LinearLayout) tmp.findViewById(R.id.layout_sex);
		TextView tv_sex_des = (TextView) tmp.findViewById(R.id.text_sex_des);
		TextView tv_sex = (TextView) tmp.findViewById(R.id.text_sex);

		// Each profile row is hidden when its value is empty. Otherwise the label gets a trailing
		// colon and the value goes into its own TextView.
		if (TextUtils.isEmpty(cardSex)) {
			layout_sex.setVisibility(View.GONE);
		} else {
			layout_sex.setVisibility(View.VISIBLE);
			tv_sex_des.setText(context.getResources().getString(
					R.string.minipage_sex) + ":");
			tv_sex.setText(cardSex);
		}

		LinearLayout layout_location_city = (LinearLayout) tmp
				.findViewById(R.id.layout_city);
		TextView tv_location_city_des = (TextView) tmp
				.findViewById(R.id.text_city_des);
		TextView tv_location_city = (TextView) tmp
				.findViewById(R.id.text_city);

		if (TextUtils.isEmpty(cardCity)) {
			layout_location_city.setVisibility(View.GONE);
		} else {
			layout_location_city.setVisibility(View.VISIBLE);
			tv_location_city_des.setText(context.getResources().getString(
					R.string.minipage_location_city)
					+ ":");
			tv_location_city.setText(cardCity);
		}

		LinearLayout layout_company = (LinearLayout) tmp
				.findViewById(R.id.layout_company);
		TextView tv_company_des = (TextView) tmp
				.findViewById(R.id.text_company_des);
		TextView tv_company = (TextView) tmp.findViewById(R.id.text_company);

		if (TextUtils.isEmpty(cardCompany)) {
			layout_company.setVisibility(View.GONE);
		} else {
			layout_company.setVisibility(View.VISIBLE);
			tv_company_des.setText(context.getResources().getString(
					R.string.minipage_company)
					+ ":");
			tv_company.setText(cardCompany);
		}

		LinearLayout layout_school = (LinearLayout) tmp
				.findViewById(R.id.layout_school);
		TextView tv_school_des = (TextView) tmp
				.findViewById(R.id.text_school_des);
		TextView tv_school = (TextView) tmp.findViewById(R.id.text_school);

		if (TextUtils.isEmpty(cardSchool)) {
			layout_school.setVisibility(View.GONE);
		} else {
			layout_school.setVisibility(View.VISIBLE);
			tv_school_des.setText(context.getResources().getString(
					R.string.minipage_school)
					+ ":");
			tv_school.setText(cardSchool);
		}

		// The badge shows only for a present status equal to CONTACT_NOT_ADDED. getInt can throw a
		// JSONException out of this method here, which handleSpecialMessage catches.
		if (!jsonObject.isNull("")) {
			if (jsonObject.getInt("") == ContactInfo.CONTACT_NOT_ADDED) {
				tmp.findViewById(R.id.status).setVisibility(View.VISIBLE);
			} else {
				tmp.findViewById(R.id.status).setVisibility(View.GONE);
			}
		} else {
			tmp.findViewById(R.id.status).setVisibility(View.GONE);
		}
    }
    
    /**
     * Puts 'label:value' into one TextView, for example the city label and 'Paris' give '<city
     * label>:Paris'. A null or empty value hides the view.
     */
    private void setInfoField(View view, String value, int tvId, int labelId) {
        TextView tv = (TextView)view.findViewById(tvId);
        if(TextUtils.isEmpty(value)) {
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(context.getResources().getString(labelId) + ":" + value);
        }
    }

    /**
     * Starts the mutual-friends request for the current card behind a non-cancelable progress
     * dialog, with displayName as the recommended number. Nothing happens when phoneNumber is
     * empty, so a card must have been bound first. While a dialog from an earlier call is still
     * showing, no second request starts.
     */
    private void archiveMessage(String displayName) {
    	if(!TextUtils.isEmpty(phoneNumber)){
    		archiving = false;
    		if (!archiving && (archiveDialog == null || !archiveDialog.isShowing())) {
    			archiving = true;
    			// ProgressDialog.show with indeterminate true and cancelable false, so the user
    			// cannot dismiss it; only the listener below closes it.
    			archiveDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.archive_dlg_archiving), true, false, null);
    			MutualFriendsLoader loadMF = new MutualFriendsLoader(context);
    			loadMF.setListener(new MutualFriendsLoader.MutualFriendsListener() {
    				@Override
    				public void onDataReady() {
    					archiving = false;
    					if(archiveDialog != null)
    						archiveDialog.dismiss();
    				}
    			});
    			// Sends the message, the own number, the contact name, the peer number and the
    			// caller's display name.
    			loadMF.requestMutualFriends(context, message, AccountUtils.getSelfPhoneNumber(), contactName, phoneNumber, displayName);
    		}
    	}
    }
    
    /**
     * Returns the text before the first profile label, trying the sex label, then city, then
     * company, each with a trailing colon. For 'Alice <sex label>:F' it returns 'Alice'. A label
     * found at index 0 does not count, so the next label is tried. With no label the whole text is
     * trimmed. An empty or null piece gives null.
     */
    private String extractDisplayName(String content) {
    	String display = null;
    	String sexLabel = context.getResources().getString(R.string.minipage_sex) + ":";
		int p = content.indexOf(sexLabel);
		// p > 0 rather than p >= 0, so text that starts with a label falls through to the next
		// label.
		if (p > 0) {
			display = trimText(content.substring(0, p));
		} else {
			String cityLabel = context.getResources().getString(R.string.minipage_location_city) + ":";
			p = content.indexOf(cityLabel);
			if (p > 0) {
				display = trimText(content.substring(0, p));
			} else {
				String companyLabel = context.getResources().getString(R.string.minipage_company) + ":";
				p = content.indexOf(companyLabel);
				if (p > 0) {
					display = trimText(content.substring(0, p));
				} else {
					display = trimText(content);
				}
			}
		}
		
		return display;
    }
    
    /**
     * Returns null for null or empty input. Otherwise it applies the two replacements and trims
     * surrounding whitespace.
     */
    private static String trimText(String content) {
    	String display = null;
    	if (!TextUtils.isEmpty(content)) {
			display = content.replaceAll("", "").replaceAll("", "").trim();
		}
    	
    	return display;
    }

    /**
     * Returns the item of the last bind(), or null before the first bind.
     */
    public final MessageItem getMessage() {
        return message;
    }

    /**
     * Call this before rows can forward actions; the handler field lists the codes that are sent.
     */
    public final void setHandler(Handler h) {
        handler = h;
    }

    /**
     * Renders a regular message. It formats and caches the body text, adds links, fills the status
     * text and the to-SMS tip, then picks the content view: wine view, attachment thumbnail, audio
     * player, money, reward, contact card or location. Items for which isYouniMessage() is false
     * use the MMS thumbnail presenter instead. Last it sets the bubble background and padding, the
     * side alignment, the SIM or extension icon and the send indicator.
     */
    private void bindMessageContent(final MessageItem item, String highlight, ContactPhotoLoader avatarLoader) {
        bodyLayout.setOrientation(LinearLayout.VERTICAL);

        // HideReturnsTransformationMethod keeps carriage returns in the body from being drawn; the
        // stored text is not changed.
        textView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // The formatted body is cached on the item and rebuilt only on a miss. Items that ask to
        // skip the cache are rebuilt on every bind.
        CharSequence body = item.getCachedFormattedMessage();
        
        if (body == null) {
            String content = item.getDisplayBody();

            // Incoming single messages in a group chat shown outside GroupChatActivity get '->
            // sender: ' in front. Robot addresses use the robot label, known contacts their
            // display name, and others the normalized number, e.g. '-> 5550100: hi'.
            if (!item.isSentBySelf() && item.isGroup && contactFinder != null
                    && !GroupChatActivity.class.isInstance(context) && TextUtils.isEmpty(item.msgIds)) {
	            if (null != item.address && item.address.startsWith("krobot")) {
	                content = "-> " + context.getString(R.string.youni_robot) + ": " + content;
	            } else {
	                // Separators are stripped before normalizing so that the contact lookup
	                // matches on digits.
	                final String srcNumber = NumberFormatUtils.normalize(PhoneNumberUtils.stripSeparators(item.address));
	                ContactFinder.ContactInfo2 info = ContactFinder.findContact(srcNumber);
	                if (null != info && info.id != 0) {
	                    content  = "-> " + info.displayName + ": " + content;
	                } else {
	                    content  = "-> " + srcNumber + ": " + content;
	                }
	            }
            }
            
            // SMS items drop the subject prefix. Others get 'subject - content' when the subject
            // is non-empty.
            if (item.type.equals("sms")) {
                body = buildBodyText(0, content, item.subject, item.hasLocation, highlight, item.boxId, item.address, item.isArchived);
            } else {
                body = buildBodyText(1, content, item.subject, item.hasLocation, highlight, item.boxId, item.address, item.isArchived);
            }
            // The cache is written before decoration, and the decoration below changes the same
            // builder object.
            if (!item.skipBodyCache()) {
                item.setCachedFormattedMessage(body);
            }
        }
        // Incoming messages that ViewUtils marks get a red-styled tail appended. isBodyDecorated
        // stops the cached builder from getting the tail again when the row is rebound. Large
        // texts are skipped.
        if (!item.isBodyDecorated && item.isYouniMessage() && item.boxId == 1
                && ViewUtils.isMarkable(body) && !item.isLargeText()) {
            int startPos = body.length();
            ((SpannableStringBuilder) body).append("");
            TextAppearanceSpan tas = new TextAppearanceSpan(null, Typeface.NORMAL, 0, ColorStateList
                    .valueOf(getResources().getColor(R.color.red)), null);
            ((SpannableStringBuilder) body).setSpan(tas, startPos, body.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        item.isBodyDecorated = true;
        // Links are added to a copy, so the cached body does not gain link spans.
        Spannable messageSpan = new SpannableString(body);
        boolean hasLink = false;
        // Large texts skip linkifying. hasLink becomes true for e-mail, web URL or phone matches,
        // and also when the text already held clickable spans such as the robot ask link.
        if (!item.isLargeText()) {
            hasLink |= Linkify.addLinks(messageSpan, Linkify.EMAIL_ADDRESSES);
            hasLink |= LinkUtils.addLinks(messageSpan, PhoneNumberUtils2.WEB_URL_PATTERN,
                    new String[] {
                            "http://", "https://", ""
                    });
            hasLink |= Linkify.addLinks(messageSpan, PhoneNumberUtils2.PHONE_PATTERN, "",
                    PhoneNumberUtils2.PHONE_MATCH_FILTER, Linkify.sPhoneNumberTransformFilter);
            // Counting the ClickableSpans after linkifying covers both new links and spans that
            // came from buildBodyText.
            hasLink |= messageSpan.getSpans(0, messageSpan.length(), ClickableSpan.class).length > 0;
        }

        // An empty result hides the text view. Otherwise the text shows and the attachment frame
        // is hidden until a branch below shows it again.
        if (messageSpan.length() == 0) {
            textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(messageSpan);
            hideMmsLayout();
            // Both branches make the text unfocusable and not long-clickable, so the row keeps its
            // own long press. Only the branch without links removes the movement method, which
            // leaves link movement in place when links exist.
            if (hasLink) {
                textView.setLinksClickable(false);
                textView.setFocusable(false);
                textView.setLongClickable(false);
            } else {
                textView.setLinksClickable(false);
                textView.setMovementMethod(null);
                textView.setFocusable(false);
                textView.setLongClickable(false);
            }
        }

        // Items for which isYouniMessage() is true pass their protocol, so getSourceType can
        // decide on the SMS label. Other items are labeled as MMS.
        CharSequence text;
        if (item.isYouniMessage()) {
            text = buildStatusText(item, item.protocol);
        } else {
            text = buildStatusText(item, "mms");
        }
        if (TextUtils.isEmpty(text)) {
            sendStatusView.setVisibility(View.GONE);
        } else {
            sendStatusView.setVisibility(View.VISIBLE);
            sendStatusView.setText(text);
        }
        // The to-SMS tip applies only to one-to-one chats, and only inside ChatActivity for the
        // to-SMS protocol. Box 5 gets a tip with a tappable link. Boxes 2 and 4 get the
        // auto-converted notice when isAutoConverted is set, and the tip is hidden otherwise.
        if (!item.isGroup) {
            String directionString = "" + item.boxId;
            // When the chat has no display name, a default name is used in the tip.
            if ("youni_to_sms".equalsIgnoreCase(item.protocol) && context instanceof ChatActivity) {
                final ChatActivity cActivity = (ChatActivity) context;
                String number = cActivity.getDisplayName();
                if (TextUtils.isEmpty(number)) {
                    number = context.getString(R.string.tosms_default_name);
                }
                sendTipView.setTextSize(textSize - 2);
                // The tip text depends on whether ChatActivity reports the peer as online.
                if (!"4".equalsIgnoreCase(directionString) && !"2".equalsIgnoreCase(directionString)) {
                    if ("5".equalsIgnoreCase(directionString)) {
                        sendTipView.setVisibility(View.VISIBLE);
                        CharSequence tip;
                        String defText;
                        if (cActivity.isPeerOnline()) {
                            defText = context.getString(R.string.tosms_text_send_youni);
                            tip = context.getString(R.string.tosms_noauto_online, number, defText);
                        } else {
                            defText = context.getString(R.string.tosms_text_send_sms);
                            tip = context.getString(R.string.tosms_noauto_offline, number, defText);
                        }
                        // The link covers the first occurrence of defText in the tip, and a tap
                        // calls messageYounifirstSwitch(true, address) on the activity.
                        int ifirst = tip.toString().indexOf(defText);
                        ClickableSpan cpSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View arg0) {
                                cActivity.messageYounifirstSwitch(true, item.address);
                            }
                        };
                        SpannableStringBuilder spantoSibBuilder = new SpannableStringBuilder(tip);
                        spantoSibBuilder.setSpan(cpSpan, ifirst, defText.length() + ifirst, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        float scale = density;
                        // The link size is textSize * density + density / 3; for 16 at density 3.0
                        // that is 48 + 1 = 49 px.
                        int size = (int) (scale / 3.0f + textSize * scale);
                        spantoSibBuilder.setSpan(new TextAppearanceSpan("serif", Typeface.NORMAL, size, null, null),
                                ifirst, defText.length() + ifirst, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // LinkMovementMethod is needed for the ClickableSpan in the tip to receive
                        // taps.
                        sendTipView.setMovementMethod(LinkMovementMethod.getInstance());
                        sendTipView.setFocusable(false);
                        sendTipView.setText(spantoSibBuilder);
                    }
                } else if (item.isAutoConverted) {
                    // The auto-converted notice is plain text with no link.
                    sendTipView.setVisibility(View.VISIBLE);
                    if (cActivity.isPeerOnline()) {
                        sendTipView.setText(context.getString(R.string.tosms_auto_online, number));
                    } else {
                        sendTipView.setText(context.getString(R.string.tosms_auto_offline, number));
                    }
                } else {
                    sendTipView.setVisibility(View.GONE);
                }
            } else {
                sendTipView.setVisibility(View.GONE);
            }
        }

        // The attachment type picks the content view, and the attachment status drives the spinner
        // further down.
        int msgState = item.getAttachmentType();
        int attachmentStatus = item.getAttachmentStatus();
        if (item.isYouniMessage()) {
        	hideMmsLayout();
        	// A recipients line appears when the item lists recipients itself or has a short URL
        	// that points to them.
        	if (item.hasRecipients() || !TextUtils.isEmpty(item.recipientsShortUrl)) {
        		// The stub is inflated once per row and its text view cached; later binds reuse
        		// both.
        		if (recipientsStub == null) {
        			recipientsStub = findViewById(R.id.recipients_list_view_stub);
        			recipientsStub.setVisibility(View.VISIBLE);
                    recipientsText = (TextView) findViewById(R.id.recipients_text);
                }
        		recipientsStub.setOnClickListener(null);
        		recipientsLayout.setVisibility(View.VISIBLE);
        		recipientsStub.setVisibility(View.VISIBLE);
        		recipientsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_recipients_arrow, 0);
                // An outgoing item with a local list shows that list's size. Otherwise the list is
                // loaded from the short URL: an empty result shows the downloading text and queues
                // download type 6, the string 'fail' shows a retry icon whose tap queues it again,
                // and any other result is split on commas, so 'a,b,c' gives a count of 3.
                if (item.boxId != 1 && item.hasRecipients()) {
                	if (item.groupAddresses != null) {
                		recipientsText.setVisibility(View.VISIBLE);
                		String prefsString = getResources().getString(R.string.recipients_list_prefix);
                		String displayRecipients = prefsString + getResources().getString(R.string.recipients_list_count, item.groupAddresses.length);
                		recipientsText.setText(displayRecipients);
                		bindRecipients(item.groupAddresses, false);
                	}
                } else if (!TextUtils.isEmpty(item.recipientsShortUrl)) {
                	// GroupRecipients.loadRecipients returns the cached list, an empty string when
                	// it is not loaded yet, or 'fail'.
                	String recipients = GroupRecipients.loadRecipients(context, item.recipientsShortUrl, true);
                	if (TextUtils.isEmpty(recipients)) {
                		recipientsText.setVisibility(View.VISIBLE);
                		String displayRecipients = getResources().getString(R.string.recipients_list_prefix) + getResources().getString(R.string.recipients_downloading);
                		recipientsText.setText(displayRecipients);
                		// The download reports back through ChatHelper's secondary handler, not
                		// this row's handler.
                		AttachmentDownloader.getInstance().enqueueDownload(item.recipientsShortUrl, item.msgId, 6, ChatHelper.getSecondaryGestureHandler());
                	} else if ("fail".equals(recipients)) {
                		recipientsText.setVisibility(View.VISIBLE);
                		recipientsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_redownload_recipients, 0);
                		recipientsText.setText(R.string.recipients_download_fail);
                		recipientsText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AttachmentDownloader.getInstance().enqueueDownload(item.recipientsShortUrl, item.msgId, 6, ChatHelper.getSecondaryGestureHandler());
							}
						});
                	} else {
                		recipientsText.setVisibility(View.VISIBLE);
                		// Lists loaded from the short URL allow replying, while local
                		// groupAddresses do not; see bindRecipients.
                		String[] to = recipients.split(",");
                		String prefsString = getResources().getString(R.string.recipients_list_prefix);
                		String displayRecipients = prefsString + getResources().getString(R.string.recipients_list_count, to.length);
                		recipientsText.setText(displayRecipients);
                		bindRecipients(to, true);
                	}
                }
        	}

            // Type 17 renders through WineMsgView, inflated from its stub on first use, after
            // hiding the text and attachment views.
            if (msgState == 17) {
                if(textView != null) textView.setVisibility(View.GONE);
                if(mmsInfoText != null) mmsInfoText.setVisibility(View.GONE);
                largeTextView.setVisibility(View.GONE);
                hideMmsLayout();
                if(wineView == null) {
                	wineView = (WineMsgView)((ViewStub)findViewById(R.id.msg_list_item_wine)).inflate();
                }
                wineView.bind(item);
            } else if (msgState > 0) {
                // Captured as final for the thumbnail callback, which may run after this bind has
                // finished.
                final int attType = item.getAttachmentType();
                // Positive types with attachment data draw a thumbnail. display() returns a bitmap
                // at once when one is available; the callback covers later loads and also binds
                // clicks and state again.
                if (item.getAttachmentData() != null) {
                    showMmsView();
                    Bitmap bitmap = item.getAttachmentData().display(imageView,
                            new AttachmentThumbnailLoader.ThumbnailCallback() {
                                @Override
                                public void onLoaded(Bitmap loaded) {
                                    if (null != loaded) {
                                        switch (attType) {
                                            case 11:
                                                setThumbnail("image", loaded);
                                                break;
                                            case 14:
                                                setThumbnail("video", loaded);
                                                break;
                                            case 15:
                                                setThumbnail("file", loaded);
                                                break;
                                            case 16:
                                                showBitmapContent(loaded, item);
                                                break;
                                            default:
                                                break;
                                        }
                                        bindAttachmentClick(item);
                                        bindAttachmentState(item);
                                    }
                                }
                            });

                    // Types 11, 14 and 15 go to setThumbnail with their names, and 16 goes to
                    // showBitmapContent. Other types draw nothing, but their clicks are still
                    // bound.
                    if (bitmap != null) {
                        switch (attType) {
                            case 11:
                                setThumbnail("image", bitmap);
                                break;
                            case 14:
                                setThumbnail("video", bitmap);
                                break;
                            case 15:
                                setThumbnail("file", bitmap);
                                break;
                            case 16:
                                showBitmapContent(bitmap, item);
                                break;
                            default:
                                break;
                        }
                        bindAttachmentClick(item);
                    } else if (attType == 15) {
                        // With no bitmap yet: a file shows its label, an image a loading
                        // placeholder with a click handler, and an emotion a placeholder.
                        setThumbnail("file", null);
                    } else if (attType == 11) {
                        setThumbnail("image_loading", null);
                        bindAttachmentClick(item);
                    } else if (attType == 16) {
                        setThumbnail("emotion", null);
                    }
                } else if (item.subject != null && item.getAttachmentLabel() != null) {
                    // With no attachment data, the subject is compared against fixed marker
                    // values, and each one picks placeholders or downloads by type. The 111111
                    // value queues AttachmentDownloader with codes 0 to 5 for types 11 to 16.
                    if (item.subject.equals("")) {
                        switch (attType) {
                            case 11:
                                setThumbnail("image_wait", null);
                                bindAttachmentClick(item);
                                break;
                            case 13:
                                AttachmentDownloader.getInstance().enqueueDownload(item.getAttachmentLabel(), item.msgId, 2, ChatHelper.getSecondaryGestureHandler());
                                break;
                            case 16:
                                setThumbnail("emotion", null);
                                bindAttachmentClick(item);
                                break;
                            default:
                                break;
                        }

                    } else if (item.subject.equals("111111")) {
                        // Only the image branch passes no handler to the downloader; video, file,
                        // emotion and type 13 report to ChatHelper's secondary handler.
                        switch (attType) {
                            case 11:
                                setThumbnail("image", null);
                                AttachmentDownloader.getInstance().enqueueDownload(item.getAttachmentLabel(), item.msgId, 0, null);
                                break;
                            case 12:
                                AttachmentDownloader.getInstance().enqueueDownload(item.getAttachmentLabel(), item.msgId, 1, null);
                                break;
                            case 13:
                                AttachmentDownloader.getInstance().enqueueDownload(item.getAttachmentLabel(), item.msgId, 2, ChatHelper.getSecondaryGestureHandler());
                                break;
                            case 14:
                                setThumbnail("video", null);
                                AttachmentDownloader.getInstance().enqueueDownload(item.getAttachmentLabel(), item.msgId, 3, ChatHelper.getSecondaryGestureHandler());
                                break;
                            case 15:
                                setThumbnail("file", null);
                                AttachmentDownloader.getInstance().enqueueDownload(item.getAttachmentLabel(), item.msgId, 4, ChatHelper.getSecondaryGestureHandler());
                                break;
                            case 16:
                                setThumbnail("emotion", null);
                                AttachmentDownloader.getInstance().enqueueDownloadWithName(item.getAttachmentLabel(), item.msgId, 5, item.getSubject(), ChatHelper.getSecondaryGestureHandler());
                                break;
                            default:
                                break;
                        }
                    } else if (item.subject.equals("222222")) {
                        // This marker shows failure or placeholder states without starting a
                        // transfer.
                        switch (attType) {
                            case 11:
                                setThumbnail("image_loading", null);
                                break;
                            case 14:
                                setThumbnail("video", null);
                                setThumbnail("file", null);
                                break;
                            case 15:
                                setThumbnail("file", null);
                                break;
                            case 16:
                                setThumbnail("emotion_download_fail", null);
                                break;
                            default:
                                break;
                        }
                    } else if (item.subject.equals("888888")) {
                        // This marker shows the 'thumb lost' images for image, type 13, video and
                        // emotion.
                        switch (attType) {
                            case 11:
                                setThumbnail("image_thumb_lost", null);
                                break;
                            case 13:
                                setThumbnail("text_thumb_lost", null);
                                break;
                            case 14:
                                setThumbnail("video_thumb_lost", null);
                                break;
                            case 16:
                                setThumbnail("emotion_thumb_lost", null);
                                break;
                            default:
                                break;
                        }
                    } else if (attType == 15) {
                        setThumbnail("file", null);
                    }

                } else {
                    // Positive types without data or a label hide the attachment frame.
                    hideMmsLayout();
                }
                
                // audio message
                if (msgState == 12) {
                	// Audio rows swap the bubble text for the player layout. The read flag shows
                	// for an incoming item whose subject contains UNREAD or equals one of the two
                	// listed marker values.
                	hideMmsLayout();
                	
                    if (item.boxId == Integer.parseInt("1")
                            && (item.subject.contains("UNREAD") || item.subject.equals("") || item.subject.equals("111111"))) {
                        readFlag.setVisibility(View.VISIBLE);
                    }
                    textView.setVisibility(View.GONE);

                    // The audio stub may already be inflated, in which case only its inflated id
                    // resolves.
                    View audioView = findViewById(R.id.msg_list_item_audio);
                    if (audioView == null) {
                        audioView = findViewById(R.id.mss_audio_inflated);
                    }
                    audioView.setVisibility(View.VISIBLE);
                    
                    audioProgress.setVisibility(View.VISIBLE);
                    
                    RelativeLayout audioLine = (RelativeLayout) findViewById(R.id.audio_linearlayout);
                    TextView audioDuration = (TextView) findViewById(R.id.duration_info_text);
                    ImageButton audioPlayButton = (ImageButton) findViewById(R.id.audio_play_btn);
                    // getAttachmentProgress holds the audio duration here. A positive value is
                    // shown with a trailing double quote, e.g. 12"; zero or less leaves the label
                    // empty.
                    int duration = message.getAttachmentProgress();
                    message.getAttachmentSize();
                    SpannableStringBuilder durationLabel = new SpannableStringBuilder();
                    if (duration > 0) {
                        durationLabel.append(duration + "\"");
                    }
                    audioDuration.setText(durationLabel);
                    audioDuration.setClickable(true);
                    audioDuration.setOnClickListener(this);
                    audioDuration.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							handleLongPress(item);
							return true;
						}
                    });
                    audioPlayButton.setClickable(true);
                    audioPlayButton.setOnClickListener(this);
                    audioPlayButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							handleLongPress(item);
							return true;
						}
                    });
                    // Incoming audio uses the gray button and the incoming circle. Outgoing audio
                    // uses blue for color_name 1 and green otherwise, with the outgoing circle in
                    // both cases.
                    int drawableId;
                    if (item.boxId == 1) {
                        drawableId = R.drawable.bg_in_circle_playaudio;
                        audioPlayButton.setImageResource(R.drawable.mms_play_btn_gray);
                        audioDuration.setTextColor(Color.parseColor(""));
                    } else {
                        int color = colorPrefs.getInt("color_name", 0);
                        audioPlayButton
                                .setImageResource(color == 1 ? R.drawable.mms_play_btn_blue
                                                : R.drawable.mms_play_btn_green);
                        if (color == 0) {
                            audioDuration.setTextColor(Color.parseColor(""));
                            drawableId = R.drawable.bg_out_circle_playaudio;
                        } else {
                            audioDuration.setTextColor(Color.parseColor(""));
                            drawableId = R.drawable.bg_out_circle_playaudio;
                        }
                    }

                    float density2 = getResources().getDisplayMetrics().density;
                    audioProgress.setProgressBackground(drawableId);
                    audioProgress.setPlayProgress(0);
                    RelativeLayout.LayoutParams playLayoutParams = (RelativeLayout.LayoutParams) audioPlayButton.getLayoutParams();
                    RelativeLayout.LayoutParams durationLayoutParams = (RelativeLayout.LayoutParams) audioDuration
                            .getLayoutParams();
                    durationLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    int margin = (int) (3.0f * density2);
                    playLayoutParams.setMargins(margin, 0, margin, 0);

                    // An incoming row puts the button on the left with the duration to its right,
                    // and an outgoing row mirrors that. -1 is the value addRule takes for a rule
                    // with no anchor view.
                    if (item.boxId == 1) {
                        playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        durationLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                        durationLayoutParams.addRule(RelativeLayout.RIGHT_OF,
                                audioPlayButton.getId());
                    } else {
                        playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        durationLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                        durationLayoutParams.addRule(RelativeLayout.LEFT_OF,
                                audioPlayButton.getId());
                    }

                    // bubble width grows with the audio duration
                    FrameLayout.LayoutParams bubbleParams = (FrameLayout.LayoutParams) bodyLayout
                            .getLayoutParams();
                    int progressDuration = item.getAttachmentProgress();
                    if(progressDuration > 60)
                        progressDuration =60;
                    if(progressDuration <= 0)
                        progressDuration = 1;
                    progressDuration = progressDuration - 1;
                    // The duration is clamped to 1..60, shifted to 0..59 and mapped onto 72..244
                    // dp. For 10: 9 * 172 / 59 = 26 in integer math, plus 72 gives 98 dp, which is
                    // 147 px at density 1.5. 60 or more gives 244 dp, and 0 gives 72 dp. The
                    // progress view is made 4 px wider than the bubble.
                    bubbleParams.width = (int) ((progressDuration * 172 / 59 + 72) * density2);

                    ((FrameLayout.LayoutParams) audioProgress.getLayoutParams()).width = bubbleParams.width + 4;

                    // Taps on the bubble, progress bar, button and duration label all reach
                    // onClick, which opens the audio for type 12. Long presses go to
                    // handleLongPress.
                    bodyLayout.setOnClickListener(this);
                    audioProgress.setClickable(true);
                    audioProgress.setOnClickListener(this);
                    audioProgress.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            handleLongPress(item);
                            return true;
                        }
                    });
                    bodyLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            handleLongPress(item);
                            return true;
                        }
                    });
                    // The audio line carries the item as its tag for AudioPlayer.
                    audioLine.setTag(item);

                    // A playing item rebinds the player only while AudioPlayer still plays this
                    // message id; otherwise the stale playing flag is cleared. A position saved by
                    // an earlier stop restores the progress bar.
                    if(item.isMediaPlaying()){
						if(AudioPlayer.isPlayingMessage(item.getMsgId())) {
							AudioPlayer.bindPlayer(audioLine, audioProgress);
						}
						else {
							item.stopMediaPlaying();
						}
                    }
                    else if(AudioPlayer.hasSavedPosition(item.getMsgId())) {
                        item.stopMediaPlaying();
                        int position = AudioPlayer.getSavedPosition(item.msgId);
                        audioProgress.setPlayProgress(position);
                    }
                    // Brought to front so the player draws above the other children of its parent.
                    audioView.bringToFront();
                }
            } else if (item.moneyMsgRecord != null)
            {
                // Money message: text and image are hidden. An enabled record shows the cash view
                // and a disabled one the note view. Each view is inflated once and gets the record
                // as its tag.
                hideMmsLayout();
                MoneyMsgRecord msgRecord = item.moneyMsgRecord;
                if(textView != null) textView.setVisibility(View.GONE);
                if(mmsInfoText != null) mmsInfoText.setVisibility(View.GONE);
                if(imageView != null) imageView.setVisibility(View.GONE);
                if(msgRecord.enabled) {
                    if(moneyCashView == null) {
                        moneyCashView = (MsgCashView)((ViewStub)findViewById(R.id.msg_list_item_money_msg_cash)).inflate();
                    }
                    moneyCashView.setVisibility(View.VISIBLE);
                    moneyCashView.setTag(msgRecord);
                    moneyCashView.bind(msgRecord);
                }
                else {
                    if(moneyNoteView == null) {
                        moneyNoteView = (MsgNoteView)((ViewStub)findViewById(R.id.msg_list_item_money_msg_note)).inflate();
                    }
                    moneyNoteView.setVisibility(View.VISIBLE);
                    moneyNoteView.setTag(msgRecord);
                    moneyNoteView.bind(msgRecord);
                }
            } else if (item.rewardMsgData != null) {
                hideMmsLayout();
                if(textView != null) textView.setVisibility(View.GONE);
                if(mmsInfoText != null) mmsInfoText.setVisibility(View.GONE);
                if(imageView != null) imageView.setVisibility(View.GONE);
                if(rewardView == null) {
                    rewardView = (RewardMsgView)((ViewStub)findViewById(R.id.msg_list_item_reward_msg)).inflate();
                }
                rewardView.setVisibility(View.VISIBLE);
                // Reward text uses textSize rounded to the nearest integer.
                int tsize = (int)(textSize + 0.5f);
                rewardView.setMessageTextSize(tsize);
                rewardView.bindMessage(item, true);
            } else if (item.isCard) {
            	// Contact card. The view is looked up once and its fields cached. The body is
            	// parsed by MiniPageContactHelper into name, phone and company, which are stored
            	// back on the item.
            	hideMmsLayout();
    			textView.setVisibility(View.GONE);
            	if (vcardLayout == null) {
            		vcardLayout = findViewById(R.id.msg_list_item_vcard);
                	if (vcardLayout != null) {
            		vcardLayout.setVisibility(View.VISIBLE);
                	}
                	else {
                		vcardLayout = findViewById(R.id.vcard_inflated);
                    	vcardLayout.setVisibility(View.VISIBLE);
                	}
            		vcardName = (TextView) findViewById(R.id.vcard_name);
            		vcardCompany = (TextView) findViewById(R.id.vcard_company);
            		vcardPhone = (TextView) findViewById(R.id.vcard_phone);
            		vcardAvatar = (ImageView) findViewById(R.id.vcard_avatar);
            	}
            	vcardLayout.setVisibility(View.VISIBLE);
            	
            	// An empty name keeps the recycled name view unchanged, because it is set only
            	// when non-empty.
            	HashMap<String, String> cardMap = MiniPageContactHelper.parseCardText(item.body);
        		item.cardName = cardMap.get("");
        		item.cardPhone = cardMap.get("");
        		item.cardCompany = cardMap.get("");
            	
            	final String name = item.cardName;
            	final String cardPhone = item.cardPhone;
            	final String cardCompanyString = item.cardCompany;
            	if (!TextUtils.isEmpty(name)) {
            		vcardName.setText(name);
            	}
            	
        		// The avatar is the own cached photo when the card phone matches the own number,
        		// or a room member's photo when RoomManager knows that phone. Otherwise the
        		// recycled image stays.
        		RoomItem.MemberInfo mInfo = RoomManager.findMember(cardPhone);
        		if(PhoneNumberUtils.compare(cardPhone, AccountUtils.getSelfPhoneNumber())) {
        			vcardAvatar.setImageBitmap(PersonInfoManager.getCachedPhoto(true));
        		}
        		else if(mInfo != null && avatarLoader != null) { 
            		avatarLoader.setPhotoWithDefault(vcardAvatar, mInfo.memberId, 0, R.drawable.minipage_default_photo);
            	}
        		vcardCompany.setText(cardCompanyString);
        		vcardPhone.setText(cardPhone);
            	
            } else if (item.hasLocation) {
            	// Location: the formatted body goes into the location layout. A tap opens a geo:
            	// view intent, and a long press opens the row's context menu.
            	hideMmsLayout();
    			textView.setVisibility(View.GONE);
    			
    			View tmp = findViewById(R.id.msg_list_item_location);
                if (tmp != null) {
                    tmp.setVisibility(View.VISIBLE);
                }
                else {
                	tmp = findViewById(R.id.location_inflated);
                	tmp.setVisibility(View.VISIBLE);
                }
                
                LinearLayout layout = (LinearLayout) findViewById(R.id.location_linearlayout);
                TextView layoutText = (TextView) findViewById(R.id.location_info);
                layoutText.setText(body.toString());
                tmp.setVisibility(View.VISIBLE);
                final String address = item.locationAddress;
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uri.encode escapes the address, so 'Main St 1' becomes
                        // 'geo:0,0?q=Main%20St%201'.
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
                        getContext().startActivity(mapIntent);
                    }
                });
                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return showContextMenu();
                    }
                });
            }
            // The spinner shows for attachment status 3 or 1, or for box 4 without extension 1,
            // and only while buildStatusText has left showProgressBar true.
            if ((attachmentStatus == 3 || attachmentStatus == 1 ||
            		(item.boxId == 4 && !item.hasExtension1())) && showProgressBar) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Runs for each branch of this block except audio and rows without a frame, which
            // bindAttachmentState returns from at once.
            bindAttachmentState(item);
        } else {
            // For items where isYouniMessage() is false, the MMS thumbnail presenter is created
            // with this view as its target, and the slideshow is drawn through the SlideView
            // methods.
            if (item.slideshow != null) {
                Presenter presenter = PresenterFactory.createPresenter(
                        MmsThumbnailPresenter.class.getSimpleName(), context, this,
                        item.slideshow);
                if (presenter != null) {
                    presenter.updateView();
                }
            }
            // A non-zero type shows the frame and binds its clicks and play overlay; zero hides
            // it.
            if (item.getAttachmentType() != 0) {
                showMmsView();
                bindAttachmentClick(item);
                bindAttachmentState(item);
            } else {
                hideMmsLayout();
            }
        }
        // attType is read again for the background and padding steps below.
        int attType = item.getAttachmentType();
        float density = bodyLayout.getResources().getDisplayMetrics().density;
        
        // Emotions and money messages get no bubble background and no padding. Others get the
        // incoming background with 22 dp on the left, or the outgoing one with 22 dp on the right.
        if (attType != 16 && item.moneyMsgRecord == null) {
			if (item.boxId == 1) {
				TypedArray a = context.getResources().obtainTypedArray(
						R.array.bg_in_details);
				bodyLayout.setBackgroundDrawable(a.getDrawable(colorPrefs.getInt("shape_name",
						1)));
				a.recycle();
				bodyLayout.setPadding((int) (22 * density), (int) (10 * density), (int) (10 * density), (int) (10 * density));
			} else {
				// Outgoing rewards use a fixed orange bubble instead of the shape and color grid.
				if (item.rewardMsgData != null) {
					bodyLayout.setBackgroundResource(R.drawable.bg_out_circle_orange);
				} else {
					TypedArray b = context.getResources().obtainTypedArray(
							R.array.bg_out_details);
					TypedArray colors = context.getResources().obtainTypedArray(R.array.color_details);
					bodyLayout.setBackgroundDrawable(b.getDrawable(colorPrefs.getInt("shape_name",
							1)
							* (colors.length())
							+ colorPrefs.getInt("color_name", 0)));
					b.recycle();
					colors.recycle();
				}
				bodyLayout.setPadding((int) (10 * density), (int) (10 * density), (int) (22 * density), (int) (10 * density));
			}
        } else {
        	bodyLayout.setBackgroundDrawable(null);
        	bodyLayout.setPadding(0, 0, 0, 0);
        }
        
        // Images then lose 10 dp on every side, so incoming 22/10/10/10 becomes 12/0/0/0 and
        // outgoing 10/10/22/10 becomes 0/0/12/0.
        if (attType == 11) {
			bodyLayout.setPadding((int) (bodyLayout.getPaddingLeft() - 10 * density),
					(int) (bodyLayout.getPaddingTop() - 10 * density),
					(int) (bodyLayout.getPaddingRight() - 10 * density),
					(int) (bodyLayout.getPaddingBottom() - 10 * density));
		} else if (item.isCard || item.rewardMsgData != null || attType == 15 || attType == 17) {
			// Cards, rewards, files and type 17 lose 10 dp, except 8 dp on the right, so outgoing
			// 10/10/22/10 becomes 0/0/14/0.
			bodyLayout.setPadding((int) (bodyLayout.getPaddingLeft() - 10 * density),
					(int) (bodyLayout.getPaddingTop() - 10 * density),
					(int) (bodyLayout.getPaddingRight() - 8 * density),
					(int) (bodyLayout.getPaddingBottom() - 10 * density));
		}
        
        // The side alignment repeats the incoming/outgoing rules from the notification branch of
        // bind. It also aligns the recipients line and sets text colors: incoming text uses a
        // fixed color with a blue large-text link.
        if (item.boxId == 1) {
            if (avatarView.getVisibility() == View.VISIBLE) {
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, 0);
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_LEFT);

                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, 0);
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.RIGHT_OF, R.id.avatar);
            } else {
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, 0);
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_LEFT);
            }

            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                    RelativeLayout.LEFT_OF, 0);
            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                    RelativeLayout.RIGHT_OF, R.id.mms_layout_view_parent_with_address);

            // New params copied from the current ones, so only the gravity changes.
            FrameLayout.LayoutParams mmsLayoutParams = new FrameLayout.LayoutParams(bodyLayout.getLayoutParams());
            mmsLayoutParams.gravity = Gravity.LEFT;
            bodyLayout.setLayoutParams(mmsLayoutParams);

            LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            progressLayoutParams.gravity = Gravity.LEFT;
            // 6 dp margin, scaled by density.
            progressLayoutParams.leftMargin =  (int) (density * 6.0f);
            infoLayout.setLayoutParams(progressLayoutParams);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.gravity = Gravity.LEFT;
            recipientsLayout.setLayoutParams(linearLayoutParams);

            textView.setTextColor(Color.parseColor(""));
            largeTextView.setTextColor(getResources().getColor(R.color.wine_timeline_base_color_blue));
            largeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_blue, 0);
        } else {
            // Outgoing mirror of the incoming layout rules above.
            if (avatarView.getVisibility() == View.VISIBLE) {
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_LEFT, 0);
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                        RelativeLayout.RIGHT_OF, 0);
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_RIGHT);

                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.RIGHT_OF, 0);
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, R.id.avatar);
            } else {
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_LEFT, 0);
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.RIGHT_OF, 0);
                ((RelativeLayout.LayoutParams) addressParent.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                    RelativeLayout.RIGHT_OF, 0);
            ((RelativeLayout.LayoutParams) statusParent.getLayoutParams()).addRule(
                    RelativeLayout.LEFT_OF, R.id.mms_layout_view_parent_with_address);

            FrameLayout.LayoutParams mmsLayoutParams = new FrameLayout.LayoutParams(bodyLayout.getLayoutParams());
            mmsLayoutParams.gravity = Gravity.RIGHT;
            bodyLayout.setLayoutParams(mmsLayoutParams);

            LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            progressLayoutParams.gravity = Gravity.RIGHT;
            progressLayoutParams.rightMargin = (int) (density * 6.0f);
            infoLayout.setLayoutParams(progressLayoutParams);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.gravity = Gravity.RIGHT;
            recipientsLayout.setLayoutParams(linearLayoutParams);

            // Outgoing text uses a fixed parsed color with a matching arrow for color_name 0, and
            // white text with a white arrow for any other color.
            if (colorPrefs.getInt("color_name", 0) == 0) {
                int bColor = Color.parseColor("");
                textView.setTextColor(bColor);
                largeTextView.setTextColor(bColor);
                largeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_settings_arrow, 0);
            } else {
                textView.setTextColor(Color.WHITE);
                largeTextView.setTextColor(Color.WHITE);
                largeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_white, 0);
            }
        }
        // The progress frame and the SIM and extension icons follow the bubble to its side.
        if (item.boxId == 1) {
            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_LEFT);
            
            // alignLeftParams reads readFlag, so the audio branch must have set its visibility
            // before this point.
            RelativeLayout.LayoutParams simLayout = (RelativeLayout.LayoutParams)(this.simIcon.getLayoutParams());
            alignLeftParams(simLayout);
            this.simIcon.setLayoutParams(simLayout);
            
            RelativeLayout.LayoutParams ynLayout = (RelativeLayout.LayoutParams)(this.youniIcon.getLayoutParams());
            alignLeftParams(ynLayout);
            this.youniIcon.setLayoutParams(ynLayout);
            
        } else {
            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_LEFT, 0);
            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT);
            
            RelativeLayout.LayoutParams simLayout = (RelativeLayout.LayoutParams)(this.simIcon.getLayoutParams());
            alignRightParams(simLayout);
            this.simIcon.setLayoutParams(simLayout);
            
            RelativeLayout.LayoutParams ynLayout = (RelativeLayout.LayoutParams)(this.youniIcon.getLayoutParams());
            alignRightParams(ynLayout);
            this.youniIcon.setLayoutParams(ynLayout);
        }
        
        // Items with extension 3 hide the SIM icon and show the flag variant for SIM 0, SIM 1 or
        // neither. Other items show the plain SIM icon for id 0 or 1 and hide it for any other id.
        int subId = item.getSimId();
        if (item.hasExtension3()) {
            simIcon.setVisibility(View.GONE);
            youniIcon.setVisibility(View.VISIBLE);
            if (subId == 0) {
                youniIcon.setImageResource(R.drawable.icn_flag_message_item_sim1);
            } else if (subId == 1){
                youniIcon.setImageResource(R.drawable.icn_flag_message_item_sim2);
            }
            else
            {
            	youniIcon.setImageResource(R.drawable.icn_flag_message_item);
            }
        } else {
            simIcon.setVisibility(View.VISIBLE);
            if (subId == 0) {
                simIcon.setImageResource(R.drawable.icon_sim1);
            } else if (subId == 1){
                simIcon.setImageResource(R.drawable.icon_sim2);
            }
            else
            {
            	simIcon.setVisibility(View.GONE);
            }
            youniIcon.setVisibility(View.GONE);
        }
        
        // Runs last, so the indicator reflects the final status and its click listener replaces
        // any earlier one.
        bindSendState(item);
    }
    
    /**
     * Places an icon 4 dp to the right of the read flag when that flag is visible, otherwise to
     * the right of the progress frame. Both horizontal anchors are cleared first, because recycled
     * params keep the previous row's rules.
     */
    private void alignLeftParams(RelativeLayout.LayoutParams rllp) {
        rllp.leftMargin = (int)(4 * this.density);
        rllp.rightMargin = 0;
        rllp.addRule(RelativeLayout.LEFT_OF, 0);
        rllp.addRule(RelativeLayout.RIGHT_OF, 0);
        if (readFlag.getVisibility() == View.VISIBLE) {
            rllp.addRule(RelativeLayout.RIGHT_OF, R.id.read_flag);
        } else {
            rllp.addRule(RelativeLayout.RIGHT_OF, R.id.mms_layout_with_progressbar);
        }
    }

    /**
     * Mirror of alignLeftParams: the icon sits to the left of the progress frame with a 4 dp right
     * margin.
     */
    private void alignRightParams(RelativeLayout.LayoutParams rllp) {
        rllp.leftMargin = 0;
        rllp.rightMargin = (int)(4 * this.density);
        rllp.addRule(RelativeLayout.RIGHT_OF, 0);
        rllp.addRule(RelativeLayout.LEFT_OF, R.id.mms_layout_with_progressbar);
    }

    /**
     * Shows an emotion. The subject names the emotion file, which EmotionUtils splits into three
     * parts. For an incoming emotion whose package EmotionCache reports as accessible with a
     * positive value, a tip names the saved package and posts code 17 on tap; value 2 picks the
     * update wording. The bitmap is scaled to a maximum size and the file is loaded from
     * emotionDir. Playback starts when GifView.b(msgId) is true, or when the id is in
     * EmotionUtils' play list, in which case it is also removed from that list.
     */
    private void showBitmapContent(Bitmap bitmap, final MessageItem item) {
        showMmsView();
        gifView.a = item.msgId;
        mmsInfoText.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        String mEmoticonName = item.subject;
        textView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(mEmoticonName)) {
            // Only a name that splits into exactly three parts is checked for the package tip;
            // other names skip straight to display.
            String[] split = EmotionUtils.splitEmoFileName(mEmoticonName);
            if (null != split && split.length == 3) {
                int emotionAccessible = EmotionCache.checkEmotionAccess(split[0], split[1]);
                if (item.boxId == 1 && emotionAccessible > 0) {
                    String savedName = EmotionUtils.getSavedName(context, split[0]);
                    if (!TextUtils.isEmpty(savedName)) {
                        int labelId = emotionAccessible == 2 ? R.string.emotion_update_emotion_source_package_hint
                                : R.string.emotion_undownload_emotion_source_package_hint;
                        String hint = context.getResources().getString(labelId,
                                savedName);
                        emotionPackageTip.setText(hint);
                        emotionPackageTip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (null != handler) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 17;
                                    msg.sendToTarget();
                                }
                            }
                        });
                        emotionPackageTip.setVisibility(View.VISIBLE);
                    }
                }
            }
            
            gifView.setImageBitmap(bitmap);

            // The scale starts at density / 1.5 and is reduced when the scaled height or width
            // passes the maximum. For density 3.0, a 100 x 100 bitmap and a 240 px limit, the
            // scale stays 2.0 and the view becomes 210 x 210 px.
            float scale = getResources().getDisplayMetrics().density / 1.5f;
            float maxEmotheight = getResources().getDimension(R.dimen.max_width_of_image_view_in_message_list_item);

            // MATRIX scale type makes the view use the matrix set below as is.
            gifView.setScaleType(ImageView.ScaleType.MATRIX);
            if(bitmap.getHeight() * scale > maxEmotheight )
                scale = maxEmotheight / (scale * bitmap.getHeight());
            float finalScale = scale;
            if(bitmap.getWidth() * scale > maxEmotheight ) {
                float scale2 = maxEmotheight / (bitmap.getWidth() * scale);
                if(scale2 < scale)
                    finalScale = scale2;
            }
            Matrix matrix = new Matrix();			
            matrix.setScale(finalScale, finalScale);
            gifView.setImageMatrix(matrix);
            
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)gifView.getLayoutParams();
            if(lp == null) {
            	lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
            // 10 px is added to the scaled size in each direction.
            lp.width = Math.round(bitmap.getWidth() * finalScale) + 10;
            lp.height = Math.round(finalScale * bitmap.getHeight()) + 10;
            gifView.setLayoutParams(lp);
            
            gifView.b(AttachmentPaths.emotionDir + File.separator + mEmoticonName);
            gifView.setVisibility(View.VISIBLE);

            imageView.setVisibility(View.GONE);

            String _id = String.valueOf(item.msgId);
            // The id is kept as a string for the play-list lookup.
            if (GifView.b(item.msgId)) {
                startGifAnimation();
            } else  if (EmotionUtils.isInPlayList(_id)) {
                startGifAnimation();
                EmotionUtils.removePlayItem(_id);
                GifView.a(item.msgId);
            }
        }
    }

    /**
     * Synchronizes on gifView, so the check and the calls after it run as one step relative to
     * other code that locks the same view.
     */
    private void startGifAnimation() {
        synchronized(gifView) {
            if (!gifView.a()) {
                gifView.a(true);
                gifView.b(true);
                gifView.a(1);
                gifView.a(gifView.b());
            }
        }
    }

    /**
     * mmsLayout stays null until showMmsView inflates it; after that only its visibility changes.
     */
    private void hideMmsLayout() {
        if (mmsLayout != null) {
            mmsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The SlideView callbacks with empty bodies have no effect in this row.
     */
    @Override
    public final void startAudio() {
    }

    @Override
    public final void stopAudio() {
    }

    @Override
    public final void setAudio(Uri uri, String src) {
    }

    /**
     * Fills the attachment frame from a state name matched with endsWith. Without a bitmap, the
     * name picks a placeholder: a file shows its name and size label on the file background, a
     * video its duration, the image names fixed drawables in the image frame, and the emotion
     * names hide the body text. With a bitmap, an image is cropped into the fixed image size and a
     * file into a square of the fixed video width.
     */
    @Override
    public final void setThumbnail(String name, Bitmap thumbnail) {
        showMmsView();
        mmsInfoText.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);

        imageView.setBackgroundResource(R.drawable.picture_frame);
        // Frame padding is reset first; the file and image branches set their own padding
        // afterwards.
        this.mmsLayout.setPadding(0, 0, 0, 0);
        float d = getResources().getDisplayMetrics().density;
        // Only the top corners are rounded when text sits under the image; showMmsView resets all
        // four corners on the next bind.
        if (textView.getText().length() > 0 && textView.getVisibility() == View.VISIBLE) {
            imageView.setCorners(true, true, false, false);
        }
        if (thumbnail == null) {
            if (name != null) {
            	 // Order matters with endsWith: 'image_wait' and 'image_loading' do not end with
            	 // 'image', so they reach their own branches further down.
            	 if (name.endsWith("file")) {
                    imageView.setImageBitmap(null);
                    mmsInfoText.setVisibility(View.VISIBLE);
                    if (mmsInfoText != null) {
                        mmsInfoText.setText(buildAttachmentLabel(this.message.subject, this.message.getAttachmentSize()));
                    }

                    mmsLayout.setBackgroundResource(R.drawable.bg_message_list_item_file);
                    this.mmsLayout.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (d * 12));
                } else if (name.endsWith("video")) {
                    durationText.setVisibility(View.VISIBLE);
                    if (this.message.getAttachmentProgress() > 0) {
                    	durationText.setText(TimeFormatter.formatDuration(this.message.getAttachmentProgress()));
					} else {
						durationText.setText("");
					}
                } else if (name.endsWith("image")) {
                    imageView.setImageResource(R.drawable.image_downloading);
                    imageView.setVisibility(View.VISIBLE);
                    showImageFrame();
                } else if (name.endsWith("image_wait")) {
                    imageView.setImageResource(R.drawable.image_download_wait);
                    imageView.setVisibility(View.VISIBLE);
                    showImageFrame();
                } else if (name.endsWith("emotion")) {
                    imageView.setImageResource(R.drawable.attachment_emotion_normal);
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                } else if (name.endsWith("emotion_download_fail") || name.endsWith("emotion_thumb_lost")) {
                    imageView.setImageResource(R.drawable.attachment_emotion_failed);
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                } else if (name.endsWith("video_thumb_lost")) {
                	imageView.setImageResource(R.drawable.attachment_video_lost);
                	imageView.setVisibility(View.VISIBLE);
                } else if (name.endsWith("image_loading")) {
                    imageView.setImageResource(R.drawable.attachment_image_default);
                    imageView.setVisibility(View.VISIBLE);
                    showImageFrame();
                } else if (name.endsWith("image_download_failed") || name.endsWith("image_thumb_lost")) {
                    imageView.setImageResource(R.drawable.attachment_image_download_failed);
                    imageView.setVisibility(View.VISIBLE);
                    showImageFrame();
                } else {
                    imageView.setImageResource(R.drawable.attachment_image_default);
                    imageView.setVisibility(View.VISIBLE);
                }
            } else {
                // A null name without a bitmap falls back to the generic thumbnail drawable.
                imageView.setImageResource(R.drawable.attachment_thumbnail_default);
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            // This branch calls name.endsWith, so callers pass a non-null name whenever they
            // supply a bitmap.
            imageView.setImageBitmap(thumbnail);
            imageView.setVisibility(View.VISIBLE);
            if (name.endsWith("video")) {
            	durationText.setVisibility(View.VISIBLE);
				if (this.message.getAttachmentProgress() > 0) {
					durationText.setText(TimeFormatter.formatDuration(this.message.getAttachmentProgress()));
				} else {
					durationText.setText("");
				}
            } else if (name.endsWith("image")) {
            	// On screens 320 px wide or less, the width drops by 10 dp plus the gap between
            	// 320 dp and the screen width, and by 44 dp more with a visible avatar. For d =
            	// 1.0, width 320 and a 200 px base: 200 - 10 - 0 = 190, then 146 with an avatar.
            	int width = getResources().getDisplayMetrics().widthPixels;
                int w = (int) (4 * d);
                int p = (int) (10 * d);
                int maxWidth = (int) context.getResources().getDimension(R.dimen.image_view_fix_width);
                int maxHeight = (int) context.getResources().getDimension(R.dimen.image_view_fix_height);
                if (width <= 320) {
					maxWidth = (int) (maxWidth - 10 * d - (320 * d - width));
					if (avatarView.getVisibility() == View.VISIBLE) {
						maxWidth = (int) (maxWidth - d * 44);
					}
				}
                // CENTER_CROP fills the fixed box and cuts off what does not fit.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.getLayoutParams().width = maxWidth;
                imageView.getLayoutParams().height = maxHeight;
                imageView.setPadding(0, 0, 0, 0);
                this.mmsLayout.setPadding(w, w, w, w);
                textView.setPadding(p, p, p, p);
                textView.setMaxWidth(maxWidth);
            } else if (name.endsWith("file")) {
                // Files use the video width for both sides, so the thumbnail box is square.
                int w = (int) (4 * d);
                int p = (int) (d * 10);
                int maxWidth = (int) context.getResources().getDimension(R.dimen.vedio_view_fix_width);
				int maxHeight = (int) context.getResources().getDimension(R.dimen.vedio_view_fix_width);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.getLayoutParams().width = maxWidth;
				imageView.getLayoutParams().height = maxHeight;
                imageView.setPadding(0, 0, 0, 0);
                this.mmsLayout.setPadding(w, w, w, w);
                textView.setPadding(p, p, p, p);
                textView.setMaxWidth(maxWidth);
            }
        }
    }

    /**
     * Frames a placeholder image in the fixed image box, centered and unscaled, on a solid color.
     * It uses the same narrow-screen math as setThumbnail, but takes the extra 44 dp off inside
     * NewMucChatActivity instead of when an avatar is visible.
     */
    private void showImageFrame() {
        float d = getResources().getDisplayMetrics().density;
        
        int width = getResources().getDisplayMetrics().widthPixels;
        int w = (int) (4 * d);
        int p = (int) (10 * d);
        int maxWidth = (int) context.getResources().getDimension(R.dimen.image_view_fix_width);
        int maxHeight = (int) context.getResources().getDimension(R.dimen.image_view_fix_height);
        if (width <= 320) {
			maxWidth = (int) (maxWidth - 10 * d - (320 * d - width));
			if (context instanceof NewMucChatActivity) {
				maxWidth = (int) (maxWidth - d * 44);
			}
		}
        
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.getLayoutParams().width = maxWidth;
        imageView.getLayoutParams().height = maxHeight;
        imageView.setPadding(0, 0, 0, 0);
        ColorDrawable d1 = new ColorDrawable(Color.parseColor(""));
        imageView.setBackgroundDrawable(d1);
        this.mmsLayout.setPadding(w, w, w, w);
        // The bubble padding is cleared here; bindMessageContent sets it again later in the same
        // bind.
        bodyLayout.setPadding(0, 0, 0, 0);
        textView.setMaxWidth(maxWidth);
        textView.setPadding(p, p, p, p);
    }

    /**
     * Inflates the attachment stub once and caches its views. On each call it then resets the
     * reusable parts: no background, no click or long-click listener, FIT_CENTER at wrap size, and
     * all four corners rounded.
     */
    private void showMmsView() {
        if (mmsLayout == null) {
        	findViewById(R.id.mms_layout_view_stub).setVisibility(View.VISIBLE);
            mmsLayout = findViewById(R.id.mms_view);
            imageView = (RoundCornerImageView) findViewById(R.id.image_view);
            gifView = (GifView) findViewById(R.id.gifView);
            mmsInfoText = (TextView) findViewById(R.id.mms_info_text);
            durationText = (TextView) findViewById(R.id.attachment_duration);
        }
        mmsLayout.setVisibility(VISIBLE);
        mmsLayout.setBackgroundResource(0);
        // gifView.g() runs on each call once the view exists.
        if (gifView != null) {
            gifView.g();
        }

        imageView.setOnClickListener(null);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        imageView.setOnLongClickListener(null);
        imageView.setCorners(true, true, true, true);
    }
    
    /**
     * Inflates the download stub on the first call and caches its button and label; later calls do
     * nothing.
     */
    private void showDownloadingView() {
    	if (downloadButton == null) {
    		findViewById(R.id.mms_downloading_view_stub).setVisibility(View.VISIBLE);
        	downloadButton = (Button) findViewById(R.id.btn_download_msg);
        	downloadLabel = (TextView) findViewById(R.id.label_downloading);
    	}
	}

    /**
     * Builds the file label: the part after the last '/' with any -ready, -downloading, -pause or
     * -fail suffix removed, at 80% text size, then the size in gray. For example,
     * '/files/report.pdf-ready' with size 5000 gives 'report.pdf  (4)'. A body without '/' adds no
     * name, and a size of -1 adds no size.
     */
    private CharSequence buildAttachmentLabel(String body, long size) {
        SpannableStringBuilder buf = new SpannableStringBuilder();
        // labelSize = textSize * density * 0.8 rounded, so 16 at density 2.0 gives 26 px. The size
        // text is 4 * 0.8 * density smaller, which is 19 px here.
        float orgTextSize = density * 0.8f;
        int labelSize = (int) (this.textSize * orgTextSize + 0.5f);
        if (body != null) {
            int pos = body.lastIndexOf("/") + 1;
            if (pos > 0) {
                // The suffix lengths match the strings: 6 for '-ready' and '-pause', 12 for
                // '-downloading', 5 for '-fail'.
                if (body.endsWith("-ready")) {
                    body = body.substring(0, body.length() - 6);
                } else if (body.endsWith("-downloading")) {
                    body = body.substring(0, body.length() - 12);
                } else if (body.endsWith("-pause")) {
                    body = body.substring(0, body.length() - 6);
                } else if(body.endsWith("-fail")) {
                    body = body.substring(0,body.length() -5);
                }
                buf.append(body.substring(pos));
            }
            // The color list is loaded from an XML resource. If that fails, textColor stays null
            // and the span keeps the default color.
            ColorStateList textColor = null;
            try {
                XmlResourceParser parser = getResources().getXml(R.drawable.list_item_content_color);
                textColor = ColorStateList.createFromXml(getResources(), parser);
            } catch (Exception e) {
            }
            buf.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, labelSize, textColor, null), 0, buf.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (size != -1) {
            // Sizes above 1024 are shown divided by 1024 with integer math (5000 >> 10 = 4).
            // Smaller sizes are shown as the raw number.
            String t = "" + "  (" + (size > 1024 ? ((size >> 10) + "") : (size + "")) + ")";
            SpannableStringBuilder tmpBuf = new SpannableStringBuilder(t);
            tmpBuf.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, (int) (labelSize - 4.0f * orgTextSize),
            		ColorStateList.valueOf(Color.GRAY),
            		ColorStateList.valueOf(Color.GRAY)),
                    0, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buf.append(tmpBuf);
        }
        return buf;
    }

    /**
     * Builds the small status text under a bubble. A grouped send shows a delivery count or a
     * failure note; otherwise it shows a transfer percentage, a scheduled time, or an SMS/MMS
     * label for delivered box-2 items whose source type is not 2. It is 4 * density smaller than
     * body text, with a fixed color for extension type 1 and gray for the labeled case. As a side
     * effect it sets showProgressBar.
     */
    private CharSequence buildStatusText(MessageItem item, String type) {
        // Reset on each call; only the percentage branch turns it off.
        showProgressBar = true;
        SpannableStringBuilder buf = new SpannableStringBuilder();
        float scale = density;
        int size = (int) (this.textSize * scale + 0.5f);
        ColorStateList textColor = null;
        try {
            XmlResourceParser parser = getResources().getXml(R.drawable.list_item_content_color);
            textColor = ColorStateList.createFromXml(getResources(), parser);
        } catch (Exception e) {
        }

        buf.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, size, textColor, null), 0, buf.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String n = "" + item.boxId;
        StringBuilder builder = new StringBuilder();

        // For a grouped send, statuses '2' count as delivered and '5' as failed, and count is the
        // number of statuses unless msgCounts is positive. Nothing shows when all are delivered,
        // the failure note shows when the rest all failed, and 'delivered/count' shows otherwise.
        // So '2,2,5' gives the note with 1, and '2,1,1' gives '1/3'.
        if (item.isGroup && !TextUtils.isEmpty(item.msgIds) && !TextUtils.isEmpty(item.msgTypes)) {
            String[] statuses = item.msgTypes.split(",");
            int count = statuses.length;
            if (item.msgCounts > 0) {
                count = item.msgCounts;
            }
            int failed = 0;
            int delivered = 0;
            for (String status : statuses) {
                if (status.equals(String.valueOf(2))) {
                    delivered++;
                } else if (status.equals(String.valueOf(5))) {
                    failed++;
                }
            }
            if (delivered != count) {
                if (delivered + failed == count) {
                    builder.append(context.getString(R.string.group_chat_failed_msg_status_txt, failed));
                } else {
                    builder.append(delivered).append("/").append(count);
                }
            }
        } else {
            int t = item.getAttachmentStatus();
            int attType = item.getAttachmentType();
            int percent = item.getTransferPercentage();

            // The percentage shows for status 1 on video or file, or for status 12 or 8, unless it
            // is -1. A negative value is clamped, so -5 shows '0%'.
            if (percent != -1
                    && (t == 1 && (attType == 15 || attType == 14) || t == 12 || t == 8)) {
                showProgressBar = false;
                int p = percent < 0 ? 0 : percent;
                builder.append(p).append("%");
            } else if (!"5".equalsIgnoreCase("" + item.boxId) && t != 4 && t != 2 && t != 9 && t != 10 && t != 13
                    && t != 14 && t != 5 && t != 6 && t != 7) {
                // Outside box 5 and the listed statuses, a scheduled item (extension 1) shows its
                // send time. A delivered box-2 item from a source other than type 2 shows the MMS
                // or SMS label.
                if (item.hasExtension1()) {
                    builder.append(TimeFormatter.formatTime(context, item.date));
                } else {
                    int sourceType = getSourceType(type);
                    if ("2".equalsIgnoreCase(n) && item.deliveryStatus == MessageItem.DeliveryStatus.RECEIVED
                            && sourceType != 2) {
                        if ("mms".equalsIgnoreCase(type)) {
                            builder.append(context.getString(R.string.message_list_item_mms_label));
                        } else {
                            builder.append(context.getString(R.string.message_list_item_sms_label));
                        }
                    }
                }
            }
        }
        
        SpannableStringBuilder status = new SpannableStringBuilder(builder);
        ColorStateList grayStateList = null;
        // The color uses the same source test as the label, so labeled text is gray.
        if (null != item.extensionTypes && item.extensionTypes[0] == 1) {
            grayStateList = ColorStateList.valueOf(Color.parseColor(""));
        } else {
            int sourceType = getSourceType(type);
            if ("2".equalsIgnoreCase(n) && item.deliveryStatus == MessageItem.DeliveryStatus.RECEIVED
                    && sourceType != 2) {
                grayStateList = ColorStateList.valueOf(Color.GRAY);
            }
        }
        
        // The span covers only the status text, which is 4 * density smaller than the body.
        status.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
                (int) (size - 4.0f * scale), grayStateList, grayStateList),
                0, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        buf.append(status);
        return buf;
    }

    /**
     * Builds the bubble text: an optional source prefix, ' - ', then the content with emotion
     * spans, all at textSize * density. Type 0 drops the prefix. Location text loses the default
     * emotion token and one bracketed map link. Incoming robot texts get JSON actions applied,
     * and, unless archived, a rainbow-answer source adds an ask line whose parenthesized part
     * posts code 14. A non-empty highlightString colors each case-insensitive match found in
     * content.
     */
    private CharSequence buildBodyText(int msgtype, String content,
            String source, boolean isLocation, String highlightString, int dir, String address, boolean is_archived) {
        Matcher match = null;

        if (!TextUtils.isEmpty(highlightString)) {
            // Pattern.quote makes the search term literal, so 'a.b' matches only 'a.b' and not
            // 'axb'.
            Pattern pattern = Pattern.compile(Pattern.quote(highlightString), Pattern.CASE_INSENSITIVE);
            if (content != null) {
                match = pattern.matcher(content);
            }
        }
        SpannableStringBuilder buf = new SpannableStringBuilder();

        // True for an incoming message from a robot address whose source RainbowHelper reports as
        // a rainbow answer.
        boolean isRobotNumberBack = dir == 1 && !TextUtils.isEmpty(address)
                && address.startsWith("krobot") && RainbowHelper.isRainbowAnswer(source);

        // plain SMS bodies are shown without a prefix
        if (msgtype == 0) {
            source = "";
        }
        // With type 0 the prefix has just been cleared, so SMS text starts with the content.
        boolean hasPrefix = !TextUtils.isEmpty(source);
        if (hasPrefix) {
            buf.append(source);
        }

        if (!TextUtils.isEmpty(content)) {
            CharSequence text;
            // Location text: the default emotion token is removed before the map link is looked
            // for.
            if (isLocation) {
                String emotionTxt = EmotionManager.getDefaultEmotionText();
                if ((null != content) && (content.indexOf(emotionTxt) != -1)) {
                    content = content.replaceAll(emotionTxt, "");

                    // strip the embedded map link
                    int foundUrl = content.indexOf("[http://maps.google.com/maps");
                    if (-1 != foundUrl) {
                        int start = foundUrl + 1;
                        int end = content.substring(start).indexOf("]") + start;
                        if (end > start) {
                            content = content.substring(0, start - 1) + content.substring(end + 1);
                        }
                    }
                }

                // If nothing is left, the 'my location' string is shown instead.
                if (TextUtils.isEmpty(content)) {
                    text = context.getString(R.string.emotion_location_mylocation);
                } else {
                    text = content;
                }
            } else {
                text = content;
            }
            // JSON actions are applied only to incoming messages from robot addresses.
            if (dir == 1 && !TextUtils.isEmpty(address) && address.startsWith("krobot")) {
                text = SpanFormatter.applyJsonAction(context, text, textView, true);
            }
            if (hasPrefix) {
                buf.append(" - ");
            }
            // Location text uses the unscaled emotion spans, other text the scaled ones.
            if (isLocation) {
                buf.append(EmotionManager.addEmotionSpans(text, false));
            } else {
                buf.append(EmotionManager.addEmotionSpansScaled(text, false, false));
            }
        }
        // One size span covers the whole text built so far; the ask line appended below has its
        // own smaller spans.
        float scale = density;
        int size = (int) (this.textSize * scale + 0.5f);
        buf.setSpan(
                new TextAppearanceSpan(null, Typeface.NORMAL, size, null, null), 0, buf.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
        if(isRobotNumberBack && !is_archived){
            int start2 = buf.length();
            // The line starts with a newline, so the ask text goes below the answer.
            String askside = "\n" + context.getString(R.string.click_to_secretary_ask);
            CharSequence askside_ssb = SpanFormatter.applyJsonAction(context, askside, textView, true);
            buf.append(askside_ssb);
            String asksideText = askside_ssb.toString();
            // Same index math as in handleSpecialMessage, with start2 as the offset where the line
            // was appended.
            int yes_start = asksideText.indexOf("(") + start2 + 1;
            int yes_end = start2 + asksideText.indexOf(")");
            ColorStateList gray = ColorStateList.valueOf(getResources().getColor(R.color.gray));
            buf.setSpan(
                new TextAppearanceSpan(null, Typeface.NORMAL, (int) (size - 4.0f * scale), gray, null),
                yes_end, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buf.setSpan(
                new TextAppearanceSpan(null, Typeface.NORMAL, (int) (size - 4.0f * scale), gray, null),
                start2, yes_start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);     
            buf.setSpan(
                new TextAppearanceSpan(null, Typeface.NORMAL, (int) (size - 4.0f * scale), null, null), yes_start, yes_end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The ClickableSpan posts code 14 only when a handler is set.
            buf.setSpan(
                new ClickableSpan() {
                    @Override  
                    public void onClick(View widget) {
                        if (null != handler) {
                            Message msg = handler.obtainMessage();
                            msg.what = 14;
                            msg.sendToTarget();
                        }
                    }
                }, yes_start, yes_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The offsets come from matching content and are applied to buf as they are.
        if (match != null) {
            while (match.find()) {
                int start = match.start();
                int end = match.end();
                buf.setSpan(new ForegroundColorSpan(this.getResources()
                        .getColor(R.color.recipients_text_color)), start, end, 0);
            }
            return buf;
        }
        return buf;
    }

    /**
     * Takes effect on the next bind, since sizes are computed while the text is built.
     */
    public final void setTextSize(int ts) {
        textSize = ts;
    }

    /**
     * Sets up the play overlay and click targets inside the attachment frame by type. It returns
     * at once for audio, or when the frame was never inflated. Types 2 to 4 make the overlay
     * clickable, and onClick then opens the slideshow. Images hide the overlay. Video and file
     * make the frame clickable, with a long press going to handleLongPress or else the context
     * menu.
     */
    private void bindAttachmentState(final MessageItem item) {
        if (item.getAttachmentType() == 12 || mmsLayout == null) {
            return;
        }
        audioPlayLayout = (FrameLayout) findViewById(R.id.audio_play_layout);
        playButton = (ImageButton) findViewById(R.id.play_slideshow_button);
        // The overlay button itself never takes taps; the overlay or the frame does.
        playButton.setClickable(false);
        if (item.isYouniMessage()) {
            playButton.setImageResource(R.drawable.file_normal_btn);
        } else {
            playButton.setImageResource(R.drawable.mms_play_btn);
        }
        bodyLayout.setClickable(false);
		bodyLayout.setLongClickable(false);
        // The file icon is used for items where isYouniMessage() is true, and the MMS play icon
        // otherwise.
        switch (item.getAttachmentType()) {
            case 2:
            case 3:
            case 4:
                audioPlayLayout.setTag(item);
                audioPlayLayout.setOnClickListener(this);
                audioPlayLayout.setClickable(true);
                audioPlayLayout.setVisibility(View.VISIBLE);
                imageView.setClickable(false);
                imageView.setLongClickable(false);
                mmsLayout.setClickable(false);
        		mmsLayout.setLongClickable(false);
                break;
            // Images get their click from bindAttachmentClick, so the frame stays non-clickable.
            case 11:
                audioPlayLayout.setTag(null);
                audioPlayLayout.setClickable(false);
                audioPlayLayout.setVisibility(View.GONE);
                mmsLayout.setClickable(false);
        		mmsLayout.setLongClickable(false);
                break;
            case 12:
                break;
            case 14:
                audioPlayLayout.setTag(item);
                audioPlayLayout.setClickable(false);
                audioPlayLayout.setVisibility(View.VISIBLE);
                imageView.setClickable(false);
                imageView.setLongClickable(false);
                mmsLayout.setOnClickListener(this);
				mmsLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
                        return handleLongPress(item) ? true : showContextMenu();
					}
				});
                // For video, the play icon stays only for statuses 0, 1, 2 and 11; any other
                // status clears it.
                if (item.getAttachmentStatus() != 0 && item.getAttachmentStatus() != 0 && item.getAttachmentStatus() != 11
                		&& item.getAttachmentStatus() != 1 && item.getAttachmentStatus() != 2) {
                    playButton.setImageBitmap(null);
                }
                break;
            case 15:
                audioPlayLayout.setTag(item);
                audioPlayLayout.setClickable(false);
                audioPlayLayout.setVisibility(View.VISIBLE);
                imageView.setClickable(false);
                imageView.setLongClickable(false);
                mmsLayout.setOnClickListener(this);
				mmsLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
                        return handleLongPress(item) ? true : showContextMenu();
					}
				});
                // For a file, the play image shows once a thumbnail exists; a missing or recycled
                // bitmap restores the file icon.
                if (item.getAttachmentData() != null) {
                    Bitmap b = item.getAttachmentData().display(playButton, new AttachmentThumbnailLoader.ThumbnailCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            if (null != bitmap && !bitmap.isRecycled()) {
								playButton.setImageResource(R.drawable.video_play_img);
							} else {
								resetPlayButton();
							}
                        }
                    });
                    if(b != null) {
                        playButton.setImageResource(R.drawable.video_play_img);
                    }
                    break;
                }
                // A file without attachment data shows the file icon.
                resetPlayButton();
                break;
            // Other types hide the overlay and make the frame non-clickable.
            default:
                audioPlayLayout.setTag(null);
                audioPlayLayout.setClickable(false);
                audioPlayLayout.setVisibility(View.GONE);
                mmsLayout.setClickable(false);
        		mmsLayout.setLongClickable(false);
                break;
        }
    }

    /**
     * Restores the file icon on the overlay button; it needs bindAttachmentState to have set
     * playButton first.
     */
    public final void resetPlayButton() {
        playButton.setImageResource(R.drawable.file_normal_btn);
    }

    /**
     * Shared click handler for the audio and attachment views. It acts on the current message
     * rather than on the tapped view: slideshow for types 2 to 4, audio for 12, opening the file
     * for 15, and for 14 a download request when the file is not in downloadsDir and the subject
     * ends with one of the listed suffixes.
     */
    @Override
    public void onClick(View v) {
        final MessageItem item = message;
        if (null != item) {
            switch (item.getAttachmentType()) {
                case 2:
                case 3:
                case 4:
                    MmsUtils.viewSlideshow(context, item.messageUri, item.slideshow);
                    break;
                case 12:
                    openAttachmentView(null, item, false, true);
                    break;
                case 14:
                    // Failures to queue the video download are printed and ignored.
                    if (!FileUtils2.fileExists(item.getSubject(), AttachmentPaths.downloadsDir)) {
                        if (item.getSubject().endsWith("") || item.getSubject().endsWith("")) {
                            try {
                                DownloadManager2.getInstance().enqueueTask(item.getAttachmentLabel(), item.subject, item.msgId, item.getAttachmentType(), ChatHelper.getSecondaryGestureHandler());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // openAttachment's result is not used here.
                case 15:
                    openAttachment(item);
                    break;
                default:
                    break;
            }
        }
    }
    
	/**
	 * Public trigger for playback: type 1 opens the slideshow without a URI, 2 to 4 with the
	 * message URI, and 12 plays audio. openAttachmentView replaces the view passed in with the
	 * audio line.
	 */
	public final void playAudio() {
        final MessageItem item = message;
        switch (item.getAttachmentType()) {
            case 1:
                MmsUtils.viewSlideshow(context, null, item.slideshow);
                break;
            case 2:
            case 3:
            case 4:
                MmsUtils.viewSlideshow(context, item.messageUri, item.slideshow);
                break;
            case 12:
                openAttachmentView(imageView, item, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Handles taps on friend cards. For find_friend payloads it starts the friend-recommend plugin
     * activity with the profile JSON, content, recommend type and message id. If no activity
     * handles it, a not-added request archives with the decrypted recommended number, an agreed
     * recommendation opens a chat, and other recommendations archive. card_exchange payloads skip
     * the plugin and go straight to the agreed-or-archive step.
     */
    public final void handleCardClick(final MessageItem item) {
    	String recommend = "";

		if ("find_friend".equals(item.protocol)) {

			if (!TextUtils.isEmpty(item.subject)) {
				try {
					JSONObject jsonObject = new JSONObject(item.subject);

					// The intent is limited to the plugin package by setPackage, so only that
					// package can receive it.
					Intent intent = new Intent("android.intent.action.PLUGIN_FRIEND_RECOMMEND");
					intent.setPackage("com.quararex.youni.plugin.fr");
					// the stored key only for the plugin signed with this app's certificate
					if (context.getPackageManager().checkSignatures(context.getPackageName(),
							"com.quararex.youni.plugin.fr") == PackageManager.SIGNATURE_MATCH) {
						intent.putExtra("server_des", SecurityManager.getStoredDes());
					}
					// jobj collects the profile fields that are sent as one JSON string extra.
					JSONObject jobj = new JSONObject();
					switch (jsonObject.getInt("")) {
					case ContactInfo.MSG_YAYA_REQUEST_SENT:
						jobj.put("name", jsonObject.getString(""));
						jobj.put("phone", jsonObject.getString(""));
						if (!jsonObject.isNull("")) {
							jobj.put("head_url", jsonObject.getString(""));
						}
						if (!jsonObject.isNull("")) {
							jobj.put("type", jsonObject.getString(""));
						}
						intent.putExtra("profile", jobj.toString());

						if (!jsonObject.isNull("")) {
							intent.putExtra("content", jsonObject.getString(""));
						} else {
							intent.putExtra("content", "");
						}
						intent.putExtra("recommendType", "user");
						intent.putExtra("messageId", item.msgId);
						if (!jsonObject.isNull("")) {
							// responseType is parsed from a string field. A non-numeric value
							// throws, which the outer catch prints, and no activity starts.
							intent.putExtra("responseType", Integer.parseInt(jsonObject.getString("")));
						}
						// ActivityNotFoundException means the plugin is absent, so the built-in
						// fallback runs.
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// Only a not-added request archives. The decrypted number goes to
							// archiveMessage, and if decryption fails the raw field value is
							// passed instead.
							if (jsonObject.optInt("", 0) == ContactInfo.CONTACT_NOT_ADDED) {
								if (!jsonObject.isNull("")) {
									recommend = jsonObject.getString("");
									try {
										recommend = new String(
												CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext
														.getInstance()), CryptoUtils.decode(recommend)));
										recommend = PhoneNumberUtils.stripSeparators(recommend);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
								archiveMessage(recommend);
							}
						}
						break;
					case ContactInfo.MSG_YAYA_RECOMMEND:
						jobj.put("name", jsonObject.getString(""));
						jobj.put("phone", jsonObject.getString(""));
						if (!jsonObject.isNull("")) {
							jobj.put("head_url", jsonObject.getString(""));
						}
						if (!jsonObject.isNull("")) {
							jobj.put("type", jsonObject.getString(""));
						}
						if (!jsonObject.isNull("")) {
							jobj.put("mutual", jsonObject.getString(""));
						}
						intent.putExtra("profile", jobj.toString());

						intent.putExtra("recommendType", "server");
						intent.putExtra("messageId", item.msgId);
						if (!jsonObject.isNull("")) {
							intent.putExtra("responseType", Integer.parseInt(jsonObject.getString("")));
						}
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// A non-zero status means the request was answered. Only
							// CONTACT_AGREED opens a chat, and the break leaves the switch, so
							// nothing is archived.
							if (jsonObject.optInt("", 0) != 0) {
								if (jsonObject.optInt("", 0) == ContactInfo.CONTACT_AGREED) {
									String receiverPhoneNumner = jsonObject.getString("");
									if(!TextUtils.isEmpty(receiverPhoneNumner)){
	                                    openChatWithNumber(PhoneNumberUtils.stripSeparators(new String(CryptoUtils.decrypt(
	                                              AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils.decode(receiverPhoneNumner)))));
									}
								}
								break;
							}
							// An unanswered recommendation archives with the decrypted number, or
							// with the raw value if decryption fails.
							if (!jsonObject.isNull("")) {
								recommend = jsonObject.getString("");
								try {
									recommend = new String(
											CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext
													.getInstance()), CryptoUtils.decode(recommend)));
									recommend = PhoneNumberUtils.stripSeparators(recommend);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							archiveMessage(recommend);
						}
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if ("card_exchange".equals(item.protocol) && !TextUtils.isEmpty(item.subject)) {

			try {
				JSONObject jsonObject = new JSONObject(item.subject);
				// card_exchange: an answered request opens a chat when agreed, and an unanswered
				// one archives.
				if (jsonObject.optInt("", 0) != 0) {
					if (jsonObject.optInt("", 0) == ContactInfo.CONTACT_AGREED) {
						String receiverPhoneNumner = jsonObject.getString("");
						if(!TextUtils.isEmpty(receiverPhoneNumner)){
							openChatWithNumber(PhoneNumberUtils.stripSeparators(new String(CryptoUtils.decrypt(
								 AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils.decode(receiverPhoneNumner)))));
						}
					}
				}
				else
				{
					// A null field leaves recommend empty, and archiveMessage still only runs
					// while phoneNumber is set.
					if (!jsonObject.isNull("")) {
        				recommend = jsonObject.getString("");
        				try {
        					recommend = new String(CryptoUtils.decrypt(
        							AppInfo.getAppLabel(AppContext.getInstance()),
        	                    CryptoUtils.decode(recommend)));
        					recommend = PhoneNumberUtils.stripSeparators(recommend);
        				} catch (Exception e1) {
        					e1.printStackTrace();
        				}
        			}
        			archiveMessage(recommend);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Returns the URLs of the text's URLSpans through MmsUtils, or null when the TextView returns
     * no array.
     */
    public final ArrayList<String> getUrls() {
        URLSpan[] spans = this.textView.getUrls();
        return spans != null ? MmsUtils.extractUrls(spans) : null;
    }

    /**
     * Rebinds taps on the thumbnail. Types 1 and 2 open the slideshow. Status 21 replaces any tap
     * with starting the download. An emotion with data plays through code 16 on tap. Images and
     * videos open the image viewer, but only type 11 with data does, and a long press goes to
     * handleLongPress or else the context menu.
     */
    private void bindAttachmentClick(final MessageItem item) {
        // Old listeners are removed first, because recycled rows keep them.
        if (imageView != null) {
            imageView.setOnClickListener(null);
            imageView.setOnLongClickListener(null);
        }
        switch (item.getAttachmentType()) {
            case 1:
            case 2:
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MmsUtils.viewSlideshow(context, item.messageUri, item.slideshow);
                    }
                });
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return v.showContextMenu();
                    }
                });
                break;
            default:
                break;
        }
        // A status-21 item taps to startDownload instead of opening anything.
        if (item.getAttachmentStatus() == 21) {
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.startDownload();
                }
            });
        } else if (item.getAttachmentType() != 11 && item.getAttachmentType() != 14) {
			// gifView.b() supplies the path passed to playEmotion, and the play count is 1.
			if (item.getAttachmentData() != null && item.getAttachmentType() == 16) {
				gifView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playEmotion(String.valueOf(item.msgId), gifView.b(), 1);
					}
				});

				gifView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return v.showContextMenu();
					}
				});
			}
		} else {
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The data and type are checked at tap time, since they may have changed since
					// binding.
					if (item.getAttachmentData() != null && item.getAttachmentType() == 11) {
						ChatHelper.openImageViewer(context, item, null, v, true);
					}
				}
			});

			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
                    return handleLongPress(item) ? true : v.showContextMenu();
				}
			});
			imageView.setFocusable(false);
		}
    }

    /**
     * Posts code 16 with the message id, file path and play count. Nothing is sent without a
     * handler.
     */
    private void playEmotion(String id, String path, int count) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 16;
            msg.obj = new EmotionUtils.EmotionInfo(id, path, count);
            msg.sendToTarget();
        }
    }

    /**
     * Chooses the indicator next to the bubble. Statuses 5, 6 and 7 show none. Box 5 or statuses
     * 2, 4, 9, 10, 13 and 14 show a retry icon, whose tap tries handleLongPress, then the money
     * retry dialog, then the context menu. Extension-1 items not in status 1 show a scheduled icon
     * that opens the date-time picker in chat screens. Other items show none.
     */
    private void bindSendState(final MessageItem item) {
        int status = item.getAttachmentStatus();
        if (status != 5 && status != 6 && status != 7) {
            if (!"5".equalsIgnoreCase("" + item.boxId) && status != 4 && status != 2 && status != 9 && status != 10
                    && status != 13 && status != 14) {
                // The picker opens only inside NewMucChatActivity or ChatActivity, with the
                // message id and its scheduled time.
                if (item.hasExtension1() && status != 1) {
                    final long scheduledTime = item.date;
                    final long id = item.msgId;
                    sendIndicator.setVisibility(View.VISIBLE);
                    sendIndicator.setImageResource(R.drawable.icn_send_at_time_message_item);
                    infoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (context instanceof NewMucChatActivity || context instanceof ChatActivity) {
                                ChatHelper.openDateTimePickerForMessage(context, id, scheduledTime);
                            }
                        }
                    });
                } else {
                    sendIndicator.setVisibility(View.GONE);
                }
            } else {
                sendIndicator.setImageResource(R.drawable.btn_transfer);
                sendIndicator.setVisibility(View.VISIBLE);
                infoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // handleLongPress claims failed group sends first; money records get their
                        // own retry dialog.
                        if (!handleLongPress(item)) {
                            if (item.moneyMsgRecord != null) {
                                MoneyMsgStore.showRetryDialog(context, item.moneyMsgRecord);
                            } else {
                                view.showContextMenu();
                            }
                        }
                    }
                });
            }
        } else {
            sendIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public final void reset() {
    }

    /**
     * Only asks for a new layout pass.
     */
    @Override
    public final void relayout() {
        requestLayout();
    }

    @Override
    public final void setAudioShown(boolean shown) {
    }

    @Override
    public final void bindText(String text) {
    }

    @Override
    public final void setTextShown(boolean shown) {
    }

    /**
     * Makes sure the attachment frame is inflated and shows the image view.
     */
    @Override
    public final void bindImage(Uri uri) {
        showMmsView();
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void setVideoShown(boolean shown) {
    }

    @Override
    public final void pausePlayback() {
    }

    @Override
    public final void resumePlayback() {
    }

    /**
     * Safe to call before the frame exists, because of the null check.
     */
    @Override
    public final void hideImage() {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onVideoStop() {
    }

    @Override
    public final void onVideoPause() {
    }

    @Override
    public final void seekAudio(int position) {
    }

    @Override
    public final void seekVideo(int position) {
    }

    /**
     * Requeues the current attachment unless a tracked download is running. The state suffix is
     * removed from the subject first, so 'x/a.pdf-pause' becomes 'x/a.pdf'. String.replace removes
     * every occurrence of the suffix text, not just the one at the end.
     */
    public final void retryDownload() {
        if (downloadTracker == null || !downloadTracker.isDownloading()) {
        	String url = message.subject;
        	
            if (message.subject != null) {
                if (message.subject.endsWith("-downloading")) {
                    url = message.subject.replace("-downloading", "");
                } else if(message.subject.endsWith("-pause")) {
                    url = message.subject.replace("-pause", "");
                } else if (message.subject.endsWith("-fail")) {
                    url = message.subject.replace("-fail", "");
                }
            }

            // Queueing failures are printed and ignored.
            try {
                DownloadManager2.getInstance().enqueueTask(message.getAttachmentLabel(), url, message.msgId, message.getAttachmentType(), ChatHelper.getSecondaryGestureHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses the DownloadManager2 task for the current message id.
     */
    public final void cancelDownload() {
        DownloadManager2.getInstance().pauseTask(message.msgId);
    }

    /**
     * Opens or fetches a file-id attachment and returns whether a file was handled. A missing file
     * is queued for download and true is returned. A status outside 15, 1, 0 and 2 returns false.
     * A finished file is renamed to a unique name and downloaded again. Any other case opens the
     * file in a viewer. A subject that is not a file id returns false.
     */
    public final boolean openAttachment(MessageItem item) {
        boolean hasFile = true;
        String fileName = item.getSubject();
        if (AttachmentHelper.isFileIdMessage(item.getSubject())) {
            // The first 15 characters of a file-id subject are a prefix and the rest is the path.
            // '-ready' or '-fail' is stripped from both path and fileName and marks the file as
            // finished, so prefix + '/files/a.pdf-ready' gives the path '/files/a.pdf'.
            String path = fileName.substring(15);
            boolean isReady;
            if (path.endsWith("-ready")) {
                path = path.substring(0, path.length() - 6);
                fileName = fileName.substring(0, fileName.length() - 6);
                isReady = true;
            } else if (path.endsWith("-fail")) {
                path = path.substring(0, path.length() - 5);
                fileName = fileName.substring(0, fileName.length() - 5);
                isReady = true;
            } else {
                isReady = false;
            }
            // When neither the file nor its '_tmp' partial exists, the download is queued if
            // SdCardUtil reports space, and true is returned either way.
            if (!FileUtils2.fileExists(path, "") && !FileUtils2.fileExists(path + "_tmp", "")) {
                try {
                    if (SdCardUtil.checkSpaceAvailable(context, 1L)) {
                        DownloadManager2.getInstance().enqueueTask(item.getAttachmentLabel(), fileName, item.msgId, item.getAttachmentType(), ChatHelper.getSecondaryGestureHandler());
                    }
                    return hasFile;
                } catch (Exception e) {
                    e.printStackTrace();
                    return hasFile;
                }
            }
            // A status outside 15, 1, 0 and 2 reports no file.
            if (item.getAttachmentStatus() != 15 && item.getAttachmentStatus() != 1
                    && item.getAttachmentStatus() != 0 && item.getAttachmentStatus() != 2) {
                hasFile = false;
            } else if (isReady) {
                // give the finished file a unique name before downloading again
                String destPrefix = fileName.substring(0, 15);
                // A finished file is downloaded again under a unique name in the same directory.
                // The SMS subject and the attachment filename row are updated before the task
                // starts, so the stored name matches the new file.
                int lastSlash = path.lastIndexOf("/");
                String baseName = path.substring(lastSlash + 1);
                String dir = path.substring(0, lastSlash);
                String destRelativePathName = dir + "/" + FileUtils2.uniqueFileName(baseName, dir);
                ContentValues values = new ContentValues();
                // The new subject keeps the original prefix and ends in '-ready'.
                values.put("subject", MessageExtension.prependPrefix(item.originalSubject,
                        destPrefix + destRelativePathName + "-ready"));
                context.getContentResolver().update(SmsHelper.Messages.getSmsUri(item.msgId), values, null, null);
                values.clear();
                values.put("filename", destPrefix + destRelativePathName);
                context.getContentResolver().update(AttachmentContract.Attachment.CONTENT_URI, values,
                        "filename=?", new String[] {
                            fileName
                        });
                try {
                    if (SdCardUtil.checkSpaceAvailable(context, 1L)) {
                        DownloadManager2.getInstance().enqueueTask(item.getAttachmentLabel(), destPrefix + destRelativePathName,
                                item.msgId, item.getAttachmentType(), ChatHelper.getSecondaryGestureHandler());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                boolean renamed;
                String name;
                boolean wasTmp;
                // A '_tmp' path is renamed to its final name first. If the rename fails, the MIME
                // type comes from the '_tmp' file while the Uri still points at the final name.
                if (path.endsWith("_tmp")) {
                    name = path.substring(0, path.length() - 4);
                    renamed = new File(path).renameTo(new File(name));
                    wasTmp = true;
                } else {
                    renamed = false;
                    wasTmp = false;
                    name = path;
                }
                File file = new File(name);

                Intent intent = new Intent();
                // NEW_TASK lets the viewer start from this view's context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);

                if (wasTmp && !renamed) {
                    String type = FileUtils2.getMimeType(new File(path));
                    intent.setDataAndType(Uri.fromFile(file), type);
                } else {
                    String type = FileUtils2.getMimeType(file);
                    intent.setDataAndType(Uri.fromFile(file), type);
                }

                // Without a viewer for the type, a short toast is shown instead.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(context,
                            R.string.activity_not_found,
                            Toast.LENGTH_SHORT).show();
                }
                ChatHelper.saveChatListPosition();
            }
        } else {
            hasFile = false;
        }
        return hasFile;
    }

    /**
     * Starts the download for an item in status 21; other statuses are ignored.
     */
    public static void markAtTimeMessage(MessageItem item) {
        if (item.getAttachmentStatus() == 21) {
            item.startDownload();
        }
    }

    /**
     * Toggles audio playback for a message. A playing item posts code 2 and stops; a position
     * between 2 and 98 percent is saved, otherwise the player stops. Unless the item was playing
     * or the file is known to exist, and only when the status is not 3, playback starts for
     * statuses other than 7, 21, 6 and 4, while those four start a download.
     */
    public final void openAttachmentView(View v, final MessageItem item, boolean isFileExists, boolean recordVehicle) {
        RelativeLayout audioLine = (RelativeLayout) findViewById(R.id.audio_linearlayout);
        // The audio line is used as the anchor view regardless of what the caller passed.
        if (v == null || v != audioLine) {
            v = audioLine;
        }
        // clickOut is true when this tap stops the current playback, so the same tap does not
        // start it again.
        boolean clickOut = item.isMediaPlaying();
        if (clickOut) {
            if (null != handler) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.sendToTarget();
            }
            if(AudioPlayer.getCurrentProgress()>2 && AudioPlayer.getCurrentProgress()<98) {
                AudioPlayer.savePositionAndStop();
            }
            else {
                AudioPlayer.stopCurrent();
            }
        }
        // isFileExists lets a caller restart playback even while the item is marked as playing.
        if((!clickOut||isFileExists) && item.getAttachmentStatus() != 3) {
            if (item.getAttachmentStatus() != 7
                && item.getAttachmentStatus() != 21
                && item.getAttachmentStatus() != 6
                && item.getAttachmentStatus() != 4) {
                // Playing marks the audio as read.
                readFlag.setVisibility(GONE);
                
                if (null != handler) {
                    ViewParent p = getParent();
                    // The list position is sent as arg1 of code 1, or -1 when the parent is not a
                    // ListView.
                    int position = p instanceof ListView ? ((ListView) p).getPositionForView(v) : -1;
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
                // remember where the currently playing audio stopped
                if(AudioPlayer.getCurrentProgress()>2 && AudioPlayer.getCurrentProgress()<98) {
                    // A position saved here can be restored by a later bind.
                    AudioPlayer.savePositionAndStop();
                }
                AudioPlayer.playAudio(v, audioProgress, isFileExists, recordVehicle, this);
            } else {
                // These statuses start the download instead of playing.
                item.startDownload();
            }
        }
    }

    /**
     * Returns 0, 1 or 2 for the status text. A type outside the five listed gives 1 for the to-SMS
     * protocol and 0 otherwise. For the five listed types, ChatActivity and the black-list screen
     * give 0 when the peer number starts with 106 and 2 otherwise; any other screen gives 2.
     * buildStatusText adds the SMS/MMS label only when the result is not 2.
     */
    private int getSourceType(String type) {
        int sourceType;
        if (!"youni".equalsIgnoreCase(type)
                && !"youni_offline".equalsIgnoreCase(type) && !"youni_web".equals(type)
                && !"youni_web_g".equals(type) && !"youni_history".equals(type)) {
            sourceType = "youni_to_sms".equalsIgnoreCase(type) ? 1 : 0;
        } else if (context instanceof ChatActivity) {
            String number = ((ChatActivity) context).getPeerNumber();
            sourceType = number != null && number.startsWith("106") ? 0 : 2;
        } else if (context instanceof SettingsBlackListMessageActivity) {
            String number = ((SettingsBlackListMessageActivity) context).getPhoneNumber();
            sourceType = number != null && number.startsWith("106") ? 0 : 2;
        } else {
            sourceType = 2;
        }

        return sourceType;
    }

    /**
     * Drives the bubble's selected drawable state, e.g. while the row is picked in a selection
     * mode.
     */
    public final void setSelectedState(boolean selected) {
        this.bodyLayout.setSelected(selected);
    }

    /**
     * Claims long presses on grouped sends that have groupMsgStatus 5 or attachment status 2,
     * posting code 27 with msg_id and att_status, and returns true. It returns false otherwise, so
     * callers fall back to their own handling. The handler must be set before this runs.
     */
    public final boolean handleLongPress(MessageItem item) {
        int status = item.getAttachmentStatus();
        boolean hasHandled;
        
        if (item.isGroup && !TextUtils.isEmpty(item.msgIds) && (item.groupMsgStatus == 5 || status == 2)) {
            Message msg = handler.obtainMessage(27);
            Bundle data = new Bundle();
            data.putLong("msg_id", item.msgId);
            data.putInt("att_status", status);
            msg.setData(data);
            handler.sendMessage(msg);
            hasHandled = true;
        } else {
            hasHandled = false;
        }
        
        return hasHandled;
    }
    
    /**
     * A tap posts code 28 with the recipients and a can_reply flag. The flag is true for lists
     * loaded from the short URL and false for the local groupAddresses.
     */
    private void bindRecipients(final String[] to, final boolean showReply) {
        recipientsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (handler != null) {
                    Message msg = handler.obtainMessage(28);
                    Bundle data = new Bundle();
                    data.putStringArray("recipients_array", to);
                    data.putBoolean("can_reply", showReply);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
			}
		});
    }

    /**
     * An answered request (non-zero status) opens the sender's profile only when it was agreed,
     * then returns. Otherwise the request data goes to the handler as code 30 (peer number,
     * contact name, extra, sdid, status and message id), and a MenuActivity with agree, ignore and
     * profile items opens for result 4000. It needs a ChatActivity context and a set handler. An
     * empty subject does nothing.
     */
    private void showWineExchangeMenu(MessageItem item) {
        String sdid = "";
        String extra = "";
        if (!TextUtils.isEmpty(item.subject)) {
            String status;
            try {
                JSONObject jsonObject = new JSONObject(item.subject);
                if (jsonObject.optInt("", 0) != 0) {
                    if (jsonObject.optInt("", 0) == ContactInfo.CONTACT_AGREED) {
                        sdid = jsonObject.getString("");
                        String name = jsonObject.getString("");
                        Intent intent = new Intent((ChatActivity) context, WineUserInfoPageActivity.class);
                        intent.putExtra("user_sdid", sdid);
                        intent.putExtra("name", name);
                        ((ChatActivity) context).startActivity(intent);
                    }
                    return;
                }
                // extra is read only when the sdid field is present.
                if (!jsonObject.isNull("")) {
                    sdid = jsonObject.getString("");
                    if (!jsonObject.isNull("")) {
                        extra = jsonObject.getString("");
                    }
                }
                if (!jsonObject.isNull("")) {
                    status = jsonObject.getString("");
                } else {
                    status = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = "";
            }
            // The handler receives the data before the menu opens, so the activity already has it
            // when the result comes back.
            handler.obtainMessage(30,
                    new String[] {phoneNumber, contactName, extra, String.valueOf(sdid), status, String.valueOf(item.msgId)}).sendToTarget();
            Intent intent = new Intent(context, MenuActivity.class);
            String[] menuItems = new String[3];
            menuItems[0] = context.getString(R.string.wine_friend_exchange_agree_request);
            menuItems[1] = context.getString(R.string.wine_friend_exchange_ignore_request);
            menuItems[2] = context.getString(R.string.wine_feed_detail_user_info_page);
            intent.putExtra("menu_items", menuItems);
            intent.putExtra("menu_show_cancel", true);
            ((ChatActivity) context).startActivityForResult(intent, 4000);
        }
    }

    /**
     * Opens a new ChatActivity for the number. The casts need the row to be hosted in a
     * ChatActivity.
     */
    private void openChatWithNumber(String number){
       ConversationInfo item = new ConversationInfo();
       item.phoneNumber = number;
       Intent intent = new Intent(((ChatActivity) context), ChatActivity.class);
       intent.putExtra("item", item);
       ((ChatActivity) context).startActivity(intent);
    }
    
    /**
     * Parsed form of a request payload. Field reads stop at the first exception and leave later
     * fields at their defaults. When a card array is present, its last entry overrides name and
     * fills sex, city, company and school, and content is cut down by extractDisplayName. The
     * class is an inner class, so it can call that method of the row.
     */
    private final class ContactInfo {

		/**
		 * Payload type codes, compared with the type field in handleSpecialMessage and
		 * handleCardClick.
		 */
		public static final int MSG_YAYA_REQUEST_SENT = 10;
		public static final int MSG_YAYA_RECOMMEND = 20;
		public static final int MSG_WINE_REQUEST_SENT = 40;
		public static final int MSG_WINE_FRIEND_RECOMMEND = 50;

		/**
		 * Status codes: 0 for not yet added, 120 for ignored, 300 for agreed.
		 */
		public static final int CONTACT_IGNORED = 120;
		public static final int CONTACT_AGREED = 300;
		public static final int CONTACT_NOT_ADDED = 0;

		String name = "";
		String userId = "";
		String content = "";
		String contentType = "";
		String phone = "";
		/**
		 * '?' keeps a placeholder when the mutual count is missing.
		 */
		String mutualCount = "?";
		String autoPass = "";
		String cardJson = "";
		String sex = "";
		String city = "";
		String company = "";
		String school = "";
		String avatarUrl = "";

		public ContactInfo(JSONObject jsonObject) {
			parse(jsonObject);
		}

		/**
		 * name and contentType are required; a missing one throws and leaves everything after it
		 * at its default.
		 */
		private void parse(JSONObject jsonObject) {
			try {
				name = jsonObject.getString("");
				contentType = jsonObject.getString("");
				if (!jsonObject.isNull("")) {
					phone = jsonObject.getString("");
				}
				if (!jsonObject.isNull("")) {
					userId = jsonObject.getString("");
				}
				if (!jsonObject.isNull("")) {
					content = jsonObject.getString("");
				}
				if (!jsonObject.isNull("")) {
					mutualCount = jsonObject.getString("");
				}
				if (!jsonObject.isNull("")) {
					autoPass = jsonObject.getString("");
				}
				if (!jsonObject.isNull("")) {
					avatarUrl = jsonObject.getString("");
				}
				// The card field holds a JSON array as a string. Each entry overwrites the profile
				// fields, so the last one wins.
				if (!jsonObject.isNull("")) {
					cardJson = jsonObject.getString("");
					JSONArray contactArray = new JSONArray(cardJson);
					int contactNum = contactArray.length();
					for (int index = 0; index < contactNum; index++) {
						JSONObject contactObj = contactArray.getJSONObject(index);
						name = contactObj.getString("name");
						sex = contactObj.getString("");
						city = contactObj.getString("city");
						company = contactObj.getString("company");
						school = contactObj.getString("school");
					}
					// The card description is cut to the text before the first profile label.
					content = extractDisplayName(content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
