// Stand-in for the framework class com.valvalio.service.protocol.config.CenterInfo (the framework itself is not available).
package com.valvalio.service.protocol.config;

import java.io.Serializable;

/** A service center: the subsystem group it serves, its name, service version and description. */
public class CenterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String groupName;
    private final String centerName;
    private final String version;
    private final String centerDesc;

    public CenterInfo(String groupName, String centerName, String version, String centerDesc) {
        this.groupName = groupName;
        this.centerName = centerName;
        this.version = version;
        this.centerDesc = centerDesc;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getCenterName() {
        return centerName;
    }

    public String getVersion() {
        return version;
    }

    public String getCenterDesc() {
        return centerDesc;
    }

    @Override
    public String toString() {
        return groupName + ":" + centerName + ":" + version;
    }
}
