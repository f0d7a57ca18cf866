// Stand-in for the framework class com.valvalio.service.protocol.ServiceException (the framework itself is not available).
package com.valvalio.service.protocol;

import com.valvalio.common.BaseException;

/** A failure of the service runtime itself (unknown service, refused call, ...). */
public class ServiceException extends BaseException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
