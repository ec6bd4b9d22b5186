/*
 * Checks three parts of the stats path. First, rows from JVM metrics, queue-full counts and
 * service stats are dispatched to a UdpReceiver in packets of at most MAX_PARAMS_PER_PACKET rows.
 * Second, StatsHolder folds SUM values into local-minute buckets while NONE keeps its exact time.
 * Third, a MetricHolder with a full queue counts what it drops. The first and last tests use the
 * dispatcher's shared StatsHolder, so the first one counts its rows before
 * TimeSeriesDispatcher.initialize sends them.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;

/**
 * JVM metrics, queue-full counts and other stats, per-service ones too, reach the server as LINE metrics.
 */
public class TimeSeriesTest
{
	@Test
	public void statsReachTheServerInPacketsOfMaxParams() throws Exception
	{
		// Set before initialize. Each packet then carries at most three StatsVO rows plus one
		// trailing element, which the loop below skips.
		Configuration.addInConstantsMap(Configuration.Constants.MAX_PARAMS_PER_PACKET, 3);
		try(UdpReceiver receiver = new UdpReceiver())
		{
			receiver.register();
			JVMetrics.dumpMetrics();
			TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
			TimeSeriesDispatcher.add("orders", System.currentTimeMillis(), 5, StatsVO.AggregationPolicy.SUM, Stats.Scope.GLOBAL, StatsVO.Space.SERVICE);
			TimeSeriesDispatcher.getStatsHolder().add("orders.placed", System.currentTimeMillis(), 3, StatsVO.AggregationPolicy.SUM.ordinal(), 3, 42L);
			// Rows are counted before initialize sends them, and the loop waits until that many
			// distinct names have arrived.
			int rows = TimeSeriesDispatcher.getStatsHolder().map.size();
			assertTrue(rows > 3);
			TimeSeriesDispatcher.initialize();

			Set<String> names = new HashSet<String>();
			while(names.size() < rows)
			{
				List packet = receiver.receive(List.class);
				// The size minus one leaves out the trailing element, which is not a row.
				assertTrue(packet.size() - 1 <= 3);
				for(Object row : packet.subList(0, packet.size() - 1))
				{
					StatsVO stats = (StatsVO) row;
					names.add(stats.getParamName());
					if(stats.getParamName().equals("orders"))
					{
						assertEquals(5.0, stats.getValue(), 0);
						assertEquals(Stats.Scope.GLOBAL.ordinal(), stats.getScope());
					}
					if(stats.getParamName().equals("orders.placed"))
					{
						assertEquals(3.0, stats.getValue(), 0);
						assertEquals(StatsVO.Space.SERVICE, stats.getSpace());
					}
				}
			}
			// Two JVM metric names written by dumpMetrics, and the LINE queue-full count written
			// by sendMetricQueueFullStats.
			assertTrue(names.contains("com.zoho.sas_Compilation_Time"));
			assertTrue(names.contains("com.zoho.sas_Free_Memory_Percentage"));
			assertTrue(names.contains("MI_Queue_Full_LINE"));
			assertTrue(names.contains("orders.placed"));
		}
	}

	@Test
	public void aggregatedValuesSumPerLocalMinuteAndNoneKeepsItsTime()
	{
		StatsHolder<String> holder = new StatsHolder<String>();
		long time = 1700000123456L;
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// The time is shifted to local time, floored to the minute, then shifted back. With offset
		// 0, 1700000123456 becomes 1700000100000, so minute + 59999 = 1700000159999 falls in the
		// same bucket.
		long minute = (time + offset) / 60000 * 60000 - offset;
		holder.add("sum", time, 2, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.GLOBAL, StatsVO.Space.SERVICE);
		holder.add("sum", minute + 59999, 3, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.GLOBAL, StatsVO.Space.SERVICE);
		holder.add("none", time, 7, StatsVO.AggregationPolicy.NONE.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
		assertEquals(2, holder.map.size());
		// Looked up under the minute, not under the time passed in. Both SUM adds landed in one
		// row, with value 2 + 3 = 5 and count 2.
		StatsHolder.Value sum = holder.map.get(new StatsHolder.Key<String>("sum", minute, 0L, StatsVO.Space.SERVICE.ordinal()));
		assertEquals(5.0, sum.value, 0);
		assertEquals(2, sum.count);
		// NONE is keyed by its exact time 1700000123456, which is why the holder has two rows and
		// not three.
		assertEquals(7.0, holder.map.get(new StatsHolder.Key<String>("none", time, 0L, StatsVO.Space.FRAMEWORK.ordinal())).value, 0);
	}

	@Test
	public void aFullQueueDropsTheMetricAndCountsIt() throws Exception
	{
		// The holder is built while QUEUE_SIZE is 1. Setting it back to 0 afterwards leaves this
		// holder able to keep "kept", and the two later adds are the ones dropped.
		Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE, 1);
		MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.HISTOGRAM);
		Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE, 0);
		holder.addMetrics("kept");
		holder.addMetrics("dropped");
		holder.addMetrics("dropped");
		// Puts the drop count into the dispatcher's StatsHolder under "MI_Queue_Full_" plus the
		// holder type, where the loop below finds 2.
		holder.sendMetricQueueFullStats();
		boolean found = false;
		for(StatsHolder.Key<String> key : TimeSeriesDispatcher.getStatsHolder().map.keySet())
		{
			if(key.param.equals("MI_Queue_Full_HISTOGRAM"))
			{
				assertEquals(2.0, TimeSeriesDispatcher.getStatsHolder().map.get(key).value, 0);
				found = true;
			}
		}
		assertTrue(found);
	}
}
