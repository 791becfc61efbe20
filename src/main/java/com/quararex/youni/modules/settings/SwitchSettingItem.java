/*
 * Base for on/off settings items. It keeps an item view's checkbox in step with an integer read
 * and written through readValue and writeValue, which subclasses override to use their own
 * preference keys. Checked is stored as 0 and unchecked as 1. Each constructor calls
 * setChecked(isChecked()), which runs subclass overrides before the subclass constructor body and
 * writes the current value back.
 */
package com.quararex.youni.modules.settings;

//开关类设置项
public class SwitchSettingItem extends SettingsPref {

	public SwitchSettingItem(SettingsItemView itemView, String key) {
		super(itemView, key);
		setChecked(isChecked());
	}

	public SwitchSettingItem(SettingsItemView itemView, String key, int defaultValue) {
		super(itemView, key, defaultValue);
		setChecked(isChecked());
	}
	
	public SwitchSettingItem(SettingsItemView itemView, String key, int defaultValue, boolean clickable) {
		super(itemView, key, defaultValue, clickable);
		setChecked(isChecked());
	}

	public void toggle() {
		setChecked(!isChecked());
	}

	public final void refresh() {
		setChecked(isChecked());
	}

	/**
	 * Reads the checkbox state from the view rather than from the stored value.
	 */
	public final boolean isItemEnabled() {
		return itemView.isChecked();
	}

	public void setChecked(boolean checked) {
		if (checked) {
			writeValue(0);
			itemView.setChecked(true);
		} else {
			writeValue(1);
			itemView.setChecked(false);
		}
	}

	@Override
	protected int readValue() {
		return super.readValue();
	}

	@Override
	protected void writeValue(int value) {
		super.writeValue(value);
	}

	public boolean isChecked() {
		// Any value other than 0 reads as unchecked.
		return (readValue() == 0);
	}

    public void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }
}
