/*
 * Shows the wallet level information page in a WebView, with a progress view that is hidden once
 * the page finishes loading.
 */
package com.quararex.qp.modules.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.youni.R;

public class QpLevelFragment extends BaseFragment {
	private WebView webView;
	private View progressBar;
	
	public static QpLevelFragment newInstance() {
		return new QpLevelFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.qp_level_info_layout, container, false);
		webView = (WebView) v.findViewById(R.id.qp_level_info_webview);
		progressBar = v.findViewById(R.id.qp_level_info_progressbar);
		// Hides the progress view on every page finish; the check skips the call once it is
		// already gone.
		webView.setWebViewClient(new WebViewClient() {
			@Override
            public void onPageFinished(WebView view, String url) {
               super.onPageFinished(view, url);
               if (progressBar.getVisibility()!=View.GONE) {
            	   progressBar.setVisibility(View.GONE);
				}
            }
        });
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleText(getView(), getString(R.string.qp_level_info_title));
		// Loading starts here, after the title has been set on the created view.
		webView.loadUrl("http://wx.wallet.example/app/wallet_level.html");
	}
	
	@Override
	public void onDestroyView() {
		// The WebView is destroyed and dropped along with its view; onCreateView inflates a new
		// one the next time.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}
}
