/*
 * An EditText that turns typed phone numbers into RecipientSpan chips and keeps a matching
 * RecipientList. The TextWatcher records where a single separator character was typed.
 * afterTextChanged then calls convertTextToSpan, which uses findTokenStart and findTokenEnd to
 * find the token beside that separator, checks it with isValidAddress, adds it to recipients and
 * wraps it in a span. recipientsEnd marks where chip text ends, and selectedIndex marks the one
 * highlighted chip, counted in getSortedSpans order. Backspace or a tap first selects a chip and a
 * second one deletes it through toggleSpan. updateRecipients, updateRecipient and rebuildSpans
 * redraw the whole text from the list.
 */
package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.quararex.youni.R;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class RecipientsEditor
extends EditText
{
    public interface ChangeListener
    {
        public abstract void onRecipientsChanged();
    }

    public interface ClickListener
    {
        public abstract void onClick();
    }


    /**
     * Separators that end a token: whitespace, ASCII comma and semicolon, and their full-width
     * forms.
     */
    private static final char[] SEPARATORS = new char[] {
        ' ', '\n', '\r', '\t', ',', '\uFF0C', ';', '\uFF1B'
    };
    private ChangeListener changeListener;
    //已转换为联系人的文本的结束位置。
    public int recipientsEnd;
    private ClickListener clickListener;
    //记录在recipients中的位置，如果为-1表示, 不存在；
    private int selectedIndex;
    private InputFilter inputFilters[] = {
        new InputFilter() {
            // Typing while a chip is selected first deselects the chip and moves the cursor to the
            // end. The insertion itself is swallowed by returning "" and re-added through a posted
            // append, so the text lands after the chips and not inside the selected one. Returning
            // null accepts the source unchanged.
            public final CharSequence filter(CharSequence source, int start, 
                    int end, Spanned dest, int dstart, int dend)  {
                if(TextUtils.isEmpty(source) || selectedIndex == -1)
                {
                    // Enter or carriage return is dropped when the token at the cursor is empty,
                    // so no blank token is started.
                    if(("\n".contentEquals(source) || "\r".contentEquals(source)) && TextUtils.isEmpty(getCurrentToken()))
                    {
                        return "";
                    }
                    return null;
                } else
                {
                    deselectSpan(getSortedSpans(), selectedIndex);
                    selectedIndex = -1;
                    updateCursor();
                    // append is deferred until the current edit, which is still running this
                    // filter, has finished.
                    post(new Runnable() {
                        public final void run()
                        {
                            append(source);
                        }
                    });

                    return "";
                }
            }            
        }
    };
    private TextWatcher textWatcher;
    private RecipientList recipients;
    private int minWidth;
    private int reservedWidth;
    private int chipPadding;
    private int defaultChipWidth;

    public RecipientsEditor(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        textWatcher = new TextWatcher() {
            // -1 means no pending separator. It is set only when exactly one character replaced
            // nothing (j == 0, k == 1) and that character is a separator, so pasted text never
            // triggers a conversion.
            private int separatorIndex;

            public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                if(j == 0 && k == 1)
                {
                    char c = charsequence.charAt(i);
                    if(RecipientsEditor.isSeparator(c))
                    {
                        separatorIndex = i;
                    }
                }
            }

            public final void afterTextChanged(Editable editable)
            {
                // The index is read and reset together, so each typed separator converts at most
                // once. For example, typing "5551234," puts the comma at 7; the character at 6 is
                // '4', so convertTextToSpan(editable, 7) runs. A second separator typed right
                // after another is skipped.
                int i = separatorIndex;
                separatorIndex = -1;
                if(i > 0)
                {
                    char c = editable.charAt(i - 1);
                    if(!RecipientsEditor.isSeparator(c))
                    {
                        convertTextToSpan(editable, i);
                    }
                }
            }

            
            {
                // Instance initializer that gives separatorIndex its starting value of -1.
                separatorIndex = -1;
            }
            
        };
        recipientsEnd = 0;
        selectedIndex = -1;
        recipients = new RecipientList();
        addTextChangedListener(textWatcher);
        setFilters(inputFilters);
        setLongClickable(false);
        // Converts dp values to pixels. At density 2.0 this gives minWidth 60, reservedWidth 110,
        // chipPadding 4 and defaultChipWidth 400.
        float density = context.getResources().getDisplayMetrics().density;
        minWidth = (int)(30F * density);
        reservedWidth = (int)(55F * density);
        chipPadding = (int)(2.0F * density);
        defaultChipWidth = (int)(200F * density);
    }

    public final RecipientList getRecipients()
    {
        return recipients;
    }

    /**
     * Keycode 67 is KeyEvent.KEYCODE_DEL. If a chip is selected, the key deletes it, because
     * toggleSpan on the selected index removes it. If the cursor is inside the chip area, it is
     * only moved to the end. If the text before the cursor holds no partial token, the first press
     * selects the last chip and the next press deletes it. In every other case the event falls
     * through to normal character deletion. Returning true consumes the key.
     */
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        boolean result = true;
        boolean state = false;
        if(i == 67)
            if(selectedIndex != -1)
            {
                toggleSpan(getSortedSpans(), selectedIndex);
                state = true;
            } else
            {
                int j = getSelectionStart();
                if(j < recipientsEnd)
                {
                    updateCursor();
                    state = true;
                } else
                if(j > 0)
                {
                    Editable editable = getText();
                    // A partial token before the cursor means ordinary backspace over typed
                    // characters.
                    if(!TextUtils.isEmpty(editable.subSequence(findTokenStart(editable, j), j)))
                    {
                        state = false;
                    } else
                    {
                        RecipientSpan recipientspan[] = getSortedSpans();
                        if(recipientspan != null && recipientspan.length > 0)
                        {
                            toggleSpan(recipientspan, recipientspan.length - 1);
                            state = true;
                        }
                    }
                }
            }
        if(!state)
            result = super.onKeyDown(i, keyevent);

        return result;
    }

    public final void enableFilters()
    {
        setFilters(inputFilters);
    }

    /**
     * Installing an empty array removes the selection and Enter handling; enableFilters restores
     * it.
     */
    public final void disableFilters()
    {
        InputFilter ainputfilter[] = new InputFilter[0];
        setFilters(ainputfilter);
    }

    /**
     * Does nothing when the list is already empty. Otherwise it clears the list, notifies the
     * listener, empties the text and resets recipientsEnd.
     */
    public final void clearRecipients()
    {
        if(!recipients.isEmpty())
        {
            recipients.clear();
            if(changeListener != null)
                changeListener.onRecipientsChanged();
            setText("");
            recipientsEnd = 0;
        }
    }

    //删除这个选中的号码，或者将它选中。
    private void toggleSpan(RecipientSpan recipientspan[], int i)
    {
        RecipientSpan recipientspan1 = recipientspan[i];
        if(selectedIndex != i)//取消之前选中的RecipientSpan，并选中i位置的RecipientSpan。
        {
            deselectSpan(recipientspan, selectedIndex);
            Editable editable1 = getText();
            int j = editable1.getSpanStart(recipientspan1);
            int k = editable1.getSpanEnd(recipientspan1);
            editable1.removeSpan(recipientspan1);
            String s = editable1.subSequence(j, k).toString();
            RecipientSpan recipientspan2 = createSpan(s, true);
            editable1.setSpan(recipientspan2, j, k, 33);
            selectedIndex = i;
        } else
        //彻底删除在i位置的span。
        {
            recipients.remove(i);
            if(changeListener != null)
                changeListener.onRecipientsChanged();
            Editable editable = getText();
            int l = editable.getSpanStart(recipientspan1);
            int i1 = editable.getSpanEnd(recipientspan1);
            editable.replace(l, i1, "");
            // For example, removing a chip that spans 5 to 12 reduces recipientsEnd by 7.
            recipientsEnd = recipientsEnd - (i1 - l);
            selectedIndex = -1;
        }
    }

    /**
     * Given -1, it leaves everything as it is. Otherwise it redraws the chip at index i unselected
     * over the same text range.
     */
    private void deselectSpan(RecipientSpan recipientspan[], int i)
    {
        if(i != -1)
        {
            Editable editable = getText();
            RecipientSpan recipientspan1 = recipientspan[i];
            int j = editable.getSpanStart(recipientspan1);
            int k = editable.getSpanEnd(recipientspan1);
            editable.removeSpan(recipientspan1);
            String s = editable.subSequence(j, k).toString();
            RecipientSpan recipientspan2 = createSpan(s, false);
            editable.setSpan(recipientspan2, j, k, 33);
        }
    }

    /**
     * Takes parallel arrays: as holds numbers and as1 holds names, paired by index. Null arrays or
     * unequal lengths throw. The spans are rebuilt and the listener is notified once after the
     * loop, and only if some addRecipient call returned 0 or 2.
     */
    public final void updateRecipients(String as[], String as1[])
    {
        if(as == null || as1 == null || as.length != as1.length)
            throw new IllegalArgumentException("length no equal!");
        boolean state = false;
        int i = as.length;
        for(int j = 0; j < i; j++)
        {
            String s = as[j];
            int k = recipients.addRecipient(as1[j], s, 0L);
            if(!state && (k == 0 || k == 2))
                state = true;
        }

        if(state)
        {
            rebuildSpans();
            if(changeListener != null)
                changeListener.onRecipientsChanged();
        }
    }

    //号码已存在则删除，否则添加。
    //返回值： 0 -- 操作失败，1 -- 添加了一个新号码，2 -- 删除了一个已有号码.
    public final int updateRecipient(String name, String number)
    {
        // Toggles membership: the number is removed if the pair is already present and added
        // otherwise. A RecipientList code of 0 or 2 counts as a change and triggers a rebuild. The
        // result is then 1 for an add or 2 for a removal; any other code gives 0.
        boolean add = false;
        int ret = 0;
        if(!recipients.containsRecipient(name, number))
        {
            ret = recipients.addRecipient(name, number, 0L);
            add = true;
        } else
        {
            ret = recipients.removeRecipient(name, number);
        }
        int result = 1;
        if(ret == 0 || ret == 2)
        {
            rebuildSpans();
            if(changeListener != null)
                changeListener.onRecipientsChanged();
            if(!add)
                result = 2;
        } else
        {
            result = 0;
        }
        return result;
    }

    //将number text 选择一个span替换。
    private void convertTextToSpan(Editable editable, int i)
    {
        boolean found = false;
        int j = findTokenStart(editable, i);
        int k = findTokenEnd(editable, i);
        if(j < k)
        {
            String token = editable.subSequence(j, k).toString();
            if(isValidAddress(token) 
                    && recipients.addRecipient(token, token, 0L) == 0)
            {
                if(changeListener != null)
                    changeListener.onRecipientsChanged();
                RecipientSpan recipientspan = createSpan(token, false);
                editable.setSpan(recipientspan, j, k, 33);
                recipientsEnd = recipientsEnd + (k - j);
                found = true;
            }
            if(found)
            {
                int i1;
                for(i1 = j; i1 > 0 && isSeparator(editable.charAt(i1 - 1)); i1--);
                editable.replace(i1, j, "");
                // Shifts the token end left by the number of leading separators just deleted.
                k -= j - i1;
                int j1;
                for(j1 = k;
                    j1 < editable.length() && isSeparator(editable.charAt(j1)); j1++);
                // A trailing run that reaches the end of the text is kept. For example, "5551234,"
                // keeps its final comma.
                if(j1 < editable.length())
                    editable.replace(k, j1, "");
            } else
            {
                for(; j > 0 && isSeparator(editable.charAt(j - 1)); j--);
                for(; k < editable.length() && isSeparator(editable.charAt(k)); k++);
                editable.replace(j, k, "");
            }
        }
    }

    /**
     * Replaces all text, including any partly typed token, with one chip per recipient in list
     * order and no separators between them. Newlines in display names become spaces. Afterwards
     * the cursor is at the end and recipientsEnd equals the text length.
     */
    public final void rebuildSpans()
    {
        selectedIndex = -1;
        SpannableStringBuilder spannablestringbuilder = new SpannableStringBuilder();
        RecipientList recipientlist = recipients;
        int count = recipientlist.size();
        for(int i = 0; i < count; i++)
        {
            Recipients recipiententity = recipientlist.get(i);
            String s = recipiententity.getDisplayName().replaceAll("\n", " ");
            SpannableString spannablestring = new SpannableString(s);
            RecipientSpan recipientspan = createSpan(s, false);
            spannablestring.setSpan(recipientspan, 0, s.length(), 33);
            spannablestringbuilder.append(spannablestring);
        }

        setText(spannablestringbuilder);
        updateCursor();
        recipientsEnd = length();
        if(!isFocused())
            requestFocus();
    }

    
    /**
     * The chip text is ellipsized to the content width minus reservedWidth once the view has a
     * width, and to defaultChipWidth before layout. For example, width 720 with padding 16 on each
     * side and reservedWidth 110 gives 578 px.
     */
    private RecipientSpan createSpan(String s, boolean flag)
    {
        RecipientSpan recipientspan = new RecipientSpan(getContext(), getTextSize(), flag);
        int i;
        if(getWidth() > 0)
        {
            int j = getWidth() - getPaddingLeft() - getPaddingRight();
            int k = reservedWidth;
            i = j - k;
        } else
        {
            i = defaultChipWidth;
        }
        recipientspan.setEllipsizedText(s, i);
        return recipientspan;
    }

    /**
     * Keeps the cursor at the end of the text, and hides it while a chip is selected.
     */
    private void updateCursor()
    {
        if(length() > 0)
        {
            int i = length();
            int j = getSelectionStart();
            if(i != j)
                setSelection(i);
        }
        if(selectedIndex == -1)
            setCursorVisible(true);
        else
            setCursorVisible(false);
    }

    /**
     * Sorting by span start makes the array index match left-to-right order, which selectedIndex
     * and recipients.remove rely on.
     */
    private RecipientSpan[] getSortedSpans()
    {
        final Editable text = getText();
        RecipientSpan arecipientspan[] = text.getSpans(0, text.length(), com.quararex.youni.modules.newchat.RecipientSpan.class);
        if(arecipientspan == null)
        {
            return null;
        } else
        {
            Arrays.sort(arecipientspan, new Comparator() {
                public final int compare(Object obj1, Object obj2)
                {
                    RecipientSpan tmpRecipientSpan1 = (RecipientSpan)obj1;
                    RecipientSpan tmpRecipientSpan2 = (RecipientSpan)obj2;
                    return text.getSpanStart(tmpRecipientSpan1) - text.getSpanStart(tmpRecipientSpan2);
                }
            });
            return arecipientspan;
        }
    }
    
    /**
     * Hit-testing on ACTION_UP replays the chip layout: chips are placed left to right using their
     * drawable widths, wrapping to the next line when the next chip would overflow the current
     * line width. Touch coordinates are shifted by the scroll offsets. A hit toggles that chip
     * (select, or delete if already selected) and consumes the event. A miss deselects any chip,
     * then EditText handles the touch and the click listener runs.
     */
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        boolean foundTouched = false;
        if(motionevent.getAction() == MotionEvent.ACTION_UP)
        {
            RecipientSpan arecipientspan[] = getSortedSpans();//获取所有的span
            if(arecipientspan != null)
            {
                int j = (int)motionevent.getX();
                int k = (int)motionevent.getY();
                int l = j + getScrollX();
                int i1 = k + getScrollY();
                int j1 = 0;
                int k1 = getLineCount();
                int l1 = arecipientspan.length;
                int count = 0;
                Rect currentLineBoundInEditingText = new Rect();
                getLineBounds(0, currentLineBoundInEditingText);
                int l2 = currentLineBoundInEditingText.right - currentLineBoundInEditingText.left;
                int index = 0;
                do
                {
                    if(index >= l1)
                    {
                        index = -1;
                        break;
                    }
                    RecipientSpan recipientspan1 = arecipientspan[index];
                    Rect rect1 = recipientspan1.getDrawable().getBounds();
                    int i3 = rect1.right - rect1.left;
                    // For example, with a line width of 600, 500 px already used and a 150 px
                    // chip, the chip moves to the next line at x 0.
                    if(j1 + i3 > l2)
                    {
                        j1 = 0;
                        count++;
                        // Running past the last text line means no chip was hit.
                        if(count >= k1) {
                            index = -1;
                            break;
                        }
                        getLineBounds(count, currentLineBoundInEditingText);
                        l2 = currentLineBoundInEditingText.right - currentLineBoundInEditingText.left;
                    }
                    int start = currentLineBoundInEditingText.left + j1 + rect1.left;
                    start += chipPadding;
                    int end1 = currentLineBoundInEditingText.left + j1 + rect1.right;
                    int end2 = currentLineBoundInEditingText.bottom - currentLineBoundInEditingText.top;
                    int end3 = rect1.bottom - rect1.top;
                    // The minus is applied before the shift, so this is half the gap between line
                    // height and chip height. A 60 px line with a 44 px chip gives 8 px above and
                    // below.
                    int paddingBetweenChipView = end2 - end3 >> 1;
                    int start2 = currentLineBoundInEditingText.top + paddingBetweenChipView;
                    int end4 = currentLineBoundInEditingText.bottom - paddingBetweenChipView;
                    Rect chipViewInText = new Rect(start, start2, end1, end4);
                    if(!chipViewInText.contains(l, i1))
                    {
                        //位置不在此RecipientSpan，进行下一步。
                        j1 += rect1.right - rect1.left;
                        index++;
                    }else
                    {
                        //位置在此RecipientSpan处，结束查找
                        break;
                    }
                } while(true);
                int k2 = index;
                if(k2 != -1)
                {
                    //如果点中了RecipientSpan，选中或删除该联系人。
                    toggleSpan(arecipientspan, k2);
                    setCursorVisible(false);
                    return true;
                }
                if(selectedIndex != -1)
                {
                    //如果点的不是RecipientSpan，如果此唯一RecipientSpan选中了，就要反选
                    deselectSpan(arecipientspan, selectedIndex);
                    selectedIndex = -1;
                }
            }
            boolean result = super.onTouchEvent(motionevent);
            int selectionStart = getSelectionStart();
            // The cursor is hidden when the tap placed it between chips.
            if(selectionStart > 0 && selectionStart < recipientsEnd)
            {
                setCursorVisible(false);
            } else
            {
                setCursorVisible(true);
            }
            if(clickListener != null)
            {
                ClickListener clicklistener = clickListener;
                clicklistener.onClick();
            }
            foundTouched = result;
        } else
        {
            foundTouched = super.onTouchEvent(motionevent);
        }
        return foundTouched;
    }

    private static boolean isSeparator(char c)
    {
        boolean result = false;
        int i = 0;
        for(int j = SEPARATORS.length; i < j; i++)
            if(c == SEPARATORS[i])
            {
                result = true;
                break;
            }

        return result;
    }

    /**
     * Returns where the run of non-separator characters ending at i begins, never reaching back
     * past a chip end. It sorts every chip's start and end. Before the first chip it scans back
     * freely, and at or after the last end it stops at that end. In between, it finds the gap
     * between one chip's end and the next chip's start that strictly contains i. A position inside
     * a chip matches no gap and is returned unchanged, and i <= 0 returns 0. Example: with a chip
     * over 0..7 in "5551234888" and i = 10, the result is 7.
     */
    private static int findTokenStart(Editable editable, int i)
    {
        if(i > 0)
        {
            RecipientSpan arecipientspan[] = editable.getSpans(0, editable.length(), com.quararex.youni.modules.newchat.RecipientSpan.class);
            int j = 0;
            if(arecipientspan.length == 0)
            {
                for(j = i; j > 0 && !isSeparator(editable.charAt(j - 1)); j--);
            } else
            {
                ArrayList arraylist;
                arraylist = new ArrayList();
                for(int pos = 0; pos < arecipientspan.length; pos++)
                {
                    RecipientSpan recipientspan1 = arecipientspan[pos];
                    int k = editable.getSpanStart(recipientspan1);
                    int l = editable.getSpanEnd(recipientspan1);
                    arraylist.add(Integer.valueOf(k));
                    arraylist.add(Integer.valueOf(l));
                }

                Collections.sort(arraylist);
                int i1 = ((Integer)arraylist.get(0)).intValue();
                if(i < i1)
                {
                    j = i;
                    while(j > 0 && !isSeparator(editable.charAt(j - 1)))
                        j--;
                } else
                {
                    int j1 = ((Integer)arraylist.get(arraylist.size() - 1)).intValue();
                    if(i >= j1)
                    {
                        int k1 = i;
                        for(; k1 > j1 && !isSeparator(editable.charAt(k1 - 1)); k1--);
                        j = k1;
                    } else
                    {
                        int l1 = arraylist.size();
                        j = i;
                        for(int i3 = 1; i3 < l1 - 1; i3 += 2)
                        {
                            int k2 = ((Integer)arraylist.get(i3)).intValue();
                            int l2 = ((Integer)arraylist.get(i3 + 1)).intValue();
                            if(i > k2 && i < l2)
                            {
                                int i2 = i;
                                for(; i2 > k2 && !isSeparator(editable.charAt(i2 - 1)); i2--);
                                j = i2;
                                break;
                            }
                        }
                    }
                }
            }
            return j;
        } else
        {
            return 0;
        }
    }

    /**
     * Mirrors findTokenStart forwards. Before the first chip it scans up to that chip's start. At
     * or after the last chip end it scans to the end of the text. Between chips it scans within
     * the gap whose end is at or beyond i, stopping at the next chip's start. i <= 0 returns 0, so
     * a cursor at 0 always gives an empty token.
     */
    private static int findTokenEnd(Editable editable, int i)
    {
        int pos = 0;
        if(i > 0)
        {
            RecipientSpan arecipientspan[] = editable.getSpans(0, editable.length(), com.quararex.youni.modules.newchat.RecipientSpan.class);
            if(arecipientspan.length == 0)
            {
                int length = editable.length();
                for(pos = i; pos < length && !isSeparator(editable.charAt(pos)); pos++);
            } else
            {
                ArrayList arraylist;
                arraylist = new ArrayList();
                for(int i1 = 0; i1 < arecipientspan.length; i1++)
                {
                    RecipientSpan recipientspan1 = arecipientspan[i1];
                    int i2 = editable.getSpanStart(recipientspan1);
                    int j2 = editable.getSpanEnd(recipientspan1);
                    arraylist.add(Integer.valueOf(i2));
                    arraylist.add(Integer.valueOf(j2));
                }

                Collections.sort(arraylist);
                int l = ((Integer)arraylist.get(0)).intValue();
                if(i <= l)
                {
                    pos = i;
                    while(pos < l && !isSeparator(editable.charAt(pos)))
                        pos++;
                } else
                {
                    int pos2;
                    if(i >= ((Integer)arraylist.get(arraylist.size() - 1)).intValue())
                    {
                        pos2 = editable.length();
                        int k1 = i;
                        for(; k1 < pos2 && !isSeparator(editable.charAt(k1)); k1++);
                        pos = k1;
                    } else
                    {
                        int pos3 = arraylist.size();
                        pos = i;
                        for(int j1 = 1; j1 < pos3 - 1; j1 += 2)
                        {
                            int k2 = ((Integer)arraylist.get(j1)).intValue();
                            int i3 = ((Integer)arraylist.get(j1 + 1)).intValue();
                            if(i > k2 && i <= i3)
                            {
                                int j = i;
                                for(; j < i3 && !isSeparator(editable.charAt(j)); j++);
                                pos = j;
                                break;
                            }
                        }
                    }
                }
            }
            return pos;
        } else
        {
            return 0;
        }
    }

    /**
     * Returns "" when the range is empty, for example when the cursor touches a chip or a
     * separator on both sides. The input filter uses this to drop Enter on an empty token.
     */
    public final String getCurrentToken()
    {
        Editable editable = getText();
        int i = getSelectionStart();
        int j = findTokenStart(editable, i);
        int k = findTokenEnd(editable, i);
        if(j >= k)
            return "";
        else
            return editable.subSequence(j, k).toString();
    }

    //过滤电话符号之后的长度至少为3个，并且这个串是个合法的号码
    public static boolean isValidAddress(String address)
    {
        // Both the raw string and the string returned by stripSeparators need at least 3
        // characters; null gives false.
        boolean result;
        if(address != null && address.length() >= 3)
        {
            String addr = PhoneNumberUtils2.stripSeparators(address);
            if(addr != null && addr.length() >= 3 && PhoneNumberUtils2.isWellFormedSmsAddress(addr))
            {
                result = true;
            } else
            {
                result = false;
            }
        } else
        {
            result = false;
        }
        return result;
    }

    /**
     * Holds a single listener, replaced on each call. It is notified after every change to
     * recipients.
     */
    public final void setChangeListener(ChangeListener changelistener)
    {
        changeListener = changelistener;
    }

    /**
     * Replaces the chip view with a one-line summary. Any token still typed at the end is
     * converted first. An empty list then clears the text. Otherwise the text becomes the send_to
     * header plus the numbers joined by commas. If that is wider than the measured content width,
     * it becomes the inbox_multi_name string formatted with the first number and the recipient
     * count.
     */
    public final void updateHeader(boolean flag)
    {        
        // Passing length() as the separator position converts the token that ends the text, as if
        // a separator had been typed after it.
        convertTextToSpan(getText(), length()); 
        Context context = getContext();
        int recipientlistsize = recipients.size();
        if(recipientlistsize == 0)
        {            
            setText("");
            return;
        }
        String as[] = recipients.getNumbers();
        StringBuffer stringbuffer = new StringBuffer();//stringbuffer存放电话号码，以","分割。
        boolean insertComma = false;
        String as1[] = as;
        int j = as1.length;
        for(int index = 0; index < j; index++)
        {
            String number= as1[index];
            if(insertComma)
                stringbuffer.append(',');
            else
                insertComma = true;
            stringbuffer.append(number);
        }

        String header = context.getString(R.string.send_to);//发送给:
        Paint paint = new Paint();
        paint.setTextSize(getTextSize());
        float i1 = paint.measureText((new StringBuilder(String.valueOf(header))).append(stringbuffer).toString());
        int j1 = -getPaddingLeft() - getPaddingRight();
        int k1 = getMeasuredWidth() + j1;
        CharSequence s;
        int k;
        if(i1 > k1)
        {
            int l1 = as[0].length();
            Object aobj[] = new Object[2];
            aobj[0] = as[0];
            aobj[1] = (new StringBuilder()).append(recipientlistsize).toString();
            s = context.getString(R.string.inbox_multi_name, aobj);
            // The colored range ends at the header length plus the first number's length.
            k = header.length() + l1;
        } else
        {
            s = stringbuffer;
            int i2 = header.length();
            int l = stringbuffer.length();
            k = i2 + l;
        }
        SpannableString spannablestring = new SpannableString((new StringBuilder(String.valueOf(header))).append(s).toString());
        ForegroundColorSpan foregroundcolorspan = new ForegroundColorSpan(context.getResources().getColor(R.color.recipients_text_color));
        // Colors the text after the header with recipients_text_color.
        spannablestring.setSpan(foregroundcolorspan, header.length(), k, 33);
        setText(spannablestring);
    }

    public final void setClickListener(ClickListener clicklistener)
    {
        clickListener = clicklistener;
    }
}
