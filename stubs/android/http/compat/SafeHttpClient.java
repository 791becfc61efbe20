// Stand-in for android.http.compat.SafeHttpClient, an AndroidHttpClient-like client made by
// create(userAgent) and released by close(). It hands on to Apache HttpClient's DefaultHttpClient.
package android.http.compat;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class SafeHttpClient extends DefaultHttpClient {

	private SafeHttpClient() {
	}

	public static SafeHttpClient create(String userAgent) {
		SafeHttpClient client = new SafeHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	/** Releases the connections this client holds. */
	public void close() {
		getConnectionManager().shutdown();
	}
}
