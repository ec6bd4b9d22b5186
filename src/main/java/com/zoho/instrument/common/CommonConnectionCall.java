/*
 * Base for the single-destination connection calls; the stored destination string is returned
 * unchanged as the call's destination.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;

public class CommonConnectionCall extends Call {

    String destination;

    @Override
    public String getDestination() {
        return this.destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
