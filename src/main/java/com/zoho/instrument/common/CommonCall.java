/*
 * Shared base for the multi-destination calls: it holds the destination list, byte counts and an
 * operation code, and reports the destinations as one comma-joined string.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;

class CommonCall extends Call {

    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int UPDATE = 3;
    public static final int DELETE = 4;
    public static final int NONE = 0;
    String[] destination;
    int bytesIn;
    int bytesOut;

    int operation;

    public void setDestination(String[] destination) {
        this.destination = destination;
    }

    public void setBytesIn(int bytesIn) {
        this.bytesIn = bytesIn;
    }

    public void setBytesOut(int bytesOut) {
        this.bytesOut = bytesOut;
    }

    /**
     * Accepts only NONE through DELETE, that is 0 to 4; any other value throws and leaves the
     * stored operation unchanged.
     */
    public void setOperation(int operation) throws Exception {
        if (operation >= 0 && operation < 5) {
            this.operation = operation;
        } else {
            throw new Exception("Operation value should be less than ");
        }
    }

    @Override
    protected String getDestination() {
        if (destination != null && destination.length != 0) {
            StringBuilder dest = new StringBuilder();
            for (String des : destination) {
                dest.append(des);
                dest.append(",");
            }
            // Overwrites the trailing comma with a space, so {"a","b"} becomes "a,b "; a null or
            // empty array returns null instead.
            dest.setCharAt(dest.length() - 1, ' ');
            return (dest.toString());
        }
        return null;
    }
}
