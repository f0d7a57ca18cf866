// Stand-in for the framework class org.apache.tapestry.listener.IPagePriv (the framework itself is not available).
package org.apache.tapestry.listener;

/**
 * Listener-level privilege check. The framework's page base asks it before it invokes the listener
 * named by the request's {@code listener} parameter; the implementation is named in the
 * application specification as the extension {@code com.valvalio.web.page-priv}.
 */
public interface IPagePriv {

    /** Whether the current user may call the listener of the page. */
    boolean check(String pageName, String listenerName);
}
