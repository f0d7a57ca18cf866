// Stand-in for the framework class com.valvalio.service.protocol.IServiceProtocol (the framework itself is not available).
package com.valvalio.service.protocol;

/** How a registered service is reached: its name, implementation path ("class@method") and description. */
public interface IServiceProtocol {

    String getName();

    String getPath();

    String getDesc();
}
