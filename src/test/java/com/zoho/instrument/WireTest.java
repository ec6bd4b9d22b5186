/*
 * Builds one request with a 70,000-character URL and one started-and-completed call of each kind
 * listed. It marshals the request through FragmentOutputStream to a UdpReceiver and checks that it
 * arrived in more than one datagram and decoded to the same call classes, call types and fields,
 * in the same order. Start times are compared on their own, with the request start added back, and
 * start and end times are then removed so the remaining fields can be compared as strings. A last
 * check sends a MarshallerV1 map whose port is nil and expects unmarshall to give a null port.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;

import com.zoho.instrument.cassandra.CassandraCall;
import com.zoho.instrument.common.ClamAVCall;
import com.zoho.instrument.common.ClamAVConnectionCall;
import com.zoho.instrument.common.HBaseCall;
import com.zoho.instrument.common.HBaseConnectionCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.instrument.common.KafkaConnectionCall;
import com.zoho.instrument.common.RabbitMQCall;
import com.zoho.instrument.common.RabbitMQConnectionCall;
import com.zoho.instrument.dfs.DFSCall;
import com.zoho.instrument.dns.DNSCall;
import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.memcache.MemCacheCall;
import com.zoho.instrument.memcache.MemcacheConnectionCall;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.redis.RedisConnectionCall;
import com.zoho.instrument.transport.FragmentOutputStream;

/**
 * A request with a call of every registered kind goes through Marshaller and FragmentOutputStream
 * over UDP, larger than one datagram, and decodes back call by call.
 */
public class WireTest
{
	/**
	 * Runs at class load. The decoded request's port is expected to be this "8080".
	 */
	static
	{
		System.setProperty("com.zoho.instrument.client.port", "8080");
	}

	/**
	 * RedisCall.getInstance takes an enum constant for the operation, and SET is the one used
	 * here.
	 */
	private enum RedisOperation { GET, SET }

	@Test
	public void everyCallKindCrossesTheWireAsItsOwnClass() throws Exception
	{
		InstrumentManager.startInstrumentation();
		Request request = InstrumentManager.getCurrentRequest();
		// A URL this long is more than a single UDP datagram can carry, which forces
		// FragmentOutputStream to split the packet.
		request.setURL("/wire/" + "x".repeat(70000));
		request.setBlockedCount(3);
		URL url = new URL("http://127.0.0.1:9/path");

		List<Call> calls = new ArrayList<Call>();
		calls.add(new APPCall());
		calls.add(DFSCall.newInstance("/dfs/file", DFSCall.WRITE));
		calls.add(CassandraCall.newInstance("cassandra-1", "select 1", 7L));
		MemCacheCall memcache = MemCacheCall.getInstance(MemCacheCall.PUT);
		memcache.setKey("key");
		memcache.setClusterIp("memcache-1");
		calls.add(memcache);
		MemCacheCall purge = MemCacheCall.getInstance(MemCacheCall.PURGE);
		purge.setClusterIp("memcache-1");
		calls.add(purge);
		MemcacheConnectionCall memcacheConnection = MemcacheConnectionCall.newInstance("pool");
		memcacheConnection.setClusterIP("memcache-1");
		calls.add(memcacheConnection);
		RedisCall redis = RedisCall.getInstance(RedisOperation.SET);
		redis.setClusterIp("redis-1");
		calls.add(redis);
		calls.add(RedisConnectionCall.newInstance("redis-1", "pool", 3));
		calls.add(ClamAVCall.newInstance(new String[] {"av-1"}));
		calls.add(ClamAVConnectionCall.getInstance("av-1"));
		calls.add(KafkaCall.newInstance(new String[] {"kafka-1", "kafka-2"}));
		calls.add(KafkaConnectionCall.getInstance("kafka-1"));
		calls.add(HBaseCall.newInstance(new String[] {"hbase-1"}));
		calls.add(HBaseConnectionCall.getInstance("hbase-1"));
		calls.add(RabbitMQCall.newInstance(new String[] {"rabbit-1"}));
		calls.add(RabbitMQConnectionCall.getInstance("rabbit-1"));
		calls.add(new DNSCall());
		HTTPCall http = HTTPCall.newInstance(url);
		http.setStatus(201);
		http.addRX(12);
		http.addTX(34);
		http.setConnectionTimeout(1000);
		http.setReadTimeout(2000);
		calls.add(http);
		calls.add(HTTPConnectionCall.newInstance(url));
		// Each call is started and completed in list order. The decode loop below relies on that
		// order when it pairs sent and received calls.
		for(Call call : calls)
		{
			call.start();
			call.complete();
		}

		Request received;
		try(UdpReceiver receiver = new UdpReceiver())
		{
			// receive joins datagrams until they parse as one MessagePack value, so it returns
			// only once every fragment sent through out has arrived.
			FragmentOutputStream out = new FragmentOutputStream(receiver.client());
			Marshaller.marshall(request, out);
			out.close();
			received = (Request) receiver.receive();
			assertTrue("more than one datagram", receiver.datagrams > 1);
		}
		InstrumentManager.finishInstrumentation();

		assertEquals(request.getURL(), received.getURL());
		assertEquals("8080", received.getPort());
		assertEquals(3, received.getBlockedCount());
		Iterator decoded = received.getRemoteCalls();
		for(Call sent : calls)
		{
			Call call = (Call) decoded.next();
			assertEquals(sent.getClass(), call.getClass());
			assertNotNull(sent.getClass().getSimpleName(), call.getCallType());
			assertEquals(sent.getCallType(), call.getCallType());
			// Each decoded call type must map to a DB call type that has a display name.
			assertNotNull(ObjectMapper.getDisplayNameMap().get((long) ObjectMapper.getDBCallType(call.getCallType())));
			Map<Object, Object> sentFields = sent.asMap(), fields = call.asMap();
			// The sent call holds its start relative to the request, while the decoded one holds
			// it absolute. With a request start of 1000 and an offset of 15, the decoded call
			// gives 1015.
			assertEquals(sent.getStartTime() + request.getStartTime(), call.getStartTime());
			sentFields.remove(Call.CallMarshallerUtil.CALL_START_TIME);
			fields.remove(Call.CallMarshallerUtil.CALL_START_TIME);
			sentFields.remove(Call.CallMarshallerUtil.CALL_END_TIME);
			fields.remove(Call.CallMarshallerUtil.CALL_END_TIME);
			assertEquals(sent.getClass().getSimpleName(), sentFields.toString(), fields.toString());
		}
		assertTrue(!decoded.hasNext());

		// A sender without the client port property sends a nil port.
		Map portless = MarshallerV1.marshall(request);
		// Same as a sender without the client port property.
		portless.put(MarshallerV1.PORT_NO, null);
		MessagePack msgPack = new MessagePack();
		// The map is written and read back with MessagePack, so the nil travels through the same
		// encoding as a real packet.
		assertNull(((Request) MarshallerV1.unmarshall((MapValue) msgPack.read(msgPack.write(portless)))).getPort());
	}
}
