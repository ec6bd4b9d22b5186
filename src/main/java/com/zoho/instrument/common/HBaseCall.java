/*
 * Builds an HBase call over one or more destinations and stamps its type code from ObjectMapper.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class HBaseCall extends CommonCall {
    public static HBaseCall newInstance(String[] destination) {
        HBaseCall call = new HBaseCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(HBaseCall.class));
        return call;
    }
}
