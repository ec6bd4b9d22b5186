/*
 * Tracks in-flight requests from start to completion and hands finished ones, plus ones judged
 * hung or CPU-hogging, to a request-type MetricHolder. addStartedRequest puts a request into a
 * shared concurrent map, and addCompletedRequest removes it and forwards it if it is eligible. A
 * daemon timer started in the static initializer scans that map every 30 seconds after a 15 second
 * delay, removing flagged requests and forwarding them with their thread's current stack trace.
 * Both paths act only when their own remove returns a value, so whichever removes the entry first
 * is the only one that can forward it.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder
{
	/**
	 * Used as a concurrent set: the value is always the empty string and is only checked for null,
	 * to tell which caller removed the entry.
	 */
	private static ConcurrentHashMap<Request, String> startedRequest = new ConcurrentHashMap<Request, String>();
	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	private static long hang_thread_start_delay = 1000 * 15; // 15 Seconds delay before the hanged identifier starts
	private static long hang_thread_interval = 1000 * 30; // 30 Second interval for hanged identifier to run;
	/**
	 * Millisecond thresholds compared against a request's alive time; the two percentages below
	 * are compared against CPU time as a share of that alive time.
	 */
	private static int cpu_hogging_threshold_web = 30000;
	private static int cpu_hogging_threshold_schedules = 60000;
	private static int cpu_hogging_percentage_web = 80;
	private static int cpu_hogging_percentage_schedules = 80;
	private static MetricHolder holder = null;
	private static Logger logger = Logger.getLogger(RequestHolder.class.getName());

	static
	{
		try
		{
			JVMetrics.init();
			holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
			Timer hangThreadIdentifier = new Timer("Hang-Thread-Identifier", true);

			// A configured value of 0 keeps the default, so none of these four settings can be set
			// to zero through configuration.
			cpu_hogging_threshold_web = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB) == 0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB);

			cpu_hogging_threshold_schedules = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES) == 0 ? cpu_hogging_threshold_schedules : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES);

			cpu_hogging_percentage_web = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_WEB) == 0 ? cpu_hogging_percentage_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_WEB);

			cpu_hogging_percentage_schedules = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES) == 0 ? cpu_hogging_percentage_schedules : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES);

			// Each run scans for problem requests first, then reports queue-full stats for both
			// holders; catching Throwable keeps one failed run from cancelling the timer, whose
			// later runs would otherwise stop.
			hangThreadIdentifier.schedule(new TimerTask()
			{
				public void run()
				{
					try
					{
						RequestHolder.sendProblematicRequestsToServer();
						holder.sendMetricQueueFullStats();
						TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
					}
					catch (Throwable exc)
					{
						logger.log(Level.INFO, "Exception while sending hanged request to server", exc);
					}
				}
			}, hang_thread_start_delay, hang_thread_interval);
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "Exception in RequestHolder initializing ", t);
		}
	}

	public static void addStartedRequest(Request req)
	{
		startedRequest.put(req, "");
	}

	public static void addCompletedRequest(Request req) throws Exception
	{
		// A null value means the timer already removed and reported this request as hung or
		// hogging, so it is not reported a second time.
		String value = startedRequest.remove(req);
		if ((Configuration.isRequestEligibleToSend(req)) && !(value == null) && req.canBeInstrumented)
		{
			holder.addMetrics(req);
		}
	}

	private static void sendProblematicRequestsToServer()
	{
		// The map's iterator does not throw ConcurrentModificationException when entries are
		// removed during the scan.
		Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<Request, String> entry = iterator.next();
			Request req = entry.getKey();
			// The CPU check runs first; when it returns true, isHanged is skipped, so that
			// request's same-state counter does not advance on that scan.
			if (isCPUHoggingRequest(req) || isHanged(req))
			{
				// Removing again, rather than through the iterator, loses cleanly to a concurrent
				// addCompletedRequest: only the caller whose remove returns the value forwards the
				// request.
				String value = startedRequest.remove(req);
				if (value != null)
				{
					// The trace is of the request's thread at detection time, showing where it is
					// stuck or spinning.
					String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
					req.setExceptionTrace(trace);
					req.setErrMsg("");
					req.computeCpuTimeAndMemoryAllocated();
					holder.addMetrics(req);
				}
			}
		}
	}

	/*
	 * comparing to previous sate
	 */
	private static boolean isHanged(Request req)
	{
		// Only requests with zero duration are checked. Each scan compares thread CPU time,
		// blocked count and waited count with the snapshot stored on the request; any change
		// stores a new snapshot and resets the counter. Five unchanged scans in a row, about 150
		// seconds at the 30 second interval, mark the request hung.
		if (req.getDuration() == 0)
		{
			long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
			long blockedCount = mxBean.getThreadInfo(req.getThreadID()).getBlockedCount();
			long waitedCount = mxBean.getThreadInfo(req.getThreadID()).getWaitedCount();
			if ((req.oldCpuTime == currentCpuTime) && (req.oldThreadBlockedCount == blockedCount) && (req.oldWaitedCount == waitedCount))
			{
				req.noOfSameStateSeen++;
				if (req.noOfSameStateSeen >= 5)
				{
					req.setISFailed(Request.HANGED_STATUS);
					return true;
				}
			}
			else
			{
				req.oldCpuTime = currentCpuTime;
				req.oldThreadBlockedCount = blockedCount;
				req.oldWaitedCount = waitedCount;
				req.noOfSameStateSeen = 0;
			}
		}
		return false;
	}

	/*
	 * default cpu hogging threshold for web request is 30 seconds, if the cpu time is the configured percentage (80 % by default) or more of total alive time then cpu is certified as
	 * hogging and request is classified as cpu hogging
	 */
	private static boolean isCPUHoggingRequest(Request req)
	{
		// Example for a web request with defaults: alive for 40,000 ms past a 30,000 ms threshold,
		// with 34,000 ms of CPU time, gives 34,000 * 100 / 40,000 = 85, which is at least 80, so
		// it is flagged.
		long threshold = 0;
		int percentage = 0;

		if (req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal())
		{
			threshold = cpu_hogging_threshold_schedules;
			percentage = cpu_hogging_percentage_schedules;
		}
		else
		{
			threshold = cpu_hogging_threshold_web;
			percentage = cpu_hogging_percentage_web;
		}

		logger.log(Level.FINE, "Threshold for request is {0}", threshold);

		long currentTime = System.currentTimeMillis();
		long requestCurrentAliveTime = currentTime - req.getStartTime();
		logger.log(Level.FINE, "request alive time " + requestCurrentAliveTime);

		// not considered as hogging until the request has run longer than the threshold
		if (requestCurrentAliveTime <= threshold)
		{
			return false;
		}

		// Current Leak will be current cpu time - previous cpu time
		long currentCpuTime = (TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID()))) - req.getCpuTime();

		// A thread with no CPU time beyond the recorded value is never hogging.
		if ((currentCpuTime == 0) || (requestCurrentAliveTime == 0))
		{
			return false;
		}

		// If out of total run time it is spending the configured percentage or more cpu time then mark it as cpu hogged
		int percentageOfTimeTaken = (int) ((currentCpuTime * 100) / requestCurrentAliveTime);

		logger.log(Level.FINE, "percentage of time taken " + percentageOfTimeTaken);

		if (percentageOfTimeTaken >= percentage)
		{
			req.setISFailed(Request.HIGH_CPU_STATUS);
			return true;
		}
		else
		{
			return false;
		}
	}
}
