/*
 * Runs one HTTP request described by a subclass's getUrl, getParams and getHeaders, either on a
 * background CompatAsyncTask through execute or on the calling thread through doRequest. Both
 * paths end in RequestTask.sendRequest, which returns a map whose NETWORK_STATUS holds an int code
 * and whose NETWORK_RESULT holds the body or a JSON error built by DeviceInfo. On the async path
 * onPostExecute hands that map to the callback, while cancel drops the callback and the task. Only
 * one task is held at a time, so a new execute replaces the one before it.
 */
package com.quararex.qp.api2;

import android.os.Bundle;

import com.quararex.qp.api3.CompatAsyncTask;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.ResultCodes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public abstract class BaseHttpRequest {
    protected Callback callback;
    /**
     * Set by execute and never cleared in this class, so each execute after the first begins by
     * calling cancel.
     */
    private boolean running;
    private RequestTask task;

    final class RequestTask extends CompatAsyncTask
    {
        int mode = 0;
        SdkHttpClient client;

        /**
         * paramInt is not stored, so mode keeps 0 and sendRequest posts; a client that fails to
         * build here is left null and sendRequest makes a new one anyway.
         */
        public RequestTask(int paramInt)
        {
            try
            {
                this.client = new SdkHttpClient();
                return;
            }
            catch (Exception localException)
            {
                localException.printStackTrace();
            }
        }

        @Override
        protected final Object doInBackground(Object... paramArrayOfObject)
        {
            // Index 0 is the params bundle and index 1 the headers, in the order execute packs
            // them.
            Bundle[] arrayOfBundle = (Bundle[])paramArrayOfObject;
            String str = BaseHttpRequest.this.getUrl();
            return sendRequest(arrayOfBundle[0], arrayOfBundle[1]);
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            // Receives the map returned by doInBackground and passes it to whichever callback is
            // set when the task finishes.
            Map localMap = (Map)paramObject;
            BaseHttpRequest.Callback localCallback = BaseHttpRequest.this.callback;
            BaseHttpRequest localBaseHttpRequest = BaseHttpRequest.this;
            localCallback.onResult(localMap);
        }

        public final Map<String, Object> sendRequest(Bundle paramBundle1, Bundle paramBundle2)
        {
            // Both keys are put on every path; e.g. an I/O error gives NETWORK_STATUS 2 and a
            // DeviceInfo-built JSON string for code 2 as NETWORK_RESULT.
            HashMap localHashMap = new HashMap();
            String activeNetworkType = DeviceInfo.getActiveNetworkType();
            if (activeNetworkType == null) {
                // no active network: answer without sending anything
                int i = ResultCodes.codeTimeout;
                // Reports ResultCodes.codeTimeout as the status and as both codes inside the built
                // JSON.
                String str4 = DeviceInfo.getErrorMessage(i);
                localHashMap.put("NETWORK_STATUS", Integer.valueOf(i));
                String str5 = DeviceInfo.buildResponseJson(i, i, str4);
                localHashMap.put("NETWORK_RESULT", str5);
            }
            else {
                String str = null;
                try
                {
                    // A new client is made for each send, because the finally block releases the
                    // client; any client still held from the constructor is released first.
                    if (this.client != null) {
                        this.client.release();
                    }
                    this.client = new SdkHttpClient();
                }
                catch (Exception localException) {
                    String localString1 = localException.getMessage();
                }
                // 0 = success, 2 = I/O error, 3 = connect timeout, 4 = authentication failure, -1 = other protocol error
                int j = 0;
                try
                {
                    String str6 = BaseHttpRequest.this.getUrl();
                    if (this.mode == 0) {
                        str = this.client.post(str6, paramBundle1, paramBundle2);
                    } else if (this.mode == 1) {
                        str = this.client.get(str6, paramBundle1, paramBundle2);
                    }
                }
                catch (ConnectTimeoutException localConnectTimeoutException) {
                    j = 3;
                } catch (ClientProtocolException localClientProtocolException) {
                    // indexOfThrowable matches the exact class, and index 0 is the caught
                    // exception itself, so a result above 0 means an AuthenticationException sits
                    // deeper in its cause chain.
                    if (ExceptionUtils.indexOfThrowable(localClientProtocolException,
                            AuthenticationException.class) > 0) {
                        j = 4;
                    } else {
                        j = -1;
                        String localString2 = localClientProtocolException.getMessage();
                    }
                } catch (IOException localIOException) {
                    j = 2;
                    String localString1 = localIOException.getMessage();
                } finally {
                    this.client.release();
                    this.client = null;
                }
                if (str != null) {
                    str.toString();
                }
                // With code 0 the body string passes through unchanged, even when it is null; any
                // other code replaces it with built error JSON.
                if (j != 0)
                {
                    str = DeviceInfo.buildResponseJson(j, j, DeviceInfo.getErrorMessage(j));
                }
                localHashMap.put("NETWORK_STATUS", Integer.valueOf(j));
                localHashMap.put("NETWORK_RESULT", str);
            }
            return localHashMap;
        }
    }

    public static abstract interface Callback
    {
        public abstract void onResult(Map<String, Object> paramMap);
    }

    protected abstract String getUrl();

    protected abstract Bundle getParams();

    public abstract Bundle getHeaders();

    /**
     * Synchronous: sends on the calling thread and returns the map directly, leaving running and
     * callback untouched; getParams is called twice here and must not return null.
     */
    protected final Map<String, Object> doRequest()
    {
        Bundle localBundle1 = getParams();
        this.task = new RequestTask(0);

        String str = BaseHttpRequest.class.getCanonicalName();

        String localObject = "Send Post Data:" + localBundle1.toString();

        RequestTask localRequestTask = this.task;
        String str1 = getUrl();
        return localRequestTask.sendRequest(getParams(), getHeaders());
    }

    /**
     * Any earlier task is cancelled before the new callback is stored, because cancel clears the
     * callback field.
     */
    protected final void execute(Callback paramCallback)
    {
        boolean bool = this.running;
        if (bool)
            cancel();
        this.running = true;
        this.callback = paramCallback;
        Bundle localBundle = getParams();
        this.task = new RequestTask(0);

        Bundle[] arrayOfBundle = new Bundle[2];
        arrayOfBundle[0] = localBundle;
        arrayOfBundle[1] = getHeaders();

        String str = BaseHttpRequest.class.getCanonicalName();
        String object = "Send Post Data:" + localBundle.toString();

        this.task.executeCompat(arrayOfBundle);
    }

    public final void cancel()
    {
        this.callback = null;
        // Before any execute or doRequest, task is still null and there is nothing to cancel.
        if (this.task != null) {
            this.task.cancelTask(this.task);
        }
        this.task = null;
    }
}
