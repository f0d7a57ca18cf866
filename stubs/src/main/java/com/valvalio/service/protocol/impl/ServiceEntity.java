// Stand-in for the framework class com.valvalio.service.protocol.impl.ServiceEntity (the framework itself is not available).
package com.valvalio.service.protocol.impl;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.valvalio.service.protocol.IServiceProtocol;

/** One registered service: where it belongs, its limits, and the class and method that implement it. */
public class ServiceEntity {

    /** Status of a service that registered without error. */
    public static final int STATUS_OK = 1;

    /** Status of a service whose registration failed. */
    public static final int STATUS_FAILED = -1;

    private String group;
    private String version;
    private String center;
    private String name;
    private String fileName;
    private String desc;
    private int timeout;
    private long threshold;
    private int status;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private IServiceProtocol protocol;
    private Class<?> entityClass;
    private Method entityMethod;

    public ServiceEntity() {
    }

    /** The subsystem (group) the service belongs to. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** Time limit in seconds. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Duration in milliseconds above which a call is reported as slow; 0 = never. */
    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** All attributes of the service's configuration entry (mutable). */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public IServiceProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(IServiceProtocol protocol) {
        this.protocol = protocol;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public Method getEntityMethod() {
        return entityMethod;
    }

    public void setEntityMethod(Method entityMethod) {
        this.entityMethod = entityMethod;
    }

    @Override
    public String toString() {
        return name + "[" + group + "] " + (entityClass == null ? "?" : entityClass.getName()) + "@"
                + (entityMethod == null ? "?" : entityMethod.getName());
    }
}
