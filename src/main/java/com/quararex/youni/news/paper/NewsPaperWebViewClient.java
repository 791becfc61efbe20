/*
 * Sends link taps inside the paper's WebView out to an external viewer and tags resource URLs with
 * the screen size. When a link is tapped, shouldOverrideUrlLoading first adds encrypted account
 * fields and the app version code through appendSignedParams. It then bumps the adapter's
 * page-turn count and hands the URL to an ACTION_VIEW intent started from the adapter's activity.
 * onLoadResource adds a resolution parameter, built from PaperManager's screen width and height,
 * to plain http resource URLs before passing them on.
 */
package com.quararex.youni.news.paper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.UnsupportedEncodingException;

public final class NewsPaperWebViewClient extends WebViewClient {
    /**
     * Gives the activity used as the context for the version code and to start the viewer, and
     * counts page turns.
     */
    private NewsPaperDetailsAdapter adapter;

    public NewsPaperWebViewClient(NewsPaperDetailsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            // Returning false leaves a null URL to the WebView's default handling.
            return false;
        }

        String finalUrl = appendSignedParams(adapter.getActivity(), url);
        adapter.incrementPageTurns();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(finalUrl));
        adapter.getActivity().startActivity(intent);
        // Returning true keeps the WebView from loading the link itself, because whichever app
        // answers the intent shows it.
        return true;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        if (url != null && url.length() > 7
                && url.substring(0, 7).toLowerCase().equals("http://")) {
            if (url.indexOf('?') < 0) {

                url = new StringBuilder(String.valueOf(url)).append(
                        "?resolution=").append(PaperManager.screenWidth).append(
                        "x").append(PaperManager.screenHeight).toString();
            } else {

                url = new StringBuilder(String.valueOf(url)).append(
                        "&resolution=").append(PaperManager.screenWidth).append(
                        "x").append(PaperManager.screenHeight).toString();
            }
        }

        // The rewritten string is what reaches super.onLoadResource.
        super.onLoadResource(view, url);
    }

    /**
     * Appends s, n and v only when both an account id and a phone number are present; otherwise,
     * or if UTF-8 encoding fails, url comes back unchanged. Both values are encrypted with the key
     * bytes from AppInfo.getAppLabel and then hex-encoded.
     */
    private static String appendSignedParams(Context context, String url) {
        String accountId = AccountUtils.getNumAccount();
        String accountPhone = AccountUtils.getSelfPhoneNumber();

        if (accountId != null && !"".equalsIgnoreCase(accountId)
                && accountPhone != null && accountPhone.length() != 0) {
            try {
                byte[] key = AppInfo.getAppLabel(AppContext.getInstance());
                String encodedId = CryptoUtils.toHex(CryptoUtils.encrypt(key,
                        accountId.getBytes("utf-8")));
                String encodedPhone = CryptoUtils.toHex(CryptoUtils.encrypt(
                        key, accountPhone.getBytes("utf-8")));
                StringBuilder sb = new StringBuilder();
                sb.append(url);
                if (url.indexOf("?") < 0) {
                    sb.append("?");
                } else if (!url.endsWith("?") && !url.endsWith("&")) {
                    sb.append("&");
                }
                sb.append("s=").append(encodedId);
                sb.append("&n=").append(encodedPhone);
                sb.append("&v=").append(DeviceInfo.getVersionCode(context));
                return sb.toString();
            } catch (UnsupportedEncodingException e) {
            }
        }
        return url;
    }
}
