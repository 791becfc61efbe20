/*
 * Checks rules the wine screens share. Names are checked by WineNameValidator, and sale prices are
 * formatted by SoldTextFormatter. ConfigWriter's XML listing of uploaded media is parsed back, and
 * WineAlertDialog's buttons and item list are clicked. Each check builds a bare Activity as its
 * context, and the media check writes real files under StoragePaths.mediaZDir.
 */
package com.quararex.youni.wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Xml;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.modules.publish.data.ConfigWriter;
import com.quararex.youni.wine.modules.timeline.SoldTextFormatter;
import com.quararex.youni.wine.modules.timeline.utils.WineNameValidator;
import com.quararex.youni.wine.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** The rules the wine screens share: names on cards and profiles, sale prices, uploads, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WineRulesTest {

	@Test
	public void nameOnACardOrProfileFollowsTheRules() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each rule gets one failing name together with the toast it must show: empty, 1
		// character, 21 characters, a leading digit, a space, and a sensitive word.
		Object[][] cases = {
				{ "", R.string.wine_name_can_not_be_null },
				{ "a", R.string.name_length_less_than_2 },
				{ "abcdefghijklmnopqrstu", R.string.wine_name_len_not_valid },
				{ "1abc", R.string.wine_name_first_invalid },
				{ "a b", R.string.wine_name_invalid },
				{ "the_admin", R.string.wine_name_senstive },
		};
		for (Object[] c : cases) {
			// The name is the assertion message, so a failure names the case.
			assertFalse((String) c[0], WineNameValidator.validateWineName(activity, (String) c[0]));
			// Only the latest toast is read, so each case must show its own toast, not an earlier
			// one.
			assertEquals(activity.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
		// The toast count is reset so the valid name is checked against zero toasts.
		ShadowToast.reset();
		assertTrue(WineNameValidator.validateWineName(activity, "wine_lover2"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void salePriceShowsCentsOnlyWhenItHasThem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A whole price shows no decimals, while 12.5 shows two: "¥12.50".
		assertEquals("¥12", SoldTextFormatter.formatSoldText(activity, 12f));
		assertEquals("¥12.50", SoldTextFormatter.formatSoldText(activity, 12.5f));
	}

	@Test
	public void uploadConfigListsEachMediaWithItsType() throws Exception {
		File dir = new File(StoragePaths.mediaZDir);
		// mkdirs creates the media directory if it is missing; each written file is filled with
		// zero bytes of the given length.
		dir.mkdirs();
		File image = write(new File(dir, "a.png"), 3);
		File plain = write(new File(dir, "photo"), 2);
		File video = write(new File(dir, "v.mp4"), 5);
		File poster = write(new File(dir, "v.jpg"), 4);
		File empty = write(new File(dir, "none.jpg"), 0);
		ConfigWriter writer = new ConfigWriter();
		writer.addImage(image);
		writer.addImage(plain);
		writer.addVideo(video, poster);
		// The same video is added a second time, now with a zero-byte poster.
		writer.addVideo(video, empty);

		XmlPullParser p = Xml.newPullParser();
		p.setInput(new FileInputStream(writer.writeConfig()), "utf-8");
		List<String> items = new ArrayList<String>();
		// For each item tag the parser collects type, size, thumb and thumbsize. An absent
		// attribute comes back as null and is joined as "null". nextText then reads the file name
		// the tag encloses.
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG && p.getName().equals("item")) {
				String line = p.getAttributeValue(null, "type") + " " + p.getAttributeValue(null, "size") + " "
						+ p.getAttributeValue(null, "thumb") + " " + p.getAttributeValue(null, "thumbsize");
				items.add(line + " " + p.nextText().trim());
			}
		}
		assertEquals("image/png 3 null null a.png", items.get(0));
		// A file with no extension is listed as image/jpeg.
		assertEquals("image/jpeg 2 null null photo", items.get(1));
		// The size attributes hold the byte counts written above: 5 for the video, 4 for its
		// poster.
		assertEquals("video/mp4 5 v.jpg 4 v.mp4", items.get(2));
		// a poster of no bytes is no poster
		assertEquals("video/mp4 5 null null v.mp4", items.get(3));
	}

	@Test
	public void confirmDialogReportsTheButtonAndCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> clicks = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(which);
			}
		};
		// Both buttons share one listener, so clicks records the which value each one passes.
		WineAlertDialog dialog = new WineAlertDialog.Builder(activity).setTitleResId(R.string.wine_publish_tip_title)
				.setMessage("Delete it?").setPositiveButtonText("Delete", listener)
				.setNegativeButtonText("Keep", listener).show();
		assertEquals("Delete it?", ((android.widget.TextView) dialog.findViewById(R.id.text_area_content)).getText().toString());
		dialog.findViewById(R.id.right_btn_text).performClick();
		// Clicking the right button dismisses the dialog.
		assertFalse(dialog.isShowing());

		dialog = new WineAlertDialog.Builder(activity).setItems(new String[] { "Copy", "Report" }, listener).show();
		android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.dialog_listview);
		// The position is offset by the header count so that the second item ("Report") is
		// clicked, whatever headers the list has.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
		// Taken together, the button click and the item click must have recorded exactly [1, 1].
		assertEquals("[1, 1]", clicks.toString());
	}

	private static File write(File f, int size) throws Exception {
		// Writes size zero bytes, so the size attribute in the config equals this number.
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}
}
