/*
 * Hooks into the opening of http connections by extending the JDK's http protocol handler. Each
 * connection is wrapped in an ExtendedURLConnection together with a new HTTPCall metric, and for
 * internal hosts a request-chain header is added. isInternalCall decides which hosts are internal,
 * both here and in HTTPConnectionCall's destination label.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Handler extends sun.net.www.protocol.http.Handler {

	
	/**
	 * Matches a fixed set of domain suffixes plus the private IPv4 ranges 172.16 to 172.31 and
	 * 192.168, and matches() requires the whole host to fit.
	 */
	private static Pattern pattern = Pattern.compile("(.*\\.corp-one.example)|(.*\\.corp-local.example)|(.*\\.corp-static.example)|(.*\\.dev.corp-internal.example)|(172\\.([1][6-9]|[2][0-9]|[3][0-1])\\.[0-9]{1,3}\\.[0-9]{1,3})|(192\\.168\\.[0-9]{0,3}\\.[0-9]{0,3})");
	private static Logger logger	= Logger.getLogger(Handler.class.getName());
	
	public Handler() {
	}
	
	public Handler(String proxy, int port) {
		super(proxy, port);
	}
	
	@Override
	protected URLConnection openConnection(URL u, Proxy p) throws IOException {
		HTTPCall metric = HTTPCall.newInstance(u);
		try {
			HttpURLConnection conn = (HttpURLConnection) super.openConnection(u, p);
			ExtendedURLConnection connection	= new ExtendedURLConnection(u, conn , metric);
			setReqChainHeader(u, connection);
			return connection;
		} catch (IOException ioExc) {
			// An open that fails still completes the metric with its error before rethrowing it.
			metric.complete(ioExc);
			throw ioExc;
		}
	}
	public static boolean isInternalCall(String hostName){
		try{
			// A null host makes matcher throw; the exception is caught and the host counts as
			// external.
			return pattern.matcher(hostName).matches();
		}
		catch (Exception excp)	{}
		
		return false;
	}
	public static void setReqChainHeader(URL url, HttpURLConnection connection){
		try {
			String hostName	= url.getHost();
			if(!isInternalCall(hostName)) return;
			Request req = InstrumentManager.getCurrentRequest();
			String chain = InstrumentManager.getEncryptedIpPort();
			// The header is only set when there is both a current request and a value from
			// getEncryptedIpPort; that value comes first, then any chain the request already
			// carries, e.g. A with an existing B,C gives A,B,C.
			if(req == null || chain == null){
				return;
			}
			String reqChain  = req.getReqChain();
			if(reqChain != null)
				chain	+= ","+reqChain;
			connection.setRequestProperty(InstrumentManager.REQ_CHAIN,chain);
			
		}
		catch (Throwable excp) {
			// Every Throwable is logged rather than thrown, so setting the header cannot stop
			// openConnection from returning the connection.
			logger.log(Level.SEVERE, "exception in http handler ", excp);
		}
	}
}
