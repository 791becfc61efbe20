/*
 * Shows a strip of up to three contact icons in a floating window that sits at the left or right
 * screen edge and slides its content in or out by scrolling. attach() wraps the view in a
 * FrameLayout container and adds it to the WindowManager; anchorLeft and anchorRight then set the
 * window position and a resting scroll offset that leaves a 60dp part showing. expand() and
 * collapse() start a 250 ms Scroller run; computeScroll applies it frame by frame and reports the
 * end to the DragListener. The window LayoutParams held by the container, the attached flag and
 * the touchable flag are shared by these methods, and every window method needs attach() to have
 * run first.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.quararex.youni.R;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.modules.sprite.desktop.SpriteDesktop;
import com.quararex.youni.modules.sprite.desktop.SpriteInfo;

import java.util.List;

/**
 * A panel of up to three SquareIcon items shown in a WindowManager overlay inside a FrameLayout.
 * It slides in and out by scrolling. expand sets touchable false and collapse sets it true.
 */
public final class ContactBubbles
extends ViewGroup
implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
    /**
     * True between attach/reattach and detach/detachTemporarily; updateLayout and the alpha
     * methods skip window updates while it is false.
     */
    private boolean attached;
    private View background;
    private SpriteDesktop desktop;
    /**
     * 50dp of extra background width; in the left anchor the first icon starts this far in, and
     * the scroll offsets add it.
     */
    private int edgeInset;
    /**
     * The container's params as they stood at detachTemporarily, so reattach restores the same
     * position, alpha and flags.
     */
    private WindowManager.LayoutParams savedParams;
    private int itemGap;
    /**
     * Number of icons that are measured and laid out; starts at 3 and is replaced by setItems.
     */
    private int itemCount;
    /**
     * Fixed three slots; slots at or past itemCount are laid out with zero size.
     */
    private SquareIcon[] items;
    private boolean anchoredLeft;
    private FrameLayout container;
    private Scroller scroller;
    private boolean animating;
    private boolean touchable;
    private DragListener stateListener;
    ExpandListener itemListener;
    private WindowManager windowManager;

    public ContactBubbles(Context context, SpriteDesktop spriteDesktop)
    {
        super(context);
        itemCount = 3;
        anchoredLeft = true;
        touchable = true;
        animating = false;
        desktop = spriteDesktop;
        windowManager = (WindowManager)context.getSystemService("window");
        scroller = new Scroller(context);
        edgeInset = DisplayUtils.dipToPx(context, 50F);
        itemGap = DisplayUtils.dipToPx(context, 7.5F);
        background = new View(context);
        background.setBackgroundResource(R.drawable.action_view);
        // Added first, so it is drawn under the icons.
        addView(background);
        items = new SquareIcon[3];
        for (int i = 0; i < 3; i++) {
            items[i] = new SquareIcon(context);
            items[i].setOnClickListener(this);
            items[i].setLongClickable(true);
            items[i].setOnLongClickListener(this);
            addView(items[i]);
        }
    }

    public final void setItemListener(ExpandListener listener)
    {
        itemListener = listener;
    }

    public final void onClick(View view)
    {
        // Clicks are ignored while touchable is true or while the window alpha is anything but
        // exactly 1; after forwarding, the panel drops to half alpha, so further clicks are
        // ignored until makeOpaque runs.
        if(touchable && isFullyOpaque())
        {
            if(itemListener != null)
                itemListener.onItemClick(view);
            dimPanel();
        }
    }

    public final boolean onLongClick(View view)
    {
        if(touchable && isFullyOpaque())
        {
            if(itemListener != null)
                itemListener.onItemLongClick();
            dimPanel();
        }
        // Always consumes the long click, so a normal click is never fired for the same press.
        return true;
    }

    public final void setItems(List<SpriteInfo> spritesInfoList)
    {
        // The list may hold at most three entries, because items has only three slots; a larger
        // list ends in ArrayIndexOutOfBoundsException.
        int count = spritesInfoList.size();
        for (int i = 0; i < count; i++) {
            items[i].setImageBitmap(spritesInfoList.get(i).photo);
            items[i].setTag(spritesInfoList.get(i));
        }
        itemCount = spritesInfoList.size();
        requestLayout();
        invalidate();
        // Anchoring again is needed because the right anchor's window x depends on itemCount;
        // before attach the container is null and this is skipped.
        if(container != null) {
            if (anchoredLeft)
                anchorLeft(getOffsetY());
            else
                anchorRight(getOffsetY());
        }
    }

    public final void setStateListener(DragListener stateListener)
    {
        this.stateListener = stateListener;
    }

    protected final void onLayout(boolean flag, int l, int t, int r, int b)
    {
        background.layout(l, t, background.getMeasuredWidth() + l, background.getMeasuredHeight());
        // Icons are centred vertically: e.g. view height 133px and icon height 80px give y = t +
        // 26.
        int y = t + (int)(((float)getMeasuredHeight() - (float)items[0].getMeasuredHeight()) / 2.0F);
        int l_offset = l;
        if(anchoredLeft)
        {
            l_offset += edgeInset;
            for(int i = 0; i < itemCount; i++)
            {
                // Icons are placed in reverse, so items[itemCount-1] sits nearest the anchored
                // side and items[0] farthest from it; e.g. with three icons on the left anchor,
                // items[2] starts at edgeInset and items[0] is last.
                SquareIcon item = items[(-1 + itemCount) - i];
                item.layout(l_offset, y, l_offset + item.getMeasuredWidth(), y + item.getMeasuredHeight());
                l_offset = l_offset + (item.getMeasuredWidth() + itemGap);
            }
        } else
        {
            // Starts one icon width in from the right edge and steps leftward; every icon is
            // assumed to be as wide as items[0].
            l_offset = r - items[0].getMeasuredWidth();
            for(int i = 0; i < itemCount; i++)
            {
                SquareIcon item = items[(-1 + itemCount) - i];
                item.layout(l_offset, y, l_offset + item.getMeasuredWidth(), y + item.getMeasuredHeight());
                l_offset = l_offset - (item.getMeasuredWidth() + itemGap);
            }
            
        }
        // Unused slots are collapsed so icons left over from a longer list are neither drawn nor
        // hit.
        for(int i = itemCount; i < 3; i++)
        {
            SquareIcon item = items[i];
            item.layout(0, 0, 0, 0);
        }

    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        for(int i = 0; i < itemCount; i++)
        {
            SquareIcon view = items[i];
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Width is 60dp for one icon plus one gap and icon width for each extra icon; e.g. at
        // density 2 with 80px icons and three items: 120 + 2 × (15 + 80) = 310.
        int width = DisplayUtils.dipToPx(getContext(), 60F) + (-1 + itemCount) * (itemGap + items[0].getMeasuredWidth());
        int height = DisplayUtils.dipToPx(getContext(), 66.5F);
        // The background is edgeInset wider than the view, so it still fills the visible area
        // while the content is scrolled by edgeInset.
        int edgedWidth = edgeInset + width;
        int edgedWidthMeas = MeasureSpec.makeMeasureSpec(edgedWidth, MeasureSpec.EXACTLY);
        int heightMeas = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        setMeasuredDimension(width, height);
        background.measure(edgedWidthMeas, heightMeas);
    }

    public final void anchorLeft(int y)
    {
        WindowManager.LayoutParams lp = getWindowParams();
        lp.x = 0;
        lp.y = y;
        touchable = false;
        // Scrolls so that only the rightmost 60dp of the content shows at the view's left side;
        // expand() ends at this same offset.
        scrollTo(edgeInset + getWidth() - DisplayUtils.dipToPx(getContext(), 60F), getScrollY());
        anchoredLeft = true;
        updateLayout(lp);
        requestLayout();
    }

    private void updateLayout(WindowManager.LayoutParams lp)
    {
        // Before attach or after a detach, the new params are not pushed to the window.
        if(attached)
            windowManager.updateViewLayout(container, lp);
    }

    public final void anchorRight(int y)
    {
        WindowManager.LayoutParams windowparams = getWindowParams();
        // x = screen width − 60dp + (itemCount − 1) × (gap + icon width); e.g. screen 1080,
        // density 2, three 80px icons: 1080 − 120 + 190 = 1150.
        windowparams.x = -DisplayUtils.dipToPx(getContext(), 60F) + desktop.getScreenWidth() + (-1 + itemCount) * (itemGap + items[0].getMeasuredWidth());
        windowparams.y = y;
        // A negative scroll of 60dp − width moves the content right, so only its leftmost 60dp
        // shows at the view's right side.
        scrollTo(-getMeasuredWidth() + DisplayUtils.dipToPx(getContext(), 60F), getScrollY());
        anchoredLeft = false;
        updateLayout(windowparams);
        requestLayout();
    }

    public final void collapse()
    {
        // Returns when touchable is already true, so a second call does not restart the slide.
        if(touchable)
            return;
        touchable = true;
        animating = true;
        if(stateListener != null)
            stateListener.onCollapsing();
        if(anchoredLeft)
        {
            // Jumps fully out of view first, so the slide always starts from hidden whatever the
            // current offset; it then runs 250 ms back to edgeInset, where the whole strip shows.
            scrollTo(edgeInset + getWidth(), getScrollY());
            scroller.startScroll(getScrollX(), getScrollY(), -getWidth(), getScrollY(), 250);
        } else
        {
            scrollTo(-getWidth(), getScrollY());
            // The mirror case: from −width the content slides right to offset 0.
            scroller.startScroll(getScrollX(), getScrollY(), getWidth(), getScrollY(), 250);
        }
        invalidate();
        desktop.cancelFade();
    }

    public final void expand()
    {
        if(!touchable)
            return;
        touchable = false;
        WindowManager.LayoutParams params = getWindowParams();
        // The window flags are replaced with a fixed value before the slide; makeOpaque later sets
        // them again from getWindowFlags.
        params.flags = 56;
        updateLayout(params);
        if(stateListener != null)
            stateListener.onExpanding();
        animating = true;
        if(anchoredLeft)
        {
            scrollTo(edgeInset, getScrollY());
            // Moves from edgeInset by width − 60dp, ending at the anchorLeft offset where only
            // 60dp of content shows.
            scroller.startScroll(getScrollX(), getScrollY(), -DisplayUtils.dipToPx(getContext(), 60F) + getWidth(), getScrollY(), 250);
        } else
        {
            scrollTo(0, getScrollY());
            // Moves from 0 to 60dp − width, the anchorRight offset.
            scroller.startScroll(getScrollX(), getScrollY(), -getWidth() + DisplayUtils.dipToPx(getContext(), 60F), getScrollY(), 250);
        }
        desktop.scheduleFade();
        invalidate();
    }

    public final void attach()
    {
        attached = true;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Both sizes are WRAP_CONTENT, so the window follows the size from onMeasure.
        params.width = -2;
        params.height = -2;
        params.x = 0;
        params.y = 100;
        // The window starts fully transparent, so clicks are ignored until makeOpaque sets alpha
        // to 1.
        params.alpha = 0.0F;
        ContactBubbles contactbubbles1 = this;
        contactbubbles1.scrollTo(edgeInset + contactbubbles1.getWidth(), getScrollY());
        params.type = 0x7d3;
        params.flags = getWindowFlags();
        params.gravity = 51;
        params.format = 1;
        container = new FrameLayout(getContext());
        container.addView(this, -2, -2);
        // Touches on the container reach onTouch, where an outside touch calls expand().
        container.setOnTouchListener(this);
        // Must come before the anchor calls below: getWindowParams reads the params that addView
        // has just set on the container.
        windowManager.addView(container, params);
        // Centres on the sprite's default y, moved up by 9.75dp; e.g. default y 400 at density 2
        // gives 400 − 39 / 2 = 380.5, cast to 380.
        int y = (int)((float)desktop.getDefaultY() + (float)DisplayUtils.dipToPx(getContext(), -19.5F) / 2.0F);
        touchable = false;
        // A default x of 0 picks the left anchor; any other value picks the right anchor.
        if(desktop.getDefaultX() == 0)
        {
            anchorLeft(y);
            return;
        } else
        {
            anchorRight(y);
            return;
        }
    }

    private android.view.WindowManager.LayoutParams getWindowParams()
    {
        // Throws NullPointerException if attach() has never run, because container is still null.
        return (android.view.WindowManager.LayoutParams)container.getLayoutParams();
    }

    public final void detach()
    {
        if(!attached)
            return;
        attached = false;
        // Unlike detachTemporarily, this removes the background and icons from the view and saves
        // no params.
        removeAllViews();
        windowManager.removeView(container);
    }

    public final void computeScroll()
    {
        // The framework calls this while drawing; each frame moves to the Scroller's current
        // position and invalidates to ask for the next frame.
        if(!scroller.isFinished() && scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
        // Fires the end callback once per run: touchable false means an expand just finished, true
        // means a collapse did; clearing animating stops later frames from firing it again.
        if(animating && scroller.isFinished())
        {
            if(!touchable)
            {
                if(stateListener != null)
                    stateListener.onExpanded();
            } else
            if(stateListener != null)
                stateListener.onCollapsed();
            animating = false;
        }
    }

    private int getWindowFlags()
    {
        int i;
        // Read by attach and makeOpaque, so the window flags follow the touchable state at those
        // moments.
        if(touchable)
            i = 262184;
        else
            i = 40;
        return i;
    }

    public final void makeTransparent()
    {
        if(!attached)
            return;
        WindowManager.LayoutParams windowparams = getWindowParams();
        windowparams.alpha = 0.0F;
        // With alpha 0, isFullyOpaque is false, so item clicks are ignored until makeOpaque.
        windowparams.flags = 24;
        updateLayout(windowparams);
    }

    public final void makeOpaque()
    {
        if(!attached)
            return;
        WindowManager.LayoutParams lp = getWindowParams();
        lp.alpha = 1.0F;
        lp.flags = getWindowFlags();
        windowManager.updateViewLayout(container, lp);
    }

    private void dimPanel()
    {
        WindowManager.LayoutParams params = getWindowParams();
        params.alpha = 0.5F;
        windowManager.updateViewLayout(container, params);
    }

    private boolean isFullyOpaque() {
        // An exact float test works because this class only ever assigns 0, 0.5 or 1 to the alpha.
        return getWindowParams().alpha == 1.0F;
    }

    // A touch outside the panel (ACTION_OUTSIDE) expands it.
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        boolean flag = false;
        if(motionevent.getAction() != 4) return false;
        expand();
        flag = true;
        return flag;
    }

    public final float getWindowAlpha()
    {
        return getWindowParams().alpha;
    }

    public final void setDimmed(float f)
    {
        WindowManager.LayoutParams params = getWindowParams();
        params.alpha = 0.5F;
        windowManager.updateViewLayout(container, params);
    }

    public final int getOffsetY()
    {
        // setItems reads this to keep the same vertical position when it anchors again.
        return getWindowParams().y;
    }

    public final boolean isAnchoredLeft()
    {
        return anchoredLeft;
    }

    public final void detachTemporarily()
    {
        if(!attached)
            return;
        attached = false;
        // Keeps the live params object, so reattach restores the position, alpha and flags as they
        // were.
        savedParams = getWindowParams();
        windowManager.removeView(container);
    }

    public final void reattach()
    {
        // Does nothing while still attached or when detachTemporarily never ran.
        if(!attached && savedParams != null)
        {
            attached = true;
            windowManager.addView(container, savedParams);
        }
    }

    /**
     * onExpanding and onCollapsing fire when a slide starts; onExpanded and onCollapsed fire from
     * computeScroll when it ends.
     */
    public static interface DragListener
    {

        public abstract void onCollapsing();

        public abstract void onCollapsed();

        public abstract void onExpanded();

        public abstract void onExpanding();

    }

    /**
     * Receives item clicks, which are passed on only while touchable is false and the window is
     * fully opaque.
     */
    public static interface ExpandListener {

        public abstract void onItemClick(View view);

        public abstract void onItemLongClick();

    }
}
