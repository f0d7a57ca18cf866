/*
 * Common accessors for the page name, menu id, login log id and request data, which
 * BizTempComponent serves from its BizPage.
 */
package com.valvalio.biz.view;

import com.valvalio.common.data.IData;

public interface IBizCommon 
{
    /**
     * 返回页面名称
     */
    public String getPageName();
    
    /**
     * 返回菜单编号
     */
    public String getMenuId();
    
    /**
     * 返回登录日志标识
     */
    public String getLoginLogId();
    
    /**
     * 获取页面请求数据。<br>
     * 当出现异常时，将返回null。<br>
     * 
     * @see IData
     */
    public IData getRequestData();
}
