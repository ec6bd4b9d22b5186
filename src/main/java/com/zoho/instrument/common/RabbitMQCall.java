/*
 * Builds a RabbitMQ call over one or more destinations and stamps its type code from ObjectMapper.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ObjectMapper;

public class RabbitMQCall extends CommonCall {
    public static RabbitMQCall newInstance(String[] destination) {
        RabbitMQCall call = new RabbitMQCall();
        call.setDestination(destination);
        call.setCallType(ObjectMapper.getCodeForClass(RabbitMQCall.class));
        return call;
    }
}
