package com.zoho.instrument.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes into the client's datagram buffer; a full buffer is sent as one datagram and cleared, and
 * close sends what is left, so a metric larger than one datagram leaves as several in order.
 */
public class FragmentOutputStream extends OutputStream {
    private UDPClient client;
    private ByteBuffer buffer;

    public FragmentOutputStream(UDPClient client) {
        this.client = client;
        // The stream writes into the client's own buffer, so one client can serve only one open
        // stream at a time.
        this.buffer = client.getByteBuffer();
        buffer.clear();
    }

    @Override
    public void write(int b) throws IOException {
        // A full buffer is sent only when another byte arrives, so data that exactly fills it
        // leaves at close.
        if (!buffer.hasRemaining()) {
            flushBuffer();
        }
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (!buffer.hasRemaining()) {
                flushBuffer();
            }
            int count = Math.min(len, buffer.remaining());
            // With 1000 bytes of room and 2500 to write, this sends two datagrams of 1000 and
            // leaves 500 for the next flush.
            buffer.put(b, off, count);
            off += count;
            len -= count;
        }
    }

    @Override
    public void close() throws IOException {
        // Closing an empty stream sends nothing, and the client itself stays open.
        if (buffer.position() > 0) {
            flushBuffer();
        }
    }

    private void flushBuffer() throws IOException {
        client.send();
        buffer.clear();
    }
}
