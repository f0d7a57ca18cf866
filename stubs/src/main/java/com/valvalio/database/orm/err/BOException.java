// Stand-in for the framework class com.valvalio.database.orm.err.BOException (the framework itself is not available).
package com.valvalio.database.orm.err;

/** A failure to create or map a business entity. */
public class BOException extends Exception {

    private static final long serialVersionUID = 1L;

    public BOException(String errInfo, Throwable cause) {
        super(errInfo, cause);
    }

    public String getErrInfo() {
        return getMessage();
    }
}
