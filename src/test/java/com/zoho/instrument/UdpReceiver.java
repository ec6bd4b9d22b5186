package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;

import com.zoho.instrument.transport.UDPClient;

/**
 * A monitoring server for tests: a socket on 127.0.0.1 whose datagrams are joined until they read
 * as one MessagePack value, then decoded with MarshallerV1.
 */
class UdpReceiver implements AutoCloseable
{
	final DatagramSocket socket;
	int datagrams;

	UdpReceiver() throws IOException
	{
		// Port 0 picks a free loopback port, and client() aims at it.
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// A metric that never arrives makes receive throw SocketTimeoutException after 20 s
		// instead of hanging.
		socket.setSoTimeout(20000);
	}

	/** A UDPClient aimed at this receiver. */
	UDPClient client() throws Exception
	{
		UDPClient client = new UDPClient();
		client.initialize("127.0.0.1", socket.getLocalPort());
		return client;
	}

	/** Registers a client of this receiver for every metric type, as a host app does. */
	void register() throws Exception
	{
		for(MetricHolder.MetricHolderType type : MetricHolder.MetricHolderType.values())
		{
			// Every metric type goes to this socket.
			MonitoringClient.setClient(type, client());
		}
	}

	Object receive() throws Exception
	{
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// 65535 bytes holds any UDP datagram.
		byte[] buffer = new byte[65535];
		while(true)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			// Every datagram is counted, and WireTest checks this count.
			datagrams++;
			joined.write(packet.getData(), 0, packet.getLength());
			MapValue value;
			// All senders share one buffer, so a value's datagrams must not interleave with
			// another's. A partial value throws IOException and waits for more.
			try
			{
				value = (MapValue) new MessagePack().read(joined.toByteArray());
			}
			catch(IOException incomplete)
			{
				continue;
			}
			return MarshallerV1.unmarshall(value);
		}
	}

	/** Receives until a metric of the given class arrives. */
	<T> T receive(Class<T> type) throws Exception
	{
		// Metrics of other classes are read and dropped.
		while(true)
		{
			Object metric = receive();
			if(type.isInstance(metric))
			{
				return type.cast(metric);
			}
		}
	}

	@Override
	public void close()
	{
		socket.close();
	}
}
