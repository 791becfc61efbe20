/*
 * An image view that sizes its height from its width. It is square by default and shorter for wide
 * images, with the width-to-height ratio capped at maxAspectRatio, and content is center-cropped.
 * On detach it clears its tag and shows a null bitmap.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quararex.youni.wine.imageloader.TwoResolutionLazyLoadImageView;

/**
 * 正方形图片控件
 * 
 */
public class SquareImageView extends TwoResolutionLazyLoadImageView {
  @SuppressWarnings("unused")
  private static final String TAG = SquareImageView.class.getSimpleName();

  /**
   * Width/height ratio of the image; values of 1 or less, including the default 0, keep the view
   * square.
   */
  private double aspectRatio;

  private double maxAspectRatio = 3.0;

  public SquareImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ImageView.ScaleType.CENTER_CROP);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int width = MeasureSpec.getSize(widthMeasureSpec);

    int newHeight = width;

    if (aspectRatio > 1.0) {
      // 横向图片
      // View的宽高比不超过maxAspectRatio
      double viewRatio = aspectRatio;
      if (viewRatio > maxAspectRatio) {
        viewRatio = maxAspectRatio;
      }
      // 未到限制时保持原图宽高比例，到限制后使用maxAspectRatio
      newHeight = (int) (width / viewRatio);
    }

    super.onMeasure(widthMeasureSpec,
        MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // The view is reset to empty when it leaves the window, so it holds no tag or image if it is
    // reattached.
    setTag(null);
    showBitmap((Bitmap) null, (String) null);
  }
}
