/*
 * Accumulates numeric samples in a concurrent map keyed by parameter, minute-rounded time, service
 * ID and space, and TimeSeriesDispatcher drains that map. Both public add overloads funnel into
 * the private one: per-service adds use the SERVICE space with no scope, and the other sets count
 * 1 and service ID 0. Repeated adds to one key sum value and count under a lock on the shared
 * Value.
 */
package com.zoho.instrument;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class StatsHolder<K>
{
	private static final Long UNKNOWN_SERVICE_ID = 0L;
	public ConcurrentHashMap<Key<K>, Value> map = new ConcurrentHashMap<Key<K>, Value>();

	public void add(K param, long time, double value, int aggr_type, int count, Long serviceID)
	{
		add(param, time, value, aggr_type, null, count, StatsVO.Space.SERVICE, serviceID);
	}

	public void add(K param, long time, double value, int aggr_type, Stats.Scope scope, StatsVO.Space space)
	{
		add(param, time, value, aggr_type, scope, 1, space, UNKNOWN_SERVICE_ID);
	}

	private void add(K param, long time, double value, int aggr_type, Stats.Scope scope, int count, StatsVO.Space space, Long serviceID)
	{
		// The zone offset is taken for the current instant, not for the sample's time.
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		if (aggr_type != StatsVO.AggregationPolicy.NONE.ordinal())
		{
			// With offset 0, a time of 125,000 ms gives 125,000 / 60,000 = 2, so 120,000 ms;
			// samples using NONE keep their exact time.
			time = (((time + offset) / 60000L) * 60L * 1000L) - offset; //round down to the minute in local time
		}
		Key<K> key = new Key<K>(param, time, serviceID, space.ordinal());

		Value v = new Value(aggr_type);
		// putIfAbsent leaves one Value per key across threads, and the aggregation type of the
		// first add for a key is the one kept.
		Value prevValue = map.putIfAbsent(key, v);
		v = prevValue == null ? v : prevValue;
		// Scope and space are set outside the lock, so the last add's values remain on the shared
		// Value.
		v.scope = scope;
		v.space = space;
		synchronized (v)
		{
			v.value += value;
			v.count += count;
		}
	}

	public static class Value
	{
		public double value;
		public int count;
		public int aggr_type;
		public Stats.Scope scope;
		public StatsVO.Space space;

		public Value(int aggr_type)
		{
			this.aggr_type = aggr_type;
		}

		@Override
		public String toString()
		{
			return "Value [value=" + value + ", count=" + count + "]";
		}
	}

	public static class Key<K>
	{
		public K param;
		public long roundedTime;
		public Long serviceID;
		public int space;

		public Key(K param, long roundedTime, Long serviceID, int space)
		{
			super();
			this.param = param;
			this.roundedTime = roundedTime;
			this.serviceID = serviceID;
			this.space = space;
		}

		@Override
		public String toString()
		{
			return "Key [param=" + param + ", roundedTime=" + roundedTime + "]";
		}

		@Override
		public int hashCode()
		{
			// The hash ignores serviceID, so keys that differ only in service ID share a hash; the
			// long sum is truncated by the int cast.
			return (int) (param.hashCode() + roundedTime + space);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			Key other = (Key) obj;
			if (param == null)
			{
				if (other.param != null)
				{
					return false;
				}
			}
			else if (!(param.equals(other.param) && (serviceID.equals(other.serviceID))))
			{
				return false;
			}
			if (roundedTime != other.roundedTime)
			{
				return false;
			}
			if (space != other.space)
			{
				return false;
			}
			return true;
		}
	}
}
