/*
 * A RelativeLayout that inflates model_num_photo into itself and keeps references to its photo
 * ImageView and its number badge. setCount drives the badge: counts from 1 to 99 show as digits,
 * larger counts as "99+", and zero or less hides it. Only the two-argument constructor applies XML
 * attributes, so views built through the other two start with the layout's default badge.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.R;

/**
 * Photo with a counter badge. Every constructor inflates the layout; the two-argument constructor
 * also reads the styled attributes.
 */
public class NumPhotoView extends RelativeLayout {
    private int count;
    private TextView numberView;
    private ImageView photoView;

    public NumPhotoView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.model_num_photo, this);
        this.numberView = (TextView) findViewById(R.id.view_num_photo_num);
        this.photoView = (ImageView) findViewById(R.id.view_num_photo_image);
    }

    public NumPhotoView(Context context, AttributeSet set) {
        super(context, set);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a root and attaching returns that root, so relativeLayout is this view
        // itself.
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.model_num_photo, this);
        this.numberView = (TextView) relativeLayout.findViewById(R.id.view_num_photo_num);
        this.photoView = (ImageView) relativeLayout.findViewById(R.id.view_num_photo_image);

        TypedArray a = context.obtainStyledAttributes(set, R.styleable.NumPhotoView);
        // Both indexes are positions in the NumPhotoView styleable array. Index 1 gives the
        // initial badge text, and index 0 gives the badge visibility, which defaults to true.
        String label = a.getString(1);
        boolean showCounter = a.getBoolean(0, true);
        if (showCounter) {
            this.numberView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout, unlike GONE.
            this.numberView.setVisibility(View.INVISIBLE);
        }
        this.numberView.setText(label);
        // The TypedArray goes back to the shared pool here and must not be read after this call.
        a.recycle();
    }

    public NumPhotoView(Context context, AttributeSet set, int i) {
        super(context, set, i);
        LayoutInflater.from(context).inflate(R.layout.model_num_photo, this);
        this.numberView = (TextView) findViewById(R.id.view_num_photo_num);
        this.photoView = (ImageView) findViewById(R.id.view_num_photo_image);
    }

    public final ImageView getPhotoView() {
        return this.photoView;
    }

    /**
     * For example, setCount(150) shows "99+", setCount(42) shows "42", and setCount(0) or a
     * negative count hides the badge.
     */
    public final void setCount(int count) {
        this.count = count;
        if (this.count <= 0) {
            this.numberView.setVisibility(View.INVISIBLE);
        } else if (this.count > 99) {
            this.numberView.setVisibility(View.VISIBLE);
            this.numberView.setText("99+");
        } else {
            this.numberView.setVisibility(View.VISIBLE);
            this.numberView.setText(String.valueOf(this.count));
        }
    }
}
