/*
 * Extends the library WebSocket connection, which is built on a Netty channel, with three string
 * attributes: staff id, depart code and eparchy code. Each stays null until its setter is called
 * and is read back through its getter.
 */
package com.valvalio.biz.message.server.websocket.impl;

import io.netty.channel.Channel;

public class Connection extends com.wade.message.websocket.server.impl.Connection {
    
    private String staffId;
    
    private String departCode;
    
    private String eparchyCode;
    
    public Connection(Channel ch) {
        super(ch);
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public String getDeaprtCode() {
        return departCode;
    }

    public void setDepartCode(String departCode) {
        this.departCode = departCode;
    }

    public String getEparchyCode() {
        return eparchyCode;
    }

    public void setEparachyCode(String eparchyCode) {
        this.eparchyCode = eparchyCode;
    }
    
}
