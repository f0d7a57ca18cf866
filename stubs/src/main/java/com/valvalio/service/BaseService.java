// Stand-in for the framework class com.valvalio.service.BaseService (the framework itself is not available).
package com.valvalio.service;

import java.io.Serializable;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.service.session.SessionManager;

/**
 * Base of the services. The invoker makes one instance per call and calls, in this order,
 * {@link #setGroup}, {@link #createVisit}, {@link #initialize}, the service method, {@link #destroy}.
 */
public abstract class BaseService implements Serializable {

    private static final long serialVersionUID = 1L;

    private String group;
    private transient IDataInput dataInput;
    private transient Pagination pagination;
    private transient boolean paginationRead;

    /** The visit of the current call. */
    public static IVisit getVisit() {
        return SessionManager.getInstance().getVisit();
    }

    /** Sets the subsystem (group) the service is registered under. */
    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    /**
     * The visit of the call, made from the input head. The base makes none (null): the caller's
     * visit (an outer service, the web request, the task) stays in force. Subclasses build their
     * own visit class from the head.
     */
    public IVisit createVisit(IData head) throws Exception {
        return null;
    }

    /** Called with the input data before the service method. */
    public void initialize(IData input) throws Exception {
    }

    /** Called after the service method with the call's input and output. */
    public void destroy(IDataInput input, IDataOutput output) throws Exception {
    }

    /** The input of the current call (set by the invoker). */
    public IDataInput getDataInput() {
        return dataInput;
    }

    public void setDataInput(IDataInput dataInput) {
        this.dataInput = dataInput;
        this.pagination = null;
        this.paginationRead = false;
    }

    /**
     * The pagination of the current request: the input's, or one made from head fields
     * X_PAGINCURRENT (and X_PAGINSIZE, X_PAGINSELCOUNT "0" for no count); null when the request is
     * not paged. The same object is returned for the whole call.
     */
    public Pagination getPagination() {
        if (!paginationRead) {
            pagination = readPagination(dataInput);
            paginationRead = true;
        }
        return pagination;
    }

    /** The pagination a request asks for, or null. */
    public static Pagination readPagination(IDataInput input) {
        if (input == null) {
            return null;
        }
        if (input.getPagination() != null) {
            return input.getPagination();
        }
        IData head = input.getHead();
        if (head == null) {
            return null;
        }
        String current = head.getString(ServiceConstants.X_PAGINCURRENT, "").trim();
        if (current.length() == 0) {
            return null;
        }
        Pagination pagination = new Pagination();
        pagination.setCurrent(Integer.parseInt(current));
        String size = head.getString(ServiceConstants.X_PAGINSIZE, "").trim();
        if (size.length() > 0) {
            pagination.setPageSize(Integer.parseInt(size));
        }
        pagination.setNeedCount(!"0".equals(head.getString(ServiceConstants.X_PAGINSELCOUNT, "").trim()));
        return pagination;
    }
}
