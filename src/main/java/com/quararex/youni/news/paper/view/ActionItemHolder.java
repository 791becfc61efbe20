/*
 * Builds and fills one message row in the paper list. createView inflates the row layout, keeps
 * its views in fields and tags the view with this holder; bind must come after it, because it
 * reads those fields. bind picks the bubble background from the saved shape and color. It aligns
 * the bubble right with a send status for type 7 pages and left otherwise, and shows the page
 * description. A formatted date divider appears only on selected rows with a nonzero data id.
 */
package com.quararex.youni.news.paper.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.news.paper.PaperItemState;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.utils.TimeFormatter;

public final class ActionItemHolder extends ViewHolderBase {
    public TextView sendText;
    public TextView divider;
    public TextView sendStatus;

    private FrameLayout dividerLayout;
    private LinearLayout parentLayout;
    private LinearLayout parentWithAddressLayout;

    public ActionItemHolder(PaperItemState item) {
        super(item);
    }

    public final void bind(Context context) {
        Page entry;
        Resources resources;
        SharedPreferences zone;
        TypedArray backgrounds;
        int i;

        entry = this.item.getEntry();
        resources = context.getResources();
        backgrounds = resources.obtainTypedArray(R.array.bg_out_details);
        zone = PreferencesHelper.getUiPreferences(context);
        LinearLayout parent = this.parentLayout;
        // The background array has one block per shape, each as long as the color array, so index
        // = shape * color count + color. For example, with 8 colors, shape 1 and color 3 give
        // index 11.
        int shape = zone.getInt("shape_name", 1);
        TypedArray colors = resources.obtainTypedArray(R.array.color_details);
        int length = colors.length();
        // Only the length is needed, so the color array is recycled at once.
        colors.recycle();
        i = shape * length;
        int themeId = zone.getInt("color_name", 0);
        themeId += i;
        parent.setBackgroundDrawable(backgrounds.getDrawable(themeId));

        // Each branch clears, with a value of 0, the rules the other branch sets, so a view bound
        // again for a different type does not keep both alignments.
        if (getEntryId() == 7) {
            ((RelativeLayout.LayoutParams) this.parentWithAddressLayout
                    .getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            ((RelativeLayout.LayoutParams) this.parentWithAddressLayout
                    .getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
            ((RelativeLayout.LayoutParams) this.parentWithAddressLayout
                    .getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) this.sendStatus.getLayoutParams())
                    .addRule(RelativeLayout.LEFT_OF, 0);
            ((RelativeLayout.LayoutParams) this.sendStatus.getLayoutParams())
                    .addRule(RelativeLayout.RIGHT_OF, 0);
            ((RelativeLayout.LayoutParams) this.sendStatus.getLayoutParams())
                    .addRule(RelativeLayout.LEFT_OF, R.id.news_mms_layout_view_parent_with_address);

            // Level 0 hides the status, 2 shows send failed and any other value shows sending.
            int level = entry.getLevel();
            if (level == 0) {
                this.sendStatus.setVisibility(View.GONE);
            } else {
                this.sendStatus.setVisibility(View.VISIBLE);
                if (level == 2) {
                    this.sendStatus.setText(R.string.send_status_send_failed);
                } else {
                    this.sendStatus.setText(R.string.send_status_sending);
                }
            }
        } else {
            ((RelativeLayout.LayoutParams) this.parentWithAddressLayout
                    .getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            ((RelativeLayout.LayoutParams) this.parentWithAddressLayout
                    .getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
            ((RelativeLayout.LayoutParams) this.parentWithAddressLayout
                    .getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        this.sendText.setText(entry.getDescription());

        // The nonzero data id is what gets formatted as the divider's date.
        if (item.isSelected() && entry.getDataId() != 0) {
            this.dividerLayout.setVisibility(View.VISIBLE);
            this.divider.setText(TimeFormatter.formatDate(entry.getDataId(), context));
        } else {
            this.dividerLayout.setVisibility(View.GONE);
        }
        // Recycled only after its drawable has been taken.
        backgrounds.recycle();
    }

    public final View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.news_message_list_item, container,
                false);
        this.sendText = (TextView) view
                .findViewById(R.id.news_message_send_text);
        this.divider = (TextView) view.findViewById(R.id.message_list_divider);
        this.dividerLayout = (FrameLayout) view
                .findViewById(R.id.message_list_divider_layout);
        this.sendStatus = (TextView) view
                .findViewById(R.id.news_message_send_status);
        this.parentLayout = (LinearLayout) view
                .findViewById(R.id.news_mms_layout_view_parent);
        this.parentWithAddressLayout = (LinearLayout) view
                .findViewById(R.id.news_mms_layout_view_parent_with_address);

        // The holder is stored as the view's tag so it can be fetched back from the view.
        view.setTag(this);
        return view;
    }
}
