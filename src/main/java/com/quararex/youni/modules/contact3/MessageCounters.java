/*
 * Mutable holder of one label and three int counts, each read and written through a plain getter
 * and setter with no checks.
 */
package com.quararex.youni.modules.contact3;

public final class MessageCounters {
	private String label;
	/**
	 * Until a setter runs, every count is zero and the label is null; the setters accept any int,
	 * including negatives.
	 */
	private int primaryCount;
	private int secondaryCount;
	private int tertiaryCount;

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public int getPrimaryCount() {
		return this.primaryCount;
	}

	public void setPrimaryCount(final int primaryCount) {
		this.primaryCount = primaryCount;
	}

	public int getSecondaryCount() {
		return this.secondaryCount;
	}

	public void setSecondaryCount(final int secondaryCount) {
		this.secondaryCount = secondaryCount;
	}

	public int getTertiaryCount() {
		return this.tertiaryCount;
	}

	public void setTertiaryCount(final int tertiaryCount) {
		this.tertiaryCount = tertiaryCount;
	}
}
