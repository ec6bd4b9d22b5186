/*
 * Periodically drains a Histogram and hands its counts to a shared MetricHolder in batches.
 * getInstance creates a dispatcher with its own Histogram and schedules it on one static daemon
 * timer. Callers then feed samples through add. On each run, every outer key is removed and each
 * (key, response-time bucket) pair becomes one HistogramVO, with at most 50 per batch.
 */
package com.zoho.instrument;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistogramDispatcher extends TimerTask
 {
	private static final int MAX_PER_PACKET = 50;
	private static Logger logger = Logger.getLogger(HistogramDispatcher.class.getName());
	
	private Histogram histogram;
	private static MetricHolder metricHolder = new MetricHolder(MetricHolder.MetricHolderType.HISTOGRAM);
	/**
	 * Daemon thread, so it never keeps the JVM alive. It is shared by every dispatcher that
	 * getInstance creates.
	 */
	private static Timer timer = new Timer("HistogramDispatcher", true);
	
	private HistogramDispatcher()
	{
		
	}
	
	public static HistogramDispatcher getInstance(long window, long bucket)
	{
		HistogramDispatcher disp = new HistogramDispatcher();
		disp.histogram = new Histogram(window, bucket);
	
		// First run after 2000 ms, then every 30000 ms (15 * 2000).
		timer.schedule(disp, 2000, 15 * 2000);
		return disp;
		
	}
	
	public void add(String resource, long responseTime)
	{
		histogram.add(resource, responseTime);
	}

	public void run()
	{
		try
		{
			List<HistogramVO> histVOList = new LinkedList<HistogramVO>();
			
			ConcurrentHashMap<Histogram.Key, ConcurrentHashMap<Long, AtomicLong>> urlVsOccurance = histogram.urlVsOccurance;
			Set<Map.Entry<Histogram.Key, ConcurrentHashMap<Long, AtomicLong>>> s = urlVsOccurance.entrySet();
			Iterator<Map.Entry<Histogram.Key, ConcurrentHashMap<Long, AtomicLong>>> it = s.iterator();
			
			while(it.hasNext())
			{
				Map.Entry<Histogram.Key, ConcurrentHashMap<Long, AtomicLong>> entry = it.next();
				// The entry is removed before it is read, so the next run does not send the same
				// window again.
				it.remove();
				Histogram.Key key = entry.getKey();
				ConcurrentHashMap<Long, AtomicLong> bucketVsOccurance = entry.getValue();
				
				Set<Long> keySet = bucketVsOccurance.keySet();
				for(Long bucket : keySet)
				{
					HistogramVO histVO = new HistogramVO();
					histVO.setURL(key.url);
					histVO.setTime(key.time);
					histVO.setBucket(bucket);
					histVO.setBucketInterval(key.definedBucket);
					histVO.setOccurance(bucketVsOccurance.get(bucket).longValue());
					
					histVOList.add(histVO);
					
					// Flushes in batches: 120 rows go out as 50, 50, then 20 in the final call
					// below.
					if(histVOList.size() >= MAX_PER_PACKET)
					{
						histVOList = putInSendQueue(histVOList);
					}
				}
			}
			
			// Sends whatever remains, which is an empty list when there were no rows or an exact
			// multiple of 50.
			putInSendQueue(histVOList);
			
		}
		catch(Exception exc)
		{
			// Logging instead of rethrowing matters because an exception escaping a TimerTask
			// cancels the whole Timer, stopping every dispatcher on it.
			logger.log(Level.INFO, "Exception while processing histogram vo", exc);
		}
	}
	/**
	 * Wraps the list as one batch and returns a new empty list, so the batch just handed off is
	 * not appended to further.
	 */
	private static List<HistogramVO> putInSendQueue(List<HistogramVO> voList)
	{
		metricHolder.addMetrics(new HistogramContent(voList));
		return new LinkedList<HistogramVO>();
	}
	
	public static class HistogramContent
	{
		public List<HistogramVO> voList;

		public HistogramContent(List<HistogramVO> list)
		{
			this.voList = list;
		}
		
		public List<HistogramVO> getHistogramList()
		{
			return voList;
		}
	}
}
