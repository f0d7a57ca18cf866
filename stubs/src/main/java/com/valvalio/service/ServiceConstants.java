// Stand-in for the framework class com.valvalio.service.ServiceConstants (the framework itself is not available).
package com.valvalio.service;

/** Names of the head fields the service runtime reads and writes. */
public class ServiceConstants {

    /** Output head: "0" for success, otherwise the error code. */
    public static final String X_RESULTCODE = "X_RESULTCODE";
    /** Output head: "ok", or the error message. */
    public static final String X_RESULTINFO = "X_RESULTINFO";
    /** Output head: "1" when the service returned a set of rows, "2" for one row, a scalar or nothing. */
    public static final String X_RESULTTYPE = "X_RESULTTYPE";
    /** Output head: rows in the output. */
    public static final String X_RESULTSIZE = "X_RESULTSIZE";
    /** Output head: rows in all (the count of a paged query, else the rows in the output). */
    public static final String X_RESULTCOUNT = "X_RESULTCOUNT";
    /** Input and output head: page number of a paged call. */
    public static final String X_PAGINCURRENT = "X_PAGINCURRENT";
    /** Input and output head: page size of a paged call. */
    public static final String X_PAGINSIZE = "X_PAGINSIZE";
    /** Output head: pages in all. */
    public static final String X_PAGINCOUNT = "X_PAGINCOUNT";
    /** Input and output head: "1" when the paged call counts the rows, "0" when not. */
    public static final String X_PAGINSELCOUNT = "X_PAGINSELCOUNT";
    /** Head: name of the called service. */
    public static final String X_SERVICE_NAME = "X_SERVICE_NAME";
    /** Input head: "true" to get a failure back in the output head instead of an exception. */
    public static final String IS_CATCH = "_IS_CATCH";
    /** Input head: the client address (HTTP header X-Forwarded-For) handed to the BCC intercepts. */
    public static final String X_FORWARDED_FOR = "X_FORWARDED_FOR";
    /** Input head: trace id of the calling side. */
    public static final String X_TRACE_ID = "X_TRACE_ID";
    /** Input head: probe id of the calling side. */
    public static final String X_PTRACE_ID = "X_PTRACE_ID";

    public ServiceConstants() {
    }
}
