/*
 * Shows one person's profile page for a phone number passed in the launching intent: name, photo,
 * signature, phone numbers, profile fields, groups, relationship circles, labels and mutual
 * friends, plus chat, call, invite, edit and send-card actions. onCreate reads the number, checks
 * the account, binds views and starts a background status query, then loadUserInfo fills the
 * header from local contact tables and, for ordinary numbers, calls requestMinipageData. That
 * posts messages 0 to 4 to MinipageHandler on its own HandlerThread, which reads the profile
 * stores and hands results to the UI thread through shared fields such as profileItems,
 * circleItems and labels. Mutual friends come from a network callback, are resolved on
 * MutualFriendsThread and shown through scrollHandler, which also drives the fling-up hint. The
 * personal card flips between a front and a back view in two animation halves.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.findfriend.ProfileItem;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.ContactManager;
import com.quararex.youni.modules.InviteHelper;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.backpicture.WallpaperDir;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.minipage.BirthdayReminderManager;
import com.quararex.youni.modules.minipage.BitmapFilters;
import com.quararex.youni.modules.minipage.FlingUpRelativeLayout;
import com.quararex.youni.modules.minipage.FlipAnimation;
import com.quararex.youni.modules.minipage.FriendInfo;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.minipage.MiniPageManager;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;
import com.quararex.youni.modules.minipage.MinipageContactGroupSettingActivity;
import com.quararex.youni.modules.minipage.MinipageEditPage;
import com.quararex.youni.modules.minipage.MinipageMutualFriendsActivity;
import com.quararex.youni.modules.minipage.ProfileHeader;
import com.quararex.youni.modules.minipage.ProfileRecord;
import com.quararex.youni.modules.minipage.TagEntry;
import com.quararex.youni.modules.minipage.TagGroup;
import com.quararex.youni.modules.settings.RegistActivity;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.FriendPageRequest;
import com.quararex.youni.net.MutualFriendsResponse;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.activity.WineExchangeCard;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own click listener for every clickable view. It is also the page listener of
 * the label pager, so the indicator dots follow the page, and the scroll-state listener of the
 * fling-up card layout.
 */
public class UserInfoWallActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        FlingUpRelativeLayout.ScrollStateListener {
    private static final String TAG = UserInfoWallActivity.class
            .getSimpleName();
	private ProfileHeader profileHeader;
	private ViewGroup profileContainer;
	private ViewGroup circleContainer;
	private ViewGroup labelContainer;
	private ViewGroup mobileListContainer;
	private ProfileItem groupItem;
	private ViewPager labelPager;

	private PopupWindow moreMenuPopup;
	// 个人名片信息
	private ViewGroup personalView;
	private ViewGroup personalViewBack;
	private ViewGroup personalLayout;
	private FlingUpRelativeLayout flingLayout;
	/**
	 * Scroll limit restored after the hint finishes: header height plus the top spacer plus the
	 * card height, measured in the first global layout pass.
	 */
	private int flingOffset;
	/**
	 * Header height from the same layout pass; message 1 of scrollHandler uses it as a temporary
	 * scroll limit, so the hint expansion moves only by that much.
	 */
	private int headerHeight;
	/**
	 * Holds the photo for the personal card; set in onCreate and replaced by loadUserInfo for
	 * self, for unknown numbers and after an edit.
	 */
	private BitmapFilters personalCardFlipper;
	// 邀请按钮
	private View inviteButton;
	private View inviteNewBadge;
	private TextView mutualFriendsText;
	private TextView moreMenuButton;
	private LinearLayout backPictureLayout;
	private TextView editIcon;
	private TextView sendIcon;
	private boolean isYouni = false;
	private boolean isContact = false;
	/**
	 * Background query of the user's online status; onCreate starts a new one only when none
	 * exists or the previous one has finished.
	 */
	private AsyncTask<String, Integer, Integer> loadTask;
	private int screenWidth;
	private int screenHeight;

	private HandlerThread minipageThread;
	private Handler minipageHandler;
	/**
	 * Written on the minipage worker thread and read by fillProfileItems on the UI thread;
	 * onActivityResult also replaces it with the first field group of returned data.
	 */
	private ProfileEntry[] profileItems;
	/**
	 * Relationship circles built by message 2 of MinipageHandler; the UI runnable returns early
	 * while it is null.
	 */
	private ProfileEntry[] circleItems;
	/**
	 * Label texts built by message 3 of MinipageHandler, paged twelve to a page in the label
	 * pager.
	 */
	private String[] labels;
	/**
	 * Space-joined group labels built by message 0 and shown in groupItem.
	 */
	private String groupNames;
	private TextView nameText;
	private TextView signatureText;
	private TextView isayText;
	private Button editContactButton;
	private Button sendCardButton;
	private ViewGroup mobileContainer;
	private ViewGroup buttonGroup;
	private ViewGroup bigPhotoLayout;
	private View assistantContactView;
	private ImageView photoView;
	private ImageView statusImage;
	private ImageView bigPhotoView;
	private String mobile;
	private String name;
	private String corporation;
	private String birthday;
	private ContactPhotoLoader portraitLoader;
	private BirthdayReminderManager remindManager;
	/**
	 * Index of the current number in mobileItems. It stays -1 until loadPhoneItems or
	 * loadContactPhones gets a cursor, and loadUserInfo finishes the activity while it is still
	 * -1, so a null cursor closes the page.
	 */
	private int currentIndex = -1;
	/**
	 * Contact id of the shown number: positive for a phone-book contact, the contact_id column
	 * when found in the app's contacts table, or minus the number itself for an unknown number; -1
	 * before loading.
	 */
	private long contactId = -1;
	private ArrayList<PhoneItem> mobileItems = new ArrayList<PhoneItem>();
	/**
	 * Row id in the blacklist provider for this number's sid, or -1 when the number is not listed
	 * or the lookup is skipped.
	 */
	private long blackerId = -1;
	/**
	 * Set after the first tap on a photo, so the large image is loaded only once per activity.
	 */
	private boolean bigPhotoLoaded = false;
	/**
	 * Set by the sex field in fillProfileItems and read by refreshProfileHeader to colour the
	 * name.
	 */
	private boolean isMale = true;
	private ArrayList<ImageView> indicatorDots = new ArrayList<ImageView>();
	/**
	 * True while the second half of a card flip runs, so the end of that half clears the
	 * animations instead of starting another half.
	 */
	private boolean animationCancelled = false;    
	/**
	 * Keeps the mutual-friends request to one per activity, even though refreshProfileHeader is
	 * called many times.
	 */
	private boolean sharedFriendsLoaded = false;
	/**
	 * Replaced as a whole by queryMutualFriends on a worker thread and read on the UI thread,
	 * hence volatile; it is never changed in place.
	 */
	private volatile ArrayList<FriendInfo> mutualFriends = new ArrayList<FriendInfo>();
	/**
	 * Decrypted sids from the mutual-friends response; each response clears and refills it before
	 * MutualFriendsThread reads it.
	 */
	HashSet<String> friendSids = new HashSet<String>();
    /**
     * Means that the next toggleIsaySize call will expand the signature; each call flips it.
     */
    private boolean isExpanded = true;
    /**
     * First half of a running flip. animateFlip starts a new flip only when this is null or has
     * not started, and FlipRunnable nulls it once the second half begins.
     */
    private FlipAnimation flipAnimation = null;
	/**
	 * True when the fling hint is shown this time (the first three opens). It makes onExpanded
	 * collapse back instead of sending a card, and onCollapsed clears it.
	 */
	private boolean scrollTipsShown = false;
	private boolean isSelf = false;
	/**
	 * Default SIM index from DualSimManager, passed to the invite helpers; it does not hold the
	 * online state.
	 */
	private int userStatus = -1;
	/**
	 * Last chat state applied by updateChatState, so a repeated equal result does nothing; -1
	 * before the first.
	 */
	private int chatState = -1;
	private ArrayList<TagGroup> minipageSections = new ArrayList<TagGroup>();

	private TextView inviteText;
	/**
	 * Bound to the main looper because field initialisers run when the activity is constructed on
	 * the main thread. Message 0 shows or hides the mutual-friends line, 1 starts the hint
	 * expansion and 2 collapses it.
	 */
	private Handler scrollHandler = new Handler() {
				
				@Override
				public final void handleMessage(Message msg) {
					
					// Cases 1 and 2 have no break. Message 1 therefore expands, collapses and
					// updates the friends line, and message 2 collapses and updates it; only case
					// 0 ends at the break.
					switch (msg.what) {
					case 1:
						flingLayout.setMaxScroll(headerHeight);
						flingLayout.expand();
					case 2:
						flingLayout.collapse();
					case 0:
						// With no mutual friends the button is hidden whatever obj holds.
						// Otherwise the text is shown only when obj carries the built string,
						// which only MutualFriendsThread sends.
						if(mutualFriends == null || mutualFriends.size() <=0){
							ImageView btnImageView = (ImageView)personalView.findViewById(R.id.btn_isay);
							btnImageView.setVisibility(View.GONE);
						}
						else
						{
							if(msg.obj != null){
								ImageView btnImageView = (ImageView)personalView.findViewById(R.id.btn_isay);
								btnImageView.setVisibility(View.VISIBLE);
								mutualFriendsText.setVisibility(View.VISIBLE);
								mutualFriendsText.setText(msg.obj.toString());
							}
						}
						break;
					default:
						break;
					}
				}
				
			};

	
	private boolean isSmallScreen = false;

	/**
	 * Network service proxy from the application; when it is null, status queries are skipped and
	 * chat switching is turned off.
	 */
	ServiceProxy connection = null;
	/**
	 * Limits the status query in onCreate to one per activity.
	 */
	private boolean firstConnect = true;

	/**
	 * Set when the edit page returns OK, so the next loadUserInfo reloads the card photo from the
	 * cache; cleared after that reload.
	 */
	private boolean needRefreshPhoto = false;

    /**
     * Set when the more menu is opened for one's own number, so the wine info item opens one's own
     * account page.
     */
    private boolean isOwnWineUser = false;

	/**
	 * Reads the number and name from the intent and picks a layout by screen density. Users with
	 * no own number go to registration or login, and the activity finishes. Otherwise it binds
	 * every view, starts the status query, the minipage worker thread and loadUserInfo, and on
	 * larger screens sizes the spacer views once the card is laid out.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra becomes an empty string, which closes the activity further down.
        mobile =  intent.getStringExtra("mobile");
        if (mobile == null) {
            mobile = "";
        }
        // Robot addresses start with krobot and are kept as given. Real numbers lose spaces and
        // separators so that they compare with stored numbers.
        if (!mobile.startsWith("krobot")) {
        	mobile = PhoneNumberUtils2.stripSeparators(mobile.trim());
        }
        name = intent.getStringExtra("name");
        if (name == null) {
            name = "";
        }
        // Opening one's own number marks the page as self and shows the nickname instead of the
        // passed name.
        if (AccountUtils.getSelfPhoneNumber().equals(mobile)) {
            isSelf = true;
            name = PersonInfoManager.getNickName(true);
        }
        // isYouni is read from the intent only for non-contacts; for contacts it stays false until
        // the phone status is loaded.
        isContact = intent.getBooleanExtra("isContact", true);
        if (!isContact) {
        	isYouni = intent.getBooleanExtra("isYouni", true);
        }
        // A density of 120 dpi selects the small layout, which has no fling card; isSmallScreen
        // later chooses between the plain layout and the fling layout.
        if (getResources().getDisplayMetrics().densityDpi == 120) {
            isSmallScreen = true;
            setContentView(R.layout.user_info_wall_small);
        } else {
            setContentView(R.layout.user_info_wall);
        }
        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
        // With no own number the page cannot load. The user goes to registration if it is still
        // needed, else to login, and the activity finishes without binding views.
        if (TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
			// 未注册，未登录
			if (RegistActivity.needsRegiste(this)) {
				startActivity(new Intent(this, RegistActivity.class));
			} else {// 已经注册，没有登录
				RegisterManager.getInstance();
				RegisterManager.startLoginActivity(this, true);
			}

			finish();
		} else {
        findViewById(R.id.back).setOnClickListener(this);
        
        findViewById(R.id.button).setVisibility(View.GONE);
        
        moreMenuButton = (TextView) findViewById(R.id.btn_more_menu);
        // The more menu is offered only for contacts.
        if (isContact) {
        	findViewById(R.id.topbar_seperateline2).setVisibility(View.VISIBLE);
        	moreMenuButton.setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.topbar_seperateline2).setVisibility(View.GONE);
        	moreMenuButton.setVisibility(View.GONE);
        }
        moreMenuButton.setOnClickListener(this);
        
        editIcon = (TextView) findViewById(R.id.minipage_icon_edit);
        editIcon.setOnClickListener(this);
        
        sendIcon = (TextView) findViewById(R.id.minipage_icon_send);
        sendIcon.setOnClickListener(this);
        findViewById(R.id.btn_container_outer).setOnClickListener(this);
        
        nameText = (TextView) findViewById(R.id.name);
        signatureText = (TextView) findViewById(R.id.signature);
        isayText = (TextView) findViewById(R.id.text_isay);
        isayText.setOnClickListener(this);
        mobileContainer = (ViewGroup) findViewById(R.id.mobile_container);
        photoView = (ImageView) findViewById(R.id.photo);
        photoView.setOnClickListener(this);
        statusImage = (ImageView) findViewById(R.id.status);
        inviteText = (TextView) findViewById(R.id.invite);
        editContactButton = (Button) findViewById(R.id.edit_contact);
        editContactButton.setVisibility(View.GONE);
        sendCardButton = (Button) findViewById(R.id.send_card);
        sendCardButton.setVisibility(View.GONE);
        editContactButton.setOnClickListener(this);
        sendCardButton.setOnClickListener(this);
        buttonGroup = (ViewGroup) findViewById(R.id.btn_group);
        assistantContactView = findViewById(R.id.assistant_contact);
        backPictureLayout = (LinearLayout) findViewById(R.id.set_back_picture);
        backPictureLayout.setOnClickListener(this);
        backPictureLayout.setVisibility(View.GONE);
        
        bigPhotoView = (ImageView) findViewById(R.id.big_photo);
        bigPhotoLayout = (ViewGroup) findViewById(R.id.big_photo_layout);
        bigPhotoLayout.setOnClickListener(this);
        
        profileHeader = (ProfileHeader) findViewById(R.id.profile_header);
        profileContainer = (ViewGroup) findViewById(R.id.profile_container);
        circleContainer = (ViewGroup) findViewById(R.id.circle_container);
        labelContainer = (ViewGroup) findViewById(R.id.label_container);
        mobileListContainer = (ViewGroup) findViewById(R.id.mobile_list_container);
        labelPager = (ViewPager) findViewById(R.id.label_pager);
        groupItem = (ProfileItem) findViewById(R.id.group_item);
        
        // The loader is resumed here and again in onResume, and released in onDestroy.
        portraitLoader = new ContactPhotoLoader(this, R.drawable.profile_default_portrait, 600);
        portraitLoader.resume();
        
        DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	screenWidth = metrics.widthPixels;
    	screenHeight = metrics.heightPixels;

        View contactVG = findViewById(R.id.contact_layout);
        View noncontactVG = findViewById(R.id.non_contact_layout);
        contactVG.setVisibility(View.VISIBLE);
        noncontactVG.setVisibility(View.GONE);
        
        // An empty number has nothing to show, so the page closes at once.
        if (TextUtils.isEmpty(mobile)) {
            finish();
        } else {
        	connection = ((AppContext) (getApplicationContext())).getNetworkApi();
	        // On the first creation with no ready connection, a status query is sent once to the
	        // service if a proxy exists; firstConnect prevents repeats.
	        if (firstConnect && (connection == null || !connection.isReady())) {
	        	firstConnect = false;
	        	if (connection != null) {
	        		connection.queryStatus(1);
	        	}
	        }
	        // Only a ready connection allows the live status check; otherwise chat switching is
	        // turned off.
	        if (connection != null && connection.isReady()) {
		        // 异步查询服务器状态，比如是否在线
		        final String mobile = this.mobile;    		
		        if (mobile != null && mobile.length() != 0) {
					// A background task is started only when none is running; its result goes
					// through updateChatState on the UI thread.
					if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED){
						loadTask = new AsyncTask<String, Integer, Integer>() {
				    		@Override
				            protected Integer doInBackground(String... args0) {
				    			return UserStatusUtils.getUserStatus(connection, mobile, true);
				    		}
	
				    		@Override
				            protected void onPostExecute(Integer integer) {
								updateChatState(integer);
				            }
				    	};
				    	loadTask.execute(new String[0]);
					}
					// The same helper is also called on the UI thread with false, so a state is
					// applied before the background result arrives.
					updateChatState(UserStatusUtils.getUserStatus(connection, mobile, false));
				} else {
					ChatHelper.setChatSwitchYouni(false);
				}
	        }else{
				ChatHelper.setChatSwitchYouni(false);
	        }
	        userStatus = DualSimManager.getInstance(getApplicationContext()).getDefaultSim();
	        findViewById(R.id.tab_title);
	        TopBackgroundManager.prepare();
			// A dedicated looper thread for MinipageHandler keeps reads of the profile stores off
			// the UI thread; onDestroy quits it.
			minipageThread = new HandlerThread("minipage");
			minipageThread.start();
			minipageHandler = new MinipageHandler(minipageThread.getLooper());
			// Local lookup used only for the cached portrait; it does not set the contactId field,
			// which loadUserInfo fills.
			long contactId = MinipageMutualFriendsActivity.findContactIdByPhone(this, mobile);
			Bitmap self_photo;
			// For self the card starts without a photo; loadUserInfo then sets the own cached
			// photo.
			if(isSelf){
				self_photo = null;
			}else{
				self_photo = portraitLoader.getCachedBitmap(contactId);
			}
			personalView = (ViewGroup) findViewById(R.id.personal_view);
			personalView.findViewById(R.id.img_smallphoto).setOnClickListener(this);
			personalView.findViewById(R.id.img_cyclephoto).setOnClickListener(this);
			mutualFriendsText = (TextView) personalView.findViewById(R.id.text_mutualfriends);
            // Small screens use a plain card layout, others the fling layout, which also reports
            // scroll states to this activity.
            if (isSmallScreen) {
                personalLayout = (ViewGroup) findViewById(R.id.layout_personal);
            } else {
                flingLayout = (FlingUpRelativeLayout) findViewById(R.id.layout_personal);
                flingLayout.setOnClickListener(this);
                flingLayout.setScrollStateListener(this);
                if (!isContact) {
                    flingLayout.disableFling(false);
                }
            }
            // BitmapFilters gets the card view and the first photo; setBitmap later replaces the
            // photo.
            personalCardFlipper = new BitmapFilters(this, personalView, self_photo);
			personalViewBack = (ViewGroup) findViewById(R.id.personal_view_back);
            // Taps flip the card: large screens listen on the inner sub layout, small screens on
            // the card and its layout.
            if (!isSmallScreen) {
                findViewById(R.id.layout_personal_sub).setOnClickListener(this);
            } else {
                personalView.setOnClickListener(this);
                personalLayout.setOnClickListener(this);
            }
			personalViewBack.setOnClickListener(this);
			// The card starts on its front face; the back face is only reached by flipping.
			personalViewBack.setVisibility(View.GONE);
			inviteButton = (ViewGroup) findViewById(R.id.btn_invite);
			inviteNewBadge = (ImageView) findViewById(R.id.btn_invite_new);
			findViewById(R.id.scroll_view).setOnClickListener(this);
			findViewById(R.id.btn_chat).setOnClickListener(this);
			findViewById(R.id.btn_call).setOnClickListener(this);
            findViewById(R.id.btn_exchange_card).setOnClickListener(this);
			
			// Self pages hide the contact block and the mutual-friends row. Non-contacts see the
			// non-contact block only if they use the app, and otherwise lose the mutual-friends
			// row as well.
			if(isSelf){
				contactVG.setVisibility(View.GONE);
				findViewById(R.id.layout_mutualfriends).setVisibility(View.GONE);
            } else if(!isContact) {
				contactVG.setVisibility(View.GONE);
				if (isYouni) {
				    noncontactVG.setVisibility(View.VISIBLE);
				} else {
			    	findViewById(R.id.layout_mutualfriends).setVisibility(View.GONE);
				}
			}
			findViewById(R.id.layout_mutualfriends).setOnClickListener(this);
			inviteButton.setOnClickListener(this);

			// loadUserInfo needs personalView, the card flipper and inviteButton, which are all
			// bound above.
			this.loadUserInfo();
			EventLogger.onEvent(this, "minipage_contact_profile", null);
	        // The reminder manager is created after loadUserInfo; fillProfileItems runs later on
	        // the UI thread and checks it for null anyway.
	        this.remindManager = new BirthdayReminderManager(this);
	        // 滚动提示，最多显示三次
	        if (!isSmallScreen) {
	        	// The hint counter in the default preferences is raised and saved only while it
	        	// stays at most three, so the hint appears on the first three opens on large
	        	// screens and never after.
	        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        	int usedTimes = sp.getInt("scroll_anim_tips_count", 0);
	        	// A stored 2 becomes 3, which is saved and shows the hint; a stored 3 becomes 4,
	        	// which is neither saved nor shown.
	        	if (++usedTimes <= 3) {
	        		SharedPreferences.Editor editor = sp.edit();
	        		editor.putInt("scroll_anim_tips_count", usedTimes);
	        		editor.commit();
	        		scrollTipsShown = true;
	        	}
	        	// The hint expansion starts one second after creation, and only for contacts.
	        	if (scrollTipsShown && isContact) {
	        		scrollHandler.sendEmptyMessageDelayed(1, 1000);
	        	}
	        	final RelativeLayout personalCard = (RelativeLayout)findViewById(R.id.layout_personal_card);
	        	// Runs once: the listener removes itself first, using the older method name below
	        	// API 16.
	        	personalCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        	    @Override
					@SuppressWarnings("deprecation")
        	    	public final void onGlobalLayout() {
        	    		int sdkVersion = Build.VERSION.SDK_INT;
        	    		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
        	    			personalCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        	    		else
        	    			personalCard.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	    		View headerView = findViewById(R.id.header_view);
        	    		View connectView = findViewById(R.id.layout_connect);
        	    		View tipsTextView = findViewById(R.id.text_scroll_tips);
        	    		DisplayMetrics metrics = getResources().getDisplayMetrics();
        	    		float density = metrics.density;	
        	    		// 尽量把联系人基本信息在一屏内显示完整
        	    		int headerViewHeight = headerView.getMeasuredHeight();
        	    		int layoutPersonalHeight = flingLayout.getMeasuredHeight();
        	    		int layoutConnectHeight = connectView.getMeasuredHeight();        	    	
        	    		// Usable height is the display height minus 25 dp.
        	    		int screenHeight = getResources().getDisplayMetrics().heightPixels - (int)(25 * density);
        	    		// Example at density 2 on a 1280 px display: usable height 1230; with card
        	    		// 600, connect 200 and header 100 the blank is 330, a third is 110, capped
        	    		// to 20, and each outer spacer gets (330 - 20) / 2 = 155.
        	    		int totalBlankHeight = screenHeight - layoutPersonalHeight - layoutConnectHeight - headerViewHeight;
        	    		int exactBlankHeight = totalBlankHeight / 3;
        	    		// exactBlankHeight is held back from the blank before the split, while the
        	    		// middle spacer itself gets a fixed 4 dp.
        	    		if (exactBlankHeight > 10 * density) {
        	    			exactBlankHeight = (int)(10 * density);
        	    		}
        	    		int emptyViewHeight = (totalBlankHeight - exactBlankHeight) / 2;	
        	    		View emptyMiddle = findViewById(R.id.empty_view_middle);
        	    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, (int)(4 * density));
        	    		emptyMiddle.setLayoutParams(lp);	
        	    		View emptyUp = findViewById(R.id.empty_view_up);
        	    		// The top spacer covers the header plus its share of the blank, so the
        	    		// card sits below the header.
        	    		lp = new RelativeLayout.LayoutParams(100, headerViewHeight + emptyViewHeight);
        	    		emptyUp.setLayoutParams(lp);	
        	    		View emptyDown = findViewById(R.id.empty_view_down);
        	    		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(1, emptyViewHeight);
        	    		emptyDown.setLayoutParams(llp);	
        	    		lp = (RelativeLayout.LayoutParams)tipsTextView.getLayoutParams();
        	    		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_personal);
        	    		flingLayout.setTag(Boolean.valueOf(false));
        	    		// The card may scroll up by the header, the top spacer and its own height;
        	    		// onCollapsed restores this value after the hint used a smaller one.
        	    		flingOffset = headerViewHeight + emptyViewHeight + layoutPersonalHeight;
        	    		flingLayout.setMaxScroll(headerViewHeight + emptyViewHeight + layoutPersonalHeight);        		
        	    		
        	    		headerHeight = headerViewHeight;
        	    	}
        	    });
	        }
		}
		}
    }
    
    /**
     * Returns the card to its collapsed position if it was left at the top and folds the signature
     * to one line. It hides the invite button for numbers without a positive contact id and for
     * app users not marked runoff.
     */
    @Override
	protected void onResume() {
		super.onResume();
		// isSmallScreen is tested first because flingLayout is null on small screens.
		if (!isSmallScreen && flingLayout.isAtTop()) {
			flingLayout.collapse();
		}
		// With isExpanded false, toggleIsaySize folds the signature to one line and leaves
		// isExpanded true for the next tap.
		isExpanded = false;
		toggleIsaySize();
		if (contactId <= 0 || (isYouni && !ContactManager.isRunoffUser(mobile))) {
		    inviteButton.setVisibility(View.GONE);
		}
		if(portraitLoader != null){
			portraitLoader.resume();
		}
	}
	
	/**
	 * Registers with ActivityStack; onDestroy unregisters.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}
	
	/**
	 * Asks for a database sync by broadcast, releases the photo loader and stops the minipage
	 * thread; messages still queued on that thread are dropped when its looper quits.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        this.sendBroadcast(new Intent("com.quararex.youni.action_sync_db_to_server"));
		if(portraitLoader != null){
			portraitLoader.release();
		}
		ActivityStack.unregisterActivity(this);
		if (minipageThread != null) {
			minipageThread.quit();
		}
	}
	
	/**
	 * Fills the header in one of three ways: one's own profile from the cached own photo, the
	 * robot account from fixed strings, or an ordinary number from the app's contacts table or the
	 * phone book. For ordinary numbers it also loads the phone list and status, the blacklist id
	 * and the invite state, then asks the worker thread for profile data. It runs again after the
	 * edit page returns.
	 */
	private void loadUserInfo() {
		// Cleared first because each call rebuilds the number rows.
		mobileContainer.removeAllViews();
		
		if (isSelf) {
		    Bitmap self_photo = PersonInfoManager.getCachedPhoto(true);
	        personalCardFlipper.setBitmap(self_photo);
			refreshProfileHeader(false);
		} else if (mobile.startsWith("krobot")) {
			name = getString(R.string.youni_robot);
			nameText.setText(name);
			portraitLoader.setPhotoResource(photoView, -1, 0);
			ArrayList<PhoneItem> list = new ArrayList<PhoneItem>();
			PhoneItem item = new PhoneItem();
			item.sid = mobile;
			item.phone = mobile;
			list.add(item);
			// currentIndex is set before refreshPhoneStatus so that the get below finds the single
			// item.
			currentIndex = 0;
			mobileItems=list;
			refreshPhoneStatus();
			PhoneItem phoneItem = mobileItems.get(currentIndex);
			phoneItem.signature = getString(R.string.youni_online_service);
			signatureText.setText(EmotionManager.addEmotionSpansScaled(phoneItem.signature, false, false));
			// statusLevel comes from refreshPhoneStatus; a positive level shows the status image.
			if(phoneItem.statusLevel > 0){
				statusImage.setVisibility(View.VISIBLE);
			}		
			isYouni = phoneItem.isOnline;
            SharedPreferences getPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
            String canonical_address = NumberFormatUtils.toCanonical(this.mobile);
            // Invite rule, also used in showContactItem and further down: while the
            // chat_switch_youni preference is on (its default) the button is hidden. Otherwise a
            // contact sees it unless they are an app user not marked runoff or the number lacks a
            // mobile prefix, and a non-contact sees it only as an app user with a mobile prefix.
            // The new badge is hidden once an invite record of type 2 exists.
            boolean chat_switch_youni = getPreferences.getBoolean("chat_switch_youni", true);
            if (!chat_switch_youni){
                if (contactId > 0){//联系人
                    if ((isYouni && !ContactManager.isRunoffUser(canonical_address)) || !PhoneUtils.hasMobilePrefix(canonical_address)){
                        inviteButton.setVisibility(View.GONE);
                    }else{
                        inviteButton.setVisibility(View.VISIBLE);
                        if (InviteHelper.hasInviteRecord(this, canonical_address, "2")){
                            inviteNewBadge.setVisibility(View.GONE);
                        }
                    }
                }else{
                    if (isYouni && PhoneUtils.hasMobilePrefix(canonical_address)){
                        inviteButton.setVisibility(View.VISIBLE);
                        if (InviteHelper.hasInviteRecord(this, canonical_address, "2")){
                            inviteNewBadge.setVisibility(View.GONE);
                        }
                    }
                    else{
                        inviteButton.setVisibility(View.GONE);
                    }
                }
            }else{
                inviteButton.setVisibility(View.GONE);
            }
			mobileItems.get(currentIndex);
			ViewGroup addressView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.user_info_item_assistant, null);
			addressView.findViewById(R.id.consult_assistant).setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View arg0) {
                        ChatHelper.consultAssistant(UserInfoWallActivity.this, getResources().getString(R.string.t9_remind_notice_left), "use_three_menu_tip", Long.valueOf(-1L));
					}
				});
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.user_info_item_margin);
			mobileContainer.addView(addressView, layoutParams);
			buttonGroup.setVisibility(View.GONE);
			assistantContactView.setVisibility(View.VISIBLE);
			updateStatusIcon();
			refreshProfileHeader(true);
			findViewById(R.id.btn_container_outer).setVisibility(View.GONE);
		}else{
			// A positive id comes from the phone book; -1 means the phone book has no match.
			long contactId = MinipageMutualFriendsActivity.findContactIdByPhone(this, mobile);
			if (contactId == -1) {
			    // An entry in the app's contacts table fills the header and the phone row and ends
			    // here, without status, blacklist or profile loading.
			    PhoneItem item = loadContactByPhone(mobile);
			    if (item != null) {
			        showContactItem(item);
			        return;
			    } else {
			        // An unknown number gets a single mobile row marked online with status level 1
			        // and no signature, so the invite rule treats it as an app user.
			        item = new PhoneItem();
			        contactId = -1;
			        // The id becomes minus the number's numeric value, e.g. 13812345678 gives
			        // -13812345678, so each unknown number has its own negative id.
			        contactId *= Long.valueOf(mobile);
			        name = mobile;
			        mobile = PhoneNumberUtils2.stripSeparators(mobile);
			        item.phone = mobile;
			        item.type = Phone.TYPE_MOBILE;
			        item.isOnline = true;
			        item.sid = PhoneNumberUtils2.toSid(mobile);
			        item.signature = "";
			        item.statusLevel = 1;
			        showContactItem(item);
			        // The card photo is cleared for an unknown number.
			        personalCardFlipper.setBitmap(null);
			    }
			}
			this.contactId = contactId;
			// Name source: contacts use the resolved contact name, app users the stored nickname,
			// or the masked number when that is empty or equals the number, and everyone else the
			// masked number.
			if (isContact) {
	            name = ContactNameResolver.getInstance().getName(AppContext.getInstance(), mobile);
	        } else if (isYouni) {
	            name = loadNickName(contactId);
	            if (TextUtils.isEmpty(name) || PhoneNumberUtils2.compare(name, mobile)) {
	                name = maskPhone(mobile);
	            }
	        } else {
	    	name = maskPhone(mobile);
	        }
	        nameText.setText(name);
	        refreshProfileHeader(false);
	        portraitLoader.setPhoto(photoView, contactId, 0);
	        // Only contacts and app users get a phone list; negative ids read the app's contacts
	        // table, other ids the phone book.
	        if(isYouni||isContact){
	            if (contactId < 0) {
	                mobileItems = loadContactPhones(contactId);
	            } else {
	                mobileItems = loadPhoneItems(contactId);
	            }
				// Neither loader set currentIndex because its cursor was null, so the page closes.
				if (currentIndex == -1) {
				    finish();
				} else {
				    refreshPhoneStatus();
				    addPhoneViews(this.mobileItems);
					blackerId = -1;
					String canonical_address = this.mobile;
					// The labelled block skips the blacklist lookup only when the SMS provider
					// returns a cursor with no row for this number; a null cursor or an empty
					// number still leads to the lookup.
					blacklistQuery: {
						if (!TextUtils.isEmpty(canonical_address)) {
							Uri uri = Uri.parse("content://sms/");
							// The projection carries a raw query on canonical_addresses
							Cursor mmscursor = getContentResolver().query(uri,
									new String[] { "canonical_addresses._id from canonical_addresses where PHONE_NUMBERS_EQUAL(canonical_addresses.address, '"
											+ canonical_address.replace("'", "''") + "') --" }, null, null, null);
							if (mmscursor != null) {
								if (!mmscursor.moveToNext()) {
									mmscursor.close();
									break blacklistQuery;
								}
								mmscursor.close();
							}
						}
						// 黑名单
						String sdid = ViewUtils.toSdid(canonical_address);
						Cursor cursor = null;
						try {
							// Single quotes in the sid are doubled so the value stays inside the
							// quoted literal; the first row's _id becomes blackerId.
							cursor = getContentResolver().query(BlacklistContract.Blacklist.CONTENT_URI, new String[] { "_id" },
									"blacker_sid='" + String.valueOf(sdid).replace("'", "''") + "'", null, null);
							if (cursor != null && cursor.getCount() != 0) {
								cursor.moveToFirst();
								blackerId = cursor.getLong(0);
							}
						} finally {
							if (cursor != null)
								cursor.close();
						}
					}
					// The index is checked against the list size; the current item then decides
					// the app-user state, the invite button and the signature.
					if (currentIndex >= 0 && currentIndex < mobileItems.size()) {
						PhoneItem phoneItem = mobileItems.get(currentIndex);
						isYouni = phoneItem.isOnline;
						SharedPreferences getPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
						String canonical_address1 = NumberFormatUtils.toCanonical(this.mobile);
						boolean chat_switch_youni = getPreferences.getBoolean("chat_switch_youni", true);
						if (!chat_switch_youni){
						    if (this.contactId > 0){//联系人
						        if ((isYouni && !ContactManager.isRunoffUser(canonical_address1)) || !PhoneUtils.hasMobilePrefix(canonical_address1)){
						            inviteButton.setVisibility(View.GONE);
						        }else{
						            inviteButton.setVisibility(View.VISIBLE);
						            if (InviteHelper.hasInviteRecord(this, canonical_address1, "2")){
						                inviteNewBadge.setVisibility(View.GONE);
						            }
						        }
						    }else{
						        if (isYouni && PhoneUtils.hasMobilePrefix(canonical_address1)){
						            inviteButton.setVisibility(View.VISIBLE);
						            if (InviteHelper.hasInviteRecord(this, canonical_address1, "2")){
						                inviteNewBadge.setVisibility(View.GONE);
						            }
						        }
						        else{
						            inviteButton.setVisibility(View.GONE);
						        }
						    }
						}else{
						    inviteButton.setVisibility(View.GONE);
						}
						// An app user not marked runoff shows the status and signature; anyone
						// else gets the invite text instead, unless the id is below -10^12.
						if (phoneItem.isOnline && !ContactManager.isRunoffUser(canonical_address1)) {
							if(phoneItem.statusLevel > 0){
								statusImage.setVisibility(View.VISIBLE);
							}
							if (!TextUtils.isEmpty(phoneItem.signature)) {
								signatureText.setText(EmotionManager.addEmotionSpansScaled(phoneItem.signature, false, false));
								isayText.setText(EmotionManager.addEmotionSpansScaled(phoneItem.signature.trim(), false, false));
							} else {
								signatureText.setText("");
							}
						} else {
						    // Only ids made from unknown numbers reach this low: 8613812345678
						    // gives -8613812345678, below -1000000000000, so no invite text; an
						    // 11-digit number gives about -1.4e10 and keeps the text.
						    if (this.contactId < -1000000000000L) {
						        inviteText.setVisibility(View.GONE);
						    } else {
						        signatureText.setVisibility(View.GONE);
						        inviteText.setVisibility(View.VISIBLE);
						        // An invite record of type 1 means an invite was already sent, so
						        // the text is greyed and disabled; otherwise tapping it sends one.
						        if (InviteHelper.hasInviteRecord(getApplicationContext(), canonical_address1, "1")) {
						            markInvited();
						        } else {
						            inviteText.setOnClickListener(this);
						        }
						    }
						}
					}
					updateStatusIcon();
					requestMinipageData();
					// After an edit, the card photo is reloaded from the cache for the current
					// contact id, then the flag is reset.
					if(personalCardFlipper != null){
						if(needRefreshPhoto && !isSelf){
							long nowContactId = MinipageMutualFriendsActivity.findContactIdByPhone(this, mobile);
							Bitmap nowPhoto = portraitLoader.getCachedBitmap(nowContactId);
							personalCardFlipper.setBitmap(nowPhoto);
							needRefreshPhoto = !needRefreshPhoto;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Inflates one row per number with its type, status icon and call and chat buttons, marks the
	 * first row as current and appends the rows to mobileContainer. Each PhoneItem keeps
	 * references to the views of its row.
	 */
	private void addPhoneViews(ArrayList<PhoneItem> items){
		if(items == null){
			return;
		}
		// Without a network connection every status level is zeroed, so no row shows a status
		// icon.
		boolean hasPermission = ContactBackupRestore.NetworkUtils.isNetworkConnected(this);
		
		LayoutInflater factory = LayoutInflater.from(this);
		for (final PhoneItem phoneItem : items) {
			// 无权限时不显示用户状态图标
			if (!hasPermission) {
				phoneItem.statusLevel = 0;
			}
			
			ViewGroup layout = (ViewGroup) factory.inflate(R.layout.user_info_item_phone_number, null);
			
			phoneItem.mobileText = (TextView) layout.findViewById(R.id.item_mobile);
			phoneItem.typeText = (TextView) layout.findViewById(R.id.item_type);
			phoneItem.statusIcon = (ImageView) layout.findViewById(R.id.item_status);
			phoneItem.chatButton = (Button) layout.findViewById(R.id.item_chat);
			phoneItem.callButton = (Button) layout.findViewById(R.id.item_call);

			phoneItem.mobileText.setText(phoneItem.phone);
			phoneItem.typeText.setText(PhoneItem.getPhoneTypeResId(phoneItem.type));
			if (phoneItem.statusLevel > 0){
				phoneItem.statusIcon.setVisibility(View.VISIBLE);
			}
			else{
				phoneItem.statusIcon.setVisibility(View.GONE);
			}
            layout.setTag(phoneItem);
			
			// Robot rows call the service number. Other rows use the phone-book number when a
			// contact is found, and a Chinese mobile gets +86 in front when on an overseas network
			// or when one's own number is a Singapore number.
			phoneItem.callButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String address = phoneItem.phone;
					if (address != null && address.startsWith("krobot")) {
					    address = getString(R.string.snda_services_phone_number);
					}else{
				        new ContactFinder(getApplication());
				        ContactFinder.ContactInfo2 contact = ContactFinder.findContact(address);
				        if (contact != null && contact.id != 0) {
				            address = contact.phoneNumber;
				        }
				        // 海外网络下拨打国内手机号需要加国家码
				        if(PhoneUtils.isChineseMobile(address) &&
				                PhoneUtils.isOverseasNetwork(AppContext.getInstance())){
				            address = "+86" + address;
				        } else if(PhoneUtils.isSingaporeNumber(AccountUtils.getSelfPhoneNumber()) 
				                && PhoneUtils.isChineseMobile(address)){
				            address = "+86" + address;
				        }
					}
					// Places the call directly; if no activity handles it, the tap does nothing.
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + address));
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
					    startActivity(i);
					} catch (ActivityNotFoundException e) {
					}
				}
			});
			
			phoneItem.chatButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the chat for this row's sid rather than for the page's main number.
					ConversationInfo g = new ConversationInfo();
					g.address = phoneItem.sid;
					Intent intent = new Intent(getApplicationContext(),
							ChatActivity.class);
					intent.putExtra("item", g);					
					startActivity(intent);
				}
			});
			
			// Compared by reference; the first item is the current number because the loaders put
			// the matching sid at index 0.
			if(phoneItem == items.get(0)){
				layout.findViewById(R.id.curr).setVisibility(View.VISIBLE);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.user_info_item_margin);
			mobileContainer.addView(layout, layoutParams);
		}
	}
	
	/**
	 * Looks up the number in the app's contacts table. On a match it also sets the contactId and
	 * name fields and returns a mobile-type item marked online, with signature, status level and
	 * rank from the row; with no row or no cursor it returns null and leaves the fields alone.
	 */
	private PhoneItem loadContactByPhone(String phone) {
        PhoneItem phoneItem = null;
        final String[] projection = new String[] {
                "_id", 
                "contact_id", 
                "nick_name",
                "contact_type",
                "signature",
                "expand_data1",
                "rank",
        };
        // Quotes are doubled, and PHONE_NUMBERS_EQUAL matches the same number written in different
        // formats.
        String selection = "PHONE_NUMBERS_EQUAL(phone_number,'"
                + phone.replaceAll("'", "''") + "')";
        Cursor cursor = getContentResolver().query(
                YouniContracts.ContactsTable.contactsUri, projection, selection, null, null);
        if (cursor != null) {
            try {
                // Only the first matching row is used.
                cursor.moveToPosition(-1);
                if (cursor.moveToNext()) {
                    phoneItem = new PhoneItem();
                    contactId = cursor.getLong(1);
                    name = cursor.getString(2);
                    phone = PhoneNumberUtils2.stripSeparators(phone);
                    phoneItem.phone = phone;
                    phoneItem.type = Phone.TYPE_MOBILE;
                    phoneItem.isOnline = true;
                    phoneItem.sid = PhoneNumberUtils2.toSid(phone);
                    phoneItem.signature = cursor.getString(4);
                    phoneItem.statusLevel = cursor.getInt(5);
                    phoneItem.rank = cursor.getInt(6);
                }
            } finally {
                cursor.close();
            }
        }
	    return phoneItem;
    }
	
	/**
	 * Fills the header for a number that is not in the phone book from a single PhoneItem:
	 * add-contact label, name, photo, signature, status image, the invite button by the shared
	 * invite rule, and one phone row.
	 */
	private void showContactItem(PhoneItem phoneItem) {
	    editContactButton.setText(R.string.user_info_add_contact);
	    nameText.setText(name);
        portraitLoader.setPhoto(photoView, contactId, 0);
        if (!TextUtils.isEmpty(phoneItem.signature)) {
            signatureText.setText(EmotionManager.addEmotionSpansScaled(phoneItem.signature, false, false));
            isayText.setText(EmotionManager.addEmotionSpansScaled(phoneItem.signature.trim(), false, false));
        } else {
            signatureText.setText("");
        }
        if (phoneItem.statusLevel > 0){
            statusImage.setVisibility(View.VISIBLE);
        }
        // The item's online flag sets isYouni, which the invite rule below reads.
        isYouni = phoneItem.isOnline;
        SharedPreferences getPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
        String canonical_address = NumberFormatUtils.toCanonical(mobile);
        boolean chat_switch_youni = getPreferences.getBoolean("chat_switch_youni", true);
        if (!chat_switch_youni){
            if (contactId > 0){//联系人
                if ((isYouni && !ContactManager.isRunoffUser(canonical_address)) || !PhoneUtils.hasMobilePrefix(canonical_address)){
                    inviteButton.setVisibility(View.GONE);
                }else{
                    inviteButton.setVisibility(View.VISIBLE);
                    if (InviteHelper.hasInviteRecord(this, canonical_address, "2")){
                        inviteNewBadge.setVisibility(View.GONE);
                    }
                }
            }else{
                if (isYouni && PhoneUtils.hasMobilePrefix(canonical_address)){
                    inviteButton.setVisibility(View.VISIBLE);
                    if (InviteHelper.hasInviteRecord(this, canonical_address, "2")){
                        inviteNewBadge.setVisibility(View.GONE);
                    }
                }
                else{
                    inviteButton.setVisibility(View.GONE);
                }
            }
        }else{
            inviteButton.setVisibility(View.GONE);
        }
        ArrayList<PhoneItem> itemList = new ArrayList<PhoneItem>();
        itemList.add(phoneItem);
        addPhoneViews(itemList);
	}
	
	/**
	 * Hides the status image when there is no network; it never shows it, so callers set
	 * visibility beforehand.
	 */
	private void updateStatusIcon() {
        if (!ContactBackupRestore.NetworkUtils.isNetworkConnected(this)) {
            statusImage.setVisibility(View.GONE);
        }        
    }
	
	/**
	 * Reads the phone rows of a phone-book contact. Numbers are normalised, repeated sids dropped,
	 * and the one matching the page's number moves to the front. Returns an empty list for
	 * negative ids or a null cursor, and sets currentIndex to 0 only once a cursor was read.
	 * Worker message 4 also calls it on the minipage thread, where it writes currentIndex too.
	 */
	private ArrayList<PhoneItem> loadPhoneItems(long contactId) {
        ArrayList<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
        if (contactId >= 0) {
            final String[] projection = new String[] {
                    Phone.NUMBER, Phone.TYPE, Phone.LABEL };
            String selection = Data.MIMETYPE + "='"
                    + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.CONTACT_ID
                    + "=" + contactId;
            Cursor cursor = getContentResolver().query(
                    Data.CONTENT_URI, projection, selection,
                    null, null);
            if (cursor != null) {
                // Sid of the page's number, compared with each row to choose the first entry; this
                // local hides the field of the same name.
                String mobile = PhoneNumberUtils2.toSid(this.mobile);
                try {
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        int type = cursor.getInt(1);
                        String phone = cursor.getString(0);
                        if (phone == null) {
                            phone = "";
                        }
                        if (!phone.startsWith("krobot")) {
                        	phone = PhoneNumberUtils2.stripSeparators(phone.trim());
                        }
                        
                        String sid;
                        if (phone.startsWith("krobot")) {
							sid = phone;
						} else {
							sid = PhoneNumberUtils2.toSid(phone);
						}
                        // Empty numbers and repeated sids are skipped, so two rows holding the
                        // same number in different formats give one item.
                        if (!TextUtils.isEmpty(phone) && !containsSid(phoneItems, sid)) {
                            PhoneItem item = new PhoneItem();
                            item.sid = sid;
                            item.phone = phone;
                            item.type = type;
                            if (item.sid.equals(mobile)) {
                                phoneItems.add(0, item);
                            } else {
                                phoneItems.add(item);
                            }
                            // Custom types keep the user's label from the LABEL column for
                            // display.
                            int typeResId = PhoneItem.getPhoneTypeResId(type);
                            if (typeResId == R.string.phoneTypeCustom) {
                                item.customLabel = cursor.getString(2);
                            }
                        }
                    }
                    currentIndex = 0;
                } finally {
                    cursor.close();
                }
            }
        }
        return phoneItems;
    }
	
    /**
     * Works like loadPhoneItems but reads the app's contacts table by contact_id, types every
     * number as mobile and keeps no custom label; used for negative ids.
     */
    private ArrayList<PhoneItem> loadContactPhones(long contactId) {
        ArrayList<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
        final String[] projection = new String[] {
                "phone_number"};
        String selection = 
                "contact_id=" + contactId;
        Cursor cursor = getContentResolver().query(
                YouniContracts.ContactsTable.contactsUri, projection, selection,
                null, null);
        if (cursor != null) {
            String mobile = PhoneNumberUtils2.toSid(this.mobile);
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    int type = Phone.TYPE_MOBILE;
                    String phone = cursor.getString(0);
                    if (phone == null) {
                        phone = "";
                    }
                    if (!phone.startsWith("krobot")) {
                    	phone = PhoneNumberUtils2.stripSeparators(phone.trim());
                    }
                    
                    String sid;
                    if (phone.startsWith("krobot")) {
						sid = phone;
					} else {
						sid = PhoneNumberUtils2.toSid(phone);
					}
                    if (!TextUtils.isEmpty(phone) && !containsSid(phoneItems, sid)) {
                        PhoneItem item = new PhoneItem();
                        item.sid = sid;
                        item.phone = phone;
                        item.type = type;
                        if (item.sid.equals(mobile)) {
                            phoneItems.add(0, item);
                        } else {
                            phoneItems.add(item);
                        }
                    }
                }
                currentIndex = 0;
            } finally {
                cursor.close();
            }
        }
        return phoneItems;
    }

	/**
	 * Linear scan by sid equality; items need non-null sids, which both loaders set.
	 */
	private static boolean containsSid(ArrayList<PhoneItem> phones, String sid) {
		for (PhoneItem p : phones) {
			if (p.sid.equals(sid))
				return true;
		}
		return false;
	}
	
	/**
	 * Keeps all but the last eight characters, then four stars, then the last four: 13812345678
	 * becomes 138****5678. Numbers of eight characters or fewer are returned unchanged.
	 */
	private static String maskPhone(String phone) {
        // 隐藏号码中间四位
        int index = phone.length();
        if (index > 8) {
            phone = phone.substring(0, index - 8) + "****"
                    + phone.substring(index - 4);
        }
        return phone;
    }
	
	/**
	 * Returns nick_name of the first row in the app's contacts table for the id, or an empty
	 * string when there is no row or no cursor; the column value itself may be null.
	 */
	private String loadNickName(long contactId) {
        String nickName = "";
        final String[] projection = new String[] {
                "nick_name", 
        };
        String selection = "contact_id=" + contactId;
        Cursor cursor = getContentResolver().query(
                YouniContracts.ContactsTable.contactsUri, projection, selection,
                null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    nickName = cursor.getString(0);
                } else {
                    nickName = "";
                }
            } finally {
                cursor.close();
            }
        }
        return nickName;
    }
	
	/**
	 * Updates each item from its row in the app's contacts table, found by sid. contact_type 1 or
	 * 2 marks it online and copies status level, signature and rank; any other type marks it
	 * offline; no row leaves it unchanged.
	 */
	private void refreshPhoneStatus() {
        for (PhoneItem item : mobileItems) {
            String sid = item.sid;
            final String[] projection = new String[] { 
                    "contact_type", "signature", "expand_data1", "rank"};
            String selection = "sid='" + String.valueOf(sid).replace("'", "''") + "'";
            Cursor c = getContentResolver().query(
                    YouniContracts.ContactsTable.contactsUri, projection, selection,
                    null, null);
            // A null cursor stops the whole loop, leaving later items untouched.
            if (c == null) {
                break;
            }
            try {
                if (c.moveToFirst()) {
                    int chatAbility = c.getInt(0);
                    String signature = c.getString(1);
                    int statusLevel = c.getInt(2);
                    int rank = c.getInt(3);
                    if(chatAbility == 1 || chatAbility == 2){
                        item.isOnline = true;
                        item.statusLevel = statusLevel;
                        item.signature = signature;
                        item.rank = rank;
                    }
                    else{
                        item.isOnline = false;
                    }
                }
            } finally {
                c.close();
            }
        }
	}
	
	/**
	 * Dispatches every click by view id: back, big photo, invites, the more menu, editing, card
	 * sending, the group page, background picture, card flips, the signature toggle, mutual
	 * friends, card exchange, chat and call.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.back:
            this.finish();
            break;
        
        // The big photo and the header replace each other; onBackPressed does the same as this
        // tap.
        case R.id.big_photo_layout:
            bigPhotoLayout.setVisibility(View.GONE);
            findViewById(R.id.header_view).setVisibility(View.VISIBLE);
            break;
        case R.id.invite:
            // The inline invite marks the text as invited only when sendInvite reports success;
            // the click is reported either way.
            if (InviteHelper.sendInvite(getApplicationContext(), mobile, userStatus, null, "3")){
                markInvited();
            }
            InviteHelper.reportInviteStats(this, "invite_click", "3", mobile);
            break;
        case R.id.btn_invite:
            InviteHelper.reportInviteStats(getApplicationContext(), "invite_click", "3", mobile);
            // Opening the invite dialog hides the new badge and records the event, only the first
            // time the badge is visible.
            InviteHelper.buildInviteDialog((Context) this, mobile, userStatus, "3", (DialogInterface.OnClickListener) null).show();
            if (inviteNewBadge.getVisibility() == View.VISIBLE){
                inviteNewBadge.setVisibility(View.GONE);
                InviteHelper.recordInviteEvent(this, mobile, "3");
            }
            break;
        case R.id.btn_more_menu: {
            final ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(mobile);
            // Wine users are those whose found contact has a non-empty sdid; one's own number
            // always counts.
            boolean isWineUser = contactInfo != null&& !TextUtils.isEmpty(contactInfo.sdid);
            if (mobile != null && mobile.equals(AccountUtils.getSelfPhoneNumber())) {
                isOwnWineUser = true;
                isWineUser = true;
            }
            final Resources resources = getResources();
            final int widthPixels = resources.getDisplayMetrics().widthPixels;
            final int heightPixels = resources.getDisplayMetrics().heightPixels;
            final int smallestWidth = (widthPixels < heightPixels) ? widthPixels : heightPixels;
            // Menu width is three fifths of the shorter screen side, e.g. 432 px on a 720 by 1280
            // display.
            final int menuItemsWidth = smallestWidth * 3/5;
            
	        // The popup is built once, and its wine item is shown or hidden by the wine check made
	        // at that first build.
	        if (moreMenuPopup == null) {
                LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater2.inflate(R.layout.menu_more_in_user_info_wall, null);
                moreMenuPopup = new PopupWindow(view, menuItemsWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // Focusable with a background drawable, so touching outside dismisses the popup.
                moreMenuPopup.setBackgroundDrawable(new BitmapDrawable());
                
                view.findViewById(R.id.menu_item_edit_contact).setOnClickListener(this);
                view.findViewById(R.id.menu_item_send_card).setOnClickListener(this);
                if (isWineUser) {
                    view.findViewById(R.id.menu_item_send_card).setBackgroundResource(R.drawable.bg_chat_popup_middle);
                    view.findViewById(R.id.more_menu_into_wine_user_info).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.more_menu_into_wine_user_info).setOnClickListener(this);
                } else {
                    view.findViewById(R.id.menu_item_send_card).setBackgroundResource(R.drawable.bg_chat_popup_bottom);
                    view.findViewById(R.id.more_menu_into_wine_user_info).setVisibility(View.GONE);
                }
            }
            
	        // The popup is shown only while the button is attached to a window.
	        IBinder iBinder = moreMenuButton.getWindowToken();
	        if(iBinder != null){
	        	int verticalOffset = (int) getResources().getDimension(R.dimen.y_offset_chat_more_menu_popup);
                // Aligns the menu's right edge with the button's right edge, then shifts it by the
                // configured x offset.
                final int horizontalOffset = moreMenuButton.getWidth() - menuItemsWidth - 
                	(int)getResources().getDimension(R.dimen.x_offset_chat_more_menu_popup);
	            moreMenuPopup.showAsDropDown(moreMenuButton, horizontalOffset, verticalOffset);
	        }
            break;
        }
		
		// The first tap loads the large photo: one's own cached photo, the saved file for
		// contactId, or the default portrait. The break inside try leaves the switch and finally
		// still marks the photo loaded, so later taps only show it.
		case R.id.photo:
		case R.id.img_smallphoto:
		case R.id.img_cyclephoto:
			findViewById(R.id.header_view).setVisibility(View.GONE);
			bigPhotoLayout.setVisibility(View.VISIBLE);
			if (!bigPhotoLoaded) {
                try {
                    if (isSelf) {
                        bigPhotoView.setImageBitmap(PersonInfoManager.getCachedPhoto(true));
                        break;
                    } else {
                        String path = FileUtils.getPhotoPath(Long.valueOf(contactId));
                        Drawable drawable = Drawable.createFromPath(path);
                        if (drawable != null) {
                            bigPhotoView.setImageDrawable(drawable);
                            break;
                        } else {
                            bigPhotoView.setImageResource(R.drawable.profile_default_portrait);
                            break;
                        }
                    }
                } finally {
                    bigPhotoLoaded = true;
                }
			}
			break;
			
		// Opens the wine info page for one's own account, or for the contact's sdid when one is
		// found; the menu closes in both cases.
		case R.id.more_menu_into_wine_user_info:
			if (isOwnWineUser) {
                Intent intentForUserInfo = new Intent(this, WineUserInfoPageActivity.class);
                intentForUserInfo.putExtra("user_sdid", AccountUtils.getNumAccount());
                intentForUserInfo.putExtra("name", name);
                startActivity(intentForUserInfo);
			} else {
			    final ContactFinder.ContactInfo2 contactInfo2 =
		                ContactFinder.findContact(mobile);
                if (contactInfo2 != null && !TextUtils.isEmpty(contactInfo2.sdid)) {
                    Intent intentForUserInfo = new Intent(this, WineUserInfoPageActivity.class);
                    intentForUserInfo.putExtra("user_sdid", contactInfo2.sdid);
                    intentForUserInfo.putExtra("name", name);
                    startActivity(intentForUserInfo);
                }
			}
			dismissMoreMenu();
			break;
		// Self edits go to the own profile page; others go to the minipage editor, whose OK result
		// reloads the header.
		case R.id.menu_item_edit_contact:
		case R.id.btn_container_outer:
		case R.id.minipage_icon_edit:
			dismissMoreMenu();
			if (isSelf){
				startActivity(new Intent(this, MyProfileActivity.class));
			} else {
				Intent intent = new Intent(this, MinipageEditPage.class);
			    intent.putExtra("mobile", mobile);
			    intent.putExtra("name", name);
			    startActivityForResult(intent, MINIPAGE_PROFILE);
			}
			break;
		case R.id.menu_item_send_card:
		case R.id.send_card:
			dismissMoreMenu();
			sendCard();
			break;
		// Opens the group settings page; its OK result re-reads the groups through worker message
		// 0.
		case R.id.group_item: {
			Intent intent = new Intent(this, MinipageContactGroupSettingActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("mobile", mobile);
			startActivityForResult(intent, MINIPAGE_GROUPS);
			break;
		}
		// Shows the background picture dialog, which onCreateDialog builds.
		case R.id.set_back_picture:
			showDialog(DIALOG_SET_BACK_PICTURE);
			break;
		// Tapping the back face, or the scroll view while the back is showing, flips the card
		// towards the front; only for other people who are contacts.
		case R.id.personal_view_back:
		case R.id.scroll_view:
		    // 翻转动画
            if (!isSelf && isContact && personalViewBack.getVisibility() == View.VISIBLE) {
		    	animateFlip(0, -90);
		    }
		    break;
		case R.id.minipage_icon_send:
			sendCard();
			break;
            
        // The click target differs by layout: small screens flip on layout_personal, large screens
        // on layout_personal_sub. The front face flips with +90 degrees, the back face with -90.
        case R.id.layout_personal:
            if (!isSelf) {
                // 翻转动画
                if (isContact) {
                    if (isSmallScreen) {
                        if (personalView.getVisibility() == View.VISIBLE) {
                            animateFlip(0, 90);
                        } else {
                            animateFlip(0, -90);
                        }
                    }
                }
            }
            break;
                
		case R.id.layout_personal_sub:
            if (!isSelf) {
                // 翻转动画
                if (isContact) {
				    if (!isSmallScreen) {
					    if (personalView.getVisibility() == View.VISIBLE) {
					    	animateFlip(0, 90);
					    } else {
					    	animateFlip(0, -90);
					    }
				    }
                }
            }
			break;
			
        case R.id.text_isay: {
        // Folds or unfolds the signature on each tap.
        toggleIsaySize();
        break;
    }
    // Opens the list only once the names were shown and at least one friend was found.
    case R.id.layout_mutualfriends:	
		if ((mutualFriendsText.getVisibility() == View.VISIBLE)
				&& (mutualFriends != null && mutualFriends.size() > 0)) {
			Intent friendsdetail = new Intent(this,
					MinipageMutualFriendsActivity.class);
			Bundle NearFriends = new Bundle();
			NearFriends.putParcelableArrayList("extra_mutual_friendslist", mutualFriends);
			friendsdetail.putExtras(NearFriends);
			startActivity(friendsdetail);
		}
		break;
    case R.id.btn_exchange_card:
        Intent exchangeCardIntent = new Intent(this, WineExchangeCard.class);
        exchangeCardIntent.putExtra("name", name);
        exchangeCardIntent.putExtra("mobile", mobile);        
        // The intent is built first but started only for a non-empty number.
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, R.string.wine_no_phone_number, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(exchangeCardIntent);
        }
        break;
    case R.id.btn_chat:
		// Chats with the page's main number, not with a row's sid.
		ConversationInfo chatItem = new ConversationInfo();
		chatItem.address = mobile;

		Intent intent2Chat = new Intent(getApplicationContext(), ChatActivity.class);
		intent2Chat.putExtra("item", chatItem);
    	startActivity(intent2Chat);
		break;
    // Uses the same number choice and +86 rule as the row call buttons.
    case R.id.btn_call:    	
		String phone_to_call = mobile;
		if (phone_to_call.startsWith("krobot")) {
		    phone_to_call = getString(R.string.snda_services_phone_number);
		}else{
	        new ContactFinder(getApplication());
	        ContactFinder.ContactInfo2 contact = ContactFinder.findContact(phone_to_call);
	        if (contact != null && contact.id != 0) {
	            phone_to_call = contact.phoneNumber;
	        }
	        // 海外网络下拨打国内手机号需要加国家码
	        if(PhoneUtils.isChineseMobile(phone_to_call) &&
	                PhoneUtils.isOverseasNetwork(AppContext.getInstance())){
	            phone_to_call = "+86" + phone_to_call;
	        } else if(PhoneUtils.isSingaporeNumber(AccountUtils.getSelfPhoneNumber()) 
	                && PhoneUtils.isChineseMobile(phone_to_call)){
	            phone_to_call = "+86" + phone_to_call;
	        }
		}
		Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_to_call));
		in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
            startActivity(in);
        } catch (ActivityNotFoundException e) {
    	}
   		
		break;		
    default:
        break;
    }
	}
	
	/**
	 * Alternates the signature between wrapped text and one ellipsized line. Signatures of 140
	 * characters or more get a density-scaled size, smaller when wrapped than when folded; shorter
	 * ones keep their size.
	 */
	private void toggleIsaySize() {
		if (isExpanded) {
		    isayText.setSingleLine(false);
		    isayText.setEllipsize(null);
		    if (isayText.getText().length() >= 140) {
		    	DisplayMetrics metrics = getResources().getDisplayMetrics();
		    	float density = metrics.density;
		        isayText.setTextSize(6 * density);
		    }
		} else {
		    isayText.setSingleLine(true);
		    isayText.setEllipsize(TextUtils.TruncateAt.END);
		    if (isayText.getText().length() >= 140) {
		    	DisplayMetrics metrics = getResources().getDisplayMetrics();
		    	float density = metrics.density;
		        isayText.setTextSize(8 * density);
		    }
		}
		isExpanded = !isExpanded;
	}

	// Dismisses the popup a little later instead of right away
	private void dismissMoreMenu() {
		// Does nothing unless the popup exists and is showing; the dismiss runs 200 ms later on
		// the menu button's queue.
		if(moreMenuPopup!=null){
	        if (moreMenuPopup.isShowing()) {
	        	moreMenuButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						moreMenuPopup.dismiss();
					}
				}, 200);
	        }
		}
    }
    
	/**
	 * Starts the contact picker in send-card mode with this person's name, number and corporation;
	 * the phoneNumber field carries the text name: number.
	 */
	private void sendCard() {
		ConversationInfo item = new ConversationInfo();
		item.displayName = name;
		item.address = mobile;
		item.groupId = corporation;
		item.phoneNumber = item.displayName + ": " + item.address;
        Intent intent = new Intent(this, ContactSelectActivity.class);
        intent.putExtra("is_newchat", true);
        intent.putExtra("show_muc_page", true);
        intent.putExtra("send_card", true);
        intent.putExtra("item", item);
        startActivity(intent);
	}
	
	/**
	 * Back first closes the big photo, and closes the page only when the photo is hidden.
	 */
	@Override
	public void onBackPressed() {
	    if (bigPhotoLayout.getVisibility() == View.VISIBLE) {
	        bigPhotoLayout.setVisibility(View.GONE);
	        findViewById(R.id.header_view).setVisibility(View.VISIBLE);
	    } else {
	        finish();
	    }
	}
	
	/**
	 * Handles only OK results. The edit page reloads the header and asks for a photo refresh, and
	 * the basic page replaces profileItems from its data extra. The circle, label and group pages
	 * post worker messages 3, 2 and 0, and codes 4 and 5 start cropping of the gallery image or
	 * the camera file. Afterwards the signature is folded again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
		    switch (requestCode) {
		    case MINIPAGE_PROFILE:
            	needRefreshPhoto = true;
		        if (data != null) {
		            String newName = data.getStringExtra("name");
		            if (!TextUtils.isEmpty(newName)) {
		                name = newName;
		            }
		        }
		        loadUserInfo();
				break;
			case MINIPAGE_BASIC:
				profileItems = MiniPageManager
						.parseProfileFieldGroups(data.getStringExtra("data")).get(0);
				fillProfileItems();
				break;
			case MINIPAGE_CIRCLE:
				minipageHandler.sendEmptyMessage(3);
				break;
			case MINIPAGE_LABEL:
				minipageHandler.sendEmptyMessage(2);
				break;
			case MINIPAGE_GROUPS:
				minipageHandler.sendEmptyMessage(0);
				break;
				
			case 4:
				Uri selectedImageUri = data.getData();
				PictureIntents.startCrop(this, mobile, selectedImageUri, 
		        		"gallery");
				break;
				
			case 5:
	            // The camera result is read from camera.jpg in the wallpaper directory, not from
	            // the intent.
	            Uri uri = Uri.fromFile(new File(WallpaperDir.wallpaperDir, "camera.jpg"));
				PictureIntents.startCrop(this, mobile, uri, 
		        		"camera");
				break;
			default:
				break;
			}
			isExpanded = false;
			toggleIsaySize();
		}
	}
	
	private static final int DIALOG_SET_BACK_PICTURE = 1;
	
	/**
	 * Builds the background-picture dialog: a list with a choose-from-set row and a gallery row,
	 * and a cancel button that only closes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SET_BACK_PICTURE:
			View view = View.inflate(this, R.layout.dialog_set_back_picture_view, null);
			ListView listView = (ListView) view.findViewById(R.id.dialog_set_back_picture_view_list);
			List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("name", getString(R.string.set_back_picture_select));
			listItem.put("icon", null);
			listItems.add(listItem);
			listItem = new HashMap<String, Object>();
			listItem.put("name", getString(R.string.set_back_picture_gallery));
			listItem.put("icon", null);
			listItems.add(listItem);
			
			SimpleAdapter adapter = new SimpleAdapter(this, listItems, R.layout.dialog_set_back_picture_view_list_item,
					new String[] { "name" }, new int[] { R.id.name });
			// Drawables are bound into image views; other values fall back to the adapter's
			// default binding.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					if (data instanceof Drawable) {
						((ImageView) view).setImageDrawable((Drawable) data);
						return true;
					} else {
						return false;
					}
				}
			});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Position 0 opens the picture grid for this number, 1 the gallery picker with
					// request code 4 and 2 the camera with request code 5; the list holds two
					// rows.
					if (arg2 == 0) {
	                    Intent intent = new Intent(UserInfoWallActivity.this, BackPictureGridActivity.class);
	                    intent.putExtra("number", mobile);
	                    startActivity(intent);
					} else if (arg2 == 1) {
	                    PictureIntents.startPick(UserInfoWallActivity.this, 4);
					} else if (arg2 == 2) {
	                    PictureIntents.startCamera(UserInfoWallActivity.this, 5);
					}
					dismissDialog(DIALOG_SET_BACK_PICTURE);
				}
			});
			dialog = new YNAlertDialog.Builder(this)
			.setMessage(R.string.dialog_set_back_picture_title)
			.setView(view)
			.setNegativeButton(R.string.dialog_set_back_picture_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * One phone number of the shown person: number, type, sid and status fields, plus the views of
	 * its row once addPhoneViews has run.
	 */
	static final class PhoneItem {
		String phone = "";
	    int type = 0;
	    int rank;
	    String customLabel;
	    String sid = "";
	    boolean isOnline = false;
		TextView mobileText;
		TextView typeText;
		ImageView statusIcon;
		Button chatButton;
		Button callButton;
		String signature = "";
		int statusLevel;
		
		public PhoneItem() {
		}
		
		/**
		 * Maps a contacts phone type to its label string; unknown types fall back to the custom
		 * label.
		 */
		public static final int getPhoneTypeResId(int type) {
			int resId = R.string.phoneTypeCustom;
			switch (type) {
	        case Phone.TYPE_HOME:
	            resId = R.string.phoneTypeHome;
	            break;
	        case Phone.TYPE_MOBILE:
	            resId = R.string.phoneTypeMobile;
	            break;
	        case Phone.TYPE_WORK:
	            resId = R.string.phoneTypeWork;
	            break;
	        case Phone.TYPE_FAX_WORK:
	            resId = R.string.phoneTypeFaxWork;
	            break;
	        case Phone.TYPE_FAX_HOME:
	            resId = R.string.phoneTypeFaxHome;
	            break;
	        case Phone.TYPE_PAGER:
	            resId = R.string.phoneTypePager;
	            break;
	        case Phone.TYPE_OTHER:
	            resId = R.string.phoneTypeOther;
	            break;
	        case Phone.TYPE_CALLBACK:
	            resId = R.string.phoneTypeCallback;
	            break;
	        case Phone.TYPE_CAR:
	            resId = R.string.phoneTypeCar;
	            break;
	        case Phone.TYPE_COMPANY_MAIN:
	            resId = R.string.phoneTypeCompanyMain;
	            break;
	        case Phone.TYPE_ISDN:
	            resId = R.string.phoneTypeIsdn;
	            break;
	        case Phone.TYPE_MAIN:
	            resId = R.string.phoneTypeMain;
	            break;
	        case Phone.TYPE_OTHER_FAX:
	            resId = R.string.phoneTypeOtherFax;
	            break;
	        case Phone.TYPE_RADIO:
	            resId = R.string.phoneTypeRadio;
	            break;
	        case Phone.TYPE_TELEX:
	            resId = R.string.phoneTypeTelex;
	            break;
	        case Phone.TYPE_TTY_TDD:
	            resId = R.string.phoneTypeTtyTdd;
	            break;
	        case Phone.TYPE_WORK_MOBILE:
	            resId = R.string.phoneTypeWorkMobile;
	            break;
	        case Phone.TYPE_WORK_PAGER:
	            resId = R.string.phoneTypeWorkPager;
	            break;
	        case Phone.TYPE_ASSISTANT:
	            resId = R.string.phoneTypeAssistant;
	            break;
	        case Phone.TYPE_MMS:
	            resId = R.string.phoneTypeMms;
	            break;
	        default:
	            break;
	        }
			return resId;
		}
	}
	
	/**
	 * Greys out and disables the invite text so it cannot be tapped again.
	 */
	private void markInvited() {
        inviteText.setText(getString(R.string.invited));
        inviteText.setTextColor(Color.parseColor("#b2b2b2"));
        inviteText.setBackgroundResource(R.drawable.profile_invite_disabled);
        inviteText.setEnabled(false);
    }

	/**
	 * Pages a fixed list of prebuilt views; each page object is the view itself, added on demand
	 * and removed when the pager drops it.
	 */
	private static final class LabelPagerAdapter extends PagerAdapter {

		private ArrayList<View> views;
		
		public LabelPagerAdapter(ArrayList<View> views) {
			this.views = views;
		}
		
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			View view = views.get(position);
			container.removeView(view);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views.get(position);
			container.addView(view, 0);
			return view;
		}
	}

	/**
	 * Request codes for pages started for a result; onActivityResult also handles 4 and 5 for
	 * picture picks.
	 */
	private static final int MINIPAGE_BASIC = 101;
	private static final int MINIPAGE_CIRCLE = 102;
	private static final int MINIPAGE_LABEL = 103;
	private static final int MINIPAGE_GROUPS = 104;
	private static final int MINIPAGE_PROFILE = 110;
	
	/**
	 * Posts all five worker messages in order: groups, profile fields, circles, labels and the
	 * phone list.
	 */
	private void requestMinipageData() {
		minipageHandler.sendEmptyMessage(0);
		minipageHandler.sendEmptyMessage(1);
		minipageHandler.sendEmptyMessage(2);
		minipageHandler.sendEmptyMessage(3);
		minipageHandler.sendEmptyMessage(4);
	}
	
	/**
	 * Rebuilds the profile field rows from profileItems on the UI thread. Entries with neither
	 * value2 nor value3 are skipped, and a value3 becomes a subtitle when value2 exists, else the
	 * shown info. Special keys also set the birthday reminder, the sex icon with isMale, and the
	 * corporation.
	 */
	private void fillProfileItems() {
		if (profileItems == null) {
			return;
		}
		((View) profileContainer.getParent()).setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) profileHeader.findViewById(R.id.take_photo);
		imageView.setImageDrawable(null);
		// isMale resets to true, so only a female sex entry changes the name colour.
		isMale = true;

		findViewById(R.id.profile_empty_hint).setVisibility(View.GONE);
		profileContainer.removeAllViews();
		
		for (int i = 0; i < profileItems.length; i++) {
			ProfileEntry item = profileItems[i];
			ProfileItem profileItem = new ProfileItem(this);
			profileItem.setType(item.value1);
			profileItem.setInfo(item.value2);
			
			// Clearing value2 after setInfo only affects the checks below: this key is kept only
			// when it has a value3, which then replaces the info.
			if ("sys_p_008".equals(item.key)) {
                item.value2 = "";              
            }
			
			if (!TextUtils.isEmpty(item.value3)) {
				if (!TextUtils.isEmpty(item.value2)) {
					profileItem.showSubtitle();
					profileItem.setSubtitle(item.value3);
				} else {
					profileItem.setInfo(item.value3);
				}
			} else if (TextUtils.isEmpty(item.value2)) {
				// A missing birthday value removes any stored birthday reminder for this number.
				if ("sys_p_001".equals(item.key) && !TextUtils.isEmpty(mobile) && remindManager != null) {
					remindManager.removeBirthday(mobile);
				}
				continue;
			}
			
			if ("sys_p_001".equals(item.key))
			{
			    if (TextUtils.isEmpty(item.value2) && TextUtils.isEmpty(item.value3)) {
			        if (!TextUtils.isEmpty(mobile)) {
			            String alarmName = null;
			            if (!TextUtils.isEmpty(name)) {
			                alarmName = name;
			            } else {
			                alarmName = mobile;
			            }
            			
            			if (remindManager != null) {
            				remindManager.removeBirthday(mobile);
            			}
            		}
        		} else {
    			    // The remind toggle saves or clears the birthday reminder; the birthday
    			    // prefers value3 over value2.
    			    final View remindView = profileItem.findViewById(R.id.remind);
    			    remindView.setVisibility(View.VISIBLE);
    			    
                    if (TextUtils.isEmpty(item.value3)) {
                        birthday = item.value2;
                    } else {
                        birthday = item.value3;
                    }
                    
                    remindView
                            .setOnClickListener(new View.OnClickListener() {
            			        
                                @Override
                                public void onClick(View v) {
                                    v.setSelected(!v.isSelected());
                                    saveRemindInfo(v.isSelected());
            			        }
            			    });
        			    // An unselected toggle is set from the existing alarm, and a set alarm is
        			    // saved again with the current name and birthday.
        			    if (!remindView.isSelected()) {
            			    boolean enabled = false;
        	                if (!TextUtils.isEmpty(mobile)) {
        	                    String alarmName = null;
        	                    if (!TextUtils.isEmpty(name)) {
        	                        alarmName = name;
        	                    } else {
        	                        alarmName = mobile;
        	                    }
        	                    
        	                    if (remindManager != null) {
        	                        enabled = remindManager.isAlarmSet(mobile);
        	                    }
        	                }
        	                if (enabled) {
            			        remindView.setSelected(true);
            			        saveRemindInfo(true);
        	                } else {
        			            remindView.setSelected(false);
        	                }
        		        }
        	        }
			    }
		    else if ("sys_p_000".equals(item.key)) {
				// The sex text is compared with the localised male and female strings; only the
				// female one clears isMale.
				if (getString(R.string.minipage_sex_male).equals(item.value2))
				    imageView.setImageResource(R.drawable.sex_boy);
				else if (getString(R.string.minipage_sex_female).equals(item.value2))
				{
					imageView.setImageResource(R.drawable.sex_girl);
					isMale = false;
				}
			} else if ("sys_p_003".equals(item.key)) {
				// corporation prefers value3, and sendCard and the card header use it.
				if (!TextUtils.isEmpty(item.value3)) {
					corporation = item.value3;
				} else {
					corporation = item.value2;
				}
			}
			
			profileItem.setBackgroundResource(R.drawable.bg_profile_item_center_trans);
			
			profileItem.setTag(item);
			profileContainer.addView(profileItem);
			// Refreshed per row, so the card picks up sex and corporation as they are found.
			refreshProfileHeader(false);
		}
	}

	
	/**
	 * Updates the personal card: fetches mutual friends once when enabled, fills telephone,
	 * corporation and signature, and styles the name. isKrobot selects the robot signature and
	 * skips the telephone and corporation.
	 */
	private void refreshProfileHeader(boolean isKrobot) {
		  // An empty name falls back to the number, so the checks below see a name whenever the
		  // number is set.
		  if(TextUtils.isEmpty(name)) {
			  name = mobile;
		  }
	      
		  // The request runs at most once per activity, and only while the show_sharedfriends UI
		  // preference is on.
		  if (!TextUtils.isEmpty(name) && !sharedFriendsLoaded && ActivityStack.getUiPreferences(
	                    (Context) UserInfoWallActivity.this).getBoolean(
	                    "show_sharedfriends", false)) {
	        	String myPhoneNum = AccountUtils.getSelfPhoneNumber();
	            String friendPhoneNum = mobile;
	            HttpCallback<FriendPageRequest, MutualFriendsResponse> callback = new HttpCallback<FriendPageRequest, MutualFriendsResponse>() {
					@Override
					public void onResponse(HttpRequest<FriendPageRequest> request, HttpResponse<MutualFriendsResponse> response) {
                        // The response holds the mutual friends' encrypted sids; MutualFriendsThread
                        // finds them among the contacts.
                        MutualFriendsResponse result = response.getMessage();
                        // Each sid is decoded and decrypted on its own, so one bad entry is
                        // skipped without losing the rest; a bad JSON list drops the whole
                        // response.
                        if (result != null && result.getErrorCode() == 0) {
                            try {
                                JSONArray sids = new JSONArray(result.getMutualFriend());
                                friendSids.clear();
                                for (int i = 0; i < sids.length(); i++) {
                                    try {
                                        friendSids.add(new String(CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()),
                                                CryptoUtils.decode(sids.getString(i)))));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                new MutualFriendsThread().start();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e, String message) {
                    }
                };
	            // Asks only for the first page of mutual friends between one's own number and this
	            // one.
	            FriendPageRequest request = new FriendPageRequest(myPhoneNum);
	            request.setFriendPhone(friendPhoneNum);
	            request.setPage(1);
				ApiRequests.fetchMutualFriends(request, callback, null, this);
				sharedFriendsLoaded = true;
	        }
	       
	        if (!isKrobot) {
        		TextView telephone = (TextView) personalView.findViewById(R.id.text_telephone);
        		// Contacts see the full number on the card, others the masked form.
        		if (isContact) {
        			telephone.setText(mobile);
        		} else {
    			    telephone.setText(maskPhone(mobile));
        		}
        		
    			if (isSelf) {
    				ArrayList<ProfileEntry[]> sections2 = MiniPageManager.getDefaultProfileFields(this);
    				sections2 = MyProfileActivity.mergeSections(MyProfileActivity.loadSections(this), sections2);
    				String corporation = null;
    				// One's own corporation is the first sys_p_003 entry with a non-empty value2,
    				// else that entry's non-null value3, searched over the defaults merged with
    				// the saved sections.
    				search: for(ProfileEntry[] section : sections2) {
    					for(ProfileEntry entry : section) {
    						if(entry != null && entry.key != null && 0 == entry.key.compareTo("sys_p_003")) {
    							if(!(entry.value2 == null || TextUtils.isEmpty(entry.value2))) {
    								corporation = entry.value2;
    								break search;
    							} else if(!(entry.value3 == null)) {
    								corporation = entry.value3;
    								break search;
    							}
    						}
    					}
    				}
        			TextView corporationText = (TextView) personalView.findViewById(R.id.text_corporation);
        			corporationText.setText(corporation);
    				String signature = PersonInfoManager.getSignature(true);
    				isayText.setText(signature);
    			} else {
    				TextView corporationText = (TextView) personalView.findViewById(R.id.text_corporation);
    				corporationText.setText(corporation);
    			}
    		} else {
    			isayText.setText(getString(R.string.minipage_krobot_signature));
    		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
    	if (!TextUtils.isEmpty(name)) {
    		// The first character is drawn at 20 density-scaled units and the rest at 16, e.g. 40
    		// and 32 px at density 2.
    		Spannable span = new SpannableString(name);
    		span.setSpan(new AbsoluteSizeSpan((int)(20 * density)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		span.setSpan(new AbsoluteSizeSpan((int)(16 * density)), 1, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		TextView nameText = (TextView) personalView.findViewById(R.id.text_name);
    		nameText.setText(span);
    	}
    	
    	// The name colour follows isMale: one colour for male, another otherwise.
    	if (isMale) {
    		TextView nameText = (TextView) personalView.findViewById(R.id.text_name);
    		nameText.setTextColor(Color.parseColor("#4bbae5"));
		} else {
    		TextView nameText = (TextView) personalView.findViewById(R.id.text_name);
    		nameText.setTextColor(Color.parseColor("#ff9d9a"));
    	}
	}
	
	/**
	 * Runs on the minipage HandlerThread. dispatchMessage is overridden, so Runnables posted to
	 * this handler would not run. Each case reads one part of the profile for the current number
	 * and name, stores it in a field and posts the view update to the UI thread.
	 */
	private final class MinipageHandler extends Handler {
		
		public MinipageHandler(Looper looper) {
			super(looper);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void dispatchMessage(Message msg) {
			// The contact key is built per message from the current fields, so messages after a
			// name change use the new name.
			final TagEntry contact = new TagEntry(mobile, name);
			switch (msg.what) {
			case 0: {
				// Message 0: group labels joined with spaces into groupNames; tapping the group
				// row opens the group settings page.
				minipageSections = MiniPageContactHelper.getGroupsOfContact(contact);
				ArrayList<String> groups = new ArrayList<String>();
				for (int i = 0, size = minipageSections.size(); i < size; i++) {
					TagGroup group = minipageSections.get(i);
					groups.add(group.label);
				}
				String[] strings = new String[groups.size()];
				groups.toArray(strings);
				groupNames = MiniPageManager.joinStrings(strings, " ");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					    groupItem.setType(getString(R.string.minipage_profile_item_name_group));
					    groupItem.setInfo(groupNames);
					    groupItem.getWidget().setVisibility(View.VISIBLE);
					    groupItem.setOnClickListener(UserInfoWallActivity.this);
						refreshProfileHeader(false);
					}
				});
				break;
			}
			case 1: {
				boolean needUpdate = false;
				// Message 1: a zero timestamp means the profile was never fetched, so it is
				// fetched and all messages are sent again when done. The minipage is fetched when
				// that holds or the data is older than a day (86400000 ms), and message 1 runs
				// again afterwards.
				long now = System.currentTimeMillis();
				long timestamp = MiniPageContactHelper.getScontactTimestamp(contact);
				if (timestamp == 0) {
				    needUpdate = true;
				}
				if (needUpdate) {
    				MiniPageManager.fetchContactProfile(UserInfoWallActivity.this,
    						mobile, true, new Runnable() {
    					
    					@Override
    					public void run() {
    					    runOnUiThread(new Runnable() {
    					        
                                @Override
                                public void run() {
                                    // Callbacks check isFinishing so that a closing page queues no
                                    // more work.
                                    if (!isFinishing()) {
                                        requestMinipageData();
                                    }
                                }
                            });
    					}
    				});
				}
				if (needUpdate || now - timestamp > 24 * 60 * 60 * 1000) {
					MiniPageManager.fetchMiniPage(UserInfoWallActivity.this, mobile,
							false, new Runnable() {
						
						@Override
						public void run() {
						    runOnUiThread(new Runnable() {
						        
		                        @Override
		                        public void run() {
		                            if (!isFinishing()) {
						                minipageHandler.sendEmptyMessage(1);
		                            }
		                        }
		                    });
						}
					});
				}
				ArrayList<ProfileRecord> items = MiniPageContactHelper.getContactExtras(contact);
				if (items == null) {
					items = new ArrayList<ProfileRecord>();
				}
				// convert to ProfileEntry array
				ProfileEntry[] profileFields = new ProfileEntry[items.size()];
				for (int i = 0; i < items.size(); i++) {
					ProfileEntry entry = new ProfileEntry();
					ProfileRecord record = items.get(i);
					// Each record maps to an entry: name to key, title to value1, summary to
					// value2 and icon to value3.
					entry.key = record.name;
					entry.value1 = record.title;
					entry.value2 = record.summary;
					entry.value3 = record.icon;
					profileFields[i] = entry;
				}
				
				if (profileFields.length == 0) {// no data yet, add by default
					ArrayList<ProfileEntry[]> sections = MiniPageManager
							.getDefaultProfileFields(UserInfoWallActivity.this);
					// Default fields from every section except the first are merged into the empty
					// array.
					for (int i = 1; i < sections.size(); i++) {
						ProfileEntry[] section = sections.get(i);
						profileFields = MiniPageManager.mergeSortedFields(section, profileFields);
					}
				}
				// A locally saved nickname for this number's sid is put in front as an extra
				// sys_p_100 entry with a fixed label.
				String nick = AppContext.getPreference("NickId_"+PhoneNumberUtils2.toSid(ViewUtils.formatNumber(NumberFormatUtils.toCanonical(mobile))),"");
				if(!TextUtils.isEmpty(nick)) {
				    ProfileEntry[] nickField = new ProfileEntry[profileFields.length+1];
				    nickField[0] = new ProfileEntry();
				    nickField[0].key = "sys_p_100";
				    nickField[0].value1 = "\u6635\u79f0";
                    nickField[0].value2 = nick;
                    for(int i = 0; i < profileFields.length; i++) {
                        nickField[i + 1] = profileFields[i];
                    }
                    profileFields = nickField;
				}
				// Assigned on this thread and read by fillProfileItems on the UI thread.
				profileItems = profileFields;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						fillProfileItems();
					}
				});
				break;
			}
			case 2: {
				// Message 2: each relationship group becomes an entry whose value2 lists the
				// member names, using the member key when no name resolves.
				ArrayList<TagGroup> relationships = MiniPageContactHelper
						.getRelationshipGroups(contact);
				ProfileEntry[] circles = new ProfileEntry[relationships.size()];
				for (int i = 0; i < relationships.size(); i++) {
					TagGroup group = relationships.get(i);
					ProfileEntry entry = new ProfileEntry();
					entry.key = group.title;
					entry.value1 = group.label;
					ArrayList<TagEntry> es = group.entries;
					String names[] = new String[es.size()];
					ContactNameResolver resolver = ContactNameResolver.getInstance();
					for (int j = 0; j < names.length; j++) {
						TagEntry item = es.get(j);
						String key = item.getKey();
						names[j] = resolver.getName(UserInfoWallActivity.this, key);
						if (TextUtils.isEmpty(names[j])) {
							names[j] = key;
						}
					}
					entry.value2 = MiniPageManager.joinStrings(names, " ");
					circles[i] = entry;
				}
				circleItems = circles;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (circleItems == null) {
							return;
						}
						((View) circleContainer.getParent()).setVisibility(View.VISIBLE);
						findViewById(R.id.circle_empty_hint).setVisibility(View.GONE);
						circleContainer.removeAllViews();
						for (int i = 0; i < circleItems.length; i++) {
							ProfileEntry item = circleItems[i];
							ProfileItem profileItem = new ProfileItem(UserInfoWallActivity.this);
							profileItem.setType(item.value1);
							profileItem.setInfo(item.value2);		
							profileItem.setBackgroundResource(R.drawable.bg_profile_item_center_trans);
							profileItem.setTag(item);
							circleContainer.addView(profileItem);
							
						}
					}
				});
				break;
			}
			case 3: {
				// Message 3: the label list for this contact.
				ArrayList<String> items = MiniPageContactHelper.getScontactExtraList(contact);
				String[] temp = new String[items.size()];
				items.toArray(temp);
				labels = temp;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (labels == null) {
							return;
						}
						LayoutInflater inflater = LayoutInflater.from(UserInfoWallActivity.this);
						((View) labelContainer.getParent()).setVisibility(View.VISIBLE);
					    labelPager.setVisibility(View.VISIBLE);                 
						final int labelsPerPager = 12;
						// Twelve labels per page, rounded up: 25 labels give (25 + 11) / 12 = 3
						// pages, the last holding 25 - 24 = 1 label with its other 11 slots
						// hidden.
						int pageCount = (labels.length + labelsPerPager - 1) / labelsPerPager;
						ArrayList<View> pageViews = new ArrayList<View>();
						for (int i = 0; i < pageCount; i++) {
							int size;
							if (i + 1 != pageCount) {
								size = labelsPerPager;
							} else {
								size = labels.length - i * labelsPerPager;
							}
							int offset = i * labelsPerPager;
							LinearLayout pageView = (LinearLayout) inflater.inflate(R.layout.profile_labels, null);
							ArrayList<TextView> views = new ArrayList<TextView>(labelsPerPager);
							collectLabelViews(views, pageView);
							int j = 0;
							for (; j < size; j++) {
								TextView view = views.get(j);
								view.setText(labels[offset + j]);
								int bgColor;
								// Backgrounds cycle through three colours by the label's overall
								// index, so the cycle continues across pages.
								switch ((offset + j) % 3) {
								default:
								case 0:
									bgColor = 0xFF5395E0;
									break;
								case 1:
									bgColor = 0xFFF4CF6D;
									break;
								case 2:
									bgColor = 0xFFCD79BC;
									break;
								}
								view.setTextColor(getResources().getColor(R.color.minipage_tag_name));
								view.setBackgroundColor(bgColor);
							}
							for (; j < labelsPerPager; j++) {
								views.get(j).setVisibility(View.INVISIBLE);
							}
							pageViews.add(pageView);
						}
						labelPager.setAdapter(new LabelPagerAdapter(pageViews));
						labelPager.setOnPageChangeListener(UserInfoWallActivity.this);
						LinearLayout dots = (LinearLayout) findViewById(R.id.indicator_container);
						// With no labels the pager is hidden and the dot row keeps a minimum
						// height.
						if(pageViews.size() <= 0){
						    dots.setMinimumHeight(85);
						    labelPager.setVisibility(View.GONE);
						    
						}
						dots.removeAllViews();
						indicatorDots.clear();
						// Dots appear only for two or more pages, with the first one selected.
						if (pageCount > 1) {
							for (int i = 0; i < pageCount; i++) {
								ImageView view = new ImageView(UserInfoWallActivity.this);
								view.setBackgroundResource(R.drawable.minipage_label_dot);
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.leftMargin = 2;
								layoutParams.rightMargin = 2;
								dots.addView(view, layoutParams);
								if (i == 0) {
									view.setSelected(true);
								}
								indicatorDots.add(view);
							}
						}
					}
				});
				break;
			}
			case 4: {
				// Message 4: only phone-book contacts with a positive id get the number list,
				// shown with type names or custom labels.
				final long contactId = MinipageMutualFriendsActivity.findContactIdByPhone(UserInfoWallActivity.this, mobile);
				if (contactId > 0) {
					final ArrayList<PhoneItem> mobileList = loadPhoneItems(contactId);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((View) mobileListContainer.getParent()).setVisibility(View.VISIBLE);
							findViewById(R.id.mobile_list_empty_hint).setVisibility(View.GONE);
							// An empty list leaves the section visible, its hint hidden and its
							// old rows in place.
							if (mobileList == null || mobileList.size() == 0) {
								return;
							}
							mobileListContainer.removeAllViews();
							for (int i = 0; i < mobileList.size(); i++) {
								PhoneItem item = mobileList.get(i);
								String typeName = null;
								int typeResId = PhoneItem.getPhoneTypeResId(item.type);
								if (typeResId == R.string.phoneTypeCustom) {
									typeName = item.customLabel;
								} else {
									typeName = getString(typeResId);
								}
								ProfileItem profileItem = new ProfileItem(UserInfoWallActivity.this);
								profileItem.setType(typeName);
								profileItem.setInfo(item.phone);									
								profileItem.setBackgroundResource(R.drawable.bg_profile_item_center_trans);
								profileItem.setTag(item);
								mobileListContainer.addView(profileItem);
							}
						}
					});
				}
				break;
			}
			default:
				break;
			}
		}

		
	}
	
	/**
	 * Flattens the two-level page layout into the list in row order; each top child must be a
	 * ViewGroup and each of its children a TextView.
	 */
	private static void collectLabelViews(ArrayList<TextView> views, ViewGroup pageView) {
		for (int i = 0, size = pageView.getChildCount(); i < size; i++) {
			ViewGroup layout = (ViewGroup) pageView.getChildAt(i);
			for (int j = 0, length = layout.getChildCount(); j < length; j++) {
				views.add((TextView) layout.getChildAt(j));
			}
		}
	}

	// Loads the contacts whose sid is in friendSids into mutualFriends
	private void queryMutualFriends() {
		// Builds a selection such as sid IN ('a','b') AND contact_id >0 from the friend sids, each
		// passed through toSid, and reads the names sorted by pinyin.
		if (!friendSids.isEmpty()) {
			Iterator<String> iterator = friendSids.iterator();
			StringBuilder selection = new StringBuilder();
			selection.append("sid IN ");
			selection.append('(');
			boolean first = true;
			while (iterator.hasNext()) {
				String phone = iterator.next();
				String sid = PhoneNumberUtils2.toSid(phone);
				if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(phone)) {
					if (first) {
						selection.append('\'');
						selection.append(sid);
						selection.append('\'');
						first = false;
						continue;
					}
					selection.append(',');
					selection.append('\'');
					selection.append(sid);
					selection.append('\'');
				}
			}
			selection.append(')').append(" AND ").append("contact_id >0 ");
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
						new String[] { "display_name", "phone_number", "contact_id" }, selection.toString(), null,
						"pinyin_name ASC ");
				if (cursor == null) {
					return;
				}
				// The list is replaced only after a cursor was obtained, so a failed query keeps
				// the previous friends.
				ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String displayName = cursor.getString(0);
					String phoneNumber = cursor.getString(1);
					long friendContactId = cursor.getLong(2);
					// Only rows with a positive contact id become friends.
					if (friendContactId > 0) {
						friends.add(new FriendInfo(displayName, phoneNumber, friendContactId));
					}
				}
				mutualFriends = friends;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Resolves the mutual friends off the UI thread, then sends scrollHandler message 0 with the
	 * text label:name1,name2 so that the friends line can be shown.
	 */
	final class MutualFriendsThread extends Thread {

		public MutualFriendsThread() {
			super("queryContactName");
		}

		@Override
		public final void run() {
			queryMutualFriends();
			StringBuilder builder = new StringBuilder();
			builder.append(getString(R.string.minipage_mutual_friends) + ":");
			int size = mutualFriends.size();
			for (int i = 0; i < size; i++) {
				builder.append(mutualFriends.get(i).name);
				if (i < size - 1) {
					builder.append(",");
				}
			}
			Message message = new Message();
			message.what = 0;
			message.obj = builder;
			// Sent even when no friend was found; scrollHandler then hides the button.
			scrollHandler.sendMessage(message);
		}
	}

	/**
	 * Saves the reminder state for this number under the name, or under the number when the name
	 * is empty, then adds a reminder with the same data. Both calls run whether enabled is true or
	 * false.
	 */
	private void saveRemindInfo(final boolean enabled) {
		if (!TextUtils.isEmpty(mobile)) {
			String alarmName = null;
			if (!TextUtils.isEmpty(name)) {
				alarmName = name;
			} else {
				alarmName = mobile;
			}
			
			if (remindManager != null) {
				String phone = NumberFormatUtils.toCanonical(mobile);
				// 生日没有年份时补上当前年份
				if (!TextUtils.isEmpty(birthday) && birthday.length() < 6) {
					int year = Calendar.getInstance().get(Calendar.YEAR);
					// A birthday under six characters carries no year, so MM-DD becomes YYYY-MM-DD
					// with the current year; the field keeps the longer form afterwards.
					birthday = year + "-" + birthday;
				}
				this.remindManager.saveBirthday(enabled, alarmName, phone, birthday);
				this.remindManager.addReminder(alarmName, phone, birthday);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Selects the dot for the page and clears only its two neighbours, which covers moves of one
	 * page.
	 */
	@Override
	public void onPageSelected(int position) {
		DebugLog.log();
	    if (position >= 0 && position < indicatorDots.size()) {
	        ImageView currentDot = indicatorDots.get(position);
	        currentDot.setSelected(true);
	        int previous = position - 1;
	        if (previous >= 0) {
	            indicatorDots.get(previous).setSelected(false);
	        }
	        int next = position + 1;
	        if (next < indicatorDots.size()) {
	            indicatorDots.get(next).setSelected(false);
	        }
	    }
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	/**
	 * Starts the first half of a flip on whichever face is visible, rotating about its centre for
	 * 500 ms with acceleration; ignored while a first half is running.
	 */
	private void animateFlip(float fromDegrees, float toDegrees) {
	    if (flipAnimation == null || !flipAnimation.hasStarted()) {
	        personalView.clearAnimation();
	        personalViewBack.clearAnimation();
	    	animationCancelled = false;
	    	
    		float centerX = 0;
    		float centerY = 0;
	        if (personalView.getVisibility() == View.VISIBLE) {
	        	centerX = personalView.getWidth() / 2.0f;
	        	centerY = personalView.getHeight() / 2.0f;
	        } else if (personalViewBack.getVisibility() == View.VISIBLE) {
	        	centerX = personalViewBack.getWidth() / 2.0f;
	        	centerY = personalViewBack.getHeight() / 2.0f;
	        }
	        
	        flipAnimation = new FlipAnimation(fromDegrees, toDegrees, centerX, centerY, 310.0f, true);
	        flipAnimation.setDuration(500);
	        flipAnimation.setFillAfter(true);
	        flipAnimation.setInterpolator(new AccelerateInterpolator());
	        // The listener posts FlipRunnable when this half ends, because animationCancelled was
	        // just cleared.
	        flipAnimation.setAnimationListener(new FlipAnimationListener());
	        
	        if (personalView.getVisibility() == View.VISIBLE) {
	    	    personalView.startAnimation(flipAnimation);
		    } else if (personalViewBack.getVisibility() == View.VISIBLE) {	    	
		    	personalViewBack.startAnimation(flipAnimation);
		    }
	    }
	}
	
	// 翻转动画的后半段
    private final class FlipRunnable implements Runnable {
    	
    	/**
    	 * Second half: swaps the faces and turns the new face from plus or minus 90 degrees back
    	 * to 0 with deceleration. animationCancelled is set so that the end of this half only
    	 * clears the animations.
    	 */
    	@Override
    	public void run() {
    		float centerX = 0;
    		float centerY = 0;
    		
            if (personalView.getVisibility() == View.VISIBLE) {
            	centerX = personalView.getWidth() / 2.0f;
            	centerY = personalView.getHeight() / 2.0f;
            } else if (personalViewBack.getVisibility() == View.VISIBLE) {
            	centerX = personalViewBack.getWidth() / 2.0f;
            	centerY = personalViewBack.getHeight() / 2.0f;
            }
            
    		if (personalView.getVisibility() == View.VISIBLE) {
    			personalView.setVisibility(View.GONE);
    			personalViewBack.setVisibility(View.VISIBLE);
    			flipAnimation = new FlipAnimation(-90, 0, centerX, centerY, 310.0f, false);
    	    } else if (personalViewBack.getVisibility() == View.VISIBLE) {
    	    	personalViewBack.setVisibility(View.GONE);
    			personalView.setVisibility(View.VISIBLE);
    			flipAnimation = new FlipAnimation(90, 0, centerX, centerY, 310.0f, false);
    	    }
    		flipAnimation.setDuration(500);
    	    flipAnimation.setFillAfter(true);
    	    flipAnimation.setInterpolator(new DecelerateInterpolator());
    	    flipAnimation.setAnimationListener(new FlipAnimationListener());

    	    if (personalView.getVisibility() == View.VISIBLE) {
    	    	animationCancelled = true;
    	    	personalView.startAnimation(flipAnimation);
    	    	// Clearing flipAnimation lets a new tap start a flip once this half is running.
    	    	flipAnimation = null;
    	    } else if (personalViewBack.getVisibility() == View.VISIBLE) {
    	    	animationCancelled = true;
    	    	personalViewBack.startAnimation(flipAnimation);
    	    	flipAnimation = null;
    	    }
    	}
	}

	/**
	 * Shared by both halves; animationCancelled tells which half has ended.
	 */
	private final class FlipAnimationListener implements
			Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    if (animationCancelled) {
    			personalView.clearAnimation();
    			personalViewBack.clearAnimation();
		    } else {
    			// Post a runnable to swap the view to start the second half of the animation
    		    if (personalView.getVisibility() == View.VISIBLE) {
    		    	// Posting lets the swap happen after the current animation pass returns.
    		    	personalView.post(new FlipRunnable());
    		    } else if (personalViewBack.getVisibility() == View.VISIBLE) {
    		    	personalViewBack.post(new FlipRunnable());
    		    }
		    }
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}
	
	/**
	 * When the hint expanded the card, message 2 collapses it again 1.2 s later; a real fling up
	 * sends the card instead.
	 */
	@Override
	public final void onExpanded() {
    	if(scrollTipsShown) {
    		scrollHandler.sendEmptyMessageDelayed(2, 1200);
    	} else {
    		sendCard();
    	}
	}

	/**
	 * The first collapse after the hint ends it and restores the full scroll limit.
	 */
	@Override
	public final void onCollapsed() {
    	if(scrollTipsShown) {
    		scrollTipsShown = false;
    		flingLayout.setMaxScroll(flingOffset);
    	}
	}

	/**
	 * The scroll hint text shows while the card moves up and hides when it moves down.
	 */
	@Override
	public final void onMovedUp() {
	    findViewById(R.id.text_scroll_tips).setVisibility(View.VISIBLE);
	}

	@Override
	public final void onMovedDown() {
		findViewById(R.id.text_scroll_tips).setVisibility(View.INVISIBLE);
	}	

	/**
	 * Applies a new state only when it differs from the last one: a positive value hides the
	 * invite button and turns chat switching on, any other value turns it off.
	 */
	private void updateChatState(int chat_state) {
		if(chatState != chat_state) {
			if(chat_state > 0){//online
				if(inviteButton != null){
					inviteButton.setVisibility(View.GONE);
				}
				ChatHelper.setChatSwitchYouni(true);
			}
			else{
				ChatHelper.setChatSwitchYouni(false);
			}
			chatState = chat_state;
		}
	}
}
