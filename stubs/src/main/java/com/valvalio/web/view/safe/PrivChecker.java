// Stand-in for the framework class com.valvalio.web.view.safe.PrivChecker (the framework itself is not available).
package com.valvalio.web.view.safe;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the privilege checker of a page or handler class (and of its subclasses, unless they name their own). */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrivChecker {

    Class<? extends IPrivChecker> checker();
}
