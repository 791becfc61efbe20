/*
 * Shows body text with an optional orange bonus prefix, plus a "more" button. The button sits
 * after the last line when it fits there, and on its own row below otherwise. setContent uses
 * external mode: the button shows when a url is given or the text is over 200 characters.
 * setInternalLink uses internal mode and stores a link type and url. onMeasure computes the button
 * position into fields that onLayout then uses. A click either opens the internal url by its type
 * or starts WineLongTextDetailActivity with the full text.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.activity.WineLongTextDetailActivity;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.widget.URLTextView;

/**
 * 容纳了一个TextView和一个“查看全文”按钮。TextView最后一行有空余时按钮与文字同行，否则显示在下一行
 * 
 */
public class AppendTextViewGroup extends ViewGroup implements View.OnClickListener {
    /**
     * fullText holds the text with any bonus prefix, for the detail screen; moreUrl is the
     * external link; spacing is the gap in pixels around the button.
     */
    URLTextView contentView;
    TextView moreButton;
    CharSequence fullText;
    String moreUrl;
    int spacing;
    int minButtonHeight = 0;

    public AppendTextViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scale = getResources().getDisplayMetrics().density;
        // dp to pixels, rounded: at density 2.0, spacing is 6 px and minButtonHeight is 52 px.
        spacing = (int) (3 * scale + 0.5f);
        minButtonHeight = (int) (26 * scale + 0.5f);

        URLTextView textView = new URLTextView(getContext());
        // Caps the shown text at 200 characters, the same threshold setContent uses to decide on
        // the button.
        textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        textView.setTextColor(getResources().getColorStateList(R.color.color_wine_timeline_content_text));
        // This later call replaces the color state list set above, so the text is drawn in
        // 0xff2d2d2d.
        textView.setTextColor(0xff2d2d2d);
        textView.setTextSize(16.0f);
        textView.setSingleLine(false);
        textView.setLineSpacing(0, 1.17f);
        addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = textView;

        TextView button = new TextView(getContext());
        button.setTextColor(Color.WHITE);
        button.setTextSize(12.0f);
        button.setClickable(true);
        button.setText(R.string.see_more);
        button.setBackgroundResource(R.drawable.wine_selector_for_sale);
        moreButton = button;
        moreButton.setOnClickListener(this);
        // Stays hidden until setContent or setInternalLink decides to show it.
        moreButton.setVisibility(View.GONE);
        addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Index 1 is moreButton, because it was added after the text view.
     */
    public final View getMoreButton() {
        return getChildAt(1);
    }

    private boolean showDetail;

    public final void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }

    public final void setContent(CharSequence text, String url, float bonus, float bonusLimit, float bonusRemaining,
            boolean showCopyWriter, boolean isRandom) {
        setPromoText(text, bonus, bonusLimit, showCopyWriter, isRandom);

        // 显示“查看全文”
        if (TextUtils.isEmpty(url) && (TextUtils.isEmpty(text) || text.length() <= 200)) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setText(R.string.see_more);
            moreUrl = url;
        }

        // Clears internal-link state so that onClick takes the detail-activity path.
        internalUrlMode = false;
        internalUrlType = -1;
        internalUrl = null;
        invalidate();
    }

    public final CharSequence getFullText() {
        return fullText;
    }

    public final CharSequence getMoreUrl() {
        return moreUrl;
    }

    /**
     * 设置正文，有红包金额时在正文前加上高亮的红包文字
     */
    private void setPromoText(CharSequence text, float bonus, float bonusLimit, boolean showCopyWriter, boolean isRandom) {
        // supply the full text
        contentView.setText(text, TextView.BufferType.SPANNABLE);

        // 帮帮红
        if (bonus > 0) {
            int res;
            if (showCopyWriter) {
                res = R.string.download_with_money;
            } else {
                if (isRandom) {
                    res = R.string.wine_share_with_money_random;
                } else {
                    res = R.string.share_with_money;
                }
            }

            // Both amounts go through String.valueOf, so 5.0f is shown as "5.0".
            String leading = String.format(getResources().getString(res), String.valueOf(bonus),
                    String.valueOf(bonusLimit));
            int sz = leading.length();

            SpannableStringBuilder builder = new SpannableStringBuilder(leading);
            // The orange span covers only the prefix; exclusive flags keep it from spreading onto
            // the appended text.
            builder.setSpan(new ForegroundColorSpan(0xffff9600), 0, sz, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(text);
            contentView.setText(builder, TextView.BufferType.SPANNABLE);
            // fullText keeps the prefix, so the detail screen receives it too.
            fullText = builder;
        } else {
            contentView.setText(text, TextView.BufferType.SPANNABLE);
            fullText = text;
        }
    }

    private boolean internalUrlMode;
    private int internalUrlType = -1;
    private String internalUrl;

    /**
     * 应用内查看全文
     */
    public final void setInternalLink(CharSequence text, int internalUrlType, String internalUrl, float bonus,
            float bonusLimit, float bonusRemaining, boolean showCopyWriter, boolean isRandom) {
        setPromoText(text, bonus, bonusLimit, showCopyWriter, isRandom);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setText(R.string.action_internalurl);

        internalUrlMode = true;
        this.internalUrlType = internalUrlType;
        this.internalUrl = internalUrl;

        // Clears moreUrl so that no external link carries over from a previous setContent.
        moreUrl = null;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The text sits at the top-left and the button at the position computed by the last
        // onMeasure.
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        if (moreButton.getVisibility() == View.VISIBLE) {
            moreButton.layout(moreButtonX, moreButtonY, moreButtonX + moreButton.getMeasuredWidth(), moreButtonY
                    + moreButton.getMeasuredHeight());
        }
    }

    private int moreButtonX, moreButtonY;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both children are measured first, because each branch below needs their sizes.
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        measureChild(moreButton, widthMeasureSpec, heightMeasureSpec);
        if (moreButton.getVisibility() != View.VISIBLE) {
            int height = 0;
            // With no button and empty text the height is 0.
            if (!TextUtils.isEmpty(fullText)) {
                height = contentView.getMeasuredHeight();
            }
            super.onMeasure(widthMeasureSpec, MeasureSpec.EXACTLY | height);
        } else {
            Layout l = contentView.getLayout();
            // The right edge of the text's last line, in pixels, decides whether the button fits
            // beside it.
            float lastLineWidth = l.getLineRight(contentView.getLineCount() - 1);

            int width = moreButton.getMeasuredWidth();
            int height = moreButton.getMeasuredHeight();
            int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
            int adjustedHeight = contentView.getMeasuredHeight();
            // Width 1000, last line ending at 900, button 120 and spacing 6 give 1026 > 1000, so
            // the button moves to a new row at textHeight + 6 and the height grows by 6 + the
            // button's height.
            if (lastLineWidth + width + spacing > selfWidth) {
                adjustedHeight += spacing + height;
                moreButtonX = 0;
                moreButtonY = contentView.getMeasuredHeight() + spacing;
            } else {
                moreButtonX = (int) (spacing + lastLineWidth);
                // Fits on the line: with the last line ending at 700 the button goes to x = 706,
                // bottom-aligned with the text, and the height is unchanged.
                moreButtonY = contentView.getMeasuredHeight() - moreButton.getMeasuredHeight();
            }
            super.onMeasure(widthMeasureSpec, MeasureSpec.EXACTLY | adjustedHeight);
        }
    }

    @Override
    public void onClick(View v) {
        if (internalUrlMode) {
            if (!TextUtils.isEmpty(internalUrl)) {
                // Type 1 opens a local url, 2 a web url and 3 an app url; any other type does
                // nothing.
                switch (internalUrlType) {
                case 1:
                    ViewUtils.openLocalUrl(getContext(), internalUrl);
                    break;
                case 2:
                    ViewUtils.openWebUrl(getContext(), internalUrl);
                    break;
                case 3:
                    ViewUtils.openAppUrl(getContext(), internalUrl);
                    break;
                }
            }
        } else {
            // The clicked view's tag must be a WineResource or null; any other type throws
            // ClassCastException.
            WineResource res = (WineResource) v.getTag();
            WineLongTextDetailActivity.start(v.getContext(), fullText.toString(), moreUrl, res, showDetail);
        }
    }

}
