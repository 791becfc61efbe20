// Stand-in for the platform's Apache-based HTTP client under its obfuscated name android.a.a.a_2
// (AndroidHttpClient-like): made by a(userAgent), released by a(). It hands on to Apache
// HttpClient's DefaultHttpClient.
package android.a.a;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class a_2 extends DefaultHttpClient {

	private a_2() {
	}

	/** newInstance(userAgent) */
	public static a_2 a(String userAgent) {
		a_2 client = new a_2();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	/** close(): releases the connections this client holds. */
	public void a() {
		getConnectionManager().shutdown();
	}
}
