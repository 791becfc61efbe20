/*
 * Lays out a contact portrait with three action targets (reply, read and delete), each with a glow
 * image, plus three BlinkDots strips whose end callbacks make the matching target flash. The child
 * order is fixed: inflateViews adds portrait, reply, read and trash as children 0 to 3, then
 * initDots adds the dots, and the getChildAt indexes throughout rely on every constructor calling
 * those two in that order. onLayout places the pieces from the measured sizes, the gap setters and
 * the state offset that moves the reply bar. The public methods switch the targets between a
 * dimmed resting look, full highlight and hidden, and show or hide each glow with a 300 ms fade.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;

public class MessageBubbleOperationContainer
extends ViewGroup
{
    private AnimationDrawable deleteAnim;
    private ImageView imageDelete;
    private ImageView imageRead;
    private ImageView imageReply;
    private ImageView lightRead;
    private ImageView lightReply;
    private ImageView lightTrash;
    private BlinkDots readDots;
    private OperationRelativeLayout readRoot;
    private BlinkDots replyDots;
    private OperationRelativeLayout replyRoot;
    private OperationRelativeLayout trashRoot;
    private BlinkDots trashDots;
    /**
     * Vertical offset in pixels for the bottom of the reply bar, relative to the read bar's
     * height; setState lays out again only when it changes.
     */
    private int state;
    /**
     * The gap setters below do not request a layout, so a new value only takes effect on the next
     * layout pass.
     */
    private int topGap;
    private int bottomGap;
    private int middleGap;
    private int leftGap;
    /**
     * When true, dispatchDraw covers the children with a dark overlay; clearDim resets it.
     */
    private boolean dimmed;
    private Paint overlayPaint;

    private void initDots()
    {
        replyDots = new BlinkDots(getContext(), 0, true);
        trashDots = new BlinkDots(getContext(), 1, false);
        readDots = new BlinkDots(getContext(), 0, false);
        LayoutParams replyLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams trashLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams readLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(replyDots, replyLp);
        addView(trashDots, trashLp);
        addView(readDots, readLp);
        // When a dots run ends, its target flashes; the anonymous classes reach the fields through
        // the enclosing instance.
        replyDots.setEndCallback(new Runnable()
        {
            public final void run()
            {
                MessageBubbleOperationContainer.this.replyRoot.flash();
            }
        });
        trashDots.setEndCallback(new Runnable()
        {
            public final void run()
            {
                MessageBubbleOperationContainer.this.trashRoot.flash();
            }
        });
        readDots.setEndCallback(new Runnable()
        {
            public final void run()
            {
                MessageBubbleOperationContainer.this.readRoot.flash();
            }
        });
    }

    public MessageBubbleOperationContainer(Context context)
    {
        super(context);
        // inflateViews must run before initDots so the portrait and targets take indexes 0 to 3.
        inflateViews();
        initDots();
    }

    public MessageBubbleOperationContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateViews();
        initDots();
    }

    public MessageBubbleOperationContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflateViews();
        initDots();
    }

    private void inflateViews()
    {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so each view gets this group's layout params but is
        // added explicitly below, where the order of addView fixes the indexes.
        View portrait = inflater.inflate(R.layout.layout_bubble_portrait_container, this, false);
        View reply = inflater.inflate(R.layout.layout_bubble_reply, this, false);
        View read = inflater.inflate(R.layout.layout_bubble_read, this, false);
        View trash = inflater.inflate(R.layout.layout_bubble_delete, this, false);
        lightTrash = ((ImageView)trash.findViewById(R.id.light_trash));
        imageDelete = ((ImageView)trash.findViewById(R.id.image_delete));
        lightRead = ((ImageView)read.findViewById(R.id.light_read));
        imageRead = ((ImageView)read.findViewById(R.id.image_read));
        lightReply = ((ImageView)reply.findViewById(R.id.light_reply));
        imageReply = ((ImageView)reply.findViewById(R.id.image_reply));
        replyRoot = ((OperationRelativeLayout)reply.findViewById(R.id.root_reply));
        trashRoot = ((OperationRelativeLayout)trash.findViewById(R.id.trash_image_root));
        readRoot = ((OperationRelativeLayout)read.findViewById(R.id.root_read));
        // One AnimationDrawable loaded once and reused by every playDeleteAnimation call.
        deleteAnim = ((AnimationDrawable)getResources().getDrawable(R.drawable.delete_anim));
        addView(portrait);
        addView(reply);
        addView(read);
        addView(trash);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Converts the bounds to local coordinates: r and b become width and height, and l and t
        // become 0.
        r -= l;
        b -= t;
        l = 0;
        t = 0;
        View portrait = getChildAt(0);
        // Portrait sits in the bottom-left corner.
        portrait.layout(l, t + (getMeasuredHeight() - portrait.getMeasuredHeight()), l + portrait.getMeasuredWidth(), t + (getMeasuredHeight() - portrait.getMeasuredHeight()) + portrait.getMeasuredHeight());
        View read = getChildAt(2);
        // Read bar spans the full width along the bottom.
        read.layout(0, b - read.getMeasuredHeight(), r, b);
        int readDotsWidth = readDots.getMeasuredWidth();
        // Read dots are centred horizontally, running from topGap + middleGap down to 22dp below
        // the top of the read bar.
        readDots.layout(l + (getMeasuredWidth() - readDotsWidth) / 2, t + (topGap + middleGap), l + (readDotsWidth + (getMeasuredWidth() - readDotsWidth) / 2), b - read.getMeasuredHeight() + DisplayUtils.dipToPx(getContext(), 22.0F));
        View trash = getChildAt(3);
        // Trash sits in the bottom-right corner.
        trash.layout(r - trash.getMeasuredWidth(), t + (getMeasuredHeight() - trash.getMeasuredHeight()), r, t + (getMeasuredHeight() - trash.getMeasuredHeight()) + trash.getMeasuredHeight());
        int trashDotsHeight = trashDots.getMeasuredHeight();
        // Trash dots run from leftGap to 40dp short of the right edge, starting 40dp above topGap
        // + middleGap.
        trashDots.layout(leftGap, topGap + middleGap - DisplayUtils.dipToPx(getContext(), 40.0F), r - DisplayUtils.dipToPx(getContext(), 40.0F), trashDotsHeight + (topGap + middleGap - DisplayUtils.dipToPx(getContext(), 40.0F)));
        View reply = getChildAt(1);
        // The reply bar's bottom is at state + read height; e.g. state 100, read height 60, reply
        // height 50 place it from 110 to 160.
        reply.layout(0, t + (state + getChildAt(2).getMeasuredHeight() - reply.getMeasuredHeight()), r, t + (state + getChildAt(2).getMeasuredHeight()));
        int replyDotsWidth = replyDots.getMeasuredWidth();
        // Reply dots are centred, running from 23dp above the reply bar's bottom to bottomGap +
        // middleGap.
        replyDots.layout(l + (getMeasuredWidth() - replyDotsWidth) / 2, t + (state + getChildAt(2).getMeasuredHeight() - DisplayUtils.dipToPx(getContext(), 23.0F)), l + (replyDotsWidth + (getMeasuredWidth() - replyDotsWidth) / 2), t + (bottomGap + middleGap));
    }

    public final void setState(int state)
    {
        if(this.state != state)
        {
            this.state = state;
            requestLayout();
        }
    }

    public final void setMiddleGap(int spaceMiddle)
    {
        middleGap = spaceMiddle;
    }

    public final void setBottomGap(int spaceBottom)
    {
        bottomGap = spaceBottom;
    }

    public final void setTopGap(int spaceTop)
    {
        topGap = spaceTop;
    }

    public final void setLeftGap(int spaceLeft)
    {
        leftGap = spaceLeft;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The group takes its size from the specs; the children are then measured with the same
        // specs, and onLayout uses those measured sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    // Height above the "read" bar at the bottom.
    public final int getTopAreaHeight()
    {
        return getMeasuredHeight() - getChildAt(2).getMeasuredHeight();
    }

    public final boolean showTrashLight()
    {
        // The light methods return true only when they actually started a fade, and false when the
        // glow was already in that state.
        return fadeIn(lightTrash);
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Each time the view is attached, the targets are set to 0.6 alpha and all dots start
        // again.
        replyRoot.dimImmediately();
        trashRoot.dimImmediately();
        readRoot.dimImmediately();
        readDots.show();
        replyDots.show();
        trashDots.show();
    }

    public final boolean hideTrashLight()
    {
        return fadeOut(lightTrash);
    }

    public final void playDeleteAnimation()
    {
        imageDelete.setImageDrawable(deleteAnim);
        // Stopping first makes start() run from the first frame even if the animation was already
        // running.
        deleteAnim.stop();
        deleteAnim.start();
        invalidate();
    }

    public final boolean showReadLight()
    {
        return fadeIn(lightRead);
    }

    public final boolean hideReadLight()
    {
        return fadeOut(lightRead);
    }

    public final boolean showReplyLight()
    {
        return fadeIn(lightReply);
    }

    public final boolean hideReplyLight()
    {
        return fadeOut(lightReply);
    }

    private boolean fadeIn(View view)
    {
        boolean flag = true;
        View view1 = view;
        // Returns false without animating when the view is already visible.
        if(view1.getVisibility() != View.VISIBLE)
        {
            Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            animation.setDuration(300L);
            view1.setAnimation(animation);
            view1.setVisibility(View.VISIBLE);
        } else
        {
            flag = false;
        }
        return flag;
    }

    private boolean fadeOut(View view)
    {
        Object obj = view;
        boolean flag;
        // Only INVISIBLE counts as hidden; a GONE view is still faded out and then set INVISIBLE.
        if(((View) (obj)).getVisibility() == View.INVISIBLE)
        {
            flag = false;
        } else
        {
            obj = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            ((Animation) (obj)).setDuration(300L);
            view.setAnimation(((Animation) (obj)));
            view.setVisibility(View.INVISIBLE);
            flag = true;
        }
        return flag;
    }

    public final void highlightOperations()
    {
        // Dots stop while all three targets become visible and fade from 0.6 to full alpha.
        replyDots.hide();
        trashDots.hide();
        readDots.hide();
        View view = getChildAt(1);
        view.setVisibility(View.VISIBLE);
        view = getChildAt(2);
        view.setVisibility(View.VISIBLE);
        view = getChildAt(3);
        view.setVisibility(View.VISIBLE);
        trashRoot.fadeToFull();
        readRoot.fadeToFull();
        replyRoot.fadeToFull();
    }

    public final void dimRead()
    {
        readRoot.fadeToDim();
    }

    public final void dimReply()
    {
        replyRoot.fadeToDim();
    }

    public final void dimTrash()
    {
        trashRoot.fadeToDim();
    }

    public final void resetOperations()
    {
        // Trash may have been hidden, so it is made visible before the targets fade back to dim
        // and the dots restart.
        if(trashRoot.getVisibility() != View.VISIBLE)
            trashRoot.setVisibility(View.VISIBLE);
        trashRoot.fadeToDim();
        readRoot.fadeToDim();
        replyRoot.fadeToDim();
        replyDots.show();
        trashDots.show();
        readDots.show();
    }

    public final void hideOperations()
    {
        replyDots.hide();
        trashDots.hide();
        readDots.hide();
        // After stopping, the dots and children 1 to 3 are set INVISIBLE; in setChildVisibility, 4
        // and 0 are View.INVISIBLE and View.VISIBLE.
        replyDots.setVisibility(View.INVISIBLE);
        trashDots.setVisibility(View.INVISIBLE);
        readDots.setVisibility(View.INVISIBLE);
        setChildVisibility(1, 4);
        setChildVisibility(2, 4);
        setChildVisibility(3, 4);
    }

    private void setChildVisibility(int index, int visibility)
    {
        View view = getChildAt(index);
        // An index past the last child is skipped instead of failing.
        if(view != null)
            view.setVisibility(visibility);
    }

    public final void showOperations()
    {
        // Visibility is restored before show(), so the dots are on screen when they start.
        replyDots.setVisibility(View.VISIBLE);
        trashDots.setVisibility(View.VISIBLE);
        readDots.setVisibility(View.VISIBLE);
        setChildVisibility(1, 0);
        setChildVisibility(2, 0);
        setChildVisibility(3, 0);
        replyDots.show();
        trashDots.show();
        readDots.show();
    }

    public final ImageView getPortraitImage()
    {
        // Looks the id up inside the portrait child on every call.
        return (ImageView)getChildAt(0).findViewById(R.id.image_portrait);
    }

    public final TextView getUnreadText()
    {
        return (TextView)getChildAt(0).findViewById(R.id.text_unread);
    }

    public final View getReadView()
    {
        return getChildAt(2);
    }

    public final View getTrashView()
    {
        return getChildAt(3);
    }

    public final View getReplyView()
    {
        return getChildAt(1);
    }

    public final void resetLights()
    {
        // Each glow's animation is cleared before it is hidden, so a running fade cannot leave it
        // showing.
        lightRead.clearAnimation();
        lightRead.setVisibility(View.INVISIBLE);
        lightReply.clearAnimation();
        lightReply.setVisibility(View.INVISIBLE);
        lightTrash.clearAnimation();
        lightTrash.setVisibility(View.INVISIBLE);
        // Icons go back to their normal images, which also replaces the delete animation, and the
        // text sizes changed by enlarge are restored.
        imageDelete.setImageResource(R.drawable.trash_normal);
        imageReply.setImageResource(R.drawable.reply_normal);
        imageRead.setImageResource(R.drawable.read_normal);
        replyRoot.resetTextSize();
        readRoot.resetTextSize();
        trashRoot.resetTextSize();
    }

    protected void dispatchDraw(Canvas canvas)
    {
        // The overlay is drawn after the children, so it covers them; the translucent black paint
        // is created on first use.
        super.dispatchDraw(canvas);
        if(dimmed)
        {
            if(overlayPaint == null)
            {
                overlayPaint = new Paint();
                overlayPaint.setColor(0x8f000000);
            }
            canvas.drawRect(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), overlayPaint);
        }
    }

    public final void clearDim()
    {
        dimmed = false;
        invalidate();
    }

    public final void clearLightImages()
    {
        lightTrash.setImageBitmap(null);
        lightReply.setImageBitmap(null);
        lightRead.setImageBitmap(null);
    }

}
