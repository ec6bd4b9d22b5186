/*
 * Records one HTTP exchange as a Call. newInstance sets its type and URL, callers add byte counts,
 * status and timeouts, and asMap/loadValues turn these fields into integer-keyed entries on top of
 * Call's own map and back again.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.net.URL;
import java.util.Map;

/**
 * Times one HTTP(S) exchange, with the bytes sent and received, the response status and the
 * timeouts set on the connection.
 */
public class HTTPCall extends Call {

	private URL		urlObject;
	private String	url;
	private int		status;
	private long	bytesReceived;
	private long	bytesSent;
	private int		connectionTimeout;
	private int		readTimeout;

	/**
	 * Leaves the call type and URL unset; newInstance fills both.
	 */
	public HTTPCall() {
		super();
	}

	public static HTTPCall newInstance(URL url) {
		HTTPCall call = new HTTPCall();
		call.setCallType(ObjectMapper.getCodeForClass(HTTPCall.class));
		call.urlObject = url;
		call.url = url.toString();
		return call;
	}

	public URL getURLObject() {
		return urlObject;
	}

	/**
	 * Accumulates across reads, summing int counts into a long so that totals past 2^31 bytes do
	 * not wrap.
	 */
	public void addRX(int count) {
		bytesReceived += count;
	}

	public void addTX(int count) {
		bytesSent += count;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}

	/**
	 * Builds a throwaway HTTPConnectionCall only to reuse its destination rule, so the connect and
	 * transfer records for one URL share a destination.
	 */
	@Override
	protected String getDestination() {
		// The same destination as the connect call to this URL.
		return HTTPConnectionCall.newInstance(urlObject).getDestination();
	}

	/**
	 * Keys 1 to 6 go into the map that Call.asMap returns. They must not collide with keys that
	 * map already uses, or put would overwrite those entries.
	 */
	static class HTTPCallMarshallerUtil {
		private static final Integer URL				= 1;
		private static final Integer STATUS				= 2;
		private static final Integer BYTES_RECEIVED		= 3;
		private static final Integer BYTES_SENT			= 4;
		private static final Integer CONNECTION_TIMEOUT	= 5;
		private static final Integer READ_TIMEOUT		= 6;
	}

	@Override
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		map.put(HTTPCallMarshallerUtil.URL, url);
		map.put(HTTPCallMarshallerUtil.STATUS, status);
		map.put(HTTPCallMarshallerUtil.BYTES_RECEIVED, bytesReceived);
		map.put(HTTPCallMarshallerUtil.BYTES_SENT, bytesSent);
		map.put(HTTPCallMarshallerUtil.CONNECTION_TIMEOUT, connectionTimeout);
		map.put(HTTPCallMarshallerUtil.READ_TIMEOUT, readTimeout);
		return map;
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		// Only the URL may be missing; the other five keys must be present or toString throws a
		// NullPointerException. Going through toString accepts whatever numeric type the
		// unmarshaller produced.
		url = map.get(HTTPCallMarshallerUtil.URL) == null ? null : map.get(HTTPCallMarshallerUtil.URL).toString();
		status = Integer.valueOf(map.get(HTTPCallMarshallerUtil.STATUS).toString());
		bytesReceived = Long.valueOf(map.get(HTTPCallMarshallerUtil.BYTES_RECEIVED).toString());
		bytesSent = Long.valueOf(map.get(HTTPCallMarshallerUtil.BYTES_SENT).toString());
		connectionTimeout = Integer.valueOf(map.get(HTTPCallMarshallerUtil.CONNECTION_TIMEOUT).toString());
		readTimeout = Integer.valueOf(map.get(HTTPCallMarshallerUtil.READ_TIMEOUT).toString());
	}
}
