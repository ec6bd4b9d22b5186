package com.zoho.instrument.memory;

import java.lang.management.ManagementFactory;

/**
 * Reads the bytes a thread has allocated so far from the JVM's thread bean.
 */
public class MemoryAllocation
{
	private static com.sun.management.ThreadMXBean tBean = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();

	public static long getAllocatedBytes(long threadId)
	{
		// The count is cumulative for the thread, so a span's allocation is the difference of two
		// reads.
		return tBean.getThreadAllocatedBytes(threadId);
	}
}
