package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Overrides the JDK https protocol handler so that every connection it opens is wrapped and timed,
 * the twin of com.zoho.instrument.http.Handler.
 */
public class Handler extends sun.net.www.protocol.https.Handler {

	@Override
	protected URLConnection openConnection(URL u, Proxy p) throws IOException {
		// Created before opening, so a failed open is still recorded as a completed call with its
		// error.
		HTTPCall metric = HTTPCall.newInstance(u);
		try {
			HttpsURLConnection conn = (HttpsURLConnection) super.openConnection(u, p);
			ExtendedHttpsURLConnection connection	= new ExtendedHttpsURLConnection(u, conn, metric);
			// The header goes on before the connection is returned, so it is in place before any
			// connect.
			com.zoho.instrument.http.Handler.setReqChainHeader(u, connection);
			return connection;
		} catch (IOException ioExc) {
			metric.complete(ioExc);
			throw ioExc;
		}
	}
}
