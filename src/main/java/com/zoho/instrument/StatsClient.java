/*
 * Contract for a client that is initialized with an API key and port, sends data, and exposes its
 * payload as a ByteBuffer.
 */
package com.zoho.instrument;

import java.nio.ByteBuffer;

public interface StatsClient
{
	public void initialize(String zlapikey, int port) throws Exception;

	public void send() throws Exception;

	/**
	 * To get payload
	 * @return ByteBuffer 
	 */
	public ByteBuffer getByteBuffer();
}
