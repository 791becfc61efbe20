package com.quararex.youni.modules.newchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A new chat's recipients, typed into the editor or picked from the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientsEditorTest {

    @Test
    public void typedAndPickedRecipientsGiveTheirNumbers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecipientsEditor editor = new RecipientsEditor(activity, null);

        // a typed number becomes a recipient at the separator; a typed word does not
        editor.append("13800138000");
        editor.append(",");
        editor.append("hello");
        editor.append(",");
        assertArrayEquals(new String[] { "13800138000" }, editor.getRecipients().getNumbers());

        // a contact picked by name, as the picker's result is handed in
        editor.updateRecipients(new String[] { "13900139000" }, new String[] { "Wang" });
        RecipientList list = editor.getRecipients();
        assertArrayEquals(new String[] { "13800138000", "13900139000" }, list.getNumbers());
        assertArrayEquals(new String[] { "13800138000", "Wang" }, list.getNames());

        // the collapsed header lists the numbers the message goes to
        editor.setLayoutParams(new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.WRAP_CONTENT));
        editor.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        editor.updateHeader(true);
        assertTrue(editor.getText().toString(), editor.getText().toString()
                .contains("13800138000,13900139000"));

        // picking the same contact again removes it
        assertEquals(2, editor.updateRecipient("Wang", "13900139000"));
        assertArrayEquals(new String[] { "13800138000" }, editor.getRecipients().getNumbers());
    }
}
