/*
 * Every minute, starting 15 seconds after init, publishes three stats through
 * TimeSeriesDispatcher, each with JVM scope and no aggregation. They are GC time per collector and
 * JIT compilation time since the last report, plus the share of max heap that is free. Names are
 * prefixed with "com.zoho.sas_". The deltas depend on static last-seen totals, so the first report
 * of each counter holds its whole total since JVM start. Calling the public dumpMetrics outside
 * the timer also moves these baselines, shortening the next timed interval.
 */
package com.zoho.instrument;

import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/***
 * This class posts the GC Collection Time, Time taken for Just-In-Time compilation and the free memory percentage
 */
public class JVMetrics
{
	private static String framework_identifier = "com.zoho.sas";
	private static Logger logger = Logger.getLogger(JVMetrics.class.getName());
	/**
	 * Collector name to the total collection time seen on the previous report.
	 */
	private static Map<String,GarbageCollector> nameVsColl = new HashMap<String,GarbageCollector>();
	private static CompilationMXBean compBean = ManagementFactory.getCompilationMXBean();
	private static long oldCompilationTime = 0;
	private static Timer jvmMetrics = new Timer("JVMMetrics", true);
	
	static void init() throws Exception
	{
		jvmMetrics.schedule(new TimerTask()
		{
			public void run()
			{
				try
				{
					// Throwable is caught so no error escapes the task and cancels the Timer.
					dumpMetrics();
				}
				catch(Throwable exc)
				{
					logger.log(Level.INFO, "Exception while jvm metrics", exc);
				}
			}
		}, 15 * 1000, 1 * 60 * 1000);
	}
	
	public static void dumpMetrics()
	{
		dumpGCMetrics();
		dumpCompilationTimeMetrics();
		dumpFreeMemoryPercentage();
	}
	
	private static void dumpGCMetrics()
	{
		long currentGCTime = 0;
		long totalGCCollectionTime = 0;
		List<GarbageCollectorMXBean> garbageCollectorBeans = ManagementFactory.getGarbageCollectorMXBeans();
		
		for(GarbageCollectorMXBean bean : garbageCollectorBeans)
		{
			GarbageCollector collector = nameVsColl.get(bean.getName());
			if(collector == null)
			{
				collector = new GarbageCollector(bean);
				nameVsColl.put(bean.getName(), collector);
			}
			totalGCCollectionTime = bean.getCollectionTime();
			// Delta since last report: a previous total of 1200 ms and a current 1500 ms give 300.
			currentGCTime = (totalGCCollectionTime - collector.lastGCCollectionTime);
			populateMetrics("GC_Collection_Time_"+bean.getName(), currentGCTime);		
			collector.lastGCCollectionTime = totalGCCollectionTime;
		}
	}
	
	/**
	 * Remembers one collector's last reported cumulative collection time between runs.
	 */
	static class GarbageCollector
	{
		String collectorName;
		long lastGCCollectionTime;
		
		GarbageCollector(GarbageCollectorMXBean bean) 
		{
			this.collectorName = bean.getName();
		}
		
		public long lastCollectionTime()
		{
			return lastGCCollectionTime;
		}
		
		public int hashCode()
		{
			return collectorName.hashCode();
		}
		
		public boolean equals(Object collector)
		{
			return collectorName.equals(((GarbageCollectorMXBean)collector).getName());
		}
		
	}
	
	private static void dumpCompilationTimeMetrics()
	{
		long totalCompilationTime = compBean.getTotalCompilationTime();
		// Same delta scheme as GC, using a single static baseline.
		long actualCompilationTime = totalCompilationTime - oldCompilationTime;
		oldCompilationTime = totalCompilationTime;
		populateMetrics("Compilation_Time", actualCompilationTime);
		
	}
	
	private static void dumpFreeMemoryPercentage()
	{
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Heap in use is total minus free. Unallocated head-room up to max counts as free.
		// Example: max 1000, total 600, free 200 means 400 in use and 600 free.
		long actualFreeMemory =  maxMemory - (totalMemory - freeMemory);
		// Continuing the example, 600 / 1000 rounds to 60 percent.
		long freeMemPercentage = Math.round((actualFreeMemory/(double)maxMemory)*100);
		populateMetrics("Free_Memory_Percentage", freeMemPercentage);
	}
	
	private static String constructFrameworkParameter(String param)
	{
		return framework_identifier+"_"+param;
	}

	private static void populateMetrics(String paramName, long value)
	{
		// Each value is stamped with the time it was read.
		TimeSeriesDispatcher.getStatsHolder().add(constructFrameworkParameter(paramName), System.currentTimeMillis(), value, StatsVO.AggregationPolicy.NONE.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
	}

}
