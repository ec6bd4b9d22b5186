/*
 * Serves requests through InstrumentManager, collects the histogram datagram from a UDP receiver
 * and checks which requests were counted. A second test checks directly how Histogram floors
 * times.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * Finished web requests that did not fail are counted per URL in response-time buckets.
 */
public class HistogramTest
{
	static
	{
		// Set in a static block so that the property is in place before either test runs.
		System.setProperty("com.zoho.instrument.client.port", "8080");
	}

	private static void serve(String url, Request.requestType type, int status, long millis) throws Exception
	{
		InstrumentManager.startInstrumentation();
		Request request = InstrumentManager.getCurrentRequest();
		request.setURL(url);
		request.setRequestType(type.ordinal());
		// Status is set before the sleep, so the sleep alone makes up the request's duration.
		request.setResponseStatus(status);
		Thread.sleep(millis);
		InstrumentManager.finishInstrumentation();
	}

	@Test
	public void webRequestsThatDidNotFailAreCounted() throws Exception
	{
		try(UdpReceiver receiver = new UdpReceiver())
		{
			receiver.register();
			InstrumentManager.initializeHistogram();
			// Only the two /home requests should count: the schedule request is not a web request,
			// and the 500 request failed.
			serve("/nightly", Request.requestType.SCHEDULE_REQUEST, 200, 0);
			serve("/home", Request.requestType.WEB_REQUEST, 200, 60);
			serve("/home", Request.requestType.WEB_REQUEST, 200, 60);
			serve("/fail", Request.requestType.WEB_REQUEST, 500, 0);

			Map<String, Long> counts = new HashMap<String, Long>();
			for(Object row : receiver.receive(HistogramDispatcher.HistogramContent.class).getHistogramList())
			{
				if(row instanceof HistogramVO)
				{
					HistogramVO vo = (HistogramVO) row;
					// A 60 ms request floors to bucket 50 when the interval is 50 ms.
					assertEquals(50, vo.getBucket());
					assertEquals(50, vo.getBucketInterval());
					assertEquals(0, vo.getTime() % 60000);
					// Counts are merged because one URL may arrive in more than one row.
					counts.merge(vo.getURL(), vo.getOccurance(), Long::sum);
				}
			}
			assertEquals(Map.of("/home", 2L), counts);
		}
	}

	@Test
	public void timesFloorToTheirWindowAndBucket()
	{
		Histogram histogram = new Histogram(60000, 50);
		// 125000 floors to the 120000 window and 137 to bucket 100. 179999 is the last millisecond
		// of that window and 149 also floors to 100, so there is one key and one bucket.
		histogram.addInJvmAndGlobalScope("/a", 125000, 137, 1, 0, -1);
		histogram.addInJvmAndGlobalScope("/a", 179999, 149, 1, 0, -1);
		assertEquals(1, histogram.urlVsOccurance.size());
		Histogram.Key key = histogram.urlVsOccurance.keySet().iterator().next();
		assertEquals(120000, key.getTime());
		ConcurrentHashMap<Long, AtomicLong> buckets = histogram.urlVsOccurance.get(key);
		assertEquals(1, buckets.size());
		assertNotNull(buckets.get(100L));
		// Each call adds 2 to the bucket, so two calls give 4.
		assertEquals(4, buckets.get(100L).get());
	}
}
