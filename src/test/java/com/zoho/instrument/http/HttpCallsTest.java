/*
 * Serves a local HttpServer or HttpsServer whose handler always answers 201 with BODY, opens URLs
 * through the instrument's protocol handlers and reads the calls recorded on the current request.
 * For each exchange it expects an HTTPConnectionCall first, then the exchange call with its URL,
 * status, byte counts and timeouts. Before and After start and finish one request per test. The
 * GET/POST test finishes and restarts the request between its two exchanges, so each assertTimed
 * sees exactly two calls. The HTTPS test generates a self-signed PKCS12 key pair with keytool and
 * uses it for both the server key and the client's trust. A connection to a port with nothing
 * listening must fail both the connect call and the request.
 */
package com.zoho.instrument.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.https.ExtendedHttpsURLConnection;

/**
 * HTTP and HTTPS URLs opened the way an app opens them are timed as calls of the
 * current request (the JVM runs with -Djava.protocol.handler.pkgs=com.zoho.instrument).
 */
public class HttpCallsTest
{
	/**
	 * 20 bytes, which is the RX value assertTimed expects.
	 */
	private static final byte[] BODY = "hello from 127.0.0.1".getBytes();
	/**
	 * Keys in the exchange call's asMap, each checked against a value fixed by exchange or answer.
	 */
	private static final int URL = 1, STATUS = 2, RX = 3, TX = 4, CONNECT_TIMEOUT = 5, READ_TIMEOUT = 6;

	private Request request;

	@Before
	public void startRequest()
	{
		InstrumentManager.startInstrumentation();
		request = InstrumentManager.getCurrentRequest();
	}

	@After
	public void finishRequest()
	{
		InstrumentManager.finishInstrumentation();
	}

	/**
	 * Reads the request body before replying, so a POST body is fully consumed. The fixed length
	 * gives the client exactly BODY.length bytes to count.
	 */
	private static void answer(HttpExchange exchange) throws java.io.IOException
	{
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(201, BODY.length);
		exchange.getResponseBody().write(BODY);
		exchange.close();
	}

	/**
	 * The 3000 and 4000 ms timeouts are the values assertTimed expects. A non-null post switches
	 * to POST with that body, and getInputStream completes the exchange.
	 */
	private static byte[] exchange(HttpURLConnection conn, byte[] post) throws Exception
	{
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(4000);
		if(post != null)
		{
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			try(OutputStream out = conn.getOutputStream())
			{
				out.write(post);
			}
		}
		try(InputStream in = conn.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	/** The request holds the connect call, then the exchange with its fields. */
	private void assertTimed(URL url, int sent)
	{
		Iterator calls = request.getRemoteCalls();
		Call connect = (Call) calls.next();
		assertEquals(HTTPConnectionCall.class, connect.getClass());
		assertEquals(0, connect.getISFailed());
		Map<Object, Object> fields = ((Call) calls.next()).asMap();
		assertEquals("HT", fields.get(105));
		assertEquals(url.toString(), fields.get(URL));
		assertEquals(201, fields.get(STATUS));
		// TX is the number of body bytes sent: 0 for a GET and 6 for "name=x".
		assertEquals((long) BODY.length, fields.get(RX));
		assertEquals((long) sent, fields.get(TX));
		assertEquals(3000, fields.get(CONNECT_TIMEOUT));
		assertEquals(4000, fields.get(READ_TIMEOUT));
		assertTrue(!calls.hasNext());
	}

	@Test
	public void getAndPostOverHttpAreTimed() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpCallsTest::answer);
		server.start();
		try
		{
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/items");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The protocol handler gave this class in place of the JDK's own connection, which is
			// how the call gets timed.
			assertEquals(ExtendedURLConnection.class, conn.getClass());
			assertEquals("hello from 127.0.0.1", new String(exchange(conn, null)));
			assertTimed(url, 0);

			// A fresh request keeps the POST's calls apart from the GET's. After then finishes
			// this second request.
			InstrumentManager.finishInstrumentation();
			startRequest();
			assertEquals(BODY.length, exchange((HttpURLConnection) url.openConnection(), "name=x".getBytes()).length);
			assertTimed(url, "name=x".length());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void getOverHttpsIsTimed() throws Exception
	{
		// nanoTime keeps the file name unique between runs.
		File keyStore = new File(System.getProperty("java.io.tmpdir"), "instrument-test-" + System.nanoTime() + ".p12");
		keyStore.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "test", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
				"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(keyStore))
		{
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store is the same key store, so the client trusts the self-signed certificate.
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", HttpCallsTest::answer);
		server.start();
		try
		{
			URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/secure");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			assertEquals(ExtendedHttpsURLConnection.class, conn.getClass());
			// Must be set before exchange connects, since the connection's default socket factory
			// would not trust this certificate.
			conn.setSSLSocketFactory(context.getSocketFactory());
			assertEquals(BODY.length, exchange(conn, null).length);
			assertTimed(url, 0);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aRefusedConnectionFailsTheCallAndTheRequest() throws Exception
	{
		int port;
		// Binding and then closing the socket yields a port with nothing listening on it, so the
		// connect is refused.
		try(ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			port = closed.getLocalPort();
		}
		try
		{
			exchange((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection(), null);
			fail("connected to a closed port");
		}
		catch(java.net.ConnectException expected)
		{
		}
		// The failed connect is still recorded, with an error message that starts with the
		// exception's class name, and it also marks the request failed.
		Call connect = (Call) request.getRemoteCalls().next();
		assertEquals(HTTPConnectionCall.class, connect.getClass());
		assertEquals(1, connect.getISFailed());
		assertTrue(connect.getErrorMsg(), connect.getErrorMsg().startsWith("java.net.ConnectException"));
		assertEquals(1, request.getISFailed());
	}
}
