/*
 * Shows a bottom menu as a fragment laid over the activity. A dimmed full-screen backdrop holds a
 * vertical list, built in code from the labels given to newInstance, and a final cancel row. show
 * adds the fragment to the back stack, onCreate reads the labels, onCreateView builds the views,
 * and onResume slides the menu up. Taps, the back key and cancel all go through dismiss, which
 * slides the menu down and, when that animation ends, pops the back stack and reports the tapped
 * row. The clickedId and dismissing fields carry state from the tap through the animation to the
 * final callback.
 */
package com.quararex.youni.wine.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class ActionSheet extends Fragment implements android.view.View.OnClickListener
{
    public static interface Listener
    {
    }

    public static interface ActionSheetListener
    {

        /**
         * Gets the zero-based index into the labels array, after the exit animation; it is not
         * called for the cancel row or a backdrop tap.
         */
        public abstract void onClick(ActionSheet actionsheet, int i);
    }

    public static interface DismissCallback
    {

        /**
         * Called by cancel and handleKeyDown right after dismiss starts, not by item taps or
         * backdrop taps.
         */
        public abstract void onCancel();
    }


    public ActionSheet()
    {
        // -1 means no row was tapped; the cancel row also has id -1, so neither it nor the
        // backdrop reaches the item listener.
        clickedId = -1;
    }

    public static ActionSheet newInstance(CharSequence acharsequence[], ActionSheetListener actionsheetlistener, DismissCallback dismisscallback)
    {
        ActionSheet actionsheet = new ActionSheet();
        Bundle bundle = new Bundle();
        // The labels travel in the arguments bundle and are read back in onCreate, while both
        // listeners are kept only in the fields set below.
        bundle.putCharSequenceArray("menus", acharsequence);
        actionsheet.setArguments(bundle);
        actionsheet.itemClickListener = actionsheetlistener;
        actionsheet.cancelListener = dismisscallback;
        return actionsheet;
    }

    public final void show(FragmentManager fragmentmanager)
    {
        if (!isAdded())
            try
            {
                // The fragment is added under its class name as tag, and addToBackStack lets
                // dismiss remove it with popBackStack; any exception from the transaction is
                // caught and dropped, so show returns normally even when the sheet does not
                // appear.
                fragmentmanager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, 0, 0, android.R.anim.fade_out).add(16908290, this, ActionSheet.class.getName()).addToBackStack(null).commit();
            }
            catch (Exception _ex) { }
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Needs arguments holding the "menus" key, as newInstance sets; createMenuView reads this
        // array later, from onCreateView.
        menuItems = getArguments().getCharSequenceArray("menus");
        dismissing = false;
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        RelativeLayout relativelayout = new RelativeLayout(getActivity());
        // A tap on the backdrop dismisses without recording a row.
        relativelayout.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                dismiss();
            }
        });
        relativelayout.setBackgroundColor(0x80000000);
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.addRule(12);
        Resources resources = getResources();
        // Loaded before createMenuView, which uses it as the last row's label.
        cancelText = resources.getString(R.string.action_sheet_cancel);
        relativelayout.addView(createMenuView(), layoutparams);
        return relativelayout;
    }

    public void onResume()
    {
        super.onResume();
        View view = getView().findViewById(1000);
        // The menu is created INVISIBLE, so only the first resume animates; later resumes find it
        // visible and skip this.
        if (view.getVisibility() != View.VISIBLE)
        {
            // Y runs from 1.0 to 0.0 of the menu's own height, so it starts one full height below
            // its place and slides up over 250 ms.
            TranslateAnimation translateanimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            translateanimation.setDuration(250L);
            translateanimation.setInterpolator(getActivity(), android.R.anim.decelerate_interpolator);
            view.setAnimation(translateanimation);
            view.setVisibility(View.VISIBLE);
        }
    }

    private View createMenuView()
    {
        FragmentActivity fragmentactivity = getActivity();
        LinearLayout linearlayout = new LinearLayout(fragmentactivity);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        linearlayout.setBackgroundColor(-1);
        linearlayout.setVisibility(View.INVISIBLE);
        // the menu container is found again by this id to slide it in and out
        linearlayout.setId(1000);
        View view = new View(fragmentactivity);
        view.setBackgroundColor(-13068046);
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(fragmentactivity, 2.5F));
        linearlayout.addView(view, layoutparams);
        // Each row's view id is its array index, so onClick can report that index directly; a
        // divider inset 30 dp on each side follows every row.
        for (int i = 0; i < menuItems.length; i++)
        {
            TextView textview = addMenuItem(fragmentactivity, linearlayout, menuItems[i], -13816531);
            textview.setId(i);
            textview.setOnClickListener(this);
            View view1 = new View(fragmentactivity);
            view1.setBackgroundColor(-2763307);
            // 0.67 dp at density 3 gives (int)(2.01 + 0.5) = 2 px, and at density 1 gives 1 px.
            int j = dpToPx(fragmentactivity, 0.67F);
            android.widget.LinearLayout.LayoutParams layoutparams1 = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, j);
            layoutparams1.leftMargin = layoutparams1.rightMargin = dpToPx(fragmentactivity, 30F);
            linearlayout.addView(view1, layoutparams1);
        }

        TextView textview1 = addMenuItem(fragmentactivity, linearlayout, cancelText, -563372);
        textview1.setId(-1);
        textview1.setOnClickListener(this);
        return linearlayout;
    }

    private static TextView addMenuItem(Context context, LinearLayout linearlayout, CharSequence charsequence, int i)
    {
        // Row height is 56 dp rounded to the nearest pixel; density 1.5 gives (int)(0.5 + 84) = 84
        // px.
        int j = (int)(0.5F + 56F * context.getResources().getDisplayMetrics().density);
        TextView textview = new TextView(context);
        textview.setGravity(Gravity.CENTER);
        textview.setText(charsequence);
        textview.setTextColor(i);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        ColorDrawable colordrawable = new ColorDrawable(-657931);
        ColorDrawable colordrawable1 = new ColorDrawable(0);
        StateListDrawable statelistdrawable = new StateListDrawable();
        // States are matched in the order added, and the empty set added next matches everything,
        // so the specific state must come first for its color to show.
        statelistdrawable.addState(new int[] {
            0x10100a7
        }, colordrawable);
        statelistdrawable.addState(new int[0], colordrawable1);
        textview.setBackgroundDrawable(statelistdrawable);
        linearlayout.addView(textview, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, j));
        return textview;
    }

    private static int dpToPx(Context context, float f)
    {
        // Adding 0.5 before truncating rounds positive values to nearest: 30 dp at density 2 is 60
        // px, 2.5 dp at density 1.5 is (int)4.25 = 4 px.
        return (int)(context.getResources().getDisplayMetrics().density * f + 0.5F);
    }

    public void onClick(View view)
    {
        // Only records the row; the listener runs when the exit animation ends.
        clickedId = view.getId();
        dismiss();
    }

    public void onDestroy()
    {
        super.onDestroy();
        if (dismissCallback != null)
        {
            Listener listener = dismissCallback;
        }
    }

    public final void dismiss()
    {
        android.view.animation.Interpolator interpolator;
        View view = getView();
        // Does nothing before the view exists or once a dismissal has started, so repeated taps
        // run one exit animation.
        if (view == null || dismissing) {
        	
        } else {
	        dismissing = true;
	        View view1 = view.findViewById(1000);
	        // The reverse of the entry slide: Y runs from 0.0 to 1.0 of the menu's height over 150
	        // ms with an accelerating curve.
	        TranslateAnimation translateanimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
	        translateanimation.setDuration(150L);
	        interpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.anim.accelerate_interpolator);
	        translateanimation.setInterpolator(interpolator);
	        view1.setAnimation(translateanimation);
	        view1.setVisibility(View.INVISIBLE);
	        translateanimation.setAnimationListener(new Animation.AnimationListener() {

	           
	            public void onAnimationEnd(Animation _pAnimation)
	            {
	                // If the fragment has lost its manager by the time the animation ends, nothing
	                // is popped or reported.
	                if (getFragmentManager() != null)
	                {
	                    getFragmentManager().popBackStack();
	                    if (clickedId >= 0 && itemClickListener != null)
	                        itemClickListener.onClick(ActionSheet.this, clickedId);
	                    // Cleared so the item listener runs at most once per instance.
	                    itemClickListener = null;
	                }
	                
	            }

	            public void onAnimationRepeat(Animation _pAnimation)
	            {
	                
	            }

	            public void onAnimationStart(Animation _pAnimation)
	            {
	               
	            }

			
	        });
        }
    }

    /**
     * Returns true, after starting dismiss and notifying cancelListener, when the sheet is
     * attached; returns false with no callback otherwise.
     */
    public final boolean cancel()
    {
        if (isAdded())
        {
            dismiss();
            if (cancelListener != null)
                cancelListener.onCancel();
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean handleKeyDown(int i, KeyEvent keyevent)
    {
        // Consumes only a back-key down event while attached; every other key or action returns
        // false so the caller handles it.
        if (i == KeyEvent.KEYCODE_BACK && keyevent.getAction() == KeyEvent.ACTION_DOWN && isAdded())
        {
            dismiss();
            if (cancelListener != null)
                cancelListener.onCancel();
            return true;
        } else
        {
            return false;
        }
    }

    private CharSequence menuItems[];
    private String cancelText;
    /**
     * Set false in onCreate and true by the first dismiss, which is never undone.
     */
    private boolean dismissing;
    private ActionSheetListener itemClickListener;
    private Listener dismissCallback;
    private DismissCallback cancelListener;
    private int clickedId;

  
}
