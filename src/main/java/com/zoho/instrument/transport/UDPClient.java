/*
 * Sends stats over UDP: initialize opens a connected datagram channel and one reusable buffer,
 * callers fill that buffer through getByteBuffer, and send flips it and writes its contents as one
 * datagram. initialize must run first.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.StatsClient;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPClient implements StatsClient {
    private ByteBuffer buffer;
    private DatagramChannel channel;
    private static Logger logger = Logger.getLogger(UDPClient.class.getName());
	
    @Override
    public void initialize( String remote_ip, int remote_port ) throws Exception
    {
		this.channel = DatagramChannel.open();
		DatagramSocket sock = this.channel.socket();
		// Binding to null picks an ephemeral local address and port.
		sock.bind(null);
		this.channel.connect(new InetSocketAddress(remote_ip, remote_port));
		this.buffer = ByteBuffer.allocate(65000); //sized to fit a single UDP datagram
    }
	
	@Override
	public void send() throws IOException {
            try {
                buffer.flip();
                channel.write(buffer);
            } catch (IOException exc) {
                // The failure is logged and swallowed, so write errors never leave send as an
                // exception.
                logger.log(Level.INFO, "Exception while sending data"+exc.toString());
            }
	}
	
	@Override
	public ByteBuffer getByteBuffer() {
		return buffer;
	}
}
