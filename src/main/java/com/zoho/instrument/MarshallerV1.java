/*
 * Converts instrumentation data to and from maps keyed by small integers so it can travel as
 * MessagePack. A Request, a HistogramContent or a list of StatsVO each becomes a map holding its
 * entries, a count, the client port, a data-type tag and a payload dictionary. The dictionary
 * replaces each repeated compressible value with a numeric ID. unmarshall reads a MapValue back
 * into Java maps, dispatches on the data-type tag and rebuilds the objects. To do that it inverts
 * the dictionary and restores the original values before loading them.
 */
package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class MarshallerV1 {

	/**
	 * Header keys are negative so they cannot clash with the non-negative keys used for metric
	 * entries (1, 2, ...) and call entries (150, 151, ...).
	 */
	final static Integer NO_OF_REQ = -1;
	final static Integer CPU_CALL = -4;
	final static Integer REQ_DATA_TYPE = -5;
	final static Integer PARAM_METRIC_TYPE = -6;
	final static Integer APPINST_DATA_TYPE = -7;
	final static Integer NO_OF_METRICS = -8;
	final static Integer PORT_NO = -9;
	final static Integer DATA_TYPE = -10;
	final static Integer PAY_LOAD = -12;
	final static Integer HISTOGRAM_DATA_TYPE = -13;

	/**
	 * Call entries go under CALL_PREFIX + i and metric or histogram entries under 1 + i, so the
	 * third call is key 152 and the third metric is key 3.
	 */
	final static Integer CALL_PREFIX = 150;
	final static Integer METR_TYPE = 1;
	final static Integer HISTOGRAM_TYPE = 1;

	/**
	 * Initial buffer headroom for the type prefix written by getByteArray; ByteArrayOutputStream
	 * still grows if the prefix is longer.
	 */
	final static Integer DATA_TYPE_LENGTH = 3;

	private static Integer portNo = null;

	private static Logger logger = null;

	static {
		// When the property is absent, portNo stays null and every marshalled map carries a null
		// PORT_NO; a non-numeric value makes parseInt throw during class initialisation.
		String port = System.getProperty("com.zoho.instrument.client.port");
		if (port != null) {
			portNo = Integer.parseInt(port);
		}
		logger = Logger.getLogger(Marshaller.class.getName());
	}

	/**
	 * getKeyValueArray alternates key and value, so stepping by two visits each key once; the
	 * value is fetched through the MapValue by that key.
	 */
	private static Map asMap(MapValue mapValue) throws IOException {
		HashMap finalMap = new HashMap();
		Value[] valueArray = mapValue.getKeyValueArray();
		Object key = null;
		Object value = null;
		for (int i = 0; i < valueArray.length; i += 2) {
			Value key_mess = valueArray[i];
			key = valueToJavaObject(key_mess);
			Value value_mess = mapValue.get(key_mess);
			value = valueToJavaObject(value_mess);
			finalMap.put(key, value);
		}
		return finalMap;
	}

	private static Map asMap(byte[] rawData) throws IOException {
		MessagePack msgPack = new MessagePack();
		MapValue mapValue = (MapValue) msgPack.read(rawData);
		return asMap(mapValue);
	}

	/**
	 * Only boolean, raw, integer, float and map types are converted; any other MessagePack type,
	 * such as an array or nil, yields null.
	 */
	private static Object valueToJavaObject(Value value) throws IOException {
		Object obj = null;
		switch (value.getType()) {
		case BOOLEAN:
			obj = value.asBooleanValue().getBoolean();
			break;
		case RAW:
			obj = new String(value.asRawValue().getByteArray(), "utf-8");
			break;
		case INTEGER:
			long longValue = value.asIntegerValue().longValue();
			// Integers that fit come back as Integer, so the casts to Integer on header fields
			// work; values outside the int range stay Long.
			if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
				obj = (int) longValue;
			} else {
				obj = longValue;
			}
			break;
		case FLOAT:
			obj = value.asFloatValue().getDouble();
			break;
		case MAP:
			obj = asMap(value.asMapValue());
			break;
		}
		return obj;
	}

	/**
	 * Anything that is neither a Request nor a HistogramContent is assumed to be a List of
	 * StatsVO; other objects fail the cast.
	 */
	static Map marshall(Object metrics) throws Exception {
		if (metrics instanceof Request) {
			return marshall((Request) metrics);
		} else if (metrics instanceof HistogramDispatcher.HistogramContent) {
			return marshall((HistogramDispatcher.HistogramContent) metrics);
		}
		return marshall((List) metrics);
	}

	/**
	 * compressStats rewrites the compressible values in hisCon.voList's maps to payload IDs, so
	 * those maps no longer hold the original values after this call.
	 */
	private static Map marshall(HistogramDispatcher.HistogramContent hisCon) {
		Map payLoadMap = compressStats(hisCon.voList);
		Map<Integer, Object> outerMap = new HashMap<Integer, Object>();
		List<HistogramVO> voList = hisCon.getHistogramList();
		int index = 0;
		for (HistogramVO vo : voList) {
			outerMap.put(HISTOGRAM_TYPE + index, vo.valueMap);
			index++;
		}
		outerMap.put(NO_OF_METRICS, index);
		outerMap.put(PORT_NO, portNo);
		outerMap.put(DATA_TYPE, HISTOGRAM_DATA_TYPE);
		outerMap.put(PAY_LOAD, payLoadMap);
		return outerMap;
	}

	/**
	 * The request's own fields form the base map, and each compressed call map is added to it
	 * under 150, 151, and so on.
	 */
	private static Map marshall(Request request) throws Exception {
		CompresssionVO vo = compressRequest(request);
		Map payLoad = vo.payLoadMap;
		int noOfCalls = 0;
		Map requestMap = request.asMap();
		for (Map map : vo.mapList) {
			requestMap.put(CALL_PREFIX + noOfCalls, map);
			noOfCalls++;
		}
		requestMap.put(NO_OF_REQ, noOfCalls);
		requestMap.put(PORT_NO, portNo);
		requestMap.put(DATA_TYPE, REQ_DATA_TYPE);
		requestMap.put(PAY_LOAD, payLoad);
		return requestMap;
	}

	/**
	 * The StatsVO maps are compressed in place before they are added, so the maps stored under 1,
	 * 2, ... hold payload IDs.
	 */
	private static Map marshall(List<StatsVO> statsList) throws Exception {
		Map payLoadMap = compressStats(statsList);
		Map<Integer, Object> outerMap = new HashMap<Integer, Object>();
		int index = 0;
		for (StatsVO stats : statsList) {
			outerMap.put(METR_TYPE + index, stats.valueMap);
			index++;
		}
		outerMap.put(PAY_LOAD, payLoadMap);
		outerMap.put(NO_OF_METRICS, index);
		outerMap.put(PORT_NO, portNo);
		outerMap.put(DATA_TYPE, PARAM_METRIC_TYPE);
		return outerMap;
	}

	/**
	 * The loaded request map is changed here: NO_OF_REQ and PAY_LOAD are removed once they have
	 * been read.
	 */
	private static Request unmarshallRequest(Map requestMap) throws Exception {
		Request req = (Request) createCall(requestMap);
		req.loadValues(requestMap);
		// A sender without the port property sends no port; the request then has none.
		req.setPort(requestMap.get(PORT_NO) == null ? null : requestMap.get(PORT_NO).toString());
		// The Integer cast relies on valueToJavaObject returning counts that fit in an int as
		// Integer; a missing count makes the unboxing throw.
		int noOfRequest = (Integer) requestMap.remove(NO_OF_REQ);
		Map payLoadMap = (Map) requestMap.remove(PAY_LOAD);
		setEndTime(req);
		// Order matters for each call. The map is decompressed before loadValues so the call gets
		// real values, not IDs. The start time is shifted before setEndTime so a computed end is
		// absolute. For example, request start 1000 with call start 20 and duration 5 gives start
		// 1020 and end 1025.
		for (int i = 0; i < noOfRequest; i++) {
			Map callMap = (Map) requestMap.get(CALL_PREFIX + i);
			Call call = createCall(callMap);
			deCompressCallMap(call, callMap, payLoadMap);
			call.loadValues(callMap);
			req.callArray.add(call);
			setStartTimeForCall(req, call);
			setEndTime(call);
		}
		return req;
	}

	/**
	 * DATA_TYPE is removed before dispatch; a map without it makes the unboxing throw, and an
	 * unknown tag raises "Illegal data type".
	 */
	public static Object unmarshall(MapValue mapValue) throws Exception {
		Map map = asMap(mapValue);
		Integer dataType = (Integer) map.remove(DATA_TYPE);
		if (dataType.intValue() == REQ_DATA_TYPE.intValue()) {
			return unmarshallRequest(map);
		} else if (dataType.intValue() == PARAM_METRIC_TYPE.intValue()) {

			return unmarshallParamMetric(map);
		} else if (dataType.intValue() == HISTOGRAM_DATA_TYPE.intValue()) {
			return unmarshallHistogram(map);
		} else {
			throw new Exception("Illegal data type");
		}
	}

	private static Call createCall(Map callMap) throws Exception {
		return ObjectMapper.createCall(callMap);
	}

	/**
	 * StatsVO entries are rebuilt from keys 1 to NO_OF_METRICS and decompressed. The port is then
	 * appended as the last element. It comes after deCompressStats because that method casts every
	 * element to CompressVO.
	 */
	private static List unmarshallParamMetric(Map allmetricMap) throws Exception {
		int index = (Integer) allmetricMap.get(NO_OF_METRICS);
		List paramStatsLists = new LinkedList();
		for (int i = 0; i < index; i++) {
			Map metricMap = (Map) allmetricMap.get(METR_TYPE + i);
			StatsVO paramStats = new StatsVO();
			paramStats.valueMap = metricMap;
			paramStatsLists.add(paramStats);
		}
		deCompressStats(paramStatsLists, (Map) allmetricMap.get(PAY_LOAD));
		paramStatsLists.add(allmetricMap.get(PORT_NO));
		return paramStatsLists;
	}

	/**
	 * Same layout as unmarshallParamMetric: the port is appended to the list only after
	 * decompression, then the list is wrapped in a HistogramContent.
	 */
	private static HistogramDispatcher.HistogramContent unmarshallHistogram(Map allmetricMap) throws Exception {
		int index = (Integer) allmetricMap.get(NO_OF_METRICS);
		List histVoList = new LinkedList();
		for (int i = 0; i < index; i++) {
			Map metricMap = (Map) allmetricMap.get(HISTOGRAM_TYPE + i);
			HistogramVO histVo = new HistogramVO();
			histVo.valueMap = metricMap;
			histVoList.add(histVo);
		}
		deCompressStats(histVoList, (Map) allmetricMap.get(PAY_LOAD));
		histVoList.add(allmetricMap.get(PORT_NO));
		return new HistogramDispatcher.HistogramContent(histVoList);
	}

	/**
	 * Returns the UTF-8 bytes of dataType followed by data.
	 */
	private static byte[] getByteArray(byte[] data, String dataType) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream(data.length + DATA_TYPE_LENGTH);
		output.write(dataType.getBytes("UTF-8"));
		output.write(data);
		return output.toByteArray();
	}

	public static Integer getPortNo(Request req) {
		return Integer.valueOf(req.getPort().toString());
	}

	/**
	 * An end time of 0 is treated as unset and derived from start plus duration; a nonzero end
	 * time is kept.
	 */
	private static void setEndTime(Call call) {
		if (call.getEndTime() == 0) {
			call.setEndTime(call.getStartTime() + call.getDuration());
		}
	}

	/**
	 * The stored call start is treated as an offset from the request start.
	 */
	private static void setStartTimeForCall(Request request, Call call) {
		call.setStartTime(call.getStartTime() + request.getStartTime());
	}

	/**
	 * IDs start at -32 and count down toward zero for each new distinct value. For example, two
	 * calls with the same host value both get -32, and the payload map records value to -32. Equal
	 * values across all calls of the request share one ID.
	 */
	private static CompresssionVO compressRequest(Request req) {
		int counter = -33;
		CompresssionVO vo = new CompresssionVO();
		Map payloadMap = new HashMap();
		Iterator iterator = req.getRemoteCalls();
		while (iterator.hasNext()) {

			Call call = (Call) iterator.next();
			Map callMap = call.asMap();
			Set callSet = callMap.keySet();
			for (Object key : callSet) {
				if (call.isCompressable(key)) {
					Object value = callMap.get(key);
					Object payloadID = payloadMap.get(value);
					if (payloadID == null) {
						counter++;
						payloadMap.put(value, counter);
						payloadID = counter;
					}
					// put only replaces the value of an existing key, so iterating the key set
					// while writing does not change the map's structure.
					callMap.put(key, payloadID);
				}
			}
			vo.mapList.add(callMap);
		}
		vo.payLoadMap = payloadMap;
		return vo;
	}

	/**
	 * The payload map arrives as value to ID and is inverted to ID to value. An ID with no entry
	 * is left as is.
	 */
	private static void deCompressCallMap(Call call, Map callMap, Map payLoadMap) {
		payLoadMap = reverseMap(payLoadMap);
		Set set = callMap.keySet();
		for (Object callKey : set) {
			if (call.isCompressable(callKey)) {
				Object value = payLoadMap.get(callMap.get(callKey));
				if (value == null) {
					continue;
				}
				callMap.put(callKey, value);
			}
		}
	}

	/**
	 * Same scheme as compressRequest, but the IDs here start at 1, and one dictionary is shared by
	 * every object in the list.
	 */
	private static Map compressStats(List<?> voList) {
		Map<Object, Integer> payLoadMap = new HashMap<Object, Integer>();
		int counter = 0;
		for (Object statsObj : voList) {
			CompressVO stats = (CompressVO) statsObj;
			Set<Integer> statsKeySet = stats.getValueMap().keySet();
			for (Integer key : statsKeySet) {
				if (stats.isCompressable(key)) {
					Object value = stats.getValueMap().get(key);
					Integer payLoadID = payLoadMap.get(value);
					if (payLoadID == null) {
						counter++;
						payLoadID = counter;
						payLoadMap.put(value, payLoadID);
					}
					stats.getValueMap().put(key, payLoadID);
				}
			}
		}
		return payLoadMap;
	}

	/**
	 * Only keys the object reports as compressible are restored; IDs not found in the inverted
	 * dictionary keep their current value.
	 */
	private static void deCompressStats(List<?> voList, Map payLoadMap) {
		payLoadMap = reverseMap(payLoadMap);
		for (Object voObj : voList) {
			CompressVO compressVO = (CompressVO) voObj;
			Map<Integer, Object> statsMap = compressVO.getValueMap();
			Set<Integer> statsKeySet = statsMap.keySet();
			for (Integer key : statsKeySet) {
				Object payLoadID = statsMap.get(key);
				if (compressVO.isCompressable(key)) {
					Object value = payLoadMap.get(payLoadID);
					if (value != null) {
						statsMap.put(key, value);
					}
				}
			}
		}
	}

	/**
	 * Swaps keys and values; if two keys share a value, only one survives. Payload IDs are unique
	 * by construction, so inverting a payload map loses nothing.
	 */
	private static Map reverseMap(Map map) {
		HashMap newMap = new HashMap();
		Set set = map.keySet();
		for (Object key : set) {
			newMap.put(map.get(key), key);
		}
		return newMap;
	}

	/**
	 * Carries the compressed call maps, in call order, together with the value-to-ID dictionary
	 * they refer to.
	 */
	static class CompresssionVO {
		List<Map> mapList = new ArrayList<Map>();
		Map<Object, Object> payLoadMap = new HashMap<Object, Object>();

	}
}
