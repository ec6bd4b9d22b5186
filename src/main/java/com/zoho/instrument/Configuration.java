/*
 * Static holder for integer constants keyed by Constants and for per-request-type threshold maps,
 * both filled by ConfigurationScanner during load. isRequestEligibleToSend uses the thresholds to
 * decide whether a request is sent.
 */
package com.zoho.instrument;

import java.io.File;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Configuration {

	public static enum Constants {
		TRACE_LENGTH,
		NO_OF_ROWS_ITERATED,
		HAS_HTTP,
		CONNECTION_CALL_DURATION,
		QUEUE_SIZE,
		METRIC_GROUP_SIZE,
		METRIC_DATA_SIZE,
		INSTRUMENT_FOR_SCHEDULES,
		CPU_HOGGING_THRESHOLD_WEB,
		CPU_HOGGING_THRESHOLD_SCHEDULES,
		CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES,
		CPU_HOGGING_PERCENTAGE_FOR_WEB,
		INNER_ARRAY_SIZE,
		OUTER_ARRAY_SIZE,
		MAX_PARAMS_PER_PACKET
		
	}

	private static EnumMap<Constants, Integer> constantsMap = new EnumMap<Constants, Integer>(Constants.class);
	//<request_type, Map<param_id, param_val>>
	private static Map<Integer, Map> configurationMap = new HashMap<Integer, Map>();

	//important to know if instrument params is enabled acc to configuration file
	private static boolean isConfigurionLoaded = false;

	
	static void markCurrentRequestToSend()
	{
		Request request=InstrumentManager.getCurrentRequest();
		if(request!=null)
			request.markedToSend=true;
	}
	
	static void addInConfigurationMap(int request_type, Map request) throws Exception {

		configurationMap.put(request_type, request);

	}

	static Map getConfigurationForRequest(int request_type)
	{
		return configurationMap.get(request_type);
	}

	static void addInConstantsMap(Constants constant, Integer value)
	{
		constantsMap.put(constant, value);
	}

	public static Integer getFromConstantMap(Constants constant)
	{
		// Unset constants read as 0, which callers such as Call treat as no setting.
		return constantsMap.get(constant) == null ? 0 : constantsMap.get(constant);
	}

	public static void load(String path) throws Exception
	{

		File file=new File(path);
		if(file.exists())
		{
			URL url = file.toURL();
			new ConfigurationScanner().scan(url);
			// The flag is set only after a scan that returns; a missing file leaves it false, so
			// every request is eligible.
			isConfigurionLoaded = true;
		}
	}

	static boolean isRequestEligibleToSend(Request request) throws Exception
	{
		boolean canBeSend = false;
		// markedToSend is set by markCurrentRequestToSend and lets the request through whatever
		// its values.
		if(!isConfigurionLoaded || request.markedToSend){
			return true;
		}

		Map configuredRequestMap = getConfigurationForRequest(request.getRequestType());
		if(configuredRequestMap == null)
		{
			return true;
		}

		Set<Object> keySet = configuredRequestMap.keySet();

		Map requestMap = request.asMap();
		Long value;
		for(Object obj : keySet)
		{
			
			// The scanner stores thresholds as Long; Integer values are also accepted.
			if(configuredRequestMap.get(obj) instanceof Long)
				value = (Long)configuredRequestMap.get(obj);
			else
				value = new Long((Integer)configuredRequestMap.get(obj));
			
			// params missing from the request are skipped
			Object tempValue = requestMap.get(obj);
			if(tempValue == null)
			{
				continue;
			}
			Long requestValue;
			if(tempValue instanceof Long)
			{
				requestValue = (Long)tempValue;
			}
			else
			{
				requestValue = new Long((Integer)tempValue);
			}
			
			// Strictly greater: with a duration threshold of 2000, 2500 passes but 2000 does not;
			// one passing param is enough.
			if(requestValue > value)
			{
				canBeSend = true;
				break;
			}
		}
		
		// False when no param passes, including when none of the configured params appear in the
		// request.
		return canBeSend;
	}

}
