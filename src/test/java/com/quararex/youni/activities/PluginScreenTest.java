/*
 * Robolectric test of the plugin desk: after setup, the first cell of the workspace's first page
 * is the favorites tool. Clicking its icon starts FavoriteActivity, and the intent carries the
 * label the tool shows on its back button.
 */
package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plugin desk: the built-in tools are laid out as cells, and a cell's icon opens its tool. */
@RunWith(RobolectricTestRunner.class)
public class PluginScreenTest {

	@Test
	public void builtInToolsAreListedAndOpen() {
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		// The workspace's first child is its first page, and that page's first child is the first
		// tool cell.
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.workspace)).getChildAt(0);
		View favorites = screen.getChildAt(0);
		assertEquals(activity.getString(R.string.plugin_favorites),
				((TextView) favorites.findViewById(R.id.nameTv)).getText().toString());
		favorites.findViewById(R.id.iconLayout).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), next.getComponent().getClassName());
		// The started tool receives btn_back_plugin as its back button label under
		// "btn_back_name".
		assertEquals(activity.getString(R.string.btn_back_plugin), next.getStringExtra("btn_back_name"));
	}
}
