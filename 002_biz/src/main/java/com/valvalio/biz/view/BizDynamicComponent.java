/*
 * A dynamic component base whose template text comes from the subclass's getHtmlTemplate. Like
 * BizComponent, it forwards its visit, menu, login-log, page-name and request-data lookups to its
 * owning page, cast to BizPage.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.data.IData;
import com.valvalio.common.util.Utility;
import com.valvalio.web.view.component.AbstractDynamicComponent;

public abstract class BizDynamicComponent extends AbstractDynamicComponent implements IBizCommon {

    @Override
    public BizPage getPage() {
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

    /**
     * If getHtmlTemplate throws, the exception is passed to Utility.error and an empty template is
     * returned instead.
     */
    public String getTemplate() {
        try {
            return getHtmlTemplate();
        } catch (Exception ex) {
            Utility.error(ex);
        }
        return "";
    }

    public abstract String getHtmlTemplate() throws Exception;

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
        // Errors from the page's getData are swallowed and null is returned.
        IData data = null;
        try {
            data = getPage().getData();
        }catch (Exception e) {
        }
        
        return data;
    }
}
