// Stand-in for the framework class com.valvalio.common.logger.Logger (the framework itself is not available).
package com.valvalio.common.logger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the logger class that records the calls of the annotated class (and of its subclasses). */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Logger {

    Class<? extends AbstractLogger> logger();
}
