/*
 * Lays children out on a fixed grid of equal cells, sizing and placing each child from the cell
 * position and span in its LayoutParams. setupGrid must supply the cell counts and cell size
 * before measuring. onMeasure spreads the leftover space into gaps between cells, has each child's
 * LayoutParams compute its pixel size and origin, and measures the child to exactly that size.
 * onLayout only reuses those stored positions, so it depends on a measure pass having run first.
 * On each touch down the child under the finger is recorded in a TouchInfo that is stored as the
 * view's tag and read back through getTouchInfo.
 */
package com.quararex.youni.modules.plugin;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;

public class CellLayout extends ViewGroup {
    /**
     * Cell sizes are in pixels and counts are cells per axis; all are zero until setupGrid is
     * called.
     */
    private int cellHeight;
    private int cellWidth;
    private int countX;
    private int countY;
    /**
     * hitRect and touchInfo are reused on every touch down, so the same TouchInfo instance is
     * handed out each time and overwritten by the next down.
     */
    private final Rect hitRect;
    /**
     * Gaps between neighbouring cells, recomputed in onMeasure only when that axis has more than
     * one cell; otherwise they keep their earlier value.
     */
    private int heightGap;
    private final TouchInfo touchInfo;
    private int widthGap;

    @Override // android.view.ViewGroup
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        // Children inflated from XML get params read from their attributes, with both spans
        // starting at 1.
        return new LayoutParams(getContext(), attributeSet);
    }

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CellLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.hitRect = new Rect();
        this.touchInfo = new TouchInfo();
    }

    /**
     * Only stores the values and does not trigger a new measure, so they take effect on the next
     * measure pass.
     */
    public final void setupGrid(int countX, int countY, int cellWidth, int cellHeight) {
        this.countX = countX;
        this.countY = countY;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Mode 0 is MeasureSpec.UNSPECIFIED; the gaps are derived from the offered sizes, so both
        // must be bounded.
        if (widthMode == 0 || heightMode == 0) {
            throw new RuntimeException("CellLayout cannot have UNSPECIFIED dimensions");
        }
        int cellW = this.cellWidth;
        int cellH = this.cellHeight;
        int cellsX = this.countX;
        int cellsY = this.countY;
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int availableWidth = (widthSize - paddingLeft) - paddingRight;
        // Leftover space is split evenly between the cells: width 500 with 10 padding each side
        // and 4 cells of 100 leaves 80, giving a gap of 80 / 3 = 26 by integer division.
        int spareWidth = availableWidth - (cellsX * cellW);
        if (cellsX > 1) {
            this.widthGap = spareWidth / (cellsX - 1);
        } else {
            // A single column has no gap, so half the leftover is added to the left offset to
            // center it; the same is done for a single row below.
            paddingLeft += spareWidth / 2;
        }
        int availableHeight = (heightSize - paddingTop) - paddingBottom;
        int spareHeight = availableHeight - (cellsY * cellH);
        if (cellsY > 1) {
            this.heightGap = spareHeight / (cellsY - 1);
        } else {
            paddingTop += spareHeight / 2;
        }
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childAt = getChildAt(index);
            LayoutParams layoutParams = (LayoutParams) childAt.getLayoutParams();
            // computeBounds writes width, height, pixelX and pixelY into the child's params;
            // onLayout reads them back later.
            layoutParams.computeBounds(cellW, cellH, this.widthGap, this.heightGap, paddingLeft, paddingTop);
            if (layoutParams.needsId) {
                // The id packs the low byte of cellY into bits 0-7, of cellX into bits 8-15 and of
                // this view's id into bits 16-23: cellX 2, cellY 3 in a parent whose id ends in
                // byte 5 gives 0x050203. Clearing needsId means this runs once per addView.
                childAt.setId((layoutParams.cellY & 255) | ((layoutParams.cellX & 255) << 8) | ((getId() & 255) << 16));
                layoutParams.needsId = false;
            }
            // Every child gets exactly the size its cell span computed.
            childAt.measure(View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY));
        }
        // The layout always takes the full size it was offered.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childAt = getChildAt(index);
            // GONE children are still measured above but are not positioned.
            if (childAt.getVisibility() != View.GONE) {
                LayoutParams layoutParams = (LayoutParams) childAt.getLayoutParams();
                int childLeft = layoutParams.pixelX;
                int childTop = layoutParams.pixelY;
                // pixelX and pixelY already include padding, the centering offset and margins.
                childAt.layout(childLeft, childTop, layoutParams.width + childLeft, layoutParams.height + childTop);
                if (layoutParams.needsLayout) {
                    layoutParams.needsLayout = false;
                }
            }
        }
    }

    @Override // android.view.View
    public void cancelLongPress() {
        // Also cancels on each child so a pending long press on a child does not fire.
        super.cancelLongPress();
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            getChildAt(index).cancelLongPress();
        }
    }

    @Override // android.view.ViewGroup
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams);
    }

    @Override // android.view.ViewGroup
    public void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        ((LayoutParams) layoutParams).needsId = true;
        super.addView(view, index, layoutParams);
    }

    @Override // android.view.ViewGroup, android.view.ViewParent
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    @Override // android.view.View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override // android.view.ViewGroup
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Params of any other type are replaced through
        // generateLayoutParams(ViewGroup.LayoutParams), which keeps the size but places the child
        // at cell 0,0 with spans of 1.
        return layoutParams instanceof LayoutParams;
    }

    @Override // android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        TouchInfo touchInfo;
        switch (motionEvent.getAction()) {
            // Action 0 is ACTION_DOWN; other actions leave the recorded touch as it was.
            case 0:
                touchInfo = this.touchInfo;
                Rect rect = this.hitRect;
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                boolean found = false;
                // The scroll offset is added so the touch point matches the children's hit
                // rectangles, which are in this view's content coordinates.
                int scrollX = getScrollX() + x;
                int scrollY = getScrollY() + y;
                // Scanning from the last child down picks the one drawn on top when children
                // overlap; a child that is not visible still counts while it has an animation.
                int childCount = getChildCount() - 1;
                while (true) {
                    if (childCount >= 0) {
                        View childAt = getChildAt(childCount);
                        if (childAt.getVisibility() == View.VISIBLE || childAt.getAnimation() != null) {
                            childAt.getHitRect(rect);
                            if (rect.contains(scrollX, scrollY)) {
                                touchInfo.view = childAt;
                                found = true;
                                break;
                            }
                        }
                        childCount--;
                    } else {
                        break;
                    }
                }
                if (!found) {
                    touchInfo.view = null;
                }
                // Stored as the tag so getTouchInfo sees the child under the last touch down, or
                // null if none was hit.
                setTag(touchInfo);
                // Never intercepts, so the gesture still reaches the children.
                return false;
            default:
                return false;
        }
    }

    public final TouchInfo getTouchInfo() {
        // Returns null before any touch down has set the tag.
        return (TouchInfo) super.getTag();
    }

    /**
     * Implements ContextMenuInfo so it can be passed wherever context menu info is expected.
     */
    public static final class TouchInfo implements ContextMenu.ContextMenuInfo {
        public View view;
    }

    /**
     * Cell position and span are in grid units; pixelX, pixelY, width and height are filled in by
     * computeBounds.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        @ViewDebug.ExportedProperty
        public int cellHSpan;
        @ViewDebug.ExportedProperty
        public int cellVSpan;
        @ViewDebug.ExportedProperty
        public int cellX;
        @ViewDebug.ExportedProperty
        public int cellY;
        /**
         * needsId is set by addView and cleared once onMeasure assigns the id; needsLayout is only
         * cleared in onLayout.
         */
        boolean needsId;
        boolean needsLayout;
        @ViewDebug.ExportedProperty
        int pixelX;
        @ViewDebug.ExportedProperty
        int pixelY;

        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            this.cellHSpan = 1;
            this.cellVSpan = 1;
        }

        public LayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
            this.cellHSpan = 1;
            this.cellVSpan = 1;
        }

        public LayoutParams(int cellX, int cellY, int hSpan, int vSpan) {
            // -1 is MATCH_PARENT for both; computeBounds overwrites them during measure.
            super(-1, -1);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = 1;
            this.cellVSpan = 1;
        }

        public final void computeBounds(int cellWidth, int cellHeight, int widthGap, int heightGap, int leftOffset, int topOffset) {
            int hSpan = this.cellHSpan;
            int vSpan = this.cellVSpan;
            int x = this.cellX;
            int y = this.cellY;
            // A span covers the gaps between its cells, minus margins: cellWidth 100, gap 10 and
            // span 2 with no margins gives 210.
            this.width = ((hSpan * cellWidth) + ((hSpan - 1) * widthGap)) - (this.leftMargin + this.rightMargin);
            this.height = ((vSpan * cellHeight) + ((vSpan - 1) * heightGap)) - (this.topMargin + this.bottomMargin);
            // cellX 3 with cellWidth 100 and gap 10 starts 330 past the left offset, plus
            // leftMargin.
            this.pixelX = (cellWidth + widthGap) * x + leftOffset + this.leftMargin;
            this.pixelY = ((cellHeight + heightGap) * y) + topOffset + this.topMargin;
        }
    }
}
