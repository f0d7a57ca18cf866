// Stand-in for the framework class com.wade.log.util.Util (the framework itself is not available).
package com.wade.log.util;

import com.wade.log.Protocal;

public final class Util {

    private Util() {
    }

    /** The protocol named {@code name} ("udp" or "tcp"), or null for any other name. */
    public static Protocal getProtocal(String name) {
        for (Protocal p : Protocal.values()) {
            if (p.getValue().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
