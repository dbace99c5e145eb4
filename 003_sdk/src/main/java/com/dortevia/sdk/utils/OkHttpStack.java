/*
 * Makes Volley's HurlStack open its connections through OkHttp's OkUrlFactory instead of the
 * platform URL handler. One request property is added to each connection before Volley sends the
 * request.
 */
package com.dortevia.sdk.utils;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpStack extends HurlStack {
	private final OkUrlFactory urlFactory;

	public OkHttpStack() {
		this(new OkUrlFactory(new OkHttpClient()));
	}

	/**
	 * Create a OkHttpStack with a custom OkUrlFactory (used to create
	 * HttpURLConnection instances).
	 */
	public OkHttpStack(OkUrlFactory urlFactory) {
		// A null factory fails when the stack is built, not later at the first request.
		if (urlFactory == null) {
			throw new NullPointerException(StringDecryptor.decrypt(""));
		}
		this.urlFactory = urlFactory;
	}

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = this.urlFactory.open(url);
		// The property name is decrypted on every call and set before Volley gets the connection.
		connection.setRequestProperty(StringDecryptor.decrypt(""), "");
		return connection;
	}
}
