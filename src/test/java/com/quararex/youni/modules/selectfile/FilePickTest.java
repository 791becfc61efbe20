package com.quararex.youni.modules.selectfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The chat's file picker: "other files" browses the storage, and the chosen file goes back to the chat. */
@RunWith(RobolectricTestRunner.class)
public class FilePickTest {
	@Test
	public void browsedFileIsHandedBack() throws Exception {
		// the browser opens at the storage path it read first in this run (a static of its view)
		File file = new File((String) ReflectionHelpers.getStaticField(FileBrowserView.class, "rootPath"), "notes.txt");
		file.getParentFile().mkdirs();
		file.createNewFile();
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		FileUtils.launchFileSelect(chat, 0);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(60, pick.requestCode);

		FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, pick.intent).setup().get();
		select.findViewById(R.id.category_other).performClick();
		Intent browse = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());

		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.filelist);
		int row = 0;
		while (!file.getPath().equals(list.getAdapter().getItem(row))) {
			row++;
		}
		list.performItemClick(null, row, row);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent picked = shadowOf(browser).getResultIntent();
		assertEquals(Uri.fromFile(file), picked.getData());

		shadowOf(select).receiveResult(browse, Activity.RESULT_OK, picked);
		assertEquals(Uri.fromFile(file), shadowOf(select).getResultIntent().getData());
	}

	/** The "documents" category scans the storage and lists the documents it finds there. */
	@Test
	public void documentsCategoryListsTheStoragesDocuments() throws Exception {
		File file = new File((String) ReflectionHelpers.getStaticField(FileGroupView.class, "storageRoot"), "plan.pdf");
		file.getParentFile().mkdirs();
		file.createNewFile();
		file.deleteOnExit();
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		FileUtils.launchFileSelect(chat, 0);
		FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class,
				shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		select.findViewById(R.id.category_document).performClick();
		Intent group = shadowOf(select).getNextStartedActivityForResult().intent;
		ListView list = (ListView) Robolectric.buildActivity(FileGrouperActivity.class, group).setup().get()
				.findViewById(R.id.filelist);
		for (int i = 0; i < 500 && !listed(list).contains(file.getPath()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(listed(list).toString(), listed(list).contains(file.getPath()));
	}

	private static java.util.List<Object> listed(ListView list) {
		java.util.List<Object> paths = new java.util.ArrayList<Object>();
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			paths.add(list.getItemAtPosition(i));
		}
		return paths;
	}
}
