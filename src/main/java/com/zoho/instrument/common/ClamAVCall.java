/*
 * Builds a ClamAV call over one or more destinations and stamps its type code from ObjectMapper.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class ClamAVCall extends CommonCall {
    public static ClamAVCall newInstance(String[] destination) {
        ClamAVCall call = new ClamAVCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(ClamAVCall.class));
        return call;
    }
}
