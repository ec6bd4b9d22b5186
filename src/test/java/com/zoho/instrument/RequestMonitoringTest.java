/*
 * Loads an XML configuration with a 50 ms WEB_REQUEST threshold, points every metric client at a
 * local UdpReceiver and serves six requests through serve. It then collects decoded Requests by
 * URL until four distinct ones have arrived. Under that threshold, /ok, /broken and /on are
 * expected because they take 60 ms and are not turned off, and /error because its 502 status fails
 * it. The checks then cover the URLs left out, the order of remote calls, the failure flags and
 * the failed call's error message and trace.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

import com.zoho.instrument.memcache.MemCacheCall;

/**
 * Requests served the way a host app serves them reach the monitoring server.
 */
public class RequestMonitoringTest
{
	/**
	 * Runs when the class loads, before the test touches MonitoringClient.
	 */
	static
	{
		System.setProperty("com.zoho.instrument.client.port", "8080");
	}

	@Test
	public void requestsWithTheirCallsReachTheServer() throws Exception
	{
		File config = File.createTempFile("instrumentation", ".xml");
		config.deleteOnExit();
		Files.writeString(config.toPath(), "<instrumentation><Request type=\"WEB_REQUEST\" duration=\"50\"/></instrumentation>");
		Configuration.load(config.getPath());
		MonitoringClient.initialize();
		try(UdpReceiver receiver = new UdpReceiver())
		{
			receiver.register();
			serve("/ok", 200, 60, false, null);
			serve("/broken", 200, 60, true, null);
			serve("/quick", 200, 0, false, null);
			serve("/off", 200, 60, false, false);
			serve("/error", 502, 0, false, null);
			serve("/on", 200, 60, false, true);

			Map<String, Request> received = new HashMap<String, Request>();
			// Stops at four because exactly four requests are expected. If /quick or /off were
			// sent, one of them could fill a slot and trip the assertFalse checks below. The
			// receiver's 20 s socket timeout ends the wait if fewer than four arrive.
			while(received.size() < 4)
			{
				Request req = receiver.receive(Request.class);
				received.put(req.getURL(), req);
			}
			assertFalse("at most 50 ms, not sent", received.containsKey("/quick"));
			assertFalse("canBeInstrumented(false), not sent", received.containsKey("/off"));
			assertTrue("canBeInstrumented(true), sent", received.containsKey("/on"));

			Request ok = received.get("/ok");
			assertEquals(200, ok.getResponseStatus());
			assertEquals(0, ok.getISFailed());
			assertTrue(ok.getDuration() >= 60);
			// The first remote call is the Memcache call that serve opens for every request.
			Call memcache = (Call) ok.getRemoteCalls().next();
			assertEquals(MemCacheCall.class, memcache.getClass());
			assertTrue(memcache.getDuration() >= 60);

			Request broken = received.get("/broken");
			assertEquals(Request.FAILED_STATUS.intValue(), broken.getISFailed());
			// The Memcache call is skipped, so the second call is the APPCall that serve completed
			// with an exception.
			Iterator calls = broken.getRemoteCalls();
			calls.next();
			Call failed = (Call) calls.next();
			assertEquals(APPCall.class, failed.getClass());
			assertEquals(1, failed.getISFailed());
			assertEquals("java.lang.IllegalStateException: disk full", failed.getErrorMsg());
			// The trace's first frame is serve, where APPCall.complete was given the exception.
			assertTrue(failed.getExceptionTrace(), failed.getExceptionTrace().startsWith("com.zoho.instrument.RequestMonitoringTest.serve"));

			// The request is sent despite lasting about 0 ms, below the threshold, and its 502
			// status marks it failed without any failing call.
			Request error = received.get("/error");
			assertEquals(502, error.getResponseStatus());
			assertEquals(Request.FAILED_STATUS.intValue(), error.getISFailed());
		}
	}

	/**
	 * A null instrument leaves canBeInstrumented at its default. callMillis is spent inside the
	 * Memcache call, so it sets both that call's duration and, roughly, the request's.
	 */
	private static void serve(String url, int status, long callMillis, boolean failingCall, Boolean instrument) throws Exception
	{
		InstrumentManager.startInstrumentation();
		Request request = InstrumentManager.getCurrentRequest();
		if(instrument != null)
		{
			request.canBeInstrumented(instrument);
		}
		request.setURL(url);
		request.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
		MemCacheCall memcache = MemCacheCall.getInstance(MemCacheCall.GET);
		memcache.setKey("key");
		memcache.start();
		Thread.sleep(callMillis);
		memcache.complete();
		if(failingCall)
		{
			APPCall app = new APPCall();
			app.start();
			app.complete(new IllegalStateException("disk full"));
		}
		request.setResponseStatus(status);
		InstrumentManager.finishInstrumentation();
	}
}
