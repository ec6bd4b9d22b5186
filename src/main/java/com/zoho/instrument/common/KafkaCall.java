/*
 * Builds a Kafka call over one or more destinations and stamps its type code from ObjectMapper.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class KafkaCall extends CommonCall {
    public static KafkaCall newInstance(String[] destination) {
        KafkaCall call = new KafkaCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(KafkaCall.class));
        return call;
    }
}
