/*
 * A RelativeLayout that shows rotating ads. init checks for required activities and permissions,
 * sizes the banner from the shorter screen side, and schedules an AdLoadTask on a pool of five
 * threads. That task prepares an AdLoader and the close icon, works out a country code for the
 * load, picks a random animation, and posts a RotateAdTask to the view's Handler, which starts the
 * AdRotator. The visible and rotationScheduled flags are shared between the UI callbacks and the
 * worker tasks, so that a hidden view stops the chain and showing it again restarts it once.
 * pushSubView places each ad view by displayMode and animation type, and the close buttons and
 * touch handling build on that layout.
 */
package com.quararex.aamobile.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quararex.aamobile.AdConfig;
import com.quararex.aamobile.AdFlags;
import com.quararex.aamobile.AdLoader;
import com.quararex.aamobile.PermissionChecker;
import com.quararex.aamobile.rotation.AdRotator;
import com.quararex.aamobile.rotation.AdRotatorImpl;
import com.quararex.aamobile.anim.AnimationFactory;
import com.quararex.aamobile.bean.PublicCustom;
import com.quararex.aamobile.core.ContextProvider;
import com.quararex.aamobile.service.setup.SdkInitializer;
import com.quararex.aamobile.service.ui.ToastUtil;
import com.quararex.aamobile.util.LogUtil;
import com.quararex.aamobile.util.ResourceUtil;
import com.quararex.aamobile.listener.CloseListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AABannerView extends RelativeLayout {

    /**
     * Passed as the second AdLoader constructor argument by each AdLoadTask.
     */
    private String appKey;

    /**
     * Weak, so pending tasks do not keep the host activity alive; set only when init's checks
     * pass.
     */
    public WeakReference<Activity> activityRef;

    /**
     * Points at this view itself; pushSubView clears it and adds the inline ad views to it.
     */
    public WeakReference<RelativeLayout> containerRef;

    /**
     * AdLoadTask and RefreshAdTask run on these threads, not on the UI thread.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    /**
     * Both constructors make init set this to 1; it selects the layout branch in pushSubView and
     * whether onTouchEvent consumes touches.
     */
    public int displayMode;

    /**
     * Pixel height of the inline banner and side length of the overlay close button; stays 54 if
     * init's checks fail.
     */
    public int buttonSize = 54;

    /**
     * 当前广告展示View。
     */
    private AABannerView currentBanner;

    /**
     * 用于加载广告
     */
    public AdLoader adLoader;

    /**
     * Loaded from the "adsSnyu_ad_close.png" asset on each AdLoadTask run and used as the
     * background of both kinds of close button.
     */
    public BitmapDrawable closeIcon;

    /**
     * Screen density, passed to AnimationFactory when the animation is picked.
     */
    private double density;

    private Activity hostActivity;

    private AdRotator rotator;

    /**
     * Written by the window callbacks on the UI thread and read by tasks on scheduler threads,
     * hence volatile.
     */
    private volatile boolean visible;

    /**
     * True while a load or refresh task is pending; a task that finds the view hidden clears it,
     * so the next visibility or focus gain schedules a fresh AdLoadTask instead of a duplicate.
     */
    private volatile boolean rotationScheduled;

    /**
     * The video or dazzle view that was added straight to the activity content; pushSubView
     * detaches it before showing the next ad.
     */
    private ViewGroup overlayView;

    public String placeholderText = null;

    private Animation animation;

    public PublicCustom custom;

    public final Handler handler = new Handler();

    private CloseListener closeListener;

    /**
     * The shorter screen side in pixels, i.e. the portrait width whatever the current orientation.
     */
    private int bannerWidth = 0;

    /**
     * Static, so once set it stays true for every banner for the rest of the process.
     */
    private static boolean deviceIdInvalid = false;

    private static String countryCode;

    /**
     * maxWidth and maxHeight cap the measured size; 0 means no cap, and init sets both to 0.
     */
    private int maxWidth;

    private int maxHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A spec larger than a positive cap becomes AT_MOST the cap. For example, a parent
        // offering 1080 with maxWidth 600 yields AT_MOST 600, so even an EXACTLY spec loses its
        // exactness.
        if (maxWidth > 0 && sizeWidth > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        if (maxHeight > 0 && sizeHeight > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The mode and custom arguments do not reach init, which is called with mode 1. The AdFlags
     * set here are static, so they affect how pushSubView treats inline banners in every instance.
     */
    public AABannerView(final Activity activity, String key, PublicCustom custom, int mode) {
        super(activity);
        this.custom = custom;
        AdFlags.noAnimation = true;
        AdFlags.closable = true;
        init(activity, key, 1);
    }

    /**
     * Inflation path: the key comes from manifest meta-data, and the context must be an Activity
     * or the cast throws ClassCastException.
     */
    public AABannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String key = readAdKey(context);
        init((Activity) context, key, 1);
    }

    /**
     * Looks at the activity's meta-data first. If the activity has any meta-data bundle, its
     * ADSNYU_KEY is returned even when null, without falling back to the application's. Returns
     * null when the component is not found.
     */
    private static String readAdKey(Context context) {
        final String packageName = context.getPackageName();
        final String className = context.getClass().getName();
        final PackageManager packageManager = context.getPackageManager();

        try {
            // First check in the activity info for a meta-data element
            final ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(
                    packageName, className), PackageManager.GET_META_DATA);
            if (activityInfo.metaData != null) {
                String key = activityInfo.metaData.getString("ADSNYU_KEY");
                return key;
            }

            // Then check the application info for a meta-data element
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                String key = applicationInfo.metaData.getString("ADSNYU_KEY");
                return key;
            }
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * The checks run in order and stop at the first missing activity or permission, which is named
     * in a toast; allow then stays false, and nothing below runs, so no context is set and no load
     * is scheduled.
     */
    private void init(final Activity activity, String key, int mode) {
        boolean allow = false;
        if (activity == null) {
            allow = false;
        } else if (!PermissionChecker.hasActivity(activity, "com.quararex.aamobile.activity.AAAppManagerActivity")) {
            ToastUtil.show(activity, "com.quararex.aamobile.activity.AAAppManagerActivity not exist, please add first");
            allow = false;
        } else if (!PermissionChecker.hasActivity(activity, "com.quararex.aamobile.activity.AAWebViewActivity")) {
            ToastUtil.show(activity, "com.quararex.aamobile.activity.AAWebViewActivity not exist, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.INTERNET")) {
            ToastUtil.show(activity, "android.permission.INTERNET"
                    + " permission not allow, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ToastUtil.show(activity, "android.permission.WRITE_EXTERNAL_STORAGE"
                    + " permission not allow, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
            ToastUtil.show(activity, "android.permission.READ_EXTERNAL_STORAGE"
                    + " permission not allow, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.READ_PHONE_STATE")) {
            ToastUtil.show(activity, "android.permission.READ_PHONE_STATE"
                    + " permission not allow, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.ACCESS_WIFI_STATE")) {
            ToastUtil.show(activity, "android.permission.ACCESS_WIFI_STATE"
                    + " permission not allow, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.ACCESS_NETWORK_STATE")) {
            ToastUtil.show(activity, "android.permission.ACCESS_NETWORK_STATE"
                    + " permission not allow, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS")) {
            ToastUtil.show(activity, "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
                    + " permission not allow, please add first");
            allow = false;
        } else if (!PermissionChecker.hasPermission(activity, "android.permission.WRITE_SETTINGS")) {
            ToastUtil.show(activity, "android.permission.WRITE_SETTINGS"
                    + " permission not allow, please add first");
            allow = false;
        } else {
            allow = true;
        }
        if (allow) {
            // The application context is stored globally before SdkInitializer starts.
            ContextProvider.getInstance().setContext(activity.getApplicationContext());
            SdkInitializer.getInstance().start();
            LogUtil.verbose("AABannerView init " + this.getId());
            density = ResourceUtil.getDensity(activity);

            displayMode = mode;

            // Taking the smaller dimension gives the same banner width in portrait and landscape,
            // e.g. 1920x1080 and 1080x1920 both give 1080.
            Display display = activity.getWindowManager().getDefaultDisplay();
            int screenWidth = 0;
            if (display.getWidth() < display.getHeight()) {
                screenWidth = display.getWidth();
            } else {
                screenWidth = display.getHeight();
            }
            bannerWidth = screenWidth;

            // Snaps the width down to a reference width with a fixed base height; below 320 the
            // reference is the width itself and the base height scales from 50 at 320.
            if (screenWidth >= 720) {
                screenWidth = 720;
                buttonSize = 120;
            } else if (screenWidth >= 640) {
                screenWidth = 640;
                buttonSize = 100;
            } else if (screenWidth >= 480) {
                screenWidth = 480;
                buttonSize = 80;
            } else if (screenWidth >= 320) {
                screenWidth = 320;
                buttonSize = 50;
            } else {
                screenWidth = screenWidth;
                buttonSize = screenWidth * 50 / 320;
            }
            // 按实际屏宽缩放按参考宽度取得的高度
            buttonSize = (int) ((float) bannerWidth * buttonSize / screenWidth);

            hostActivity = activity;

            activityRef = new WeakReference<Activity>(hostActivity);
            containerRef = new WeakReference<RelativeLayout>(this);

            this.appKey = key;

            // Both flags are set before scheduling, so window callbacks arriving now do not queue
            // a second load.
            visible = true;
            rotationScheduled = true;
            scheduler.schedule(new AdLoadTask(this, appKey), 0, TimeUnit.SECONDS);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);

            maxWidth = 0;
            maxHeight = 0;
        }
    }

    /**
     * Non-static, so owner is the enclosing view; viewRef normally holds the same view and decides
     * whether the task still has work.
     */
    final class AdLoadTask implements Runnable {

        private WeakReference<AABannerView> viewRef;

        private String adUrl;

        private AABannerView owner;

        public AdLoadTask(AABannerView currentView, String url) {
            owner = AABannerView.this;
            viewRef = new WeakReference<AABannerView>(currentView);
            this.adUrl = url;
        }

        @Override
        public final void run() {
            // 显示bannerView的View
            owner.currentBanner = viewRef.get();
            if (owner.currentBanner == null) {
                return;
            }
            // 显示广告的Activity
            final Activity activity = owner.currentBanner.activityRef.get();
            if (activity == null) {
                return;
            }

            // The loader is created once per banner, with the application context, and reused on
            // later runs.
            if (owner.currentBanner.adLoader == null) {
                WeakReference<Context> ref = new WeakReference<Context>(activity
                        .getApplicationContext());
                owner.currentBanner.adLoader = new AdLoader(ref, adUrl);
            }
            // The stream is closed in finally even if building the drawable throws.
            InputStream defaultClose = ResourceUtil.openAsset(activity, "adsSnyu_ad_close.png");
            try {
                owner.closeIcon = new BitmapDrawable(defaultClose);
            } finally {
                if (defaultClose != null) {
                    try {
                        defaultClose.close();
                    } catch (IOException e) {
                    }
                }
            }
            // A hidden view ends the chain here and clears the flag, so the window callbacks can
            // schedule again.
            if (!owner.visible) {
                owner.currentBanner.rotationScheduled = false;
                return;
            }

            // A non-empty AdConfig.country always wins. Otherwise, once the device id fails the
            // check, the locale country is used from then on for all banners. Else the network
            // country ISO is used, falling back to the locale when it is empty; results are
            // lower-cased.
            if (TextUtils.isEmpty(AdConfig.country)) {
                TelephonyManager tm = (TelephonyManager) activity
                        .getSystemService(Activity.TELEPHONY_SERVICE);
                String deviceId = tm.getDeviceId();
                if (deviceId == null || deviceId.equals("000000000000000")) {
                    deviceIdInvalid = true;
                }

                if (deviceIdInvalid) {
                    countryCode = Locale.getDefault().getCountry().toLowerCase();
                } else {
                    countryCode = tm.getNetworkCountryIso().toLowerCase();
                    if (TextUtils.isEmpty(countryCode)) {
                        countryCode = Locale.getDefault().getCountry().toLowerCase();
                    }
                }
            } else {
                countryCode = AdConfig.country;
            }
            owner.currentBanner.adLoader.load(countryCode);

            AnimationFactory factory = new AnimationFactory();
            Random rnd = new Random();
            // nextInt(8) yields 0 to 7, which selects the animation type passed to the factory.
            int fokker = rnd.nextInt(8);
            if (fokker == 8) {
                fokker = ((int) Math.random() << 2) + 3;
            }
            owner.animation = factory.create(fokker, owner.density);
            // Visibility is checked again after the load, so a view hidden meanwhile does not
            // rotate.
            if (!owner.currentBanner.visible) {
                owner.currentBanner.rotationScheduled = false;
                return;
            }

            LogUtil.info("Rotating Ad");
            // Rotation is posted to the Handler, so the rotator runs on the thread that built the
            // view rather than on a scheduler thread.
            owner.currentBanner.handler.post(new AABannerView.RotateAdTask(owner.currentBanner));
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Becoming visible starts a new load chain only when none is pending; becoming hidden just
        // clears visible, and running tasks stop at their next check.
        if (visibility == View.VISIBLE) {
            visible = true;
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            if (!rotationScheduled) {
                rotationScheduled = true;
                scheduler.schedule(new AdLoadTask(this, appKey), 0, TimeUnit.SECONDS);
            }
        } else {
            visible = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Same rule as onWindowVisibilityChanged, applied to window focus.
        if (hasFocus) {
            visible = true;
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            if (!rotationScheduled) {
                rotationScheduled = true;
                scheduler.schedule(new AdLoadTask(this, appKey), 0, TimeUnit.SECONDS);
            }
        } else {
            visible = false;
        }
    }

    public final void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    /**
     * Creates the rotator on the first call; later calls stop and restart the same instance.
     */
    public final void rotateAd() {
        if (rotator != null) {
            rotator.stop();
        }
        if (rotator == null) {
            rotator = new AdRotatorImpl(this);
        }
        rotator.start();
    }

    /**
     * Static and holding only a weak reference, so a queued post does not keep a discarded view
     * alive.
     */
    final static class RotateAdTask implements Runnable {

        private WeakReference<AABannerView> viewRef;

        public RotateAdTask(AABannerView currentView) {
            viewRef = new WeakReference<AABannerView>(currentView);
        }

        @Override
        public final void run() {
            AABannerView banner = viewRef.get();
            if (banner != null) {
                banner.rotateAd();
            }
        }
    }

    /**
     * Runs on a scheduler thread after a delay. A hidden view ends the chain by clearing
     * rotationScheduled; otherwise rotation is posted to the view's Handler.
     */
    final static class RefreshAdTask implements Runnable {

        private WeakReference<AABannerView> viewRef;

        public RefreshAdTask(AABannerView currentView) {
            viewRef = new WeakReference<AABannerView>(currentView);
        }

        @Override
        public final void run() {
            AABannerView banner = viewRef.get();
            if (banner != null) {
                if (!banner.visible) {
                    banner.rotationScheduled = false;
                    return;
                }

                LogUtil.info("Rotating Ad");
                banner.handler.post(new RotateAdTask(banner));
            }
        }
    }

    /**
     * The container is emptied first, and any earlier overlay is detached from the activity
     * content. currentBanner must already have been set by AdLoadTask.run for the overlay
     * branches, and the view must be a RelativeLayout wherever a close button is added.
     */
    public final void pushSubView(final ViewGroup view, String animationType) {
        LogUtil.verbose("AABannerView pushSubView " + this.getId());
        RelativeLayout container = containerRef.get();
        container.removeAllViews();
        if (overlayView != null && overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
        overlayView = null;
        if (displayMode == 1 || displayMode == 8 || displayMode == 3) {
            // Video: added over the activity content at bottom centre, half the longer screen side
            // high in portrait (e.g. 1920 gives 960) and wrapped in landscape, with a close button
            // at top right.
            if ("video".equalsIgnoreCase(animationType)) {
                Display display = hostActivity.getWindowManager().getDefaultDisplay();
                int width = 0, high = 0;
                if (display.getWidth() < display.getHeight()) {
                    width = display.getWidth();
                } else {
                    width = display.getHeight();
                }
                if (display.getWidth() < display.getHeight()) {
                    high = display.getHeight();
                } else {
                    high = display.getWidth();
                }
                FrameLayout.LayoutParams layoutParams = null;
                if (display.getWidth() < display.getHeight()) {
                    layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            high / 2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                } else {
                    layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                }
                addCloseButton((RelativeLayout) view);
                view.startAnimation(animation);
                Activity activity = currentBanner.activityRef.get();
                if (activity != null) {
                    activity.addContentView(view, layoutParams);
                    overlayView = view;
                }
            } else if ("dazzle".equalsIgnoreCase(animationType)) {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                addCloseButton((RelativeLayout) view);
                view.startAnimation(animation);
                Activity activity = currentBanner.activityRef.get();
                if (activity != null) {
                    activity.addContentView(view, layoutParams);
                    overlayView = view;
                }
            } else {
                // Inline banner of bannerWidth by buttonSize, centred horizontally; the Activity
                // constructor sets noAnimation and closable, so those banners get no animation but
                // do get a dismiss button.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bannerWidth,
                        buttonSize);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                container.addView(view, params);
                if (!AdFlags.noAnimation) {
                    view.startAnimation(animation);
                }
                if (AdFlags.closable) {
                    addDismissButton((RelativeLayout) view);
                }
            }
        } else if (displayMode == 7) {
            // Box from the shorter side and half the longer side, e.g. 600x1024 gives 600x512.
            // Widths of 640 or more become 640x480, 480 becomes 480x400 and 320 becomes 320x240,
            // so 1080x1920 gives 640x480.
            Display display = hostActivity.getWindowManager().getDefaultDisplay();
            int width = 0, high = 0;
            if (display.getWidth() < display.getHeight()) {
                width = display.getWidth();
            } else {
                width = display.getHeight();
            }
            if (display.getWidth() < display.getHeight()) {
                high = display.getHeight();
            } else {
                high = display.getWidth();
            }
            high = high / 2;
            if (width >= 640) {
                width = 640;
                high = 480;
            }
            if (width == 480) {
                high = 400;
            } else if (width == 320) {
                high = 240;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, high);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(view, params);
            view.startAnimation(animation);
            addDismissButton((RelativeLayout) view);
        } else if (displayMode == 6) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            container.addView(view, params);
            view.startAnimation(animation);
            addDismissButton((RelativeLayout) view);
        }
    }

    /**
     * The square side scales 60 px at 720 to the banner width, e.g. 1080 gives 90. The id 100002
     * is one of the ids onTouchEvent checks.
     */
    private void addDismissButton(final RelativeLayout dismissLayout) {
        final Button closeView = new Button(hostActivity);
        closeView.setId(100002);
        int width = bannerWidth * 60 / 720;
        RelativeLayout.LayoutParams dismissParam = new RelativeLayout.LayoutParams(width, width);
        dismissParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeView.setBackgroundDrawable(closeIcon);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Removes the whole banner, and notifies the listener only when the banner was
                // really attached and closing is enabled.
                if (currentBanner.getParent() != null) {
                    ((ViewGroup) currentBanner.getParent()).removeView(currentBanner);
                    if (AdFlags.closable && closeListener != null) {
                        closeListener.onClose();
                    }
                }
            }
        });
        dismissLayout.addView(closeView, dismissParam);
    }

    /**
     * Button side is buttonSize, placed at top right. A click detaches only the overlay layout and
     * notifies no listener.
     */
    private void addCloseButton(final RelativeLayout layout) {
        final Button close = new Button(hostActivity);
        close.setId(100002);
        RelativeLayout.LayoutParams dismissParam = new RelativeLayout.LayoutParams(buttonSize,
                buttonSize);
        dismissParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setBackgroundDrawable(closeIcon);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) layout.getParent();
                if (parent != null) {
                    parent.removeView(layout);
                }
            }
        });
        layout.addView(close, dismissParam);
    }

    /**
     * Queues a RefreshAdTask after 5 seconds; unlike the window callbacks it does not set
     * rotationScheduled.
     */
    public final void scheduleRefresh() {
        scheduler.schedule(new RefreshAdTask(this), 5, TimeUnit.SECONDS);
    }

    public final void updateCustom(PublicCustom publicCustom) {
        custom = publicCustom;
        scheduleRotation();
    }

    /**
     * Same as scheduleRefresh but with a 30-second delay.
     */
    public final void scheduleRotation() {
        LogUtil.debug("Will call rotateAd() in 30 seconds");
        scheduler.schedule(new RefreshAdTask(this), 30, TimeUnit.SECONDS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back removes the banner and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((ViewGroup) currentBanner.getParent()).removeView(currentBanner);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only modes 1 and 7 consume touches; other modes return false, so events pass on.
        if (displayMode == 1
                || displayMode == 7) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    LogUtil.debug("Intercepted ACTION_DOWN event");
                    if (findViewById(100000) != null) {
                        View close = findViewById(100000);
                        // Maps the button bounds into this view's coordinates by adding its
                        // parent's offset, e.g. a button at (0,50)-(90,140) inside an ad view at
                        // left 100 gives (100,50)-(190,140); a hit returns false so the banner
                        // does not consume it.
                        RectF closeRef = new RectF(close.getLeft()
                                + ((View) close.getParent()).getLeft(), close.getTop()
                                + ((View) close.getParent()).getTop(), close.getRight()
                                + ((View) close.getParent()).getLeft(), close.getBottom()
                                + ((View) close.getParent()).getTop());
                        if (closeRef.contains(ev.getX(), ev.getY())) {
                            return false;
                        }
                    }
                    if (findViewById(100002) != null) {
                        View close2 = findViewById(100002);
                        RectF closeRef = new RectF(close2.getLeft()
                                + ((View) close2.getParent()).getLeft(), close2.getTop()
                                + ((View) close2.getParent()).getTop(), close2.getRight()
                                + ((View) close2.getParent()).getLeft(), close2.getBottom()
                                + ((View) close2.getParent()).getTop());
                        if (closeRef.contains(ev.getX(), ev.getY())) {
                            return false;
                        }
                    }
                    // Both DOWN and UP are consumed, but only DOWN counts as an ad click for the
                    // rotator.
                    if (ev.getAction() == MotionEvent.ACTION_DOWN && rotator != null) {
                        rotator.handleClick();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }
}
