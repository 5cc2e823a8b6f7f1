/*
 * Supplies image bytes to Universal Image Loader by fetching each URI with OkHttp over a TLS
 * socket factory built from the platform's default trust managers. getStreamFromNetwork applies
 * the loader's connect and read timeouts, runs the request synchronously and returns the response
 * body wrapped in a 32 KB buffer. The static helpers build the trust managers, the socket factory
 * and a hostname verifier that defers to the platform default.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SecureImageDownloader extends BaseImageDownloader {

	private SSLSocketFactory sf;

	public SecureImageDownloader(Context context) {
		super(context);
	}

	private void initSSLSocketFactory() {
		sf = getTrustSocketFactory();
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		// A new client is built for every image, so downloads share no connection pool or
		// settings.
		OkHttpClient client = new OkHttpClient();

		client.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
		client.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);

		// Each call creates a fresh SSLContext. getTrustSocketFactory returns null when TLS setup
		// fails.
		client.setSslSocketFactory(getTrustSocketFactory());

		Request request = new Request.Builder()
				.header("User-Agent", "OkHttp Headers.java")
				.url(imageUri)
				.build();

		Response response = client.newCall(request).execute();

		// The response stays open until the returned stream is closed.
		final BufferedInputStream bsf = new BufferedInputStream(response.body().byteStream(), 32768);

		return bsf;
	}

	/**
	 * Platform default trust managers, which validate server certificates
	 */
	public static TrustManager[] getTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default certificate store.
			factory.init((KeyStore) null);
			return factory.getTrustManagers();
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			e.printStackTrace();
			// no trust manager: every server is rejected
			return new TrustManager[0];
		}
	}

	public static SSLSocketFactory getTrustSocketFactory() {
		SSLSocketFactory ssf = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Passing null key managers means the client offers no certificate of its own.
			sslContext.init(null, getTrustManager(), new SecureRandom());
			ssf = sslContext.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return ssf;
	}

	public static HostnameVerifier getHostnameVerifier() {
		return new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				final HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
				return hv.verify(hostname, session);
			}
		};
	}

}
