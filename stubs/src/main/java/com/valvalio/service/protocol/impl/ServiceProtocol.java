// Stand-in for the framework class com.valvalio.service.protocol.impl.ServiceProtocol (the framework itself is not available).
package com.valvalio.service.protocol.impl;

import java.io.Serializable;

import com.valvalio.service.protocol.IServiceProtocol;

/** An in-process service protocol: the service runs the method named by its path "class@method". */
public class ServiceProtocol implements IServiceProtocol, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private String desc;

    public ServiceProtocol() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
