/*
 * A Tapestry component base that forwards its visit, menu, login-log, page-name and request-data
 * lookups to its owning page, cast to BizPage. It skips rendering while the request cycle is
 * rewinding, so only normal render passes write markup.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.data.IData;
import com.valvalio.web.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * <p>
 * Description :缺省组件基类
 * </p>
 */
public abstract class BizComponent extends BaseComponent implements IBizCommon {

    @Override
    public BizPage getPage() {
        // Throws ClassCastException if the component sits on a page that is not a BizPage.
        return (BizPage) super.getPage();
    }

    /**
     * 返回页面通用处理类(需要页面的cycle有效)
     * 
     * @return
     */
    public PageUtil getPageUtil() {
        return getPage().getPageUtil();
    }

    /**
     * 返回当前访问凭证
     * 
     * @return
     */
    @Override
    public BizVisit getVisit() {
        return getPage().getVisit();
    }

    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        if (cycle.isRewinding()) {
            return;
        }
        super.renderComponent(writer, cycle);
    }

    @Override
    public String getMenuId() {
        return getPage().getMenuId();
    }

    @Override
    public String getLoginLogId() {
        return getPage().getLoginLogId();
    }

    @Override
    public String getPageName() {
        return getPage().getPageName();
    }

    @Override
    public IData getRequestData() {
        // Any exception from the page's getData is swallowed, so callers get null instead.
        IData data = null;
        try {
            data = getPage().getData();
        }catch (Exception e) {
        }
        
        return data;
    }
}
