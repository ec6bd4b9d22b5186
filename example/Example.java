/*
 * The library's example: a host app that loads the configuration, registers a UDP client per
 * metric type, serves four web requests with calls of a few kinds, and waits for the dispatchers
 * to flush. See the README for how to run it beside stubs/MonitoringServer.java.
 *
 *   java <the README's JVM options> -Dcom.zoho.instrument.client.port=8080 \
 *        -cp "target/classes:target/lib/*" example/Example.java example/instrumentation.xml 127.0.0.1 PORT
 */
import com.zoho.instrument.APPCall;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.Request;
import com.zoho.instrument.TimeSeriesDispatcher;
import com.zoho.instrument.dfs.DFSCall;
import com.zoho.instrument.memcache.MemCacheCall;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.transport.UDPClient;

public class Example {

	enum RedisOperation { GET, SET }

	public static void main(String[] args) throws Exception {
		// The arguments are the configuration file, then the monitoring server's host and port;
		// all three are required.
		Configuration.load(args[0]);
		MonitoringClient.initialize();
		// Every metric holder type gets its own UDP client, all sending to the same host and port.
		for (MetricHolder.MetricHolderType type : MetricHolder.MetricHolderType.values()) {
			UDPClient client = new UDPClient();
			client.initialize(args[1], Integer.parseInt(args[2]));
			MonitoringClient.setClient(type, client);
		}
		TimeSeriesDispatcher.initialize();
		InstrumentManager.initializeHistogram();

		serve("/home", 200, false);
		serve("/search", 200, false);
		serve("/report", 200, true);
		serve("/upload", 500, false);

		System.out.println("served 4 requests; waiting 40 s for the dispatchers to flush");
		// System.exit would drop whatever the dispatchers still hold, so the sleep gives them time
		// to send first.
		Thread.sleep(40000);
		System.exit(0);
	}

	private static void serve(String url, int status, boolean failingCall) throws Exception {
		InstrumentManager.startInstrumentation();
		Request request = InstrumentManager.getCurrentRequest();
		request.setURL(url);
		request.setRequestType(Request.requestType.WEB_REQUEST.ordinal());

		MemCacheCall memcache = MemCacheCall.getInstance(MemCacheCall.GET);
		memcache.setKey("user:42");
		memcache.setClusterIp("127.0.0.1:11211");
		timed(memcache, 5);

		RedisCall redis = RedisCall.getInstance(RedisOperation.GET);
		redis.setClusterIp("127.0.0.1:6379");
		timed(redis, 10);

		DFSCall dfs = DFSCall.newInstance("/files" + url, DFSCall.READ);
		dfs.setClusterIP("127.0.0.1");
		dfs.setReadBytes(4096);
		timed(dfs, 15);

		// Only /report makes a failing call; the exception is caught and recorded on the call, so
		// that request still ends with its given status.
		if (failingCall) {
			APPCall app = new APPCall();
			app.start();
			try {
				Integer.parseInt("not a number");
			} catch (NumberFormatException exc) {
				app.complete(exc);
			}
		}
		request.setResponseStatus(status);
		InstrumentManager.finishInstrumentation();
	}

	/**
	 * The sleep makes each call last at least millis milliseconds.
	 */
	private static void timed(com.zoho.instrument.Call call, long millis) throws InterruptedException {
		call.start();
		Thread.sleep(millis);
		call.complete();
	}
}
