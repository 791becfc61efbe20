/*
 * Mutable holder of five strings (key, value, label, hint and extra), set together by the full
 * constructor or one at a time through setters.
 */
package com.quararex.youni.net.model;

import com.quararex.youni.net.ApiMessage;

public final class KeyValueInfo extends ApiMessage {
	private String key;
	private String value;
	private String label;
	private String hint;
	private String extra;
	
	/**
	 * Stores each argument as given, with no null check.
	 */
	public KeyValueInfo(String key, String value, String label, String hint, String extra) {
		this.key = key;
		this.value = value;
		this.label = label;
		this.hint = hint;
		this.extra = extra;
	}
	
	/**
	 * Leaves every field null until the setters are called.
	 */
	public KeyValueInfo() {
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getHint() {
		return hint;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}
	
	public final String getKey() {
		return key;
	}
	
	public final void setKey(String key) {
		this.key = key;
	}

	public final String getExtra() {
		return extra;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}
}
