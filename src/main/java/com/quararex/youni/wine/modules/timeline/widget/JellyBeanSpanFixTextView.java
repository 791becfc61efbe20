/*
 * Works around an IndexOutOfBoundsException that measuring spanned text can throw on API levels 16
 * and 17 by retrying with padded or plain text. onMeasure first measures normally; if that throws,
 * fixSpanSpacing copies the spanned text and inserts spaces around span boundaries, measuring
 * after each span until one attempt succeeds. revertSpaces then removes those spaces one at a
 * time, putting back any whose removal makes measuring fail again. If no padding helps, or the
 * text has no spans, measureWithString measures the plain string instead. Every retry goes through
 * measureWithText, which replaces the view's text, so the text left displayed is whichever version
 * last measured without throwing.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class JellyBeanSpanFixTextView extends TextView
{
    private static final String TAG = JellyBeanSpanFixTextView.class.getSimpleName();

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public JellyBeanSpanFixTextView(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final CharSequence originalText;
        final SpannableStringBuilder builder;
        final SpanFixResult result;
        // Only SDK_INT 16 and 17 take the retry path; all other levels measure once and let any
        // exception propagate.
        boolean jellyBeanMR1 = Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 18;

        if (!jellyBeanMR1)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        try
        {
            // The first attempt uses the text as set; only an IndexOutOfBoundsException is caught,
            // and other exceptions still escape.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        catch (IndexOutOfBoundsException e)
        {
            originalText = getText();
            if (originalText instanceof Spanned)
            {
                // Works on a copy so spaces can be inserted without touching the current text
                // until a measurement adopts it.
                builder = new SpannableStringBuilder(originalText);
                System.currentTimeMillis();
                result = fixSpanSpacing(builder, widthMeasureSpec, heightMeasureSpec);

                // A successful padding attempt has already set padded text; revertSpaces then
                // trims as many of the added spaces as it can while keeping measurement working.
                if (result.applied)
                {
                    revertSpaces(widthMeasureSpec, heightMeasureSpec, builder, result);
                }
                else
                {
                    // No amount of padding stopped the exception, so the spans are dropped and the
                    // plain characters are measured.
                    measureWithString(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // Unspanned text has no span boundaries to pad, so it goes straight to the
                // plain-string fallback.
                measureWithString(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Walks the spans in getSpans order, padding each with a space before its start and after its
     * end where needsSpaceAt allows, and measures after each span's padding. It returns at the
     * first measurement that does not throw, so later spans stay unpadded and the lists hold only
     * the spans padded so far. If every span is padded and measuring still throws, it returns
     * failure.
     */
    private SpanFixResult fixSpanSpacing(SpannableStringBuilder builder, int widthMeasureSpec, int heightMeasureSpec)
    {
        final List<Object> startSpans, endSpans;
        final Object[] spans = builder.getSpans(0, builder.length(), Object.class);
        startSpans = new ArrayList<Object>(spans.length);
        endSpans = new ArrayList<Object>(spans.length);

        for (Object span : spans)
        {
            int start = builder.getSpanStart(span);
            // start - 1 is the character before the span; a span starting at 0 gives position -1,
            // which needsSpaceAt treats as out of range and pads.
            if (needsSpaceAt(builder, start - 1))
            {
                builder.insert(start, " ");
                startSpans.add(span);
            }

            int end = builder.getSpanEnd(span);
            // The end is read again after the start insert, since that insert may have moved the
            // span.
            if (needsSpaceAt(builder, end))
            {
                builder.insert(end, " ");
                endSpans.add(span);
            }

            // Trying after each span keeps padding to the fewest spans that make measurement
            // succeed.
            try
            {
                measureWithText(builder, widthMeasureSpec, heightMeasureSpec);
                return SpanFixResult.success(startSpans, endSpans);
            }
            catch (IndexOutOfBoundsException ignored)
            {
            }
        }

        return SpanFixResult.failure();
    }

    /**
     * Returns true for any position before the last index or past the end of the text, so the
     * character test is reached only at the last index.
     */
    private static boolean needsSpaceAt(CharSequence text, int position)
    {
        if (position < text.length() - 1 || position >= text.length())
            return true;

        return text.charAt(position) != ' ';
    }

    /**
     * Carries which spans got a leading or trailing space so revertSpaces can undo exactly those;
     * the lists are null on failure, and revertSpaces is only called when applied is true.
     */
    private static final class SpanFixResult
    {
        public final boolean applied;
        public final List<Object> startSpans;
        public final List<Object> endSpans;

        public static SpanFixResult success(List<Object> startSpans, List<Object> endSpans)
        {
            return new SpanFixResult(true, startSpans, endSpans);
        }

        public static SpanFixResult failure()
        {
            return new SpanFixResult(false, null, null);
        }

        private SpanFixResult(boolean applied, List<Object> startSpans, List<Object> endSpans)
        {
            this.applied = applied;
            this.startSpans = startSpans;
            this.endSpans = endSpans;
        }
    }

    /**
     * Sets the text before measuring, so a successful call leaves that text on the view and a
     * failed one leaves it set even though the exception propagates to the caller.
     */
    @SuppressLint("WrongCall")
    private void measureWithText(CharSequence text, int widthMeasureSpec, int heightMeasureSpec)
    {
        setText(text);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Removes the trailing spaces first, then the leading ones, measuring after each removal and
     * reinserting the space when that measurement throws. Measuring again at the end is needed
     * only when the last step left the view holding text that failed, or when no leading spaces
     * were tried.
     */
    @SuppressLint("WrongCall")
    private void revertSpaces(int widthMeasureSpec, int heightMeasureSpec, SpannableStringBuilder builder,
            SpanFixResult result)
    {
        boolean needsRevert;

        for (Object span : result.endSpans)
        {
            int end = builder.getSpanEnd(span);
            // Deletes the one character just after the span's end, which is where fixSpanSpacing
            // put the trailing space.
            builder.delete(end, end + 1);

            try
            {
                measureWithText(builder, widthMeasureSpec, heightMeasureSpec);
            }
            catch (IndexOutOfBoundsException e)
            {
                // Putting the space back restores the builder to the last version that measured,
                // though the view still holds the failed text until the next measurement.
                builder.insert(end, " ");
            }
        }

        // stays true while the last measurement failed
        needsRevert = true;
        for (Object span : result.startSpans)
        {
            int start = builder.getSpanStart(span);
            // Deletes the character just before the span's start, matching the leading space
            // fixSpanSpacing inserted.
            builder.delete(start - 1, start);

            try
            {
                measureWithText(builder, widthMeasureSpec, heightMeasureSpec);
                needsRevert = false;
            }
            catch (IndexOutOfBoundsException e)
            {
                builder.insert(start - 1, " ");
                needsRevert = true;
            }
        }

        // For example, with an empty startSpans list the loop never runs, the flag stays true, and
        // the builder after the end-space pass is set and measured once more.
        if (needsRevert)
        {
            setText(builder);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Converting to String drops all spans, so this measurement no longer has span boundaries to
     * deal with.
     */
    private void measureWithString(int widthMeasureSpec, int heightMeasureSpec)
    {
        final String text = getText().toString();
        measureWithText(text, widthMeasureSpec, heightMeasureSpec);
    }
}
