/*
 * Writes small instrumentation XML files and loads them into the static Configuration, then checks
 * the parsed constants, the per-type send thresholds and the validation done at load time. Each
 * test loads its own file before it asserts anything.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The configuration's constants and per-request-type thresholds decide what is sent.
 */
public class ConfigurationTest
{
	private static void load(String body) throws Exception
	{
		// Each call writes a fresh temp file wrapped in the root element, so tests pass only the
		// inner elements.
		File config = File.createTempFile("instrumentation", ".xml");
		config.deleteOnExit();
		Files.writeString(config.toPath(), "<instrumentation>" + body + "</instrumentation>");
		Configuration.load(config.getPath());
	}

	private static Request request(Request.requestType type)
	{
		Request request = new Request();
		request.setRequestType(type.ordinal());
		return request;
	}

	@Test
	public void thresholdsDecideWhatIsSent() throws Exception
	{
		load("<Constants trace_length=\"7\" max-params-per-packet=\"20\"/>"
				+ "<Request type=\"SCHEDULE_REQUEST\" memory-allocated=\"1\"/>"
				+ "<Request type=\"WEB_REQUEST\" has-error=\"1\"/>");
		assertEquals(7, Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH).intValue());
		assertEquals(20, Configuration.getFromConstantMap(Configuration.Constants.MAX_PARAMS_PER_PACKET).intValue());

		// one megabyte is stored as bytes, and must be exceeded, not met
		Request schedule = request(Request.requestType.SCHEDULE_REQUEST);
		schedule.setMemoryAllocated(1024 * 1024);
		assertFalse(Configuration.isRequestEligibleToSend(schedule));
		schedule.setMemoryAllocated(1024 * 1024 + 1);
		assertTrue(Configuration.isRequestEligibleToSend(schedule));

		// has-error 1 is stored as 0, so any failed request exceeds it
		Request web = request(Request.requestType.WEB_REQUEST);
		assertFalse(Configuration.isRequestEligibleToSend(web));
		web.setISFailed(1);
		assertTrue(Configuration.isRequestEligibleToSend(web));

		// a type with no thresholds is always sent
		assertTrue(Configuration.isRequestEligibleToSend(request(Request.requestType.APP_REQUEST)));
	}

	@Test
	public void aRequestMarkedFailedIsAlwaysSent() throws Exception
	{
		// A threshold of 100000 is far above this request's run time, so only the failure can make
		// the request eligible.
		load("<Request type=\"SCHEDULE_REQUEST\" duration=\"100000\"/>");
		InstrumentManager.startInstrumentation();
		Request request = InstrumentManager.getCurrentRequest();
		request.setRequestType(Request.requestType.SCHEDULE_REQUEST.ordinal());
		assertFalse(Configuration.isRequestEligibleToSend(request));
		// The call must start and complete on this thread, between startInstrumentation and
		// finishInstrumentation, to mark the current request failed.
		APPCall call = new APPCall();
		call.start();
		call.complete(new RuntimeException("failed"));
		assertTrue(Configuration.isRequestEligibleToSend(request));
		InstrumentManager.finishInstrumentation();
	}

	@Test
	public void badValuesFailTheLoad() throws Exception
	{
		for(String body : new String[] {"<Request type=\"NIGHTLY_REQUEST\"/>", "<Constants metric_data_size=\"40001\"/>"})
		{
			try
			{
				// fail throws an AssertionError, which the catch below does not take, so a load
				// that succeeds ends the test.
				load(body);
				fail(body);
			}
			catch(IllegalArgumentException expected)
			{
			}
		}
		// 40000 loads while 40001 fails, so 40000 is the top of the accepted range.
		load("<Constants metric_data_size=\"40000\"/>");
		assertEquals(40000, Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue());
	}
}
