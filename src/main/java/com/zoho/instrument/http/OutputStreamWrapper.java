/*
 * Wraps a request OutputStream so that bytes written are added to an HTTPCall metric's sent count.
 * An IOException from the wrapped stream completes the metric with that error before being
 * rethrown, and close completes it normally.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {
	private HTTPCall metric;
	private OutputStream out;

	public OutputStreamWrapper(OutputStream out, HTTPCall metric) {
		this.out = out;
		this.metric = metric;
	}

	public void write(int b) throws IOException {
		try {
			// Bytes are counted before the write is delegated, so a write that then throws has
			// already been counted.
			metric.addTX(1);
			out.write(b);
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	public int hashCode() {
		return out.hashCode();
	}

	public void write(byte b[]) throws IOException {
		try {
			metric.addTX(b.length);
			out.write(b);
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	public void write(byte b[], int off, int len) throws IOException {
		try {
			// Only len is counted, e.g. writing 10 bytes from offset 5 of a 100-byte array adds
			// 10.
			metric.addTX(len);
			out.write(b,off,len);
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	public boolean equals(Object obj) {
		return obj == this || out.equals(obj);
	}


	public void flush() throws IOException {
		try {
			out.flush();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	public void close() throws IOException {
		try {
			out.close();
			metric.complete();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}



	public String toString() {
		return out.toString();
	}

}
