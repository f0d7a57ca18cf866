/*
 * Extends the base comet connection, which wraps a Netty Channel, with three string tags: staff
 * id, depart code and eparchy code. Each tag starts null, is set by a setter and is read back by a
 * getter, with no validation.
 */
package com.valvalio.biz.message.comet.server.impl;

import io.netty.channel.Channel;

public class Connection extends com.wade.message.comet.server.impl.Connection {
    private String staffId;
    private String departCode;
    private String eparchyCode;

    public Connection(Channel ch) {
        super(ch);
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String val) {
        this.staffId = val;
    }

    public String getDeaprtCode() {
        return departCode;
    }

    public void setDepartCode(String val) {
        this.departCode = val;
    }

    public String getEparchyCode() {
        return eparchyCode;
    }

    public void setEparachyCode(String val) {
        this.eparchyCode = val;
    }
}
