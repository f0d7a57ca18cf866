// Stand-in for the framework class com.valvalio.common.prepare.IPrepareJob (the framework itself is not available).
package com.valvalio.common.prepare;

/** A job run once when the application starts (e.g. cache preloading). */
public interface IPrepareJob {

    void run() throws Exception;

    void destroy() throws Exception;
}
