/*
 * Callback through which registration progress is reported as an integer event code.
 */
package com.quararex.youni.login;

public interface RegisterListener {

    void onRegisterEvent(int event);
    
}
