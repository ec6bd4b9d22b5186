package com.zoho.instrument;

import java.util.regex.Pattern;

public class InstrumentUtil
{
	private static Pattern ipPattern = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})");

	/**
	 * Packs a dotted IPv4 address into an int, a.b.c.d giving a<<24 | b<<16 | c<<8 | d.
	 */
	public static int getIpAsInteger(String ip)
	{
		int ipNum = 0;
		for(String part : ip.split("\\."))
		{
			ipNum = (ipNum << 8) | Integer.parseInt(part);
		}
		return ipNum;
	}

	public static boolean checkIsIP(String host)
	{
		// Null gives false; the pattern checks only the shape of four dot-separated groups of one
		// to three digits.
		return host != null && ipPattern.matcher(host).matches();
	}
}
