/*
 * Turns Requests and StatsVO lists into bytes made of a three-letter type tag ("Req" or "par")
 * followed by UTF-8 JSON, and parses them back. A request becomes its own map plus each remote
 * call under "c0", "c1", and so on, with the call count under "nr" and the client port under
 * "por". Stats become each value map under "0", "1", and so on, with the count under "nm".
 * unmarshall takes the JSON without its tag and picks the decoder from the tag. Numeric JSON keys
 * are turned back into Integers so rebuilt maps match the integer-keyed value maps.
 */
package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMarshaller
{

	static final String NO_OF_REQ = "nr";
	static final String CALL_PREFIX = "c";
	static final String CALL_TYPE = "105";
	static final String CPU_CALL = "cp";
	static final String REQ_DATA_TYPE = "Req";
	static final String PARAM_METRIC_TYPE = "par";
	static final String APPINST_DATA_TYPE = "App";
	static final String NO_OF_METRICS = "nm";
	static final String PORT_NO = "por";
	/**
	 * Length in characters of each tag.
	 */
	static final Integer DATA_TYPE_LENGTH = 3;

	private static Logger logger = Logger.getLogger(Marshaller.class.getName());

	private static Map asMap( JSONObject obj ) throws JSONException
	{
		  Map map = new HashMap();
		  Iterator it = obj.keys();
		  while(it.hasNext())
		  {
		    String key = it.next() + "";
		    Object value = obj.get(key);
		    // "3" becomes Integer 3, while "nr" or "c0" stays a String.
		    Object key1 = checkAndConvertKey(key);
		    map.put( key1 , value );
		  }
		  return map;
	}
	
	public static  byte[] marshall(Object metrics) throws Exception
	{
		if( metrics instanceof Request)
		{
			return marshall( (Request)metrics );
		}
		// Any argument that is not a Request is treated as a list of StatsVO.
		return marshall((List)metrics );
	}
	
	private static Object checkAndConvertKey(String key)
	{
		try
		{
			return Integer.parseInt(key);
		}
		catch(Exception exc)
		{
			return key;
		}
	}
	
	public static byte [] marshall(Request request) throws Exception
	{
		int noOfCalls = 0;
		Iterator iterator = request.getRemoteCalls();
		Map requestMap = request.asMap();
		
		while (iterator.hasNext())
		{
			Call call = (Call) iterator.next();
			Map callMap = call.asMap();
			// Calls are numbered from 0 in iteration order, so n calls give keys c0 through
			// c(n-1), matching the count stored under "nr".
			requestMap.put(CALL_PREFIX+noOfCalls, new JSONObject(callMap));
			noOfCalls++;
		}

		requestMap.put(NO_OF_REQ, noOfCalls);
		requestMap.put(PORT_NO, System.getProperty("com.zoho.instrument.client.port"));
		String marshalledString = new JSONObject(requestMap).toString();

		return getByteArray(marshalledString, REQ_DATA_TYPE);
	}

	public static byte[] marshall(List<StatsVO> statsList) throws Exception
	{
		Map<String, Object> outerMap = new HashMap<String, Object>();
		int index = 0;
		
		for(StatsVO stats : statsList)
		{
			JSONObject innerJson = new JSONObject(stats.valueMap);
			// Indices are stored as strings here; asMap turns them back into Integers when
			// decoding.
			outerMap.put(index+"", innerJson);
			index++;
		}
		outerMap.put(NO_OF_METRICS, index);
		outerMap.put(PORT_NO, System.getProperty("com.zoho.instrument.client.port"));
		String marshalledString = new JSONObject(outerMap).toString();

		return getByteArray(marshalledString, PARAM_METRIC_TYPE);

	}

	private static Request unmarshallRequest(String jsonString) throws Exception
	{
		JSONObject reqJson = new JSONObject( jsonString);
		Request req = (Request) createCall(reqJson);
		// The request's own fields are loaded from the full map, which still includes the call
		// entries at that point.
		Map requestMap = asMap(reqJson);
		req.loadValues(requestMap);
		// org.json parses a small whole number as Integer, so the cast matches what
		// marshall(Request) stored.
		int noOfRequest = (Integer) requestMap.get(NO_OF_REQ);
		
		Object port = requestMap.remove(PORT_NO);
		// A sender without the client port property sends no port; the request then has none.
		req.setPort(port == null ? null : port.toString());
		
		setEndTime(req);
		// Rebuilds calls c0 to c(nr-1). Each call's start time arrives relative to the request, so
		// request start 1000 and call start 25 become 1025. End time is then filled in from that
		// absolute start.
		for (int i = 0; i < noOfRequest; i++)
		{
			requestMap.remove(CALL_PREFIX+i);
			JSONObject callJson = reqJson.getJSONObject(CALL_PREFIX+i);
			Call call = createCall(callJson);
			Map callMap = asMap(callJson);
			call.loadValues(callMap);
			req.callArray.add(call);
			setStartTimeForCall(req, call);
			setEndTime(call);
		}	
		
		return req;
	}

	public static Object unmarshall(String rawData, String dataType) throws Exception
	{
		if(dataType.equals(REQ_DATA_TYPE))
		{
			return unmarshallRequest(rawData);
		}
		else if(dataType.equals(PARAM_METRIC_TYPE))
		{
			return unmarshallParamMetric(rawData);
		}
		
		// An unknown tag yields a plain Object, not an exception.
		return new Object();
	}

	private static Call createCall(JSONObject callJson) throws Exception
	{
		Map callMap = asMap(callJson);
		return ObjectMapper.createCall(callMap);
	}

	private static List unmarshallParamMetric(String paramMetrics) throws Exception
	{
		JSONObject jsonObj = new JSONObject(paramMetrics);
		Map allmetricMap = asMap(jsonObj);
		int index = (Integer) allmetricMap.get(NO_OF_METRICS);

		List paramStatsLists = new LinkedList();
		for(int i=0; i<index;i++)
		{
			// get(i) finds the entry because asMap converted the key "0" to Integer 0.
			JSONObject paramMetricJson = (JSONObject) allmetricMap.get(i);
			Map metricMap = asMap(paramMetricJson);
			StatsVO paramStats = new StatsVO();
			paramStats.valueMap = metricMap;
			paramStatsLists.add(paramStats);
		}
		// The port is appended after the stats, so the list has nm + 1 elements and the last one
		// is not a StatsVO. It is null if no port was sent.
		paramStatsLists.add(allmetricMap.get(PORT_NO));
		return paramStatsLists;
	}

	private static byte[] getByteArray(String data, String dataType) throws Exception
	{
		// The capacity is only a starting size; the stream grows when UTF-8 needs more bytes than
		// characters.
		ByteArrayOutputStream output = new ByteArrayOutputStream(data.length() + DATA_TYPE_LENGTH);
		output.write(dataType.getBytes("UTF-8"));
		output.write(data.getBytes("UTF-8"));
		return output.toByteArray();
	}
	
	public static String getPortNo(Request req)
	{
		return (String) req.asMap().get(PORT_NO);
	}

	private static void setEndTime(Call call)
	{
		// An end time already present is kept; only a zero one is derived as start plus duration.
		if(call.getEndTime() == 0)
		{
			call.setEndTime(call.getStartTime() + call.getDuration());
		}
	}
	
	private static void setStartTimeForCall(Request request, Call call)
	{
		// Shifts a request-relative start to absolute time by adding the request's start.
		call.setStartTime(call.getStartTime() + request.getStartTime());
	}

}
