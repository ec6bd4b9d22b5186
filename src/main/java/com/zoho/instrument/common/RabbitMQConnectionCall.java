/*
 * Builds a RabbitMQ connection call for a single destination and stamps the type code ObjectMapper
 * maps to this class.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class RabbitMQConnectionCall extends CommonConnectionCall {
    public static RabbitMQConnectionCall getInstance(String destination) {
        RabbitMQConnectionCall call = new RabbitMQConnectionCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(RabbitMQConnectionCall.class));
        return call;
    }
}
