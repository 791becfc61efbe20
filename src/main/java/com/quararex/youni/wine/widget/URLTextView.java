/*
 * TextView that shows each http or https address as a generated web icon and opens it on touch.
 * setText wraps every match in an ImageSpan plus a UrlClickSpan and keeps the result in
 * spannedText, which onTouchEvent searches for the span under the finger. UrlExtractor reuses the
 * same pattern to list addresses without drawing anything.
 */
package com.quararex.youni.wine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.wine.modules.timeline.widget.JellyBeanSpanFixTextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLTextView extends JellyBeanSpanFixTextView{

	public URLTextView(Context context) {
		super(context);
		setHighlightColor(Color.TRANSPARENT);
	}

	public URLTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHighlightColor(Color.TRANSPARENT);
	}
	
	private static final Pattern urlPattern = Pattern.compile("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

	/**
	 * Built on the first match and reused for every later match and text.
	 */
	private Bitmap webIcon;

	private Spannable spannedText;

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (text == null) {
			text = "";
		}
		Matcher m = urlPattern.matcher(text);

		SpannableStringBuilder sb = new SpannableStringBuilder(text);

		int startIndex = 0;
		
		// Each search restarts at the end of the previous match, so matches never overlap.
		while (m.find(startIndex)) {
			if (webIcon == null) {
				Bitmap webIconTmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_web);
				// A Canvas can only draw into a mutable bitmap, so the decoded icon is copied
				// before the label is drawn over it.
				webIcon = Bitmap.createBitmap(webIconTmp.getWidth(), webIconTmp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(webIcon);
				c.drawBitmap(webIconTmp, 0, 0, new Paint());
				
				webIconTmp.recycle();
				
				TextPaint textPaint = new TextPaint();
				textPaint.setTextSize(dpToPx(12));
				textPaint.setAntiAlias(true);
				textPaint.setColor(0xffffffff);
				
				c.drawText(getResources().getString(R.string.view_web), dpToPx(24), dpToPx(16), textPaint);
			}
			// Both spans cover the whole address, so the text is replaced by the icon and the icon
			// area is the click target.
			sb.setSpan(new ImageSpan(getContext(), webIcon), m.start(), m.end(), 
				SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new UrlClickSpan(m.group()), m.start(), m.end(), 
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			startIndex = m.end();
		}
		
		spannedText = sb;

		super.setText(spannedText, type);
	}
	
	private int dpToPx(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		
		// Rounds to nearest: 12 dp at density 2.625 gives 31.5 + 0.5, so 32.
		return (int) (dp * scale + 0.5f);
	}
	
	public static final class UrlExtractor {
		public static ArrayList<String> extractUrls(String text) {
			Matcher matcher = urlPattern.matcher(text);
			
			int offset = 0;
			ArrayList<String> urls = new ArrayList<String>();
			
			while (matcher.find(offset)) {
				String url = matcher.group();
				
				urls.add(url);
				
				offset = matcher.end();
			}
			
			return urls;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            try {
                // The touch point is moved into layout coordinates: minus total padding, plus
                // scroll.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
            } catch (Exception e) {
            }

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            if (layout == null) {
            	return super.onTouchEvent(event);
            }

            
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            

            // Looks in the text built by setText, not in getText().
            Spannable buffer = spannedText;
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0 && link.length > 0) {

                if (action == MotionEvent.ACTION_UP) {

                    link[0].onClick(this);
                } else if (action == MotionEvent.ACTION_DOWN) {

                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Consuming DOWN keeps the rest of the gesture coming here; DOWN selects the
                // span's range and UP fires it.
                return true;
            }
		}
		return super.onTouchEvent(event);
	}

}
