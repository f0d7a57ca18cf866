// Stand-in for the framework class com.valvalio.service.invoker.priv.IServicePriv (the framework itself is not available).
package com.valvalio.service.invoker.priv;

/** The service right check (class named by setting {@code service.priv}); false refuses the call. */
public interface IServicePriv {

    boolean check(String serviceName);
}
