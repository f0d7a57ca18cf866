/*
 * Base for Tapestry components on a BizPage: getPage casts the owning page to BizPage, and the
 * visit, page utilities, menu id, login log id and page name all come from it. Rendering is
 * skipped while the request cycle rewinds.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.data.IData;
import com.valvalio.web.BaseTempComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class BizTempComponent extends BaseTempComponent implements
        IBizCommon
{
    public BizPage getPage()
    {
        return (BizPage) super.getPage();
    }

    public PageUtil getPageUtil()
    {
        return getPage().getPageUtil();
    }

    public BizVisit getVisit()
    {
        return getPage().getVisit();
    }

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle)
    {
        if (cycle.isRewinding())
        {
            return;
        }
        else
        {
            super.renderComponent(writer, cycle);
            return;
        }
    }

    public String getMenuId()
    {
        return getPage().getMenuId();
    }

    public String getLoginLogId()
    {
        return getPage().getLoginLogId();
    }

    public String getPageName()
    {
        return getPage().getPageName();
    }

    /**
     * Any exception while reading the page data is swallowed, so callers get null instead.
     */
    public IData getRequestData()
    {
        IData data = null;
        try
        {
            data = getPage().getData();
        }
        catch (Exception e)
        {
        }
        return data;
    }
}
