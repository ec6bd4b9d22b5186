/*
 * Checks three rules that need no server: which response statuses Request.checkReqFailed counts as
 * failures, how many calls a CallArray keeps, and how many lines Call.convertArrayToString writes
 * with and without TRACE_LENGTH.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/**
 * The rules a request rests on: which statuses fail it, how many calls it keeps, how long a trace is.
 */
public class RequestRulesTest
{
	@Test
	public void only500To507Except503FailARequest()
	{
		Request request = new Request();
		assertFalse("unset", request.checkReqFailed());
		// 500 and 507 are the ends of the failing range. 499 and 508 lie just outside it, and 503
		// is the one status inside it that passes.
		int[] failing = {500, 507};
		int[] passing = {499, 503, 508};
		for(int status : failing)
		{
			request.setResponseStatus(status);
			assertTrue(String.valueOf(status), request.checkReqFailed());
		}
		for(int status : passing)
		{
			request.setResponseStatus(status);
			assertFalse(String.valueOf(status), request.checkReqFailed());
		}
	}

	@Test
	public void callArrayDropsCallsPastItsCapacity()
	{
		// Built with 2 and 3, the array keeps the first six of the seven calls added and drops the
		// seventh.
		CallArray array = new CallArray(2, 3);
		Call[] calls = new Call[7];
		for(int i = 0; i < calls.length; i++)
		{
			calls[i] = new Call();
			array.add(calls[i]);
		}
		Iterator it = array.iterator();
		for(int i = 0; i < 6; i++)
		{
			assertSame(calls[i], it.next());
		}
		assertFalse(it.hasNext());
	}

	@Test
	public void traceLengthWithAndWithoutTraceLength()
	{
		Object[] frames = new Object[10];
		for(int i = 0; i < frames.length; i++)
		{
			frames[i] = "frame" + i;
		}
		// With no TRACE_LENGTH set, ten frames give nine lines.
		assertEquals(9, Call.convertArrayToString(frames).split("\n").length);
		// Nothing here resets TRACE_LENGTH, so the value 4 stays in the constants map for later
		// code in the same JVM.
		Configuration.addInConstantsMap(Configuration.Constants.TRACE_LENGTH, 4);
		assertEquals("frame0\nframe1\nframe2\nframe3\n", Call.convertArrayToString(frames));
	}
}
