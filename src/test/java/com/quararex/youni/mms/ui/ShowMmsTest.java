/*
 * Seeds the phone's MMS store with one message that has a subject and two plain-text parts, then
 * opens ShowMMS on that message's URI and reads back what it lays out. The content resolver calls
 * reach whatever provider PhoneStore.install registers, so install must run before the inserts.
 * AsyncTask work runs inline, so after setup and one idle of the main looper the loaded message is
 * on screen.
 */
package com.quararex.youni.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.inbox.PhoneStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Showing an MMS from the phone's store: its subject, its slides' texts, and the play button. */
@RunWith(RobolectricTestRunner.class)
public class ShowMmsTest {
    /**
     * URI of the stored message, as returned by the insert; its last segment is the row id.
     */
    private Uri mms;

    @Before
    public void storeMms() {
        PhoneStore.install();
        // Runs each AsyncTask's background work on the calling thread, so loading needs no
        // separate thread to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentValues pdu = new ContentValues();
        pdu.put("thread_id", 1);
        pdu.put("msg_box", 1);
        pdu.put("m_type", 132);
        pdu.put("sub", "Trip");
        pdu.put("sub_cs", 106);
        pdu.put("ct_t", "application/vnd.wap.multipart.related");
        pdu.put("date", 1700000000L);
        mms = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://mms"), pdu);
        long id = Long.parseLong(mms.getLastPathSegment());
        // The first text uses a CRLF break, which the screen is expected to show as a single line
        // feed.
        insertText(id, "See you at noon\r\ncall 5551234");
        insertText(id, "bring the map");
    }

    private void insertText(long id, String text) {
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("chset", 106);
        part.put("cl", "text.txt");
        part.put("text", text);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://mms/" + id + "/part"), part);
    }

    @Test
    public void showsSubjectAndEachSlidesTextWithoutMediaButton() {
        ShowMMS activity = Robolectric.buildActivity(ShowMMS.class,
                new Intent(Intent.ACTION_VIEW, mms)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Trip", ((TextView) activity.findViewById(R.id.show_mms_subject)).getText().toString());
        // each slide: its text, then a separator
        assertEquals(4, activity.contentLayout.getChildCount());
        assertEquals("See you at noon\ncall 5551234",
                ((TextView) activity.contentLayout.getChildAt(0)).getText().toString());
        // Child 2 is the second slide's text, after the first slide's text at 0 and its separator
        // at 1.
        assertEquals("bring the map", ((TextView) activity.contentLayout.getChildAt(2)).getText().toString());
        // Only text parts were stored, so the play button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.play_mms_btn).getVisibility());
    }

    @Test
    public void closesWithoutAMessage() {
        // An intent with no data URI names no message, so the activity is expected to finish
        // during setup.
        ShowMMS activity = Robolectric.buildActivity(ShowMMS.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
    }
}
