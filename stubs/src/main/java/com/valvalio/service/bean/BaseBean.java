// Stand-in for the framework class com.valvalio.service.bean.BaseBean (the framework itself is not available).
package com.valvalio.service.bean;

import com.valvalio.common.data.IVisit;
import com.valvalio.service.session.SessionManager;

/** Base of the business beans (made by {@link BeanManager}). */
public class BaseBean {

    public BaseBean() {
    }

    /** The visit of the current service call, process or task. */
    public static IVisit getVisit() {
        return SessionManager.getInstance().getVisit();
    }
}
