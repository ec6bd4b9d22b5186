/*
 * A single time-series row held as a map from small integer field codes to values, exposed through
 * CompressVO's getValueMap; only the PARAM entry is reported as compressible. Enum ordinals are
 * stored instead of constants, and getters fill in defaults when fields are missing: SUM for
 * aggregation, count 1 and space SERVICE.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatsVO implements CompressVO
{

	/**
	 * Field codes used as keys in valueMap.
	 */
	public static final Integer PARAM = 1, SCOPE = 2, VALUE = 3, TIME = 4, AGGREGATION_POLICY = 5, COUNT = 6,SPACE=7;

	Map<Integer, Object> valueMap = new HashMap<Integer, Object>();

	private static Set<Integer> payLoadEntries = new HashSet<Integer>();

	public static enum AggregationPolicy
	{
		SUM, AVG, NONE
	}

	//NOTE:- The values should be continuous..pleast do not change
	public static enum Space
	{
		/**
		 * Space ordinals are stored in rows and mapped back through spaceArray, so reordering
		 * these constants changes which space a stored number means.
		 */
		SERVICE, FRAMEWORK, COMP_FAILURE, SLOWNESS, NEW_COMP_FAILURE,DNSWMS
	}

	static
	{
		payLoadEntries.add(PARAM);
	}

	public String getParamName()
	{
		return (String) valueMap.get(PARAM);
	}

	public void setParamName(String paramName)
	{
		valueMap.put(PARAM, paramName);
	}

	public int getScope()
	{
		// Unboxing a missing scope, as in rows built from per-service adds, throws
		// NullPointerException.
		return ((Integer) valueMap.get(SCOPE));
	}

	public void setScope(Integer scopeValue)
	{
		valueMap.put(SCOPE, scopeValue);
	}

	public double getValue()
	{
		// Parsing the stored value's string form accepts whatever numeric type was put under
		// VALUE.
		return Double.valueOf(valueMap.get(VALUE).toString());
	}

	public void setValue(double value)
	{
		valueMap.put(VALUE, value);
	}

	public long getTime()
	{
		return Long.valueOf(valueMap.get(TIME).toString());
	}

	public void setTime(long time)
	{
		valueMap.put(TIME, time);
	}

	public void setAggrType(int aggregationPolicy)
	{
		valueMap.put(AGGREGATION_POLICY, aggregationPolicy);
	}

	public int getAggrType()
	{
		return valueMap.get(AGGREGATION_POLICY) == null ? AggregationPolicy.SUM.ordinal() : (Integer) valueMap.get(AGGREGATION_POLICY);
	}

	public void setCount(int count)
	{
		valueMap.put(COUNT, count);
	}

	public int getCount()
	{
		return valueMap.get(COUNT) == null ? 1 : (Integer) valueMap.get(COUNT);
	}

	@Override
	public boolean isCompressable(Integer key)
	{
		return payLoadEntries.contains(key);
	}

	@Override
	public Map getValueMap()
	{
		return valueMap;
	}

	public void setSpace(int space)
	{
		valueMap.put(SPACE, space);
	}
	
	private static Space[] spaceArray = Space.values();
	
	public Space getSpace()
	{
		// A missing space reads as ordinal 0, SERVICE; an ordinal outside the enum throws
		// ArrayIndexOutOfBoundsException.
		int ordinal = valueMap.get(SPACE) == null ? 0 : (Integer) valueMap.get(SPACE);
		return spaceArray[ordinal];
	}

	@Override
	public String toString()
	{
		return valueMap.toString();
	}
}
