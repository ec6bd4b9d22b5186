/*
 * Counts response times per resource, grouped by time window and response-time bucket, in a nested
 * concurrent map that other threads read and drain. A sample's event time is rounded down to a
 * multiple of window and its response time to a multiple of bucket. The count for that cell is
 * then incremented. The outer map is public so a reader can iterate and remove finished keys while
 * writers keep adding.
 */
package com.zoho.instrument;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Histogram
{
	public ConcurrentHashMap<Key, ConcurrentHashMap<Long, AtomicLong>> urlVsOccurance = new ConcurrentHashMap<Key, ConcurrentHashMap<Long, AtomicLong>>();
	private long bucket, window;
	
	public Histogram(long window, long bucket)
	{
		this.bucket = bucket;
		this.window = window;
	}
	
	
	public void add(String resource, long responseTime)
	{
		// Records one occurrence at the current time, with serviceId 0 and addressId -1.
		add(resource, System.currentTimeMillis(), responseTime, 1, 0, -1);
	}
	
	/**
	 * Records the same sample twice: once under the given addressId and once under -1, the address
	 * used by the single-argument add.
	 */
	public void addInJvmAndGlobalScope(String resource, long actualTime, long responseTime, long noOfOccurance, long serviceId,long addressId)
	{
		add(resource, actualTime, responseTime, noOfOccurance, serviceId, addressId);
		add(resource, actualTime, responseTime, noOfOccurance, serviceId, -1);
	}
	
	private void add(String resource, long actualTime, long responseTime, long noOfOccurance, long serviceId, long addressId)
	{
		ConcurrentHashMap<Long, AtomicLong> oldWindowVsOccurance = null;
		// Integer division floors the time to its window start, e.g. window 60000 and actualTime
		// 125000 give 120000.
		long roundedOffTime = ((actualTime/window) * window);
		Key key = new Key(resource, roundedOffTime, serviceId, addressId,bucket);
		
		// With bucket 50, a response time of 137 lands in bucket 100.
		long roundedOffResponseTime = ((responseTime / bucket) * bucket);
		
		if(urlVsOccurance.get(key) == null)
		{
			ConcurrentHashMap<Long, AtomicLong> windowVsOccurance = new ConcurrentHashMap<Long, AtomicLong>();
			windowVsOccurance.put(roundedOffResponseTime, new AtomicLong(noOfOccurance));
			// putIfAbsent settles a race with another thread. It returns null when this map was
			// installed, and its count is already set. Otherwise it returns the map the other
			// thread installed, and the sample still has to be added to it below.
			oldWindowVsOccurance = urlVsOccurance.putIfAbsent(key, windowVsOccurance);
		}
		else
		{
			oldWindowVsOccurance = urlVsOccurance.get(key);
		}
		
		// Null here means the new inner map won and already holds this sample, so nothing more is
		// added.
		if(oldWindowVsOccurance != null)
		{
			// Same pattern for the inner map: a fresh AtomicLong is kept if absent, otherwise the
			// existing counter is incremented.
			AtomicLong oldOccurance = oldWindowVsOccurance.putIfAbsent(roundedOffResponseTime, new AtomicLong(noOfOccurance));
			if(oldOccurance != null)
			{
				oldOccurance.getAndAdd(noOfOccurance);
			}
		}
	}
	
	public static class Key
	{
		String url;
		long time,serviceId,addressId,definedBucket;
		
		Key(String url, long time,long serviceId,long addressId,long definedBucket)
		{
			this.url = url;
			this.time = time;
			this.serviceId = serviceId;
			this.addressId = addressId;
			this.definedBucket=definedBucket;
		}
		
		public String getURL()
		{
			return url;
		}
		
		public long getTime()
		{
			return time;
		}
		
		public long getAddressId()
		{
			return addressId;
		}
		
		public long getServiceId()
		{
			return serviceId;
		}
		
		/**
		 * Hashes on url alone, which stays consistent with equals because equal keys always have
		 * equal urls. definedBucket takes part in neither method.
		 */
		public int hashCode()
		{
			return url.hashCode();
		}
		
		public boolean equals(Object obj)
		{
			Key otherKey = (Key)obj;
			return serviceId == otherKey.serviceId
				&& url.equals(otherKey.url)
				&& time == otherKey.time
				&& addressId == otherKey.addressId;
		}
	}	
}
