// Stand-in for the framework class com.valvalio.web.BaseComponent (the framework itself is not available).
package com.valvalio.web;

import org.apache.tapestry.IPage;

import com.valvalio.common.data.IVisit;
import com.valvalio.web.view.VisitManager;

/** Base of the application's template components (a Tapestry component with its own HTML template). */
public class BaseComponent extends org.apache.tapestry.BaseComponent {

    /** The visit of the current request (the page's visit). */
    public IVisit getVisit() {
        IPage page = getPage();
        return page instanceof BasePage ? ((BasePage) page).getVisit() : VisitManager.getVisit();
    }
}
