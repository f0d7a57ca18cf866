// Stand-in for the framework class com.valvalio.service.protocol.config.IServiceResolver (the framework itself is not available).
package com.valvalio.service.protocol.config;

import java.util.Map;

/** Finds the service centers, keyed by the subsystem (group) name they serve. */
public interface IServiceResolver {

    Map<String, CenterInfo> resolve() throws Exception;
}
