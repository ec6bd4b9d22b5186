/*
 * Timer task that drains the shared StatsHolder, turns each entry into a StatsVO and hands them in
 * batches to a line-type MetricHolder. initialize must be called to start the daemon timer; add
 * feeds the holder between runs. Batch size comes from configuration, with 50 when it is unset.
 */
package com.zoho.instrument;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeSeriesDispatcher extends TimerTask
{
	/**
	 * Cached batch size, where 0 means configuration has not yet supplied a value.
	 */
	private static int max_params_per_packet = 0;
	private static Logger logger = Logger.getLogger(TimeSeriesDispatcher.class.getName());
	private static StatsHolder<String> holder = new StatsHolder<String>();
	private static MetricHolder holderForLine;

	static
	{
		holderForLine = new MetricHolder(MetricHolder.MetricHolderType.LINE);
	}

	public static void initialize()
	{
		Timer timer = new Timer("TimeSeriesDispatcher", true);
		// The first run is one second after initialize, then runs repeat at a fixed 30 second
		// rate.
		timer.scheduleAtFixedRate(new TimeSeriesDispatcher(), 1000L, 30000L);
	}

	/**
	 * Returns a current system time rounded to its nearest minute
	 */
	public static Date roundCurrentTime()
	{
		long time = System.currentTimeMillis();
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		// Seconds 0 to 29 give 0 and 30 to 59 give 1, so 10:04:29 becomes 10:04:00 and 10:04:45
		// becomes 10:05:00.
		int deltaMin = (int) (cal.get(Calendar.SECOND) / 30.0);

		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, deltaMin);

		return cal.getTime();
	}

	public void run()
	{
		try
		{
			List<StatsVO> list = new LinkedList<StatsVO>();
			ConcurrentHashMap<StatsHolder.Key<String>, StatsHolder.Value> map = holder.map;
			Set<Map.Entry<StatsHolder.Key<String>, StatsHolder.Value>> set = map.entrySet();
			Iterator<Map.Entry<StatsHolder.Key<String>, StatsHolder.Value>> it = set.iterator();
			while (it.hasNext())
			{
				Map.Entry<StatsHolder.Key<String>, StatsHolder.Value> entry = it.next();
				// Removing each entry as it is read makes the next add for that key start a fresh
				// Value, so each run sends only what accumulated since the previous drain.
				it.remove();
				StatsHolder.Key<String> key = entry.getKey();
				StatsHolder.Value value = entry.getValue();
				StatsVO vo = new StatsVO();
				vo.setParamName(key.param);
				vo.setTime(key.roundedTime);
				vo.setValue(value.value);
				vo.setAggrType(value.aggr_type);
				// Per-service adds carry no scope; their rows are sent without one.
				vo.setScope(value.scope == null ? null : value.scope.ordinal());
				vo.setCount(value.count);
				vo.setSpace(value.space.ordinal());
				list.add(vo);
				// With a limit of 50 and 120 entries, two batches of 50 are sent here and the last
				// 20 go out after the loop.
				if (list.size() >= getMaxParamsPerPacket())
				{
					list = putInSendQueue(list);
				}
			}
			// Sends the leftover batch, which may be empty.
			putInSendQueue(list);
		}
		catch (Throwable e)
		{
			logger.log(Level.SEVERE, "Exception while processing time series data ", e);
		}
	}

	private static List<StatsVO> putInSendQueue(List<StatsVO> list)
	{
		// A fresh list is returned so the batch already handed to the holder is not appended to
		// afterwards.
		holderForLine.addMetrics(list);
		return new LinkedList<StatsVO>();
	}

	public static void add(String param, long time, double value, StatsVO.AggregationPolicy aggr_type, Stats.Scope scope, StatsVO.Space space)
	{
		holder.add(param, time, value, aggr_type.ordinal(), scope, space);
	}

	public static StatsHolder<String> getStatsHolder()
	{
		return holder;
	}

	static MetricHolder getMetricHolder()
	{
		return holderForLine;
	}

	private int getMaxParamsPerPacket()
	{
		if (max_params_per_packet != 0)
		{
			return max_params_per_packet;
		}
		max_params_per_packet = Configuration.getFromConstantMap(Configuration.Constants.MAX_PARAMS_PER_PACKET);
		// A configured 0 returns 50 but leaves the field at 0, so configuration is read again on
		// every call until it supplies a non-zero value.
		if (max_params_per_packet == 0)
		{
			return 50;
		}
		return max_params_per_packet;
	}
}
