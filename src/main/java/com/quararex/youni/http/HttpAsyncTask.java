/*
 * Runs one HTTP exchange on an AsyncTask background thread and passes the result to an
 * HttpCallback on the UI thread. doInBackground retypes its arguments as HttpRequest, and
 * doRequest uses only the first one. doRequest configures an HttpURLConnection and sends a body
 * chosen by the request flags: raw bytes, a streamed MultipartForm, or nothing. It then parses the
 * reply, writes it into a FileSink, or drains an error body. Failures come back as an HttpResponse
 * whose body length carries a numeric code, rather than as thrown exceptions. The request and
 * listener live in fields, and the upload and download loops read the listener on the background
 * thread, so setListener belongs before execute.
 */
package com.quararex.youni.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.quararex.youni.R;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.modules.backup.ProgressListener;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.utils.ViewUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public final class HttpAsyncTask<ReqMsg, RespMsg>  extends AsyncTask 
{
	/**
	 * Static, so every instance shares them; 60000 ms is one minute, both for connecting and for
	 * each read.
	 */
	private static int connectTimeout = 60000;
	private static int readTimeout = 60000;
	/**
	 * Set from the first argument in doRequest and handed back to the listener in onPostExecute.
	 */
	private HttpRequest<ReqMsg> request = null;		
    private HttpCallback<ReqMsg, RespMsg> listener = null;

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Gates every publishProgress call, so while it is false the dialog in onProgressUpdate is
	 * never created.
	 */
	private boolean showProgress = false;

	protected final Object doInBackground(Object... aobj) {
		// Arrays.copyOf with HttpRequest[].class retypes the Object varargs; an element that is
		// not an HttpRequest fails with ArrayStoreException before any network work.
		return doRequest(java.util.Arrays.copyOf(aobj, aobj.length, HttpRequest[].class));
	}

	protected final void onPostExecute(Object obj) {
		// The object is the HttpResponse built by doRequest, so failure codes arrive here as an
		// ordinary response.
		HttpResponse httppostResponseError = (HttpResponse) obj;
		try {
			if (listener != null)
				listener.onResponse(request, httppostResponseError);
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null)
				listener.onError(e, "http response execute error");
		}
		if(showProgress) {
	         publishProgress(new Integer[] { 3 });
	    }
	}
	 
	protected final void onProgressUpdate(Object... aobj) 
	{
		// Every publishProgress call in this class passes an Integer[], so the cast holds, and
		// values[0] is step 1, 2 or 3.
		Integer[] values = (Integer[]) aobj;
		super.onProgressUpdate(values);
		try {
			// Without a context no dialog can be built, so progress updates are dropped.
			if (context == null) {
				return;
			}
			// Created lazily once and reused for later steps of the same task.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);

			// Steps 1 and 2 set a label and fall through to show the dialog, 3 dismisses it and
			// returns early, and any other value shows it with no new label.
			switch (values[0]) {
			case 1:
				progressDialog.setMessage(context.getResources().getString(
						R.string.connecting_to_network));
				break;
			case 2:
				progressDialog.setMessage(context.getResources().getString(
						R.string.reading_data));
				break;
			case 3:
				progressDialog.dismiss();
				return;
			default:
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void setListener(HttpCallback<ReqMsg, RespMsg> listener) {
		this.listener = listener;
	}

	// 构造函数
	public HttpAsyncTask(Context context) 
	{
		this.context = context;
	}
	
	/**
	 * Runs the whole exchange synchronously and records the outcome in the returned HttpResponse.
	 * Checked failures become body-length codes, and the finally block closes the streams and
	 * disconnects.
	 */
	private HttpResponse doRequest(HttpRequest... aobj) 
	{
		// Disables connection reuse for the whole process, so each request opens a fresh socket.
		System.setProperty("http.keepAlive", "false");
		HttpResponse response = new HttpResponse();
		HttpURLConnection urlConnection = null;
		URL url = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		// Arguments after the first are ignored; an empty array fails here, outside the try, so
		// the exception escapes the background call.
		request = aobj[0];
		// Read before the try so the catch blocks can tag their log events with the message class
		// name; a null message gives an untagged event name.
		final ReqMsg reqObject = request.getMessage();
		try {
			url = new URL(HttpUtils.serverUrl(request.getUrl()));
			if (showProgress) {
				publishProgress(new Integer[] { 1 });
			}
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// A proxy is used only when Wi-Fi is off and the platform reports a non-empty default
			// host. These are JVM-wide system properties, so setting or clearing them changes
			// proxy use for connections opened later.
			boolean isUseProxy = ((!wifiManager.isWifiEnabled()) && ((Proxy.getDefaultHost() != null) && (!"".equals(Proxy.getDefaultHost()))));
			if (isUseProxy) {
				System.getProperties().setProperty("http.proxyHost",
						Proxy.getDefaultHost());
				System.getProperties().setProperty(
						"http.proxyPort",
						String.valueOf(Proxy.getDefaultPort()));
			} else {
				System.getProperties().remove("http.proxyHost");
				System.getProperties().remove("http.proxyPort");
			}
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod(request.getMethod());
			urlConnection.addRequestProperty("User-Agent-YN",UserAgentUtils.getUserAgent());
			// Output must be enabled before getOutputStream is called, or the POST body write
			// fails.
			if ("POST".equals(request.getMethod())) {
				urlConnection.setDoOutput(true);
			}
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setReadTimeout(readTimeout);
			// Static setting that changes the default for every HttpURLConnection in the process.
			HttpURLConnection.setFollowRedirects(true);
			//add gzip header
			if(request.getSent()) {
			    // When getSent() is true the reply is also gunzipped below, so this header and
			    // that decompression go together.
			    urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			}
			String m = request.getMethod();

			// A POST body takes one of three paths. If getCancelled() is true, the message is
			// streamed as a MultipartForm. If there is no raw body, only the content type is set.
			// Otherwise the raw bytes are written with an explicit Content-Length.
			if (m.equals("POST")) {
				if ((request.getCancelled()) || (request.getBody() == null)){
					if (request.getCancelled()) {
						// reqObject must be a MultipartForm here, or the cast in writeRequestBody
						// throws ClassCastException, which the generic catch records as code 5.
						writeRequestBody(urlConnection, reqObject, response);
					} else {
						urlConnection.setRequestProperty("Content-Type", request.getContentType());
					}
				} else {
					urlConnection.setRequestProperty("Content-Type", request.getContentType());
					urlConnection.setRequestProperty("Content-Length", String.valueOf(request.getBody().length));
					// getOutputStream connects the request, so every header must already be set by
					// this point.
					out = new BufferedOutputStream(urlConnection.getOutputStream());
					out.write(request.getBody());
					out.flush();
				}
			}
			// Sends any pending request and blocks until the status line arrives, bounded by
			// readTimeout.
			int statusCode = urlConnection.getResponseCode();
			response.setStatusCode(statusCode);
			// The status text field receives the Content-Type header value, not the reason phrase.
			response.setStatusText(urlConnection.getContentType());
			// Get the status code and process accordingly
			if (statusCode == HttpURLConnection.HTTP_OK) {
				if (showProgress) {
					publishProgress(new Integer[] { 2 });
				}
				// Within this class, getCompleted() becomes true only in writeRequestBody when the
				// form carries a FileSink. That case streams the reply to the file, and any other
				// 200 reply is buffered and parsed.
				if (!response.getCompleted()) {
					in = new BufferedInputStream(urlConnection.getInputStream());
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					byte[] byteBuffer = new byte[1024];
					int len;
					while ((len = in.read(byteBuffer)) > 0) {
						dataStream.write(byteBuffer, 0, len);
					}
					byte[] result = dataStream.toByteArray();
					// if decompressing fails, the raw data is still parsed before the error propagates
					byte[] parsingData = result;
					try {
						parsingData = request.getSent() ? ViewUtils.gunzip(result) : result;
					} finally {
						// Parses into response according to reqObject's type; if the parser throws
						// from inside finally, its exception replaces any gunzip exception.
						ApiRequests.parseResponse(reqObject, response, parsingData);
						dataStream.close();
					}
				} else if (response.getCompleted()) {
					 // Writes the body into the FileSink that writeRequestBody stored as the
					 // response message.
					 readResponseBody(urlConnection, response);
				}
			} else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// A 302 reply is not read; only code 9 is recorded.
				response.setBodyLength(9);
			} else {
				// Any other status records code 8. Its error body is read to the end and
				// discarded, and a missing error stream is replaced by an empty one so the loop
				// needs no null check.
				response.setBodyLength(8);
				in = new BufferedInputStream(urlConnection.getErrorStream() != null ? urlConnection.getErrorStream() : new ByteArrayInputStream(new byte[0]));
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				byte[] byteBuffer = new byte[1024];
				int len;
				while ((len = in.read(byteBuffer)) > 0) {
					dataStream.write(byteBuffer, 0, len);
				}
				dataStream.toByteArray();
				dataStream.close();
			}
		} catch (MalformedURLException e) {
			response.setBodyLength(4);
			e.printStackTrace();
			EventLogger.logEvent(context, "httpAsyncTask_exception" + (reqObject== null ? "" : "_" + reqObject.getClass().getSimpleName()), "MalformedURLException");
		} catch (SocketException e) {
			// A SocketException whose message contains "unreachable" gets code 6; other socket
			// failures share code 3 with plain IOException.
			if(e.getMessage() != null && e.getMessage().indexOf("unreachable") != -1) {
				response.setBodyLength(6);
			} else {
				response.setBodyLength(3);
			}
			e.printStackTrace();
			EventLogger.logEvent(context, "httpAsyncTask_exception" + (reqObject== null ? "" : "_" + reqObject.getClass().getSimpleName()), "SocketException");
		} catch (SocketTimeoutException e) {
			// Timeouts from the URLConnection and from the Apache exception type both map to code
			// 1.
			response.setBodyLength(1);
			e.printStackTrace();
			EventLogger.logEvent(context, "httpAsyncTask_exception" + (reqObject== null ? "" : "_" + reqObject.getClass().getSimpleName()), "SocketTimeoutException");
		} catch (ConnectTimeoutException e) {
			response.setBodyLength(1);
			e.printStackTrace();
			EventLogger.logEvent(context, "httpAsyncTask_exception" + (reqObject== null ? "" : "_" + reqObject.getClass().getSimpleName()), "ConnectTimeoutException");
		} catch (IOException e) {
			response.setBodyLength(3);
			e.printStackTrace();
			EventLogger.logEvent(context, "httpAsyncTask_exception" + (reqObject== null ? "" : "_" + reqObject.getClass().getSimpleName()), "IOException");
		} catch (CancelException e) {
			// Cancellation is the one caught failure that is not sent to EventLogger; it records
			// code 11.
			response.setBodyLength(11);
			e.printStackTrace();
		} catch (Exception e) {
			// Catches runtime failures such as a bad cast or a parser error, as code 5.
			response.setBodyLength(5);
			e.printStackTrace();
			EventLogger.logEvent(context, "httpAsyncTask_exception" + (reqObject== null ? "" : "_" + reqObject.getClass().getSimpleName()), "OtherException");
		} finally {
			// Each close is guarded on its own, so a failing close does not skip the disconnect.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return response;
	}


	//文件上传
	private void writeRequestBody(HttpURLConnection urlConnection, ReqMsg request,
			HttpResponse<RespMsg> response) throws CancelException,
			IOException {
		// Streams a MultipartForm as the request body in 2048-byte chunks. It checks the cancel
		// flag before each write and reports progress about every 2% when the listener is a
		// ProgressListener.
		MultipartForm body = (MultipartForm) request;
		if (body != null) {
			// For a file body, the FileSink becomes the response message and getCompleted() is
			// set, which later routes a 200 reply into readResponseBody.
			if (body.isFileBody()) {
				FileSink outFile = (FileSink) body.getBody();
				response.setCompleted(true);
				response.setMessage((RespMsg) outFile);
			}
		}

		if (body != null) {
			int length = body.getLength();
			urlConnection.setRequestProperty("Content-Length", String.valueOf(length));
			byte[] buffer = new byte[2048];
			// step is one fiftieth of the length, so 10000 bytes gives a step of 200.
			// totalTransfers stays at -1, which switches reporting off, unless the listener is a
			// ProgressListener.
			int step = length / 50;
			int totalTransfers = -1;
			if (listener instanceof ProgressListener) {	
				totalTransfers = 0;
			}
			MultipartForm.ReadState state = null;
			Flag f = body.getCancelFlag();
			OutputStream out = null;
			try {
				state = body.createState();
				// The content type is taken from the read state, so it must be set after
				// createState and before getOutputStream connects.
				urlConnection.setRequestProperty("Content-Type", body.getContentType(state));
				out = urlConnection.getOutputStream();
				int numRead;
				int total = 0;
				while ((numRead = body.readInto(state, buffer)) > 0) {
					// The flag is checked after a chunk is read but before it is written, so a
					// cancel stops without sending that chunk.
					if (f != null) {
						if (f.getFlag())
							throw new CancelException("已经取消！");
					}
					out.write(buffer, 0, numRead);

					if ((totalTransfers >= 0) && (numRead > 0) ) {
						total += numRead;
						// With length 10000 and step 200, the first 2048-byte chunk passes 0 and
						// reports, and the next needs more than 200, which 4096 passes. With a
						// length under 50, step is 0 and every chunk reports.
						if (total > step * totalTransfers) {
							((ProgressListener) listener).onProgress(length, total);
							totalTransfers++;
						}
					}

				}
				// The final call reports completion even if the last chunk stopped short of the
				// next threshold.
				if (totalTransfers >= 0) {
					((ProgressListener) listener).onProgress(length, length);
				}
				MultipartForm.closeState(state);
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (Exception exception) {
					}
				if (state != null)
					try {
						MultipartForm.closeState(state);
					} catch (Exception ex) {
					}
			}
		}
	}

	//http response
	private void readResponseBody(HttpURLConnection httpUrlConnection, HttpResponse<RespMsg> response) throws IOException, CancelException {
		// Copies the reply into the FileSink held as the response message, in 1024-byte chunks,
		// with the same cancel check and 2% stepping as the upload. Its finally closes the sink,
		// the stream and the connection.
		BufferedInputStream in = new BufferedInputStream(httpUrlConnection.getInputStream());
		FileSink outFile = (FileSink) response.getMessage();
		byte[] buffer = new byte[1024];
		FileSink.WriteState state = null;
		int len;
		// getContentLength returns -1 when the server sends no length; progress then stays off,
		// because totalTransfers is armed only for a positive length.
		len = httpUrlConnection.getContentLength();
		int total = 0;
		int step = len / 50;
		int totalTransfers = -1;
		ProgressListener progressListener = null;
		if (listener instanceof ProgressListener) {
			if (len > 0) {
				totalTransfers = 0;
			}
			progressListener = (ProgressListener) listener;
		}
		// Assumes writeRequestBody placed a non-null FileSink in the response; otherwise this line
		// throws before the try.
		Flag f = outFile.getCancelFlag();
		try {
			// 2 打开文件写入
			state = outFile.open();
			// 3 开始读取数据
			while (true) {
				int read = in.read(buffer);
				if (read <= 0) {
					break;
				}
				if (f != null) {
					if (f.getFlag())
						throw new CancelException("取消下载！");
				}
				outFile.write(state, buffer, 0, read);
				total += read;
				if ((totalTransfers >= 0) && (read > 0) && (total > step * totalTransfers)) {
						progressListener.onProgress(len, total);
						totalTransfers++;
				}

			}
			if (totalTransfers >= 0) {		
			    progressListener.onProgress(len, len);
			}
		} finally {
			FileSink.close(state);
			in.close();
			httpUrlConnection.disconnect();
		}
	}
}
