package com.zoho.instrument;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per request: sums the durations of its calls per call type and destination, and keeps the chains
 * of its failed calls, to be sent as SLOWNESS and NEW_COMP_FAILURE stats when the request finishes.
 */
public class CummulativeMap
{
	private static final String DELIMITER = InstrumentManager.DELIMITER;

	/**
	 * "callType$destination" to the summed duration.
	 */
	private Map<String, Long> durationMap = new ConcurrentHashMap<String, Long>();
	/**
	 * A concurrent set, so each failed chain is kept once however many calls add it.
	 */
	private Set<String> failureSet = ConcurrentHashMap.newKeySet();

	public void addInCummulativeMap(String destination, String callType, long duration)
	{
		// The merge is atomic, so calls finishing on several threads add up; two 5 ms calls of one
		// type to one destination give 10.
		durationMap.merge(callType + DELIMITER + destination, duration, Long::sum);
	}

	public void addInFailureSet(String chain, String callType)
	{
		failureSet.add(chain);
	}

	public void sendMetrics(String url, long time, long duration)
	{
		StatsHolder<String> holder = TimeSeriesDispatcher.getStatsHolder();
		// One SUM row goes under the bare URL for the whole request, then one row per
		// "callType$destination" key.
		holder.add(url, time, duration, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.GLOBAL, StatsVO.Space.SLOWNESS);
		for(Map.Entry<String, Long> entry : durationMap.entrySet())
		{
			holder.add(url + DELIMITER + entry.getKey(), time, entry.getValue(), StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.GLOBAL, StatsVO.Space.SLOWNESS);
		}
	}

	public void sendFailureMetrics(String chain, long time, boolean isFailed)
	{
		// f marks chains sent for a request that failed, t for one that did not.
		String suffix = isFailed ? "f" : "t";
		for(String failedChain : failureSet)
		{
			TimeSeriesDispatcher.getStatsHolder().add(chain + DELIMITER + failedChain + DELIMITER + suffix, time, 1, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.GLOBAL, StatsVO.Space.NEW_COMP_FAILURE);
		}
	}
}
