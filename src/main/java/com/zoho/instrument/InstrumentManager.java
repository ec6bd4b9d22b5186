/*
 * Tracks one Request per thread from start to finish and passes completed ones to the request
 * holders and the histogram dispatcher. initialize reads the local host address and the client
 * port property and enables request chaining. initializeHistogram creates a dispatcher with 60000
 * ms windows and buckets of 50. startInstrumentation and finishInstrumentation must be called on
 * the same thread, since the Request travels between them only through a ThreadLocal. Wait and
 * block counts are captured at start and turned into per-request deltas at finish.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstrumentManager
{
	private static ThreadLocal<Request> threadLocal = new ThreadLocal<Request>();
	private static Logger logger = Logger.getLogger(InstrumentManager.class.getName());
	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
	public static final String REQ_CHAIN = "req-mi-chain";
	public static final String DELIMITER = "$";
	public static String ip;
	private static String localIpPort;
	public static String encryptedIpPort;
	static boolean instrumentRequestEnabled = false;

	private static HistogramDispatcher dispatcher;

	static void initialize()
	{
		try
		{
			ip = InetAddress.getLocalHost().getHostAddress();
			String port = System.getProperty("com.zoho.instrument.client.port");

			// Boolean.getBoolean is true only when the system property exists and equals "true",
			// ignoring case.
			if(ip != null && port != null && Boolean.getBoolean("com.zoho.instrument.req.chain"))
			{
				localIpPort = ip + ":" + port;
				// The address is also published as an integer plus port, alongside the plain
				// ip:port form.
				int ipNum = InstrumentUtil.getIpAsInteger(ip);
				encryptedIpPort = ipNum +":"+port;
				instrumentRequestEnabled = true;
			}
		}
		catch(Exception excp)
		{
			logger.log(Level.SEVERE, "Exception while initializing InstrumentManager ", excp);
		}
	}

	public static void initializeHistogram()
	{
		dispatcher = HistogramDispatcher.getInstance(60 * 1000, 50);
	}

	public static void startInstrumentation()
	{
		try
		{
			Request req = new Request();
			req.start();
			// The request is attached to the thread before thread info is read. If that step
			// throws, the request stays current but is not added to the started holder.
			threadLocal.set(req);

			long thID = Thread.currentThread().getId();
			req.setThreadID(thID);
			ThreadInfo info = tBean.getThreadInfo(thID);
			req.setWaitedCount(info.getWaitedCount());
			req.setBlockedCount(info.getBlockedCount());
			RequestHolder.addStartedRequest(req);
		}
		catch(Exception excp)
		{
			logger.log(Level.INFO, "Exception while starting instrument", excp);
		}
	}
	
	static void addCallToCurrentRequest(Call call)
	{
		Request req = threadLocal.get();
		if(req != null)
		{
			req.addCall(call);
		}
	}

	public static Request getCurrentRequest()
	{
		return threadLocal.get();
	}

	public static void finishInstrumentation()
	{
		try
		{
			Request req = threadLocal.get();
			if(req == null)
			{
				// Nothing was started on this thread, or it was already finished.
				return;
			}
			completeCpuProfile(req);
			req.complete();
			Request.sendHistogram(dispatcher, req);
			RequestHolder.addCompletedRequest(req);
		}
		catch(Exception exc)
		{
			logger.log(Level.INFO, "Exception while completing Instrument", exc);
		}
		finally
		{
			// Cleared even on failure, so a pooled thread starts its next request clean and later
			// addCallToCurrentRequest calls are ignored.
			threadLocal.set(null);
		}
	}

	public static String getLocalIpPort()
	{
		return localIpPort;
	}
	public static String getEncryptedIpPort()
	{
		return encryptedIpPort;
	}

	private static void completeCpuProfile(Request req)
	{
		ThreadInfo info = tBean.getThreadInfo(req.getThreadID());
		// Start values are replaced by deltas: waited 10 at start and 14 now gives 4.
		req.setWaitedCount(info.getWaitedCount() - req.getWaitedCount());
		req.setBlockedCount(info.getBlockedCount() - req.getBlockedCount());
	}
}
