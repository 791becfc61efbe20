/*
 * Declares the operations a login handler offers: downlink SMS requests, registering, and
 * account-readiness checks.
 */
package com.quararex.youni.login;

public interface LoginActions {

    void requestDownlinkSms(String countryCode, String phoneNumer);

    void registerNow(boolean manual);

    boolean isAccountReady();

    void completeLocalRegister();

    void registerBySms(boolean manual);

}
