/*
 * Supplies the list mode; InboxAdapter treats mode 1 as multi-select.
 */
package com.quararex.youni.modules.contact2;

public interface ModeProvider {
	public int getMode();
}
