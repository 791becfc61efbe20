/*
 * Callback contract for reacting to the attach, send and discard clicks.
 */
package com.quararex.youni.mms.ui;

public interface MmsActionListener {
    
    void onAttachClicked();

    void onSendClicked();

    void onDiscardClicked();
}
