/*
 * Builds one Apache HTTP client that many threads can use at once, and passes requests straight to
 * it. create sets the timeouts and user agent, registers plain HTTP on port 80 and HTTPS on 443
 * through TlsSocketFactory, pools connections in a thread-safe manager and routes through the
 * JVM's default proxy selector.
 */
package com.qihoo360.union.net;

import java.io.IOException;
import java.net.ProxySelector;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The one http client that SdkManager shares between threads.
 */
public class HttpClientWrapper {
	private final DefaultHttpClient client;

	private HttpClientWrapper(DefaultHttpClient client) {
		this.client = client;
	}

	public static HttpClientWrapper create(String userAgent) {
		HttpParams params = new BasicHttpParams();
		// Both limits are 20 000 ms: 20 s to connect and 20 s of silence while reading.
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and password gives an empty key store of the default
			// type.
			keyStore.load(null, null);
			registry.register(new Scheme("https", new TlsSocketFactory(keyStore), 443));
		} catch (Exception e) {
			// Any failure to set up HTTPS makes create throw, so no client exists without it.
			throw new IllegalStateException("https: " + e);
		}

		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		// 与系统的代理设置一致
		client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
		return new HttpClientWrapper(client);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}
}
