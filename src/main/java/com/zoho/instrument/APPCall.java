/*
 * Starts a call, then sets its type to APPCall's mapped code.
 */
package com.zoho.instrument;

public class APPCall extends Call{

	public void start()
	{
		super.start();
		setCallType(ObjectMapper.getCodeForClass(APPCall.class));
	}
}
