/*
 * Builds an HBase connection call for a single destination and stamps the type code ObjectMapper
 * maps to this class.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class HBaseConnectionCall extends CommonConnectionCall {
    public static HBaseConnectionCall getInstance(String destination) {
        HBaseConnectionCall call = new HBaseConnectionCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(HBaseConnectionCall.class));
        return call;
    }
}
