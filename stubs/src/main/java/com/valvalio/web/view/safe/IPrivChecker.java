// Stand-in for the framework class com.valvalio.web.view.safe.IPrivChecker (the framework itself is not available).
package com.valvalio.web.view.safe;

import java.util.Map;

/**
 * Request-level privilege check named by {@link PrivChecker} on a page or handler class. The
 * framework calls it with the page name (the handler class name for handlers) and the request
 * parameters before the page is served or the handler method runs.
 */
public interface IPrivChecker {

    /** Whether the current user may make this request. */
    boolean check(String pageName, Map<String, String[]> parameterMap);
}
