/*
 * Runs one web request with a Redis call and a failing Memcache call while request chaining is
 * switched on, then reads the rows left in the dispatcher's shared StatsHolder to check how chain
 * keys are built. Every key starts from the encrypted ip/port that InstrumentManager returns once
 * MonitoringClient is initialized, so turnChainingOn has to run first. A second test opens two URL
 * connections inside a request that carries an upstream chain and checks which one gets the chain
 * header.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zoho.instrument.memcache.MemCacheCall;
import com.zoho.instrument.redis.RedisCall;

/**
 * With request chaining on, calls add component counts and the request its slowness and
 * failure rows; internal hosts get the chain header.
 */
public class RequestChainTest
{
	/**
	 * RedisCall.getInstance takes an enum constant naming the operation, and this local GET is all
	 * the test needs.
	 */
	private enum RedisOperation { GET }

	@BeforeClass
	public static void turnChainingOn() throws Exception
	{
		// Both properties are set before MonitoringClient.initialize. The assertion below fails if
		// no encrypted ip/port came out of it, and every expected chain key depends on that value.
		System.setProperty("com.zoho.instrument.client.port", "8080");
		System.setProperty("com.zoho.instrument.req.chain", "true");
		MonitoringClient.initialize();
		assertNotNull(InstrumentManager.getEncryptedIpPort());
	}

	/** The value of the row named param in space, summed over its times. */
	private static Double row(String param, StatsVO.Space space)
	{
		// Stays null when no row matches, which lets callers use assertNull for an absent row.
		// Keys store space as an int, so it is compared with space.ordinal(). Matching rows are
		// summed, so a row split over two time buckets, say 0.4 and 0.6, gives 1.0.
		Double value = null;
		for(Map.Entry<StatsHolder.Key<String>, StatsHolder.Value> entry : TimeSeriesDispatcher.getStatsHolder().map.entrySet())
		{
			if(entry.getKey().param.equals(param) && entry.getKey().space == space.ordinal())
			{
				value = (value == null ? 0 : value) + entry.getValue().value;
			}
		}
		return value;
	}

	@Test
	public void callsAndTheRequestAddComponentSlownessAndFailureRows() throws Exception
	{
		String local = InstrumentManager.getEncryptedIpPort();
		InstrumentManager.startInstrumentation();
		Request request = InstrumentManager.getCurrentRequest();
		request.setURL("/orders");
		request.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
		RedisCall redis = RedisCall.getInstance(RedisOperation.GET);
		redis.setClusterIp("redis-1");
		redis.start();
		// The sleep keeps the Redis call's duration above zero, so its slowness row holds a
		// measurable value.
		Thread.sleep(20);
		redis.complete();
		MemCacheCall memcache = MemCacheCall.getInstance(MemCacheCall.GET);
		memcache.setClusterIp("mc-1");
		memcache.start();
		// Completing with an exception marks only the Memcache call as failed.
		memcache.complete(new IllegalStateException("down"));
		request.setResponseStatus(500);
		// The rows are checked only after finishInstrumentation, once the request has been
		// recorded.
		InstrumentManager.finishInstrumentation();

		// If local were "abc", the keys would be "abc$RE$redis-1", "abc$ME$mc-1" and
		// "$RQ$abc$/orders".
		String redisChain = local + "$RE$redis-1", memcacheChain = local + "$ME$mc-1";
		String requestChain = "$RQ$" + local + "$/orders";
		// The Redis call completed without error and is counted under "$t". The failed Memcache
		// call and the status-500 request are counted under "$f".
		assertEquals(1.0, row(redisChain + "$t", StatsVO.Space.COMP_FAILURE), 0);
		assertEquals(1.0, row(memcacheChain + "$f", StatsVO.Space.COMP_FAILURE), 0);
		assertEquals(1.0, row(requestChain + "$f", StatsVO.Space.COMP_FAILURE), 0);
		// Slowness rows are keyed by the URL alone for the request, and by the URL plus component
		// code and cluster for each call.
		assertEquals(request.getDuration(), row("/orders", StatsVO.Space.SLOWNESS), 0);
		assertEquals(redis.getDuration(), row("/orders$RE$redis-1", StatsVO.Space.SLOWNESS), 0);
		assertEquals(memcache.getDuration(), row("/orders$ME$mc-1", StatsVO.Space.SLOWNESS), 0);
		// A NEW_COMP_FAILURE row joins the request chain to a component chain only for the failed
		// Memcache call, so the Redis pairing has no row.
		assertEquals(1.0, row(requestChain + "$" + memcacheChain + "$f", StatsVO.Space.NEW_COMP_FAILURE), 0);
		assertNull(row(requestChain + "$" + redisChain + "$f", StatsVO.Space.NEW_COMP_FAILURE));
	}

	@Test
	public void onlyInternalHostsGetTheChainHeader() throws Exception
	{
		InstrumentManager.startInstrumentation();
		// The upstream chain is set before the connections are opened, because the header is read
		// back without connecting.
		InstrumentManager.getCurrentRequest().setReqChain("upstream");
		HttpURLConnection internal = (HttpURLConnection) new URL("http://api.corp-local.example/x").openConnection();
		HttpURLConnection external = (HttpURLConnection) new URL("http://www.example.com/x").openConnection();
		InstrumentManager.finishInstrumentation();
		// The header value is the local encrypted ip/port, a comma, then the chain the request
		// already carried.
		assertEquals(InstrumentManager.getEncryptedIpPort() + ",upstream", internal.getRequestProperty(InstrumentManager.REQ_CHAIN));
		assertNull(external.getRequestProperty(InstrumentManager.REQ_CHAIN));
	}
}
