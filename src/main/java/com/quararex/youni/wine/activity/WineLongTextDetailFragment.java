/*
 * Shows a long text with emotion images and auto-linking. The activity's inline content appears at
 * once; if the activity also has a text URL, a background task fetches the full text and replaces
 * it. Fetching parses the response as XML and reads the element with id sms; when parsing fails,
 * it requests the same URL again and decodes the body as UTF-8 text. The copy and share buttons
 * live in the activity's layout, and share picks a retweet or share path from the feed's flags.
 */
package com.quararex.youni.wine.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.TimelineShareHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class WineLongTextDetailFragment extends WineBaseFragment implements
		View.OnClickListener {

	private TimelineShareHelper shareHelper;
	public ActionSheet actionSheet;
	public WineResource feed;
	private TextView textView;
	private View copyButton;
	private View shareButton;
	private LoadingDialog loadingDialog;
	WineLongTextDetailActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wine_fragment_long_text_detail,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after the activity's onCreate has returned, so content, textUrl,
		// feed and timelineType are already read from the intent.
		activity = (WineLongTextDetailActivity) getActivity();
		shareHelper = new TimelineShareHelper(this);

		textView = (TextView) getView().findViewById(R.id.textTv);
		// Linkify.ALL already covers the other three flags, so the mask equals Linkify.ALL.
		textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
				| Linkify.PHONE_NUMBERS | Linkify.ALL);
		copyButton = activity.findViewById(R.id.copy_btn);
		copyButton.setOnClickListener(this);
		shareButton = activity.findViewById(R.id.share_btn);
		shareButton.setOnClickListener(this);
		// setTextIsSelectable exists only from API level 11.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			textView.setTextIsSelectable(true);
		}

		// The inline text shows while any URL fetch runs, and a failed fetch leaves it in place.
		showContent(activity.content);
		feed = activity.feed;

		if (!TextUtils.isEmpty(activity.textUrl)) {
			// get content via long text url
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(activity, 0, 1);
				loadingDialog.setMessage("加载中...");
			}
			loadingDialog.show();
			// fetchContent runs off the main thread. onPostExecute runs on it: it closes the
			// dialog and nulls it so onDestroy does not dismiss it again, and shows the result
			// only when it is not empty.
			loadTask = new AsyncTask<Void, Integer, String>() {
				protected String doInBackground(Void... params) {
					return fetchContent(activity.textUrl);
				}
				protected void onPostExecute(String result) {
					if(loadingDialog!=null){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					if(!TextUtils.isEmpty(result)){
						showContent(result);
					}
					else {
						Toast.makeText(activity, "加载失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
				};
			};
			loadTask.execute();
		}
	}

	/**
	 * The first character is drawn 1.5 times larger unless the text starts with an emotion image.
	 * For "Hello" the H is enlarged; nothing is enlarged when the first ImageSpan found in the
	 * first five characters starts at 0.
	 */
	private void showContent(String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(EmotionManager.addEmotionSpansScaled(content, false, false));
		ImageSpan[] spans = sb.getSpans(0, 5, ImageSpan.class);
		int start = -1;
		if (spans.length > 0) {
			start = sb.getSpanStart(spans[0]);
		}
		if (start != 0) {
			sb.setSpan(new RelativeSizeSpan(1.5f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(sb);
	}

	/**
	 * 根据URL获取正文，该方法进行网络请求（同步)
	 * 
	 * @param url
	 * @return 正文
	 */
	private String fetchContent(String url) {
		String content = null;
		// Set only when a response arrived but could not be read as the expected XML. Network
		// failures leave it false, so the method then returns null.
		boolean shouldDownloadText = false;

		HttpURLConnection connection = null;
		InputStream inputStream = null;

		try {
			connection = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
			connection.addRequestProperty("User-Agent-YN",
					UserAgentUtils.getUserAgent());
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			inputStream = connection.getInputStream();

			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				org.w3c.dom.Document doc = db.parse(inputStream);
				// If no element has id sms, root is null and the next line throws
				// NullPointerException. The generic catch turns that into the plain-text fallback.
				Element root = doc.getElementById("sms");
				// DOM defines an Element's nodeValue as null, so the text is then taken from its
				// children.
				content = root.getNodeValue();
				if (TextUtils.isEmpty(content)) {
					// Below API level 8 only the first child's value is used, so text split over
					// several child nodes is cut short.
					if (Build.VERSION.SDK_INT < 8) {
						Node child = root.getFirstChild();
						if (child == null) {
							content = "";
						} else {
							content = child.getNodeValue();
						}
					} else {
						content = root.getTextContent();
					}
				}
			} catch (SAXException e) {
				e.printStackTrace();
				shouldDownloadText = true;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				shouldDownloadText = true;
			} catch (Exception e) {
				e.printStackTrace();
				shouldDownloadText = true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the connection and stream are released before any second
			// request.
			if (connection != null) {
				connection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// the response could not be read as XML, so fetch it again as plain text
		if (shouldDownloadText) {
			content = downloadText(url);
		}
		return content;
	}

	private static String downloadText(String url) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			connection = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
			connection.addRequestProperty("User-Agent-YN",
					UserAgentUtils.getUserAgent());
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			inputStream = connection.getInputStream();
			// Bytes are collected in 1024-byte reads and decoded once at the end, so a UTF-8
			// character split across two reads still decodes correctly. Any failure returns null.
			ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
			byte[] bytes = new byte[1024];
			int readed;
			while ((readed = inputStream.read(bytes)) > 0) {
				buffer.append(bytes, 0, readed);
			}
			return new String(buffer.buffer(), 0, buffer.length(), "utf-8");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private AsyncTask<Void, Integer, String> loadTask;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// cancel(true) interrupts the task, and a cancelled AsyncTask calls onCancelled
			// instead of onPostExecute, so no result reaches the destroyed view.
			loadTask.cancel(true);
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.copy_btn) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(textView.getText());
			Toast.makeText(activity, R.string.copy_success, Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.share_btn) {
			// If isForwardDisabled is true, the user gets a toast. Otherwise a forwarded feed gets
			// the retweet menu, and a reward feed whose createrSdid equals the current account
			// gets share progress. A feed with both hasTotalReward and hasRestReward true gets
			// retweet progress, and any other feed gets the retweet menu.
			if (feed.isForwardDisabled()) {
				Toast.makeText(getActivity(), R.string.cannot_share_privacy,
						Toast.LENGTH_SHORT).show();
			} else {
				if (feed.isForwarded) {
					shareHelper.showRetweetMenu(feed, activity.timelineType);
				}
				else if(feed.hasTotalReward()
						&& feed.createrSdid.equals(AccountUtils.getNumAccount())){
					shareHelper.showShareProgress(feed);
				}
				else if(feed.hasTotalReward() && feed.hasRestReward()){
					shareHelper.showRetweetProgress(feed);
				}
				else {
					shareHelper.showRetweetMenu(feed, activity.timelineType);
				}
			}
		}
	}
	
	/**
	 * True only when the public actionSheet field holds a sheet and its cancel() reports true; the
	 * activity then skips its default back handling.
	 */
	@Override
	public final boolean canGoBack() {
		return actionSheet != null && actionSheet.cancel();
	}
}
