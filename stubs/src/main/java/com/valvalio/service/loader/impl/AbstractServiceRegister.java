// Stand-in for the framework class com.valvalio.service.loader.impl.AbstractServiceRegister (the framework itself is not available).
package com.valvalio.service.loader.impl;

import java.util.Map;

import com.valvalio.service.protocol.impl.ServiceEntity;

/** Loads the service table that {@link com.valvalio.service.ServiceManager#register()} installs. */
public abstract class AbstractServiceRegister {

    public AbstractServiceRegister() {
    }

    /** The services to register, keyed by the name callers use. */
    public abstract Map<String, ServiceEntity> loadService() throws Exception;
}
