/*
 * Turns the HTTP result of a backup request into one onResult call on a ResultListener, with a
 * code and either the parsed times or an error code string. Without a listener nothing happens.
 */
package com.quararex.youni.modules.backup;

import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;

public final class RecipientBackupCallback implements HttpCallback<BackupRequest, BackupResponse>
{
    private ResultListener callback = null;

    public RecipientBackupCallback(ResultListener callback)
    {
        this.callback = callback;
    }

    @Override
    public final void onResponse(HttpRequest<BackupRequest> request, HttpResponse<BackupResponse> response)
    {
        if (this.callback != null)
        {
            // An empty body takes the success path with the parsed error code and the collected
            // times; an 11-byte body reports -2, any other length -1.
            if (response.getBodyLength() == 0)
            {
                // The response must have been built with a TimeListParser, or this cast fails.
                TimeListParser listener = (TimeListParser)response.getMessage().getListener();
                if (listener != null)
                {
                    ResultListener callback = this.callback;
                    response.getStatusCode();
                    callback.onResult(response.getMessage().getErrorCode(), listener.getTimes());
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
    public final void onError(Exception e, String code)
    {
        if (this.callback != null)
        {
            this.callback.onResult(-1, code);
        }
    }
}
