/*
 * Shows a row of equal-width text tabs with a colored indicator line under the selected one, and
 * passes tab clicks to an ItemClickListener. Tabs are added with addItem; setSelectedItem moves
 * the indicator, which is created on its first call. The indicator is placed only at the left or
 * right edge, so the layout fits two tabs.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class SelectBar extends RelativeLayout {
  private LinearLayout container;
  private ItemClickListener itemClickListener;
  /**
   * -1 means nothing has been selected yet, so the first setSelectedItem call always runs.
   */
  private int selectedIndex = -1;
  private View indicator;
  private int dividerRight;
  private int barWidth;
  private int screenWidth;
  private float density;
  private int itemWidth;

  public SelectBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    container = new LinearLayout(getContext());
    container.setOrientation(LinearLayout.HORIZONTAL);
    addView(container, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    DisplayMetrics dm = getResources().getDisplayMetrics();
    screenWidth = dm.widthPixels;
    dividerRight = context.getResources().getDimensionPixelSize(R.dimen.wine_user_list_divider_line_right);
    barWidth = context.getResources().getDimensionPixelSize(R.dimen.wine_user_list_sharer_select_bar_width);
    density = dm.density;
  }

  public interface ItemClickListener {
    void onClick(int position);
  }

  /**
   * The weight of 1 with zero width splits the row equally among all tabs. Selected tabs are blue
   * and others grey; the click reports the position given here, not the child index.
   */
  public final void addItem(final String text, final int position, final boolean selected) {
    TextView item = new TextView(getContext());
    item.setTextSize(16);
    if (position == 0) {
      if (selected) {
        item.setTextColor(0xFF3898F2);
      } else {
        item.setTextColor(0xFFBBBBBB);
      }
      item.setGravity(Gravity.CENTER);
    } else {
      if (selected) {
        item.setTextColor(0xFF3898F2);
      } else {
        item.setTextColor(0xFFBBBBBB);
      }
      item.setGravity(Gravity.CENTER);
    }
    item.setText(text);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
    container.addView(item, params);
    item.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (itemClickListener != null) {
          itemClickListener.onClick(position);
        }
      }
    });
  }

  public final void setOnItemClickListener(ItemClickListener listener) {
    itemClickListener = listener;
  }

  /**
   * addItem must be called first, since the indicator width divides the screen width by the tab
   * count.
   */
  public final void setSelectedItem(int index) {
    if (selectedIndex != index) {
      if (selectedIndex >= 0) {
        for (int i = 0; i < 2; i++) {
          if (i == selectedIndex) {
            ((TextView) container.getChildAt(index)).setTextColor(0xFF3898F2);
          } else {
            ((TextView) container.getChildAt(selectedIndex)).setTextColor(0xFFBBBBBB);
          }
        }
      }
      selectedIndex = index;
      int left = selectedIndex;
      int width = barWidth;
      itemWidth = screenWidth / container.getChildCount();
      // The indicator is barWidth wide but never wider than one tab.
      if (width > itemWidth)
        width = itemWidth;
      if (indicator == null) {
        View v = new View(getContext());
        v.setBackgroundColor(0xFF3898F2);
        int h = (int) (3 * density);
        LayoutParams params2 = new LayoutParams(screenWidth, h);
        // Index 0 puts the indicator dividerRight from the left edge; any other index puts it
        // dividerRight from the right edge. With screen 1080, dividerRight 30 and width 200, index
        // 0 gives margins 30 and 850.
        if (left == 0) {
          params2.leftMargin = dividerRight;
          params2.rightMargin = screenWidth - dividerRight - width;
        } else {
          params2.leftMargin = screenWidth - dividerRight - width;
          params2.rightMargin = dividerRight;
        }
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        addView(v, params2);
        indicator = v;
      } else {
        RelativeLayout.LayoutParams oldLP = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        if (left == 0) {
          oldLP.leftMargin = dividerRight;
          oldLP.rightMargin = screenWidth - dividerRight - width;
        } else {
          oldLP.leftMargin = screenWidth - dividerRight - width;
          oldLP.rightMargin = dividerRight;
        }
        indicator.setLayoutParams(oldLP);
      }

    }
  }

  /**
   * Only positions 0 and 1 are changed; other values leave the tabs as they are.
   */
  public final void setItemText(int position, String text) {
    if (position >= 0)
      for (int i = 0; i < 2; i++) {
        if (i == position) {
          ((TextView) container.getChildAt(position)).setText(text);
        }
      }
  }
}
