/*
 * Operations a relationship editor offers its host screen: load, redraw, forward activity results,
 * report changes and save.
 */
package com.quararex.youni.modules.minipage;

import android.content.Intent;

public interface RelationshipSettingsView {
	public void refreshGroupViews();
	public void loadGroups(String number);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void saveRelationships(String number, String name);
	public boolean isDataChanged();
}
