/*
 * Wraps an HttpsURLConnection so that HTTPS traffic is measured by an HTTPCall metric. Nearly
 * every method delegates to the wrapped connection; connect, the stream getters and the timeout
 * setters add measurement. The first successful connect is timed in a separate HTTPConnectionCall,
 * and only after it succeeds does the metric start, so setup time is kept out of the metric. The
 * stream getters connect first and return wrappers that count bytes and complete the metric on
 * close or on error.
 */
package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.http.InputStreamWrapper;
import com.zoho.instrument.http.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ExtendedHttpsURLConnection extends HttpsURLConnection {

	private HttpsURLConnection	connection;
	private HTTPCall 			metric;
	/**
	 * This private flag hides the connected field inherited from URLConnection; only this class's
	 * connect logic reads or sets it.
	 */
	private boolean 			connected	= false;

	public ExtendedHttpsURLConnection(URL u, HttpsURLConnection connection, HTTPCall metric) {
		// super(u) only sets up the inherited URL; all behaviour goes through the wrapped
		// connection.
		super(u);
		this.connection 	= connection;
		this.metric 		= metric;
	}

	public void addRequestProperty(String key, String value) {
		connection.addRequestProperty(key, value);
	}

	public void connect() throws IOException {
		// After a successful connect, later calls skip timing and go straight to the wrapped
		// connect.
		if (connected) {
			connection.connect();
			return;
		}
		// Built from the metric's URL, so both records refer to the same target.
		HTTPConnectionCall call	= HTTPConnectionCall.newInstance(metric.getURLObject());
		try {
			call.start();
			connection.connect();
			call.complete();
			connected = true;
		} catch (IOException exc) {
			// Cleared on failure so that a later call tries again and is timed again.
			connected	= false;
			call.complete(exc);
			throw exc;
		}
		finally{
			// the HTTP call is timed only once the connection is established
			if(connected)
				metric.start();
		}
	}

	public void disconnect() {
		connection.disconnect();
	}

	public boolean equals(Object obj) {
		return obj == this || connection.equals(obj);
	}

	public boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}

	public String getCipherSuite() {
		return connection.getCipherSuite();
	}

	public int getConnectTimeout() {
		return connection.getConnectTimeout();
	}

	public Object getContent() throws IOException {
		return connection.getContent();
	}

	public Object getContent(Class[] classes) throws IOException {
		return connection.getContent(classes);
	}

	public String getContentEncoding() {
		return connection.getContentEncoding();
	}

	public int getContentLength() {
		return connection.getContentLength();
	}

	public String getContentType() {
		return connection.getContentType();
	}

	public long getDate() {
		return connection.getDate();
	}

	public boolean getDefaultUseCaches() {
		return connection.getDefaultUseCaches();
	}

	public boolean getDoInput() {
		return connection.getDoInput();
	}

	public boolean getDoOutput() {
		return connection.getDoOutput();
	}

	public InputStream getErrorStream() {
		InputStream in = connection.getErrorStream();
		// When there is no error body the null is returned as is rather than wrapped.
		if(in!= null){
			in = new InputStreamWrapper(in, metric, this);
		}
		return in;
	}

	public long getExpiration() {
		return connection.getExpiration();
	}

	public String getHeaderField(int pos) {
		return connection.getHeaderField(pos);
	}

	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	public long getHeaderFieldDate(String name, long defaultValue) {
		return connection.getHeaderFieldDate(name, defaultValue);
	}

	public int getHeaderFieldInt(String name, int defaultValue) {
		return connection.getHeaderFieldInt(name, defaultValue);
	}

	public String getHeaderFieldKey(int pos) {
		return connection.getHeaderFieldKey(pos);
	}

	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	public HostnameVerifier getHostnameVerifier() {
		return connection.getHostnameVerifier();
	}

	public long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	public InputStream getInputStream() throws IOException {
		try {
			// If the caller has not connected yet, this call times the connection and starts the
			// metric; otherwise it only delegates.
			connect();
			InputStream in = connection.getInputStream();
			// Passing this wrapper as the connection lets close read the status through
			// getResponseCode.
			return new InputStreamWrapper(in, metric, this);
		} catch (IOException excp) {
			// A connect failure has already completed the HTTPConnectionCall; here the HTTP metric
			// is completed with the same error.
			metric.complete(excp);
			throw excp;
		}
	}

	public boolean getInstanceFollowRedirects() {
		return connection.getInstanceFollowRedirects();
	}

	public long getLastModified() {
		return connection.getLastModified();
	}

	public Certificate[] getLocalCertificates() {
		return connection.getLocalCertificates();
	}

	public Principal getLocalPrincipal() {
		return connection.getLocalPrincipal();
	}

	public OutputStream getOutputStream() throws IOException {
		try {
			connect();
			OutputStream out = connection.getOutputStream();
			// The output wrapper gets no connection, so closing it completes the metric without
			// recording a status.
			return new OutputStreamWrapper(out, metric);
		} catch (IOException excp) {
			metric.complete(excp);
			throw excp;
		}
	}

	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return connection.getPeerPrincipal();
	}

	public Permission getPermission() throws IOException {
		return connection.getPermission();
	}

	public int getReadTimeout() {
		return connection.getReadTimeout();
	}

	public String getRequestMethod() {
		return connection.getRequestMethod();
	}

	public Map<String, List<String>> getRequestProperties() {
		return connection.getRequestProperties();
	}

	public String getRequestProperty(String key) {
		return connection.getRequestProperty(key);
	}

	public int getResponseCode() throws IOException {
		// Delegated directly, so a failure here does not complete the metric; only the stream
		// wrappers and the stream getters do that.
		return connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return connection.getSSLSocketFactory();
	}

	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return connection.getServerCertificates();
	}

	public URL getURL() {
		// Returns the wrapped connection's URL rather than the one passed to super.
		return connection.getURL();

	}

	public boolean getUseCaches() {
		return connection.getUseCaches();
	}

	public int hashCode() {
		return connection.hashCode();
	}

	public void setAllowUserInteraction(boolean allowUserInteraction) {
		connection.setAllowUserInteraction(allowUserInteraction);
	}

	public void setChunkedStreamingMode(int chunkLength) {
		connection.setChunkedStreamingMode(chunkLength);
	}

	public void setConnectTimeout(int timeout) {
		// The timeout is recorded on the metric before it is applied, so the metric holds the last
		// value set; setReadTimeout does the same.
		metric.setConnectionTimeout(timeout);
		connection.setConnectTimeout(timeout);
	}

	public void setDefaultUseCaches(boolean defaultUseCaches) {
		connection.setDefaultUseCaches(defaultUseCaches);
	}

	public void setDoInput(boolean doInput) {
		connection.setDoInput(doInput);
	}

	public void setDoOutput(boolean doOutput) {
		connection.setDoOutput(doOutput);
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	public void setHostnameVerifier(HostnameVerifier verifier) {
		connection.setHostnameVerifier(verifier);
	}

	public void setIfModifiedSince(long ifModifiedSince) {
		connection.setIfModifiedSince(ifModifiedSince);
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);
	}

	public void setReadTimeout(int timeout) {
		metric.setReadTimeout(timeout);
		connection.setReadTimeout(timeout);
	}

	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	public void setSSLSocketFactory(SSLSocketFactory factory) {
		connection.setSSLSocketFactory(factory);
	}

	public void setUseCaches(boolean useCaches) {
		connection.setUseCaches(useCaches);
	}

	public String toString() {
		return connection.toString();
	}

	public boolean usingProxy() {
		return connection.usingProxy();
	}
}
