// Stand-in for the framework class com.valvalio.service.protocol.config.ServiceResolverFactory (the framework itself is not available).
package com.valvalio.service.protocol.config;

import com.valvalio.service.ServiceManager;

public final class ServiceResolverFactory {

    private ServiceResolverFactory() {
    }

    /** The resolver the service manager has created, or null when none has been created yet. */
    public static IServiceResolver getResolver() {
        return ServiceManager.getCreatedResolver();
    }
}
