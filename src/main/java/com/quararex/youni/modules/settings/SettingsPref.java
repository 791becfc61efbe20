/*
 * Binds a SettingsItemView to an integer preference under a key. The constructor chooses the
 * storage. The two- and three-argument constructors, and the four-argument one with isAppContext
 * false, use ActivityStack's UI preferences for the view's context. With isAppContext true, prefs
 * stays null, and readValue and writeValue use AppContext's string store instead.
 */
package com.quararex.youni.modules.settings;

import android.content.SharedPreferences;

import com.quararex.youni.AppContext;
import com.quararex.youni.ActivityStack;

public class SettingsPref {

	//设置项
	protected SettingsItemView itemView;
	private SharedPreferences prefs;
	private String key;
	protected int defaultValue;

	public SettingsPref(final SettingsItemView itemView, final String key) {
		this.itemView = itemView;
		prefs = ActivityStack.getUiPreferences(itemView.getContext());
		this.key = key;
	}

	public SettingsPref(final SettingsItemView itemView, final String key, final int defaultValue) {
		this.itemView = itemView;
		prefs = ActivityStack.getUiPreferences(itemView.getContext());
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/**
	 * prefs is null only when isAppContext is true, and that null is the switch the read and write
	 * methods test.
	 */
	public SettingsPref(final SettingsItemView itemView, final String key, final int defaultValue, boolean isAppContext) {
		this.itemView = itemView;
		this.key = key;
		this.defaultValue = defaultValue;
		if(!isAppContext) {
			prefs = ActivityStack.getUiPreferences(itemView.getContext());
		}
	}
	
	//读值
	protected int readValue() {
		
		if (prefs == null) {
			// In this store values are decimal strings, so a default of 5 is written as "5" and
			// parsed back to 5.
			String temp = AppContext.getPreference(key, defaultValue + "");
			int value = Integer.parseInt(temp);
			return value;
		} else {
			return prefs.getInt(key, defaultValue);
		}
	}
	
	//写值
	protected void writeValue(int value){
		
		if (prefs == null) {
			AppContext.putPreference(key, value+"");
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, value);
			// commit writes synchronously, so a following readValue sees the new value.
			editor.commit();
		}
	}
	
	public final String getKey() {
		return key;
	}
}
