/*
 * Shows the current recipients as a horizontal strip of avatar chips and keeps that strip in step
 * with the list passed to setRecipients. That method diffs the child views against the new list:
 * it removes views whose tagged recipient has left and appends an inflated chip for each new
 * recipient. A new chip whose recipient carries non-empty source bounds flies in from those
 * bounds, scaling down from the source width. During that animation clipping is off on the strip
 * and its parent, until a counter shared by all instances drops back to zero. Clicks report the
 * tagged Recipients through OnContactClickListener, and setAvatarLoader must be called before any
 * chip is added.
 */
package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.contacts.ContactsSettings;
import com.quararex.youni.modules.muc.MucHelper;

public class SelectedContactView extends HorizontalScrollView {
    private LayoutInflater inflater;
    private ContactPhotoLoader avatarLoader;
    private AvatarLoader contactAvatarLoader;
    private LinearLayout container;
    private int elementWidth; // 42dp
    private int spacing; // 4dp
    OnContactClickListener clickListener;

    public SelectedContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density turns the dp sizes into pixels. elementWidth is also the size that the scale
        // animation ends at.
        elementWidth = (int) (42 * metrics.density);
        spacing = (int) (4 * metrics.density);

        // HorizontalScrollView takes one direct child, so every chip goes into this single padded
        // LinearLayout.
        LinearLayout index = new LinearLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        index.setPadding(spacing, 0, spacing, 0);
        addView(index, params);
        container = index;
    }

    public final void setAvatarLoader(ContactPhotoLoader loader) {
        avatarLoader = loader;
    }

    public final void setRecipients(RecipientList newList) {
        // Collects recipients that already have a view and remain in the new list. The loop runs
        // backwards so that removeView does not shift the indices still to be visited.
        RecipientList oldList = new RecipientList();
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof Recipients) {
                Recipients r = (Recipients) tag;
                if (!newList.contains(r)) {
                    container.removeView(child);
                    continue;
                }
                oldList.add(r);
            }
        }

        int N = newList.size();
        for (int i = 0; i < N; i++) {
            Recipients element = newList.get(i);
            // Only recipients without a view get a new chip. It is appended at the end whatever
            // its position in the list, and existing chips keep their places.
            if (!oldList.contains(element)) {
                View newView = inflater.inflate(R.layout.selected_contact_element, null);
                newView.setTag(element);
                ImageView avatarView = (ImageView) newView.findViewById(R.id.avatar);
                avatarView.setTag(element);
                TextView nameView = (TextView) newView.findViewById(R.id.name);
                container.addView(newView);

                // Numbers with a group-chat domain load a room avatar through a lazily created
                // AvatarLoader, while other numbers load a contact photo by contact id. In each
                // branch, any load the other loader may hold on this view is cancelled first.
                if (MucHelper.hasMucDomain(element.getNumber())) {
                    avatarLoader.cancelLoad(avatarView);
                    if (contactAvatarLoader == null) {
                        contactAvatarLoader = new AvatarLoader(getContext());
                    }
                    contactAvatarLoader.loadRoomAvatar(element.getNumber(), avatarView);
                } else {
                    AvatarLoader.cancelLoad(avatarView);
                    avatarLoader.setPhoto(avatarView, element.getContactId(), 0);
                }

                Rect bounds = element.bounds;
                nameView.setText(element.getDisplayName());
                if (bounds != null) {
                    int boundWidth = bounds.width();
                    // Missing bounds or zero-width bounds skip the animation, so the chip simply
                    // appears in place.
                    if (boundWidth != 0) {
                        int left;
                        int top;
                        int count = container.getChildCount();
                        int[] location = new int[2];
                        getLocationInWindow(location);

                        // The count already includes the chip just added, so 1 means it is the
                        // first chip. Its start offset is taken from the strip's own window
                        // position and adjusted vertically by half the strip height, half a chip
                        // and twice the spacing.
                        if (count == 1 || count == 0) {
                            // first
                            left = bounds.left - location[0];
                            top = bounds.top - location[1] - getHeight() / 2 + elementWidth / 2
                                    + spacing * 2;
                        } else {
                            // For a later chip, the offset is measured from the previous chip's
                            // window position minus that chip's width, since the new chip sits
                            // right after it.
                            View lastElement = container.getChildAt(count - 2);
                            int[] sLoc = new int[2];
                            lastElement.getLocationInWindow(sLoc);
                            left = bounds.left - sLoc[0] - lastElement.getWidth();
                            top = bounds.top - sLoc[1] + spacing * 2;
                            lastElement.getWidth();
                        }

                        int animationTime = 500;
                        AnimationSet set = new AnimationSet(false);
                        // Starts at boundWidth / elementWidth and ends at 1, around the chip's
                        // centre. For example, with elementWidth 84 px (42 dp at density 2),
                        // bounds 168 px wide start the chip at scale 2.0.
                        ScaleAnimation scaleAnimation = new ScaleAnimation((float) boundWidth
                                / elementWidth, 1f, (float) boundWidth / elementWidth, 1f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(animationTime);
                        scaleAnimation.setRepeatCount(0);
                        scaleAnimation.setRepeatMode(Animation.REVERSE);
                        set.addAnimation(scaleAnimation);
                        // Moves from the absolute start offset back to the chip's own layout
                        // position.
                        TranslateAnimation translateAnimation = new TranslateAnimation(
                                Animation.ABSOLUTE, left, Animation.RELATIVE_TO_SELF, 0f,
                                Animation.ABSOLUTE, top, Animation.RELATIVE_TO_SELF, 0f);
                        translateAnimation.setDuration(animationTime);
                        translateAnimation.setRepeatCount(0);
                        translateAnimation.setRepeatMode(Animation.REVERSE);
                        set.addAnimation(translateAnimation);
                        set.setFillAfter(false);
                        // ZORDER_TOP draws the chip above its siblings while it flies, and
                        // fillAfter false leaves no transform once the animation ends.
                        set.setZAdjustment(Animation.ZORDER_TOP);
                        set.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Scrolls to the end so that the new chip is visible. The static
                                // counter lets overlapping animations, even across instances, keep
                                // clipping off until the last one ends, and a negative value is
                                // reset to zero.
                                fullScroll(View.FOCUS_RIGHT);
                                if (ContactsSettings.animationCount < 0) {
                                    ContactsSettings.animationCount = 0;
                                }
                                ContactsSettings.animationCount++;
                                setClipEnabled(false);
                                invalidate();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (--ContactsSettings.animationCount < 0) {
                                    ContactsSettings.animationCount = 0;
                                }
                                // Clipping is restored only after the last running animation ends.
                                if (ContactsSettings.animationCount == 0) {
                                    setClipEnabled(true);
                                    ((ViewGroup) getParent()).invalidate();
                                }
                            }
                        });
                        newView.startAnimation(set);
                    }
                }
                newView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            Object tagObj = v.getTag();
                            if (tagObj instanceof Recipients) {
                                Recipients recipient = (Recipients) tagObj;
                                clickListener.onClick(v, recipient);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns clipping on or off for the container, the strip and the parent, so a flying chip can
     * be drawn outside the strip's bounds. The parent must be a ViewGroup.
     */
    public final void setClipEnabled(boolean enabled) {
        container.setClipChildren(enabled);
        container.setClipToPadding(enabled);
        setClipChildren(enabled);
        setClipToPadding(enabled);
        ((ViewGroup) getParent()).setClipChildren(enabled);
        ((ViewGroup) getParent()).setClipToPadding(enabled);
    }

    public final void setOnContactClickListener(OnContactClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Receives the tapped chip's view and the Recipients stored as that view's tag.
     */
    public static interface OnContactClickListener {
        void onClick(View view, Recipients contact);
    }
}
