/*
 * Tags the call with DNSCall's mapped type code each time start() begins timing it.
 */
package com.zoho.instrument.dns;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

/**
 * Times one DNS lookup.
 */
public class DNSCall extends Call {

	public void start()
	{
		super.start();
		setCallType(ObjectMapper.getCodeForClass(DNSCall.class));
	}
}
