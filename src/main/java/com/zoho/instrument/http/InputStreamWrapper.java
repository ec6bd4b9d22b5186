/*
 * Wraps a response InputStream so that it feeds an HTTPCall metric. Each read that returns data
 * adds its byte count to the received total, and an IOException from the wrapped stream completes
 * the metric with that error before being rethrown. close records the response status when a
 * connection was supplied and then completes the metric normally, while the remaining methods
 * delegate unchanged.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class InputStreamWrapper extends InputStream {
	private HTTPCall				metric;
	private InputStream 			stream;
	/**
	 * The two-argument constructor leaves this null, and then close records no status.
	 */
	private HttpURLConnection		httpCon				= null;

	public InputStreamWrapper(InputStream stream, HTTPCall metric) {
		this.stream = stream;
		this.metric = metric;
	}

	public InputStreamWrapper(InputStream stream, HTTPCall metric, HttpURLConnection httpCon) {
		this.stream 		= stream;
		this.httpCon 		= httpCon;
		this.metric 		= metric;

	}

	public int available() throws IOException {
		try {
			return stream.available();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}

	}

	public void close() throws IOException {
		try {
			stream.close();
			// The status is read after the stream closes but before completion, so the completed
			// metric includes it.
			checkAndSetResponse();
			metric.complete();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}
	private void checkAndSetResponse(){
		try{
			if(httpCon == null){
				return;
			}
			// If the response code cannot be read, the error is ignored and setStatus is never
			// called.
			int status	= httpCon.getResponseCode();
			metric.setStatus(status);

		}
		catch (IOException excp) {}
	}
	public boolean equals(Object obj) {
		// Equal to itself, else delegates to the wrapped stream, so a wrapper is never equal to
		// another wrapper around the same stream.
		return obj == this || stream.equals(obj);
	}

	public int hashCode() {
		return stream.hashCode();
	}

	public void mark(int readlimit) {
		stream.mark(readlimit);
	}

	public boolean markSupported() {
		return stream.markSupported();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try {
			int count = stream.read(b,off,len);
			// Only positive counts are added, so -1 at end of stream and 0 for a zero-length read
			// leave the total unchanged.
			if(count > 0)
				metric.addRX(count);
			return count;
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	public int read(byte[] b) throws IOException {
		try {
			int count	= stream.read(b);
			if(count > 0)
				metric.addRX(count);
			return count;
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	public void reset() throws IOException {
		try {
			stream.reset();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	public long skip(long n) throws IOException {
		try {
			return stream.skip(n);
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}



	public String toString() {
		return stream.toString();
	}

	@Override
	public int read() throws IOException {
		try{
			int count = stream.read();
			// The single-byte read returns the byte's value rather than a count, so exactly one
			// byte is added unless the result is -1.
			if(count != -1)
				metric.addRX(1);
			return count;

		}
		catch (IOException excp) {
			metric.complete(excp);
			throw excp;
		}
	}

}
