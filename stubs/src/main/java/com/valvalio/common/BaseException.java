// Stand-in for the framework class com.valvalio.common.BaseException (the framework itself is not available).
package com.valvalio.common;

/** A business error with a code; the message is what the user sees. Unchecked: pages throw it from getters. */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String code;
    private Object data;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String code, Object data, String message) {
        super(message);
        this.code = code;
        this.data = data;
    }

    public BaseException(String code, Throwable cause) {
        super(cause == null ? code : cause.getMessage(), cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
