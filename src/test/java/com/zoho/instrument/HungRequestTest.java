/*
 * Starts three long-running requests on their own threads, calls RequestHolder's private scan
 * several times through reflection, and reads the Request reports it sends over UDP. A shared
 * latch keeps the requests open until the reports are checked. It then releases them so the
 * finished requests can be sent normally.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * RequestHolder's scan reports hung and CPU-hogging requests while they still run, once.
 */
public class HungRequestTest
{
	static
	{
		System.setProperty("com.zoho.instrument.client.port", "8080");
	}

	/**
	 * One latch holds all three request threads, and counting it down once releases them all.
	 */
	private final CountDownLatch done = new CountDownLatch(1);

	/** Serves a request on its own thread until done; it burns CPU half of the time, or waits. */
	private Thread serve(String url, Request.requestType type, boolean halfCpu)
	{
		Thread thread = new Thread(() -> {
			InstrumentManager.startInstrumentation();
			Request request = InstrumentManager.getCurrentRequest();
			request.setURL(url);
			request.setRequestType(type.ordinal());
			try
			{
				// Spins for 10 ms (10000000 ns) and then sleeps 10 ms, which uses about half of
				// one core, until the latch opens.
				while(halfCpu && done.getCount() > 0)
				{
					long end = System.nanoTime() + 10000000;
					while(System.nanoTime() < end);
					Thread.sleep(10);
				}
				done.await();
			}
			catch(InterruptedException exc)
			{
			}
			InstrumentManager.finishInstrumentation();
		});
		thread.start();
		return thread;
	}

	@Test
	public void hungAndCpuHoggingRequestsAreReportedOnce() throws Exception
	{
		File config = File.createTempFile("instrumentation", ".xml");
		config.deleteOnExit();
		// Both thresholds are 100; only the web percentage is lowered, to 30.
		Files.writeString(config.toPath(), "<instrumentation><Constants cpu-hogging-threshold-web=\"100\" "
				+ "cpu-hogging-threshold-schedule=\"100\" cpu-hogging-percentage-web=\"30\"/></instrumentation>");
		Configuration.load(config.getPath());
		// The scan is private, so the test reaches it through reflection instead of waiting for
		// the library's timer.
		Method scan = RequestHolder.class.getDeclaredMethod("sendProblematicRequestsToServer");
		scan.setAccessible(true);
		try(UdpReceiver receiver = new UdpReceiver())
		{
			receiver.register();
			// half the CPU passes the configured 30 % for web, not the default 80 % for schedules
			Thread hogging = serve("/hogging", Request.requestType.WEB_REQUEST, true);
			Thread schedule = serve("/schedule", Request.requestType.SCHEDULE_REQUEST, true);
			Thread hung = serve("/hung", Request.requestType.WEB_REQUEST, false);
			// The 500 ms wait lets the requests run before the first scan. The six scans then give
			// the scan repeated chances to report a request twice.
			Thread.sleep(500);
			for(int i = 0; i < 6; i++)
			{
				scan.invoke(null);
				Thread.sleep(50);
			}

			Request report = receiver.receive(Request.class);
			assertEquals("/hogging", report.getURL());
			assertEquals(Request.HIGH_CPU_STATUS.intValue(), report.getISFailed());
			// The hogging thread's trace contains a frame of this test, from the lambda's busy
			// loop.
			assertTrue(report.getExceptionTrace(), report.getExceptionTrace().contains("HungRequestTest"));
			report = receiver.receive(Request.class);
			assertEquals("/hung", report.getURL());
			assertEquals(Request.HANGED_STATUS.intValue(), report.getISFailed());
			assertTrue(report.getExceptionTrace(), report.getExceptionTrace().contains("CountDownLatch.await"));

			done.countDown();
			hogging.join();
			hung.join();
			schedule.join();
			// After release, the next report is /schedule. /hogging and /hung, already reported
			// while running, are not sent again when they finish.
			assertEquals("reported requests are not sent again", "/schedule", receiver.receive(Request.class).getURL());
		}
		// the library's timers run on daemon threads, so a host app's JVM can exit
		for(Thread thread : Thread.getAllStackTraces().keySet())
		{
			// Threads whose names match these patterns must be daemon threads; all other threads
			// are ignored.
			assertTrue(thread.getName(), !thread.getName().matches("Hang-Thread-Identifier|metric-sender-.*|JVMMetrics") || thread.isDaemon());
		}
	}
}
