/*
 * Holds one histogram row (url, window time, bucket, count, bucket interval) in a map keyed by
 * small integer codes. Setters fill the map and getters read typed values back, with -1 for
 * anything unset. The raw map is also exposed for serialization, and only the URL entry is
 * reported as compressable.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HistogramVO implements CompressVO
{
	private static final Integer URL = 1;
	private static final Integer TIME = 2;
	private static final Integer BUCKET = 3;
	private static final Integer OCCURANCE = 4;
	private static final Integer BUCKET_INTERVAL = 5;

	/**
	 * Keys are the codes 1 to 5 declared above; values are the boxed setter arguments.
	 */
	Map<Integer, Object> valueMap = new HashMap<Integer, Object>();

	private static Set<Integer> payLoadEntries = new HashSet<Integer>();

	static
	{
		payLoadEntries.add(URL);
	}

	public void setURL(String url)
	{
		valueMap.put(URL, url);
	}

	public void setTime(long time)
	{
		valueMap.put(TIME, time);
	}

	public void setBucket(long bucket)
	{
		valueMap.put(BUCKET, bucket);
	}

	public void setOccurance(long occurance)
	{
		valueMap.put(OCCURANCE, occurance);
	}

	public String getURL()
	{
		return (String) valueMap.get(URL);
	}

	public long getTime()
	{
		return valueMap.get(TIME) == null ? -1 : (Long) valueMap.get(TIME);
	}

	public int getBucket()
	{
		// The stored Long is converted through its string form, since a direct (Integer) cast of a
		// Long would fail.
		return valueMap.get(BUCKET) == null ? -1 : Integer.valueOf(valueMap.get(BUCKET).toString());
	}

	public long getOccurance()
	{
		// Parsed as an int via its string form, then widened to the long return type.
		return valueMap.get(OCCURANCE) == null ? -1 : Integer.valueOf(valueMap.get(OCCURANCE).toString());

	}

	public boolean isCompressable(Integer key)
	{
		// True only for key 1, the URL.
		return payLoadEntries.contains(key);
	}

	public long getBucketInterval()
	{
		return valueMap.get(BUCKET_INTERVAL) == null ? -1 : Long.valueOf(valueMap.get(BUCKET_INTERVAL).toString());
	}

	public void setBucketInterval(long interval)
	{
		valueMap.put(BUCKET_INTERVAL, interval);
	}

	public Map getValueMap()
	{
		return valueMap;
	}
}
