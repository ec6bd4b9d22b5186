package com.zoho.instrument;

import java.io.OutputStream;

import org.msgpack.MessagePack;

/**
 * Writes a metric as one MessagePack value: the map MarshallerV1 makes of it.
 */
public class Marshaller
{
	private static MessagePack msgPack = new MessagePack();

	public static void marshall(Object metrics, OutputStream out) throws Exception
	{
		// MarshallerV1 first turns the metric into a map, and that map is written as one value.
		msgPack.write(out, MarshallerV1.marshall(metrics));
	}
}
