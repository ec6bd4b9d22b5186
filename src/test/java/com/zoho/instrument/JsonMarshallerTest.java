/*
 * Marshals a finished request and a list of stats with JsonMarshaller, reads them back and
 * compares their fields, including the port taken from a system property.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.zoho.instrument.dfs.DFSCall;

/**
 * Requests and stats marshalled to JSON and read back.
 */
public class JsonMarshallerTest
{
	private static Object roundTrip(Object metrics) throws Exception
	{
		String data = new String(JsonMarshaller.marshall(metrics), "UTF-8");
		// The first three characters of the output are split off and passed as the second
		// argument, and the rest is the JSON body.
		return JsonMarshaller.unmarshall(data.substring(3), data.substring(0, 3));
	}

	@Test
	public void aRequestWithCallsComesBack() throws Exception
	{
		System.setProperty("com.zoho.instrument.client.port", "8080");
		InstrumentManager.startInstrumentation();
		Request request = InstrumentManager.getCurrentRequest();
		request.setURL("/json");
		request.setResponseStatus(201);
		DFSCall dfs = DFSCall.newInstance("/dfs/a", DFSCall.READ);
		dfs.setClusterIP("dfs-1");
		dfs.start();
		dfs.complete();
		APPCall app = new APPCall();
		app.start();
		app.complete(new IllegalStateException("broken"));
		InstrumentManager.finishInstrumentation();

		Request back = (Request) roundTrip(request);
		assertEquals("/json", back.getURL());
		assertEquals(201, back.getResponseStatus());
		assertEquals("8080", back.getPort());
		Iterator calls = back.getRemoteCalls();
		DFSCall dfsBack = (DFSCall) calls.next();
		assertEquals("/dfs/a", dfsBack.getPath());
		assertEquals("dfs-1", dfsBack.getClusterIP());
		// The restored start time is the request start plus the call's own start, so the start
		// time the call keeps is relative to its request.
		assertEquals(request.getStartTime() + dfs.getStartTime(), dfsBack.getStartTime());
		APPCall appBack = (APPCall) calls.next();
		// The message has Throwable.toString's form: class name, colon, message.
		assertEquals("java.lang.IllegalStateException: broken", appBack.getErrorMsg());
		assertEquals(1, appBack.getISFailed());

		System.clearProperty("com.zoho.instrument.client.port");
		// With the property cleared, a new marshal carries no port.
		assertNull(((Request) roundTrip(request)).getPort());
	}

	@Test
	public void statsRowsComeBackWithThePortLast() throws Exception
	{
		System.setProperty("com.zoho.instrument.client.port", "8080");
		StatsVO stats = new StatsVO();
		stats.setParamName("orders");
		stats.setValue(4.5);
		stats.setTime(1700000000000L);
		stats.setSpace(StatsVO.Space.SLOWNESS.ordinal());
		List back = (List) roundTrip(List.of(stats));
		// One StatsVO in gives two elements back, with the port string appended last.
		assertEquals(2, back.size());
		StatsVO row = (StatsVO) back.get(0);
		assertEquals("orders", row.getParamName());
		assertEquals(4.5, row.getValue(), 0);
		assertEquals(1700000000000L, row.getTime());
		assertSame(StatsVO.Space.SLOWNESS, row.getSpace());
		assertEquals("8080", back.get(1));

		// The prefix "App" with an empty JSON object yields a bare Object instance.
		assertEquals(Object.class, JsonMarshaller.unmarshall("{}", "App").getClass());
	}
}
