/*
 * Builds a ClamAV connection call for a single destination and stamps the type code ObjectMapper
 * maps to this class.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class ClamAVConnectionCall extends CommonConnectionCall {
    public static ClamAVConnectionCall getInstance(String destination) {
        ClamAVConnectionCall call = new ClamAVConnectionCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(ClamAVConnectionCall.class));
        return call;
    }
}
