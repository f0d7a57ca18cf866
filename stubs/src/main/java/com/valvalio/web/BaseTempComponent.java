// Stand-in for the framework class com.valvalio.web.BaseTempComponent (the framework itself is not available).
package com.valvalio.web;

import org.apache.tapestry.IPage;

import com.valvalio.common.data.IVisit;
import com.valvalio.web.view.VisitManager;

/** Base of template components that are rendered from their HTML template only (no rewind). */
public class BaseTempComponent extends org.apache.tapestry.BaseComponent {

    /** The visit of the current request (the page's visit). */
    public IVisit getVisit() {
        IPage page = getPage();
        return page instanceof BasePage ? ((BasePage) page).getVisit() : VisitManager.getVisit();
    }
}
