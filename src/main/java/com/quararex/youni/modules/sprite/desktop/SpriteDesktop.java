/*
 * Drives a floating overlay built from a contact bubble strip, a title, a draggable icon, a touch
 * layer for tips, and an optional tip popup. start loads up to three contacts from settings,
 * attaches the widgets and launches a ServiceWatcher thread that polls every 300 ms. The thread
 * shares running, pendingSave, idle and homePackages with the UI side. It never touches widgets
 * directly: it posts WatcherStopTask, BubbleHideTask or BubbleRefreshTask to the handler. Drag and
 * snap callbacks from the icon keep the icon against the left or right edge, and the watcher
 * persists that position. One-time help tips are gated by preference flags and a stored date.
 */
package com.quararex.youni.modules.sprite.desktop;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;

import com.quararex.youni.R;
import com.quararex.youni.modules.sprite.setting.DesktopYouniSettingActivity;
import com.quararex.youni.modules.sprite.setting.SpriteSettings;
import com.quararex.youni.modules.sprite.widget.ContactBubbles;
import com.quararex.youni.modules.sprite.widget.SpriteIcon;
import com.quararex.youni.modules.sprite.widget.SpriteTips;
import com.quararex.youni.modules.sprite.widget.SpriteTitle;
import com.quararex.youni.modules.sprite.widget.TipPopup;
import com.quararex.youni.stats.EventLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public final class SpriteDesktop implements View.OnClickListener, View.OnLongClickListener,
        ContactBubbles.DragListener, ContactBubbles.ExpandListener,
        SpriteIcon.IconListener {
    private final Context context;
    private int screenWidth;
    private int screenHeight;
    final WindowManager windowManager;
    final ContactBubbles bubbles;
    final SpriteTitle title;
    final SpriteIcon icon;
    final SpriteTips tips;
    /**
     * Current contacts, replaced only by a non-empty load; exactly one entry makes a click open
     * the chat directly instead of expanding bubbles.
     */
    private ArrayList<SpriteInfo> contacts;
    private TipPopup tipPopup;
    /**
     * Set on the UI side in onAnimationStart; the watcher thread writes the snapped position to
     * preferences and clears it.
     */
    private boolean pendingSave;
    /**
     * Initial icon position from preferences, with X snapped to an edge and Y clamped in the
     * constructor.
     */
    private int defaultX;
    private int defaultY;
    ServiceWatcher watcher;
    /**
     * Read by the watcher loop on its own thread; clearing it in stop ends the loop after the
     * current sleep.
     */
    private volatile boolean running;
    /**
     * Packages that own launcher activities; while empty, the watcher skips foreground checks, so
     * the overlay is not hidden over other apps.
     */
    private HashSet<String> homePackages;
    /**
     * Bound to the looper of the thread that constructs this object, so every posted task and
     * fadeTask runs there.
     */
    private Handler handler = new Handler();
    /**
     * True while a home app is on top. The watcher posts a hide or refresh task only when this
     * flips, so each transition posts one task.
     */
    private volatile boolean idle = true;
    public boolean dragTipEnabled = false;
    public boolean settingTipEnabled = false;
    /**
     * Day string in MM-dd-yy form; the setting tip is skipped while it equals today's date.
     */
    private String tipDate = null;
    public boolean tipShown = false;
    /**
     * Two entries per loaded contact: the stored photo path and that path plus ".sprite".
     */
    private ArrayList<String> savedPaths = new ArrayList<String>();
    /**
     * Set by markLayoutDirty and cleared by relayout, which runs at once when idle or later from
     * BubbleRefreshTask.
     */
    boolean layoutDirty;
    private Timer hideTimer;

    /**
     * Background poller that stops the overlay when SpriteService is gone, saves a pending icon
     * position, and tracks whether a home app is in the foreground.
     */
    final class ServiceWatcher extends Thread {
        private boolean notifiedOnce = false;

        private ServiceWatcher() {
        }

        @Override
        public final void run() {
            // running is set before this thread is started in start, so the first check sees
            // true.
            while (SpriteDesktop.this.running) {
                // Stays false when context is null or the service is not listed, which posts a
                // stop.
                boolean flag = false;
                if (SpriteDesktop.this.context != null) {
                    // Integer.MAX_VALUE asks for every running service, so the check does not miss
                    // SpriteService on a busy device.
                    Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) context.getSystemService("activity")).getRunningServices(
                            0x7fffffff).iterator();
                    while (iterator.hasNext()) {
                        ActivityManager.RunningServiceInfo activityrunningserviceinfo = iterator.next();
                        if (SpriteService.class.getName().equals(activityrunningserviceinfo.service.getClassName())) {
                            flag = true;
                            break;
                        }
                    }
                }
                if (!flag) {
                    handler.post(new WatcherStopTask(SpriteDesktop.this));
                }
                // Rechecked because stop may have run on the handler's thread while the service
                // list was being scanned.
                if (SpriteDesktop.this.running) {
                    if (SpriteDesktop.this.pendingSave) {
                        SharedPreferences.Editor editor = SpriteSettings.getSettingsPrefs(context).edit();
                        int i;
                        // Saves X as an edge: with screenWidth 720 and icon width 100, X 200
                        // becomes 0 and X 400 becomes 620.
                        if (icon.getWindowX() < screenWidth / 2) {
                            i = 0;
                        } else {
                            i = screenWidth - icon.getMeasuredWidth();
                        }
                        editor.putInt("DEFAULT_X", i);
                        editor.putInt("DEFAULT_Y", icon.getWindowY());
                        // commit writes synchronously, which is acceptable on this background
                        // thread.
                        editor.commit();
                        SpriteDesktop.this.pendingSave = false;
                    }
                    if (!SpriteDesktop.this.homePackages.isEmpty()) {
                        // Only the top task is needed to decide whether a home app is showing.
                        List<ActivityManager.RunningTaskInfo> list = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
                        if (list.size() != 0) {
                            String s = list.get(0).topActivity.getPackageName();
                            if (SpriteDesktop.this.homePackages.contains(s)) {
                                // Going from another app to the launcher flips idle to true and
                                // posts a refresh; the reverse flips it to false and posts a hide.
                                if (!idle) {
                                    idle = true;
                                    handler.post(new BubbleRefreshTask(SpriteDesktop.this));
                                }
                            } else if (idle) {
                                idle = false;
                                handler.post(new BubbleHideTask(SpriteDesktop.this));
                            }
                        }
                    }
                }
                if (!notifiedOnce) {
                    notifiedOnce = true;
                }
                // An interrupt only prints a trace; the loop keeps running until running is
                // cleared.
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException interruptedexception) {
                    interruptedexception.printStackTrace();
                }
            }
        }
    }

    public SpriteDesktop(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        bubbles = new ContactBubbles(context, this);
        bubbles.setStateListener(this);
        bubbles.setItemListener(this);
        title = new SpriteTitle(context, this);
        icon = new SpriteIcon(context, this);
        icon.setListener(this);
        icon.setOnClickListener(this);
        icon.setOnLongClickListener(this);
        tips = new SpriteTips(context, this);
        contacts = new ArrayList<SpriteInfo>();
        SharedPreferences sharedpreferences = SpriteSettings.getSettingsPrefs(context);
        // The drag and setting tips both default to enabled when the preferences were never
        // written.
        dragTipEnabled = sharedpreferences.getBoolean("TIPS_DRAG", true);
        tipDate = sharedpreferences.getString("TIPS_DRAG_DATE", null);
        settingTipEnabled = sharedpreferences.getBoolean("TIPS_SETTING", true);
        // The popup exists only if a tip may still be shown; otherwise hideTip sees null and does
        // nothing.
        if (dragTipEnabled || settingTipEnabled) {
            tipPopup = new TipPopup(this.context, this);
        }
        loadHomePackages();
        defaultX = sharedpreferences.getInt("DEFAULT_X", 0);
        // Without a saved Y, the icon starts half the screen height minus 20 dp from the top.
        defaultY = sharedpreferences.getInt("DEFAULT_Y", screenHeight / 2 - DisplayUtils.dpToPx(this.context, 20F));
        // Any positive saved X means the right edge and is recomputed for the current width, so a
        // right-hand icon stays flush after a width change.
        if (defaultX > 0) {
            defaultX = screenWidth - icon.getMeasuredWidth();
        }
        // Clamps Y so the icon stays on screen: with height 1280, icon 96, panel 40 and inset 8,
        // the offset is -28 and the maximum Y is 1280 + 28 - 96 - 8 = 1204.
        int l = getTitleOffset();
        int k = icon.getIconSize();
        int i = icon.getInset();
        int j = screenHeight - l - k - i;
        if (defaultY > j) {
            defaultY = j;
        }
    }

    public final int getDefaultX() {
        return defaultX;
    }

    public final int getDefaultY() {
        return defaultY;
    }

    /**
     * With no configured contact, the service is stopped and nothing is attached. running stays
     * false, so a later stop does nothing.
     */
    public final void start() {
        if (!loadContacts()) {
            Intent intent = new Intent(context, com.quararex.youni.modules.sprite.desktop.SpriteService.class);
            context.stopService(intent);
            return;
        }
        tips.show();
        bubbles.attach();
        title.attach();
        icon.show();
        watcher = new ServiceWatcher();
        // This is set before watcher.start(), so the thread's first check of running sees true.
        running = true;
        watcher.start();
        // Settings changes arrive as ACTION_SPRITE_CHANGED and reload the contacts.
        context.registerReceiver(stopReceiver, new IntentFilter("ACTION_SPRITE_CHANGED"));
        if (tipPopup != null) {
            TipPopup.reset();
        }
        // PACKAGE_ADDED carries a package: URI, so the filter needs the "package" data scheme or
        // it would never match.
        IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        packageFilter.addDataScheme("package");
        context.registerReceiver(homeReceiver, packageFilter);
    }

    /**
     * The running guard matters: the watcher keeps posting WatcherStopTask every poll until
     * running clears, and a second unregisterReceiver would throw IllegalArgumentException.
     */
    public final void stop() {
        if (running) {
            context.unregisterReceiver(homeReceiver);
            cancelFade();
            running = false;
            tips.hide();
            bubbles.detach();
            title.detach();
            icon.hide();
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer = null;
            }
            context.unregisterReceiver(stopReceiver);
            hideTip();
        }
    }

    /**
     * Reloads contacts when settings change and stops SpriteService once no slot holds a contact.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (!loadContacts()) {
                Intent intent1 = new Intent(context,
                        com.quararex.youni.modules.sprite.desktop.SpriteService.class);
                context.stopService(intent1);
            }
        }
    };

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * dragging marks a drag that onAnimationStart has not finished yet, so onClick can complete
     * the snap itself.
     */
    @Override
    public final void onDragStart() {
        dragging = true;
        bubbles.makeTransparent();
        title.makeVisible();
        icon.makeOpaque();
        title.flip();
    }

    /**
     * Centres the title on the icon: icon Y 500, icon height 96 and title height 40 give 500 + 48
     * - 20 = 528.
     */
    @Override
    public final void onSnapLeft() {
        int bubbleY = (int) (icon.getWindowY() + icon.getHeight() / 2.0F - title
                .getHeight() / 2.0F);
        title.showAt(bubbleY);
        bubbles.anchorLeft(bubbleY);
    }

    /**
     * Negative half the gap between icon size and title panel height: 96 and 40 give -28. The cast
     * truncates before the sign is applied.
     */
    public final int getTitleOffset() {
        return -(int) ((icon.getIconSize() - title.getPanelHeight()) / 2.0F);
    }

    @Override
    public final void onSnapRight() {
        int bubbleY = (int) (icon.getWindowY() + icon.getHeight() / 2.0F - title
                .getHeight() / 2.0F);
        title.hideAt(bubbleY);
        bubbles.anchorRight(bubbleY);
    }

    /**
     * Ends a drag: the watcher saves the new position on its next poll, and dragging is cleared.
     */
    @Override
    public final void onAnimationStart() {
        title.toggle();
        pendingSave = true;
        maybeShowSettingTip();
        dragging = false;
    }

    /**
     * A click that arrives mid-drag first snaps the icon to the nearer half and ends the drag.
     */
    @Override
    public final void onClick(View view) {
        if (dragging) {
            if (icon.getWindowX() < screenWidth / 2) {
                onSnapLeft();
            } else {
                onSnapRight();
            }
            onAnimationStart();
        }
        if (contacts.size() == 1) {
            icon.setWindowAlpha(0.5f);
            title.dim(0.5f);
            // The icon's tag holds the first contact, set in loadContacts, which onItemClick
            // reads.
            onItemClick(view);
        } else {
            bubbles.expand();
        }
    }

    /**
     * While the bubbles are open, the icon is hidden and untouchable and the tips layer takes
     * touches.
     */
    @Override
    public final void onExpanding() {
        bubbles.makeOpaque();
        title.makeTransparent();
        icon.makeTransparent();
        icon.makeUntouchable();
        tips.enableTouch();
    }

    @Override
    public final void onExpanded() {
        maybeShowSettingTip();
    }

    /**
     * The icon is restored only when idle, so a collapse started by BubbleHideTask leaves it
     * hidden.
     */
    @Override
    public final void onCollapsed() {
        if (idle) {
            icon.makeOpaque();
        }
    }

    @Override
    public final void onCollapsing() {
        tips.disableTouch();
        hideTip();
    }

    public final void refreshBubbles() {
        bubbles.collapse();
    }

    /**
     * Shows the long-press hint at most once: the flag is cleared and the preference reset. It is
     * also skipped on the day the drag tip was shown, because tipDate then equals today.
     */
    private void maybeShowSettingTip() {
        if (settingTipEnabled) {
            CharSequence now = DateFormat.format("MM-dd-yy", Calendar.getInstance());
            if (!now.toString().equals(tipDate)) {
                int y;
                settingTipEnabled = false;
                tipPopup.setMessage(R.string.tips_long_press_setting);
                // The tip goes 2 dp below bubbles in the top half and above them otherwise; with
                // height 1280, offset 300 is below 640, so it sits under the strip.
                if (bubbles.getOffsetY() < screenHeight / 2) {
                    y = bubbles.getOffsetY() + bubbles.getHeight()
                            + DisplayUtils.dpToPx(context, 2);
                } else {
                    y = bubbles.getOffsetY() - tipPopup.getMeasuredHeight()
                            - DisplayUtils.dpToPx(context, 2);
                }
                int x;
                if (bubbles.isAnchoredLeft()) {
                    x = 0;
                } else {
                    // On the right, the tip is aligned so its text ends at the screen edge.
                    x = screenWidth - tipPopup.getTextWidth();
                }
                icon.enableKeyFocus();
                showTip(R.string.tips_long_press_setting, x, y);
                settingTipEnabled = false;
                SpriteSettings.resetTip(context, "TIPS_SETTING");
            }
        }
    }

    /**
     * Collects every package with a HOME launcher activity. MATCH_DEFAULT_ONLY keeps only
     * activities that also declare CATEGORY_DEFAULT.
     */
    private void loadHomePackages() {
        homePackages = new HashSet<String>();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.HOME");
        PackageManager packagemanager = context.getPackageManager();
        List<ResolveInfo> list = packagemanager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        homePackages.clear();
        ResolveInfo resolveinfo;
        // next() runs in the body and the add in the update clause, so each resolved package is
        // added once; duplicates merge in the set.
        for (Iterator<ResolveInfo> iterator = list.iterator(); iterator.hasNext(); homePackages
                .add(resolveinfo.activityInfo.packageName)) {
            resolveinfo = iterator.next();
        }

    }

    /**
     * Any newly installed package triggers a rescan so a new launcher counts as home.
     */
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            loadHomePackages();
        }
    };

    /**
     * While another app is in front, the relayout waits for BubbleRefreshTask.
     */
    final void markLayoutDirty() {
        layoutDirty = true;
        if (idle) {
            relayout();
        }
    }

    /**
     * Acts only when the display size really changed. It snaps the icon to the nearer edge of the
     * new width, clamps Y by the constructor's bound, then collapses and re-anchors title and
     * bubbles.
     */
    final void relayout() {
        if (layoutDirty) {
            layoutDirty = false;
            int newWidth = windowManager.getDefaultDisplay().getWidth();
            int newHeight = windowManager.getDefaultDisplay().getHeight();
            if (newWidth != screenWidth || newHeight != screenHeight) {
                int titleOffset;
                int bubbleY;
                screenWidth = newWidth;
                screenHeight = newHeight;
                // bubbleY first holds the snapped X; newWidth and newHeight are then reused for
                // the maximum and clamped Y.
                bubbleY = icon.getWindowX();
                if (bubbleY < screenWidth / 2) {
                    bubbleY = 0;
                } else {
                    bubbleY = screenWidth - icon.getMeasuredWidth();
                }
                titleOffset = getTitleOffset();
                newHeight = icon.getIconSize();
                newWidth = icon.getInset();
                newWidth = screenHeight - titleOffset - newHeight - newWidth;
                newHeight = icon.getWindowY();
                if (newHeight > newWidth) {
                    newHeight = newWidth;
                }
                icon.moveTo(bubbleY, newHeight);
                bubbles.collapse();
                // A snapped X of 0 means the icon is on the left edge.
                if (bubbleY == 0) {
                    bubbleY = (int) (icon.getWindowY() + icon.getHeight() / 2.0F - title
                            .getHeight() / 2.0F);
                    title.slideTo(bubbleY, false);
                    bubbles.anchorLeft(bubbleY);
                } else {
                    bubbleY = (int) (icon.getWindowY() + icon.getHeight() / 2.0F - title
                            .getHeight() / 2.0F);
                    title.slideOut(bubbleY, false);
                    bubbles.anchorRight(bubbleY);
                }
            }
        }
    }

    private boolean dragging = false;

    /**
     * Reads slots 0 to 2 and uses each one with a non-zero CONTACT_ID. It returns true if any slot
     * was used. An empty result leaves the previous contacts on the widgets.
     */
    private boolean loadContacts() {
        SharedPreferences sharedpreferences = SpriteSettings.getSettingsPrefs(context);
        ArrayList<SpriteInfo> arraylist = new ArrayList<SpriteInfo>();
        boolean j = false;
        savedPaths.clear();
        int i = -1;
        for (i = 0; i < 3; i++) {
            long contactId = 0;

            String savedPath;

            contactId = SpriteSettings.getIndexedLong(sharedpreferences, i, "CONTACT_ID");

            if (contactId != 0) {
                j = true;
                SpriteInfo info = new SpriteInfo();
                String path = SpriteSettings.getIndexedString(sharedpreferences, i, "PHOTO_PATH");
                savedPath = path + ".sprite";
                // BitmapFactory returns null for a missing or unreadable file, so photo may be
                // null.
                info.photo = BitmapFactory.decodeFile(savedPath);
                info.prefKey = SpriteSettings.getIndexedString(sharedpreferences, i, "PHONE_NUMBER");
                info.name = SpriteSettings.getIndexedString(sharedpreferences, i, "NAME");
                arraylist.add(info);
                savedPaths.add(path);
                savedPaths.add(savedPath);
            }

        }

        if (arraylist.size() != 0) {
            contacts.clear();
            contacts.addAll(arraylist);
            bubbles.setItems(arraylist);
            // The icon shows the first contact's photo and carries it as its tag.
            icon.setImageBitmap(arraylist.get(0).photo);
            icon.setTag(arraylist.get(0));
            // If the tips layer was holding touches, it is released and the icon is made opaque
            // again.
            if (tips.isTouchEnabled()) {
                tips.disableTouch();
                icon.makeOpaque();
            }
        }
        return j;
    }


    /**
     * Opens a single chat for the contact stored in the view's tag, passing its PHONE_NUMBER value
     * as the "number" extra.
     */
    @Override
    public final void onItemClick(View view) {
        SpriteInfo spriteinfo = (SpriteInfo) view.getTag();
        String s = spriteinfo.prefKey;
        EventLogger.logEvent(context, "desktop_youni_portrait_click", s);
        Intent intent = new Intent("com.quararex.youni.chat.send");
        intent.setType("chat/single");
        intent.putExtra("number", s);
        // NEW_TASK is required because context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 11) {
            // FLAG_ACTIVITY_CLEAR_TASK exists from API 11.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(intent);
        // The icon stops taking touches once the chat is launched.
        icon.makeUntouchable();
    }

    /**
     * Opens the settings screen and logs the long press; the icon then stops taking touches.
     */
    @Override
    public final void onItemLongClick() {
        Intent intent = new Intent(context,
                DesktopYouniSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (Build.VERSION.SDK_INT >= 11) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        EventLogger.logEvent(context, "desktop_youni_portrait_long_click", null);
        icon.makeUntouchable();
    }

    // Auto fade
    private Runnable fadeTask = new Runnable() {
        public void run() {
            fadeBubbles();
        }
    };

    /**
     * Dims only parts that are fully opaque, to 0.5; parts already faded keep their alpha.
     */
    public final void fadeBubbles() {
        // Fade sprite icon
        if (icon.getWindowAlpha() == 1.0f) {
            icon.setWindowAlpha(0.5f);
        }
        // Fade title
        if (title.getContainerAlpha() == 1.0f) {
            title.dim(0.5f);
        }
        // Fade bubbles
        if (bubbles.getWindowAlpha() == 1.0f) {
            bubbles.setDimmed(0.5f);
        }
    }

    public final void scheduleFade() {
        handler.postDelayed(fadeTask, 2000L);
    }

    public final void cancelFade() {
        // Removes every pending post of fadeTask, however many times scheduleFade was called.
        handler.removeCallbacks(fadeTask);
    }

    /**
     * Places the drag hint at the left edge, 2 dp below the title. Storing today's date holds back
     * the setting tip until another day.
     */
    public final void showDragTip() {
        showTip(R.string.tips_drag_me, 0,
                title.getContainerY() + title.getHeight()
                        + DisplayUtils.dpToPx(context, 2));
        icon.enableKeyFocus();
        dragTipEnabled = false;
        SpriteSettings.resetTip(context, "TIPS_DRAG");
        CharSequence cs = DateFormat.format("MM-dd-yy", Calendar.getInstance());
        tipDate = cs.toString();
    }

    /**
     * The arrow follows the bubbles' side and screen half: left and upper gives POS_LEFT, right
     * and lower gives POS_BOTTOM_RIGHT. Tapping the popup hides it and releases the tips layer.
     */
    private void showTip(int tipResId, int x, int y) {
        int arrow;
        tipPopup.setMessage(tipResId);
        if (bubbles.isAnchoredLeft()) {
            if (bubbles.getOffsetY() < screenHeight / 2) {
                arrow = TipPopup.POS_LEFT;
            } else {
                arrow = TipPopup.POS_BOTTOM_LEFT;
            }
        } else {
            if (bubbles.getOffsetY() < screenHeight / 2) {
                arrow = TipPopup.POS_RIGHT;
            } else {
                arrow = TipPopup.POS_BOTTOM_RIGHT;
            }
        }
        tipPopup.show(x, y, arrow);
        tips.enableTouch();
        tipShown = true;
        tipPopup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tipPopup.hide();
                tips.disableTouch();
                tipShown = false;
            }
        });
    }

    /**
     * Does nothing unless a popup is showing, so stop, onCollapsing and BubbleHideTask can all
     * call it freely.
     */
    public final void hideTip() {
        if (tipPopup != null && tipShown) {
            tipShown = false;
            tips.disableTouch();
            tipPopup.hide();
            icon.disableKeyFocus();
        }
    }

    /**
     * Returning true consumes the long press, so onClick does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        this.onItemLongClick();
        return true;
    }

}
