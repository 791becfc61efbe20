/*
 * Shows a web page with a title inside the fragment's layout. newInstance stores the title and url
 * in the argument bundle, onCreateView inflates the layout and installs a WebViewClient that hides
 * the progress bar, and onActivityCreated reads the arguments back, sets the title and loads the
 * url. onCreateView has to run first, since it assigns the webView and progressBar fields that the
 * later step uses.
 */
package com.quararex.qp.modules.commons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.youni.R;

public class QpWebFragment extends BaseFragment {

    private WebView webView;
    private View progressBar;

    /**
     * Passing the values through setArguments keeps them across fragment recreation, unlike
     * constructor parameters.
     */
    public static QpWebFragment newInstance(String title, String url) {
    	QpWebFragment f = new QpWebFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.qp_level_info_layout, container, false);
        webView = (WebView) v.findViewById(R.id.qp_level_info_webview);
        progressBar = v.findViewById(R.id.qp_level_info_progressbar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is hidden once the first page has finished loading; later loads
                // never show it again.
                if(progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = "";
        // This default is overwritten whenever arguments exist, even if "url" is missing there,
        // which makes url null.
        String url = "http://wallet.example/app/wallet_level.html";

        if (getArguments() != null) {
        	url = getArguments().getString("url");

        	title=getArguments().getString("title");
        }
        // The title stays "" only when there are no arguments; a bundle without "title" yields
        // null.
        setTitleText(getView(), title);

        webView.loadUrl(url);
    }
}
