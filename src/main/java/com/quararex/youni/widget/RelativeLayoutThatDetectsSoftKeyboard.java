/*
 * Reports on every measure pass whether the soft keyboard seems open, by comparing the height this
 * layout is given with the screen height minus the status bar. The listener may be called
 * repeatedly with the same value.
 */
package com.quararex.youni.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 监测layout visibility变化
 */
public class RelativeLayoutThatDetectsSoftKeyboard extends RelativeLayout {
  public RelativeLayoutThatDetectsSoftKeyboard(Context context) {
    this(context, null);
  }

  public RelativeLayoutThatDetectsSoftKeyboard(final Context context,
      final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RelativeLayoutThatDetectsSoftKeyboard(final Context context,
      final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  private SoftKeyboardListener listener;

  public interface SoftKeyboardListener {
    void onKeyboardVisibilityChanged(final boolean isKeyboardVisible);
  }

  public final void setSoftKeyboardListener(
      final SoftKeyboardListener softKeyboardListener) {
    listener = softKeyboardListener;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec,
      final int heightMeasureSpec) {
    final int newHeight = MeasureSpec.getSize(heightMeasureSpec);
    // The context must be an Activity, since window and display data are read from it.
    final Activity activity = (Activity) getContext();
    final Rect rect = new Rect();
    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); // get status bar height
    final int statusBarHeight = rect.top;
    final int screenHeight = activity.getWindowManager().getDefaultDisplay()
        .getHeight(); // get screen height

    // calculate the height of soft keyboard
    final int softKeyboardHeight = screenHeight - statusBarHeight - newHeight;

    if (listener != null) {
      // Treats a gap of at least 80 dp as a keyboard: with screen 1920, status bar 60, layout 1000
      // and density 3, the gap is 860 against 240, so visible is reported.
      listener.onKeyboardVisibilityChanged(softKeyboardHeight >= (int) (80 * getResources()
          .getDisplayMetrics().density));
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw,
      final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

}
