// Stand-in for the framework class com.valvalio.web.view.component.AbstractDynamicComponent (the framework itself is not available).
package com.valvalio.web.view.component;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;

import com.valvalio.common.data.IVisit;
import com.valvalio.web.BasePage;
import com.valvalio.web.view.VisitManager;

/** A component whose HTML is made by code at render time: it writes {@link #getTemplate()} as it is. */
public abstract class AbstractDynamicComponent extends AbstractComponent {

    /** The HTML to write. */
    public abstract String getTemplate();

    /** The visit of the current request (the page's visit). */
    public IVisit getVisit() {
        IPage page = getPage();
        return page instanceof BasePage ? ((BasePage) page).getVisit() : VisitManager.getVisit();
    }

    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        if (cycle.isRewinding()) {
            return;
        }
        String html = getTemplate();
        if (html != null) {
            writer.printRaw(html);
        }
    }
}
