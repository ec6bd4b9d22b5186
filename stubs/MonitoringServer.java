/*
 * Stand-in for the monitoring server that receives the library's UDP metrics; not part of the
 * library. It listens on 127.0.0.1:PORT, joins each sender's datagrams until they read as one
 * MessagePack value, decodes it with MarshallerV1.unmarshall and prints what arrived.
 *
 *   java -cp "target/classes:target/lib/*" stubs/MonitoringServer.java PORT
 */
import com.zoho.instrument.Call;
import com.zoho.instrument.HistogramDispatcher;
import com.zoho.instrument.HistogramVO;
import com.zoho.instrument.MarshallerV1;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;
import com.zoho.instrument.StatsVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;

public class MonitoringServer {

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress());
		System.out.println("listening on 127.0.0.1:" + socket.getLocalPort());
		Map<SocketAddress, ByteArrayOutputStream> pending = new HashMap<>();
		byte[] buffer = new byte[65535];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			ByteArrayOutputStream joined = pending.computeIfAbsent(packet.getSocketAddress(), a -> new ByteArrayOutputStream());
			joined.write(packet.getData(), 0, packet.getLength());
			MapValue value;
			try {
				value = (MapValue) new MessagePack().read(joined.toByteArray());
			} catch (IOException incomplete) {
				continue;
			}
			pending.remove(packet.getSocketAddress());
			try {
				print(MarshallerV1.unmarshall(value));
			} catch (Exception exc) {
				System.out.println("undecodable metric: " + exc);
			}
		}
	}

	private static void print(Object metric) {
		if (metric instanceof Request) {
			Request req = (Request) metric;
			System.out.println("REQUEST " + req.getURL() + " type=" + Request.requestType.values()[req.getRequestType()]
					+ " status=" + req.getResponseStatus() + " duration=" + req.getDuration() + "ms failed=" + req.getISFailed()
					+ " cpu=" + req.getCpuTime() + "ms remoteCalls=" + req.getNoOfRemoteCalls());
			if (req.getExceptionTrace() != null && !req.getExceptionTrace().isEmpty()) {
				System.out.println("  TRACE " + req.getExceptionTrace().trim().replace("\n", "\n        "));
			}
			for (Iterator it = req.getRemoteCalls(); it.hasNext();) {
				Call call = (Call) it.next();
				String trace = call.getExceptionTrace() == null ? "" : call.getExceptionTrace().split("\n")[0];
				System.out.println("  CALL " + ObjectMapper.getDisplayNameMap().get((long) ObjectMapper.getDBCallType(call.getCallType()))
						+ " duration=" + call.getDuration() + "ms failed=" + call.getISFailed()
						+ (call.getErrorMsg() == null ? "" : " error=" + call.getErrorMsg() + " at " + trace));
			}
		} else if (metric instanceof HistogramDispatcher.HistogramContent) {
			for (Object vo : ((HistogramDispatcher.HistogramContent) metric).getHistogramList()) {
				if (vo instanceof HistogramVO) {
					HistogramVO hist = (HistogramVO) vo;
					System.out.println("HISTOGRAM " + hist.getURL() + " bucket=" + hist.getBucket() + "ms count=" + hist.getOccurance());
				}
			}
		} else {
			for (Object vo : (Iterable) metric) {
				if (vo instanceof StatsVO) {
					StatsVO stats = (StatsVO) vo;
					System.out.println("STATS " + stats.getParamName() + " value=" + stats.getValue() + " time=" + stats.getTime() + " space=" + stats.getSpace());
				}
			}
		}
	}
}
