// Stand-in for the platform's Apache-based HTTP client under its obfuscated name android.a.a.a_2
// (AndroidHttpClient-like): made by a(userAgent), released by a(). It hands on to Apache
// HttpClient's DefaultHttpClient. Requests to the app's hosts under ".example" go to the server
// the "youni.server" system property names (http://localhost:18080 unless set), so no run leaves
// this machine.
package android.a.a;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

@SuppressWarnings("deprecation")
public final class a_2 extends DefaultHttpClient {

	private a_2() {
		setRoutePlanner(new DefaultHttpRoutePlanner(getConnectionManager().getSchemeRegistry()) {
			@Override
			public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
					throws HttpException {
				if (target != null && target.getHostName().endsWith(".example")) {
					URI server = URI.create(System.getProperty("youni.server", "http://localhost:18080"));
					target = new HttpHost(server.getHost(), server.getPort(), server.getScheme());
				}
				return super.determineRoute(target, request, context);
			}
		});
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
