// Stand-in for the framework class com.valvalio.common.trace.Tracer (the framework itself is not available).
package com.valvalio.common.trace;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the tracer class whose probes the framework calls around the annotated class's work. */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Tracer {

    Class<? extends AbstractTracer> tracer();
}
