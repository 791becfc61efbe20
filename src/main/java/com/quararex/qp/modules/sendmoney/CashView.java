/*
 * An ImageView that draws a cash note itself rather than through the superclass. bind picks an
 * image from a resource, the URL cache or an async load, or else shows an error image with a text
 * message. onMeasure sets the height from the image's aspect ratio plus the shadow padding. onDraw
 * layers the shadow, the scaled image, an optional click guide and no-fee badge, and then either
 * the centred message or the style's amount text and avatar badge.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quararex.qp.QpSdk;
import com.quararex.youni.R;

public class CashView extends ImageView {

    /**
     * 4dp each while a shadow is shown and 0 otherwise. The image is inset by these on every side.
     */
    private float paddingX;
    private float paddingY;

    private Bitmap image;

    private int imageWidth;

    private int imageHeight;

    /**
     * Non-null means the error image is shown with this text, and onDraw then skips the amount and
     * avatar.
     */
    private String message;

    private String amount;

    private Matrix matrix;

    private Paint paint;

    private CashStyle item;

    private TextPaint textPaint;

    private Rect textBounds;

    private NinePatch shadow;

    private Rect shadowRect;

    private Bitmap badge;

    private RectF clickGuideRect;

    private boolean showClickGuide;

    private RectF noFeeRect;

    private boolean noFeeHintDismissed;

    private float density;

    public CashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        matrix = new Matrix();
        // Converts the 4dp padding to pixels, and onDraw multiplies style coordinates by it.
        density = getContext().getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    }

    public final void bind(CashStyle item, String amount) {
        this.item = item;
        this.amount = amount;
        // Order of sources: a loadable resource first, then a cached URL bitmap, then an async
        // load behind a loading message, and finally a "lost" message when there is no URL.
        if (item.imageResId > 0) {
            Bitmap resBitmap = CashImageLoader.getInstance().getResourceBitmap(getContext(),
                    item.imageResId);
            if (resBitmap != null) {
                setImageBitmap(resBitmap);
                return;
            }
        }
        if (item.imageUrl != null) {
            Bitmap bitmap = CashImageLoader.getInstance().getCachedBitmap(item.imageUrl);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                showMessage(getResources().getString(R.string.qp_cash_loading));
                // The view itself is passed to the loader.
                CashImageLoader.getInstance().loadCashImage(getContext(), item.imageUrl, this);
            }
        } else {
            showMessage(getResources().getString(R.string.qp_cash_lost));
        }
    }

    public final void setShowClickGuide(boolean show) {
        showClickGuide = show;
    }

    public final CashStyle getItem() {
        return item;
    }

    public final void setAmount(String amount) {
        this.amount = amount;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // bm must be non-null. Clearing message lets onDraw draw the amount and avatar. super is
        // not called, so drawing stays in onDraw; the height follows the new image's ratio.
        image = bm;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        message = null;
        requestLayout();
        invalidate();
    }
    
    public final void setBadge(Bitmap bmp) {
        badge = bmp;
    }

    public final void showMessage(String msg) {
        // The error resource must decode, since its width and height are read at once. Unlike
        // setImageBitmap, this only invalidates, so the measured height is not recomputed here.
        image = CashImageLoader.getInstance().getResourceBitmap(getContext(), R.drawable.qp_cash_error);
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        message = msg;
        invalidate();
    }

    public final void resetWithMessage(String message) {
        // Clearing item and amount keeps onDraw from drawing any amount or badge if the message is
        // later cleared.
        amount = null;
        item = null;
        showMessage(message);
    }

    public final void showShadow() {
        Bitmap shadowBitmap = CashImageLoader.getInstance().getResourceBitmap(getContext(), R.drawable.qp_bg_money_shadow);
        if (shadowBitmap != null) {
            // The nine-patch chunk stretches the shadow to the whole view. shadowRect starts at
            // 0,0, and onDraw sets its right and bottom edges.
            shadow = new NinePatch(shadowBitmap, shadowBitmap.getNinePatchChunk(), null);
            if (shadow != null) {
                paddingX = 4 * density;
                paddingY = 4 * density;
                shadowRect = new Rect();
            }
        }
    }

    public final void hideShadow() {
        // Removing the padding lets the image fill the full width, and onMeasure uses the padding
        // on the next layout.
        if (shadow != null) {
            shadow = null;
            paddingX = 0;
            paddingY = 0;
            shadowRect = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int contentWidth = getMeasuredWidth();

        // 0.48 is used only before any image is set.
        float ratio = 0.48f;
        if(imageHeight > 0) {
            ratio = imageWidth *1.0f / imageHeight;
        }

        // Example: width 720px, padding 8px and a 700x350 image (ratio 2) give (720 - 16) / 2 + 16
        // = 368px.
        int h = (int) ((contentWidth - 2 * paddingX) / ratio + 2 * paddingY);

        setMeasuredDimension(contentWidth, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Maps the image width onto the width inside the padding. Example: (720 - 16) / 700 ≈
        // 1.006. image must already be set by bind or showMessage.
        float scale = getMeasuredWidth() - 2* paddingX;
        scale = scale * 1.0f / imageWidth;
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postTranslate(paddingX, paddingY);
        if (shadow != null) {
            shadowRect.right = getMeasuredWidth();
            shadowRect.bottom = getMeasuredHeight();
            shadow.draw(canvas, shadowRect);
        }
        canvas.drawBitmap(image, matrix, paint);

        if (showClickGuide) {
            // The decoded guide bitmap is shared through the loader cache under a fixed key and
            // decoded again if missing or recycled.
            Bitmap bitmap = CashImageLoader.getInstance().getCachedBitmapByKey("cash_hint_bp_key1");
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeResource(QpSdk.getResources(), R.drawable.qp_money_click_guide);
                CashImageLoader.getInstance().cacheBitmap("cash_hint_bp_key1", bitmap);
            }
            // The guide band across the bottom is computed on the first draw and then reused, so
            // it keeps the size measured at that time.
            if (clickGuideRect == null) {
                clickGuideRect = new RectF(paddingX,
                        getMeasuredHeight() - paddingY - bitmap.getHeight() * scale,
                        getMeasuredWidth() - paddingX, getMeasuredHeight() - paddingY);
            }
            canvas.drawBitmap(bitmap, null, clickGuideRect, paint);
        }

        // The badge is pinned to the top right inside the padding, scaled like the image. The
        // adapter dismisses it for cashId -1 items.
        if (!noFeeHintDismissed) {
            Bitmap bitmap = CashImageLoader.getInstance().getCachedBitmapByKey("cash_hint_bp_key2");
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qp_money_nofee);
                CashImageLoader.getInstance().cacheBitmap("cash_hint_bp_key2", bitmap);
            }
            if (noFeeRect == null) {
                noFeeRect = new RectF(getMeasuredWidth() - paddingX - bitmap.getWidth() * scale,
                        paddingY,
                        getMeasuredWidth() - paddingX, paddingY + bitmap.getHeight() * scale);
            }
            canvas.drawBitmap(bitmap, null, noFeeRect, paint);
        }

        // An empty message draws nothing over the error image. Text uses a default-size paint and
        // is centred, and the baseline is moved down by the text height.
        if (message != null ) {
            if (!"".equals(message)) {
                String text = message;
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                int x = 0, y = 0;
                Rect bounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), bounds);
                x = (getMeasuredWidth() - (bounds.right - bounds.left) ) >> 1;
                 y = (getMeasuredHeight() - (bounds.bottom - bounds.top) ) >> 1;
                canvas.drawText(text, x, y + bounds.bottom - bounds.top, paint);
            }
        } else if (item != null) {
            // s turns the style's positions and sizes into pixels for the current image scale.
            float s = scale * density;
            if (!TextUtils.isEmpty(amount)) {
                String amountText = "¥" + amount;
                float x = item.scaleMoneyX(s);
                float y = item.scaleMoneyY(s);
                textPaint.setColor(item.moneyTextColor);
                textPaint.setTextSize(item.scaleMoneyTextSize(s));
                textPaint.getTextBounds(amountText, 0, amountText.length(), textBounds);
                // Moves y down by the text height, so the style's y marks the top of the text.
                y = y + textBounds.bottom - textBounds.top;
                switch (item.moneyGravity) {
                    case 2: // center
                        x -= ((textBounds.right - textBounds.left) >> 1);
                        break;
                    case 1: // right
                        // For right gravity, x is the gap from the right edge. Example: width 720,
                        // x 100 and text width 200 give 720 - 300 = 420.
                        x = getMeasuredWidth() - (x + (textBounds.right - textBounds.left)) ;
                        break;
                }
                canvas.drawText(amountText, x + paddingX, y + paddingY, textPaint);
            }
            if (item.hasAvatar()) {
                Bitmap sprite = badge;
                if (sprite != null) {
                    // The avatar rect from the style is shifted by the padding, and nothing is
                    // drawn when the style returns no rect.
                    Rect bounds = item.getAvatarRect(s);
                    if (bounds != null) {
                        bounds.offset((int) paddingX, (int) paddingY);
                        canvas.drawBitmap(sprite, null, bounds, paint);
                    }
                }
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Any drawable that is not a BitmapDrawable, null included, clears the badge. super is not
        // called, so the ImageView drawable is never set.
        if (drawable != null && (drawable instanceof BitmapDrawable)) {
            badge = ((BitmapDrawable) drawable).getBitmap();
        } else {
            badge = null;
        }
        // cash images are set via setImageBitmap; a drawable set here becomes the badge
        invalidate();
    }

    public final void setNoFeeHintDismissed() {
        noFeeHintDismissed = true;
    }
}
