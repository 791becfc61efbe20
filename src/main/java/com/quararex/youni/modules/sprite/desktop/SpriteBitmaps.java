/*
 * Builds the bitmaps the desktop sprite draws: a photo clipped to a circle with a shadow drawable
 * laid over it, and a single character centred either on a transparent square in large or small
 * size, or on a circle background drawable. Each method allocates new ARGB_8888 bitmaps that the
 * caller then owns. Intermediate bitmaps and decoded resources that are not returned are recycled
 * before the method returns. The text methods measure only the first character and centre it from
 * those bounds, so a longer string is drawn starting from that spot.
 */
package com.quararex.youni.modules.sprite.desktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.quararex.youni.R;

/**
 * 内部处理用的Bitmaps
 *
 */
public final class SpriteBitmaps {
    static Paint paint;
    
    static {
        paint = new Paint();
        paint.setFilterBitmap(false);
    }
    
    /**
     * 精灵带阴影效果
     */
    public static Bitmap addCircleShadow(Context context, Bitmap bitmap) {
        Bitmap shadow = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.circle_shadow);
        // The output takes the shadow drawable's size, so the result's size is set by the resource
        // and not by the photo passed in.
        Bitmap result = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(),
                Bitmap.Config.ARGB_8888);
        Bitmap roundBitmap = roundBitmap(bitmap);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        
        // 缩放头像到result的尺寸
        float scale = 1f * result.getWidth() / roundBitmap.getWidth();
        // The scale comes from widths only and is applied to both axes, keeping the photo's aspect
        // ratio; e.g. a 120 px wide shadow and a 60 px photo give scale 2.
        matrix.setScale(scale, scale);
        canvas.drawBitmap(roundBitmap, matrix, paint);
        // 画阴影
        canvas.drawBitmap(shadow, 0, 0, paint);
        // Only the intermediate circle and the decoded shadow are recycled; the caller's bitmap is
        // left untouched.
        roundBitmap.recycle();
        shadow.recycle();
        return result;
    }
    

    /**
     * 外圆形头像制作
     */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        Bitmap output = null;
        // A null or already recycled input yields null instead of a bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            final int width = bitmap.getWidth(), height = bitmap.getHeight();
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mask);
            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(0xffffcc44);
            // The oval is two pixels smaller than the bitmap and is drawn at offset (1,1), so it
            // is inset one pixel on every side; a 100x100 photo gets a circle spanning 1 to 99.
            final RectF circle = new RectF(0, 0, width - 2, height - 2);
            maskCanvas.drawOval(circle, maskPaint);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(false);
            canvas.drawBitmap(mask, 1f, 1f, paint);
            // SRC_IN keeps source pixels only where the destination, here the oval, has alpha, so
            // the photo's corners outside the circle become transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // Clears the transfer mode on this local paint once the clipped photo has been drawn.
            paint.setXfermode(null);
            mask.recycle();
        }
        return output;
    }

    
    /**
     * 制作大号精灵文字位图
     * @param name 单个汉字或英文，数字
     */
    public static Bitmap createLargeTextBitmap(Context context, String name) {
        // A null or empty name returns null rather than a blank bitmap.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        int TEXT_LENGTH = DisplayUtils.toPixels(context, 88.5f);
       
        Bitmap bmp = Bitmap.createBitmap(TEXT_LENGTH, TEXT_LENGTH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0x99000000);
        textPaint.setShadowLayer(1, 1, 1, 0xffffffff);
       
        int TEXT_SIZE = DisplayUtils.toPixels(context, 48);
        textPaint.setTextSize(TEXT_SIZE);

        String text = name;
        Rect padding = new Rect();
        // Only the first character's bounds are measured, so centring is exact for one-character
        // names only.
        textPaint.getTextBounds(text, 0, 1, padding);
        // Width uses bounds.right rather than right minus left, so the glyph's left bearing is
        // counted in the centring.
        int textWidth = padding.right;
        int textHeight = padding.bottom - padding.top;
        int baseX = (TEXT_LENGTH - textWidth) / 2;
        // bounds.top is negative (above the baseline), so subtracting it puts the glyph's top at
        // the centred offset; side 100, top -30, bottom 5 gives height 35 and baseY 32 + 30 = 62.
        int baseY = (TEXT_LENGTH - textHeight) / 2 - padding.top;
        canvas.drawText(text, baseX, baseY, textPaint);
        
        return bmp;
    }
    
    /**
     * 制作小号精灵文字位图
     * @param name 单个汉字或英文，数字
     */
    public static Bitmap createSmallTextBitmap(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Same centring as the large version, with a smaller square and text size and lighter
        // colours.
        int TEXT_LENGTH = DisplayUtils.toPixels(context, 48);
        int TEXT_SIZE = DisplayUtils.toPixels(context, 26.5f);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0xffe4e4e4);
        textPaint.setShadowLayer(1, 1, 1, 0xff040000);
        textPaint.setTextSize(TEXT_SIZE);
        
        Bitmap bmp = Bitmap.createBitmap(TEXT_LENGTH, TEXT_LENGTH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Rect padding = new Rect();
        textPaint.getTextBounds(name, 0, 1, padding);
        int textWidth = padding.right;
        int textHeight = padding.bottom - padding.top;
        int baseX = (TEXT_LENGTH - textWidth) / 2;
        int baseY = (TEXT_LENGTH - textHeight) / 2 - padding.top;
        canvas.drawText(name, baseX, baseY, textPaint);
        return bmp;
    }
    
    /**
     * 创建圆背景
     */
    public static Bitmap createTextBackgroundBitmap(Context context, String name) {
        Bitmap res = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.circle_text_bg);
        // With an empty name the decoded drawable itself is returned and nothing is drawn on it.
        Bitmap result = res;
        
        if (!TextUtils.isEmpty(name)) {
            // A new mutable copy is needed because a Canvas cannot draw onto the immutable bitmap
            // BitmapFactory.decodeResource returns.
            result = Bitmap.createBitmap(res.getWidth(), res.getHeight(),
                    Bitmap.Config.ARGB_8888);
    
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            canvas.drawBitmap(res, 0, 0, paint);
            
            // text
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(0xffe4e4e4);
            textPaint.setShadowLayer(1, 1, 1, 0xff040000);
            int textSize = DisplayUtils.toPixels(context, 26.5f);
            textPaint.setTextSize(textSize);

            Rect padding = new Rect();
            textPaint.getTextBounds(name, 0, 1, padding);
            int textWidth = padding.right;
            int textHeight = padding.bottom - padding.top;
            int baseX = (res.getWidth() - textWidth) / 2;
            int baseY = (res.getHeight() - textHeight) / 2 - padding.top;
            canvas.drawText(name, baseX, baseY, textPaint);
            
            // The decoded resource is recycled only on this path, since the copy is what gets
            // returned.
            res.recycle();
        }
        return result;
    }

}
