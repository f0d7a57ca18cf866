// Stand-in for the framework class com.wade.log.Protocal (the framework itself is not available).
package com.wade.log;

/** Transport of a log record to the log server. */
public enum Protocal {

    /** One datagram per record. */
    UDP("udp"),

    /** One connection per record, the record ended by a newline. */
    TCP("tcp");

    private final String value;

    Protocal(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
