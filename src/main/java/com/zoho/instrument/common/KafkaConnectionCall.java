/*
 * Builds a Kafka connection call for a single destination and stamps the type code ObjectMapper
 * maps to this class.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class KafkaConnectionCall extends CommonConnectionCall {
    public static KafkaConnectionCall getInstance(String destination) {
        KafkaConnectionCall call = new KafkaConnectionCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(KafkaConnectionCall.class));
        return call;
    }
}
