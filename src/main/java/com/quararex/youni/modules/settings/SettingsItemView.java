/*
 * Builds a settings row by inflating model_item_settings into this LinearLayout and filling it
 * from the ItemSettingsView attributes: title, subtitle, trailing text, icon, text mode and thumb.
 * The trailing area shows at most one of text, image, check box or arrow. Each setter that changes
 * it shows its own widget and hides the others. The child view fields are assigned only in the
 * attribute constructor.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class SettingsItemView extends LinearLayout {
	private ImageView iconView;
	private View iconLayout;
	private TextView titleView;
	private TextView subtitleView;
	private TextView textView;
	private ImageView imageView;
	private CheckBox checkBox;
	private ImageView arrowView;
	private ImageView notifyView;
	private ImageView thumbView;
	private int minHeight;
	private boolean textMode;
	private boolean showThumb;
	private Context context;
	
	/**
	 * This constructor does not inflate the layout, so the child view fields stay null and
	 * minHeight stays 0.
	 */
	public SettingsItemView(Context context) {
		super(context);
		// A ViewGroup skips its own drawing by default, and this turns that drawing back on.
		this.setWillNotDraw(false);
		this.context=context;
	}
	
	public SettingsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		minHeight = context.getResources().getDimensionPixelSize(R.dimen.settings_item_min_height);
		this.setWillNotDraw(false);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.model_item_settings, this);
        view.setMinimumHeight(minHeight);
        titleView = (TextView)view.findViewById(R.id.title);
        textView = (TextView)view.findViewById(R.id.text);
        subtitleView = (TextView)view.findViewById(R.id.subtitle);
        imageView = (ImageView)view.findViewById(R.id.image);
        iconView = (ImageView)view.findViewById(R.id.icon);
        iconLayout = view.findViewById(R.id.iconLayout);
        arrowView = (ImageView)view.findViewById(R.id.arrow);
        checkBox = (CheckBox)view.findViewById(R.id.check);
        // The check box ignores taps, so the whole row receives the click, and its state changes
        // only through setChecked.
        checkBox.setClickable(false);
        thumbView = (ImageView)view.findViewById(R.id.thumb);
        View notify = view.findViewById(R.id.notify);
        // notifyView stays null when the layout's notify view is not an ImageView.
        if (notify instanceof ImageView)
        	notifyView = (ImageView)view.findViewById(R.id.notify);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemSettingsView);
        // The indices follow the attribute order in the ItemSettingsView styleable: 0 image, 1
        // title, 2 subtitle, 3 text, 4 icon, 5 textMode, 6 showThumb. Reordering those attributes
        // changes what each call reads.
        String title = a.getString(1);
        String subTitle = a.getString(2);
        @SuppressWarnings("unused")
		String imageSrc = a.getString(0);
        String text = a.getString(3);
        int iconResId = a.getResourceId(4, 0);
        textMode = a.getBoolean(5, true);
        showThumb = a.getBoolean(6, false);
        a.recycle();
        // A resource id of 0 means no icon attribute was given, so the icon area is removed from
        // the layout.
        if (iconResId == 0) {
        	iconLayout.setVisibility(View.GONE);
        } else {
        	iconLayout.setVisibility(View.VISIBLE);
        	iconView.setImageResource(iconResId);
        }
        titleView.setText(title);
        if (subTitle != null) {
        	subtitleView.setText(subTitle);
        	subtitleView.setVisibility(View.VISIBLE);
        } else {
        	subtitleView.setVisibility(View.GONE);
        }
        
        // In text mode, text shows the text view, and no text shows the arrow. Outside text mode,
        // no trailing widget is shown.
        if (textMode) {
            if (text != null) {
            	textView.setText(text);
            	imageView.setVisibility(View.GONE);
            	arrowView.setVisibility(View.GONE);
            	checkBox.setVisibility(View.GONE);
            	textView.setVisibility(View.VISIBLE);
            } else {
            	imageView.setVisibility(View.GONE);
            	arrowView.setVisibility(View.VISIBLE);
            	textView.setVisibility(View.GONE);
            	checkBox.setVisibility(View.GONE);
            }
        } else {
        	imageView.setVisibility(View.GONE);
        	if (TextUtils.isEmpty(subTitle)) {
        		// INVISIBLE keeps the arrow's space when there is no subtitle, while GONE
        		// collapses it. This rule is repeated in setSubtitle.
        		arrowView.setVisibility(View.INVISIBLE);
        	} else {
        		arrowView.setVisibility(View.GONE);
        	}
        	textView.setVisibility(View.GONE);
        	checkBox.setVisibility(View.GONE);
        }
        
        if (showThumb) thumbView.setVisibility(View.VISIBLE);
        this.context=context;
	}
	
	public final void setTitle(final CharSequence title) {
		titleView.setText(title);
	}
	
	public final void setTitleColor(final int color){
		titleView.setTextColor(color);
	}
	
	public final void setContentText(final String text) {
		imageView.setVisibility(View.GONE);
    	arrowView.setVisibility(View.GONE);
    	checkBox.setVisibility(View.GONE);
    	textView.setVisibility(View.VISIBLE);
    	textView.setText(text);
	}
	
	public final void setTextColor(final int color){
		textView.setTextColor(color);
	}
	
	public final void setSubtitle(final String subTitle) {
		// The subtitle becomes visible even when the new text is empty.
		subtitleView.setVisibility(View.VISIBLE);
		subtitleView.setText(subTitle);
		if (!textMode) {
    		if (TextUtils.isEmpty(subTitle)) {
        		arrowView.setVisibility(View.INVISIBLE);
        	} else {
        		arrowView.setVisibility(View.GONE);
        	}
		}
	}
	
	public final void setImageBackground(final int backgroundResource){
		// The image slot gets a background resource, not image content.
		imageView.setVisibility(View.VISIBLE);
    	arrowView.setVisibility(View.GONE);
    	textView.setVisibility(View.GONE);
    	checkBox.setVisibility(View.GONE);
    	imageView.setBackgroundResource(backgroundResource);
	}
	
	public final void setChecked(final boolean checked) {
		imageView.setVisibility(View.GONE);
    	arrowView.setVisibility(View.GONE);
    	textView.setVisibility(View.GONE);
    	checkBox.setVisibility(View.VISIBLE);
    	checkBox.setChecked(checked);
	}
	
	public final boolean isChecked() {
		return checkBox.isChecked();
	}
	
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
	}
	
	public final void showArrow(final boolean showArrow) {
		arrowView.setVisibility(View.VISIBLE);
	}
	
	public final void setDefaultTextColor() {
		textView.setTextColor(0xff929292);
	}
	
	/**
	 * Unclickable boxes get a fixed drawable per checked state. Clickable boxes share one drawable
	 * for both states.
	 */
	public final void setCheckBoxStyle(final boolean clickable, final boolean checked) {
		if (!clickable) {
			if (checked) {
				checkBox.setButtonDrawable(R.drawable.checkbox_checked_unclickable);
			} else {
				checkBox.setButtonDrawable(R.drawable.checkbox_unchecked_unclickable);
			}
		} else {
			checkBox.setButtonDrawable(R.drawable.checkbox_setting);
		}
	}
}
