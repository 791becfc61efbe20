package com.quararex.youni.wine.modules.guide.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout which can be checked
 * 
 */
public class GuideGenderCheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * Listener interface for receiving checked state change events.
     * 
     */
    public interface CheckedStateListener {
    }

    /**
     * Merged into the drawable state while checked, so selectors with state_checked pick their
     * checked item.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /** Checked state. */
    private boolean checked;

    /** Checked state listener. */
    private CheckedStateListener listener;

    /**
     * Constructor.
     * 
     * @param context The context
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public GuideGenderCheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, taps would not reach performClick and the layout could never become
        // checked.
        setClickable(true);
    }

    /**
     * Checks if the layout is checked.
     * 
     * @return True if checked
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes the check state of this view.
     * 
     * @param checked true to check the button, false to uncheck it
     */
    public void setChecked(boolean checked) {
        this.checked = checked;

        // Re-queries onCreateDrawableState so the background follows the new flag.
        refreshDrawableState();
        if (listener != null) {
            // the listener interface has no callback methods yet
        }
    }

    /**
     * Inverts the check state of the button.
     */
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // XXX Toggle first?
        if (isChecked()) {
            // A click on a checked layout does nothing, so clicks can check it but never clear it,
            // and no click listener fires.
            return true;
        } else {
            toggle();
            return super.performClick();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot because mergeDrawableStates needs room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
