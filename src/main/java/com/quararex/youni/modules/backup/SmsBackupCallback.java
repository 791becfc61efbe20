/*
 * Turns the outcome of one backup HTTP call into at most one ResultListener call: a body length of
 * 0 passes the message error code and the parsed contacts, 11 passes -2, any other length -1, and
 * a transport error passes -1 with the code string.
 */
package com.quararex.youni.modules.backup;

import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;

/**
 * Same result mapping as RecipientBackupCallback, but delivers a contact list parsed by a
 * ContactListParser.
 */
final class SmsBackupCallback implements HttpCallback<BackupRequest, BackupResponse> {
    /**
     * Null means results are dropped; both onResponse and onError check it before calling.
     */
    private ResultListener callback = null;

    public SmsBackupCallback(ResultListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(HttpRequest<BackupRequest> request, HttpResponse<BackupResponse> response) {
        if (this.callback != null)
        {
            if (response.getBodyLength() == 0)
            {
                // The cast requires the response to have been built with a ContactListParser.
                final ContactListParser listener = (ContactListParser)response.getMessage().getListener();
                // With no parser on the message, nothing is reported at all for this response.
                if (listener != null)
                {
                    ResultListener callback = this.callback;
                    response.getStatusCode();
                    callback.onResult(response.getMessage().getErrorCode(), listener.getContacts());
                }
            }
            else if (response.getBodyLength() == 11)
            {
                this.callback.onResult(-2, null);
            }
            else
            {
                this.callback.onResult(-1, null);
            }
        }
    }

    @Override
    public final void onError(Exception e, String code) {
        if (this.callback != null)
        {
            // Same -1 as the unexpected-length branch, but the second argument is the code string
            // rather than null, so the listener can tell the two cases apart.
            this.callback.onResult(-1, code);
        }
    }

}
