/*
 * Exposes methods that scripts in the details WebView can call, and replays each through a Handler
 * because WebView invokes such methods on its own background thread. Image clicks and reloads go
 * to dedicated activity methods. The four text calls go through activity.forward with fixed action
 * codes: Call 0, TraString 1, TtaImage 2, OpenUrl 4.
 */
package com.quararex.youni.news.paper;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.cache.PageList;

public final class NewsPaperJsBridge {
	
	private NewsPagerDetailsActivity activity;
	
	private Handler handler;
	
	NewsPaperJsBridge(NewsPagerDetailsActivity activity, Page page, PageList pageList) {
		this.activity = activity;
		// The no-argument Handler binds to the constructing thread's Looper, so posted calls run
		// on whichever thread built the bridge, and that thread needs a Looper.
		handler = new Handler();
	}
	
	@JavascriptInterface
	public final void OnImageClick() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.openImages();
			}
		});	
	}
	
	@JavascriptInterface
	public final void OnReLoad() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.refreshPages();
			}
		});	
	}
	
	@JavascriptInterface
	public final void Call(String url) {
		handler.post(new NewsPaperJsCall(url, 0));
	}
	
	@JavascriptInterface
	public final void OpenUrl(String url) {
		handler.post(new NewsPaperJsCall(url, 4));
	}
	
	@JavascriptInterface
	public final void TtaImage(String comment) {
		handler.post(new NewsPaperJsCall(comment, 2));
	}
	
	@JavascriptInterface
	public final void TraString(String shareTextCommand) {
		handler.post(new NewsPaperJsCall(shareTextCommand, 1));
	}
	
	public final class NewsPaperJsCall implements Runnable {

		private String text;
		
		public int action;
		
		public NewsPaperJsCall(String text, int action) {
			this.text = text;
			this.action = action;
		}
		
		@Override
		public void run() {
			activity.forward(text, action);
		}
		
	}
}
