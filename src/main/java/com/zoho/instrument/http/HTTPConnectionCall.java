/*
 * Records the time taken to open a network connection to one URL, as a Call built by newInstance
 * from the URL's text, host and port. start stores its start time relative to the current request
 * when there is one, and complete passes a configured threshold to checkAndInstrument. asMap and
 * loadValues carry the URL under an integer key, and getDestination names the target by host for
 * internal hosts or as External otherwise.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.Map;

public class HTTPConnectionCall extends Call{
	
	private String			url;
	private String 			hostName;
	private int 			port;
	
	public HTTPConnectionCall() {
		super();
	}
	
	public void start() {
		// start time is stored relative to the current request, if any
		Request req = InstrumentManager.getCurrentRequest();
		startTime 	= System.currentTimeMillis();
		
		if(req != null){
			// Offset from the request's start, e.g. a request started at 1000 and now 1250 gives
			// 250; with no current request only the absolute value set above is kept.
			setStartTime(startTime-req.getStartTime());
		}
	}
	
	public static HTTPConnectionCall newInstance(URL url){
		HTTPConnectionCall connectionCall	= new HTTPConnectionCall();	
		connectionCall.setCallType(ObjectMapper.getCodeForClass(HTTPConnectionCall.class));
		connectionCall.setURL(url.toString());
		connectionCall.hostName		= url.getHost();
		// getPort returns -1 when the URL names no port, so the protocol default is used, e.g. 443
		// for an https URL without a port.
		connectionCall.port			= url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		return connectionCall;
	}
	
	public void setURL(String url){
		this.url = url;
	}
	public String getURL(){
		return url;
	}
	public void complete() {
		super.complete();
		// A missing setting means a threshold of 0.
		int thresholdDuration	= Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 :Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
		checkAndInstrument(thresholdDuration);
	}
	
	public Map<Object, Object> asMap() {
		Map map = super.asMap();
		map.put(HTTPConnectionCallMarshallerUtil.URL, getURL());
		return map;
	}
	
	@Override
	protected String getDestination(){
		// Every host outside Handler's internal pattern shares the single label External.
		if(!Handler.isInternalCall(hostName)){
			return "External";
		}
		String param	=hostName;
		if(InstrumentUtil.checkIsIP(param)){
			param+=":"+port;
		}
		return param;
		
	}
	
	static class HTTPConnectionCallMarshallerUtil {
		/**
		 * Key under which asMap stores the URL and loadValues reads it back.
		 */
		private static final Integer URL 	= 1;
		
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		// The map must contain the URL key, since a missing entry makes toString throw
		// NullPointerException.
		setURL(map.get(HTTPConnectionCallMarshallerUtil.URL).toString());
	}
}
