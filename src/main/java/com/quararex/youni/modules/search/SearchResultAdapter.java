/*
 * Cursor-backed list adapter whose filtering runs off the UI thread against a native contact
 * search engine. The SearchThread replies arrive in handleMessage on the constructing thread:
 * message 0 installs a freshly loaded cursor and engine, message 1 installs filter matches, and
 * message 2 swaps in a rebuilt cursor, engine and match set together. While filtering, matchIds
 * maps list positions to cursor rows and carries a highlight word per match. A subclass's
 * bindItemView applies those words through setPinyinHighlight or setDigitHighlight.
 */
package com.quararex.youni.modules.search;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.jni.contacts.ContactSearchEngine;
import com.quararex.youni.jni.contacts.LongBits;

public abstract class SearchResultAdapter extends CursorAdapter implements
        Handler.Callback {
    /**
     * Time of the last content change that was acted on; changes within 1000 ms of it are ignored.
     */
    private long lastChangeTime;
    private int textColor;

    protected boolean refreshPending = false;
    /**
     * filtering means matchIds drives counts and positions. filterRequested is set as soon as a
     * non-empty key is submitted and cleared by an empty key, so filter replies that arrive late
     * can be dropped.
     */
    protected boolean filtering = false;
    private boolean filterRequested = false;
    /**
     * The first half holds the matched cursor rows in display order, and the second half holds the
     * highlight word for the match at the same index, so n matches take 2n entries.
     */
    protected long[] matchIds;
    /**
     * Native engine handle reported by the worker; getPinyin reads rows from it by cursor
     * position, so it has to match the data in mCursor.
     */
    protected int engineId;
    protected Handler handler;
    protected SearchThread searchThread;

    public static interface ResultsListener {
        void onResultsChanged();
    }

    private ResultsListener listener;

    public SearchResultAdapter(Context context) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

        // The pinyin database is copied before the worker starts. Handler(this) binds replies to
        // the constructing thread's looper, so construction must happen on a looper thread such as
        // the UI thread.
        ContactSearchEngine.copyPinyinDb(context, false);
        handler = new Handler(this);
        searchThread = new SearchThread(handler);
        searchThread.start();

        final Resources res = context.getResources();
        textColor = res.getColor(R.color.recipients_text_color);
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Starts the first load; the cursor and engine arrive later through message 0, and until then
     * the adapter has no cursor.
     */
    protected final void submitQuery() {
        searchThread.requestLoad(createQuery());
    }

    protected abstract SearchQuery createQuery();

    /**
     * This constructor creates no handler or worker thread, so content changes fall back to the
     * CursorAdapter default handling.
     */
    public SearchResultAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, false);
    }

    /**
     * Asks the worker to quit and delete the current engine, which is deferred if a task is
     * running, then closes the cursor.
     */
    public final void release() {
        searchThread.release(engineId);
        if (mCursor != null)
            mCursor.close();
    }

    @Override
    public final int getCount() {
        // While filtering, the count is the number of matches, half the array length, or 0 before
        // the first filter reply.
        if (!filtering)
            return super.getCount();
        else
            return matchIds == null ? 0 : matchIds.length / 2;
    }

    @Override
    public long getItemId(int position) {
        // When filtering, the list position is mapped to its matching cursor row.
        if (filtering && matchIds != null && position < matchIds.length) {
            position = (int) (matchIds[position]);
        }

        return super.getItemId(position);
    }

    @Override
    public Object getItem(int position) {
        if (filtering) {
            position = (int) matchIds[position];
        }
        return super.getItem(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // super.getView positions the cursor by the list position and calls the empty bindView, so
        // it only creates or reuses the row view. The cursor is then moved to the matched row, and
        // bindItemView binds it with the list position needed to find the highlight word.
        int cursorPosition = filtering ? ((int) matchIds[position]) : position;
        View view = super.getView(position, convertView, parent);
        mCursor.moveToPosition(cursorPosition);
        bindItemView(view, mContext, mCursor, position);
        return view;
    }

    /**
     * Empty so that super.getView does no binding against the unmapped position; getView binds
     * through bindItemView instead.
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
    }

    protected final void setPinyinHighlight(TextView view, String value,
            final int position) {
        if (!filtering) {
            view.setText(value);
        } else {
            // The highlight word for list position p sits at index half + p. Mask matches leave
            // the text plain. Words with all bits of 0x00FF00FF00000000 set color one span, from
            // the low 16 bits to the end that LongBits.extractBits returns. Any other word is
            // resolved through pinyin segments from the engine.
            long hl = matchIds[matchIds.length / 2 + position];
            if (LongBits.isMaskMatch(hl)) {
                view.setText(value);
            } else if ((hl & 0x00FF00FF00000000L) == 0x00FF00FF00000000L) {
                int start = (int) (hl & 0xFFFF);
                int end = LongBits.extractBits(hl);
                SpannableStringBuilder ssb = new SpannableStringBuilder(value);
                ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
                ssb.setSpan(fcs, start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(ssb);
            } else {
                // Uses the cursor row that getView just moved to, so this must be called from
                // bindItemView before the cursor is moved elsewhere.
                int oldCur = mCursor.getPosition();
                String[] pinyin = ContactSearchEngine.getPinyin(engineId,
                        oldCur, hl);
                if (pinyin == null) {
                    view.setText(value);
                } else {
                    SpannableStringBuilder ssb;
                    // A single segment next to an all-digit value replaces the value instead of
                    // being appended to it.
                    if (pinyin.length == 1 && TextUtils.isDigitsOnly(value)) {
                        ssb = new SpannableStringBuilder();
                    } else {
                        ssb = new SpannableStringBuilder(value);
                    }
                    int off = ssb.length();
                    try {
                        for (int k = 0; k < pinyin.length; k++) {
                            ssb.append(pinyin[k]);
                            // Each segment k has a 4-bit highlight length at bits k*8+4 to k*8+7,
                            // which colors that many leading characters of the segment. For
                            // example, low bits 0x2030 give 3 for segment 0 and 2 for segment 1.
                            byte flen = (byte) (((hl >> (k * 8 + 4)) & 0xF));
                            if (flen != 0) {
                                ssb.setSpan(new ForegroundColorSpan(textColor),
                                        off, off + flen,
                                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            off += pinyin[k].length();
                        }
                    } catch (Exception e) {
                        // keep whatever was built before the failure
                    } finally {
                        view.setText(ssb);
                    }
                    
                }
            }
        }
    }

    protected final void setDigitHighlight(TextView view, String value,
            final int position) {
        if (!filtering) {
            view.setText(value);
        } else {
            long hl = matchIds[matchIds.length / 2 + position];
            // Digit highlighting colors only mask matches, from the low 16 bits to the extracted
            // end; other words leave the value plain.
            if (LongBits.isMaskMatch(hl)) {
                int end = LongBits.extractBits(hl);
                SpannableStringBuilder ssb = new SpannableStringBuilder(value);
                ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
                ssb.setSpan(fcs, (int) (hl & 0xFFFF), end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(ssb);
            } else {
                view.setText(value);
            }
        }
    }

    public abstract void bindItemView(View view, Context context, Cursor cursor,
            int position);

    /**
     * Rebuilds the engine from a new query, and the worker reapplies the current search key.
     */
    public final void refresh() {
        searchThread.requestRebuild(createQuery());
    }

    @Override
    protected void onContentChanged() {
        // Changes within 1000 ms of the last accepted one are ignored, and only every second
        // accepted change rebuilds because refreshPending flips each time. For example, with
        // changes spaced 1500 ms apart, the first only sets the flag, the second rebuilds and
        // clears it, and the third sets it again.
        long now = System.currentTimeMillis();
        if (now - lastChangeTime < 1000) {
            return;
        }

        lastChangeTime = now;
        if (refreshPending) {
            // Without a worker thread, the CursorAdapter default handling runs instead.
            if (searchThread == null) {
                super.onContentChanged();
            } else {
                searchThread.requestRebuild(createQuery());
            }
        }

        refreshPending = refreshPending ? false : true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                // Initial load: installs the engine and the cursor it was built from; changeCursor
                // closes the previous cursor.
                int engineId = msg.arg1;
                Cursor cursor = (Cursor) msg.obj;
                this.engineId = engineId;
                changeCursor(cursor);
                break;
            }

            case 1: {
                // Filter results are dropped if an empty key cleared the request after they were
                // queued.
                if (!filterRequested) {
                    break;
                }
                long[] matchIds = (long[]) msg.obj;
                filtering = true;
                this.matchIds = matchIds;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onResultsChanged();
                }
                break;
            }

            case 2: {
                SearchThread.SearchPayload payload = (SearchThread.SearchPayload) msg.obj;
                // Rebuild: the new engine, matches and cursor are swapped in before the old engine
                // is deleted. The matches are null when no key was active.
                int oldEngineId = engineId;
                engineId = payload.engineId;
                matchIds = payload.matchIds;
                changeCursor(payload.cursor);
                ContactSearchEngine.deleteEngine(oldEngineId);
                break;
            }
        }
        // Every message is reported as handled.
        return true;
    }

    public final void applyFilter(String key) {
        // An empty key ends filtering at once on this thread; a non-empty key is matched on the
        // worker and applied when message 1 arrives.
        if (TextUtils.isEmpty(key)) {
            filterRequested = false;
            filtering = false;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onResultsChanged();
            }
        } else {
            filterRequested = true;
            searchThread.requestFilter(engineId, key);
        }
    }

    public final void setListener(ResultsListener listener) {
        this.listener = listener;
    }

}
